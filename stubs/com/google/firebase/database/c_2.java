/* Stand-in for the Firebase Realtime Database (not available here): an in-memory tree on this device, with value listeners. */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The database: b() the instance, e() the root reference, g() go offline, h() go online. */
public class c_2 {
    private static c_2 instance;
    final Map<String, Object> root = new HashMap<>();
    final List<b_2.Registration> listeners = new ArrayList<>();

    public static synchronized c_2 b() {
        if (instance == null) instance = new c_2();
        return instance;
    }

    public b_2 e() { return new b_2(this, new ArrayList<>()); }

    public void g() { }

    public void h() { }
}
