/*
 * Glide module that, during option setup, sets the builder's decode format to prefer ARGB_8888 and
 * registers no extra components.
 */
package com.pririlio.lagu.malaysia.music;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Makes Glide prefer ARGB_8888 when decoding bitmaps.
 */
public class GlideConfiguration implements GlideModule {
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	/**
	 * Left empty, so Glide keeps its default components.
	 */
	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}
