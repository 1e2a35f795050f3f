package game;

import static game.Emulator.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Saved progress, system pause and resume, music and sounds. The starts share the emulator's memory
 * record store, so a second start is a restart; the tests run in name order because the first needs the first start.
 * Sounds are seen through the test sound device, SoundDevice.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {

    private static final String PUB = "com.dralatec.pub.GameCanvas", MAIN = "game.MainScreen";

    /** The clip a sound's WAV opens, named by its length in frames (see SoundDevice). */
    private static String track(String name) {
        // For example, a 1045-byte file gives the name 1000.
        return String.valueOf(new File("src/main/resources/" + name + ".b").length() - 45);
    }

    /** From the main menu: new game, the story skipped, the tutorial declined, stage 1-1 in play. */
    private static void toPlay(Emulator e) throws Exception {
        e.newGame();
        until("the tutorial question", () -> Boolean.TRUE.equals(get(e.main(), "dialogVisible")));
        // '0' declines the tutorial.
        press('0');
        frames(2);
    }

    private static void toMenu(Emulator e) throws Exception {
        // menuSlide 0 means the menu has finished sliding in.
        until("the main menu", () -> e.screen() == 2 && i(e.main(), "menuSlide") == 0);
    }

    @Test
    public void t1ProgressSurvivesARestart() throws Exception {
        Emulator e = Emulator.start();
        e.toMenu();
        RecordStore store = RecordStore.openRecordStore("renlong_v2", false);
        // The first start creates the missing record as 14 zero bytes; this needs an untouched
        // store, hence t1 runs first.
        assertEquals("a missing record is created", 1, store.getNumRecords());
        assertArrayEquals(new byte[14], store.getRecord(1));
        store.closeRecordStore();
        toPlay(e); // the round start saves stage 1 as reached and unlocked
        set(e.stage(), "score", 123456);
        call(e.stage(), "setScreen", 8); // the results, with lives left, as after the final boss: game cleared
        until("the results", () -> e.stageScreen() == 8);
        press(RIGHT_SOFT); // back to the menu, keeping the high score
        toMenu(e);
        // Four DOWNs from item 0 reach item 4, the volume page.
        for (int k = 0; k < 4; k++) {
            press(DOWN);
            until("the cursor", () -> i(e.main(), "cursorAnim") == 0);
        }
        press(FIRE);
        until("the volume page", () -> e.screen() == 11 && i(e.main(), "bannerY") == 5);
        press(RIGHT); // 2 -> 3 of 4
        press(LEFT_SOFT);
        toMenu(e);
        e.stop();
        // Waits up to 500 × 10 ms = 5 s for the MIDlet to end, so the restart never overlaps it.
        for (int k = 0; k < 500 && currentMidlet() != null; k++) {
            Thread.sleep(10);
        }
        Emulator r = Emulator.start();
        r.toMenu();
        assertEquals(1, r.i(MAIN, "lastStage"));
        assertArrayEquals(new boolean[] {true, false, false, false, false, false}, (boolean[]) r.get(MAIN, "unlockedStages"));
        assertEquals(123456, r.i(MAIN, "savedScore"));
        assertEquals(true, r.get(MAIN, "allCleared"));
        // Volume level 3, saved before the restart, gives 75.
        assertEquals(75, r.i(PUB, "musicVolume"));
    }

    @Test
    public void t2PauseStopsClockAndMusicUntilLeftSoftKey() throws Exception {
        Emulator e = Emulator.start();
        e.toMenu();
        toPlay(e);
        MIDletAccess midlet = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        SoundDevice.log.clear();
        midlet.pauseApp(); // the phone hides the MIDlet, then shows it again
        frames(2);
        // Read once paused; the clock must not move while the pause screen is up.
        long clock = (Long) e.get("game.GameCanvas", "clockBank");
        midlet.startApp();
        // Keys other than the left soft key leave the pause up.
        for (int key : new int[] {FIRE, RIGHT_SOFT, '5', UP}) {
            press(key); // ignored
        }
        frames(20);
        assertEquals(true, e.get(PUB, "paused"));
        assertEquals(clock, e.get("game.GameCanvas", "clockBank"));
        assertEquals(Arrays.asList(track("bg_01") + " stop"), SoundDevice.log);
        BufferedImage s = screenImage();
        boolean text = false;
        // In its top 128 by 90 pixels the pause screen is black, except for white text below row
        // 73.
        for (int x = 0; x < 128; x++) {
            for (int y = 0; y < 90; y++) {
                text |= y > 73 && s.getRGB(x, y) == 0xffffffff;
                assertTrue("black above the text", y > 73 || s.getRGB(x, y) == 0xff000000);
            }
        }
        assertTrue("游戏暂停中...", text);
        press(LEFT_SOFT);
        frames(10);
        assertEquals(false, e.get(PUB, "paused"));
        assertEquals(2, e.stageScreen());
        long now = (Long) e.get("game.GameCanvas", "clockBank");
        // The clock must advance, but by less than 1500, so the paused frames are not counted.
        assertTrue("the clock runs again without the paused seconds: " + clock + " -> " + now, now > clock && now < clock + 1500);
        // Resuming reopens the play track and loops it 10000 times.
        assertEquals(Arrays.asList(track("bg_01") + " stop", track("bg_01") + " open", track("bg_01") + " loop 10000",
                track("bg_01") + " start"), SoundDevice.log);
    }

    @Test
    public void t3EachScreenPlaysItsTrackAndVolumeZeroNone() throws Exception {
        Emulator e = Emulator.start();
        e.toMenu();
        assertTrue(SoundDevice.log.containsAll(Arrays.asList(track("cover") + " loop 1", track("cover") + " start",
                track("cover") + " stop"))); // title music, stopped by the menu
        SoundDevice.log.clear();
        for (int key : new int[] {DOWN, UP}) {
            press(key); // a menu click plays once
            until("the cursor", () -> i(e.main(), "cursorAnim") == 0);
        }
        String click = track("confirm");
        // The second click stops the first click's sound and is still playing when the log is
        // checked.
        assertEquals(Arrays.asList(click + " loop 1", click + " start", click + " stop", click + " loop 1", click + " start"),
                SoundDevice.log);
        SoundDevice.log.clear();
        toPlay(e);
        String story = track("cover"), play = track("bg_01");
        assertTrue(SoundDevice.log.containsAll(Arrays.asList(story + " loop 1", story + " start", story + " stop",
                play + " loop 10000", play + " start")));
        press(LEFT_SOFT); // the option menu: its item 1 switches the sound off
        until("the option menu", () -> e.stageScreen() == 3);
        press(DOWN);
        until("the sound item", () -> i(e.main(), "optionIndex") == 1 && i(e.main(), "cursorAnim") == 0);
        SoundDevice.log.clear();
        press(FIRE);
        // With the sound off, musicVolume is 0 and play's music gets no start at all.
        assertEquals(0, e.i(PUB, "musicVolume"));
        press(RIGHT_SOFT); // back to play, which starts its music at volume 0
        until("play", () -> e.stageScreen() == 2);
        frames(10);
        assertFalse("nothing starts: " + SoundDevice.log, SoundDevice.log.toString().contains("start"));
    }
}
