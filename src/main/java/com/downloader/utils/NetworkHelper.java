/*
 * Registers a receiver for connectivity broadcasts on the given context when started. On each
 * broadcast it asks ActivityHelper whether a network is available and, if so, calls the listener's
 * onComplete. Every broadcast received while online calls it again.
 */
package com.downloader.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import app.async.listener.CompletionListener;

/**
 * Watches the connection once started, and tells its listener each time the device comes online.
 */
public class NetworkHelper {
    private final Context context;
    private final CompletionListener listener;
    private BroadcastReceiver receiver;

    public NetworkHelper(Context context, CompletionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void start() {
        // A second start does nothing, so one helper registers at most one receiver.
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The check uses the context handed to the broadcast, not the one kept by the
                // helper.
                if (new ActivityHelper(c).isNetworkAvailable()) {
                    listener.onComplete();
                }
            }
        };
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
