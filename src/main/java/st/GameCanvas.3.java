package st;

import com.dralatec.functions.TileDrawer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import app.npc.NpcBase;

// Main game canvas: draws the current screen, the tutorial hints, the result panels and the digit sprites.
public final class GameCanvas extends Canvas implements Runnable {

    public int screenId;
    MainScreen app;
    MapController stage;

    public static NpcBase player;
    NpcBase[] npcs;

    private int clearDone;

    public static int chapterIndex;

    public static int levelIndex;

    public static int roundIndex;

    private int actionCount;
    private int bonusTicks;
    private int flashDuration;

    public int animFrame3;

    public int camX;

    public int camY;

    public boolean paused;

    private int animFrame2;

    private int animDivisor;

    public boolean ended;

    public static int cameraOffsetX;

    public static int cameraOffsetY;

    public static boolean pending;

    public static boolean failed;

    private int menuDelay;

    private String[] dialogLines;

    public static boolean dead;

    public static boolean busy2;

    public static boolean canContinue;

    public int[] effectTypes2;

    public int[] effectY;

    public int[] facing2;

    public boolean finished;

    public int[] effectTypes;

    private int comboCount;

    private int bonusScore;

    private int direction;

    Image[] images;

    public static long startTime;

    public boolean[] spawnUsed;

    public NpcBase[] enemies;

    private void drawGuide(Graphics graphics) {
        if (cameraOffsetY > 0) {
            return;
        }
        if (this.paused) {
            MainScreen.smallSheet.getFrame(32);
            TileDrawer.drawRegion(MainScreen.smallSheet.image, 55, 55, 0, animFrame2 % 2 * 15, 87, 15, 17);
            animFrame2++;
            if (animFrame2 > 20) {
                animFrame2 = 0;
                this.paused = false;
            }
        }
        if (app.dialogVisible) {
            switch (com.dralatec.pub.BaseCanvas.lastKey) {
                case -6:
                case -5:
                case 53:
                case 103:
                    MainScreen.spareFlag = true;
                    MainScreen.enemyAlertFlag = true;
                    MainScreen.demoFlag = true;
                    MainScreen.soundFlag = true;
                    app.hideDialog();
                    camY = 1;
                    return;
                case 268435455:
                    return;
                default:
                    MainScreen.spareFlag = false;
                    MainScreen.enemyAlertFlag = false;
                    MainScreen.demoFlag = false;
                    MainScreen.soundFlag = false;
                    this.paused = false;
                    app.hideDialog();
                    camY = 11;
                    return;
            }
        }
        if (camY > 10) {
            return;
        }
        if (!app.dialogWaitKey) {
            switch (camY) {
                default:
                    break;
                case -1:
                    app.showTimedMessage("当前版本，主角无敌", -1);
                    if (!MainScreen.menuLocked) {
                        camY = 11;
                    }
                    animFrame2 = 0;
                    break;
                case 1:
                    app.showMessageWithResult("按4、6键行走", -1, 1);
                    player.onStateChange(2, player.facing);
                    ended = true;
                    animFrame2 = 0;
                    com.dralatec.pub.BaseCanvas.currentKey = 268435455;
                    break;
                case 2:
                    app.showMessageWithResult("按1、2、3键跳跃", -1, 2);
                    player.onStateChange(2, player.facing);
                    ended = true;
                    animFrame2 = 0;
                    com.dralatec.pub.BaseCanvas.currentKey = 268435455;
                    break;
                case 0:
                    app.showDialog("是否开启教程？", false);
                    player.onStateChange(2, player.facing);
                    animFrame2 = 0;
                    break;
                case 3:
                    if (player.state != 5) {
                        app.showMessageWithResult("按方向键浏览地图", -1, 3);
                        player.onStateChange(2, player.facing);
                        ended = true;
                        animFrame2 = 0;
                        com.dralatec.pub.BaseCanvas.currentKey = 268435455;
                    }
                    break;
            }
            if (MainScreen.spareFlag && player.state == 6) {
                app.showMessageWithResult("", -1, 4);
                MainScreen.spareFlag = false;
                animFrame2 = 0;
                com.dralatec.pub.BaseCanvas.currentKey = 268435455;
            }
            if (MainScreen.enemyAlertFlag && enemies != null) {
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i] != null && MapController.worldToScreenX(enemies[i].x) >= 10 && stage.getScreenX(enemies[i].x) <= 118) {
                        MainScreen.enemyAlertFlag = false;
                        app.showMessageWithResult("按5键攻击敌人！", -1, 5);
                        ended = true;
                        animFrame2 = 0;
                        com.dralatec.pub.BaseCanvas.currentKey = 268435455;
                        return;
                    }
                }
            }
            if (MainScreen.demoFlag && MapController.scrollX + MapController.viewWidth > 957) {
                MainScreen.demoFlag = false;
                app.showMessageWithResult("路灯可被击落！", -1, 6);
                ended = true;
                animFrame2 = 0;
                com.dralatec.pub.BaseCanvas.currentKey = 268435455;
            }
            if (MainScreen.soundFlag && direction > -1) {
                MainScreen.soundFlag = false;
                if (direction != 4) {
                    this.paused = true;
                    animFrame2 = 0;
                    com.dralatec.pub.BaseCanvas.currentKey = 268435455;
                    return;
                }
            }
        }
        if (app.dialogWaitKey && app.dialogResult > -1) {
            switch (app.dialogResult) {
                case 1: {
                    int i = 0;
                    animDivisor = 2;
                    MainScreen.smallSheet.getFrame(-17 + animFrame2 / animDivisor);
                    graphics.drawImage(MainScreen.smallSheet.image, MapController.worldToScreenX(player.x - 10) + animFrame2 / animDivisor * 2, MapController.worldToScreenY(player.y - 45), 24);
                    com.dralatec.pub.BaseCanvas.drawImageMirrored(MainScreen.smallSheet.image, MapController.worldToScreenX(player.x + 10) - animFrame2 / animDivisor * 2, MapController.worldToScreenY(player.y - 45), 20);
                    graphics.drawImage(MainScreen.smallSheet.getFrame(-15), MapController.worldToScreenX(player.x - 10 - 16) + animFrame2 / animDivisor * 2, MapController.worldToScreenY(player.y - 45 + 6), 24);
                    graphics.drawImage(MainScreen.smallSheet.getFrame(-13), MapController.worldToScreenX(player.x + 10 + 16) - animFrame2 / animDivisor * 2, MapController.worldToScreenY(player.y - 45 + 6), 20);
                    animFrame2++;
                    if (animFrame2 / animDivisor > 1) {
                        animFrame2 = 0;
                        return;
                    }
                    break;
                }
                case 2: {
                    animDivisor = 2;
                    int j = stage.getScreenY(player.y - player.targetY);
                    int i = MapController.worldToScreenX(player.x) + 5;
                    int i1 = animFrame2 / animDivisor * 2;
                    int i2 = animFrame2 / animDivisor * 2;
                    MainScreen.smallSheet.getFrame(-17 + animFrame2 / animDivisor);
                    com.dralatec.pub.BaseCanvas.drawImage(MainScreen.smallSheet.image, i - 10, j - 37 - i2, 5);
                    com.dralatec.pub.BaseCanvas.drawImageTransformed(MainScreen.smallSheet.getFrame(-25 + animFrame2 / animDivisor), i - 10 - i1, j - i2, 40, 2);
                    com.dralatec.pub.BaseCanvas.drawImageTransformed(MainScreen.smallSheet.getFrame(-25 + animFrame2 / animDivisor), i + 10 + i1, j - i2, 36, 0);
                    graphics.drawImage(MainScreen.smallSheet.getFrame(-11), i + 10 + 12, j - 18 - i2, 20);
                    graphics.drawImage(MainScreen.smallSheet.getFrame(-9), i - 10 - 12 - i1, j - 18 - i2, 24);
                    graphics.drawImage(MainScreen.smallSheet.getFrame(-10), i - 1 + i1, j - 15 - i2, 33);
                    animFrame2++;
                    if (animFrame2 / animDivisor > 1) {
                        animFrame2 = 0;
                        return;
                    }
                    break;
                }
                case 3: {
                    animDivisor = 2;
                    int j = stage.getScreenY(player.y - player.targetY / 2);
                    int i = MapController.worldToScreenX(player.x) + 5;
                    int i1 = animFrame2 / animDivisor % 2 * 3;
                    int i2 = animFrame2 / animDivisor % 2 * 3;
                    switch (animFrame2 / animDivisor) {
                        case 0:
                            graphics.drawImage(MainScreen.smallSheet.getFrame(-22), i, j, 3);
                            break;
                        case 1:
                        case 3:
                            graphics.drawImage(MainScreen.smallSheet.getFrame(-22), i, j, 3);
                            graphics.drawImage(MainScreen.smallSheet.getFrame(-23), i, j, 3);
                            break;
                        case 2:
                            graphics.drawImage(MainScreen.smallSheet.getFrame(-23), i, j, 3);
                            graphics.drawImage(MainScreen.smallSheet.getFrame(-24), i, j, 3);
                            break;
                    }
                    MainScreen.smallSheet.getFrame(-16);
                    graphics.drawImage(MainScreen.smallSheet.image, i, j - player.targetY / 2 - i2, 33);
                    com.dralatec.pub.BaseCanvas.drawImageRotated(MainScreen.smallSheet.image, i, j + player.targetY / 2 + i2, 17);
                    com.dralatec.pub.BaseCanvas.drawImageTransformed(MainScreen.smallSheet.image, i - 35 - i1, j, 10, 6);
                    com.dralatec.pub.BaseCanvas.drawImageTransformed(MainScreen.smallSheet.image, i + 35 + i1, j, 6, 5);
                    animFrame2++;
                    if (animFrame2 / animDivisor > 3) {
                        animFrame2 = 0;
                        return;
                    }
                    break;
                }
                case 4: {
                    animDivisor = 2;
                    int i = stage.getScreenY(player.y - player.targetY) + 40;
                    int i1 = MapController.worldToScreenX(player.x) + 20;
                    if (player.facing == 0) {
                        i1 -= 40;
                    }
                    int i2 = animFrame2 / animDivisor * 2;
                    int i3 = animFrame2 / animDivisor * 2;
                    if (player.facing == 1) {
                        com.dralatec.pub.BaseCanvas.drawImageTransformed(MainScreen.smallSheet.getFrame(-25 + animFrame2 / animDivisor), i1 + 10 + i2, i - i3, 36, 0);
                        graphics.drawImage(MainScreen.smallSheet.getFrame(-11), i1 + 10 + 12 + i2, i - 18 - i3, 20);
                    } else {
                        com.dralatec.pub.BaseCanvas.drawImageTransformed(MainScreen.smallSheet.getFrame(-25 + animFrame2 / animDivisor), i1 - 10 - i2, i - i3, 40, 2);
                        graphics.drawImage(MainScreen.smallSheet.getFrame(-9), i1 - 10 - 12 - i2, i - 18 - i3, 24);
                    }
                    animFrame2++;
                    if (animFrame2 / animDivisor > 1) {
                        animFrame2 = 0;
                        return;
                    }
                    break;
                }
                case 5: {
                    animDivisor = 2;
                    int j = stage.getScreenY(player.y - player.targetY);
                    int l = MapController.worldToScreenX(player.x + (player.facing == 1 ? -1 : 1) * 40);
                    MainScreen.smallSheet.getFrame(-19);
                    com.dralatec.pub.BaseCanvas.drawImageClipped(MainScreen.smallSheet.image, l, j, animFrame2 / animDivisor * 26, 0, 26, 20);
                    graphics.drawImage(MainScreen.smallSheet.getFrame(-12), l + 7, j + animFrame2 / animDivisor * 3, 20);
                    graphics.drawImage(MainScreen.smallSheet.getFrame(-21), l + 12 + 10, j + 3, 40);
                    com.dralatec.pub.BaseCanvas.drawImageMirrored(MainScreen.smallSheet.getFrame(-21), l + 12 - 10, j + 3, 36);
                    animFrame2++;
                    if (animFrame2 / animDivisor > 1) {
                        animFrame2 = 0;
                        return;
                    }
                    break;
                }
                case 6:
                    if (animFrame2 < 5) {
                        animFrame2 = 5;
                    }
                    graphics.setColor(16711680);
                    graphics.drawArc(MapController.worldToScreenX(938 - animFrame2), stage.getScreenY(230) - animFrame2, animFrame2 << 1, animFrame2 << 1, 0, 360);
                    animFrame2 += 5;
                    if (animFrame2 > 30) {
                        animFrame2 = 5;
                        return;
                    }
                    break;
                case 7: {
                    animDivisor = 2;
                    int i = 0;
                    MainScreen.smallSheet.getFrame(-19);
                    com.dralatec.pub.BaseCanvas.drawImageClipped(MainScreen.smallSheet.image, 64, 100, animFrame2 / animDivisor * 26, 0, 26, 20);
                    graphics.drawImage(MainScreen.smallSheet.getFrame(-14), 64, 140 + animFrame2 / animDivisor * 3, 17);
                    animFrame2++;
                    if (animFrame2 / animDivisor > 1) {
                        animFrame2 = 0;
                    }
                    break;
                }
            }
        }
    }

    public final void drawScreen(Graphics graphics) {
        switch (screenId) {
            case 1:
                if (clearDone == 0) {
                    graphics.setClip(0, 0, 128, 160);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 160);
                    clearDone = 1;
                    return;
                }
                paintStage(graphics);
                return;
            case 2:
                stage.forwardInput(0, animFrame3 % 8 == 2 ? camX : 0);
                drawEffects(0, animFrame3 % 8 == 2 ? camX : 0);
                advanceFrame();
                drawMenuFrame(flashDuration);
                player.onRender(true);
                graphics.setColor(0);
                renderFrame(0, animFrame3 % 8 == 2 ? camX : 0);
                drawBorders(graphics);
                paintOverlay(graphics);
                drawCredits(graphics, false);
                checkCollisions();
                updateItems();
                updateEnemies();
                updateFlashTimer();
                drawGuide(graphics);
                if (player != null) {
                    tickTimer();
                }
                bonusTicks++;
                return;
            case 3:
                stage.forwardInput(0, 0);
                drawBorders(graphics);
                app.drawOptionMenu(graphics);
                return;
            case 4:
                drawStartScene(graphics);
                switch (com.dralatec.pub.BaseCanvas.lastKey) {
                    case -7:
                        menuDelay = 46;
                        moveCursor(0, 0);
                        selectOption(1);
                        return;
                    default:
                        app.drawSoftKeys(graphics, 2);
                        return;
                }
            case 5:
                drawBattle(graphics);
                switch (com.dralatec.pub.BaseCanvas.lastKey) {
                    case -7:
                        menuDelay = 27 + (dialogLines.length - 12) * 3;
                        selectOption(1);
                        return;
                    default:
                        app.drawSoftKeys(graphics, 2);
                        return;
                }
            case 6:
                stage.forwardInput(0, animFrame3 % 8 == 2 ? camX : 0);
                updateAndDraw(0, animFrame3 % 8 == 2 ? camX : 0, false);
                if (player.state != 2) {
                    player.onStateChange(2, 1);
                }
                updatePlayer();
                player.update();
                player.onRender(true);
                drawBorders(graphics);
                drawBlackoutIntro(graphics);
                return;
            case 7:
                drawDialogue(graphics);
                switch (com.dralatec.pub.BaseCanvas.lastKey) {
                    case -7:
                        menuDelay = 21;
                        setScreen(8);
                        return;
                    default:
                        app.drawSoftKeys(graphics, 2);
                        return;
                }
            case 8:
                drawGameOver(graphics, comboCount > 0 && cameraOffsetX < 100);
                return;
            case 9:
                stage.forwardInput(0, 0);
                drawBorders(graphics);
                TileDrawer.fillRect(0, 0, 128, 160, 0);
                TileDrawer.fillRect(0, 30, 128, 100, 1850475);
                TileDrawer.drawTiledRow(MainScreen.smallSheet.getFrame(26), 0, 21, 128);
                TileDrawer.drawTiledRow(MainScreen.smallSheet.getFrame(26), 0, 130, 128);
                graphics.setColor(16777215);
                graphics.drawString("游戏超时！", 64, 74, 17);
                MainScreen.drawLeftText("继续挑战", 16777215);
                MainScreen.drawRightText("返回菜单", 16777215);
                switch (com.dralatec.pub.BaseCanvas.lastKey) {
                    case -7:
                        reset();
                        app.requestScreen(2);
                        break;
                    case -6:
                        setStage(0);
                        resetForPhase(0);
                        selectOption(1);
                        return;
                }
                return;
            case 10:
                com.dralatec.pub.BaseCanvas.fillBackground(0);
                break;
            case 11:
                if (clearDone == 0) {
                    graphics.setClip(0, 0, 128, 160);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 160);
                    clearDone = 1;
                    return;
                }
                com.dralatec.pub.BaseCanvas.fillBackground(0);
                resetRound();
                return;
            case 12:
                stage.forwardInput(0, animFrame3 % 8 == 2 ? camX : 0);
                drawEffects(0, animFrame3 % 8 == 2 ? camX : 0);
                advanceFrame();
                drawMenuFrame(flashDuration);
                graphics.setColor(0);
                drawBorders(graphics);
                renderFrame(0, animFrame3 % 8 == 2 ? camX : 0);
                paintOverlay(graphics);
                drawCredits(graphics, false);
                actionCount++;
                if (actionCount >= 40) {
                    loseLife();
                    return;
                }
                break;
        }
    }

    private void drawBorders(Graphics graphics) {
        if (MapController.viewHeight < 160) {
            graphics.fillRect(0, 0, 128, MapController.viewOffsetY);
            graphics.fillRect(0, MapController.viewOffsetY + MapController.viewHeight, 128, 160 - MapController.viewOffsetY - MapController.viewHeight);
        }
        if (MapController.viewWidth < 128) {
            graphics.fillRect(0, 0, MapController.viewOffsetX, 160);
            graphics.fillRect(MapController.viewWidth + MapController.viewOffsetX, 0, 128 - MapController.viewOffsetX - MapController.viewWidth, 160);
        }
    }

    private void drawResultPanel(Graphics graphics, boolean z) {
        int i = z ? 2 : 0;
        int i1 = 23 * ((bonusScore >= MainScreen.savedScore ? 3 : 2) + i) + 10;
        TileDrawer.fillRect(0, (160 - i1) / 2, 128, i1, 1850475);
        TileDrawer.drawTiledRow(MainScreen.smallSheet.getFrame(26), 0, (160 - i1) / 2 - 9, 128);
        TileDrawer.drawTiledRow(MainScreen.smallSheet.getFrame(26), 0, (160 - i1) / 2 + i1, 128);
        int i2 = 80 - i1 / 2;
        MainScreen.drawOutlinedText(graphics, new StringBuffer().append("最高分：").append(MainScreen.savedScore).toString(), 64, i2 + 10 + 0 + 0,
                17, 11599614, 17020);
        MainScreen.drawOutlinedText(graphics, new StringBuffer().append("得分：").append(bonusScore).toString(), 64, i2 + 10 + 23 + 0, 17,
                11599614, 17020);
        MainScreen.drawOutlinedText(graphics,
                bonusScore > MainScreen.savedScore ? "打破记录！" : bonusScore == MainScreen.savedScore ? "与记录持平！" : "",
                64, i2 + 10 + 46 + 0, 17, 11599614, 17020);
        if (z) {
            MainScreen.drawOutlinedText(graphics, "欲知后事，", 64, i2 + 10 + 23 * (2 + (bonusScore >= MainScreen.savedScore ? 1 : 0)) + 0, 17,
                    11599614, 17020);
            MainScreen.drawOutlinedText(graphics, "敬请期待续作！", 64,
                    i2 + 10 + 23 * (3 + (bonusScore >= MainScreen.savedScore ? 1 : 0)) + 0, 17, 11599614, 17020);
        }
    }

    private void updateBestScore() {
        if (MainScreen.savedScore < bonusScore) {
            MainScreen.savedScore = bonusScore;
            app.saveProgress();
        }
    }

    private void drawKillPanel(Graphics graphics) {
        int i = 23 * (2 + (cameraOffsetX >= 100 ? 1 : 0)) + 10;
        TileDrawer.fillRect(0, (160 - i) / 2, 128, i, 1850475);
        TileDrawer.drawTiledRow(MainScreen.smallSheet.getFrame(26), 0, (160 - i) / 2 - 9, 128);
        TileDrawer.drawTiledRow(MainScreen.smallSheet.getFrame(26), 0, (160 - i) / 2 + i, 128);
        int i1 = 80 - i / 2;
        MainScreen.drawOutlinedText(graphics, new StringBuffer().append("杀敌：").append(cameraOffsetX).append("！").toString(), 64,
                i1 + 10 + 0 + 0, 17, 11599614, 17020);
        MainScreen.drawOutlinedText(graphics,
                new StringBuffer().append("评价：")
                .append(cameraOffsetX <= 24 ? "小忍"
                : cameraOffsetX <= 50 ? "下忍" :
                cameraOffsetX <= 75 ? "中忍" :
                cameraOffsetX <= 99 ? "上忍" :
                "超忍").toString(), 64,
                i1 + 10 + 23 + 0, 17, 11599614, 17020);
        if (cameraOffsetX >= 100) {
            MainScreen.drawOutlinedText(graphics, "你太牛了！", 64, i1 + 10 + 46 + 0, 17, 11599614, 17020);
        }
        MainScreen.drawLeftText("继续挑战", 16777215);
        MainScreen.drawRightText("返回菜单", 16777215);
        switch (com.dralatec.pub.BaseCanvas.lastKey) {
            case -7:
                updateBestScore();
                reset();
                app.requestScreen(2);
                break;
            case -6:
                setStage(1);
                resetForPhase(0);
                selectOption(1);
                return;
            default:
                break;
        }
    }

    private void drawGameOver(Graphics graphics, boolean z) {
        com.dralatec.pub.BaseCanvas.fillBackground(2080);
        com.dralatec.pub.BaseCanvas.fillBackground(0);
        if (MainScreen.bossDefeated) {
            drawKillPanel(graphics);
            return;
        }
        drawResultPanel(graphics, z);
        if (!z) {
            MainScreen.drawLeftText("继续挑战", 16777215);
            MainScreen.drawRightText("返回菜单", 16777215);
            switch (com.dralatec.pub.BaseCanvas.lastKey) {
                case -7:
                    updateBestScore();
                    reset();
                    app.requestScreen(2);
                    break;
                case -6:
                    updateBestScore();
                    setStage(2);
                    resetForPhase(0);
                    selectOption(1);
                    return;
            }
            return;
        }
        MainScreen.drawRightText("返回菜单", 16777215);
        switch (com.dralatec.pub.BaseCanvas.lastKey) {
            case -7:
                updateBestScore();
                reset();
                app.requestScreen(2);
                break;
        }
    }

    private void applyDamage(int i, int i1, int i2) {
        MainScreen.smallSheet.getFrame(24);
        com.dralatec.pub.BaseCanvas.drawImageClipped(MainScreen.smallSheet.image, i1, i2, 36, 0, 9, 10);
        i1 += 12;
        com.dralatec.pub.BaseCanvas.drawImageClipped(MainScreen.smallSheet.image, i1, i2, i * 9, 0, 9, 10);
    }

    private void applyHeal(int i, int i1, int i2) {
        applyBuff(i1, i2, i);
    }

    // Draws a number of seconds as mm:ss with digit sprites.
    private void applyBuff(int i, int i1, int i2) {
        int i3 = i2 / 60;
        int i4 = i2 % 60;
        MainScreen.smallSheet.getFrame(37);
        com.dralatec.pub.BaseCanvas.drawImageClipped(MainScreen.smallSheet.image, i, i1, i3 / 10 * 9, 0, 9, 13);
        i += 8;
        com.dralatec.pub.BaseCanvas.drawImageClipped(MainScreen.smallSheet.image, i, i1, i3 % 10 * 9, 0, 9, 13);
        i += 8;
        com.dralatec.pub.BaseCanvas.drawImageClipped(MainScreen.smallSheet.image, i, i1, 90, 0, 9, 13);
        i += 8;
        com.dralatec.pub.BaseCanvas.drawImageClipped(MainScreen.smallSheet.image, i, i1, i4 / 10 * 9, 0, 9, 13);
        i += 8;
        com.dralatec.pub.BaseCanvas.drawImageClipped(MainScreen.smallSheet.image, i, i1, i4 % 10 * 9, 0, 9, 13);
    }

    private void drawScoreDigits(int i, int i1, int i2) {
        MainScreen.smallSheet.getFrame(36);
        i1 += 42;
        for (int i3 = 0; i3 < 6; i3++) {
            TileDrawer.drawRegion(MainScreen.smallSheet.image, i1, i2, i % 10 * 8, 0, 8, 11, 24);
            i /= 10;
            i1 -= 7;
        }
    }

    private void drawNumber(int i, int i1, int i2) {
        String s;
        int length = (s = new StringBuffer().append("").append(i).toString()).length();
        int i3 = i1 + (length - 1) * 9;
        for (int i4 = 0; i4 < length; i4++) {
            TileDrawer.drawRegion(MainScreen.smallSheet.getFrame(19), i3, i2, 9 * (i % 10), 0, 9, 11, 20);
            i /= 10;
            i3 -= 9;
        }
    }

    public final void drawSignedNumber(int i, int i1, int i2, int i3, int i4) {
        if (screenId != 2 && screenId != 12 || MainScreen.screenId != 6) {
            MainScreen.coverSheet.getFrame(3);
            TileDrawer.drawRegion(MainScreen.coverSheet.image, i2 - 9 * (i1 < 0 ? 2 : 3) - i4, i3 - 1, 0, 16, 32, 16, 24);
        }
        if (i1 >= 0) {
            TileDrawer.drawRegion(MainScreen.smallSheet.getFrame(19), i2, i3 + 1, 9 * i1, 0, 9, 11, 24);
            i2 -= 9;
            TileDrawer.drawRegion(MainScreen.smallSheet.getFrame(19), i2, i3 + 1, 90, 0, 9, 11, 24);
            i2 -= 9;
        }
        TileDrawer.drawRegion(MainScreen.smallSheet.getFrame(19), i2, i3 + 1, 9 * i, 0, 9, 11, 24);
        if (i1 < 0 && i1 >= -10) {
            i2 -= 12;
            TileDrawer.drawRegion(MainScreen.smallSheet.getFrame(19), i2, i3 + 1, 90, 0, 9, 11, 24);
        }
    }
}
