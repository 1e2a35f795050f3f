/*
 * Drives a monster's animation, palette and drawing from its kind and state. onStateChange looks
 * up, per kind, the first sprite slot and image count for the new state. update counts down the
 * hit flash, then advances frames each tick; some states loop, while others move on when their run
 * ends (4 back to 1, 5 to 6 for most kinds, 9 to 2). onRender draws spriteIndex from the shared
 * sprite set at the screen position of world coordinates x, y. It also stores offsetX and offsetY
 * as the drawn image's center relative to x, y.
 */
package app.npc.imp;

import game.MapController;
import app.npc.NpcBase;
import javax.microedition.lcdui.Graphics;

public final class NpcMonster extends NpcBase {
    /**
     * Starts with 1 health, replacing the base default of 10. kind drives every lookup below.
     */
    public NpcMonster(int kind)
    {
        health = 1;
        this.kind = kind;
    }

    public final void onStateChange(int newState, int facing)
    {
        state = newState;
        frame = 0;
        spriteIndex = 0;
        switch(state)
        {
        case 1:
            // Kinds not listed get slot 0 and a count of 0. With a count of 0, update resets frame
            // to 0 on every tick, so the sprite stays on its base slot.
            baseIndex = kind == 2 ? 225 : kind == 3 ? 86 : kind == 4 ? 205 : kind == 9 ? 149 : kind == 11 ? 16 : kind == 5 ? 48 : kind == 12 ? 102 : kind == 10 ? 69 : kind == 7 ? 231 : kind == 6 ? 231 : kind == 8 ? 231 : kind == 14 ? 135 : kind == 13 ? 183 : 0;
            frameLimit = kind == 2 ? 6 : kind == 3 ? 6 : kind == 4 ? 6 : kind == 9 ? 6 : kind == 11 ? 6 : kind == 5 ? 5 : kind == 12 ? 4 : kind == 10 ? 4 : kind == 7 ? 6 : kind == 6 ? 6 : kind == 8 ? 6 : kind == 14 ? 6 : kind == 13 ? 6 : 0;
            frameDiv = 1;
            this.facing = facing;
            if(this.facing == 1)
                transform = 2;
            else
            if(this.facing == 0)
                transform = 0;
            spriteIndex = baseIndex;
            break;

        case 2:
            baseIndex = kind == 2 ? 223 : kind == 3 ? 84 : kind == 4 ? 197 : kind == 9 ? 146 : kind == 11 ? 13 : kind == 10 ? 65 : kind == 14 ? 127 : kind == 13 ? 159 : 0;
            frameLimit = kind == 2 ? 2 : kind == 3 ? 2 : kind == 4 ? 2 : kind == 9 ? 3 : kind == 11 ? 3 : kind == 10 ? 4 : kind == 14 ? 3 : kind == 13 ? 3 : 0;
            frameDiv = 2;
            this.facing = facing;
            if(this.facing == 1)
                transform = 2;
            else
            if(this.facing == 0)
                transform = 0;
            spriteIndex = baseIndex;
            break;

        case 3:
            baseIndex = kind == 2 ? 225 : kind == 3 ? 77 : kind == 4 ? 199 : kind == 11 ? 8 : kind == 8 ? 119 : 0;
            frameLimit = kind == 2 ? 6 : kind == 3 ? 0 : kind == 4 ? 1 : kind == 11 ? 1 : kind == 8 ? 4 : 0;
            frameDiv = 1;
            this.facing = facing;
            if(this.facing == 1)
                transform = 2;
            else
            if(this.facing == 0)
                transform = 0;
            spriteIndex = baseIndex;
            break;

        case 4:
            baseIndex = kind == 2 ? 218 : kind == 3 ? 78 : kind == 4 ? 200 : kind == 9 ? 141 : kind == 11 ? 9 : kind == 10 ? 57 : kind == 7 ? 93 : kind == 6 ? 0 : kind == 8 ? 93 : kind == 14 ? 130 : kind == 13 ? 162 : 0;
            frameLimit = kind == 2 ? 5 : kind == 3 ? 4 : kind == 4 ? 5 : kind == 9 ? 5 : kind == 11 ? 4 : kind == 10 ? 8 : kind == 7 ? 4 : kind == 6 ? 4 : kind == 8 ? 4 : kind == 14 ? 5 : kind == 13 ? 17 : 0;
            // Only kind 10 uses two ticks per image here, so its 8 images take 16 ticks.
            frameDiv = kind == 10 ? 2 : 1;
            this.facing = facing;
            if(this.facing == 1)
                transform = 2;
            else
            if(this.facing == 0)
                transform = 0;
            spriteIndex = baseIndex;
            break;

        case 5:
            baseIndex = 189;
            // Kinds 13 and 14 use an eight-image run from slot 24; all other kinds play four
            // images from slot 189.
            if(kind == 14 || kind == 13)
                baseIndex = 24;
            frameLimit = 4;
            frameDiv = 1;
            this.facing = facing;
            if(this.facing == 1)
                transform = 2;
            else
            if(this.facing == 0)
                transform = 0;
            spriteIndex = baseIndex;
            if(kind == 14 || kind == 13)
                frameLimit = 8;
            break;

        case 7:
            baseIndex = -28;
            frameLimit = 2;
            frameDiv = 1;
            this.facing = facing;
            if(this.facing == 1)
                transform = 2;
            else
            if(this.facing == 0)
                transform = 0;
            spriteIndex = baseIndex;
            break;

        case 8:
            baseIndex = 193;
            frameLimit = 4;
            frameDiv = 1;
            this.facing = facing;
            if(this.facing == 1)
                transform = 2;
            else
            if(this.facing == 0)
                transform = 0;
            spriteIndex = baseIndex;
            break;

        case 9:
            // Kinds 13 and 14 start on the same slot as their state 2, so the visible difference
            // is palette 9 applied in onRender. Any other kind gets slot 0.
            baseIndex = kind == 14 ? 127 : kind == 13 ? 159 : 0;
            frameLimit = 1;
            frameDiv = 2;
            this.facing = facing;
            if(this.facing == 1)
                transform = 2;
            else
            if(this.facing == 0)
                transform = 0;
            spriteIndex = baseIndex;
            break;
        }
    }

    public final void update()
    {
        // A flash set by startHitFlash is cleared on the third update: ticks go 1, 2, 3, and the
        // check 3 > 2 ends it.
        if(hitFlash)
        {
            hitFlashTicks++;
            if(hitFlashTicks > 2)
            {
                hitFlashTicks = 0;
                hitFlash = false;
            }
        }
        switch(state)
        {
        case 1:
        case 2:
        case 3:
            frame++;
            if(frame / frameDiv >= frameLimit)
                frame = 0;
            spriteIndex = baseIndex + frame / frameDiv;
            break;

        // Plays once, then returns to state 1. spriteIndex is then taken from state 1's base slot,
        // since onStateChange has already reset frame to 0.
        case 4:
            frame++;
            if(frame / frameDiv >= frameLimit)
            {
                onStateChange(1, facing);
                frame = 0;
            }
            spriteIndex = baseIndex + frame / frameDiv;
            break;

        // When the run ends, kinds 13 and 14 loop. Every other kind enters state 6, which has no
        // case in onStateChange, update or onRender. It therefore only resets state, frame and
        // spriteIndex, stops animating and draws nothing.
        case 5:
            frame++;
            if(frame / frameDiv >= frameLimit)
            {
                frame = 0;
                if(kind != 14 && kind != 13)
                    onStateChange(6, facing);
            }
            spriteIndex = baseIndex + frame / frameDiv;
            break;

        case 7:
        case 8:
            frame++;
            if(frame / frameDiv >= frameLimit)
                frame = 0;
            spriteIndex = baseIndex + frame / frameDiv;
            break;

        // With frameDiv 2 and frameLimit 1, the second update gives 2 / 2 = 1 and switches to
        // state 2. spriteIndex then takes state 2's base slot.
        case 9:
            frame++;
            if(frame / frameDiv >= frameLimit)
                onStateChange(2, facing);
            spriteIndex = baseIndex;
            break;
        }
    }

    /**
     * Same kind-to-palette table as getPalette, but with no hit flash: kinds 8, 7 and 6 map to 8,
     * 6 and 7, and every other kind to -1.
     */
    private int getKindPalette()
    {
        if(kind == 8)
            return 8;
        if(kind == 7)
            return 6;
        return kind != 6 ? -1 : 7;
    }

    /**
     * Kinds 8, 7 and 6 always use their fixed palette. Kinds 13 and 14 use palette 9 only while
     * flashing. Every other case returns -1.
     */
    private int getPalette(boolean flashing)
    {
        if(kind == 8)
            return 8;
        if(kind == 7)
            return 6;
        if(kind == 6)
            return 7;
        if(kind == 14 && flashing)
            return 9;
        return kind != 13 || !flashing ? -1 : 9;
    }

    public final void onRender(boolean toScreen)
    {
        switch(state)
        {
        case 1:
        case 2:
        case 3:
        case 4:
        case 7:
        case 8:
            roleSet.findSlot(spriteIndex);
            // Example: a sprite 20 wide with horizontal anchor 5 is drawn unmirrored at screen x
            // minus 5 and records offsetX 5. Mirrored, it is drawn at screen x minus 15 and
            // records offsetX -5. In both cases this is the image center relative to x.
            if(transform == 2)
            {
                offsetX = -(roleSet.getWidth() - roleSet.getOffsetX()) + roleSet.getWidth() / 2;
                offsetY = -roleSet.getOffsetY() + roleSet.getHeight() / 2;
                roleSet.drawTransformed(MapController.worldToScreenX(x) - (roleSet.getWidth() - roleSet.getOffsetX()), MapController.worldToScreenY(y) - roleSet.getOffsetY(), Graphics.TOP | Graphics.LEFT, transform, getPalette(hitFlash));
                break;
            }
            offsetX = -roleSet.getOffsetX() + roleSet.getWidth() / 2;
            offsetY = -roleSet.getOffsetY() + roleSet.getHeight() / 2;
            roleSet.drawTransformed(MapController.worldToScreenX(x) - roleSet.getOffsetX(), MapController.worldToScreenY(y) - roleSet.getOffsetY(), Graphics.TOP | Graphics.LEFT, transform, getPalette(hitFlash));
            break;

        case 5:
            // Kinds 13 and 14 draw two layers: first the fixed slot 127 or 159 (their state 2
            // base), then the current animation slot on top. Both layers use getKindPalette, which
            // gives -1 for these kinds.
            if(kind == 14 || kind == 13)
            {
                roleSet.findSlot(kind == 14 ? 127 : 159);
                if(transform == 2)
                {
                    offsetX = -(roleSet.getWidth() - roleSet.getOffsetX()) + roleSet.getWidth() / 2;
                    offsetY = -roleSet.getOffsetY() + roleSet.getHeight() / 2;
                    roleSet.drawTransformed(MapController.worldToScreenX(x) - (roleSet.getWidth() - roleSet.getOffsetX()), MapController.worldToScreenY(y) - roleSet.getOffsetY(), Graphics.TOP | Graphics.LEFT, transform, getKindPalette());
                } else
                {
                    offsetX = -roleSet.getOffsetX() + roleSet.getWidth() / 2;
                    offsetY = -roleSet.getOffsetY() + roleSet.getHeight() / 2;
                    roleSet.drawTransformed(MapController.worldToScreenX(x) - roleSet.getOffsetX(), MapController.worldToScreenY(y) - roleSet.getOffsetY(), Graphics.TOP | Graphics.LEFT, transform, getKindPalette());
                }
                roleSet.findSlot(spriteIndex);
                if(transform == 2)
                {
                    offsetX = -(roleSet.getWidth() - roleSet.getOffsetX()) + roleSet.getWidth() / 2;
                    offsetY = -roleSet.getOffsetY() + roleSet.getHeight() / 2;
                    roleSet.drawTransformed(MapController.worldToScreenX(x) - (roleSet.getWidth() - roleSet.getOffsetX()), MapController.worldToScreenY(y) - roleSet.getOffsetY(), Graphics.TOP | Graphics.LEFT, transform, getKindPalette());
                    break;
                }
                offsetX = -roleSet.getOffsetX() + roleSet.getWidth() / 2;
                offsetY = -roleSet.getOffsetY() + roleSet.getHeight() / 2;
                roleSet.drawTransformed(MapController.worldToScreenX(x) - roleSet.getOffsetX(), MapController.worldToScreenY(y) - roleSet.getOffsetY(), Graphics.TOP | Graphics.LEFT, transform, getKindPalette());
                break;
            }
            // Other kinds draw the frame without a palette, raised by half the hit box height.
            roleSet.findSlot(spriteIndex);
            if(transform == 2)
            {
                offsetX = -(roleSet.getWidth() - roleSet.getOffsetX()) + roleSet.getWidth() / 2;
                offsetY = -roleSet.getOffsetY() + roleSet.getHeight() / 2;
                roleSet.drawFrame(MapController.worldToScreenX(x) - (roleSet.getWidth() - roleSet.getOffsetX()), MapController.worldToScreenY(y) - roleSet.getOffsetY() - hitHeight / 2, transform);
            } else
            {
                offsetX = -roleSet.getOffsetX() + roleSet.getWidth() / 2;
                offsetY = -roleSet.getOffsetY() + roleSet.getHeight() / 2;
                roleSet.drawFrame(MapController.worldToScreenX(x) - roleSet.getOffsetX(), MapController.worldToScreenY(y) - roleSet.getOffsetY() - hitHeight / 2, transform);
            }
            break;

        default:
            break;

        // Always drawn with palette 9, whatever the kind or flash state.
        case 9:
            roleSet.findSlot(spriteIndex);
            if(transform == 2)
            {
                offsetX = -(roleSet.getWidth() - roleSet.getOffsetX()) + roleSet.getWidth() / 2;
                offsetY = -roleSet.getOffsetY() + roleSet.getHeight() / 2;
                roleSet.drawTransformed(MapController.worldToScreenX(x) - (roleSet.getWidth() - roleSet.getOffsetX()), MapController.worldToScreenY(y) - roleSet.getOffsetY(), Graphics.TOP | Graphics.LEFT, transform, 9);
            } else
            {
                offsetX = -roleSet.getOffsetX() + roleSet.getWidth() / 2;
                offsetY = -roleSet.getOffsetY() + roleSet.getHeight() / 2;
                roleSet.drawTransformed(MapController.worldToScreenX(x) - roleSet.getOffsetX(), MapController.worldToScreenY(y) - roleSet.getOffsetY(), Graphics.TOP | Graphics.LEFT, transform, 9);
            }
            break;
        }
    }
}
