package game;

import static game.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The fighting behind the licence check: challenge mode, ninja skills, item boxes, enemies and lives,
 * the boss, arena and final boss, the results, game-over and ending panels.
 */
public class FightTest {

    /**
     * Set by menu() at the start of each test; every test gets a fresh emulator.
     */
    private Emulator e;

    /**
     * Each test calls this first, so e is never null in the helpers below.
     */
    private void menu() throws Exception {
        e = Emulator.start();
        e.toMenu();
    }

    /** Map level/pos at its start, the calls MainScreen.startStage makes, then its intro until play. */
    private void startMap(int level, int pos) throws Exception {
        Object stage = e.stage();
        call(stage, "setLevel", level, pos);
        call(stage, "resetForPhase", 0);
        call(stage, "selectOption", 1);
        // Screen 6 is the stage screen; untilPlay waits for its intro (stage screen 1), then play
        // (2).
        call(e.main(), "requestScreen", 6);
        untilPlay();
    }

    /**
     * Waiting for the intro first keeps a stage screen of 2 left from earlier play from ending the
     * second wait at once.
     */
    private void untilPlay() throws Exception {
        until("the stage intro", () -> e.screen() == 6 && e.stageScreen() == 1);
        until("play", () -> e.stageScreen() == 2);
    }

    private int stage(String field) throws Exception {
        return i(e.stage(), field);
    }

    /**
     * Flag 4 is up while the fire wheels fly, and flag 1 while the spin slash lasts, as the tests
     * below assert.
     */
    private boolean flag(int n) throws Exception {
        return ((boolean[]) get(e.player(), "flags"))[n];
    }

    private int[] items(String field) throws Exception {
        return (int[]) get(e.stage(), field);
    }

    /**
     * Gives null while the stage has no enemy array, so waits on enemy(0) read null instead of
     * throwing.
     */
    private Object enemy(int n) throws Exception {
        Object[] enemies = (Object[]) get(e.stage(), "enemies");
        return enemies == null ? null : enemies[n];
    }

    private int kills() throws Exception {
        return e.i("game.GameCanvas", "killCount");
    }

    /**
     * Reloads the record first so the value read is what was last written to the store.
     */
    private int saved(int key) throws Exception {
        Class<?> device = e.type("com.dralatec.pub.GameCanvas");
        invoke(null, device, "loadRecord");
        return (Integer) invoke(null, device, "readSaveValue", key, 0);
    }

    /**
     * Holds '8' until the player stands (state 2) so the walks and slashes that follow start from
     * the ground.
     */
    private void land() throws Exception {
        keyDown('8');
        until("the player standing", () -> e.player("state") == 2);
        keyUp('8');
    }

    /** Walks to the map's item box, slashes it and walks over the item it drops. */
    private void openBoxAndPickUp() throws Exception {
        int box = items("itemX")[0];
        // Stops 60 pixels short of the box, within reach of the slash.
        while (e.player("x") < box - 60) {
            press('6');
        }
        press('5');
        // State 3 is the broken box and its map cell is disabled; state 1 then means the item lies
        // on the floor, and 2 means it is taken.
        until("the box broken", () -> items("itemStates")[0] == 3);
        Object objects = Emulator.get(e.get("game.MapController", "currentMap"), "mapData");
        assertFalse("the box is hidden", ((boolean[]) Emulator.get(objects, "enabled"))[items("itemCells")[0]]);
        until("the item lying on the floor", () -> items("itemStates")[0] == 1);
        // Walking on into the item picks it up; the key stays held until it does.
        keyDown('6');
        until("the item picked up", () -> items("itemStates")[0] == 2);
        keyUp('6');
    }

    @Test
    public void challengeModeFromTheMenu() throws Exception {
        menu();
        e.set("game.MainScreen", "allCleared", false); // the record store outlives a test: a save not finished
        e.menuItem(2);
        until("the message", () -> e.message() != null);
        assertEquals("通关后方可进入！", e.message());
        assertEquals("still the main menu", 2, e.screen());
        // Gives the message time to clear before the menu is used again.
        frames(25);

        e.set("game.MainScreen", "allCleared", true);
        call(e.main(), "saveProgress");
        e.menuItem(2);
        untilPlay();
        assertTrue("challenge mode", (Boolean) e.get("game.MainScreen", "challengeMode"));
        // Challenge mode plays on the arena map (level 4, round 2), starting at x 1229 inside the
        // locked scroll range 1128 to 1320.
        assertEquals("the arena map 11", 4, e.i("game.GameCanvas", "currentLevel"));
        assertEquals(2, e.i("game.GameCanvas", "currentRound"));
        assertEquals("one life", 1, stage("lives"));
        assertEquals(1229, e.player("x"));
        Object map = get(e.stage(), "stage");
        assertEquals("scroll locked to the arena", 1128, i(map, "scrollMinX"));
        assertEquals(1320, i(map, "scrollMaxX"));

        // slashing without pause: enemies keep coming past the story arena's ten
        long clock = (Long) e.get("game.GameCanvas", "clockBank");
        until("twelve kills", 90, () -> {
            press('5');
            return kills() >= 12;
        });
        assertEquals("still playing", 2, e.stageScreen());
        assertEquals("no clock in challenge mode", clock, (long) (Long) e.get("game.GameCanvas", "clockBank"));

        int done = kills();
        set(e.stage(), "health", 1); // the next hit ends the run
        until("the rank panel", 60, () -> e.stageScreen() == 8);
        // The death does not reset the kills; only the retry restarts the count at 0.
        assertTrue(kills() >= done);
        // '5' on the rank panel shows that it ignores keys other than the soft keys.
        press('5');
        assertEquals("only the soft keys act", 8, e.stageScreen());
        press(LEFT_SOFT); // 继续挑战
        untilPlay();
        assertTrue("challenge mode again", (Boolean) e.get("game.MainScreen", "challengeMode"));
        assertEquals(0, kills());
        assertEquals(1, stage("lives"));
        assertEquals(1229, e.player("x"));
    }

    @Test
    public void ninjaSkillPaidInPower() throws Exception {
        menu();
        call(e.main(), "startStage", 2); // stage 3, map 4: a fire wheel in the box
        untilPlay();
        openBoxAndPickUp();
        // Picking up the skill item selects it: 2 is the fire wheel, 4 the spin slash.
        assertEquals("fire wheel chosen", 2, stage("selectedSkill"));
        frames(12);

        // With 0 power the skill is refused with a message, and neither the flag nor the power
        // changes.
        press('8');
        assertEquals("忍力不足！", e.message());
        assertFalse(flag(4));
        assertEquals(0, stage("power"));
        frames(25);

        set(e.stage(), "power", 10); // power, as the ninja items give it
        keyDown('8');
        until("the skill", () -> e.player("state") == 16);
        keyUp('8');
        assertTrue("the wheels fly", flag(4));
        // The wheels cost 5 of the 10 power, paid once at launch; power stays at 5 after they end.
        assertEquals("paid 5 power", 5, stage("power"));
        until("the wheels gone", () -> !flag(4));
        assertEquals(5, stage("power"));

        Class<?> device = e.type("com.dralatec.pub.GameCanvas"); // the wheels circle by the loaded sine table
        for (int a = 0; a < 360; a++) {
            // The tolerance of 1 allows for the table's rounding of 1024 times the sine, e.g. 512
            // at 30 degrees and 1024 for the cosine at 0.
            assertEquals("sine " + a, 1024 * Math.sin(Math.toRadians(a)), (Integer) invoke(null, device, "sineOf", a), 1);
            assertEquals("cosine " + a, 1024 * Math.cos(Math.toRadians(a)), (Integer) invoke(null, device, "cosOf", a), 1);
        }
    }

    @Test
    public void spinSlashOnlyWhileJumping() throws Exception {
        menu();
        startMap(2, 2); // map 6: a spin slash in the box
        land();
        openBoxAndPickUp();
        assertEquals("spin slash chosen", 4, stage("selectedSkill"));
        set(e.stage(), "power", 10); // power, as the ninja items give it
        frames(12);

        // On the ground the spin slash is refused: a message, no flag, and power still 10.
        press('8');
        assertEquals("跳跃中方可发动！", e.message());
        assertFalse(flag(1));
        assertEquals("nothing paid", 10, stage("power"));
        frames(25);

        // '2' jumps; state 5 is in the air, where '8' starts the spin for 5 power.
        press('2');
        until("in the air", () -> e.player("state") == 5);
        press('8');
        assertTrue("spinning", flag(1));
        assertEquals(5, stage("power"));
        until("landed", () -> e.player("state") != 5);
        assertFalse("the spin ends on landing", flag(1));
    }

    @Test
    public void itemBoxGivesPower() throws Exception {
        menu();
        call(e.main(), "startStage", 1); // stage 2, map 1: blue ninja (+10 power) in the box
        untilPlay();
        assertEquals(0, stage("power"));
        openBoxAndPickUp();
        // The item falls to y 140, this map's floor.
        assertEquals("dropped to the floor", 140, items("itemY")[0]);
        assertEquals(10, stage("power"));
        // hudHighlight 4 marks the power bar.
        assertEquals("the power bar blinks", 4, stage("hudHighlight"));
    }

    @Test
    public void enemyHitsCostHpThenALife() throws Exception {
        menu();
        startMap(1, 2); // map 3: a walker (kind 9) ahead
        land();
        set(e.stage(), "power", 8);
        keyDown('6');
        until("an enemy", () -> enemy(0) != null);
        keyUp('6');
        assertEquals("the map's spawn point: kind 9", 9, i(enemy(0), "kind"));
        set(e.stage(), "health", 2); // two hits left
        until("a hit", () -> stage("health") == 1);
        until("the last hit point", () -> stage("health") <= 0);
        // State 10 is the player down; lives are still 3 here because the life is only taken when
        // the map restarts.
        until("down", () -> e.player("state") == 10);
        assertEquals(3, stage("lives"));

        // The lost life restarts the same map: health back to 10, power halved, the player at its
        // start x 76.
        until("the map again", () -> e.stageScreen() == 1);
        assertEquals("a life lost", 2, stage("lives"));
        assertEquals(10, stage("health"));
        assertEquals("power halved", 4, stage("power"));
        untilPlay();
        assertEquals("the same map", 1, e.i("game.GameCanvas", "currentLevel"));
        assertEquals(2, e.i("game.GameCanvas", "currentRound"));
        assertEquals("at its start", 76, e.player("x"));
    }

    @Test
    public void bossAndArenaLeadOn() throws Exception {
        menu();
        startMap(2, 3); // map 7: the boss
        // Map 7 starts with phase 2 already done and the boss (kind 14, health 10) as enemy 0.
        assertTrue((Boolean) e.get("game.MapController", "phase2Done"));
        assertEquals("the boss", 14, i(enemy(0), "kind"));
        assertEquals(10, i(enemy(0), "health"));
        // Slashes until the boss reaches state 5, beaten.
        until("the boss beaten", 60, () -> {
            press('5');
            return i(enemy(0), "state") == 5;
        });
        assertEquals(0, i(enemy(0), "health"));
        // Beating the boss gives at least 2000 points.
        assertTrue(stage("score") >= 2000);
        // Stage screen 5 is the story before stage 4 (level 3, round 0).
        until("the agent story of stage 4", 60, () -> e.stageScreen() == 5);
        assertEquals(3, e.i("game.GameCanvas", "currentLevel"));
        assertEquals(0, e.i("game.GameCanvas", "currentRound"));

        startMap(4, 2); // map 11: the arena
        land();
        set(e.player(), "x", 1150); // skip the walk to the arena
        keyDown('6');
        // phase1Done turns true when the player reaches the arena, which locks scrolling to 1128
        // to 1320.
        until("the arena", () -> (Boolean) e.get("game.MapController", "phase1Done"));
        keyUp('6');
        Object map = get(e.stage(), "stage");
        assertEquals(1128, i(map, "scrollMinX"));
        assertEquals(1320, i(map, "scrollMaxX"));
        until("ten kills", 60, () -> {
            press('5');
            return kills() >= 10;
        });
        // Exactly 10: the story arena stops after its tenth kill, while challenge mode keeps
        // spawning.
        assertEquals(10, kills());
        // Either state, 9 or 11, counts as the victory pose.
        until("the victory pose", () -> e.player("state") == 9 || e.player("state") == 11);
        until("stage 6", () -> e.stageScreen() == 1);
        assertEquals(5, e.i("game.GameCanvas", "currentLevel"));
        assertEquals(0, e.i("game.GameCanvas", "currentRound"));
        untilPlay();
    }

    @Test
    public void lastLifeLostInAPit() throws Exception {
        menu();
        startMap(1, 1); // map 2: a pit left of the start
        // Read before the run so the new record can be checked as best + 1500.
        int best = (Integer) e.get("game.MainScreen", "savedScore");
        set(e.stage(), "lives", 1); // the last life, and a score above the best
        set(e.stage(), "score", best + 1500);
        land();
        keyDown('4');
        // Stage screen 12 is the fall into the pit; with the last life it leads to game over
        // (screen 8).
        until("the fall", () -> e.stageScreen() == 12);
        keyUp('4');
        until("game over", () -> e.stageScreen() == 8);
        assertEquals(0, stage("lives"));
        // '5' and FIRE are tried to show that only the soft keys leave the panel.
        press('5');
        press(FIRE);
        assertEquals("only the soft keys act", 8, e.stageScreen());

        press(LEFT_SOFT); // 继续挑战
        // The high score is kept as soon as the left soft key is pressed, before the retry starts;
        // key 132 holds it in the record.
        assertEquals("the high score", best + 1500, e.i("game.MainScreen", "savedScore"));
        assertEquals("saved", best + 1500, saved(132));
        untilPlay();
        // The retry restarts stage 2 from round 0 with 3 lives and a score of 0.
        assertEquals("stage 2 from its first map", 1, e.i("game.GameCanvas", "currentLevel"));
        assertEquals(0, e.i("game.GameCanvas", "currentRound"));
        assertEquals(3, stage("lives"));
        assertEquals(0, stage("score"));
    }

    @Test
    public void finalBossEndingUnlocksChallengeMode() throws Exception {
        menu();
        e.set("game.MainScreen", "allCleared", false); // a save not finished
        startMap(5, 3); // map 15: the final boss
        set(e.player(), "x", 1980); // skip the walk to the temple
        keyDown('6');
        // Stage screen 6 is the cut-in before the final boss (kind 13).
        until("the cut-in", () -> e.stageScreen() == 6);
        keyUp('6');
        assertEquals("the final boss", 13, i(enemy(0), "kind"));
        until("the fight", () -> e.stageScreen() == 2);
        until("the final boss beaten", 60, () -> {
            // Walks left toward the boss while it is more than 50 pixels away, and slashes once
            // closer.
            if (Math.abs(i(enemy(0), "x") - e.player("x")) > 50) {
                hold('4', 1);
            } else {
                press('5');
            }
            return i(enemy(0), "state") == 5;
        });
        until("the ending", 60, () -> e.stageScreen() == 7);
        // The right soft key skips the ending to the results.
        press(RIGHT_SOFT); // 跳过
        until("the results", () -> e.stageScreen() == 8);
        int score = stage("score");
        assertTrue((Boolean) e.get("game.MainScreen", "allCleared"));
        // Finishing the game sets allCleared and stores 1 under key 193.
        assertEquals("saved", 1, saved(193));
        // After the ending the left soft key and '5' do nothing; only the right soft key returns
        // to the menu.
        press(LEFT_SOFT);
        press('5');
        assertEquals("only 返回菜单 after the ending", 8, e.stageScreen());
        press(RIGHT_SOFT);
        until("the main menu", () -> e.screen() == 2);
        // At least the run's score, since a higher best may already be saved.
        assertTrue("the high score", e.i("game.MainScreen", "savedScore") >= score);
    }
}
