/*
 * Installs a package record for the services framework so the app can find it, signs in, then
 * drains the shadow application's queue of started services until the registration intent appears.
 * It hands that intent to GcmRegistrationService.register and polls until the account manager's
 * device token equals the dvc_tkn value the stub server stored for the signed-in user.
 */
package com.galmelin.instamessage.free.alert;

import static com.galmelin.instamessage.free.SignInHarness.waitFor;
import static com.galmelin.instamessage.free.SignedInScenario.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.galmelin.instamessage.free.AppUserTest;
import com.galmelin.instamessage.free.account.AccountManager;
import com.google.android.gsf.GcmRegistrationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GCM registration at foreground; the token reaches the account service. */
@RunWith(RobolectricTestRunner.class)
public class PushTokenTest extends AppUserTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tokenGoesToTheAccountService() throws Exception {
        // A bare PackageInfo holding only the package name is enough for the shadow package
        // manager to list the package as installed.
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf";
        shadowOf(app.getPackageManager()).installPackage(gsf);
        signedIn("me");
        Intent register;
        // Each getNextStartedService call takes one queued intent, so other services started
        // during sign-in are skipped; if the queue empties first, register is null and getAction
        // throws, failing the test.
        do {
            register = shadowOf(app).getNextStartedService();
        } while (!GcmRegistrationService.ACTION_REGISTER.equals(register.getAction()));
        GcmRegistrationService.register(app, register);
        // The null check keeps equals from running on a token that has not arrived yet.
        waitFor(() -> AccountManager.getDeviceToken() != null && AccountManager.getDeviceToken().equals(
                server.state.mainOfInstagramUser(me.id).deviceInfo.optString("dvc_tkn")));
    }

}
