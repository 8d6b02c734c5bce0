// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics): the served client
// collects only with Play services and keeps its events in SQLite, which the host can't open on
// Linux Arm. Each event, with its parameters, is written to the log under the tag "FirebaseAnalytics".
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;

import java.util.TreeMap;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, @Nullable Bundle params) {
        TreeMap<String, Object> values = new TreeMap<>();
        if (params != null) {
            for (String key : params.keySet()) values.put(key, params.get(key));
        }
        Log.i("FirebaseAnalytics", "Logging event: " + name + " " + values);
    }
}
