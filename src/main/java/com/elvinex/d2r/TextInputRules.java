/*
 * Cleans user text by a numeric limit or a character-name mode, then truncates it; separately, it
 * sorts a finished name into an error code.
 */
package com.elvinex.d2r;

import java.nio.charset.StandardCharsets;

final class TextInputRules {
  private TextInputRules() {}

  /**
   * numericLimit >= 0 takes precedence over the character name rules. Digits are gathered from
   * anywhere and clamped at each step, so nothing overflows. With limit 100, "a12b3" gives "100",
   * "007" gives "7", and no digits gives "".
   */
  static String normalize(String raw, int maxUnits, boolean character, int numericLimit) {
    String text = raw;
    if (numericLimit >= 0) {
      long value = 0; boolean any = false;
      for (int i = 0; i < text.length(); ++i) {
        char c = text.charAt(i);
        if (c >= '0' && c <= '9') { value = Math.min(numericLimit, value * 10 + (c - '0')); any = true; }
      }
      text = any ? Long.toString(value) : "";
    } else if (character) {
      // Character mode keeps ASCII letters at 1 point, only the first hyphen or underscore at 1
      // point, and CJK ideographs at 3 points, within a 15-point budget; everything else is
      // dropped. Example: "ab-c_中" keeps "ab-c中" for 7 points. A skipped costly character still
      // lets later cheaper ones fit.
      var out = new StringBuilder(); boolean hyphen = false; int points = 0;
      for (int i = 0; i < text.length(); ++i) {
        char c = text.charAt(i); int cost = 0;
        if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z') cost = 1;
        else if ((c == '-' || c == '_') && !hyphen) { hyphen = true; cost = 1; }
        else if (c >= 0x4e00 && c <= 0x9fff || c >= 0x3400 && c <= 0x4dbf) cost = 3;
        if (cost > 0 && points + cost <= 15) { out.append(c); points += cost; }
      }
      text = out.toString();
    }
    // Truncation counts UTF-16 units and keeps one unit fewer rather than splitting a surrogate
    // pair.
    if (maxUnits > 0 && text.length() > maxUnits) text = text.substring(0, Character.isHighSurrogate(
        text.charAt(maxUnits - 1)) && Character.isLowSurrogate(text.charAt(maxUnits)) ? maxUnits - 1 : maxUnits);
    return text;
  }

  static int nameError(String name) {
    if (name.isEmpty()) return 0;
    // Length is counted in UTF-8 bytes, so one ASCII letter gives 1 while a single ideograph, at 3
    // bytes, passes. An empty name returns 0, the same as a valid one.
    if (name.getBytes(StandardCharsets.UTF_8).length < 2) return 1;
    char first = name.charAt(0), last = name.charAt(name.length() - 1);
    return first == '-' || first == '_' || last == '-' || last == '_' ? 2 : 0;
  }
}
