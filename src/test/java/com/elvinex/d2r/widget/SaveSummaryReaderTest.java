/*
 * Tests SaveSummaryReader.parse on byte-built save images and SaveSummaryReader.read on
 * directories laid out as save/<name>/<name>.d2s. d2s builds a 400-byte image with header fields
 * at fixed offsets and bit-packed stats after a gf marker, and fix then stamps the length and
 * checksum, so any later edit needs another fix call unless the test wants a checksum failure.
 * HeroWidgetTest reuses d2s to write its saves.
 */
package com.elvinex.d2r.widget;

import static com.elvinex.d2r.widget.SaveSummaryReader.parse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elvinex.d2r.widget.SaveSummaryReader.Result;
import com.elvinex.d2r.widget.SaveSummaryReader.State;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SaveSummaryReaderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A valid save; stats are id, value pairs written after "gf" at 350. */
    static byte[] d2s(String name, int cls, int level, int played, long... stats) {
        byte[] b = new byte[400];
        ByteBuffer h = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        // Constants go at offsets 0 and 4 and the last-played int at 32, all little-endian; size
        // and checksum come from fix.
        h.putInt(0, 0xaa55aa55).putInt(4, 0x61).putInt(32, played);
        b[24] = (byte) cls;
        b[27] = (byte) level;
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        // The name starts at 299 and the zero bytes after it end it, which headerBounds relies on
        // when it fills the whole field.
        System.arraycopy(n, 0, b, 299, n.length);
        b[350] = 'g';
        b[351] = 'f';
        // Stats start at byte 352, right after gf, packed least significant bit first.
        int bit = 352 * 8;
        // Each pair is a 9-bit id followed by its value in w bits (7 for id 12, 32 for 13, 25 for
        // the rest), so 12, 10 fills bits 2816..2831; the extra pass at i == stats.length writes
        // only the 9-bit id 0x1ff that ends the list.
        for (int i = 0; i <= stats.length; i += 2) {
            long id = i < stats.length ? stats[i] : 0x1ff;
            int w = id == 12 ? 7 : id == 13 ? 32 : 25;
            for (int k = 0; k < 9 + (i < stats.length ? w : 0); ++k, ++bit)
                if (((k < 9 ? id >> k : stats[i + 1] >> (k - 9)) & 1) != 0) b[bit / 8] |= 1 << bit % 8;
        }
        return fix(b);
    }

    static byte[] fix(byte[] b) {
        ByteBuffer h = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).putInt(8, b.length);
        int s = 0;
        // Rotates the running sum left one bit and adds each unsigned byte, counting bytes 12..15
        // as zero so the stored checksum does not feed into itself; the length at 8 is written
        // first because it is summed.
        for (int i = 0; i < b.length; ++i) s = Integer.rotateLeft(s, 1) + (i >= 12 && i < 16 ? 0 : b[i] & 255);
        h.putInt(12, s);
        return b;
    }

    @Test
    public void headerBounds() {
        SaveSummaryReader.Hero h = parse(d2s("Kes", 7, 99, 0x90000000));
        assertEquals("Kes", h.name);
        assertEquals(7, h.classIndex);
        assertEquals(99, h.level);
        // The played int 0x90000000 is negative as an int but reads back unsigned.
        assertEquals(0x90000000L, h.lastPlayed);
        byte[] b = d2s("Kes", 1, 1, 0);
        // Flipping a bit without calling fix leaves a stale checksum.
        b[40] ^= 1;
        assertNull(parse(b));
        // Even with a valid checksum, 346 bytes is too short.
        assertNull(parse(fix(Arrays.copyOf(d2s("Kes", 1, 1, 0), 346))));
        // Class 7 and level 99 parse above, so class 8 and levels 0 and 100 mark the edges.
        assertNull(parse(d2s("Kes", 8, 1, 0)));
        assertNull(parse(d2s("Kes", 1, 0, 0)));
        assertNull(parse(d2s("Kes", 1, 100, 0)));
        b = d2s("Kes", 1, 1, 0);
        // A name field of 48 letters with no zero byte is rejected.
        Arrays.fill(b, 299, 347, (byte) 'a');
        assertNull(parse(fix(b)));
    }

    @Test
    public void statsSection() {
        // Experience comes back unsigned from its 32 bits, and gold is stat 14 plus stat 15: 100 +
        // 23 = 123.
        SaveSummaryReader.Hero h = parse(d2s("A", 1, 10, 0, 12, 10, 13, 0x87654321L, 14, 100, 15, 23));
        assertEquals(0x87654321L, h.experience);
        assertEquals(123, h.gold);
        // Stat 12 of 11 disagrees with the header level 10, so experience and gold both come back
        // -1.
        h = parse(d2s("A", 1, 10, 0, 12, 11, 13, 5, 14, 1, 15, 2));
        assertEquals(-1, h.experience);
        assertEquals(-1, h.gold);
        // Without stat 15 only gold is -1.
        h = parse(d2s("A", 1, 10, 0, 12, 10, 13, 5, 14, 100));
        assertEquals(5, h.experience);
        assertEquals(-1, h.gold);
    }

    private void put(Path save, String name, byte[] bytes) throws Exception {
        Files.createDirectories(save.resolve(name));
        Files.write(save.resolve(name).resolve(name + ".d2s"), bytes);
    }

    @Test
    public void readStatesAndOrder() throws Exception {
        Path save = tmp.getRoot().toPath().resolve("save");
        // A save directory that does not exist yet gives EMPTY, while an existing one with no
        // saves gives ERROR.
        assertEquals(State.EMPTY, SaveSummaryReader.read(save).state);
        put(save, "B", d2s("B", 1, 1, 5));
        put(save, "A", d2s("A", 1, 1, 5));
        put(save, "C", d2s("C", 1, 1, 9));
        assertEquals(State.ERROR, SaveSummaryReader.read(tmp.newFolder("saves").toPath()).state);
        Result r = SaveSummaryReader.read(save);
        assertEquals(State.READY, r.state);
        // Latest played first; A and B tie at 5 and come out in name order.
        assertEquals("C", r.heroes.get(0).name);
        assertEquals("A", r.heroes.get(1).name);
        assertEquals("B", r.heroes.get(2).name);
        byte[] bad = d2s("X", 1, 1, 0);
        bad[40] ^= 1;
        put(save, "X", bad);
        r = SaveSummaryReader.read(save);
        assertEquals(State.PARTIAL, r.state);
        assertEquals(3, r.heroes.size());
        // A corrupt file among good ones makes the state PARTIAL and is counted rather than
        // listed.
        assertEquals(1, r.rejectedFiles);
        Path only = tmp.newFolder("o", "save").toPath();
        put(only, "X", bad);
        // A directory with only rejected files gives ERROR.
        assertEquals(State.ERROR, SaveSummaryReader.read(only).state);
    }
}
