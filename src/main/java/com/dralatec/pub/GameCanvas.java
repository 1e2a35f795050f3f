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
						Object before = null;
						long l = 0L;
						Object after = null;
						random = new Random(game.GameCanvas.currentTimeMillis());
						setForeground(true);
						getWidth();
						getHeight();
			}

			private static int pickFontSize(int i)
			{
						int heights[];
						(heights = new int[3])[0] = Font.getFont(0, 0, 8).getHeight();
						heights[1] = Font.getFont(0, 0, 0).getHeight();
						heights[2] = Font.getFont(0, 0, 16).getHeight();
						int j = 100;
						int k = -1;
						for(int l = 0; l < 3; l++)
									if(Math.abs(heights[l] - i) < j)
									{
												k = l;
												j = Math.abs(heights[l] - i);
									}

						if(k == 0)
									return 8;
						if(k == 1)
									return 0;
						else
									return 16;
			}

			public static void requestStop()
			{
						stopped = true;
			}

			public final synchronized void run()
			{
						try
						{
							while(!stopped) 
							{
								Object before = null;
								long l = 0L;
								Object after = null;
								long l1 = game.GameCanvas.currentTimeMillis() + 60L;
								repaint();
								serviceRepaints();
								while(true)
								{
									Object waitBefore = null;
									long waitTicks = 0L;
									Object waitAfter = null;
									if(l1 > game.GameCanvas.currentTimeMillis()) {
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

			public static void setForeground(boolean flag)
			{
						visible = flag;
						if(paused)
									resumeGame();
			}

			public final void hideNotify()
			{
						paused = true;
						if(sceneManager != null)
									sceneManager.pauseScreen();
			}

			protected final void keyPressed(int i)
			{
						pendingKey = i;
						currentKey = i;
						idleTicks = 0;
						int j;
						if((j = MainScreen.keyToIndex(i)) > -1)
						{
									tapBits |= 1 << j;
									pressedBits |= 1 << j;
						}
			}

			protected final void keyReleased(int i)
			{
						releasedKey = i;
						int j;
						if((j = MainScreen.keyToIndex(i)) > -1)
									releaseBits |= 1 << j;
			}

			public final void paint(Graphics g)
			{
						graphics = g;
						if(sprite == null)
						{
									blankImage = Image.createImage(10, 10);
									sprite = new Sprite(blankImage);
						}
						graphics.setClip(0, 0, 128, 160);
						graphics.setFont(smallFont);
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
									lastKey = pendingKey;
									pendingKey = 0x0fffffff;
									for(int i = 0; i < 20; i++)
												tapBits &= ~(1 << i);

									sceneManager.drawCurrentScreen(graphics);
									idleTicks++;
									if(releasedKey != 0x0fffffff)
									{
												releasedKey = 0x0fffffff;
												currentKey = 0x0fffffff;
									}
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

			public static void fillBackground(int i)
			{
						graphics.setColor(i);
						graphics.fillRect(0, 0, 128, 160);
			}

			public static void drawImageClipped(Image image, int i, int j, int k, int l, int i1, int j1)
			{
						graphics.setClip(i, j, i1, j1);
						graphics.drawImage(image, i - k, j - l, 20);
						graphics.setClip(0, 0, 128, 160);
			}

			public static void drawImageTransformed(Image image, int i, int j, int k, int l)
			{
						if(l == 0)
						{
									graphics.drawImage(image, i, j, k);
									return;
						}
						int i1 = image.getWidth();
						int j1 = image.getHeight();
						int k1 = i;
						int l1 = j;
						switch(k & 0xd)
						{
									case 1:
												k1 -= i1 >> 1;
												break;

									case 8:
												k1 -= i1;
												break;
						}
						switch(k & 0x32)
						{
									case 2:
												l1 -= j1 >> 1;
												break;

									case 32:
												l1 -= j1;
												break;
						}
						sprite.setImage(image, i1, j1);
						sprite.setTransform(l);
						sprite.setPosition(k1, l1);
						sprite.paint(graphics);
						sprite.setImage(blankImage, 10, 10);
						sprite.setTransform(0);
			}

			public static void drawImage(Image image, int i, int j, int k)
			{
						drawImageTransformed(image, i, j, 20, k);
			}

			public static void drawImageMirrored(Image image, int i, int j, int k)
			{
						int l = image.getWidth();
						int i1 = image.getHeight();
						int j1 = i;
						int k1 = j;
						sprite.setImage(image, l, i1);
						switch(k & 0xd)
						{
									case 1:
												j1 -= l >> 1;
												break;

									case 8:
												j1 -= l;
												break;
						}
						switch(k & 0x32)
						{
									case 2:
												k1 -= i1 >> 1;
												break;

									case 32:
												k1 -= i1;
												break;
						}
						sprite.setTransform(2);
						sprite.setPosition(j1, k1);
						sprite.paint(graphics);
						sprite.setImage(blankImage, 10, 10);
						sprite.setTransform(0);
			}

			public static void drawImageRotated(Image image, int i, int j, int k)
			{
						int l = image.getWidth();
						int i1 = image.getHeight();
						int j1 = i;
						int k1 = j;
						sprite.setImage(image, l, i1);
						switch(k & 0xd)
						{
									case 1:
												j1 -= l >> 1;
												break;

									case 8:
												j1 -= l;
												break;
						}
						switch(k & 0x32)
						{
									case 2:
												k1 -= i1 >> 1;
												break;

									case 32:
												k1 -= i1;
												break;
						}
						sprite.setTransform(1);
						sprite.setPosition(j1, k1);
						sprite.paint(graphics);
						sprite.setImage(blankImage, 10, 10);
						sprite.setTransform(0);
			}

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

			public static void playMusic(AudioPlayer audioplayer, boolean flag)
			{
						if(musicVolume == 0)
									return;
						if(flag && music != null && music.player != null)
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

			public static int randomInRange(int i, int j)
			{
						int k;
						return (k = Math.abs(random.nextInt())) % (j - i + 1) + i;
			}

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
			public static int sineOf(int i)
			{
						int j;
						switch(j = i / 90)
						{
									case 0:
												return sineTable[i];

									case 1:
												return sineTable[180 - i];

									case 2:
												return -sineTable[i - 180];

									case 3:
												return -sineTable[360 - i];
						}
						return 0;
			}

			public static int cosOf(int i)
			{
						int j;
						switch(j = i / 90)
						{
									case 0:
												return sineTable[90 - i];

									case 1:
												return -sineTable[i - 90];

									case 2:
												return -sineTable[270 - i];

									case 3:
												return sineTable[i - 270];
						}
						return 0;
			}

			public static int nextIndex(int i, int j, boolean flag)
			{
						if(++i >= j)
									i = !flag ? j - 1 : 0;
						return i;
			}

			public static int previousIndex(int i, int j, boolean flag)
			{
						if(--i < 0)
									i = !flag ? 0 : j - 1;
						return i;
			}

			public static void saveRecord()
			{
						Object holder = null;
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
						Object holder = null;
						try
						{
									RecordStore recordstore;
									if((recordstore = RecordStore.openRecordStore("renlong_v2", true)) == null)
									{
									} else
									{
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
			public static int readSaveValue(int i, int j)
			{
						int k = 0;
						int l = i & 0xf;
						int i1 = i >> 4;
						if((i1 += j * l) >= 14)
									return 0;
						int j1 = i1;
						for(int k1 = 0; j1 < 14 && k1 < l; k1++)
						{
									k |= (0xff & saveData[j1]) << (k1 << 3);
									j1++;
						}

						return k;
			}

			public static void writeSaveValue(int i, int j, int k)
			{
						int l = j & 0xf;
						int i1 = j >> 4;
						if((i1 += k * l) >= 14)
									return;
						int j1 = i1;
						for(int k1 = 0; j1 < 14 && k1 < l; k1++)
						{
									saveData[j1] = (byte)(0xff & i);
									i >>= 8;
									j1++;
						}

			}

			public static Font smallFont;
			static
			{
						smallFont = Font.getFont(0, 0, pickFontSize(18));
						smallFont.getHeight();
			}

    public static int lastKey;
    public static int currentKey;
    public static int releasedKey;
    public static int idleTicks;
    private static int pendingKey;
    private static MainScreen sceneManager;
    public static int pressedBits;
    public static int tapBits;
    public static int releaseBits;
    private static boolean stopped;
    private static boolean paused;
    private static boolean visible;
    private static boolean loading;
    public static Graphics graphics;
    private static Sprite sprite;
    private static Image blankImage;
    public static AudioPlayer music;
    public static int musicVolume = 100;
    private static Random random;
    private static int sineTable[];
    private static int thresholdTable[];
    private static byte saveData[];
}
