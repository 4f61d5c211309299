/*
 * Shares the drawable size limit across the process through volatile static fields, starting at
 * 2048 by 2048 until a measured value is stored.
 */
package com.pririlio.lagu.malaysia.music;

/**
 * The largest bitmap size the hardware canvas can draw, as MaxTextureSizeLinearLayout records it.
 */
public final class TextureLimits {
    public static volatile int maxWidth = 2048;
    public static volatile int maxHeight = 2048;

    private TextureLimits() {
    }
}
