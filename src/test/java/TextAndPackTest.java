/*
 * Starts the game once and parks it on screen 0, then calls GameCanvas' private static pack and
 * text methods through Phone.call, reading their results back from GameCanvas statics such as
 * lineEnds, lineWidths, pageCount and textIndex. The parameter-type arrays are built in start from
 * classes loaded through the game's loader, so getDeclaredMethod finds the game's own signatures.
 * The font's row height sets cell, and with the line gap of 3 it sets step, which both the
 * asserted page heights and ink's pixel scan depend on. layout and canvas reset cachedLayer to -1
 * so each call lays out afresh instead of reusing an earlier layout.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;

/** GameCanvas' pack reading, text layers, wrapping, paging and anchors, on the built packs. */
public class TextAndPackTest
{
    /**
     * Short names for parameter types: II is two ints, IBB an int and two byte arrays, STR one
     * String.
     */
    static final Class<?> I = int.class, B = byte[].class;
    static final Class<?>[] II = { I, I }, IBB = { I, B, B }, STR = { String.class };
    static Class<?>[] layoutText, drawText, drawTextBox;
    static Object fonts, font, g, image;
    static int cell, step;

    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
        assertTrue(Phone.waitFor("screenId", 5, 20000));
        Phone.set("GameCanvas", "screenId", (byte) 0); // screen 0 leaves the text statics alone
        Phone.frames(2);
        fonts = Phone.get("GameState", "fonts");
        font = ((Object[]) fonts)[0];
        // Graphics is loaded through Phone.loader so it is the same class as the game's parameter
        // type.
        Class<?> s = font.getClass(), gr = Phone.loader.loadClass("javax.microedition.lcdui.Graphics");
        layoutText = new Class[] { fonts.getClass(), s, I, I, I, I, I, I };
        drawText = new Class[] { gr, fonts.getClass(), s, I, I, I, I, I, I, I, I, I };
        drawTextBox = new Class[] { gr, s, I, I, I, I, I, boolean.class };
        // cell is the first entry of the font's heights array, read with the Sprite field.
        cell = ((byte[]) Phone.field("Sprite", "heights").get(font))[0];
        java.lang.reflect.Method gap = s.getDeclaredMethod("setLineHeight", I);
        gap.setAccessible(true);
        gap.invoke(font, 3);
        step = cell + 3; // a line's height plus a gap of 3 to the next
    }

    static Object gc(String m, Class<?>[] t, Object... a) throws Exception { return Phone.call("GameCanvas", m, t, a); }

    static int num(String f) throws Exception { return Phone.num("GameCanvas", f); }

    /**
     * Copies only the first n entries, so comparisons cover just the laid-out lines.
     */
    static int[] ints(String f, int n) throws Exception { return Arrays.copyOf((int[]) Phone.get("GameCanvas", f), n); }

    static byte[] read(int i) throws Exception { return (byte[]) gc("readResource", new Class[] { I }, i); }

    /**
     * ISO-8859-1 maps each byte to one char, so offsets and the NUL terminators line up with the
     * pack bytes.
     */
    static String str(byte[] b, int from, int len) { return new String(b, from, len, java.nio.charset.StandardCharsets.ISO_8859_1); }

    // {start, length} of an entry
    static int[] span(int layer, int entry) throws Exception
    {
        int start = (Integer) gc("getTextStart", II, layer, entry);
        // getTextLength takes the start that getTextStart returned as its third argument.
        return new int[] { start, (Integer) gc("getTextLength", new Class[] { I, I, I }, layer, entry, start) };
    }

    static void layout(int layer, int entry, int w, int h, int page) throws Exception
    {
        Phone.set("GameCanvas", "cachedLayer", -1); // no cached layout
        // Arguments: the fonts, null for the Sprite parameter, layer, entry, 0, maximum width,
        // maximum height and page.
        gc("layoutText", layoutText, fonts, null, layer, entry, 0, w, h, page);
    }

    // A black image for the white text; the cached layout is dropped.
    static void canvas() throws Exception
    {
        Phone.set("GameCanvas", "cachedLayer", -1);
        image = Phone.loader.loadClass("javax.microedition.lcdui.Image").getMethod("createImage", II).invoke(null, 320, 40);
        g = image.getClass().getMethod("getGraphics").invoke(image);
        g.getClass().getMethod("fillRect", I, I, I, I).invoke(g, 0, 0, 320, 40);
    }

    // Leftmost and rightmost lit columns of the two text lines drawn from y 5.
    static int[] ink() throws Exception
    {
        int[] px = new int[320 * 40], out = { 999, -1, 999, -1 };
        image.getClass().getMethod("getRGB", int[].class, I, I, I, I, I, I).invoke(image, px, 0, 320, 0, 0, 320, 40);
        for (int i = 0; i < 2 * cell * 320; ++i)
        {
            // i walks 2 × cell rows of 320 pixels: band is the line and i / 320 % cell the row
            // within it, so with cell 10 and step 13, i = 12 × 320 reads band 1, row 2, at image
            // row 5 + 13 + 2 = 20.
            int band = i / 320 / cell, x = i % 320;
            // The mask drops alpha, so any non-black colour counts as ink.
            if ((px[(5 + band * step + i / 320 % cell) * 320 + x] & 0xFFFFFF) != 0)
            {
                out[2 * band] = Math.min(out[2 * band], x);
                out[2 * band + 1] = Math.max(out[2 * band + 1], x);
            }
        }
        return out;
    }

    @Test
    public void packEntriesReadOnlyForwardUntilReopened() throws Exception
    {
        gc("openResource", STR, "/t0");
        assertEquals("Loading\0", str(read(4), 0, 8));
        // Asking for entry 12 reads past entries 5 to 11; asking again for 5 afterwards gives
        // null, since reading only moves forward.
        byte[] credits = read(12); // skips entries 5..11
        assertEquals("Design\0", str(credits, 0, 7));
        assertEquals("playing!\0", str(credits, credits.length - 9, 9));
        assertNull("already passed", read(5));
        assertEquals(10, read(13)[0]);
        // Entry 13 is the last entry of /t0, so 14 gives null.
        assertNull("past the last entry", read(14));
        gc("openResource", STR, "/t0");
        assertEquals("a re-open rewinds", 3, read(5)[0]);
        gc("openResource", STR, "/dd8");
        // Entry 0 of /dd8 has size 0 and reads as null; entry 1 begins with the MIDI file header
        // "MThd".
        assertNull("size 0", read(0));
        assertEquals("MThd", str(read(1), 0, 4));
        // A stream that passes at most one byte a read and three a skip gives the same entries.
        gc("openResource", STR, "/t0");
        // Wrapping the open stream so reads return one byte and skips at most three checks that
        // readResource keeps reading and skipping until it has the full count.
        final InputStream whole = (InputStream) Phone.get("GameCanvas", "resourceCursor");
        Phone.set("GameCanvas", "resourceCursor", new DataInputStream(new InputStream()
        {
            public int read() throws IOException { return whole.read(); }

            public int read(byte[] b, int off, int len) throws IOException { return whole.read(b, off, Math.min(len, 1)); }

            public long skip(long n) throws IOException { return whole.skip(Math.min(n, 3)); }
        }));
        assertEquals("Loading\0", str(read(4), 0, 8));
        assertArrayEquals(credits, read(12));
        gc("closeResource", new Class[0]);
    }

    @Test
    public void offsetTableAndScannedSeparatorsGiveTheSameEntries() throws Exception
    {
        // Layer 1 is the one built with an offset table; span(1, i) reads it through textIndex.
        byte[] data = ((byte[][]) Phone.get("GameCanvas", "textLayers"))[1];
        int[] s = span(1, 36);
        assertEquals("New game", str(data, s[0], s[1]));
        assertArrayEquals(new int[] { 0, 19 }, span(1, 0));
        assertEquals("a missing entry is empty", 0, span(1, 1)[1]);
        short[][] index = (short[][]) Phone.get("GameCanvas", "textIndex");
        // An entry number one past the end of the index gives {-1, -1}.
        assertArrayEquals(new int[] { -1, -1 }, span(1, index[1].length));
        // Loading the same bytes into layer 7 with null for the offset table makes the game scan
        // for separators, and the index must match layer 1's.
        gc("loadTextLayer", IBB, 7, data, null);
        assertArrayEquals(index[1], index[7]);
        gc("unloadTextLayer", new Class[] { I }, 7);
        // After unloading, any entry of layer 7 gives {-1, -1}.
        assertArrayEquals(new int[] { -1, -1 }, span(7, 0));
    }

    @Test
    public void wrapsGreedilyAtSpacesAndBreaksAtNewlines() throws Exception
    {
        byte[] text = ((byte[][]) Phone.get("GameCanvas", "textLayers"))[2];
        layout(2, 175, 100, 999, 0);
        // lineCount holds the last line's index, hence the + 1.
        int lines = num("lineCount") + 1, widest = 0;
        int[] ends = ints("lineEnds", lines), widths = ints("lineWidths", lines);
        assertTrue(lines > 2);
        assertEquals(span(2, 175)[0] + span(2, 175)[1], ends[lines - 1]);
        for (int i = 0; i < lines; ++i)
        {
            // Each line is 1 to 100 pixels wide and, except the last, ends at a space.
            assertTrue(widths[i] > 0 && widths[i] <= 100 && (i == lines - 1 || text[ends[i]] == ' '));
            widest = Math.max(widest, widths[i]);
        }
        assertEquals(widest, ints("pageWidths", 1)[0]);
        // The page height adds step for each line after the first: with cell 10, step 13 and four
        // lines, 10 + 3 × 13 = 49.
        assertEquals(cell + (lines - 1) * step, ints("pageHeights", 1)[0]);
        // A width of exactly the first line's width keeps the same first break; one pixel less
        // moves it earlier.
        layout(2, 175, widths[0], 999, 0);
        assertEquals("a line of exactly maxWidth fits", ends[0], ints("lineEnds", 1)[0]);
        layout(2, 175, widths[0] - 1, 999, 0);
        assertTrue(ints("lineEnds", 1)[0] < ends[0]);
        layout(3, 9, 300, 999, 0); // "Our testers\nand you, for playing!"
        assertEquals(1, num("lineCount"));
        // The newline after "Our testers", 11 bytes in, ends the first line even though 300 pixels
        // would fit more; lineCount 1 means two lines.
        assertEquals(span(3, 9)[0] + 11, ints("lineEnds", 1)[0]);
    }

    @Test
    public void pagesHoldWhatFitsAndResumeWhereTheyStopped() throws Exception
    {
        // A height of cell + step fits exactly two lines, and page 99 lays out every page in one
        // call.
        layout(2, 175, 100, cell + step, 99); // two lines a page, all at once
        int pages = num("pageCount"), lines = num("lineCount") + 1;
        int[] ends = ints("lineEnds", lines), widths = ints("lineWidths", lines), starts = ints("pageLineStart", pages + 1);
        // Two lines a page rounds up: five lines make (5 + 1) / 2 = 3 pages.
        assertEquals((lines + 1) / 2, pages);
        for (int p = 1; p < pages; ++p)
        {
            assertEquals(2 * p, ints("pageFirstLine", pages)[p]);
            // Each page starts one byte past the previous line's end, after the space it broke at.
            assertEquals(ends[2 * p - 1] + 1, starts[p]);
        }
        assertEquals(ends[lines - 1], starts[pages]);
        // Mode 0 repeats layoutText and mode 1 drawText, one page per call; each call extends
        // pageCount to p + 1, and together the calls must give the same line ends and widths as
        // the single call above.
        for (int mode = 0; mode < 2; ++mode) // page by page: layoutText, then drawText
        {
            canvas();
            for (int p = 0; p < pages; ++p)
            {
                Object last = mode == 0 ? gc("layoutText", layoutText, fonts, null, 2, 175, 0, 100, cell + step, p)
                        : gc("drawText", drawText, g, fonts, null, 2, 175, 0, 0, 5, 100, cell + step, p, 0);
                assertTrue("true on the last page", mode == 0 || last.equals(p == pages - 1));
                assertEquals("stops once the next page begins", p + 1, num("pageCount"));
            }
            assertArrayEquals(ends, ints("lineEnds", lines));
            assertArrayEquals(widths, ints("lineWidths", lines));
        }
    }

    @Test
    public void numberArgumentsAreMeasuredAndDrawnInOrder() throws Exception
    {
        // The layer's entries are "%n+%n", "7+40321" and "+", split by NULs; "\0007" is the escape
        // \000 followed by '7'.
        gc("loadTextLayer", IBB, 7, "%n+%n\0007+40321\0+\0".getBytes("ISO-8859-1"), null);
        int[][] seen = new int[4][];
        for (int k = 0; k < 4; ++k)
        {
            gc("setLineArg", II, 0, k == 2 ? -1 : 7);
            gc("setLineArg", II, 1, k == 2 ? -1 : 40321);
            gc("setLineArg", II, 10, 5); // dropped
            canvas();
            // k = 0 draws entry 0 with arguments 7 and 40321, k = 1 the literal entry 1, k = 2
            // entry 0 with arguments -1, and k = 3 entry 2, "+".
            gc("drawText", drawText, g, fonts, null, 7, k == 3 ? 2 : k == 1 ? 1 : 0, 0, 0, 5, 300, 40, 0, 0);
            // Each run records the measured width and the rightmost lit column of the first line.
            seen[k] = new int[] { ints("lineWidths", 1)[0], ink()[1] };
        }
        assertArrayEquals("%n+%n with 7, 40321", seen[1], seen[0]);
        assertArrayEquals("a negative argument prints nothing", seen[3], seen[2]);
        gc("unloadTextLayer", new Class[] { I }, 7);
    }

    @Test
    public void textBlockAnchorsShiftEachLineByItsMeasuredWidth() throws Exception
    {
        int[][] lit = new int[3][];
        for (int k = 0; k < 3; ++k)
        {
            canvas();
            // k picks the MIDP anchor LEFT (4), HCENTER (1) or RIGHT (8) at x 160; for two lines
            // the call returns step.
            assertEquals("two lines", step, gc("drawTextBox", drawTextBox, g, font, 3, 9, 160, 5, new int[] { 4, 1, 8 }[k], true));
            lit[k] = ink();
        }
        int[] w = ints("lineWidths", 2); // from the last, right-anchored call
        for (int line = 0; line < 2; ++line)
        {
            // Centring starts each line half its width left of the left-anchored run, and right
            // anchoring a full width left: a 61-pixel line starts 30 pixels further left when
            // centred.
            assertEquals(lit[0][2 * line] - (w[line] >> 1), lit[1][2 * line]);
            assertEquals(lit[0][2 * line] - w[line], lit[2][2 * line]);
        }
        // Entry 36 of layer 1, "New game", fits on one line, so the call returns 0.
        assertEquals("one line", 0, gc("drawTextBox", drawTextBox, g, font, 1, 36, 160, 5, 1, true));
    }
}
