package com.tormerio.emoticon.view;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decodes an animated GIF into full-size frames with their delays. read returns STATUS_OK (0),
 * STATUS_FORMAT_ERROR (1) or STATUS_OPEN_ERROR (2); frames decoded before a format error are kept.
 */
public class FrameDecoder {
    public static final int STATUS_OK = 0;
    public static final int STATUS_FORMAT_ERROR = 1;
    public static final int STATUS_OPEN_ERROR = 2;

    private static final int MAX_STACK_SIZE = 4096;

    private byte[] data;
    private int pos;
    private int width;
    private int height;
    private int[] globalTable;
    private int backgroundIndex;
    /** 1 without a NETSCAPE2.0 block; 0 means loop forever. */
    private int loopCount = 1;

    private int disposal;
    private int lastDisposal;
    private boolean transparency;
    private int transIndex;
    private int delay;

    private int[] canvas;
    private int[] saved;
    private int lastX, lastY, lastW, lastH;

    private final ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
    private final ArrayList<Integer> delays = new ArrayList<Integer>();

    public int read(InputStream in) {
        if (in == null) {
            return STATUS_OPEN_ERROR;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            data = out.toByteArray();
        } catch (IOException e) {
            return STATUS_OPEN_ERROR;
        }
        frames.clear();
        delays.clear();
        pos = 0;
        loopCount = 1;
        globalTable = null;
        saved = null;
        disposal = 0;
        lastDisposal = 0;
        transparency = false;
        delay = 0;
        try {
            if (!readHeader()) {
                return STATUS_FORMAT_ERROR;
            }
            return readContents() ? STATUS_OK : STATUS_FORMAT_ERROR;
        } catch (RuntimeException e) {
            return STATUS_FORMAT_ERROR;
        } finally {
            data = null;
        }
    }

    public int getFrameCount() {
        return frames.size();
    }

    public Bitmap getFrame(int index) {
        return index >= 0 && index < frames.size() ? frames.get(index) : null;
    }

    /**
     * Milliseconds; -1 for an index without a frame.
     */
    public int getDelay(int index) {
        return index >= 0 && index < delays.size() ? delays.get(index) : -1;
    }

    public int getLoopCount() {
        return loopCount;
    }

    private int readByte() {
        return data[pos++] & 0xff;
    }

    private int readShort() {
        return readByte() | (readByte() << 8);
    }

    private int[] readColorTable(int size) {
        int[] table = new int[256];
        for (int i = 0; i < size; i++) {
            int r = readByte();
            int g = readByte();
            int b = readByte();
            table[i] = 0xff000000 | (r << 16) | (g << 8) | b;
        }
        return table;
    }

    private void skipBlocks() {
        int size;
        while ((size = readByte()) > 0) {
            pos += size;
        }
    }

    private boolean readHeader() {
        if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
            return false;
        }
        pos = 6;
        width = readShort();
        height = readShort();
        int packed = readByte();
        backgroundIndex = readByte();
        readByte(); // pixel aspect ratio
        if ((packed & 0x80) != 0) {
            globalTable = readColorTable(2 << (packed & 7));
        }
        canvas = new int[width * height];
        return width > 0 && height > 0;
    }

    private boolean readContents() {
        while (pos < data.length) {
            int code = readByte();
            if (code == 0x2C) {
                readImage();
            } else if (code == 0x21) {
                int label = readByte();
                if (label == 0xF9) {
                    readByte(); // block size
                    int packed = readByte();
                    disposal = (packed & 0x1c) >> 2;
                    transparency = (packed & 1) != 0;
                    delay = readShort() * 10;
                    transIndex = readByte();
                    readByte(); // block terminator
                } else if (label == 0xFF) {
                    int size = readByte();
                    String id = new String(data, pos, size);
                    pos += size;
                    if (id.equals("NETSCAPE2.0")) {
                        int blockSize;
                        while ((blockSize = readByte()) > 0) {
                            if (blockSize >= 3 && data[pos] == 1) {
                                loopCount = (data[pos + 1] & 0xff) | ((data[pos + 2] & 0xff) << 8);
                            }
                            pos += blockSize;
                        }
                    } else {
                        skipBlocks();
                    }
                } else {
                    skipBlocks();
                }
            } else if (code == 0x3B) {
                return true;
            } else if (code != 0) {
                return !frames.isEmpty();
            }
        }
        return !frames.isEmpty();
    }

    private void readImage() {
        int ix = readShort();
        int iy = readShort();
        int iw = readShort();
        int ih = readShort();
        int packed = readByte();
        boolean interlace = (packed & 0x40) != 0;
        int[] table = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : globalTable;
        if (table == null) {
            throw new IllegalStateException("no color table");
        }
        byte[] pixels = decodePixels(iw * ih);

        // Apply the previous frame's disposal before drawing this one.
        if (lastDisposal == 2) {
            for (int y = lastY; y < Math.min(lastY + lastH, height); y++) {
                for (int x = lastX; x < Math.min(lastX + lastW, width); x++) {
                    canvas[y * width + x] = 0;
                }
            }
        } else if (lastDisposal == 3 && saved != null) {
            System.arraycopy(saved, 0, canvas, 0, canvas.length);
        }
        if (disposal == 3) {
            saved = canvas.clone();
        }

        int pass = 1;
        int inc = 8;
        int line = 0;
        for (int i = 0; i < ih; i++) {
            int row = i;
            if (interlace) {
                while (line >= ih) {
                    pass++;
                    switch (pass) {
                        case 2:
                            line = 4;
                            break;
                        case 3:
                            line = 2;
                            inc = 4;
                            break;
                        default:
                            line = 1;
                            inc = 2;
                            break;
                    }
                }
                row = line;
                line += inc;
            }
            int y = iy + row;
            if (y >= height) {
                continue;
            }
            for (int j = 0; j < iw; j++) {
                int x = ix + j;
                if (x >= width) {
                    break;
                }
                int index = pixels[i * iw + j] & 0xff;
                if (transparency && index == transIndex) {
                    continue;
                }
                canvas[y * width + x] = table[index];
            }
        }

        frames.add(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888));
        delays.add(delay);

        lastDisposal = disposal;
        lastX = ix;
        lastY = iy;
        lastW = iw;
        lastH = ih;
        disposal = 0;
        transparency = false;
        delay = 0;
    }

    /**
     * LZW-decodes the image data sub-blocks into colour indexes; missing pixels stay 0.
     */
    private byte[] decodePixels(int count) {
        byte[] pixels = new byte[count];
        int dataSize = readByte();
        int clear = 1 << dataSize;
        int end = clear + 1;
        int available = clear + 2;
        int oldCode = -1;
        int codeSize = dataSize + 1;
        int codeMask = (1 << codeSize) - 1;
        short[] prefix = new short[MAX_STACK_SIZE];
        byte[] suffix = new byte[MAX_STACK_SIZE];
        byte[] stack = new byte[MAX_STACK_SIZE + 1];
        for (int code = 0; code < clear; code++) {
            suffix[code] = (byte) code;
        }

        int bits = 0;
        int datum = 0;
        int first = 0;
        int top = 0;
        int pi = 0;
        int blockSize = 0;
        boolean done = false;

        while (pi < count && !done) {
            if (top == 0) {
                while (bits < codeSize) {
                    if (blockSize == 0) {
                        blockSize = readByte();
                        if (blockSize == 0) {
                            done = true;
                            break;
                        }
                    }
                    datum |= readByte() << bits;
                    bits += 8;
                    blockSize--;
                }
                if (done) {
                    break;
                }
                int code = datum & codeMask;
                datum >>= codeSize;
                bits -= codeSize;

                if (code > available || code == end) {
                    break;
                }
                if (code == clear) {
                    codeSize = dataSize + 1;
                    codeMask = (1 << codeSize) - 1;
                    available = clear + 2;
                    oldCode = -1;
                    continue;
                }
                if (oldCode == -1) {
                    stack[top++] = suffix[code];
                    oldCode = code;
                    first = code;
                    continue;
                }
                int inCode = code;
                if (code == available) {
                    stack[top++] = (byte) first;
                    code = oldCode;
                }
                while (code > clear) {
                    stack[top++] = suffix[code];
                    code = prefix[code];
                }
                first = suffix[code] & 0xff;
                stack[top++] = (byte) first;
                if (available < MAX_STACK_SIZE) {
                    prefix[available] = (short) oldCode;
                    suffix[available] = (byte) first;
                    available++;
                    if ((available & codeMask) == 0 && available < MAX_STACK_SIZE) {
                        codeSize++;
                        codeMask += available;
                    }
                }
                oldCode = inCode;
            }
            top--;
            pixels[pi++] = stack[top];
        }
        // Skip what is left of the image data.
        if (!done) {
            if (blockSize > 0) {
                pos += blockSize;
            }
            skipBlocks();
        }
        return pixels;
    }
}
