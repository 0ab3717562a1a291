/*
 * Reads the device locale, mapping the system language to one of two language codes and reporting
 * the country code from the app's resource configuration.
 */
package com.galrenex.ewelinkcamera.Util;

import android.content.Context;
import android.content.res.Configuration;

import com.galrenex.ewelinkcamera.Log.LogUtil;

import java.util.Locale;

public class CountryCodeUtil {

    private static final String TAG = "CountryCodeUtil";

    public static final String LOCALE_ZH = "zh-hans";
    public static final String LOCALE_EN = "en";

    /**
     *
     * Return system language information
     * @return locale
     */
    public static String getCurrentSysLanguage(){
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String localeCountry = locale.getCountry();
        // Only "zh" maps to LOCALE_ZH, and every other language falls back to LOCALE_EN.
        if(language.equals("zh")){
            language = LOCALE_ZH;
        } else{
            language = LOCALE_EN;
        }
        return language;
    }

    public static String getCountryZipCode(Context context){
        Configuration config = context.getResources().getConfiguration();
        // The locale's country code, such as "US", or an empty string when the locale has no
        // country.
        String zipCode = config.locale.getCountry();
        LogUtil.i(TAG, "CountryZipCode:"+zipCode);
        return zipCode;
    }

}
