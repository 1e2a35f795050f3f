/*
 * Drives a sprite-based NPC as a state machine whose integer state picks a strip of frames in
 * roleSet. onStateChange, gated by the canvas, resets the frame counter and loads the new state's
 * start index, ticks-per-frame divisor, frame count and mirroring. update and onTick each advance
 * the counter for their own states, looping, holding or chaining to a follow-up state when a strip
 * ends, and leave spriteIndex at baseIndex plus frame divided by frameDiv. onRender then draws
 * that frame at the sprite's world or screen position, anchored so mirrored frames line up with
 * unmirrored ones.
 */
package app.npc.imp;

import game.GameCanvas;
import game.MapController;
import app.npc.NpcBase;
import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite extends NpcBase {

    /**
     * Game canvas used by this sprite: it vets every state change, and its phases are advanced
     * after each draw.
     */
    GameCanvas canvas;

    /**
     * Keeps the canvas for later calls and sets the inherited initFrame to 2; the animation fields
     * are set only through onStateChange.
     */
    public AnimatedSprite(GameCanvas canvas) {
        this.canvas = canvas;
        initFrame = 2;
    }

    /**
     * Every listed case sets the same fields in the same order: start index, divisor, facing,
     * transform (2 mirrors for facing 1, 0 for facing 0, any other facing keeps the previous
     * transform), spriteIndex at the first frame, and frame count. An unlisted state is still
     * stored with frame and spriteIndex zeroed, but keeps the previous strip settings.
     */
    public final void onStateChange(int newState, int newFacing) {
        // When the canvas refuses, nothing changes, not even frame; callers in update that zero
        // frame afterwards therefore restart the current strip instead of switching.
        if (!canvas.allowStateChange(newState, newFacing)) {
            return;
        }
        state = newState;
        frame = 0;
        spriteIndex = 0;
        switch (newState) {
            case 13:
                baseIndex = 155;
                frameDiv = 1;
                facing = newFacing;
                if (facing == 1) {
                    this.transform = 2;
                } else if (facing == 0) {
                    this.transform = 0;
                }
                spriteIndex = baseIndex;
                frameLimit = 2;
                return;

            case 15:
                baseIndex = 93;
                frameDiv = 1;
                facing = newFacing;
                if (facing == 1) {
                    this.transform = 2;
                } else if (facing == 0) {
                    this.transform = 0;
                }
                spriteIndex = baseIndex;
                frameLimit = 4;
                return;

            // Looping strip: frameDiv 2 and frameLimit 8 show indices 241 to 248 for two ticks
            // each, a 16-tick cycle in update.
            case 2:
                baseIndex = 241;
                frameLimit = 0;
                frameDiv = 2;
                facing = newFacing;
                if (facing == 1) {
                    this.transform = 2;
                } else if (facing == 0) {
                    this.transform = 0;
                }
                spriteIndex = baseIndex;
                frameLimit = 8;
                return;

            case 14:
                baseIndex = 22;
                frameDiv = 2;
                facing = newFacing;
                if (facing == 1) {
                    this.transform = 2;
                } else if (facing == 0) {
                    this.transform = 0;
                }
                spriteIndex = baseIndex;
                frameLimit = 2;
                return;

            case 16:
                baseIndex = -12;
                frameDiv = 1;
                facing = newFacing;
                if (facing == 1) {
                    this.transform = 2;
                } else if (facing == 0) {
                    this.transform = 0;
                }
                spriteIndex = baseIndex;
                frameLimit = 5;
                return;

            case 5:
                // Facing picks the end of a shared four-frame range: facing 0 starts at 119 and
                // counts up, facing 1 starts at 122 and update counts down, so both cover 119 to
                // 122.
                baseIndex = newFacing != 0 ? 122 : 119;
                frameDiv = 1;
                facing = newFacing;
                if (facing == 1) {
                    this.transform = 2;
                } else if (facing == 0) {
                    this.transform = 0;
                }
                spriteIndex = baseIndex;
                frameLimit = 4;
                return;

            case 18:
                // Same start rule as state 5; update never checks frameLimit for this state and
                // never wraps frame.
                baseIndex = newFacing != 0 ? 122 : 119;
                frameDiv = 1;
                facing = newFacing;
                if (facing == 1) {
                    this.transform = 2;
                } else if (facing == 0) {
                    this.transform = 0;
                }
                spriteIndex = baseIndex;
                frameLimit = 3;
                return;

            case 3:
                baseIndex = 117;
                frameDiv = 1;
                facing = newFacing;
                if (facing == 1) {
                    this.transform = 2;
                } else if (facing == 0) {
                    this.transform = 0;
                }
                spriteIndex = baseIndex;
                frameLimit = 2;
                return;

            // With frameDiv 2 the 11 frames last 22 update calls, after which update starts the
            // round timer and returns to state 2.
            case 17:
                baseIndex = -17;
                frameDiv = 2;
                facing = newFacing;
                if (facing == 1) {
                    this.transform = 2;
                } else if (facing == 0) {
                    this.transform = 0;
                }
                spriteIndex = baseIndex;
                frameLimit = 11;
                return;

            case 4:
                baseIndex = 117;
                frameDiv = 2;
                facing = newFacing;
                if (facing == 1) {
                    this.transform = 2;
                } else if (facing == 0) {
                    this.transform = 0;
                }
                spriteIndex = baseIndex;
                frameLimit = 1;
                return;

            // State 1 loops in onTick with six frames of one tick each.
            case 1:
                baseIndex = 231;
                frameLimit = 0;
                frameDiv = 1;
                facing = newFacing;
                if (facing == 1) {
                    this.transform = 2;
                } else if (facing == 0) {
                    this.transform = 0;
                }
                spriteIndex = baseIndex;
                frameLimit = 6;
                return;

            case 7:
                baseIndex = 0;
                frameDiv = 1;
                facing = newFacing;
                if (facing == 1) {
                    this.transform = 2;
                } else if (facing == 0) {
                    this.transform = 0;
                }
                spriteIndex = baseIndex;
                frameLimit = 4;
                return;

            // States 6 and 12 share this strip and are advanced by onTick, not update; they differ
            // only in the draw shift applied in drawFrame.
            case 6:
                baseIndex = 193;
                frameDiv = 2;
                facing = newFacing;
                if (facing == 1) {
                    this.transform = 2;
                } else if (facing == 0) {
                    this.transform = 0;
                }
                spriteIndex = baseIndex;
                frameLimit = 4;
                return;

            case 12:
                baseIndex = 193;
                frameDiv = 2;
                facing = newFacing;
                if (facing == 1) {
                    this.transform = 2;
                } else if (facing == 0) {
                    this.transform = 0;
                }
                spriteIndex = baseIndex;
                frameLimit = 4;
                return;

            case 8:
                baseIndex = 123;
                frameDiv = 1;
                facing = newFacing;
                if (facing == 1) {
                    this.transform = 2;
                } else if (facing == 0) {
                    this.transform = 0;
                }
                spriteIndex = baseIndex;
                frameLimit = 4;
                return;

            // State 11 is the loop that state 9 hands over to: two frames from 32, two ticks each.
            case 11:
                baseIndex = 32;
                frameLimit = 0;
                frameDiv = 2;
                facing = newFacing;
                if (facing == 1) {
                    this.transform = 2;
                } else if (facing == 0) {
                    this.transform = 0;
                }
                spriteIndex = baseIndex;
                frameLimit = 2;
                return;

            case 9:
                baseIndex = 211;
                frameLimit = 0;
                frameDiv = 2;
                facing = newFacing;
                if (facing == 1) {
                    this.transform = 2;
                } else if (facing == 0) {
                    this.transform = 0;
                }
                spriteIndex = baseIndex;
                frameLimit = 7;
                return;

            case 10:
                baseIndex = 46;
                frameDiv = 2;
                facing = newFacing;
                if (facing == 1) {
                    this.transform = 2;
                } else if (facing == 0) {
                    this.transform = 0;
                }
                spriteIndex = baseIndex;
                frameLimit = 2;
                return;
        }
    }

    /**
     * Advances the states driven by update after the base class update. Most cases increment
     * frame, test whether frame / frameDiv has reached frameLimit, then recompute spriteIndex;
     * when a one-shot strip ends they call onStateChange before that recompute, so spriteIndex
     * lands on the new state's first frame. States 1, 6 and 12 are not handled here.
     */
    public final void update() {
        super.update();
        switch (state) {
            case 18:
                // The base is recomputed on every call, so a facing change made outside
                // onStateChange takes effect on the next call.
                baseIndex = facing != 0 ? 122 : 119;
                frame++;
                spriteIndex = baseIndex + frame / frameDiv;
                if (facing == 1) {
                    // Mirrored facing walks down from the base index rather than up.
                    spriteIndex = (baseIndex - frame / frameDiv);
                }
                return;

            case 5:
                baseIndex = facing != 0 ? 122 : 119;
                // Flag 1 moves the same four-frame pattern to 237..240 without restarting the
                // counter.
                if (getFlag(1)) {
                    baseIndex = facing != 0 ? 240 : 237;
                }
                frame++;
                // Wrapping before the index is computed keeps it within four frames: frame 4 with
                // frameDiv 1 gives 4 >= 4, resets to 0 and shows the base frame again.
                if (frame / frameDiv >= frameLimit) {
                    frame = 0;
                }
                spriteIndex = baseIndex + frame / frameDiv;
                if (facing == 1) {
                    spriteIndex = baseIndex - frame / frameDiv;
                }
                return;

            case 8:
                frame++;
                if (frame / frameDiv >= frameLimit) {
                    frame = 0;
                    // Returns to state 5 when the strip ends; frame is zeroed here as well because
                    // a refused change leaves it untouched, and the strip then replays.
                    onStateChange(5, facing);
                }
                spriteIndex = baseIndex + frame / frameDiv;
                return;

            case 7:
                frame++;
                if (frame / frameDiv >= frameLimit) {
                    frame = 0;
                    // Returns to the state 2 loop once the four frames have each been shown for
                    // one tick.
                    onStateChange(2, facing);
                }
                spriteIndex = baseIndex + frame / frameDiv;
                return;

            case 4:
                frame++;
                if (frame / frameDiv >= frameLimit) {
                    frame = 0;
                    onStateChange(2, facing);
                }
                spriteIndex = baseIndex + frame / frameDiv;
                return;

            case 3:
                frame++;
                if (frame / frameDiv >= frameLimit) {
                    frame = 0;
                    onStateChange(5, facing);
                }
                spriteIndex = baseIndex + frame / frameDiv;
                return;

            case 13:
                frame++;
                if (frame / frameDiv >= frameLimit) {
                    frame = 0;
                    onStateChange(2, facing);
                }
                spriteIndex = baseIndex + frame / frameDiv;
                return;

            case 15:
            case 16:
                frame++;
                if (frame / frameDiv >= frameLimit) {
                    // Here onStateChange runs before frame is cleared; the result is the same,
                    // since an accepted change zeroes frame too.
                    onStateChange(2, facing);
                    frame = 0;
                }
                spriteIndex = baseIndex + frame / frameDiv;
                return;

            case 10:
                frame++;
                // hold on the last frame once the animation has played through
                if (frame / frameDiv >= frameLimit) {
                    // With frameDiv 2 and frameLimit 2, frame is pinned at 3, and 3 / 2 keeps
                    // spriteIndex at 46 + 1 = 47.
                    frame = frameLimit * frameDiv - 1;
                }
                spriteIndex = baseIndex + frame / frameDiv;
                return;

            case 9:
                frame++;
                if (frame / frameDiv >= frameLimit) {
                    // State 9 plays its seven frames once, two ticks each, then settles into the
                    // state 11 loop.
                    onStateChange(11, facing);
                    frame = 0;
                }
                spriteIndex = baseIndex + frame / frameDiv;
                return;

            case 14:
                frame++;
                if (frame / frameDiv >= frameLimit) {
                    frame = 0;
                    // The follow-up state 5 gets the opposite facing: facing 1 becomes 0 and any
                    // other value becomes 1, so the sprite ends turned around.
                    onStateChange(5, facing != 1 ? 1 : 0);
                }
                spriteIndex = baseIndex + frame / frameDiv;
                return;

            case 2:
            case 11:
                frame++;
                if (frame / frameDiv >= frameLimit) {
                    frame = 0;
                }
                spriteIndex = baseIndex + frame / frameDiv;
                return;

            case 17:
                frame++;
                if (frame / frameDiv >= frameLimit) {
                    // The round timer is started each time the strip reaches its end, whether or
                    // not the canvas then allows the switch to state 2.
                    GameCanvas.startRoundTimer();
                    onStateChange(2, facing);
                    frame = 0;
                }
                spriteIndex = baseIndex + frame / frameDiv;
                return;
        }
    }

    /**
     * Advances the looping states 1, 6 and 12 after the base class tick; other states are left to
     * update. State 6, for example, maps frames 0 to 7 to indices 193 to 196, and frame 8 gives 8
     * / 2 = 4, which resets to 193.
     */
    public final void onTick() {
        super.onTick();
        switch (state) {
            case 1:
                frame++;
                if (frame / frameDiv >= frameLimit) {
                    frame = 0;
                }
                spriteIndex = baseIndex + frame / frameDiv;
                return;

            case 6:
            case 12:
                frame++;
                if (frame / frameDiv >= frameLimit) {
                    frame = 0;
                }
                spriteIndex = baseIndex + frame / frameDiv;
                return;
        }
    }

    /**
     * Draws the current frame with palette -1, in screen coordinates when toScreen is true.
     */
    public final void onRender(boolean toScreen) {
        drawFrame(toScreen, -1);
    }

    /**
     * Selects spriteIndex in roleSet, records offsetX and offsetY as the anchor relative to the
     * frame's centre, and draws with the top-left corner placed so the roleSet anchor lands on (x,
     * y) plus any state shift. States outside 1 to 18 draw nothing but still reach updatePhases.
     */
    private void drawFrame(boolean toScreen, int palette) {
        switch (state) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                int shiftX = 0;
                // State 6 nudges the frame horizontally: 2 pixels below level 3 and 4 from level 3
                // up, negated when mirrored.
                if (state == 6) {
                    if (GameCanvas.currentLevel < 3) {
                        shiftX = transform != 2 ? 2 : -2;
                    } else {
                        shiftX = transform != 2 ? 4 : -4;
                    }
                }
                int shiftY = 0;
                // State 12 uses the same strip as state 6 but is drawn 5 pixels lower.
                if (state == 12) {
                    shiftY = 5;
                }
                // findSlot must run before the getters below, which report on the frame it
                // selects.
                roleSet.findSlot(spriteIndex);
                // mirrored frames are anchored from the opposite side
                if (transform == 2) {
                    // Example: width 20 and anchor offset 6 give offsetX -(20 - 6) + 10 = -4 and a
                    // left edge at x - 14, whereas unmirrored gives 4 and x - 6, mirror images
                    // about the centre.
                    offsetX = -(roleSet.getWidth() - roleSet.getOffsetX()) + roleSet
                            .getWidth() / 2;
                    offsetY = -roleSet.getOffsetY() + roleSet.getHeight() / 2;
                    if (toScreen) {
                        // Only the on-screen path converts through MapController; the else branch
                        // passes x and y unchanged.
                        roleSet.drawTransformed(MapController.worldToScreenX(x)
                                        - (roleSet.getWidth() - roleSet.getOffsetX()) + shiftX,
                                MapController.worldToScreenY(y) - roleSet.getOffsetY()
                                        + shiftY, Graphics.TOP | Graphics.LEFT, transform, palette);
                    } else {
                        roleSet.drawTransformed(x
                                - (roleSet.getWidth() - roleSet.getOffsetX()) + shiftX, y
                                - roleSet.getOffsetY() + shiftY, Graphics.TOP | Graphics.LEFT, transform, palette);
                    }
                } else {
                    offsetX = -roleSet.getOffsetX() + roleSet.getWidth() / 2;
                    offsetY = -roleSet.getOffsetY() + roleSet.getHeight() / 2;
                    if (toScreen) {
                        roleSet.drawTransformed(MapController.worldToScreenX(x)
                                - roleSet.getOffsetX() + shiftX, MapController.worldToScreenY(y)
                                - roleSet.getOffsetY() + shiftY, Graphics.TOP | Graphics.LEFT, transform, palette);
                    } else {
                        roleSet.drawTransformed(x - roleSet.getOffsetX() + shiftX, y
                                - roleSet.getOffsetY() + shiftY, Graphics.TOP | Graphics.LEFT, transform, palette);
                    }
                }
                break;

            default:
                break;
        }
        // Runs after every draw, whatever the state.
        canvas.updatePhases();
    }
}
