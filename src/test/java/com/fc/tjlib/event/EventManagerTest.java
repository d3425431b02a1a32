package com.fc.tjlib.event;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import testutil.Wait;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {
    private final List<String> received = new ArrayList<>();

    @Test
    public void deliversAWorkerThreadsEventOnTheMainThreadUntilUnregistered() throws Exception {
        EventListener receiver = (what, arg1, arg2, obj) ->
                received.add(what + "," + arg1 + "," + obj + "," + (Looper.myLooper() == Looper.getMainLooper()));
        EventManager.getInstance().register(receiver);
        Thread worker = new Thread(() -> EventManager.getInstance().post(8, 4, 0, "12@%3@%shot"));
        worker.start();
        worker.join();
        Wait.until(() -> !received.isEmpty());
        assertEquals("8,4,12@%3@%shot,true", received.get(0));

        EventManager.getInstance().unregister(receiver);
        EventManager.getInstance().post(11, 4, 0, "12");
        Wait.until(() -> true);
        assertEquals(1, received.size());
    }
}
