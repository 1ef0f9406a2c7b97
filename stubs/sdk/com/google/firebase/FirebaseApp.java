// Stand-in for Firebase's FirebaseApp (com.google.firebase), which cannot be had here. In the app as
// shipped, Firebase's start-up provider creates the default app in every process from the app's
// Firebase settings; this stand-in lists that default app from process start, as the provider would.
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

/**
 * A Firebase app of this process.
 */
public class FirebaseApp {
    private static final List<FirebaseApp> apps = Collections.singletonList(new FirebaseApp());

    private FirebaseApp() {
    }

    public static List<FirebaseApp> getApps(Context context) {
        return apps;
    }
}
