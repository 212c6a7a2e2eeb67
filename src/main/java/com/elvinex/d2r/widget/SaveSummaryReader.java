/*
 * Scans a save directory of per-character subdirectories, each expected to hold a file named after
 * the directory plus ".d2s", and turns each valid file into a Hero summary. read enforces limits
 * on entry count and file size and counts rejected files. It sorts the heroes most recently played
 * first and derives a State from whether any heroes were found and whether anything failed. parse
 * checks fixed-offset header fields, a size field and a checksum, then decodes the name and
 * searches for a bit-packed stats section through stats and readBits. Everything is static and
 * stateless.
 */
package com.elvinex.d2r.widget;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class SaveSummaryReader {
    public enum State { EMPTY, READY, PARTIAL, ERROR }

    /**
     * Per-file byte cap, enforced both by read before and during loading and again by parse.
     */
    private static final int MAX_SAVE_BYTES = 1024 * 1024;
    /**
     * Directory entries examined per scan; the first entry past the cap counts as one rejection
     * and stops the scan.
     */
    private static final int MAX_CHARACTERS = 256;
    /**
     * Bit width of each stat value, indexed by its 9-bit id; only ids 0..15 are accepted.
     */
    private static final int[] WIDTH = {10, 10, 10, 10, 10, 8, 21, 21, 21, 21, 21, 21, 7, 32, 25, 25};

    public static final class Hero {
        public final String name;
        public final int classIndex;
        public final int level;
        /**
         * Unsigned 32-bit value from header offset 32, used here only for sort order.
         */
        public final long lastPlayed;
        /**
         * -1 when no matching stats section was found, and gold likewise.
         */
        public final long experience;
        public final long gold;

        private Hero(String name, int classIndex, int level, long lastPlayed, long experience, long gold) {
            this.name = name;
            this.classIndex = classIndex;
            this.level = level;
            this.lastPlayed = lastPlayed;
            this.experience = experience;
            this.gold = gold;
        }
    }

    public static final class Result {
        public final State state;
        public final List<Hero> heroes;
        /**
         * Files that were present but failed a check, plus one if the entry cap was reached.
         */
        public final int rejectedFiles;

        private Result(State state, List<Hero> heroes, int rejectedFiles) {
            this.state = state;
            // Copied and wrapped, so neither the caller's list nor the reader can change it
            // afterwards.
            this.heroes = Collections.unmodifiableList(new ArrayList<>(heroes));
            this.rejectedFiles = rejectedFiles;
        }
    }

    private SaveSummaryReader() {}

    public static Result read(Path saveRoot) {
        List<Hero> heroes = new ArrayList<>();
        int rejected = 0;
        boolean failed = false;
        // The root must be named "save" and must not be a symbolic link, otherwise the result is
        // ERROR without opening it.
        if (saveRoot == null || saveRoot.getFileName() == null
            || !saveRoot.getFileName().toString().equals("save")
            || Files.isSymbolicLink(saveRoot)) {
            return new Result(State.ERROR, heroes, 0);
        }
        // A missing root means no saves yet, which counts as EMPTY rather than ERROR.
        if (!Files.exists(saveRoot, LinkOption.NOFOLLOW_LINKS)) {
            return new Result(State.EMPTY, heroes, 0);
        }
        if (!Files.isDirectory(saveRoot, LinkOption.NOFOLLOW_LINKS)) {
            return new Result(State.ERROR, heroes, 0);
        }
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(saveRoot)) {
            int count = 0;
            // Directory stream order is unspecified, so which entries fall past the cap is
            // arbitrary; the final sort fixes display order.
            for (Path entry : entries) {
                if (++count > MAX_CHARACTERS) {
                    rejected++;
                    break;
                }
                // Each character lives in its own directory holding <name>.d2s; other entries are ignored.
                if (!Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS)
                    || Files.isSymbolicLink(entry)) {
                    continue;
                }
                // For example, directory "Ann" is looked up as "Ann/Ann.d2s".
                Path file = entry.resolve(entry.getFileName() + ".d2s");
                // A directory without its save file is skipped without counting as rejected.
                if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
                    continue;
                }
                if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                    || Files.isSymbolicLink(file)) {
                    rejected++;
                    continue;
                }
                try {
                    long size = Files.size(file);
                    // The 347-byte minimum covers the name field that parse reads up to offset
                    // 347.
                    if (size < 347L || size > MAX_SAVE_BYTES) {
                        rejected++;
                        continue;
                    }
                    byte[] bytes;
                    try (InputStream input = Files.newInputStream(file);
                         ByteArrayOutputStream buffered = new ByteArrayOutputStream((int) size)) {
                        byte[] chunk = new byte[8192];
                        int read;
                        // At most MAX_SAVE_BYTES + 1 bytes are read; at exactly 1048576 buffered
                        // bytes the next read asks for 1 byte, so a file that grew after the size
                        // check ends one byte over and parse rejects it.
                        while (buffered.size() <= MAX_SAVE_BYTES
                            && (read = input.read(chunk, 0, Math.min(chunk.length, MAX_SAVE_BYTES + 1 - buffered.size()))) != -1) {
                            buffered.write(chunk, 0, read);
                        }
                        bytes = buffered.toByteArray();
                    }
                    Hero hero = parse(bytes);
                    if (hero == null) rejected++;
                    else heroes.add(hero);
                } catch (IOException | SecurityException bad) {
                    rejected++;
                }
            }
        } catch (IOException | SecurityException bad) {
            // Heroes collected before the directory listing failed are kept; the failure only
            // affects the state.
            failed = true;
        }
        // Newest first; equal timestamps fall back to name order.
        heroes.sort(Comparator.comparingLong((Hero hero) -> hero.lastPlayed).reversed()
            .thenComparing(hero -> hero.name));
        // No heroes with no problems gives EMPTY, and no heroes with any rejection or failure
        // gives ERROR. Heroes with no problems give READY, and heroes with problems give PARTIAL.
        State state = heroes.isEmpty()
            ? (!failed && rejected <= 0 ? State.EMPTY : State.ERROR)
            : (failed || rejected > 0 ? State.PARTIAL : State.READY);
        return new Result(state, heroes, rejected);
    }

    /**
     * Returns null on any failed check instead of throwing; read counts each null as a rejection.
     */
    static Hero parse(byte[] bytes) {
        if (bytes == null || bytes.length < 347 || bytes.length > MAX_SAVE_BYTES) {
            return null;
        }
        ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Offset 0 must hold a fixed marker and offset 4 one of two accepted values, both read
        // little-endian.
        if (header.getInt(0) != 0xaa55aa55 || !(header.getInt(4) == 0x61 || header.getInt(4) == 0x69)) {
            return null;
        }
        // Offset 8 must equal the actual byte length, and offset 12 must equal the checksum
        // computed over the whole array.
        if (Integer.toUnsignedLong(header.getInt(8)) != bytes.length
            || header.getInt(12) != checksum(bytes)) {
            return null;
        }
        int classIndex = Byte.toUnsignedInt(bytes[24]);
        int level = Byte.toUnsignedInt(bytes[27]);
        if (classIndex > 7 || level < 1 || level > 99) {
            return null;
        }
        // The name is a zero-terminated UTF-8 string at offset 299.
        int end = 299;
        while (end < 347 && bytes[end] != 0) end++;
        // end still at 299 means an empty name; end at 347 means no terminator within the 48-byte
        // field.
        if (end == 299 || end == 347) return null;
        String name;
        try {
            // The strict decoder rejects invalid UTF-8 instead of substituting replacement
            // characters.
            name = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes, 299, end - 299)).toString();
        } catch (CharacterCodingException bad) {
            return null;
        }
        // Any control character in the name rejects the file.
        for (int index = 0; index < name.length(); index++) {
            if (Character.isISOControl(name.charAt(index))) return null;
        }
        long experience = -1L;
        long gold = -1L;
        // Look for the "gf" stats section whose level matches the header.
        for (int offset = 256, limit = Math.min(bytes.length, 2048); offset + 1 < limit; offset++) {
            // The name field is skipped, so a name containing "gf" is never taken as the section
            // tag.
            if (offset >= 298 && offset < 347) {
                continue;
            }
            if (bytes[offset] == 'g' && bytes[offset + 1] == 'f') {
                long[] values = stats(bytes, offset + 2, limit);
                if (values != null && values[12] == level) {
                    experience = values[13];
                    // Gold is the sum of stats 14 and 15, and only when both were present.
                    if (values[14] >= 0L && values[15] >= 0L) {
                        gold = values[14] + values[15];
                    }
                    break;
                }
            }
        }
        return new Hero(name, classIndex, level, Integer.toUnsignedLong(header.getInt(32)), experience, gold);
    }

    // Reads 9-bit stat ids followed by values of WIDTH[id] bits, ended by id 0x1ff.
    private static long[] stats(byte[] bytes, int start, int limit) {
        // Stats absent from the section stay at -1.
        long[] values = new long[16];
        Arrays.fill(values, -1L);
        int previous = -1;
        int bit = start * 8;
        // Ids must strictly increase below 16, so at most 16 values precede the terminator; a 17th
        // non-terminator id returns null.
        for (int count = 0; count < 17; count++) {
            if (bit + 9 > limit * 8) return null;
            int id = (int) readBits(bytes, bit, 9);
            if (id == 0x1ff) return values;
            // A repeated, descending or out-of-range id, or a value running past limit, rejects
            // the whole section.
            if (id <= previous || id >= WIDTH.length || bit + 9 + WIDTH[id] > limit * 8) return null;
            values[id] = readBits(bytes, bit + 9, WIDTH[id]);
            bit += 9 + WIDTH[id];
            previous = id;
        }
        return null;
    }

    /**
     * Bits are taken least significant first, both within each byte and in the result; bit 9 is
     * bit 1 of byte 1 and becomes bit 0 of the value.
     */
    private static long readBits(byte[] bytes, int bit, int count) {
        long result = 0L;
        for (int index = 0; index < count; index++) {
            int position = bit + index;
            if (((bytes[position / 8] >>> (position % 8)) & 1) != 0) result |= 1L << index;
        }
        return result;
    }

    // Bytes 12..15 hold the stored checksum and count as zero.
    private static int checksum(byte[] bytes) {
        // Each step rotates the running value left by one bit and adds the byte, with int overflow
        // wrapping. For bytes {1, 2} this gives 1, then 2 + 2 = 4.
        int result = 0;
        for (int index = 0; index < bytes.length; index++) {
            int value = index >= 12 && index < 16 ? 0 : Byte.toUnsignedInt(bytes[index]);
            result = Integer.rotateLeft(result, 1) + value;
        }
        return result;
    }
}
