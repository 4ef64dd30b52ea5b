package com.bumptech.glide;

import com.bumptech.glide.load.a_2;

/**
 * Stand-in for the image loader's builder under its obfuscated name (f_2): the options a module sets.
 */
public class f_2 {

    /** The decode format of the loaded bitmaps. */
    public a_2 g;
}
