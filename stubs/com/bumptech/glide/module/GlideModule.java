package com.bumptech.glide.module;

import com.bumptech.glide.GlideBuilder;

/**
 * Stand-in for the image loader's module interface (its member keeps its obfuscated name): a module sets the
 * loader's options on its builder. No image loader is in the app (no file loads an image through it).
 */
public interface GlideModule {

    void a(GlideBuilder builder);
}
