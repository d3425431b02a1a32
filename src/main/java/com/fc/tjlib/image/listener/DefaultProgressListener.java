package com.fc.tjlib.image.listener;

public class DefaultProgressListener implements ProgressListener {
}
