/*
 * Tests ShareLogProvider through the app's ContentResolver under the sharelog authority: a plain
 * .txt file directly in the provider's directory is served read-only with name, size and a
 * text/plain type. Other names, subfolders, missing files and symbolic links are refused on both
 * query and open, write modes throw SecurityException, and insert, update and delete throw
 * UnsupportedOperationException.
 */
package com.elvinex.d2r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ShareLogProviderTest extends Host {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * The folder the provider serves, as ShareLogProvider.directory reports it.
     */
    private final File dir = ShareLogProvider.directory(app);

    static Uri uri(String path) {
        return Uri.parse("content://com.elvinex.d2r.sharelog/" + path);
    }

    @Test
    public void servesTheSharedTextReadOnly() throws Exception {
        dir.mkdirs();
        Files.write(new File(dir, "log.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        try (Cursor cursor = resolver.query(uri("log.txt"), null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("log.txt",
                    cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // SIZE is the byte length of "hello", 5.
            assertEquals(5, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("text/plain", resolver.getType(uri("log.txt")));
        try (ParcelFileDescriptor file = resolver.openFileDescriptor(uri("log.txt"), "r");
                FileInputStream in = new FileInputStream(file.getFileDescriptor())) {
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void refusesOtherNamesPathsModesAndWrites() throws Exception {
        new File(dir, "sub").mkdirs();
        for (String name : new String[] {"log.txt", "log.log", ".hidden.txt", "sub/in.txt"}) {
            Files.write(new File(dir, name).toPath(), new byte[] {1});
        }
        // A .txt-named symbolic link to an allowed file is still refused.
        Files.createSymbolicLink(dir.toPath().resolve("link.txt"), dir.toPath().resolve("log.txt"));
        // Wrong extension, leading dot, missing file, subfolder and link: each gives a null cursor
        // and FileNotFoundException on open.
        for (String path : new String[] {"log.log", ".hidden.txt", "missing.txt", "sub/in.txt",
                "link.txt"}) {
            assertNull(path, resolver.query(uri(path), null, null, null, null));
            try {
                resolver.openFileDescriptor(uri(path), "r");
                fail(path);
            } catch (FileNotFoundException expected) {
            }
        }
        // Write modes are refused with SecurityException even for an allowed file.
        for (String mode : new String[] {"w", "rw"}) {
            try {
                resolver.openFileDescriptor(uri("log.txt"), mode);
                fail(mode);
            } catch (SecurityException expected) {
            }
        }
        // Each write operation throws UnsupportedOperationException rather than returning a count.
        for (Runnable write : new Runnable[] {() -> resolver.insert(uri("log.txt"), null),
                () -> resolver.update(uri("log.txt"), null, null, null),
                () -> resolver.delete(uri("log.txt"), null, null)}) {
            try {
                write.run();
                fail();
            } catch (UnsupportedOperationException expected) {
            }
        }
    }
}
