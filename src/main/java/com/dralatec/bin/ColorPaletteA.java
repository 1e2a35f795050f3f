package com.dralatec.bin;

import javax.microedition.lcdui.Image;

// A recolouring of an image: the listed colours become others, or every opaque colour becomes one.
public final class ColorPaletteA {

    private int[] from;
    private int[] to;
    private int color;

    public ColorPaletteA(int[] from, int[] to) {
        this.from = from;
        this.to = to;
    }

    public ColorPaletteA(int color) {
        this.color = color;
    }

    public final Image apply(Image source) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getRGB(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int alpha = pixels[i] & 0xff000000;
            if (alpha == 0) {
                continue;
            }
            if (from == null) {
                pixels[i] = alpha | color;
                continue;
            }
            for (int k = 0; k < from.length; k++) {
                if ((pixels[i] & 0xffffff) == from[k]) {
                    pixels[i] = alpha | to[k];
                    break;
                }
            }
        }
        return Image.createRGBImage(pixels, w, h, true);
    }
}
