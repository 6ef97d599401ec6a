/*
 * A Glide module that asks decoders to prefer ARGB_8888 bitmaps, which use four bytes per pixel
 * with full alpha, and that registers no extra components.
 */
package com.mivorio.dev455392.app938495;

import android.content.Context;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }
    @Override public final void registerComponents(Context context, Glide glide) { }
}
