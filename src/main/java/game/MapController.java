/*
 * Keeps the camera, the player and the enemies in step with a tile map loaded into a MapView.
 * runStage loads a map in numbered steps and sets the horizontal window scrollMinX..scrollMaxX.
 * followPlayer then eases the static scroll position toward the player, and the movement methods
 * read each cell's value from currentMap to snap, attach, block or drop players, enemies and
 * items. Camera, viewport and archive state is static and shared through static helpers and
 * getters. The class also hands BinData archives and offsets to the MapView through the
 * ArchiveSource methods, so loadMapData and loadRoleData have to fill those fields before a map
 * asks for them.
 */
package game;

import com.dralatec.bin.BinData;
import com.dralatec.group.base.ArchiveSource;
import com.dralatec.group.map.MapView;
import app.npc.NpcBase;

/**
 * Nearly every field that matters is static, so all instances share one camera, one map and one
 * set of archives.
 */
public final class MapController implements ArchiveSource {

    /**
     * Null until runStage action 0 and again after unload. drawMap and followPlayer check for
     * null; the other map methods dereference it directly and need a loaded map.
     */
    public static MapView currentMap;
    /**
     * Supplies the enemy, item and screen state that the enemy, item and staging methods read and
     * change by index.
     */
    private GameCanvas game;
    private int[][] tileRangesA = {null, null, null, null, null, null, null, null,
            {1824, 2496, 3696, 4032, 4152, 4560, 6192, 7656}, {96, 3168}, {96, 3168}, {96, 3168},
            {696, 1032, 1152, 1560}, {648, 1128, 1200, 2424, 3024, 3432}, {96, 2184}, null};
    private int[][] tileRangesB = {null, null, null, {644, 903, 1341, 1705}, {0, 1263, 1939, 2022},
            {258, 341, 790, 1165, 1365, 1576, 2085, 2856}, null, null,
            {0, 1853, 2492, 3704, 4024, 4159, 4555, 6194, 7653, 8496}, {0, 101, 3164, 3264}, {0, 101, 3164, 3264},
            {0, 101}, {0, 702, 1026, 1159, 1554, 1920}, {0, 655, 1122, 1203, 2417, 3032}, {0, 101, 2180, 2328},
            {0, 3192}};
    /**
     * Horizontal world limits for the camera (moveViewX), for player movement (isOutOfRange,
     * isOutOfView) and for enemy steps. runStage resets them per map, and the scripted phases
     * narrow them later.
     */
    public int scrollMinX = 100;
    public int scrollMaxX = 200;
    /**
     * followPlayer runs scrollToPlayer only on calls where scrollCounter % scrollInterval is 0.
     * With the interval at 1, that is every call.
     */
    private int scrollInterval = 1;
    private int scrollCounter = 0;
    /**
     * Set by scrollToPlayer to true when that call changed scrollX or scrollY.
     */
    public boolean scrolled = false;
    /**
     * Extra horizontal look-ahead that scrollToPlayer adds to the camera target. pushView grows it
     * and decayPush shrinks it. isPushing also reads pushY.
     */
    private static int pushX = 0;
    private static int pushY = 0;
    /**
     * One-shot flags for the scripted triggers in scrollToPlayer. Here only runStage action 0
     * clears one of them, phase1Done; the other two stay set once raised.
     */
    public static boolean phase1Done = false;
    public static boolean phase2Done = false;
    public static boolean phase3Done = false;
    /**
     * A single horizontal speed shared by every enemy that updateEnemyChase moves, kept within
     * ±swayLimit.
     */
    public static int swayX = 0;
    public static int swayLimit = 12;
    /**
     * The part of the 128x160 screen the map covers, written only by setViewport through
     * centerCamera.
     */
    public static int viewOffsetX;
    public static int viewOffsetY;
    public static int viewWidth;
    public static int viewHeight;
    /**
     * World coordinate shown at screen origin: screen = world - scroll, as worldToScreenX/Y
     * compute it.
     */
    public static int scrollX = 0;
    public static int scrollY = 0;
    /**
     * Static initialisers run in textual order, so these zeros are already set when centerX and
     * centerY below are computed.
     */
    private static int lockWidth = 0;
    private static int lockHeight = 0;
    /**
     * With lock sizes of 0 this gives centerX 64 and centerY 80. scrollToPlayer keeps the target
     * inside [center, center + lock], which here is a single point.
     */
    private static int centerX = (128 - lockWidth) / 2;
    private static int centerY = (160 - lockHeight) / 2;
    /**
     * Created by loadMapData and loadRoleData, and returned to the map by openArchive.
     */
    public static BinData mapDataBin;
    public static BinData mapPicsLarge;
    public static BinData mapPicsMedium;
    public static BinData mapPicsSmall;
    public static BinData mapHeaderBin;
    public static BinData rolePicsLarge;
    public static BinData rolePicsMedium;
    public static BinData rolePicsSmall;

    /**
     * Scroll is static, so building a controller resets the camera for every user of these fields.
     */
    public MapController(GameCanvas game) {
        this.game = game;
        scrollX = 0;
        scrollY = 0;
    }

    /**
     * Does nothing while GameCanvas.checkKey8() is true. Otherwise it unloads the picture and
     * header archives, disposes the map and clears currentMap so later drawMap and followPlayer
     * calls return early.
     */
    public final void unload() {
        if (GameCanvas.checkKey8()) {
            return;
        }
        // Both release helpers call unload on every archive without a null check, so loadMapData
        // and loadRoleData must have run first. mapDataBin is left loaded.
        releaseMapBins();
        releaseRoleBins();
        if (currentMap != null) {
            currentMap.dispose();
            currentMap = null;
        }
        System.gc();
    }

    /**
     * Maps at least as large as the screen fill it from offset 0. Smaller maps are centred. For
     * example, a map 96 px wide gets offsetX (128-96)/2 = 16 and width 96, while a map 200 px tall
     * gets offsetY 0 and height 160.
     */
    public static void centerCamera() {
        setViewport(currentMap.pixelWidth > 128 ? 0 : (128 - currentMap.pixelWidth) / 2,
                currentMap.pixelHeight > 160 ? 0 : (160 - currentMap.pixelHeight) / 2,
                currentMap.pixelWidth > 128 ? 128 : currentMap.pixelWidth,
                currentMap.pixelHeight > 160 ? 160 : currentMap.pixelHeight);
    }

    /**
     * Each action value does one step of bringing a map up, with stage and subStage used only by
     * action 0. Action 1 needs the map from action 0, and actions 3 and 4 free one role archive's
     * frame images each.
     */
    public final void runStage(int stage, int subStage, int action) {
        switch (action) {
            case 0:
                // The same instance is passed twice to MapView, which receives this controller as
                // its archive source.
                currentMap = new MapView(this, this);
                if (MainScreen.challengeMode) {
                    // Challenge mode ignores stage and subStage and always loads the map for (4,
                    // 2). It opens with the same 1128..1320 window that scripted phase 1 sets in
                    // normal play.
                    currentMap.loadMap(GameCanvas.mapIndex(4, 2));
                    scrollMinX = 1128;
                    scrollMaxX = 1320;
                    game.clearEnemies();
                } else {
                    currentMap.loadMap(GameCanvas.mapIndex(stage, subStage));
                    scrollMinX = 0;
                    scrollMaxX = currentMap.pixelWidth;
                }
                // Re-arms the phase 1 trigger for the newly loaded map.
                phase1Done = false;
                return;
            case 1:
                // Centres without telling the map to scroll (apply false in centerOn). The refresh
                // that follows brings the map up to the new position. Centring uses the viewport
                // fields as they stand, so they must already describe this map.
                centerOn(GameCanvas.player.x, GameCanvas.player.y);
                currentMap.refresh();
                return;
            case 2:
                // Items and spawn points are loaded for every map. initItems runs only in
                // challenge mode.
                game.loadItems();
                game.loadSpawnPoints();
                if (MainScreen.challengeMode) {
                    game.initItems();
                }
                return;
            // Actions 3 and 4 free the frame images of the large and then the medium role archive.
            case 3:
                releaseFrames(0);
                return;
            case 4:
                releaseFrames(1);
                return;
            case 5:
                // For every level above 0, calls setFrame for frames 231-236 and 117-122 with each
                // palette value 6, 7 and 8, 36 calls in all.
                if (GameCanvas.currentLevel > 0) {
                    for (int palette = 6; palette < 9; palette++) {
                        for (int frame = 231; frame < 237; frame++) {
                            NpcBase.roleSet.setFrame(frame, palette);
                        }
                        for (int frame = 117; frame < 123; frame++) {
                            NpcBase.roleSet.setFrame(frame, palette);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * A no-op before any map is loaded or after unload.
     */
    public final void drawMap(int x, int y) {
        if (currentMap != null) {
            currentMap.drawMap(x, y);
        }
    }

    /**
     * Only centerCamera calls this, so the viewport changes only when the camera is centred for a
     * map.
     */
    private static void setViewport(int offsetX, int offsetY, int width, int height) {
        viewOffsetX = offsetX;
        viewOffsetY = offsetY;
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Clamps scrollX into [scrollMinX - viewOffsetX, scrollMaxX - viewWidth - viewOffsetX],
     * applying the lower bound first so the upper one wins if the window is narrower than the
     * view. For example, with window 1128..1320, viewWidth 128 and offset 0, scrollX stays within
     * 1128..1192.
     */
    private void moveViewX(int delta, boolean apply) {
        int oldScrollX = scrollX;
        scrollX += delta;
        if (scrollX < scrollMinX - viewOffsetX) {
            scrollX = scrollMinX - viewOffsetX;
        }
        if (scrollX >= scrollMaxX - viewWidth - viewOffsetX) {
            scrollX = scrollMaxX - viewWidth - viewOffsetX;
        }
        // The map is moved by the clamped change, not by the requested delta, so it never scrolls
        // past the window.
        if (apply) {
            currentMap.scrollHorizontal(scrollX - oldScrollX);
        }
    }

    /**
     * Scrolls the camera and the map together.
     */
    private void panX(int delta) {
        moveViewX(delta, true);
    }

    /**
     * Any exception from moveViewY or from the map's vertical scroll is caught and dropped here,
     * so callers never see it.
     */
    private void panY(int delta) {
        try {
            moveViewY(delta, true);
            return;
        } catch (Exception e2) {
            return;
        }
    }

    /**
     * Keeps scrollY within [-viewOffsetY, pixelHeight - viewHeight - viewOffsetY]. For a map 120
     * px tall, centerCamera gives offset 20 and height 120, so both bounds are -20 and the map row
     * 0 sits at screen y 20.
     */
    private void moveViewY(int delta, boolean apply) {
        int oldScrollY = scrollY;
        scrollY += delta;
        if (scrollY < -viewOffsetY) {
            scrollY = -viewOffsetY;
        }
        if (scrollY >= currentMap.pixelHeight - viewHeight - viewOffsetY) {
            scrollY = currentMap.pixelHeight - viewHeight - viewOffsetY;
        }
        if (apply) {
            currentMap.scrollVertical(scrollY - oldScrollY);
        }
    }

    /**
     * dx and dy are the world point to follow. applyX and applyY decide whether each axis may
     * actually pan.
     */
    public final void followPlayer(int dx, int dy, boolean applyX, boolean applyY) {
        if (currentMap == null) {
            return;
        }
        // Throttles camera updates to every scrollInterval-th call. The counter wraps to 0 as it
        // reaches the interval.
        if (scrollCounter % scrollInterval == 0) {
            scrollToPlayer(dx, dy, applyX, applyY);
        }
        scrollCounter++;
        if (scrollCounter >= scrollInterval) {
            scrollCounter = 0;
        }
    }

    /**
     * True while either push component is non-zero, that is, until decayPush has brought both back
     * to zero.
     */
    public static boolean isPushing() {
        if (pushX == 0 && pushY == 0) {
            return false;
        }
        return true;
    }

    /**
     * Moves each push component 10 toward zero and snaps it to 0 once it is within ±10. For
     * example, 25 becomes 15, then 5, then 0.
     */
    public final void decayPush() {
        if (pushX > 10) {
            pushX -= 10;
        } else if (pushX < -10) {
            pushX += 10;
        } else {
            pushX = 0;
        }
        if (pushY > 10) {
            pushY -= 10;
        } else if (pushY < -10) {
            pushY += 10;
        } else {
            pushY = 0;
        }
    }

    /**
     * Changes the push only while the player's hit box stays on screen and the pushed point stays
     * within the map's limits.
     */
    public final void pushView(int dx, int dy) {
        // Growing or keeping a non-negative push needs the player's left edge on screen and
        // player.x + push to stay at or below scrollMaxX.
        if (pushX + dx >= 0 && getScreenX(GameCanvas.player.x) - (GameCanvas.player.hitWidth / 2) >= 0) {
            if (GameCanvas.player.x + pushX + dx <= scrollMaxX) {
                pushX += dx;
            }
        }
        // A push that would go negative needs the right edge at or before screen x 128 and the
        // pushed x to stay at or above scrollMinX.
        if (pushX + dx < 0 && getScreenX(GameCanvas.player.x) + (GameCanvas.player.hitWidth / 2) <= 128 && GameCanvas.player.x + pushX + dx >= scrollMinX) {
            pushX += dx;
        }
        // Same rule vertically, bounded by screen y 0 and the map height.
        if (pushY + dy >= 0 && getScreenY(GameCanvas.player.y) - (GameCanvas.player.hitHeight / 2) >= 0 && GameCanvas.player.y + pushY + dy <= currentMap.pixelHeight) {
            pushY += dy;
        }
        // Written as an early return: the negative vertical push is added only when the bottom
        // edge is at or above screen y 160 and the pushed y is not below 0.
        if (pushY + dy >= 0 || getScreenY(GameCanvas.player.y) + (GameCanvas.player.hitHeight / 2) > 160 || GameCanvas.player.y + pushY + dy < 0) {
            return;
        }
        pushY += dy;
    }

    /**
     * First fires the scripted one-time triggers for the current level and round, then moves the
     * camera toward dx/dy by at most 14 px per axis per call. For example, with centerX 64, a
     * target at screen x 90 pans 14, one at 70 pans 6, and one at 40 pans -14.
     */
    private void scrollToPlayer(int dx, int dy, boolean applyX, boolean applyY) {
        // one-time scripted camera locks for specific stages
        if (!phase1Done && !MainScreen.challengeMode && GameCanvas.currentLevel == 4 && GameCanvas.currentRound == 2 && GameCanvas.player.x > 1177 && GameCanvas.player.x < 1258) {
            scrollMinX = 1128;
            scrollMaxX = 1320;
            phase1Done = true;
            game.clearEnemies();
            game.app.playBackgroundMusic();
        }
        // Fires on the first camera update of level 2, round 3, with no position test.
        if (!phase2Done && GameCanvas.currentLevel == 2 && GameCanvas.currentRound == 3) {
            phase2Done = true;
            game.clearEnemies();
            game.spawnEnemyAt(14, 0, 57, 166);
        }
        // Fires once the player is inside x 1989..2050. It narrows the window to 1892..2127, moves
        // the player to (2041, 214), changes the player's state and switches the game screen.
        if (!phase3Done && GameCanvas.currentLevel == 5 && GameCanvas.currentRound == 3 && GameCanvas.player.x > 1988 && GameCanvas.player.x < 2051) {
            scrollMinX = 1892;
            scrollMaxX = 2127;
            phase3Done = true;
            game.clearEnemies();
            game.spawnEnemyAt(13, 0, 1958, 214);
            GameCanvas.player.x = 2041;
            GameCanvas.player.y = 214;
            GameCanvas.player.onStateChange(2, 1);
            GameCanvas.player.update();
            game.setScreen(6);
            game.app.playBackgroundMusic();
        }
        // After phase 3, the look-ahead is fixed at 20 px toward smaller x and the push is
        // ignored.
        if (phase3Done) {
            dx -= 20;
        } else {
            dx += pushX;
            // Otherwise the target leads the player by 20 px in the direction they face: facing 1
            // toward smaller x, facing 0 toward larger x.
            if (GameCanvas.player.facing == 1) {
                dx -= 20;
            }
            if (GameCanvas.player.facing == 0) {
                dx += 20;
            }
        }
        // Saved so that scrolled can tell whether this call actually moved the camera.
        int oldScrollX = scrollX;
        int oldScrollY = scrollY;
        int screenX;
        // A target right of the dead zone pans right by the overshoot, capped at 14. The pan is
        // skipped entirely when applyX is false.
        if ((screenX = getScreenX(dx)) > centerX + lockWidth) {
            if (screenX - (centerX + lockWidth) > 14) {
                if (applyX) {
                    panX(14);
                }
            } else if (applyX) {
                panX(screenX - centerX - lockWidth);
            }
        }
        // A target left of centerX pans left by the shortfall, capped at -14.
        if (screenX < centerX) {
            if (screenX - (centerX + lockWidth) < -14) {
                if (applyX) {
                    panX(-14);
                }
            } else if (applyX) {
                panX(screenX - centerX);
            }
        }
        int screenY;
        // The vertical follow mirrors the horizontal one with centerY and lockHeight. panY also
        // absorbs any exception from the map.
        if ((screenY = worldToScreenY(dy)) > centerY + lockHeight) {
            if (screenY - (centerY + lockHeight) > 14) {
                if (applyY) {
                    panY(14);
                }
            } else if (applyY) {
                panY(screenY - centerY - lockHeight);
            }
        }
        // A target above centerY pans up by at most 14 px per call.
        if (screenY < centerY) {
            if (screenY - centerY < -14) {
                if (applyY) {
                    panY(-14);
                }
            } else if (applyY) {
                panY(screenY - centerY);
            }
        }
        // Compares clamped positions, so a pan that only ran into a bound leaves scrolled false.
        scrolled = (scrollX == oldScrollX && scrollY == oldScrollY) ? false : true;
    }

    /**
     * Moves the scroll so the viewport centre lands on (x, y), subject to the clamps. For example,
     * with scrollX 0, offset 0 and width 128, x = 300 asks for a delta of 300 - 64 = 236. The map
     * itself is not scrolled here.
     */
    private void centerOn(int x, int y) {
        moveViewX(x - (scrollX + viewOffsetX + (viewWidth >> 1)), false);
        moveViewY(y - (scrollY + viewOffsetY + (viewHeight >> 1)), false);
    }

    /**
     * A kind of 2 or more knocks the player up (velocityY -5) and sideways in the direction they
     * face, in state 5. Smaller kinds lift the player by 16 px, or bounce them back off the top of
     * the map.
     */
    public final void handleBounce(int kind) {
        if (kind >= 2) {
            GameCanvas.velocityY = -5;
            GameCanvas.velocityX = GameCanvas.player.facing == 1 ? -5 : 5;
            GameCanvas.player.onStateChange(5, GameCanvas.player.facing);
            return;
        }
        // Near the top, the player is pushed away from the facing direction and their facing is
        // flipped.
        if (GameCanvas.player.y - 16 <= 0) {
            GameCanvas.velocityY = 0;
            GameCanvas.velocityX = GameCanvas.player.facing == 1 ? 5 : -5;
            GameCanvas.player.onStateChange(5, GameCanvas.player.facing == 1 ? 0 : 1);
            return;
        }
        // A lift that would still leave y at or past the map bottom is skipped.
        if (GameCanvas.player.y - 16 >= currentMap.pixelHeight) {
            return;
        }
        GameCanvas.player.y -= 16;
    }

    /**
     * Moves the player 2 px up or down when the target cell allows it, and otherwise snaps, drops
     * or knocks the player back according to that cell's value.
     */
    public final void stepVertical(boolean up) {
        int delta = up ? -2 : 2;
        // Reaching the top edge bounces the player away, as in handleBounce.
        if (GameCanvas.player.y + delta <= 0) {
            GameCanvas.velocityY = -5;
            GameCanvas.velocityX = GameCanvas.player.facing == 1 ? 5 : -5;
            GameCanvas.player.onStateChange(5, GameCanvas.player.facing == 1 ? 0 : 1);
            return;
        }
        // A step that would reach the map bottom, or land on a cell outside the grid, does
        // nothing.
        if (GameCanvas.player.y + delta >= currentMap.pixelHeight) {
            return;
        }
        int cell;
        if ((cell = currentMap.cellIndexAt(GameCanvas.player.x, GameCanvas.player.y + delta)) < 0 || cell >= currentMap.tileRows * currentMap.tileCols) {
            return;
        }
        int cellType;
        // Values -1, 0, 1, 6, 7 and 12 stop vertical stepping. Values 2-5 and 13 let the step
        // through. Any other value leaves the player where they are.
        switch (cellType = currentMap.getCellValue(cell)) {
            case -1:
            case 0:
            case 1:
            case 6:
            case 7:
            case 12:
                // moving up into a blocking tile knocks the player back down
                if (up) {
                    GameCanvas.velocityX = GameCanvas.player.facing == 0 ? 5 : -5;
                    GameCanvas.velocityY = -16;
                    // Writes a fixed value into the shared currentKey of the com.dralatec.pub
                    // GameCanvas before the state change.
                    com.dralatec.pub.GameCanvas.currentKey = 268435455;
                    GameCanvas.player.onStateChange(5, GameCanvas.player.facing);
                    return;
                }
                // Stepping down onto one of these cells stops all motion before the cell is
                // resolved.
                GameCanvas.velocityX = 0;
                GameCanvas.velocityY = 0;
                switch (cellType) {
                    // Value -1 drops the player a full tile and sets state 5, unless they are in
                    // state 12, in which case they stay put.
                    case -1:
                        if (GameCanvas.player.state == 12) {
                            return;
                        }
                        GameCanvas.player.y += currentMap.tileHeight;
                        GameCanvas.player.onStateChange(5, GameCanvas.player.facing);
                        return;
                    case 0:
                    case 1:
                    case 6:
                    case 7:
                        applyTile(cell, GameCanvas.player.facing, false, false);
                        GameCanvas.player.onStateChange(4, GameCanvas.player.facing);
                        return;
                    // Value 12 snaps to the cell one row below (cell + tileCols) rather than to
                    // itself.
                    case 12:
                        applyTile(cell + currentMap.tileCols, GameCanvas.player.facing, false, false);
                        GameCanvas.player.onStateChange(4, GameCanvas.player.facing);
                        return;
                    default:
                        return;
                }
            // Only these values move the player by the 2 px step itself.
            case 2:
            case 3:
            case 4:
            case 5:
            case 13:
                GameCanvas.player.y += delta;
                return;
            default:
                return;
        }
    }

    /**
     * Applies the velocity for one frame against the target cell. Returns true when the player was
     * snapped or attached to a cell this frame. Values 0 and 1 are the only ones that also add
     * both velocity components to the position.
     */
    public final boolean updatePlayerMotion() {
        // Horizontal velocity is dropped at the map edges or outside the scroll window, and the
        // rest of the frame runs with the vertical velocity alone.
        if (GameCanvas.player.x + GameCanvas.velocityX <= 0 || GameCanvas.player.x + GameCanvas.velocityX >= currentMap.pixelWidth || isOutOfRange(GameCanvas.player.x + GameCanvas.velocityX, GameCanvas.player.hitWidth)) {
            GameCanvas.velocityX = 0;
        }
        // Reaching the top resets y to 30 and stops vertical motion.
        if (GameCanvas.player.y + GameCanvas.velocityY <= 0) {
            GameCanvas.velocityY = 0;
            GameCanvas.player.y = 30;
            return false;
        }
        // Falling past the bottom is ignored until the player is more than 30 px below it. Only
        // then does setScreenDeferred(12, true) run.
        if (GameCanvas.player.y + GameCanvas.velocityY >= currentMap.pixelHeight) {
            if (GameCanvas.player.y - currentMap.pixelHeight > 30) {
                game.setScreenDeferred(12, true);
            }
            return false;
        }
        // This cell is not range-checked before getCellValue, unlike in the methods that test the
        // index against the grid size.
        int cell = currentMap.cellIndexAt(GameCanvas.player.x + GameCanvas.velocityX, GameCanvas.player.y + GameCanvas.velocityY);
        int cellType;
        switch (cellType = currentMap.getCellValue(cell)) {
            // The move is applied first, and then y is snapped onto the cell through applyTile.
            case 0:
            case 1:
                GameCanvas.player.x = GameCanvas.player.x + GameCanvas.velocityX;
                GameCanvas.player.y = GameCanvas.player.y + GameCanvas.velocityY;
                applyTile(cell, 0, false, false);
                GameCanvas.player.onStateChange(4, GameCanvas.player.facing);
                return true;
            // A dying player facing 0 is pushed 8 px past the cell's right edge and may chain onto
            // a value-7 neighbour. Otherwise a player facing 1 attaches in state 6, with y at the
            // row top + 12, when canContinue is set or velocityX is negative.
            case 2:
                if (GameCanvas.player.facing == 0 && GameCanvas.dying) {
                    GameCanvas.velocityX = 0;
                    GameCanvas.player.x = (cell % currentMap.tileCols * currentMap.tileWidth + currentMap.tileWidth) + 8;
                    if (currentMap.getCellValue(cell + 1) == 7) {
                        return applyTile(cell + 1, 0, false, false);
                    }
                    return false;
                } else if (GameCanvas.player.facing != 1 || (!GameCanvas.canContinue && GameCanvas.velocityX >= 0)) {
                    break;
                } else {
                    applyTile(cell, 0, false, false);
                    GameCanvas.player.onStateChange(6, 1);
                    GameCanvas.player.y = (cell / currentMap.tileCols * currentMap.tileHeight) + 12;
                    return true;
                }
            // Mirror of value 2: a dying player facing 1 goes 8 px left of the cell and may chain
            // onto a value-6 neighbour on the left. If that neighbour is not 6, the facing test
            // below breaks out, because facing is 1.
            case 3:
                if (GameCanvas.player.facing == 1 && GameCanvas.dying) {
                    GameCanvas.velocityX = 0;
                    GameCanvas.player.x = (cell % currentMap.tileCols * currentMap.tileWidth) - 8;
                    if (currentMap.getCellValue(cell - 1) == 6) {
                        return applyTile(cell - 1, 0, false, false);
                    }
                }
                // Attachment here needs facing 0 and either canContinue or a positive velocityX.
                if (GameCanvas.player.facing != 0 || (!GameCanvas.canContinue && GameCanvas.velocityX <= 0)) {
                    break;
                } else {
                    applyTile(cell, 0, false, false);
                    GameCanvas.player.onStateChange(6, 0);
                    GameCanvas.player.y = (cell / currentMap.tileCols * currentMap.tileHeight) + 12;
                    return true;
                }
            // Like value 3, but it attaches in state 12 and has no velocity or canContinue
            // condition.
            case 4:
                if (GameCanvas.player.facing == 1 && GameCanvas.dying) {
                    GameCanvas.velocityX = 0;
                    GameCanvas.player.x = (cell % currentMap.tileCols * currentMap.tileWidth) - 8;
                    if (currentMap.getCellValue(cell - 1) == 6) {
                        return applyTile(cell - 1, 0, false, false);
                    }
                }
                if (GameCanvas.player.facing != 0) {
                    break;
                } else {
                    applyTile(cell, 0, false, false);
                    GameCanvas.player.onStateChange(12, 0);
                    GameCanvas.player.y = (cell / currentMap.tileCols * currentMap.tileHeight) + 12;
                    return true;
                }
            // Value 5 attaches in state 12 regardless of velocity. Value 13 attaches in state 6
            // and, like value 3, needs canContinue or a positive velocityX.
            case 5:
            case 13:
                if (GameCanvas.player.facing == 1 && GameCanvas.dying) {
                    GameCanvas.velocityX = 0;
                    GameCanvas.player.x = (cell % currentMap.tileCols * currentMap.tileWidth) - 8;
                    if (currentMap.getCellValue(cell - 1) == 6) {
                        return applyTile(cell - 1, 0, false, false);
                    }
                }
                if (GameCanvas.player.facing != 0 || (cellType != 5 && !GameCanvas.canContinue && GameCanvas.velocityX <= 0)) {
                    break;
                } else {
                    applyTile(cell, 0, false, false);
                    GameCanvas.player.onStateChange(cellType == 5 ? 12 : 6, 0);
                    GameCanvas.player.y = (cell / currentMap.tileCols * currentMap.tileHeight) + 12;
                    return true;
                }
            // Values 6 and 7 leave x and y to applyTile, which places x at the cell edge and y
            // from the neighbouring ground cell.
            case 6:
                applyTile(cell, 0, false, false);
                GameCanvas.player.onStateChange(4, GameCanvas.player.facing);
                return true;
            case 7:
                applyTile(cell, 0, false, false);
                GameCanvas.player.onStateChange(4, GameCanvas.player.facing);
                return true;
            // If applyTile does not land the player, horizontal velocity is dropped and the frame
            // is replayed vertically. The replay has velocityX 0, so it cannot recurse again from
            // this branch.
            case 8:
                if (applyTile(cell, 0, false, false)) {
                    return true;
                }
                // Same replay rule for value 9.
                if (GameCanvas.velocityX != 0) {
                    GameCanvas.velocityX = 0;
                    updatePlayerMotion();
                    break;
                }
                break;
            case 9:
                if (applyTile(cell, 0, false, false)) {
                    return true;
                }
                if (GameCanvas.velocityX != 0) {
                    GameCanvas.velocityX = 0;
                    updatePlayerMotion();
                    break;
                }
                break;
            // Value 10 snaps to the cell one row up, with snapX so that x is centred on that
            // column.
            case 10:
                applyTile(cell - currentMap.tileCols, GameCanvas.player.facing, false, true);
                GameCanvas.player.onStateChange(4, GameCanvas.player.facing);
                return true;
            // Value 11 cancels upward velocity only. Downward motion is left as it was, and
            // nothing is moved.
            case 11:
                if (GameCanvas.velocityY < 0) {
                    GameCanvas.velocityY = 0;
                    break;
                }
                break;
        }
        return false;
    }

    /**
     * Checks a step of dir pixels. Returns -1 when the step is blocked or fully resolved by
     * snapping, 0 when the player attached to or was placed at a cell, and 1 when the caller may
     * move freely.
     */
    public final int tryMoveHorizontal(int dir) {
        // Unlike isOutOfRange, this compares the full hitWidth, not half of it, against the map
        // edges.
        if (GameCanvas.player.x - GameCanvas.player.hitWidth + dir <= 0 || GameCanvas.player.x + GameCanvas.player.hitWidth + dir >= currentMap.pixelWidth || isOutOfRange(GameCanvas.player.x + dir, GameCanvas.player.hitWidth)) {
            return -1;
        }
        int cell;
        if ((cell = currentMap.cellIndexAt(GameCanvas.player.x + dir, GameCanvas.player.y)) < 0) {
            return -1;
        }
        int cellType;
        switch (cellType = currentMap.getCellValue(cell)) {
            // Values 2-5 and 13 attach a non-dying player who faces the matching way, with the
            // same states and y rule as updatePlayerMotion. A dying player is pushed off the cell
            // instead, and the result is 0 only if the chained applyTile lands.
            case 2:
                if (GameCanvas.player.facing != 1) {
                    break;
                } else if (!GameCanvas.dying) {
                    applyTile(cell, 0, false, false);
                    GameCanvas.player.onStateChange(6, 1);
                    GameCanvas.player.y = (cell / currentMap.tileCols * currentMap.tileHeight) + 12;
                    return 0;
                } else {
                    GameCanvas.velocityX = 0;
                    GameCanvas.player.x = (cell % currentMap.tileCols * currentMap.tileWidth + currentMap.tileWidth) + 8;
                    if (currentMap.getCellValue(cell + 1) == 7) {
                        return applyTile(cell + 1, 0, false, false) ? 0 : -1;
                    }
                    return -1;
                }
            case 3:
                if (GameCanvas.player.facing != 0) {
                    break;
                } else if (!GameCanvas.dying) {
                    applyTile(cell, 0, false, false);
                    GameCanvas.player.onStateChange(6, 0);
                    GameCanvas.player.y = (cell / currentMap.tileCols * currentMap.tileHeight) + 12;
                    return 0;
                } else {
                    GameCanvas.velocityX = 0;
                    GameCanvas.player.x = (cell % currentMap.tileCols * currentMap.tileWidth) - 8;
                    if (currentMap.getCellValue(cell - 1) == 6) {
                        return applyTile(cell - 1, 0, false, false) ? 0 : -1;
                    }
                    return -1;
                }
            case 4:
                if (GameCanvas.player.facing != 0) {
                    break;
                } else if (!GameCanvas.dying) {
                    applyTile(cell, 0, false, false);
                    GameCanvas.player.onStateChange(12, 0);
                    GameCanvas.player.y = (cell / currentMap.tileCols * currentMap.tileHeight) + 12;
                    return 0;
                } else {
                    GameCanvas.velocityX = 0;
                    GameCanvas.player.x = (cell % currentMap.tileCols * currentMap.tileWidth) - 8;
                    if (currentMap.getCellValue(cell - 1) == 6) {
                        return applyTile(cell - 1, 0, false, false) ? 0 : -1;
                    }
                    return -1;
                }
            case 5:
            case 13:
                if (GameCanvas.player.facing != 0) {
                    break;
                } else if (!GameCanvas.dying) {
                    applyTile(cell, 0, false, false);
                    GameCanvas.player.onStateChange(cellType == 5 ? 12 : 6, 0);
                    GameCanvas.player.y = (cell / currentMap.tileCols * currentMap.tileHeight) + 12;
                    return 0;
                } else {
                    GameCanvas.velocityX = 0;
                    GameCanvas.player.x = (cell % currentMap.tileCols * currentMap.tileWidth) - 8;
                    if (currentMap.getCellValue(cell - 1) == 6) {
                        return applyTile(cell - 1, 0, false, false) ? 0 : -1;
                    }
                    return -1;
                }
            // Values 8 and 9 always block a living player after applyTile positions them. A dying
            // player is placed beside the cell and may chain to a value-6 or value-7 neighbour.
            case 8:
                if (!GameCanvas.dying) {
                    applyTile(cell, 0, false, false);
                    return -1;
                }
                GameCanvas.velocityX = 0;
                GameCanvas.player.x = (cell % currentMap.tileCols * currentMap.tileWidth) - 8;
                if (currentMap.getCellValue(cell - 1) == 6) {
                    return applyTile(cell - 1, 0, false, false) ? 0 : -1;
                }
                return -1;
            case 9:
                if (!GameCanvas.dying) {
                    applyTile(cell, 0, false, false);
                    return -1;
                }
                GameCanvas.velocityX = 0;
                GameCanvas.player.x = (cell % currentMap.tileCols * currentMap.tileWidth + currentMap.tileWidth) + 8;
                if (currentMap.getCellValue(cell + 1) == 7) {
                    return applyTile(cell + 1, 0, false, false) ? 0 : -1;
                }
                return -1;
            // Value 10 snaps onto the cell above but still reports the step as free.
            case 10:
                applyTile(cell - currentMap.tileCols, GameCanvas.player.facing, false, true);
                break;
        }
        // Values not handled above, and attach cases where the facing does not match, leave the
        // player free to move.
        return 1;
    }

    /**
     * True only for directions 0 and 1 while the player is in state 1 or 2.
     */
    public final boolean canWalk(int dir) {
        if (dir != 1 && dir != 0) {
            return false;
        }
        switch (GameCanvas.player.state) {
            case 1:
            case 2:
                return true;
            default:
                return false;
        }
    }

    /**
     * Probes 6 px ahead of the enemy and enemyScore[index] px below it. Ground values snap the
     * enemy and set state 1. Attach values set state 8 with the same x offsets from the cell's
     * left edge that applyTile uses for the player: +2 for value 2, +12 for values 3 and 4, +8 for
     * values 5 and 13.
     */
    public final boolean tryLandEnemy(int dir, int index) {
        int enemyX = game.enemies[index].x;
        switch (dir) {
            case 0:
                enemyX += 6;
                break;
            case 1:
                enemyX -= 6;
                break;
        }
        // enemyScore[index] is used as the vertical probe distance.
        int probeY = game.enemies[index].y + game.enemyScore[index];
        int cell;
        // The grid check allows an index equal to tileRows * tileCols.
        if ((cell = currentMap.cellIndexAt(enemyX, probeY)) >= 0 && cell <= currentMap.tileRows * currentMap.tileCols) {
            switch (currentMap.getCellValue(cell)) {
                case 0:
                case 1:
                case 6:
                case 7:
                    snapEnemyToGround(index, cell);
                    game.enemies[index].onStateChange(1, dir);
                    return true;
                // Value 2 accepts only dir 1. Values 3, 4, 5 and 13 accept only dir 0.
                case 2:
                    if (dir == 1) {
                        game.enemies[index].x = (cell % currentMap.tileCols * currentMap.tileWidth) + 2;
                        game.enemies[index].onStateChange(8, 1);
                        return true;
                    }
                    return false;
                case 3:
                    if (dir == 0) {
                        game.enemies[index].x = (cell % currentMap.tileCols * currentMap.tileWidth) + 12;
                        game.enemies[index].onStateChange(8, 0);
                        return true;
                    }
                    return false;
                case 4:
                    if (dir == 0) {
                        game.enemies[index].x = (cell % currentMap.tileCols * currentMap.tileWidth) + 12;
                        game.enemies[index].onStateChange(8, 0);
                        return true;
                    }
                    return false;
                case 5:
                    if (dir == 0) {
                        game.enemies[index].x = (cell % currentMap.tileCols * currentMap.tileWidth) + 8;
                        game.enemies[index].onStateChange(8, 0);
                        return true;
                    }
                    return false;
                case 13:
                    if (dir == 0) {
                        game.enemies[index].x = (cell % currentMap.tileCols * currentMap.tileWidth) + 8;
                        game.enemies[index].onStateChange(8, 0);
                        return true;
                    }
                    return false;
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * True when the cell 10 px above the enemy has one of the attachable values 2-5 or 13.
     */
    public final boolean canClimbUp(int index) {
        int enemyX = game.enemies[index].x;
        int enemyY = game.enemies[index].y - 10;
        int cell;
        if ((cell = currentMap.cellIndexAt(enemyX, enemyY)) >= 0 && cell <= currentMap.tileRows * currentMap.tileCols) {
            switch (currentMap.getCellValue(cell)) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 13:
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * Walks an enemy 6 px per call in the direction it faces, following ground cells and falling
     * through empty ones. It does nothing while GameCanvas.checkKey6() is true.
     */
    public final void updateEnemy(int index) {
        if (GameCanvas.checkKey6()) {
            return;
        }
        // The probe point is 6 px ahead: toward smaller x for facing 1, larger x otherwise.
        int probeX = game.enemies[index].x + ((game.enemies[index].facing == 1 ? -1 : 1) * 6);
        int enemyY = game.enemies[index].y;
        // An enemy more than 100 px beyond either map edge is put into state 6 and not moved.
        if (game.enemies[index].x <= -100 || game.enemies[index].x >= currentMap.pixelWidth + 100) {
            game.enemies[index].onStateChange(6, 0);
            return;
        }
        int probeCell;
        // Outside the grid the enemy keeps walking with no ground check.
        if ((probeCell = currentMap.cellIndexAt(probeX, enemyY)) < 0 || probeCell >= currentMap.tileCols * currentMap.tileRows) {
            game.enemies[index].x += (game.enemies[index].facing == 1 ? -1 : 1) * 6;
            return;
        }
        int cellAgain;
        // Values -1 and 99 make the enemy fall 15 px while advancing. Value 0 places it at the row
        // top + 12 and value 1 at the row top + 8. Any other value turns it around.
        switch (currentMap.getCellValue(cellAgain = currentMap.cellIndexAt(probeX, enemyY))) {
            case -1:
            case 99:
                game.enemies[index].y += 15;
                game.enemies[index].x += (game.enemies[index].facing == 1 ? -1 : 1) * 6;
                return;
            case 0:
                game.enemies[index].y = (cellAgain / currentMap.tileCols * currentMap.tileHeight) + 12;
                game.enemies[index].x += (game.enemies[index].facing == 1 ? -1 : 1) * 6;
                return;
            case 1:
                game.enemies[index].y = (cellAgain / currentMap.tileCols * currentMap.tileHeight) + 8;
                game.enemies[index].x += (game.enemies[index].facing == 1 ? -1 : 1) * 6;
                return;
            default:
                // The turn-around is state 1 with the facing flipped.
                game.enemies[index].onStateChange(1, game.enemies[index].facing == 1 ? 0 : 1);
                return;
        }
    }

    /**
     * Moves the enemy toward a point near the player, with horizontal inertia shared through swayX
     * and vertical moves of 5 px. While game.isActive() is false, the target is a random wander
     * point that is picked again periodically.
     */
    public final void updateEnemyChase(int index) {
        int playerX = GameCanvas.player.x;
        int playerY = GameCanvas.player.y;
        int range = 60;
        if (!game.isActive()) {
            // A counter of 0 picks a new wander point on the visible screen (random offsets from
            // scrollX and scrollY), a random counter start in 0..40, and a range in 60..120. The
            // counter then climbs to 50 and resets, so the point lasts up to 50 calls.
            if (game.enemyLaunch[index] == 0) {
                game.enemyMoved[index] = com.dralatec.pub.GameCanvas.randomInRange(0, 128) + scrollX;
                game.enemyAlert[index] = com.dralatec.pub.GameCanvas.randomInRange(0, 160) + scrollY;
                game.enemyLaunch[index] = com.dralatec.pub.GameCanvas.randomInRange(0, 40);
                game.enemyFlags[index] = com.dralatec.pub.GameCanvas.randomInRange(60, 120);
            }
            // The counter advances on every inactive call, whether or not a new point was just
            // picked.
            game.enemyLaunch[index]++;
            if (game.enemyLaunch[index] >= 50) {
                game.enemyLaunch[index] = 0;
            }
            playerX = game.enemyMoved[index];
            playerY = game.enemyAlert[index];
            range = game.enemyFlags[index];
        }
        // Outside ±range of the target x, swayX is nudged 2 toward it and clamped to ±swayLimit.
        // Inside the range it keeps its value, so the enemy coasts.
        if (game.enemies[index].x > playerX + range) {
            swayX -= 2;
            if (swayX < -swayLimit) {
                swayX = -swayLimit;
            }
        }
        if (game.enemies[index].x < playerX - range) {
            swayX += 2;
            if (swayX > swayLimit) {
                swayX = swayLimit;
            }
        }
        // Facing follows the sign of swayX: a negative value turns to facing 1, a positive one to
        // facing 0.
        if (game.enemies[index].facing == 0 && swayX < 0) {
            game.enemies[index].onStateChange(1, 1);
        }
        if (game.enemies[index].facing == 1 && swayX > 0) {
            game.enemies[index].onStateChange(1, 0);
        }
        game.enemies[index].x += swayX;
        // The vertical target is playerY - hitHeight + 30. The enemy moves 5 px per call until
        // within 5, then lands on it exactly. For example, y 100 toward 120 gives 105, and y 118
        // gives 120.
        if (Math.abs(game.enemies[index].y - (playerY - GameCanvas.player.hitHeight + 30)) > 5) {
            game.enemies[index].y += ((game.enemies[index].y > playerY - GameCanvas.player.hitHeight + 30 ? -1 : 1) * 5);
        } else {
            game.enemies[index].y += (playerY - GameCanvas.player.hitHeight + 30) - game.enemies[index].y;
        }
    }

    /**
     * Looks one row up and one column ahead (+1 for dir 0, -1 otherwise) and is true only if that
     * cell's value is -1. Indices outside the grid give false.
     */
    public final boolean isClearAboveAhead(int x, int y, int dir) {
        int cell;
        if ((cell = currentMap.cellIndexAt(x, y)) < 0 || cell > currentMap.tileCols * currentMap.tileRows) {
            return false;
        }
        int above;
        // Plain index arithmetic is used, so at the first or last column the neighbour is taken
        // from the adjacent row.
        if ((above = cell + (dir == 0 ? -currentMap.tileCols + 1 : (-currentMap.tileCols) - 1)) < 0 || above > currentMap.tileCols * currentMap.tileRows) {
            return false;
        }
        return currentMap.getCellValue(above) == -1;
    }

    /**
     * True when the enemy can move distance px: off the grid, outside the scroll window, or onto a
     * ground cell with value 0 or 1, which also snaps it. All other values block. The flag
     * argument is not read.
     */
    public final boolean canWalkEnemy(int dir, int index, int distance, boolean flag) {
        int enemyX = game.enemies[index].x;
        switch (dir) {
            case 0:
                enemyX += distance;
                break;
            case 1:
                enemyX -= distance;
                break;
        }
        int cell;
        if ((cell = currentMap.cellIndexAt(enemyX, game.enemies[index].y)) >= 0 && cell <= currentMap.tileRows * currentMap.tileCols) {
            // Outside the window there is no tile check, and the move is allowed.
            if (enemyX < scrollMinX || enemyX > scrollMaxX) {
                return true;
            }
            switch (currentMap.getCellValue(cell)) {
                case 0:
                case 1:
                    snapEnemyToGround(index, cell);
                    return true;
                case 6:
                case 7:
                    return false;
                default:
                    return false;
            }
        }
        return true;
    }

    /**
     * Like canWalkEnemy, but stricter. Off the grid, or within 20 px of a window edge, is refused.
     * Values 6 and 7 are allowed without snapping. Only values 0 and 1 snap the enemy.
     */
    public final boolean canStepEnemy(int dir, int index, int distance) {
        int enemyX = game.enemies[index].x;
        switch (dir) {
            case 0:
                enemyX += distance;
                break;
            case 1:
                enemyX -= distance;
                break;
        }
        int cell;
        if ((cell = currentMap.cellIndexAt(enemyX, game.enemies[index].y)) >= 0 && cell <= currentMap.tileRows * currentMap.tileCols) {
            // The 20 px margin keeps stepping enemies at least that far inside
            // scrollMinX..scrollMaxX.
            if (enemyX - 20 < scrollMinX || enemyX + 20 > scrollMaxX) {
                return false;
            }
            switch (currentMap.getCellValue(cell)) {
                case 0:
                case 1:
                    snapEnemyToGround(index, cell);
                    return true;
                case 6:
                case 7:
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * Probes 10 px ahead and 10 px down. On a ground or edge value the enemy is snapped onto it
     * and true is returned. Always false while GameCanvas.checkKey8() is true.
     */
    public final boolean tryStepDown(int dir, int index) {
        if (GameCanvas.checkKey8()) {
            return false;
        }
        int enemyX = game.enemies[index].x;
        switch (dir) {
            case 0:
                enemyX += 10;
                break;
            case 1:
                enemyX -= 10;
                break;
        }
        int enemyY = game.enemies[index].y;
        // The downward offset lets the probe find the ground one small step lower.
        enemyY += 10;
        int cell;
        if ((cell = currentMap.cellIndexAt(enemyX, enemyY)) >= 0 && cell <= currentMap.tileRows * currentMap.tileCols) {
            switch (currentMap.getCellValue(cell)) {
                case 0:
                case 1:
                case 6:
                case 7:
                    snapEnemyToGround(index, cell);
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * Slides the enemy across runs of edge cells to the ground cell they lead to, and then sets y
     * from that cell's value.
     */
    private void snapEnemyToGround(int index, int cell) {
        // Each value-7 cell shifts the enemy one tile to the right. For example, with tileWidth
        // 16, one 7 followed by a 0 adds 16 to x and snaps y to the row top + 12.
        while (currentMap.getCellValue(cell) == 7) {
            game.enemies[index].x += currentMap.tileWidth;
            cell++;
        }
        // The value-6 walk to the left runs after the value-7 walk, so it also undoes a rightward
        // walk that ended on a 6.
        while (currentMap.getCellValue(cell) == 6) {
            game.enemies[index].x -= currentMap.tileWidth;
            cell--;
        }
        // Cells with values other than 0 and 1 leave y unchanged.
        if (currentMap.getCellValue(cell) == 0) {
            game.enemies[index].y = (cell / currentMap.tileCols * currentMap.tileHeight) + 12;
        } else if (currentMap.getCellValue(cell) == 1) {
            game.enemies[index].y = (cell / currentMap.tileCols * currentMap.tileHeight) + 8;
        }
    }

    /**
     * Moves the player 10 px in dir 0 or 1 if both the current cell and the target cell allow it,
     * returning true only then. Other dir values pass the checks without moving. bumpEnabled is
     * cleared when the probe leaves the view or the grid, or when either cell's id is 19.
     */
    public final boolean tryMovePlayer(int dir, int x, int y) {
        int probeX = x;
        int probeY = y;
        switch (dir) {
            case 0:
                probeX += 10;
                break;
            case 1:
                probeX -= 10;
                break;
        }
        // checkTop is true, so the probe is rejected if its top, y - hitHeight, reaches 0.
        if (isOutOfView(probeX, probeY, GameCanvas.player.hitWidth, GameCanvas.player.hitHeight, true)) {
            GameCanvas.bumpEnabled = false;
            return false;
        }
        int targetCell;
        if ((targetCell = currentMap.cellIndexAt(probeX, probeY)) < 0) {
            GameCanvas.bumpEnabled = false;
            return false;
        }
        // The cell the player stands in is resolved first. Attach values and -1 refuse the move,
        // while ground and edge values re-snap the player.
        int playerCell = currentMap.cellIndexAt(GameCanvas.player.x, GameCanvas.player.y);
        if (currentMap.getCellId(playerCell) == 19) {
            GameCanvas.bumpEnabled = false;
        }
        // If the player's own cell is off the grid, both tile checks are skipped and the move goes
        // ahead.
        if (playerCell >= 0) {
            switch (currentMap.getCellValue(playerCell)) {
                case -1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 13:
                    return false;
                case 0:
                case 1:
                    // For dir 2 or 3 the player is only re-snapped onto the ground cell, and no
                    // move follows.
                    if (dir == 3 || dir == 2) {
                        applyTile(playerCell, dir, false, false);
                        return false;
                    }
                    applyTile(playerCell, dir, false, false);
                    break;
                case 6:
                    applyTile(playerCell, dir, false, false);
                    return false;
                case 7:
                    applyTile(playerCell, dir, false, false);
                    return false;
                case 8:
                    GameCanvas.player.x = (playerCell % currentMap.tileCols * currentMap.tileWidth) - 2;
                    return false;
                case 9:
                    GameCanvas.player.x = (playerCell % currentMap.tileCols * currentMap.tileWidth) + 18;
                    return false;
                default:
                    break;
            }
            // The target is tested only when it differs from player.cellIndex. That field is
            // compared here, not playerCell.
            if (GameCanvas.player.cellIndex != targetCell) {
                if (currentMap.getCellId(targetCell) == 19) {
                    GameCanvas.bumpEnabled = false;
                }
                switch (currentMap.getCellValue(targetCell)) {
                    case -1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 13:
                        // A blocked target places the player beside it with the forced branch of
                        // applyTile. With tileWidth 16 and column 10, dir 0 gives x 155 and dir 1
                        // gives x 181.
                        applyTile(targetCell, dir, true, false);
                        return false;
                    case 6:
                        return false;
                    case 7:
                        return false;
                    case 8:
                        GameCanvas.player.x = (targetCell % currentMap.tileCols * currentMap.tileWidth) - 2;
                        return false;
                    case 9:
                        GameCanvas.player.x = (targetCell % currentMap.tileCols * currentMap.tileWidth) + 18;
                        return false;
                    default:
                        break;
                }
            }
        }
        // Reached only when neither cell refused the move.
        switch (dir) {
            case 0:
                GameCanvas.player.x += 10;
                break;
            case 1:
                GameCanvas.player.x -= 10;
                break;
        }
        return true;
    }

    /**
     * Drops a falling item onto ground cells. It returns true when the item should stop, and marks
     * items more than 20 px below the map bottom with state 2.
     */
    public final boolean tryLandItem(int index) {
        // The out-of-map state is set before any cell lookup, and the result is false.
        if (game.itemY[index] - 20 >= currentMap.pixelHeight) {
            game.itemStates[index] = 2;
            return false;
        }
        int cell;
        if ((cell = currentMap.cellIndexAt(game.itemX[index], game.itemY[index])) < 0) {
            return false;
        }
        switch (currentMap.getCellValue(cell)) {
            case 0:
                game.itemY[index] = (cell / currentMap.tileCols * currentMap.tileHeight) + 12;
                return true;
            case 1:
                game.itemY[index] = (cell / currentMap.tileCols * currentMap.tileHeight) + 8;
                return true;
            case 6:
                if (currentMap.getCellValue(cell - 1) == 0) {
                    game.itemY[index] = (cell / currentMap.tileCols * currentMap.tileHeight) + 12;
                    return true;
                }
                if (currentMap.getCellValue(cell - 1) == 1) {
                    game.itemY[index] = (cell / currentMap.tileCols * currentMap.tileHeight) + 8;
                    return true;
                }
                // A value-6 or value-7 cell stops the item even when its neighbour is not ground,
                // leaving itemY as it was.
                return true;
            case 7:
                if (currentMap.getCellValue(cell + 1) == 0) {
                    game.itemY[index] = (cell / currentMap.tileCols * currentMap.tileHeight) + 12;
                    return true;
                }
                if (currentMap.getCellValue(cell + 1) == 1) {
                    game.itemY[index] = (cell / currentMap.tileCols * currentMap.tileHeight) + 8;
                    return true;
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Checks the cell diagonally up and ahead of the player. Returns 1 if its value is -1, 0 if it
     * is one of the attach values 2-5 or 13, and -1 otherwise or off the grid.
     */
    public final int checkLadderAhead() {
        int cell;
        if ((cell = currentMap.cellIndexAt(GameCanvas.player.x, GameCanvas.player.y)) < 0 || cell >= currentMap.tileRows * currentMap.tileCols) {
            return -1;
        }
        // A facing other than 0 or 1 checks the player's own cell instead of the diagonal one.
        switch (GameCanvas.player.facing) {
            case 0:
                cell = (cell - currentMap.tileCols) + 1;
                break;
            case 1:
                cell = (cell - currentMap.tileCols) - 1;
                break;
        }
        if (cell < 0 || cell >= currentMap.tileCols * currentMap.tileRows) {
            return -1;
        }
        switch (currentMap.getCellValue(cell)) {
            case -1:
                return 1;
            case 2:
            case 3:
            case 4:
            case 5:
            case 13:
                return 0;
            default:
                return -1;
        }
    }

    /**
     * Places the player on a cell by its value: y at the row top + 12 or + 8 for ground values, x
     * at a fixed offset from the column's left edge for the others. For example, with 16 px tiles
     * and tileCols 20, cell 45 with value 0 gives y = 2 * 16 + 12 = 44, and with snapX, x = 5 * 16
     * + 8 = 88.
     */
    private boolean applyTile(int cell, int dir, boolean forced, boolean snapX) {
        if (!forced) {
            switch (currentMap.getCellValue(cell)) {
                case 0:
                    GameCanvas.player.y = (cell / currentMap.tileCols * currentMap.tileHeight) + 12;
                    if (snapX) {
                        GameCanvas.player.x = (cell % currentMap.tileCols * currentMap.tileWidth) + (currentMap.tileWidth / 2);
                        break;
                    }
                    break;
                case 1:
                    GameCanvas.player.y = (cell / currentMap.tileCols * currentMap.tileHeight) + 8;
                    if (snapX) {
                        GameCanvas.player.x = (cell % currentMap.tileCols * currentMap.tileWidth) + (currentMap.tileWidth / 2);
                        break;
                    }
                    break;
                case 2:
                    GameCanvas.player.x = (cell % currentMap.tileCols * currentMap.tileWidth) + 2;
                    break;
                case 3:
                    GameCanvas.player.x = (cell % currentMap.tileCols * currentMap.tileWidth) + 12;
                    break;
                case 4:
                    GameCanvas.player.x = (cell % currentMap.tileCols * currentMap.tileWidth) + 12;
                    break;
                case 5:
                    GameCanvas.player.x = (cell % currentMap.tileCols * currentMap.tileWidth) + 8;
                    break;
                // Value 6 sets x 2 px left of the cell and takes y from the left neighbour,
                // continuing left across further 6 cells. Value 7 mirrors this to the right with x
                // at the left edge + 18.
                case 6:
                    GameCanvas.player.x = (cell % currentMap.tileCols * currentMap.tileWidth) - 2;
                    if (currentMap.getCellValue(cell - 1) == 0) {
                        GameCanvas.player.y = (cell / currentMap.tileCols * currentMap.tileHeight) + 12;
                        if (GameCanvas.player.state == 5) {
                            GameCanvas.player.onStateChange(4, GameCanvas.player.facing);
                            return true;
                        }
                        break;
                    } else if (currentMap.getCellValue(cell - 1) == 1) {
                        GameCanvas.player.y = (cell / currentMap.tileCols * currentMap.tileHeight) + 8;
                        if (GameCanvas.player.state == 5) {
                            GameCanvas.player.onStateChange(4, GameCanvas.player.facing);
                            return true;
                        }
                        break;
                    } else if (currentMap.getCellValue(cell - 1) == 6) {
                        applyTile(cell - 1, dir, forced, false);
                        break;
                    } else {
                        break;
                    }
                case 7:
                    GameCanvas.player.x = (cell % currentMap.tileCols * currentMap.tileWidth) + 18;
                    if (currentMap.getCellValue(cell + 1) == 0) {
                        GameCanvas.player.y = (cell / currentMap.tileCols * currentMap.tileHeight) + 12;
                        if (GameCanvas.player.state == 5) {
                            GameCanvas.player.onStateChange(4, GameCanvas.player.facing);
                            return true;
                        }
                        break;
                    } else if (currentMap.getCellValue(cell + 1) == 1) {
                        GameCanvas.player.y = (cell / currentMap.tileCols * currentMap.tileHeight) + 8;
                        if (GameCanvas.player.state == 5) {
                            GameCanvas.player.onStateChange(4, GameCanvas.player.facing);
                            return true;
                        }
                        break;
                    } else if (currentMap.getCellValue(cell + 1) == 7) {
                        applyTile(cell + 1, dir, forced, false);
                        break;
                    } else {
                        break;
                    }
                // Value 8 sets x 8 px left of the cell and returns the result of chaining onto a
                // value-6 neighbour, if there is one.
                case 8:
                    GameCanvas.player.x = (cell % currentMap.tileCols * currentMap.tileWidth) - 8;
                    if (currentMap.getCellValue(cell - 1) == 6) {
                        return applyTile(cell - 1, dir, forced, false);
                    }
                    break;
                case 9:
                    // Value 9 places x 32 px right of the cell's left edge (24 + 8) and chains
                    // onto a value-7 neighbour on the right.
                    GameCanvas.player.x = ((cell % currentMap.tileCols * currentMap.tileWidth) + 24) + 8;
                    if (currentMap.getCellValue(cell + 1) == 7) {
                        return applyTile(cell + 1, dir, forced, false);
                    }
                    break;
                case 13:
                    GameCanvas.player.x = (cell % currentMap.tileCols * currentMap.tileWidth) + 8;
                    break;
            }
        } else {
            // Forced placement ignores the cell value and offsets x by -5 for dir 0, +21 for dir
            // 1, and 0 for any other dir.
            GameCanvas.player.x = (cell % currentMap.tileCols * currentMap.tileWidth) - (dir == 0 ? 5 : dir == 1 ? -21 : 0);
        }
        return false;
    }

    /**
     * Loads the level given by the id of the cell the player is in. Negative ids do nothing.
     */
    public final void triggerSpecial() {
        int cellId;
        if ((cellId = currentMap.getCellId(GameCanvas.player.cellIndex)) >= 0) {
            game.loadLevel(cellId);
        }
    }

    /**
     * Same test as inView, reachable through an instance.
     */
    public final boolean hitTest(int x, int y, int w, int h) {
        return inView(x, y, w, h);
    }

    /**
     * Unclamped conversion: the result can fall outside the viewport.
     */
    public final int getScreenX(int x) {
        return worldToScreenX(x);
    }

    public final int getScreenY(int y) {
        return worldToScreenY(y);
    }

    public final int getViewOffsetX() {
        return viewOffsetX;
    }

    /**
     * Reports 0 instead of the real offset while GameCanvas.checkKey8() is true.
     */
    public final int getViewOffsetY() {
        if (GameCanvas.checkKey8()) {
            return 0;
        }
        return viewOffsetY;
    }

    public final int getViewWidth() {
        return viewWidth;
    }

    public final int getViewHeight() {
        return viewHeight;
    }

    public final int getScrollX() {
        return scrollX;
    }

    public final int getScrollY() {
        return scrollY;
    }

    public final void drawTile(int x, int y, int index) {
        currentMap.drawTile(x, y, index);
    }

    public final void setTileAction(int index) {
        currentMap.setTileAction(index);
    }

    /**
     * Treats (x, y) as the top-left corner of a w by h box and tests it against the viewport in
     * screen space. Touching an edge counts as outside. For example, with scrollX 100 and offset
     * 0, x 80 with w 20 is out, while x 81 is in.
     */
    public static boolean inView(int x, int y, int w, int h) {
        if (x - scrollX + w <= viewOffsetX || x - scrollX >= viewOffsetX + viewWidth || y - scrollY >= viewOffsetY + viewHeight || y - scrollY + h <= viewOffsetY) {
            return false;
        }
        return true;
    }

    public static int worldToScreenX(int x) {
        return convertScreenX(x, false);
    }

    /**
     * With clamp set, the result is held within [-viewOffsetX, viewOffsetX + viewWidth].
     * worldToScreenX always passes false.
     */
    private static int convertScreenX(int value, boolean clamp) {
        int screen = value - scrollX;
        if (!clamp) {
            return screen;
        }
        if (screen > viewOffsetX + viewWidth) {
            return viewOffsetX + viewWidth;
        }
        if (screen < -viewOffsetX) {
            return -viewOffsetX;
        }
        return screen;
    }

    public static int worldToScreenY(int y) {
        return convertScreenY(y, false);
    }

    /**
     * The vertical clamp stops at the last visible row, viewOffsetY + viewHeight - 1, one less
     * than the horizontal bound.
     */
    private static int convertScreenY(int value, boolean clamp) {
        int screen = value - scrollY;
        if (!clamp) {
            return screen;
        }
        if (screen > viewOffsetY + viewHeight - 1) {
            return viewOffsetY + viewHeight - 1;
        }
        if (screen < -viewOffsetY) {
            return -viewOffsetY;
        }
        return screen;
    }

    /**
     * Each archive is created and loaded in turn. A failing load throws out of the method, leaving
     * the archives loaded before it in place.
     */
    public static void loadMapData() throws Exception {
        mapDataBin = new BinData("mapdata", 0, 0);
        mapDataBin.load();
        mapPicsLarge = new BinData("mappics", 138, 138);
        mapPicsLarge.load();
        mapPicsMedium = new BinData("mappicm", 23, 23);
        mapPicsMedium.load();
        mapPicsSmall = new BinData("mappicb", 8, 8);
        mapPicsSmall.load();
        mapHeaderBin = new BinData("mapdh", 0, 0);
        mapHeaderBin.load();
    }

    /**
     * releaseFrames walks 173 large and 67 medium frames, the same first numbers passed here, so
     * the two places must change together.
     */
    public static void loadRoleData() throws Exception {
        rolePicsLarge = new BinData("rolepics", 173, 346);
        rolePicsLarge.load();
        rolePicsMedium = new BinData("rolepicm", 67, 134);
        rolePicsMedium.load();
        rolePicsSmall = new BinData("rolepicb", 0, 0);
        rolePicsSmall.load();
    }

    /**
     * mapDataBin is not unloaded here, so it stays available to openArchive after unload.
     */
    private static void releaseMapBins() {
        mapPicsLarge.unload();
        mapPicsMedium.unload();
        mapPicsSmall.unload();
        mapHeaderBin.unload();
    }

    /**
     * Unloads the role archives in reverse order, smallest first.
     */
    private static void releaseRoleBins() {
        rolePicsSmall.unload();
        rolePicsMedium.unload();
        rolePicsLarge.unload();
    }

    /**
     * Kinds 0, 4 and 5 share mapDataBin, and kind 6 returns the header archive. Kinds 2 and 3 pick
     * the map or role picture archive by index 0-2. Any other kind or index returns null.
     */
    public final BinData openArchive(int kind, int index) {
        switch (kind) {
            case 0:
            case 4:
            case 5:
                return mapDataBin;
            case 1:
            default:
                return null;
            case 2:
                if (index == 0) {
                    return mapPicsLarge;
                }
                if (index == 1) {
                    return mapPicsMedium;
                }
                if (index == 2) {
                    return mapPicsSmall;
                }
                return null;
            case 3:
                if (index == 0) {
                    return rolePicsLarge;
                }
                if (index == 1) {
                    return rolePicsMedium;
                }
                if (index == 2) {
                    return rolePicsSmall;
                }
                return null;
            case 6:
                return mapHeaderBin;
        }
    }

    /**
     * Frees the per-frame images of the large (which 0) or medium (which 1) role archive, skipping
     * a null archive. The archive itself stays loaded.
     */
    private static void releaseFrames(int which) {
        if (which == 0 && rolePicsLarge != null) {
            for (int frame = 0; frame < 173; frame++) {
                rolePicsLarge.releaseImage(frame);
            }
        }
        if (which == 1 && rolePicsMedium != null) {
            for (int frame = 0; frame < 67; frame++) {
                rolePicsMedium.releaseImage(frame);
            }
        }
    }

    /**
     * Kinds 0, 2 and 3 return 16, 67 and 51. Every other kind returns 0.
     */
    public final int getArchiveOffset(int kind) {
        switch (kind) {
            case 0:
                return 16;
            case 1:
            default:
                return 0;
            case 2:
                return 67;
            case 3:
                return 51;
        }
    }

    /**
     * Horizontal test as in isOutOfRange. Vertically it fails when the box top (y - height when
     * checkTop is set) is at or above 0, or when y has reached the map height.
     */
    private boolean isOutOfView(int x, int y, int width, int height, boolean checkTop) {
        if (x - ((width / 2) + 1) <= scrollMinX) {
            return true;
        }
        if (x + ((width / 2) + 1) >= scrollMaxX) {
            return true;
        }
        // With checkTop set, y is treated as the bottom of the box, so the height is subtracted to
        // test its top.
        if (y - (checkTop ? height : 0) <= 0) {
            return true;
        }
        if (y >= currentMap.pixelHeight) {
            return true;
        }
        return false;
    }

    /**
     * Requires half the width plus 1 px of clearance from both window edges. For example, with
     * width 20 and scrollMinX 0, any x up to 11 is out.
     */
    private boolean isOutOfRange(int x, int width) {
        if (x - ((width / 2) + 1) <= scrollMinX) {
            return true;
        }
        if (x + ((width / 2) + 1) >= scrollMaxX) {
            return true;
        }
        return false;
    }
}
