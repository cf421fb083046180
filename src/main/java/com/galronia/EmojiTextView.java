/*
 * Only the (Context, AttributeSet) constructor exists, so this view can be inflated from XML
 * layouts but not built with a Context alone.
 */
package com.galronia;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView for forum text (thread subjects, post bodies); emoji in the text are Unicode characters,
 * so setEmojiText shows the text as it is.
 */
public class EmojiTextView extends TextView {

    public EmojiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEmojiText(String text) {
        setText(text);
    }
}
