/*
 * Exercises ObservableBroadcastReceiver's observer registry directly, without broadcasts.
 * Observers are registered with or without a tag, notified by tag or all at once, and removed by
 * tag, by observer, by both, or all at once.
 */
package com.example.ccchatlibrary.net;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;

public class ObservableBroadcastReceiverTest {
    /**
     * onReceive does nothing, so only the inherited registry is tested.
     */
    private final ObservableBroadcastReceiver receiver = new ObservableBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    @Test
    public void notifyReachesTheTagsObserversOrAll() {
        Counter a = new Counter();
        Counter b = new Counter();
        Counter untagged = new Counter();
        receiver.register("a", a);
        // Registering a twice under the same tag still gives one update per notify, so the
        // duplicate is not kept.
        receiver.register("a", a);
        receiver.register("b", b);
        receiver.register(untagged);

        // A tagged notify reaches only that tag's observers; untagged ones are reached only by the
        // no-argument notify, which reaches all three.
        receiver.notifyObservers("a");
        assertEquals(1, a.updates);
        assertEquals(0, b.updates);
        assertEquals(0, untagged.updates);

        receiver.notifyObservers();
        assertEquals(2, a.updates);
        assertEquals(1, b.updates);
        assertEquals(1, untagged.updates);
    }

    @Test
    public void unregisterStopsTheirUpdates() {
        Counter byTagAndObserver = new Counter();
        Counter kept = new Counter();
        Counter byTag = new Counter();
        Counter byObserver = new Counter();
        receiver.register("a", byTagAndObserver);
        receiver.register("a", kept);
        receiver.register("b", byTag);
        receiver.register(byObserver);

        receiver.unregister("a", byTagAndObserver);
        receiver.unregister("b");
        receiver.unregister(byObserver);
        receiver.notifyObservers();
        assertEquals(0, byTagAndObserver.updates);
        assertEquals(1, kept.updates);
        assertEquals(0, byTag.updates);
        assertEquals(0, byObserver.updates);

        // After unregisterAll even kept gets nothing, so its count stays at 1.
        receiver.unregisterAll();
        receiver.notifyObservers();
        assertEquals(1, kept.updates);
    }

    @Test(expected = NullPointerException.class)
    public void registerNullThrows() {
        receiver.register("a", null);
    }

    private static final class Counter implements Observer {
        int updates;

        @Override
        public void update() {
            updates++;
        }
    }
}
