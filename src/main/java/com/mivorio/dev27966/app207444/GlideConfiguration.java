package com.mivorio.dev27966.app207444;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {
	@Override
	public final void a(GlideBuilder builder) {
		// Asks for 32-bit ARGB_8888 decoding, trading memory for quality.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
