package com.bumptech.glide.load;

/**
 * Stand-in for the image loader's decode format: the bitmap configuration to decode into.
 */
public enum DecodeFormat {
    PREFER_ARGB_8888
}
