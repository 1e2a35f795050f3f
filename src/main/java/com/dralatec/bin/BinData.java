package com.dralatec.bin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import game.GameCanvas;
import game.MainScreen;

// An archive of images and data entries, one resource per archive: "/NAME.bin" holds a u16 entry count,
// count + 1 s32 offsets from the end of that header, then the entries (PNG files, or data).
public final class BinData {

    public Image image;
    private String name;
    private int cacheSize;
    private byte[] data;
    private int[] offsets;
    private int count;
    private Image[] images;
    private Image[][] variants;
    private DataInputStream entryStream;
    private static Image blank;

    public BinData(String name) throws Exception {
        this(name, 0, 0);
    }

    public BinData(String name, int imageCount, int cacheSize) throws Exception {
        this.name = name;
        this.cacheSize = cacheSize;
        load();
    }

    public final void load() throws Exception {
        if (data != null) {
            return;
        }
        InputStream in = GameCanvas.loadResource("".getClass(), "/" + name + ".bin");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        byte[] archive = bytes.toByteArray();
        DataInputStream header = new DataInputStream(new ByteArrayInputStream(archive));
        count = header.readUnsignedShort();
        offsets = new int[count + 1];
        for (int i = 0; i <= count; i++) {
            offsets[i] = 2 + 4 * (count + 1) + header.readInt();
        }
        data = archive;
    }

    public final byte[] getData() {
        return data;
    }

    // An entry outside the archive starts at its end, so it reads as empty.
    public final int getOffset(int entry) {
        return entry >= 0 && entry < count ? offsets[entry] : data.length;
    }

    public final DataInputStream openStream(int entry, boolean flag) throws Exception {
        return new DataInputStream(new ByteArrayInputStream(data, offsets[entry], offsets[entry + 1] - offsets[entry]));
    }

    public final DataInputStream readEntry(int entry) throws Exception {
        entryStream = openStream(entry, true);
        return entryStream;
    }

    public final Image loadImage(int index) {
        return loadImage(index, (byte) -1);
    }

    // Palette -1 is the image itself, others are variants recoloured by MainScreen.palettes.
    public final Image loadImage(int index, byte palette) {
        image = decode(index, palette);
        return image;
    }

    private Image decode(int index, int palette) {
        if (index < 0 || index >= count) {
            if (blank == null) {
                blank = Image.createRGBImage(new int[1], 1, 1, true);
            }
            return blank;
        }
        if (images == null) {
            images = new Image[count];
            variants = new Image[count][];
        }
        Image plain = images[index];
        if (plain == null) {
            plain = Image.createImage(data, offsets[index], offsets[index + 1] - offsets[index]);
            if (cacheSize > 0) {
                images[index] = plain;
            }
        }
        if (palette < 0) {
            return plain;
        }
        if (variants[index] == null) {
            variants[index] = new Image[MainScreen.palettes.length];
        }
        if (variants[index][palette] == null) {
            variants[index][palette] = MainScreen.palettes[palette].apply(plain);
        }
        return variants[index][palette];
    }

    public final Image select(int index) {
        return loadImage(index);
    }

    public final Image getFrame(int index) {
        return loadImage(index);
    }

    public final Image setFrame(int index) {
        return loadImage(index);
    }

    public final Image getImage(int index) {
        return loadImage(index);
    }

    public final Image loadImageVariant(int index, byte palette) {
        return loadImage(index, palette);
    }

    public final Image loadImageWithFlag(int index, byte palette) {
        return loadImage(index, palette);
    }

    public final int getImageWidth(int index) {
        return decode(index, -1).getWidth();
    }

    public final int getImageHeight(int index) {
        return decode(index, -1).getHeight();
    }

    public final int width(int index) {
        return getImageWidth(index);
    }

    public final int getWidth(int index) {
        return getImageWidth(index);
    }

    public final int getHeight(int index) {
        return getImageHeight(index);
    }

    // Dropping the decoded images leaves the archive readable.
    public final void release() {
        images = null;
        variants = null;
    }

    public final void unload() {
        release();
    }

    public final void freeImages() {
        release();
    }

    public final void releaseImage(int index) {
        if (images != null && index >= 0 && index < count) {
            images[index] = null;
            variants[index] = null;
        }
    }

    public final void close() {
        try {
            if (entryStream != null) {
                entryStream.close();
            }
        } catch (Exception e) {
        }
        entryStream = null;
        release();
    }

    public final void dispose() {
        close();
        data = null;
        offsets = null;
        count = 0;
        image = null;
    }
}
