/*
 * Tests SaveTransfer.run, which acts on entries in a shared tree folder against the app's saves
 * folder: an "export" file asks for a copy of the saves, and an IMPORT_DIR folder is brought in.
 * Each test builds both folders under a temporary root and calls run through one, which requires
 * exactly one Result. The stamp argument shows up in the names of the folders run creates or
 * renames, and the checks cover the result kind, paths, files left behind and the stash merge
 * outcome.
 */
package com.elvinex.d2r;

import static com.elvinex.d2r.SaveTransfer.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SaveTransferTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static final String STASH = "ModernSharedStashSoftCoreV2";

    static void put(File dir, String path, String text) throws IOException {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(UTF_8));
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), UTF_8);
    }

    /**
     * Fails the test unless run reports exactly one Result, then returns it.
     */
    static Result one(File tree, File saves, String stamp) {
        List<Result> r = run(tree, saves, stamp);
        assertEquals(1, r.size());
        return r.get(0);
    }

    File tree() {
        return new File(tmp.getRoot(), "tree");
    }

    File saves() {
        return new File(tmp.getRoot(), "app/saves");
    }

    @Test
    public void exportThenReimportIsSamePhone() throws IOException {
        // Saves holding only an empty character folder give EXPORT_EMPTY, and the export marker is
        // still consumed.
        File tree = tree(), saves = saves(), marker = new File(tree, "export");
        new File(saves, "Empty").mkdirs();
        put(tree, "export", "");
        assertEquals(EXPORT_EMPTY, one(tree, saves, "s0").kind);
        assertFalse(marker.exists());
        put(saves, "Kes/Kes.d2s", "k");
        put(saves, STASH + "/a.d2i", "a");
        put(tree, "export", "");
        Result r = one(tree, saves, "s1");
        assertEquals(EXPORTED, r.kind);
        // The export lands under save-export named by the stamp, and the marker file is removed.
        assertEquals("save-export/s1", r.path);
        assertFalse(marker.exists());
        File out = new File(tree, r.path);
        assertEquals("k", read(new File(out, "Kes/Kes.d2s")));
        // ID_FILE beside the saves folder holds this install's id; the export carries it as
        // SOURCE_FILE, which lets a reimport be recognised.
        String id = read(new File(saves.getParentFile(), ID_FILE));
        assertEquals(id, read(new File(out, SOURCE_FILE)));
        // Renaming the export into IMPORT_DIR feeds it straight back: Kes already exists so it is
        // skipped, and the stash is reported MERGE_SAME_PHONE with no INBOX item.
        assertTrue(out.renameTo(new File(tree, IMPORT_DIR)));
        r = one(tree, saves, "s2");
        assertEquals(IMPORTED, r.kind);
        assertEquals("Kes", r.skipped);
        assertEquals(MERGE_SAME_PHONE, r.merge);
        assertFalse(new File(saves, INBOX).exists());
    }

    @Test
    public void importConflictsMergeAndReject() throws IOException {
        // The import sits one folder deep, under backup, and is still accepted.
        File tree = tree(), saves = saves(), in = new File(tree, IMPORT_DIR + "/backup");
        put(saves, "Kes/Kes.d2s", "old");
        put(saves, STASH + "/a.d2i", "a");
        put(saves, ELYSIUM, "Kes\n");
        put(in, "Kes/Kes.d2s", "new");
        put(in, "Neo/Neo.d2s", "n");
        put(in, STASH + "/a.d2i", "b");
        put(in, ELYSIUM, "Kes\nNeo\n");
        // Neo is new and copied, so path is Neo; Kes exists and is skipped, keeping "old"; ELYSIUM
        // gains Neo; the differing stash gives MERGE_QUEUED.
        Result r = one(tree, saves, "t");
        assertEquals(IMPORTED, r.kind);
        assertEquals("Neo", r.path);
        assertEquals("Kes", r.skipped);
        assertEquals(MERGE_QUEUED, r.merge);
        assertEquals("n", read(new File(saves, "Neo/Neo.d2s")));
        assertEquals("old", read(new File(saves, "Kes/Kes.d2s")));
        assertEquals("Kes\nNeo\n", read(new File(saves, ELYSIUM)));
        // After the import, IMPORT_DIR is renamed with .done- and the stamp.
        assertTrue(new File(tree, IMPORT_DIR + ".done-t").isDirectory());
        assertFalse(new File(tree, IMPORT_DIR).exists());
        // The queued merge is one INBOX item holding mine.pack and a 65-character import.sha256.
        File[] items = new File(saves, INBOX).listFiles();
        assertEquals(1, items.length);
        assertTrue(new File(items[0], "mine.pack").isFile());
        assertEquals(65, read(new File(items[0], "import.sha256")).length());
        // Importing the same differing stash again gives MERGE_ALREADY and no second INBOX item.
        put(in, STASH + "/a.d2i", "b");
        assertEquals(MERGE_ALREADY, one(tree, saves, "t2").merge);
        assertEquals(1, new File(saves, INBOX).list().length);
        // A loose notes.txt gets the import rejected; the folder is renamed with .rejected- and
        // the stamp, contents intact.
        put(tree, IMPORT_DIR + "/notes.txt", "x");
        r = one(tree, saves, "u");
        assertEquals(IMPORT_REJECTED, r.kind);
        assertEquals(IMPORT_DIR + ".rejected-u", r.path);
        assertTrue(new File(tree, r.path + "/notes.txt").isFile());
    }

    @Test
    public void failedMergeRollsBackImport() throws IOException {
        File tree = tree(), saves = saves(), in = new File(tree, IMPORT_DIR);
        put(saves, STASH + "/a.d2i", "a");
        put(saves, ELYSIUM, "Old\n");
        // INBOX as a file blocks queueing the merge, so run reports FAILED, removes the copied
        // Neo, restores ELYSIUM and leaves the import folder in place.
        put(saves, INBOX, "a file where a folder belongs");
        put(in, "Neo/Neo.d2s", "n");
        put(in, STASH + "/a.d2i", "b");
        put(in, ELYSIUM, "Neo\n");
        assertEquals(FAILED, one(tree, saves, "v").kind);
        assertFalse(new File(saves, "Neo").exists());
        assertEquals("Old\n", read(new File(saves, ELYSIUM)));
        assertTrue(in.isDirectory());
    }
}
