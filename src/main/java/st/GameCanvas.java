package st;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import com.dralatec.bin.BinData;

import app.npc.NpcBase;
import app.npc.NpcFactory;

public final class GameCanvas extends Canvas implements Runnable {

    public int screenId;
    private int lastScreenId = -1;
    private int pendingScreenId = -1;
    MainScreen app;
    MapController stage;
    public static NpcBase player;
    NpcBase[] npcs;
    private long startTime = 0;
    private boolean deferScreenChange = true;
    private int clearDone = 0;
    public static int chapterIndex = 0;
    public static int battleStage = 0;
    public static int bestTime = 0;
    private int actionCount = 0;
    private int attackTimer = 0;
    private int bonusTicks = 0;
    private boolean flashing = false;
    private int fadeLevel = 0;
    private int flashDuration = 0;
    private int endTicks = 0;
    private boolean busy = false;
    public int animFrame3 = 0;
    public int camX = 0;
    public int camY = 0;
    public boolean paused = false;
    private int animFrame2 = 0;
    private int animDivisor = 1;
    public boolean ended = false;
    private int dialogIndex = 0;
    public static int cameraOffsetX = 0;
    private int focusIndex = -1;
    private int damageTaken = 0;
    private int healedAmount = 0;
    private int blinkCounter = 0;
    private int lastAction = 0;
    private int moveCooldown = 10;
    private int frameToggle = 0;
    public static int cameraOffsetY = 0;
    public static int cameraY = 0;
    private int animStep = 0;
    private int[] stepCosts = new int[] { 360, 310, 260, 310, 270, 360 };
    private static int[] offsets = new int[] { 51, 52, 55, 59, 60, 63 };
    public static boolean actionTaken = true;
    public static int effectMode = 0;
    public static boolean pending = true;
    public static boolean failed = false;
    private static BinData spriteSheet = null;
    private int menuDelay = 0;
    private int frameTimer = 0;
    private int[] stepDurations = new int[] { 20, 10, 10, 10, 10, 10, 10, 20, 20, 8, 9, 40, 40 };
    private int idleTicks = 0;
    private static int introStep = 20;
    private String[] lineKeys = new String[] { "...父亲他", "与某人决斗被打败了", "为什么而战.然后战死", "我却不得而知", "在父亲死后第二天", "我在父亲的房间", "发现了给我的信", "龙儿：", "父亲这就去决斗", "如果我一去不归", "你要将我们隼家", "", "家传的龙之剑带上", "去找美国的考古学者", "沃尔特.史密斯", "", "坚强的活下去", "", "父亲", "", "我一定会为你报仇", "" };
    private int[] lineSpeakers = new int[] { 
        11, 11, 11, 11, 
        1, 1, 1, 1, 1, 1, 1, 1, 
        2, 2, 2, 2, 2, 2, 
        1, 1, 
        3, 3 };
    private static int titleIndex = 0;
    private static String currentTitle = "";
    private static int charsPerTick = 1;
    private int logCount = 0;
    private String[] bossLines = new String[] { "\u6740\u6b7b\u6211\u7236\u4eb2\u7684\u662f", "\u4f60\u8fd9\u5c0f\u5b50\uff1f",
            "\u6740\u6b7b...?\u54fc", "\u7684\u786e\u51b3\u6597\u8fc7", "\u4f46\u4f60\u7236\u4eb2",
            "\u8fd8\u6d3b\u7740...", "\u4ec0\u4e48\uff01\u4f60\u8fd9\u5c0f\u5b50\uff01",
            "\u80e1\u8bf4\u516b\u9053\uff01", "\u4e0d\u662f\u80e1\u8bf4\u516b\u9053...", "",
            "\u4ece\u8fd9\u513f\u5f80\u524d\u8d70", "\u4f60\u5c31\u4f1a\u77e5\u9053",
            "\u8fd9\u4e2a\u4e16\u4e0a\u7684...\u5730\u72f1", "" };
    private int dialogDelay = 20;
    private String[] agentLines = new String[] { "\u654c\u4eba\u7a76\u7adf\u662f", "\u4ec0\u4e48\u6765\u5386?",
            "\u4ed6\u4eec\u76ef\u4e0a\u4e86\u6211,", "\u8fd9\u662f\u53ef\u4ee5\u80af\u5b9a\u7684!", "\u662f\u8c01?",
            "\u662f\u4e2a\u5973\u4eba?", "\u8fd9\u91cc\u5df2\u7ecf\u5b89\u5168\u4e86,",
            "\u5feb\u70b9\u79bb\u5f00\u8fd9\u91cc\u5427!", "\u55ef\uff0c\u4f46\u662f...",
            "\u5728\u79bb\u5f00\u4e4b\u524d...", "\u592a\u5927\u610f\u4e86!\u4f60\u7a76\u7adf",
            "\u662f\u8c01?\u8fd9\u53c8\u662f\u54ea...", "\u9ebb\u9189\u5df2\u7ecf\u5931\u6548?",
            "\u9192\u8fc7\u6765\u4e86\u5417?", "\u6211\u8981\u544a\u8bc9\u4f60\u4e00\u4e2a",
            "\u9057\u61be\u7684\u6d88\u606f\uff0c", "\u4f60\u5728\u5bfb\u627e\u7684", "\u8003\u53e4\u5b66\u8005",
            "\u6c83\u5c14\u5854-\u53f2\u5bc6\u65af", "\u5df2\u7ecf\u88ab\u6740\u4e86\u3002", "\u4ec0\u4e48!?", "",
            "\u4e00\u4e2a\u81ea\u79f0\u90aa\u9b3c\u738b", "\u7684\u7537\u4eba\uff0c\u5360\u9886\u4e86",
            "\u53f2\u5bc6\u65af\u8c03\u67e5\u7684", "\u53e4\u4ee3\u795e\u6bbf.",
            "\u4ed6\u4eec\u4f01\u56fe\u91ca\u653e", "\u5c01\u5370\u5728\u795e\u6bbf\u4e2d\u7684",
            "\u53e4\u4ee3\u90aa\u795e.", "\u4e0d\u8fc7\uff0c\u7834\u89e3\u5c01\u5370\u7684",
            "\u94a5\u5319\u5728\u6211\u8fd9\u91cc.", "", "......", "",
            "\u90aa\u50cf\u4e00\u5171\u6709\u4e24\u5c0a,", "\u6211\u624b\u4e0a\u7684\u8fd9\u5c0a,",
            "\u662f\u5f71\u4e4b\u90aa\u795e\u50cf.", "\u800c\u53e6\u4e00\u5c0a",
            "\u5149\u4e4b\u90aa\u795e\u50cf\u5df2\u7ecf", "\u88ab\u90aa\u9b3c\u738b\u7684\u624b\u4e0b",
            "\u9a6c\u5c14\u65af\u62a2\u593a\u8d70\u4e86!", "", "......", "",
            "\u5728\u8910\u8272\u6708\u4eae\u95ea\u8000\u65f6,", "\u5149\u548c\u5f71\u5373\u53d8\u5f62\u4e3a",
            "\u590d\u6d3b\u6697\u4e4b\u738b...", "\u8fd9\u662f\u795e\u6bbf\u4e2d",
            "\u8c03\u67e5\u51fa\u7684\u4fe1\u606f.", "", "\u4f60\u5230\u5e95\u662f\u4ec0\u4e48\u4eba?", "",
            "\u6211\u662fCIA", "\u7279\u6b8a\u673a\u6784\u7684\u4eba", "\u6211\u5e0c\u671b\u4f60",
            "\u628a\u5149\u4e4b\u90aa\u795e\u50cf", "\u62a2\u593a\u56de\u6765.", "", "\u5982\u679c\u6211\u8bf4",
            "\u6211\u4e0d\u613f\u610f\u5462?", "\u4f60\u4e00\u5b9a\u4f1a\u53bb\u7684,",
            "\u56e0\u4e3a\u4e0e\u4f60\u7236\u4eb2", "\u51b3\u6597\u7684\u4eba\u5c31\u662f",
            "\u90aa\u9b3c\u738b\u7684\u624b\u4e0b:", "\u739b\u5c14\u65af\u3002", "", "\u4ec0\u4e48!?", "" };
    private int[] agentSpeakers = new int[] { 0, 0, 0, 0, -1, -1, -1, -1, 1, 1, 1, 1, -1, -1, -1, -1, -1, -1, -1, -1, 1, 1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, 1, 1, -1, -1, -1, -1, -1, -1, -1, -1, 1, 1, -1, -1, -1, -1, -1, -1, 1, 1, -1, -1,
            -1, -1, -1, -1, 1, 1, -1, -1, -1, -1, -1, -1, 1, 1 };
    private int curtainHeight = 0;
    private int curtainTicks = 0;
    public static boolean dead = false;
    public static boolean debugMode = false;
    public static int coins = 0;
    public static boolean busy2 = false;
    public static boolean ready = true;
    public int[] effectTypes2;
    public int[] itemX;
    public int[] itemY;
    public int[] effectY;
    public int[] attackValues;
    public int[] defenseValues;
    public boolean finished = false;
    public int[] orbitAngle;
    public int[] levelValues;
    private int[] orbitX;
    private int[] orbitY;
    private int orbitBaseX;
    private int orbitBaseY;
    private int orbitIndex = 1;
    private int orbitStep = 0;
    public int cameraXTarget;
    public int aimX;
    public int aimY;
    public int aimDir;
    public int aimSpeed;
    private int arcVelX = 10;
    private int arcBounces = 0;
    private int arcLimit = 60;
    private int arcBaseY = 0;
    private int arcAirTicks = 0;
    private int arcVelY = 0;
    private int blackoutHeight = 5;
    private int introStep2 = 0;
    private int comboCount = 3;
    private int hitPoints = 1;
    private int bonusCounter = 100;
    private int bonusScore = 0;
    private int timeLimit = 180;
    private int direction = -1;
    private int[] cursorTableW = new int[] { 
        67, 350, 60, 202, 2227, 376, 115, 376, 
        62, 350, 355, 40, 355, 40, 203, 250, 
        58, 324, 58, 324, 3080, 351, 298, 351, 
        58, 324, 61, 276, 298, 351, 58, 324 };
    private int[] cursorDelay = new int[] { 2, 2, 12, 12, 2, 12, 12, 2, 2, 2, 12, 12, 2, 2, 12, 2 };
    private int[] cursorStep = new int[] { 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0 };
    Image[] images = null;
    private int iconOffset = 0;
    private int iconDir = 1;
    private static long clockBank = 0;
    private static long clockMark = 0;
    private static boolean clockPaused = true;
    public static long frameMillis = 0;
    public static long frameTime = 0;
    public static boolean clockRunning = true;
    public int[] frameSource;
    public int[] frameY;
    public int[] frameWidths;
    public int[] frameHeights;
    public int[] frameAlphas;
    public boolean[] frameVisible;
    public boolean[] spawnUsed;
    public NpcBase[] enemies;
    public int[] enemyOrigX;
    public int[] enemyTimer;
    public int[] enemyState;
    public int[] enemyHits;
    public int[] enemyScore;
    public int[] enemyMoved;
    public int[] enemyAlert;
    public int[] enemyLaunch;
    public int[] enemyFlags;
    public int[] effectTypes;
    public int[] effectX;
    public int[] animTicks;
    public int[] animFrames;
    public int[] animStates;
    public int[] animOffsets;
    public int[] animSpeeds;
    public int[] easyKinds = new int[] { 4, 8, 12 };
    public int[] hardKinds = new int[] { 6, 2, 7 };
    private int[] menuWidths = new int[] { 1144, 1305, 1144, 1305 };
    private int[] menuHeights = new int[] { 102, 88, 213, 213 };
    private static String[] encodedStrings = new String[20];
    private static byte[] data = new byte[4194];
    private int decodeCursor = 0;
    private int tickCount;
    private long lastTick;
    private static long baseTime;
    private static MIDlet midlet;
    private Image backBuffer;
    private byte phase = 2;
    private final byte[] workBuffer = new byte[256];
    private int readOffset;
    private int readLength;
    private int blockIndex;
    private int blockCount;
    private int keyIndex;
    private int checksum;
    private int checkLimit;
    private long checkTime;
    private int attempts;
    private byte[] keyBytes;
    private int[] keyTable;
    private static int decodedCount = 0;
    private static int seed0 = 1788025160;
    private static long seed1 = 19526;
    private static int seed2 = 420231451;
    private static long seed3 = -1757983097;
    private static int seed4 = -295163979;
    private static long seed5 = 466702030;
    private static int seed6 = 226277891;
    private static long seed7 = -1123668549;
    private static int seed8 = -606971986;
    private static long seed9 = -732341913;
    private static int seed10 = 19526;
    private static long seed11 = 2078163577;
    private static int seed12 = 1228775131;
    private static long seed13 = 466586961;
    private static int seed14 = -1980498525;
    private static long seed15 = 1231909165;
    private static int seed16 = -1981835105;
    private static long seed17 = 687387956;
    private static int seed18 = -606971986;
    private static long seed19 = 19526;

    // Loads the packed resource blob "/_bb" into data
    static {
        Object stream = null;
        byte[] buffer = new byte[4194];
        try {
            stream = "".getClass().getResourceAsStream("/_bb");
            ((InputStream) stream).read(data);
            ((InputStream) stream).close();
        } catch (Exception ex) {
        }
    }

    public GameCanvas(MainScreen app) {
        super();
        int[] dialogSpeakers = { 96, 83, 71, 59, 47, 36, 27, 18, 11, 4, 0 };
        this.app = app;
        setScreen(0);
    }

    public final void reset() {
        chapterIndex = 0;
        battleStage = 0;
        cameraOffsetY = 0;
        cameraY = 0;
        animStep = 0;
        actionTaken = true;
        effectMode = 0;
        pending = true;
        app.optionCursor = 0;
        menuDelay = 0;
        frameTimer = 0;
        idleTicks = 0;
        animFrame3 = 0;
        camX = 0;
        focusIndex = -1;
        damageTaken = 0;
        healedAmount = 0;
        lastAction = 0;
        moveCooldown = 10;
        frameToggle = 0;
        cameraOffsetY = 0;
        cameraY = 0;
        animStep = 0;
        actionTaken = true;
        effectMode = 0;
        pending = true;
        failed = false;
        menuDelay = 0;
        frameTimer = 0;
        idleTicks = 0;
        introStep = 20;
        coins = 0;
        iconOffset = 0;
        iconDir = 1;
        setScreen(0);
        if (npcs != null) {
            for (int i = 0; i < npcs.length; i++) {
                if (npcs[i] != null) {
                    npcs[i] = null;
                }
            }
        }
        npcs = null;
        if (player != null) {
            player = null;
        }
        if (stage != null) {
            stage.release();
            stage = null;
        }
        if (NpcBase.sharedSprites != null) {
            NpcBase.sharedSprites.dispose();
            NpcBase.sharedSprites = null;
        }
        if (spriteSheet != null) {
            spriteSheet.release();
            spriteSheet = null;
        }
        if (images != null) {
            for (int i = 0; i < images.length; i++) {
                images[i] = null;
            }
            images = null;
        }
    }

    private void clearResources() {
        attackTimer = 0;
        animFrame3 = 0;
        camX = 0;
        cameraOffsetX = 0;
        if (MainScreen.coverSheet != null) {
            MainScreen.coverSheet.release();
        }
        if (MainScreen.smallSheet != null) {
            MainScreen.smallSheet.release();
        }
        if (NpcBase.sharedSprites != null) {
            NpcBase.sharedSprites.reset();
        }
        if (spriteSheet != null) {
            spriteSheet.release();
            spriteSheet = null;
        }
        if (images != null) {
            for (int i = 0; i < images.length; i++) {
                images[i] = null;
            }
            images = null;
        }
        if (stage != null) {
            stage.release();
        }
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null) {
                    enemies[i] = null;
                }
            }
        }
        enemies = null;
        effectTypes2 = null;
        itemX = null;
        itemY = null;
        effectY = null;
        attackValues = null;
        defenseValues = null;
        orbitAngle = null;
        levelValues = null;
        orbitX = null;
        orbitY = null;
        frameSource = null;
        frameY = null;
        frameWidths = null;
        frameHeights = null;
        frameAlphas = null;
        frameVisible = null;
        spawnUsed = null;
        enemyOrigX = null;
        enemyTimer = null;
        enemyState = null;
        enemyHits = null;
        enemyScore = null;
        effectTypes = null;
        effectX = null;
        animTicks = null;
        animFrames = null;
        animStates = null;
        animOffsets = null;
        animSpeeds = null;
    }

    public final void advanceScreen() {
        if (pendingScreenId < 0) {
            return;
        }
        lastScreenId = screenId;
        screenId = pendingScreenId;
        pendingScreenId = -1;
        if (!deferScreenChange) {
            deferScreenChange = true;
            return;
        }
        releaseScreen();
        com.dralatec.pub.GameCanvas.stopMusic();
        com.dralatec.pub.GameCanvas.pressedBits = 0;
        switch (screenId) {
            case 1:
                lastAction = 0;
                moveCooldown = 10;
                frameToggle = 0;
                animStep = 0;
                clearDone = 0;
                break;
            case 2:
                app.playBackgroundMusic();
                resumeClock();
                resumeRoundTimer();
                break;
            case 4: {
                Object holder = null;
                long stamp = 0L;
                Object spare = null;
                startTime = currentTimeMillis();
                logCount = 0;
                com.dralatec.pub.GameCanvas.playMusic(MainScreen.loadSound("cover"), false);
                resetCover();
                try {
                    spriteSheet = new com.dralatec.bin.BinData("juqing", 18, 18);
                } catch (Exception e) {
                }
                if (npcs == null) {
                    npcs = new NpcBase[2];
                    for (int i = 0; i < 2; i++) {
                        npcs[i] = NpcFactory.create(1);
                        npcs[i].onStateChange(2, 0);
                        npcs[i].x = 0;
                        npcs[i].y = 0;
                    }
                }
                break;
            }
            case 5:
                com.dralatec.pub.GameCanvas.playLooping(MainScreen.loadSound("jq_2"));
                curtainHeight = 0;
                try {
                    spriteSheet = new com.dralatec.bin.BinData("juqing", 18, 18);
                } catch (Exception e) {
                }
                frameTimer = 0;
                menuDelay = 0;
                break;
            case 7:
                com.dralatec.pub.GameCanvas.playLooping(MainScreen.loadSound("jq_2"));
                try {
                    spriteSheet = new com.dralatec.bin.BinData("juqing", 18, 18);
                } catch (Exception e) {
                }
                drawFrame(64, 80, 11, 0);
                break;
            case 8:
                if (lastScreenId != 2 && lastScreenId != 12) {
                    com.dralatec.pub.GameCanvas.playMusic(MainScreen.loadSound("end"), false);
                }
                if (!MainScreen.bossDefeated && comboCount > 0) {
                    MainScreen.endingUnlocked = true;
                    app.saveProgress();
                }
                app.loadOneSheet();
                try {
                    spriteSheet = new com.dralatec.bin.BinData("juqing", 18, 18);
                } catch (Exception e) {
                }
                break;
            case 12:
                com.dralatec.pub.GameCanvas.playMusic(MainScreen.loadSound("end"), false);
                actionCount = 0;
                break;
        }
    }

    private void releaseScreen() {
        switch (lastScreenId) {
            case 2:
                initGame();
                loadSave();
                com.dralatec.pub.GameCanvas.stopMusic();
                break;
            case 4:
            case 5:
            case 8:
                if (spriteSheet != null) {
                    spriteSheet.freeImages();
                    spriteSheet.release();
                    spriteSheet = null;
                    npcs = null;
                    frameTimer = 0;
                    menuDelay = 0;
                    System.gc();
                }
                if (lastScreenId == 8) {
                    app.releaseOneSheet();
                }
                break;
        }
    }

    public final void setScreen(int screen) {
        setScreenDeferred(screen, true);
    }

    public final void setScreenDeferred(int screen, boolean defer) {
        deferScreenChange = defer;
        pendingScreenId = screen;
    }

    private boolean allEffectsIdle() {
        for (int i = 0; i < 5; i++) {
            if (player.getFlag(i)) {
                new StringBuffer().append("effect : ").append(i).toString();
                return false;
            }
        }
        return true;
    }

    private void handleKey(int key) {
        switch (player.state) {
            case 5:
            case 2:
                switch (key) {
                    // '8' or 'b': use the selected skill, paid from bonusCounter
                    case 56:
                    case 98:
                        if (allEffectsIdle() && direction >= 0) {
                            switch (direction) {
                                case 0:
                                    if (bonusCounter >= 3) {
                                        if (player.state == 2) {
                                            player.onStateChange(15, player.facing);
                                        }
                                        player.setFlag(2, true);
                                        bonusCounter -= 3;
                                        playAttackStep(player.facing);
                                    } else {
                                        app.showTimedMessage("忍力不足！", 20);
                                    }
                                    break;
                                case 1:
                                    if (bonusCounter >= 5) {
                                        if (player.state == 2) {
                                            player.onStateChange(15, player.facing);
                                        }
                                        player.setFlag(3, true);
                                        bonusCounter -= 5;
                                        playDefendStep(player.facing);
                                    } else {
                                        app.showTimedMessage("忍力不足！", 20);
                                    }
                                    break;
                                case 2:
                                    if (bonusCounter >= 5) {
                                        if (player.state == 2) {
                                            player.onStateChange(16, player.facing);
                                        }
                                        player.setFlag(4, true);
                                        bonusCounter -= 5;
                                        int rotDir = player.facing == 1 ? -1 : 1;
                                        setupOrbit(rotDir, player.state == player.state);
                                    } else {
                                        app.showTimedMessage("忍力不足！", 20);
                                    }
                                    break;
                                case 4:
                                    if (bonusCounter >= 5) {
                                        if (player.state == 5) {
                                            player.setFlag(1, true);
                                            bonusCounter -= 5;
                                        } else {
                                            app.showTimedMessage("跳跃中方可发动！", 20);
                                        }
                                    } else {
                                        app.showTimedMessage("忍力不足！", 20);
                                    }
                                    break;
                            }
                        }
                        break;
                }
                break;
        }
    }

}
