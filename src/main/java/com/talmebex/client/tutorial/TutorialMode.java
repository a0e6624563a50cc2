/*
 * Lists the two tutorial variants a caller can pick between.
 */
package com.talmebex.client.tutorial;

public enum TutorialMode {
    BASIC,
    ADVANCED
}
