import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A sprite sheet or a font, loaded from one pack entry.
 *
 * A sheet entry is: 0, the sheet's colour (3 bytes), a LE u16 frame count, then per frame the LE
 * shorts width, height, dx and dy, then a u8 animation count and per animation a u8 length and
 * that many LE u16 frame numbers. The art is a blank placeholder: every frame is a flat rectangle
 * of its own size in the sheet's colour, drawn at (x + dx, y + dy).
 *
 * A font entry is: 1, the lcdui font size and style, a u8 palette count and one colour per
 * palette. Its glyphs are the host's lcdui Font characters: glyph g draws character g, so
 * charMap maps each character code to itself, and glyph 0 (the blank one) is the font header
 * whose bytes 1 and 2 are the letter spacing and the vertical offset.
 */
final class Sprite
{
    static final byte[] charMap;
    static int textHeight;
    byte[] rawData;
    byte[] metrics;
    byte[] widths;
    byte[] heights;
    short[][] frames;
    int[] frameCounts;
    int paletteCount;
    private short[][] anims;
    private int[] colors;
    private int palette;
    private int lineGap;
    private Font font;

    static
    {
        charMap = new byte[256];
        for (int c = 33; c < 256; ++c)
        {
            charMap[c] = (byte) c;
        }
    }

    void load(final byte[] data, final int offset)
    {
        rawData = data;
    }

    void buildFrames(final int a, final int b, final int c, final int d)
    {
        frames = new short[0][];
        anims = new short[0][];
        frameCounts = new int[] { 1 };
        colors = new int[] { 0 };
        if (rawData == null || rawData.length == 0)
        {
            return;
        }
        int pos = 1;
        if (rawData[0] == 1)
        {
            final int size = rawData[pos++] & 0xFF;
            final int style = rawData[pos++] & 0xFF;
            font = Font.getFont(Font.FACE_SYSTEM, style, size);
            paletteCount = rawData[pos++] & 0xFF;
            colors = new int[paletteCount];
            for (int i = 0; i < paletteCount; ++i, pos += 3)
            {
                colors[i] = readRgb(pos);
            }
            metrics = new byte[1024];
            widths = new byte[256];
            for (int g = 0; g < 256; ++g)
            {
                metrics[g << 2] = (byte) g;
                widths[g] = (byte) font.charWidth((char) (g == 0 ? ' ' : g));
            }
            heights = new byte[] { (byte) font.getHeight() };
            return;
        }
        colors[0] = readRgb(pos);
        pos += 3;
        frames = new short[readShort(pos)][4];
        pos += 2;
        for (int i = 0; i < frames.length; ++i)
        {
            for (int k = 0; k < 4; ++k, pos += 2)
            {
                frames[i][k] = (short) readShort(pos);
            }
        }
        anims = new short[rawData[pos++] & 0xFF][];
        frameCounts = new int[anims.length == 0 ? 1 : anims.length];
        frameCounts[0] = 1;
        for (int i = 0; i < anims.length; ++i)
        {
            anims[i] = new short[rawData[pos++] & 0xFF];
            frameCounts[i] = anims[i].length;
            for (int k = 0; k < anims[i].length; ++k, pos += 2)
            {
                anims[i][k] = (short) readShort(pos);
            }
        }
    }

    private int readShort(final int pos)
    {
        return (short) ((rawData[pos] & 0xFF) | (rawData[pos + 1] & 0xFF) << 8);
    }

    private int readRgb(final int pos)
    {
        return (rawData[pos] & 0xFF) << 16 | (rawData[pos + 1] & 0xFF) << 8 | (rawData[pos + 2] & 0xFF);
    }

    // A flat rectangle mirrored inside its own bounds is unchanged, so the flip flags need no work.
    void drawFrame(final Graphics g, final int frame, final int x, final int y, final int flags, final int a, final int b)
    {
        if (frame >= 0 && frame < frames.length)
        {
            final short[] f = frames[frame];
            g.setColor(colors[0]);
            g.fillRect(x + f[2], y + f[3], f[0], f[1]);
        }
    }

    void drawAnimFrame(final Graphics g, final int anim, final int frame, final int x, final int y, final int a, final int b, final int c)
    {
        if (anims.length > 0 && anim >= 0)
        {
            final short[] sequence = anims[anim % anims.length];
            drawFrame(g, sequence[(frame & 0x7FFFFFFF) % sequence.length], x, y, 0, 0, 0);
        }
    }

    void drawGlyph(final Graphics g, final int frame, final int glyph, final int x, final int y, final int a, final int b, final int c)
    {
        if (font != null && glyph > 32)
        {
            g.setFont(font);
            g.setColor(colors[palette]);
            g.drawChar((char) glyph, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Draws a one-line string, top at y, with the text engine's advance; anchor 8 puts the right
    // edge at x, 1 centres it, anything else puts the left edge at x.
    void drawString(final Graphics g, final String s, int x, final int y, final int anchor)
    {
        int width = -metrics[1];
        for (int i = 0; i < s.length(); ++i)
        {
            width += advance(s.charAt(i) & 0xFF);
        }
        if ((anchor & 8) != 0)
        {
            x -= width;
        }
        else if ((anchor & 1) != 0)
        {
            x -= width >> 1;
        }
        for (int i = 0; i < s.length(); ++i)
        {
            final int c = s.charAt(i) & 0xFF;
            drawGlyph(g, 0, charMap[c] & 0xFF, x, y - metrics[2], 0, 0, 0);
            x += advance(c);
        }
    }

    private int advance(final int c)
    {
        final int glyph = charMap[c] & 0xFF;
        if (c == 32)
        {
            return (widths[0] & 0xFF) + metrics[1];
        }
        return (widths[metrics[glyph << 2] & 0xFF] & 0xFF) - metrics[(glyph << 2) + 1] + metrics[1];
    }

    int getFrameWidth(final int frame)
    {
        return frame >= 0 && frame < frames.length ? frames[frame][0] : 0;
    }

    int getLineHeight()
    {
        return lineGap;
    }

    void setLineHeight(final int gap)
    {
        lineGap = gap;
    }

    void setPalette(final int p)
    {
        if (p >= 0 && p < paletteCount)
        {
            palette = p;
        }
    }
}
