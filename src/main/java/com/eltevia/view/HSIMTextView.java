package com.eltevia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that keeps the spans (icons, colours) of the text it is given.
 */
public class HSIMTextView extends TextView {

    public HSIMTextView(Context context) {
        super(context);
    }

    public HSIMTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSpannableText(CharSequence text) {
        setText(text, BufferType.SPANNABLE);
    }
}
