/*
 * Styles a span of text with a fixed colour and underline choice; onClick does nothing here, so a
 * tap has an effect only when a subclass overrides it.
 */
package com.cynerix.bmsmate;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * Clickable text drawn in the given colour, underlined or not; subclasses add the action.
 */
public class MyClickSpan extends ClickableSpan {
    private final int mColor;
    private final boolean mUnderline;

    public MyClickSpan(Context context, int color, boolean underline) {
        mColor = color;
        mUnderline = underline;
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        ds.setColor(mColor);
        ds.setUnderlineText(mUnderline);
    }

    @Override
    public void onClick(@NonNull View widget) {
    }
}
