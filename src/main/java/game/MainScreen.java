/*
 * Drives the front end of the game: the splash sequence, the cover, the sliding main menu, a stage
 * menu, a level list, info pages for help text and volume, an in-game option menu and a two-phase
 * exit screen. Navigation is deferred: requestScreen only stores a target, and switchScreen later
 * frees what the previous screen loaded, loads what the new one needs and starts the controller's
 * load. drawCurrentScreen dispatches each frame on screenId, then layers the controller, the
 * yes/no dialog and the timed message on top. Stage play is handed to the game.GameCanvas instance
 * built in load step 0, which also receives tutorial progress whenever a message closes. Progress
 * and volume persist through numbered save slots that saveProgress writes and loadProgress reads
 * back.
 */
package game;

import com.dralatec.bin.BinData;
import com.dralatec.bin.ColorPaletteA;
import com.dralatec.functions.TileDrawer;
import com.dralatec.group.base.ArchiveSource;
import com.dralatec.group.role.SimpleGroups;
import com.dralatec.pub.AudioPlayer;
import com.dralatec.pub.GameCanvas;
import com.dralatec.pub.TextTable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主控制类
 * 管理游戏画面流程、菜单、资源加载等
 */
public final class MainScreen
        implements ArchiveSource {

    /**
     * When true, openUrl asks the canvas to stop right after the platform request, so the app
     * exits once the link is handed off.
     */
    public static boolean exitAfterUrl;
    Image monternetImage;
    Image soundASK;
    Image cnImage = null;
    public Image exitImage = null;
    Image levelStarImg = null;
    Image xsCompanyImg;
    Image dcImg;
    /**
     * Exit screen phase: 0 asks for confirmation, 1 shows the promo lines over exitImage, and
     * reaching 2 opens the link.
     */
    public int exitStep;
    private String[] exitPromoLines = {"更多精彩游戏", "尽在游戏频道", "wap.games.example"};
    /**
     * Counts frames of the first splash phase, which moves on after 20 frames.
     */
    public int splashTimer;
    /**
     * Splash phase: -1 waits 20 frames, 0 waits for the sound choice, 1 to 42 show three images
     * for 14 frames each, and anything higher ends the splash.
     */
    public int splashStep = -1;
    /**
     * Makes drawFrame read the record store only on its first call.
     */
    private boolean recordLoaded = false;
    GameScreen controller;
    game.GameCanvas stageScreen;
    /**
     * Screen ids drawn here: 0 cover, 2 main menu, 6 stage play, 7 stage menu, 8 level list, 11
     * info page, 126 exit; requests for 3, 8, 9 and 10 end up on 11 through queueScreen.
     */
    static int screenId;
    /**
     * -1 means no switch is pending; switchScreen consumes the value and puts -1 back.
     */
    static int nextScreen = -1;
    static int previousScreen = -1;
    public static int sceneTimer;
    public static BinData rawData;
    public static BinData smallSheet;
    public static BinData coverSheet;
    public static BinData oneSheet;
    /**
     * False makes the next switchScreen change ids without releasing or loading anything, after
     * which it flips back to true.
     */
    private static boolean resetOnSwitch = true;
    /**
     * 0 when the info page was entered from the main menu, 1 otherwise; decides where Back
     * returns, which texts load, and whether the help and info pages can be flipped.
     */
    public static int mode = 0;
    private SimpleGroups oneDataRole = null;
    /**
     * Cover intro phase; below 3 the timer counts the opening frames, and 3 shows the blinking
     * prompt.
     */
    private int introState = 0;
    private int introTimer = 0;
    /**
     * Volume step from 0 to maxVolumeLevel; musicVolume is derived as 100 * level / 4, so level 2
     * gives 50.
     */
    public static int volumeLevel = 0;
    public static int maxVolumeLevel = 4;
    public static int savedVolumeLevel = 0;
    private TextTable currentText;
    private TextTable helpText;
    private TextTable infoText;
    /**
     * lineTotal is the number of lines in currentText; scrollLine is the first of the five visible
     * lines.
     */
    private int lineTotal;
    private int scrollLine;
    /**
     * Yes/no dialog flag; while it is set, the main and option menus route their soft keys only to
     * the dialog.
     */
    public boolean dialogVisible;
    private String dialogQuestion;
    /**
     * Frames since the timed message opened; 0 means no message, and a new message starts at 1.
     */
    private int messageTimer;
    private String dialogContent;
    /**
     * Result of TextTable.wrapLines as drawTextDialog reads it: element 0 is the line count and
     * element i+1 the length of line i.
     */
    private byte[] dialogLineLens;
    /**
     * Frames a timed message lasts; -1 keeps it until a key is pressed.
     */
    private int dialogDelay;
    public boolean messagePersistent;
    private int messageOffsetY;
    public int messageResult;
    /**
     * Info page shown on screen 11: 1 level list, 4 volume, 5 help text, 6 info text.
     */
    public int pageId;
    /**
     * Y of the sliding page banner; it starts low, rises by 40 per frame and rests at 5.
     */
    private int bannerY;
    /**
     * arrowOffset bounces by arrowStep between -1 and 6 on the help and info pages.
     */
    private int arrowOffset;
    private int arrowStep;
    private int softKeyOffset;
    private int menuIndex;
    /**
     * Six-frame cycle; cursorFrame / 3 picks small sheet image 30 or 31 for the cursor.
     */
    public int cursorFrame;
    /**
     * Horizontal slide-in of the main menu items on entering screen 2; it starts at 144 and falls
     * by 31 each frame.
     */
    private int menuSlide;
    /**
     * cursorAnim is 0 when idle and counts the frames of a cursor move; the selection changes when
     * cursorAnim / cursorSpeed reaches 4, and the move ends after step 6.
     */
    public int cursorAnim;
    public int cursorDir;
    public int cursorSpeed;
    /**
     * First visible main menu item, and how many items show at once.
     */
    private int menuTop;
    private int visibleItems;
    private int stageMenuIndex;
    public int optionIndex;
    /**
     * Which confirmation the option menu dialog is answering.
     */
    private int pendingAction;
    private int levelCursor;
    public static AudioPlayer confirmSound;
    public static AudioPlayer moveSound;
    public static ColorPaletteA[] palettes = {
        new ColorPaletteA(new int[]{10812, 4892}, new int[]{4194424, 1900854}),
        new ColorPaletteA(new int[]{10812, 4892}, new int[]{7209472, 2098176}),
        new ColorPaletteA(new int[]{10812, 4892}, new int[]{5719296, 2233344}),
        new ColorPaletteA(new int[]{10812, 4892}, new int[]{10812, 4892}),
        new ColorPaletteA(new int[]{6622212, 11546410, 16539729, 16749465}, new int[]{6452343, 10597558, 13952747, 16056319}),
        new ColorPaletteA(16777215),
        new ColorPaletteA(new int[]{1717350, 4353456, 7710457, 11327743}, new int[]{6295560, 11742758, 16736593, 16748953}),
        new ColorPaletteA(new int[]{1717350, 4353456, 7710457, 11327743}, new int[]{2118659, 6066719, 9558079, 12573561}),
        new ColorPaletteA(new int[]{1717350, 4353456, 7710457, 11327743}, new int[]{989468, 3093054, 4804697, 6054248}),
        new ColorPaletteA(16711680)
    };
    /**
     * 1-based number of the level last started as a new game; 0 means there is nothing to
     * continue.
     */
    public static int lastStage = 0;
    /**
     * One flag per stage for the level list, saved in slot 33 at indices 0 to 5.
     */
    public static boolean[] unlockedStages = {
        false, false, false, false, false, false
    };
    public static int savedScore = 0;
    /**
     * Unlocks the challenge item of the main menu.
     */
    public static boolean allCleared = false;
    /**
     * Forces the boss track in playBackgroundMusic.
     */
    public static boolean challengeMode = false;
    public static boolean attackHintPending = false;
    public static boolean lampHintPending = false;
    public static boolean ladderHintPending = false;
    public static boolean weaponHintPending = false;
    /**
     * Set by startNewGame and cleared by the other starts, which then put tutorialStep at 11.
     */
    public static boolean tutorialOffered = false;

    /**
     * Hands the URL to the platform through STA.instance; an exception from the request is caught,
     * so the stop check below still runs.
     */
    private static void openUrl(String url) {
        try {
            STA.instance.platformRequest(url);
        } catch (Exception e) {
            new StringBuffer().append("error when try to visit url : ").append(url).append(" and the details message is :").append(e.getMessage()).toString();
        }
        if (exitAfterUrl) {
            GameCanvas.requestStop();
        }
    }

    private void drawExitDialog(Graphics g) {
        // Soft keys: -7 goes back to the main menu in phase 0 or quits in phase 1; -6 moves to the
        // next phase, and reaching phase 2 opens the link with exitAfterUrl set so the app stops
        // afterwards.
        switch (GameCanvas.lastKey) {
            case -7:
                switch (exitStep) {
                    case 0:
                        requestScreen(2);
                        break;
                    case 1:
                        GameCanvas.requestStop();
                        break;
                }
                break;
            case -6:
                exitStep++;
                switch (exitStep) {
                    case 2:
                        exitAfterUrl = true;
                        openUrl("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
                        break;
                }
                break;
        }
        // Phase 0 paints black and phase 1 paints the exit image; phase 2 paints neither.
        switch (exitStep) {
            case 0:
                GameCanvas.fillBackground(0);
                break;
            case 1:
                g.drawImage(exitImage, 0, 0, 20);
                break;
        }
        g.setColor(16777215);
        int my = 41;
        switch (exitStep) {
            case 0:
                g.drawString("确认退出？", 64, 80, 17);
                break;
            case 1:
                for (int i = 0; i < exitPromoLines.length; i++) {
                    g.drawString(exitPromoLines[i], 64, my, 17);
                    my += 18;
                }
                break;
        }
        // The left label goes with -6 and the right label with -7, matching the key handling
        // above.
        drawLeftText(exitStep == 0 ? "是" : "确认", 16777215);
        drawRightText(exitStep == 0 ? "否" : "退出", 16777215);
    }

    /**
     * Runs one splash phase per frame and increments splashStep after it, while the phases that
     * return early keep their step; phase -1, for example, returns for 20 frames, then resets its
     * timer and steps on to 0.
     */
    private void drawSplash(Graphics g) {
        GameCanvas.fillBackground(16777215);
        switch (splashStep) {
            case -1:
                g.drawImage(monternetImage, 64, 80, 3);
                g.drawImage(levelStarImg, 10, 76, 20);
                splashTimer++;
                if (splashTimer < 20) {
                    return;
                }
                splashTimer = 0;
                break;
            case 0:
                g.drawImage(monternetImage, 64, 80, 3);
                g.drawImage(levelStarImg, 10, 76, 20);
                g.drawImage(soundASK, 0, 117, 20);

                // Sound prompt: -7 starts muted, and the confirm keys restore savedVolumeLevel, so
                // level 2 gives musicVolume 100 * 2 / 4 = 50. Both set phase 1 directly and return
                // before the increment.
                switch (GameCanvas.lastKey) {
                    case -7:
                        GameCanvas.musicVolume = 0;
                        volumeLevel = 0;
                        splashStep = 1;
                        break;
                    case -6:
                    case -5:
                    case 53:
                    case 103:
                        volumeLevel = savedVolumeLevel;
                        GameCanvas.musicVolume = 100 * volumeLevel / maxVolumeLevel;
                        splashStep = 1;
                        return;
                }

                return;

            // Each phase lasts one frame, so each of the three images holds for 14 frames.
            case 1: case 2: case 3: case 4: case 5: case 6: case 7:
            case 8: case 9: case 10: case 11: case 12: case 13: case 14:
                GameCanvas.fillBackground(0);
                g.drawImage(xsCompanyImg, 64, 80, 3);
                break;

            case 15: case 16: case 17: case 18: case 19: case 20: case 21:
            case 22: case 23: case 24: case 25: case 26: case 27: case 28:
                GameCanvas.fillBackground(16777215);
                g.drawImage(cnImage, 64, 80, 3);
                break;

            case 29: case 30: case 31: case 32: case 33: case 34: case 35:
            case 36: case 37: case 38: case 39: case 40: case 41: case 42:
                GameCanvas.fillBackground(16777215);
                g.drawImage(dcImg, 64, 80, 3);
                break;

            // Past phase 42 the splash images are dropped, screen 5 is requested with the
            // controller's loadPhase reset, and splashStep goes to -1 so that the increment below
            // leaves it at 0.
            default:
                releaseImages();
                System.gc();
                requestScreen(5);
                GameScreen.loadPhase = -1;
                splashStep = -1;
                break;
        }
        splashStep++;
    }

    /**
     * Reads the save record once, before the first splash frame, so savedVolumeLevel is known by
     * the time the sound prompt uses it; a stored 0 becomes 2.
     */
    public final void drawFrame(Graphics g) {
        if (!recordLoaded) {
            recordLoaded = true;
            GameCanvas.loadRecord();
            savedVolumeLevel = GameCanvas.readSaveValue(209, 0);
            if (savedVolumeLevel == 0) {
                savedVolumeLevel = 2;
            }
        }
        drawSplash(g);
    }

    /**
     * On success the method returns before the print; any failure leaves the images not yet loaded
     * as null and prints a notice.
     */
    public final void loadImages() {
        try {
            cnImage = Image.createImage("/cnmosun.png");
            monternetImage = Image.createImage("/monternet.png");
            exitImage = Image.createImage("/exit.png");
            Image.createImage("/hotG.png");
            levelStarImg = Image.createImage("/levelstar.png");
            xsCompanyImg = Image.createImage("/XS.png");
            dcImg = Image.createImage("/DC.png");
            soundASK = Image.createImage("/soundAsk.png");
            return;
        } catch (Exception e) {
        }
        System.out.println("there is a error when init");
    }

    /**
     * Drops the splash images and keeps exitImage, which the exit screen still draws.
     */
    private void releaseImages() {
        cnImage = null;
        monternetImage = null;
        levelStarImg = null;
        xsCompanyImg = null;
        dcImg = null;
        soundASK = null;
    }

    /**
     * 构造函数
     * @param gameCanvas 画布对象
     */
    public MainScreen(GameCanvas gameCanvas) {
        // screenId starts at -1, so the first switch records -1 as previousScreen and
        // releaseScreenData matches none of its cases.
        dialogVisible = false;
        dialogQuestion = "";
        messageTimer = 0;
        dialogContent = "";
        dialogDelay = 10;
        messagePersistent = false;
        messageOffsetY = 0;
        messageResult = -1;
        pageId = 0;
        bannerY = 0;
        arrowOffset = 0;
        arrowStep = 1;
        softKeyOffset = 0;
        menuIndex = 0;
        cursorFrame = 0;
        menuSlide = 0;
        cursorAnim = 0;
        cursorDir = 1;
        cursorSpeed = 1;
        menuTop = 0;
        visibleItems = 5;
        stageMenuIndex = 0;
        optionIndex = 0;
        pendingAction = 0;
        levelCursor = 0;
        screenId = -1;
        controller = new GameScreen(this);
    }

    /**
     * Opens the raw and small archives, loads map and role data through MapController, then loads
     * the shared tables from raw entry 2 and closes raw again.
     */
    private void loadResources() throws Exception {
        rawData = new BinData("raw", 0, 0);
        rawData.close();
        smallSheet = new BinData("small", 39, 39);
        smallSheet.close();
        MapController.loadMapData();
        MapController.loadRoleData();
        GameCanvas.loadTables(rawData.readEntry(2));
        rawData.close();
    }

    /**
     * 加载声音资源
     */
    private static void loadSounds() throws Exception {
        confirmSound = new AudioPlayer("confirm");
        moveSound = new AudioPlayer("move");
    }

    /**
     * 按加载步骤初始化资源
     * @param id 加载步骤编号
     */
    public final void runLoadStep(int id) throws Exception {
        // The whole step is skipped when checkKey8 returns true.
        if (game.GameCanvas.checkKey8()) {
            return;
        }
        // Step ids are grouped by tens: 0-9 build the stage screen, 10-19 load archives and
        // sounds, 20-39 do nothing, and 110-119 reload the record and progress; any other group is
        // ignored.
        switch (id / 10) {
            case 0:
                stageScreen = new game.GameCanvas(this);
                break;
            case 1:
                loadResources();
                loadSounds();
                break;
            case 2:
                break;
            case 3:
                break;
            case 11:
                GameCanvas.loadRecord();
                loadProgress();
                break;
        }
    }

    /**
     * 暂停当前画面并停止音乐
     */
    public final void pauseScreen() {
        // The clocks run only during stage play, meaning screen 6 with inner screen 2, so only
        // then are they paused.
        if (screenId == 6 && stageScreen.screenId == 2) {
            game.GameCanvas.pauseClock();
            game.GameCanvas.pauseRoundTimer();
        }
        GameCanvas.stopMusic();
        // Clears the held keys so that a key released during the pause does not stay pressed.
        GameCanvas.pressedBits = 0;
    }

    public final void resumeScreen() {
        if (screenId == 6 && stageScreen.screenId == 2) {
            game.GameCanvas.resumeClock();
            game.GameCanvas.resumeRoundTimer();
        }
        // The cover restarts its music, and stage play restarts the track chosen by
        // playBackgroundMusic after its clocks resume.
        if (screenId == 0) {
            GameCanvas.playMusic(loadSound("cover"), false);
        }
        GameCanvas.pressedBits = 0;
        if (screenId == 6 && stageScreen.screenId == 2) {
            playBackgroundMusic();
        }
    }

    /**
     * 判断指定键是否按下
     * @param gameKey 游戏键值
     * @return 是否按下
     */
    public final boolean isKeyPressed(int gameKey) {
        // Maps the key to a bit index and tests that bit of pressedBits; for '5' (53) the index is
        // 5, so bit 5 must be set. A key with no index is never pressed.
        if (keyToIndex(gameKey) == -1) {
            return false;
        }
        if (((GameCanvas.pressedBits >> keyToIndex(gameKey)) & 1) > 0) {
            return true;
        }
        return false;
    }

    public static boolean anyKeyHeld() {
        if (GameCanvas.pressedBits != 0) {
            return true;
        }
        return false;
    }

    public static int keyToIndex(int gameKey) {
        // Digits 0-9 map to bits 0-9, '*' to 10, '#' to 11, and the negative codes to 12-18.
        if (gameKey >= 48 && gameKey <= 57) {
            return gameKey - 48;
        }
        switch (gameKey) {
            case -7:
                return 13;
            case -6:
                return 12;
            case -5:
                return 14;
            case -4:
                return 16;
            case -3:
                return 15;
            case -2:
                return 18;
            case -1:
                return 17;
            case 35:
                return 11;
            case 42:
                return 10;
            default:
                return -1;
        }
    }

    public final void switchScreen() {
        if (nextScreen < 0) {
            return;
        }
        // previousScreen is set before the release step, because releaseScreenData frees resources
        // by the old id.
        previousScreen = screenId;
        screenId = nextScreen;
        nextScreen = -1;
        // 切换时不重置画面数据，仅恢复标志
        if (!resetOnSwitch) {
            resetOnSwitch = true;
            return;
        }
        // Order: reset the scene timer, free the old screen, drop held keys, load for the new id,
        // and finally start the controller's load.
        sceneTimer = 0;
        releaseScreenData();
        GameCanvas.pressedBits = 0;
        switch (screenId) {
            case 0:
                GameCanvas.playMusic(loadSound("cover"), false);
                loadCoverSheet();
                loadOneSheet();
                menuIndex = 0;
                break;
            case 2:
                GameCanvas.stopMusic();
                loadCoverSheet();
                menuSlide = 144;
                break;
            case 11:
                // Higher pages start lower: page 5 starts at 150 and rests at 5 on the fourth
                // frame. A page entered from screen 2 gets mode 0; any other origin gets mode 1.
                bannerY = 50 + pageId * 20;
                mode = previousScreen == 2 ? 0 : 1;
                // Text pages load help from raw entry 1, and info from entry 0 only in mode 0, the
                // one mode where the page can be flipped to info.
                if (pageId >= 5) {
                    helpText = loadTextList(1);
                    if (mode == 0) {
                        infoText = loadTextList(0);
                    }
                }
                selectInfoPage();
                break;
            case 126:
                exitStep = 0;
                break;
        }
        controller.startLoad();
    }

    /**
     * ArchiveSource hook: every archive and entry resolves to oneSheet at offset 0, and the
     * SimpleGroups built in loadOneSheet gets this object as its source.
     */
    public final BinData openArchive(int archive, int entry) {
        return oneSheet;
    }

    public final int getArchiveOffset(int archive) {
        return 0;
    }

    public final void loadOneSheet() {
        // Loads only while oneSheet is null, and a failure is swallowed and leaves the field null;
        // oneDataRole is built after oneSheet so that openArchive already has something to return.
        if (oneSheet == null) {
            try {
                oneSheet = new BinData("one", 0, 0);
            } catch (Exception e) {
            }
            try {
                oneDataRole = new SimpleGroups(this, "onedata", 0);
            } catch (Exception e) {
            }
        }
    }

    /**
     * coverSheet stays loaded across screens once created; the intro restarts unless the previous
     * screen was the cover.
     */
    private void loadCoverSheet() {
        if (coverSheet == null) {
            try {
                coverSheet = new BinData("cover", 4, 4);
            } catch (Exception e) {
            }
        }
        if (previousScreen != 0) {
            introTimer = 0;
            introState = 0;
        }
    }

    /**
     * Called when leaving the cover and expects both fields to be loaded.
     */
    public final void releaseOneSheet() {
        oneSheet.dispose();
        oneSheet = null;
        oneDataRole.dispose();
        oneDataRole = null;
        System.gc();
    }

    /**
     * Frees what the previous screen loaded: cover music and the one archive for screen 0, the
     * text tables for screen 11.
     */
    private void releaseScreenData() {
        controller.unload();
        switch (previousScreen) {
            case 0:
                GameCanvas.stopMusic();
                releaseOneSheet();
                break;
            case 11:
                if (helpText != null) {
                    helpText.clear();
                }
                if (infoText != null) {
                    infoText.clear();
                }
                helpText = null;
                infoText = null;
                currentText = null;
                break;
        }
    }

    public final void requestScreen(int targetScreen) {
        queueScreen(targetScreen, true);
    }

    /**
     * Stores the target for the next switchScreen. Targets 9, 3, 10 and 8 set pageId to 6, 5, 4
     * and 1 and then re-queue screen 11, which overwrites nextScreen and sets resetOnSwitch back
     * to true.
     */
    private void queueScreen(int targetScreen, boolean resetData) {
        resetOnSwitch = resetData;
        nextScreen = targetScreen;
        if (targetScreen == 9) {
            pageId = 6;
            requestScreen(11);
        }
        if (targetScreen == 3) {
            pageId = 5;
            requestScreen(11);
        }
        if (targetScreen == 10) {
            pageId = 4;
            requestScreen(11);
        }
        if (targetScreen == 8) {
            pageId = 1;
            requestScreen(11);
        }
    }

    /**
     * Anchor 20 is TOP|LEFT, so the text starts at x 6 near the bottom edge.
     */
    public static void drawLeftText(String text, int color) {
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.drawString(text, 6, 142, 20);
    }

    /**
     * Anchor 24 is TOP|RIGHT, so the text ends at x 122.
     */
    public static void drawRightText(String text, int color) {
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.drawString(text, 122, 142, 24);
    }

    /**
     * Per-screen drawing runs first, and the controller, the yes/no dialog and the timed message
     * follow so they appear on top; screen 6 advances, updates, handles menu keys, handles the
     * current key and then draws, in that order.
     */
    public final void drawCurrentScreen(Graphics g) {
        switch (screenId) {
            case 0:
                drawPressStart();
                drawBottomBar();
                break;
            case 2:
                drawStartScene(g);
                break;
            case 6:
                stageScreen.advanceScreen();
                stageScreen.update();
                stageScreen.handleMenuKeys();
                stageScreen.handleKey(GameCanvas.currentKey);
                stageScreen.drawScreen(g);
                break;
            case 7:
                drawStageMenu(g);
                break;
            case 8:
                drawLevelList(g);
                break;
            case 11:
                drawInfoPage(g);
                break;
            case 126:
                drawExitDialog(g);
                break;
        }
        controller.drawState();
        drawDialog(g);
        drawTextDialog(g);
    }

    /**
     * Returns without drawing when checkKey6 is true. After the intro, the prompt shows for 6 of
     * every 12 frames, and any lastKey other than 268435455 opens the main menu.
     */
    private void drawPressStart() {
        if (game.GameCanvas.checkKey6()) {
            return;
        }
        GameCanvas.fillBackground(0);
        updateIntroFrame();
        if (introState == 3) {
            if (introTimer / 6 == 0) {
                drawOutlinedText(GameCanvas.graphics, "按任意键开始", 64, 110, 17, 16777215, 0);
            }
            introTimer++;
            introTimer %= 12;
            if (GameCanvas.lastKey != 268435455) {
                requestScreen(2);
            }
        }
    }

    private void drawCoverBanner(Graphics g) {
        coverSheet.loadImage(2);
        g.drawImage(coverSheet.image, 64, 0, 17);
    }

    private void drawBottomBar() {
        smallSheet.loadImage(5);
        GameCanvas.graphics.drawImage(smallSheet.image, 64, 160, 33);
    }

    /**
     * Returns at once when checkKey6 is true. Negative timers only paint black and count up;
     * otherwise the screen is cleared until the timer passes 10, then introState becomes 3 and the
     * timer restarts at 0, so the blink begins in its visible half.
     */
    private void updateIntro() {
        if (game.GameCanvas.checkKey6()) {
            return;
        }
        if (introState < 3) {
            if (introTimer < 0) {
                GameCanvas.fillBackground(0);
                introTimer++;
                return;
            }
            TileDrawer.fillArea(0, 0, 128, 160, 0);
            introTimer++;
            if (introTimer - 0 > 10) {
                introTimer = 0;
                introState = 3;
            }
        }
    }

    private void updateIntroFrame() {
        drawCoverBanner(GameCanvas.graphics);
        updateIntro();
    }

    /**
     * Draws the backdrop unless checkKey8 returns true.
     */
    private void drawBackdropFrame(Graphics g, boolean flag, int value) {
        if (game.GameCanvas.checkKey8()) {
            return;
        }
        drawBackdrop(g);
    }

    private void drawBackdrop(Graphics g) {
        GameCanvas.fillBackground(0);
        drawCoverBanner(GameCanvas.graphics);
        drawBottomBar();
    }

    /**
     * Bars from volumeLevel up to 3 are painted over in black, so level 2 leaves slots 0 and 1
     * visible and covers slots 2 and 3 at x 99 and 107; leaving with a soft key or fire stores the
     * level as savedVolumeLevel and saves.
     */
    private void drawVolumeSetting(Graphics g) {
        smallSheet.loadImage(35);
        g.drawImage(smallSheet.image, 64, 78, 3);
        g.setColor(0);
        for (int i = volumeLevel; i < 4; i++) {
            g.fillRect(83 + i * 8, 80 - i * 4, 3, 7 + i * 4);
        }
        switch (GameCanvas.lastKey) {
            case -7:
            case -6:
            case -5:
                requestScreen(2);
                savedVolumeLevel = volumeLevel;
                saveProgress();
                break;
            case -4:
            case 54:
            case 104:
                // Right and left move the level within 0 to 4, recompute musicVolume, and play the
                // move sound.
                volumeLevel = GameCanvas.nextIndex(volumeLevel, 5, false);
                GameCanvas.musicVolume = 100 * volumeLevel / maxVolumeLevel;
                GameCanvas.playMusic(moveSound, false);
                break;
            case -3:
            case 52:
            case 102:
                volumeLevel = GameCanvas.previousIndex(volumeLevel, 5, false);
                GameCanvas.musicVolume = 100 * volumeLevel / maxVolumeLevel;
                GameCanvas.playMusic(moveSound, false);
                break;
        }
    }

    /**
     * Back returns to the main menu in mode 0 and to stage play otherwise; scrolling down stops
     * once the five-line window shows the last line, so 12 lines allow scrollLine 0 to 7.
     */
    private void drawListPage(Graphics graphics) {
        switch (GameCanvas.currentKey) {
            case -7:
                if (mode == 0) {
                    requestScreen(2);
                } else {
                    requestScreen(6);
                }
                break;
            case -2:
            case 56:
            case 98:
                if (scrollLine + 5 < lineTotal) {
                    scrollLine = GameCanvas.nextIndex(scrollLine, lineTotal, false);
                }
                break;
            case -1:
            case 50:
            case 116:
                if (scrollLine > 0) {
                    scrollLine = GameCanvas.previousIndex(scrollLine, lineTotal, false);
                }
                break;
        }
        // Scrollbar thumb: its top is 36 + scrollLine * 84 / lineCount and its height 5 * 84 /
        // lineCount, so 20 lines at scrollLine 3 give y 48 and height 21.
        int my = 36;
        graphics.setColor(9546);
        graphics.drawRect(118, 36, 2, 84);
        graphics.setColor(745597);
        graphics.fillRect(119, 36, 1, 84);
        graphics.setColor(4848122);
        graphics.fillRect(119, 36 + (scrollLine * 84) / currentText.lineCount, 1, 420 / currentText.lineCount);
        graphics.setColor(11063039);
        for (int i = scrollLine; i < scrollLine + 5 && i < lineTotal; i++) {
            // A line of the form img:n draws small sheet image 7 + n, framed by image 17 when n is
            // below 5, and advances by the height of image 17 plus 2; plain text lines advance 15.
            if (currentText.getLine(i).startsWith("img:")) {
                String s = currentText.getLine(i).substring(4, currentText.getLine(i).length());
                int v = Integer.parseInt(s);
                if (v < 5) {
                    smallSheet.loadImage(17);
                    graphics.drawImage(smallSheet.image, 10, my, 20);
                }
                smallSheet.loadImage(7 + Integer.parseInt(s));
                graphics.drawImage(smallSheet.image, 20, my + 10, 3);
                my += smallSheet.getImageHeight(17) + 2;
            } else {
                graphics.drawString(currentText.getLine(i), 10, my, 20);
                my += 15;
            }
        }
    }

    /**
     * Only records the question; drawDialog paints it, and each caller reads the answer keys
     * itself.
     */
    public final void showDialog(String s, boolean flag) {
        dialogVisible = true;
        dialogQuestion = s;
    }

    public final void hideDialog() {
        dialogVisible = false;
        dialogQuestion = "";
    }

    private void drawDialog(Graphics g) {
        if (dialogVisible == false) {
            return;
        }
        // The box spans y 95 to 151 with a tiled strip above and below it; yes sits bottom-left
        // and no bottom-right.
        TileDrawer.fillArea(0, 95, 128, 56, 1850475);
        TileDrawer.tileHorizontal(smallSheet.loadImage(26), 0, 86, 128);
        TileDrawer.tileHorizontal(smallSheet.loadImage(26), 0, 151, 128);
        drawOutlinedText(g, dialogQuestion, 64, 111, 17, 11599614, 17020);
        drawOutlinedText(g, "是", 5, 146, 36, 11599614, 17020);
        drawOutlinedText(g, "否", 123, 146, 40, 11599614, 17020);
    }

    /**
     * A duration of -1 keeps the message until a key press; otherwise it shows for duration - 1
     * frames.
     */
    public final void showTimedMessage(String s, int i) {
        dialogDelay = i;
        startDialogText(s);
        messageOffsetY = 0;
    }

    public final void showMessageWithResult(String s, int duration, int result) {
        showTimedMessage(s, duration);
        // Moves the box so its top sits at y 75: with two lines h is 56, the centred top would be
        // 52, and the offset becomes 75 - 52 = 23.
        messageOffsetY = 75 - (80 - ((23 * dialogLineLens[0] + 10) / 2));
        messageResult = result;
    }

    /**
     * Resets the message state, wraps the text and marks a -1 delay as persistent; messageTimer 1
     * makes drawTextDialog show it on the next draw.
     */
    private void startDialogText(String s) {
        messageOffsetY = 0;
        messageTimer = 1;
        dialogContent = s;
        messageResult = -1;
        dialogLineLens = TextTable.wrapLines(dialogContent, 200, 6);
        if (dialogDelay == -1) {
            messagePersistent = true;
        }
    }

    /**
     * Closing a message advances stageScreen.tutorialStep by one, up to 4, and clears
     * stageScreen.ended, so stageScreen must already exist.
     */
    private void endDialogText() {
        messageTimer = 0;
        dialogLineLens = null;
        dialogDelay = 10;
        messageResult = -1;
        messagePersistent = false;
        if (stageScreen.tutorialStep < 4) {
            stageScreen.tutorialStep++;
        }
        stageScreen.ended = false;
    }

    private void drawTextDialog(Graphics g) {
        // A key closes the message only after its first drawn frame, because messageTimer stays 1
        // until then; this stops the key that opened the message from closing it at once.
        if (GameCanvas.lastKey != 268435455 && messageTimer > 1) {
            endDialogText();
        }
        if (messageTimer <= 0) {
            return;
        }
        if (dialogContent.length() > 0) {
            // Box height is 23 per wrapped line plus 10, centred on y 80, so two lines give h 56
            // and a top edge at 52.
            int h = 23 * dialogLineLens[0] + 10;
            TileDrawer.fillArea(0, (160 - h) / 2 + messageOffsetY, 128, h, 1850475);
            TileDrawer.tileHorizontal(smallSheet.loadImage(26), 0, (160 - h) / 2 - 9 + messageOffsetY, 128);
            TileDrawer.tileHorizontal(smallSheet.loadImage(26), 0, (160 - h) / 2 + h + messageOffsetY, 128);
            int y = 80 - h / 2 + messageOffsetY;
            if (dialogLineLens[0] == 1) {
                drawOutlinedText(g, dialogContent, 64, y + 10 + 0, 17, 11599614, 17020);
            } else {
                // Only the first two lines are drawn. Line i starts at the sum of the earlier
                // lengths and takes dialogLineLens[i+1] characters, while the last line takes the
                // rest of the string; lengths 6 and 4 give ranges 0-6 and 6-10.
                int offset = 0;
                int endOffset = 0;
                for (int i = 0; i < 2 && i < dialogLineLens[0]; i++) {
                    if (i == 0) {
                        offset = 0;
                    } else {
                        offset += dialogLineLens[i];
                    }
                    if (i + 1 >= dialogLineLens[0]) {
                        endOffset = dialogContent.length();
                    } else {
                        endOffset = offset + dialogLineLens[i + 1];
                    }
                    if (endOffset >= dialogContent.length()) {
                        endOffset = dialogContent.length();
                    }
                    drawOutlinedText(g, dialogContent.substring(offset, endOffset), 64, y + 10 + i * 23 + 0, 17, 11599614, 17020);
                }
            }
        }
        messageTimer++;
        // Persistent messages never time out; others close when the timer reaches dialogDelay, so
        // a delay of 10 shows 9 frames.
        if (dialogDelay == -1) {
            return;
        }
        if (messageTimer >= dialogDelay) {
            endDialogText();
        }
    }

    /**
     * Draws the text four times, offset by one pixel in each direction in borderColor, then once
     * in color on top, which gives a one-pixel outline.
     */
    public static void drawOutlinedText(Graphics g, String s, int x, int y, int anchor, int color, int borderColor) {
        g.setColor(borderColor);
        g.drawString(s, x + 1, y, anchor);
        g.setColor(borderColor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(borderColor);
        g.drawString(s, x, y - 1, anchor);
        g.setColor(borderColor);
        g.drawString(s, x - 1, y, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Returns null if raw entry index cannot be read.
     */
    private TextTable loadTextList(int index) {
        TextTable table = null;
        try {
            table = new TextTable(rawData.readEntry(index));
            rawData.close();
        } catch (Exception e) {
            new StringBuffer().append("load txt err @:").append(index).toString();
        }
        return table;
    }

    /**
     * The banner slides into place from bannerY, and the page body runs and reads keys only once
     * it rests at 5. The banner's source y is 16 times the 4-bit group at position pageId in the
     * packed constant.
     */
    private void drawInfoPage(Graphics g) {
        drawBackdrop(g);
        // 菜单项图块索引以 4 位一组打包在常量中
        if (bannerY <= 5) {
            // Once the banner has settled, the whole screen is cleared to black over the backdrop.
            TileDrawer.fillArea(0, 0, 128, 160, 0);
            coverSheet.loadImage(3);
            TileDrawer.drawRegion(coverSheet.image, 64, bannerY, 0, ((1698939408 >> (pageId << 2)) & 15) * 16, 64, 16, 17);
            cursorFrame++;
            cursorFrame %= 6;
            if (mode == 0 && pageId >= 5) {
                smallSheet.loadImage(22);
                g.drawImage(smallSheet.image, 94 + arrowOffset, 11, 6);
                GameCanvas.drawImageMirrored(smallSheet.image, 34 - arrowOffset, 11, 10);
                arrowOffset += arrowStep;
                // arrowOffset reverses only after it leaves 0..5, so it travels from -1 to 6.
                if (arrowOffset > 5 || arrowOffset < 0) {
                    arrowStep = -arrowStep;
                }
            }
        } else {
            coverSheet.loadImageWithFlag(3, (byte) -1);
            TileDrawer.drawRegion(coverSheet.image, 64, bannerY, 0, ((1698939408 >> (pageId << 2)) & 15) * 16, 64, 16, 17);
        }
        bannerY -= 40;
        if (bannerY < 5) {
            bannerY = 5;
        }
        if (bannerY > 5) {
            return;
        }
        // Only pages reached from the main menu flip between help (5) and info (6); the flip wraps
        // in both directions and resets the scroll through selectInfoPage.
        if (mode == 0) {
            if (pageId >= 5) {
                switch (GameCanvas.lastKey) {
                    case -4: case 54: case 104:
                        GameCanvas.playMusic(confirmSound, false);
                        pageId++;
                        if (pageId > 6) {
                            pageId = 5;
                        }
                        selectInfoPage();
                        break;

                    case -3: case 52: case 102:
                        GameCanvas.playMusic(confirmSound, false);
                        pageId--;
                        if (pageId < 5) {
                            pageId = 6;
                        }
                        selectInfoPage();
                        break;
                }
            }
        }

        switch (pageId) {
            case 1:
                drawLevelList(g);
                break;
            case 4:
                drawVolumeSetting(g);
                break;
            case 5:
            case 6:
                drawListPage(g);
                break;
        }
        drawSoftKeys(g, 1);
    }

    /**
     * Returns without drawing when checkKey6 is true. k values 0, 1 and 2 choose the confirm, back
     * and skip labels, and any other k draws an empty string; anchor 40 is BOTTOM|RIGHT.
     */
    public final void drawSoftKeys(Graphics g, int k) {
        if (game.GameCanvas.checkKey6()) {
            return;
        }
        g.setColor(16777215);
        String label = "";
        if (k == 0) {
            label = "确定";
        } else if (k == 1) {
            label = "返回";
        } else if (k == 2) {
            label = "跳过";
        }
        g.drawString(label, 123, 158 - softKeyOffset, 40);
    }

    /**
     * Points currentText at the loaded table for pages 5 and 6, restarts the scroll, and keeps
     * menuIndex inside the five-item window; pageId 6 with menuTop 0 moves menuTop to 2.
     */
    private void selectInfoPage() {
        switch (pageId) {
            case 5:
                currentText = helpText;
                lineTotal = currentText.lineCount;
                break;
            case 6:
                currentText = infoText;
                lineTotal = currentText.lineCount;
                break;
        }
        scrollLine = 0;
        menuIndex = pageId;
        if (menuIndex >= menuTop + visibleItems) {
            menuTop = menuIndex - visibleItems + 1;
        }
        if (menuIndex < menuTop) {
            menuTop = menuIndex;
        }
    }

    /**
     * Draws five of the eight items, the selected one with animated cursors and the rest from
     * cover image 3. While menuSlide is non-zero, even items enter from the left and odd ones from
     * the right, and no input is read; a running cursor animation also blocks input.
     */
    private void drawStartScene(Graphics graphics) {
        int menuCount = 8;
        int menuOffset = menuSlide;
        drawBackdropFrame(graphics, false, 64);
        int my = 50;
        for (int i = menuTop; i < menuTop + visibleItems; i++) {
            if (i == menuIndex && menuOffset == 0) {
                drawMenuItem(graphics, (1698939408 >> (i << 2)) & 15, my);
                // The index moves at step 4 of the animation, and the window then follows it with
                // the same rule as selectInfoPage.
                if (cursorAnim / cursorSpeed == 4 && cursorAnim % cursorSpeed == 0) {
                    if (cursorDir == 1) {
                        menuIndex = GameCanvas.nextIndex(menuIndex, menuCount, true);
                    } else {
                        menuIndex = GameCanvas.previousIndex(menuIndex, menuCount, true);
                    }
                    if (menuIndex >= menuTop + visibleItems) {
                        menuTop = menuIndex - visibleItems + 1;
                    }
                    if (menuIndex < menuTop) {
                        menuTop = menuIndex;
                    }
                }
                advanceCursorAnim();
            } else {
                coverSheet.loadImage(3);
                TileDrawer.drawRegion(coverSheet.image, 64 - (i % 2 == 0 ? 1 : -1) * menuOffset, 50 + (i - menuTop) * 20, 0, ((1698939408 >> (i << 2)) & 15) * 16, 64, 16, 17);
            }
            my += 20;
        }
        // The drawn offsets run 144, 113, 82, 51, 20 and -11; the next value, -42, is below -30,
        // so menuSlide resets to 0 and the screen is painted white.
        if (menuOffset != 0) {
            menuSlide -= 31;
            if (menuSlide < -30) {
                GameCanvas.fillBackground(16777215);
                menuSlide = 0;
            }
            return;
        }
        if (cursorAnim != 0) {
            return;
        }
        // While the yes/no dialog is up, -6 closes it and stops the app, and -7 only closes it.
        if (dialogVisible) {
            switch (GameCanvas.lastKey) {
                case -6:
                    hideDialog();
                    GameCanvas.requestStop();
                    break;
                case -7:
                    hideDialog();
                    break;
            }
            return;
        }
        int act = -1;
        switch (GameCanvas.lastKey) {
            case -6:
            case -5:
            case 53:
            case 103:
                act = menuIndex;
                GameCanvas.playMusic(moveSound, false);
                break;
            case -2:
            case 56:
            case 98:
                if (cursorAnim == 0) {
                    cursorDir = 1;
                    cursorAnim = 1;
                }
                GameCanvas.playMusic(confirmSound, false);
                break;
            case -1:
            case 50:
            case 116:
                if (cursorAnim == 0) {
                    cursorDir = -1;
                    cursorAnim = 1;
                }
                GameCanvas.playMusic(confirmSound, false);
                break;
            default:
                break;
        }
        // Item actions: 0 stage menu, 1 level list if the first stage flag is set, 2 challenge
        // once allCleared is set, 3 opens the link and exits, 4 volume, 5 help, 6 info, 7 exit
        // screen.
        switch (act) {
            case 0:
                requestScreen(7);
                break;
            case 1:
                if (unlockedStages[0] == false) {
                    showTimedMessage("目前没有可选关卡！", 10);
                } else {
                    requestScreen(8);
                }
                break;
            case 2:
                if (!allCleared) {
                    showTimedMessage("通关后方可进入！", 20);
                } else {
                    startChallenge();
                }
                break;
            case 3:
                exitAfterUrl = true;
                openUrl("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
                break;
            case 4:
                requestScreen(10);
                break;
            case 5:
                requestScreen(3);
                break;
            case 6:
                requestScreen(9);
                break;
            case 7:
                requestScreen(126);
                break;
        }
    }

    /**
     * Draws the highlight behind item i, the item image, and two mirrored cursors pushed outward
     * by (3 - |3 - step|) * 10 pixels, where step is cursorAnim / cursorSpeed; they reach 30 at
     * step 3 and return to 0 at step 6.
     */
    private void drawMenuEntry(Graphics graphics, int i, int y) {
        coverSheet.loadImageWithFlag(0, (byte) -1);
        graphics.drawImage(coverSheet.image, 64, y - 8, 17);
        coverSheet.loadImage(3);
        TileDrawer.drawRegion(coverSheet.image, 64, y, 0, i * 16, 64, 16, 17);
        smallSheet.loadImage(30 + cursorFrame / 3);
        graphics.drawImage(smallSheet.image, 24 - (3 - Math.abs(3 - cursorAnim / cursorSpeed)) * 10, y + 7, 3);
        GameCanvas.drawImageMirrored(smallSheet.image, 104 + (3 - Math.abs(3 - cursorAnim / cursorSpeed)) * 10, y + 7, 3);
    }

    private void drawMenuItem(Graphics graphics, int i, int y) {
        drawMenuEntry(graphics, i, y);
    }

    /**
     * cursorAnim counts up only after a key has set it to 1, and it returns to 0 once the step
     * passes 6, which is at 7 with speed 1.
     */
    private void advanceCursorAnim() {
        cursorFrame++;
        cursorFrame %= 6;
        if (cursorAnim > 0) {
            cursorAnim++;
        }
        if (cursorAnim / cursorSpeed > 6) {
            cursorAnim = 0;
        }
    }

    /**
     * Two items, new game and continue, with images taken from the 4-bit groups of 135; continue
     * needs lastStage of at least 1. Keys are read before drawing, so a choice acts on this
     * frame's key.
     */
    private void drawStageMenu(Graphics graphics) {
        int menuCount = 2;
        int pick = -1;
        switch (GameCanvas.lastKey) {
            case -7:
                requestScreen(2);
                break;
            case -6:
            case -5:
            case 53:
            case 103:
                GameCanvas.playMusic(moveSound, false);
                pick = stageMenuIndex;
                break;
            case -2:
            case 56:
            case 98:
                GameCanvas.playMusic(confirmSound, false);
                if (cursorAnim == 0) {
                    cursorDir = -1;
                    cursorAnim = 1;
                }
                break;
            case -1:
            case 50:
            case 116:
                GameCanvas.playMusic(confirmSound, false);
                if (cursorAnim == 0) {
                    cursorDir = -1;
                    cursorAnim = 1;
                }
                break;
            default:
                break;
        }
        switch (pick) {
            case 0:
                startNewGame();
                break;
            case 1:
                if (lastStage < 1) {
                    showTimedMessage("目前不能继续游戏！", 10);
                } else {
                    continueFromLast();
                }
                break;
        }
        drawBackdropFrame(graphics, false, 64);
        int my = 60;
        for (int i = 0; i < menuCount; i++) {
            if (i == stageMenuIndex) {
                drawMenuItem(graphics, (135 >> (i << 2)) & 15, my);
                if (cursorAnim / cursorSpeed == 4 && cursorAnim % cursorSpeed == 0) {
                    if (cursorDir == 1) {
                        stageMenuIndex = GameCanvas.nextIndex(stageMenuIndex, menuCount, true);
                    } else {
                        stageMenuIndex = GameCanvas.previousIndex(stageMenuIndex, menuCount, true);
                    }
                }
                advanceCursorAnim();
            } else {
                coverSheet.loadImage(3);
                TileDrawer.drawRegion(coverSheet.image, 64, my, 0, 16 * ((135 >> (i << 2)) & 15), 64, 16, 17);
            }
            my += 23;
        }
    }

    /**
     * Five items drawn on black; the packed constant for the item images depends on whether
     * musicVolume is 0, so the item images differ while sound is off.
     */
    public final void drawOptionMenu(Graphics g) {
        TileDrawer.fillArea(0, 0, 128, 160, 0);
        g.setColor(16777215);
        int my = 30;
        for (int i = 0; i < 5; i++) {
            if (i == optionIndex) {
                drawMenuItem(g, (GameCanvas.musicVolume == 0 ? 431288 : 431272) >> (i << 2) & 15, my);
                if (cursorAnim / cursorSpeed == 4 && cursorAnim % cursorSpeed == 0) {
                    if (cursorDir == 1) {
                        optionIndex = GameCanvas.nextIndex(optionIndex, 5, true);
                    } else {
                        optionIndex = GameCanvas.previousIndex(optionIndex, 5, true);
                    }
                }
                advanceCursorAnim();
            } else {
                coverSheet.loadImage(3);
                TileDrawer.drawRegion(coverSheet.image, 64, my, 0, 16 * ((GameCanvas.musicVolume == 0 ? 431288 : 431272) >> (i << 2) & 15), 64, 16, 17);
            }
            my += 23;
        }
        // While the dialog is up, -7 closes it, and -6 with pendingAction 3 resets the stage,
        // returns to the main menu and closes the dialog.
        if (dialogVisible) {
            switch (GameCanvas.lastKey) {
                case -7:
                    break;
                case -6:
                    if (pendingAction == 4) {
                        hideDialog();
                        stageScreen.reset();
                        GameCanvas.requestStop();
                        return;
                    }
                    if (pendingAction == 3) {
                        stageScreen.reset();
                        requestScreen(2);
                        break;
                    }
                    return;
                default:
                    return;
            }
            hideDialog();
            return;
        }
        int act = -1;
        switch (GameCanvas.lastKey) {
            case -7:
                playBackgroundMusic();
                stageScreen.setScreen(2);
                break;
            case -6:
            case -5:
            case 53:
            case 103:
                act = optionIndex;
                break;
            case -2:
            case 56:
            case 98:
                GameCanvas.playMusic(confirmSound, false);
                if (cursorAnim == 0) {
                    cursorDir = 1;
                    cursorAnim = 1;
                }
                break;
            case -1:
            case 50:
            case 116:
                GameCanvas.playMusic(confirmSound, false);
                if (cursorAnim == 0) {
                    cursorDir = -1;
                    cursorAnim = 1;
                }
                break;
        }
        switch (act) {
            case 0:
                playBackgroundMusic();
                stageScreen.setScreen(2);
                break;
            case 1:
                // Toggles sound: when muted it restores savedVolumeLevel, or 2 if that is 0, and
                // otherwise it mutes; a saved level of 3 gives musicVolume 75.
                volumeLevel = GameCanvas.musicVolume == 0 ? savedVolumeLevel > 0 ? savedVolumeLevel : 2 : 0;
                GameCanvas.musicVolume = 100 * volumeLevel / maxVolumeLevel;
                GameCanvas.playMusic(moveSound, false);
                break;
            case 2:
                // Opens help from play; with previousScreen 6 the page runs in mode 1, so Back
                // returns to play.
                requestScreen(3);
                stageScreen.setScreen(2);
                break;
            case 3:
                showDialog("确定退出？", true);
                pendingAction = 3;
                break;
            case 4:
                requestScreen(126);
                break;
        }
    }

    /**
     * Returns null when the sound cannot be created.
     */
    public static AudioPlayer loadSound(String name) {
        try {
            return new AudioPlayer(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stops the current track first, then picks the boss track for any finished phase flag,
     * challenge mode or level 2 round 3, bg_01 for levels up to 2, and bg_02 beyond.
     */
    public final void playBackgroundMusic() {
        GameCanvas.stopMusic();
        if (MapController.phase2Done || MapController.phase3Done || MapController.phase1Done || challengeMode) {
            GameCanvas.playLooping(loadSound("boss"));
        } else if (game.GameCanvas.currentLevel == 2 && game.GameCanvas.currentRound == 3) {
            GameCanvas.playLooping(loadSound("boss"));
        } else if (game.GameCanvas.currentLevel <= 2) {
            GameCanvas.playLooping(loadSound("bg_01"));
        } else {
            GameCanvas.playLooping(loadSound("bg_02"));
        }
    }

    /**
     * The cursor cycles over v entries, where v counts the set stage flags; confirming starts that
     * stage if its flag is set and otherwise shows a message. Rows sit 15 pixels apart and are
     * centred, so v 3 starts at 26 + (94 - 45) / 2 + 12 = 62.
     */
    private void drawLevelList(Graphics g) {
        int v = 0;
        for (int i = 0; i < 6; i++) {
            if (unlockedStages[i]) {
                v++;
            }
        }
        int sel = -1;
        switch (GameCanvas.lastKey) {
            case -7:
                requestScreen(2);
                break;
            case -6:
            case -5:
            case 53:
            case 103:
                GameCanvas.playMusic(moveSound, false);
                sel = levelCursor;
                break;
            case -2:
            case 56:
            case 98:
                GameCanvas.playMusic(confirmSound, false);
                levelCursor = GameCanvas.nextIndex(levelCursor, v, true);
                break;
            case -1:
            case 50:
            case 116:
                GameCanvas.playMusic(confirmSound, false);
                levelCursor = GameCanvas.previousIndex(levelCursor, v, true);
                break;
        }
        if (sel >= 0) {
            if (unlockedStages[sel]) {
                startStage(sel);
            } else {
                startDialogText("目前不能选择此关！");
            }
        }
        int my = 26 + (94 - 15 * v) / 2 + 12;
        for (int i = 0; i < v; i++) {
            // Each row shows the number i + 1.
            stageScreen.drawSignedNumber(i + 1, -1, 94, my, 10);
            if (i == levelCursor) {
                smallSheet.loadImage(30 + cursorFrame / 3);
                g.drawImage(smallSheet.image, 14, my + 7, 3);
                GameCanvas.drawImageMirrored(smallSheet.image, 114, my + 7, 3);
                cursorFrame++;
                cursorFrame %= 6;
            }
            my += 15;
        }
    }

    /**
     * Only type 1 has an effect.
     */
    public final void startStageOption(int type) {
        switch (type) {
            case 1:
                stageScreen.selectOption2(0);
                break;
        }
    }

    public final void finishStageOption(int type) {
        switch (type) {
            case 1:
                stageScreen.resetAnim();
                break;
        }
    }

    /**
     * Sets stage 1, resets to phase 0, selects option 1 and switches to stage play.
     */
    private void startChallenge() {
        stageScreen.setStage(1);
        stageScreen.resetForPhase(0);
        stageScreen.selectOption(1);
        requestScreen(6);
        tutorialOffered = false;
    }

    /**
     * Starts level 0 with the tutorial at step 0 and records lastStage as
     * game.GameCanvas.currentLevel + 1 after setLevel; continueFromLast turns that 1-based value
     * back with lastStage - 1.
     */
    private void startNewGame() {
        challengeMode = false;
        stageScreen.setLevel(0, 0);
        stageScreen.resetForPhase(0);
        stageScreen.selectOption(0);
        requestScreen(6);
        lastStage = game.GameCanvas.currentLevel + 1;
        stageScreen.tutorialStep = 0;
        tutorialOffered = true;
        if (!tutorialOffered) {
            stageScreen.tutorialStep = 11;
        }
    }

    /**
     * Resumes level lastStage - 1 with tutorialStep 11, which is above the limit of 4 that
     * endDialogText advances to, so closing messages leaves it unchanged.
     */
    private void continueFromLast() {
        challengeMode = false;
        stageScreen.setLevel(lastStage - 1, 0);
        stageScreen.resetForPhase(0);
        stageScreen.selectOption(1);
        requestScreen(6);
        tutorialOffered = false;
        if (!tutorialOffered) {
            stageScreen.tutorialStep = 11;
        }
    }

    /**
     * Starts the chosen level list entry with the same setup as continueFromLast.
     */
    private void startStage(int index) {
        challengeMode = false;
        stageScreen.setLevel(index, 0);
        stageScreen.resetForPhase(0);
        stageScreen.selectOption(1);
        requestScreen(6);
        tutorialOffered = false;
        if (!tutorialOffered) {
            stageScreen.tutorialStep = 11;
        }
    }

    /**
     * Slots: 17 lastStage, 132 savedScore, 193 allCleared, 33 at indices 0-5 the stage flags, 209
     * the volume; saveRecord runs after all the writes.
     */
    public final void saveProgress() {
        GameCanvas.writeSaveValue(lastStage, 17, 0);
        GameCanvas.writeSaveValue(savedScore, 132, 0);
        GameCanvas.writeSaveValue(allCleared ? 1 : 0, 193, 0);
        for (int i = 0; i < 6; i++) {
            GameCanvas.writeSaveValue(unlockedStages[i] ? 1 : 0, 33, i);
        }
        GameCanvas.writeSaveValue(savedVolumeLevel, 209, 0);
        GameCanvas.saveRecord();
    }

    /**
     * Reads the slots that saveProgress writes; a stored volume of 0 is replaced by 2.
     */
    private void loadProgress() {
        lastStage = GameCanvas.readSaveValue(17, 0);
        savedScore = GameCanvas.readSaveValue(132, 0);
        allCleared = GameCanvas.readSaveValue(193, 0) == 1;
        for (int i = 0; i < 6; i++) {
            unlockedStages[i] = GameCanvas.readSaveValue(33, i) == 1;
        }
        savedVolumeLevel = GameCanvas.readSaveValue(209, 0);
        if (savedVolumeLevel == 0) {
            savedVolumeLevel = 2;
        }
    }
}
