package com.galmelin.instamessage.free.persona.dao;

import java.util.ArrayList;

/**
 * Receives one page of personas. cursor marks where the next page starts and is null after the
 * last page.
 */
public interface ListCallback {
    void onLoaded(ArrayList items, Object cursor);
}
