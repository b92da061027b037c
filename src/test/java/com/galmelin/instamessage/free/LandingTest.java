/*
 * Checks the start screen. The agreement text carries exactly two link spans: clicking the first
 * starts an intent for the terms page, and clicking the second starts an ACTION_VIEW intent for
 * the privacy page. The start button then shows the web layout with the sign-in page loaded.
 */
package com.galmelin.instamessage.free;

import static com.galmelin.instamessage.free.SignInHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** the start screen's terms/privacy links open in a browser; its start button opens the sign-in page. */
@RunWith(RobolectricTestRunner.class)
public class LandingTest {
    @Test
    public void linksAndStartButton() throws Exception {
        MainActivity activity = startApp();
        TextView agreement = (TextView) activity.findViewById(R.id.tv_agreement);
        // Collects every URLSpan across the whole agreement text.
        URLSpan[] links = ((Spanned) agreement.getText()).getSpans(0, agreement.length(), URLSpan.class);
        assertEquals(2, links.length);
        // Clicking the span starts an activity, which Robolectric records instead of launching.
        links[0].onClick(agreement);
        assertEquals("http://legal.example/terms-of-use.html", shadowOf(activity).getNextStartedActivity().getDataString());
        // getNextStartedActivity consumed the first intent, so the next call returns the privacy
        // intent.
        links[1].onClick(agreement);
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("http://legal.example/privacy.html", privacy.getDataString());

        // openLogin comes from the static import of SignInHarness and returns the WebView whose
        // last loaded URL is read.
        String page = shadowOf(openLogin(activity)).getLastLoadedUrl();
        assertTrue(shown(activity, R.id.web_layout));
        // Only the prefix and suffix are checked, so the client id in between may take any value.
        assertTrue(page, page.startsWith("https://api.instagram.com/oauth/authorize/?client_id="));
        assertTrue(page, page.endsWith("&response_type=code"));
    }
}
