/*
 * Tests ShareLog's pieces: runs finds the byte ranges of the current and previous run from
 * RUN_START markers, lastLine finds the last line with a given prefix inside a range, part writes
 * one section and elides the middle of a long one, and write builds the single shared txt from the
 * log. runs' output feeds lastLine's ranges directly, as the first test shows.
 */
package com.elvinex.d2r;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ShareLogTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static final String M = ShareLog.RUN_START;
    /**
     * Two markers start a line and one follows "y" mid-line; only those starting a line begin a
     * run, as the expected ranges show.
     */
    static final String LOG = "x\n" + M + " a\nNVN caps device 1\ny" + M + "\n" + M + " b\n[perf] 1\n[perf] 2\n";

    /**
     * Byte offset, in UTF-8, of the first occurrence of s in LOG.
     */
    static long off(String s) {
        return LOG.substring(0, LOG.indexOf(s)).getBytes(UTF_8).length;
    }

    @Test
    public void runsAndKeyLines() {
        ByteBuffer b = ByteBuffer.wrap(LOG.getBytes(UTF_8));
        long cur = off(M + " b"), prev = off(M + " a");
        long[] s = ShareLog.runs(b);
        // Order is current start, current end, previous start, previous end; the previous run ends
        // where the current begins. With no marker, "abc" is one current run of 0 to 3 and the
        // previous is -1, -1.
        assertArrayEquals(new long[] {cur, b.limit(), prev, cur}, s);
        assertArrayEquals(new long[] {0, 3, -1, -1}, ShareLog.runs(ByteBuffer.wrap("abc".getBytes(UTF_8))));
        assertEquals("[perf] 2", ShareLog.lastLine(b, s[0], s[1], "[perf]"));
        assertNull(ShareLog.lastLine(b, s[2], s[3], "[perf]"));
        assertEquals("NVN caps device 1", ShareLog.lastLine(b, s[2], s[3], "NVN caps device"));
    }

    @Test
    public void longRunKeepsHeadAndTailFromLineStart() throws IOException {
        // The range from 50 is HEAD+TAIL+150 bytes; the newline at hi-TAIL+10 starts the tail
        // after it, leaving TAIL-11 tail bytes, so 150+11 = 161 are skipped.
        int hi = ShareLog.HEAD + ShareLog.TAIL + 200;
        ByteBuffer b = ByteBuffer.allocate(hi);
        b.put(hi - ShareLog.TAIL + 10, (byte) '\n');
        var o = new ByteArrayOutputStream();
        ShareLog.part(o, "t", b, 50, hi);
        String skip = "\n…（中间 161 字节略去）…\n";
        int head = ("\n\n===== t（" + (hi - 50) + " 字节）=====\n").getBytes(UTF_8).length;
        assertEquals(head + ShareLog.HEAD + skip.getBytes(UTF_8).length + ShareLog.TAIL - 11, o.size());
        assertTrue(o.toString(UTF_8).contains(skip));
    }

    @Test
    public void writeMakesOneTxt() throws IOException {
        File log = tmp.newFile("boot.log"), dir = tmp.newFolder("share");
        Files.write(log.toPath(), LOG.getBytes(UTF_8));
        // write removes old.txt, leaving only the new file.
        Files.write(new File(dir, "old.txt").toPath(), new byte[1]);
        File out = ShareLog.write(log, dir, "log.txt", "P");
        assertArrayEquals(new String[] {"log.txt"}, dir.list());
        String t = new String(Files.readAllBytes(out.toPath()), UTF_8);
        assertTrue(t.startsWith("P\n—— "));
        assertTrue(t.contains("[perf] 2\n（没有「[nvn] 上屏」行）"));
        // The file ends with the previous run, so the current run appears before it.
        assertTrue(t.endsWith(M + " a\nNVN caps device 1\ny" + M + "\n"));
        // A missing log still yields a file, holding a note in place of the log.
        t = new String(Files.readAllBytes(ShareLog.write(new File(dir, "no"), dir, "b.txt", "").toPath()), UTF_8);
        assertTrue(t.contains("（没有这份日志）"));
        // An empty name, one with a slash, or one starting with a dot is refused with IOException.
        for (String bad : new String[] {"", "a/b", ".x"}) {
            try {
                ShareLog.write(log, dir, bad, "");
                fail(bad);
            } catch (IOException expected) {
            }
        }
    }
}
