// Stand-in for the Unity Ads metadata, which cannot reach Unity Ads here: commit stores every value
// set so far (as String.valueOf) in the app's SharedPreferences file "unityads-metadata", so a
// test can read what was committed.
package com.unity3d.ads.metadata;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;

public class MetaData {
    private static final String PREFS_NAME = "unityads-metadata";

    private final Context context;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public MetaData(Context context) {
        this.context = context;
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public void commit() {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            editor.putString(entry.getKey(), String.valueOf(entry.getValue()));
        }
        editor.commit();
    }
}
