package com.dralatec.group.role;

import com.dralatec.bin.BinData;
import com.dralatec.group.base.ArchiveSource;

public final class SimpleGroups
{

			public SimpleGroups(ArchiveSource archivesource, String s, int i)
			{
						slotCount = 0;
						nextSlot = 0;
						try
						{
									source = archivesource;
									binData = new BinData(s);
									binData.load();
						}
						catch(Exception exception)
						{
									(new StringBuffer()).append("error when new SimpleGroups's binData!").append(exception.getMessage()).toString();
						}
						slotCount = i;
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

			public final void dispose()
			{
						releaseSlots();
						slots = null;
						binData.close();
						binData = null;
						source = null;
			}

			public final void drawFrame(int i, int j, int k)
			{
						if(current == null)
									return;
						else
						{
									current.draw(i, j, k);
									return;
						}
			}

			public final void drawTransformed(int i, int j, int k, int l, int i1)
			{
						if(current == null)
									return;
						if(i1 < 0)
						{
									current.draw(i, j, l);
									return;
						} else
						{
									current.drawTransformed(i, j, k, l, i1);
									return;
						}
			}

			public final int getWidth()
			{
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

			public final void setFrame(int i, int j)
			{
						findSlot(i);
						current.applyTileFlags(j);
			}

			public final RoleFrame findSlot(int i)
			{
						if(current != null && current.frameId == i)
									return current;
						for(int j = 0; j < slotCount; j++)
									if(slots[j] != null && slots[j].frameId == i)
									{
												current = slots[j];
												return current;
									}

						for(int k = 0; k < slotCount; k++)
									if(slots[k] == null)
									{
												slots[k] = new RoleFrame(source, i);
												slots[k].readFrom(binData.getData(), binData.getOffset(i));
												current = slots[k];
												return current;
									}

						// All slots are taken: replace them in round-robin order
						current = null;
						current = new RoleFrame(source, i);
						current.readFrom(binData.getData(), binData.getOffset(i));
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
