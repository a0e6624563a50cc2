package com.talmebex.client.render;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Loads sprites by path relative to the pack root and caches split strips.
 */
public final class Sprites {

    private final Path root;
    private final AssetLoader loader;
    private final Map<String, Optional<SpriteStrip>> strips = new HashMap<>();

    public Sprites(Path root, AssetLoader loader) {
        this.root = root;
        this.loader = loader;
    }

    /** A sprite by its path relative to the pack root. */
    public Optional<BufferedImage> image(String relativePath) {
        // Not cached here: every call goes to the loader.
        return loader.load(root.resolve(relativePath));
    }

    /** A horizontal strip, split into square frames. */
    public Optional<SpriteStrip> strip(String relativePath) {
        // An empty result is cached too, so a missing strip is looked up only once. Its image is
        // not stored by image() itself.
        return strips.computeIfAbsent(relativePath,
                p -> image(p).map(SpriteStrip::split));
    }
}
