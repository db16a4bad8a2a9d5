/*
 * Hands every caller the library's single process-wide default EventBus, so posters and
 * subscribers meet on one instance.
 */
package com.downloader.utils;

import org.greenrobot.eventbus.EventBus;

/**
 * The bus on which the player tells the lists that the playing song changed (a sticky Album) and
 * the lists tell the player that the playing list grew (a Playlist).
 */
public class EventBusHolder {
    public static EventBus getInstance() {
        return EventBus.getDefault();
    }
}
