/*
 * Keeps a static reference to the application and an in-memory BalancesBean. It applies the saved
 * language to the application resources at start, and again to each activity as it is created.
 * applyLanguage turns the code from LanguageUtils into a Locale.
 */
package com.io.sdchain.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import com.io.sdchain.net.model.BalancesBean;
import com.io.sdchain.utils.LanguageUtils;

import java.util.Locale;

/**
 * The application object: reachable from anywhere through getInstance(), holds the last loaded
 * balances in memory and applies the chosen language ("zh", "en", "zh_tw") to every screen.
 */
public class BaseApplication extends Application {

    /**
     * Null until onCreate runs, so callers such as ExceptionHandler need the application started.
     */
    private static BaseApplication instance;

    /**
     * Held only in memory; null after a process restart until set again.
     */
    private BalancesBean balances;

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set right after super.onCreate, so getInstance works for anything that follows.
        instance = this;
        applyLanguage(this, LanguageUtils.getLanguage(this));
        // Every screen created later is shown in the current language.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                applyLanguage(activity, LanguageUtils.getLanguage(activity));
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public void setBalances(BalancesBean balances) {
        this.balances = balances;
    }

    public BalancesBean getBalances() {
        return balances;
    }

    /**
     * Saves the language code and applies it app-wide; screens opened afterwards use it.
     */
    public void setAppLanguage(String code) {
        LanguageUtils.setLanguage(this, code);
        // Only the application resources change here; open activities keep their language until
        // recreated, when the callback applies the saved code.
        applyLanguage(this, code);
    }

    private static void applyLanguage(Context context, String code) {
        // Any other code, null included, gives English; for example "fr" gives Locale.ENGLISH.
        Locale locale = "zh_tw".equals(code) ? Locale.TRADITIONAL_CHINESE
                : "zh".equals(code) ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH;
        // Also changes the JVM default locale, which String.format without a Locale uses.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
