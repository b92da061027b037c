package com.galmelin.instamessage.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.activity.IMApplication;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.tormerio.app.AppInfo;
import com.tormerio.config.RestrictionManager;
import com.tormerio.util.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does: the manifest's Application (IMApplication, whose onCreate must
 * run to its end), then the launcher activity, which shows the start screen with its start button.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void showsStartScreenWithStartButton() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof IMApplication);
        assertEquals("1.4.1", AppInfo.getInstance().getVersion());
        assertNotNull(ConfigManager.getInstance().getString("InstagramSDK", "ClientID"));
        assertNotNull(RestrictionManager.getInstance().getConfigMap());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView start = (TextView) activity.findViewById(R.id.tv_startbutton);
        assertNotNull(start);
        assertTrue(start.isShown());
        assertEquals(activity.getString(R.string.startbutton_text), start.getText().toString());
    }
}
