package com.pririlio.lagu.malaysia.music;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Makes Glide prefer ARGB_8888 when decoding bitmaps.
 */
public class GlideConfiguration implements a {
	@Override
	public final void a(f_2 builder) {
		// ARGB_8888 stores four bytes per pixel, favouring quality over memory.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
