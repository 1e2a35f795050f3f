/*
 * Keeps a fixed number of decoded frames in memory and decodes others on demand from a bin file.
 * findSlot makes a frame current: it reuses a cached one by id, fills an empty slot, or evicts
 * slots in round-robin order once all are full. Drawing and the size getters then act on that
 * current frame. setFrame or findSlot must be called first, otherwise drawing does nothing and the
 * getters return their defaults.
 */
package com.dralatec.group.role;

import com.dralatec.bin.BinData;
import com.dralatec.group.base.ArchiveSource;

public final class SimpleGroups
{

			/**
			 * capacity fixes the number of slots; the bin file is loaded here, and its data and
			 * per-id offsets are read whenever a frame is decoded.
			 */
			public SimpleGroups(ArchiveSource archivesource, String name, int capacity)
			{
						slotCount = 0;
						nextSlot = 0;
						try
						{
									source = archivesource;
									binData = new BinData(name);
									binData.load();
						}
						catch(Exception exception)
						{
									(new StringBuffer()).append("error when new SimpleGroups's binData!").append(exception.getMessage()).toString();
						}
						slotCount = capacity;
						slots = new RoleFrame[slotCount];
						current = null;
			}

			public final void releaseSlots()
			{
						if(slots != null)
						{
									for(int i = 0; i < slots.length; i++)
												if(slots[i] != null)
												{
															slots[i].clear();
															slots[i] = null;
												}

						}
						if(current != null)
						{
									current.clear();
									current = null;
						}
			}

			/**
			 * Releases all frames and closes the bin data; after this, findSlot and setFrame can
			 * no longer decode frames.
			 */
			public final void dispose()
			{
						releaseSlots();
						slots = null;
						binData.close();
						binData = null;
						source = null;
			}

			public final void drawFrame(int x, int y, int transform)
			{
						if(current == null)
									return;
						else
						{
									current.draw(x, y, transform);
									return;
						}
			}

			/**
			 * A negative palette falls back to draw, which ignores the anchor.
			 */
			public final void drawTransformed(int x, int y, int anchor, int transform, int palette)
			{
						if(current == null)
									return;
						if(palette < 0)
						{
									current.draw(x, y, transform);
									return;
						} else
						{
									current.drawTransformed(x, y, anchor, transform, palette);
									return;
						}
			}

			public final int getWidth()
			{
						// -1 signals that no frame is current, while the offset getters return 0
						// in that case.
						if(current != null)
									return current.width;
						else
									return -1;
			}

			public final int getHeight()
			{
						if(current != null)
									return current.height;
						else
									return -1;
			}

			public final int getOffsetX()
			{
						if(current != null)
									return current.offsetX;
						else
									return 0;
			}

			public final int getOffsetY()
			{
						if(current != null)
									return current.offsetY;
						else
									return 0;
			}

			public final void setFrame(int id, int palette)
			{
						findSlot(id);
						current.loadPaletteVariants(palette);
			}

			/**
			 * Example with 3 full slots and nextSlot 0: a new id replaces slot 0 and nextSlot
			 * becomes 1; after slot 2 it wraps back to 0.
			 */
			public final RoleFrame findSlot(int id)
			{
						if(current != null && current.frameId == id)
									return current;
						for(int j = 0; j < slotCount; j++)
									if(slots[j] != null && slots[j].frameId == id)
									{
												current = slots[j];
												return current;
									}

						for(int k = 0; k < slotCount; k++)
									if(slots[k] == null)
									{
												slots[k] = new RoleFrame(source, id);
												slots[k].readFrom(binData.getData(), binData.getOffset(id));
												current = slots[k];
												return current;
									}

						// All slots are taken: replace them in round-robin order
						current = null;
						current = new RoleFrame(source, id);
						current.readFrom(binData.getData(), binData.getOffset(id));
						// The evicted frame is cleared before the slot takes the new one; current
						// already points to the new frame.
						slots[nextSlot].clear();
						slots[nextSlot] = null;
						slots[nextSlot] = current;
						nextSlot++;
						nextSlot %= slotCount;
						return current;
			}

			private RoleFrame slots[];
			private RoleFrame current;
			private int slotCount;
			private int nextSlot;
			private BinData binData;
			private ArchiveSource source;
}
