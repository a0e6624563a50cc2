package com.talmebex.client.audio;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Sound effects and music, played from the audio files in {@code assets/}.
 *
 * <p>A {@code .wav} under {@code assets/sounds} with the same name as an event (say
 * {@code assets/sounds/hit.wav}) plays on {@link #play}, and a {@code .wav} under
 * {@code assets/music} plays on {@link #music}. An event without a matching file is silent, so
 * the game runs with no audio files at all.
 *
 * <p>Plays are {@link Clip}s played on an audio worker thread; several plays of the same event
 * can overlap.
 */
public final class Sound {

    private static final Logger LOG = Logger.getLogger(Sound.class.getName());
    private static final Path SOUNDS = Path.of("assets", "sounds");
    private static final Path MUSIC = Path.of("assets", "music");

    /** Concurrent voices per effect. */
    private static final int VOICES = 3;

    /**
     * Minimum gap between two plays of the same event, in nanoseconds. Plays inside this window
     * are dropped.
     */
    private static final long MIN_GAP_NANOS = 45_000_000L;

    /**
     * Levels run from 0 to VOLUME_STEPS. clampLevel keeps stored and requested values in that
     * range.
     */
    private static final int VOLUME_STEPS = 10;

    /** One worker owns the audio lines, so callers never wait on the mixer. */
    private static final ExecutorService AUDIO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "audio");
        t.setDaemon(true);
        return t;
    });

    private static final Map<String, Clip[]> CLIPS = new ConcurrentHashMap<>();
    private static final Map<String, Integer> NEXT_VOICE = new ConcurrentHashMap<>();
    private static final Map<String, Long> LAST_PLAYED = new ConcurrentHashMap<>();

    private static volatile boolean enabled;
    private static volatile int effectsLevel = 7;
    private static volatile int musicLevel = 5;
    private static Clip musicClip;
    private static String musicName = "";

    private Sound() {}

    /** Turns sound on and restores the saved levels. Until this runs every call is a no-op. */
    public static void enable() {
        Preferences saved = Preferences.userNodeForPackage(Sound.class);
        // Saved values are clamped too, since preferences may hold anything.
        effectsLevel = clampLevel(saved.getInt("effects", effectsLevel));
        musicLevel = clampLevel(saved.getInt("music", musicLevel));
        enabled = true;
    }

    /** Plays the effect named {@code name}, if its file is present. Safe to call every frame. */
    public static void play(String name) {
        if (!enabled || effectsLevel == 0) return;
        long now = System.nanoTime();
        Long last = LAST_PLAYED.put(name, now);
        // The burst is timed from its first play. With plays at 0, 30 and 60 ms, 30 is dropped and
        // 60 plays, because 60 - 0 is at least 45.
        if (last != null && now - last < MIN_GAP_NANOS) {
            LAST_PLAYED.put(name, last); // a burst triggers the gap, not extends it
            return;
        }
        AUDIO.execute(() -> start(name));
    }

    /** Loops the music file named {@code name}, replacing whatever played before. */
    public static void music(String name) {
        if (enabled) AUDIO.execute(() -> switchMusic(name, true));
    }

    /** Plays the music file named {@code name} once and stops. */
    public static void musicOnce(String name) {
        if (enabled) AUDIO.execute(() -> switchMusic(name, false));
    }

    public static int effectsLevel() { return effectsLevel; }

    public static int musicLevel() { return musicLevel; }

    /** Sets the effects volume. Persisted immediately. */
    public static void effectsLevel(int level) {
        effectsLevel = clampLevel(level);
        save("effects", effectsLevel);
    }

    /** Sets the music volume. Persisted immediately; takes effect now. */
    public static void musicLevel(int level) {
        musicLevel = clampLevel(level);
        save("music", musicLevel);
        // Queued on the worker because musicClip belongs to that thread.
        if (enabled) AUDIO.execute(() -> setGain(musicClip, musicLevel));
    }

    static int clampLevel(int level) {
        return Math.max(0, Math.min(VOLUME_STEPS, level));
    }

    /**
     * Level 0-10 mapped to gain: three decibels per step, with level 10 at unity gain so asset
     * files keep their own loudness.
     */
    static float decibels(int level) {
        if (level <= 0) return -80f; // a clip has no true mute
        // Level 7 gives -9 dB and level 1 gives -27 dB.
        return (level - VOLUME_STEPS) * 3f;
    }

    private static void save(String key, int level) {
        // Before enable() runs, level changes stay in memory only.
        if (enabled) Preferences.userNodeForPackage(Sound.class).putInt(key, level);
    }

    /** Runs on the audio worker. */
    private static void start(String name) {
        Clip[] voices = CLIPS.computeIfAbsent(name, n -> {
            Clip[] all = new Clip[VOICES];
            // A missing file caches an array of nulls. Each name is looked up on disk once, and a
            // file added later stays silent until restart.
            for (int i = 0; i < VOICES; i++) all[i] = open(SOUNDS.resolve(n + ".wav"));
            return all;
        });
        // The counter goes 1, 2, 0, 1, ..., so voices rotate and the first play uses voice 1.
        int voice = NEXT_VOICE.merge(name, 1, (a, b) -> (a + 1) % VOICES);
        Clip clip = voices[voice % VOICES];
        if (clip != null) {
            // Reusing a voice cuts off whatever it was still playing.
            clip.stop();
            clip.setFramePosition(0);
            setGain(clip, effectsLevel);
            clip.start();
        }
    }

    private static void switchMusic(String name, boolean loop) {
        // Requesting the current track again neither restarts nor replays it.
        if (name.equals(musicName)) return;
        if (musicClip != null) {
            musicClip.stop();
            musicClip.close();
            musicClip = null;
        }
        musicName = name;
        // An empty name just stops the music.
        if (name.isEmpty()) return;
        musicClip = open(MUSIC.resolve(name + ".wav"));
        if (musicClip != null) {
            setGain(musicClip, musicLevel);
            if (loop) musicClip.loop(Clip.LOOP_CONTINUOUSLY);
            else musicClip.start();
        }
    }

    private static Clip open(Path file) {
        // A missing file is the normal silent case and is not logged.
        if (!Files.isRegularFile(file)) return null;
        try (AudioInputStream in = AudioSystem.getAudioInputStream(file.toFile())) {
            Clip clip = AudioSystem.getClip();
            clip.open(in);
            return clip;
        } catch (UnsupportedAudioFileException | IOException | LineUnavailableException
                | IllegalArgumentException | SecurityException e) {
            // A broken or unsupported file means silence for that one sound; it must never
            // interrupt play.
            LOG.warning("could not load sound " + file + ": " + e);
            return null;
        }
    }

    /** Runs on the audio worker. */
    private static void setGain(Clip clip, int level) {
        if (clip == null || !clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) return;
        FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
        // Clamped to the control's range, since -80 dB may lie below this line's minimum.
        gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), decibels(level))));
    }
}
