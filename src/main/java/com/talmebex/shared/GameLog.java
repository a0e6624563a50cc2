package com.talmebex.shared;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * One-file-per-process logging. Each process writes its own timestamped log
 * under a {@code logs} folder, and uncaught exceptions land in that file too.
 */
public final class GameLog {

    /** Date+time in every file name, down to the second: filesystem-safe, sorts by time. */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    /** Timestamp of each log line, with milliseconds. */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    /** Uncaught exceptions are logged through here. */
    private static final Logger CRASH = Logger.getLogger("crash");

    private GameLog() {}

    /**
     * Starts this process's log: {@code logs/<role>-<yyyyMMdd-HHmmss>-pid<N>.log}
     * relative to the working directory.
     *
     * @return the log file's path, or null when the folder/file couldn't be created
     */
    public static Path init(String role) {
        return init(Path.of("logs"), role);
    }

    /** Same as {@link #init(String)}, but into an explicit folder. */
    public static Path init(Path folder, String role) {
        try {
            // This does nothing when the folder already exists.
            Files.createDirectories(folder);
            // The pid keeps two processes started in the same second from sharing a file.
            Path file = folder.resolve(role + "-" + LocalDateTime.now().format(STAMP)
                    + "-pid" + ProcessHandle.current().pid() + ".log");
            // With append on, an existing file of the same name is added to, not truncated.
            FileHandler handler = new FileHandler(file.toAbsolutePath().toString(), /*append*/ true);
            handler.setFormatter(new LineFormatter());
            // The handler passes everything, and the root level below does the filtering.
            handler.setLevel(Level.ALL);
            Logger root = Logger.getLogger("");
            // Existing root handlers stay attached, and each init call adds one more, so calling
            // it twice writes every line to two files.
            root.addHandler(handler);
            // Records below INFO from loggers that inherit the root level are dropped before they
            // reach the handler.
            root.setLevel(Level.INFO);
            // Route uncaught exceptions into the log file.
            Thread.setDefaultUncaughtExceptionHandler((thread, error) ->
                    CRASH.log(Level.SEVERE, "uncaught exception on thread " + thread.getName(), error));
            // This is logged after the handler is attached, so the path is the file's first line.
            Logger.getLogger(GameLog.class.getName()).info("logging to " + file.toAbsolutePath());
            return file;
        } catch (IOException e) {
            // Nothing better exists to log to yet; report it and carry on.
            System.err.println("Could not open the log file: " + e.getMessage());
            return null;
        }
    }

    /** {@code <timestamp> <LEVEL> <logger> | <message>}, stack trace below. */
    static final class LineFormatter extends Formatter {
        @Override
        public String format(LogRecord record) {
            StringBuilder line = new StringBuilder();
            // The record's own time is used in the system zone, the same zone as the file-name
            // stamp.
            line.append(TIME.format(Instant.ofEpochMilli(record.getMillis())
                            .atZone(ZoneId.systemDefault())))
                    .append(' ').append(String.format("%-7s", record.getLevel().getName())).append(' ')
                    .append(shortName(record.getLoggerName())).append(" | ")
                    .append(formatMessage(record)).append(System.lineSeparator());
            // A thrown exception's stack trace follows the line it belongs to.
            if (record.getThrown() != null) {
                StringWriter trace = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(trace));
                line.append(trace);
            }
            return line.toString();
        }

        /** The last dot-separated part of the logger name, or "root" when it has none. */
        private static String shortName(String logger) {
            // The root logger's name is empty, so it shows as "root".
            if (logger == null || logger.isEmpty()) return "root";
            // With no dot, lastIndexOf gives -1 and the whole name is kept;
            // "com.talmebex.shared.GameLog" gives "GameLog".
            return logger.substring(logger.lastIndexOf('.') + 1);
        }
    }
}
