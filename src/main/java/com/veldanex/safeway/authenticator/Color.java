/*
 * Immutable holder of three integer channels, read one by one or packed into an Android colour
 * int; nothing clamps the channels, so callers pass values in 0–255.
 */
package com.veldanex.safeway.authenticator;

/**
 * RGB colour used for the gradient of the progress bar.
 */
public class Color {
    private final int r;
    private final int g;
    private final int b;

    public Color(int r, int g, int b) {
        this.r = r;
        this.g = g;
        this.b = b;
    }

    public int getR() {
        return r;
    }

    public int getG() {
        return g;
    }

    public int getB() {
        return b;
    }

    /** The opaque Android colour int of this colour. */
    public int getColorInt() {
        return android.graphics.Color.rgb(r, g, b);
    }
}
