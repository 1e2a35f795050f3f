package com.dralatec.group.map;

import javax.microedition.lcdui.Graphics;

import com.dralatec.bin.BinData;
import com.dralatec.group.base.ArchiveSource;
import com.dralatec.pub.GameCanvas;

import game.MapController;
import app.npc.NpcBase;

/**
 * Owns one MapData, the TileLayers that MapData references, and the ScrollBuffer built over them.
 */
public final class MapView {
    
    private TileLayer[] layers;
    
    public MapData mapData;
    
    public ScrollBuffer scrollBuffer;
    
    private ArchiveSource source;
    
    private MapController controller;
    
    public int pixelWidth;
    
    public int pixelHeight;
    
    public int layerCount;
    
    public int bgColor;
    
    public int[] layerX;
    
    public int[] layerY;
    
    public int[] layerIds;
    
    public int tileWidth = 16;
    
    public int tileHeight = 16;
    
    public int tileRows;
    
    public int tileCols;
    
    BinData archive;
    
    public MapView(ArchiveSource source, MapController controller) {
        String[] labels = {"飞镖", "回力镖", "飞火轮", "缠火轮",
                           "回旋斩", "蓝忍", "红忍","钱袋", "大钱袋", "血壶"
        };
        this.source = source;
        this.controller = controller;
    }
    
    /**
     * The order matters: loadMapData releases the old map first, readLayerInfo needs tileIds,
     * loadLayers needs layerIds, and ScrollBuffer needs tileRows and tileCols.
     */
    public final void loadMap(int index) {
        loadMapData(index);
        readLayerInfo();
        loadLayers();
        // Rounds up so a partial tile still gets a column, e.g. 200 px / 16 gives 12 rem 8, so 13
        // columns.
        tileCols = pixelWidth / tileWidth;
        tileRows = pixelHeight / tileHeight;
        if (pixelWidth % tileWidth != 0) {
            ++tileCols;
        }
        if (pixelHeight % tileHeight != 0) {
            ++tileRows;
        }
        MapController.centerCamera();
        scrollBuffer = new ScrollBuffer(this);
        // The buffer is two tiles larger than the view each way, e.g. a 128x160 view gives 12 rows
        // by 10 columns. Rows come first here.
        scrollBuffer.initBuffer(controller.getViewHeight() / tileHeight + 2,
                                controller.getViewWidth() / tileWidth + 2);
    }
    
    /**
     * Layer reset also drops each layer's source and controller. The scrollBuffer field itself is
     * kept; loadMap replaces it.
     */
    private void release() {
        layerX = null;
        layerY = null;
        layerIds = null;
        if (layers != null) {
            for (int i = 0; i < layers.length; ++i) {
                if (layers[i] != null) {
                    layers[i].reset();
                    layers[i] = null;
                }
            }
            layers = null;
        }
        if (mapData != null) {
            mapData.clearArrays();
            mapData = null;
        }
        if (scrollBuffer != null) {
            scrollBuffer.release();
        }
    }
    
    public final void dispose() {
        release();
        source = null;
        controller = null;
    }
    
    private void loadMapData(int index) {
        release();
        // The steps run in order: tiles, cell values, cell ids. The first exception is swallowed
        // and skips the rest, which leaves those arrays null.
        mapData = new MapData(source, controller);
        try {
            mapData.loadTiles(source.getArchiveOffset(3) + index);
            mapData.loadCellValues(source.getArchiveOffset(1) + index);
            mapData.loadCellIds(67 + index);
        } catch (Exception e) {
            
        }
    }
    
    private void readLayerInfo() {
        if (game.GameCanvas.checkKey6()) {
            return;
        }
        // entries with bit 15 set reference a separate tile layer
        int count = 0;
        for (int idx = 0; idx < mapData.tileCount; ++idx) {
            if ((mapData.tileIds[idx] >> 15 & 1) > 0) {
                ++count;
            }
        }
        layerCount = count;
        pixelWidth = mapData.viewWidth;
        pixelHeight = mapData.viewHeight;
        bgColor = mapData.bgColor;
        layerIds = new int[layerCount];
        layerX = new int[layerCount];
        layerY = new int[layerCount];
        // The second pass fills the arrays in the same order the first pass counted.
        int layer = 0;
        for (int idx = 0; idx < mapData.tileCount; ++idx) {
            if ((mapData.tileIds[idx] >> 15 & 1) > 0) {
                // Keeps bits 0-11 (0..4095); the bit 15 marker and bits 12-14 are dropped.
                layerIds[layer] = mapData.tileIds[idx] & 4095;
                layerX[layer] = mapData.offsetX[idx];
                layerY[layer] = mapData.offsetY[idx];
                ++layer;
            }
        }
    }
    
    private void loadLayers() {
        layers = new TileLayer[layerCount];
        for (int i = 0; i < layerCount; ++i) {
            // A failed load is only printed; the partly filled layer stays in the array and is
            // still drawn.
            layers[i] = new TileLayer(source, controller);
            try {
                layers[i].loadTiles(source.getArchiveOffset(0) + layerIds[i]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    public final void drawMap(int x, int y) {
        // Paint order: the buffered cells first, then the layers from last to first, then the
        // MapData tiles on top. Paint exceptions are ignored.
        try {
            scrollBuffer.paint(GameCanvas.graphics, x, y);
        } catch (Exception e) {
        }
        for (int i = layerCount - 1; i >= 0; --i) {
            if (controller.hitTest(x + layerX[i], y + layerY[i],
                               layers[i].viewWidth,
                               layers[i].viewHeight)) {
                layers[i].drawLayer(x + layerX[i], y + layerY[i], x, y,
                                    pixelWidth, pixelHeight);
            }
        }
        mapData.renderTiles(x, y);
    }
    
    public final void scrollHorizontal(int dx) {
        scrollBuffer.scrollHorizontal(dx);
    }
    
    public final void scrollVertical(int dy) {
        scrollBuffer.scrollVertical(dy);
    }
    
    public final int[] getViewBounds() {
        return new int[] {controller.getViewOffsetX(), controller.getViewOffsetY(),
                          controller.getViewWidth(), controller.getViewHeight()
        };
    }
    
    public final int[] getViewInfo() {
        if (game.GameCanvas.checkKey6()) {
            return null;
        }
        return new int[] {bgColor, tileWidth, tileHeight,
                          tileRows, tileCols
        };
    }
    
    public final int getScrollX() {
        return controller.getScrollX();
    }
    
    public final int getScrollY() {
        return controller.getScrollY();
    }
    
    public final void paintCell(Graphics graphics, int x, int y, int index) {
        for (int layer = layerCount - 1; layer >= 0; --layer) {
            // This is a map grid index; each layer turns it into its own cell by subtracting its
            // position.
            int row = index / tileCols;
            int col = index % tileCols;
            layers[layer].drawCell(graphics, x, y,
                                   layers[layer].cellIndexAt(col * tileWidth - layerX[layer],
                                                             row * tileHeight - layerY[layer]));
        }
    }
    
    public final void drawTile(int x, int y, int index) {
        if (mapData == null || mapData.tileIds == null) {
            return;
        }
        // Type 3 tiles are never drawn here.
        if (mapData.tileTypes[index] == 3) {
            return;
        }
        GameCanvas.graphics.setClip(controller.getScreenX(x), controller.getScreenY(y),
                                    pixelWidth, pixelHeight);
        // The low 10 bits are the image index and bits 12-14 are the transform.
        int tile = mapData.tileIds[index] & 1023;
        archive = source.openArchive(2, mapData.tileTypes[index]);
        if (controller.hitTest(x + mapData.offsetX[index], y + mapData.offsetY[index], archive.getImageWidth(tile), archive.getImageHeight(tile))) {
            switch (mapData.actions[index]) {
                case 1: {
                    archive.loadImage(tile);
                    GameCanvas.drawImage(archive.image,
                       controller.getScreenX(x + mapData.offsetX[index]),
                       controller.getScreenY(y + mapData.offsetY[index]),
                       mapData.tileIds[index] >> 12 & 7);
                    break;
                }
                case 2: {
                    archive.loadImage(tile);
                    GameCanvas.drawImage(archive.image,
                       controller.getScreenX(x + mapData.offsetX[index]),
                       controller.getScreenY(y + mapData.offsetY[index]),
                       mapData.tileIds[index] >> 12 & 7);
                    break;
                }
                case 3: {
                    // animated tile: frame advances every second call
                    if (NpcBase.roleSet != null) {
                        // frames runs 0..7, so the slots used are 73..76.
                        NpcBase.roleSet.findSlot(73 + mapData.frames[index] / 2);
                        NpcBase.roleSet.drawFrame(controller.getScreenX(x + mapData.offsetX[index]) - NpcBase.roleSet.getOffsetX() + 6, controller.getScreenY(y + mapData.offsetY[index]) - NpcBase.roleSet.getOffsetY() + 20, 0);
                    }
                    ++mapData.frames[index];
                    if (mapData.frames[index] / 2 > 3) {
                        mapData.frames[index] = 0;
                    }
                    break;
                }
                default: {
                    archive.loadImage(tile);
                    GameCanvas.drawImage(archive.image,
                       controller.getScreenX(x + mapData.offsetX[index]),
                       controller.getScreenY(y + mapData.offsetY[index]),
                       mapData.tileIds[index] >> 12 & 7);
                    break;
                }
            }
        }
        // Resets the clip to the full 128x160 screen, not to any earlier clip.
        GameCanvas.graphics.setClip(0, 0, 128, 160);
    }
    
    public final void setTileAction(int index) {
        // Entries with bit 15 set, or that match no rule, keep action -1 and draw through the
        // default case.
        if (((mapData.tileIds[index] >> 15) & 1) != 1) {
            if (mapData.tileTypes[index] == 0
                && (mapData.tileIds[index] & 1023) == 20) {
                mapData.actions[index] = 1;
                return;
            }
            if (mapData.tileTypes[index] == 1
                && ((mapData.tileIds[index] & 1023) == -1
                    || (mapData.tileIds[index] & 1023) == 22)) {
                mapData.actions[index] = 2;
                return;
            }
            if (mapData.tileTypes[index] == 0
                && (mapData.tileIds[index] & 1023) == 113) {
                mapData.actions[index] = 3;
                return;
            }
        }
    }
    
    /**
     * The index must be below cellTotal; it is not checked here.
     */
    public final int getCellValue(int index) {
        return mapData.cellValues[index];
    }
    
    public final int getCellId(int index) {
        if (game.GameCanvas.checkKey6()) {
            return 0;
        }
        // Out-of-range and hidden cells both return -1, the same as a cell with no id.
        if (index >= 0 && index < mapData.gridSize) {
            if (mapData.cellVisible[index]) {
                return mapData.triggerIds[index];
            }
            return -1;
        }
        return -1;
    }
    
    public final int cellIndexAt(int x, int y) {
        if (x < 0 || y < 0) return -1;
        if (x >= pixelWidth || y >= pixelHeight) return -1;
        // e.g. (40, 20) with 16 px tiles and 13 columns gives 2 + 1 * 13 = 15.
        return x / tileWidth + y / tileHeight * tileCols;
    }
    
    public final void refresh() {
        scrollBuffer.refreshBuffer();
    }
    
    public final void setTileVisible(int index, boolean visible) {
        mapData.enabled[index] = visible;
    }
    
}
