/*
 * Encodes Android bitmaps as an animated GIF written straight to the caller's stream. start writes
 * the signature. The first addFrame adds the screen, palette and loop block, then each frame
 * writes a control block, a descriptor and LZW data. finish writes the trailer. toIndex and
 * writeScreen must agree on the palette layout, and the LZW fields are shared by emit, addByte and
 * flushBlock and reset for each frame.
 */
package com.quadeno.laban.sticker.provider;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Writes bitmaps as a GIF89a: start(stream), addFrame(bitmap) for each frame, then finish().
 * Colours are mapped onto a fixed 6x6x6 colour cube; pixels under half opacity become the
 * transparent index. The screen takes the first frame's size, and frames loop forever.
 */
public class AnimatedGifEncoder {
    /**
     * First index past the 216 cube colours (0 to 215), so it never collides with a real colour.
     */
    private static final int TRANSPARENT = 216;
    /**
     * In hundredths of a second: each frame shows for 0.1 s.
     */
    private static final int FRAME_DELAY_CS = 10;

    private OutputStream mOut;
    private boolean mStarted;
    /**
     * Set by the first frame, whose size becomes the screen size; start clears it so one encoder
     * can write another file.
     */
    private boolean mHeaderWritten;

    public void start(OutputStream out) throws IOException {
        mOut = out;
        mStarted = true;
        mHeaderWritten = false;
        mOut.write("GIF89a".getBytes("US-ASCII"));
    }

    public void addFrame(Bitmap bitmap) throws IOException {
        if (!mStarted || bitmap == null) {
            return;
        }
        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();
        if (!mHeaderWritten) {
            writeScreen(w, h);
            mHeaderWritten = true;
        }
        final int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        final byte[] indices = new byte[argb.length];
        for (int i = 0; i < argb.length; i++) {
            indices[i] = (byte) toIndex(argb[i]);
        }
        // Graphic control: restore to background, transparent index set.
        mOut.write(new byte[] {0x21, (byte) 0xF9, 4, 0x09,
                FRAME_DELAY_CS & 0xFF, (FRAME_DELAY_CS >> 8) & 0xFF, (byte) TRANSPARENT, 0});
        mOut.write(0x2C);
        writeShort(0);
        writeShort(0);
        writeShort(w);
        writeShort(h);
        mOut.write(0);
        writeLzw(indices);
    }

    public void finish() throws IOException {
        if (!mStarted) {
            return;
        }
        mOut.write(0x3B);
        mOut.flush();
        mStarted = false;
    }

    static int toIndex(int argb) {
        // Alpha 0x7F or lower becomes transparent; 0x80 and up is drawn opaque.
        if ((argb >>> 24) < 0x80) {
            return TRANSPARENT;
        }
        // Each channel is scaled to 0..5 by integer division: 0xFF808080 gives 128*5/255 = 2 for
        // each, so index 2*36+2*6+2 = 86.
        final int r = ((argb >> 16) & 0xFF) * 5 / 255;
        final int g = ((argb >> 8) & 0xFF) * 5 / 255;
        final int b = (argb & 0xFF) * 5 / 255;
        return r * 36 + g * 6 + b;
    }

    private void writeScreen(int w, int h) throws IOException {
        writeShort(w);
        writeShort(h);
        mOut.write(0xF7); // global colour table of 256 entries
        mOut.write(TRANSPARENT);
        mOut.write(0);
        for (int i = 0; i < 256; i++) {
            if (i < TRANSPARENT) {
                // Inverse of toIndex: index 86 gives 2*51 = 102 on each channel; entries 216 to
                // 255 are black.
                mOut.write(i / 36 * 51);
                mOut.write(i / 6 % 6 * 51);
                mOut.write(i % 6 * 51);
            } else {
                mOut.write(new byte[3]);
            }
        }
        // Loop forever (NETSCAPE2.0 application extension).
        mOut.write(new byte[] {0x21, (byte) 0xFF, 11});
        mOut.write("NETSCAPE2.0".getBytes("US-ASCII"));
        // Sub-block of 3 bytes, id 1, loop count 0 (forever), then the terminator.
        mOut.write(new byte[] {3, 1, 0, 0, 0});
    }

    private void writeShort(int v) throws IOException {
        mOut.write(v & 0xFF);
        mOut.write((v >> 8) & 0xFF);
    }

    private int mBits;
    private int mBitCount;
    private final byte[] mBlock = new byte[255];
    private int mBlockSize;

    private void writeLzw(byte[] pixels) throws IOException {
        final int minCodeSize = 8;
        final int clear = 1 << minCodeSize;
        final int eoi = clear + 1;
        mOut.write(minCodeSize);
        mBits = 0;
        mBitCount = 0;
        mBlockSize = 0;
        final HashMap<Integer, Integer> dict = new HashMap<>();
        int next = eoi + 1;
        // Codes start 9 bits wide: 256 is clear, 257 is end of data, and new strings begin at 258.
        int size = minCodeSize + 1;
        emit(clear, size);
        int prefix = pixels.length > 0 ? pixels[0] & 0xFF : 0;
        for (int i = 1; i < pixels.length; i++) {
            final int k = pixels[i] & 0xFF;
            // A string is keyed by its prefix code and next index; prefix stays below 4096, so the
            // key fits in 20 bits.
            final int key = (prefix << 8) | k;
            final Integer code = dict.get(key);
            if (code != null) {
                prefix = code;
                continue;
            }
            emit(prefix, size);
            if (next < 4096) {
                dict.put(key, next);
                // Width grows to 10 bits once code 512 has been assigned, and so on up to 12.
                if (next == (1 << size) && size < 12) {
                    size++;
                }
                next++;
            } else {
                // Table full at 4096 codes: a clear code resets the dictionary and the width to 9
                // bits.
                emit(clear, size);
                dict.clear();
                next = eoi + 1;
                size = minCodeSize + 1;
            }
            prefix = k;
        }
        emit(prefix, size);
        emit(eoi, size);
        if (mBitCount > 0) {
            addByte(mBits & 0xFF);
        }
        flushBlock();
        mOut.write(0);
    }

    private void emit(int code, int size) throws IOException {
        // Packs codes least significant bit first: clear at 9 bits outputs 0x00 and leaves one bit
        // pending.
        mBits |= code << mBitCount;
        mBitCount += size;
        while (mBitCount >= 8) {
            addByte(mBits & 0xFF);
            mBits >>>= 8;
            mBitCount -= 8;
        }
    }

    private void addByte(int b) throws IOException {
        mBlock[mBlockSize++] = (byte) b;
        // GIF sub-blocks hold at most 255 bytes, each preceded by its length.
        if (mBlockSize == 255) {
            flushBlock();
        }
    }

    private void flushBlock() throws IOException {
        if (mBlockSize > 0) {
            mOut.write(mBlockSize);
            mOut.write(mBlock, 0, mBlockSize);
            mBlockSize = 0;
        }
    }
}
