/*
 * Tests the pack import that DmActivity runs on launch, which copies the Download tree's android
 * folder into files/dm behind a progress screen, and the rules that decide whether a later launch
 * copies again. Each launch goes through Host's awaitImport, which runs frames until the import
 * thread finishes. importRules reuses one controller and edits the pack's pack_info.txt between
 * relaunches to force, skip or refuse a copy.
 */
package com.elvinex.d2r;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PackImportTest extends Host {
    @Test
    public void packIsCopiedBehindProgressScreenThenStartGoesOn() throws Exception {
        // Only create() here, not Host.launch's setup(), so the hierarchy listener is in place
        // before start and resume add any screen.
        controller = Robolectric.buildActivity(DmActivity.class).create();
        activity = controller.get();
        // Records the text of every TextView added directly under content, so the assertion can
        // demand exactly one message screen.
        List<String> screens = new ArrayList<>();
        ((ViewGroup) activity.findViewById(android.R.id.content)).setOnHierarchyChangeListener(
                new ViewGroup.OnHierarchyChangeListener() {
                    @Override
                    public void onChildViewAdded(View parent, View child) {
                        if (child instanceof TextView) {
                            screens.add(((TextView) child).getText().toString());
                        }
                    }

                    @Override
                    public void onChildViewRemoved(View parent, View child) {
                    }
                });
        // Finishes the lifecycle steps that setup() would otherwise have run in one go.
        controller.start().postCreate(null).resume().visible();
        awaitImport();
        // The only message shown is the importing screen with argument 0; a failure or version
        // screen would add a second entry.
        assertEquals(List.of(activity.getString(R.string.dmAndroidImporting, 0)), screens);
        // Each item must be byte-identical between the pack (tree/android) and its copy under
        // files/dm.
        for (String item : new String[] {"pack_info.txt", "out/main.patched.bin",
                "shaders/stand-in.txt", "overlay/hud_v4_ui/ui.json", "derived.tsv"}) {
            assertArrayEquals(item, Files.readAllBytes(new File(tree, "android/" + item).toPath()),
                    Files.readAllBytes(new File(activity.getFilesDir(), "dm/" + item).toPath()));
        }
        assertFalse(new File(activity.getFilesDir(), "dm/import.part").exists());
        // Null means content's first child is no longer a TextView, so the game views have
        // replaced the progress screen.
        assertNull(screenText());
        assertNotNull(field("touchOverlay"));
    }

    @Test
    public void importRules() throws Exception {
        File pack = new File(tree, "android");
        // overlay_variants exists only in this test's pack; the later relaunch shows it is dropped
        // once the pack no longer has it.
        write(new File(pack, "overlay_variants/v.txt"), "v");
        launch();
        File local = new File(activity.getFilesDir(), "dm");
        assertTrue(new File(local, "overlay_variants/v.txt").isFile());
        // An unchanged pack is not copied again.
        write(new File(local, "derived.tsv"), "mine");
        relaunch();
        assertNull(screenText());
        assertEquals("mine", read(new File(local, "derived.tsv")));
        // A newer pack replaces the items and drops the optional one it no longer has.
        String info = read(new File(pack, "pack_info.txt"));
        // Appending a line makes pack_info.txt differ, which counts as a newer pack: derived.tsv
        // is copied back and overlay_variants is removed.
        write(new File(pack, "pack_info.txt"), info + "B=2\n");
        delete(new File(pack, "overlay_variants"));
        relaunch();
        assertFalse(new File(local, "overlay_variants").exists());
        assertEquals(read(new File(pack, "derived.tsv")), read(new File(local, "derived.tsv")));
        // Holds the local pack_info from the last good import, to show that the refused and failed
        // imports below leave it untouched.
        String kept = read(new File(local, "pack_info.txt"));
        // A pack_info with only PRODUCT=1.0 is refused with the version screen naming 1.0.
        write(new File(pack, "pack_info.txt"), "PRODUCT=1.0\n");
        relaunch();
        assertEquals(activity.getString(R.string.dmAndroidImportVersion, "1.0"), screenText());
        assertEquals(kept, read(new File(local, "pack_info.txt")));
        // B=3 makes it a new pack again, but without derived.tsv the import fails with a message
        // naming that file.
        write(new File(pack, "pack_info.txt"), info + "B=3\n");
        delete(new File(pack, "derived.tsv"));
        relaunch();
        assertEquals(activity.getString(R.string.dmAndroidImportFailed, "missing derived.tsv"),
                screenText());
        assertEquals(kept, read(new File(local, "pack_info.txt")));
    }

    /**
     * Destroys the current activity first, so each launch is a fresh DmActivity over the same
     * Download tree and files folder.
     */
    private void relaunch() throws Exception {
        controller.pause().stop().destroy();
        launch();
    }

    /**
     * Depth-first removal; listFiles gives null for a plain file or a missing path, so the loop is
     * skipped and only that path is deleted, with results ignored.
     */
    static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /**
     * Creates parent folders first, since items such as overlay_variants/v.txt may sit in folders
     * that do not yet exist; an existing file is replaced.
     */
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }
}
