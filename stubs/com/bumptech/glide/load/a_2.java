package com.bumptech.glide.load;

/**
 * Stand-in for the image loader's decode format under its obfuscated name (a_2): the bitmap configuration to
 * decode into.
 */
public enum a_2 {
    PREFER_ARGB_8888
}
