/*
 * Encodes frames into a GIF89a stream in one pass. addFrame cuts each frame's ARGB pixels down to
 * at most 256 colours through quantize and box. It then writes a graphic control extension with
 * the delay, an image descriptor with a local colour table, and the indices packed by writeLzw,
 * which in turn uses writeCode and putByte. The screen header is written lazily by the first frame
 * or by finish, so start must come first and setRepeat must come before the first frame; the frame
 * rate may change between frames.
 */
package com.melvozo.editor.totd.gif;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes an animated GIF89a: call start, the settings, addFrame per picture, then finish. Every
 * frame gets its own 256-colour table (median cut) and is scaled to the size of the first one.
 */
public class AnimatedGifEncoder {
    private OutputStream out;
    private int width, height;
    private int repeat = -1; // -1 plays once, 0 loops forever
    private int delay; // 1/100 s
    private boolean headerWritten;
    private final byte[] block = new byte[256];
    private int blockLen, bitBuf, bitCount, codeSize, nextCode;
    private final int[] hashKeys = new int[8192], hashCodes = new int[8192];

    public void start(OutputStream os) {
        out = os;
        headerWritten = false;
        width = height = 0;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    /**
     * Rounds to whole hundredths of a second: 12 fps gives round(8.33) = 8, so 80 ms per frame. A
     * rate of 0 or less keeps the previous delay.
     */
    public void setFrameRate(float fps) {
        if (fps > 0) delay = Math.round(100f / fps);
    }

    public void addFrame(Bitmap bitmap) throws IOException {
        if (width == 0) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        } else if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            // Later frames are scaled to the first frame's size, because the screen size is
            // written only once.
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        addFrame(pixels, width, height);
    }

    /** Encodes one frame of ARGB pixels; the first frame fixes the picture size. */
    void addFrame(int[] argb, int w, int h) throws IOException {
        if (width == 0) {
            width = w;
            height = h;
        }
        writeHeader();
        byte[] palette = new byte[768];
        byte[] indexed = quantize(argb, palette);
        // Graphic control extension: block size 4 and packed byte 0, so there is no transparency;
        // the delay follows it.
        out.write(new byte[]{0x21, (byte) 0xF9, 4, 0});
        writeShort(delay);
        out.write(new byte[]{0, 0, 0x2C});
        writeShort(0);
        writeShort(0);
        writeShort(width);
        writeShort(height);
        out.write(0x87); // local colour table of 256 entries
        out.write(palette);
        writeLzw(indexed);
    }

    public void finish() throws IOException {
        writeHeader();
        out.write(0x3B);
        out.flush();
    }

    private void writeHeader() throws IOException {
        if (headerWritten) return;
        headerWritten = true;
        out.write("GIF89a".getBytes("US-ASCII"));
        writeShort(width);
        writeShort(height);
        out.write(new byte[]{0x70, 0, 0}); // no global colour table
        // Without this extension players do not loop the animation, so it is written only for a
        // repeat of 0 or more, with the count as a little-endian short.
        if (repeat >= 0) {
            out.write(new byte[]{0x21, (byte) 0xFF, 11});
            out.write("NETSCAPE2.0".getBytes("US-ASCII"));
            out.write(new byte[]{3, 1});
            writeShort(repeat);
            out.write(0);
        }
    }

    private void writeShort(int v) throws IOException {
        out.write(v & 0xFF);
        out.write((v >> 8) & 0xFF);
    }

    /**
     * Median cut over 5-5-5 bit colours: splits the box with the most pixels times colour spread
     * along its widest channel until there are 256 boxes; each box's average is a palette entry.
     */
    private static byte[] quantize(int[] argb, byte[] palette) {
        int[] hist = new int[32768];
        // hist counts the pixels of each 15-bit colour; keys then lists the colours present in
        // ascending order, n of them.
        for (int c : argb) hist[key(c)]++;
        int[] keys = new int[32768];
        int n = 0;
        for (int k = 0; k < 32768; k++) if (hist[k] > 0) keys[n++] = k;
        List<int[]> boxes = new ArrayList<>();
        boxes.add(box(keys, hist, 0, n));
        while (boxes.size() < 256) {
            int[] box = null;
            for (int[] b : boxes) {
                // A box is split only if it holds at least two colours; the product is widened to
                // long so that pixel count times spread cannot overflow.
                if (b[1] - b[0] > 1 && (box == null || (long) b[2] * b[4] > (long) box[2] * box[4])) box = b;
            }
            // Once every box is down to one colour the loop ends with fewer than 256 entries, and
            // the unused palette entries stay 0.
            if (box == null) break;
            // Sorts by the chosen channel: its 5-bit value is copied above bit 15, so the sort
            // orders by that channel first and then by the whole key, and the mask then removes
            // it.
            for (int i = box[0]; i < box[1]; i++) keys[i] |= ((keys[i] >> box[3]) & 31) << 15;
            Arrays.sort(keys, box[0], box[1]);
            for (int i = box[0]; i < box[1]; i++) keys[i] &= 0x7FFF;
            // the first part takes half the pixels; each part keeps at least one colour
            int m = box[0], left = 0;
            // Example: counts 5, 1, 1, 1 (total 8) stop after the first colour, since left = 5 ≥
            // 4, giving parts of one and three colours; the m < end-1 test always leaves one
            // colour for the second part.
            do {
                left += hist[keys[m++]];
            } while (m < box[1] - 1 && left < box[2] / 2);
            boxes.remove(box);
            boxes.add(box(keys, hist, box[0], m));
            boxes.add(box(keys, hist, m, box[1]));
        }
        int[] lookup = new int[32768];
        for (int b = 0; b < boxes.size(); b++) {
            long r = 0, g = 0, bl = 0, total = 0;
            for (int i = boxes.get(b)[0]; i < boxes.get(b)[1]; i++) {
                int k = keys[i], w = hist[k];
                r += (long) ((k >> 10) & 31) * w;
                g += (long) ((k >> 5) & 31) * w;
                bl += (long) (k & 31) * w;
                total += w;
                lookup[k] = b;
            }
            if (total == 0) continue;
            // Weighted average of 5-bit values scaled to 0..255: a box of pure red value 31 gives
            // 31*w*255/(31*w) = 255.
            palette[b * 3] = (byte) (r * 255 / (31 * total));
            palette[b * 3 + 1] = (byte) (g * 255 / (31 * total));
            palette[b * 3 + 2] = (byte) (bl * 255 / (31 * total));
        }
        byte[] indexed = new byte[argb.length];
        for (int i = 0; i < argb.length; i++) indexed[i] = (byte) lookup[key(argb[i])];
        return indexed;
    }

    /** {start, end, pixels, shift of the widest channel, its spread} of keys[start..end). */
    private static int[] box(int[] keys, int[] hist, int start, int end) {
        int pixels = 0;
        int[] min = {31, 31, 31}, max = {0, 0, 0};
        for (int i = start; i < end; i++) {
            pixels += hist[keys[i]];
            for (int ch = 0; ch < 3; ch++) {
                int v = (keys[i] >> (10 - 5 * ch)) & 31;
                min[ch] = Math.min(min[ch], v);
                max[ch] = Math.max(max[ch], v);
            }
        }
        int ch = 0;
        for (int c = 1; c < 3; c++) if (max[c] - min[c] > max[ch] - min[ch]) ch = c;
        return new int[]{start, end, pixels, 10 - 5 * ch, max[ch] - min[ch]};
    }

    private static int key(int c) {
        // Keeps the top 5 bits of red, green and blue and drops alpha: 0xFFFF8000 gives 31<<10 |
        // 16<<5 | 0 = 0x7E00.
        return ((c >> 9) & 0x7C00) | ((c >> 6) & 0x3E0) | ((c >> 3) & 0x1F);
    }

    /** LZW with 8-bit roots as the GIF spec has it: clear 256, end 257, codes up to 12 bits. */
    private void writeLzw(byte[] data) throws IOException {
        out.write(8);
        blockLen = bitBuf = bitCount = 0;
        codeSize = 9;
        resetTable();
        writeCode(256);
        int prefix = data.length > 0 ? data[0] & 0xFF : 0;
        for (int i = 1; i < data.length; i++) {
            int c = data[i] & 0xFF, key = (prefix << 8) | c;
            // The multiplicative hash keeps the top 13 bits, a slot in 0..8191; at most 3838
            // entries exist at once, so linear probing always reaches an empty slot.
            int slot = (key * 0x9E3779B1 >>> 19);
            while (hashKeys[slot] != -1 && hashKeys[slot] != key) slot = (slot + 1) & 8191;
            if (hashKeys[slot] == key) {
                prefix = hashCodes[slot];
                continue;
            }
            writeCode(prefix);
            if (nextCode < 4096) {
                hashKeys[slot] = key;
                hashCodes[slot] = nextCode++;
            } else {
                // At 4096 the table is full: it is cleared and a clear code is sent so the decoder
                // restarts at 9 bits, and c becomes a fresh one-byte prefix.
                resetTable();
                writeCode(256);
            }
            prefix = c;
        }
        if (data.length > 0) writeCode(prefix);
        writeCode(257);
        // Leftover bits go out as a last zero-padded byte, then the partial sub-block follows, and
        // a zero-length block ends the data.
        if (bitCount > 0) putByte(bitBuf);
        if (blockLen > 0) {
            out.write(blockLen);
            out.write(block, 0, blockLen);
        }
        out.write(0);
    }

    private void resetTable() {
        Arrays.fill(hashKeys, -1);
        nextCode = 258;
    }

    /** Writes a code, then widens the codes once the table has outgrown them (the decoder's view). */
    private void writeCode(int code) throws IOException {
        // Codes are packed least-significant bit first; at most 7 leftover bits plus 12 new ones
        // sit in bitBuf, which fits an int.
        bitBuf |= code << bitCount;
        bitCount += codeSize;
        while (bitCount >= 8) {
            putByte(bitBuf & 0xFF);
            bitBuf >>>= 8;
            bitCount -= 8;
        }
        if (code == 256) codeSize = 9;
        else if (nextCode >= (1 << codeSize) && codeSize < 12) codeSize++;
    }

    private void putByte(int b) throws IOException {
        block[blockLen++] = (byte) b;
        if (blockLen == 255) {
            out.write(255);
            out.write(block, 0, 255);
            blockLen = 0;
        }
    }
}
