package com.dralatec.group.map;

import java.io.DataInputStream;

import com.dralatec.bin.BinData;
import com.dralatec.group.base.ArchiveSource;

import game.MapController;

/**
 * Extends TileLayer with per-tile state (sub kind and param, enable flag, animation frame, action)
 * and two cell grids, each read from its own archive.
 */
public final class MapData extends TileLayer{
    
    public int[] subKinds;
    
    public int[] subParams;
    
    public int[] flags;
    
    public boolean[] enabled;
    
    public int[] cellValues;
    
    public int cellRows;
    
    public int cellColumns;
    
    public int cellTotal;
    
    public int[] triggerIds;
    
    public boolean[] cellVisible;
    
    public int gridWidth;
    
    public int gridHeight;
    
    public int gridSize;
    
    public int[] frames;
    
    public int[] actions;
    
    public MapData(ArchiveSource source, MapController controller) {
        super(source, controller);
    }
    
    protected final void clearArrays() {
        super.reset();
        subKinds = null;
        subParams = null;
        flags = null;
        enabled = null;
    }
    
    protected final void loadCellIds(int index) throws Exception {
        BinData archiveData;
        DataInputStream stream;
        byte marker;
        // A leading byte of zero or less means there is no grid: the fields keep their previous
        // values (null on a new instance), but the stream is still closed and the archive
        // released.
        if ((marker = (stream = (archiveData = source.openArchive(5, 0)).openStream(
                index, true)).readByte())
                > 0) {
            gridWidth = stream.readUnsignedShort();
            gridHeight = stream.readUnsignedShort();
            gridSize = gridWidth * gridHeight;
            triggerIds = new int[gridSize];
            cellVisible = new boolean[gridSize];
            // Every cell starts with id -1 and visible, and only the listed cells get an id.
            for (int i = 0; i < triggerIds.length; ++i) {
                triggerIds[i] = -1;
                cellVisible[i] = true;
            }
            int entryCount = stream.readUnsignedShort();
            for (int i = 0; i < entryCount; ++i) {
                int cellIndex = stream.readUnsignedShort();
                // The cell index is not range-checked, so an index at or past gridSize throws
                // ArrayIndexOutOfBoundsException.
                triggerIds[cellIndex] = stream.readUnsignedShort();
                // The third byte of each entry is read and dropped so the next entry stays
                // aligned.
                stream.readUnsignedByte();
            }
        }
        stream.close();
        archiveData.release();
    }
    
    protected final void loadCellValues(int index) throws Exception {
        BinData archiveData;
        DataInputStream stream;
        byte marker;
        if ((marker = (stream = (archiveData = source.openArchive(4, 0)).openStream(
                index, true)).readByte())
                > 0) {
            cellColumns = stream.readUnsignedShort();
            cellRows = stream.readUnsignedShort();
            cellTotal = cellColumns * cellRows;
            cellValues = new int[cellTotal];
            for (int i = 0; i < cellValues.length; ++i) {
                cellValues[i] = -1;
            }
            int entryCount = stream.readUnsignedShort();
            for (int i = 0; i < entryCount; ++i) {
                int cellIndex = stream.readUnsignedShort();
                // The value is a signed byte (-128..127), so a stored -1 looks the same as an
                // unset cell.
                cellValues[cellIndex] = stream.readByte();
            }
        }
        stream.close();
        archiveData.release();
    }
    
    protected final void loadTiles(int index) throws Exception {
        BinData archiveData;
        DataInputStream stream = (archiveData = source.openArchive(0, 0)).openStream(
                index, true);
        tileCount = stream.readUnsignedShort();
        viewWidth = stream.readUnsignedShort();
        viewHeight = stream.readUnsignedShort();
        // Only the low 24 bits (RGB) are kept, e.g. 0xFF336699 becomes 0x336699.
        bgColor = stream.readInt() & 16777215;
        tileIds = new int[tileCount];
        tileTypes = new int[tileCount];
        subKinds = new int[tileCount];
        enabled = new boolean[tileCount];
        flags = new int[tileCount];
        subParams = new int[tileCount];
        frames = new int[tileCount];
        actions = new int[tileCount];
        offsetX = new int[tileCount];
        offsetY = new int[tileCount];
        for (int i = 0; i < tileCount; ++i) {
            tileIds[i] = stream.readUnsignedShort();
            tileTypes[i] = stream.readUnsignedByte();
            subKinds[i] = stream.readByte();
            subParams[i] = -1;
            flags[i] = 0;
            if (subKinds[i] != -1) {
                // The param byte is in the stream only when the sub kind is not -1; otherwise
                // subParams stays -1.
                subParams[i] = stream.readByte();
            }
            offsetX[i] = stream.readShort();
            offsetY[i] = stream.readShort();
            enabled[i] = true;
            frames[i] = 0;
            actions[i] = -1;
            // This runs after actions[i] is reset to -1, so any action it assigns is kept.
            controller.setTileAction(i);
        }
        stream.close();
        archiveData.release();
    }
    
    public final void renderTiles(int x, int y) {
        // Tiles are drawn from the highest index down, so lower indices paint on top.
        for (int i = tileCount - 1; i >= 0; --i) {
            // bit 15 marks a reference to another layer, drawn elsewhere
            if (((tileIds[i] >> 15) & 1) != 1 && enabled[i]) {
                controller.drawTile(x, y, i);
            }
        }
    }
    
    public final int[] getOffsetX() {
        return offsetX;
    }
    
    public final int[] getOffsetY() {
        return offsetY;
    }
    
    public final int[] getTypes() {
        return tileTypes;
    }
    
    public final int[] getIds() {
        return tileIds;
    }
    
}
