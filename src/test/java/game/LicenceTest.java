package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The licence check at launch. */
public class LicenceTest {

    @Test
    public void withoutThePayloadTheMidletEndsItselfAndItsGatesStayShut() throws Exception {
        // Without the payload the MIDlet ends at once: the clock reads 0 and resources load as
        // null.
        Emulator e = Emulator.startUnlicensed();
        assertNull("the MIDlet ended itself", Emulator.currentMidlet());
        assertNull("showGame never ran", e.get("game.STA", "instance"));
        Class<?> canvas = e.type("game.GameCanvas");
        assertEquals(0L, Emulator.invoke(null, canvas, "currentTimeMillis"));
        assertNull(Emulator.invoke(null, canvas, "loadResource", String.class, "/raw.bin"));
    }

    @Test
    public void behindTheCheckShowGameRunsTheGameLoop() throws Exception {
        Emulator e = Emulator.start();
        assertNotNull(e.get("game.STA", "instance"));
        Class<?> canvas = e.type("game.GameCanvas");
        assertTrue((Long) Emulator.invoke(null, canvas, "currentTimeMillis") > 0);
        assertNotNull(Emulator.invoke(null, canvas, "loadResource", String.class, "/raw.bin"));
        // Behind the check, each of the three key checks returns false.
        for (String check : new String[] {"checkKey3", "checkKey6", "checkKey8"}) {
            assertEquals(check, false, Emulator.invoke(null, canvas, check));
        }
        Emulator.until("the logos", () -> e.i(e.main(), "splashStep") == 0);
    }
}
