package com.fc.tjlib.http.callback;

import com.fc.tjlib.http.request.JsonResponse;
import com.fc.tjlib.http.request.Request;

import org.json.JSONObject;

public interface JsonCallback {

    void onSuccess(JSONObject json);

    void onFailure(JsonResponse response, Request request);
}
