/*
 * Supplies one software mixer so that javax.sound can open output lines on a machine with no audio
 * hardware. The mixer and its lines are dynamic proxies built by device. Each proxy's handler
 * answers calls by method name, tracks its own open flag and format, and returns a zero, false or
 * null default for any method it does not name. write sleeps as long as the bytes would take to
 * play, so the MIDI synthesizer feeding it runs at real speed.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A sound card for the tests, which run where there is none: one mixer whose output lines take
 * audio at its real rate and discard it, so that Java's MIDI synthesizer, and with it
 * MicroEmulator's MIDI player, can open and play.
 */
public class NullMixerProvider extends MixerProvider {
    /**
     * It is an anonymous subclass because the Mixer.Info constructor is protected.
     */
    static final Mixer.Info INFO = new Mixer.Info("Null mixer", "tests", "discards audio", "1") {};
    /**
     * This is the only format offered: 44100 Hz, 16-bit, stereo, signed, little-endian. That makes
     * a frame 4 bytes.
     */
    static final Line.Info OUTPUT = new DataLine.Info(SourceDataLine.class, new AudioFormat(44100, 16, 2, true, false));

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    /**
     * The requested info is ignored, and each call returns a fresh proxy with its own state.
     */
    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) device(Mixer.class);
    }

    /**
     * type is Mixer or SourceDataLine. One handler class serves both, so mixer and line methods go
     * through the same name switch.
     */
    static Object device(final Class<?> type) {
        return Proxy.newProxyInstance(NullMixerProvider.class.getClassLoader(), new Class<?>[] {type}, new InvocationHandler() {
            boolean open;
            AudioFormat format = ((DataLine.Info) OUTPUT).getFormats()[0];

            public Object invoke(Object self, Method method, Object[] args) throws Exception {
                String name = method.getName();
                if (name.equals("open")) {
                    open = true;
                    // A no-argument open (mixer or line) keeps the current format.
                    // SourceDataLine.open(format) and open(format, size) replace it with args[0].
                    if (args != null && args.length > 0) {
                        format = (AudioFormat) args[0];
                    }
                } else if (name.equals("close")) {
                    open = false;
                } else if (name.equals("write")) {
                    // args[2] is len in write(byte[], int, int). For example, 17640 bytes at
                    // 4-byte frames and 44100 frames per second sleeps 1000 * 17640 / 176400 = 100
                    // ms, and the whole length is reported as written.
                    int bytes = (Integer) args[2];
                    Thread.sleep((long) (1000 * bytes / (format.getFrameSize() * format.getFrameRate())));
                    return bytes;
                } else if (name.equals("getLine")) {
                    // Whatever line is asked for, a new SourceDataLine proxy is returned.
                    return device(SourceDataLine.class);
                } else if (name.equals("isLineSupported")) {
                    // Only SourceDataLine outputs are reported as supported. There are no target
                    // (input) lines.
                    return ((Line.Info) args[0]).getLineClass() == SourceDataLine.class;
                } else if (name.equals("getSourceLineInfo")) {
                    return new Line.Info[] {OUTPUT};
                } else if (name.equals("getTargetLineInfo")) {
                    return new Line.Info[0];
                } else if (name.equals("getSourceLines") || name.equals("getTargetLines")) {
                    return new Line[0];
                } else if (name.equals("getControls")) {
                    return new Control[0];
                } else if (name.equals("getControl")) {
                    // Line.getControl signals an unsupported control type with
                    // IllegalArgumentException, and this device has no controls at all.
                    throw new IllegalArgumentException("no controls");
                } else if (name.equals("getMixerInfo")) {
                    return INFO;
                } else if (name.equals("getLineInfo")) {
                    return OUTPUT;
                } else if (name.equals("getFormat")) {
                    return format;
                } else if (name.equals("isOpen") || name.equals("isRunning") || name.equals("isActive")) {
                    return open;
                } else if (name.equals("getBufferSize") || name.equals("available")) {
                    // This is a tenth of a second of audio: 4 * 44100 / 10 = 17640 bytes.
                    // available reports the same figure, so a writer always sees the whole buffer
                    // free.
                    return format.getFrameSize() * (int) format.getFrameRate() / 10;
                } else if (name.equals("hashCode")) {
                    // Identity hashCode and equals let the proxies work as keys and in lists.
                    // Without these branches, equals would fall through to the boolean default and
                    // be false even for the same proxy.
                    return System.identityHashCode(self);
                } else if (name.equals("equals")) {
                    return self == args[0];
                }
                Class<?> result = method.getReturnType();
                if (result == boolean.class) {
                    return false;
                } else if (result == int.class) {
                    // Mixer.getMaxLines uses AudioSystem.NOT_SPECIFIED to mean there is no limit
                    // on lines.
                    return name.equals("getMaxLines") ? AudioSystem.NOT_SPECIFIED : 0;
                } else if (result == long.class) {
                    return 0L;
                } else if (result == float.class) {
                    return 0f;
                }
                // Void methods such as start, stop, drain and flush end here, as does any method
                // returning another object type.
                return null;
            }
        });
    }
}
