/*
 * Tests the MP4 fast-start operation, which moves the moov box ahead of mdat, both through the
 * page bridge and by calling Mp4FastStart.apply directly. Static helpers build minimal box files
 * in memory, and write stores them in a temporary file. Box layout: box wraps its parts in a
 * size-and-type header, and moov nests one chunk offset table inside moov/trak/mdia/minf/stbl.
 * Each test reads the rewritten bytes back and finds boxes by their four-letter type. It then
 * checks that every chunk offset grew by the moov size, and that bad inputs give FAILED.
 */
package ru.jallerio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class VideoToolsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The two 8-byte samples differ, so a test can tell by content which sample a shifted offset
     * lands on.
     */
    private static final byte[] SAMPLE_A = "sample-A".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] SAMPLE_B = "sample-B".getBytes(StandardCharsets.US_ASCII);

    /**
     * Size is big-endian and counts the 8-byte header plus all parts; for example box("mdat",
     * SAMPLE_A, SAMPLE_B) is 8 + 8 + 8 = 24 bytes.
     */
    static byte[] box(String type, byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int size = 8;
        for (byte[] p : parts) size += p.length;
        b.writeBytes(ByteBuffer.allocate(4).putInt(size).array());
        b.writeBytes(type.getBytes(StandardCharsets.US_ASCII));
        for (byte[] p : parts) b.writeBytes(p);
        return b.toByteArray();
    }

    /** stco (4-byte) or co64 (8-byte) chunk offsets inside moov/trak/mdia/minf/stbl. */
    static byte[] moov(boolean co64, long... offsets) {
        // The body is 4 bytes of zero version and flags, a 4-byte entry count, then the entries.
        // stco entries are narrowed to int, keeping only the low 32 bits. Two stco offsets give a
        // 16-byte body and a 64-byte moov; two co64 offsets give a 72-byte moov.
        ByteBuffer t = ByteBuffer.allocate(8 + offsets.length * (co64 ? 8 : 4));
        t.putInt(0).putInt(offsets.length);
        for (long o : offsets) { if (co64) t.putLong(o); else t.putInt((int) o); }
        byte[] table = box(co64 ? "co64" : "stco", t.array());
        return box("moov", box("trak", box("mdia", box("minf", box("stbl", table)))));
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts) b.writeBytes(p);
        return b.toByteArray();
    }

    /**
     * FTYP is 16 bytes and MDAT 24. In a file laid out FTYP, MDAT, moov, the samples start at A_AT
     * = 16 + 8 = 24 and B_AT = 32.
     */
    private static final byte[] FTYP = box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII), new byte[4]);
    private static final byte[] MDAT = box("mdat", SAMPLE_A, SAMPLE_B);
    private static final long A_AT = FTYP.length + 8, B_AT = A_AT + SAMPLE_A.length;

    private File write(byte[]... parts) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), concat(parts));
        return f;
    }

    /**
     * Subtracting 4 steps back from the type to the size field, giving the box start. It matches
     * any four bytes, so it relies on the sample data holding no box type.
     */
    private static long indexOf(byte[] hay, String type) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i + 4 <= hay.length; i++) if (Arrays.equals(Arrays.copyOfRange(hay, i, i + 4), t)) return i - 4;
        return -1;
    }

    private static String fastStart(MainActivity activity, File f) throws Exception {
        String cb = Page.post(activity, "VideoTools", "fastStart", new JSONObject().put("path", f.getPath()));
        return Page.reply(cb).getJSONObject("data").getString("result");
    }

    @Test
    public void fastStartMovesMoovBeforeMdatAndKeepsEverySampleInReach() throws Exception {
        MainActivity activity = Page.start().get();
        // The file is 16 + 24 + 64 = 104 bytes; after the move ftyp stays at 0, moov sits at 16
        // and mdat at 80.
        byte[] moov = moov(false, A_AT, B_AT);
        File f = write(FTYP, MDAT, moov);
        long len = f.length();

        assertEquals("moved", fastStart(activity, f));

        byte[] out = Files.readAllBytes(f.toPath());
        assertEquals(len, out.length);
        long moovAt = indexOf(out, "moov"), mdatAt = indexOf(out, "mdat");
        assertEquals(FTYP.length, moovAt);
        assertEquals(FTYP.length + moov.length, mdatAt);
        // Skips 16 bytes from the stco start (size, type, version and flags, count) to reach the
        // entries, read as unsigned 32-bit.
        ByteBuffer stco = ByteBuffer.wrap(out, (int) indexOf(out, "stco") + 16, 8);
        long a = stco.getInt() & 0xFFFFFFFFL, b = stco.getInt() & 0xFFFFFFFFL;
        // Each offset grows by the 64-byte moov now ahead of mdat: 24 becomes 88 and 32 becomes
        // 96.
        assertEquals(A_AT + moov.length, a);
        assertEquals(B_AT + moov.length, b);
        assertArrayEquals(SAMPLE_A, Arrays.copyOfRange(out, (int) a, (int) a + SAMPLE_A.length));
        assertArrayEquals(SAMPLE_B, Arrays.copyOfRange(out, (int) b, (int) b + SAMPLE_B.length));

        // The rewritten file already has moov first, so a second run reports that instead of
        // moving.
        assertEquals("already", fastStart(activity, f));
    }

    @Test
    public void fastStartRules() throws Exception {
        // co64 offsets are shifted too.
        byte[] moov64 = moov(true, A_AT, B_AT);
        File f = write(FTYP, MDAT, moov64);
        assertEquals(Mp4FastStart.MOVED, Mp4FastStart.apply(f));
        byte[] out = Files.readAllBytes(f.toPath());
        ByteBuffer co64 = ByteBuffer.wrap(out, (int) indexOf(out, "co64") + 16, 16);
        // Shifted by the 72-byte co64 moov: 24 becomes 96, 32 becomes 104.
        assertEquals(A_AT + moov64.length, co64.getLong());
        assertEquals(B_AT + moov64.length, co64.getLong());

        // An stco offset that would pass 32 bits: refused, the file untouched.
        byte[] overflowing = concat(FTYP, MDAT, moov(false, A_AT, 0xFFFFFFF0L));
        File big = write(overflowing);
        assertEquals(Mp4FastStart.FAILED, Mp4FastStart.apply(big));
        assertArrayEquals(overflowing, Files.readAllBytes(big.toPath()));

        // Two mdat boxes, no moov, a truncated file, garbage.
        assertEquals(Mp4FastStart.FAILED, Mp4FastStart.apply(write(FTYP, MDAT, MDAT, moov(false, A_AT))));
        assertEquals(Mp4FastStart.FAILED, Mp4FastStart.apply(write(FTYP, MDAT)));
        byte[] whole = concat(FTYP, MDAT, moov(false, A_AT, B_AT));
        // Cutting 5 bytes leaves the last box shorter than its declared size.
        assertEquals(Mp4FastStart.FAILED, Mp4FastStart.apply(write(Arrays.copyOf(whole, whole.length - 5))));
        assertEquals(Mp4FastStart.FAILED, Mp4FastStart.apply(write("not an mp4 file at all, just text".getBytes())));
    }

    @Test
    public void fastStartWithoutPathIsRejected() throws Exception {
        MainActivity activity = Page.start().get();
        JSONObject reply = Page.reply(Page.post(activity, "VideoTools", "fastStart", new JSONObject()));
        assertFalse(reply.getBoolean("success"));
        assertEquals("Нужен path", reply.getJSONObject("error").getString("message"));
    }
}
