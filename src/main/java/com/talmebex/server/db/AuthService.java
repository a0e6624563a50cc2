package com.talmebex.server.db;

import com.talmebex.server.SessionRegistry;

import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Account registration, login, and its in-memory session tokens.
 *
 * <p>A successful login hands the client a random token, which it can later present to be
 * recognised again. The token to user mapping lives in memory only, so sessions end when the
 * server restarts.
 *
 * <p>Sign-in gives the same answer for a name that does not exist as for one whose password is
 * wrong, so the reply never tells anyone which accounts are real.
 */
public final class AuthService {

    /** The shortest password accepted when registering. */
    public static final int MIN_PASSWORD = 6;

    /** The longest password accepted when registering. */
    public static final int MAX_PASSWORD = 72;

    /** A salt used for failed lookups, so a bad login still runs the hash check. */
    private static final String NO_SALT = PasswordHasher.newSalt();

    /** The placeholder stored for accounts that cannot sign in. Nothing can match it. */
    private static final String NO_PASSWORD = "-";

    /**
     * Shared by every login and registration thread; SecureRandom may be called from several
     * threads at once.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The read connections used for account lookups. */
    private final ReadPool reads;

    /** The single writer that every change of state goes through. */
    private final DbWriter writes;

    /** The rating a new account starts at. */
    private final int startRating;

    /**
     * The outcome of a register or login attempt.
     *
     * @param code a reply code such as {@code OK} or {@code BAD_CREDENTIALS}
     * @param user the signed-in account, or {@code null} when the attempt failed
     * @param token the session token, or {@code null} when the attempt failed
     */
    public record Result(String code, UserRow user, String token) {
        /** Whether the attempt succeeded and carries a usable user and token. */
        public boolean ok() {
            // Written this way round so a null code counts as not ok instead of throwing.
            return "OK".equals(code);
        }
    }

    /** token to user id. */
    private final ConcurrentHashMap<String, Long> tokens = new ConcurrentHashMap<>();

    AuthService(ReadPool reads, DbWriter writes, int startRating) {
        this.reads = reads;
        this.writes = writes;
        this.startRating = startRating;
    }

    /** Creates an account and signs it in. The password is hashed before the write queue sees it. */
    public Result register(String name, String password) throws SQLException {
        // Nothing is hashed or written for a rejected name or password.
        if (!SessionRegistry.validName(name)) {
            return fail("BAD_NAME");
        }
        // The bounds count Java chars and are inclusive: 6 and 72 pass, 5 and 73 fail. A null
        // password throws here.
        if (password.length() < MIN_PASSWORD || password.length() > MAX_PASSWORD) {
            return fail("BAD_PASSWORD");
        }
        // Hashing happens on the calling thread, so the hash work does not hold up the single
        // writer thread.
        String salt = PasswordHasher.newSalt();
        String hash = PasswordHasher.hash(password, salt);
        // The name check and the insert run together on the one writer thread, so two
        // registrations of the same name cannot both get past the check.
        long id = writes.call(connection -> {
            UserDao users = new UserDao(connection);
            if (users.findByName(name).isPresent()) {
                return -1L;
            }
            return users.insert(name, hash, salt, startRating);
        });
        if (id < 0) {
            return fail("NAME_TAKEN");
        }
        // The row is built from the values just written instead of being read back.
        return issue(new UserRow(id, name, hash, salt, startRating, 0, UserDao.isTestBot(name)));
    }

    /** Signs an account in and returns a token. */
    public Result login(String name, String password) throws SQLException {
        Optional<UserRow> found = reads.read(c -> new UserDao(c).findByName(name));
        boolean known = found.isPresent() && !found.get().passwordHash().equals(NO_PASSWORD);
        // Accounts without a password and unknown names still run the hash check, against an
        // empty hash that can never match, so refusing them takes about as long as refusing a
        // wrong password.
        String salt = known ? found.get().salt() : NO_SALT;
        String hash = known ? found.get().passwordHash() : "";
        boolean correct = PasswordHasher.matches(password, salt, hash);
        // Both failures give the same code, so the reply never says which one it was.
        if (!known || !correct) {
            return fail("BAD_CREDENTIALS");
        }
        return issue(found.get());
    }

    /** Forgets the session for a token. */
    public void logout(String token) {
        // ConcurrentHashMap rejects null keys, so a null token has to be caught before the map
        // sees it.
        if (token != null) {
            tokens.remove(token);
        }
    }

    /** Resolves a token to its user id, or -1 when it is unknown. */
    public long userIdFor(String token) {
        // A null token would make ConcurrentHashMap throw, so it is treated as an unknown token.
        Long userId = token == null ? null : tokens.get(token);
        return userId == null ? -1L : userId;
    }

    private Result issue(UserRow user) {
        // 32 random bytes encode to a 44 character Base64 string.
        byte[] raw = new byte[32];
        RANDOM.nextBytes(raw);
        String token = Base64.getEncoder().encodeToString(raw);
        tokens.put(token, user.id());
        return new Result("OK", user, token);
    }

    private static Result fail(String code) {
        return new Result(code, null, null);
    }
}
