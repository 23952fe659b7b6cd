package com.mivorio.dev850235.app981650;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

// Set the default format for Glide bitmaps to ARGB_8888
public class GlideConfiguration implements a
{
    @Override
    public final void a(f_2 contextVar)
    {
        // PREFER_ARGB_8888 trades memory for full colour depth and alpha.
        contextVar.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
