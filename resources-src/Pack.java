/*
 * Reads two text files of records and one file of number tables from resources-src, checks them,
 * and writes five binary files into src/main/resources, along with placeholder PNG images and
 * empty sounds. main runs in a fixed order: records loads the texts and checkGlyphs validates them
 * before texts encodes them, and tables parses the tables before tableFile encodes them. The
 * tables are parsed before the images are built because the glyph sheet widths come from them.
 * Images and sounds are packed by index behind an offset table, and int32 writes every four-byte
 * number little-endian.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Build tool, not part of the app: packs the readable texts and tables beside it into the five
 * resource files that Game reads (layouts in Game.loadIndex, loadAssets and loadTables).
 * Run from the project's root: java resources-src/Pack.java
 */
public class Pack {
    /**
     * Written as the first four bytes of both text files and of the table file, ahead of the
     * record or table count.
     */
    static final int SIGNATURE = -1377724576;
    static final Path SRC = Paths.get("resources-src");
    static final Path OUT = Paths.get("src/main/resources");

    public static void main(String[] args) throws IOException {
        Files.createDirectories(OUT);
        List<String> txt1 = records("txt1.txt");
        List<String> txt2 = records("txt2.txt");
        // The counts are fixed: 20 records in txt1 and 28 + 61 = 89 in txt2; any other count stops
        // the build before any file is written.
        if (txt1.size() != 20 || txt2.size() != 28 + 61) {
            throw new IllegalStateException("want 20 and 89 records, have " + txt1.size() + " and " + txt2.size());
        }
        // The last record of txt2, index 88, lists the extra characters that have glyphs, so it is
        // checked against itself too.
        String extra = txt2.get(28 + 60);
        for (String text : txt1) {
            checkGlyphs(text, extra);
        }
        // An & in a txt2 record is removed only for the check, so it needs no glyph; the record is
        // still written with the & in it.
        for (String text : txt2) {
            checkGlyphs(text.replace("&", ""), extra);
        }
        write("txt1.d", texts(txt1));
        write("txt2.d", texts(txt2));
        List<int[][][]> tables = tables();
        write("nb.d", tableFile(tables));
        // Row i of the first frame of the fifth table holds the widths of glyph set i, one column
        // per glyph, so row 0 needs at least 76 columns and row 1 at least 73.
        int[][] widths = tables.get(4)[0];
        List<byte[]> images = new ArrayList<>();
        // The 40 images are placeholders at the positions the index gives them: 0 and 1 are glyph
        // sheets, 13 and 14 are backgrounds, and every other one is a single transparent pixel.
        for (int i = 0; i < 40; i++) {
            BufferedImage image;
            if (i < 2) {
                // glyph sheets: 11 high, as wide as the set's glyphs (set 1 has 73), blank
                int width = 0;
                for (int g = 0; g < (i == 0 ? 76 : 73); g++) {
                    width += widths[i][g];
                }
                image = new BufferedImage(width, 11, BufferedImage.TYPE_INT_ARGB);
            } else if (i == 13 || i == 14) {
                // full-screen backgrounds, opaque in the app's background colour
                image = new BufferedImage(128, 117, BufferedImage.TYPE_INT_RGB);
                // The colour is filled by hand because a new RGB image starts out black.
                java.awt.Graphics g = image.getGraphics();
                g.setColor(new Color(0x102040));
                g.fillRect(0, 0, 128, 117);
            } else {
                image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            }
            // Each image is encoded to PNG in memory so that index knows every length before it
            // writes the offsets.
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            images.add(png.toByteArray());
        }
        write("gfx", index(images));
        List<byte[]> sounds = new ArrayList<>();
        // 22 sounds of four zero bytes each keep the sound index at its full entry count.
        for (int i = 0; i < 22; i++) {
            sounds.add(new byte[4]);
        }
        write("snd", index(sounds));
    }

    /** Records start at a line "@@ note"; their lines are joined with \r\n. */
    static List<String> records(String name) throws IOException {
        List<String> records = new ArrayList<>();
        // Null until the first @@ line, so the file must start with one; a line before it, or an
        // empty file, throws a NullPointerException.
        StringBuilder text = null;
        for (String line : Files.readAllLines(SRC.resolve(name), StandardCharsets.US_ASCII)) {
            // The rest of an @@ line is ignored; the line only marks where a record begins.
            if (line.startsWith("@@")) {
                if (text != null) {
                    // Trailing line breaks are cut, so blank lines before the next @@ belong to no
                    // record: the lines a, b and an empty line become a\r\nb.
                    records.add(text.toString().replaceAll("(\r\n)+$", ""));
                }
                text = new StringBuilder();
            } else {
                text.append(line).append("\r\n");
            }
        }
        // The last record has no @@ line after it, so it is closed here.
        records.add(text.toString().replaceAll("(\r\n)+$", ""));
        return records;
    }

    /** Every character must have a glyph: a-z, A-Z, 1-9, the extra ones, space, line breaks, ^ and # at a line's start. */
    static void checkGlyphs(String text, String extra) {
        // Lines are checked one at a time, so ^ and # are allowed at the start of every line of a
        // record; anything other than letters, 1-9 and space, including the digit 0, passes only
        // if it appears in extra.
        for (String line : text.split("\r\n")) {
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                boolean ok = c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '1' && c <= '9' || c == ' '
                        || extra.indexOf(c) >= 0 || i == 0 && (c == '^' || c == '#');
                if (!ok) {
                    throw new IllegalStateException("no glyph for '" + c + "' in: " + line);
                }
            }
        }
    }

    /**
     * Layout: the signature, the record count, then each record as a two-byte little-endian length
     * followed by its ASCII bytes; a record of 300 bytes gets the length bytes 44 and 1.
     */
    static byte[] texts(List<String> records) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int32(out, SIGNATURE);
        int32(out, records.size());
        for (String text : records) {
            byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
            out.write(bytes.length & 255);
            out.write(bytes.length >> 8);
            out.write(bytes, 0, bytes.length);
        }
        return out.toByteArray();
    }

    /** Tables as [frame][row][column]. */
    static List<int[][][]> tables() throws IOException {
        // Nested lists are used because the counts are not known in advance: a table line opens a
        // table, a frame line opens a frame in the latest table, and any other line adds a row to
        // the latest frame.
        List<List<List<int[]>>> tables = new ArrayList<>();
        for (String line : Files.readAllLines(SRC.resolve("tables.txt"), StandardCharsets.US_ASCII)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.equals("table")) {
                tables.add(new ArrayList<>());
            } else if (line.equals("frame")) {
                tables.get(tables.size() - 1).add(new ArrayList<>());
            } else {
                // A row's numbers follow the first colon, so a label may come before them; with no
                // colon, indexOf gives -1 and the whole line is read. A row before any table or
                // frame line throws.
                String[] values = line.substring(line.indexOf(':') + 1).trim().split("\\s+");
                int[] row = new int[values.length];
                for (int i = 0; i < values.length; i++) {
                    row[i] = Integer.parseInt(values[i]);
                }
                List<List<int[]>> frames = tables.get(tables.size() - 1);
                frames.get(frames.size() - 1).add(row);
            }
        }
        // Frames may still differ in row count here; tableFile is where equal rows and columns are
        // enforced.
        List<int[][][]> result = new ArrayList<>();
        for (List<List<int[]>> frames : tables) {
            int[][][] table = new int[frames.size()][][];
            for (int f = 0; f < table.length; f++) {
                table[f] = frames.get(f).toArray(new int[0][]);
            }
            result.add(table);
        }
        return result;
    }

    /**
     * Per table: two zero bytes, the frame count, the row count, the column count of each frame,
     * then every value frame by frame and row by row. Counts and values are stored as single bytes
     * holding their low eight bits, so 300 is read back as 44 and -1 as 255.
     */
    static byte[] tableFile(List<int[][][]> tables) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int32(out, SIGNATURE);
        int32(out, tables.size());
        for (int[][][] table : tables) {
            out.write(0);
            out.write(0);
            out.write(table.length);
            out.write(table[0].length);
            for (int[][] frame : table) {
                if (frame.length != table[0].length) {
                    throw new IllegalStateException("every frame of a table needs the same rows");
                }
                // Column counts may differ between frames, but not between rows of one frame.
                out.write(frame[0].length);
            }
            for (int[][] frame : table) {
                for (int[] row : frame) {
                    if (row.length != frame[0].length) {
                        throw new IllegalStateException("every row of a frame needs the same columns");
                    }
                    for (int value : row) {
                        out.write(value);
                    }
                }
            }
        }
        return out.toByteArray();
    }

    /** 2 bytes: N = entries + 1 offsets; N offsets of 4 bytes from the file start; the data. */
    static byte[] index(List<byte[]> entries) {
        // Example with two entries of 3 and 5 bytes: count is 3, data starts at 2 + 12 = 14, and
        // the offsets are 14, 17 and 22. The extra last offset marks the end, so entry i spans
        // offsets i to i+1.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int count = entries.size() + 1;
        out.write(count & 255);
        out.write(count >> 8);
        int offset = 2 + 4 * count;
        for (int i = 0; i < count; i++) {
            int32(out, offset);
            // Only real entries advance the offset, so the final offset written is the end of the
            // last entry.
            if (i < entries.size()) {
                offset += entries.get(i).length;
            }
        }
        for (byte[] entry : entries) {
            out.write(entry, 0, entry.length);
        }
        return out.toByteArray();
    }

    /**
     * Least significant byte first: 258 becomes 2, 1, 0, 0.
     */
    static void int32(ByteArrayOutputStream out, int value) {
        for (int i = 0; i < 4; i++) {
            out.write(value >> (8 * i) & 255);
        }
    }

    /**
     * Overwrites any existing file of the same name and prints its size.
     */
    static void write(String name, byte[] data) throws IOException {
        Files.write(OUT.resolve(name), data);
        System.out.println(name + ": " + data.length + " bytes");
    }
}
