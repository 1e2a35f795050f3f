package app.npc;

import app.npc.imp.NpcEffect;
import app.npc.imp.NpcMonster;

public final class NpcFactory {

    // Kind 1 is the NPC of the story scenes; every other kind is an enemy.
    public static NpcBase create(int kind) {
        if (kind == 1) {
            return new NpcEffect();
        }
        return new NpcMonster(kind);
    }
}
