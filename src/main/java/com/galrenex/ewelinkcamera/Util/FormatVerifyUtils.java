package com.galrenex.ewelinkcamera.Util;

import java.util.regex.Pattern;

/**
 * Account and number format checks, and the account form the server is sent: an email as typed,
 * or a phone number with its country prefix, e.g. "+8613800000000".
 */
public class FormatVerifyUtils {
    private static final String TAG = "FormatVerifyUtils";

    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    /**
     * Digits only; 5 to 15 of them (the longest international number has 15).
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile("^[0-9]{5,15}$");

    private static final Pattern DIGITS_PATTERN = Pattern.compile("^[0-9]+$");

    /**
     * An account with "@" is an email: returned trimmed if valid. Otherwise it is a phone number:
     * a number already starting with "+" is kept, else prefix is put in front. Null if the format
     * is invalid (or a phone number has no prefix).
     */
    public static String normalizeAccount(String account, String prefix) {
        if (account == null) {
            return null;
        }
        String value = account.trim();
        if (value.contains("@")) {
            return checkAccountValidity(false, value) ? value : null;
        }
        if (value.startsWith("+")) {
            return checkAccountValidity(true, value.substring(1)) ? value : null;
        }
        if (prefix == null || !checkAccountValidity(true, value)) {
            return null;
        }
        String plusPrefix = prefix.trim().startsWith("+") ? prefix.trim() : "+" + prefix.trim();
        return plusPrefix + value;
    }

    /**
     * isPhone checks a plain phone number (digits), otherwise an email address.
     */
    public static boolean checkAccountValidity(boolean isPhone, String account) {
        if (account == null) {
            return false;
        }
        String value = account.trim();
        return isPhone ? PHONE_PATTERN.matcher(value).matches() : EMAIL_PATTERN.matcher(value).matches();
    }

    public static boolean hasDigit(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (Character.isDigit(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whole number written with digits only; "0" passes (callers reject an all-zero duration
     * themselves), "" and signs do not.
     */
    public static boolean isPositiveInteger(String text) {
        return text != null && DIGITS_PATTERN.matcher(text).matches();
    }
}
