// Stand-in for Play services' InstanceID: no push server exists here, so a token is derived from the
// sender id, the scope and an id this app keeps in its own preferences.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private static InstanceID instance;
    private final String id;

    private InstanceID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("instance_id", Context.MODE_PRIVATE);
        String saved = prefs.getString("id", null);
        if (saved == null) {
            saved = UUID.randomUUID().toString();
            prefs.edit().putString("id", saved).apply();
        }
        id = saved;
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID(context.getApplicationContext());
        }
        return instance;
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        // Built locally and stable for a given sender, scope and stored id; the real InstanceID
        // gets tokens from Google's servers, and extras are ignored here.
        return id + ":" + UUID.nameUUIDFromBytes((authorizedEntity + "/" + scope + "/" + id).getBytes("UTF-8"));
    }
}
