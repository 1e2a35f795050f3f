package st;

import com.dralatec.pub.MathUtil;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import app.npc.NpcBase;
import app.npc.NpcFactory;

public final class GameCanvas extends Canvas implements Runnable {
	public int screenId;

	MapController stage;

	public static NpcBase player;

	NpcBase[] npcs;

	public static int chapterIndex;

	public static int time2;

	public static int haikei;

	private int endTicks;

	private boolean busy;

	public int posX;

	public int posY;

	public int stageState;

	public boolean inputDisable;

	public boolean movieSkip;

	public static int cameraOffsetX;

	public static int cameraOffsetY;

	public static int cameraY;

	public static boolean dead;

	public static boolean canContinue;

	public int[] effectTypes2,itemX,itemY,effectY,attackValues,defenseValues;
	
	public boolean finished;
	public int[] orbitAngle;
	public int[] levelValues;

	private int[] orbitX;
	private int[] orbitY;
	private int orbitBaseX;
	private int orbitBaseY;
	private int orbitIndex;
	private int orbitStep;
	public int cameraXTarget;
	public int aimX;
	public int aimY;
	public int animFrame;
	public int aimDir;

	private int arcVelX;
	private int arcBounces;
	private int arcLimit;
	
	private int arcBaseY;
	private int arcAirTicks;
	private int arcVelY;

	private int blackoutHeight;
	private int introStep2;
	private int comboCount;
	private int hitPoints;
	private int bonusCounter;

	private int bonusScore;

	private int direction2;
	private int[] cursorTableW, cursorDelay, cursorStep;
	Image[] images;
	private int iconOffset;
	private int iconDir;

	private static long clockBank;
	private static long clockMark;
	private static boolean clockPaused;

	public static long frameMillis, frameTime;
	public static boolean clockRunning;
	public int[] frameX, frameY, frameWidths, frameHeights, frameAlphas;
	public boolean[] frameVisible, spawnUsed;
	public NpcBase[] enemies;
	public int[] enemyOrigX, enemyTimer, enemyState, enemyHits, enemyScore, enemyMoved, enemyAlert, enemyLaunch,
			enemyFlags;

	public int[] effectTypes, effectX, animTicks, animFrames, animStates, animOffsets, animSpeeds;

	public int[] easyKinds;
	public int[] hardKinds;

	private int[] menuWidths;
	private int[] menuHeights;

	private int elapsedTicks;

	private void checkCollisions(int x, int y) {
		int i;
		if (this.effectTypes2 != null) {
			for (i = 0; i < this.effectTypes2.length; i++) {
				if (this.attackValues[i] == 0 && hitTest(x, y, 16, 20, i)) {
					finishEffect(i);
				}
			}
		}
		if (this.enemies != null) {
			for (i = 0; i < this.enemies.length; i++) {
				if (this.enemies[i] != null && this.enemies[i].state != 6 && this.enemies[i].state != 5 && overlapsNpc(x, y, 16, 20, i))
				{
					collectOrHit(i);
				}
			}
		}
		if (this.animStates != null) {
			for (i = 0; i < this.animStates.length; i++) {
				if (this.animOffsets[i] == 1 && overlapsPlatform(x, y, 16, 20, i))
				{
					drawMenuItem(i);
				}
			}
		}
	}

	private void drawOrbit(int x, int y, int radius, int count, int index) {
		int px;
		int py;
		int unusedA;//意味のない変数
		int unusedB;
		int j;
		if (this.orbitAngle == null) {
			this.orbitAngle = new int[3];
			this.levelValues = new int[3];
		}
		unusedA = 0;
		unusedB = 0;
		int step = 360 / count;
		int scale = count == 6 ? 15 : 30;
		for (j = 0; j < count; j++) {
			px = x - (radius * MathUtil.sineOf((this.orbitAngle[index] * scale + step * j) % 360) >> 10) - 8;
			py = y - (radius * MathUtil.cosOf((this.orbitAngle[index] * scale + step * j) % 360) >> 10) - 20;
			NpcBase.NpcTileEditor.selectFrame(73 + this.levelValues[index]);
			if (MapController.inView(px, py, NpcBase.NpcTileEditor.width(), NpcBase.NpcTileEditor.height())) {
				NpcBase.NpcTileEditor.drawAt(MapController.worldToScreenX(px), MapController.worldToScreenY(py), 0);
				checkCollisions(px, py);
			}
		}
		this.levelValues[index] += 1;
		this.levelValues[index] %= 4;
		this.orbitAngle[index] += 1;
	}

	private void setupOrbit(int index, boolean flag) {
		int i;
		if (this.orbitAngle == null) {
			this.orbitAngle = new int[3];
			this.levelValues = new int[3];
		}
		for (i = 0; i < 3; i++) {
			this.orbitAngle[i] = 0;
			this.levelValues[i] = 0;
		}
		this.orbitX = new int[3];
		this.orbitY = new int[3];
		this.orbitIndex = index;
		this.orbitBaseX = player.x + player.offsetX + this.orbitIndex * (player.targetX / 2 + (flag ? 20 : 0));
		this.orbitBaseY = player.y + player.offsetY;
		this.orbitStep = 0;
	}

	private void updateOrbit() {
		int i;
        int size = this.orbitStep / 1 * 10 + 5;

		if (size > 30) {
			size = 30;
		}
		for (i = 0; i < 3; i++) {
			this.orbitX[i] = this.orbitBaseX + 15 * (this.orbitStep / 1) * this.orbitIndex;
			this.orbitY[i] = this.orbitBaseY - (5 + i * 10) * this.orbitStep / 1;
			drawOrbit(this.orbitX[i], this.orbitY[i], size, 3, i);
		}
		this.orbitStep++;
		if (MapController.worldToScreenX(this.orbitX[0]) >= 178 || MapController.worldToScreenX(this.orbitX[0]) <= -50) {
			player.setFlag(4, false);
		}
	}

	private void playAttackStep(int dir) {//攻撃処理
		this.aimX = player.x + player.offsetX;
		this.aimY = player.y + player.offsetY;
		this.aimDir = dir == 1 ? -1 : 1;
		applyAimOffset();
	}

	private void applyAimOffset() {
		if (this.aimDir < 0) {
			this.aimX -= 20;
		} else {
			this.aimX += 20;//攻撃判定の位置
		}
		if (player.state == 2) {
			this.aimY -= 30;
		}
		if (player.state == 5) {
			if (chapterIndex >= 0) {
				this.aimY += 10;
			} else {
				this.aimY -= 10;
			}
		}
	}

	private void checkAimHits() {
		int i;
		if (this.effectTypes2 != null) {
			for (i = 0; i < this.effectTypes2.length; i++) {
				if (this.attackValues[i] == 0 && hitTest(this.aimX - (this.aimDir == 1 ? 30 : 10), this.aimY - 10, 40, 40, i)) {//攻撃の当たり判定
					finishEffect(i);
					player.setFlag(2, false);
				}
			}
		}
		if (this.enemies != null) {
			for (i = 0; i < this.enemies.length; i++) {
				if (this.enemies[i] != null && this.enemies[i].state != 6 && this.enemies[i].state != 5 && overlapsNpc(this.aimX - (this.aimDir == 1 ? 30 : 10), this.aimY - 10, 40, 40, i))//攻撃の当たり判定
				{
					collectOrHit(i);
					player.setFlag(2, false);
				}
			}
		}
		if (this.animStates != null) {
			for (i = 0; i < this.animStates.length; i++) {
				if (this.animOffsets[i] == 1 && overlapsPlatform(this.aimX - (this.aimDir == 1 ? 30 : 10), this.aimY - 10, 40, 40, i))
				{
					drawMenuItem(i);
					player.setFlag(2, false);
				}
			}
		}
	}

	private void updateAimed() {
		NpcBase.NpcTileEditor.selectFrame(38 + this.animFrame / 1);
		if (MapController.inView(this.aimX - NpcBase.NpcTileEditor.originX(), this.aimY - NpcBase.NpcTileEditor.originY(), NpcBase.NpcTileEditor.width(), NpcBase.NpcTileEditor.height())) {
			if (this.aimDir > 0) {
				NpcBase.NpcTileEditor.drawAt(MapController.worldToScreenX(this.aimX) - NpcBase.NpcTileEditor.originX(), MapController.worldToScreenY(this.aimY) - NpcBase.NpcTileEditor.originY(), 0);
			} else {
				NpcBase.NpcTileEditor.drawAt(MapController.worldToScreenX(this.aimX) - (NpcBase.NpcTileEditor.width() - NpcBase.NpcTileEditor.originX()), MapController.worldToScreenY(this.aimY) - NpcBase.NpcTileEditor.originY(), 2);
			}
			checkAimHits();
		}
		this.animFrame++;
		if (this.animFrame / 1 > 3) {//攻撃のアニメーションフレーム数
			this.animFrame = 0;
		}
		if (this.cameraXTarget % 1 == 0) {
			this.aimX += this.aimDir * 10;//攻撃の移動量
		}
		if (MapController.worldToScreenX(this.aimX) > 138 || MapController.worldToScreenX(this.aimX) < -10) {//画面端の位置
			player.setFlag(2, false);
		}
	}

	private void playDefendStep(int dir) {
		this.aimX = 0;
		this.aimY = 0;
		this.aimDir = dir == 1 ? -1 : 1;
		applyAimOffset();
		this.arcVelX = 14 * this.aimDir;
		this.arcBounces = 0;
		this.arcBaseY = (player.y + player.offsetY) - 10;
	}

	private void checkArcHits() {
		int i;
		if (this.effectTypes2 != null) {
			for (i = 0; i < this.effectTypes2.length; i++) {
				if (this.attackValues[i] == 0 && hitTest((player.x + player.offsetX) + this.aimX - (this.arcVelX > 0 ? 30 : 10), (this.arcBaseY + this.aimY) - 10, 40, 40, i)) {
					finishEffect(i);
					player.setFlag(3, false);
				}
			}
		}
		if (this.enemies != null) {
			for (i = 0; i < this.enemies.length; i++) {
				if (this.enemies[i] != null && this.enemies[i].state != 6 && this.enemies[i].state != 5 && overlapsNpc((player.x + player.offsetX) + this.aimX - (this.arcVelX > 0 ? 30 : 10), (this.arcBaseY + this.aimY) - 10, 40, 40, i)) {
					collectOrHit(i);
				}
			}
		}
		if (this.animStates != null) {
			for (i = 0; i < this.animStates.length; i++) {
				if (this.animOffsets[i] == 1 && overlapsPlatform((player.x + player.offsetX) + this.aimX - (this.arcVelX > 0 ? 30 : 10), (this.arcBaseY + this.aimY) - 10, 40, 40, i)) {
					drawMenuItem(i);
				}
			}
		}
	}

	private void updateArc() {
		int baseX = player.x + player.offsetX;
		NpcBase.NpcTileEditor.selectFrame(42 + this.animFrame / 1);
		if (MapController.inView(baseX + this.aimX - NpcBase.NpcTileEditor.originX(),
				this.arcBaseY + this.aimY - NpcBase.NpcTileEditor.originY(), NpcBase.NpcTileEditor.width(),
				NpcBase.NpcTileEditor.height())) {
			if (this.arcVelX > 0) {
				NpcBase.NpcTileEditor.drawAt(MapController.worldToScreenX(baseX + this.aimX) - NpcBase.NpcTileEditor.originX(), MapController.worldToScreenY(this.arcBaseY + this.aimY) - NpcBase.NpcTileEditor.originY(), 0);//Frameの描画位置を整えている
			} else {
				NpcBase.NpcTileEditor.drawAt(MapController.worldToScreenX(baseX + this.aimX) - (NpcBase.NpcTileEditor.width() - NpcBase.NpcTileEditor.originX()), MapController.worldToScreenY(this.arcBaseY + this.aimY) - NpcBase.NpcTileEditor.originY(), 2);
			}
			checkArcHits();//当たり判定の処理
			if (this.arcBounces >= 1 && Math.abs((baseX + this.aimX) - (player.x + player.offsetX)) <= 10 && Math.abs((this.arcBaseY + this.aimY) - (player.y + player.offsetY)) <= 20) {//バウンドした後に戻るときの当たり判定
				player.setFlag(3, false);
				return;
			}
		}
		this.animFrame++;
		if (this.animFrame / 1 > 3) {//アニメーションの周期
			this.animFrame = 0;
		}
		if (this.cameraXTarget % 1 == 0) {
			this.aimX += this.arcVelX;
			int prevDir = this.arcVelX >= 0 ? 1 : -1;
			int sideX = this.aimX >= 0 ? 1 : 0;
			if (this.aimX >= this.arcLimit) {
				this.arcVelX -= 2;
			}
			if (this.aimX <= (-this.arcLimit)) {
				this.arcVelX += 2;
			}
			this.arcBaseY += this.arcVelY;
			if ((this.arcVelX >= 0 ? 1 : -1) != prevDir) {
				this.arcBounces++;
				this.arcAirTicks = 0;
				if (Math.abs((player.y + player.offsetY) - this.arcBaseY) > 30) {
					if (player.y + player.offsetY > this.arcBaseY) {
						this.arcVelY = 2;
					} else {
						this.arcVelY = -2;
					}
				} else {
					this.arcBaseY = player.y + player.offsetY;
					this.arcVelY = 0;
				}
			}
			if ((this.aimX >= 0 ? 1 : 0) != sideX) {
				this.arcAirTicks = 0;
			}
			if (this.arcVelX > 14) {
				this.arcVelX = 14;
			}
			if (this.arcVelX < (-14)) {
				this.arcVelX = -14;
			}
			this.arcAirTicks++;
		}
		if (this.arcBounces >= 6) {//バウンドの回数
			player.setFlag(3, false);
			return;
		}
	}

	public final void updatePhases() {
		if (player.getFlag(0)) {
			drawOrbit(player.x + player.offsetX, player.y + player.offsetY, 50, 6, 0);
			updateRoundTimer();
		}
		if (player.getFlag(4)) {
			updateOrbit();
		}
		if (player.getFlag(2)) {
			updateAimed();
		}
		if (player.getFlag(3)) {
			updateArc();
		}
	}

	private void drawBlackoutIntro(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, this.blackoutHeight);
		graphics.fillRect(0, 160 - this.blackoutHeight, 128, this.blackoutHeight);
		this.blackoutHeight += 10;//黒い奴がせりあがってくる速さ
		if (this.blackoutHeight > 41) {
			this.blackoutHeight = 41;
		}
		if (this.blackoutHeight == 41) {
			graphics.setColor(16777215);
			if ((this.introStep2 / 2 == 0) && (this.introStep2 % 2 == 0)) {
				setText("邪神像", 1);
			}
			if (this.introStep2 / 2 < 20) {
				drawTypewriter(64, 5, 17);
			}
			if (this.introStep2 / 2 == 20 && this.introStep2 % 2 == 0) {
				setText("不能让马尔斯得到！", 1);
			}
			if (this.introStep2 / 2 >= 20) {
				graphics.setColor(16777215);
				graphics.drawString("邪神像", 64, 5, 17);
				drawTypewriter(64, 23, 17);
			}
			this.introStep2++;
			if (this.introStep2 / 2 >= 40) {//テキストのスクロールの終端
				setScreen(2);
				return;
			}
			return;
		}
	}

	// 下位16ビットにグループ番号、上位16ビットにグループ内の番号を詰めて返す
	private static int encodeCell(int index) {
		switch (index + 1) {
			case 1:
				return 0;
			case 9:
				return 3;
			case 2:
			case 3:
			case 4:
				return 1 + (((index + 1) - 2) << 16);
			case 5:
			case 6:
			case 7:
			case 8:
				return 2 + (((index + 1) - 5) << 16);
			case 10:
			case 11:
			case 12:
				return 4 + (((index + 1) - 10) << 16);
			case 13:
			case 14:
			case 15:
			case 16:
				return 5 + (((index + 1) - 13) << 16);
			default:
				return 0;
		}
	}

	public final void loadLevel(int level) {
		if (level >= 1 && level <= 16) {
			int code = encodeCell(level - 1);
			moveCursor(code & 65535, (code >> 16) & 65535);
			resetForPhase(2);
			selectOption(0);
		} else {
			switch (level) {
				case 17:
					setScreen(7);
					break;
			}
		}
		this.screenId = 10;
	}

	private void drawCursor() {
		if (MainScreen.step2) {
			drawFrame(1229, 216, 2, 0);
			return;
		}
		int cell = getOffset(cameraOffsetY, cameraY);
		drawFrame((this.cursorTableW[cell * 2] * 16) / 24, (this.cursorTableW[(cell * 2) + 1] * 16) / 24, this.cursorDelay[cell], this.cursorStep[cell]);
	}

	private void drawCredits(Graphics graphics, boolean flag) {
		MainScreen.smallSheet.setFrame(29);
		graphics.drawImage(MainScreen.smallSheet.image, 2, 158 - this.iconOffset, 36);
		if (flag) {
			this.iconOffset += this.iconDir;
			if (this.iconOffset > 3 || this.iconOffset < 0) {
				this.iconDir = -this.iconDir;
			}
		}
	}

	private static void initClock() {
		clockBank = 0L;
		clockPaused = true;
		clockMark = currentTimeMillis();
	}

	private static void accumulateClock() {
		if (!clockPaused) {
			GameCanvas.clockBank += currentTimeMillis() - clockMark;
			clockMark = currentTimeMillis();
		}
	}

	public static void initGame() {
		GameCanvas.clockBank += currentTimeMillis() - clockMark;
		clockPaused = true;
	}

	public static void resumeClock() {
		clockPaused = false;
		clockMark = currentTimeMillis();
	}

	public static void startRoundTimer() {
		clockRunning = false;
		frameTime = 0L;
		frameMillis = currentTimeMillis();
		player.setFlag(0, true);
	}

	public static void loadSave() {
		clockRunning = true;
		frameTime += currentTimeMillis() - frameMillis;
	}

	public static void resumeRoundTimer() {
		frameMillis = currentTimeMillis();
		clockRunning = false;
	}

	private static void updateRoundTimer() {
		if (!clockRunning) {
			frameTime += currentTimeMillis() - frameMillis;
			frameMillis = currentTimeMillis();
			if (frameTime / 1000 >= 12) {
				player.setFlag(0, false);
			}
		}
	}

	public final void setStage(int stageIndex) {
		MainScreen.step2 = false;
		cameraOffsetX = 0;
		switch (stageIndex) {
			case 0:
				moveCursor(cameraOffsetY, 0);
				return;
			case 1:
				cameraOffsetX = 0;
				MainScreen.step2 = true;
				moveCursor(4, 2);
				return;
			case 2:
				moveCursor(cameraOffsetY, 0);
				return;
			case 3:
				moveCursor(cameraOffsetY, cameraY);
				return;
			default:
				return;
		}
	}

	public final void resetForPhase(int phase) {
		if (player != null) {
			player.setFlag(3, false);
			player.setFlag(0, false);
			player.setFlag(2, false);
			player.setFlag(4, false);
			player.setFlag(1, false);
		}
		this.busy = false;
		cameraOffsetX = 0;
		MapController.phase2Done = false;
		MapController.phase3Done = false;
		MapController.phase1Done = false;
		this.endTicks = 0;
		switch (phase) {
			case 0:
				this.comboCount = 3;
				this.hitPoints = 10;
				this.bonusCounter = 0;
				this.direction2 = -1;
				if (MainScreen.step2) {
					this.comboCount = 1;
				}
				this.bonusScore = 0;
				initClock();
				return;
			case 1:
				this.hitPoints = 10;
				this.bonusCounter /= 2;
				this.direction2 = -1;
				return;
			case 2:
				if (player != null) {
					player.setFlag(3, false);
					player.setFlag(0, false);
					player.setFlag(2, false);
					player.setFlag(4, false);
					player.setFlag(1, false);
				}
				cameraOffsetX = 0;
				MapController.phase2Done = false;
				MapController.phase3Done = false;
				MapController.phase1Done = false;
				if (cameraY == 0) {
					this.hitPoints = 10;
					this.bonusCounter = 0;
					this.direction2 = -1;
					return;
				}
				return;
			default:
				return;
		}
	}

	private void reduceTimer(int amount) {//体力系
		this.hitPoints -= amount;
		if (this.hitPoints <= 0) {
			loseLife();
		}
	}

	private void loseLife() {
		this.comboCount--;
		if (this.comboCount <= 0) {
			if (!MainScreen.step2) {
				moveCursor(cameraOffsetY, 0);
			}
			setScreen(8);
			return;
		}
		setStage(3);
		resetForPhase(1);
		selectOption(1);
	}

	public final boolean isActive() {
		switch (player.state) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 13:
				return true;
			case 5:
				return !dead;
			default:
				return false;
		}
	}

	public final void clearEnemies() {
		int i;
		if (this.enemies == null) {
			this.enemies = new NpcBase[10];
			this.enemyOrigX = new int[10];
			this.enemyTimer = new int[10];
			this.enemyState = new int[10];
			this.enemyHits = new int[10];
			this.enemyScore = new int[10];
			this.enemyMoved = new int[10];
			this.enemyAlert = new int[10];
			this.enemyLaunch = new int[10];
			this.enemyFlags = new int[10];
		}
		for (i = 0; i < this.enemies.length; i++) {
			this.enemies[i] = null;
			this.enemyOrigX[i] = -1;
			this.enemyTimer[i] = 0;
			this.enemyState[i] = 0;
			this.enemyHits[i] = 0;
			this.enemyScore[i] = 0;
			this.enemyMoved[i] = 0;
			this.enemyAlert[i] = 0;
			this.enemyLaunch[i] = 0;
			this.enemyFlags[i] = 0;
		}
		if (this.animOffsets == null) {
			allocateSlotArrays();
		}
		for (i = 0; i < this.animStates.length; i++) {
			this.effectTypes[i] = 0;
			this.effectX[i] = 0;
			this.animTicks[i] = 0;
			this.animFrames[i] = 0;
			this.animStates[i] = 0;
			this.animOffsets[i] = 0;
			this.animSpeeds[i] = 0;
		}
	}

	private void allocateSlotArrays() {
		this.effectTypes = new int[10];
		this.effectX = new int[10];
		this.animTicks = new int[10];
		this.animFrames = new int[10];
		this.animStates = new int[10];
		this.animOffsets = new int[10];
		this.animSpeeds = new int[10];
	}

	public final void loadSpawnPoints() {
		int[] packed = MapController.currentMap.spawnTable.packedFlags();
		int count = 0;
		for (int i = 0; i < packed.length; i++) {
			if (((packed[i] >> 15) & 1) != 1 && MapController.currentMap.spawnTable.enabled[i] && MapController.currentMap.spawnTable.kinds()[i] == 3) {
				count++;
			}
		}
		allocateSlotArrays();
		this.frameX = new int[count];
		this.frameY = new int[count];
		this.frameWidths = new int[count];
		this.frameVisible = new boolean[count];
		this.spawnUsed = new boolean[count];
		this.frameHeights = new int[count];
		this.frameAlphas = new int[count];
		int index = 0;
		for (int j = 0; j < packed.length; j++) {
			if (((packed[j] >> 15) & 1) != 1 && MapController.currentMap.spawnTable.enabled[j] && MapController.currentMap.spawnTable.kinds()[j] == 3) {
				this.frameX[index] = MapController.currentMap.spawnTable.ids[j];
				this.frameHeights[index] = MapController.currentMap.spawnTable.flags[j];
				this.frameY[index] = MapController.currentMap.spawnTable.xs()[j];
				this.frameWidths[index] = MapController.currentMap.spawnTable.ys()[j];
				this.frameVisible[index] = false;
				this.spawnUsed[index] = false;
				this.frameAlphas[index] = 0;
				index++;
			}
		}
	}

	private void setEnemySize(int index) {
		switch (this.enemies[index].kind) {
			case 2:
				this.enemies[index].setPosition(30, 52);
				return;
			case 3:
				this.enemies[index].setPosition(27, 50);
				return;
			case 4:
				this.enemies[index].setPosition(25, 50);
				return;
			case 5:
				this.enemies[index].setPosition(50, 50);//当たり判定の大きさ
				return;
			case 6:
				this.enemies[index].setPosition(36, 46);
				return;
			case 7:
				this.enemies[index].setPosition(36, 46);
				return;
			case 8:
				this.enemies[index].setPosition(36, 46);
				return;
			case 9:
				this.enemies[index].setPosition(28, 44);
				return;
			case 10:
				this.enemies[index].setPosition(40, 45);
				return;
			case 11:
				this.enemies[index].setPosition(26, 42);
				return;
			case 12:
				this.enemies[index].setPosition(45, 45);
				return;
			case 13:
				this.enemies[index].setPosition(40, 70);
				return;
			case 14:
				this.enemies[index].setPosition(62, 46);
				return;
			default:
				return;

		}
	}

	private void spawnEnemies(int kind) {
		int j;
		int count;
		if (this.enemies == null) {
			loadSpawnPoints();
		}
		if (kind == 10) {
			count = 0;
			for (j = 0; j < this.enemies.length; j++) {
				if (this.enemies[j] != null) {
					count++;
				}
			}
			if (count + cameraOffsetX >= 10) {
				return;
			}
			if (count < 3) {
				int lane;
				if ((lane = MathUtil.randomInRange(0, 3)) <= 1) {
					spawnNpc(8, this.menuWidths[lane], this.menuHeights[lane], lane == 0 ? 0 : 1);
					return;
				} else {
					spawnNpc(MathUtil.randomInRange(0, 1) == 0 ? 7 : 6, this.menuWidths[lane], this.menuHeights[lane], lane == 2 ? 0 : 1);
					return;
				}
			}
			return;
		}
		count = 0;
		for (j = 0; j < this.enemies.length; j++) {
			if (this.enemies[j] != null) {
				count++;
			}
		}
		if (count < 4) {
			int lane;
			if ((lane = MathUtil.randomInRange(0, 3)) <= 1) {
				spawnNpc(pickEnemyKind(lane), this.menuWidths[lane], this.menuHeights[lane], lane == 0 ? 0 : 1);
			} else {
				spawnNpc(pickEnemyKind(lane), this.menuWidths[lane], this.menuHeights[lane], lane == 2 ? 0 : 1);
			}
		}
	}

	private int pickEnemyKind(int group) {
		if (group <= 1) {
			return this.easyKinds[MathUtil.randomInRange(0, this.easyKinds.length - 1)];
		}
		return this.hardKinds[MathUtil.randomInRange(0, this.hardKinds.length - 1)];
	}

	private void checkEnemyTriggers() {
		int i;
		if (MainScreen.step2) {
			spawnEnemies(100);
			return;
		}
		if (MapController.phase1Done) {
			spawnEnemies(10);
			return;
		}
		if (!this.stage.scrolled) {
			return;
		}
		if (this.frameX == null) {
			return;
		}
		if (MapController.phase2Done) {
			return;
		}
		if (MapController.phase3Done) {
			return;
		}
		for (i = 0; i < this.frameX.length; i++) {
			if ((this.frameHeights[i] & 1) == 1) {
				if (player.x > (this.frameY[i] - 128) - 10 && player.x < (this.frameY[i] - 128) + 10) {
					if (!this.frameVisible[i] && !this.spawnUsed[i]) {
						spawnFromTable(i, 1);
						this.spawnUsed[i] = true;
					}
				} else {
					this.frameVisible[i] = false;
				}
			}
			if ((this.frameHeights[i] & 2) == 2) {
				if (player.x > (this.frameY[i] + 128) - 10 && player.x < (this.frameY[i] + 128) + 10) {
					if (!this.frameVisible[i] && !this.spawnUsed[i]) {
						spawnFromTable(i, 0);
						this.spawnUsed[i] = true;
					}
				} else {
					this.frameVisible[i] = false;
				}
			}
		}
	}

	public final void spawnEnemyAt(int kind, int state, int x, int y) {
		if (this.enemies == null) {
			this.enemies = new NpcBase[10];
			this.enemyOrigX = new int[10];
			this.enemyTimer = new int[10];
			this.enemyState = new int[10];
			this.enemyHits = new int[10];
			this.enemyScore = new int[10];
			this.enemyMoved = new int[10];
			this.enemyAlert = new int[10];
			this.enemyLaunch = new int[10];
			this.enemyFlags = new int[10];
		}
		this.enemies[0] = NpcFactory.create(kind);
		this.enemies[0].x = x;
		this.enemies[0].y = y;
		this.enemyTimer[0] = 0;
		this.enemyState[0] = 1;
		this.enemyHits[0] = 0;
		setEnemySize(0);
		this.enemies[0].onStateChange(1, state);
		this.enemies[0].timeout = 10;
	}
}
