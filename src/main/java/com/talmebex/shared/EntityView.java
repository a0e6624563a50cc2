package com.talmebex.shared;

/**
 * One entity in a snapshot: a troop or a building. {@code action} tells the
 * client what it is doing this tick (walk / attack / idle).
 */
public record EntityView(long id, EntityKind kind, String type, Side side, int x, int hp, int maxHp, EntityAction action) {}
