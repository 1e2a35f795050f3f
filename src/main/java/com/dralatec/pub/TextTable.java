package com.dralatec.pub;

import java.io.DataInputStream;

public final class TextTable
{

			public TextTable(DataInputStream datainputstream)
					throws Exception
			{
						lineCount = datainputstream.readUnsignedShort();
						short offsets[];
						offsets = new short[lineCount + 1];
						for(int i = 1; i <= lineCount; i++)
									offsets[i] = (short)(datainputstream.readUnsignedByte() + offsets[i - 1]);

						int size;
						byte data[] = new byte[size = datainputstream.readInt()];
						datainputstream.readFully(data, 0, size);
						String s = new String(data, 0, size, "UTF-8");
						lines = new String[lineCount];
						for(int j = 0; j < lineCount; j++)
									lines[j] = s.substring(offsets[j], offsets[j + 1]);

						(new StringBuffer()).append("Text File End, Lines = ").append(lineCount).toString();
						System.gc();
			}

			public final void clear()
			{
						for(int i = 0; i < lineCount; i++)
									lines[i] = null;

						lines = null;
			}

			public final String getLine(int i)
			{
						if(i < 0 || i >= lineCount)
									return "";
						else
									return lines[i];
			}

			// Element 0 holds the line count, the following ones each line's length
			public static byte[] wrapLines(String s, int i, int j)
			{
						int j1 = s.length();
						int k1 = j;
						int l = 0;
						int l1 = 0;
						byte lineBreaks[] = new byte[j1 / j + 2];
						do
						{
								
								if(j1 <= l + k1)
								{
											l1++;
											lineBreaks[l1] = (byte)(j1 - l);
											lineBreaks[0] = (byte)l1;
											return lineBreaks;
								}
								
								if(GameCanvas.smallFont.substringWidth(s, l, k1 + 1) > i)
								{
									l1++;
									lineBreaks[l1] = (byte)k1;
									l += k1;
									k1 = j;
								} else
								{
									k1++;
								}
						} while(true);
			}

			public int lineCount;
			private String lines[];
}
