/*
 * Writes an animated GIF89a to the caller's stream, in the order start, addFrame for each frame,
 * finish. The first addFrame also writes the screen size, the palette and the loop extension, so
 * its bitmap fixes the picture's size. Each frame's pixels are mapped onto the palette and
 * LZW-coded through writeLzw and emit, which share the data, bits and bitCount fields, reset for
 * every frame.
 */
package com.cylerio.deepselfie.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes an animated GIF89a: one fixed palette of 6 x 7 x 6 colours, LZW-coded frames looping
 * forever, each shown for DELAY hundredths of a second.
 */
public class AnimatedGifEncoder {

    private static final int DELAY = 30;
    private OutputStream out;
    private boolean firstFrame;

    public boolean start(OutputStream os) {
        out = os;
        firstFrame = true;
        try {
            out.write("GIF89a".getBytes());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Adds a frame; the first one sets the picture's size. */
    public boolean addFrame(Bitmap bitmap) {
        if (out == null || bitmap == null) {
            return false;
        }
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if (firstFrame) {
                firstFrame = false;
                writeShort(width);
                writeShort(height);
                // global colour table of 256 entries, no background, square pixels
                out.write(new byte[]{(byte) 0xF7, 0, 0});
                for (int i = 0; i < 256; i++) {
                    // 6 x 7 x 6 = 252 colours: red level c / 42, green (c / 6) % 7, blue c % 6.
                    // Example i = 100: red 2 gives 102, green 2 gives 85, blue 4 gives 204;
                    // entries 252 to 255 repeat entry 251.
                    int c = Math.min(i, 251);
                    out.write(new byte[]{(byte) (c / 42 * 51), (byte) (c / 6 % 7 * 255 / 6), (byte) (c % 6 * 51)});
                }
                // application extension: loop forever
                out.write(new byte[]{0x21, (byte) 0xFF, 11});
                out.write("NETSCAPE2.0".getBytes());
                // Sub-block of 3: id 1, loop count 0 (forever), then the block terminator.
                out.write(new byte[]{3, 1, 0, 0, 0});
            }
            // graphic control extension with the delay, then the image descriptor
            out.write(new byte[]{0x21, (byte) 0xF9, 4, 0, DELAY, 0, 0, 0, 0x2C, 0, 0, 0, 0});
            writeShort(width);
            writeShort(height);
            // No local colour table and no interlace, so the global palette applies.
            out.write(0);
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            byte[] indexed = new byte[pixels.length];
            for (int i = 0; i < pixels.length; i++) {
                int p = pixels[i];
                // Same order as the palette: r * 6 / 256 * 42 + g * 7 / 256 * 6 + b * 6 / 256.
                // White gives 5 * 42 + 6 * 6 + 5 = 251, the last real entry.
                indexed[i] = (byte) (((p >> 16) & 0xff) * 6 / 256 * 42 + ((p >> 8) & 0xff) * 7 / 256 * 6 + (p & 0xff) * 6 / 256);
            }
            writeLzw(indexed);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean finish() {
        try {
            out.write(0x3B);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void writeShort(int value) throws IOException {
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }

    private ByteArrayOutputStream data;
    private int bits;
    private int bitCount;

    /**
     * Codes are packed low bit first above the pending bits. Example: clear 256 at 9 bits writes
     * byte 0x00 and leaves one pending bit.
     */
    private void emit(int code, int codeSize) {
        bits |= code << bitCount;
        bitCount += codeSize;
        while (bitCount >= 8) {
            data.write(bits & 0xff);
            bits >>>= 8;
            bitCount -= 8;
        }
    }

    /** LZW with 8-bit pixels: codes of 9 to 12 bits, a clear code when the table is full. */
    private void writeLzw(byte[] pixels) throws IOException {
        final int clear = 256;
        data = new ByteArrayOutputStream();
        bits = 0;
        bitCount = 0;
        Map<Integer, Integer> table = new HashMap<>();
        int codeSize = 9;
        // 256 is clear and 257 end of information, so new codes start at 258.
        int next = clear + 2;
        emit(clear, codeSize);
        int prefix = pixels[0] & 0xff;
        for (int i = 1; i < pixels.length; i++) {
            int k = pixels[i] & 0xff;
            // The key packs the current code (below 4096) and the next byte into one int.
            Integer code = table.get(prefix << 8 | k);
            if (code != null) {
                prefix = code;
                continue;
            }
            emit(prefix, codeSize);
            // At 4096 codes the table is full: a clear is sent at the current width and coding
            // restarts at 9 bits.
            if (next == 4096) {
                emit(clear, codeSize);
                table.clear();
                next = clear + 2;
                codeSize = 9;
            } else {
                // When next reaches 512 the size grows to 10 before that entry is added, and so on
                // up to 12 bits from 2048.
                if (next >= 1 << codeSize) codeSize++;
                table.put(prefix << 8 | k, next++);
            }
            prefix = k;
        }
        emit(prefix, codeSize);
        emit(clear + 1, codeSize);
        // The last partial byte goes out with its high bits zero.
        if (bitCount > 0) data.write(bits & 0xff);
        // The minimum code size of 8 tells the decoder to start at 9-bit codes.
        out.write(8);
        byte[] bytes = data.toByteArray();
        // Sub-blocks of at most 255 bytes, each led by its length: 600 bytes become 255, 255 and
        // 90, and the zero after them ends the image.
        for (int i = 0; i < bytes.length; i += 255) {
            int n = Math.min(255, bytes.length - i);
            out.write(n);
            out.write(bytes, i, n);
        }
        out.write(0);
    }
}
