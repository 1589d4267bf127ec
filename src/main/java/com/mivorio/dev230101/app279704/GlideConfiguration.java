package com.mivorio.dev230101.app279704;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Decoded images prefer 32-bit ARGB over lower-precision formats.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
