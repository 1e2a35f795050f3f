package com.dralatec.group.map;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import com.dralatec.bin.BinData;
import com.dralatec.group.base.ArchiveSource;
import com.dralatec.pub.GameCanvas;

import game.MapController;

/**
 * A layer of positioned images, with an optional cell grid used to fill the scroll buffer.
 */
public class TileLayer {
    
    protected int tileCount;
    
    protected int viewWidth;
    
    protected int viewHeight;
    
    protected int bgColor;
    
    protected int[] offsetX;
    
    protected int[] offsetY;
    
    protected int[] tileTypes;
    
    protected int[] tileIds;
    
    protected int[] cellIds;
    
    protected int[] cellTransforms;
    
    protected int[] cellTypes;
    
    public int rowCount;
    
    public int colCount;
    
    public int cellCount;
    
    public int cellWidth;
    
    public int cellHeight;
    
    protected BinData archive;
    
    protected ArchiveSource source;
    
    protected MapController controller;
    
    Graphics savedGraphics;
    
    protected TileLayer(ArchiveSource source, MapController controller) {
        this.source = source;
        this.controller = controller;
    }
    
    /**
     * This also drops source and controller, so the layer can neither load nor draw afterwards.
     */
    protected final void reset() {
        tileCount = 0;
        viewWidth = 0;
        viewHeight = 0;
        bgColor = 0;
        rowCount = 0;
        colCount = 0;
        cellCount = 0;
        tileIds = null;
        tileTypes = null;
        offsetX = null;
        offsetY = null;
        cellIds = null;
        cellTransforms = null;
        cellTypes = null;
        source = null;
        controller = null;
    }
    
    public final void drawLayer(int x, int y, int clipX, int clipY, int clipW,
                                int clipH) {
        if (controller.hitTest(x, y, viewWidth, viewHeight)) {
            GameCanvas.graphics.setClip(controller.getScreenX(x),
                                        controller.getScreenY(y), viewWidth,
                                        viewHeight);
            for (int i = tileCount - 1; i >= 0; --i) {
                // low 10 bits: image index, bits 12-14: transform
                int tile = tileIds[i] & 1023;
                // Type 2 images are drawn only for indices below 5; the rest are skipped.
                if (tileTypes[i] != 2 || tile < 5) {
                    archive = source.openArchive(2, tileTypes[i]);
                    if (controller.hitTest(x + offsetX[i], y + offsetY[i],
                                       archive.getImageWidth(tile),
                                       archive.getImageHeight(tile))) {
                        archive.loadImage(tile);
                        GameCanvas.drawImage(archive.image,
                           controller.getScreenX(x + offsetX[i]),
                           controller.getScreenY(y + offsetY[i]),
                           tileIds[i] >> 12 & 7);
                    }
                }
            }
            // The clip is reset to the caller's area only when the layer was drawn.
            GameCanvas.graphics.setClip(controller.getScreenX(clipX),
                                        controller.getScreenY(clipY),
                                        clipW, clipH);
        }
    }
    
    protected void loadTiles(int index) throws Exception {
        try {
            BinData archiveData;
            DataInputStream stream = (archiveData = source.openArchive(0, 0)).openStream(
                    index, true);
            tileCount = stream.readUnsignedShort();
            viewWidth = stream.readUnsignedShort();
            viewHeight = stream.readUnsignedShort();
            bgColor = stream.readInt() & 16777215;
            tileIds = new int[tileCount];
            tileTypes = new int[tileCount];
            offsetX = new int[tileCount];
            offsetY = new int[tileCount];
            for (int i = 0; i < tileCount; ++i) {
                tileIds[i] = stream.readUnsignedShort();
                tileTypes[i] = stream.readUnsignedByte();
                offsetX[i] = stream.readShort();
                offsetY[i] = stream.readShort();
            }
            int cellEntries = stream.readUnsignedShort();
            cellWidth = 0;
            cellHeight = 0;
            colCount = 0;
            rowCount = 0;
            byte cellMode = 0;
            // With no cell entries the grid is empty and cellWidth stays 0, so cellIndexAt would
            // throw ArithmeticException on such a layer.
            if (cellEntries > 0) {
                cellMode = stream.readByte();
                cellWidth = stream.readUnsignedByte();
                cellHeight = stream.readUnsignedByte();
                // Rounds up, e.g. 100 px / 16 gives 7 columns.
                colCount = viewWidth / cellWidth;
                if (viewWidth % cellWidth != 0) {
                    ++colCount;
                }
                rowCount = viewHeight / cellHeight;
                if (viewHeight % cellHeight != 0) {
                    ++rowCount;
                }
            }
            cellCount = colCount * rowCount;
            cellIds = new int[cellCount];
            cellTypes = new int[cellCount];
            cellTransforms = new int[cellCount];
            for (int i = 0; i < cellCount; ++i) {
                cellIds[i] = -1;
            }
            // mode 0: sparse list of (index, id, type); otherwise one entry per cell
            if (cellMode == 0) {
                for (int i = 0; i < cellEntries; ++i) {
                    int cellIndex = stream.readUnsignedShort();
                    cellIds[cellIndex] = stream.readUnsignedShort();
                    // Bits 12-15 hold the transform and the low 12 bits the image id.
                    cellTransforms[cellIndex] = cellIds[cellIndex] >> 12 & 15;
                    cellIds[cellIndex] &= 4095;
                    cellTypes[cellIndex] = stream.readUnsignedByte();
                }
            } else {
                for (int i = 0; i < cellCount; ++i) {
                    cellIds[i] = stream.readUnsignedShort();
                    // 65535 marks an empty cell, and no type byte follows it.
                    if (cellIds[i] == 65535) {
                        cellIds[i] = -1;
                    } else {
                        cellTransforms[i] = cellIds[i] >> 12 & 15;
                        cellIds[i] &= 4095;
                        cellTypes[i] = stream.readUnsignedByte();
                    }
                }
            }
            stream.close();
            archiveData.release();
        } catch (Exception e) {
            // Rethrows with the index appended; only the message of the original exception is
            // kept.
            e.printStackTrace();
            String s = new StringBuffer().append(e.getMessage()).append(" index:")
                    .append(index).toString();
            throw new Exception(s);
        }
    }
    
    public final int cellIndexAt(int x, int y) {
        int row = y / cellHeight;
        int col = x / cellWidth;
        if (row >= 0 && row < rowCount && col >= 0 && col < colCount) return row * colCount + col;
        return -1;
    }
    
    public final void drawCell(Graphics g, int x, int y, int cellIndex) {
        // Cells out of range or with no image draw nothing.
        if (cellIndex < 0 || cellIndex >= cellCount) return;
        if (cellIds[cellIndex] < 0) {
            return;
        }
        // GameCanvas.graphics is pointed at g so GameCanvas.drawImage draws into it. Because the
        // catch swallows errors, it is always restored below.
        savedGraphics = GameCanvas.graphics;
        GameCanvas.graphics = g;
        try {
            archive = source.openArchive(2, cellTypes[cellIndex]);
            archive.loadImage(cellIds[cellIndex]);
            // Transform 0 draws the image directly, anchored top-left.
            if (cellTransforms[cellIndex] == 0) {
                if (GameCanvas.graphics == null) {
                    System.out.println("g is null");
                }
                GameCanvas.graphics.drawImage(archive.image, x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                GameCanvas.drawImage(archive.image, x, y, cellTransforms[cellIndex]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        GameCanvas.graphics = savedGraphics;
    }
    
}
