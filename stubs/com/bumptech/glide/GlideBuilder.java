package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

/**
 * Stand-in for the image loader's builder (its field keeps its obfuscated name): the options a module sets.
 */
public class GlideBuilder {

    /** The decode format of the loaded bitmaps. */
    public DecodeFormat g;
}
