/*
 * Compares two viewers by wrapping each credential expiry value in a Date and comparing the two
 * instants.
 */
package com.galrenex.ewelinkcamera.Util;

import com.galrenex.ewelinkcamera.Model.Viewer;

import java.util.Comparator;
import java.util.Date;

/**
 *
 * Sorts viewers by credential expiry, earliest first
 *
 */

public class CredentialExpireComparator implements Comparator<Viewer> {
    @Override
    public int compare(Viewer o1, Viewer o2) {
        Date date1 = new Date(o1.getCredentialExpire());
        Date date2 = new Date(o2.getCredentialExpire());
        // Equal instants give 0, so a stable sort keeps their order. For example, expiries 5 and 9
        // give -1.
        return date1.after(date2)?1:(date2.after(date1)?-1:0);
    }
}
