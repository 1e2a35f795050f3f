package game;

import static game.Emulator.DOWN;
import static game.Emulator.FIRE;
import static game.Emulator.LEFT;
import static game.Emulator.LEFT_SOFT;
import static game.Emulator.RIGHT;
import static game.Emulator.RIGHT_SOFT;
import static game.Emulator.UP;
import static game.Emulator.frames;
import static game.Emulator.hold;
import static game.Emulator.i;
import static game.Emulator.keyDown;
import static game.Emulator.press;
import static game.Emulator.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The splash, sound question, loading, title, main menu and its items. */
public class FrontEndTest {

    private Emulator e;

    @Test
    public void logosThenTheSoundQuestionOnlyItsKeysAnswer() throws Exception {
        e = Emulator.start();
        until("the sound question", () -> i(e.main(), "splashStep") == 0);
        // '1' is not an answer; only the soft keys close the sound question.
        press('1');
        assertEquals("another key leaves the question up", 0, i(e.main(), "splashStep"));
        press(LEFT_SOFT);
        // Yes restores the saved level in quarter steps as a percentage, e.g. level 3 gives 75.
        assertEquals("yes: the saved volume", 100 * e.i("game.MainScreen", "savedVolumeLevel") / 4,
                e.i("com.dralatec.pub.GameCanvas", "musicVolume"));
        // A splashStep past 28 means the logos have all been shown.
        until("the logos in turn", () -> i(e.main(), "splashStep") > 28);
        until("loading", () -> e.screen() == 5);

        e = Emulator.start();
        until("the sound question", () -> i(e.main(), "splashStep") == 0);
        press(RIGHT_SOFT);
        assertEquals("no: sound off", 0, e.i("com.dralatec.pub.GameCanvas", "musicVolume"));
    }

    @Test
    public void loadingIgnoresKeysAndLeadsToTheTitle() throws Exception {
        e = Emulator.start();
        until("the sound question", () -> i(e.main(), "splashStep") == 0);
        press(LEFT_SOFT);
        until("loading", () -> e.screen() == 5);
        // FIRE during loading must not carry over and open the menu once the title shows.
        press(FIRE);
        until("the title", () -> e.screen() == 0);
        assertNotNull(e.get("game.MainScreen", "smallSheet"));
        assertNotNull(e.get("game.MapController", "mapDataBin"));
        assertNotNull(e.get("game.MapController", "rolePicsLarge"));
        // The sine table is scaled by 1024, so the entry at 90 is 1024; the record is 14 bytes.
        assertEquals("the sine table", 1024, ((int[]) e.get("com.dralatec.pub.GameCanvas", "sineTable"))[90]);
        assertEquals("the record", 14, ((byte[]) e.get("com.dralatec.pub.GameCanvas", "saveData")).length);
        frames(15);
        assertEquals("a key during loading opened nothing", 0, e.screen());
    }

    @Test
    public void titleIgnoresTheFirstFramesThenAnyKeyOpensTheMenu() throws Exception {
        e = Emulator.start();
        until("the sound question", () -> i(e.main(), "splashStep") == 0);
        press(LEFT_SOFT);
        until("the title", () -> e.screen() == 0);
        // A key this early on the title is ignored; only after introState 3 does a key open the
        // menu.
        press('*');
        assertEquals(0, e.screen());
        until("the title text", () -> i(e.main(), "introState") == 3);
        press('*');
        until("the menu", () -> e.screen() == 2);
    }

    @Test
    public void menuCursorMovesAndWrapsAndTheRightSoftKeyDoesNothing() throws Exception {
        e = Emulator.start();
        e.toMenu();
        press(DOWN);
        // Each move is checked only after the cursor animation settles.
        until("the cursor", () -> i(e.main(), "cursorAnim") == 0);
        assertEquals(1, i(e.main(), "menuIndex"));
        press(UP);
        until("the cursor", () -> i(e.main(), "cursorAnim") == 0);
        press(UP);
        until("the cursor", () -> i(e.main(), "cursorAnim") == 0);
        // Up from item 0 wraps to 7, the last of the 8 items.
        assertEquals("wraps to the last of 8 items", 7, i(e.main(), "menuIndex"));
        press(RIGHT_SOFT);
        frames(3);
        assertEquals(2, e.screen());
        assertNull(e.message());
    }

    @Test
    public void continueNeedsASavedStage() throws Exception {
        e = Emulator.start();
        e.toMenu();
        e.menuItem(0);
        until("the game sub-menu", () -> e.screen() == 7);
        press(DOWN);
        until("the cursor", () -> i(e.main(), "cursorAnim") == 0);
        // With no saved stage, continue only shows a message; lastStage 2 then starts stage 2
        // (level 1) at round 0.
        press(FIRE);
        assertEquals("目前不能继续游戏！", e.message());
        until("the message ends", () -> e.message() == null);

        e.set("game.MainScreen", "lastStage", 2);
        press(FIRE);
        until("the stage intro", () -> e.screen() == 6 && e.stageScreen() == 1);
        assertEquals("stage 2", 1, e.i("game.GameCanvas", "currentLevel"));
        assertEquals("its first map", 0, e.i("game.GameCanvas", "currentRound"));
    }

    @Test
    public void levelSelectListsTheUnlockedStages() throws Exception {
        e = Emulator.start();
        e.toMenu();
        e.menuItem(1);
        until("the message", () -> e.message() != null);
        assertEquals("目前没有可选关卡！", e.message());
        until("the message ends", () -> e.message() == null);

        boolean[] unlocked = (boolean[]) e.get("game.MainScreen", "unlockedStages");
        // With two stages unlocked, the cursor goes 0, 1, 0, 1 on the DOWN presses, so FIRE starts
        // level 1.
        unlocked[0] = unlocked[1] = true;
        press(FIRE);
        // The wait includes bannerY 5 so the page is in place before keys are sent.
        until("the level list", () -> e.screen() == 11 && i(e.main(), "pageId") == 1 && i(e.main(), "bannerY") == 5);
        press(DOWN);
        assertEquals(1, i(e.main(), "levelCursor"));
        press(DOWN);
        assertEquals("wraps over the two unlocked stages", 0, i(e.main(), "levelCursor"));
        press(DOWN);
        press(FIRE);
        until("the chosen stage", () -> e.screen() == 6 && e.stageScreen() == 1);
        assertEquals(1, e.i("game.GameCanvas", "currentLevel"));
    }

    @Test
    public void challengeModeOpensOnlyAfterTheGameIsFinished() throws Exception {
        e = Emulator.start();
        e.toMenu();
        e.menuItem(2);
        until("the message", () -> e.message() != null);
        assertEquals("通关后方可进入！", e.message());
        assertEquals(2, e.screen());
    }

    @Test
    public void moreGamesRequestsTheChannelAddressThenTheMidletEnds() throws Exception {
        e = Emulator.start();
        e.toMenu();
        // Cleared first so that exactly one request is counted for this item.
        Emulator.requestedUrls.clear();
        e.menuItem(3);
        until("the MIDlet ends", () -> Emulator.currentMidlet() == null);
        assertEquals(1, Emulator.requestedUrls.size());
        assertTrue(Emulator.requestedUrls.get(0).startsWith("http://go.i139.cn/gcomm1/portal/spchannel.do"));
    }

    @Test
    public void volumeStepsBetweenNoneAndFullAndASoftKeySavesIt() throws Exception {
        e = Emulator.start();
        e.toMenu();
        e.menuItem(4);
        until("the volume page", () -> e.screen() == 11 && i(e.main(), "pageId") == 4 && i(e.main(), "bannerY") == 5);
        press(RIGHT);
        // Each step is 25 percent (level 3 gives 75), and the level stays within 0 to 4.
        assertEquals(3, e.i("game.MainScreen", "volumeLevel"));
        assertEquals(75, e.i("com.dralatec.pub.GameCanvas", "musicVolume"));
        press(RIGHT);
        press(RIGHT);
        assertEquals("no step past 4", 4, e.i("game.MainScreen", "volumeLevel"));
        for (int k = 0; k < 5; k++) {
            press(LEFT);
        }
        assertEquals("no step past 0", 0, e.i("game.MainScreen", "volumeLevel"));
        press(RIGHT);
        press(LEFT_SOFT);
        until("the menu", () -> e.screen() == 2);
        Class<?> device = e.type("com.dralatec.pub.GameCanvas");
        Emulator.invoke(null, device, "loadRecord");
        // Level 1 (one RIGHT from 0) is stored under key 209 once the left soft key is pressed.
        assertEquals("saved in the record", 1, Emulator.invoke(null, device, "readSaveValue", 209, 0));
    }

    @Test
    public void helpAndAboutScrollWithinTheirTextsAndPageLeftAndRight() throws Exception {
        e = Emulator.start();
        e.toMenu();
        e.menuItem(5);
        until("the help page", () -> e.screen() == 11 && i(e.main(), "pageId") == 5 && i(e.main(), "bannerY") == 5);
        Object help = Emulator.get(e.main(), "currentText");
        int lines = i(help, "lineCount");
        assertTrue(lines > 5);
        assertTrue(((String) Emulator.call(help, "getLine", 11)).startsWith("img:"));
        hold(DOWN, lines + 10);
        // Five lines show at once, so the scroll stops at lineCount - 5.
        assertEquals("no scrolling past the end", lines - 5, i(e.main(), "scrollLine"));
        hold(UP, lines + 10);
        assertEquals("no scrolling past the start", 0, i(e.main(), "scrollLine"));
        press(RIGHT);
        assertEquals("about", 6, i(e.main(), "pageId"));
        // Paging to about sets the line total to the about text's length.
        assertEquals(i(Emulator.get(e.main(), "infoText"), "lineCount"), i(e.main(), "lineTotal"));
        press(LEFT);
        assertEquals("help", 5, i(e.main(), "pageId"));
        press(RIGHT_SOFT);
        until("the menu", () -> e.screen() == 2);
    }

    @Test
    public void exitAsksFirstThenShowsThePromoAndEnds() throws Exception {
        e = Emulator.start();
        e.toMenu();
        e.menuItem(7);
        until("the exit question", () -> e.screen() == 126);
        // The right soft key declines the question; the left one confirms and shows the promo page
        // (exitStep 1).
        press(RIGHT_SOFT);
        until("back to the menu", () -> e.screen() == 2);
        until("the menu slides in", () -> i(e.main(), "menuSlide") == 0);
        press(FIRE);
        until("the exit question", () -> e.screen() == 126);
        press(LEFT_SOFT);
        assertEquals("the promo page", 1, i(e.main(), "exitStep"));
        Emulator.requestedUrls.clear();
        // A key down alone on the promo page is enough to request one address and end the MIDlet.
        keyDown(LEFT_SOFT);
        until("the MIDlet ends", () -> Emulator.currentMidlet() == null);
        assertEquals(1, Emulator.requestedUrls.size());
    }
}
