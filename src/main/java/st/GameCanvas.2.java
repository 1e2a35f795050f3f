package st;

import javax.microedition.lcdui.Canvas;
import app.npc.NpcBase;

public final class GameCanvas extends Canvas implements Runnable {

    public static int chapterIndex;
    public int aimDir;
    private int actionCount;
    private int attackTimer;
    private int bonusTicks;
    public int[] effectTypes2;
    public static NpcBase player;
    NpcBase[] npcs;
    public NpcBase[] enemies;
    public int[] effectTypes;
    public int[] itemX;
    public int[] itemY;
    public int[] effectX;
    public int[] effectY;
    public static boolean debugMode;
    public static int effectMode;
    public boolean paused;
    private boolean flashing;
    public static boolean actionTaken;
    public int cameraXTarget;
    public static int cameraY;
    public int[] frameAlphas;
    private int fadeLevel;
    private int flashDuration;
    private int endTicks;
    private boolean busy;
    public static boolean failed;
    public int camX;
    public static int cameraOffsetX;
    public static boolean dead;
    public static int coins;
    public int screenId;
    private int timeLimit;
    public int[] enemyOrigX;
    public static boolean busy2;
    public static boolean canContinue;
    public static int bestTime;
    public int[] animTicks;
    public int[] animFrames;
    public int[] animStates;
    public int[] animOffsets;
    public static int battleStage;
    MainScreen app;
    MapController stage;
    private static long clockBank;
    public static long frameTime;
    private int bonusScore;
    public int animFrame3;
    public boolean ended;
    public int camY;
    public int[] attackValues;
    public int[] defenseValues;

    public final void handleMenuKeys()
    {
        if (ended)
        {
            return;
        }

        if (app.dialogVisible)
        {
            return;
        }

        switch (screenId)
        {
            case 2:
            {
                if (!isDead())
                {
                    clampIndex(com.dralatec.pub.Device.lastKey);
                    handleSelectKey(com.dralatec.pub.Device.lastKey);
                    handleKey2(com.dralatec.pub.Device.lastKey);
                }
                switch (com.dralatec.pub.Device.lastKey)
                {
                    case -6:
                        setScreen(3);
                        return;
                    default:
                        return;
                }
            }
        }
    }

    public final void handleKey(int i)
    {
        if (ended)
        {
            return;
        }

        switch (screenId)
        {
            case 2:
            {
                if (!isDead())
                {
                    handleKey3(i);
                    handleGameKey(i);
                    moveCursor(i);
                }
                if (com.dralatec.pub.Device.currentKey != -3 && com.dralatec.pub.Device.currentKey != -4 && com.dralatec.pub.Device.currentKey != -2 && com.dralatec.pub.Device.currentKey != -1 && MapController.isPushing())
                {
                    stage.decayPush();
                    break;
                }
                break;
            }
        }
    }

    private void moveCursor(int i)
    {
        switch (i)
        {
            case -4:
                stage.pushView(10, 0);
                return;

            case -3:
                stage.pushView(-10, 0);
                return;

            case -2:
                stage.pushView(0, 10);
                return;

            case -1:
                stage.pushView(0, -10);
                return;
        }
    }

    private void handleGameKey(int i)
    {
        switch (player.state)
        {
            case 1:
            case 2:
                if (i == 50 || i == 116)
                {
                    if (app.isKeyPressed(52) || app.isKeyPressed(102))
                    {
                        i = 49;
                    }
                    else if (app.isKeyPressed(54) || app.isKeyPressed(104))
                    {
                        i = 51;
                    }
                }
                switch (i)
                {
                    case 49:
                    case 114:
                        GameCanvas.dead = false;
                        GameCanvas.failed = false;
                        GameCanvas.battleStage = -5;
                        setShake(16);
                        GameCanvas.chapterIndex = -16;
                        player.onStateChange(3, 1);
                        break;

                    case 50:
                    case 116:
                        GameCanvas.battleStage = 0;
                        setShake(16);
                        GameCanvas.chapterIndex = -16;
                        player.onStateChange(3, player.facing);
                        break;

                    case 51:
                    case 121:
                        GameCanvas.dead = false;
                        GameCanvas.failed = false;
                        GameCanvas.battleStage = 5;
                        setShake(16);
                        GameCanvas.chapterIndex = -16;
                        player.onStateChange(3, 0);
                        break;
                }
                return;

            case 5:
                if (GameCanvas.dead)
                {
                    return;
                }
                // resolve this key code to whichever side key is currently held
                if (i == 268435455)
                {
                    if (app.isKeyPressed(52) || app.isKeyPressed(102))
                    {
                        i = 52;
                    }
                    else if (app.isKeyPressed(54) || app.isKeyPressed(104))
                    {
                        i = 54;
                    }
                }
                switch (i)
                {
                    case -4:
                    case 54:
                    case 104:
                        if (GameCanvas.battleStage < 0)
                        {
                            GameCanvas.battleStage = 0;
                            return;
                        }
                        if (GameCanvas.battleStage == 0)
                        {
                            GameCanvas.battleStage = 5;
                            player.facing = 0;
                        }
                        break;

                    case -3:
                    case 52:
                    case 102:
                        if (GameCanvas.battleStage > 0)
                        {
                            GameCanvas.battleStage = 0;
                            return;
                        }
                        if (GameCanvas.battleStage == 0)
                        {
                            GameCanvas.battleStage = -5;
                            player.facing = 1;
                            return;
                        }
                        break;
                }
                break;

            case 12:
                switch (i)
                {
                    case 49:
                    case 114:
                        if (player.facing == 1)
                        {
                            stage.stepVertical(true);
                            player.onTick();
                        }
                        break;

                    case 50:
                    case 116:
                        stage.stepVertical(true);
                        player.onTick();
                        break;

                    case 51:
                    case 121:
                        if (player.facing == 0)
                        {
                            stage.stepVertical(true);
                            player.onTick();
                        }
                        break;

                    case 56:
                    case 98:
                        stage.stepVertical(false);
                        player.onTick();
                        break;
                }
                break;
        }
    }

    public final void update()
    {
        if (ended)
        {
            return;
        }

        switch (screenId)
        {
            case 2:
            {
                if (GameCanvas.player != null)
                {
                    updatePlayer();
                    GameCanvas.player.update();
                    checkEnemyTriggers();
                    updateTarget();
                }
                if (stage != null)
                {
                    stage.followPlayer(GameCanvas.player.x, GameCanvas.player.y, !GameCanvas.busy2 && GameCanvas.player.state != 2 && GameCanvas.player.state != 18 && GameCanvas.player.state != 4 && GameCanvas.player.state != 14 || MapController.isPushing(), true);
                    if (GameCanvas.player.state == 5 && GameCanvas.player.frame > 1)
                    {
                        GameCanvas.busy2 = false;
                    }
                }
                if (!MainScreen.bossDefeated)
                {
                    GameCanvas.accumulateClock();
                    if (timeLimit - GameCanvas.clockBank / 1000L <= 0L)
                    {
                        setScreen(9);
                        return;
                    }
                }
                break;
            }
            case 6:
            {
                if (stage != null)
                {
                    stage.followPlayer(GameCanvas.player.x, GameCanvas.player.y - 70, true, true);
                }
                break;
            }
            case 8:
            {
                if (player != null)
                {
                    player.update();
                    return;
                }
                break;
            }
        }
    }

    private void tickTimer()
    {
        switch (player.state)
        {
            case 6:
            case 12:
                if (isDead())
                {
                    actionCount++;
                    if (actionCount >= 40)
                    {
                        reduceTimer(1);
                        actionCount = 0;
                    }
                }
                return;

            case 10:
                actionCount++;
                if (actionCount >= 40)
                {
                    reduceTimer(1);
                    actionCount = 0;
                    return;
                }
                break;
        }
    }

    private void updatePlayer()
    {
        switch (player.state)
        {
            case 3:
                if (player.frame >= 1)
                {
                    player.y -= bestTime;
                }
                break;

            case 4:
                return;

            case 5:
                GameCanvas.chapterIndex += 2;
                if (GameCanvas.chapterIndex >= 2 && GameCanvas.failed)
                {
                    battleStage /= 2;
                    GameCanvas.failed = false;
                }
                if (GameCanvas.chapterIndex > 10)
                {
                    GameCanvas.chapterIndex = 10;
                }

                if (stage.updatePlayerMotion())
                {
                    GameCanvas.failed = false;
                }
                else
                {
                    if (player.state != 5)
                    {
                        GameCanvas.failed = false;
                    }
                    player.y += GameCanvas.chapterIndex;
                    player.x += GameCanvas.battleStage;
                }
                break;

            case 7:
                return;

            case 8:
                GameCanvas.chapterIndex += 2;
                if (GameCanvas.chapterIndex > 10)
                {
                    GameCanvas.chapterIndex = 10;
                }

                if (stage.updatePlayerMotion())
                {
                    return;
                }

                player.y += GameCanvas.chapterIndex;
                player.x += GameCanvas.battleStage;
                break;

            case 14:
            {
                player.facing = player.facing != 0 ? 0 : 1;

                int i;
                if ((i = stage.tryMoveHorizontal(7 * (player.facing == 0 ? 1 : -1))) < 1)
                {
                    if (i == -1)
                    {
                        player.facing = player.facing != 0 ? 0 : 1;
                        return;
                    }
                }
                else
                {
                    player.facing = player.facing != 0 ? 0 : 1;
                    player.x += 7 * (player.facing == 0 ? -1 : 1);
                    player.y -= 5;
                }
                return;
            }
            case 18:
                stage.handleBounce(player.frame);
                return;
        }
    }

    private boolean hitTest(int i, int j, int k, int l, int i1)
    {
        if (itemX[i1] + 10 > i && itemX[i1] - 10 < i + k)
        {
            if (itemY[i1] > j && itemY[i1] - 29 < j + l)
            {
                return true;
            }
        }

        return false;
    }

    private boolean checkHit(int i, int j, int k, int l, int j1)
    {
        if (itemX[j1] > i && itemX[j1] < i + k)
        {
            if (itemY[j1] - 10 > j && itemY[j1] - 10 < j + l)
            {
                return true;
            }
        }

        return false;
    }

    private void checkPickups()
    {
        switch (player.state)
        {
            case 7:
            {
                if (player.frame > 0)
                {
                    for (int i = 0; i < effectTypes2.length; i++)
                    {
                        if (attackValues[i] != 0)
                        {
                            continue;
                        }
                        if (hitTest(player.x + (player.facing == 0 ? 10 : -55), player.y - 45, 50, 35, i))
                        {
                            finishEffect(i);
                        }
                    }
                }
                break;
            }
            case 8:
            {
                if (player.frame > 0)
                {
                    for (int j = 0; j < effectTypes2.length; j++)
                    {
                        if (attackValues[j] != 0)
                        {
                            continue;
                        }
                        if (hitTest(player.x + (player.facing == 0 ? 10 : -55), player.y - 45, 50, 35, j))
                        {
                            finishEffect(j);
                        }
                    }
                }
                break;
            }
            default:
            {
                break;
            }
        }
        if (player.getFlag(1))
        {
            for (int k = 0; k < effectTypes2.length; k++)
            {
                if (attackValues[k] != 0)
                {
                    continue;
                }
                if (hitTest(player.x - 30, player.y - 60, 60, 60, k))
                {
                    finishEffect(k);
                }
            }
        }
    }

    private void checkHazards()
    {
        for (int i = 0; i < effectTypes2.length; i++)
        {
            if (attackValues[i] != 4 && attackValues[i] != 1)
            {
                continue;
            }
            if (checkHit(player.x - player.targetX / 2, player.y - player.targetY, player.targetX, player.targetY, i))
            {
                applyEffect(i);
            }
        }
    }

    private void checkCollisions()
    {
        if (player == null)
        {
            return;
        }
        checkPickups();
        checkHazards();
    }

    private void updateEnemies()
    {
        if (enemies == null)
        {
            return;
        }
        if (isActive())
        {
            if (attackTimer < 20)
            {
                attackTimer++;
                return;
            }
            for (int i = 0; i < enemies.length; i++)
            {
                if (enemies[i] == null || enemies[i].state == 6 || enemies[i].state == 5)
                {
                    continue;
                }
                switch (enemies[i].kind)
                {
                    case 13:
                    case 14:
                        if (Math.abs(GameCanvas.player.x - enemies[i].x) <= (enemies[i].targetX + 15) / 2 && Math.abs(GameCanvas.player.y - enemies[i].y) <= 46)
                        {
                            if (GameCanvas.player.state == 1)
                            {
                                GameCanvas.player.onStateChange(14, GameCanvas.player.facing);
                            }
                            else
                            {
                                GameCanvas.player.onStateChange(14, GameCanvas.player.x >= enemies[i].x ? 1 : 0);
                            }
                            return;
                        }
                        break;

                    default:
                    {
                        int j = Math.abs(GameCanvas.player.x - enemies[i].x);
                        if (GameCanvas.player.state == 5);
                        if (j <= 15 && Math.abs(GameCanvas.player.y - enemies[i].y) <= (GameCanvas.player.state == 5 ? enemies[i].targetY - 15 : 15))
                        {
                            switch (enemies[i].kind)
                            {
                                case 5:
                                case 12:
                                    return;
                            }
                            if (GameCanvas.player.state == 1)
                            {
                                GameCanvas.player.onStateChange(14, GameCanvas.player.facing);
                            }
                            else
                            {
                                GameCanvas.player.onStateChange(14, GameCanvas.player.x >= enemies[i].x ? 1 : 0);
                            }
                            return;
                        }
                        break;
                    }
                }
                if (enemies[i].state == 4 && enemies[i].frame > 1)
                {
                    // attack reach in front of the enemy, by kind
                    int j1 = 0;
                    switch (enemies[i].kind)
                    {
                        case 2:
                        case 6:
                        case 9:
                            j1 = 50;
                            break;

                        case 3:
                        case 11:
                            j1 = 0;
                            break;

                        case 4:
                            j1 = 50;
                            break;

                        case 14:
                            j1 = 62;
                            break;
                    }
                    if (enemies[i].facing == 1 && GameCanvas.player.x >= enemies[i].x - j1 && GameCanvas.player.x < enemies[i].x)
                    {
                        if (Math.abs(GameCanvas.player.y - enemies[i].y) <= 15)
                        {
                            if (GameCanvas.player.state == 1)
                            {
                                GameCanvas.player.onStateChange(14, GameCanvas.player.facing);
                            }
                            else
                            {
                                GameCanvas.player.onStateChange(14, GameCanvas.player.x >= enemies[i].x ? 1 : 0);
                            }
                            return;
                        }
                        continue;
                    }
                    if (enemies[i].facing == 0 && GameCanvas.player.x <= enemies[i].x + j1 && GameCanvas.player.x > enemies[i].x && (Math.abs(GameCanvas.player.y - enemies[i].y) <= 15))
                    {
                        if (GameCanvas.player.state == 1)
                        {
                            GameCanvas.player.onStateChange(14, GameCanvas.player.facing);
                            return;
                        }
                        GameCanvas.player.onStateChange(14, GameCanvas.player.x >= enemies[i].x ? 1 : 0);
                        return;
                    }
                }
            }

            for (int k = 0; k < effectTypes.length; k++)
            {
                if (animOffsets[k] != 1)
                {
                    continue;
                }
                int k1 = 18;
                int l1 = 25;
                if (Math.abs(GameCanvas.player.x - effectX[k]) <= k1 && Math.abs(GameCanvas.player.y - GameCanvas.player.targetY / 2 - animTicks[k]) <= l1)
                {
                    GameCanvas.player.onStateChange(14, animFrames[k] == 1 ? 0 : 1);
                    animOffsets[k] = 0;
                    animStates[k] = 0;
                    return;
                }
            }
        }
        else
        {
            for (int l = 0; l < effectTypes.length; l++)
            {
                if (animOffsets[l] != 1)
                {
                    continue;
                }
                switch (GameCanvas.player.state)
                {
                    case 8:
                    case 12:
                        continue;
                }
                int l2 = 18;
                int i2 = 25;
                if (Math.abs(GameCanvas.player.x - effectX[l]) <= l2 && Math.abs(GameCanvas.player.y - GameCanvas.player.targetY / 2 - animTicks[l]) <= i2)
                {
                    if (GameCanvas.player.state == 7 || GameCanvas.player.state == 8)
                    {
                        animOffsets[l] = 2;
                    }
                    else
                    {
                        animOffsets[l] = 0;
                    }
                    animStates[l] = 0;
                }
            }
        }
        attackTimer++;
    }

    private void updateItems()
    {
        if (player == null)
        {
            return;
        }
        checkNpcHits();
    }

    private boolean overlapsNpc(int i, int j, int k, int l, int i1)
    {
        switch (enemies[i1].kind)
        {
            case 12:
                if (enemies[i1].x + enemies[i1].targetX / 2 - 10 > i && enemies[i1].x - enemies[i1].targetX / 2 + 10 < i + k)
                {
                    if (enemies[i1].y + 20 - enemies[i1].targetY / 2 > j && enemies[i1].y + 20 - enemies[i1].targetY / 2 < j + l)
                    {
                        return true;
                    }
                }
                break;

            default:
                if (enemies[i1].x + enemies[i1].targetX / 2 - 10 > i && enemies[i1].x - enemies[i1].targetX / 2 + 10 < i + k)
                {
                    if (enemies[i1].y - 10 > j && enemies[i1].y - enemies[i1].targetY + 10 < j + l)
                    {
                        return true;
                    }
                }
                break;
        }

        return false;
    }

    private void tickBonusTimer()
    {
        if (bonusTicks > 10)
        {
            enemies[0].timeout--;
            bonusTicks = 0;
            enemies[0].markActive();
        }
    }

    private void collectOrHit(int i)
    {
        // score by enemy kind
        switch (enemies[i].kind)
        {
            case 2:
            case 6:
            case 9:
                bonusScore += 100;
                break;

            case 3:
            case 7:
            case 11:
                bonusScore += 200;
                break;

            case 4:
                bonusScore += 200;
                break;

            case 5:
            case 12:
                bonusScore += 200;
                break;

            case 8:
                bonusScore += 500;
                break;

            case 10:
                bonusScore += 500;
                break;
        }
        switch (enemies[i].kind)
        {
            case 13:
            case 14:
                tickBonusTimer();
                if (enemies[i].timeout <= 0)
                {
                    bonusScore += 2000;
                    enemies[i].onStateChange(5, enemies[i].facing);
                    busy = true;
                }
                return;

            default:
                enemies[i].onStateChange(5, enemies[i].facing);
                if (MapController.phase1Done)
                {
                    cameraOffsetX++;
                    if (cameraOffsetX >= 10)
                    {
                        player.setFlag(3, false);
                        player.setFlag(0, false);
                        player.setFlag(2, false);
                        player.setFlag(1, false);
                        player.setFlag(4, false);
                        GameCanvas.initGame();
                        busy = true;
                    }
                }
                else if (MainScreen.bossDefeated)
                {
                    cameraOffsetX++;
                    if (com.dralatec.pub.Device.randomInRange(0, 10) <= 1)
                    {
                        addEffect(enemies[i].x, enemies[i].y);
                    }
                }
                break;
        }
    }

    private static boolean hasSaveSlot()
    {
        if (com.dralatec.pub.Device.lastKey == -6 || com.dralatec.pub.Device.lastKey == -7 || com.dralatec.pub.Device.lastKey == -5 || com.dralatec.pub.Device.lastKey == 53 || com.dralatec.pub.Device.lastKey == 103)
        {
            return true;
        }

        return false;
    }

    private void updateFlashTimer()
    {
        if (busy && (GameCanvas.player.state == 2 || GameCanvas.player.state == 1))
        {
            GameCanvas.player.onStateChange(9, GameCanvas.player.facing);
        }
        if (GameCanvas.player.state == 11 || GameCanvas.player.state == 9)
        {
            if (MapController.phase1Done && GameCanvas.cameraOffsetX >= 10)
            {
                if (endTicks == 0)
                {
                    flashing = true;
                    flashDuration = 11;
                    fadeLevel = 0;
                }
                endTicks++;
                if (endTicks >= 30 || hasSaveSlot() && endTicks > 20)
                {
                    flashing = false;
                    fadeLevel = 0;
                    setEnemySize(13);
                }
                return;
            }
        }
    }

    private boolean overlapsPlatform(int i, int j, int k, int l, int i1)
    {
        switch (effectTypes[i1])
        {
            case 0:
            case 1:
                if (effectX[i1] + 8 > i && effectX[i1] - 8 < i + k)
                {
                    if (animTicks[i1] + 5 >= j && animTicks[i1] - 5 <= j + l)
                    {
                        return true;
                    }
                }
                break;

            case 2:
                if (effectX[i1] + 15 > i && effectX[i1] - 15 < i + k)
                {
                    if (animTicks[i1] + 15 >= j && animTicks[i1] - 15 <= j + l)
                    {
                        return true;
                    }
                }
                break;

            case 3:
                if (effectX[i1] + 7 > i && effectX[i1] - 7 < i + k)
                {
                    if (animTicks[i1] + 7 >= j && animTicks[i1] - 7 <= j + l)
                    {
                        return true;
                    }
                }
                break;

            case 4:
                if (effectX[i1] + 10 > i && effectX[i1] - 10 < i + k)
                {
                    if (animTicks[i1] + 10 >= j && animTicks[i1] - 10 <= j + l)
                    {
                        return true;
                    }
                }
                break;
        }

        return false;
    }

    private void drawMenuItem(int i)
    {
        animOffsets[i] = 2;
        animStates[i] = 0;
    }

    private void checkNpcHits()
    {
        if (enemies == null)
        {
            return;
        }
        switch (player.state)
        {
            case 7:
            {
                if (player.frame <= 0)
                {
                    break;
                }
                for (int i = 0; i < enemies.length; i++)
                {
                    if (enemies[i] == null || enemies[i].state == 6 || enemies[i].state == 5)
                    {
                        continue;
                    }
                    if (overlapsNpc(player.x + (player.facing == 0 ? 10 : -55), player.y - 45, 50, 35, i))
                    {
                        collectOrHit(i);
                    }
                }

                for (int j = 0; j < animStates.length; j++)
                {
                    if (animOffsets[j] != 1)
                    {
                        continue;
                    }
                    if (overlapsPlatform(player.x + (player.facing == 0 ? 10 : -55), player.y - 45, 50, 35, j))
                    {
                        drawMenuItem(j);
                    }
                }
                break;
            }
            case 8:
            {
                if (player.frame <= 0)
                {
                    break;
                }
                for (int k = 0; k < enemies.length; k++)
                {
                    if (enemies[k] == null || enemies[k].state == 6 || enemies[k].state == 5)
                    {
                        continue;
                    }

                    if (overlapsNpc(player.x + (player.facing == 0 ? 10 : -55), player.y - 45, 50, 35, k))
                    {
                        collectOrHit(k);
                    }
                }

                for (int l = 0; l < animStates.length; l++)
                {
                    if (animOffsets[l] != 1)
                    {
                        continue;
                    }
                    if (overlapsPlatform(player.x + (player.facing == 0 ? 10 : -55), player.y - 45, 50, 35, l))
                    {
                        drawMenuItem(l);
                    }
                }
                break;
            }
        }
        if (player.getFlag(1))
        {
            for (int i1 = 0; i1 < enemies.length; i1++)
            {
                if (enemies[i1] == null || enemies[i1].state == 6 || enemies[i1].state == 5)
                {
                    continue;
                }
                if (overlapsNpc(player.x - 30, player.y - 60, 60, 60, i1))
                {
                    collectOrHit(i1);
                }
            }

            for (int j1 = 0; j1 < animStates.length; j1++)
            {
                if (animOffsets[j1] != 1)
                {
                    continue;
                }
                if (overlapsPlatform(player.x - 30, player.y - 60, 60, 60, j1))
                {
                    drawMenuItem(j1);
                }
            }
        }
    }

    private void advanceFrame()
    {
        if (animFrame3 > 0)
        {
            animFrame3++;
            animFrame3 %= 8;
        }
    }

    private void drawMenuFrame(int i)
    {
        if (flashing)
        {
            if (fadeLevel % 2 == 0)
            {
                com.dralatec.pub.Device.fillBackground(0xff0000);
            }
            fadeLevel++;
            if (fadeLevel > i)
            {
                fadeLevel = 0;
                flashing = false;
            }
        }
    }

}
