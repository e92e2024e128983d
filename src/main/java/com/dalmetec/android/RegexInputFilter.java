/*
 * Accepts a text edit only when the whole field after the edit fully matches the given pattern.
 * Otherwise the inserted text is dropped.
 */
package com.dalmetec.android;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RegexInputFilter implements InputFilter {
    // regex representing what input is allowed
    private final Pattern regex;

    public RegexInputFilter(String regexToAllow) {
        regex = Pattern.compile(regexToAllow);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        CharSequence strToFilter = source.subSequence(start, end);
        // The text after the edit is rebuilt from the kept prefix, the new text and the kept
        // suffix. For a pattern of digits, typing "a" after "12" yields "12a", fails the match and
        // returns an empty string. Deletions have empty source, so they always go through.
        String fullInput = String.format(
                "%1$s%2$s%3$s", 
                dest.subSequence(0, dstart),
                strToFilter,
                dest.subSequence(dend, dest.length())
            );
        Matcher matcher = regex.matcher(fullInput);
        if (!matcher.matches())
            strToFilter = "";
        return strToFilter;
    }
}
