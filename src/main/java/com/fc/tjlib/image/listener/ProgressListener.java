package com.fc.tjlib.image.listener;

public interface ProgressListener {
}
