package st;

import com.dralatec.bin.BinData;
import com.dralatec.functions.TileDrawer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import app.npc.NpcBase;
import app.npc.imp.AnimatedSprite;

/**
 * 游戏主画布：绘制 HUD、关卡开场画面、对白场景，并处理玩家的按键与移动。
 */
public final class GameCanvas extends Canvas implements Runnable {
    /** 当前画面 ID */
    public int screenId;
    MainScreen app;
    /** 地图控制器 */
    MapController stage;
    /** 玩家角色 */
    public static NpcBase player;
    /** 对白场景中的 NPC */
    NpcBase[] npcs;
    /** 纵向速度（负值向上） */
    public static int velocityY;
    /** 横向速度 */
    public static int velocityX;
    /** 起跳力度 */
    public static int jumpPower;
    private int prevPosition;
    public int camX;
    public int camY;
    /** 进入关卡的方式：1 为先播放开场画面，0 为直接进入 */
    private int dialogIndex;
    public static int countdown;
    /** 正在闪烁的 HUD 项（-1 表示无） */
    private int hudHighlight;
    /** HUD 闪烁计数 */
    private int hudBlinkTimer;
    /** 分数滚动动画中当前显示的值 */
    private int displayedScore;
    /** 提示图闪烁计数 */
    private int hintTimer;
    /** 开场画面阶段：0 为色带展开，1 为进度条 */
    private int mapTime;
    /** 开场画面色带的偏移 */
    private int bandOffset;
    /** 进度条动画帧（0/1） */
    private int gameType;
    public static int currentLevel;
    public static int currentPos;
    /** 开场进度（0-100） */
    private int sceneAnimStep;
    /** 各关卡的限时（秒） */
    private int[] timeLimits;
    private static int[] offsets;
    public static boolean walkEnabled;
    /** 连续撞墙的次数 */
    public static int bumpCount;
    public static boolean bumpEnabled;
    public static boolean ladderJump;
    /** 对白场景图片 */
    private static BinData img;
    /** 对白帧计数 */
    private int dialogFrameTimer;
    /** 滚动背景的 X 偏移 */
    private int mapScrollX;
    private static int fadeAlpha;
    /** 对白文字，每页两行 */
    private String[] titleLines;
    /** 每页对应的场景编号 */
    private int[] sceneIds;
    /** 逐字显示时已显示的字符数 */
    private static int revealedChars;
    /** 逐字显示的文字 */
    private static String introTxt;
    /** 每帧新增显示的字符数 */
    private static int revealSpeed;
    private int lineState;
    public static boolean advanceRequested;
    public static boolean failed;
    /** 提示图是否已显示过 */
    public boolean hintShown;
    public int[] levelStatus;
    public int[] epilogueScript;
    public int aimPressure;
    public int aimDist;
    public int effectPhaseTimer;
    public int physicsStepCount;
    private int lives;
    private int health;
    private int power;
    private int score;
    private int timeLimit;
    private int chapterIndex;
    /** 已用时间（毫秒） */
    private static long totalPlayTime;
    public static long lastInputMs;
    public int[] mapStartX;
    public int[] mapStartY;
    public NpcBase[] objs;

    /**
     * 绘制关卡序号（单个数字）。
     */
    private void drawHud(int number, int x, int y, int offset) {
        if (screenId != 2 || MainScreen.screenId != 6) {
            MainScreen.coverSheet.select(3);
            TileDrawer.drawTile(MainScreen.coverSheet.image, x - 27 + 7 - offset, y - 1, 0, 16, 32, 16, 24);
        }
        TileDrawer.drawTile(MainScreen.smallSheet.select(19), x - 9, y + 1, 9 * number, 0, 9, 11, 24);
    }

    /**
     * 绘制血条，数值限制在 0-10。
     */
    private void drawHealthBar(int value, int x, int y) {
        if (value < 0) {
            value = 0;
        }
        if (value > 10) {
            value = 10;
        }
        MainScreen.smallSheet.select(23);
        com.dralatec.pub.GameCanvas.drawImageClipped(MainScreen.smallSheet.image, x, y, 0, 0, 42 * value / 10, 9);
    }

    /**
     * 绘制能量条，数值限制在 0-100。
     */
    private void drawTimeBar(int value, int x, int y) {
        if (value < 0) {
            value = 0;
        }
        if (value > 100) {
            value = 100;
        }
        MainScreen.smallSheet.select(34);
        com.dralatec.pub.GameCanvas.drawImageClipped(MainScreen.smallSheet.image, x, y, 0, 0, value * 33 / 100, 9);
    }

    /**
     * 设置要闪烁的 HUD 项并重置闪烁计数。
     */
    private void setPhase(int phase) {
        this.hudHighlight = phase;
        hudBlinkTimer = 0;
    }

    /**
     * 从给定值开始播放分数滚动动画。
     */
    private void startTargetPhase(int value) {
        this.displayedScore = value;
        setPhase(2);
    }

    /**
     * 绘制 HUD：章节图标、生命、时间、分数、关卡号、血条与能量条。
     */
    private void paintOverlay(Graphics graphics) {
        MainScreen.smallSheet.select(33);
        graphics.drawImage(MainScreen.smallSheet.image, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (chapterIndex >= 0 && (hudHighlight != 5 || hudBlinkTimer % 2 != 0)) {
            MainScreen.smallSheet.select(7 + chapterIndex);
            graphics.drawImage(MainScreen.smallSheet.image, 10, 9, Graphics.VCENTER | Graphics.HCENTER);
        }
        if (chapterIndex != 4 && hintTimer > 0) {
            hintTimer = 0;
            hintShown = true;
        }
        if (!hintShown && chapterIndex == 4) {
            if (chapterIndex == 4 && !hintShown) {
                MainScreen.smallSheet.select(38);
                TileDrawer.drawTile(MainScreen.smallSheet.image, 44, 31, 0, hintTimer % 2 * 15, 92, 15, 17);
                if (hintTimer > 40) {
                    hintTimer = 0;
                    hintShown = true;
                }
                hintTimer++;
            }
        }
        if (hudHighlight != 0 || hudBlinkTimer % 2 != 0) {
            drawLives(lives - 1, 0, 20);
        }
        if (hudHighlight != 1 || hudBlinkTimer % 2 != 0) {
            if (!MainScreen.challengeMode) {
                if (timeLimit - (int) totalPlayTime / 1000 < 0) {
                    drawGemScore(0, !MapController.countdownMode && !MainScreen.challengeMode ? 41 : 22, 17);
                } else {
                    drawGemScore(timeLimit - (int) totalPlayTime / 1000, !MapController.countdownMode && !MainScreen.challengeMode ? 41 : 22, 17);
                }
            } else {
                drawGemScore(0, !MapController.countdownMode && !MainScreen.challengeMode ? 41 : 22, 17);
            }
        }
        if (!MainScreen.challengeMode) {
            if (hudHighlight != 2) {
                drawScoreDigits(score, 85, 2);
            } else {
                if (displayedScore < score) {
                    displayedScore += 100;
                    if (displayedScore >= score) {
                        displayedScore = score;
                        setPhase(-1);
                    }
                }
                drawScoreDigits(displayedScore, 85, 2);
            }
        }
        if (MapController.countdownMode) {
            MainScreen.smallSheet.select(4);
            graphics.drawImage(MainScreen.smallSheet.image, 66, 16, Graphics.TOP | Graphics.LEFT);
            drawCounter(10 - countdown, 100, 18);
        } else if (MainScreen.challengeMode) {
            MainScreen.smallSheet.select(3);
            graphics.drawImage(MainScreen.smallSheet.image, 66, 16, Graphics.TOP | Graphics.LEFT);
            drawCounter(countdown, 100, 18);
        } else if (currentLevel != 0 && currentLevel != 3) {
            drawSignedNumber(currentLevel + 1, currentPos + 1, 126, 15, 0);
        } else {
            drawHud(currentLevel + 1, 126, 15, 0);
        }
        if (hudHighlight != 3 || hudBlinkTimer % 2 != 0) {
            drawHealthBar(health, 21, 2);
        }
        if (hudHighlight != 4 || hudBlinkTimer % 2 != 0) {
            drawTimeBar(power, 22, 11);
        }
        if (hudHighlight >= 0 && hudHighlight != 2) {
            hudBlinkTimer++;
            if (hudBlinkTimer > 10) {
                setPhase(-1);
            }
        }
        if (MapController.showTargetBar) {
            int value = 0;
            if (objs[0] != null) {
                value = objs[0].timeout;
            }
            MainScreen.smallSheet.select(1);
            graphics.drawImage(MainScreen.smallSheet.image, 48, 160, Graphics.BOTTOM | Graphics.RIGHT);
            MainScreen.smallSheet.select(2);
            graphics.drawImage(MainScreen.smallSheet.image, 128, 160, Graphics.BOTTOM | Graphics.RIGHT);
            graphics.setColor(0);
            graphics.fillRect(126 - (10 - value) * 80 / 10, 151, (10 - value) * 80 / 10, 7);
        }
        if (MapController.showRivalBar) {
            int value = 0;
            if (objs[0] != null) {
                value = objs[0].timeout;
            }
            MainScreen.smallSheet.select(0);
            graphics.drawImage(MainScreen.smallSheet.image, 48, 160, Graphics.BOTTOM | Graphics.RIGHT);
            MainScreen.smallSheet.select(2);
            graphics.drawImage(MainScreen.smallSheet.image, 128, 160, Graphics.BOTTOM | Graphics.RIGHT);
            graphics.setColor(0);
            graphics.fillRect(126 - (10 - value) * 80 / 10, 151, (10 - value) * 80 / 10, 7);
        }
    }

    /**
     * 绘制关卡开场画面：色带展开后显示进度条，同时分步准备关卡，进度满 100 时进入关卡。
     */
    private void paintStage(Graphics graphics) {
        if (mapTime == 1) {
            if (sceneAnimStep <= 50) {
                sceneAnimStep += 2;
                if (sceneAnimStep > 50) {
                    sceneAnimStep = 50;
                }
                if (sceneAnimStep == 50) {
                    selectOption2(0);
                    sceneAnimStep = 51;
                }
            } else {
                if (sceneAnimStep == 60) {
                    drawCursor();
                    stage.runStage(currentLevel, currentPos, 1);
                }
                if (sceneAnimStep == 70) {
                    stage.runStage(currentLevel, currentPos, 2);
                }
                if (sceneAnimStep == 80) {
                    stage.runStage(currentLevel, currentPos, 3);
                }
                if (sceneAnimStep == 90) {
                    stage.runStage(currentLevel, currentPos, 4);
                }
                if (sceneAnimStep == 95) {
                    stage.runStage(currentLevel, currentPos, 5);
                }
                sceneAnimStep++;
            }
        }
        com.dralatec.pub.GameCanvas.fillBackground(0);
        if (!MainScreen.challengeMode) {
            if (currentLevel != 0 && currentLevel != 3) {
                drawSignedNumber(currentLevel + 1, currentPos + 1, 94, bandOffset - 9 - 20, 0);
            } else {
                drawHud(currentLevel + 1, 94, bandOffset - 9 - 20, 0);
            }
        }
        MainScreen.smallSheet.select(26);
        TileDrawer.drawBand(MainScreen.smallSheet.image, 0, bandOffset - 9, 128);
        TileDrawer.drawBand(MainScreen.smallSheet.image, 0, 160 - bandOffset, 128);
        drawLives(lives - 1, 64, 160 - bandOffset + 20);
        MainScreen.smallSheet.select(25);
        graphics.drawImage(MainScreen.smallSheet.image, 59, 160 - bandOffset + 20 - 4, Graphics.TOP | Graphics.RIGHT);
        if (mapTime == 0) {
            bandOffset += 20;
            if (bandOffset > 75) {
                mapTime = 1;
                bandOffset = 75;
                return;
            }
        } else if (mapTime == 1) {
            MainScreen.smallSheet.select(27 + gameType % 2);
            int width = 128 * sceneAnimStep / 100;
            TileDrawer.drawBand(MainScreen.smallSheet.image, 0, 75, width);
            gameType++;
            gameType %= 2;
            if (sceneAnimStep >= 100) {
                finishLevel();
            }
        }
    }

    /**
     * 开场结束后进入关卡；关卡第一段重新计时，其余继续计时。
     */
    private void finishLevel() {
        setScreen(2);
        if (currentPos == 0) {
            timeLimit = timeLimits[currentLevel];
            initClock();
            return;
        }
        resumeClock();
    }

    /**
     * 创建（如尚未创建）并放置玩家角色。
     */
    private void drawFrame(int x, int y, int state, int facing) {
        if (player == null) {
            player = new AnimatedSprite(this);
        }
        player.setPosition(36, 46);
        player.onStateChange(state, facing);
        player.x = x;
        player.y = y;
    }

    public final void selectOption(int mode) {
        this.dialogIndex = mode;
        setScreen(11);
    }

    /**
     * 开始新一轮：没有生命时进入结束画面，否则保存进度并按进入方式切换画面。
     */
    private void resetRound() {
        if (lives <= 0) {
            setScreen(8);
            return;
        }
        clearResources();
        MapController.showTargetBar = false;
        MapController.showRivalBar = false;
        MapController.countdownMode = false;
        if (!MainScreen.challengeMode) {
            MainScreen.unlockedStage = currentLevel + 1;
            if (!MainScreen.stageCleared[currentLevel]) {
                MainScreen.stageCleared[currentLevel] = true;
            }
            app.saveProgress();
        }
        if (dialogIndex == 1) {
            if (stage == null) {
                stage = new MapController(this);
            }
            setScreen(1);
            sceneAnimStep = 0;
        }
        if (dialogIndex == 0) {
            if (currentLevel == 0) {
                setScreen(4);
            } else if (currentLevel == 3 && currentPos == 0) {
                setScreen(5);
            } else {
                selectOption(1);
            }
        }
        prevPosition = 20;
        failed = false;
    }

    public final void selectOption2(int step) {
        switch (step) {
            case 0:
                stage.runStage(currentLevel, currentPos, 0);
                return;
            case 1:
                stage.runStage(currentLevel, currentPos, 1);
                break;
            default:
                break;
        }
    }

    public static int getOffset(int index, int delta) {
        return offsets[index] + delta - 51;
    }

    public final void moveCursor(int level, int pos) {
        GameCanvas.currentLevel = level;
        GameCanvas.currentPos = pos;
    }

    public final void resetAnim() {
        sceneAnimStep = 51;
    }

    /**
     * 站立或行走时按下 5 键切换到状态 7。
     */
    private void handleSelectKey(int key) {
        switch (player.state) {
            case 1:
            case 2:
                switch (key) {
                    case 53:
                    case 103:
                        player.onStateChange(7, player.facing);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    private void setJumpPower(int power) {
        GameCanvas.jumpPower = power;
    }

    /**
     * 处理跳跃相关的按键（1/3 键向左右跳，5 键在状态 5 下的动作）。
     */
    private void clampIndex(int key) {
        switch (player.state) {
            case 5:
                switch (key) {
                    case 53:
                    case 103:
                        if (!player.getFlag(1)) {
                            player.onStateChange(8, player.facing);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 6:
            case 12:
                switch (key) {
                    case 49:
                    case 114:
                        if (player.facing == 0) {
                            velocityX = -6;
                            velocityY = -16;
                            player.onStateChange(5, 1);
                            break;
                        }
                        if (player.state == 6 && player.facing == 1) {
                            player.x += 16;
                            player.onStateChange(18, 1);
                        }
                        break;
                    case 51:
                    case 121:
                        if (player.facing == 1) {
                            velocityY = -16;
                            velocityX = 6;
                            player.onStateChange(5, 0);
                            break;
                        }
                        if (player.state == 6 && player.facing == 0) {
                            player.x -= 16;
                            player.onStateChange(18, 0);
                        }
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * 按键分类：0 为方向/软键，1 为数字动作键，2 为 8 键，-1 为其他。
     */
    private static int keyToCategory(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
            case -4:
            case -3:
            case -2:
            case -1:
                return 0;
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 102:
            case 103:
            case 104:
            case 114:
            case 116:
            case 121:
                return 1;
            case 56:
            case 98:
                return 2;
            default:
                return -1;
        }
    }

    /**
     * 处理移动按键；无法识别的按键改用当前按住的左右键。
     */
    private void handleKey3(int key) {
        if (com.dralatec.pub.GameCanvas.currentKey == 268435455 && !MainScreen.anyKeyHeld() && player.state == 1) {
            player.onStateChange(2, player.facing);
        }
        int category;
        if ((category = keyToCategory(key)) == -1) {
            if (!app.isKeyPressed(52) && !app.isKeyPressed(102)) {
                if (app.isKeyPressed(54) || app.isKeyPressed(104)) {
                    key = 54;
                }
            } else {
                key = 52;
            }
        } else if (category == 0) {
            if (player.state == 1) {
                com.dralatec.pub.GameCanvas.currentKey = 268435455;
            }
        } else if (category == 2 && player.state == 1) {
            player.onStateChange(2, player.facing);
            com.dralatec.pub.GameCanvas.currentKey = 268435455;
            com.dralatec.pub.GameCanvas.pressedBits = 0;
        }
        switch (key) {
            case 50:
            case 116:
                switch (player.state) {
                    case 1:
                    case 2:
                        tryMoveTo(2);
                        break;
                    default:
                        break;
                }
                return;
            case 52:
            case 102:
                switch (player.state) {
                    case 1:
                    case 2:
                        tryMoveTo(1);
                        break;
                    default:
                        break;
                }
                return;
            case 54:
            case 104:
                switch (player.state) {
                    case 1:
                    case 2:
                        tryMoveTo(0);
                        return;
                    default:
                        return;
                }
            case 56:
            case 98:
                switch (player.state) {
                    case 1:
                    case 2:
                        tryMoveTo(3);
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * 朝指定方向移动玩家；受阻时累计撞墙次数，次数过多则把玩家弹开。
     */
    private void tryMoveTo(int direction) {
        if (!stage.isClimbing(direction)) {
            return;
        }
        walkEnabled = true;
        bumpEnabled = true;
        if (!stage.tryMovePlayer(direction, player.x, player.y)) {
            if (player.state == 2 && player.facing != direction) {
                player.onStateChange(2, direction);
            }
            if (player.state == 1) {
                player.onStateChange(2, player.facing);
            }
            if (bumpEnabled) {
                if (stage.checkLadderAhead() == 1) {
                    bumpCount++;
                    if (bumpCount > 3) {
                        ladderJump = true;
                        velocityX = player.facing == 1 ? -5 : 5;
                        setJumpPower(8);
                        velocityY = -jumpPower;
                        player.onStateChange(3, player.facing);
                        return;
                    }
                } else {
                    bumpCount++;
                    if (bumpCount > 5) {
                        velocityX = player.facing == 1 ? -10 : 10;
                        setJumpPower(18);
                        velocityY = -16;
                        player.onStateChange(3, player.facing);
                    }
                }
            }
            return;
        }
        bumpCount = 0;
        if (walkEnabled) {
            switch (direction) {
                case 0:
                case 1:
                    if (player.matchesState(1, direction)) {
                        player.onTick();
                        return;
                    }
                    player.onStateChange(1, direction);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 更新玩家所在的地图格子并触发该处的事件。
     */
    private void updateTarget() {
        int cell;
        if ((cell = MapController.currentMap.cellAt(player.x, player.y)) == -1) {
            return;
        }
        if (player.phase != cell) {
            player.phase = cell;
        }
        stage.triggerSpecial();
    }

    /**
     * 绘制横向循环滚动的背景，并按速度推进滚动偏移。
     */
    private void drawScroll(Graphics graphics, int speed, int y) {
        img.select(11);
        int x = this.mapScrollX;
        while (x + 128 < 128) {
            x += 128;
            graphics.drawImage(img.image, x, y + 59, Graphics.BOTTOM | Graphics.LEFT);
        }
        int x2 = this.mapScrollX;
        while (x2 > 0) {
            x2 -= 128;
            graphics.drawImage(img.image, x2, y + 59, Graphics.BOTTOM | Graphics.LEFT);
        }
        graphics.drawImage(img.image, this.mapScrollX, y + 59, Graphics.BOTTOM | Graphics.LEFT);
        this.mapScrollX += speed;
    }

    /**
     * 用背景色填充对白场景区域。
     */
    private static void drawBackdrop(Graphics graphics, int y) {
        graphics.setColor(815);
        graphics.fillRect(0, y, 128, 59);
    }

    /**
     * 按场景编号（0-11）绘制对白场景画面。
     */
    private void drawScene(Graphics graphics, int y, int scene) {
        switch (scene) {
            case 0:
                graphics.setColor(2061);
                graphics.fillRect(0, y, 128, 59);
                graphics.drawImage(img.select(17), 64, y, Graphics.TOP | Graphics.LEFT);
                return;
            case 1:
                drawBackdrop(graphics, y);
                img.select(1);
                graphics.drawImage(img.image, 64, y + 59, Graphics.BOTTOM | Graphics.HCENTER);
                if (dialogFrameTimer >= 44 && screenId == 4) {
                    fadeOut(0, y, 128, 159);
                    return;
                }
                break;
            case 2:
                img.select(2);
                graphics.drawImage(img.image, 64, y, Graphics.TOP | Graphics.HCENTER);
                return;
            case 3:
                drawBackdrop(graphics, y);
                img.select(3);
                graphics.drawImage(img.image, 64, y + 59, Graphics.BOTTOM | Graphics.HCENTER);
                return;
            case 4:
                img.select(10);
                graphics.drawImage(img.image, 64, y, Graphics.TOP | Graphics.HCENTER);
                if (dialogFrameTimer == 20 && screenId == 7) {
                    fadeOut(0, y, 128, 159);
                    return;
                }
                break;
            case 5:
                drawBackdrop(graphics, y);
                return;
            case 6:
                drawBackdrop(graphics, y);
                img.select(3);
                graphics.drawImage(img.image, 0, y + 59, Graphics.BOTTOM | Graphics.LEFT);
                img.select(6);
                graphics.drawImage(img.image, 118, y + 59, Graphics.BOTTOM | Graphics.RIGHT);
                return;
            case 7:
                drawBackdrop(graphics, y);
                img.select(3);
                graphics.drawImage(img.image, 0, y + 59, Graphics.BOTTOM | Graphics.LEFT);
                img.select(6);
                graphics.drawImage(img.image, 118, y + 59, Graphics.BOTTOM | Graphics.RIGHT);
                img.select(8);
                graphics.drawImage(img.image, 118 - img.width(6) + 9, y + 59, Graphics.BOTTOM | Graphics.RIGHT);
                return;
            case 8:
                drawBackdrop(graphics, y);
                img.select(3);
                graphics.drawImage(img.image, 0, y + 59, Graphics.BOTTOM | Graphics.LEFT);
                return;
            case 9:
                drawBackdrop(graphics, y);
                img.select(5);
                graphics.drawImage(img.image, 85, y + 59, Graphics.BOTTOM | Graphics.LEFT);
                return;
            case 10:
                drawBackdrop(graphics, y);
                img.select(5);
                graphics.drawImage(img.image, 85, y + 59, Graphics.BOTTOM | Graphics.LEFT);
                img.select(6);
                com.dralatec.pub.GameCanvas.drawImageMirrored(img.image, 0, y + 59, Graphics.BOTTOM | Graphics.LEFT);
                return;
            case 11:
                drawScene(graphics, y, 0);
                drawScroll(graphics, 0, y);
                for (int i = 0; i < 2; i++) {
                    if (i == 0) {
                        npcs[0].onEvent(4);
                    } else {
                        npcs[1].onRender(false);
                    }
                    npcs[i].update();
                }
                if (dialogFrameTimer == 20) {
                    fadeOut(0, y, 128, 159);
                }
                break;
            default:
                break;
        }
    }

    private static void loadAssets() {
        fadeAlpha = 20;
    }

    /**
     * 填充淡出遮罩，并递增淡出强度（上限 255）。
     */
    private static void fadeOut(int x, int y, int width, int height) {
        com.dralatec.pub.GameCanvas.graphics.setClip(0, 0, 128, 160);
        TileDrawer.fillArea(x, y, width, height, 0);
        fadeAlpha += 40;
        if (fadeAlpha > 255) {
            fadeAlpha = 255;
        }
    }

    /**
     * 绘制当前对白页：每页两行，每行占一个步骤并逐字显示，最后绘制该页的场景。
     */
    private void drawLines(Graphics graphics, int startFrame, int firstLine, int y) {
        int page = (dialogFrameTimer - startFrame) / 3 + 0;
        int step = (dialogFrameTimer - startFrame) % 3;
        int line = firstLine;
        // 各分支依次向下贯穿，后面的行和场景也一并绘制
        switch (step) {
            case 2:
                graphics.setColor(16777215);
                if (step == 2) {
                    drawTypewriter(64, y + 59 + 10 + 18, Graphics.TOP | Graphics.HCENTER);
                } else {
                    graphics.drawString(titleLines[line + page * 2 + 1], 64, y + 59 + 10 + 18, Graphics.TOP | Graphics.HCENTER);
                }
                if (titleLines[line + page * 2 + 1].length() == 0) {
                    lineState = 1;
                }
            case 1:
                graphics.setColor(16777215);
                if (step != 1) {
                    graphics.drawString(titleLines[line + page * 2], 64, y + 59 + 10, Graphics.TOP | Graphics.HCENTER);
                } else {
                    drawTypewriter(64, y + 59 + 10, Graphics.TOP | Graphics.HCENTER);
                }
                if (titleLines[line + page * 2].length() == 0) {
                    lineState = 1;
                }
            case 0:
                drawScene(graphics, y, sceneIds[line + page * 2]);
                if (step == 0) {
                    lineState = 5;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 设置逐字显示的文字和每帧显示的字符数。
     */
    private static void setText(String text, int speed) {
        GameCanvas.introTxt = text;
        revealedChars = 0;
        GameCanvas.revealSpeed = speed;
    }

    private static void drawTypewriter(int x, int y, int anchor) {
        revealedChars += revealSpeed;
        if (revealedChars > introTxt.length()) {
            revealedChars = introTxt.length();
        }
        com.dralatec.pub.GameCanvas.graphics.drawSubstring(introTxt, 0, revealedChars, x, y, anchor);
    }
}
