/*
 * Runs the game's display and input on a full-screen canvas, and offers shared helpers for
 * drawing, music, trigonometry, randomness and saved data. run repaints about every 60 ms until
 * requestStop. Each paint shows the paused screen, idles while loading, lets the scene manager
 * switch and draw its screen, or draws a splash frame while GameScreen.loadPhase is non-negative.
 * Key callbacks record the latest key codes and per-index bit masks, which paint consumes once per
 * frame. The drawing helpers use the static graphics field that paint sets on entry, so they are
 * meant to be called during paint.
 */
package com.dralatec.pub;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import game.GameScreen;
import game.MainScreen;
import game.STA;

public final class GameCanvas extends Canvas
		implements Runnable
{

			public GameCanvas()
			{
						sceneManager = new MainScreen(this);
						// 0x0fffffff marks "no key" in all four key-code fields.
						lastKey = 0x0fffffff;
						currentKey = 0x0fffffff;
						releasedKey = 0x0fffffff;
						pendingKey = 0x0fffffff;
						idleTicks = 0;
						pressedBits = 0;
						tapBits = 0;
						releaseBits = 0;
						stopped = false;
						setFullScreenMode(true);
						random = new Random(game.GameCanvas.currentTimeMillis());
						setForeground(true);
						getWidth();
						getHeight();
			}

			/**
			 * Returns the system font size whose height is nearest to height; ties keep the
			 * smaller size. Example: heights 12, 16 and 20 with a target of 18 give differences 6,
			 * 2 and 2, so medium wins. If no difference is under 100, best stays -1 and large is
			 * returned.
			 */
			private static int pickFontSize(int height)
			{
						int heights[];
						(heights = new int[3])[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
						heights[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();
						heights[2] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight();
						int bestDifference = 100;
						int best = -1;
						for(int i = 0; i < 3; i++)
									if(Math.abs(heights[i] - height) < bestDifference)
									{
												best = i;
												bestDifference = Math.abs(heights[i] - height);
									}

						if(best == 0)
									return Font.SIZE_SMALL;
						if(best == 1)
									return Font.SIZE_MEDIUM;
						else
									return Font.SIZE_LARGE;
			}

			public static void requestStop()
			{
						stopped = true;
			}

			/**
			 * Each pass repaints synchronously, then yields until 60 ms after the pass began,
			 * which caps the loop at about 16 frames per second. Leaving the loop, normally or
			 * through an exception, ends the application.
			 */
			public final synchronized void run()
			{
						try
						{
							while(!stopped) 
							{
								long frameEnd = game.GameCanvas.currentTimeMillis() + 60L;
								repaint();
								serviceRepaints();
								while(true)
								{
									if(frameEnd > game.GameCanvas.currentTimeMillis()) {
										java.lang.Thread.yield();
									}
									else 
										break;
								}
							}
						}
						catch(Exception exception) { }
						STA.instance.notifyDestroyed();
			}

			public final void showNotify()
			{
			}

			private static void resumeGame()
			{
						paused = false;
						if(sceneManager != null)
									sceneManager.resumeScreen();
			}

			/**
			 * Resumes at once if a pause is pending, so calling it with either value ends a pause.
			 */
			public static void setForeground(boolean foreground)
			{
						visible = foreground;
						if(paused)
									resumeGame();
			}

			/**
			 * The pause is ended by setForeground or by key -6 on the paused screen, not by
			 * showNotify.
			 */
			public final void hideNotify()
			{
						paused = true;
						if(sceneManager != null)
									sceneManager.pauseScreen();
			}

			/**
			 * Sets this key's bit in both tapBits and pressedBits when MainScreen maps it to an
			 * index; unmapped keys only update the key codes. Also restarts idleTicks.
			 */
			protected final void keyPressed(int keyCode)
			{
						pendingKey = keyCode;
						currentKey = keyCode;
						idleTicks = 0;
						int index;
						if((index = MainScreen.keyToIndex(keyCode)) > -1)
						{
									tapBits |= 1 << index;
									pressedBits |= 1 << index;
						}
			}

			/**
			 * Only marks the release; paint clears the pressed bit after the next frame is drawn,
			 * so a press and release between two frames still reads as pressed for one frame.
			 */
			protected final void keyReleased(int keyCode)
			{
						releasedKey = keyCode;
						int index;
						if((index = MainScreen.keyToIndex(keyCode)) > -1)
									releaseBits |= 1 << index;
			}

			/**
			 * The sprite and blank image used by the transform helpers are created on the first
			 * paint.
			 */
			public final void paint(Graphics g)
			{
						graphics = g;
						if(sprite == null)
						{
									blankImage = Image.createImage(10, 10);
									sprite = new Sprite(blankImage);
						}
						// The drawable area is fixed at 128 by 160 pixels here and in the other
						// helpers.
						graphics.setClip(0, 0, 128, 160);
						graphics.setFont(smallFont);
						// While paused and visible, only the paused screen is drawn and all
						// pending key codes are dropped; key -6 resumes.
						if(paused && visible)
						{
									GameScreen.drawPaused();
									if(pendingKey == -6)
												resumeGame();
									pendingKey = 0x0fffffff;
									releasedKey = 0x0fffffff;
									currentKey = 0x0fffffff;
									return;
						}
						// While loading nothing is drawn; the pending key moves to lastKey, and a
						// completed release clears currentKey.
						if(loading)
						{
									lastKey = pendingKey;
									pendingKey = 0x0fffffff;
									idleTicks++;
									if(releasedKey != 0x0fffffff)
									{
												releasedKey = 0x0fffffff;
												currentKey = 0x0fffffff;
									}
									return;
						}
						if(GameScreen.loadPhase < 0)
						{
									sceneManager.switchScreen();
									// lastKey holds the key pressed since the previous frame, for
									// use while this frame is drawn.
									lastKey = pendingKey;
									pendingKey = 0x0fffffff;
									// Tap bits 0..19 are cleared before the screen is drawn.
									for(int i = 0; i < 20; i++)
												tapBits &= ~(1 << i);

									sceneManager.drawCurrentScreen(graphics);
									idleTicks++;
									if(releasedKey != 0x0fffffff)
									{
												releasedKey = 0x0fffffff;
												currentKey = 0x0fffffff;
									}
									// Each released key index clears its release and pressed bits
									// only after drawing.
									for(int j = 0; j < 20; j++)
												if((releaseBits >> j & 1) > 0)
												{
															releaseBits &= ~(1 << j);
															pressedBits &= ~(1 << j);
												}

						} else
						{
									lastKey = pendingKey;
									pendingKey = 0x0fffffff;
									try
									{
												GameScreen.drawSplashFrame();
									}
									catch(Exception exception)
									{
												(new StringBuffer()).append("Loading Err @ ").append(GameScreen.loadPhase).toString();
									}
									if(releasedKey != 0x0fffffff)
									{
												releasedKey = 0x0fffffff;
												currentKey = 0x0fffffff;
									}
						}
						graphics = null;
			}

			/**
			 * Fills the whole 128x160 area; valid only while graphics is set during paint.
			 */
			public static void fillBackground(int color)
			{
						graphics.setColor(color);
						graphics.fillRect(0, 0, 128, 160);
			}

			/**
			 * Draws the srcX, srcY, width, height region of image at x, y by clipping and shifting
			 * the image, then restores the full clip. Example: srcX 16 and width 16 at x 50 place
			 * the image at 34, with the clip spanning 50..65.
			 */
			public static void drawImageClipped(Image image, int x, int y, int srcX, int srcY, int width, int height)
			{
						graphics.setClip(x, y, width, height);
						graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
						graphics.setClip(0, 0, 128, 160);
			}

			/**
			 * TRANS_NONE passes the anchor straight to Graphics; other transforms turn the anchor
			 * into a top-left corner and paint through the shared Sprite.
			 */
			public static void drawImageTransformed(Image image, int x, int y, int anchor, int transform)
			{
						if(transform == Sprite.TRANS_NONE)
						{
									graphics.drawImage(image, x, y, anchor);
									return;
						}
						int width = image.getWidth();
						int height = image.getHeight();
						int left = x;
						int top = y;
						// Masking with 0xd keeps the LEFT, RIGHT and HCENTER flags, and 0x32 keeps
						// TOP, BOTTOM and VCENTER, so only a single horizontal or vertical flag
						// moves the corner. Example: a 20x10 image with HCENTER|BOTTOM at 64,80
						// gets its corner at 54,70.
						switch(anchor & 0xd)
						{
									case 1:
												left -= width >> 1;
												break;

									case 8:
												left -= width;
												break;
						}
						switch(anchor & 0x32)
						{
									case 2:
												top -= height >> 1;
												break;

									case 32:
												top -= height;
												break;
						}
						sprite.setImage(image, width, height);
						sprite.setTransform(transform);
						sprite.setPosition(left, top);
						sprite.paint(graphics);
						// Restoring the blank image and the identity transform keeps the shared
						// sprite from holding on to the caller's image.
						sprite.setImage(blankImage, 10, 10);
						sprite.setTransform(Sprite.TRANS_NONE);
			}

			public static void drawImage(Image image, int x, int y, int transform)
			{
						drawImageTransformed(image, x, y, Graphics.TOP | Graphics.LEFT, transform);
			}

			/**
			 * Same anchor handling as drawImageTransformed, with a fixed mirror transform.
			 */
			public static void drawImageMirrored(Image image, int x, int y, int anchor)
			{
						int width = image.getWidth();
						int height = image.getHeight();
						int left = x;
						int top = y;
						sprite.setImage(image, width, height);
						switch(anchor & 0xd)
						{
									case 1:
												left -= width >> 1;
												break;

									case 8:
												left -= width;
												break;
						}
						switch(anchor & 0x32)
						{
									case 2:
												top -= height >> 1;
												break;

									case 32:
												top -= height;
												break;
						}
						sprite.setTransform(Sprite.TRANS_MIRROR);
						sprite.setPosition(left, top);
						sprite.paint(graphics);
						sprite.setImage(blankImage, 10, 10);
						sprite.setTransform(Sprite.TRANS_NONE);
			}

			/**
			 * TRANS_MIRROR_ROT180 flips the image top to bottom.
			 */
			public static void drawImageFlippedVertically(Image image, int x, int y, int anchor)
			{
						int width = image.getWidth();
						int height = image.getHeight();
						int left = x;
						int top = y;
						sprite.setImage(image, width, height);
						switch(anchor & 0xd)
						{
									case 1:
												left -= width >> 1;
												break;

									case 8:
												left -= width;
												break;
						}
						switch(anchor & 0x32)
						{
									case 2:
												top -= height >> 1;
												break;

									case 32:
												top -= height;
												break;
						}
						sprite.setTransform(Sprite.TRANS_MIRROR_ROT180);
						sprite.setPosition(left, top);
						sprite.paint(graphics);
						sprite.setImage(blankImage, 10, 10);
						sprite.setTransform(Sprite.TRANS_NONE);
			}

			/**
			 * Does nothing at volume 0; otherwise stops the current music and keeps the new player
			 * as music only if prepare and playLoop succeed, so any failure leaves music null.
			 */
			public static void playLooping(AudioPlayer audioplayer)
			{
						if(musicVolume == 0)
									return;
						stopMusic();
						try
						{
									if(audioplayer == null)
									{
									}
									else
									{
												if(audioplayer.prepare() && audioplayer.playLoop())
															music = audioplayer;
												return;
									}
						}
						catch(Exception exception) { }
			}

			public static void playMusic(AudioPlayer audioplayer, boolean keepCurrent)
			{
						if(musicVolume == 0)
									return;
						// With keepCurrent set, a player already held keeps playing and the new
						// one is ignored.
						if(keepCurrent && music != null && music.player != null)
									return;
						stopMusic();
						try
						{
									if(audioplayer == null)
									{
									}
									else
									{
												if(audioplayer.prepare() && audioplayer.playOnce())
															music = audioplayer;
												return;
									}
						}
						catch(Exception exception) { }
			}

			/**
			 * Errors from stopping are ignored, and music is cleared in every case.
			 */
			public static void stopMusic()
			{
						if(music != null)
						{
									try
									{
												music.stop();
									}
									catch(Exception exception) { }
									music = null;
						}
			}

			/**
			 * Returns a value in min..max inclusive. Example: min 3 and max 5 give a remainder of
			 * 0..2, plus 3.
			 */
			public static int randomInRange(int min, int max)
			{
						return Math.abs(random.nextInt()) % (max - min + 1) + min;
			}

			/**
			 * Reads 91 sine entries for 0..90 degrees and 90 threshold entries, all unsigned
			 * 16-bit. The extra last threshold is above any unsigned 16-bit value, so it acts as
			 * an end marker.
			 */
			public static void loadTables(DataInputStream datainputstream)
					throws Exception
			{
						sineTable = new int[91];
						thresholdTable = new int[91];
						for(int i = 0; i < 91; i++)
									sineTable[i] = datainputstream.readUnsignedShort();

						for(int j = 0; j < 90; j++)
									thresholdTable[j] = datainputstream.readUnsignedShort();

						thresholdTable[90] = 0x7fffffff;
			}

			// The table covers 0..90 degrees; other quadrants are mirrored
			public static int sineOf(int degrees)
			{
						// Callers must pass 0..359; 360 or more yields 0. Example: 200 falls in
						// quadrant 2 and returns -sineTable[20].
						switch(degrees / 90)
						{
									case 0:
												return sineTable[degrees];

									case 1:
												return sineTable[180 - degrees];

									case 2:
												return -sineTable[degrees - 180];

									case 3:
												return -sineTable[360 - degrees];
						}
						return 0;
			}

			public static int cosOf(int degrees)
			{
						// Example: 100 falls in quadrant 1 and returns -sineTable[10].
						switch(degrees / 90)
						{
									case 0:
												return sineTable[90 - degrees];

									case 1:
												return -sineTable[degrees - 90];

									case 2:
												return -sineTable[270 - degrees];

									case 3:
												return sineTable[degrees - 270];
						}
						return 0;
			}

			/**
			 * Steps forward; past the end it wraps to 0 or clamps at count - 1. Example: index 3
			 * of 4 becomes 0 with wrap and stays 3 without.
			 */
			public static int nextIndex(int index, int count, boolean wrap)
			{
						if(++index >= count)
									index = !wrap ? count - 1 : 0;
						return index;
			}

			/**
			 * Mirror of nextIndex: below 0 it wraps to count - 1 or clamps at 0.
			 */
			public static int previousIndex(int index, int count, boolean wrap)
			{
						if(--index < 0)
									index = !wrap ? 0 : count - 1;
						return index;
			}

			/**
			 * Overwrites record 1 with saveData, so loadRecord must have run first to create both
			 * the record and the array. Failures are ignored.
			 */
			public static void saveRecord()
			{
						try
						{
									RecordStore recordstore;
									if((recordstore = RecordStore.openRecordStore("renlong_v2", true)) == null)
									{
									} else
									{
												recordstore.setRecord(1, saveData, 0, saveData.length);
												if(recordstore != null)
															recordstore.closeRecordStore();
												return;
									}
						}
						catch(Exception exception) { }
			}

			public static void loadRecord()
			{
						try
						{
									RecordStore recordstore;
									if((recordstore = RecordStore.openRecordStore("renlong_v2", true)) == null)
									{
									} else
									{
												// A new store gets a zeroed 14-byte record, which
												// becomes record 1.
												if(recordstore.getNumRecords() == 0)
												{
															saveData = null;
															saveData = new byte[14];
															recordstore.addRecord(saveData, 0, 14);
												} else
												{
															saveData = null;
															saveData = recordstore.getRecord(1);
												}
												if(recordstore != null)
															recordstore.closeRecordStore();
												return;
									}
						}
						catch(Exception exception) { }
			}

			// The key's low nibble is the value's byte width, the rest its base offset
			public static int readSaveValue(int key, int slot)
			{
						// Values are little-endian and confined to the 14 bytes. Example: key 0x32
						// (offset 3, width 2) with slot 1 reads saveData[5] plus saveData[6]
						// shifted left by 8. An offset of 14 or more returns 0.
						int value = 0;
						int width = key & 0xf;
						int offset = key >> 4;
						if((offset += slot * width) >= 14)
									return 0;
						int pos = offset;
						for(int byteIndex = 0; pos < 14 && byteIndex < width; byteIndex++)
						{
									value |= (0xff & saveData[pos]) << (byteIndex << 3);
									pos++;
						}

						return value;
			}

			/**
			 * Stores the low width bytes of value, little-endian, at the position readSaveValue
			 * uses; the change stays in memory until saveRecord.
			 */
			public static void writeSaveValue(int value, int key, int slot)
			{
						int width = key & 0xf;
						int offset = key >> 4;
						if((offset += slot * width) >= 14)
									return;
						int pos = offset;
						for(int byteIndex = 0; pos < 14 && byteIndex < width; byteIndex++)
						{
									saveData[pos] = (byte)(0xff & value);
									value >>= 8;
									pos++;
						}

			}

			public static Font smallFont;
			/**
			 * Picks the system font whose height is nearest to 18 pixels.
			 */
			static
			{
						smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, pickFontSize(18));
						smallFont.getHeight();
			}

    public static int lastKey;
    public static int currentKey;
    public static int releasedKey;
    /**
     * Frames since the last key press, reset by keyPressed.
     */
    public static int idleTicks;
    private static int pendingKey;
    private static MainScreen sceneManager;
    /**
     * One bit per MainScreen key index, set on press and cleared by paint after the release is
     * seen.
     */
    public static int pressedBits;
    /**
     * Set on press and cleared in each frame before the screen draws.
     */
    public static int tapBits;
    public static int releaseBits;
    private static boolean stopped;
    private static boolean paused;
    private static boolean visible;
    private static boolean loading;
    /**
     * Set by paint; the static helpers draw through it.
     */
    public static Graphics graphics;
    private static Sprite sprite;
    private static Image blankImage;
    public static AudioPlayer music;
    /**
     * Level passed to VolumeControl.setLevel; at 0 the music methods do nothing.
     */
    public static int musicVolume = 100;
    private static Random random;
    private static int sineTable[];
    private static int thresholdTable[];
    private static byte saveData[];
}
