package com.fc.tjlib.image.loader;

public enum QueueType {
    FIFO, LIFO
}
