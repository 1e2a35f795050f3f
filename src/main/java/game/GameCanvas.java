package game;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import com.dralatec.bin.BinData;
import com.dralatec.functions.TileDrawer;

import app.npc.NpcBase;
import app.npc.NpcFactory;
import app.npc.imp.AnimatedSprite;

/**
 * 游戏主画布：绘制 HUD、关卡开场画面、对白场景，并处理玩家的按键与移动。
 */
// Main game canvas: draws the current screen, the tutorial hints, the result panels and the digit sprites.
public final class GameCanvas extends Canvas implements Runnable {

    /** 当前画面 ID */
    public int screenId;
    /**
     * Screen shown before the last applied change. releaseScreen uses it to free what that screen
     * loaded. It is -1 until the first change.
     */
    private int lastScreenId = -1;
    /**
     * Screen queued by setScreen, or -1 when nothing is queued. advanceScreen applies it, so a
     * change asked for in the middle of a frame takes effect on the next call.
     */
    private int pendingScreenId = -1;
    MainScreen app;
    /** 地图控制器 */
    MapController stage;
    /** 玩家角色 */
    public static NpcBase player;
    /** 对白场景中的 NPC */
    NpcBase[] npcs;
    private long startTime = 0;
    /**
     * When false, the next queued change only swaps the id and skips both the release of the old
     * screen and the setup of the new one. advanceScreen sets it back to true afterwards.
     */
    private boolean deferScreenChange = true;
    private int clearDone = 0;
    /** 纵向速度（负值向上） */
    public static int velocityY;
    /** 横向速度 */
    public static int velocityX;
    /** 起跳力度 */
    public static int jumpPower = 0;
    /**
     * Frame counter shared by tickTimer's 40-frame health drain and screen 12's 40-frame
     * countdown. Entering screen 12 resets it.
     */
    private int actionCount;
    /**
     * Grace counter for damage to the player. updateEnemies skips the enemy checks until it
     * reaches 20, and entering states 6 or 12 sets it back to 0.
     */
    private int attackTimer;
    /**
     * Frames since the last boss damage tick. drawScreen counts it up for screen 2, and
     * tickBonusTimer reads and clears it.
     */
    private int bonusTicks;
    private boolean flashing;
    private int fadeLevel;
    private int flashDuration;
    /**
     * Frames spent in the closing sequence of the ten-kill phase. resetForPhase clears it.
     */
    private int endTicks;
    /**
     * Set when a boss falls or the tenth kill lands. updateFlashTimer then moves a standing or
     * walking player into state 9.
     */
    private boolean busy;
    /**
     * The shake runs while this is non-zero. advanceShake steps it from 1 through 7 and wraps to
     * 0, so the offset is applied on exactly one frame, the one where it reads 2.
     */
    public int shakeTimer;
    public int shakeOffset;
    public int tutorialStep;
    public boolean paused;
    private int animFrame2 = 0;
    private int animDivisor = 1;
    /**
     * While true, update, handleKey and handleMenuKeys do nothing, and renderFrame draws the
     * enemies without moving them.
     */
    public boolean ended;
    /** 进入关卡的方式：1 为先播放开场画面，0 为直接进入 */
    private int entryMode = 0;
    /**
     * Kills in the current stage. The ten-kill phase shows 10 minus this value, and challenge mode
     * shows the plain count.
     */
    public static int killCount;
    /** 正在闪烁的 HUD 项（-1 表示无） */
    private int hudHighlight = -1;
    /** HUD 闪烁计数 */
    private int hudBlinkTimer = 0;
    /** 分数滚动动画中当前显示的值 */
    private int displayedScore = 0;
    /** 提示图闪烁计数 */
    private int hintTimer = 0;
    /** 开场画面阶段：0 为色带展开，1 为进度条 */
    private int introPhase = 0;
    /** 开场画面色带的偏移 */
    private int bandOffset = 10;
    /** 进度条动画帧（0/1） */
    private int barFrame = 0;
    public static int currentLevel;
    public static int currentRound;
    /** 开场进度（0-100） */
    private int introProgress = 0;
    /** 各关卡的限时（秒） */
    private int[] timeLimits = new int[] { 360, 310, 260, 310, 270, 360 };
    /**
     * Map index of each level's first round, offset by 51 (see mapIndex). Level 0 maps to 0, level
     * 2 starts at map 4, and level 5 at map 12.
     */
    private static int[] offsets = new int[] { 51, 52, 55, 59, 60, 63 };
    public static boolean walkEnabled = true;
    public static int effectMode = 0;
    public static boolean bumpEnabled = true;
    /**
     * Set by the small hop in tryMoveTo. On the first frame that hop starts falling, the
     * horizontal speed is halved and the flag is cleared.
     */
    public static boolean ladderJump;
    /** 对白场景图片 */
    private static BinData spriteSheet = null;
    /** 对白帧计数 */
    private int dialogFrameTimer;
    private int frameTimer = 0;
    /**
     * Frames each opening-story step (indexed by dialogFrameTimer) is held before it advances.
     * Steps past the end of this table hold 20.
     */
    private int[] stepDurations = new int[] { 20, 10, 10, 10, 10, 10, 10, 20, 20, 8, 9, 40, 40 };
    private int idleTicks = 0;
    private static int introStep = 20;
    /** 对白文字，每页两行 */
    private String[] storyLines = new String[] { "...父亲他", "与某人决斗被打败了", "为什么而战.然后战死", "我却不得而知", "在父亲死后第二天", "我在父亲的房间", "发现了给我的信", "龙儿：", "父亲这就去决斗", "如果我一去不归", "你要将我们隼家", "", "家传的龙之剑带上", "去找美国的考古学者", "沃尔特.史密斯", "", "坚强的活下去", "", "父亲", "", "我一定会为你报仇", "" };
    /**
     * Scene drawn for each storyLines entry. drawLines reads the entry of a page's first line, so
     * this table must be as long as storyLines.
     */
    private int[] storyScenes = new int[] { 
        11, 11, 11, 11, 
        1, 1, 1, 1, 1, 1, 1, 1, 
        2, 2, 2, 2, 2, 2, 
        1, 1, 
        3, 3 };
    private static int titleIndex = 0;
    private static String currentTitle = "";
    private static int charsPerTick = 1;
    private int storyRepeats = 0;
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
    /**
     * Speaker side for each agentLines entry. -1 is left-aligned at x 10, 0 is centred at x 64,
     * and 1 is right-aligned at x 118 (see textX and textAnchor). It must cover every line index
     * the battle scene reads.
     */
    private int[] agentSpeakers = new int[] { 0, 0, 0, 0, -1, -1, -1, -1, 1, 1, 1, 1, -1, -1, -1, -1, -1, -1, -1, -1, 1, 1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, 1, 1, -1, -1, -1, -1, -1, -1, -1, -1, 1, 1, -1, -1, -1, -1, -1, -1, 1, 1, -1, -1,
            -1, -1, -1, -1, 1, 1, -1, -1, -1, -1, -1, -1, 1, 1 };
    /**
     * Half-height of the clip window that opens and closes over the picture during battle steps 43
     * to 50, changing by 5 per frame.
     */
    private int curtainHeight = 0;
    private int curtainTicks = 0;
    /**
     * While set, the player is flying back from a hit (state 5 entered from state 14). Air
     * steering is ignored, and landing either ends the life or stands the player up.
     */
    public static boolean dead;
    /**
     * Set when a hit leaves health at 0 or below. resetRound clears it.
     */
    public static boolean dying;
    public static int coins = 0;
    /**
     * Set when the player goes airborne from state 18. It holds the camera until the second frame
     * of that jump.
     */
    public static boolean busy2;
    public static boolean ready = true;
    /**
     * The six item arrays are parallel and indexed by slot. initItems or loadItems creates all six
     * together, and clearResources nulls them together.
     */
    public int[] itemTypes;
    /**
     * Map cell of each box, so the cell can be hidden once the box is opened. Dropped items have
     * no cell, which is why hiding is skipped in challenge mode.
     */
    public int[] itemCells;
    public int[] itemX;
    public int[] itemY;
    /**
     * Item slot life cycle: 0 is a closed box on the map, 3 a box breaking, 4 an item falling, 1
     * an item resting, and 2 an empty slot. Only states 4 and 1 can be picked up, and only state 0
     * can be broken.
     */
    public int[] itemStates;
    public int[] itemFrames;
    public boolean finished;
    /**
     * Per-ring rotation step and animation frame (0 to 3) for up to three orbit rings. The arrays
     * are created on first use.
     */
    public int[] orbitAngle;
    public int[] levelValues;
    private int[] orbitX;
    private int[] orbitY;
    private int orbitBaseX;
    private int orbitBaseY;
    private int orbitIndex = 1;
    private int orbitStep = 0;
    public int cameraXTarget;
    /**
     * Position of the straight shot (flag 2) in world coordinates. For the returning shot (flag
     * 3), aimX is an offset from the player's x instead.
     */
    public int aimX;
    public int aimY;
    public int aimDir;
    public int aimSpeed;
    /**
     * Horizontal speed of the returning shot, kept within -14 to 14. Each change of sign counts as
     * one bounce.
     */
    private int arcVelX = 10;
    private int arcBounces = 0;
    /**
     * Distance from the player beyond which the returning shot slows by 2 per frame.
     */
    private int arcLimit = 60;
    /**
     * World y of the returning shot. After each bounce it moves 2 px per frame toward the player,
     * or snaps to the player's height when within 30 px.
     */
    private int arcBaseY;
    private int arcAirTicks = 0;
    private int arcVelY = 0;
    /**
     * Height of the top and bottom black bars on screen 6. It grows by 10 per frame from 5 and
     * stops at 41.
     */
    private int blackoutHeight = 5;
    private int blackoutStep = 0;
    /**
     * Lives remaining. Once this is 0 or less, resetRound sends the game to screen 8 instead of
     * building a round.
     */
    private int lives = 3;
    /**
     * Player health, shown on a bar from 0 to 10. Health pickups cap it at 10.
     */
    private int health = 1;
    /**
     * Power spent on skills, 3 or 5 per use. Pickups add to it without a cap, but the bar only
     * shows up to 100.
     */
    private int power = 100;
    private int score;
    /**
     * Seconds allowed for the current level. It is set from timeLimits only on a level's first
     * round.
     */
    private int timeLimit = 180;
    /**
     * Last skill picked up: -1 for none, otherwise 0, 1, 2 or 4. Item type 3 starts the shield
     * instead and never becomes a skill.
     */
    private int selectedSkill = -1;
    /**
     * Player start point for each map index, stored as x,y pairs and scaled by 16/24 in
     * drawCursor. Map 0 starts at (67·16/24, 350·16/24) = (44, 233).
     */
    private int[] markerPositions = new int[] { 
        67, 350, 60, 202, 2227, 376, 115, 376, 
        62, 350, 355, 40, 355, 40, 203, 250, 
        58, 324, 58, 324, 3080, 351, 298, 351, 
        58, 324, 61, 276, 298, 351, 58, 324 };
    /**
     * Player start state for each map index, read alongside markerPositions.
     */
    private int[] markerStates = new int[] { 2, 2, 12, 12, 2, 12, 12, 2, 2, 2, 12, 12, 2, 2, 12, 2 };
    private int[] markerFacings = new int[] { 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0 };
    Image[] images;
    /**
     * Bob offset (0 to 4) of the icon drawn by drawCredits. iconDir flips when the offset leaves
     * that range.
     */
    private int iconOffset = 0;
    private int iconDir = 1;
    /** 已用时间（毫秒） */
    private static long clockBank;
    /**
     * Time of the last addition to clockBank. It only matters while the clock is running.
     */
    private static long clockMark = 0;
    /**
     * The game clock starts paused. initClock leaves it paused, and entering screen 2 resumes it.
     */
    private static boolean clockPaused = true;
    /**
     * Start of the current measuring span of the round timer, which limits the shield.
     */
    public static long frameMillis = 0;
    /**
     * Shield time used so far, in milliseconds. The shield ends at 12 seconds.
     */
    public static long frameTime;
    /**
     * True while the round timer is stopped. updateRoundTimer only counts when this is false.
     */
    public static boolean clockRunning = true;
    /**
     * Spawn-point arrays filled by loadSpawnPoints, with one entry per spawn cell on the map.
     */
    public int[] spawnKinds;
    public int[] spawnX;
    public int[] spawnY;
    /**
     * Bit 0 arms the spawn when the player is 128 px left of the point; bit 1 arms it when the
     * player is 128 px right of it.
     */
    public int[] spawnFlags;
    public int[] frameAlphas;
    public boolean[] frameVisible;
    /**
     * Set once the point has spawned. It is cleared when that enemy is removed in normal play, so
     * the point can spawn again.
     */
    public boolean[] spawnUsed;
    /**
     * Ten enemy slots, where null means free. Slot 0 is also the boss slot that the boss bar and
     * tickBonusTimer read.
     */
    public NpcBase[] enemies;
    /**
     * Index of the spawn point an enemy came from, or -1 if none. It is used to re-arm that point
     * when the enemy is removed.
     */
    public int[] enemyOrigX;
    /**
     * Frames the enemy has been alive. Removal for being off screen only applies after 50 frames.
     */
    public int[] enemyTimer;
    /**
     * Per-enemy cycle counter. An attack starts only when it reads 0; it then counts up and wraps
     * after 3 to 30 frames depending on kind.
     */
    public int[] enemyState;
    /**
     * Frames spent wandering. A wanderer may only turn round once this reaches 10.
     */
    public int[] enemyHits;
    /**
     * For kind 8, this holds the vertical speed while jumping: it starts at -10, gains 2 per
     * frame, and is capped at 10.
     */
    public int[] enemyScore;
    public int[] enemyMoved;
    public int[] enemyAlert;
    public int[] enemyLaunch;
    public int[] enemyFlags;
    /**
     * Ten projectile slots, parallel arrays. The type selects the movement and the sprite.
     */
    public int[] effectTypes;
    public int[] effectX;
    public int[] effectY;
    public int[] effectFacing;
    public int[] animStates;
    /**
     * Projectile slot state: 0 free, 1 flying and harmful, 2 playing its burst animation.
     */
    public int[] effectStates;
    /**
     * Vertical speed, used only by type 3, which is lobbed and pulled down by gravity.
     */
    public int[] effectVelocityY;
    /**
     * Kinds spawned on lanes 0 and 1 in challenge mode.
     */
    public int[] easyKinds = new int[] { 4, 8, 12 };
    /**
     * Kinds spawned on lanes 2 and 3 in challenge mode.
     */
    public int[] hardKinds = new int[] { 6, 2, 7 };
    /**
     * Spawn points of the four lanes. Lanes 0 and 2 start facing 0; lanes 1 and 3 start facing 1.
     */
    private int[] laneSpawnX = new int[] { 1144, 1305, 1144, 1305 };
    private int[] laneSpawnY = new int[] { 102, 88, 213, 213 };
    /**
     * Twenty values filled from the first 80 bytes of the decrypted payload. Each is the decimal
     * string of one big-endian int, and paint transforms them one per frame during the splash.
     */
    private static String[] encodedStrings = new String[20];
    /**
     * Encrypted blob read from /_bb. loadSplashImage replaces it with the plaintext and then drops
     * it.
     */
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
    public static boolean canContinue;
    public int[] facing2;
    private int prevPosition;
    /** 连续撞墙的次数 */
    public static int bumpCount;
    /** 滚动背景的 X 偏移 */
    private int mapScrollX;
    private static int fadeAlpha;
    /** 逐字显示时已显示的字符数 */
    private static int revealedChars;
    /** 逐字显示的文字 */
    private static String introTxt;
    /** 每帧新增显示的字符数 */
    private static int revealSpeed;
    private int lineState;
    public static boolean advanceRequested;
    /** 提示图是否已显示过 */
    public boolean hintShown;
    public int[] levelStatus;
    public int[] epilogueScript;
    public int aimPressure;
    public int aimDist;
    public int effectPhaseTimer;
    public int physicsStepCount;
    public int[] mapStartX;
    public int[] mapStartY;
	private int hurtTimer;
	private int glowLevel;
	public static int fallStartY;
	public int animFrame;
	public static int time2;
	public static int haikei;
	public int posX;
	public int posY;
	public int stageState;
	public boolean inputDisable;
	public boolean movieSkip;
	private int elapsedTicks;
	private int retryCount = 0;
	private int frameDelayMs;
	private long lastTickMillis;
	private static long elapsedMillis;
	private Image overlayImage;
	/**
	 * The first byte of the payload must equal this value, or decryptPayload rejects the payload.
	 */
	private byte keyMask = 2;
	/**
	 * RC4 state table. keyHead and keyTail are its two running indexes and carry over between
	 * calls.
	 */
	private final byte[] keyBuffer = new byte[256];
	private int keyHead;
	private int keyTail;
	/**
	 * Running SHA-1 state words, set by sha1Init and updated by sha1Transform.
	 */
	private int hashA;
	private int hashB;
	private int hashC;
	private int hashD;
	private int hashE;
	/**
	 * Grows by 512 for each compressed block, so it counts bits, not bytes.
	 */
	private long byteCount;
	private int bufferLength;
	private byte[] blockBuffer;
	private int[] pendingInts;
	/**
	 * Stays 0 until the splash loop in run ends. Below 1, currentTimeMillis returns 0,
	 * loadResource returns null and currentDisplayable returns null.
	 */
	private static int licenseLevel;
	private static long checksum3 = -1757983097;
	private static int checksum6 = 226277891;
	private static int checksum8 = -606971986;

    // Loads the packed resource blob "/_bb" into data
    static {
        // A failed or short read is not reported here. A blob that does not check out is rejected
        // later by decryptPayload, and loadSplashImage then closes the MIDlet.
        Object stream = null;
        byte[] buffer = new byte[4194];
        try {
            stream = "".getClass().getResourceAsStream("/_bb");
            ((InputStream) stream).read(data);
            ((InputStream) stream).close();
        } catch (Exception ex) {
        }
    }

    /**
     * Queues screen 0. Nothing changes until advanceScreen runs.
     */
    public GameCanvas(MainScreen app) {
        this.app = app;
        setScreen(0);
    }

    /**
     * Full teardown back to screen 0: progress counters are cleared and the player, NPCs, map,
     * role sprites and story images are dropped. player is static, so this also affects any other
     * instance.
     */
    public final void reset() {
        velocityY = 0;
        velocityX = 0;
        currentLevel = 0;
        currentRound = 0;
        introProgress = 0;
        walkEnabled = true;
        effectMode = 0;
        bumpEnabled = true;
        app.optionIndex = 0;
        dialogFrameTimer = 0;
        frameTimer = 0;
        idleTicks = 0;
        shakeTimer = 0;
        shakeOffset = 0;
        hudHighlight = -1;
        hudBlinkTimer = 0;
        displayedScore = 0;
        introPhase = 0;
        bandOffset = 10;
        barFrame = 0;
        currentLevel = 0;
        currentRound = 0;
        introProgress = 0;
        walkEnabled = true;
        effectMode = 0;
        bumpEnabled = true;
        ladderJump = false;
        dialogFrameTimer = 0;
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
            stage.unload();
            stage = null;
        }
        if (NpcBase.roleSet != null) {
            NpcBase.roleSet.dispose();
            NpcBase.roleSet = null;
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

    /**
     * Frees per-round data before a round is rebuilt. The player, the map controller object (only
     * unloaded, not dropped), lives, score and power are kept.
     */
    private void clearResources() {
        attackTimer = 0;
        shakeTimer = 0;
        shakeOffset = 0;
        killCount = 0;
        if (MainScreen.coverSheet != null) {
            MainScreen.coverSheet.release();
        }
        if (MainScreen.smallSheet != null) {
            MainScreen.smallSheet.release();
        }
        if (NpcBase.roleSet != null) {
            NpcBase.roleSet.releaseSlots();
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
            stage.unload();
        }
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null) {
                    enemies[i] = null;
                }
            }
        }
        enemies = null;
        itemTypes = null;
        itemCells = null;
        itemX = null;
        itemY = null;
        itemStates = null;
        itemFrames = null;
        orbitAngle = null;
        levelValues = null;
        orbitX = null;
        orbitY = null;
        spawnKinds = null;
        spawnX = null;
        spawnY = null;
        spawnFlags = null;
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
        effectY = null;
        effectFacing = null;
        animStates = null;
        effectStates = null;
        effectVelocityY = null;
    }

    /**
     * Applies the screen queued by setScreen. In order, it releases what the old screen loaded,
     * stops the music, clears held keys, then runs the setup of the new screen. It is meant to be
     * called once per frame before drawing.
     */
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
        // Release must run before setup. Screens 4, 5 and 8 share spriteSheet, so releasing
        // afterwards would free the sheet just loaded for the new screen.
        releaseScreen();
        com.dralatec.pub.GameCanvas.stopMusic();
        // Clearing held keys keeps a key still down from the old screen from acting on the new
        // one.
        com.dralatec.pub.GameCanvas.pressedBits = 0;
        switch (screenId) {
            case 1:
                introPhase = 0;
                bandOffset = 10;
                barFrame = 0;
                introProgress = 0;
                clearDone = 0;
                break;
            case 2:
                app.playBackgroundMusic();
                // initClock left the clock paused, so it only starts counting here.
                resumeClock();
                resumeRoundTimer();
                break;
            case 4: {
                startTime = currentTimeMillis();
                storyRepeats = 0;
                com.dralatec.pub.GameCanvas.playMusic(MainScreen.loadSound("cover"), false);
                resetCover();
                try {
                    // A missing image set is ignored here. Drawing the story afterwards needs
                    // spriteSheet to be present.
                    spriteSheet = new com.dralatec.bin.BinData("juqing", 18, 18);
                } catch (Exception e) {
                }
                // The two fighters are created once and kept. releaseScreen drops them together
                // with the images.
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
                dialogFrameTimer = 0;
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
                // Finishing with lives left outside challenge mode marks the game as cleared and
                // saves.
                if (!MainScreen.challengeMode && lives > 0) {
                    MainScreen.allCleared = true;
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

    /**
     * Frees what lastScreenId loaded. Leaving play pauses both clocks; leaving a story screen
     * drops its images and the two fighters.
     */
    private void releaseScreen() {
        switch (lastScreenId) {
            case 2:
                pauseClock();
                pauseRoundTimer();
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
                    dialogFrameTimer = 0;
                    System.gc();
                }
                if (lastScreenId == 8) {
                    app.releaseOneSheet();
                }
                break;
        }
    }

    // The opening story starts over from its first scene.
    private void resetCover() {
        dialogFrameTimer = 0;
        frameTimer = 0;
        mapScrollX = 0;
    }

    public final void setScreen(int screen) {
        setScreenDeferred(screen, true);
    }

    /**
     * With defer false, the next change is a bare id swap with no release or setup (see
     * advanceScreen).
     */
    public final void setScreenDeferred(int screen, boolean defer) {
        deferScreenChange = defer;
        pendingScreenId = screen;
    }

    /**
     * True when none of player flags 0 to 4 is on. A new skill can only start then.
     */
    private boolean allEffectsIdle() {
        for (int i = 0; i < 5; i++) {
            if (player.getFlag(i)) {
                new StringBuffer().append("effect : ").append(i).toString();
                return false;
            }
        }
        return true;
    }

    /**
     * Skill key handler, active only while standing (state 2) or airborne (state 5). Skill 0 costs
     * 3 power and skills 1, 2 and 4 cost 5. With too little power, a message is shown and nothing
     * else changes.
     */
    private void handleKey2(int key) {
        switch (player.state) {
            case 5:
            case 2:
                switch (key) {
                    // '8' or 'b': use the selected skill, paid from power
                    case 56:
                    case 98:
                        if (allEffectsIdle() && selectedSkill >= 0) {
                            switch (selectedSkill) {
                                case 0:
                                    if (power >= 3) {
                                        // From standing, the player first switches to the casting
                                        // pose. In the air the current pose is kept.
                                        if (player.state == 2) {
                                            player.onStateChange(15, player.facing);
                                        }
                                        player.setFlag(2, true);
                                        power -= 3;
                                        playAttackStep(player.facing);
                                    } else {
                                        app.showTimedMessage("忍力不足！", 20);
                                    }
                                    break;
                                case 1:
                                    if (power >= 5) {
                                        if (player.state == 2) {
                                            player.onStateChange(15, player.facing);
                                        }
                                        player.setFlag(3, true);
                                        power -= 5;
                                        playDefendStep(player.facing);
                                    } else {
                                        app.showTimedMessage("忍力不足！", 20);
                                    }
                                    break;
                                case 2:
                                    if (power >= 5) {
                                        if (player.state == 2) {
                                            player.onStateChange(16, player.facing);
                                        }
                                        player.setFlag(4, true);
                                        power -= 5;
                                        // Facing 1 is left, so the orbit travels toward negative
                                        // x.
                                        int rotDir = player.facing == 1 ? -1 : 1;
                                        setupOrbit(rotDir, player.state == player.state);
                                    } else {
                                        app.showTimedMessage("忍力不足！", 20);
                                    }
                                    break;
                                // Skill 4 only works in the air.
                                case 4:
                                    if (power >= 5) {
                                        if (player.state == 5) {
                                            player.setFlag(1, true);
                                            power -= 5;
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


    /**
     * Handles this frame's key press on screen 2. Jump, attack and skill keys act only while
     * alive, but -6 opens screen 3 even at 0 health.
     */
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
                    handleJumpKey(com.dralatec.pub.GameCanvas.lastKey);
                    handleSelectKey(com.dralatec.pub.GameCanvas.lastKey);
                    handleKey2(com.dralatec.pub.GameCanvas.lastKey);
                }
                switch (com.dralatec.pub.GameCanvas.lastKey)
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

    /**
     * Movement and view keys for screen 2. Afterwards, any held key other than the four directions
     * lets a pushed view drift back.
     */
    public final void handleKey(int key)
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
                    handleKey3(key);
                    handleGameKey(key);
                    lookAround(key);
                }
                if (com.dralatec.pub.GameCanvas.currentKey != -3 && com.dralatec.pub.GameCanvas.currentKey != -4 && com.dralatec.pub.GameCanvas.currentKey != -2 && com.dralatec.pub.GameCanvas.currentKey != -1 && MapController.isPushing())
                {
                    stage.decayPush();
                    break;
                }
                break;
            }
        }
    }

    /**
     * Each direction key pushes the view 10 px per call: -4 and -3 along x, -2 and -1 along y.
     */
    private void lookAround(int key)
    {
        switch (key)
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

    /**
     * Jump and climb keys for each player state. Keys come in pairs: '1'/'r', '2'/'t', '3'/'y',
     * '4'/'f', '6'/'h' and '8'/'b'.
     */
    private void handleGameKey(int key)
    {
        switch (player.state)
        {
            case 1:
            case 2:
                // '2' pressed while a side key is held becomes the diagonal jump on that side, '1'
                // or '3'.
                if (key == 50 || key == 116)
                {
                    if (app.isKeyPressed(52) || app.isKeyPressed(102))
                    {
                        key = 49;
                    }
                    else if (app.isKeyPressed(54) || app.isKeyPressed(104))
                    {
                        key = 51;
                    }
                }
                switch (key)
                {
                    case 49:
                    case 114:
                        GameCanvas.dead = false;
                        GameCanvas.ladderJump = false;
                        // A jump moves 5 px per frame sideways and starts at 16 px per frame
                        // upward. Facing 1 is left and facing 0 is right.
                        GameCanvas.velocityX = -5;
                        setJumpPower(16);
                        GameCanvas.velocityY = -16;
                        player.onStateChange(3, 1);
                        break;

                    case 50:
                    case 116:
                        GameCanvas.velocityX = 0;
                        setJumpPower(16);
                        GameCanvas.velocityY = -16;
                        player.onStateChange(3, player.facing);
                        break;

                    case 51:
                    case 121:
                        GameCanvas.dead = false;
                        GameCanvas.ladderJump = false;
                        GameCanvas.velocityX = 5;
                        setJumpPower(16);
                        GameCanvas.velocityY = -16;
                        player.onStateChange(3, 0);
                        break;
                }
                return;

            case 5:
                // No steering while flying back from a hit.
                if (GameCanvas.dead)
                {
                    return;
                }
                // resolve this key code to whichever side key is currently held
                if (key == 268435455)
                {
                    if (app.isKeyPressed(52) || app.isKeyPressed(102))
                    {
                        key = 52;
                    }
                    else if (app.isKeyPressed(54) || app.isKeyPressed(104))
                    {
                        key = 54;
                    }
                }
                switch (key)
                {
                    case -4:
                    case 54:
                    case 104:
                        // Pressing against the current drift first stops it. A second press starts
                        // moving 5 px per frame the new way.
                        if (GameCanvas.velocityX < 0)
                        {
                            GameCanvas.velocityX = 0;
                            return;
                        }
                        if (GameCanvas.velocityX == 0)
                        {
                            GameCanvas.velocityX = 5;
                            player.facing = 0;
                        }
                        break;

                    case -3:
                    case 52:
                    case 102:
                        if (GameCanvas.velocityX > 0)
                        {
                            GameCanvas.velocityX = 0;
                            return;
                        }
                        if (GameCanvas.velocityX == 0)
                        {
                            GameCanvas.velocityX = -5;
                            player.facing = 1;
                            return;
                        }
                        break;
                }
                break;

            // In state 12, the 1/2/3 keys call stepVertical(true), with '1' and '3' working only
            // toward the facing side. '8' calls stepVertical(false).
            case 12:
                switch (key)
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

    /**
     * Per-frame logic. On screen 2 the order is player physics, player animation, spawns, map cell
     * triggers, then the camera.
     */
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
                    // The camera follows freely unless busy2 is set or the player is in state 2,
                    // 4, 14 or 18. A pushed view always follows.
                    stage.followPlayer(GameCanvas.player.x, GameCanvas.player.y, !GameCanvas.busy2 && GameCanvas.player.state != 2 && GameCanvas.player.state != 18 && GameCanvas.player.state != 4 && GameCanvas.player.state != 14 || MapController.isPushing(), true);
                    if (GameCanvas.player.state == 5 && GameCanvas.player.frame > 1)
                    {
                        GameCanvas.busy2 = false;
                    }
                }
                if (!MainScreen.challengeMode)
                {
                    GameCanvas.accumulateClock();
                    // Time is up, so screen 9 is shown. Challenge mode has no time limit.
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
                    // During the screen 6 intro, the camera aims 70 px above the player.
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

    /**
     * Slow health drain: one point every 40 frames in state 10, and in states 6 and 12 only once
     * health is already 0.
     */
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
                        reduceHealth(1);
                        actionCount = 0;
                    }
                }
                return;

            case 10:
                actionCount++;
                if (actionCount >= 40)
                {
                    reduceHealth(1);
                    actionCount = 0;
                    return;
                }
                break;
        }
    }

    /**
     * Applies per-state movement. States 4 and 7 leave the position unchanged.
     */
    private void updatePlayer()
    {
        switch (player.state)
        {
            case 3:
                if (player.frame >= 1)
                {
                    player.y -= jumpPower;
                }
                break;

            case 4:
                return;

            case 5:
                // Gravity adds 2 per frame and the fall speed is capped at 10, so a jump starting
                // at -16 stops rising after 8 frames.
                GameCanvas.velocityY += 2;
                // The hop from tryMoveTo halves its sideways speed once, when it starts to fall.
                if (GameCanvas.velocityY >= 2 && GameCanvas.ladderJump)
                {
                    velocityX /= 2;
                    GameCanvas.ladderJump = false;
                }
                if (GameCanvas.velocityY > 10)
                {
                    GameCanvas.velocityY = 10;
                }

                // When updatePlayerMotion returns true, the map collision has already placed the
                // player. Otherwise the velocity is applied here.
                if (stage.updatePlayerMotion())
                {
                    GameCanvas.ladderJump = false;
                }
                else
                {
                    if (player.state != 5)
                    {
                        GameCanvas.ladderJump = false;
                    }
                    player.y += GameCanvas.velocityY;
                    player.x += GameCanvas.velocityX;
                }
                break;

            case 7:
                return;

            case 8:
                GameCanvas.velocityY += 2;
                if (GameCanvas.velocityY > 10)
                {
                    GameCanvas.velocityY = 10;
                }

                if (stage.updatePlayerMotion())
                {
                    return;
                }

                player.y += GameCanvas.velocityY;
                player.x += GameCanvas.velocityX;
                break;

            // Knockback: facing is flipped to test a 7 px step backward and then flipped back.
            // When tryMoveHorizontal returns 1 or more, the player moves 7 px against its facing
            // and 5 px up.
            case 14:
            {
                player.facing = player.facing != 0 ? 0 : 1;

                int moveResult;
                if ((moveResult = stage.tryMoveHorizontal(7 * (player.facing == 0 ? 1 : -1))) < 1)
                {
                    if (moveResult == -1)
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

    /**
     * Box test for items. An item covers 20 px across and 29 px above itemY, which matches the +10
     * and +29 offsets that loadItems gives each cell.
     */
    private boolean hitTest(int x, int y, int width, int height, int index)
    {
        if (itemX[index] + 10 > x && itemX[index] - 10 < x + width)
        {
            if (itemY[index] > y && itemY[index] - 29 < y + height)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Point test. The item's point 10 px above itemY must lie strictly inside the box.
     */
    private boolean checkHit(int x, int y, int width, int height, int index)
    {
        if (itemX[index] > x && itemX[index] < x + width)
        {
            if (itemY[index] - 10 > y && itemY[index] - 10 < y + height)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Attacks open boxes. States 7 and 8 hit a 50x35 box in front of the player from the second
     * frame on: x+10 to x+60 facing right, x-55 to x-5 facing left, and y-45 to y-10. Flag 1 hits
     * a 60x60 box around the player.
     */
    private void checkPickups()
    {
        switch (player.state)
        {
            case 7:
            {
                if (player.frame > 0)
                {
                    for (int i = 0; i < itemTypes.length; i++)
                    {
                        if (itemStates[i] != 0)
                        {
                            continue;
                        }
                        if (hitTest(player.x + (player.facing == 0 ? 10 : -55), player.y - 45, 50, 35, i))
                        {
                            breakBox(i);
                        }
                    }
                }
                break;
            }
            case 8:
            {
                if (player.frame > 0)
                {
                    for (int j = 0; j < itemTypes.length; j++)
                    {
                        if (itemStates[j] != 0)
                        {
                            continue;
                        }
                        if (hitTest(player.x + (player.facing == 0 ? 10 : -55), player.y - 45, 50, 35, j))
                        {
                            breakBox(j);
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
            for (int k = 0; k < itemTypes.length; k++)
            {
                if (itemStates[k] != 0)
                {
                    continue;
                }
                if (hitTest(player.x - 30, player.y - 60, 60, 60, k))
                {
                    breakBox(k);
                }
            }
        }
    }

    /**
     * An item that is falling (state 4) or resting (state 1) is collected when it touches the
     * player's hit box.
     */
    private void checkHazards()
    {
        for (int i = 0; i < itemTypes.length; i++)
        {
            if (itemStates[i] != 4 && itemStates[i] != 1)
            {
                continue;
            }
            if (checkHit(player.x - player.hitWidth / 2, player.y - player.hitHeight, player.hitWidth, player.hitHeight, i))
            {
                pickUpItem(i);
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

    /**
     * Damage to the player from enemy contact, enemy attacks and projectiles. At most one hit
     * lands per frame, because each branch returns after starting the knockback.
     */
    private void updateEnemies()
    {
        if (enemies == null)
        {
            return;
        }
        // The player can only be hurt in these states. Otherwise only projectiles are checked.
        if (isActive())
        {
            // Grace period: no hits until 20 frames have passed since attackTimer was reset.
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
                        // The two large kinds hurt on wider contact: within (hitWidth + 15) / 2
                        // across and 46 px up or down.
                        if (Math.abs(GameCanvas.player.x - enemies[i].x) <= (enemies[i].hitWidth + 15) / 2 && Math.abs(GameCanvas.player.y - enemies[i].y) <= 46)
                        {
                            if (GameCanvas.player.state == 1)
                            {
                                // A walking player keeps its facing. Otherwise the player is
                                // turned toward the enemy, so the knockback, which moves against
                                // facing, carries it away.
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
                        int distanceX = Math.abs(GameCanvas.player.x - enemies[i].x);
                        // In the air, the vertical reach grows to the enemy's hit height minus 15.
                        if (distanceX <= 15 && Math.abs(GameCanvas.player.y - enemies[i].y) <= (GameCanvas.player.state == 5 ? enemies[i].hitHeight - 15 : 15))
                        {
                            switch (enemies[i].kind)
                            {
                                // Kinds 5 and 12 check contact themselves in updateNpc.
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
                    int reach = 0;
                    // Kinds not listed here keep a reach of 0.
                    switch (enemies[i].kind)
                    {
                        case 2:
                        case 6:
                        case 9:
                            reach = 50;
                            break;

                        case 3:
                        case 11:
                            reach = 0;
                            break;

                        case 4:
                            reach = 50;
                            break;

                        case 14:
                            reach = 62;
                            break;
                    }
                    // An enemy facing 1 hits a player on its left within reach; facing 0 hits on
                    // its right. Both require the player within 15 px of the enemy's height.
                    if (enemies[i].facing == 1 && GameCanvas.player.x >= enemies[i].x - reach && GameCanvas.player.x < enemies[i].x)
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
                    if (enemies[i].facing == 0 && GameCanvas.player.x <= enemies[i].x + reach && GameCanvas.player.x > enemies[i].x && (Math.abs(GameCanvas.player.y - enemies[i].y) <= 15))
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
                if (effectStates[k] != 1)
                {
                    continue;
                }
                int rangeX = 18;
                int rangeY = 25;
                if (Math.abs(GameCanvas.player.x - effectX[k]) <= rangeX && Math.abs(GameCanvas.player.y - GameCanvas.player.hitHeight / 2 - effectY[k]) <= rangeY)
                {
                    // A projectile flying left (facing 1) knocks the player to face right, and the
                    // other way round. The projectile is used up.
                    GameCanvas.player.onStateChange(14, effectFacing[k] == 1 ? 0 : 1);
                    effectStates[k] = 0;
                    animStates[k] = 0;
                    return;
                }
            }
        }
        else
        {
            for (int l = 0; l < effectTypes.length; l++)
            {
                if (effectStates[l] != 1)
                {
                    continue;
                }
                switch (GameCanvas.player.state)
                {
                    // These states ignore projectiles entirely.
                    case 8:
                    case 12:
                        continue;
                }
                int rangeX = 18;
                int rangeY = 25;
                if (Math.abs(GameCanvas.player.x - effectX[l]) <= rangeX && Math.abs(GameCanvas.player.y - GameCanvas.player.hitHeight / 2 - effectY[l]) <= rangeY)
                {
                    // In state 7 the projectile turns into a burst; in other states it is simply
                    // removed.
                    if (GameCanvas.player.state == 7 || GameCanvas.player.state == 8)
                    {
                        effectStates[l] = 2;
                    }
                    else
                    {
                        effectStates[l] = 0;
                    }
                    animStates[l] = 0;
                }
            }
        }
        // Only reached when no hit happened this frame. The grace period counted up through its
        // own early return.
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

    /**
     * The enemy hit box is inset 10 px on each side. Kind 12 is hit only when the point 20 px
     * below its mid-height lies inside the box.
     */
    private boolean overlapsNpc(int x, int y, int width, int height, int index)
    {
        switch (enemies[index].kind)
        {
            case 12:
                if (enemies[index].x + enemies[index].hitWidth / 2 - 10 > x && enemies[index].x - enemies[index].hitWidth / 2 + 10 < x + width)
                {
                    if (enemies[index].y + 20 - enemies[index].hitHeight / 2 > y && enemies[index].y + 20 - enemies[index].hitHeight / 2 < y + height)
                    {
                        return true;
                    }
                }
                break;

            default:
                if (enemies[index].x + enemies[index].hitWidth / 2 - 10 > x && enemies[index].x - enemies[index].hitWidth / 2 + 10 < x + width)
                {
                    if (enemies[index].y - 10 > y && enemies[index].y - enemies[index].hitHeight + 10 < y + height)
                    {
                        return true;
                    }
                }
                break;
        }

        return false;
    }

    /**
     * A big enemy loses at most one point per 11 frames, however often it is struck. The damage
     * goes to slot 0, where spawnEnemyAt puts the boss, so 10 health needs at least ten separate
     * hit windows.
     */
    private void tickBonusTimer()
    {
        if (bonusTicks > 10)
        {
            enemies[0].health--;
            bonusTicks = 0;
            enemies[0].startHitFlash();
        }
    }

    /**
     * Awards points by kind and defeats the enemy. The two large kinds instead take damage through
     * tickBonusTimer and fall only at 0 health, for 2000 extra points.
     */
    private void collectOrHit(int index)
    {
        // score by enemy kind
        switch (enemies[index].kind)
        {
            case 2:
            case 6:
            case 9:
                score += 100;
                break;

            case 3:
            case 7:
            case 11:
                score += 200;
                break;

            case 4:
                score += 200;
                break;

            case 5:
            case 12:
                score += 200;
                break;

            case 8:
                score += 500;
                break;

            case 10:
                score += 500;
                break;
        }
        switch (enemies[index].kind)
        {
            case 13:
            case 14:
                tickBonusTimer();
                if (enemies[index].health <= 0)
                {
                    score += 2000;
                    enemies[index].onStateChange(5, enemies[index].facing);
                    busy = true;
                }
                return;

            default:
                enemies[index].onStateChange(5, enemies[index].facing);
                // In the ten-kill phase, the tenth kill ends the round: all skills stop, the clock
                // pauses, and busy starts the closing sequence.
                if (MapController.phase1Done)
                {
                    killCount++;
                    if (killCount >= 10)
                    {
                        player.setFlag(3, false);
                        player.setFlag(0, false);
                        player.setFlag(2, false);
                        player.setFlag(1, false);
                        player.setFlag(4, false);
                        GameCanvas.pauseClock();
                        busy = true;
                    }
                }
                else if (MainScreen.challengeMode)
                {
                    killCount++;
                    // In challenge mode, a random roll of 0 or 1 drops a random item where the
                    // enemy fell.
                    if (com.dralatec.pub.GameCanvas.randomInRange(0, 10) <= 1)
                    {
                        dropItem(enemies[index].x, enemies[index].y);
                    }
                }
                break;
        }
    }

    /**
     * True when the last key was -6, -7, -5, '5' or 'g'. It is used to cut the closing sequence
     * short.
     */
    private static boolean hasSaveSlot()
    {
        if (com.dralatec.pub.GameCanvas.lastKey == -6 || com.dralatec.pub.GameCanvas.lastKey == -7 || com.dralatec.pub.GameCanvas.lastKey == -5 || com.dralatec.pub.GameCanvas.lastKey == 53 || com.dralatec.pub.GameCanvas.lastKey == 103)
        {
            return true;
        }

        return false;
    }

    /**
     * Closing sequence after ten kills: a red flash plays, then after 30 frames (or after 20
     * frames plus one of those keys) map 13 loads.
     */
    private void updateFlashTimer()
    {
        if (busy && (GameCanvas.player.state == 2 || GameCanvas.player.state == 1))
        {
            GameCanvas.player.onStateChange(9, GameCanvas.player.facing);
        }
        if (GameCanvas.player.state == 11 || GameCanvas.player.state == 9)
        {
            if (MapController.phase1Done && GameCanvas.killCount >= 10)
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
                    // loadLevel(13) enters map index 12, which is level 5, round 0.
                    loadLevel(13);
                }
                return;
            }
        }
    }

    /**
     * Projectile hit box by type, given as half-width x half-height: types 0 and 1 are 8x5, type 2
     * is 15x15, type 3 is 7x7 and type 4 is 10x10. Touching a vertical edge counts as a hit.
     */
    private boolean overlapsPlatform(int x, int y, int width, int height, int index)
    {
        switch (effectTypes[index])
        {
            case 0:
            case 1:
                if (effectX[index] + 8 > x && effectX[index] - 8 < x + width)
                {
                    if (effectY[index] + 5 >= y && effectY[index] - 5 <= y + height)
                    {
                        return true;
                    }
                }
                break;

            case 2:
                if (effectX[index] + 15 > x && effectX[index] - 15 < x + width)
                {
                    if (effectY[index] + 15 >= y && effectY[index] - 15 <= y + height)
                    {
                        return true;
                    }
                }
                break;

            case 3:
                if (effectX[index] + 7 > x && effectX[index] - 7 < x + width)
                {
                    if (effectY[index] + 7 >= y && effectY[index] - 7 <= y + height)
                    {
                        return true;
                    }
                }
                break;

            case 4:
                if (effectX[index] + 10 > x && effectX[index] - 10 < x + width)
                {
                    if (effectY[index] + 10 >= y && effectY[index] - 10 <= y + height)
                    {
                        return true;
                    }
                }
                break;
        }

        return false;
    }

    /**
     * Switches the projectile to its burst animation. drawEffects frees the slot when the burst
     * ends.
     */
    private void hitEffect(int index)
    {
        effectStates[index] = 2;
        animStates[index] = 0;
    }

    /**
     * Uses the same attack boxes as checkPickups, applied to enemies and projectiles.
     */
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
                    if (effectStates[j] != 1)
                    {
                        continue;
                    }
                    if (overlapsPlatform(player.x + (player.facing == 0 ? 10 : -55), player.y - 45, 50, 35, j))
                    {
                        hitEffect(j);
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
                    if (effectStates[l] != 1)
                    {
                        continue;
                    }
                    if (overlapsPlatform(player.x + (player.facing == 0 ? 10 : -55), player.y - 45, 50, 35, l))
                    {
                        hitEffect(l);
                    }
                }
                break;
            }
        }
        if (player.getFlag(1))
        {
            for (int i = 0; i < enemies.length; i++)
            {
                if (enemies[i] == null || enemies[i].state == 6 || enemies[i].state == 5)
                {
                    continue;
                }
                if (overlapsNpc(player.x - 30, player.y - 60, 60, 60, i))
                {
                    collectOrHit(i);
                }
            }

            for (int j = 0; j < animStates.length; j++)
            {
                if (effectStates[j] != 1)
                {
                    continue;
                }
                if (overlapsPlatform(player.x - 30, player.y - 60, 60, 60, j))
                {
                    hitEffect(j);
                }
            }
        }
    }

    /**
     * Once started at 1, the timer runs 2 through 7 and then wraps to 0, which stops it.
     */
    private void advanceShake()
    {
        if (shakeTimer > 0)
        {
            shakeTimer++;
            shakeTimer %= 8;
        }
    }

    /**
     * Fills red on even counts for duration + 1 frames, then clears flashing and fadeLevel.
     */
    private void drawDamageFlash(int duration)
    {
        if (flashing)
        {
            if (fadeLevel % 2 == 0)
            {
                com.dralatec.pub.GameCanvas.fillBackground(0xff0000);
            }
            fadeLevel++;
            if (fadeLevel > duration)
            {
                fadeLevel = 0;
                flashing = false;
            }
        }
    }


    /**
     * Tutorial, shown on level 0 only. tutorialStep runs from -1 to 3, and any value above 10 ends
     * it. Steps that show a message also set ended, which freezes play until it is cleared.
     */
    private void drawGuide(Graphics graphics) {
        if (currentLevel > 0) {
            return;
        }
        // Blinking hint for a newly picked-up skill, shown for 21 frames.
        if (this.paused) {
            MainScreen.smallSheet.getFrame(32);
            TileDrawer.drawRegion(MainScreen.smallSheet.image, 55, 55, 0, animFrame2 % 2 * 15, 87, 15, 17);
            animFrame2++;
            if (animFrame2 > 20) {
                animFrame2 = 0;
                this.paused = false;
            }
        }
        // Answer to the tutorial question. -6, -5, '5' or 'g' accepts and arms all four context
        // hints; no key keeps waiting; any other key declines and ends the tutorial.
        if (app.dialogVisible) {
            switch (com.dralatec.pub.GameCanvas.lastKey) {
                case -6:
                case -5:
                case 53:
                case 103:
                    MainScreen.ladderHintPending = true;
                    MainScreen.attackHintPending = true;
                    MainScreen.lampHintPending = true;
                    MainScreen.weaponHintPending = true;
                    app.hideDialog();
                    tutorialStep = 1;
                    return;
                // 268435455 is the value the code stores in currentKey to mean no key, so the
                // question keeps waiting.
                case 268435455:
                    return;
                default:
                    MainScreen.ladderHintPending = false;
                    MainScreen.attackHintPending = false;
                    MainScreen.lampHintPending = false;
                    MainScreen.weaponHintPending = false;
                    this.paused = false;
                    app.hideDialog();
                    tutorialStep = 11;
                    return;
            }
        }
        if (tutorialStep > 10) {
            return;
        }
        if (!app.messagePersistent) {
            switch (tutorialStep) {
                default:
                    break;
                case -1:
                    app.showTimedMessage("当前版本，主角无敌", -1);
                    // Without a tutorial offer, this message is the only one shown.
                    if (!MainScreen.tutorialOffered) {
                        tutorialStep = 11;
                    }
                    animFrame2 = 0;
                    break;
                case 1:
                    app.showMessageWithResult("按4、6键行走", -1, 1);
                    player.onStateChange(2, player.facing);
                    ended = true;
                    animFrame2 = 0;
                    com.dralatec.pub.GameCanvas.currentKey = 268435455;
                    break;
                case 2:
                    app.showMessageWithResult("按1、2、3键跳跃", -1, 2);
                    player.onStateChange(2, player.facing);
                    ended = true;
                    animFrame2 = 0;
                    com.dralatec.pub.GameCanvas.currentKey = 268435455;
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
                        com.dralatec.pub.GameCanvas.currentKey = 268435455;
                    }
                    break;
            }
            if (MainScreen.ladderHintPending && player.state == 6) {
                app.showMessageWithResult("", -1, 4);
                MainScreen.ladderHintPending = false;
                animFrame2 = 0;
                com.dralatec.pub.GameCanvas.currentKey = 268435455;
            }
            if (MainScreen.attackHintPending && enemies != null) {
                for (int i = 0; i < enemies.length; i++) {
                    // The attack hint fires once an enemy is on screen between x 10 and 118.
                    if (enemies[i] != null && MapController.worldToScreenX(enemies[i].x) >= 10 && stage.getScreenX(enemies[i].x) <= 118) {
                        MainScreen.attackHintPending = false;
                        app.showMessageWithResult("按5键攻击敌人！", -1, 5);
                        ended = true;
                        animFrame2 = 0;
                        com.dralatec.pub.GameCanvas.currentKey = 268435455;
                        return;
                    }
                }
            }
            // The lamp hint fires once the right edge of the view passes world x 957.
            if (MainScreen.lampHintPending && MapController.scrollX + MapController.viewWidth > 957) {
                MainScreen.lampHintPending = false;
                app.showMessageWithResult("路灯可被击落！", -1, 6);
                ended = true;
                animFrame2 = 0;
                com.dralatec.pub.GameCanvas.currentKey = 268435455;
            }
            // Any skill other than 4 starts the blinking icon hint above.
            if (MainScreen.weaponHintPending && selectedSkill > -1) {
                MainScreen.weaponHintPending = false;
                if (selectedSkill != 4) {
                    this.paused = true;
                    animFrame2 = 0;
                    com.dralatec.pub.GameCanvas.currentKey = 268435455;
                    return;
                }
            }
        }
        // Animated key hint for the message being shown. Each animation loops by resetting
        // animFrame2.
        if (app.messagePersistent && app.messageResult > -1) {
            switch (app.messageResult) {
                case 1: {
                    // Each image is held for animDivisor (2) frames, so a two-image loop takes 4
                    // frames.
                    animDivisor = 2;
                    MainScreen.smallSheet.getFrame(-17 + animFrame2 / animDivisor);
                    graphics.drawImage(MainScreen.smallSheet.image, MapController.worldToScreenX(player.x - 10) + animFrame2 / animDivisor * 2, MapController.worldToScreenY(player.y - 45), 24);
                    com.dralatec.pub.GameCanvas.drawImageMirrored(MainScreen.smallSheet.image, MapController.worldToScreenX(player.x + 10) - animFrame2 / animDivisor * 2, MapController.worldToScreenY(player.y - 45), 20);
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
                    int screenY = stage.getScreenY(player.y - player.hitHeight);
                    int screenX = MapController.worldToScreenX(player.x) + 5;
                    int offsetX = animFrame2 / animDivisor * 2;
                    int offsetY = animFrame2 / animDivisor * 2;
                    MainScreen.smallSheet.getFrame(-17 + animFrame2 / animDivisor);
                    com.dralatec.pub.GameCanvas.drawImage(MainScreen.smallSheet.image, screenX - 10, screenY - 37 - offsetY, 5);
                    com.dralatec.pub.GameCanvas.drawImageTransformed(MainScreen.smallSheet.getFrame(-25 + animFrame2 / animDivisor), screenX - 10 - offsetX, screenY - offsetY, 40, 2);
                    com.dralatec.pub.GameCanvas.drawImageTransformed(MainScreen.smallSheet.getFrame(-25 + animFrame2 / animDivisor), screenX + 10 + offsetX, screenY - offsetY, 36, 0);
                    graphics.drawImage(MainScreen.smallSheet.getFrame(-11), screenX + 10 + 12, screenY - 18 - offsetY, 20);
                    graphics.drawImage(MainScreen.smallSheet.getFrame(-9), screenX - 10 - 12 - offsetX, screenY - 18 - offsetY, 24);
                    graphics.drawImage(MainScreen.smallSheet.getFrame(-10), screenX - 1 + offsetX, screenY - 15 - offsetY, 33);
                    animFrame2++;
                    if (animFrame2 / animDivisor > 1) {
                        animFrame2 = 0;
                        return;
                    }
                    break;
                }
                case 3: {
                    animDivisor = 2;
                    int screenY = stage.getScreenY(player.y - player.hitHeight / 2);
                    int screenX = MapController.worldToScreenX(player.x) + 5;
                    int offsetX = animFrame2 / animDivisor % 2 * 3;
                    int offsetY = animFrame2 / animDivisor % 2 * 3;
                    switch (animFrame2 / animDivisor) {
                        case 0:
                            graphics.drawImage(MainScreen.smallSheet.getFrame(-22), screenX, screenY, 3);
                            break;
                        case 1:
                        case 3:
                            graphics.drawImage(MainScreen.smallSheet.getFrame(-22), screenX, screenY, 3);
                            graphics.drawImage(MainScreen.smallSheet.getFrame(-23), screenX, screenY, 3);
                            break;
                        case 2:
                            graphics.drawImage(MainScreen.smallSheet.getFrame(-23), screenX, screenY, 3);
                            graphics.drawImage(MainScreen.smallSheet.getFrame(-24), screenX, screenY, 3);
                            break;
                    }
                    MainScreen.smallSheet.getFrame(-16);
                    graphics.drawImage(MainScreen.smallSheet.image, screenX, screenY - player.hitHeight / 2 - offsetY, 33);
                    com.dralatec.pub.GameCanvas.drawImageFlippedVertically(MainScreen.smallSheet.image, screenX, screenY + player.hitHeight / 2 + offsetY, 17);
                    com.dralatec.pub.GameCanvas.drawImageTransformed(MainScreen.smallSheet.image, screenX - 35 - offsetX, screenY, 10, 6);
                    com.dralatec.pub.GameCanvas.drawImageTransformed(MainScreen.smallSheet.image, screenX + 35 + offsetX, screenY, 6, 5);
                    animFrame2++;
                    // This one loops over four images, 8 frames in all.
                    if (animFrame2 / animDivisor > 3) {
                        animFrame2 = 0;
                        return;
                    }
                    break;
                }
                case 4: {
                    animDivisor = 2;
                    int screenY = stage.getScreenY(player.y - player.hitHeight) + 40;
                    int screenX = MapController.worldToScreenX(player.x) + 20;
                    if (player.facing == 0) {
                        screenX -= 40;
                    }
                    int offsetX = animFrame2 / animDivisor * 2;
                    int offsetY = animFrame2 / animDivisor * 2;
                    if (player.facing == 1) {
                        com.dralatec.pub.GameCanvas.drawImageTransformed(MainScreen.smallSheet.getFrame(-25 + animFrame2 / animDivisor), screenX + 10 + offsetX, screenY - offsetY, 36, 0);
                        graphics.drawImage(MainScreen.smallSheet.getFrame(-11), screenX + 10 + 12 + offsetX, screenY - 18 - offsetY, 20);
                    } else {
                        com.dralatec.pub.GameCanvas.drawImageTransformed(MainScreen.smallSheet.getFrame(-25 + animFrame2 / animDivisor), screenX - 10 - offsetX, screenY - offsetY, 40, 2);
                        graphics.drawImage(MainScreen.smallSheet.getFrame(-9), screenX - 10 - 12 - offsetX, screenY - 18 - offsetY, 24);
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
                    int screenY = stage.getScreenY(player.y - player.hitHeight);
                    int screenX = MapController.worldToScreenX(player.x + (player.facing == 1 ? -1 : 1) * 40);
                    MainScreen.smallSheet.getFrame(-19);
                    com.dralatec.pub.GameCanvas.drawImageClipped(MainScreen.smallSheet.image, screenX, screenY, animFrame2 / animDivisor * 26, 0, 26, 20);
                    graphics.drawImage(MainScreen.smallSheet.getFrame(-12), screenX + 7, screenY + animFrame2 / animDivisor * 3, 20);
                    graphics.drawImage(MainScreen.smallSheet.getFrame(-21), screenX + 12 + 10, screenY + 3, 40);
                    com.dralatec.pub.GameCanvas.drawImageMirrored(MainScreen.smallSheet.getFrame(-21), screenX + 12 - 10, screenY + 3, 36);
                    animFrame2++;
                    if (animFrame2 / animDivisor > 1) {
                        animFrame2 = 0;
                        return;
                    }
                    break;
                }
                case 6:
                    // A red circle around world point (938, 230) grows its radius from 5 to 30 in
                    // steps of 5 per frame.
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
                    MainScreen.smallSheet.getFrame(-19);
                    com.dralatec.pub.GameCanvas.drawImageClipped(MainScreen.smallSheet.image, 64, 100, animFrame2 / animDivisor * 26, 0, 26, 20);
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

    /**
     * Draws the current screen. On the play screens it also runs the hit checks, after drawing.
     * Soft keys are read from lastKey here.
     */
    public final void drawScreen(Graphics graphics) {
        switch (screenId) {
            case 1:
                // The first frame only blanks the whole screen; the intro starts drawing on the
                // next frame.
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
                // The shake offset is applied only on the frame where shakeTimer reads 2.
                stage.drawMap(0, shakeTimer % 8 == 2 ? shakeOffset : 0);
                drawItems(0, shakeTimer % 8 == 2 ? shakeOffset : 0);
                advanceShake();
                drawDamageFlash(flashDuration);
                player.onRender(true);
                graphics.setColor(0);
                renderFrame(0, shakeTimer % 8 == 2 ? shakeOffset : 0);
                drawBorders(graphics);
                paintOverlay(graphics);
                drawCredits(graphics, false);
                // Hit checks run after drawing, so they use the positions just drawn.
                checkCollisions();
                updateItems();
                updateEnemies();
                updateFlashTimer();
                drawGuide(graphics);
                if (player != null) {
                    tickTimer();
                }
                // Frame count behind the boss damage throttle in tickBonusTimer.
                bonusTicks++;
                return;
            case 3:
                stage.drawMap(0, 0);
                drawBorders(graphics);
                app.drawOptionMenu(graphics);
                return;
            case 4:
                drawStartScene(graphics);
                switch (com.dralatec.pub.GameCanvas.lastKey) {
                    case -7:
                        // -7 skips the opening story and starts level 0, round 0 through the
                        // loading screen.
                        dialogFrameTimer = 46;
                        setLevel(0, 0);
                        selectOption(1);
                        return;
                    default:
                        app.drawSoftKeys(graphics, 2);
                        return;
                }
            case 5:
                drawBattle(graphics);
                switch (com.dralatec.pub.GameCanvas.lastKey) {
                    case -7:
                        dialogFrameTimer = 27 + (agentLines.length - 12) * 3;
                        selectOption(1);
                        return;
                    default:
                        app.drawSoftKeys(graphics, 2);
                        return;
                }
            case 6:
                stage.drawMap(0, shakeTimer % 8 == 2 ? shakeOffset : 0);
                updateAndDraw(0, shakeTimer % 8 == 2 ? shakeOffset : 0, false);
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
                switch (com.dralatec.pub.GameCanvas.lastKey) {
                    case -7:
                        dialogFrameTimer = 21;
                        setScreen(8);
                        return;
                    default:
                        app.drawSoftKeys(graphics, 2);
                        return;
                }
            case 8:
                // The game counts as completed when lives remain and the kill count is below 100.
                drawGameOver(graphics, lives > 0 && killCount < 100);
                return;
            case 9:
                stage.drawMap(0, 0);
                drawBorders(graphics);
                TileDrawer.fillRect(0, 0, 128, 160, 0);
                TileDrawer.fillRect(0, 30, 128, 100, 1850475);
                TileDrawer.drawTiledRow(MainScreen.smallSheet.getFrame(26), 0, 21, 128);
                TileDrawer.drawTiledRow(MainScreen.smallSheet.getFrame(26), 0, 130, 128);
                graphics.setColor(16777215);
                graphics.drawString("游戏超时！", 64, 74, 17);
                MainScreen.drawLeftText("继续挑战", 16777215);
                MainScreen.drawRightText("返回菜单", 16777215);
                switch (com.dralatec.pub.GameCanvas.lastKey) {
                    // -7 resets and asks the app for its screen 2. -6 restarts the current level
                    // from round 0 as a new game.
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
                com.dralatec.pub.GameCanvas.fillBackground(0);
                break;
            case 11:
                // Screen 11 blanks the screen once, then builds the next round on the following
                // frame.
                if (clearDone == 0) {
                    graphics.setClip(0, 0, 128, 160);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 160);
                    clearDone = 1;
                    return;
                }
                com.dralatec.pub.GameCanvas.fillBackground(0);
                resetRound();
                return;
            case 12:
                stage.drawMap(0, shakeTimer % 8 == 2 ? shakeOffset : 0);
                drawItems(0, shakeTimer % 8 == 2 ? shakeOffset : 0);
                advanceShake();
                drawDamageFlash(flashDuration);
                graphics.setColor(0);
                drawBorders(graphics);
                renderFrame(0, shakeTimer % 8 == 2 ? shakeOffset : 0);
                paintOverlay(graphics);
                drawCredits(graphics, false);
                actionCount++;
                // Screen 12 waits 40 frames before a life is lost.
                if (actionCount >= 40) {
                    loseLife();
                    return;
                }
                break;
        }
    }

    /**
     * Draws black bars wherever the map view is smaller than the 128x160 screen, using the colour
     * the caller set.
     */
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

    /**
     * The panel is 23 px per line plus 10. It has two lines, a third when the score reaches the
     * record, and two more when the game is completed. A new record on a completed game gives 5
     * lines, 125 px, filled from y 17.
     */
    private void drawResultPanel(Graphics graphics, boolean gameCompleted) {
        int extraLines = gameCompleted ? 2 : 0;
        int panelHeight = 23 * ((score >= MainScreen.savedScore ? 3 : 2) + extraLines) + 10;
        TileDrawer.fillRect(0, (160 - panelHeight) / 2, 128, panelHeight, 1850475);
        TileDrawer.drawTiledRow(MainScreen.smallSheet.getFrame(26), 0, (160 - panelHeight) / 2 - 9, 128);
        TileDrawer.drawTiledRow(MainScreen.smallSheet.getFrame(26), 0, (160 - panelHeight) / 2 + panelHeight, 128);
        int panelTop = 80 - panelHeight / 2;
        MainScreen.drawOutlinedText(graphics, new StringBuffer().append("最高分：").append(MainScreen.savedScore).toString(), 64, panelTop + 10 + 0 + 0,
                17, 11599614, 17020);
        MainScreen.drawOutlinedText(graphics, new StringBuffer().append("得分：").append(score).toString(), 64, panelTop + 10 + 23 + 0, 17,
                11599614, 17020);
        MainScreen.drawOutlinedText(graphics,
                score > MainScreen.savedScore ? "打破记录！" : score == MainScreen.savedScore ? "与记录持平！" : "",
                64, panelTop + 10 + 46 + 0, 17, 11599614, 17020);
        if (gameCompleted) {
            MainScreen.drawOutlinedText(graphics, "欲知后事，", 64, panelTop + 10 + 23 * (2 + (score >= MainScreen.savedScore ? 1 : 0)) + 0, 17,
                    11599614, 17020);
            MainScreen.drawOutlinedText(graphics, "敬请期待续作！", 64,
                    panelTop + 10 + 23 * (3 + (score >= MainScreen.savedScore ? 1 : 0)) + 0, 17, 11599614, 17020);
        }
    }

    /**
     * Saves only when the record is beaten.
     */
    private void updateBestScore() {
        if (MainScreen.savedScore < score) {
            MainScreen.savedScore = score;
            app.saveProgress();
        }
    }

    private void drawKillPanel(Graphics graphics) {
        int panelHeight = 23 * (2 + (killCount >= 100 ? 1 : 0)) + 10;
        TileDrawer.fillRect(0, (160 - panelHeight) / 2, 128, panelHeight, 1850475);
        TileDrawer.drawTiledRow(MainScreen.smallSheet.getFrame(26), 0, (160 - panelHeight) / 2 - 9, 128);
        TileDrawer.drawTiledRow(MainScreen.smallSheet.getFrame(26), 0, (160 - panelHeight) / 2 + panelHeight, 128);
        int panelTop = 80 - panelHeight / 2;
        MainScreen.drawOutlinedText(graphics, new StringBuffer().append("杀敌：").append(killCount).append("！").toString(), 64,
                panelTop + 10 + 0 + 0, 17, 11599614, 17020);
        // Rating bands: up to 24, 25 to 50, 51 to 75, 76 to 99, and 100 or more.
        MainScreen.drawOutlinedText(graphics,
                new StringBuffer().append("评价：")
                .append(killCount <= 24 ? "小忍"
                : killCount <= 50 ? "下忍" :
                killCount <= 75 ? "中忍" :
                killCount <= 99 ? "上忍" :
                "超忍").toString(), 64,
                panelTop + 10 + 23 + 0, 17, 11599614, 17020);
        if (killCount >= 100) {
            MainScreen.drawOutlinedText(graphics, "你太牛了！", 64, panelTop + 10 + 46 + 0, 17, 11599614, 17020);
        }
        MainScreen.drawLeftText("继续挑战", 16777215);
        MainScreen.drawRightText("返回菜单", 16777215);
        switch (com.dralatec.pub.GameCanvas.lastKey) {
            case -7:
                updateBestScore();
                reset();
                app.requestScreen(2);
                break;
            // -6 starts a fresh challenge run.
            case -6:
                setStage(1);
                resetForPhase(0);
                selectOption(1);
                return;
            default:
                break;
        }
    }

    /**
     * A completed game offers only the return key.
     */
    private void drawGameOver(Graphics graphics, boolean gameCompleted) {
        com.dralatec.pub.GameCanvas.fillBackground(2080);
        com.dralatec.pub.GameCanvas.fillBackground(0);
        if (MainScreen.challengeMode) {
            drawKillPanel(graphics);
            return;
        }
        drawResultPanel(graphics, gameCompleted);
        if (!gameCompleted) {
            MainScreen.drawLeftText("继续挑战", 16777215);
            MainScreen.drawRightText("返回菜单", 16777215);
            switch (com.dralatec.pub.GameCanvas.lastKey) {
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
        switch (com.dralatec.pub.GameCanvas.lastKey) {
            case -7:
                updateBestScore();
                reset();
                app.requestScreen(2);
                break;
        }
    }

    /**
     * Sprite 24 is a strip of 9-px cells. The cell at x 36 is drawn first, then the cell for
     * digit, which is lives - 1 here and must stay within the strip.
     */
    private void drawLives(int digit, int x, int y) {
        MainScreen.smallSheet.getFrame(24);
        com.dralatec.pub.GameCanvas.drawImageClipped(MainScreen.smallSheet.image, x, y, 36, 0, 9, 10);
        x += 12;
        com.dralatec.pub.GameCanvas.drawImageClipped(MainScreen.smallSheet.image, x, y, digit * 9, 0, 9, 10);
    }

    private void drawTimeLeft(int seconds, int x, int y) {
        drawMinutesSeconds(x, y, seconds);
    }

    // Draws a number of seconds as mm:ss with digit sprites.
    private void drawMinutesSeconds(int x, int y, int totalSeconds) {
        // 185 seconds draws as 03:05. The cell at x 90 is the separator. Minutes above 99 would
        // read past the digit cells.
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        MainScreen.smallSheet.getFrame(37);
        com.dralatec.pub.GameCanvas.drawImageClipped(MainScreen.smallSheet.image, x, y, minutes / 10 * 9, 0, 9, 13);
        x += 8;
        com.dralatec.pub.GameCanvas.drawImageClipped(MainScreen.smallSheet.image, x, y, minutes % 10 * 9, 0, 9, 13);
        x += 8;
        com.dralatec.pub.GameCanvas.drawImageClipped(MainScreen.smallSheet.image, x, y, 90, 0, 9, 13);
        x += 8;
        com.dralatec.pub.GameCanvas.drawImageClipped(MainScreen.smallSheet.image, x, y, seconds / 10 * 9, 0, 9, 13);
        x += 8;
        com.dralatec.pub.GameCanvas.drawImageClipped(MainScreen.smallSheet.image, x, y, seconds % 10 * 9, 0, 9, 13);
    }

    /**
     * Always draws six digits, right to left from x+42 in 7 px steps. Higher digits are dropped,
     * so 1234567 shows as 234567.
     */
    private void drawScoreDigits(int value, int x, int y) {
        MainScreen.smallSheet.getFrame(36);
        x += 42;
        for (int i = 0; i < 6; i++) {
            TileDrawer.drawRegion(MainScreen.smallSheet.image, x, y, value % 10 * 8, 0, 8, 11, 24);
            value /= 10;
            x -= 7;
        }
    }

    /**
     * Draws every digit with the leftmost one at x, 9 px apart. It is meant for non-negative
     * values.
     */
    private void drawNumber(int value, int x, int y) {
        int length = new StringBuffer().append("").append(value).toString().length();
        int digitX = x + (length - 1) * 9;
        for (int i = 0; i < length; i++) {
            TileDrawer.drawRegion(MainScreen.smallSheet.getFrame(19), digitX, y, 9 * (value % 10), 0, 9, 11, 20);
            value /= 10;
            digitX -= 9;
        }
    }

    /**
     * Draws level, separator and round from right to left, ending at x: round at x, separator at
     * x-9, level at x-18. The label is skipped on the play HUD while the app is on its screen 6.
     */
    public final void drawSignedNumber(int level, int round, int x, int y, int offset) {
        if (screenId != 2 && screenId != 12 || MainScreen.screenId != 6) {
            MainScreen.coverSheet.getFrame(3);
            TileDrawer.drawRegion(MainScreen.coverSheet.image, x - 9 * (round < 0 ? 2 : 3) - offset, y - 1, 0, 16, 32, 16, 24);
        }
        if (round >= 0) {
            TileDrawer.drawRegion(MainScreen.smallSheet.getFrame(19), x, y + 1, 9 * round, 0, 9, 11, 24);
            x -= 9;
            TileDrawer.drawRegion(MainScreen.smallSheet.getFrame(19), x, y + 1, 90, 0, 9, 11, 24);
            x -= 9;
        }
        TileDrawer.drawRegion(MainScreen.smallSheet.getFrame(19), x, y + 1, 9 * level, 0, 9, 11, 24);
        if (round < 0 && round >= -10) {
            x -= 12;
            TileDrawer.drawRegion(MainScreen.smallSheet.getFrame(19), x, y + 1, 90, 0, 9, 11, 24);
        }
    }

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
        // A full bar is 42 px at health 10, so health 7 gives 29 px.
        com.dralatec.pub.GameCanvas.drawImageClipped(MainScreen.smallSheet.image, x, y, 0, 0, 42 * value / 10, 9);
    }

    /**
     * 绘制能量条，数值限制在 0-100。
     */
    private void drawPowerBar(int value, int x, int y) {
        if (value < 0) {
            value = 0;
        }
        if (value > 100) {
            value = 100;
        }
        MainScreen.smallSheet.select(34);
        // A full bar is 33 px at 100, so power 50 gives 16 px.
        com.dralatec.pub.GameCanvas.drawImageClipped(MainScreen.smallSheet.image, x, y, 0, 0, value * 33 / 100, 9);
    }

    /**
     * 设置要闪烁的 HUD 项并重置闪烁计数。
     */
    private void highlightHud(int phase) {
        this.hudHighlight = phase;
        hudBlinkTimer = 0;
    }

    /**
     * 从给定值开始播放分数滚动动画。
     */
    private void startScoreRoll(int value) {
        this.displayedScore = value;
        highlightHud(2);
    }

    /**
     * 绘制 HUD：章节图标、生命、时间、分数、关卡号、血条与能量条。
     */
    private void paintOverlay(Graphics graphics) {
        MainScreen.smallSheet.select(33);
        graphics.drawImage(MainScreen.smallSheet.image, 0, 0, Graphics.TOP | Graphics.LEFT);
        // HUD items blink while highlighted: each is hidden on even blink counts.
        if (selectedSkill >= 0 && (hudHighlight != 5 || hudBlinkTimer % 2 != 0)) {
            MainScreen.smallSheet.select(7 + selectedSkill);
            graphics.drawImage(MainScreen.smallSheet.image, 10, 9, Graphics.VCENTER | Graphics.HCENTER);
        }
        // Picking any skill other than 4 ends the skill-4 hint for good.
        if (selectedSkill != 4 && hintTimer > 0) {
            hintTimer = 0;
            hintShown = true;
        }
        if (!hintShown && selectedSkill == 4) {
            if (selectedSkill == 4 && !hintShown) {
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
                // Shows 00:00 instead of a negative time.
                if (timeLimit - (int) clockBank / 1000 < 0) {
                    drawTimeLeft(0, !MapController.phase1Done && !MainScreen.challengeMode ? 41 : 22, 17);
                } else {
                    drawTimeLeft(timeLimit - (int) clockBank / 1000, !MapController.phase1Done && !MainScreen.challengeMode ? 41 : 22, 17);
                }
            } else {
                drawTimeLeft(0, !MapController.phase1Done && !MainScreen.challengeMode ? 41 : 22, 17);
            }
        }
        if (!MainScreen.challengeMode) {
            if (hudHighlight != 2) {
                drawScoreDigits(score, 85, 2);
            } else {
                // The score roll climbs by 100 per frame, and the highlight ends when it catches
                // up.
                if (displayedScore < score) {
                    displayedScore += 100;
                    if (displayedScore >= score) {
                        displayedScore = score;
                        highlightHud(-1);
                    }
                }
                drawScoreDigits(displayedScore, 85, 2);
            }
        }
        if (MapController.phase1Done) {
            MainScreen.smallSheet.select(4);
            graphics.drawImage(MainScreen.smallSheet.image, 66, 16, Graphics.TOP | Graphics.LEFT);
            // The ten-kill phase counts down the kills still needed.
            drawNumber(10 - killCount, 100, 18);
        } else if (MainScreen.challengeMode) {
            MainScreen.smallSheet.select(3);
            graphics.drawImage(MainScreen.smallSheet.image, 66, 16, Graphics.TOP | Graphics.LEFT);
            drawNumber(killCount, 100, 18);
        } else if (currentLevel != 0 && currentLevel != 3) {
            drawSignedNumber(currentLevel + 1, currentRound + 1, 126, 15, 0);
        } else {
            drawHud(currentLevel + 1, 126, 15, 0);
        }
        if (hudHighlight != 3 || hudBlinkTimer % 2 != 0) {
            drawHealthBar(health, 21, 2);
        }
        if (hudHighlight != 4 || hudBlinkTimer % 2 != 0) {
            drawPowerBar(power, 22, 11);
        }
        if (hudHighlight >= 0 && hudHighlight != 2) {
            hudBlinkTimer++;
            // A blink lasts 11 frames. The score roll ends on its own instead.
            if (hudBlinkTimer > 10) {
                highlightHud(-1);
            }
        }
        if (MapController.phase2Done) {
            int value = 0;
            if (enemies[0] != null) {
                value = enemies[0].health;
            }
            MainScreen.smallSheet.select(1);
            graphics.drawImage(MainScreen.smallSheet.image, 48, 160, Graphics.BOTTOM | Graphics.RIGHT);
            MainScreen.smallSheet.select(2);
            graphics.drawImage(MainScreen.smallSheet.image, 128, 160, Graphics.BOTTOM | Graphics.RIGHT);
            graphics.setColor(0);
            // Boss bar: a black strip covers 8 px per lost point, measured from x 126. Health 7
            // covers 24 px starting at x 102. This requires the enemy slots to exist.
            graphics.fillRect(126 - (10 - value) * 80 / 10, 151, (10 - value) * 80 / 10, 7);
        }
        if (MapController.phase3Done) {
            int value = 0;
            if (enemies[0] != null) {
                value = enemies[0].health;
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
        // Loading: progress climbs by 2 per frame to 50 (25 frames) and runs stage step 0 there,
        // then climbs by 1 per frame. Steps 1 to 5 run at 60, 70, 80, 90 and 95, so the work is
        // spread across frames while the bar keeps moving.
        if (introPhase == 1) {
            if (introProgress <= 50) {
                introProgress += 2;
                if (introProgress > 50) {
                    introProgress = 50;
                }
                if (introProgress == 50) {
                    selectOption2(0);
                    // Jumping to 51 keeps step 0 from running again.
                    introProgress = 51;
                }
            } else {
                if (introProgress == 60) {
                    // The player is placed before stage step 1 runs.
                    drawCursor();
                    stage.runStage(currentLevel, currentRound, 1);
                }
                if (introProgress == 70) {
                    stage.runStage(currentLevel, currentRound, 2);
                }
                if (introProgress == 80) {
                    stage.runStage(currentLevel, currentRound, 3);
                }
                if (introProgress == 90) {
                    stage.runStage(currentLevel, currentRound, 4);
                }
                if (introProgress == 95) {
                    stage.runStage(currentLevel, currentRound, 5);
                }
                introProgress++;
            }
        }
        com.dralatec.pub.GameCanvas.fillBackground(0);
        if (!MainScreen.challengeMode) {
            if (currentLevel != 0 && currentLevel != 3) {
                drawSignedNumber(currentLevel + 1, currentRound + 1, 94, bandOffset - 9 - 20, 0);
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
        if (introPhase == 0) {
            // The bands slide in 20 px per frame: 30, 50, 70, then 90 is clamped to 75 and the bar
            // phase starts.
            bandOffset += 20;
            if (bandOffset > 75) {
                introPhase = 1;
                bandOffset = 75;
                return;
            }
        } else if (introPhase == 1) {
            MainScreen.smallSheet.select(27 + barFrame % 2);
            int width = 128 * introProgress / 100;
            TileDrawer.drawBand(MainScreen.smallSheet.image, 0, 75, width);
            barFrame++;
            barFrame %= 2;
            // At 100 the level starts.
            if (introProgress >= 100) {
                finishLevel();
            }
        }
    }

    /**
     * 开场结束后进入关卡；关卡第一段重新计时，其余继续计时。
     */
    private void finishLevel() {
        setScreen(2);
        // Only a level's first round gets a fresh time limit. Later rounds continue on the same
        // clock.
        if (currentRound == 0) {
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
        // The player object is created once and reused for every round and story scene.
        if (player == null) {
            player = new AnimatedSprite(this);
        }
        player.setHitSize(36, 46);
        player.onStateChange(state, facing);
        player.x = x;
        player.y = y;
    }

    /**
     * entryMode 1 goes through the loading screen; entryMode 0 plays the level's story first. Both
     * pass through screen 11, which calls resetRound.
     */
    public final void selectOption(int mode) {
        this.entryMode = mode;
        setScreen(11);
    }

    /**
     * 开始新一轮：没有生命时进入结束画面，否则保存进度并按进入方式切换画面。
     */
    private void resetRound() {
        // With no lives left the round is not built, and the end screen follows.
        if (lives <= 0) {
            setScreen(8);
            return;
        }
        clearResources();
        MapController.phase2Done = false;
        MapController.phase3Done = false;
        MapController.phase1Done = false;
        if (!MainScreen.challengeMode) {
            MainScreen.lastStage = currentLevel + 1;
            // Reaching a level unlocks it and records it as the last stage, counted from 1.
            if (!MainScreen.unlockedStages[currentLevel]) {
                MainScreen.unlockedStages[currentLevel] = true;
            }
            app.saveProgress();
        }
        if (entryMode == 1) {
            if (stage == null) {
                stage = new MapController(this);
            }
            setScreen(1);
            introProgress = 0;
        }
        if (entryMode == 0) {
            // Story before play: level 0 opens with screen 4 and level 3, round 0 with screen 5.
            // Other maps go straight to loading through another pass of screen 11.
            if (currentLevel == 0) {
                setScreen(4);
            } else if (currentLevel == 3 && currentRound == 0) {
                setScreen(5);
            } else {
                selectOption(1);
            }
        }
        prevPosition = 20;
        dying = false;
    }

    /**
     * Runs stage build step 0 or 1. Steps 1 to 5 otherwise run from paintStage.
     */
    public final void selectOption2(int step) {
        switch (step) {
            case 0:
                stage.runStage(currentLevel, currentRound, 0);
                return;
            case 1:
                stage.runStage(currentLevel, currentRound, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Map number for a level and round. For example, level 2, round 3 is 55 + 3 - 51 = 7.
     * levelAndRound performs the inverse.
     */
    public static int mapIndex(int level, int round) {
        return offsets[level] + round - 51;
    }

    public final void setLevel(int level, int round) {
        GameCanvas.currentLevel = level;
        GameCanvas.currentRound = round;
    }

    public final void resetAnim() {
        // Moves loading past step 0, so only steps 1 to 5 still run.
        introProgress = 51;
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
    private void handleJumpKey(int key) {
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
                        // In states 6 and 12, the key on the side away from the facing jumps off
                        // that way at 6 px across and 16 up. In state 6, the other key shifts the
                        // player 16 px against its facing and switches to state 18.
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
        // Stop walking once nothing is held any more.
        if (com.dralatec.pub.GameCanvas.currentKey == 268435455 && !MainScreen.anyKeyHeld() && player.state == 1) {
            player.onStateChange(2, player.facing);
        }
        int category;
        // An unrecognised key code is treated as whichever side key is held.
        if ((category = keyToCategory(key)) == -1) {
            if (!app.isKeyPressed(52) && !app.isKeyPressed(102)) {
                if (app.isKeyPressed(54) || app.isKeyPressed(104)) {
                    key = 54;
                }
            } else {
                key = 52;
            }
        } else if (category == 0) {
            // A direction or soft key cancels the walk key.
            if (player.state == 1) {
                com.dralatec.pub.GameCanvas.currentKey = 268435455;
            }
        } else if (category == 2 && player.state == 1) {
            // '8' while walking stops the player and clears the key state.
            player.onStateChange(2, player.facing);
            com.dralatec.pub.GameCanvas.currentKey = 268435455;
            com.dralatec.pub.GameCanvas.pressedBits = 0;
        }
        // Directions passed to tryMoveTo: 0 for '6' (right), 1 for '4' (left), 2 for '2' and 3 for
        // '8'.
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
        if (!stage.canWalk(direction)) {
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
            // When blocked and the ladder check returns 1, the player hops (jump power 8, 5 px
            // across, ladderJump set) after more than 3 tries. Otherwise it makes a full jump
            // (power 18, 10 px across) after more than 5 tries.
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
        // Any successful move resets the bump count.
        bumpCount = 0;
        if (walkEnabled) {
            switch (direction) {
                case 0:
                case 1:
                    // Repeating the same walk only advances the animation.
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
        // -1 means the player is outside the map grid.
        if ((cell = MapController.currentMap.cellIndexAt(player.x, player.y)) == -1) {
            return;
        }
        if (player.cellIndex != cell) {
            player.cellIndex = cell;
        }
        stage.triggerSpecial();
    }

    /**
     * 绘制横向循环滚动的背景，并按速度推进滚动偏移。
     */
    private void drawScroll(Graphics graphics, int speed, int y) {
        // Covers the screen by repeating the 128-wide strip on both sides of mapScrollX, then
        // moves by speed. At -200 it draws at -72, 56 and -200.
        spriteSheet.select(11);
        int x = this.mapScrollX;
        while (x + 128 < 128) {
            x += 128;
            graphics.drawImage(spriteSheet.image, x, y + 59, Graphics.BOTTOM | Graphics.LEFT);
        }
        int x2 = this.mapScrollX;
        while (x2 > 0) {
            x2 -= 128;
            graphics.drawImage(spriteSheet.image, x2, y + 59, Graphics.BOTTOM | Graphics.LEFT);
        }
        graphics.drawImage(spriteSheet.image, this.mapScrollX, y + 59, Graphics.BOTTOM | Graphics.LEFT);
        this.mapScrollX += speed;
    }

    /**
     * 用背景色填充对白场景区域。
     */
    private static void drawBackdrop(Graphics graphics, int y) {
        // Scene pictures are 59 px tall, starting at y.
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
                graphics.drawImage(spriteSheet.select(17), 64, y, Graphics.TOP | Graphics.LEFT);
                return;
            case 1:
                drawBackdrop(graphics, y);
                spriteSheet.select(1);
                graphics.drawImage(spriteSheet.image, 64, y + 59, Graphics.BOTTOM | Graphics.HCENTER);
                // Screen 4 fades this scene out from step 44 on.
                if (dialogFrameTimer >= 44 && screenId == 4) {
                    fadeOut(0, y, 128, 159);
                    return;
                }
                break;
            case 2:
                spriteSheet.select(2);
                graphics.drawImage(spriteSheet.image, 64, y, Graphics.TOP | Graphics.HCENTER);
                return;
            case 3:
                drawBackdrop(graphics, y);
                spriteSheet.select(3);
                graphics.drawImage(spriteSheet.image, 64, y + 59, Graphics.BOTTOM | Graphics.HCENTER);
                return;
            case 4:
                spriteSheet.select(10);
                graphics.drawImage(spriteSheet.image, 64, y, Graphics.TOP | Graphics.HCENTER);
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
                spriteSheet.select(3);
                graphics.drawImage(spriteSheet.image, 0, y + 59, Graphics.BOTTOM | Graphics.LEFT);
                spriteSheet.select(6);
                graphics.drawImage(spriteSheet.image, 118, y + 59, Graphics.BOTTOM | Graphics.RIGHT);
                return;
            case 7:
                drawBackdrop(graphics, y);
                spriteSheet.select(3);
                graphics.drawImage(spriteSheet.image, 0, y + 59, Graphics.BOTTOM | Graphics.LEFT);
                spriteSheet.select(6);
                graphics.drawImage(spriteSheet.image, 118, y + 59, Graphics.BOTTOM | Graphics.RIGHT);
                spriteSheet.select(8);
                graphics.drawImage(spriteSheet.image, 118 - spriteSheet.width(6) + 9, y + 59, Graphics.BOTTOM | Graphics.RIGHT);
                return;
            case 8:
                drawBackdrop(graphics, y);
                spriteSheet.select(3);
                graphics.drawImage(spriteSheet.image, 0, y + 59, Graphics.BOTTOM | Graphics.LEFT);
                return;
            case 9:
                drawBackdrop(graphics, y);
                spriteSheet.select(5);
                graphics.drawImage(spriteSheet.image, 85, y + 59, Graphics.BOTTOM | Graphics.LEFT);
                return;
            case 10:
                drawBackdrop(graphics, y);
                spriteSheet.select(5);
                graphics.drawImage(spriteSheet.image, 85, y + 59, Graphics.BOTTOM | Graphics.LEFT);
                spriteSheet.select(6);
                com.dralatec.pub.GameCanvas.drawImageMirrored(spriteSheet.image, 0, y + 59, Graphics.BOTTOM | Graphics.LEFT);
                return;
            // Scene 11 needs the two fighters that screen 4 creates.
            case 11:
                drawScene(graphics, y, 0);
                drawScroll(graphics, 0, y);
                for (int i = 0; i < 2; i++) {
                    if (i == 0) {
                        npcs[0].renderWithPalette(4);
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

    private static void resetFade() {
        fadeAlpha = 20;
    }

    /**
     * 填充淡出遮罩，并递增淡出强度（上限 255）。
     */
    private static void fadeOut(int x, int y, int width, int height) {
        // The clip is reset first because callers may have left a narrower one.
        com.dralatec.pub.GameCanvas.graphics.setClip(0, 0, 128, 160);
        TileDrawer.fillArea(x, y, width, height, 0);
        // Raised by 40 per call and held at 255. resetFade sets it to 20.
        fadeAlpha += 40;
        if (fadeAlpha > 255) {
            fadeAlpha = 255;
        }
    }

    /**
     * 绘制当前对白页：每页两行，每行占一个步骤并逐字显示，最后绘制该页的场景。
     */
    private void drawLines(Graphics graphics, int startFrame, int firstLine, int y) {
        // Three steps per page: step 0 shows the scene, step 1 types line one, and step 2 keeps
        // line one and types line two. With startFrame 21, step 26 is page 1, step 2, showing
        // lines firstLine+2 and +3.
        int page = (dialogFrameTimer - startFrame) / 3;
        int step = (dialogFrameTimer - startFrame) % 3;
        // 各分支依次向下贯穿，后面的行和场景也一并绘制
        switch (step) {
            case 2:
                graphics.setColor(16777215);
                if (step == 2) {
                    drawTypewriter(64, y + 59 + 10 + 18, Graphics.TOP | Graphics.HCENTER);
                } else {
                    graphics.drawString(storyLines[firstLine + page * 2 + 1], 64, y + 59 + 10 + 18, Graphics.TOP | Graphics.HCENTER);
                }
                if (storyLines[firstLine + page * 2 + 1].length() == 0) {
                    // An empty line holds the step for just 1 frame.
                    lineState = 1;
                }
            case 1:
                graphics.setColor(16777215);
                if (step != 1) {
                    graphics.drawString(storyLines[firstLine + page * 2], 64, y + 59 + 10, Graphics.TOP | Graphics.HCENTER);
                } else {
                    drawTypewriter(64, y + 59 + 10, Graphics.TOP | Graphics.HCENTER);
                }
                if (storyLines[firstLine + page * 2].length() == 0) {
                    lineState = 1;
                }
            case 0:
                drawScene(graphics, y, storyScenes[firstLine + page * 2]);
                if (step == 0) {
                    // A scene-only step holds for 5 frames.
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

    /**
     * setText must have been called first. Each call reveals revealSpeed more characters, capped
     * at the text length.
     */
    private static void drawTypewriter(int x, int y, int anchor) {
        revealedChars += revealSpeed;
        if (revealedChars > introTxt.length()) {
            revealedChars = introTxt.length();
        }
        com.dralatec.pub.GameCanvas.graphics.drawSubstring(introTxt, 0, revealedChars, x, y, anchor);
    }

	private void drawStartScene(Graphics g) {
		com.dralatec.pub.GameCanvas.fillBackground(0x000000);
		// lineState is the number of frames this step is held.
		if (dialogFrameTimer < stepDurations.length) {
			lineState = stepDurations[dialogFrameTimer];
		} else {
			lineState = 20;
		}
		// Letter steps 12 to 20: the odd steps type the next letter line.
		if (dialogFrameTimer >= 12 && dialogFrameTimer <= 20) {
			drawScene(g, 25, 11);
			if (dialogFrameTimer % 2 != 0) {
				g.setColor(0xffffff);
				drawTypewriter(64, 94, 17);

			}
		}
		if (dialogFrameTimer >= 21 && dialogFrameTimer <= 47) {
			drawLines(g, 21, 4, 25);
		}
		if (dialogFrameTimer == 44) {
			lineState = 20;
		}
		switch (dialogFrameTimer) {
		case 0:
			spriteSheet.select(0);
			g.drawImage(spriteSheet.image, 64, 25, 17);
			spriteSheet.select(17);
			g.drawImage(spriteSheet.image, 44, 25, 20);
			// Step 0 advances itself by 5 per frame, so it moves on after 41 frames (205 > 200).
			frameTimer += 5;
			if (frameTimer > 200) {
				dialogFrameTimer++;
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
			com.dralatec.pub.GameCanvas.drawImageTransformed(spriteSheet.image, -2, 84, 36, 2);
			break;
		case 3:
			drawScene(g, 25, 0);
			drawScroll(g, 5, 25);
			if (npcs[0].state != 1) {
				npcs[0].onStateChange(1, 1);
				npcs[0].x = 114;
				npcs[0].y = 72;
			}
			npcs[0].renderWithPalette(4);
			npcs[0].update();
			break;
		case 4:
			drawScene(g, 25, 0);
			drawScroll(g, -5, 25);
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
			TileDrawer.drawRegion(spriteSheet.image, 64, 25, 0,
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
			TileDrawer.drawRegion(spriteSheet.image, 64, 25, 0,
					(frameTimer / 2) % 2 * 59, 128, 59, 17);
			spriteSheet.select(13 + (frameTimer / 2) % 2);
			if ((frameTimer / 2) % 2 == 0) {
				com.dralatec.pub.GameCanvas.drawImageTransformed(spriteSheet.image, -5, 86, 36, 2);
			} else {
				com.dralatec.pub.GameCanvas.drawImageTransformed(spriteSheet.image, 0, 85, 36, 2);
			}
			break;
		case 7:
			drawScene(g, 25, 0);
			drawScroll(g, 5, 25);
			if (npcs[0].state != 1) {
				npcs[0].onStateChange(1, 1);
				npcs[0].x = 114;
				npcs[0].y = 72;
			}
			npcs[0].renderWithPalette(4);
			npcs[0].update();
			// In steps 7 and 8 the fighters close in by 10 px per frame.
			npcs[0].x -= 10;
			break;
		case 8:
			drawScene(g, 25, 0);
			drawScroll(g, -5, 25);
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
			// Step 10 shows a single white frame, when frameTimer is 3.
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
			dialogFrameTimer++;
			if (dialogFrameTimer == 12) {
				// Step 11 repeats until 19 s have passed since the screen started.
				// currentTimeMillis reads 0 until licenseLevel is raised.
				if ((GameCanvas.currentTimeMillis() - startTime) < 19000L) {
					dialogFrameTimer--;
					return;
				}
			}
			// Steps 7 and 8 play four times in all before step 9.
			if ((storyRepeats < 3) && (dialogFrameTimer == 9)) {
				dialogFrameTimer = 7;
				storyRepeats++;
				npcs[0].onStateChange(2, 1);
				npcs[1].onStateChange(2, 1);
			}
			advanceScene(dialogFrameTimer);
			// After the last page, the scene holds on step 47 until 46 s have passed since step
			// 12, then level 0 starts.
			if (dialogFrameTimer > 47) {
				if ((GameCanvas.currentTimeMillis() - startTime) >= 46000L) {
					setLevel(0, 0);
					selectOption(1);
					return;
				}
				dialogFrameTimer = 47;
			}
		}
	}

	/**
	 * Called once per step change; the parameter and the field hold the same value. Step 12
	 * restarts the clock used by the 46 s wait and starts the letter music.
	 */
	private void advanceScene(int dialogFrameTimer) {
		if (this.dialogFrameTimer == 12) {
			com.dralatec.pub.GameCanvas.stopMusic();
			com.dralatec.pub.GameCanvas.playMusic(MainScreen.loadSound("letter"), false);
			startTime = currentTimeMillis();
		}
		if (this.dialogFrameTimer >= 12 && this.dialogFrameTimer <= 20
		// 字幕
				&& this.dialogFrameTimer % 2 != 0) {
			setText(storyLines[(this.dialogFrameTimer - 13) / 2], 1);
		}
		if (this.dialogFrameTimer >= 21 && this.dialogFrameTimer <= 47) {
			// 对话旁白
			int page = (this.dialogFrameTimer - 21) / 3;
			int step = (this.dialogFrameTimer - 21) % 3;
			if (step == 1) {
				// Narration lines start at index 4, two per page.
				this.setText(storyLines[4 + page * 2], 1);
			}
			if (step == 2) {
				this.setText(storyLines[4 + page * 2 + 1], 1);
			}
		}
		switch (dialogFrameTimer) {
		case 9:
			// Step 9 puts the fighters just off either edge of the screen.
			npcs[0].x = 154;
			npcs[1].x = -26;
			break;
		case 40:
			resetFade();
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

	/**
	 * Screen 7 shows two lines per page from bossLines, with three steps per page and page = step
	 * / 3. After step 21, screen 8 follows.
	 */
	private void drawDialogue(Graphics g) {
		com.dralatec.pub.GameCanvas.fillBackground(0x000000);
		lineState = 20;
		// Hold per step: 20 frames by default, 10 on step 0, 5 on the scene-only steps (multiples
		// of 3), and 1 for an empty line. Step 20 is forced back to 20.
		if (dialogFrameTimer == 0) {
			lineState = 10;
		}
		if (dialogFrameTimer == 21) {
			lineState = 20;
		} else if (dialogFrameTimer % 3 == 0) {
			lineState = 10;
		}
		if (dialogFrameTimer > 0 && dialogFrameTimer <= 20) {
			drawScene(g, 25, 4);
			switch (dialogFrameTimer % 3) {
			case 2:
				g.setColor(0xFFFFFF);
				if (dialogFrameTimer % 3 == 2) {
					drawTypewriter(64, 112, 17);
				} else {
					g.drawString(bossLines[dialogFrameTimer / 3 * 2 + 1], 64, 112,
							17);
				}
				if (bossLines[dialogFrameTimer / 3 * 2 + 1].length() == 0) {
					lineState = 1;
				}
				// fall through: the first line is drawn as well
			case 1:
				g.setColor(16777215);
				if (dialogFrameTimer % 3 == 1) {
					drawTypewriter(64, 94, 17);
				} else {
					g.drawString(bossLines[dialogFrameTimer / 3 * 2], 64, 94, 17);
				}
				if (bossLines[dialogFrameTimer / 3 * 2].length() == 0) {
					lineState = 1;
				}
				break;
			case 0:
				lineState = 5;
				break;
			}
		} else if (dialogFrameTimer > 20) {
			drawScene(g, 25, 3);
			g.setColor(0xFFFFFF);
			drawTypewriter(64, 94, 17);
		}
		if (dialogFrameTimer == 20) {
			lineState = 20;
		}
		frameTimer++;
		if (frameTimer > lineState) {
			frameTimer = 0;
			dialogFrameTimer++;
			showDialogueText();
			if (dialogFrameTimer > 21) {
				setScreen(8);
			}
		}
	}

	private void showDialogueText() {
		if ((dialogFrameTimer > 0) && (dialogFrameTimer <= 20)) {
			switch (dialogFrameTimer % 3) {
			default:
				break;
			case 1:
				setText(bossLines[(dialogFrameTimer / 3 * 2)], 1);
				break;
			case 2:
				setText(bossLines[(dialogFrameTimer / 3 * 2 + 1)], 1);
				break;
			}
		} else if (dialogFrameTimer > 20) {
			// Past step 20, only a row of dots is typed.
			setText("......", 1);
		}
		// The fade starts one step before the last page.
		if (dialogFrameTimer == 19) {
			resetFade();
		}
	}

	/**
	 * -1 places text at the left edge (x 10), 0 at the centre and 1 at the right edge (x 118). It
	 * is paired with textAnchor, which gives TOP|LEFT, TOP|HCENTER and TOP|RIGHT.
	 */
	private static int textX(int speaker) {
		switch (speaker) {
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

	private static int textAnchor(int speaker) {
		switch (speaker) {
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

	/**
	 * frameTimer doubles as the slide offset: it grows by extra per call, and the step advances
	 * once it passes ticks. waitFrames(10, 29) takes 3 frames.
	 */
	private void waitFrames(int extra, int ticks) {
		frameTimer += extra;
		if (frameTimer > ticks) {
			frameTimer = 0;
			dialogFrameTimer++;
			playSceneSound();
		}
	}

	/**
	 * Same page and step layout as drawLines, but with speaker positions. Line two is drawn 18 px
	 * below line one.
	 */
	private void drawCharacterLine(Graphics g, int startFrame, int firstLine,
			int scene, int top) {
		int page = (dialogFrameTimer - startFrame) / 3;
		int step = (dialogFrameTimer - startFrame) % 3;
		switch (step) {
		case 2:
			g.setColor(0xFFFFFF);
			if (step == 2) {
				drawTypewriter(
						textX(agentSpeakers[firstLine + page * 2 + 1]),
						top + 59 + 10 + 8 + 10,
						textAnchor(agentSpeakers[firstLine + page * 2 + 1]));
			} else {
				g.drawString(
						agentLines[firstLine + page * 2 + 1],
						textX(agentSpeakers[firstLine + page * 2 + 1]),
						top + 59 + 10 + 8 + 10,
						textAnchor(agentSpeakers[firstLine + page * 2 + 1]));
			}
			if (agentLines[firstLine + page * 2 + 1]
					.length() == 0) {
				lineState = 1;
			}
			// fall through
		case 1:
			g.setColor(0xFFFFFF);
			if (step == 1) {
				drawTypewriter(textX(agentSpeakers[firstLine + page * 2]), top + 59
						+ 10, textAnchor(agentSpeakers[firstLine + page * 2]));
			} else {
				g.drawString(agentLines[firstLine + page * 2],
						textX(agentSpeakers[firstLine + page * 2]), top + 59 + 10,
						textAnchor(agentSpeakers[firstLine + page * 2]));
			}
			if (agentLines[firstLine + page * 2]
					.length() == 0) {
				lineState = 1;
			}
			// fall through
		case 0:
			drawScene(g, top, scene);
			if (step == 0) {
				lineState = 5;
			}
			break;
		}
	}

	/**
	 * Screen 5 story. The line ranges here must match playSceneSound, which loads each step's text
	 * when the step starts.
	 */
	private void drawBattle(Graphics g) {
		com.dralatec.pub.GameCanvas.fillBackground(0x000000);
		lineState = 20;
		if (dialogFrameTimer >= 2 && dialogFrameTimer <= 7) {
			drawCharacterLine(g, 2, 0, 3, 25);
		}
		if (dialogFrameTimer >= 10 && dialogFrameTimer <= 18) {
			drawCharacterLine(g, 10, 4, 6, 25);
		}
		if (dialogFrameTimer >= 24 && dialogFrameTimer <= 25) {
			int page = (dialogFrameTimer - 24) / 3;
			switch ((dialogFrameTimer - 24) % 3) {
			case 1:
				g.setColor(0xFFFFFF);
				if (((dialogFrameTimer - 24) % 3) == 1) {
					drawTypewriter(textX(agentSpeakers[10 + page * 2 + 1]), 112,
							textAnchor(agentSpeakers[10 + page * 2 + 1]));
				} else {
					g.drawString(agentLines[10 + page * 2 + 1],
							textX(agentSpeakers[10 + page * 2 + 1]), 112,
							textAnchor(agentSpeakers[10 + page * 2 + 1]));
				}
				// fall through
			case 0:
				g.setColor(0xFFFFFF);
				if (((dialogFrameTimer - 24) % 3) == 0) {
					drawTypewriter(textX(agentSpeakers[10 + page * 2]), 94,
							textAnchor(agentSpeakers[10 + page * 2]));
				} else {
					g.drawString(agentLines[10 + page * 2],
							textX(agentSpeakers[10 + page * 2]), 94,
							textAnchor(agentSpeakers[10 + page * 2]));
				}
				drawScene(g, 25, 9);
			}
		}
		if (dialogFrameTimer >= 27 && dialogFrameTimer < 112) {
			drawCharacterLine(g, 27, 12, 10, 25);
			// Steps 43 to 50 open a clip window by 5 per frame up to step 47, then close it.
			if (dialogFrameTimer >= 43 && dialogFrameTimer <= 50) {
				g.setClip(0, 54 - curtainHeight, 128, curtainHeight * 2);
				spriteSheet.select(9);
				g.drawImage(spriteSheet.image, 64, 54, 3);
				g.setClip(0, 0, 128, 160);
				if (dialogFrameTimer <= 47) {
					if (curtainHeight < 29) {
						curtainHeight += 5;
					}
				} else if (dialogFrameTimer <= 50) {
					if (curtainHeight > 0) {
						curtainHeight -= 5;
					}
				}
			}
		}
		switch (dialogFrameTimer) {
		case 0:
			drawScene(g, 25, 5);
			g.setColor(0x000000);
			// Black bars open from the middle by 10 px per frame.
			g.fillRect(0, 25, 128, 29 - frameTimer);
			g.fillRect(0, 54 + frameTimer, 128, 29 + frameTimer);
			waitFrames(10, 29);
			return;
		case 1:
			drawScene(g, 25, 5);
			spriteSheet.select(3);
			g.drawImage(spriteSheet.image, 128 - frameTimer, 84, 36);
			// The picture slides in 30 px per frame until it is about centred.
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
			// Step 19 flashes white every other frame from frame 6 and moves on after frame 10.
			frameTimer++;
			if (frameTimer > 5) {
				if (frameTimer % 2 == 0) {
					g.setColor(0xFFFFFF);
					g.fillRect(0, 25, 128, 59);
				}
				if (frameTimer > 10) {
					frameTimer = 0;
					dialogFrameTimer++;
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
			TileDrawer.fadeRect(0, 25, 128, 59, 10);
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
			com.dralatec.pub.GameCanvas.drawImageMirrored(spriteSheet.image, frameTimer, 84, 40);
			waitFrames(20, spriteSheet.getHeight(6));
			return;
		}
		frameTimer++;
		if (frameTimer > lineState) {
			frameTimer = 0;
			dialogFrameTimer++;
			playSceneSound();
			// The story ends at step 112 and the loading screen follows.
			if (dialogFrameTimer >= 112) {
				selectOption(1);
			}
		}
	}

	/**
	 * Loads the typewriter with the line that the new step types. Page and step are computed as in
	 * drawCharacterLine.
	 */
	private void playLines(int startFrame, int firstLine) {
		int page = (dialogFrameTimer - startFrame) / 3;
		int step = (dialogFrameTimer - startFrame) % 3;
		if (step == 1) {
			setText(agentLines[firstLine + page * 2], 1);
		}
		if (step == 2) {
			setText(agentLines[firstLine + page * 2 + 1], 1);
		}
	}

	/**
	 * Runs on each step change. Its ranges mirror those in drawBattle.
	 */
	private void playSceneSound() {
		if (dialogFrameTimer >= 2 && dialogFrameTimer <= 7) {
			playLines(2, 0);
		}
		if (dialogFrameTimer >= 10 && dialogFrameTimer <= 18) {
			playLines(10, 4);
		}
		if (dialogFrameTimer >= 24 && dialogFrameTimer <= 25) {
			int page = (dialogFrameTimer - 24) / 3;
			switch ((dialogFrameTimer - 24) % 3) {
			case 0:
				setText(agentLines[10 + page * 2], 1);
				break;
			case 1:
				setText(agentLines[10 + page * 2 + 1], 1);
				break;
			}
		}
		if (dialogFrameTimer >= 27 && dialogFrameTimer < 112) {
			playLines(27, 12);
		}
	}

	/**
	 * Decides whether the player may enter newState. false means this method has already switched
	 * the player to another state. Any change cancels the jump skill (flag 1).
	 */
	public final boolean allowStateChange(int newState, int dir) {
		if (player.getFlag(1)) {
			player.setFlag(1, false);
		}
		switch (newState) {
		case 5:
			if (player.state == 18) {
				busy2 = true;
			}
			// Fall height is measured from here.
			fallStartY = player.y;
			// Leaving knockback: the player flies 5 px per frame against its facing, after a 4 px
			// lift, and starts to fall.
			if (player.state == 14) {
				dead = true;
				velocityX = player.facing == 1 ? 5 : -5;
				player.y -= 4;
				velocityY = 1;
			} else {
				dead = false;
			}
			canContinue = velocityX != 0;
			break;
		case 12:
			// fall through
		case 6:
			// Entering state 6 or 12 restarts the damage grace period.
			attackTimer = 0;
			break;
		case 4:
			// Landing after a knockback: at 0 health the end music plays and state 10 follows;
			// otherwise the player stands up facing the other way.
			if (dead) {
				if (health <= 0) {
					com.dralatec.pub.GameCanvas.stopMusic();
					com.dralatec.pub.GameCanvas.playMusic(MainScreen.loadSound("end"), false);
					player.onStateChange(10, dir);
					return false;
				} else {
					dead = false;
					player.onStateChange(4, dir == 1 ? 0 : 1);
					return false;
				}
			} else if (player.y - fallStartY > 72) {
				// the longer the fall, the higher the value
				int fallSteps;
				// Falls of more than 72 px are hard landings, with each further 24 px counting as
				// one step. Steps 0 to 5 shake 6 px, 6 to 11 shake 8 px, and more shake 10 px. A
				// 200 px fall is step 5, giving 6 px.
				if (((fallSteps = (player.y - fallStartY - 72) / 24) >= 0) && (fallSteps < 6)) {
					shakeOffset = 6;
				} else if ((fallSteps >= 6) && (fallSteps < 12)) {
					shakeOffset = 8;
				} else {
					shakeOffset = 10;
				}
				player.onStateChange(13, player.facing);
				shakeTimer = 1;
				return false;
			}
			break;
		case 14:
			hurtTimer = 0;
			// Each hit lifts the player 24 px and costs one health point.
			player.y -= 24;
			if (--health <= 0) {
				dying = true;
			} else {
				dying = false;
			}
			break;
		default:
			break;
		}
		return true;
	}

	private boolean isDead() {
		return health <= 0;
	}

	/**
	 * Ten empty slots for the items dropped in challenge mode.
	 */
	public final void initItems() {
		itemTypes = new int[10];
		itemCells = new int[10];
		itemX = new int[10];
		itemY = new int[10];
		itemStates = new int[10];
		itemFrames = new int[10];
		for (int i = 0; i < itemStates.length; i++) {
			itemStates[i] = 2;
		}
	}

	/**
	 * Uses the first empty slot. When all ten are in use the drop is lost. The type is random from
	 * 0 to 9, matching the cases in pickUpItem.
	 */
	private void dropItem(int x, int y) {
		if (itemStates == null) {
			initItems();
		}
		for (int slot = 0; slot < itemStates.length; slot++) {
			if (itemStates[slot] == 2) {
				itemTypes[slot] = com.dralatec.pub.GameCanvas.randomInRange(0, 9);
				itemX[slot] = x;
				itemY[slot] = y;
				itemFrames[slot] = 0;
				itemStates[slot] = 4;
				return;
			}
		}
	}

	/**
	 * Two passes over the map with the same filter: the first counts, the second fills. Cells with
	 * bit 15 set or disabled are skipped, and sub-kinds 1 and 3 are boxes. The two filters must
	 * stay identical or the second pass overruns the arrays.
	 */
	public final void loadItems() {
		int[] terrain = MapController.currentMap.mapData.getIds();
		int itemCount = 0;

		for (int i = 0; i < terrain.length; i++) {
			if (((terrain[i] >> 15) & 1) != 1)
				if (MapController.currentMap.mapData.enabled[i]) {

					switch (MapController.currentMap.mapData.subKinds[i]) {
					case 1:
					case 3:
						itemCount++;
						break;
					}
				}
		}
		itemTypes = new int[itemCount];
		itemCells = new int[itemCount];
		itemX = new int[itemCount];
		itemY = new int[itemCount];
		itemStates = new int[itemCount];
		itemFrames = new int[itemCount];
		int idx = 0;
		for (int i = 0; i < terrain.length; i++) {
			if (((terrain[i] >> 15) & 1) != 1)
				if (MapController.currentMap.mapData.enabled[i]) {

					switch (MapController.currentMap.mapData.subKinds[i]) {
					case 1:
					case 3:
						itemTypes[idx] = MapController.currentMap.mapData.subParams[i];
						itemCells[idx] = i;
						itemStates[idx] = 0;
						itemFrames[idx] = 0;
						itemX[idx] = MapController.currentMap.mapData.getOffsetX()[i] + 10;
						// The item box is anchored 10 px right of and 29 px below the cell offset,
						// matching hitTest.
						itemY[idx] = MapController.currentMap.mapData.getOffsetY()[i] + 29;
						idx++;
						break;
					}
				}
		}
	}

	/**
	 * Challenge-mode items have no map cell, so the tile is only hidden in normal play.
	 */
	private void breakBox(int idx) {
		itemStates[idx] = 3;
		itemFrames[idx] = 0;
		if (!MainScreen.challengeMode) {
			MapController.currentMap.setTileVisible(itemCells[idx], false);
		}
	}

	/**
	 * Types 0, 1, 2 and 4 select a skill; 3 starts the 12 s shield; 5 and 6 add 10 and 5 power; 7
	 * and 8 add 500 and 1000 points; 9 adds 3 health, up to 10.
	 */
	private void pickUpItem(int idx) {
		switch (itemTypes[idx]) {
		case 0:
		case 1:
		case 2:
		case 4:
			selectedSkill = itemTypes[idx];
			highlightHud(5);
			break;
		case 3:
			startRoundTimer();
			break;
		case 5:
			power += 10;
			highlightHud(4);
			break;
		case 6:
			power += 5;
			highlightHud(4);
			break;
		case 7:
			// The roll starts from the old score so it counts up to the new one.
			startScoreRoll(score);
			score += 500;
			break;
		case 8:
			startScoreRoll(score);
			score += 1000;
			break;
		case 9:
			health += 3;
			if (health > 10) {
				health = 10;
			}
			highlightHud(3);
			break;
		default:
			break;
		}
		if (!MainScreen.challengeMode) {
			MapController.currentMap.setTileVisible(itemCells[idx], false);
		}
		itemStates[idx] = 2;
	}

	/**
	 * A box breaks over 8 frames, with the item visible from frame 4. The item then falls 10 px
	 * per frame until the map stops it. Resting items bob by 0, -1, -2 and -1 px, changing every 2
	 * frames.
	 */
	private void drawItems(int dx, int dy) {
		if (itemTypes == null) {
			return;
		}
		for (int i = 0; i < itemStates.length; i++) {
			if ((itemStates[i] != 2) && (itemStates[i] != 0)) {
				if (itemStates[i] == 3) {
					if (itemFrames[i] / 2 > 1) {
						drawEffectFrame(itemTypes[i], itemX[i] + dx,
								itemY[i] + dy);
					}
					NpcBase.roleSet.findSlot(189 + itemFrames[i] / 2);
					NpcBase.roleSet.drawFrame(
							dx + stage.getScreenX(itemX[i]) - NpcBase.roleSet.getOffsetX(),
							dy + MapController.worldToScreenY(itemY[i] - 14)
									- NpcBase.roleSet.getOffsetY(), 0);
					itemFrames[i]++;
					if (itemFrames[i] / 2 > 3) {
						itemFrames[i] = 0;
						itemStates[i] = 4;
					}
				} else {
					if (itemStates[i] == 4) {
						if (!stage.tryLandItem(i)) {
							itemY[i] += 10;
						} else {
							itemStates[i] = 1;
							itemFrames[i] = 0;
						}
						drawEffectFrame(itemTypes[i], dx + itemX[i], dy
								+ itemY[i]);
					}
					if (itemStates[i] == 1) {
						// small bounce while resting on the ground
						int bounce = 0;
						switch (itemFrames[i] / 2) {
						case 1:
							bounce = -1;
							break;
						case 2:
							bounce = -2;
							break;
						case 3:
							bounce = -1;
						}
						drawEffectFrame(itemTypes[i], dx + itemX[i], dy
								+ itemY[i] + bounce);
						NpcBase.roleSet.findSlot(34 + itemFrames[i] / 2);
						NpcBase.roleSet.drawFrame(
								MapController.worldToScreenX(dx + itemX[i]
										- NpcBase.roleSet.getOffsetX()),
								MapController.worldToScreenY(dy + itemY[i]
										- NpcBase.roleSet.getOffsetY()), 0);
						itemFrames[i]++;
						if (itemFrames[i] / 2 > 3) {
							itemFrames[i] = 0;
						}
					}
				}
			}
		}
	}

	/**
	 * The icon frame is 7 + type, the same frames the HUD uses for skills.
	 */
	private void drawEffectFrame(int effectType, int x, int y) {
		MainScreen.smallSheet.select(17);
		com.dralatec.pub.GameCanvas.graphics.drawImage(MainScreen.smallSheet.image,
				MapController.worldToScreenX(x), MapController.worldToScreenY(y), 33);
		MainScreen.smallSheet.select(7 + effectType);
		com.dralatec.pub.GameCanvas.graphics.drawImage(MainScreen.smallSheet.image,
				MapController.worldToScreenX(x), MapController.worldToScreenY(y) - 10, 3);
	}


	/**
	 * Hit test for one 16x20 orbit ball against boxes, enemies and projectiles. Unlike the shot,
	 * the ball is not used up.
	 */
	private void checkCollisions(int x, int y) {
		int i;
		if (this.itemTypes != null) {
			for (i = 0; i < this.itemTypes.length; i++) {
				if (this.itemStates[i] == 0 && hitTest(x, y, 16, 20, i)) {
					breakBox(i);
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
				if (this.effectStates[i] == 1 && overlapsPlatform(x, y, 16, 20, i))
				{
					hitEffect(i);
				}
			}
		}
	}

	/**
	 * Draws count balls evenly spaced around a circle, 360 / count degrees apart. The ring turns
	 * 15° per frame with 6 balls and 30° otherwise. sineOf and cosOf results are shifted right by
	 * 10, so a value of 1024 gives the full radius.
	 */
	private void drawOrbit(int x, int y, int radius, int count, int index) {
		int px;
		int py;
		int j;
		if (this.orbitAngle == null) {
			this.orbitAngle = new int[3];
			this.levelValues = new int[3];
		}
		int step = 360 / count;
		int scale = count == 6 ? 15 : 30;
		for (j = 0; j < count; j++) {
			// The -8 and -20 offsets centre the ball sprite on its point.
			px = x - (radius * com.dralatec.pub.GameCanvas.sineOf((this.orbitAngle[index] * scale + step * j) % 360) >> 10) - 8;
			py = y - (radius * com.dralatec.pub.GameCanvas.cosOf((this.orbitAngle[index] * scale + step * j) % 360) >> 10) - 20;
			NpcBase.roleSet.findSlot(73 + this.levelValues[index]);
			if (MapController.inView(px, py, NpcBase.roleSet.getWidth(), NpcBase.roleSet.getHeight())) {
				NpcBase.roleSet.drawFrame(MapController.worldToScreenX(px), MapController.worldToScreenY(py), 0);
				checkCollisions(px, py);
			}
		}
		// The ball animation loops over 4 frames.
		this.levelValues[index] += 1;
		this.levelValues[index] %= 4;
		this.orbitAngle[index] += 1;
	}

	private void setupOrbit(int direction, boolean flag) {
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
		this.orbitIndex = direction;
		// The orbit starts half the player's width plus 20 px ahead on the facing side.
		this.orbitBaseX = player.x + player.offsetX + this.orbitIndex * (player.hitWidth / 2 + (flag ? 20 : 0));
		this.orbitBaseY = player.y + player.offsetY;
		this.orbitStep = 0;
	}

	private void updateOrbit() {
		int i;
        // The ring radius grows by 10 per step from 5 and stops at 30.
        int size = this.orbitStep / 1 * 10 + 5;

		if (size > 30) {
			size = 30;
		}
		for (i = 0; i < 3; i++) {
			// Each of the three rings moves 15 px per step sideways and rises at its own rate: 5,
			// 15 or 25 px per step.
			this.orbitX[i] = this.orbitBaseX + 15 * (this.orbitStep / 1) * this.orbitIndex;
			this.orbitY[i] = this.orbitBaseY - (5 + i * 10) * this.orbitStep / 1;
			drawOrbit(this.orbitX[i], this.orbitY[i], size, 3, i);
		}
		this.orbitStep++;
		// The skill ends once the first ring is past x 178 or -50 on screen.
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

	/**
	 * The shot starts 20 px ahead. It is 30 px higher when standing; in the air it is 10 px lower
	 * while falling and 10 px higher while rising.
	 */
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
			if (velocityY >= 0) {
				this.aimY += 10;
			} else {
				this.aimY -= 10;
			}
		}
	}

	/**
	 * Uses a 40x40 box around the shot. The first hit ends the shot, though the rest of this
	 * frame's loop still runs.
	 */
	private void checkAimHits() {
		int i;
		if (this.itemTypes != null) {
			for (i = 0; i < this.itemTypes.length; i++) {
				if (this.itemStates[i] == 0 && hitTest(this.aimX - (this.aimDir == 1 ? 30 : 10), this.aimY - 10, 40, 40, i)) {//攻撃の当たり判定
					breakBox(i);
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
				if (this.effectStates[i] == 1 && overlapsPlatform(this.aimX - (this.aimDir == 1 ? 30 : 10), this.aimY - 10, 40, 40, i))
				{
					hitEffect(i);
					player.setFlag(2, false);
				}
			}
		}
	}

	/**
	 * The shot moves 10 px per frame and ends once it is off screen, past -10 or 138.
	 */
	private void updateAimed() {
		NpcBase.roleSet.findSlot(38 + this.animFrame / 1);
		if (MapController.inView(this.aimX - NpcBase.roleSet.getOffsetX(), this.aimY - NpcBase.roleSet.getOffsetY(), NpcBase.roleSet.getWidth(), NpcBase.roleSet.getHeight())) {
			if (this.aimDir > 0) {
				NpcBase.roleSet.drawFrame(MapController.worldToScreenX(this.aimX) - NpcBase.roleSet.getOffsetX(), MapController.worldToScreenY(this.aimY) - NpcBase.roleSet.getOffsetY(), 0);
			} else {
				NpcBase.roleSet.drawFrame(MapController.worldToScreenX(this.aimX) - (NpcBase.roleSet.getWidth() - NpcBase.roleSet.getOffsetX()), MapController.worldToScreenY(this.aimY) - NpcBase.roleSet.getOffsetY(), 2);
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

	/**
	 * Returning shot: aimX becomes an offset of ±20 from the player, and the shot flies out at 14
	 * px per frame.
	 */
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
		if (this.itemTypes != null) {
			for (i = 0; i < this.itemTypes.length; i++) {
				if (this.itemStates[i] == 0 && hitTest((player.x + player.offsetX) + this.aimX - (this.arcVelX > 0 ? 30 : 10), (this.arcBaseY + this.aimY) - 10, 40, 40, i)) {
					breakBox(i);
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
				if (this.effectStates[i] == 1 && overlapsPlatform((player.x + player.offsetX) + this.aimX - (this.arcVelX > 0 ? 30 : 10), (this.arcBaseY + this.aimY) - 10, 40, 40, i)) {
					hitEffect(i);
				}
			}
		}
	}

	/**
	 * Beyond ±60 the shot slows by 2 per frame and turns back. Thrown right, it reaches 34, 48,
	 * 62, then slows and peaks at 104. Catching it after the first turn, or making 6 turns, ends
	 * the skill.
	 */
	private void updateArc() {
		int baseX = player.x + player.offsetX;
		NpcBase.roleSet.findSlot(42 + this.animFrame / 1);
		if (MapController.inView(baseX + this.aimX - NpcBase.roleSet.getOffsetX(),
				this.arcBaseY + this.aimY - NpcBase.roleSet.getOffsetY(), NpcBase.roleSet.getWidth(),
				NpcBase.roleSet.getHeight())) {
			if (this.arcVelX > 0) {
				NpcBase.roleSet.drawFrame(MapController.worldToScreenX(baseX + this.aimX) - NpcBase.roleSet.getOffsetX(), MapController.worldToScreenY(this.arcBaseY + this.aimY) - NpcBase.roleSet.getOffsetY(), 0);//Frameの描画位置を整えている
			} else {
				NpcBase.roleSet.drawFrame(MapController.worldToScreenX(baseX + this.aimX) - (NpcBase.roleSet.getWidth() - NpcBase.roleSet.getOffsetX()), MapController.worldToScreenY(this.arcBaseY + this.aimY) - NpcBase.roleSet.getOffsetY(), 2);
			}
			checkArcHits();//当たり判定の処理
			// The shot is caught once it is back within 10 px across and 20 px in height of the
			// player.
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
				// On each turn, the shot steers its height toward the player at 2 px per frame, or
				// snaps to the player's height when within 30 px.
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

	/**
	 * Runs each active skill: flag 0 is the shield (6 balls, radius 50, timed), flag 4 the rising
	 * rings, flag 2 the straight shot and flag 3 the returning shot.
	 */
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

	/**
	 * The bars grow 10 px per frame to 41. Then the title is typed, a second line starts after 40
	 * frames, and play starts after 80.
	 */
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
			if ((this.blackoutStep / 2 == 0) && (this.blackoutStep % 2 == 0)) {
				setText("邪神像", 1);
			}
			if (this.blackoutStep / 2 < 20) {
				drawTypewriter(64, 5, 17);
			}
			if (this.blackoutStep / 2 == 20 && this.blackoutStep % 2 == 0) {
				setText("不能让马尔斯得到！", 1);
			}
			if (this.blackoutStep / 2 >= 20) {
				graphics.setColor(16777215);
				graphics.drawString("邪神像", 64, 5, 17);
				drawTypewriter(64, 23, 17);
			}
			this.blackoutStep++;
			if (this.blackoutStep / 2 >= 40) {//テキストのスクロールの終端
				setScreen(2);
				return;
			}
			return;
		}
	}

	// 下位16ビットにグループ番号、上位16ビットにグループ内の番号を詰めて返す
	private static int levelAndRound(int index) {
		// Index 6 gives 2 + (2 << 16), which is level 2, round 2; mapIndex maps that back to 6.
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

	/**
	 * Values 1 to 16 enter map index level - 1 after a partial reset, and 17 plays screen 7. The
	 * screen id is set to 10 straight away, so the screen shows black until the queued change is
	 * applied.
	 */
	public final void loadLevel(int level) {
		if (level >= 1 && level <= 16) {
			int code = levelAndRound(level - 1);
			setLevel(code & 65535, (code >> 16) & 65535);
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
		if (MainScreen.challengeMode) {
			drawFrame(1229, 216, 2, 0);
			return;
		}
		// The start position comes from the marker tables, scaled by 16/24.
		int cell = mapIndex(currentLevel, currentRound);
		drawFrame((this.markerPositions[cell * 2] * 16) / 24, (this.markerPositions[(cell * 2) + 1] * 16) / 24, this.markerStates[cell], this.markerFacings[cell]);
	}

	private void drawCredits(Graphics graphics, boolean animate) {
		MainScreen.smallSheet.setFrame(29);
		graphics.drawImage(MainScreen.smallSheet.image, 2, 158 - this.iconOffset, 36);
		if (animate) {
			this.iconOffset += this.iconDir;
			if (this.iconOffset > 3 || this.iconOffset < 0) {
				this.iconDir = -this.iconDir;
			}
		}
	}

	/**
	 * Resets the bank and leaves the clock paused.
	 */
	private static void initClock() {
		clockBank = 0L;
		clockPaused = true;
		clockMark = currentTimeMillis();
	}

	/**
	 * Adds the time since the mark, but only while the clock is running.
	 */
	private static void accumulateClock() {
		if (!clockPaused) {
			GameCanvas.clockBank += currentTimeMillis() - clockMark;
			clockMark = currentTimeMillis();
		}
	}

	public static void pauseClock() {
		GameCanvas.clockBank += currentTimeMillis() - clockMark;
		clockPaused = true;
	}

	public static void resumeClock() {
		clockPaused = false;
		clockMark = currentTimeMillis();
	}

	/**
	 * The shield lasts 12 s of play. Leaving the play screen pauses its timer.
	 */
	public static void startRoundTimer() {
		clockRunning = false;
		frameTime = 0L;
		frameMillis = currentTimeMillis();
		player.setFlag(0, true);
	}

	public static void pauseRoundTimer() {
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

	/**
	 * Modes: 0 and 2 restart the current level at round 0, 1 starts challenge mode at level 4,
	 * round 2, and 3 keeps both level and round.
	 */
	public final void setStage(int mode) {
		MainScreen.challengeMode = false;
		killCount = 0;
		switch (mode) {
			case 0:
				setLevel(currentLevel, 0);
				return;
			case 1:
				killCount = 0;
				MainScreen.challengeMode = true;
				setLevel(4, 2);
				return;
			case 2:
				setLevel(currentLevel, 0);
				return;
			case 3:
				setLevel(currentLevel, currentRound);
				return;
			default:
				return;
		}
	}

	/**
	 * Phases: 0 is a new game (3 lives, or 1 in challenge mode). 1 follows a lost life: health is
	 * refilled, power is halved (45 becomes 22) and the skill is lost. 2 is a map jump, which
	 * refills only on a first round.
	 */
	public final void resetForPhase(int phase) {
		if (player != null) {
			player.setFlag(3, false);
			player.setFlag(0, false);
			player.setFlag(2, false);
			player.setFlag(4, false);
			player.setFlag(1, false);
		}
		this.busy = false;
		killCount = 0;
		MapController.phase2Done = false;
		MapController.phase3Done = false;
		MapController.phase1Done = false;
		this.endTicks = 0;
		switch (phase) {
			case 0:
				this.lives = 3;
				this.health = 10;
				this.power = 0;
				this.selectedSkill = -1;
				if (MainScreen.challengeMode) {
					this.lives = 1;
				}
				this.score = 0;
				initClock();
				return;
			case 1:
				this.health = 10;
				this.power /= 2;
				this.selectedSkill = -1;
				return;
			case 2:
				if (player != null) {
					player.setFlag(3, false);
					player.setFlag(0, false);
					player.setFlag(2, false);
					player.setFlag(4, false);
					player.setFlag(1, false);
				}
				killCount = 0;
				MapController.phase2Done = false;
				MapController.phase3Done = false;
				MapController.phase1Done = false;
				if (currentRound == 0) {
					this.health = 10;
					this.power = 0;
					this.selectedSkill = -1;
					return;
				}
				return;
			default:
				return;
		}
	}

	private void reduceHealth(int amount) {//体力系
		this.health -= amount;
		if (this.health <= 0) {
			loseLife();
		}
	}

	/**
	 * Out of lives: normal play rewinds to round 0 for a later continue, then the end screen
	 * shows. Otherwise the same round restarts.
	 */
	private void loseLife() {
		this.lives--;
		if (this.lives <= 0) {
			if (!MainScreen.challengeMode) {
				setLevel(currentLevel, 0);
			}
			setScreen(8);
			return;
		}
		setStage(3);
		resetForPhase(1);
		selectOption(1);
	}

	/**
	 * States in which the player can be hit. In the air this only holds when the player is not
	 * already flying back from a hit.
	 */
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

	/**
	 * Creates the ten enemy and projectile slots on first use, then clears them. enemyOrigX -1
	 * marks an enemy with no spawn point.
	 */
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
		if (this.effectStates == null) {
			allocateSlotArrays();
		}
		for (i = 0; i < this.animStates.length; i++) {
			this.effectTypes[i] = 0;
			this.effectX[i] = 0;
			this.effectY[i] = 0;
			this.effectFacing[i] = 0;
			this.animStates[i] = 0;
			this.effectStates[i] = 0;
			this.effectVelocityY[i] = 0;
		}
	}

	private void allocateSlotArrays() {
		this.effectTypes = new int[10];
		this.effectX = new int[10];
		this.effectY = new int[10];
		this.effectFacing = new int[10];
		this.animStates = new int[10];
		this.effectStates = new int[10];
		this.effectVelocityY = new int[10];
	}

	/**
	 * Same two-pass scan as loadItems, here for cells of type 3. It also replaces the projectile
	 * slots.
	 */
	public final void loadSpawnPoints() {
		int[] packed = MapController.currentMap.mapData.getIds();
		int count = 0;
		for (int i = 0; i < packed.length; i++) {
			if (((packed[i] >> 15) & 1) != 1 && MapController.currentMap.mapData.enabled[i] && MapController.currentMap.mapData.getTypes()[i] == 3) {
				count++;
			}
		}
		allocateSlotArrays();
		this.spawnKinds = new int[count];
		this.spawnX = new int[count];
		this.spawnY = new int[count];
		this.frameVisible = new boolean[count];
		this.spawnUsed = new boolean[count];
		this.spawnFlags = new int[count];
		this.frameAlphas = new int[count];
		int index = 0;
		for (int j = 0; j < packed.length; j++) {
			if (((packed[j] >> 15) & 1) != 1 && MapController.currentMap.mapData.enabled[j] && MapController.currentMap.mapData.getTypes()[j] == 3) {
				this.spawnKinds[index] = MapController.currentMap.mapData.subKinds[j];
				this.spawnFlags[index] = MapController.currentMap.mapData.subParams[j];
				this.spawnX[index] = MapController.currentMap.mapData.getOffsetX()[j];
				this.spawnY[index] = MapController.currentMap.mapData.getOffsetY()[j];
				this.frameVisible[index] = false;
				this.spawnUsed[index] = false;
				this.frameAlphas[index] = 0;
				index++;
			}
		}
	}

	/**
	 * Hit box per kind. Kinds not listed keep their default size.
	 */
	private void setEnemySize(int index) {
		switch (this.enemies[index].kind) {
			case 2:
				this.enemies[index].setHitSize(30, 52);
				return;
			case 3:
				this.enemies[index].setHitSize(27, 50);
				return;
			case 4:
				this.enemies[index].setHitSize(25, 50);
				return;
			case 5:
				this.enemies[index].setHitSize(50, 50);//当たり判定の大きさ
				return;
			case 6:
				this.enemies[index].setHitSize(36, 46);
				return;
			case 7:
				this.enemies[index].setHitSize(36, 46);
				return;
			case 8:
				this.enemies[index].setHitSize(36, 46);
				return;
			case 9:
				this.enemies[index].setHitSize(28, 44);
				return;
			case 10:
				this.enemies[index].setHitSize(40, 45);
				return;
			case 11:
				this.enemies[index].setHitSize(26, 42);
				return;
			case 12:
				this.enemies[index].setHitSize(45, 45);
				return;
			case 13:
				this.enemies[index].setHitSize(40, 70);
				return;
			case 14:
				this.enemies[index].setHitSize(62, 46);
				return;
			default:
				return;

		}
	}

	/**
	 * Spawns at most one enemy per call. In mode 10 (the ten-kill phase) up to 3 can be alive at
	 * once, and alive enemies plus kills never exceed 10. Other modes allow up to 4.
	 */
	private void spawnEnemies(int mode) {
		int j;
		int count;
		if (this.enemies == null) {
			loadSpawnPoints();
		}
		if (mode == 10) {
			count = 0;
			for (j = 0; j < this.enemies.length; j++) {
				if (this.enemies[j] != null) {
					count++;
				}
			}
			if (count + killCount >= 10) {
				return;
			}
			if (count < 3) {
				int lane;
				// In mode 10, lanes 0 and 1 always spawn kind 8, and lanes 2 and 3 spawn kind 6 or
				// 7.
				if ((lane = com.dralatec.pub.GameCanvas.randomInRange(0, 3)) <= 1) {
					spawnNpc(8, this.laneSpawnX[lane], this.laneSpawnY[lane], lane == 0 ? 0 : 1);
					return;
				} else {
					spawnNpc(com.dralatec.pub.GameCanvas.randomInRange(0, 1) == 0 ? 7 : 6, this.laneSpawnX[lane], this.laneSpawnY[lane], lane == 2 ? 0 : 1);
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
			if ((lane = com.dralatec.pub.GameCanvas.randomInRange(0, 3)) <= 1) {
				spawnNpc(pickEnemyKind(lane), this.laneSpawnX[lane], this.laneSpawnY[lane], lane == 0 ? 0 : 1);
			} else {
				spawnNpc(pickEnemyKind(lane), this.laneSpawnX[lane], this.laneSpawnY[lane], lane == 2 ? 0 : 1);
			}
		}
	}

	/**
	 * Lanes 0 and 1 draw from easyKinds; lanes 2 and 3 draw from hardKinds.
	 */
	private int pickEnemyKind(int group) {
		if (group <= 1) {
			return this.easyKinds[com.dralatec.pub.GameCanvas.randomInRange(0, this.easyKinds.length - 1)];
		}
		return this.hardKinds[com.dralatec.pub.GameCanvas.randomInRange(0, this.hardKinds.length - 1)];
	}

	/**
	 * Spawns happen only after the map has scrolled and outside the boss phases.
	 */
	private void checkEnemyTriggers() {
		int i;
		if (MainScreen.challengeMode) {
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
		if (this.spawnKinds == null) {
			return;
		}
		if (MapController.phase2Done) {
			return;
		}
		if (MapController.phase3Done) {
			return;
		}
		for (i = 0; i < this.spawnKinds.length; i++) {
			if ((this.spawnFlags[i] & 1) == 1) {
				// The enemy appears one screen width (128 px) from the player and walks toward
				// them. spawnUsed keeps each point to a single spawn until its enemy is removed.
				if (player.x > (this.spawnX[i] - 128) - 10 && player.x < (this.spawnX[i] - 128) + 10) {
					if (!this.frameVisible[i] && !this.spawnUsed[i]) {
						spawnFromTable(i, 1);
						this.spawnUsed[i] = true;
					}
				} else {
					this.frameVisible[i] = false;
				}
			}
			if ((this.spawnFlags[i] & 2) == 2) {
				if (player.x > (this.spawnX[i] + 128) - 10 && player.x < (this.spawnX[i] + 128) + 10) {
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

	/**
	 * Boss spawn: always in slot 0, the slot the boss bar reads, with 10 health.
	 */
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
		this.enemies[0].health = 10;
	}

  /**
   * Uses the first free slot; when all ten are taken, nothing spawns. Kinds 10, 13 and 14 start in
   * state 2, and the rest in state 1.
   */
  private void spawnNpc(int type, int x, int y, int dir) {
    if (this.enemies == null) {
      int max = 10;
      this.enemies = new NpcBase[max];
      this.enemyOrigX = new int[max];
      this.enemyTimer = new int[max];
      this.enemyState = new int[max];
      this.enemyHits = new int[max];
      this.enemyScore = new int[max];
      this.enemyMoved = new int[max];
      this.enemyAlert = new int[max];
      this.enemyLaunch = new int[max];
      this.enemyFlags = new int[max];
    }
    for (int i = 0; i < this.enemies.length; i++) {
      if (this.enemies[i] == null) {
        this.enemies[i] = NpcFactory.create(type);
        this.enemies[i].x = x;
        this.enemies[i].y = y;
        this.enemyTimer[i] = 0;
        this.enemyState[i] = 0;
        this.enemyHits[i] = 0;
        setEnemySize(i);
        switch (this.enemies[i].kind) {
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 11:
        case 12:
          this.enemies[i].onStateChange(1, dir);
          break;
        case 10:
        case 13:
        case 14:
          this.enemies[i].onStateChange(2, dir);
        }

        return;
      }
    }
  }

  // Spawn table entries store the NPC type offset by 20.
  private void spawnFromTable(int idx, int dir) {
    // Setting attackTimer to 20 skips the grace wait, so the new enemy can hit at once.
    this.attackTimer = 20;
    if (this.enemies == null) {
      int max = 10;
      this.enemies = new NpcBase[max];
      this.enemyOrigX = new int[max];
      this.enemyTimer = new int[max];
      this.enemyState = new int[max];
      this.enemyHits = new int[max];
      this.enemyScore = new int[max];
      this.enemyMoved = new int[max];
      this.enemyAlert = new int[max];
      this.enemyLaunch = new int[max];
      this.enemyFlags = new int[max];
    }
    for (int i = 0; i < this.enemies.length; i++) {
      if (this.enemies[i] == null) {
        this.enemies[i] = NpcFactory.create(this.spawnKinds[idx] - 20);
        this.enemies[i].x = this.spawnX[idx];
        this.enemies[i].y = this.spawnY[idx];
        // Kept so the spawn point can be re-armed when this enemy is removed.
        this.enemyOrigX[i] = idx;
        this.enemyTimer[i] = 0;
        this.enemyState[i] = 0;
        this.enemyHits[i] = 0;
        setEnemySize(i);
        switch (this.enemies[i].kind) {
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 11:
        case 12:
          this.enemies[i].onStateChange(1, dir);
          break;
        case 10:
        case 13:
        case 14:
          this.enemies[i].onStateChange(2, dir);
        }
        return;
      }
    }
  }

  /**
   * True when the player is within range in front of the enemy and within 20 px of its height, and
   * only while the player can be hit. Kinds with range 0 match only at the same x.
   */
  private boolean isPlayerInRange(int idx) {
    if (isActive()) {
      int range = 0;
      switch (this.enemies[idx].kind) {
      case 2:
      case 9:
        range = 40;
        break;
      case 3:
      case 7:
      case 8:
      case 11:
        range = 133;
        break;
      case 4:
        range = 40;
        break;
      case 6:
        range = 40;
        break;
      case 13:
        range = 120;
        break;
      case 14:
        range = 70;
      case 5:
      case 10:
      case 12:
      }

      if ((this.enemies[idx].facing == 1) && (this.enemies[idx].x - player.x <= range) && (this.enemies[idx].x - player.x >= 0) && (Math.abs(this.enemies[idx].y - player.y) <= 20))
      {
        return true;
      }if ((this.enemies[idx].facing == 0) && (this.enemies[idx].x - player.x >= -range) && (this.enemies[idx].x - player.x < 0) && (Math.abs(this.enemies[idx].y - player.y) <= 20))
      {
        return true;
      }
    }
    return false;
  }

  // Per-frame AI update of the NPC in slot idx; its type selects the behaviour.
  private void updateNpc(int idx) {
    this.enemies[idx].update();

    if ((this.enemies[idx].state != 5) && (this.enemies[idx].state != 6))
    {
      // After 50 frames, an enemy more than 128 px left of the view, 256 px right of it, or
      // outside the stage limits is removed.
      if (this.enemyTimer[idx] >= 50) {
        if (((this.enemies[idx].x + this.enemies[idx].hitWidth <= MapController.scrollX - 128) || (this.enemies[idx].x + this.enemies[idx].hitWidth <= this.stage.scrollMinX)) || ((this.enemies[idx].x - this.enemies[idx].hitWidth >= MapController.scrollX + 256) || (this.enemies[idx].x - this.enemies[idx].hitWidth >= this.stage.scrollMaxX)))
        {
          this.enemies[idx].onStateChange(6, this.enemies[idx].facing);
        }
      }
      this.enemyTimer[idx] += 1;
      // Leaving the view above or below removes the enemy at any age.
      if (((this.enemies[idx].y <= MapController.scrollY) || this.enemies[idx].y - this.enemies[idx].hitHeight >= MapController.scrollY + 160))
      {
        this.enemies[idx].onStateChange(6, this.enemies[idx].facing);
      }
    }

    if (this.enemies[idx].state == 6) {
      this.enemies[idx] = null;
      // In normal play the spawn point is re-armed, so the enemy can appear again.
      if ((!MainScreen.challengeMode) && (!MapController.phase2Done) && (!MapController.phase3Done) && (!MapController.phase1Done)) {
        this.spawnUsed[this.enemyOrigX[idx]] = false;
      }
      this.enemyTimer[idx] = 0;
      this.enemyState[idx] = 0;
      this.enemyHits[idx] = 0;
      return;
    }

    switch (this.enemies[idx].kind) {
    case 3:
    case 11:
      switch (this.enemies[idx].state) {
      case 1:
        if (!isActive()) {
          if (this.stage.canWalkEnemy(this.enemies[idx].facing, idx, 3, true)) {
            this.enemies[idx].x += (this.enemies[idx].facing == 1 ? -3 : 3);
          }
          else
            this.enemies[idx].onStateChange(1, this.enemies[idx].facing == 1 ? 0 : 1);
        }
        else
        {
          // Kinds 3 and 11 wander. When on screen (x 20 to 108) and level with the player, they
          // switch to state 2.
          boolean wandering = true;
          if ((MapController.worldToScreenX(this.enemies[idx].x) >= 20) && (MapController.worldToScreenX(this.enemies[idx].x) < 108) && (Math.abs(this.enemies[idx].y - player.y) <= 20))
          {
            this.enemies[idx].onStateChange(2, this.enemies[idx].facing);

            wandering = false;
          } else {
            // They turn toward a player more than 100 px behind, but only after 10 wandering
            // frames, so they do not flip every frame.
            if ((this.enemies[idx].x - player.x > 100) && (this.enemies[idx].facing == 0) && (this.enemyHits[idx] >= 10)) {
              this.enemyHits[idx] = 0;
              this.enemies[idx].onStateChange(1, 1);
            }
            if ((this.enemies[idx].x - player.x < -100) && (this.enemies[idx].facing == 1) && (this.enemyHits[idx] >= 10)) {
              this.enemyHits[idx] = 0;
              this.enemies[idx].onStateChange(1, 0);
            }

            if (this.stage.canWalkEnemy(this.enemies[idx].facing, idx, 3, true)) {
              this.enemies[idx].x += (this.enemies[idx].facing == 1 ? -3 : 3);
            }
            else if ((Math.abs(this.enemies[idx].y - player.y) > 20) && (this.stage.isClearAboveAhead(this.enemies[idx].x, this.enemies[idx].y, this.enemies[idx].facing)))
            {
              // Blocked while the player is at another height: if the way above is clear, the
              // enemy jumps 20 px ahead into state 3.
              this.enemies[idx].x += (this.enemies[idx].facing == 1 ? -20 : 20);
              this.enemies[idx].onStateChange(3, this.enemies[idx].facing);
            }
            else if (this.enemyHits[idx] >= 10) {
              this.enemyHits[idx] = 0;
              this.enemies[idx].onStateChange(1, this.enemies[idx].facing == 1 ? 0 : 1);
            }
          }
          if (wandering) this.enemyHits[idx] += 1;
        }
        break;
      case 4:
        if (this.enemies[idx].frame == 2) {
          // Fires at frame 2. Kind 3 shoots type 1 from 28 px ahead and 30 up; kind 11 shoots type
          // 4 from 50 px ahead and 25 up.
          spawnEffect(this.enemies[idx].kind == 3 ? 1 : this.enemies[idx].kind == 11 ? 4 : 0, this.enemies[idx].x + (this.enemies[idx].kind == 3 ? 28 : this.enemies[idx].kind == 11 ? 50 : 0) * (this.enemies[idx].facing == 0 ? 1 : -1), this.enemies[idx].y - (this.enemies[idx].kind == 3 ? 30 : this.enemies[idx].kind == 11 ? 25 : 0), this.enemies[idx].facing);
        }

        break;
      case 2:
        if (!isActive()) {
          this.enemies[idx].onStateChange(1, this.enemies[idx].facing);
        }
        else
        {
          if ((Math.abs(this.enemies[idx].y - player.y) <= 20) && (MapController.worldToScreenX(this.enemies[idx].x) >= 20) && (MapController.worldToScreenX(this.enemies[idx].x) < 108))
          {
            if (isPlayerInRange(idx))
            {
              // Attacks only when the counter reads 0, and the counter wraps after 20, so at most
              // one attack per 21 frames.
              if (this.enemyState[idx] == 0) {
                this.enemies[idx].onStateChange(4, this.enemies[idx].facing);
              }
              this.enemyState[idx] += 1;
              if (this.enemyState[idx] > 20) {
                this.enemyState[idx] = 0;
              }
            }
            else {
              if ((this.enemies[idx].facing == 1) && (player.x > this.enemies[idx].x)) {
                this.enemies[idx].onStateChange(2, 0);
              }
              if ((this.enemies[idx].facing == 0) && (player.x < this.enemies[idx].x)) {
                this.enemies[idx].onStateChange(2, 1);
              }
            }
           
          } else {  
          this.enemies[idx].onStateChange(1, this.enemies[idx].facing);
          }
        }
        break;
      case 3:
        // In state 3 the enemy drops 15 px per frame, moving 3 px forward, until it finds footing.
        if (this.stage.tryStepDown(this.enemies[idx].facing, idx)) {
          this.enemies[idx].onStateChange(1, this.enemies[idx].facing);
        }
        else {
          this.enemies[idx].x += (this.enemies[idx].facing == 1 ? -3 : 3);
          this.enemies[idx].y += 15;
        }
        break;
      }
      break;
    case 5:
      switch (this.enemies[idx].state) {
      case 1:
        // Kind 5 hurts within 50 px across and 10 px in height, once per 11 frames, and only after
        // the grace period.
        if ((Math.abs(player.x - this.enemies[idx].x) <= 50) && (Math.abs(player.y - this.enemies[idx].y) <= 10) && (isActive()) && (this.attackTimer >= 20))
        {
          if (this.enemyState[idx] == 0) {
            if (player.state == 1)
              player.onStateChange(14, player.facing);
            else
              player.onStateChange(14, this.enemies[idx].facing == 1 ? 0 : 1);
          }
          this.enemyState[idx] += 1;
          if (this.enemyState[idx] > 10) {
            this.enemyState[idx] = 0;
          }
        }
        this.stage.updateEnemy(idx);
      }

      break;
    case 6:
    case 7:
    case 9:
    case 2: {
      // Walking speed per kind: 3 px, or 6 for kind 6 and 8 for kind 7.
      int step = 3;
      if (this.enemies[idx].kind == 6) step = 6;
      if (this.enemies[idx].kind == 7) step = 8;
      switch (this.enemies[idx].state) {
      case 1:
        if (this.stage.canWalkEnemy(this.enemies[idx].facing, idx, step, false)) {
          // Attacks when the player is in range, or at random: a roll above 95, or above 90 for
          // kind 7.
          if ((isPlayerInRange(idx)) || (com.dralatec.pub.GameCanvas.randomInRange(0, 100) > (this.enemies[idx].kind == 7 ? 90 : 95)))
          {
            if (this.enemyState[idx] == 0) {
              this.enemies[idx].onStateChange(4, this.enemies[idx].facing);
            }
            else {
              this.enemies[idx].x += (this.enemies[idx].facing == 1 ? -step : step);
            }
            this.enemyState[idx] += 1;
            if (this.enemyState[idx] > 10) {
              this.enemyState[idx] = 0;
            }
          }
          else this.enemies[idx].x += (this.enemies[idx].facing == 1 ? -step : step);
        }
        else
        {
          // When blocked, the enemy turns round.
          this.enemies[idx].onStateChange(1, this.enemies[idx].facing == 1 ? 0 : 1);
        }
        break;
      case 4:
        if ((this.enemies[idx].kind == 7) && (this.enemies[idx].frame == 1))
        {
          spawnEffect(0, this.enemies[idx].x + (this.enemies[idx].facing == 1 ? -20 : 20), this.enemies[idx].y - this.enemies[idx].hitHeight / 2, this.enemies[idx].facing);
        }

        break;
      }
      break;
    }
    case 4:
      switch (this.enemies[idx].state) {
      case 1:
        boolean wandering = true;
        if (!isActive()) {
          if (this.stage.canWalkEnemy(this.enemies[idx].facing, idx, 3, true)) {
            this.enemies[idx].x += (this.enemies[idx].facing == 1 ? -3 : 3);
          }
          else
            this.enemies[idx].onStateChange(1, this.enemies[idx].facing == 1 ? 0 : 1);
        }
        else
        {
          // Kind 4 chases within 60 px and attacks once every 4 frames while in range.
          if (Math.abs(this.enemies[idx].x - player.x) < 60) {
            wandering = false;
            if (isPlayerInRange(idx))
            {
              if (this.enemyState[idx] == 0) {
                this.enemies[idx].onStateChange(4, this.enemies[idx].facing);
              }
              this.enemyState[idx] += 1;
              if (this.enemyState[idx] > 3) {
                this.enemyState[idx] = 0;
              }
            }
            else {
              if (Math.abs(this.enemies[idx].y - player.y) < 20) {
                if ((this.enemies[idx].facing == 1) && (player.x > this.enemies[idx].x))
                  this.enemies[idx].onStateChange(1, 0);
                if ((this.enemies[idx].facing == 0) && (player.x < this.enemies[idx].x)) {
                  this.enemies[idx].onStateChange(1, 1);
                }
              }

              if (this.stage.canWalkEnemy(this.enemies[idx].facing, idx, 3, true)) {
                this.enemies[idx].x += (this.enemies[idx].facing == 1 ? -3 : 3);
              } else if ((Math.abs(this.enemies[idx].y - player.y) > 20) && (this.stage.isClearAboveAhead(this.enemies[idx].x, this.enemies[idx].y, this.enemies[idx].facing)))
              {
                this.enemies[idx].x += (this.enemies[idx].facing == 1 ? -20 : 20);
                this.enemies[idx].onStateChange(3, this.enemies[idx].facing);
              } else {
                this.enemies[idx].onStateChange(1, this.enemies[idx].facing == 1 ? 0 : 1);
              }

            }

          }
          else
          {
            if ((this.enemies[idx].x - player.x > 60) && (this.enemies[idx].facing == 0) && (this.enemyHits[idx] >= 10)) {
              this.enemyHits[idx] = 0;
              this.enemies[idx].onStateChange(1, 1);
            }
            if ((this.enemies[idx].x - player.x < -60) && (this.enemies[idx].facing == 1) && (this.enemyHits[idx] >= 10)) {
              this.enemyHits[idx] = 0;
              this.enemies[idx].onStateChange(1, 0);
            }

            if (this.stage.canWalkEnemy(this.enemies[idx].facing, idx, 3, true)) {
              this.enemies[idx].x += (this.enemies[idx].facing == 1 ? -3 : 3);
            }
            else if ((Math.abs(this.enemies[idx].y - player.y) > 20) && (this.stage.isClearAboveAhead(this.enemies[idx].x, this.enemies[idx].y, this.enemies[idx].facing)))
            {
              this.enemies[idx].x += (this.enemies[idx].facing == 1 ? -20 : 20);
              this.enemies[idx].onStateChange(3, this.enemies[idx].facing);
            }
            else if (this.enemyHits[idx] >= 10) {
              this.enemyHits[idx] = 0;
              this.enemies[idx].onStateChange(1, this.enemies[idx].facing == 1 ? 0 : 1);
            }
          }

          if (wandering) this.enemyHits[idx] += 1;
        }

        break;
      case 3:
        if (this.stage.tryStepDown(this.enemies[idx].facing, idx)) {
          this.enemies[idx].onStateChange(1, this.enemies[idx].facing);
        }
        else {
          this.enemies[idx].x += (this.enemies[idx].facing == 1 ? -3 : 3);
          this.enemies[idx].y += 15;
        }
        break;
      }
      break;
    case 8: {
      switch (this.enemies[idx].state) {
      case 1:
        if (this.stage.canWalkEnemy(this.enemies[idx].facing, idx, 6, true)) {
          if ((isPlayerInRange(idx)) || (com.dralatec.pub.GameCanvas.randomInRange(0, 100) > 90))
          {
            if (this.enemyState[idx] == 0) {
              this.enemies[idx].onStateChange(4, this.enemies[idx].facing);
            }
            else {
              this.enemies[idx].x += (this.enemies[idx].facing == 1 ? -6 : 6);
            }
            this.enemyState[idx] += 1;
            if (this.enemyState[idx] > 10) {
              this.enemyState[idx] = 0;
            }
          }
          else this.enemies[idx].x += (this.enemies[idx].facing == 1 ? -6 : 6);
        }
        else
        {
          // Kind 8, when blocked ahead, jumps 16 px up with vertical speed -10, kept in
          // enemyScore.
          this.enemies[idx].y -= 16;
          this.enemyScore[idx] = -10;
          this.enemies[idx].onStateChange(3, this.enemies[idx].facing);
        }
        break;
      case 4:
        if (this.enemies[idx].frame == 1) {
          spawnEffect(0, this.enemies[idx].x + (this.enemies[idx].facing == 1 ? -13 : 13), this.enemies[idx].y - this.enemies[idx].hitHeight / 2, this.enemies[idx].facing);
        }
        break;
      case 7:
      case 8:
        if (this.stage.canClimbUp(idx)) {
          this.enemies[idx].y -= 5;
        }
        else {
          this.enemies[idx].y -= 16;
          this.enemyScore[idx] = -10;
          this.enemies[idx].onStateChange(3, this.enemies[idx].facing);
        }
        break;
      case 3:
        if (!this.stage.tryLandEnemy(this.enemies[idx].facing, idx)) {
          // While falling, speed grows by 2 per frame up to 10, with 4 px of forward movement per
          // frame, until it lands.
          this.enemies[idx].y += this.enemyScore[idx];
          this.enemies[idx].x += 4 * (this.enemies[idx].facing == 1 ? -1 : 1);
          this.enemyScore[idx] += 2;
          if (this.enemyScore[idx] > 10) this.enemyScore[idx] = 10; 
        }
        break;
      case 5:
      case 6:
      }
      break;
    }
    case 10:
      // Kind 10 always turns toward the player.
      if ((player.x > this.enemies[idx].x) && (this.enemies[idx].facing == 1)) {
        this.enemies[idx].onStateChange(2, 0);
      }
      else if ((player.x < this.enemies[idx].x) && (this.enemies[idx].facing == 0)) {
        this.enemies[idx].onStateChange(2, 1);
      }
      switch (this.enemies[idx].state) {
      case 1:
        // Within 120 px it stands and fires; further away it walks toward the player.
        if (Math.abs(player.x - this.enemies[idx].x) < 120)
        {
          this.enemies[idx].onStateChange(2, player.x > this.enemies[idx].x ? 0 : 1);
        } else if (this.stage.canWalkEnemy(this.enemies[idx].facing, idx, 5, false))
        {
          this.enemies[idx].x += (this.enemies[idx].facing == 1 ? -1 : 1) * 3;
        }
        else
          this.enemies[idx].onStateChange(2, this.enemies[idx].facing);
        break;
      case 2:
        if ((Math.abs(player.x - this.enemies[idx].x) > 120) && (this.stage.canWalkEnemy(this.enemies[idx].facing, idx, 5, false)))
        {
          this.enemies[idx].onStateChange(1, player.x > this.enemies[idx].x ? 0 : 1);
        }
        else {
          this.enemyState[idx] += 1;
          if (this.enemyState[idx] > 20) {
            this.enemyState[idx] = 0;
          }
          if (this.enemyState[idx] == 1) {
            this.enemies[idx].onStateChange(4, player.x > this.enemies[idx].x ? 0 : 1);
          }
          else {
            this.enemies[idx].onStateChange(2, player.x > this.enemies[idx].x ? 0 : 1);
          }
        }break;
      case 4:
        if ((Math.abs(player.x - this.enemies[idx].x) > 120) && (this.stage.canWalkEnemy(this.enemies[idx].facing, idx, 5, false)))
        {
          this.enemies[idx].onStateChange(1, player.x > this.enemies[idx].x ? 0 : 1);
        }
        else {
          // Fires a type 3 lob on frames 4 and 12 of the attack, and returns to standing at frame
          // 14.
          if ((this.enemies[idx].frame / 2 == 2) || (this.enemies[idx].frame / 2 == 6)) {
            if (this.enemies[idx].frame % 2 == 0) {
              spawnEffect(3, this.enemies[idx].x + (this.enemies[idx].facing == 0 ? 15 : -15), this.enemies[idx].y - 30, this.enemies[idx].facing);
            }

          }

          if (this.enemies[idx].frame / 2 == 7) this.enemies[idx].onStateChange(2, this.enemies[idx].facing);
        }
      }break;
    case 12:
      switch (this.enemies[idx].state) {
      case 1:
        // Kind 12 hurts within 30 px across and 10 px in height of player.y - hitHeight + 30, once
        // per 6 frames.
        if ((Math.abs(player.x - this.enemies[idx].x) <= 30) && (Math.abs(player.y - player.hitHeight + 30 - this.enemies[idx].y) <= 10) && (isActive()) && (this.attackTimer >= 20))
        {
          if (this.enemyState[idx] == 0) {
            if (player.state == 1)
              player.onStateChange(14, player.facing);
            else
              player.onStateChange(14, this.enemies[idx].facing == 1 ? 0 : 1);
          }
          this.enemyState[idx] += 1;
          if (this.enemyState[idx] > 5) {
            this.enemyState[idx] = 0;
          }
        }
        this.stage.updateEnemyChase(idx);
      }

      break;
    case 13:
      switch (this.enemies[idx].state) {
      case 1:
         // Kind 13 keeps 90 to 100 px from the player, or stops when it is pinned within 40 px of
         // the left limit.
         if (((Math.abs(this.enemies[idx].x - player.x) >= 90) && (Math.abs(this.enemies[idx].x - player.x) <= 100)) || ((Math.abs(this.enemies[idx].x - player.x) < 90) && (this.enemies[idx].x <= this.stage.scrollMinX + 40)))
         {
           this.enemies[idx].onStateChange(2, 0);
         }
         else {
           // The kind 13 enemy heads for the point 90 px left of the player.
           int moveDir = this.enemies[idx].x > player.x - 90 ? -1 : 1;
           if (this.stage.canStepEnemy(moveDir == -1 ? 1 : 0, idx, 2)) {
             this.enemies[idx].x += (moveDir * 2);
           } else
             this.enemies[idx].onStateChange(2, 0);
         }
         break;
      case 2:
         if (((Math.abs(this.enemies[idx].x - player.x) >= 90) && (Math.abs(this.enemies[idx].x - player.x) <= 100)) || ((Math.abs(this.enemies[idx].x - player.x) < 90) && (this.enemies[idx].x <= this.stage.scrollMinX + 40)))
         {
           if (this.enemyState[idx] == 0) {
             this.enemies[idx].onStateChange(4, this.enemies[idx].facing);
           }
           // Attacks once per 31 frames.
           this.enemyState[idx] += 1;

           if (this.enemyState[idx] > 30) {
             this.enemyState[idx] = 0;
           }
         } else {
           this.enemies[idx].onStateChange(1, 0);
         }
         break;
      case 4:
         // Frame 13 of the attack throws a type 2 shot, which moves 7 px right and 3 px down per
         // frame.
         if (this.enemies[idx].frame == 13) {
           spawnEffect(2, this.enemies[idx].x + 40, this.enemies[idx].y - 28, 0);
         }
         break;
      case 5:
         // A defeated kind 13 adds one second to the used time each frame. Once the limit is
         // passed, story 17 loads; until then, a short red flash plays.
         this.clockBank += 1000L;
         if (this.clockBank / 1000L > this.timeLimit) {
           this.flashing = false;
           this.fadeLevel = 0;
           loadLevel(17);
         } else {
           this.flashing = true;
           this.fadeLevel = 0;
           this.flashDuration = 3;
         }
      case 3:
      default:
        break;
      }break;
    case 14:
      switch (this.enemies[idx].state) {
      case 1:
        if (this.stage.canStepEnemy(this.enemies[idx].facing, idx, 3)) {
          if (isPlayerInRange(idx)) {
            if (this.enemyState[idx] == 0) {
              this.enemies[idx].onStateChange(4, this.enemies[idx].facing);
            }
            else {
              this.enemies[idx].onStateChange(2, this.enemies[idx].facing);
            }
            this.enemyState[idx] += 1;
            if (this.enemyState[idx] > 10) {
              this.enemyState[idx] = 0;
            }
          } else {
            this.enemies[idx].x += (this.enemies[idx].facing == 1 ? -3 : 3);
          }
        } else this.enemies[idx].onStateChange(1, this.enemies[idx].facing == 1 ? 0 : 1);

        break;
      case 2:
        if (isPlayerInRange(idx)) {
          if (this.enemyState[idx] == 0) {
            this.enemies[idx].onStateChange(4, this.enemies[idx].facing);
          }
          this.enemyState[idx] += 1;

          if (this.enemyState[idx] > 10) {
            this.enemyState[idx] = 0;
          }
        } else {
          this.enemies[idx].onStateChange(1, this.enemies[idx].facing);
        }
        break;
      case 5:
        this.clockBank += 1000L;
        if (this.clockBank / 1000L > this.timeLimit) {
          this.flashing = false;
          this.fadeLevel = 0;
          // Kind 14 leads to map 8, which is level 3, round 0.
          loadLevel(9);
        } else {
          this.flashing = true;
          this.fadeLevel = 0;
          this.flashDuration = 3;
        }
        break;
      case 3:
      case 4:
      }

      break;
    case 0:
    case 1:
    }
  }


	/**
	 * Uses the first free slot; with all ten in use, the shot is dropped. Type 3 is lobbed upward
	 * at 5 to 15 px per frame.
	 */
	private void spawnEffect(int type, int x, int y, int facing) {
		for (int slot = 0; slot < effectTypes.length; slot++) {
			if (effectStates[slot] == 0) {
				effectTypes[slot] = type;
				animStates[slot] = 0;
				effectFacing[slot] = facing;
				effectStates[slot] = 1;
				effectX[slot] = x;
				effectY[slot] = y;
				if (type == 3) {
					effectVelocityY[slot] = -com.dralatec.pub.GameCanvas.randomInRange(5, 15);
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
			if (effectStates[slot] != 0) {
				// effects leaving the visible area (plus a margin) are freed
				if (effectX[slot] <= (MapController.scrollX - 10) || effectX[slot] >= (MapController.scrollX + 128) + 10
						|| effectY[slot] <= (MapController.scrollY - 10) || effectY[slot] >= (MapController.scrollY + 160) + 10) {
					effectStates[slot] = 0;
				} else if (effectStates[slot] == 1) {
					switch (effectTypes[slot]) {
					case 0:
					case 1:
						// Movement per type: 0 and 1 move 7 px per frame; 2 moves 7 px right and 3
						// px down; 3 moves 4 px across under gravity 2; 4 moves 4 px across.
						effectX[slot] += effectFacing[slot] != 1 ? 7 : -7;
						break;
					case 2:
						effectX[slot] += 7;
						effectY[slot] += 3;
						break;
					case 3:
						effectX[slot] += effectFacing[slot] != 1 ? 4 : -4;
						effectY[slot] += effectVelocityY[slot];
						effectVelocityY[slot] += 2;
						break;
					case 4:
						effectX[slot] += effectFacing[slot] != 1 ? 4 : -4;
						break;
					default:
						break;
					}
				}
			}
		}
	}

	private void drawEffects(int offsetX, int offsetY) {
		if (animStates == null) {
			return;
		}
		for (int slot = 0; slot < effectTypes.length; slot++) {
			if (effectStates[slot] != 0) {
				// The burst lasts 8 frames, then the slot is freed.
				if (effectStates[slot] == 2) {
					NpcBase.roleSet.findSlot(189 + (animStates[slot] / 2));
					NpcBase.roleSet.drawFrame((offsetX + stage.getScreenX(effectX[slot])) - NpcBase.roleSet.getOffsetX(),
							(offsetY + MapController.worldToScreenY(effectY[slot])) - NpcBase.roleSet.getOffsetY(), 0);
					animStates[slot]++;
					if ((animStates[slot] / 2) > 3) {
						animStates[slot] = 0;
						effectStates[slot] = 0;
					}
				} else if (effectStates[slot] == 1) {
					switch (effectTypes[slot]) {
					case 0:
						NpcBase.roleSet.findSlot(38 + (animStates[slot] % 4));
						animStates[slot]++;
						if (animStates[slot] > 3) {
							animStates[slot] = 0;
						}
						break;
					case 1:
						NpcBase.roleSet.findSlot(92);
						break;
					case 2:
						NpcBase.roleSet.findSlot(179 + (animStates[slot] % 4));
						animStates[slot]++;
						if (animStates[slot] > 3) {
							animStates[slot] = 0;
						}
						break;
					case 3:
						NpcBase.roleSet.findSlot(53 + (animStates[slot] % 4));
						animStates[slot]++;
						if (animStates[slot] > 3) {
							animStates[slot] = 0;
						}
						break;
					case 4:
						NpcBase.roleSet.findSlot(4 + (animStates[slot] % 4));
						animStates[slot]++;
						if (animStates[slot] > 3) {
							animStates[slot] = 0;
						}
						break;
					default:
						break;
					}
					// Facing 1 is drawn mirrored about the anchor.
					if (effectFacing[slot] == 0) {
						NpcBase.roleSet.drawFrame((offsetX + stage.getScreenX(effectX[slot])) - NpcBase.roleSet.getOffsetX(),
								(offsetY + MapController.worldToScreenY(effectY[slot])) - NpcBase.roleSet.getOffsetY(), 0);
					} else {
						NpcBase.roleSet.drawFrame((offsetX + stage.getScreenX(effectX[slot]))
								- (NpcBase.roleSet.getWidth() - NpcBase.roleSet.getOffsetX()),
								(offsetY + MapController.worldToScreenY(effectY[slot])) - NpcBase.roleSet.getOffsetY(), 2);
					}
				}
			}
		}
	}

	/**
	 * Draws every enemy, then, when update is set, moves each one. Projectiles only move and draw
	 * when update is set.
	 */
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
			drawEffects(x, y);
		}

	}

	/**
	 * While ended is set, enemies are drawn frozen.
	 */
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
			// Signed bytes are fine here: the sum is masked to 8 bits, and a byte read as b or b +
			// 256 gives the same low 8 bits.
			j = (j + keyBuffer[index2] + key[(index2 % key.length)]) & 0xff;
			byte temp = keyBuffer[index2];
			keyBuffer[index2] = keyBuffer[j];
			keyBuffer[j] = temp;
		}
		keyHead = 0;
		keyTail = 0;
	}

	/**
	 * Folds the bytes from last to first as h = h * 147 ^ b, starting at 147, with overflow
	 * wrapping. Bytes are signed, so values of 128 and above enter sign-extended.
	 */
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

	/**
	 * Returns 0 until licenseLevel reaches 1, so every game clock stands still before then.
	 */
	public static long currentTimeMillis() {
		if (licenseLevel >= 1) {
			return System.currentTimeMillis();
		} else {
			return 0;
		}
	}

	/**
	 * Returns null before licenseLevel reaches 1. Without a class, the path is made absolute and
	 * loaded through the String class.
	 */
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

	/**
	 * Each char becomes (c - 1) XOR its index. Subtraction binds tighter than XOR.
	 */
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
			// Each output byte is the input XOR S[(S[x] + S[y]) & 0xff]. The state carries over to
			// the next call through keyHead and keyTail.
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

		// hashE ends at the standard SHA-1 starting value.
		hashE = 0xc3d2e1f0;
		blockBuffer = new byte[64];
		pendingInts = new int[80];
	}

	/**
	 * Writes value big-endian into four bytes.
	 */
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

		// Message schedule: each word is the XOR of four earlier words, rotated left by 1.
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
			// Subtracting 0x70e44324 is the same as adding 0x8f1bbcdc modulo 2^32, and subtracting
			// 0x359d3e2a is the same as adding 0xca62c1d6.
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

		// Counts bits, 512 per 64-byte block.
		byteCount += 512;
	}

	/**
	 * Pads with 0x80, then zeros to byte 56, then the bit length as a big-endian 64-bit value,
	 * using an extra block when needed. It frees the buffers, so sha1Init must run before the next
	 * hash.
	 */
	private final void sha1Finish(byte[] out, int offset) {
		byte[] buffer = blockBuffer;
		if (buffer != null) {
			int pos = bufferLength;

			long bitCount = byteCount + (pos << 3);

			buffer[pos++] = (byte) -128;

			// If the 0x80 byte fell in bytes 56 to 63, the length no longer fits in this block.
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

	/**
	 * Fills a partial block first, then compresses whole blocks straight from the input, and keeps
	 * the remainder for later.
	 */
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

	/**
	 * Returns null before licenseLevel reaches 1.
	 */
	public static Displayable currentDisplayable() {
		return Display.getDisplay(midlet).getCurrent() == null ? null :
				licenseLevel < 1 ? null : Display.getDisplay(midlet).getCurrent();
	}

	private void incrementLicense() {
		licenseLevel++;
	}

	/**
	 * Reads a big-endian int.
	 */
	private static int readInt(byte[] src, int offset) {
		return ((src[offset] & 0xff) << 24) | ((src[offset + 1] & 0xff) << 16)
				| ((src[offset + 2] & 0xff) << 8) | (src[offset + 3] & 0xff);
	}

	// Decrypts an RC4 payload keyed by SHA-1 and verifies its trailing SHA-1 digest
	private byte[] decryptPayload(byte[] key, byte[] payload) {
		int length = payload.length;
		// Payload layout: byte 0 equals keyMask, bytes 1 to 7 are a salt, and the rest is RC4
		// data. The plaintext holds a 4-byte size, a 4-byte marker (-1), the body, then a 20-byte
		// SHA-1 over the first 8 payload bytes and everything in the plaintext before the digest.
		// 36 bytes (8 + 8 + 20) is the minimum, which gives an empty body.
		if (length < 36 || payload[0] != keyMask) {
			throw new IllegalArgumentException();
		}
		sha1Init();
		sha1Update(payload, 1, 7);
		sha1Update(key, 0, key.length);
		// The RC4 key is the 20-byte SHA-1 of the salt followed by the key.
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
		// The declared size must be at least the body length (length - 36), or the copy throws;
		// any extra space stays zero. For the 4194-byte blob, the body is 4158 bytes.
		byte[] result = new byte[size];
		if (marker == -1) {
			System.arraycopy(plain, 8, result, 0, length - 36);
			return result;
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Any failure, including a failed check, returns null.
	 */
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

	/**
	 * The first 80 plaintext bytes are twenty big-endian ints, stored as decimal strings; the rest
	 * is the splash image. Any failure closes the MIDlet.
	 */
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
			// The blob is no longer needed once the image has been created.
			data = null;
			if (overlayImage == null) {
				midlet.notifyDestroyed();
			}
		} catch (Exception e) {
			data = null;
			midlet.notifyDestroyed();
		}
	}

	/**
	 * Draws text with a one-pixel black outline: four offset copies, then white on top.
	 */
	private static final void DrawEffect(Graphics g, String s, int x, int y) {
		g.setColor(0);
		g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xffffff);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Calls shutdownGame, then restoreGame, on the MIDlet.
	 */
	public void runStartup() throws Exception {
		((STA) midlet).shutdownGame();
		((STA) midlet).restoreGame();
	}

	private void tick() {
	}

	/**
	 * Splash canvas with 64 ms frames for 2048 ms, which is 32 frames.
	 */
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

			// Ends after 32 frames (2048 / 64). The elapsed count advances by 64 per frame, even
			// when a frame runs late.
			if (!(elapsedMillis < lastTickMillis)) {
				break;
			}

			// While the canvas is hidden, the loop spins without counting.
			if (!isShown()) {
				continue;
			}

			startMillis = System.currentTimeMillis();

			tick();

			repaint();
			// serviceRepaints waits for paint, so each loop pass paints exactly once.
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
		// Clocks, resources and the display accessor are unlocked only after the splash has run
		// out.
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
		// During the splash, each paint transforms one stored value, twenty in all, well within
		// the 32 frames. Afterwards paint draws nothing.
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

	/**
	 * True when the hash of stored value 8, minus the elapsed splash time, differs from checksum8.
	 */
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
