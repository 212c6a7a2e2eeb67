/*
 * Moves save folders in and out of a shared tree. run consumes an export marker by copying the
 * whole saves folder into a new stamped export directory. It consumes an import folder by copying
 * new vault files and new character, stash and Settings folders into saves. Copies are built under
 * a ".part" or staging name and renamed into place, so a half-written copy does not sit under its
 * final name. Stash content that already exists locally and differs is queued as a digest-stamped
 * pack for a later merge, and a failed import removes what it added and restores the name list.
 */
package com.elvinex.d2r;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

final class SaveTransfer {
    static final String EXPORT_DIR = "save-export";
    static final String IMPORT_DIR = "save-import";
    static final String INBOX = "_cloudinbox";
    static final String EXPORT_MARKER = "export";
    static final String ID_FILE = "save-transfer-id";
    static final String SOURCE_FILE = "export-source.txt";
    static final String ELYSIUM = "sw_elysium.txt";

    /**
     * Values of Result.kind; run returns at most one export result and one import result per call.
     */
    static final int EXPORTED = 1;
    static final int EXPORT_EMPTY = 2;
    static final int IMPORTED = 3;
    static final int IMPORT_REJECTED = 4;
    static final int FAILED = 5;
    static final int IMPORT_PARTIAL = 6;

    // What happened to shared-stash content that differs from the local copy on import.
    static final int MERGE_NONE = 0;
    static final int MERGE_QUEUED = 1;
    static final int MERGE_ALREADY = 2;
    static final int MERGE_SAME_PHONE = 3;

    private SaveTransfer() {}

    // Handles an export request (marker file present) and an import request (import folder
    // present); the marker and the import folder are consumed when handled.
    static List<Result> run(File tree, File saves, String stamp) {
        List<Result> results = new ArrayList<>();
        File marker = new File(tree, EXPORT_MARKER);
        if (marker.exists()) {
            try {
                if (!hasFiles(saves)) {
                    results.add(new Result(EXPORT_EMPTY, null));
                } else {
                    results.add(new Result(EXPORTED, exportTo(tree, saves, stamp)));
                }
                deleteTree(marker);
            } catch (IOException e) {
                results.add(new Result(FAILED, reason(e)));
            }
        }
        File inbox = new File(tree, IMPORT_DIR);
        if (inbox.isDirectory()) {
            try {
                File root = savesRoot(inbox);
                if (root == null) {
                    // Not a saves folder: move it aside instead of consuming it.
                    File aside = unused(new File(tree, IMPORT_DIR + ".rejected-" + stamp));
                    if (!inbox.renameTo(aside)) throw new IOException("rename " + IMPORT_DIR);
                    results.add(new Result(IMPORT_REJECTED, aside.getName()));
                } else {
                    results.add(importFrom(tree, root, inbox, saves, stamp));
                }
            } catch (IOException e) {
                results.add(new Result(FAILED, reason(e)));
            }
        }
        return results;
    }

    /**
     * For stamp "s1" the copy lands in save-export/s1, or save-export/s1-2 if that name or its
     * .part is taken, and that relative path is returned.
     */
    private static String exportTo(File tree, File saves, String stamp) throws IOException {
        File saveExport = new File(tree, EXPORT_DIR);
        File dest = unused(new File(saveExport, stamp));
        copyComplete(saves, dest, installId(saves));
        return EXPORT_DIR + "/" + dest.getName();
    }

    private static Result importFrom(File tree, File root, File inbox, File saves, String stamp) throws IOException {
        File[] entries = root.listFiles();
        if (entries == null) throw new IOException("list " + root.getName());
        // listFiles has no fixed order; sorting by name makes the processing order and the
        // imported and conflict lists come out in name order.
        Arrays.sort(entries, (x, y) -> x.getName().compareTo(y.getName()));
        if (!saves.isDirectory() && !saves.mkdirs()) throw new IOException("mkdir " + saves.getName());
        // Staging lives beside saves, e.g. "saves.import.part", and is cleared first in case an
        // earlier run left it behind.
        File staging = new File(saves.getAbsoluteFile().getParentFile(), saves.getName() + ".import.part");
        deleteTree(staging);
        StringBuilder imported = new StringBuilder();
        StringBuilder conflict = new StringBuilder();
        // Existing stash folders and differing vault files are not overwritten; they are queued
        // for a merge instead.
        List<File> pending = new ArrayList<>();
        List<File> changed = new ArrayList<>();
        List<File> added = new ArrayList<>();
        List<String> merged = new ArrayList<>();
        // One 64 KiB buffer is shared by every copy in this import.
        byte[] scratch = new byte[65536];
        ListBefore before = null;
        int mergeState = MERGE_NONE;
        try {
            try {
                for (File entry : entries) {
                    // An existing vault with identical bytes is skipped silently, a differing one
                    // is queued for merge, and a new one is staged and renamed in.
                    if (isVault(entry)) {
                        File existing = new File(saves, entry.getName());
                        if (existing.exists()) {
                            if (!sameBytes(entry, existing)) changed.add(entry);
                            continue;
                        }
                        // Staging is created only when something actually has to be copied.
                        if (!staging.isDirectory() && !staging.mkdirs()) throw new IOException("mkdir " + staging.getName());
                        File stage = new File(staging, entry.getName());
                        copyTree(entry, stage, scratch);
                        if (!stage.renameTo(existing)) throw new IOException("rename " + entry.getName());
                        added.add(existing);
                        append(imported, entry.getName());
                        continue;
                    }
                    // Loose files and unrecognised folders in the import root, such as the name
                    // list or the export source file, are not copied.
                    if (!entry.isDirectory()
                            || (!isCharacter(entry) && !isStash(entry) && !entry.getName().equals("Settings"))) {
                        continue;
                    }
                    File existing = new File(saves, entry.getName());
                    if (existing.exists() && isStash(entry)) {
                        // An existing stash is merged by content rather than replaced.
                        pending.add(entry);
                    } else if (existing.exists()) {
                        // An existing character or settings folder is left alone and reported.
                        append(conflict, entry.getName());
                    } else {
                        File stage = new File(staging, entry.getName());
                        copyTree(entry, stage, scratch);
                        if (!stage.renameTo(existing)) throw new IOException("rename " + entry.getName());
                        added.add(existing);
                        append(imported, entry.getName());
                        // Only newly added character folders feed the name list update below.
                        if (isCharacter(entry)) merged.add(entry.getName());
                    }
                }
            } finally {
                // Staging is removed whether the loop finished or threw.
                deleteTree(staging);
            }
            // The name list is changed only after every copy succeeded; the returned snapshot lets
            // the catch block undo it.
            before = updateNameList(root, saves, merged);
            // With nothing to merge the state is MERGE_NONE; an export made by this same install
            // skips queueing; otherwise queueMerge packs the stash content.
            mergeState = pending.isEmpty() && changed.isEmpty() ? MERGE_NONE
                    : fromThisPhone(root, saves) ? MERGE_SAME_PHONE
                    : queueMerge(saves, pending, changed);
            // The import folder is consumed by renaming it to a ".done-" name rather than deleting
            // it.
            inbox.renameTo(unused(new File(tree, IMPORT_DIR + ".done-" + stamp)));
            // path carries the comma-joined imported names and skipped the conflicting ones, each
            // null when empty.
            return new Result(IMPORTED, imported.length() == 0 ? null : imported.toString(),
                    conflict.length() == 0 ? null : conflict.toString(), mergeState);
        } catch (IOException e) {
            // Roll back what was added; anything that could not be removed is reported.
            StringBuilder lost = new StringBuilder();
            // The catch also covers failures in updateNameList and queueMerge, so even after all
            // copies succeeded everything added is removed; each entry still present afterwards is
            // reported.
            for (File file : added) {
                try { deleteTree(file); } catch (IOException ignored) {}
                if (file.exists()) append(lost, file.getName());
            }
            if (before != null) {
                try { before.restore(); } catch (IOException ignored) { append(lost, ELYSIUM); }
            }
            // A complete rollback rethrows, so run reports FAILED; otherwise IMPORT_PARTIAL
            // carries the reason and the names left behind.
            if (lost.length() == 0) throw e;
            return new Result(IMPORT_PARTIAL, reason(e), lost.toString(), MERGE_NONE);
        }
    }

    // Packs the stash files to merge into a new inbox item, committed by rename. Returns one of
    // the MERGE_ states.
    private static int queueMerge(File saves, List<File> pending, List<File> changed) throws IOException {
        List<File> files = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // Stash folder files get paths relative to the import root, e.g.
        // "ModernSharedStash1/a.d2i", while changed vaults use their bare name.
        for (File stash : pending) collect(stash, stash.getName(), files, names);
        for (File file : changed) {
            files.add(file);
            names.add(file.getName());
        }
        // Too many files throws, which makes importFrom roll back the whole import.
        if (files.size() > 64) throw new IOException("stash files " + files.size());
        Integer[] order = new Integer[files.size()];
        for (int i = 0; i < order.length; ++i) order[i] = i;
        // Indices are sorted by path so the digest and the pack do not depend on listing order;
        // content is then stored by sorted position i, not by original index o.
        Arrays.sort(order, (x, y) -> names.get(x).compareTo(names.get(y)));
        byte[][] content = new byte[order.length][];
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("sha256");
        }
        for (int i = 0; i < order.length; ++i) {
            int o = order[i];
            content[i] = Files.readAllBytes(files.get(o).toPath());
            // Zero bytes after each name and each content keep boundaries apart, so name "ab" with
            // content "c" hashes differently from name "a" with content "bc".
            digest.update(names.get(o).getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            digest.update(content[i]);
            digest.update((byte) 0);
        }
        String sha = hex(digest.digest());
        // The same content is already queued.
        File inbox = new File(saves, INBOX);
        // A missing inbox gives null here and the duplicate scan is skipped.
        File[] queued = inbox.listFiles();
        if (queued != null) {
            for (File item : queued) {
                File shaFile = new File(item, "import.sha256");
                if (!shaFile.isFile()) continue;
                // A matching digest means an identical set of files is already queued, so no second
                // item is made.
                if (sha.equals(new String(Files.readAllBytes(shaFile.toPath()), StandardCharsets.US_ASCII).trim())) {
                    return MERGE_ALREADY;
                }
            }
        }
        long ms = System.currentTimeMillis();
        // The item is named from the current time, e.g. "1234-import", and built under
        // "1234-import.part" until committed.
        File item = unused(new File(inbox, ms + "-import"));
        File part = new File(item.getPath() + ".part");
        deleteTree(part);
        if (!part.mkdirs()) throw new IOException("mkdir " + part.getName());
        // Pack layout: the 8 bytes S W P K 1 newline 0 0, the 8-byte time, a 4-byte zero, a 4-byte
        // file count, then per file a 2-byte name length, the UTF-8 name, an 8-byte modification
        // time, a 4-byte content length and the content, all little-endian.
        try (OutputStream out = new FileOutputStream(new File(part, "mine.pack"))) {
            ByteArrayOutputStream pack = new ByteArrayOutputStream();
            pack.write(new byte[] {'S', 'W', 'P', 'K', '1', '\n', 0, 0});
            le(pack, ms, 8);
            le(pack, 0, 4);
            le(pack, content.length, 4);
            for (int i = 0; i < order.length; ++i) {
                int o = order[i];
                byte[] name = names.get(o).getBytes(StandardCharsets.UTF_8);
                // Names must stay under 256 UTF-8 bytes even though their length field is two
                // bytes wide.
                if (name.length >= 256) throw new IOException("path " + names.get(o));
                le(pack, name.length, 2);
                pack.write(name);
                le(pack, files.get(o).lastModified(), 8);
                le(pack, content[i].length, 4);
                pack.write(content[i]);
            }
            pack.writeTo(out);
        }
        // Written before the item is committed by rename.
        Files.write(new File(part, "import.sha256").toPath(), (sha + "\n").getBytes(StandardCharsets.US_ASCII));
        if (!part.renameTo(item)) {
            deleteTree(part);
            throw new IOException("rename " + item.getName());
        }
        return MERGE_QUEUED;
    }

    /**
     * Writes the low width bytes of value, least significant first; 0x0102 with width 4 gives 02
     * 01 00 00, and higher bytes are dropped.
     */
    private static void le(ByteArrayOutputStream out, long value, int width) {
        for (int i = 0; i < width; ++i) out.write((int) (value >>> (8 * i)) & 0xff);
    }

    /**
     * Each byte becomes two lowercase hex digits, so a 32-byte SHA-256 digest yields 64
     * characters.
     */
    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }

    // Updates the local name list for the imported characters; returns the previous state so it
    // can be restored, or null if nothing changed.
    private static ListBefore updateNameList(File incoming, File saves, List<String> merged) throws IOException {
        if (merged.isEmpty()) return null;
        List<String> theirs = readList(new File(incoming, ELYSIUM));
        File mine = new File(saves, ELYSIUM);
        List<String> before = readList(mine);
        List<String> after = new ArrayList<>();
        // Drop the imported names, then re-add those the incoming list holds.
        for (String name : before) {
            if (!merged.contains(name)) after.add(name);
        }
        for (String name : merged) {
            if (theirs.contains(name)) after.add(name);
        }
        // An unchanged list returns null, so rollback has nothing to restore.
        if (after.equals(before)) return null;
        // A missing file is recorded as null bytes, which restore turns back into a delete.
        ListBefore recorded = new ListBefore(mine, mine.isFile() ? Files.readAllBytes(mine.toPath()) : null);
        if (after.isEmpty()) {
            // An empty result deletes the file instead of writing an empty one.
            Files.deleteIfExists(mine.toPath());
            return recorded;
        }
        StringBuilder text = new StringBuilder();
        for (String name : after) text.append(name).append('\n');
        // Written through a temp file so the list is replaced whole.
        File temp = new File(mine.getPath() + ".tmp");
        try {
            Files.write(temp.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(temp.toPath(), mine.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temp.toPath());
        }
        return recorded;
    }

    /**
     * A missing file reads as an empty list; lines split on newline, a trailing carriage return is
     * stripped and blank lines are skipped.
     */
    private static List<String> readList(File file) throws IOException {
        List<String> names = new ArrayList<>();
        if (!file.isFile()) return names;
        for (String line : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n")) {
            if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
            if (!line.isEmpty()) names.add(line);
        }
        return names;
    }

    /**
     * Snapshot of the name list before an import changed it.
     */
    private static final class ListBefore {
        final File file;
        final byte[] bytes;

        ListBefore(File file, byte[] bytes) {
            this.file = file;
            this.bytes = bytes;
        }

        void restore() throws IOException {
            if (bytes == null) {
                Files.deleteIfExists(file.toPath());
            } else {
                Files.write(file.toPath(), bytes);
            }
        }
    }

    // Kept beside the saves folder rather than inside it, so it is not copied into exports.
    private static File idFile(File saves) {
        return new File(saves.getAbsoluteFile().getParentFile(), ID_FILE);
    }

    /**
     * A stored non-blank id is reused; otherwise a random UUID is written with a newline, so every
     * later export from this saves folder carries the same id.
     */
    private static String installId(File saves) throws IOException {
        File file = idFile(saves);
        if (file.isFile()) {
            String existing = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim();
            if (!existing.isEmpty()) return existing;
        }
        String id = UUID.randomUUID().toString();
        Files.write(file.toPath(), (id + "\n").getBytes(StandardCharsets.US_ASCII));
        return id;
    }

    /**
     * Compares the source id stored at the import root by copyComplete with the local id file; a
     * missing file on either side or a blank incoming id counts as a different install.
     */
    private static boolean fromThisPhone(File backup, File saves) throws IOException {
        File source = new File(backup, SOURCE_FILE);
        File id = idFile(saves);
        if (!source.isFile() || !id.isFile()) return false;
        String theirs = new String(Files.readAllBytes(source.toPath()), StandardCharsets.US_ASCII).trim();
        String mine = new String(Files.readAllBytes(id.toPath()), StandardCharsets.US_ASCII).trim();
        return !theirs.isEmpty() && theirs.equals(mine);
    }

    /**
     * Depth first, building paths with "/" separators; nodes that are neither file nor directory
     * are skipped.
     */
    private static void collect(File node, String path, List<File> files, List<String> paths) throws IOException {
        if (node.isDirectory()) {
            File[] children = node.listFiles();
            if (children == null) throw new IOException("list " + node.getName());
            for (File child : children) collect(child, path + "/" + child.getName(), files, paths);
        } else if (node.isFile()) {
            files.add(node);
            paths.add(path);
        }
    }

    private static void append(StringBuilder list, String name) {
        if (list.length() > 0) list.append(", ");
        list.append(name);
    }

    // A character folder holds a .d2s file named after the folder.
    private static boolean isCharacter(File dir) {
        return new File(dir, dir.getName() + ".d2s").isFile();
    }

    private static boolean isVault(File file) {
        String name = file.getName();
        return file.isFile() && name.endsWith(".swvault")
                && (name.startsWith("ModernSharedStash") || name.startsWith("SharedStash"));
    }

    private static boolean sameBytes(File left, File right) throws IOException {
        return Arrays.equals(Files.readAllBytes(left.toPath()), Files.readAllBytes(right.toPath()));
    }

    // A ModernSharedStash folder holding at least one .d2i file.
    private static boolean isStash(File dir) {
        // Only folders whose name starts ModernSharedStash are listed; an unreadable one counts as
        // not a stash.
        boolean stashName = dir.getName().startsWith("ModernSharedStash");
        File[] children = stashName ? dir.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                if (child.isFile() && child.getName().endsWith(".d2i")) return true;
            }
        }
        return false;
    }

    // The folder itself if it looks like saves, or its only subfolder if that one does.
    static File savesRoot(File wrapper) {
        if (looksLikeSaves(wrapper)) return wrapper;
        File[] children = wrapper.listFiles();
        if (children == null) return null;
        File single = null;
        int dirs = 0;
        for (File child : children) {
            if (child.isDirectory()) {
                ++dirs;
                single = child;
            }
        }
        return dirs == 1 && looksLikeSaves(single) ? single : null;
    }

    private static boolean looksLikeSaves(File dir) {
        File[] children = dir.listFiles();
        if (children == null) return false;
        for (File child : children) {
            if (isVault(child)
                    || (child.isDirectory()
                    && (isCharacter(child) || isStash(child) || child.getName().equals("Settings")))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches recursively, so a tree of empty directories counts as having no files and gives
     * EXPORT_EMPTY.
     */
    private static boolean hasFiles(File dir) {
        File[] children = dir.listFiles();
        if (children == null) return false;
        for (File child : children) {
            if (child.isFile() || hasFiles(child)) return true;
        }
        return false;
    }

    /**
     * The copy, including the recorded install id, is finished under the .part name before one
     * rename commits it; a failed rename deletes the partial copy.
     */
    private static void copyComplete(File source, File dest, String installId) throws IOException {
        File part = new File(dest.getPath() + ".part");
        deleteTree(part);
        copyTree(source, part, new byte[65536]);
        // Records which install made this export.
        Files.write(new File(part, SOURCE_FILE).toPath(), (installId + "\n").getBytes(StandardCharsets.US_ASCII));
        File parent = dest.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("mkdir " + parent.getName());
        }
        if (!part.renameTo(dest)) {
            deleteTree(part);
            throw new IOException("rename " + dest.getName());
        }
    }

    /**
     * If "x" or "x.part" exists it tries "x-2", then "x-3", and so on, each built from the
     * preferred name.
     */
    private static File unused(File preferred) {
        File dest = preferred;
        int index = 2;
        while (dest.exists() || new File(dest.getPath() + ".part").exists()) {
            dest = new File(preferred.getPath() + "-" + index++);
        }
        return dest;
    }

    /**
     * Directories are recreated and walked; a file is streamed through the shared buffer,
     * overwriting any file at dest.
     */
    private static void copyTree(File source, File dest, byte[] scratch) throws IOException {
        if (source.isDirectory()) {
            if (!dest.isDirectory() && !dest.mkdirs()) throw new IOException("mkdir " + dest.getName());
            File[] children = source.listFiles();
            if (children == null) throw new IOException("list " + source.getName());
            for (File child : children) copyTree(child, new File(dest, child.getName()), scratch);
            return;
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(dest)) {
            int n;
            while ((n = in.read(scratch)) > 0) out.write(scratch, 0, n);
        }
    }

    /**
     * Children are deleted before their parent; a node that does not exist is left alone without
     * error.
     */
    private static void deleteTree(File node) throws IOException {
        File[] children = node.isDirectory() ? node.listFiles() : null;
        if (children != null) for (File child : children) deleteTree(child);
        if (node.exists() && !node.delete()) throw new IOException("delete " + node.getName());
    }

    /**
     * Falls back to toString when the exception has no message.
     */
    private static String reason(IOException e) {
        return e.getMessage() == null ? e.toString() : e.getMessage();
    }

    /**
     * path holds an export path, imported names or a failure reason; skipped holds conflicting
     * names or, for IMPORT_PARTIAL, what rollback could not remove.
     */
    static final class Result {
        final int kind;
        final String path;
        final String skipped;
        final int merge;

        Result(int kind, String path) {
            this(kind, path, null, MERGE_NONE);
        }

        Result(int kind, String path, String skipped, int merge) {
            this.kind = kind;
            this.path = path;
            this.skipped = skipped;
            this.merge = merge;
        }
    }
}
