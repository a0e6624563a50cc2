package com.talmebex.client.render;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Loads pack PNGs by path.
 *
 * <p>Lookups are cached, including misses, so a missing or unreadable file is not re-checked on
 * the disk every time it is asked for. Nothing here is synchronized.
 */
public final class AssetLoader {

    private static final Logger LOG = Logger.getLogger(AssetLoader.class.getName());

    private final Map<Path, Optional<BufferedImage>> cache = new HashMap<>();

    /** The decoded image, or empty if the file is absent or cannot be read. */
    public Optional<BufferedImage> load(Path file) {
        // computeIfAbsent stores no null, so a miss is cached as Optional.empty and never retried.
        // Keys compare as Paths, so a relative and an absolute path to one file load separately.
        return cache.computeIfAbsent(file, AssetLoader::readOrEmpty);
    }

    private static Optional<BufferedImage> readOrEmpty(Path file) {
        // A directory or a missing path counts as a miss without reaching ImageIO.
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        try {
            // ImageIO.read returns null, without throwing, on a file it cannot decode,
            // which reads the same as a missing one.
            return Optional.ofNullable(ImageIO.read(file.toFile()));
        } catch (IOException e) {
            LOG.log(Level.WARNING, "could not read image " + file, e);
            return Optional.empty();
        }
    }
}
