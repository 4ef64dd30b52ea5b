/*
 * Sets the builder's g field to DecodeFormat.PREFER_ARGB_8888 so Glide prefers decoding images as
 * ARGB_8888.
 */
package com.mivorio.dev245803.app709825;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void a(GlideBuilder builder) {
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
