package com.fc.tjlib.image.queue;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * A blocking queue that hands out the newest element first.
 */
public class LifoBlockingQueue<E> extends LinkedBlockingDeque<E> {

    @Override
    public boolean offer(E e) {
        return super.offerFirst(e);
    }
}
