package com.dralatec.group.role;

import com.dralatec.bin.BinData;
import com.dralatec.functions.TileDrawer;
import com.dralatec.group.base.ArchiveSource;

public final class RoleFrame
{

			protected RoleFrame(ArchiveSource archivesource, int i)
			{
						sheet = null;
						frameId = 0;
						frameId = i;
						source = archivesource;
			}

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

			public final void applyTileFlags(int i)
			{
						int j = 0;
						for(int k = count - 1; k >= 0; k--)
						{
									j = i;
									int l = tileCodes[k] & 4095;
									switch(sheetIndex[k])
									{
												case 0:
															switch(l)
															{
																		case 194:
																		case 195:
																					j = -1;
																					break;
															}
															break;

												case 1:
															switch(l)
															{
																		case 140:
																		case 153:
																		case 154:
																					j = -1;
																					break;
															}
															break;

												case 2:
															switch(l)
															{
																		case 236:
																					j = -1;
																					break;
															}
															break;
									}
									sheet = source.openArchive(3, sheetIndex[k]);
									sheet.loadImageVariant(l, (byte)j);
						}

			}

			protected final void draw(int i, int j, int k)
			{
						for(int i1 = count - 1; i1 >= 0; i1--)
						{
									// Low 12 bits: tile index, bits 12-14: transform
									int j1 = tileCodes[i1] & 4095;
									sheet = source.openArchive(3, sheetIndex[i1]);
									sheet.loadImage(j1);
									TileDrawer.drawTile(sheet.image, dx[i1], dy[i1], i, j, width, height, tileCodes[i1] >> 12 & 7, k);
						}

			}

			protected final void drawTransformed(int i, int j, int k, int l, int i1)
			{
						if((k & 0x20) == 32)
									j -= height;
						if((k & 8) == 8)
									i -= width;
						if((k & 1) == 1)
									i -= width >> 1;
						if((k & 2) == 2)
									j -= height >> 1;
						for(int k1 = count - 1; k1 >= 0; k1--)
						{
									int l1 = i1;
									int i2 = tileCodes[k1] & 4095;
									switch(sheetIndex[k1])
									{
												case 0:
															switch(i2)
															{
																		case 194:
																		case 195:
																					l1 = -1;
																					break;
															}
															break;

												case 1:
															switch(i2)
															{
																		case 140:
																		case 153:
																		case 154:
																					l1 = -1;
																					break;
															}
															break;

												case 2:
															switch(i2)
															{
																		case 236:
																					l1 = -1;
																					break;
															}
															break;
									}
									sheet = source.openArchive(3, sheetIndex[k1]);
									sheet.loadImageVariant(i2, (byte)l1);
									TileDrawer.drawTile(sheet.image, dx[k1], dy[k1], i, j, width, height, tileCodes[k1] >> 12 & 7, l);
						}

			}

			protected final void readFrom(byte data[], int i)
			{
						try
						{
									// Header: part count, size and offset, then one 7-byte record per part
									count = readByte(data, i);
									i++;
									width = readWord(data, i);
									i += 2;
									height = readWord(data, i);
									i += 2;
									offsetX = readShort(data, i);
									i += 2;
									offsetY = readShort(data, i);
									i += 2;
									tileCodes = new int[count];
									dx = new int[count];
									dy = new int[count];
									sheetIndex = new int[count];
									for(int j = 0; j < count; j++)
									{
												tileCodes[j] = readWord(data, i);
												i += 2;
												sheetIndex[j] = readByte(data, i);
												i++;
												dx[j] = readShort(data, i);
												i += 2;
												dy[j] = readShort(data, i);
												i += 2;
									}

						}
						catch(Exception exception)
						{
									exception.getMessage();
						}
			}

			private static int readByte(byte data[], int i)
			{
						return data[i] & 255;
			}

			private static short readShort(byte data[], int i)
			{
						return (short)(data[i] << 8 | data[i + 1] & 255);
			}

			private static int readWord(byte data[], int i)
			{
						return readShort(data, i) & ~0;
			}

			private ArchiveSource source;
			protected int width;
			protected int height;
			protected int offsetX;
			protected int offsetY;
			protected int frameId;
			private int count;
			private int tileCodes[];
			private int dx[];
			private int dy[];
			private int sheetIndex[];
			private BinData sheet;
}
