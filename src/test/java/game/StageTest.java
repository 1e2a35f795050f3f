package game;

import static game.Emulator.DOWN;
import static game.Emulator.FIRE;
import static game.Emulator.LEFT_SOFT;
import static game.Emulator.RIGHT;
import static game.Emulator.RIGHT_SOFT;
import static game.Emulator.frames;
import static game.Emulator.hold;
import static game.Emulator.i;
import static game.Emulator.press;
import static game.Emulator.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The story, a stage's intro, play, clock, transitions, options, tutorial. */
public class StageTest {

    private Emulator e;

    private Object map() throws Exception {
        return e.get("game.MapController", "currentMap");
    }

    private void newGame() throws Exception {
        e = Emulator.start();
        e.toMenu();
        e.newGame();
    }

    /** Stage index (0..5) at its first map, as the level list starts it, up to play. */
    private void stage(int index) throws Exception {
        e = Emulator.start();
        e.toMenu();
        Emulator.call(e.main(), "startStage", index);
        // Screen 6 with stage screen 2 is play; the intro is stage screen 1.
        until("play", () -> e.screen() == 6 && e.stageScreen() == 2);
    }

    @Test
    public void newGameTellsTheStoryThenStartsStageOne() throws Exception {
        e = Emulator.start();
        e.toMenu();
        press(FIRE);
        until("the game sub-menu", () -> e.screen() == 7);
        press(RIGHT_SOFT);
        until("back to the menu", () -> e.screen() == 2);
        // FIRE is pressed again only once the slide has reached 0.
        until("the menu slides in", () -> i(e.main(), "menuSlide") == 0);
        press(FIRE);
        until("the game sub-menu", () -> e.screen() == 7);
        press(FIRE);
        until("the opening story", () -> e.stageScreen() == 4);
        until("the letter, told letter by letter", 40, () -> i(e.stage(), "dialogFrameTimer") >= 14);
        assertEquals("...父亲他", e.get("game.GameCanvas", "introTxt"));
        assertTrue(e.i("game.GameCanvas", "revealedChars") > 0);
        press(RIGHT_SOFT);
        until("stage 1-1", () -> e.stageScreen() == 1);
        assertEquals(0, e.i("game.GameCanvas", "currentLevel"));
        assertEquals(0, e.i("game.GameCanvas", "currentRound"));
    }

    @Test
    public void introIgnoresKeysLoadsTheMapAndPlacesThePlayerAtItsStart() throws Exception {
        e = Emulator.start();
        e.toMenu();
        Emulator.call(e.main(), "startStage", 1);
        until("the intro", () -> e.stageScreen() == 1);
        press(LEFT_SOFT);
        assertEquals("no option menu during the intro", 1, e.stageScreen());
        until("play", () -> e.stageScreen() == 2);
        // Map 1's width, the start position and state 2, which is standing as the jump test below
        // shows.
        assertEquals("map 1", 528, i(map(), "pixelWidth"));
        assertEquals(40, e.player("x"));
        assertEquals(134, e.player("y"));
        assertEquals(2, e.player("state"));
        assertEquals("stage 2's time", 310, i(e.stage(), "timeLimit"));
    }

    /** Pixels of a colour on a row of the last frame. */
    private static int pixels(int y, int rgb) {
        // Scans all 128 columns of the row, comparing RGB only; the alpha byte is masked off.
        int n = 0;
        for (int x = 0; x < 128; x++) {
            n += (Emulator.screenImage().getRGB(x, y) & 0xffffff) == rgb ? 1 : 0;
        }
        return n;
    }

    @Test
    public void playerWalksJumpsSlashesAndTheCameraFollows() throws Exception {
        stage(1);
        Emulator.set(e.stage(), "health", 5);
        Emulator.set(e.stage(), "power", 50);
        // Two frames so the HUD is drawn with the health and power just set; the widths below hold
        // for these values.
        frames(2);
        assertEquals("the HUD's HP bar", 21, pixels(6, 0xC04040));
        assertEquals("the HUD's power bar", 16, pixels(15, 0x4080C0));
        hold('6', 12);
        assertTrue(e.player("x") > 120);
        assertTrue("the camera follows", e.i("game.MapController", "scrollX") > 0);
        press('5');
        assertEquals("a slash", 7, e.player("state"));
        frames(10);
        int y = e.player("y");
        press('2');
        frames(2);
        assertTrue("in the air", e.player("y") < y);
        until("landed", () -> e.player("state") == 2);
        assertEquals(y, e.player("y"));
        int x = e.player("x");
        int scrollX = e.i("game.MapController", "scrollX");
        // The arrow keys move only the camera, while '6' and '4' walk, so x must not change.
        hold(RIGHT, 4);
        assertTrue("the arrows look ahead", e.i("game.MapController", "scrollX") > scrollX);
        assertEquals(x, e.player("x"));
        hold('4', 40);
        // Forty frames of walking left stop at the map's edge, not below x 19.
        assertTrue("walking into the map's edge is refused", e.player("x") >= 19);
    }

    @Test
    public void theClockRunsOutToRetryOrTheMenu() throws Exception {
        stage(1);
        long start = ((Number) e.get("game.GameCanvas", "clockBank")).longValue();
        frames(20);
        assertTrue("the clock runs", ((Number) e.get("game.GameCanvas", "clockBank")).longValue() > start);
        // 309000 puts the clock just under stage 2's limit of 310 counted in thousandths, so time
        // runs out within a short wait.
        e.set("game.GameCanvas", "clockBank", 309000L);
        until("time out", () -> e.stageScreen() == 9);
        press('5');
        assertEquals("only the soft keys act", 9, e.stageScreen());
        // Held rather than pressed, and released only once the intro shows, so the release lands
        // in the intro, which ignores keys.
        Emulator.keyDown(LEFT_SOFT);
        until("the stage's intro again", () -> e.stageScreen() == 1);
        Emulator.keyUp(LEFT_SOFT);
        assertEquals("its band slides in again", 0, i(e.stage(), "introPhase"));
        until("the stage again", () -> e.stageScreen() == 2);
        assertEquals(1, e.i("game.GameCanvas", "currentLevel"));
        // A retry restarts the clock, so it is far below the value set before.
        assertTrue(((Number) e.get("game.GameCanvas", "clockBank")).longValue() < 10000);
        e.set("game.GameCanvas", "clockBank", 309000L);
        until("time out", () -> e.stageScreen() == 9);
        press(RIGHT_SOFT);
        until("the menu", () -> e.screen() == 2);
    }

    @Test
    public void theExitOfAMapLeadsToTheNextAndStageFourTellsTheAgentStory() throws Exception {
        stage(1);
        // At most 60 walk-and-slash rounds, so a stuck player fails the assertion below instead of
        // looping forever.
        for (int k = 0; k < 60 && e.i("game.GameCanvas", "currentRound") == 0; k++) {
            hold('6', 3);
            press('5');
        }
        assertEquals("the exit reached", 1, e.i("game.GameCanvas", "currentRound"));
        until("the next map", () -> e.stageScreen() == 2);
        assertEquals("map 2", 1968, i(map(), "pixelWidth"));
        assertEquals(1484, e.player("x"));

        // Loading level 9 leads to the agent story and then stage 4, whose currentLevel is 3 as
        // levels count from 0.
        Emulator.call(e.stage(), "loadLevel", 9);
        until("the agent story", () -> e.stageScreen() == 5);
        until("its lines", () -> i(e.stage(), "dialogFrameTimer") >= 3);
        assertEquals("敌人究竟是", e.get("game.GameCanvas", "introTxt"));
        press(RIGHT_SOFT);
        until("stage 4", () -> e.stageScreen() == 2);
        assertEquals(3, e.i("game.GameCanvas", "currentLevel"));
        assertEquals("map 8", 8512, i(map(), "pixelWidth"));
    }

    @Test
    public void optionMenuPausesAndLeadsBackToPlayHelpOrTheMenu() throws Exception {
        stage(1);
        press(LEFT_SOFT);
        assertEquals(3, e.stageScreen());
        long clock = ((Number) e.get("game.GameCanvas", "clockBank")).longValue();
        frames(10);
        assertEquals("the clock stops", clock, ((Number) e.get("game.GameCanvas", "clockBank")).longValue());
        press(RIGHT_SOFT);
        assertEquals("continue", 2, e.stageScreen());

        press(LEFT_SOFT);
        // The sound item toggles: the first confirm turns music off, and FIRE on the same item
        // turns it back on.
        choose(1);
        assertEquals("sound off", 0, e.i("com.dralatec.pub.GameCanvas", "musicVolume"));
        press(FIRE);
        assertTrue("sound on", e.i("com.dralatec.pub.GameCanvas", "musicVolume") > 0);
        choose(2);
        until("help", () -> e.screen() == 11 && i(e.main(), "pageId") == 5 && i(e.main(), "bannerY") == 5);
        press(RIGHT_SOFT);
        until("back in the game", () -> e.screen() == 6 && e.stageScreen() == 2);

        press(LEFT_SOFT);
        choose(3);
        assertTrue(Boolean.TRUE.equals(Emulator.get(e.main(), "dialogVisible")));
        assertEquals("确定退出？", Emulator.get(e.main(), "dialogQuestion"));
        // The right soft key answers no and leaves the option menu open; FIRE on the exit item
        // asks again and the left soft key answers yes.
        press(RIGHT_SOFT);
        assertFalse("no: the question closes", Boolean.TRUE.equals(Emulator.get(e.main(), "dialogVisible")));
        assertEquals(3, e.stageScreen());
        press(FIRE);
        press(LEFT_SOFT);
        until("the menu", () -> e.screen() == 2);
        assertEquals("the stage is reset", null, e.player());
    }

    /** In the option menu: moves to an item and confirms it. */
    private void choose(int item) throws Exception {
        // Moves only downwards, waiting for the cursor animation to end before the next press.
        while (i(e.main(), "optionIndex") != item) {
            press(DOWN);
            until("the cursor", () -> i(e.main(), "cursorAnim") == 0);
        }
        press(FIRE);
    }

    @Test
    public void tutorialHintsPausePlayUntilAKeyAndNoSkipsThem() throws Exception {
        newGame();
        until("the question", () -> Boolean.TRUE.equals(Emulator.get(e.main(), "dialogVisible")));
        assertEquals("是否开启教程？", Emulator.get(e.main(), "dialogQuestion"));
        // Yes to the tutorial; each '5' then moves to the next hint.
        press(LEFT_SOFT);
        until("the first hint", () -> "按4、6键行走".equals(e.message()));
        long clock = ((Number) e.get("game.GameCanvas", "clockBank")).longValue();
        frames(10);
        assertEquals("play waits", clock, ((Number) e.get("game.GameCanvas", "clockBank")).longValue());
        press('5');
        until("the next hint", () -> "按1、2、3键跳跃".equals(e.message()));
        press('5');
        until("the next hint", () -> "按方向键浏览地图".equals(e.message()));
        press('5');
        frames(3);
        assertFalse("play goes on", Boolean.TRUE.equals(Emulator.get(e.stage(), "ended")));
        int x = e.player("x");
        hold('6', 5);
        assertTrue(e.player("x") > x);

        newGame();
        until("the question", () -> Boolean.TRUE.equals(Emulator.get(e.main(), "dialogVisible")));
        // '0' answers no, so the tutorial goes straight to its last step, 11.
        press('0');
        frames(10);
        assertEquals("no hints", null, e.message());
        assertEquals(11, i(e.stage(), "tutorialStep"));
    }
}
