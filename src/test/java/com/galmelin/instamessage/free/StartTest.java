package com.galmelin.instamessage.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.activity.IMApplication;
import com.galmelin.instamessage.free.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as Android does: the manifest's Application, then the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void showsStartScreenWithStartButton() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof IMApplication);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView start = (TextView) activity.getWindow().getDecorView().findViewById(R.id.tv_startbutton);
        assertNotNull(start);
        assertEquals(View.VISIBLE, start.getVisibility());
        assertTrue(start.isShown());
        assertEquals(activity.getString(R.string.startbutton_text), start.getText().toString());
    }
}
