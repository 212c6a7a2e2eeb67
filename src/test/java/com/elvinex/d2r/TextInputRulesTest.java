/*
 * Checks TextInputRules through its two static entry points: normalize, which turns input into a
 * clamped digit string whenever the last argument is a limit rather than -1, before any name rule
 * applies, and nameError, which returns 0 for an acceptable name and a nonzero code otherwise.
 */
package com.elvinex.d2r;

import static com.elvinex.d2r.TextInputRules.nameError;
import static com.elvinex.d2r.TextInputRules.normalize;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextInputRulesTest {
    @Test
    public void numericLimitClampsAndWinsOverNameRules() {
        assertEquals("100", normalize("a12b3", 0, true, 100));
        assertEquals("7", normalize("007", 0, false, 100));
        assertEquals("", normalize("abc", 0, false, 100));
        assertEquals("2147483647", normalize("99999999999999999999", 0, false, Integer.MAX_VALUE));
        // The cut to three characters comes before clamping, so 12345 becomes 123, which is
        // already under 99999.
        assertEquals("123", normalize("12345", 3, false, 99999));
    }

    @Test
    public void nameBudgetAndCut() {
        assertEquals("Ab-cd", normalize("Ab-c_d1!", 0, true, -1));
        // A sixth CJK character is dropped; in the next case one after fourteen letters no longer
        // fits though the trailing z still does, so CJK characters weigh more than letters against
        // the budget.
        assertEquals("一二三四五", normalize("一二三四五六", 0, true, -1));
        assertEquals("abcdefghijklmnz", normalize("abcdefghijklmn一z", 0, true, -1));
        // A cut at 3 UTF-16 units would split the surrogate pair, so the whole emoji goes; at 4
        // the pair fits.
        assertEquals("ab", normalize("ab\ud83d\ude00c", 3, false, -1));
        assertEquals("ab\ud83d\ude00", normalize("ab\ud83d\ude00c", 4, false, -1));
    }

    @Test
    public void nameErrors() {
        assertEquals(0, nameError(""));
        // One Latin letter fails with code 1 while one CJK character passes; a leading hyphen or a
        // trailing underscore gives code 2.
        assertEquals(1, nameError("a"));
        assertEquals(0, nameError("一"));
        assertEquals(0, nameError("a-b"));
        assertEquals(2, nameError("-ab"));
        assertEquals(2, nameError("ab_"));
    }
}
