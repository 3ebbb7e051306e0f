/*
 * Resolves font asset paths from string resources and either applies them to text views through
 * the Calligraphy library or loads them as Typefaces. Each Fonts constant overrides toString to
 * return its path, so every method that passes font.toString() receives the asset path rather than
 * the constant name. REGULAR is the default used by init and the default-font helpers.
 */
package com.alvafen.util;

import android.graphics.Typeface;
import android.os.Build;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

/**
 * Simple class for loading fonts
 */
public class FontUtils {

    /**
     * Each toString looks its path up in the application resources on every call, so the
     * application instance must exist before any constant is turned into a path.
     */
    public static enum Fonts {
        THIN {
            @Override
            public String toString() {
                return AviOnApplication.getInstance().getResources().getString(R.string.font_thin);
            }
        },
        REGULAR
                {
                    @Override
                    public String toString() {
                        return AviOnApplication.getInstance().getResources().getString(R.string.font_regular);
                    }
                },
        LIGHT
                {
                    @Override
                    public String toString() {
                        return AviOnApplication.getInstance().getResources().getString(R.string.font_light);
                    }
                },
        MEDIUM
                {
                    @Override
                    public String toString() {
                        return AviOnApplication.getInstance().getResources().getString(R.string.font_medium);
                    }
                },;
    }

    public static void applyDefaultFont(TextView textView) {
        applyFont(textView, FontUtils.getDefaultFont());
    }

    public static void applyFont(Fonts font, TextView... textViews) {
        for (final TextView view : textViews) {
            applyFont(view, font);
        }
    }

    public static Fonts getDefaultFont() {
        return Fonts.REGULAR;
    }

    public static Typeface getDefaultTypeface() {
        return getTypeface(FontUtils.getDefaultFont());
    }

    /**
     * createFromAsset builds a new Typeface on every call, using the path returned by the
     * constant's toString.
     */
    public static Typeface getTypeface(Fonts font) {
        return Typeface.createFromAsset(
                AviOnApplication.getInstance().getAssets(), font.toString());
    }

    public static void init() {
        CalligraphyConfig.initDefault(FontUtils.getDefaultFont().toString());
    }

    public static void applyFont(TextView textView, Fonts font) {
        CalligraphyUtils.applyFontToTextView(AviOnApplication.getInstance().
                getApplicationContext(), textView, font.toString());
    }

    public static void applyFont(TextView textView, Fonts font, boolean spannedApplyLetterSpacing) {
        applyFont(textView, font);

        // Letter spacing is only set from API 21 on, where setLetterSpacing exists; 0.25 is in
        // ems, a quarter of the text size.
        if (spannedApplyLetterSpacing && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textView.setLetterSpacing(.25f);
        }
    }
}
