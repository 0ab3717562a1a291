package com.galrenex.ewelinkcamera.Util;

import android.text.method.ReplacementTransformationMethod;

/**
 * Shows the account field's lower-case letters in upper case. Display only: the text that is
 * read and sent stays as typed.
 */
public class TransInformation extends ReplacementTransformationMethod {
    private static final char[] LOWER = "abcdefghijklmnopqrstuvwxyz".toCharArray();
    private static final char[] UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    @Override
    protected char[] getOriginal() {
        return LOWER;
    }

    @Override
    protected char[] getReplacement() {
        return UPPER;
    }
}
