package com.example.ccchatlibrary.net;

import android.content.BroadcastReceiver;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Abstract BroadcastReceiver that keeps observers grouped under tags, so one group or every group
 * can be woken through notifyObservers. A null tag is mapped to a private default tag, so
 * register(observer) and notifyObservers(null) address the same group. Every method that changes
 * or notifies the groups synchronizes on this receiver. The per-tag lists are
 * CopyOnWriteArrayList, so each loop runs over a snapshot. Subclasses supply onReceive.
 */
public abstract class ObservableBroadcastReceiver extends BroadcastReceiver {
    /**
     * A key's list may become empty after removals and still stays in the map; only
     * unregister(tag) and unregisterAll remove keys.
     */
    private final Map<Object, CopyOnWriteArrayList<Observer>> observersByTag = new ConcurrentHashMap<>();
    /**
     * Private key stored in place of a null tag; callers cannot pass it directly.
     */
    private final Object defaultTag = new Object();

    public void register(Observer observer) {
        register(null, observer);
    }

    public void register(Object tag, Observer observer) {
        if (observer == null) {
            throw new NullPointerException("observer == null");
        }
        synchronized (this) {
            tag = tag == null ? defaultTag : tag;
            CopyOnWriteArrayList<Observer> observers = observersByTag.get(tag);
            if (observers == null) {
                observers = new CopyOnWriteArrayList<Observer>();
            }
            // An observer already in this tag's list is ignored. The same observer may still sit
            // under several tags, and notifyObservers() then updates it once per tag.
            if (observers.contains(observer)) {
                return;
            }
            observers.add(observer);
            // Needed only when the list was just created; for an existing list it stores the same
            // instance again.
            observersByTag.put(tag, observers);
        }
    }

    public void unregister(Observer observer) {
        synchronized (this) {
            // Looks only in the default tag's list, so an observer registered under another tag
            // stays. Observer is more specific than Object, so unregister(null) resolves to this
            // overload and does nothing; unregister((Object) null) drops the default group.
            CopyOnWriteArrayList<Observer> observers = observersByTag.get(defaultTag);
            if (observers != null && observers.contains(observer)) {
                observers.remove(observer);
            }
        }
    }

    public void unregister(Object tag) {
        synchronized (this) {
            tag = tag == null ? defaultTag : tag;
            // Removes the whole group for this tag.
            if (observersByTag.containsKey(tag)) {
                observersByTag.remove(tag);
            }
        }
    }

    public void unregister(Object tag, Observer observer) {
        // A null observer is ignored here, whereas register throws for it.
        if (observer == null) {
            return;
        }
        synchronized (this) {
            tag = tag == null ? defaultTag : tag;
            if (observersByTag.containsKey(tag)) {
                CopyOnWriteArrayList<Observer> observers = observersByTag.get(tag);
                if (observers.contains(observer)) {
                    observers.remove(observer);
                }
            }
        }
    }

    public void unregisterAll() {
        synchronized (this) {
            if (observersByTag.size() > 0) {
                observersByTag.clear();
            }
        }
    }

    public void notifyObservers(Object tag) {
        synchronized (this) {
            tag = tag == null ? defaultTag : tag;
            CopyOnWriteArrayList<Observer> observers = observersByTag.get(tag);
            if (observers != null && observers.size() > 0) {
                // Observers are called while this receiver's lock is held, in registration order.
                for (Observer observer : observers) {
                    observer.update();
                }
            }
        }
    }

    public void notifyObservers() {
        synchronized (this) {
            Iterator<Map.Entry<Object, CopyOnWriteArrayList<Observer>>> iter = observersByTag.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Object, CopyOnWriteArrayList<Observer>> entry = iter.next();
                // Visits every tag, the default one included, in the map's unspecified order.
                // Within a tag, observers run in registration order.
                CopyOnWriteArrayList<Observer> observers = observersByTag.get(entry.getKey());
                for (Observer observer : observers) {
                    observer.update();
                }
            }
        }
    }
}
