package com.fc.tjlib.event;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's one event bus: post may be called from any thread, and every receiver registered when
 * the event comes up on the main thread gets it there.
 */
public class EventManager {
    private static final EventManager instance = new EventManager();
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();

    public static EventManager getInstance() {
        return instance;
    }

    public void register(EventListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void unregister(EventListener listener) {
        listeners.remove(listener);
    }

    public void post(final int what, final int arg1, final int arg2, final Object obj) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    listener.onEvent(what, arg1, arg2, obj);
                }
            }
        });
    }
}
