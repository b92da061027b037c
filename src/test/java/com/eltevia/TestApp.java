package com.eltevia;

import com.eltevia.events.MainApplication;

/** The libraries' application base class, as the app's IMApplication extends it. */
public class TestApp extends MainApplication {
}
