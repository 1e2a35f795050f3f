package com.dralatec.functions;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.dralatec.pub.GameCanvas;

// Drawing helpers on the device canvas' graphics.
public final class TileDrawer {

    public static void fillArea(int x, int y, int width, int height, int color) {
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.fillRect(x, y, width, height);
    }

    public static void fillRect(int x, int y, int width, int height, int color) {
        fillArea(x, y, width, height, color);
    }

    // Repeats the image along a row of the given width.
    public static void tileHorizontal(Image image, int x, int y, int width) {
        Graphics g = GameCanvas.graphics;
        g.setClip(x, y, width, image.getHeight());
        for (int i = x; i < x + width; i += image.getWidth()) {
            g.drawImage(image, i, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 128, 160);
    }

    public static void drawTiledRow(Image image, int x, int y, int width) {
        tileHorizontal(image, x, y, width);
    }

    public static void drawBand(Image image, int x, int y, int width) {
        tileHorizontal(image, x, y, width);
    }

    public static void drawRegion(Image image, int x, int y, int sx, int sy, int width, int height, int anchor) {
        GameCanvas.graphics.drawRegion(image, sx, sy, width, height, 0, x, y, anchor);
    }

    public static void drawTile(Image image, int x, int y, int sx, int sy, int width, int height, int anchor) {
        drawRegion(image, x, y, sx, sy, width, height, anchor);
    }

    // Draws one part of a role frame: the part sits at (dx, dy) in the frame box at (x, y);
    // a mirrored frame (transform 2) mirrors the part inside the box.
    public static void drawTile(Image image, int dx, int dy, int x, int y, int frameWidth, int frameHeight,
            int partTransform, int frameTransform) {
        int w = image.getWidth();
        if (partTransform >= 4) {
            w = image.getHeight();
        }
        if (frameTransform == 2) {
            dx = frameWidth - dx - w;
            partTransform ^= partTransform < 4 ? 2 : 1;
        }
        GameCanvas.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), partTransform, x + dx,
                y + dy, Graphics.TOP | Graphics.LEFT);
    }

    // Darkens a rectangle with a black overlay, level 16 being opaque.
    public static void fadeRect(int x, int y, int width, int height, int level) {
        int[] row = new int[width];
        for (int i = 0; i < width; i++) {
            row[i] = Math.min(255, level * 16) << 24;
        }
        for (int j = 0; j < height; j++) {
            GameCanvas.graphics.drawRGB(row, 0, width, x, y + j, width, 1, true);
        }
    }
}
