import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Build-time generator of the game's resource packs. It reads src/packs/packs.txt and writes each
 * pack into the class output folder, in the format GameCanvas.openResource reads: one count byte
 * N, N little-endian u32 offsets relative to the first data byte, then the data of N - 1 entries.
 *
 * Commands of packs.txt (one a line, '#' starts a comment):
 *   pack NAME                 starts the pack written to OUT/NAME
 *   empty                     an entry of size 0 (read back as null)
 *   texts FILE L...           for each layer L of FILE: the layer bytes, then its offset table
 *   sheet RRGGBB              a placeholder sheet entry in one flat colour; followed by
 *     frames N W H DX DY      N frames of W x H drawn at (x + DX, y + DY)
 *     anim F...               an animation of the listed frame numbers
 *   font SIZE STYLE RRGGBB... a font entry: lcdui size and style, then one colour per palette
 *   midi NOTE...              a minimal MIDI file playing the notes
 *   table FILE [SECTION]      rows of numbers: u16 rows, u16 columns, then s16 values
 *   grid FILE [SECTION]       rows of numbers (or of digits) as bytes, row-major: u8 width,
 *                             u8 height, bytes
 *   level WORLD LAYOUT        a level: the layout's tiles, fog and objects grids, the world's
 *                             params, buildings, units, triggers, actions and messages tables,
 *                             and its text layer 7
 * A SECTION is the part of a file after a line [SECTION], up to the next [...] line.
 */
public final class PackGenerator
{
    private static File sourceDir;
    private static File outDir;
    private static String packName;
    private static final List<byte[]> entries = new ArrayList<>();
    private static ByteArrayOutputStream sheet;
    private static int sheetFrames;
    private static ByteArrayOutputStream sheetBody;
    private static ByteArrayOutputStream sheetAnims;
    private static int sheetAnimCount;

    public static void main(final String[] args) throws Exception
    {
        sourceDir = new File(args[0]);
        outDir = new File(args[1]);
        outDir.mkdirs();
        for (String line : Files.readAllLines(new File(sourceDir, "packs.txt").toPath(), StandardCharsets.UTF_8))
        {
            final int hash = line.indexOf('#');
            if (hash == 0 || (hash > 0 && Character.isWhitespace(line.charAt(hash - 1))))
            {
                line = line.substring(0, hash);
            }
            final String[] w = line.trim().split("\\s+");
            if (w[0].length() == 0)
            {
                continue;
            }
            if (!w[0].equals("frames") && !w[0].equals("anim"))
            {
                endSheet();
            }
            switch (w[0])
            {
                case "pack":
                    endPack();
                    packName = w[1];
                    break;
                case "empty":
                    entries.add(new byte[0]);
                    break;
                case "texts":
                    for (int i = 2; i < w.length; ++i)
                    {
                        addTextLayer(w[1], Integer.parseInt(w[i]));
                    }
                    break;
                case "sheet":
                    sheet = new ByteArrayOutputStream();
                    sheet.write(0);
                    writeRgb(sheet, w[1]);
                    sheetFrames = 0;
                    sheetBody = new ByteArrayOutputStream();
                    sheetAnims = new ByteArrayOutputStream();
                    sheetAnimCount = 0;
                    break;
                case "frames":
                    for (int n = Integer.parseInt(w[1]); n > 0; --n)
                    {
                        for (int k = 2; k < 6; ++k)
                        {
                            writeShort(sheetBody, Integer.parseInt(w[k]));
                        }
                        ++sheetFrames;
                    }
                    break;
                case "anim":
                    sheetAnims.write(w.length - 1);
                    for (int k = 1; k < w.length; ++k)
                    {
                        writeShort(sheetAnims, Integer.parseInt(w[k]));
                    }
                    ++sheetAnimCount;
                    break;
                case "font":
                {
                    final ByteArrayOutputStream font = new ByteArrayOutputStream();
                    font.write(1);
                    font.write(Integer.parseInt(w[1]));
                    font.write(Integer.parseInt(w[2]));
                    font.write(w.length - 3);
                    for (int k = 3; k < w.length; ++k)
                    {
                        writeRgb(font, w[k]);
                    }
                    entries.add(font.toByteArray());
                    break;
                }
                case "midi":
                    entries.add(midi(w));
                    break;
                case "table":
                    addTable(w[1], w.length > 2 ? w[2] : null, false);
                    break;
                case "grid":
                    addTable(w[1], w.length > 2 ? w[2] : null, true);
                    break;
                case "level":
                    for (final String grid : new String[] { "tiles", "fog", "objects" })
                    {
                        addTable(w[2], grid, true);
                    }
                    for (final String table : new String[] { "params", "buildings", "units", "triggers", "actions", "messages" })
                    {
                        addTable(w[1], table, false);
                    }
                    addTextLayer(w[1], 7);
                    break;
                default:
                    throw new IllegalArgumentException("packs.txt: unknown command " + w[0]);
            }
        }
        endSheet();
        endPack();
    }

    private static void endSheet()
    {
        if (sheet != null)
        {
            writeShort(sheet, sheetFrames);
            sheet.writeBytes(sheetBody.toByteArray());
            sheet.write(sheetAnimCount);
            sheet.writeBytes(sheetAnims.toByteArray());
            entries.add(sheet.toByteArray());
            sheet = null;
        }
    }

    private static void endPack() throws Exception
    {
        if (packName == null)
        {
            return;
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(entries.size() + 1);
        int offset = 0;
        for (int i = 0; i <= entries.size(); ++i)
        {
            writeInt(out, offset);
            if (i < entries.size())
            {
                offset += entries.get(i).length;
            }
        }
        for (final byte[] entry : entries)
        {
            out.writeBytes(entry);
        }
        try (FileOutputStream file = new FileOutputStream(new File(outDir, packName)))
        {
            file.write(out.toByteArray());
        }
        entries.clear();
        packName = null;
    }

    // A text layer: each entry's bytes end in a 0 separator; the offset table holds a LE short
    // count, then for each entry the LE short position where the next entry starts.
    private static void addTextLayer(final String file, final int layer) throws Exception
    {
        final List<String> texts = new ArrayList<>();
        int current = -1;
        for (final String line : Files.readAllLines(new File(sourceDir, file).toPath(), StandardCharsets.UTF_8))
        {
            final String t = line.trim();
            if (t.length() == 0 || t.startsWith("#"))
            {
                continue;
            }
            if (t.startsWith("["))
            {
                current = t.startsWith("[layer") ? Integer.parseInt(t.substring(6, t.length() - 1).trim()) : -1;
                continue;
            }
            if (current != layer)
            {
                continue;
            }
            int split = 0;
            while (split < t.length() && Character.isDigit(t.charAt(split)))
            {
                ++split;
            }
            final int index = Integer.parseInt(t.substring(0, split));
            while (texts.size() <= index)
            {
                texts.add("");
            }
            texts.set(index, t.substring(split).replaceFirst("^[ \t]", "").replace("\\n", "\n"));
        }
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        final ByteArrayOutputStream index = new ByteArrayOutputStream();
        writeShort(index, texts.size());
        for (final String text : texts)
        {
            data.writeBytes(text.getBytes(StandardCharsets.ISO_8859_1));
            data.write(0);
            writeShort(index, data.size());
        }
        entries.add(data.toByteArray());
        entries.add(index.toByteArray());
    }

    private static void addTable(final String file, final String section, final boolean asBytes) throws Exception
    {
        final List<int[]> rows = new ArrayList<>();
        int columns = 0;
        boolean inside = section == null;
        for (final String line : Files.readAllLines(new File(sourceDir, file).toPath(), StandardCharsets.UTF_8))
        {
            final String t = line.replaceAll("#.*", "").trim();
            if (t.startsWith("["))
            {
                inside = t.equals("[" + section + "]");
                continue;
            }
            if (t.length() == 0 || !inside)
            {
                continue;
            }
            final String[] w = asBytes && t.matches("[0-9.]+") ? t.replace('.', '0').split("") : t.split("[\\s,]+");
            final int[] row = new int[w.length];
            for (int k = 0; k < w.length; ++k)
            {
                row[k] = Integer.parseInt(w[k]);
            }
            columns = Math.max(columns, row.length);
            rows.add(row);
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (asBytes)
        {
            out.write(columns);
            out.write(rows.size());
        }
        else
        {
            writeShort(out, rows.size());
            writeShort(out, columns);
        }
        for (final int[] row : rows)
        {
            for (int k = 0; k < columns; ++k)
            {
                final int value = k < row.length ? row[k] : 0;
                if (asBytes)
                {
                    out.write(value);
                }
                else
                {
                    writeShort(out, value);
                }
            }
        }
        entries.add(out.toByteArray());
    }

    // A format-0 MIDI file with one track: each note plays for a quarter note on channel 0.
    private static byte[] midi(final String[] w)
    {
        final ByteArrayOutputStream track = new ByteArrayOutputStream();
        for (int k = 1; k < w.length; ++k)
        {
            final int note = Integer.parseInt(w[k]);
            track.writeBytes(new byte[] { 0, (byte) 0x90, (byte) note, 96, 0x60, (byte) 0x80, (byte) note, 0 });
        }
        track.writeBytes(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k' });
        final int length = track.size();
        out.writeBytes(new byte[] { (byte) (length >>> 24), (byte) (length >>> 16), (byte) (length >>> 8), (byte) length });
        out.writeBytes(track.toByteArray());
        return out.toByteArray();
    }

    private static void writeRgb(final ByteArrayOutputStream out, final String hex)
    {
        final int rgb = Integer.parseInt(hex, 16);
        out.write(rgb >> 16);
        out.write(rgb >> 8);
        out.write(rgb);
    }

    private static void writeShort(final ByteArrayOutputStream out, final int value)
    {
        out.write(value);
        out.write(value >> 8);
    }

    private static void writeInt(final ByteArrayOutputStream out, final int value)
    {
        writeShort(out, value);
        writeShort(out, value >> 16);
    }
}
