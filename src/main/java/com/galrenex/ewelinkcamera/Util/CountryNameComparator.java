/*
 * Orders countries given as JSON strings by display name. The current system language chooses
 * between English names with English collation and Chinese names with China collation.
 */
package com.galrenex.ewelinkcamera.Util;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CountryNameComparator implements Comparator {
    @Override
    public int compare(Object element1, Object element2) {

        JSONObject o1 = null;
        JSONObject o2 = null;
        try {
            o1 = new JSONObject((String) element1);
            o2 = new JSONObject((String) element2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Collator myCollator = null;
        String s1 = null;
        String s2 = null;
        // The language is read on every comparison, so a sort follows the setting in force while
        // it runs. A missing name key compares as an empty string through optString.
        if(CountryCodeUtil.getCurrentSysLanguage().equals(CountryCodeUtil.LOCALE_EN)){
            myCollator = Collator.getInstance(Locale.ENGLISH);
            s1 = o1.optString("en_name");
            s2 = o2.optString("en_name");
        }
        else{
            myCollator = Collator.getInstance(Locale.CHINA);
            s1 = o1.optString("chinese_name");
            s2 = o2.optString("chinese_name");
        }
        return myCollator.compare(s1, s2)<0?-1:(myCollator.compare(s1, s2)>0?1:0);
    }
}
