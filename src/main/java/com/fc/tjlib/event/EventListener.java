package com.fc.tjlib.event;

/**
 * A receiver of the event bus (EventManager); called on the main thread.
 */
public interface EventListener {

    void onEvent(int what, int arg1, int arg2, Object obj);
}
