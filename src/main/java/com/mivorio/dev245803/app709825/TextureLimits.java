package com.mivorio.dev245803.app709825;

/**
 * The largest bitmap that the hardware canvas draws, recorded by MaxTextureSizeLinearLayout on its first draw. Until
 * then it holds 2048, the size that every OpenGL ES 2.0 device supports.
 */
public class TextureLimits {

    public static int maxWidth = 2048;
    public static int maxHeight = 2048;
}
