package com.dralatec.group.map;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A wrap-around tile cache. pixelX/pixelY is the buffer position holding firstCol/firstRow, and
 * paint draws four copies so the wrapped seam lines up.
 */
public final class ScrollBuffer {
    
    private Image buffer;
    
    private Graphics bufferGraphics;
    
    private int bufferWidth;
    
    private int bufferHeight;
    
    private int offsetX;
    
    private int offsetY;
    
    private int pixelX;
    
    private int pixelY;
    
    private int bufferRows;
    
    private int bufferCols;
    
    private int firstRow;
    
    private int firstCol;
    
    private int tileWidth;
    
    private int tileHeight;
    
    private int bgColor;
    
    private int viewX;
    
    private int viewY;
    
    private int viewWidth;
    
    private int viewHeight;
    
    private int tileRows;
    
    private int tileCols;
    
    private MapView owner;
    
    public ScrollBuffer(MapView owner) {
        this.owner = owner;
    }
    
    public final void initBuffer(int rows, int cols) {
        int[] bounds = owner.getViewBounds();
        viewX = bounds[0];
        viewY = bounds[1];
        viewWidth = bounds[2];
        viewHeight = bounds[3];
        int[] info = owner.getViewInfo();
        bgColor = info[0];
        tileWidth = info[1];
        tileHeight = info[2];
        tileRows = info[3];
        tileCols = info[4];
        bufferRows = rows;
        bufferCols = cols;
        bufferWidth = bufferCols * tileWidth;
        bufferHeight = bufferRows * tileHeight;
        // Centers the buffer over the view, e.g. a 160 px buffer on a 128 px view gives offsetX
        // -16.
        offsetX = -1 * ((bufferWidth - viewWidth) / 2);
        offsetY = -1 * ((bufferHeight - viewHeight) / 2);
        pixelX = 0;
        pixelY = 0;
        firstRow = 0;
        firstCol = 0;
        buffer = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = buffer.getGraphics();
        bufferGraphics.setColor(bgColor);
        bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
    }
    
    public final void release() {
        buffer = null;
        bufferGraphics = null;
        owner = null;
    }
    
    public final void paint(Graphics graphics, int x, int y) {
        graphics.setColor(bgColor);
        graphics.fillRect(0, 0, 128, 160);
        // the buffer wraps around, so it is drawn as four tiles
        graphics.drawImage(buffer, x + offsetX - pixelX, y + offsetY - pixelY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(buffer, x + offsetX + bufferWidth - pixelX, y + offsetY - pixelY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(buffer, x + offsetX - pixelX, y + offsetY + bufferHeight - pixelY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(buffer, x + offsetX + bufferWidth - pixelX, y + offsetY + bufferHeight - pixelY, Graphics.TOP | Graphics.LEFT);
    }
    
    public final void refreshBuffer() {
        // Rebuilds the whole buffer from the current scroll position instead of scrolling step by
        // step.
        firstCol = (owner.getScrollX() + viewX) / tileWidth;
        firstRow = (owner.getScrollY() + viewY) / tileHeight;
        offsetX = firstCol * tileWidth - owner.getScrollX();
        offsetY = firstRow * tileHeight - owner.getScrollY();
        pixelX = firstCol * tileWidth;
        pixelY = firstRow * tileHeight;
        pixelX %= bufferWidth;
        pixelY %= bufferHeight;
        bufferGraphics.setColor(bgColor);
        bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
        drawTileRange(firstRow, firstCol, bufferRows, bufferCols);
    }
    
    public final void scrollHorizontal(int dx) {
        offsetX -= dx;
        // Draws the next column into the slot the leftmost column held. The loop catches up on
        // scrolls wider than one tile.
        while (offsetX + bufferWidth < viewX + viewWidth) {
            drawTileRange(firstRow, firstCol + bufferCols, bufferRows, 1);
            offsetX += tileWidth;
            ++firstCol;
            pixelX += tileWidth;
            pixelX %= bufferWidth;
        }
        while (offsetX > viewX) {
            drawTileRange(firstRow, firstCol - 1, bufferRows, 1);
            offsetX -= tileWidth;
            --firstCol;
            pixelX -= tileWidth;
            // Adding bufferWidth before % keeps pixelX non-negative, since Java's % takes the sign
            // of the dividend.
            pixelX += bufferWidth;
            pixelX %= bufferWidth;
        }
    }
    
    public final void scrollVertical(int dy) {
        offsetY -= dy;
        while (offsetY + bufferHeight < viewY + viewHeight) {
            drawTileRange(firstRow + bufferRows, firstCol, 1, bufferCols);
            offsetY += tileHeight;
            ++firstRow;
            pixelY += tileHeight;
            pixelY %= bufferHeight;
        }
        while (offsetY > viewY) {
            drawTileRange(firstRow - 1, firstCol, 1, bufferCols);
            offsetY -= tileHeight;
            --firstRow;
            pixelY -= tileHeight;
            pixelY += bufferHeight;
            pixelY %= bufferHeight;
        }
    }
    
    private void drawTileRange(int row, int col, int rows, int cols) {
        for (int rowIndex = row; rowIndex < row + rows; ++rowIndex) {
            if (rowIndex >= 0 && rowIndex <= tileRows) {
                for (int colIndex = col; colIndex < col + cols;
                        ++colIndex) {
                    if (colIndex >= 0 && colIndex <= tileCols) {
                        drawTile(rowIndex, colIndex);
                    }
                }
            }
        }
    }
    
    private int indexOf(int x, int y) {
        int row = y / tileHeight;
        int col = x / tileWidth;
        // Returns -1 for any position outside the map grid.
        if (row < 0 || row >= tileRows || col < 0 || col >= tileCols) return -1;
        return y / tileHeight * tileCols + x / tileWidth;
    }
    
    private void drawTile(int row, int col) {
        int baseX = col * tileWidth;
        int baseY = row * tileHeight;
        // col % bufferCols picks the wrapped slot, e.g. with 10 columns, column 13 goes to slot 3
        // at x 48.
        int x = col % bufferCols * tileWidth;
        int y = row % bufferRows * tileHeight;
        // Clipping to one tile and filling it with bgColor first clears stale content and keeps
        // paintCell from spilling into neighbours.
        bufferGraphics.setClip(x, y, tileWidth, tileHeight);
        bufferGraphics.setColor(bgColor);
        bufferGraphics.fillRect(x, y, tileWidth, tileHeight);
        int index;
        if ((index = indexOf(baseX, baseY)) < tileCols * tileRows && index >= 0) {
            owner.paintCell(bufferGraphics, x, y, index);
        }
        // Restores the full-buffer clip for the next caller.
        bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
    }
    
}
