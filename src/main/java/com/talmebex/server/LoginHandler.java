package com.talmebex.server;

import com.talmebex.server.db.AuthService;
import com.talmebex.server.db.Storage;
import com.talmebex.shared.Message;
import com.talmebex.shared.MessageCodec;
import com.talmebex.shared.MessageType;
import com.talmebex.shared.ProtocolException;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Turns register and login requests into sessions. */
final class LoginHandler {

  private static final Logger LOG = Logger.getLogger(LoginHandler.class.getName());

  private final Storage storage;
  private final SessionRegistry sessions;
  private final ChallengeService challenges;
  private final MatchmakingQueue queue;
  private final FriendService friends;
  private final Reconnects reconnects;

  LoginHandler(Storage storage, SessionRegistry sessions, ChallengeService challenges,
      MatchmakingQueue queue, FriendService friends, Reconnects reconnects) {
    this.friends = friends;
    this.reconnects = reconnects;
    this.storage = storage;
    this.sessions = sessions;
    this.challenges = challenges;
    this.queue = queue;
  }

  void register(ClientConnection from, Message message) {
    attempt(from, message, true);
  }

  void login(ClientConnection from, Message message) {
    attempt(from, message, false);
  }

  /**
   * Register and login share this path; a connection that already holds a session is refused
   * before any field is read.
   */
  private void attempt(ClientConnection from, Message message, boolean register) {
    if (from.session() != null) {
      from.send(Message.of(MessageType.ERROR, "ALREADY_LOGGED_IN", "you are already logged in"));
      return;
    }
    // Field 0 is the name as sent; field 1 is the password, which arrives encoded and is decoded
    // with MessageCodec first.
    String name = message.fields().get(0);
    String password;
    try {
      password = MessageCodec.decodeText(message.fields().get(1));
    } catch (ProtocolException e) {
      // A password that cannot be decoded gets the same BAD_CREDENTIALS answer, and the account
      // store is never asked.
      from.send(Message.of(MessageType.AUTH_FAIL, "BAD_CREDENTIALS"));
      return;
    }

    AuthService.Result result;
    try {
      AuthService auth = storage.auth();
      result = register ? auth.register(name, password) : auth.login(name, password);
    } catch (SQLException e) {
      // The name goes only to the server log; the client sees just SERVER_ERROR.
      LOG.log(Level.SEVERE, "account check failed for " + name, e);
      from.send(Message.of(MessageType.AUTH_FAIL, "SERVER_ERROR"));
      return;
    }
    if (!result.ok()) {
      from.send(Message.of(MessageType.AUTH_FAIL, result.code()));
      return;
    }

    Session player = sessions.add(result.user(), result.token(), from);
    if (player == null) {
      // A quick reconnect beats a fresh session: if this is the same player coming back from a
      // dropped connection, the old session keeps its match and the new connection takes over.
      // The account check above already ran, so the right password was still needed.
      storage.auth().logout(result.token());
      // Takeover needs all three: a session under this name, in DISCONNECTED, and an attach that
      // succeeds. Anything else answers ALREADY_ONLINE.
      Session existing = sessions.find(name);
      if (existing == null || existing.state() != PlayerState.DISCONNECTED
          || !reconnects.attach(from, existing)) {
        from.send(Message.of(MessageType.AUTH_FAIL, "ALREADY_ONLINE"));
      }
      return;
    }
    // On a failed bind the client gets no reply; the registry entry and token are withdrawn.
    if (!from.bindSession(player)) {
      // The connection could not take the session, so the new session is dropped again.
      sessions.remove(player);
      storage.auth().logout(result.token());
      return;
    }
    // AUTH_OK only goes out once the connection owns the session.
    from.send(Message.of(MessageType.AUTH_OK, result.token(), name,
        Integer.toString(player.rating())));
    friends.refresh(player);
    sessions.announce(player);
  }

  /** Logs the player out. Refused unless the player is in the lobby. */
  void logout(ClientConnection from) {
    Session player = from.session();
    if (player == null) {
      from.send(Message.of(MessageType.ERROR, "NOT_LOGGED_IN", "log in first"));
      return;
    }
    // Logout only happens from LOBBY; in any other state the session is left unchanged.
    if (!player.moveTo(PlayerState.LOBBY, PlayerState.DISCONNECTED)) {
      from.send(Message.of(MessageType.ERROR, "LOGOUT_BUSY",
          "finish your match or cancel your search first"));
      return;
    }
    // Teardown order: the connection lets go of the session, the session lets go of the
    // connection, and the registry, challenges, queue and token follow. The announce runs last,
    // after LOGGED_OUT is sent.
    from.unbindSession();
    player.detach(from);
    sessions.remove(player);
    challenges.cancelFor(player);
    queue.onDisconnect(player);
    storage.auth().logout(player.token());
    from.send(Message.of(MessageType.LOGGED_OUT));
    sessions.announce(player);
  }

}
