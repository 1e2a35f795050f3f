/*
 * Holds text lines loaded from a stream and wraps text into lines by pixel width. The constructor
 * decodes one UTF-8 block and cuts it into lines using the per-line lengths stored ahead of it.
 * wrapLines measures text with GameCanvas.smallFont.
 */
package com.dralatec.pub;

import java.io.DataInputStream;

public final class TextTable
{

			public TextTable(DataInputStream in)
					throws Exception
			{
						lineCount = in.readUnsignedShort();
						short offsets[];
						offsets = new short[lineCount + 1];
						// Lengths become running start offsets: lengths 3 and 5 give 0, 3 and 8.
						// Offsets count characters of the decoded text, not bytes.
						for(int i = 1; i <= lineCount; i++)
									offsets[i] = (short)(in.readUnsignedByte() + offsets[i - 1]);

						int size;
						byte data[] = new byte[size = in.readInt()];
						in.readFully(data, 0, size);
						String text = new String(data, 0, size, "UTF-8");
						lines = new String[lineCount];
						for(int j = 0; j < lineCount; j++)
									lines[j] = text.substring(offsets[j], offsets[j + 1]);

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
						// An out-of-range index yields an empty string.
						if(i < 0 || i >= lineCount)
									return "";
						else
									return lines[i];
			}

			// Element 0 holds the line count, the following ones each line's length
			public static byte[] wrapLines(String text, int maxWidth, int minChars)
			{
						// Greedy fit: each line starts at minChars characters and grows by one
						// while one more character still fits maxWidth; minChars must be positive.
						// Example: 10 characters with minChars 4, where 5 characters fit and 6 do
						// not, give lines of 5 and 5, so the result is {2, 5, 5}.
						int length = text.length();
						int lineLength = minChars;
						int start = 0;
						int line = 0;
						// Every line but the last holds at least minChars characters, which bounds
						// the number of lines.
						byte lineLengths[] = new byte[length / minChars + 2];
						do
						{
								
								if(length <= start + lineLength)
								{
											line++;
											lineLengths[line] = (byte)(length - start);
											lineLengths[0] = (byte)line;
											return lineLengths;
								}
								
								if(GameCanvas.smallFont.substringWidth(text, start, lineLength + 1) > maxWidth)
								{
									line++;
									lineLengths[line] = (byte)lineLength;
									start += lineLength;
									lineLength = minChars;
								} else
								{
									lineLength++;
								}
						} while(true);
			}

			public int lineCount;
			private String lines[];
}
