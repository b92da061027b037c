/*
 * Starts a Facebook app-events session by calling the SDK entirely through reflection. If the SDK
 * classes or methods are absent, the resulting exception is only logged. A non-empty ID must be
 * set before start does anything. Setting a different ID while started stops and restarts the
 * session with the stored context. start activates the app, copies three event constant strings
 * into fields and creates a logger object; stop drops that logger and clears the started flag.
 */
package com.tormerio.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.tormerio.util.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FacebookTracker {
    private Context context;
    private String facebookId;
    private String registrationEventName;
    private String spentCreditsEventName;
    private String contentIdKey;
    private Object logger;
    private boolean started = false;

    public void setFacebookId(String facebookId) {
        if (TextUtils.isEmpty(facebookId)) {
            Logger.warning("Invalid Facebook ID(" + facebookId + ")");
        } else if (this.facebookId != facebookId) {
            this.facebookId = facebookId;
            if (this.started) {
                // The stop is needed first because start returns at once while started is true,
                // which would leave the old ID active.
                stop();
                start(this.context);
            }
        }
    }

    public void start(Context context) {
        if (!this.started) {
            if (TextUtils.isEmpty(this.facebookId)) {
                Logger.warning("FacebookID is empty");
                return;
            }
            this.context = context;
            // The flag is set before any reflective call, so if a call below fails the tracker
            // still counts as started and further start calls do nothing until stop.
            this.started = true;
            // The Facebook SDK is called through reflection
            try {
                Class<?> appEventsLoggerClass = Class.forName("com.facebook.AppEventsLogger");
                Method m = appEventsLoggerClass.getMethod("activateApp", Context.class, String.class);
                // The class object is passed as the receiver, which the reflection API ignores for
                // a static method.
                m.invoke(appEventsLoggerClass, context, this.facebookId);
                Logger.info("invoke facebook activate app method successed!");
                // Fields are matched by name and read with get(null) as static values; a constant
                // that is not found leaves its field null.
                Field[] fields = Class.forName("com.facebook.AppEventsConstants").getDeclaredFields();
                for (Field field : fields) {
                    field.setAccessible(true);
                    if (field.getName().equals("EVENT_NAME_COMPLETED_REGISTRATION")) {
                        this.registrationEventName = (String) field.get(null);
                    }
                    if (field.getName().equals("EVENT_NAME_SPENT_CREDITS")) {
                        this.spentCreditsEventName = (String) field.get(null);
                    }
                    if (field.getName().equals("EVENT_PARAM_CONTENT_ID")) {
                        this.contentIdKey = (String) field.get(null);
                    }
                }
                Method m2 = appEventsLoggerClass.getMethod("newLogger", Context.class);
                this.logger = m2.invoke(appEventsLoggerClass, this.context);
            } catch (ClassNotFoundException e) {
                Logger.info(e.getLocalizedMessage());
            } catch (IllegalAccessException e2) {
                Logger.info(e2.getLocalizedMessage());
            } catch (IllegalArgumentException e3) {
                Logger.info(e3.getLocalizedMessage());
            } catch (NoSuchMethodException e4) {
                Logger.info(e4.getLocalizedMessage());
            } catch (InvocationTargetException e5) {
                Logger.info(e5.getLocalizedMessage());
            }
        }
    }

    public void stop() {
        if (this.started) {
            // No SDK call is made here; the context is kept so a later restart from setFacebookId
            // can reuse it.
            this.logger = null;
            this.started = false;
        }
    }
}
