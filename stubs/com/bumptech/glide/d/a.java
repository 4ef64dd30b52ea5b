package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

/**
 * Stand-in for the image loader's module interface under its obfuscated name (d.a): a module sets the loader's
 * options on its builder. No image loader is in the app (no file loads an image through it).
 */
public interface a {

    void a(f_2 builder);
}
