package com.mivorio.dev455392.app938495;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Full 32-bit color is preferred over smaller decode formats.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
