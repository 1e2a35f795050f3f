/*
 * Decodes one frame of a multi-part sprite from a byte array and draws it by compositing tiles.
 * readFrom fills parallel per-part arrays (tile code, sheet, x and y offset); draw and
 * drawTransformed then walk the parts from last to first. For each part they fetch its tile sheet
 * from the archive source, load the tile image and pass it to TileDrawer with the frame origin and
 * size. loadPaletteVariants and drawTransformed load palette-specific tile images, except for a
 * fixed set of sheet and tile pairs that always get palette -1.
 */
package com.dralatec.group.role;

import com.dralatec.bin.BinData;
import com.dralatec.functions.TileDrawer;
import com.dralatec.group.base.ArchiveSource;

public final class RoleFrame
{

			/**
			 * Records the frame id used for cache lookups and the archive used to fetch tile
			 * sheets; the part arrays stay empty until readFrom runs.
			 */
			protected RoleFrame(ArchiveSource archivesource, int id)
			{
						sheet = null;
						frameId = 0;
						frameId = id;
						source = archivesource;
			}

			/**
			 * Drops all part data; with count at 0 the draw loops do nothing, so a cleared frame
			 * draws empty until readFrom is called again.
			 */
			protected final void clear()
			{
						count = 0;
						width = 0;
						height = 0;
						tileCodes = null;
						dx = null;
						dy = null;
						sheet = null;
						sheetIndex = null;
						sheet = null;
			}

			/**
			 * Preloads, for every part, the tile image for the given palette so later drawing can
			 * use it; parts whose sheet and tile match the listed pairs get palette -1 instead.
			 * The palette is narrowed to a byte, so only its low 8 bits reach the sheet.
			 */
			public final void loadPaletteVariants(int palette)
			{
						int partPalette = 0;
						for(int part = count - 1; part >= 0; part--)
						{
									partPalette = palette;
									int tile = tileCodes[part] & 4095;
									switch(sheetIndex[part])
									{
												case 0:
															switch(tile)
															{
																		case 194:
																		case 195:
																					partPalette = -1;
																					break;
															}
															break;

												case 1:
															switch(tile)
															{
																		case 140:
																		case 153:
																		case 154:
																					partPalette = -1;
																					break;
															}
															break;

												case 2:
															switch(tile)
															{
																		case 236:
																					partPalette = -1;
																					break;
															}
															break;
									}
									// Each part may live on a different sheet, so the sheet is
									// reopened per part from archive group 3.
									sheet = source.openArchive(3, sheetIndex[part]);
									sheet.loadImageVariant(tile, (byte)partPalette);
						}

			}

			/**
			 * Draws with the plain tile images, with x and y as the frame origin and no anchor
			 * adjustment; transform is applied on top of each part's own transform bits.
			 */
			protected final void draw(int x, int y, int transform)
			{
						for(int part = count - 1; part >= 0; part--)
						{
									// Low 12 bits: tile index, bits 12-14: transform
									int tile = tileCodes[part] & 4095;
									sheet = source.openArchive(3, sheetIndex[part]);
									sheet.loadImage(tile);
									// Example: a code of 0x2005 draws tile 5 with part transform
									// 2.
									TileDrawer.drawTile(sheet.image, dx[part], dy[part], x, y, width, height, tileCodes[part] >> 12 & 7, transform);
						}

			}

			/**
			 * Like draw, but first shifts the origin by the anchor flags and loads palette
			 * variants. Example: width 30, height 20 and anchor 0x21 move x left by 15 and y up by
			 * 20.
			 */
			protected final void drawTransformed(int x, int y, int anchor, int transform, int palette)
			{
						if((anchor & 0x20) == 32)
									y -= height;
						if((anchor & 8) == 8)
									x -= width;
						if((anchor & 1) == 1)
									x -= width >> 1;
						if((anchor & 2) == 2)
									y -= height >> 1;
						for(int part = count - 1; part >= 0; part--)
						{
									int partPalette = palette;
									int tile = tileCodes[part] & 4095;
									switch(sheetIndex[part])
									{
												case 0:
															switch(tile)
															{
																		case 194:
																		case 195:
																					partPalette = -1;
																					break;
															}
															break;

												case 1:
															switch(tile)
															{
																		case 140:
																		case 153:
																		case 154:
																					partPalette = -1;
																					break;
															}
															break;

												case 2:
															switch(tile)
															{
																		case 236:
																					partPalette = -1;
																					break;
															}
															break;
									}
									sheet = source.openArchive(3, sheetIndex[part]);
									sheet.loadImageVariant(tile, (byte)partPalette);
									TileDrawer.drawTile(sheet.image, dx[part], dy[part], x, y, width, height, tileCodes[part] >> 12 & 7, transform);
						}

			}

			/**
			 * Expects big-endian data at pos: a 9-byte header and then count records, so part j
			 * begins at pos + 9 + 7 * j. The arrays are reallocated on every call, replacing any
			 * earlier parts.
			 */
			protected final void readFrom(byte data[], int pos)
			{
						try
						{
									// Header: part count, size and offset, then one 7-byte record per part
									count = readByte(data, pos);
									pos++;
									width = readWord(data, pos);
									pos += 2;
									height = readWord(data, pos);
									pos += 2;
									offsetX = readShort(data, pos);
									pos += 2;
									offsetY = readShort(data, pos);
									pos += 2;
									tileCodes = new int[count];
									dx = new int[count];
									dy = new int[count];
									sheetIndex = new int[count];
									for(int j = 0; j < count; j++)
									{
												tileCodes[j] = readWord(data, pos);
												pos += 2;
												sheetIndex[j] = readByte(data, pos);
												pos++;
												dx[j] = readShort(data, pos);
												pos += 2;
												dy[j] = readShort(data, pos);
												pos += 2;
									}

						}
						catch(Exception exception)
						{
									exception.getMessage();
						}
			}

			private static int readByte(byte data[], int pos)
			{
						return data[pos] & 255;
			}

			/**
			 * Big-endian signed 16-bit read: bytes 0xFF and 0xFE give -2.
			 */
			private static short readShort(byte data[], int pos)
			{
						return (short)(data[pos] << 8 | data[pos + 1] & 255);
			}

			private static int readWord(byte data[], int pos)
			{
						return readShort(data, pos) & ~0;
			}

			private ArchiveSource source;
			protected int width;
			protected int height;
			protected int offsetX;
			protected int offsetY;
			protected int frameId;
			/**
			 * Number of parts; tileCodes, dx, dy and sheetIndex each have this length.
			 */
			private int count;
			private int tileCodes[];
			private int dx[];
			private int dy[];
			private int sheetIndex[];
			/**
			 * Scratch reference reassigned for each part in every loop, so it only holds the last
			 * sheet used.
			 */
			private BinData sheet;
}
