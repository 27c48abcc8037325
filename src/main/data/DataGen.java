/*
 * Builds the game's data files from a text listing. main reads the listing line by line and
 * appends each line's bytes to the current resource's stream. Finished bytes go into resources by
 * id, and each id's bank goes into banks. write then groups the ids by bank and emits info.bar
 * plus one data file per bank. Text and table lines are only gathered at first, and are written
 * when a line of another kind or the end of the listing closes them. Every line passes through
 * expand before its keyword is switched on, and every number goes through value.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Writes the game's data files, info.bar and dataNNN.bar, from the listing resources.txt.
 * Run at build time: java DataGen.java resources.txt outputFolder
 *
 * Listing: "resource ID BANK" starts a resource, whose bytes the lines below it append:
 *   text N              a text block of N entries, entry e reading as its text id (ID << 8 | e)
 *   entry E TEXT        entry E of the text block above instead reads TEXT (\r is a line break)
 *   array S V...        s32 count of S-short groups, then the shorts (big-endian)
 *   table S             a table of arrays of S-short groups; each "row V..." line below is one array
 *   record V...         a level record: u8 count, then the shorts little-endian
 *   le V...             little-endian shorts
 *   bytes V...          bytes
 *   sprite W H RGB [FRAMES ANIMS TIME]   a blank sprite: one W x H module in colour RGB, every frame
 *                       shows it, anim k is one record of frame k lasting TIME ticks
 *   font W H GLYPHS     a font: glyph 0 (space) blank, the others W x H cells; palettes white, yellow, grey, black
 *   tiles C R V         a C x R tile map, every cell V
 * V*N stands for N values V, and V,W,X*N for N groups V W X.
 * Ids with no resource get an empty one in bank 8.
 */
public class DataGen {

    /**
     * Finished resource bytes by id; a TreeMap, so write can take the highest id from lastKey.
     */
    static TreeMap<Integer, byte[]> resources = new TreeMap<>();
    /**
     * Bank number given on each id's resource line; ids missing here fall to bank 8 in write.
     */
    static TreeMap<Integer, Integer> banks = new TreeMap<>();

    public static void main(String[] args) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(args[0]));
        ByteArrayOutputStream bytes = null;
        DataOutputStream out = null;
        // The resource being built, or -1 before the first resource line; the listing needs a
        // resource line before any content line.
        int id = -1;
        // Non-null while a table is open: its raw row lines, expanded only when the table is
        // written.
        List<String> rows = null;
        // Non-null while a text block is open: one string per entry, filled with defaults and
        // overwritten by entry lines.
        String[] text = null;
        int tableStride = 0;
        for (String raw : lines) {
            // Everything from a '#' on is dropped, so a '#' can't appear inside entry text either.
            String line = raw.replaceAll("#.*", "").trim();
            if (line.isEmpty()) {
                continue;
            }
            String[] w = expand(line);
            // Pending blocks are flushed before this line's own case runs. A resource line
            // therefore still writes the closing table or text into the previous resource's
            // stream, before out is replaced.
            if (rows != null && !w[0].equals("row")) {
                writeTable(out, tableStride, rows);
                rows = null;
            }
            if (text != null && !w[0].equals("entry")) {
                writeText(out, text);
                text = null;
            }
            switch (w[0]) {
                case "resource":
                    // out is null only before the first resource, so there is nothing to store
                    // yet.
                    if (out != null) {
                        resources.put(id, bytes.toByteArray());
                    }
                    id = Integer.parseInt(w[1]);
                    banks.put(id, Integer.parseInt(w[2]));
                    // Each resource gets its own buffer, so bytes always belongs to the resource
                    // in id.
                    out = new DataOutputStream(bytes = new ByteArrayOutputStream());
                    break;
                case "text":
                    text = new String[Integer.parseInt(w[1])];
                    for (int e = 0; e < text.length; e++) {
                        // The default entry is the decimal text id. For example, resource 27 entry
                        // 3 gives 27 << 8 | 3 = 6915, so the entry reads "6915".
                        text[e] = Integer.toString(id << 8 | e);
                    }
                    break;
                case "entry":
                    // The text is cut from line, not from w, so '*' and ',' in it stay as written;
                    // the two-character sequence backslash r becomes a carriage return.
                    text[Integer.parseInt(w[1])] = line.split("\\s+", 3)[2].replace("\\r", "\r");
                    break;
                case "array":
                    checkStride(w, 2, Integer.parseInt(w[1]));
                    // The count is in groups, not shorts. For example, "array 3 1,2,3*2" expands
                    // to six values, writes the count 2, then the six shorts.
                    out.writeInt((w.length - 2) / Integer.parseInt(w[1]));
                    for (int i = 2; i < w.length; i++) {
                        out.writeShort(value(w[i]));
                    }
                    break;
                case "table":
                    tableStride = Integer.parseInt(w[1]);
                    rows = new ArrayList<>();
                    break;
                case "row":
                    rows.add(line);
                    break;
                case "record":
                    // The count byte counts shorts, not groups; writeByte keeps only its low 8
                    // bits.
                    out.writeByte(w.length - 1);
                    for (int i = 1; i < w.length; i++) {
                        writeLE(out, value(w[i]));
                    }
                    break;
                case "le":
                    for (int i = 1; i < w.length; i++) {
                        writeLE(out, value(w[i]));
                    }
                    break;
                case "bytes":
                    for (int i = 1; i < w.length; i++) {
                        out.writeByte(value(w[i]));
                    }
                    break;
                case "sprite":
                    // A sprite line with only W H RGB defaults to 16 frames, 16 animations and 4
                    // ticks per record.
                    writeSprite(out, value(w[1]), value(w[2]), value(w[3]), w.length > 4 ? value(w[4]) : 16,
                            w.length > 5 ? value(w[5]) : 16, w.length > 6 ? value(w[6]) : 4);
                    break;
                case "font":
                    writeFont(out, value(w[1]), value(w[2]), value(w[3]));
                    break;
                case "tiles":
                    out.writeByte(value(w[1]));
                    out.writeByte(value(w[2]));
                    // Four zero bytes follow the column and row bytes, before the cells.
                    out.writeInt(0);
                    // One big-endian short per cell, C times R of them; for example, "tiles 4 3 7"
                    // writes twelve shorts of 7.
                    for (int i = value(w[1]) * value(w[2]); i > 0; i--) {
                        out.writeShort(value(w[3]));
                    }
                    break;
                default:
                    throw new IOException("unknown line: " + raw);
            }
        }
        if (rows != null) {
            writeTable(out, tableStride, rows);
        }
        if (text != null) {
            writeText(out, text);
        }
        // The last resource is stored here because no further resource line comes to store it.
        resources.put(id, bytes.toByteArray());
        write(args[1]);
    }

    // V*N stands for N values V, and V,W,X*N for N groups V W X.
    static String[] expand(String line) {
        List<String> out = new ArrayList<>();
        for (String w : line.split("\\s+")) {
            int star = w.indexOf('*');
            for (int n = star < 0 ? 1 : Integer.parseInt(w.substring(star + 1)); n > 0; n--) {
                // Commas split a word even without a star. So "1,2*2" gives 1 2 1 2, "5*3" gives 5
                // 5 5, and "1,2" gives 1 2; keywords pass through unchanged.
                out.addAll(List.of((star < 0 ? w : w.substring(0, star)).split(",")));
            }
        }
        return out.toArray(new String[0]);
    }

    static void checkStride(String[] w, int first, int stride) throws IOException {
        // first is the index of the first value, so the keyword (and for arrays the stride) are
        // not counted.
        if ((w.length - first) % stride != 0) {
            throw new IOException((w.length - first) + " values are not groups of " + stride + ": " + String.join(" ", w));
        }
    }

    static int value(String s) {
        // Only a lower-case "0x" prefix selects hexadecimal; anything else must be a decimal
        // integer, or parseInt throws.
        return s.startsWith("0x") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
    }

    static void writeLE(DataOutputStream out, int v) throws IOException {
        // Low byte first, the reverse of DataOutputStream's writeShort.
        out.writeByte(v & 0xFF);
        out.writeByte(v >> 8 & 0xFF);
    }

    static void writeTable(DataOutputStream out, int stride, List<String> rows) throws IOException {
        // Layout: s32 row count, then per row an s32 group count and its big-endian shorts.
        out.writeInt(rows.size());
        for (String row : rows) {
            // Rows are kept as raw lines and expanded here, so each row's first word is the
            // keyword "row" and index 1 starts the values.
            String[] w = expand(row);
            checkStride(w, 1, stride);
            out.writeInt((w.length - 1) / stride);
            for (int i = 1; i < w.length; i++) {
                out.writeShort(value(w[i]));
            }
        }
    }

    static void writeText(DataOutputStream out, String[] text) throws IOException {
        // The entry count is a u16, then per entry a length and its ASCII bytes with no
        // terminator.
        out.writeShort(text.length);
        for (String entry : text) {
            byte[] b = entry.getBytes("US-ASCII");
            // Lengths of 255 or more are written as byte 255 followed by a u16 length. For
            // example, 300 becomes FF 01 2C.
            if (b.length >= 255) {
                out.writeByte(255);
                out.writeShort(b.length);
            } else {
                out.writeByte(b.length);
            }
            out.write(b);
        }
    }

    // The layout Sprite.load reads: modules, frames, animations, palettes.
    static void writeSprite(DataOutputStream out, int w, int h, int rgb, int frames, int anims, int time) throws IOException {
        // One module of W x H, using colour index 1.
        out.writeByte(1);
        out.writeByte(w);
        out.writeByte(h);
        out.writeByte(1);
        out.writeByte(frames);
        for (int f = 0; f < frames; f++) {
            // Each frame has one part: module 0 at offset 0,0 with flags 0.
            out.write(new byte[] {1, 0, 0, 0, 0});
        }
        out.writeByte(anims);
        for (int a = 0; a < anims; a++) {
            // Each animation is one record: frame a modulo frames, duration time, then dx, dy and
            // flags all 0. A frames value of 0 throws here when anims is above 0.
            out.write(new byte[] {1, (byte) (a % frames), (byte) time, 0, 0, 0});
        }
        // One palette of two colours: colour 0 is 0, so alpha 0 and clear; colour 1 is the given
        // RGB made opaque.
        out.writeByte(1);
        out.writeByte(2);
        out.writeInt(0);
        out.writeInt(0xFF000000 | rgb);
    }

    static void writeFont(DataOutputStream out, int w, int h, int glyphs) throws IOException {
        out.writeByte(glyphs);
        for (int g = 0; g < glyphs; g++) {
            out.writeByte(w);
            out.writeByte(h);
            // Glyph 0 uses colour index 0, which is clear in every palette, so it draws nothing;
            // the others use index 1.
            out.writeByte(g == 0 ? 0 : 1);
        }
        // Zero frames and zero animations: a font is only modules and palettes.
        out.writeByte(0);
        out.writeByte(0);
        int[] colours = {0xFFFFFF, 0xFFE040, 0x808080, 0x000000};
        out.writeByte(colours.length);
        // Each of the four palettes has a clear colour 0 and its own opaque colour 1, so
        // setPalette picks the text colour.
        out.writeByte(2);
        for (int colour : colours) {
            out.writeInt(0);
            out.writeInt(0xFF000000 | colour);
        }
    }

    static void write(String folder) throws IOException {
        Files.createDirectories(Paths.get(folder));
        // Ids run from 0 to the highest listed id, and every gap is filled.
        int count = resources.lastKey() + 1;
        TreeMap<Integer, List<byte[]>> files = new TreeMap<>();
        int[] entries = new int[count];
        for (int i = 0; i < count; i++) {
            int bank = banks.getOrDefault(i, 8);
            List<byte[]> file = files.computeIfAbsent(bank, b -> new ArrayList<>());
            // Each info entry holds the bank in the top byte and the index within that bank's file
            // below it. For example, ids 0 and 1 in bank 9 and a missing id 2 give 0x09000000,
            // 0x09000001 and 0x08000000.
            entries[i] = bank << 24 | file.size();
            // Ids are visited in ascending order, so entries within a bank file keep id order.
            file.add(resources.getOrDefault(i, new byte[0]));
        }
        try (DataOutputStream info = new DataOutputStream(new FileOutputStream(folder + "/info.bar"))) {
            // The header is a fixed byte 15, then the s32 id count, then one s32 entry per id.
            info.writeByte(15);
            info.writeInt(count);
            for (int entry : entries) {
                info.writeInt(entry);
            }
        }
        for (int bank : files.keySet()) {
            // The bank is zero-padded to three digits, so bank 9 becomes data009.bar; the file
            // holds an s32 entry count, then per entry an s32 length and its bytes.
            try (DataOutputStream data = new DataOutputStream(new FileOutputStream(String.format("%s/data%03d.bar", folder, bank)))) {
                data.writeInt(files.get(bank).size());
                for (byte[] b : files.get(bank)) {
                    data.writeInt(b.length);
                    data.write(b);
                }
            }
        }
    }
}
