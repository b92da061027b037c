package com.tormerio.apps.framework.sub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * a push of the push framework (GCMType) arriving at the app's GCM receiver opens the push
 * alert screen, which hands an alert push to the action screen: its dialog shows the push and the
 * tapped button's action (here: open the URL) runs.
 */
@RunWith(RobolectricTestRunner.class)
public class PushScreensTest {

    @Test
    public void alertPushShowsItsDialogAndOpensTheUrl() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("GCMType", "1").putExtra("AlertType", "1").putExtra("Title", "News")
                .putExtra("Body", "Read what is new").putExtra("Actions", "2,1").putExtra("ActionURL", "Open")
                .putExtra("ActionCancel", "Later").putExtra("URL", "http://example.com/news"));
        shadowOf(Looper.getMainLooper()).idle();

        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(HSPushActivitySub.class.getName(), alert.getComponent().getClassName());
        ActivityController<HSPushActivitySub> alertScreen = Robolectric.buildActivity(HSPushActivitySub.class, alert).setup();
        Intent action = shadowOf(app).getNextStartedActivity();
        HSPushActionActivitySub screen = Robolectric.buildActivity(HSPushActionActivitySub.class, action).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Read what is new", shadowOf(dialog).getMessage().toString());
        assertEquals("Open", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://example.com/news", opened.getDataString());
        assertTrue(screen.isFinishing());

        // back on the alert screen: the push it handled is not handled again
        alertScreen.pause().resume();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
