/*
 * A single no-argument callback; the tests register these with ObservableBroadcastReceiver and
 * count the calls.
 */
package com.example.ccchatlibrary.net;

public interface Observer {
    void update();
}
