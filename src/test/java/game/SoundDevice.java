// A stand-in for the phone's sound device, for tests. This machine and CI have no sound device, so
// MicroEmulator's Manager.createPlayer, which opens a javax.sound Clip, would make no player. Registered in
// src/test/resources/META-INF/services, this MixerProvider offers one mixer that accepts any clip, plays
// nothing and logs what the game does with each clip: "FRAMES open", "FRAMES loop COUNT", "FRAMES start",
// "FRAMES stop", where FRAMES is the clip's length in sample frames (each NAME.b has its own length).
package game;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public final class SoundDevice extends MixerProvider {

    static { // the default clip device, before any real one
        // Set when the service loader first loads this provider, so AudioSystem.getClip picks this
        // provider's mixer over any real device.
        System.setProperty("javax.sound.sampled.Clip", SoundDevice.class.getName());
    }

    public static final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Anonymous subclass, as the Mixer.Info constructor is protected.
     */
    private static final Mixer.Info INFO = new Mixer.Info("test sound device", "tests", "stand-in", "1") {
    };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        // Ignores the info asked for and makes a fresh mixer on every call.
        return (Mixer) line(Mixer.class);
    }

    private static Object line(Class<?> type) {
        // Held in an array so the handler can update it; stays -1 until an open with an
        // AudioInputStream, so calls before that log -1.
        long[] frames = {-1};
        return Proxy.newProxyInstance(SoundDevice.class.getClassLoader(), new Class<?>[] {type}, (self, m, a) -> {
            String name = m.getName();
            if (name.equals("getMixerInfo")) {
                return INFO;
            } else if (name.equals("isLineSupported")) {
                return true;
            } else if (name.equals("getMaxLines")) {
                return AudioSystem.NOT_SPECIFIED;
            } else if (name.equals("getLine")) {
                return line(Clip.class);
            } else if (name.equals("open") && a != null && a[0] instanceof AudioInputStream) {
                frames[0] = ((AudioInputStream) a[0]).getFrameLength();
                log.add(frames[0] + " open");
            } else if (name.equals("loop")) {
                // The loop count as given, e.g. -1 for Clip.LOOP_CONTINUOUSLY.
                log.add(frames[0] + " loop " + a[0]);
            } else if (name.equals("start") || name.equals("stop")) {
                log.add(frames[0] + " " + name);
            } else if (name.equals("equals")) {
                // Identity, since the fallback below would answer false and 0, breaking any set or
                // map holding lines.
                return self == a[0];
            } else if (name.equals("hashCode")) {
                return System.identityHashCode(self);
            }
            Class<?> r = m.getReturnType();
            // Every other call does nothing and returns 0, false or null, e.g. isOpen is false and
            // getFrameLength is 0.
            return r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
        });
    }
}
