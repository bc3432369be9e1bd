package com.huawei.hms.push;

import android.os.Bundle;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for HMS Push's RemoteMessage: data arrives as a JSON object text under "data". */
public final class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    /** The data as a map of strings; null when there is none or it is not a JSON object. */
    public Map<String, String> getDataOfMap() {
        String text = bundle.getString("data");
        if (text == null) return null;
        try {
            JSONObject json = new JSONObject(text);
            Map<String, String> map = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json.getString(key));
            }
            return map;
        } catch (JSONException error) {
            return null;
        }
    }
}
