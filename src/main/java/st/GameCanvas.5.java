package st;

import com.dralatec.bin.BinData;
import com.dralatec.functions.DrawUtil;
import com.dralatec.pub.Tools;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import app.npc.NpcBase;

public final class GameCanvas extends Canvas implements Runnable {

	public int screenId;
	MapController stage;
	public static NpcBase player;
	NpcBase[] npcs;
	private long startTime;
	public static int knockbackFrame = 0;
	public static int knockbackSpeed = 0;
	public static int battleStage = 0;
	private int attackTimer;
	private int hurtTimer;

	public int animFrame3;
	public int camX;
	public int camY;

	public static int cameraOffsetX = 0;
	public static int cameraOffsetY = 0;
	private static BinData spriteSheet;
	private int menuDelay;
	private int frameTimer;
	private int[] stepDurations;
	private String[] lineKeys;
	private int actionCount;
	private String[] battleLines;
	private int lineState;
	private String[] dialogLines;
	private int[] dialogFlags;
	private int curtainHeight;
	private int glowLevel;

	public static boolean dead;
	public static boolean debugMode;
	public static int fallStartY;

	public static boolean busy2;
	public static boolean canContinue;

	public int[] effectTypes2;
	public int[] itemX;
	public int[] itemY;
	public int[] effectY;
	// 2 = free slot, 0 = idle, 4 = falling, 1 = landed, 3 = picked up
	public int[] attackValues;
	public int[] defenseValues;

	public int aimX;
	public int aimY;
	public int animFrame;

	public int aimDir;

	private int hitPoints;
	private int bonusCounter;
	private int bonusScore;

	private int direction;

	private int tickCount;

	private void drawStartScene(Graphics g) {
		Tools.fillBackground(0x000000);
		if (menuDelay < stepDurations.length) {
			lineState = stepDurations[menuDelay];
		} else {
			lineState = 20;
		}
		if (menuDelay >= 12 && menuDelay <= 20) {
			drawScene(g, 25, 11);
			if (menuDelay % 2 != 0) {
				g.setColor(0xffffff);
				drawTypewriter(64, 94, 17);

			}
		}
		if (menuDelay >= 21 && menuDelay <= 47) {
			drawLines(g, 21, 4, 25);
		}
		if (menuDelay == 44) {
			lineState = 20;
		}
		switch (menuDelay) {
		case 0:
			spriteSheet.select(0);
			g.drawImage(spriteSheet.image, 64, 25, 17);
			spriteSheet.select(17);
			g.drawImage(spriteSheet.image, 44, 25, 20);
			frameTimer += 5;
			if (frameTimer > 200) {
				menuDelay++;
				frameTimer = 0;
			}
			return;
		case 1:
			drawBackdrop(g, 25);
			spriteSheet.select(15);
			g.drawImage(spriteSheet.image, 130, 84, 40);
			break;
		case 2:
			drawBackdrop(g, 25);
			spriteSheet.select(13);
			Tools.drawImageTransformed(spriteSheet.image, -2, 84, 36, 2);
			break;
		case 3:
			drawScene(g, 25, 0);
			drawShiftedBackdrop(g, 5, 25);
			if (npcs[0].state != 1) {
				npcs[0].onStateChange(1, 1);
				npcs[0].x = 114;
				npcs[0].y = 72;
			}
			npcs[0].onEvent(4);
			npcs[0].update();
			break;
		case 4:
			drawScene(g, 25, 0);
			drawShiftedBackdrop(g, -5, 25);
			if (npcs[1].state != 1) {
				npcs[1].onStateChange(1, 0);
				npcs[1].x = 14;
				npcs[1].y = 72;
			}
			npcs[1].onRender(true);
			npcs[1].update();
			break;
		case 5:
			spriteSheet.select(12);
			DrawUtil.drawRegion(spriteSheet.image, 64, 25, 0,
					(frameTimer / 2) % 2 * 59, 128, 59, 17);
			spriteSheet.select(15 + (frameTimer / 2) % 2);
			if ((frameTimer / 2) % 2 == 0) {
				g.drawImage(spriteSheet.image, 133, 86, 40);
			} else {
				g.drawImage(spriteSheet.image, 128, 85, 40);
			}
			break;
		case 6:
			spriteSheet.select(12);
			DrawUtil.drawRegion(spriteSheet.image, 64, 25, 0,
					(frameTimer / 2) % 2 * 59, 128, 59, 17);
			spriteSheet.select(13 + (frameTimer / 2) % 2);
			if ((frameTimer / 2) % 2 == 0) {
				Tools.drawImageTransformed(spriteSheet.image, -5, 86, 36, 2);
			} else {
				Tools.drawImageTransformed(spriteSheet.image, 0, 85, 36, 2);
			}
			break;
		case 7:
			drawScene(g, 25, 0);
			drawShiftedBackdrop(g, 5, 25);
			if (npcs[0].state != 1) {
				npcs[0].onStateChange(1, 1);
				npcs[0].x = 114;
				npcs[0].y = 72;
			}
			npcs[0].onEvent(4);
			npcs[0].update();
			npcs[0].x -= 10;
			break;
		case 8:
			drawScene(g, 25, 0);
			drawShiftedBackdrop(g, -5, 25);
			if (npcs[1].state != 1) {
				npcs[1].onStateChange(1, 0);
				npcs[1].x = 14;
				npcs[1].y = 72;
			}
			npcs[1].onRender(false);
			npcs[1].update();
			npcs[1].x += 10;
			break;
		case 9:
			drawScene(g, 25, 11);
			npcs[1].x += 10;
			npcs[0].x -= 10;
			break;
		case 10:
			if (frameTimer >= 3 && frameTimer < 4) {
				g.setColor(0xffffff);
				g.fillRect(0, 25, 128, 60);
			}
			break;
		case 11:
			drawScene(g, 25, 11);
			if (frameTimer % 4 == 0) {
				npcs[1].x += 1;
				npcs[0].x -= 1;
			}
			break;
		}
		frameTimer++;
		if (frameTimer > lineState) {
			frameTimer = 0;
			menuDelay++;
			if (menuDelay == 12) {
				if ((GameCanvas.currentTimeMillis() - startTime) < 19000L) {
					menuDelay--;
					return;
				}
			}
			if ((actionCount < 3) && (menuDelay == 9)) {
				menuDelay = 7;
				actionCount++;
				npcs[0].onStateChange(2, 1);
				npcs[1].onStateChange(2, 1);
			}
			advanceScene(menuDelay);
			if (menuDelay > 47) {
				if ((GameCanvas.currentTimeMillis() - startTime) >= 46000L) {
					moveCursor(0, 0);
					selectOption(1);
					return;
				}
				menuDelay = 47;
			}
		}
	}

	private void advanceScene(int menuDelay) {
		if (this.menuDelay == 12) {
			Tools.stopMusic();
			Tools.playMusic(MainScreen.loadSound("letter"), false);
			startTime = currentTimeMillis();
		}
		if (this.menuDelay >= 12 && this.menuDelay <= 20
		// 字幕
				&& this.menuDelay % 2 != 0) {
			setText(lineKeys[(this.menuDelay - 13) / 2], 1);
		}
		if (this.menuDelay >= 21 && this.menuDelay <= 47) {
			// 对话旁白
			int frame = (this.menuDelay - 21) / 3 + 0;
			int line = (this.menuDelay - 21) % 3;
			if (line == 1) {
				this.setText(lineKeys[4 + frame * 2], 1);
			}
			if (line == 2) {
				this.setText(lineKeys[4 + frame * 2 + 1], 1);
			}
		}
		switch (menuDelay) {
		case 9:
			npcs[0].x = 154;
			npcs[1].x = -26;
			break;
		case 40:
			loadAssets();
			break;
		case 11:
			npcs[0].x = 44;
			npcs[1].x = 84;
			npcs[0].onStateChange(9, 1);
			npcs[1].onStateChange(9, 0);
			break;
		case 12:
			npcs[1].onStateChange(10, 0);
			break;
		}
	}

	private void drawDialogue(Graphics g) {
		Tools.fillBackground(0x000000);
		lineState = 20;
		if (menuDelay == 0) {
			lineState = 10;
		}
		if (menuDelay == 21) {
			lineState = 20;
		} else if (menuDelay % 3 == 0) {
			lineState = 10;
		}
		if (menuDelay > 0 && menuDelay <= 20) {
			drawScene(g, 25, 4);
			switch (menuDelay % 3) {
			case 2:
				g.setColor(0xFFFFFF);
				if (menuDelay % 3 == 2) {
					drawTypewriter(64, 112, 17);
				} else {
					g.drawString(battleLines[menuDelay / 3 * 2 + 1], 64, 112,
							17);
				}
				if (battleLines[menuDelay / 3 * 2 + 1].length() == 0) {
					lineState = 1;
				}
				// fall through: the first line is drawn as well
			case 1:
				g.setColor(16777215);
				if (menuDelay % 3 == 1) {
					drawTypewriter(64, 94, 17);
				} else {
					g.drawString(battleLines[menuDelay / 3 * 2], 64, 94, 17);
				}
				if (battleLines[menuDelay / 3 * 2].length() == 0) {
					lineState = 1;
				}
				break;
			case 0:
				lineState = 5;
				break;
			}
		} else if (menuDelay > 20) {
			drawScene(g, 25, 3);
			g.setColor(0xFFFFFF);
			drawTypewriter(64, 94, 17);
		}
		if (menuDelay == 20) {
			lineState = 20;
		}
		frameTimer++;
		if (frameTimer > lineState) {
			frameTimer = 0;
			menuDelay++;
			showDialogueText();
			if (menuDelay > 21) {
				setScreen(8);
			}
		}
	}

	private void showDialogueText() {
		if ((menuDelay > 0) && (menuDelay <= 20)) {
			switch (menuDelay % 3) {
			default:
				break;
			case 1:
				setText(battleLines[(menuDelay / 3 * 2)], 1);
				break;
			case 2:
				setText(battleLines[(menuDelay / 3 * 2 + 1)], 1);
				break;
			}
		} else if (menuDelay > 20) {
			setText("......", 1);
		}
		if (menuDelay == 19) {
			loadAssets();
		}
	}

	private static int textX(int i) {
		switch (i) {
		case -1:
			return 10;
		case 0:
			return 64;
		case 1:
			return 118;
		default:
			return 0;
		}
	}

	private static int textY(int i) {
		switch (i) {
		case -1:
			return 20;
		case 0:
			return 17;
		case 1:
			return 24;
		default:
			return 0;
		}
	}

	private void waitFrames(int extra, int ticks) {
		frameTimer += extra;
		if (frameTimer > ticks) {
			frameTimer = 0;
			menuDelay++;
			playSceneSound();
		}
	}

	private void drawCharacterLine(Graphics g, int base, int linesPerCharacter,
			int backdrop, int top) {
		int frame = (menuDelay - base) / 3 + 0;
		int line = (menuDelay - base) % 3;
		int offset = linesPerCharacter;
		switch (line) {
		case 2:
			g.setColor(0xFFFFFF);
			if (line == 2) {
				drawTypewriter(
						textX(dialogFlags[offset + frame * 2 + 1]),
						top + 59 + 10 + 8 + 10,
						textY(dialogFlags[offset + frame * 2 + 1]));
			} else {
				g.drawString(
						dialogLines[offset + frame * 2 + 1],
						textX(dialogFlags[offset + frame * 2 + 1]),
						top + 59 + 10 + 8 + 10,
						textY(dialogFlags[offset + frame * 2 + 1]));
			}
			if (dialogLines[offset + frame * 2 + 1]
					.length() == 0) {
				lineState = 1;
			}
			// fall through
		case 1:
			g.setColor(0xFFFFFF);
			if (line == 1) {
				drawTypewriter(textX(dialogFlags[offset + frame * 2]), top + 59
						+ 10, textY(dialogFlags[offset + frame * 2]));
			} else {
				g.drawString(dialogLines[offset + frame * 2],
						textX(dialogFlags[offset + frame * 2]), top + 59 + 10,
						textY(dialogFlags[offset + frame * 2]));
			}
			if (dialogLines[offset + frame * 2]
					.length() == 0) {
				lineState = 1;
			}
			// fall through
		case 0:
			drawScene(g, top, backdrop);
			if (line == 0) {
				lineState = 5;
			}
			break;
		}
	}

	private void drawBattle(Graphics g) {
		Tools.fillBackground(0x000000);
		lineState = 20;
		if (menuDelay >= 2 && menuDelay <= 7) {
			drawCharacterLine(g, 2, 0, 3, 25);
		}
		if (menuDelay >= 10 && menuDelay <= 18) {
			drawCharacterLine(g, 10, 4, 6, 25);
		}
		if (menuDelay >= 24 && menuDelay <= 25) {
			int t = (menuDelay - 24) / 3;
			switch ((menuDelay - 24) % 3) {
			case 1:
				g.setColor(0xFFFFFF);
				if (((menuDelay - 24) % 3) == 1) {
					drawTypewriter(textX(dialogFlags[10 + t * 2 + 1]), 112,
							textY(dialogFlags[10 + t * 2 + 1]));
				} else {
					g.drawString(dialogLines[10 + t * 2 + 1],
							textX(dialogFlags[10 + t * 2 + 1]), 112,
							textY(dialogFlags[10 + t * 2 + 1]));
				}
				// fall through
			case 0:
				g.setColor(0xFFFFFF);
				if (((menuDelay - 24) % 3) == 0) {
					drawTypewriter(textX(dialogFlags[10 + t * 2]), 94,
							textY(dialogFlags[10 + t * 2]));
				} else {
					g.drawString(dialogLines[10 + t * 2],
							textX(dialogFlags[10 + t * 2]), 94,
							textY(dialogFlags[10 + t * 2]));
				}
				drawScene(g, 25, 9);
			}
		}
		if (menuDelay >= 27 && menuDelay < 112) {
			drawCharacterLine(g, 27, 12, 10, 25);
			if (menuDelay >= 43 && menuDelay <= 50) {
				g.setClip(0, 54 - curtainHeight, 128, curtainHeight * 2);
				spriteSheet.select(9);
				g.drawImage(spriteSheet.image, 64, 54, 3);
				g.setClip(0, 0, 128, 160);
				if (menuDelay <= 47) {
					if (curtainHeight < 29) {
						curtainHeight += 5;
					}
				} else if (menuDelay <= 50) {
					if (curtainHeight > 0) {
						curtainHeight -= 5;
					}
				}
			}
		}
		switch (menuDelay) {
		case 0:
			drawScene(g, 25, 5);
			g.setColor(0x000000);
			g.fillRect(0, 25, 128, 29 - frameTimer);
			g.fillRect(0, 54 + frameTimer, 128, 29 + frameTimer);
			waitFrames(10, 29);
			return;
		case 1:
			drawScene(g, 25, 5);
			spriteSheet.select(3);
			g.drawImage(spriteSheet.image, 128 - frameTimer, 84, 36);
			waitFrames(30, 64 + spriteSheet.getWidth(3) / 2);
			return;
		case 8:
			drawScene(g, 25, 5);
			spriteSheet.select(3);
			g.drawImage(spriteSheet.image,
					64 - spriteSheet.getWidth(3) / 2 - frameTimer, 84, 36);
			waitFrames(20, 64 - spriteSheet.getWidth(3) / 2);
			return;
		case 9:
			drawScene(g, 25, 8);
			spriteSheet.select(6);
			g.drawImage(spriteSheet.image, 128 - frameTimer / 3, 84, 36);
			waitFrames(10, 30 + spriteSheet.getHeight(6));
			return;
		case 19:
			drawScene(g, 25, 7);
			frameTimer++;
			if (frameTimer > 5) {
				if (frameTimer % 2 == 0) {
					g.setColor(0xFFFFFF);
					g.fillRect(0, 25, 128, 59);
				}
				if (frameTimer > 10) {
					frameTimer = 0;
					menuDelay++;
					playSceneSound();
				}
			}
			return;
		case 21:
			g.setColor(0xFFFFFF);
			g.drawString("一段时间后...", 64, 74, 17);
			break;
		case 22:
			drawScene(g, 25, 5);
			g.setColor(0x000000);
			g.fillRect(0, 25, 128, 29 - frameTimer);
			g.fillRect(0, 54 + frameTimer, 128, 29 + frameTimer);
			waitFrames(10, 29);
			DrawUtil.fadeRect(0, 25, 128, 59, 10);
			glowLevel++;
			if (255 - glowLevel / 2 * 15 < 100) {
				glowLevel = 20;
			}
			return;
		case 23:
			drawScene(g, 25, 5);
			spriteSheet.select(5);
			g.drawImage(spriteSheet.image, 128 - frameTimer, 84, 36);
			waitFrames(5, spriteSheet.getWidth(6));
			return;
		case 26:
			drawScene(g, 25, 9);
			spriteSheet.select(6);
			Tools.drawImageMirrored(spriteSheet.image, frameTimer, 84, 40);
			waitFrames(20, spriteSheet.getHeight(6));
			return;
		}
		frameTimer++;
		if (frameTimer > lineState) {
			frameTimer = 0;
			menuDelay++;
			playSceneSound();
			if (menuDelay >= 112) {
				selectOption(1);
			}
		}
	}

	private void playLines(int base, int linesPerCharacter) {
		int frame = (menuDelay - base) / 3 + 0;
		int line = (menuDelay - base) % 3;
		if (line == 1) {
			setText(dialogLines[linesPerCharacter + frame * 2], 1);
		}
		if (line == 2) {
			setText(dialogLines[linesPerCharacter + frame * 2 + 1], 1);
		}
	}

	private void playSceneSound() {
		if (menuDelay >= 2 && menuDelay <= 7) {
			playLines(2, 0);
		}
		if (menuDelay >= 10 && menuDelay <= 18) {
			playLines(10, 4);
		}
		if (menuDelay >= 24 && menuDelay <= 25) {
			int t = (menuDelay - 24) / 3;
			switch ((menuDelay - 24) % 3) {
			case 0:
				setText(dialogLines[10 + t * 2], 1);
				break;
			case 1:
				setText(dialogLines[10 + t * 2 + 1], 1);
				break;
			}
		}
		if (menuDelay >= 27 && menuDelay < 112) {
			playLines(27, 12);
		}
	}

	public final boolean isInRange(int dx, int y1) {
		if (player.getFlag(1)) {
			player.setFlag(1, false);
		}
		switch (dx) {
		case 5:
			if (player.state == 18) {
				busy2 = true;
			}
			fallStartY = player.y;
			if (player.state == 14) {
				dead = true;
				knockbackSpeed = player.facing == 1 ? 5 : -5;
				player.y -= 4;
				knockbackFrame = 1;
			} else {
				dead = false;
			}
			canContinue = knockbackSpeed != 0;
			break;
		case 12:
			// fall through
		case 6:
			attackTimer = 0;
			break;
		case 4:
			if (dead) {
				if (hitPoints <= 0) {
					Tools.stopMusic();
					Tools.playMusic(MainScreen.loadSound("end"), false);
					player.onStateChange(10, y1);
					return false;
				} else {
					dead = false;
					player.onStateChange(4, y1 == 1 ? 0 : 1);
					return false;
				}
			} else if (player.y - fallStartY > 72) {
				// the longer the fall, the higher the value
				int t;
				if (((t = (player.y - fallStartY - 72) / 24) >= 0) && (t < 6)) {
					camX = 6;
				} else if ((t >= 6) && (t < 12)) {
					camX = 8;
				} else {
					camX = 10;
				}
				player.onStateChange(13, player.facing);
				animFrame3 = 1;
				return false;
			}
			break;
		case 14:
			hurtTimer = 0;
			player.y -= 24;
			if (--hitPoints <= 0) {
				debugMode = true;
			} else {
				debugMode = false;
			}
			break;
		default:
			break;
		}
		return true;
	}

	private boolean isDead() {
		return hitPoints <= 0;
	}

	public final void initEffects() {
		effectTypes2 = new int[10];
		itemX = new int[10];
		itemY = new int[10];
		effectY = new int[10];
		attackValues = new int[10];
		defenseValues = new int[10];
		for (int i = 0; i < attackValues.length; i++) {
			attackValues[i] = 2;
		}
	}

	private void addEffect(int i, int i1) {
		if (attackValues == null) {
			initEffects();
		}
		for (int t = 0; t < attackValues.length; t++) {
			if (attackValues[t] == 2) {
				effectTypes2[t] = Tools.randomInRange(0, 9);
				itemY[t] = i;
				effectY[t] = i1;
				defenseValues[t] = 0;
				attackValues[t] = 4;
				return;
			}
		}
	}

	public final void loadEffects() {
		int[] terrain = MapController.currentMap.layer.getCells();
		int itemCount = 0;

		for (int i = 0; i < terrain.length; i++) {
			if (((terrain[i] >> 15) & 1) != 1)
				if (MapController.currentMap.layer.active[i]) {

					switch (MapController.currentMap.layer.kinds[i]) {
					case 1:
					case 3:
						itemCount++;
						break;
					}
				}
		}
		effectTypes2 = new int[itemCount];
		itemX = new int[itemCount];
		itemY = new int[itemCount];
		effectY = new int[itemCount];
		attackValues = new int[itemCount];
		defenseValues = new int[itemCount];
		int idx = 0;
		for (int i = 0; i < terrain.length; i++) {
			if (((terrain[i] >> 15) & 1) != 1)
				if (MapController.currentMap.layer.active[i]) {

					switch (MapController.currentMap.layer.kinds[i]) {
					case 1:
					case 3:
						effectTypes2[idx] = MapController.currentMap.layer.values[i];
						itemX[idx] = i;
						attackValues[idx] = 0;
						defenseValues[idx] = 0;
						itemY[idx] = MapController.currentMap.layer.getXs()[i] + 10;
						effectY[idx] = MapController.currentMap.layer.getYs()[i] + 29;
						idx++;
						break;
					}
				}
		}
	}

	private void finishEffect(int idx) {
		attackValues[idx] = 3;
		defenseValues[idx] = 0;
		if (!MainScreen.bossDefeated) {
			MapController.currentMap.moveViewX(itemX[idx], false);
		}
	}

	private void applyEffect(int idx) {
		switch (effectTypes2[idx]) {
		case 0:
		case 1:
		case 2:
		case 4:
			direction = effectTypes2[idx];
			setPhase(5);
			break;
		case 3:
			startRoundTimer();
			break;
		case 5:
			bonusCounter += 10;
			setPhase(4);
			break;
		case 6:
			bonusCounter += 5;
			setPhase(4);
			break;
		case 7:
			startTargetPhase(bonusScore);
			bonusScore += 500;
			break;
		case 8:
			startTargetPhase(bonusScore);
			bonusScore += 1000;
			break;
		case 9:
			hitPoints += 3;
			if (hitPoints > 10) {
				hitPoints = 10;
			}
			setPhase(3);
			break;
		default:
			break;
		}
		if (!MainScreen.bossDefeated) {
			MapController.currentMap.moveViewX(itemX[idx], false);
		}
		attackValues[idx] = 2;
	}

	private void drawEffects(int dx, int dy) {
		if (effectTypes2 == null) {
			return;
		}
		for (int i = 0; i < attackValues.length; i++) {
			if ((attackValues[i] != 2) && (attackValues[i] != 0)) {
				if (attackValues[i] == 3) {
					if (defenseValues[i] / 2 > 1) {
						drawEffectFrame(effectTypes2[i], itemY[i] + dx,
								effectY[i] + dy);
					}
					NpcBase.roleSet.setFrame(189 + defenseValues[i] / 2);
					NpcBase.roleSet.draw(
							dx + stage.mapToScreenX(itemY[i]) - NpcBase.roleSet.getPivotX(),
							dy + MapController.worldToScreenY(effectY[i] - 14)
									- NpcBase.roleSet.getPivotY(), 0);
					defenseValues[i]++;
					if (defenseValues[i] / 2 > 3) {
						defenseValues[i] = 0;
						attackValues[i] = 4;
					}
				} else {
					if (attackValues[i] == 4) {
						if (!stage.isLanded(i)) {
							effectY[i] += 10;
						} else {
							attackValues[i] = 1;
							defenseValues[i] = 0;
						}
						drawEffectFrame(effectTypes2[i], dx + itemY[i], dy
								+ effectY[i]);
					}
					if (attackValues[i] == 1) {
						// small bounce while resting on the ground
						int t = 0;
						switch (defenseValues[i] / 2) {
						case 1:
							t = -1;
							break;
						case 2:
							t = -2;
							break;
						case 3:
							t = -1;
						}
						drawEffectFrame(effectTypes2[i], dx + itemY[i], dy
								+ effectY[i] + t);
						NpcBase.roleSet.setFrame(34 + defenseValues[i] / 2);
						NpcBase.roleSet.draw(
								MapController.worldToScreenX(dx + itemY[i]
										- NpcBase.roleSet.getPivotX()),
								MapController.worldToScreenY(dy + effectY[i]
										- NpcBase.roleSet.getPivotY()), 0);
						defenseValues[i]++;
						if (defenseValues[i] / 2 > 3) {
							defenseValues[i] = 0;
						}
					}
				}
			}
		}
	}

	private void drawEffectFrame(int effectType, int x, int y) {
		MainScreen.smallSheet.select(17);
		Tools.graphics.drawImage(MainScreen.smallSheet.image,
				MapController.worldToScreenX(x), MapController.worldToScreenY(y), 33);
		MainScreen.smallSheet.select(7 + effectType);
		Tools.graphics.drawImage(MainScreen.smallSheet.image,
				MapController.worldToScreenX(x), MapController.worldToScreenY(y) - 10, 3);
	}

}
