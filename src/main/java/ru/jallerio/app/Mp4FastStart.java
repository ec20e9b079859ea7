/*
 * Rewrites an MP4 file so that its moov box sits before its single mdat box, without re-encoding.
 * apply lists the top-level boxes with topLevel and reads moov into memory. shift then adds moov's
 * size to every stco or co64 chunk offset found under the container boxes. The new layout is
 * written to a sibling ".fs" file, which replaces the original through swap. apply returns ALREADY
 * when moov already precedes mdat, MOVED on success, and FAILED on any refusal or exception.
 */
package ru.jallerio.app;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Переносит moov-атом mp4 в начало файла (+stco/co64-смещения) без перекодирования.
 */
final class Mp4FastStart {

    /**
     * The list is padded with spaces, and lookups wrap the type in spaces, so only whole
     * four-character names match.
     */
    private static final String CONTAINERS = " moov trak mdia minf stbl ";
    /**
     * This is the largest moov read into memory (16 MiB). It also keeps the later cast of
     * moov.size to int in range.
     */
    private static final long MAX_MOOV = 16L * 1024 * 1024;
    private static final int NONE = 0;      // смещений не найдено
    private static final int OK = 1;        // смещения переписаны
    private static final int ERR = -1;      // отказ — файл не трогаем

    static final int ALREADY = 0, MOVED = 1, FAILED = -1;

    private Mp4FastStart() {}

    static int apply(File file) {
        RandomAccessFile raf = null;
        File tmp = null;
        try {
            long len = file.length();
            // A file shorter than 16 bytes cannot hold two 8-byte box headers, so it cannot
            // contain both moov and mdat.
            if (len < 16) return FAILED;
            raf = new RandomAccessFile(file, "r");
            List<Box> boxes = topLevel(raf, len);
            if (boxes == null) return FAILED;
            int moovIdx = -1, mdatIdx = -1, mdatCount = 0;
            for (int i = 0; i < boxes.size(); i++) {
                String t = boxes.get(i).type;
                if ("moov".equals(t) && moovIdx < 0) moovIdx = i;
                // Keeps the first mdat index and counts every mdat.
                if ("mdat".equals(t)) { if (mdatIdx < 0) mdatIdx = i; mdatCount++; }
            }
            if (moovIdx < 0 || mdatIdx < 0) return FAILED;
            if (moovIdx < mdatIdx) return ALREADY; // уже faststart
            if (mdatCount != 1) return FAILED;     // несколько mdat — не трогаем
            Box moov = boxes.get(moovIdx);
            if (moov.size > MAX_MOOV) return FAILED;
            int size = (int) moov.size;
            byte[] buf = new byte[size];
            raf.seek(moov.pos);
            raf.readFully(buf);
            // The delta is moov.size because moov is inserted just before mdat, so every byte from
            // mdat up to the old moov position moves forward by exactly that many bytes. NONE,
            // meaning no offset table was found, is refused as well.
            if (shift(buf, 0, size, moov.size) != OK) return FAILED;

            long insert = boxes.get(mdatIdx).pos; // mdat отъедет на длину moov
            // The temporary file sits beside the original, so the later renames stay within one
            // directory.
            tmp = new File(file.getParentFile(), file.getName() + ".fs");
            RandomAccessFile out = new RandomAccessFile(tmp, "rw");
            try {
                out.setLength(0);
                // The output is the bytes before mdat, then the rewritten moov, then the span from
                // mdat to the old moov, then whatever followed moov.
                copy(raf, out, 0, insert);
                out.write(buf);
                copy(raf, out, insert, moov.pos);
                copy(raf, out, moov.pos + moov.size, len);
            } finally {
                // Syncing before close pushes the data to storage before the file is swapped in.
                try { out.getFD().sync(); } catch (Exception ignored) {}
                try { out.close(); } catch (Exception ignored) {}
            }
            // The rearranged file has exactly the original byte count, so any other length means a
            // short copy.
            if (tmp.length() != len) { tmp.delete(); return FAILED; }
            try { raf.close(); } catch (Exception ignored) {}
            raf = null; // файл освобождён — можно переименовывать
            if (!swap(file, tmp)) { tmp.delete(); return FAILED; }
            return MOVED;
        } catch (Throwable t) {
            if (tmp != null) tmp.delete();
            return FAILED;
        } finally {
            if (raf != null) try { raf.close(); } catch (Exception ignored) {}
        }
    }

    /** Подменяет original файлом tmp; backup удаляет после успеха. */
    static boolean swap(File original, File tmp) {
        File backup = new File(original.getParentFile(), original.getName() + ".bak");
        // Any leftover backup from an earlier run is deleted first.
        backup.delete();
        if (!original.renameTo(backup)) return false;
        // If tmp cannot take the original name, the backup is renamed back so the original path
        // holds the old file again.
        if (!tmp.renameTo(original)) { backup.renameTo(original); return false; }
        backup.delete();
        return true;
    }

    private static final class Box {
        final String type; final long pos, size;
        Box(String type, long pos, long size) { this.type = type; this.pos = pos; this.size = size; }
    }

    /**
     * Returns null for a truncated header, a declared size under 8, or a box running past the end.
     * It stops after 64 boxes, so a moov beyond that is reported as missing.
     */
    private static List<Box> topLevel(RandomAccessFile raf, long len) throws IOException {
        List<Box> out = new ArrayList<>();
        byte[] head = new byte[16];
        long offset = 0;
        while (offset + 8 <= len && out.size() < 64) {
            raf.seek(offset);
            int n = raf.read(head, 0, 16);
            if (n < 8) return null;
            long size = u32(head, 0);
            String type = type(head, 4);
            // A size of 1 means a 64-bit size follows the type, and a size of 0 means the box runs
            // to the end of the file.
            if (size == 1) { if (n < 16) return null; size = u64(head, 8); }
            else if (size == 0) size = len - offset;
            if (size < 8 || offset + size > len) return null;
            out.add(new Box(type, offset, size));
            offset += size;
        }
        return out;
    }

    // buf[start..start+length) — набор боксов. delta — сдвиг moov в файле.
    private static int shift(byte[] buf, int start, int length, long delta) {
        // Returns OK if at least one offset table was rewritten, NONE if none was found, and ERR
        // on any malformed box. buf is edited in place.
        int p = start, end = start + length, result = NONE;
        while (p + 8 <= end) {
            long size = u32(buf, p);
            String type = type(buf, p + 4);
            int header = 8;
            if (size == 1) { if (p + 16 > end) return ERR; size = u64(buf, p + 8); header = 16; }
            else if (size == 0) size = end - p;
            if (size < header || p + size > end) return ERR;
            if ("stco".equals(type) || "co64".equals(type)) {
                int payload = p + header + 4; // version+flags, entry_count
                if (payload + 4 > p + size) return ERR;
                long count = u32(buf, payload);
                payload += 4;
                boolean co64 = "co64".equals(type);
                // An stco entry takes 4 bytes and a co64 entry takes 8. For example, 1000 stco
                // entries need 4000 bytes, which must fit inside the box.
                long entries = count * (co64 ? 8L : 4L);
                if (entries < 0 || payload + entries > p + size) return ERR;
                for (long i = 0; i < count; i++) {
                    if (co64) {
                        put64(buf, payload, u64(buf, payload) + delta);
                        payload += 8;
                    } else {
                        // For example, an entry of 0x1000 with delta 0x200 becomes 0x1200. Any
                        // result above 32 bits is refused.
                        long v = u32(buf, payload) + delta;
                        if (v > 0xFFFFFFFFL) return ERR; // на co64 переходить не умеем
                        put32(buf, payload, v);
                        payload += 4;
                    }
                }
                result = OK;
            } else if (CONTAINERS.contains(" " + type + " ")) {
                // The cast is safe because size is already checked to lie within buf.
                int r = shift(buf, p + header, (int) (size - header), delta);
                if (r == ERR) return ERR;
                if (r == OK) result = OK;
            }
            // Size is at least the header length, so p always advances.
            p += size;
        }
        return result;
    }

    /**
     * Copies the bytes in [from, to) through a 1 MiB buffer. An empty or reversed range copies
     * nothing, and an early end of input throws.
     */
    private static void copy(RandomAccessFile in, RandomAccessFile out, long from, long to) throws IOException {
        if (to <= from) return;
        byte[] b = new byte[1 << 20];
        in.seek(from);
        long left = to - from;
        while (left > 0) {
            int r = in.read(b, 0, (int) Math.min(b.length, left));
            if (r <= 0) throw new IOException("файл кончился раньше времени");
            out.write(b, 0, r);
            left -= r;
        }
    }

    /**
     * Maps each byte to one char in the range 0 to 255, so box types compare as plain strings.
     */
    private static String type(byte[] b, int p) {
        return new String(new char[]{(char) (b[p] & 0xFF), (char) (b[p + 1] & 0xFF),
                (char) (b[p + 2] & 0xFF), (char) (b[p + 3] & 0xFF)});
    }

    /**
     * Reads a big-endian unsigned 32-bit value. The first byte is widened to long before shifting,
     * so values above 0x7FFFFFFF stay positive.
     */
    private static long u32(byte[] b, int p) {
        return (long) (b[p] & 0xFF) << 24 | (b[p + 1] & 0xFF) << 16 | (b[p + 2] & 0xFF) << 8 | (b[p + 3] & 0xFF);
    }

    private static long u64(byte[] b, int p) {
        // Reads a big-endian 64-bit value. A value with the top bit set comes out negative.
        long v = 0; for (int i = 0; i < 8; i++) v = v << 8 | (b[p + i] & 0xFF); return v;
    }

    private static void put32(byte[] b, int p, long v) {
        // Writes the low 32 bits of v in big-endian order.
        b[p] = (byte) (v >>> 24); b[p + 1] = (byte) (v >>> 16); b[p + 2] = (byte) (v >>> 8); b[p + 3] = (byte) v;
    }

    private static void put64(byte[] b, int p, long v) {
        // Writes all 8 bytes of v in big-endian order.
        for (int i = 0; i < 8; i++) b[p + i] = (byte) (v >>> (56 - i * 8));
    }
}
