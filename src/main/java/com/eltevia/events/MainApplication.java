/*
 * Application subclass that owns the process-wide event bus and callback registry as static
 * singletons. It records the instance and exposes a main-thread dispatcher. It tracks whether a
 * session is active, turning session start and end events into foreground and background bus
 * posts.
 */
package com.eltevia.events;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.tormerio.event.Event;
import com.tormerio.event.EventListener;
import com.tormerio.event.EventManager;
import com.tormerio.event.EventType;
import com.tormerio.util.AppContext;
import com.tormerio.util.Logger;

public class MainApplication extends Application {

    private static MainApplication instance;

    public static final EventBus                      eventBus         = new EventBus();
    public static final CallbackRegistry callbackRegistry = new CallbackRegistry();


    /**
     * The instance and shared context are set at construction, before onCreate runs.
     */
    public MainApplication() {
        instance = this;
        AppContext.context = this;
    }

    public static MainApplication getInstance() {
        return instance;
    }


    /**
     * Runs the task inline on the main thread. From any other thread it posts to a main-looper
     * Handler, so the caller returns before the task executes.
     */
    public static final void runOnMainThread(Runnable run) {
        if ((Thread.currentThread() == Looper.getMainLooper().getThread())) {
            run.run();
        }else{
            new Handler(Looper.getMainLooper()).post(run);
        }
    }

    /**
     * Written by the session listeners below and read through isInSession.
     */
    boolean inSession;


    public boolean isInSession() {
        return inSession;
    }


    @Override
    public void onCreate() {
        super.onCreate();


        EventManager.getInstance().addListener(EventType.SESSION_START, new EventListener() {
            @Override
            public void onEvent(Event event) {
                Logger.log("HSEventMgr", "SESSION_START");
                inSession = true;
                // Observers of this channel receive the event on the main thread via postWithData.
                eventBus.post("HSIM_APP_ENTER_FOREGROUND");
            }
        });


        EventManager.getInstance().addListener(EventType.SESSION_END, new EventListener() {
            @Override
            public void onEvent(Event event) {
                Logger.log("HSEventMgr", "SESSION_END");
                inSession = false;
                eventBus.post("HSIM_APP_ENTER_BACKGROUND");
            }
        });
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
