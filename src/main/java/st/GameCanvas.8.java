package st;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import app.npc.NpcBase;

public final class GameCanvas extends Canvas implements Runnable {
	MapController stage;
	public static int chapterIndex;

	public int animFrame3;

	public int camX;
	public int camY;

	public boolean paused;
	public boolean ended;

	public int cameraXTarget;

	private int arcBaseY;

	public NpcBase[] enemies;
	public int[] enemyTimer;

	public int[] effectTypes;
	public int[] effectX;
	public int[] animTicks;
	public int[] animFrames;
	public int[] animStates;
	public int[] animOffsets;
	public int[] animSpeeds;

	private static String[] encodedStrings;
	private static byte[] data;

	private int retryCount = 0;

	private int frameDelayMs;

	private long lastTickMillis;
	private static long elapsedMillis;

	private static MIDlet midlet;
	private Image overlayImage;

	private byte keyMask = 2;

	private final byte[] keyBuffer = new byte[256];
	private int keyHead;
	private int keyTail;

	private int hashA;
	private int hashB;
	private int hashC;
	private int hashD;
	private int hashE;

	private long byteCount;
	private int bufferLength;

	private byte[] blockBuffer;
	private int[] pendingInts;

	private static int licenseLevel;

	private static long checksum3 = -1757983097;
	private static int checksum6 = 226277891;
	private static int checksum8 = -606971986;

	private void spawnEffect(int type, int x, int y, int frames) {
		for (int slot = 0; slot < effectTypes.length; slot++) {
			if (animOffsets[slot] == 0) {
				effectTypes[slot] = type;
				animStates[slot] = 0;
				animFrames[slot] = frames;
				animOffsets[slot] = 1;
				effectX[slot] = x;
				animTicks[slot] = y;
				if (type == 3) {
					animSpeeds[slot] = -com.dralatec.pub.Utils.randomInRange(5, 15);
				}
				return;
			}
		}
	}

	private void updateEffects() {
		if (animStates == null) {
			return;
		}
		for (int slot = 0; slot < effectTypes.length; slot++) {
			if (animOffsets[slot] != 0) {
				// effects leaving the visible area (plus a margin) are freed
				if (effectX[slot] <= (MapController.scrollX - 10) || effectX[slot] >= (MapController.scrollX + 128) + 10
						|| animTicks[slot] <= (MapController.scrollY - 10) || animTicks[slot] >= (MapController.scrollY + 160) + 10) {
					animOffsets[slot] = 0;
				} else if (animOffsets[slot] == 1) {
					switch (effectTypes[slot]) {
					case 0:
					case 1:
						effectX[slot] += animFrames[slot] != 1 ? 7 : -7;
						break;
					case 2:
						effectX[slot] += 7;
						animTicks[slot] += 3;
						break;
					case 3:
						effectX[slot] += animFrames[slot] != 1 ? 4 : -4;
						animTicks[slot] += animSpeeds[slot];
						animSpeeds[slot] += 2;
						break;
					case 4:
						effectX[slot] += animFrames[slot] != 1 ? 4 : -4;
						break;
					default:
						break;
					}
				}
			}
		}
	}

	private void drawEffects2(int offsetX, int offsetY) {
		if (animStates == null) {
			return;
		}
		for (int slot = 0; slot < effectTypes.length; slot++) {
			if (animOffsets[slot] != 0) {
				if (animOffsets[slot] == 2) {
					NpcBase.NpcTileEditor.setFrame(189 + (animStates[slot] / 2));
					NpcBase.NpcTileEditor.drawFrame((offsetX + stage.getScreenX(effectX[slot])) - NpcBase.NpcTileEditor.getPivotX(),
							(offsetY + MapController.worldToScreenY(animTicks[slot])) - NpcBase.NpcTileEditor.getPivotY(), 0);
					animStates[slot]++;
					if ((animStates[slot] / 2) > 3) {
						animStates[slot] = 0;
						animOffsets[slot] = 0;
					}
				} else if (animOffsets[slot] == 1) {
					switch (effectTypes[slot]) {
					case 0:
						NpcBase.NpcTileEditor.setFrame(38 + (animStates[slot] % 4));
						animStates[slot]++;
						if (animStates[slot] > 3) {
							animStates[slot] = 0;
						}
						break;
					case 1:
						NpcBase.NpcTileEditor.setFrame(92);
						break;
					case 2:
						NpcBase.NpcTileEditor.setFrame(179 + (animStates[slot] % 4));
						animStates[slot]++;
						if (animStates[slot] > 3) {
							animStates[slot] = 0;
						}
						break;
					case 3:
						NpcBase.NpcTileEditor.setFrame(53 + (animStates[slot] % 4));
						animStates[slot]++;
						if (animStates[slot] > 3) {
							animStates[slot] = 0;
						}
						break;
					case 4:
						NpcBase.NpcTileEditor.setFrame(4 + (animStates[slot] % 4));
						animStates[slot]++;
						if (animStates[slot] > 3) {
							animStates[slot] = 0;
						}
						break;
					default:
						break;
					}
					if (animFrames[slot] == 0) {
						NpcBase.NpcTileEditor.drawFrame((offsetX + stage.getScreenX(effectX[slot])) - NpcBase.NpcTileEditor.getPivotX(),
								(offsetY + MapController.worldToScreenY(animTicks[slot])) - NpcBase.NpcTileEditor.getPivotY(), 0);
					} else {
						NpcBase.NpcTileEditor.drawFrame((offsetX + stage.getScreenX(effectX[slot]))
								- (NpcBase.NpcTileEditor.getFrameWidth() - NpcBase.NpcTileEditor.getPivotX()),
								(offsetY + MapController.worldToScreenY(animTicks[slot])) - NpcBase.NpcTileEditor.getPivotY(), 2);
					}
				}
			}
		}
	}

	private void updateAndDraw(int x, int y, boolean update) {
		if (enemies == null) {
			return;
		}
		for (int index = 0; index < enemies.length; index++) {
			if (enemies[index] != null) {
				enemies[index].onRender(true);
				if (update) {
					updateNpc(index);
				}
			}
		}
		if (update) {
			updateEffects();
			drawEffects2(x, y);
		}

	}

	private void renderFrame(int x, int y) {
		updateAndDraw(x, y, !ended);
	}

	// RC4 key schedule
	private void rc4Init(byte[] key) {
		for (int index = 0; index < 256; index++) {
			keyBuffer[index] = (byte) index;
		}
		int j = 0;
		for (int index2 = 0; index2 < 256; index2++) {
			j = (j + keyBuffer[index2] + key[(index2 % key.length)]) & 0xff;
			byte temp = keyBuffer[index2];
			keyBuffer[index2] = keyBuffer[j];
			keyBuffer[j] = temp;
		}
		keyHead = 0;
		keyTail = 0;
	}

	private static final int hashString(String s) {
		byte abyte0[] = s.getBytes();
		int hash = 147;
		try {
			int length = abyte0.length;
			while (length > 0) {
				length--;
				hash = (hash * 147) ^ abyte0[length];
			}
		} catch (Exception _ex) {
		}
		return hash;
	}

	public static long currentTimeMillis() {
		if (licenseLevel >= 1) {
			return System.currentTimeMillis();
		} else {
			return 0;
		}
	}

	public static InputStream loadResource(Class class0, String s) {
		if (licenseLevel >= 1) {
			InputStream inputstream;
			if (class0 != null) {
				inputstream = class0.getResourceAsStream(s);
			} else {
				if (!s.startsWith("/")) {
					s = new StringBuffer().append("/").append(s).toString();
				}
				inputstream = "".getClass().getResourceAsStream(s);
			}
			return inputstream;
		} else {
			return null;
		}
	}

	private String decodeString(String s) {
		char ac[] = new char[s.length()];
		s.getChars(0, s.length(), ac, 0);
		char c = '\0';
		for (int i = 0; i < ac.length; i++) {
			ac[i] = (char) ((ac[i] - 1 ^ c++));
		}

		return new String(ac);
	}

	// RC4 keystream applied to count bytes
	private void rc4Crypt(byte[] src, int srcOffset, byte[] dst, int dstOffset, int count) {
		int x = keyHead;
		int y = keyTail;
		for (int n = 0; n < count; n++) {
			x = (x + 1) & 0xff;
			y = (y + keyBuffer[x]) & 0xff;
			byte temp = keyBuffer[x];
			keyBuffer[x] = keyBuffer[y];
			keyBuffer[y] = temp;
			dst[dstOffset + n] =
					(byte) (src[srcOffset + n]
							^ keyBuffer[(keyBuffer[x] + keyBuffer[y]) & 0xff]);
		}
		keyHead = x;
		keyTail = y;
	}

	// SHA-1 initial state
	private final void sha1Init() {
		hashA = 0x67452301;
		hashB = 0xefcdab89;
		hashC = 0x98badcfe;
		hashD = 0x10325476;
		hashE = 0x0;
		byteCount = 0;
		bufferLength = 0;

		hashE = 0xc3d2e1f0;
		blockBuffer = new byte[64];
		pendingInts = new int[80];
	}

	private static void writeInt(byte[] out, int offset, int value) {
		out[offset] = (byte) (value >>> 24);
		out[offset + 1] = (byte) (value >>> 16);
		out[offset + 2] = (byte) (value >>> 8);
		out[offset + 3] = (byte) value;
	}

	private void sha1Transform(byte[] block, int offset) {
		int[] w = pendingInts;

		int idx = 0;
		while (idx < 16) {
			w[idx++] = (block[offset++] << 24) | ((block[offset++] & 0xff) << 16)
					| ((block[offset++] & 0xff) << 8) | (block[offset++] & 0xff);
		}

		for (int t = 16; t < 80; t++) {
			int x = w[(t - 3)] ^ w[(t - 8)] ^ w[(t - 14)] ^ w[(t - 16)];
			w[t] = (x << 1) | (x >>> 31);
		}

		int a = hashA, b = hashB, c = hashC, d = hashD, e = hashE, temp;

		int round = 0;

		while (round < 20) {
			temp = ((a << 5) | (a >>> 27)) + ((b & c) | (~b & d)) + e + w[round] + 0x5a827999;
			e = d;
			d = c;
			c = (b << 30) | (b >>> 2);
			b = a;
			a = temp;
			round++;
		}

		while (round < 40) {
			temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[round] + 0x6ed9eba1;
			e = d;
			d = c;
			c = (b << 30) | (b >>> 2);
			b = a;
			a = temp;
			round++;
		}

		while (round < 60) {
			temp = ((a << 5) | (a >>> 27)) + ((b & c) | (b & d) | (c & d)) + e + w[round] - 0x70e44324;
			e = d;
			d = c;
			c = (b << 30) | (b >>> 2);
			b = a;
			a = temp;
			round++;
		}

		while (round < 80) {
			temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[round] - 0x359d3e2a;
			e = d;
			d = c;
			c = (b << 30) | (b >>> 2);
			b = a;
			a = temp;
			round++;
		}

		hashA += a;
		hashB += b;
		hashC += c;
		hashD += d;
		hashE += e;

		byteCount += 512;
	}

	private final void sha1Finish(byte[] out, int offset) {
		byte[] buffer = blockBuffer;
		if (buffer != null) {
			int pos = bufferLength;

			long bitCount = byteCount + (pos << 3);

			buffer[pos++] = (byte) -128;

			if (pos > 56) {
				while (pos < 64) {
					buffer[pos++] = 0;
				}
				sha1Transform(buffer, 0);
				pos = 0;
			}

			while (pos < 56) {
				buffer[pos++] = 0;
			}

			writeInt(buffer, 56, (int) (bitCount >> 32));
			writeInt(buffer, 60, (int) bitCount);

			sha1Transform(buffer, 0);

			blockBuffer = null;
			pendingInts = null;
		}

		writeInt(out, offset, hashA);
		writeInt(out, offset + 4, hashB);
		writeInt(out, offset + 8, hashC);
		writeInt(out, offset + 12, hashD);
		writeInt(out, offset + 16, hashE);
	}

	private final byte[] sha1Digest() {
		byte[] digest = new byte[20];
		sha1Finish(digest, 0);
		return digest;
	}

	private final void sha1Update(byte[] input, int offset, int length) {
		if (bufferLength > 0) {
			int space = 64 - bufferLength;
			if (length >= space) {
				System.arraycopy(input, offset, blockBuffer, bufferLength, space);
				sha1Transform(blockBuffer, 0);
				bufferLength = 0;
				offset += space;
				length -= space;
			}
		}

		while (length >= 64) {
			sha1Transform(input, offset);
			offset += 64;
			length -= 64;
		}

		System.arraycopy(input, offset, blockBuffer, bufferLength, length);
		bufferLength += length;
	}

	public static Displayable currentDisplayable() {
		return Display.getDisplay(midlet).getCurrent() == null ? null :
				licenseLevel < 1 ? null : Display.getDisplay(midlet).getCurrent();
	}

	private void incrementLicense() {
		licenseLevel++;
	}

	private static int readInt(byte[] src, int offset) {
		return ((src[offset] & 0xff) << 24) | ((src[offset + 1] & 0xff) << 16)
				| ((src[offset + 2] & 0xff) << 8) | (src[offset + 3] & 0xff);
	}

	// Decrypts an RC4 payload keyed by SHA-1 and verifies its trailing SHA-1 digest
	private byte[] decryptPayload(byte[] key, byte[] payload) {
		int length = payload.length;
		if (length < 36 || payload[0] != keyMask) {
			throw new IllegalArgumentException();
		}
		sha1Init();
		sha1Update(payload, 1, 7);
		sha1Update(key, 0, key.length);
		rc4Init(sha1Digest());

		byte[] plain = new byte[length - 8];
		rc4Crypt(payload, 8, plain, 0, length - 8);

		sha1Init();
		sha1Update(payload, 0, 8);
		sha1Update(plain, 0, length - 28);

		byte[] digest = sha1Digest();

		for (int i = 0; i < 20; i++) {
			if (digest[i] != plain[length - 28 + i]) {
				throw new IllegalArgumentException();
			}
		}

		int size = readInt(plain, 0);
		int marker = readInt(plain, 4);
		byte[] result = new byte[size];
		if (marker == -1) {
			System.arraycopy(plain, 8, result, 0, length - 36);
			return result;
		}
		throw new IllegalArgumentException();
	}

	private byte[] loadPayload() {
		try {
			byte[] key = new byte[16];
			System.arraycopy(decodeString("ffgg5286").getBytes(), 0, key, 0, 8);
			System.arraycopy(decodeString("14;8b6ad").getBytes(), 0, key, 8, 8);
			return decryptPayload(key, data);
		} catch (Exception e) {
			return null;
		}
	}

	private void loadSplashImage() {
		try {
			data = loadPayload();
			int offset = 0;
			for (int idx = 0; idx < encodedStrings.length; idx++) {
				encodedStrings[idx] = new StringBuffer()
						.append("")
						.append(((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
								| ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff))
						.toString();
				offset += 4;
			}
			overlayImage = Image.createImage(data, 80, data.length - 80);
			data = null;
			if (overlayImage == null) {
				midlet.notifyDestroyed();
			}
		} catch (Exception e) {
			data = null;
			midlet.notifyDestroyed();
		}
	}

	private static final void DrawEffect(Graphics g, String s, int x, int y) {
		g.setColor(0);
		g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xffffff);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void runStartup() throws Exception {
		((STA) midlet).shutdownGame();
		((STA) midlet).restoreGame();
	}

	private void tick() {
	}

	public GameCanvas(MIDlet midlet, int type) {
		frameDelayMs = 64;
		lastTickMillis = 2048L;
		elapsedMillis = 0L;
		GameCanvas.midlet = midlet;
		loadSplashImage();

		setFullScreenMode(true);
		Display.getDisplay(GameCanvas.midlet).setCurrent(this);
	}

	@Override
	public void run() {
		while (true) {
			long startMillis;

			if (!(elapsedMillis < lastTickMillis)) {
				break;
			}

			if (!isShown()) {
				continue;
			}

			startMillis = System.currentTimeMillis();

			tick();

			repaint();
			serviceRepaints();

			int elapsed = (int) (System.currentTimeMillis() - startMillis);

			if (elapsed < frameDelayMs) {
				try {
					Thread.sleep(frameDelayMs - elapsed);
				} catch (Exception _ex) {
				}
				elapsedMillis += frameDelayMs;
			} else {
				elapsedMillis += frameDelayMs;
			}
		}
		incrementLicense();
		try {
			runStartup();
		} catch (Exception _ex) {
		}
	}

	public void start2() {
		new Thread(this).start();
	}

	@Override
	public void paint(Graphics graphics) {
		if (licenseLevel < 1) {
			if (retryCount < 20) {
				encodedStrings[retryCount] = decodeString(encodedStrings[retryCount]);
				retryCount++;
			}
			graphics.setColor(0);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			graphics.setColor(0xffffff);
			if (overlayImage != null) {
				graphics.drawImage(overlayImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER
						| Graphics.HCENTER);
			}
			return;
		}
	}

	public static boolean checkKey8() {
		return checksum8 != (hashString(encodedStrings[8]) - elapsedMillis);
	}

	public static boolean checkKey6() {
		return checksum6 != (hashString(encodedStrings[6]) - elapsedMillis);
	}

	public static boolean checkKey3() {
		return checksum3 != (hashString(encodedStrings[3]) - elapsedMillis);
	}

}
