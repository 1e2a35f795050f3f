/*
 * Base for on-map characters: it holds position, hit box, animation counters, health and five
 * flags, and supplies image data to one sprite set shared by every instance. The first instance
 * constructed creates that shared set with itself as archive source. Subclasses override
 * onStateChange to pick sprites for a state and facing, update to advance frames, and onRender or
 * renderWithPalette to draw.
 */
package app.npc;

import com.dralatec.bin.BinData;
import com.dralatec.group.role.SimpleGroups;
import game.MapController;

public class NpcBase implements com.dralatec.group.base.ArchiveSource {
    public int x;
    public int y;
    public int transform;
    public int cellIndex;
    public int hitWidth;
    public int hitHeight;
    public int state;
    public int frame;
    public int frameLimit;
    public int frameDiv;
    public int facing;
    public int spriteIndex;
    public int baseIndex;
    public int health;
    private boolean flags[] = new boolean[5];
    public int offsetX;
    public int offsetY;
    public int kind;
    /**
     * Static: the first constructor run creates it, and every later instance reuses it.
     */
    public static SimpleGroups roleSet = null;
    public boolean hitFlash;
    public int hitFlashTicks;
    protected int timer;
    public int initFrame;

    /**
     * Only archive 3 resolves. Index 0, 1 and 2 pick the large, medium and small role pictures
     * from MapController. Any other archive or index gives null.
     */
    public final BinData openArchive(int archive, int index)
    {
        switch(archive)
        {
        case 3:
            if(index == 0)
                return MapController.rolePicsLarge;
            if(index == 1)
                return MapController.rolePicsMedium;
            else
                return index != 2 ? null : MapController.rolePicsSmall;

        default:
            return null;
        }
    }

    public final int getArchiveOffset(int archive)
    {
        return 0;
    }

    public NpcBase()
    {
        health = 10;
        kind = 0;
        hitFlash = false;
        hitFlashTicks = 0;
        timer = -1;
        initFrame = 1;
        if(roleSet == null)
        {
            System.out.println("init npc class");
            roleSet = new SimpleGroups(this, "roledata", 100);
        }
        initFrame = 1;
        for(int i = 0; i < 5; i++)
            flags[i] = false;
    }

    public final void startHitFlash()
    {
        hitFlash = true;
        hitFlashTicks = 0;
    }

    public void onStateChange(int newState, int newFacing)
    {
    }

    public void update()
    {
        tickTimer();
    }

    public void onTick()
    {
    }

    public void onRender(boolean toScreen)
    {
    }

    public void renderWithPalette(int palette)
    {
    }

    /**
     * Valid indexes are 0 to 4; any other index throws ArrayIndexOutOfBoundsException, in getFlag
     * as well.
     */
    public final void setFlag(int index, boolean value)
    {
        flags[index] = value;
    }

    public final boolean getFlag(int index)
    {
        return flags[index];
    }

    /**
     * An active timer (0 or more) counts up once per call and resets to -1 when it reaches 10. An
     * inactive timer is simply set to -1 again. Starting from 0, it expires on the tenth call.
     */
    protected final void tickTimer()
    {
        if(timer >= 0)
        {
            timer++;
            if(timer < 10)
                return;
        }
        timer = -1;
    }

    public final void setHitSize(int width, int height)
    {
        hitWidth = width;
        hitHeight = height;
    }

    public final boolean matchesState(int expectedState, int expectedFacing)
    {
        return expectedState == state && facing == expectedFacing;
    }
}
