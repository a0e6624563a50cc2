package com.talmebex.shared;

/**
 * Every tag that opens a protocol line. The constant name is the wire tag:
 * client-to-server messages first, server-to-client after.
 */
public enum MessageType {
    // Client to server.
    HELLO,
    /**
     * Renaming a constant changes its wire tag, and peers using the old name get "unknown message
     * type"; reordering is harmless because lines carry names, not ordinals.
     */
    REGISTER,
    LOGIN,
    RECONNECT,
    LOGOUT,
    PING,
    FRIEND_REQUEST,
    FRIEND_ACCEPT,
    FRIEND_DECLINE,
    FRIEND_REMOVE,
    CHALLENGE,
    CHALLENGE_ACCEPT,
    CHALLENGE_DECLINE,
    QUEUE_JOIN,
    QUEUE_LEAVE,
    PLAY_AI,
    CLAIM_ITEM,
    READY,
    BUY_TROOP,
    BUILD_TOWER,
    SELL_TOWER,
    BUY_UPGRADE,
    USE_POWER,
    SEQ_SUBMIT,
    SURRENDER,
    GET_LEADERBOARD,
    GET_STATS,

    // Server to client.
    WELCOME,
    AUTH_OK,
    AUTH_FAIL,
    LOGGED_OUT,
    CONFIG,
    PONG,
    FRIENDS,
    FRIEND_REQUESTS,
    PRESENCE,
    CHALLENGE_IN,
    CHALLENGE_UPDATE,
    MATCH_START,
    QUEUE_STATUS,
    ITEM_SPAWN,
    ITEM_GONE,
    COUNTDOWN,
    SEQ_NEW,
    SEQ_RESULT,
    STATE,
    EVENT,
    PAUSED,
    RESUMED,
    MATCH_END,
    LEADERBOARD,
    STATS,
    ERROR
}
