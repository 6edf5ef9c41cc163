import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameController
extends Canvas implements GameConstants, Runnable {
    private static int primaryValue;
    private static int secondaryValue;
    public static int timer;
    private static int tertiaryValue;
    private static int extraValue;
    private static boolean stateFlag;
    public static int countJ;
    private static int[] primaryTable;
    private static int[] secondaryTable;
    public static int[] pixelBuffer;
    private static long timeValue;
    private static long timeMark;
    private static byte[] byteBuffer;
    public static boolean gameOver;
    public static boolean soundOn;
    private static long baseTime;
    private static SoundManager primarySound;
    private static SoundManager secondarySound;
    private static String label;
    public static Graphics graphics = null;
    private static MIDlet midlet;
    private static Hashtable lookupTable;
    private static Random random;
    private static String archiveName;
    private static InputStream dataStream;
    private static int streamKind;
    private static int dataPointer;
    private static short headerValue;
    private static int[] entryOffsets;
    private static short chunkCount;
    private static short[] chunkStarts;
    private static int currentChunk;
    static int lastByte;
    private static byte[] skipBuffer;
    private static byte[][] texts;
    private static int bytesRead;
    private static int tableCount;
    private static String encoding;
    private static byte[] tableData;
    private static int[] tableOffsets;
    private static RecordStore recordStore;
    private static int paletteIndex;
    private static int[] paletteColors;
    private static int[][] paletteBuffers;


    static final void loadArchive(String name) {
        GameController.streamKind = 1;
        // Reloading the same archive is skipped, which keeps its open stream and position.
        if (archiveName != null && name != null && name.compareTo(archiveName) == 0) {
            return;
        }
        GameController.closeStream();
        System.gc();
        archiveName = name;
        dataStream = GameController.openStream(name);
        headerValue = (short)GameController.readShort();
        // Header is a 16-bit value, the chunk count, then each chunk's first entry index, all
        // little-endian.
        GameController.chunkStarts = new short[chunkCount = (short)GameController.readShort()];
        for (int i = 0; i < chunkCount; ++i) {
            GameController.chunkStarts[i] = (short)GameController.readShort();
        }
        GameController.currentChunk = 0;
        GameController.readChunkTable();
    }

    private static InputStream openStream(String name) {
        InputStream stream = null;
        if (GameController.streamKind == 3) {
            stream = new ByteArrayInputStream(null, 0, ((Object[]) null).length);
        } else if (GameController.streamKind == 2) {
        } else if (GameController.streamKind == 1) {
            stream = "".getClass().getResourceAsStream(name);
        }
        return stream;
    }

    static final void release() {
        GameController.closeStream();
        System.gc();
    }

    private static final void closeStream() {
        if (dataStream != null) {
            try {
                dataStream.close();
            }
            catch (Exception exception) {}
            dataStream = null;
        }
        // A reopened stream starts at offset 0, so the position has to reset along with the
        // stream.
        dataPointer = 0;
    }

    // Positions the stream at the given entry, switching chunk files when needed,
    // and returns the entry's remaining length after its first byte.
    private static int seekEntry(int entryIndex) {
        int chunkId;
        // Walks back from the last chunk to the highest chunk whose first entry index is at most
        // entryIndex; with chunkStarts {0, 40, 90}, entry 55 lands in chunk 1 at delta 15.
        for (chunkId = chunkCount - 1; chunkId >= 0 && GameController.chunkStarts[chunkId] > entryIndex; --chunkId) {
        }
        if (GameController.currentChunk != chunkId) {
            GameController.currentChunk = chunkId;
            GameController.closeStream();
            System.gc();
            if (GameController.currentChunk == 0) {
                String name = archiveName;
                // Clearing archiveName stops loadArchive's same-name early return, so the main
                // file is really reopened and its header reread.
                archiveName = null;
                GameController.loadArchive(name);
            } else {
                // Every chunk after the first lives in its own resource named after the archive
                // plus "." and the chunk number.
                dataStream = GameController.openStream(new StringBuffer().append(archiveName).append(".").append(GameController.currentChunk).toString());
                GameController.readChunkTable();
            }
        } else if (dataStream == null) {
            if (GameController.currentChunk == 0) {
                String name = archiveName;
                archiveName = null;
                GameController.loadArchive(name);
            } else {
                dataStream = GameController.openStream(new StringBuffer().append(archiveName).append(".").append(GameController.currentChunk).toString());
            }
        }
        int delta = entryIndex - GameController.chunkStarts[GameController.currentChunk];
        // entryOffsets must hold one more item than the chunk has entries, since an entry's length
        // is the gap to the next offset.
        int pos = entryOffsets[delta];
        int length = entryOffsets[delta + 1] - entryOffsets[delta];
        // Streams only move forward, so a seek backwards reopens the current file and skips from
        // offset 0, while a seek forwards skips just the gap.
        if (dataPointer != pos) {
            if (dataPointer > pos) {
                GameController.closeStream();
                if (GameController.currentChunk == 0) {
                    dataStream = GameController.openStream(archiveName);
                } else {
                    dataStream = GameController.openStream(new StringBuffer().append(archiveName).append(".").append(GameController.currentChunk).toString());
                }
            } else {
                pos -= dataPointer;
            }
            GameController.skipBytes(pos);
        }
        // The first byte of each entry is taken off into lastByte, and the returned length no
        // longer counts it; an empty entry leaves lastByte unchanged.
        if (length > 0) {
            lastByte = GameController.readByte() & 0xFF;
            --length;
        }
        return length;
    }

    static final byte[] readEntry(int entryIndex) {
        int length = GameController.seekEntry(entryIndex);
        byte[] dst = new byte[length];
        GameController.readFully(dst, 0, dst.length);
        return dst;
    }

    private static void skipBytes(int length) {
        int toSkip;
        if (length == 0) {
            return;
        }
        // Kind 3 streams skip directly; the others read into a 256-byte scratch buffer, which also
        // advances dataPointer through readFully.
        if (GameController.streamKind == 3) {
            dataPointer += length;
            try {
                while ((toSkip = length) > 0) {
                    length -= (int)dataStream.skip((long)toSkip);
                }
            }
            catch (Exception exception) {
                return;
            }
            return;
        }
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        while ((toSkip = length) > 256) {
            GameController.readFully(skipBuffer, 0, 256);
            length -= 256;
        }
        if (toSkip > 0) {
            GameController.readFully(skipBuffer, 0, toSkip);
        }
    }

    private static int readByte() {
        int inputByte = 0;
        try {
            inputByte = dataStream.read();
        }
        catch (Exception exception) {
            // empty catch block
        }
        ++dataPointer;
        return inputByte;
    }

    private static int readShort() {
        // Little-endian: bytes 0x34 then 0x12 give 0x1234.
        return GameController.readByte() & 0xFF | (GameController.readByte() & 0xFF) << 8;
    }

    private static int readFully(byte[] buffer, int offset, int toRead) {
        int fetched = 0;
        int remaining = toRead;
        try {
            while (remaining > 0) {
                int fetchedNow = dataStream.read(buffer, fetched, remaining);
                remaining -= fetchedNow;
                fetched += fetchedNow;
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
        // dataPointer advances by the requested count whatever the stream delivered, so later
        // seeks assume the read succeeded in full.
        dataPointer += toRead;
        return toRead;
    }

    private static Object readObject(int entryIndex) {
        GameController.seekEntry(entryIndex);
        bytesRead = 0;
        Object object = GameController.readValue(dataStream);
        // readValue reads the stream directly rather than through readByte, so its private counter
        // is added here to keep dataPointer matching the real stream position.
        dataPointer += bytesRead;
        return object;
    }

    static String getText(int i) {
        // Indices past the end of the loaded texts give "" rather than an exception.
        if (i >= texts.length) {
            return "";
        }
        String string = "";
        try {
            string = new String(texts[i], "UTF-8");
        }
        catch (Exception exception) {
            // empty catch block
        }
        return string;
    }

    static final int getScreenWidth() {
        return FrameSource.width;
    }

    static final int getScreenHeight() {
        return FrameSource.height;
    }

    static final void collectGarbage() {
        System.gc();
    }

    static final void setColor(int color) {
        graphics.setColor(color);
    }

    private static void setRgbColor(Graphics graphics, int r, int g, int b) {
        graphics.setColor(r << 16 | g << 8 | b);
    }

    static final void setScreenClip(int x, int y, int width, int height) {
        GameController.setClipRect(graphics, x, y, width, height);
    }

    static final int getClipX(Graphics graphics) {
        return graphics.getClipX();
    }

    static final int getClipY(Graphics graphics) {
        return graphics.getClipY();
    }

    static final int getClipWidth(Graphics graphics) {
        return graphics.getClipWidth();
    }

    static final int getClipHeight(Graphics graphics) {
        return graphics.getClipHeight();
    }

    static final void clipRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.clipRect(x, y, width, height);
    }

    static final void setClipRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    static final boolean isNotNull(Graphics graphics) {
        return graphics != null;
    }

    static final void drawLineOnScreen(int x1, int y1, int x2, int y2) {
        GameController.drawLine(graphics, x1, y1, x2, y2);
    }

    static final void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    private static void fillRectOnScreen(int x, int y, int width, int height) {
        GameController.fillRect(graphics, x, y, width, height);
    }

    static final void fillRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    static final void drawRectOnScreen(int x, int y, int width, int height) {
        GameController.drawRect(graphics, x, y, width, height);
    }

    static final void drawRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    static final void fillArc(Graphics graphics, int x, int y, int width, int height, int arcStart, int arcSweep) {
        graphics.fillArc(x, y, width, height, arcStart, arcSweep);
    }

    static final void drawArc(Graphics graphics, int x, int y, int width, int height, int arcStart, int arcSweep) {
        graphics.drawArc(x, y, width, height, arcStart, arcSweep);
    }

    static final void drawString(String text, int x, int y, int anchor) {
        int a = anchor;
        // MIDP rejects VCENTER (2) for text, so it is swapped for BASELINE (0x40) rather than
        // letting drawString throw.
        if ((anchor & 2) != 0) {
            a &= 0xFFFFFFFD;
            a |= 0x40;
        }
        try {
            graphics.drawString(text, x, y, a);
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    static final void drawImage(Graphics graphics, Image image, int x, int y) {
        try {
            // Anchor 20 is TOP | LEFT, so x and y give the image's top-left corner.
            graphics.drawImage(image, x, y, 20);
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    static final void fillTriangleOnScreen(int x1, int y1, int x2, int y2, int x3, int y3) {
        GameController.drawTriangle(graphics, x1, y1, x2, y2, x3, y3);
    }

    static final void drawTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
        // The outline is drawn before the fill so the edges are covered even where fillTriangle
        // leaves out boundary pixels.
        GameController.drawLine(graphics, x1, y1, x2, y2);
        GameController.drawLine(graphics, x1, y1, x3, y3);
        GameController.drawLine(graphics, x3, y3, x2, y2);
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    private static void drawRgb(Graphics graphics, int[] rgbData, int scanlength, int x, int y, int width, int height) {
        GameController.drawRgbTransformed(graphics, rgbData, scanlength, x, y, width, height, true, true, 0);
    }

    static final void drawRgbTransformed(Graphics graphics, int[] rgbData, int scanlength, int x, int y, int width, int height, boolean processAlpha, boolean keepTransform, int transform) {
        if (transform != 0) {
            int savedWidth = 0;
            // Transform bit 4 swaps the axes, so width and height are traded to give the pixel
            // data's size as drawRGB will draw it after the transform.
            if ((transform & 4) != 0) {
                savedWidth = width;
                width = height;
                height = scanlength;
                scanlength = width;
            }
            rgbData = FrameSource.transformPixels(rgbData, width, height, transform);
            if ((transform & 4) != 0) {
                height = savedWidth;
            }
        }
        graphics.drawRGB(rgbData, 0, scanlength, x, y, width, height, processAlpha);
    }

    static short readShortAt(byte[] buffer, int offset) {
        // Little-endian and signed: bytes 0xFE, 0xFF give -2.
        return (short)(buffer[offset++] & 0xFF | (buffer[offset] & 0xFF) << 8);
    }

    private static void copyArray(Object source, Object target, int length) {
        System.arraycopy(source, 0, target, 0, length);
    }

    // Reads a tagged value: the low three bits of the header pick the array kind,
    // bit 3 a two-byte length, the high bits the element width or nesting depth.
    private static Object readValue(InputStream in) {
        Object object = null;
        try {
            int i;
            int count;
            int header = GameController.readUnsignedByte(in);
            int bitSize = header >> 4;
            int typeSel = header & 7;
            if ((header & 8) != 0) {
                count = GameController.readUnsignedShort(in);
            } else {
                count = GameController.readUnsignedByte(in);
            }
            switch (typeSel) {
                case 0: {
                    byte[] bytes = new byte[count];
                    i = 0;
                    while (i < count) {
                        bytes[i] = (byte)GameController.readUnsignedByte(in);
                        ++i;
                    }
                    return bytes;
                }
                case 1: {
                    short[] shorts = new short[count];
                    if (bitSize == 0) {
                        i = 0;
                        while (i < count) {
                            // With bitSize 0 the stored byte is sign-extended, so 0xFF becomes -1.
                            shorts[i] = (byte)GameController.readUnsignedByte(in);
                            ++i;
                        }
                    } else {
                        i = 0;
                        while (i < count) {
                            shorts[i] = (short)GameController.readUnsignedShort(in);
                            ++i;
                        }
                    }
                    return shorts;
                }
                case 2: {
                    int[] result = new int[count];
                    if (bitSize == 0) {
                        i = 0;
                        while (i < count) {
                            result[i] = (byte)GameController.readUnsignedByte(in);
                            ++i;
                        }
                    } else if (bitSize == 1) {
                        i = 0;
                        while (i < count) {
                            result[i] = (short)GameController.readUnsignedShort(in);
                            ++i;
                        }
                    } else {
                        i = 0;
                        while (i < count) {
                            result[i] = GameController.readInt(in);
                            ++i;
                        }
                    }
                    return result;
                }
            }
            Object[] array;
            // Kinds 3 to 7 are arrays of arrays: the low two bits pick byte, short or int (3 also
            // means int), bitSize 2 means two levels, any other bitSize three.
            switch (typeSel & 3) {
                case 0: {
                    array = bitSize == 2 ? (Object[])new byte[count][] : (Object[])new byte[count][][];
                    break;
                }
                case 1: {
                    array = bitSize == 2 ? (Object[])new short[count][] : (Object[])new short[count][][];
                    break;
                }
                default: {
                    array = bitSize == 2 ? (Object[])new int[count][] : (Object[])new int[count][][];
                }
            }
            i = 0;
            while (i < count) {
                array[i] = GameController.readValue(in);
                ++i;
            }
            return array;
        }
        catch (Exception exception) {
            return object;
        }
    }

    private static int readUnsignedByte(InputStream in) throws IOException {
        int value;
        // Only bytes actually read are counted; at end of stream -1 is returned, which the
        // multi-byte readers below mask into 0xFF.
        if ((value = in.read()) >= 0) {
            ++bytesRead;
        }
        return value;
    }

    private static int readUnsignedShort(InputStream in) throws IOException {
        return GameController.readUnsignedByte(in) & 0xFF | (GameController.readUnsignedByte(in) & 0xFF) << 8;
    }

    private static int readInt(InputStream in) throws IOException {
        return GameController.readUnsignedByte(in) & 0xFF | (GameController.readUnsignedByte(in) & 0xFF) << 8 | (GameController.readUnsignedByte(in) & 0xFF) << 16 | (GameController.readUnsignedByte(in) & 0xFF) << 24;
    }

    private static int readStreamFully(InputStream stream, byte[] buffer, int offset, int length) {
        int read = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int r = stream.read(buffer, read, remaining);
                remaining -= r;
                read += r;
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
        // The requested length is counted even if the stream ran short, matching how readFully
        // handles dataPointer.
        bytesRead += length;
        return length;
    }

    private static String getLocaleCode(int locale) {
        switch (locale) {
            case 0: {
                return "EN";
            }
            case 1: {
                return "DE";
            }
            case 2: {
                return "FR";
            }
            case 3: {
                return "IT";
            }
            case 4: {
                return "ES";
            }
            case 5: {
                return "BR";
            }
            case 6: {
                return "PT";
            }
            case 7: {
                return "JP";
            }
            case 8: {
                return "CN";
            }
            case 9: {
                return "KR";
            }
            case 10: {
                return "RU";
            }
            case 11: {
                return "TR";
            }
            case 12: {
                return "PL";
            }
            case 13: {
                return "CZ";
            }
            case 14: {
                return "NL";
            }
            case 15: {
                return "TH";
            }
            case 16: {
                return "VI";
            }
            case 17: {
                return "AR";
            }
        }
        return null;
    }

    // Reads a string table: entry count, end offsets, then the packed bytes.
    private static int readTable(InputStream stream) {
        try {
            tableOffsets = new int[(tableCount = GameController.readInt(stream)) + 1];
            for (int i = 1; i < tableCount + 1; ++i) {
                tableOffsets[i] = GameController.readInt(stream);
            }
            tableData = new byte[tableOffsets[tableCount]];
            GameController.readStreamFully(stream, tableData, 0, tableData.length);
        }
        catch (Exception exception) {
            // empty catch block
        }
        return (tableCount + 1 << 2) + tableData.length;
    }

    private static void appendTable(String name, int i, int entryIndex) {
        GameController.clearTable();
        GameController.loadArchive(name);
        GameController.seekEntry(1);
        // readTable goes round readByte, so the bytes it took are added to dataPointer here before
        // the next seek.
        dataPointer += GameController.readTable(dataStream);
        int firstCount = tableCount;
        int[] firstOffsets = tableOffsets;
        byte[] firstData = tableData;
        GameController.clearTable();
        GameController.seekEntry(entryIndex);
        dataPointer += GameController.readTable(dataStream);
        int secondCount = tableCount;
        int[] secondOffsets = tableOffsets;
        byte[] secondData = tableData;
        // Shifts the second table's offsets past the first table's data: first {0,4,10} and second
        // {0,3,7} merge into {0,4,10,13,17}.
        for (int j = 1; j < secondCount + 1; ++j) {
            secondOffsets[j] += firstOffsets[firstCount];
        }
        GameController.clearTable();
        GameController.closeStream();
        System.gc();
        tableCount = firstCount + secondCount;
        tableOffsets = new int[tableCount + 1];
        System.arraycopy(firstOffsets, 0, tableOffsets, 0, firstOffsets.length);
        // Index 0 of the second table is skipped because it would repeat the first table's end
        // offset.
        System.arraycopy(secondOffsets, 1, tableOffsets, firstOffsets.length, secondOffsets.length - 1);
        tableData = new byte[tableOffsets[tableCount]];
        System.arraycopy(firstData, 0, tableData, 0, firstData.length);
        System.arraycopy(secondData, 0, tableData, firstData.length, secondData.length);
    }

    private static String decodeUtf8(byte[] src, int offset, int length) {
        char[] dst = new char[length];
        int j = 0;
        int i = offset;
        int end = offset + length;
        // Only 1-, 2- and 3-byte sequences are decoded; any other lead byte or a cut-off sequence
        // makes the whole string "". The char buffer can use the byte length because no sequence
        // yields more chars than bytes.
        while (i < end) {
            if ((src[i] & 0x80) == 0) {
                dst[j++] = (char)src[i++];
                continue;
            }
            if ((src[i] & 0xE0) == 224 && i + 2 < end && (src[i + 1] & 0xC0) == 128 && (src[i + 2] & 0xC0) == 128) {
                dst[j++] = (char)((src[i] & 0xF) << 12 | (src[i + 1] & 0x3F) << 6 | src[i + 2] & 0x3F);
                i += 3;
                continue;
            }
            if ((src[i] & 0xC0) != 192 || i + 1 >= end || (src[i + 1] & 0xC0) != 128) {
                return "";
            }
            dst[j++] = (char)((src[i] & 0x1F) << 6 | src[i + 1] & 0x3F);
            i += 2;
        }
        return new String(dst, 0, j);
    }

    private static String getEntryString(int index) {
        try {
            int length;
            String result;
            // An entry with no bytes yields null, not an empty string.
            if ((length = tableOffsets[index + 1] - tableOffsets[index]) == 0) {
                return null;
            }
            // Encodings other than UTF-8 go through the platform decoder; any failure there also
            // yields null.
            if (!encoding.equals("UTF-8")) {
                result = new String(tableData, tableOffsets[index], length, encoding);
            } else {
                result = GameController.decodeUtf8(tableData, tableOffsets[index], length);
            }
            return result;
        }
        catch (Exception exception) {
            return null;
        }
    }

    private static void clearTable() {
        tableOffsets = null;
        tableData = null;
        tableCount = 0;
    }

    private static void closeRecordStore() {
        if (recordStore == null) {
            return;
        }
        try {
            recordStore.closeRecordStore();
        }
        catch (RecordStoreException recordStoreException) {
            // empty catch block
        }
        recordStore = null;
    }

    private static void openRecordStore(String name) throws RecordStoreException {
        recordStore = RecordStore.openRecordStore(name, true);
    }

    private static byte[] loadRecord(String name) {
        String defaultText = "";
        String storeName = name;
        byte[] defaultValue = null;
        if (!"".equals(defaultText)) {
            defaultValue = defaultText.getBytes();
        }
        return GameController.readRecord(storeName, defaultValue);
    }

    private static byte[] readRecord(String name, byte[] defaultValue) {
        byte[] result = null;
        try {
            GameController.openRecordStore(name);
            // Only record 1 is used; an empty store or any store error gives null, and the store
            // is always closed afterwards.
            if (recordStore.getNumRecords() > 0) {
                result = recordStore.getRecord(1);
            }
        }
        catch (RecordStoreException recordStoreException) {
            result = null;
        }
        GameController.closeRecordStore();
        return result;
    }

    private static void saveRecord(String name, byte[] array) {
        int length = array.length;
        byte[] data = array;
        String storeName = name;
        try {
            GameController.openRecordStore(storeName);
            // Record 1 is overwritten when it exists, otherwise added, which makes it record 1 of
            // a new store. openRecordStore creates missing stores.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, length);
            } else {
                recordStore.addRecord(data, 0, length);
            }
        }
        catch (RecordStoreException recordStoreException) {
            // empty catch block
        }
        GameController.closeRecordStore();
    }

    public static void fillPalette(int color) {
        if (paletteColors == null) {
            paletteColors = new int[1];
            paletteBuffers = new int[1][];
        }
        int index = -1;
        // A colour already in the palette is reused without refilling its 256-entry buffer.
        for (int i = 0; i < paletteColors.length; ++i) {
            if (paletteColors[i] != color) continue;
            index = i;
            break;
        }
        if (index == -1 || paletteBuffers == null) {
            index = 0;
            ++paletteIndex;
            paletteColors[index] = color;
            if (paletteBuffers[index] == null) {
                paletteBuffers[index] = new int[256];
            }
            // 256 entries make one 16x16 tile of a single colour for fillPattern.
            int remaining = 256;
            while (remaining > 0) {
                int slot = --remaining;
                paletteBuffers[index][slot] = color;
            }
        }
        paletteIndex = index;
    }

    public static void fillPattern(Graphics graphics, int x, int y, int width, int height) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // The fill rectangle is cut to the current clip; if nothing is left, nothing is drawn and
        // the clip stays unchanged.
        int left = x > clipX ? x : clipX;
        int top = y > clipY ? y : clipY;
        int right = x + width < clipX + clipWidth ? x + width : clipX + clipWidth;
        int bottom = y + height < clipY + clipHeight ? y + height : clipY + clipHeight;
        int visibleWidth = right - left;
        int visibleHeight = bottom - top;
        if (visibleWidth <= 0 || visibleHeight <= 0) {
            return;
        }
        // The clip set here trims the 16x16 tiles that overhang the right and bottom edges. The
        // caller's clip is restored at the end.
        GameController.setClipRect(graphics, left, top, visibleWidth, visibleHeight);
        // Under 256 pixels the whole area fits in one pass over the buffer with scanlength equal
        // to its width, e.g. 10x20 reads 200 entries.
        if (visibleWidth * visibleHeight < 256) {
            GameController.drawRgb(graphics, GameController.paletteBuffers[GameController.paletteIndex], visibleWidth, left, top, visibleWidth, visibleHeight);
        } else {
            // cover the area with 16x16 tiles of the current palette buffer
            for (int cx = left; cx < left + visibleWidth; cx += 16) {
                for (int cy = top; cy < top + visibleHeight; cy += 16) {
                    GameController.drawRgb(graphics, GameController.paletteBuffers[GameController.paletteIndex], 16, cx, cy, 16, 16);
                }
            }
        }
        GameController.setClipRect(graphics, clipX, clipY, clipWidth, clipHeight);
    }

    public static void fillGradient(Graphics graphics, int x, int y, int width, int height, int topColor, int bottomColor, int direction) {
        // Channels are held in 16.16 fixed point so fractional steps add up: red 0 to 255 over 256
        // columns steps 65536, one level per line.
        int r1 = (topColor >> 16 & 0xFF) << 16;
        int g1 = (topColor >> 8 & 0xFF) << 16;
        int b1 = (topColor & 0xFF) << 16;
        int r2 = (bottomColor >> 16 & 0xFF) << 16;
        int g2 = (bottomColor >> 8 & 0xFF) << 16;
        int b2 = (bottomColor & 0xFF) << 16;
        int dr = r2 - r1;
        int dg = g2 - g1;
        int db = b2 - b1;
        int endX = x + width - 1;
        int endY = y + height - 1;
        int cr = r1;
        int cg = g1;
        int cb = b1;
        // Direction 4 runs right to left, 8 left to right, 16 bottom to top, 32 top to bottom,
        // always starting with topColor. Any other value draws nothing.
        if (direction == 4) {
            int stepR = dr / (endX - x);
            int stepG = dg / (endX - x);
            int stepB = db / (endX - x);
            for (int px = endX; px >= x; --px) {
                GameController.setRgbColor(graphics, cr >> 16, cg >> 16, cb >> 16);
                GameController.drawLine(graphics, px, y, px, endY);
                cr += stepR;
                cg += stepG;
                cb += stepB;
            }
        } else if (direction == 8) {
            int stepR = dr / (endX - x);
            int stepG = dg / (endX - x);
            int stepB = db / (endX - x);
            for (int px = x; px <= endX; ++px) {
                GameController.setRgbColor(graphics, cr >> 16, cg >> 16, cb >> 16);
                GameController.drawLine(graphics, px, y, px, endY);
                cr += stepR;
                cg += stepG;
                cb += stepB;
            }
        } else if (direction == 16) {
            int stepR = dr / (endY - y);
            int stepG = dg / (endY - y);
            int stepB = db / (endY - y);
            for (int py = endY; py >= y; --py) {
                GameController.setRgbColor(graphics, cr >> 16, cg >> 16, cb >> 16);
                GameController.drawLine(graphics, x, py, endX, py);
                cr += stepR;
                cg += stepG;
                cb += stepB;
            }
        } else if (direction == 32) {
            int stepR = dr / (endY - y);
            int stepG = dg / (endY - y);
            int stepB = db / (endY - y);
            for (int py = y; py <= endY; ++py) {
                GameController.setRgbColor(graphics, cr >> 16, cg >> 16, cb >> 16);
                GameController.drawLine(graphics, x, py, endX, py);
                cr += stepR;
                cg += stepG;
                cb += stepB;
            }
        }
    }

    public final void addCommand(Command command) {
        super.addCommand(command);
    }

    protected final void pointerReleased(int x, int y) {
    }

    protected final void pointerPressed(int x, int y) {
    }

    protected final void pointerDragged(int x, int y) {
    }
}
