/*
 * Builds one shareable text report from a boot log. runs finds the latest and previous run by
 * their marker lines, keyLines sums up each run with the last line holding every key, and part
 * copies each run, cutting out the middle of very large ones. write joins these over a read-only
 * memory map and writes into a .part file. That file is moved onto the final name only after the
 * stream closes, so the report never appears half-written.
 */
package com.elvinex.d2r;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static java.nio.file.StandardOpenOption.READ;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;

/** 分享日志的拼装：从 boot.log 里切出本局、上一局两段，前面加上各段关键行，写成一个 .txt 成品。 */
final class ShareLog {
  /** 单段超过 HEAD + TAIL 时只保留的头部、尾部字节数 */
  static final int HEAD = 1 << 20, TAIL = 5 << 20;
  /** 每局开头的标记行 */
  static final String RUN_START = "[dm] boot: 内部目录";
  /** 关键行：每段各取包含这些文字的最后一行 */
  static final String[] KEYS = {"boot: 内部目录",
      "NVN caps device",
      "[perf]",
      "[nvn] 上屏",
      "NVN PERF v=1"};

  private ShareLog() {}

  /**
   * Rejects names that are empty, contain a slash or start with a dot, then deletes the folder's
   * current entries so only this report remains. A missing boot log maps to null, which leaves
   * every run offset at -1, so both summaries and both sections say the log is absent. The whole
   * summary is encoded in one write, before the two log sections.
   */
  static File write(File bootLog, File pdir, String name, String prefix) throws IOException {
    if (name.isEmpty() || name.contains("/") || name.startsWith("."))
      throw new IOException("name " + name);
    // 目录里只留这一份成品
    if (pdir.isDirectory()) {
      var old = pdir.listFiles();
      if (old != null) for (File p : old) Files.deleteIfExists(p.toPath());
    } else if (!pdir.mkdirs()) throw new IOException("mkdir " + pdir.getName());
    File dst = new File(pdir, name), part = new File(pdir, name + ".part");
    ByteBuffer b = map(bootLog);
    long[] s = runs(b); // s[0..3]：本局 [起, 止)、上一局 [起, 止)
    try (OutputStream o = new FileOutputStream(part)) {
      var sb = new StringBuilder(prefix);
      keyLines(sb, "本局关键读数（各取最后一条）", b, s[0], s[1]);
      keyLines(sb, "上一局关键读数（各取最后一条）", b, s[2], s[3]);
      o.write(sb.toString().getBytes(UTF_8));
      part(o, "本局日志 boot.log", b, s[0], s[1]);
      part(o, "上一局日志 boot.log", b, s[2], s[3]);
    }
    Files.move(part.toPath(), dst.toPath(), REPLACE_EXISTING);
    return dst;
  }

  private static ByteBuffer map(File f) throws IOException {
    // Returns null instead of throwing when the path is not a regular file; the mapping stays
    // usable after the channel is closed.
    if (!f.isFile()) return null;
    try (var ch = FileChannel.open(f.toPath(), READ)) {
      return ch.map(FileChannel.MapMode.READ_ONLY, 0, ch.size());
    }
  }

  /** 按 RUN_START 行定位本局与上一局的区间；找不到标记时整份算本局，缺的一段为 -1 */
  static long[] runs(ByteBuffer b) {
    long[] s = {-1, -1, -1, -1};
    if (b == null) return s;
    int end = b.limit();
    int at = lastLineStart(b, RUN_START.getBytes(UTF_8), 0, end);
    if (at < 0) { s[0] = 0; s[1] = end; return s; }
    s[0] = at; s[1] = end;
    // Searching only below at finds the run before the latest one. For example, markers at 0 and
    // 500 in a 1000-byte log give {500, 1000, 0, 500}, while a single marker at 300 gives {300,
    // 1000, -1, -1} and drops the 300 bytes before it.
    int prev = lastLineStart(b, RUN_START.getBytes(UTF_8), 0, at);
    if (prev >= 0) { s[2] = prev; s[3] = at; }
    return s;
  }

  private static int lastLineStart(ByteBuffer b, byte[] p, int lo, int hi) {
    // Scans backwards, so the first hit is the last occurrence. A hit counts only at offset 0 or
    // just after a newline, and starting at hi - p.length keeps the whole pattern below hi.
    for (int i = hi - p.length; i >= lo; --i)
      if ((i == 0 || b.get(i - 1) == '\n') && matches(b, i, p)) return i;
    return -1;
  }

  private static boolean matches(ByteBuffer b, int i, byte[] p) {
    for (int j = 0; j < p.length; ++j) if (b.get(i + j) != p[j]) return false;
    return true;
  }

  /** 区间内包含 key 的最后一整行 */
  static String lastLine(ByteBuffer b, long lo, long hi, String key) {
    if (b == null || lo < 0) return null;
    byte[] p = key.getBytes(UTF_8);
    // The key may sit anywhere in a line. The line is then widened to its newlines, clipped to
    // [lo, hi), and returned without the newline.
    for (int i = (int)hi - p.length; i >= lo; --i) if (matches(b, i, p)) {
      int ls = i, le = i;
      while (ls > lo && b.get(ls - 1) != '\n') --ls;
      while (le < hi && b.get(le) != '\n') ++le;
      byte[] line = new byte[le - ls];
      for (int j = 0; j < line.length; ++j) line[j] = b.get(ls + j);
      return new String(line, UTF_8);
    }
    return null;
  }

  private static void keyLines(StringBuilder sb, String title, ByteBuffer b, long lo, long hi) {
    sb.append("\n—— ").append(title).append(" ——\n");
    if (b == null || lo < 0) { sb.append("（没有这份日志）\n"); return; }
    for (String k : KEYS) {
      String line = lastLine(b, lo, hi, k);
      sb.append(line != null ? line : "（没有「" + k + "」行）").append('\n');
    }
  }

  /** 写一段日志；超过 HEAD + TAIL 时只拷头 HEAD 字节和尾部约 TAIL 字节（尾部从整行开始），中间略去 */
  static void part(OutputStream o, String title, ByteBuffer b, long lo, long hi) throws IOException {
    // n is -1 for an absent run, so the header reports it missing and nothing is copied; an empty
    // run prints 0 bytes.
    long n = lo < 0 ? -1 : hi - lo;
    o.write(("\n\n===== " + title + "（" + (n < 0 ? "没有这份日志" : n + " 字节") + "）=====\n").getBytes(UTF_8));
    if (n <= 0) return;
    if (n <= HEAD + TAIL) { copy(o, b, (int)lo, (int)hi); return; }
    // Example: a 10 MiB run keeps its first 1 MiB, and tail starts 5 MiB before the end and moves
    // forward to the next line start. The roughly 4 MiB between them is reported as left out, and
    // the head may end mid-line.
    int cut = (int)lo + HEAD, tail = (int)hi - TAIL;
    while (tail < hi && b.get(tail - 1) != '\n') ++tail;
    copy(o, b, (int)lo, cut);
    o.write(("\n…（中间 " + (tail - cut) + " 字节略去）…\n").getBytes(UTF_8));
    copy(o, b, tail, (int)hi);
  }

  private static void copy(OutputStream o, ByteBuffer b, int lo, int hi) throws IOException {
    // Copies in 64 KiB chunks using absolute gets, so the buffer's position never moves and the
    // same buffer can be read again for the next run.
    byte[] buf = new byte[1 << 16];
    for (int i = lo; i < hi; i += buf.length) {
      int k = Math.min(buf.length, hi - i);
      for (int j = 0; j < k; ++j) buf[j] = b.get(i + j);
      o.write(buf, 0, k);
    }
  }
}
