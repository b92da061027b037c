/*
 * Observer that writes a count into a text view, formatted with the default locale's grouping,
 * e.g. 12345 becomes 12,345 in an English locale; a body that is not a Number makes format throw.
 */
package com.galmelin.instamessage.free.credits;

import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

class CreditsCountObserver implements Observer {

    private final TextView textView;

    final CreditsPage page;

    CreditsCountObserver(CreditsPage page, TextView textView) {
        this.page = page;
        this.textView = textView;
    }

    @Override
    public void update(Observable arg0, Object body) {
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());
        this.textView.setText(numberFormat.format(body));
    }
}
