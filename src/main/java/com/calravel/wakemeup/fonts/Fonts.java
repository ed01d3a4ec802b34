/*
 * Static helpers that load a font from the app's assets and apply it to a TextView, a Button, one
 * view found by id, or every text view below a container. Each call reads the font asset again,
 * because no typeface is kept between calls.
 */
package com.calravel.wakemeup.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class Fonts {
    public static final String ALEO_BOLD = "fonts/Aleo-Bold.otf";
    public static final String ALEO_LIGHT = "fonts/Aleo-Light.otf";
    public static final String ALEO_LIGHT_ITALIC = "fonts/Aleo-LightItalic.otf";

    public static void set(String p_font, Context p_context, TextView p_view) {
        set(p_font, p_context, p_view, Typeface.NORMAL);
    }

    public static Typeface getTypeFace(String p_font, Context p_context) {
        return Typeface.createFromAsset(p_context.getAssets(), p_font);
    }

    public static void set(String p_font, Context p_context, TextView p_view, int p_additionalType) {
        Typeface typeface = Typeface.createFromAsset(p_context.getAssets(), p_font);
        // A null view is skipped silently, but the typeface has still been loaded by then.
        if(p_view != null)
            p_view.setTypeface(typeface, p_additionalType);
    }

    /**
     * Walks a ViewGroup recursively. Each child is first tried as a container, and for non-groups
     * the ClassCastException is swallowed; it is then tried as a TextView, which also covers
     * Buttons. If the top-level view is not a ViewGroup, the cast in the loop condition throws to
     * the caller.
     */
    public static void set(String p_font, Context p_context, View p_view) {
        for (int i = 0; i < ((ViewGroup) p_view).getChildCount(); i++) {

            View v = ((ViewGroup) p_view).getChildAt(i);
            try {
                Fonts.set(p_font, p_context, v);
            } catch (ClassCastException ignore) {

            }
            try {
                Fonts.set(p_font, p_context, (TextView) v);
            } catch (ClassCastException ignore) {
            }

        }
    }

    public static void set(String p_font, Context p_context, Button p_view, int p_additionalType) {
        Typeface typeface = Typeface.createFromAsset(p_context.getAssets(), p_font);
        if(p_view != null)
            p_view.setTypeface(typeface, p_additionalType);
    }

    /**
     * Uses NORMAL style; if the id is not found, findViewById gives null and the target is
     * skipped.
     */
    public static void set(String p_font, Context p_context, View p_containerView, int p_targetID) {
        set(p_font, p_context, (TextView) p_containerView.findViewById(p_targetID));
    }
}
