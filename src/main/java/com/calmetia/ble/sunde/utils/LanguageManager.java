/*
 * Switches the app's display language by rewriting the locale of the Resources taken from the
 * context given to initial, and stores the chosen language code through SPConfigInfo so
 * getCurrentLang can read it back. initial must run before getInstance is used, since getInstance
 * returns null until then and every instance method reads mContext.
 */
package com.calmetia.ble.sunde.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.calmetia.ble.sunde.constant.ConstantParam;

import java.util.Locale;

public class LanguageManager {

    private static LanguageManager instance;
    private Context mContext;

    public static void initial(Context context){
        instance = new LanguageManager();
        instance.mContext = context;
    }

    public static LanguageManager getInstance(){
        return instance;
    }

    /**
     * Resources come from the stored mContext, while the preference is written with the context
     * argument; an unknown langtype keeps the current locale but is still stored.
     */
    public void switchLang(Context context, int langtype) {
        Resources resources = mContext.getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        switch (langtype){
            case ConstantParam.POSITION_LANGUAGE_AUTO:
                configuration.locale = Locale.getDefault();
                break;
            case ConstantParam.POSITION_LANGUAGE_EN:
                configuration.locale = Locale.ENGLISH;
                break;
            case ConstantParam.POSITION_LANGUAGE_DE:
                configuration.locale = new Locale("de");
                break;
            case ConstantParam.POSITION_LANGUAGE_FR:
                configuration.locale = Locale.FRANCE;
                break;
            case ConstantParam.POSITION_LANGUAGE_IT:
                configuration.locale = Locale.ITALIAN;
                break;
            case ConstantParam.POSITION_LANGUAGE_ES:
                configuration.locale = new Locale("es");
                break;
            case ConstantParam.POSITION_LANGUAGE_NL:
                configuration.locale = new Locale("nl");
                break;
            default:
                // unknown type: keep the current locale
                break;
        }
        SPConfigInfo.setLanguage(context, langtype);
        resources.updateConfiguration(configuration, dm);
    }

    /**
     * Matches any language code ending in zh, which includes the plain code zh that Chinese
     * locales report.
     */
    public boolean isZh(){
        Locale locale = mContext.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if (language.endsWith("zh"))
            return true;
        else
            return false;
    }

    /**
     * Reads the stored code, not the live locale, so it returns 0 when nothing was ever saved.
     */
    public int getCurrentLang(){
        return SPConfigInfo.getLanguage(mContext);
    }

    public int getLangType(){
        return getCurrentLang();
    }
}
