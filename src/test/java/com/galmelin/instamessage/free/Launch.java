package com.galmelin.instamessage.free;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app the way Android does, with Robolectric as the host and stubs/server as its servers
 * (started first, on this machine's ports 80 and 443): the manifest's Application (IMApplication), then
 * the launcher activity (MainActivity), on a 720x1280 (360x640 dp) phone screen. It then signs in as
 * the server's Instagram user ann through the stand-in sign-in page (SignInHarness plays the user in
 * the page) and draws what the window shows at each step into target/screens/: start.png (the start
 * screen), signin.png (the sign-in screen), createprofile.png (the page a first sign-up opens),
 * tabs.png (the main tabs), then walks through the five tabs: tab-friends.png, tab-chats.png,
 * tab-explore.png, tab-profile.png, tab-settings.png. Run it by name: mvn -B -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch extends SignInHarness {
    @Test
    public void start() throws Exception {
        MainActivity activity = startApp();
        ShadowLooper.idleMainLooper();
        shot(activity.getWindow().getDecorView(), "start");

        WebView page = openLogin(activity);
        shoot(activity, "signin");
        submit(page, "ann", "ann-pass", "login");
        waitFor(() -> shown(activity, R.id.profile_linearlayout));
        shoot(activity, "createprofile");

        tapIconBeside(activity, R.string.create_profile);
        waitFor(() -> shown(activity, R.id.rl_tab_explore));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        if (shown(activity, R.id.iv_close)) {
            // the once-a-day prompt to move to the store's new app (UserTransferAlert): closed, as a user would
            activity.findViewById(R.id.iv_close).performClick();
        }
        shoot(activity, "tabs");

        // the prompt the alert queue shows after a sign-in (promote me): "later", as a user would
        android.app.AlertDialog promote = dialog(activity, R.string.promote_prompt_text);
        if (promote != null) {
            promote.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // a walk through the five tabs, one screenshot each: tab-friends.png ... tab-settings.png
        int[] tabs = {R.id.rl_tab_friends, R.id.rl_tab_chats, R.id.rl_tab_explore, R.id.rl_tab_profile, R.id.rl_tab_settings};
        String[] names = {"friends", "chats", "explore", "profile", "settings"};
        for (int i = 0; i < tabs.length; i++) {
            SignedInScenario.click(activity.findViewById(tabs[i]));
            shoot(activity, "tab-" + names[i]);
        }
    }

    /** Lets the screen settle (animations, a few frames), then draws it. */
    private static void shoot(MainActivity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        shot(activity.getWindow().getDecorView(), name);
    }

    static File shot(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
        return file;
    }
}
