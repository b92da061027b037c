/*
 * Loads config.ya from the assets into the ConfigManager singleton and reads it by key path with
 * the typed getters, checking both the values and the Java types that callers cast to. It then
 * loads config_d.ya into the same instance, expecting a different account URL while the app id
 * stays the same.
 */
package com.tormerio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Map;

/** The libraries' static settings: config.ya (release) and config_d.ya (test servers) from the assets. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConfigManagerTest {

    @Test
    public void assetConfigGivesEveryKeyTheLibrariesRead() {
        Context app = RuntimeEnvironment.getApplication();
        ConfigManager config = ConfigManager.getInstance();
        config.loadConfig(app, "config.ya");

        // account service (AccountManager): URL, app id, referral/features, the app group by index
        assertEquals("http://account.api.example/account", config.getString("libAccount", "ServiceConfig", "AccountUrl"));
        // getInt takes the key path either as an array, as here, or as varargs, as with
        // SessionEndType below.
        assertEquals(102, config.getInt(new String[]{"libAccount", "ServiceConfig", "AppID"}));
        Map service = config.getMap("libAccount", "ServiceConfig");
        assertTrue(service.containsKey("Referral") && service.containsKey("EnabledFeatures"));
        // AppGroup comes back as a Map, not a List, and is read with the Integer key 0, so its
        // entries are expected to be keyed by number.
        assertEquals("com.galmelin.instamessage.free", ((Map) service.get("AppGroup")).get(0));
        // signed requests cast both keys to String
        Map connection = config.getMap("libModuleUtils", "Connection");
        assertTrue(connection.get("SigKey") instanceof String);
        assertTrue(connection.get("HashKey") instanceof String);
        // Instagram client
        assertNotNull(config.getString("InstagramSDK", "ClientID"));
        assertNotNull(config.getString("InstagramSDK", "RedirectURI"));
        assertFalse(config.getBoolean("InstagramSDK", "UsePrivateApi"));
        // instanceof ArrayList checks the concrete list class that getList returns, not only that
        // it is a List.
        assertTrue(config.getList("InstagramSDK", "PrivateApiCountries") instanceof ArrayList);
        assertEquals("The access_token provided is invalid.",
                config.getList("InstagramSDK", "InvalidAccessTokenMessage").get(0));
        // session tracking
        assertEquals(0, config.getInt("SessionEndType"));
        // The L makes assertEquals compare longs, so getLong is expected to give the number as a
        // long.
        assertEquals(600000L, config.getLong("SessionEndTimeout"));

        // the debug build reads config_d.ya instead: it replaces the whole config
        config.loadConfig(app, "config_d.ya");
        assertEquals("http://203.0.113.10/account", config.getString("libAccount", "ServiceConfig", "AccountUrl"));
        assertEquals(102, config.getInt(new String[]{"libAccount", "ServiceConfig", "AppID"}));
    }
}
