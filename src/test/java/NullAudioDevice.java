/*
 * Gives the sound system one mixer that is a dynamic proxy implementing both Mixer and
 * SourceDataLine, with every call routed to invoke on this same instance. invoke picks its answer
 * by method name: open stores the format and sets the open flag, close clears it, and write sleeps
 * for the bytes' playing time before reporting them all written. getLine returns the proxy itself,
 * so the mixer and its only line share one format and one open flag. Any other method gets a fixed
 * value, or a zero, false, empty array or null chosen from its return type.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Test stand-in for a sound card, for machines without one: a mixer whose output line takes the
 * audio in real time and discards it, so the host's MIDI player can run.
 */
public final class NullAudioDevice extends MixerProvider implements InvocationHandler
{
    private static final Mixer.Info INFO = new Mixer.Info("Null audio", "tests", "discards audio", "1") {};
    /**
     * Built in the field initializer with this as handler; getMixer ignores the requested info and
     * returns this one object every time.
     */
    private final Object mixer = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Mixer.class, SourceDataLine.class }, this);
    /**
     * Used by write and getFormat until open supplies another: 44100 Hz, 16-bit, stereo, signed,
     * little-endian, so 4 bytes a frame.
     */
    private AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
    private boolean open;

    public Mixer.Info[] getMixerInfo()
    {
        return new Mixer.Info[] { INFO };
    }

    public Mixer getMixer(final Mixer.Info info)
    {
        return (Mixer) mixer;
    }

    public Object invoke(final Object proxy, final Method m, final Object[] a) throws Throwable
    {
        final String n = m.getName();
        if (n.equals("open"))
        {
            // Line.open() has no arguments and keeps the current format; the open calls that take
            // a format carry it first.
            format = a != null && a.length > 0 ? (AudioFormat) a[0] : format;
            open = true;
        }
        else if (n.equals("close"))
        {
            open = false;
        }
        else if (n.equals("write"))
        {
            // a[2] is the length argument of write(byte[], int, int); with the default format,
            // 4096 bytes over 44100 × 4 bytes a second sleeps 23 ms, pacing the writer in real
            // time.
            Thread.sleep((long) ((Integer) a[2] * 1000L / (format.getFrameRate() * format.getFrameSize())));
            return a[2];
        }
        // open and close fall through to here, and their void return type ends at the null on the
        // last line.
        final Class<?> r = m.getReturnType();
        if (n.equals("getMixerInfo"))
        {
            return INFO;
        }
        if (n.equals("getFormat"))
        {
            return format;
        }
        if (n.startsWith("getSourceLineInfo") || n.equals("getLineInfo"))
        {
            final DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
            // getSourceLineInfo declares an array return and getLineInfo a single one, so the
            // return type picks the shape.
            return r.isArray() ? new Line.Info[] { info } : info;
        }
        if (n.equals("getLine"))
        {
            return proxy;
        }
        if (n.equals("isOpen") || n.equals("isLineSupported"))
        {
            // Only a request whose line class is SourceDataLine is reported as supported.
            return n.equals("isOpen") ? open : ((Line.Info) a[0]).getLineClass() == SourceDataLine.class;
        }
        if (n.equals("getBufferSize") || n.equals("available") || n.equals("getMaxLines"))
        {
            return 4096;
        }
        if (n.equals("hashCode"))
        {
            // Without these two branches the fallbacks below would answer 0 and false, even for
            // the proxy compared with itself.
            return System.identityHashCode(proxy);
        }
        if (n.equals("equals"))
        {
            return proxy == a[0];
        }
        if (r.isArray())
        {
            return java.lang.reflect.Array.newInstance(r.getComponentType(), 0);
        }
        if (r == boolean.class)
        {
            return Boolean.FALSE;
        }
        // Remaining int, long and float returns get zero; object returns get null.
        return r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : r == float.class ? (Object) 0f : null;
    }
}
