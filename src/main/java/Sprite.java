/*
 * Decodes a sprite chunk in load into per-module sizes, per-frame part lists, one packed array of
 * animation records with per-animation start offsets, and the raw palette bytes. Drawing runs
 * paintAnimFrame, then draw, then paintModule, each stage adding its offsets and folding in mirror
 * bits. colours() resolves module colours lazily for each palette from rawData and caches them.
 * The text methods treat modules as glyphs through glyphMap, measuring each glyph plus a one-pixel
 * gap. initFont must run before drawText, which reads fontMetrics; the substring window and
 * lastWidth are static and shared by all instances.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The game's sprite, animation and bitmap-font resource, read from one data chunk. Modules are
 * filled cells of one palette colour; frames place modules; animations are 5-byte records.
 *
 * Chunk layout (all counts and sizes are unsigned bytes, offsets signed bytes):
 *   module count, then per module: width, height, colour index
 *   frame count, then per frame: part count, then per part: module, dx, dy, flags
 *   animation count, then per animation: record count, then per record: frame, duration, dx, dy, flags
 *   palette count, colours per palette, then per palette its colours as ARGB ints (alpha 0 is clear)
 * Record flags: bit 0 mirrors the frame, 0x10 and 0x20 raise the slot's loop and end events.
 * For a font, module i is glyph i.
 */
public final class Sprite {

    // The [substringStart, substringEnd) window that drawText draws; -1 draws the whole text.
    static int substringStart = -1;
    static int substringEnd = -1;
    static byte[] glyphMapAlt;
    // Width in pixels of the text last measured.
    static int lastWidth;

    // Number of palettes.
    int frameCount;
    // Palette colours, module colour indices and each palette's offset: needed only to build a palette.
    byte[] rawData;
    byte[] moduleData;
    int[] frameOffsets;
    // Animation records, 5 bytes each; animOffsets[anim] is the anim's first record.
    byte[] frameData;
    int[] animOffsets;
    /**
     * Indexed by a text byte read unsigned (0..255); its value, also read unsigned, is the module
     * drawn for that byte.
     */
    byte[] glyphMap;
    // [0] is the glyph height, [1] the gap between lines.
    byte[] fontMetrics;

    /**
     * The selected palette; a value at or above the palette count draws with palette 0, as chosen
     * in colours.
     */
    private int palette;
    /**
     * For each palette, the resolved ARGB colour of every module; an entry stays null until
     * setFrame builds it.
     */
    private int[][] paletteCache;
    private int[] moduleWidth;
    private int[] moduleHeight;
    /**
     * For each frame, four ints per part: module, dx and dy read signed, then flags read unsigned.
     */
    private int[][] frameParts;

    /**
     * offset moves forward with every field read, so the sections must appear in the documented
     * order.
     */
    void load(byte[] data, int offset) {
        int count = data[offset++] & 0xFF;
        moduleWidth = new int[count];
        moduleHeight = new int[count];
        moduleData = new byte[count];
        for (int i = 0; i < count; i++) {
            moduleWidth[i] = data[offset++] & 0xFF;
            moduleHeight[i] = data[offset++] & 0xFF;
            moduleData[i] = data[offset++];
        }
        count = data[offset++] & 0xFF;
        frameParts = new int[count][];
        for (int i = 0; i < count; i++) {
            // The part count byte times four ints per part.
            int[] parts = frameParts[i] = new int[(data[offset++] & 0xFF) * 4];
            for (int p = 0; p < parts.length; p += 4) {
                parts[p] = data[offset++] & 0xFF;
                parts[p + 1] = data[offset++];
                parts[p + 2] = data[offset++];
                parts[p + 3] = data[offset++] & 0xFF;
            }
        }
        count = data[offset++] & 0xFF;
        // animOffsets has one more slot than there are animations, so getFrameCount can subtract
        // neighbours; slot 0 stays 0.
        animOffsets = new int[count + 1];
        int start = offset;
        for (int i = 0; i < count; i++) {
            int records = data[offset++] & 0xFF;
            // The first pass only sums record counts. For example, animations of 2 and 3 records
            // give {0, 2, 5}, a 25-byte frameData, and anim 1 starting at byte 10.
            animOffsets[i + 1] = animOffsets[i] + records;
            offset += records * 5;
        }
        frameData = new byte[animOffsets[count] * 5];
        // The second pass rereads from start and copies each animation's records back to back,
        // dropping their count bytes.
        offset = start;
        for (int i = 0; i < count; i++) {
            int length = (data[offset++] & 0xFF) * 5;
            System.arraycopy(data, offset, frameData, animOffsets[i] * 5, length);
            offset += length;
        }
        // From here frameCount counts palettes, not frames.
        frameCount = data[offset++] & 0xFF;
        int colours = data[offset++] & 0xFF;
        frameOffsets = new int[frameCount];
        for (int i = 0; i < frameCount; i++) {
            // This is the byte offset of each palette; with two colours each, palette i starts at
            // 8 * i.
            frameOffsets[i] = i * colours * 4;
        }
        rawData = new byte[frameCount * colours * 4];
        System.arraycopy(data, offset, rawData, 0, rawData.length);
        paletteCache = new int[frameCount][];
    }

    // Builds the module colours of one palette, so the sprite draws once the raw data is gone.
    void setFrame(int pal, int a, int b, int c) {
        int[] colours = new int[moduleData.length];
        for (int m = 0; m < colours.length; m++) {
            // A module's colour index selects a 4-byte colour inside the palette. For example,
            // DataGen's sprite module uses index 1, so in palette 0 it is read at byte 4.
            int at = frameOffsets[pal] + (moduleData[m] & 0xFF) * 4;
            // Read big-endian, matching the writeInt that DataGen uses for colours.
            colours[m] = (rawData[at] & 0xFF) << 24 | (rawData[at + 1] & 0xFF) << 16 | (rawData[at + 2] & 0xFF) << 8 | rawData[at + 3] & 0xFF;
        }
        paletteCache[pal] = colours;
    }

    // The current palette's colours; an unprepared sprite builds them on first use, and a palette
    // that can no longer be built falls back to the first one built.
    private int[] colours() {
        int pal = palette < frameCount ? palette : 0;
        if (paletteCache[pal] == null && rawData != null) {
            // Built on demand only while rawData still exists.
            setFrame(pal, 0, -1, -1);
        }
        // If the palette is still missing, pal becomes the lowest palette index already built; if
        // none is built, the result is null and paintModule draws nothing.
        for (int i = 0; paletteCache[pal] == null && i < frameCount; i++) {
            pal = i;
        }
        return paletteCache[pal];
    }

    void setPalette(int p) {
        palette = p;
    }

    int getFrameIndex() {
        return palette;
    }

    void release() {
        rawData = null;
        moduleData = null;
        frameOffsets = null;
        paletteCache = null;
        frameParts = null;
        frameData = null;
    }

    int getFrameCount(int anim) {
        return animOffsets[anim + 1] - animOffsets[anim];
    }

    int getFrameTime(int anim, int frame) {
        return frameData[(animOffsets[anim] + frame) * 5 + 1] & 0xFF;
    }

    void paintModule(Graphics g, int module, int x, int y, int flags) {
        int[] colours = colours();
        // Only the alpha byte decides whether a module is drawn; any non-zero alpha fills opaquely
        // with the RGB.
        if (colours != null && (colours[module] >>> 24) != 0) {
            g.setColor(colours[module] & 0xFFFFFF);
            g.fillRect(x, y, moduleWidth[module], moduleHeight[module]);
        }
    }

    // x of part p of a frame; a mirrored frame (flags bit 0) extends to the left of its anchor.
    private int partX(int[] parts, int p, int flags) {
        // Mirroring reflects the part's span around the anchor. For example, dx 2 and width 5 give
        // -7, so the span -7..-2 reflects 2..7.
        return (flags & 1) != 0 ? -parts[p + 1] - moduleWidth[parts[p]] : parts[p + 1];
    }

    void draw(Graphics g, int frame, int x, int y, int flags, int a, int b) {
        int[] parts = frameParts[frame];
        for (int p = 0; p < parts.length; p += 4) {
            int module = parts[p];
            int dx = partX(parts, p, flags);
            // a and b are extra offsets added to every part on top of x, y and the part's own dx,
            // dy.
            paintModule(g, module, x + dx + a, y + parts[p + 2] + b, flags ^ parts[p + 3]);
        }
    }

    void paintAnimFrame(Graphics g, int anim, int frame, int x, int y, int flags, int a, int b) {
        // Each record is 5 bytes: frame, duration, dx, dy, flags.
        int at = (animOffsets[anim] + frame) * 5;
        // A mirrored call flips the record's own x offset as well as the frame's parts.
        int dx = (flags & 1) != 0 ? -frameData[at + 2] : frameData[at + 2];
        // The & binds before ^, so only bit 0 of the record's flags toggles the caller's mirror
        // bit.
        draw(g, frameData[at] & 0xFF, x + dx, y + frameData[at + 3], flags ^ frameData[at + 4] & 1, a, b);
    }

    // r = left, top, right, bottom of a frame in 8.8 fixed point, relative to (x, y).
    void getAnimationRect(int[] r, int frame, int x, int y, int flags, int a, int b) {
        int[] parts = frameParts[frame];
        int left = 0, top = 0, right = 0, bottom = 0;
        for (int p = 0; p < parts.length; p += 4) {
            int module = parts[p];
            int dx = partX(parts, p, flags);
            // The first part seeds all four edges. A frame with no parts gives a zero-size box at
            // (x + a, y + b).
            if (p == 0 || dx < left) left = dx;
            if (p == 0 || parts[p + 2] < top) top = parts[p + 2];
            if (p == 0 || dx + moduleWidth[module] > right) right = dx + moduleWidth[module];
            if (p == 0 || parts[p + 2] + moduleHeight[module] > bottom) bottom = parts[p + 2] + moduleHeight[module];
        }
        // + binds before <<, so the sum is shifted. For example, left -3, x 10 and a 0 give 7 << 8
        // = 1792.
        r[0] = left + x + a << 8;
        r[1] = top + y + b << 8;
        r[2] = right + x + a << 8;
        r[3] = bottom + y + b << 8;
    }

    void getAnimFrameRect(int[] r, int anim, int frame, int a, int b) {
        int at = (animOffsets[anim] + frame) * 5;
        // The record's dx and dy stand in for x and y, and only the record's own bit 0 mirrors;
        // the caller supplies no flags here.
        getAnimationRect(r, frameData[at] & 0xFF, frameData[at + 2], frameData[at + 3], frameData[at + 4] & 1, a, b);
    }

    // A font's glyphs are its modules, all as tall as glyph 0; lines are 3 pixels apart.
    void initFont() {
        // Only glyph 0's height is kept, so all glyphs are taken to share it.
        fontMetrics = new byte[] {(byte) moduleHeight[0], 3};
    }

    int getLineSpacing() {
        return fontMetrics[1];
    }

    private int glyph(byte code) {
        return glyphMap[code & 0xFF] & 0xFF;
    }

    int measureText(byte[] text, int start, int end, boolean f) {
        if (start == -1) {
            start = 0;
            end = text.length;
        }
        int width = 0;
        for (int i = start; i < end; i++) {
            // Each glyph adds its width plus a one-pixel gap, including after the last. For
            // example, widths 4 and 5 give 11.
            width += moduleWidth[glyph(text[i])] + 1;
        }
        // Stored statically, so the most recent measurement from any font is the one kept.
        lastWidth = width;
        return width;
    }

    void setText(byte[] text, boolean f) {
        measureText(text, -1, -1, f);
    }

    void drawText(Graphics g, byte[] text, int x, int y, int anchor) {
        // The static window applies to every drawText call until it is reset to -1.
        int start = substringStart == -1 ? 0 : substringStart;
        int end = substringEnd == -1 ? text.length : substringEnd;
        int width = measureText(text, start, end, false);
        int height = fontMetrics[0] & 0xFF;
        if ((anchor & Graphics.HCENTER) != 0) {
            // Centering and right alignment use the measured width, which includes the trailing
            // gap; with neither flag, x is the left edge, and with neither vertical flag, y is the
            // top.
            x -= width >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        for (int i = start; i < end; i++) {
            int module = glyph(text[i]);
            paintModule(g, module, x, y, 0);
            x += moduleWidth[module] + 1;
        }
    }

    // Lines the text takes wrapped to maxWidth; a space where a line is broken becomes a line feed.
    int countLines(byte[] text, int maxWidth) {
        int lines = 1, width = 0, lastSpace = -1, widthAtSpace = 0;
        for (int i = 0; i < text.length; i++) {
            // Both LF and CR end a line and reset the break search.
            if (text[i] == 10 || text[i] == 13) {
                lines++;
                width = 0;
                lastSpace = -1;
                continue;
            }
            if (text[i] == ' ') {
                lastSpace = i;
                widthAtSpace = width;
            }
            width += moduleWidth[glyph(text[i])] + 1;
            // A line breaks only at a space already seen on it; a word wider than maxWidth with no
            // earlier space is left on one line.
            if (width > maxWidth && lastSpace >= 0) {
                // The caller's array is changed in place, so drawing it afterwards shows the
                // breaks.
                text[lastSpace] = 10;
                lines++;
                // The width left is what follows the space. For example, with maxWidth 20, glyphs
                // 4 wide and a space 2 wide, "aaa b" reaches 23 at b and drops to 23 - (15 + 3) =
                // 5.
                width -= widthAtSpace + moduleWidth[glyph((byte) ' ')] + 1;
                lastSpace = -1;
            }
        }
        return lines;
    }
}
