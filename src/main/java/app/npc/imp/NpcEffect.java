/*
 * Animates a short visual effect in four states: 1, 2, 9 and 10. onStateChange gives each state a
 * base slot, a frame count and a ticks-per-image divisor. update advances the frame counter: state
 * 1 loops, state 9 hands over to state 2 when its run ends, and state 10 holds on its last image.
 * Both draw methods pick slot baseIndex + frame / frameDiv in the shared sprite set and draw at x,
 * y as given, with no map-to-screen conversion; any other state draws nothing.
 */
package app.npc.imp;

import app.npc.NpcBase;
import javax.microedition.lcdui.Graphics;

public final class NpcEffect extends NpcBase {
    public NpcEffect()
    {
        initFrame = 2;
    }

    /**
     * Facing 1 mirrors the image (transform 2) and facing 0 leaves it unmirrored. Any other facing
     * keeps the previous transform.
     */
    public final void onStateChange(int newState, int newFacing)
    {
        state = newState;
        frame = 0;
        spriteIndex = 0;
        switch(state)
        {
        case 1:
            baseIndex = 109;
            frameLimit = 0;
            frameDiv = 1;
            facing = newFacing;
            if(facing == 1)
                transform = 2;
            else
            if(facing == 0)
                transform = 0;
            spriteIndex = baseIndex;
            frameLimit = 6;
            return;

        case 2:
            baseIndex = 115;
            frameLimit = 0;
            frameDiv = 1;
            facing = newFacing;
            if(facing == 1)
                transform = 2;
            else
            if(facing == 0)
                transform = 0;
            spriteIndex = baseIndex;
            frameLimit = 1;
            break;

        case 9:
            baseIndex = 108;
            frameLimit = 0;
            frameDiv = 3;
            facing = newFacing;
            if(facing == 1)
                transform = 2;
            else
            if(facing == 0)
                transform = 0;
            spriteIndex = baseIndex;
            frameLimit = 3;
            break;

        case 10:
            baseIndex = 106;
            frameLimit = 0;
            frameDiv = 4;
            facing = newFacing;
            if(facing == 1)
                transform = 2;
            else
            if(facing == 0)
                transform = 0;
            spriteIndex = baseIndex;
            frameLimit = 2;
            break;
        }
    }

    public final void update()
    {
        super.update();
        switch(state)
        {
        case 1:
            frame++;
            if(frame / frameDiv >= frameLimit)
                frame = 0;
            break;

        case 2:
            break;

        // With frameDiv 3 and frameLimit 3, slots 108, 109 and 110 each show for three ticks. On
        // the ninth tick frame reaches 9, and 9 / 3 = 3 triggers the switch to state 2. The
        // spriteIndex switch then sees frame 0 with the new divisor 1.
        case 9:
            frame++;
            if(frame / frameDiv >= frameLimit)
            {
                frame = 0;
                onStateChange(2, facing);
            }
            switch(frame / frameDiv)
            {
            case 0:
                spriteIndex = baseIndex;
                break;

            case 1:
                spriteIndex = 109;
                break;

            case 2:
                spriteIndex = 114;
                break;
            }
            break;

        // Once frame / 4 reaches 2, the counter drops back to 4 rather than 0. So after ticks 0 to
        // 3 on slot 106, the effect stays on slot 107 for good.
        case 10:
            frame++;
            if(frame / frameDiv >= frameLimit)
                frame = frameDiv;
            break;
        }
    }

    public final void onTick()
    {
    }

    public final void renderWithPalette(int palette)
    {
        switch(state)
        {
        case 1:
            break;

        case 2:
            break;

        default:
            return;

        case 9:
        case 10:
            break;
        }
        // Mirrored frames are shifted by width minus the horizontal anchor, so the anchor still
        // lands on x after flipping.
        roleSet.findSlot(baseIndex + frame / frameDiv);
        if(transform == 2)
            roleSet.drawTransformed(x - (roleSet.getWidth() - roleSet.getOffsetX()), y - roleSet.getOffsetY(), Graphics.TOP | Graphics.LEFT, transform, palette);
        else
            roleSet.drawTransformed(x - roleSet.getOffsetX(), y - roleSet.getOffsetY(), Graphics.TOP | Graphics.LEFT, transform, palette);
    }

    public final void onRender(boolean toScreen)
    {
        switch(state)
        {
        case 1:
            break;

        case 2:
            break;

        default:
            return;

        case 9:
        case 10:
            break;
        }
        roleSet.findSlot(baseIndex + frame / frameDiv);
        if(transform == 2)
            roleSet.drawFrame(x - (roleSet.getWidth() - roleSet.getOffsetX()), y - roleSet.getOffsetY(), transform);
        else
            roleSet.drawFrame(x - roleSet.getOffsetX(), y - roleSet.getOffsetY(), transform);
    }
}
