package com.fc.tjlib.http.callback;

public interface RequestTracker {

    void removeRequest(String key);
}
