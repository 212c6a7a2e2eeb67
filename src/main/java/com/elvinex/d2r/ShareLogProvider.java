/*
 * Serves the report files in the app cache's sharelog folder to other apps through content URIs
 * whose authority is the package name plus .sharelog, as built by uri. Each request is mapped back
 * to a file by resolve, so getType, openFile and query answer only for existing .txt files there,
 * and every write is refused. No state is kept, so onCreate has nothing to set up.
 */
package com.elvinex.d2r;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.List;

/** 只读地向其他 App 提供缓存目录 sharelog 下的分享日志成品（.txt）。 */
public final class ShareLogProvider extends ContentProvider {
  static final String DIR = "sharelog";

  static String authority(Context c) { return c.getPackageName() + ".sharelog"; }

  static File directory(Context c) { return new File(c.getCacheDir(), DIR); }

  static Uri uri(Context c, File f) {
    return new Uri.Builder().scheme("content").authority(authority(c)).appendPath(f.getName()).build();
  }

  /** 只接受目录下单层、非隐藏、非符号链接的 .txt 文件 */
  private File resolve(Uri uri) {
    Context c = getContext();
    List<String> seg = uri.getPathSegments();
    // Exactly one path segment is required, so nested paths are rejected before any file is built.
    // A name still ending in .part fails the .txt check and is never served.
    if (c == null || seg.size() != 1) return null;
    String name = seg.get(0);
    if (name.isEmpty() || name.contains("/") || name.startsWith(".") || !name.endsWith(".txt")) return null;
    var f = new File(directory(c), name);
    // With NOFOLLOW_LINKS a symbolic link does not count as a regular file, so it is rejected
    // rather than followed to its target.
    return Files.isRegularFile(f.toPath(), LinkOption.NOFOLLOW_LINKS) ? f : null;
  }

  @Override public String getType(Uri uri) { return resolve(uri) != null ? "text/plain" : null; }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Only the exact mode r is accepted; modes such as w, rw or rt raise SecurityException rather
    // than FileNotFoundException.
    if (!"r".equals(mode)) throw new SecurityException("read-only");
    var f = resolve(uri);
    if (f == null) throw new FileNotFoundException();
    return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  /** 只回答文件名和大小两列 */
  @Override public Cursor query(Uri uri, String[] proj, String sel, String[] selArgs, String sort) {
    var f = resolve(uri);
    if (f == null) return null;
    // In the single row, any requested column other than these two stays null; a null projection
    // returns both of them.
    String[] names = proj != null ? proj : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    var row = new Object[names.length];
    for (int i = 0; i < names.length; ++i) {
      if (OpenableColumns.DISPLAY_NAME.equals(names[i])) row[i] = f.getName();
      else if (OpenableColumns.SIZE.equals(names[i])) row[i] = f.length();
    }
    var cur = new MatrixCursor(names, 1);
    cur.addRow(row);
    return cur;
  }

  /**
   * All three mutating calls throw, which keeps the provider read-only whatever the caller asks.
   */
  @Override public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException("read-only"); }
  @Override public int delete(Uri u, String s, String[] a) { throw new UnsupportedOperationException("read-only"); }
  @Override public int update(Uri u, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException("read-only"); }
  @Override public boolean onCreate() { return true; }
}
