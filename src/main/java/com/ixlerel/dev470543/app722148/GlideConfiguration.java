package com.ixlerel.dev470543.app722148;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Sets the preferred decode format of the global Glide instance.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Four bytes per pixel, keeping alpha and full colour depth.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
