package com.mivorio.dev850235.app981650;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

// Set the default format for Glide bitmaps to ARGB_8888
public class GlideConfiguration implements GlideModule
{
    @Override
    public final void applyOptions(Context context, GlideBuilder builder)
    {
        // PREFER_ARGB_8888 trades memory for full colour depth and alpha.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    // The app adds no loaders of its own.
    @Override
    public void registerComponents(Context context, Glide glide)
    {
    }
}
