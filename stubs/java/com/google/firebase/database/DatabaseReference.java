/* Stand-in for Firebase's DatabaseReference: see FirebaseDatabase.java beside it. */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.TreeMap;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    /**
     * Unlike Firebase, which throws DatabaseException for an invalid path string, this stub
     * accepts any string unchecked.
     */
    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    /** Writes the value at this path; null removes it. */
    @SuppressWarnings("unchecked")
    public void setValue(Object value) {
        synchronized (database) {
            Map<String, Object> node = database.root;
            String[] keys = path.split("/");
            for (int i = 0; i < keys.length - 1; i++) {
                Object next = node.get(keys[i]);
                if (!(next instanceof Map)) {
                    next = new TreeMap<String, Object>();
                    node.put(keys[i], next);
                }
                node = (Map<String, Object>) next;
            }
            if (value == null) node.remove(keys[keys.length - 1]);
            else node.put(keys[keys.length - 1], value);
        }
    }

    /**
     * Unlike Firebase, where the listener is called again on every later change, this stub
     * delivers one snapshot taken at this call and never calls the listener again.
     */
    public ValueEventListener addValueEventListener(final ValueEventListener listener) {
        final DatabaseError error;
        final DataSnapshot snapshot;
        synchronized (database) {
            error = database.readError;
            snapshot = new DataSnapshot(valueAt());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (error != null) listener.onCancelled(error);
                else listener.onDataChange(snapshot);
            }
        });
        return listener;
    }

    private Object valueAt() {
        Object node = database.root;
        for (String key : path.split("/")) {
            if (key.isEmpty()) continue;
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node instanceof Map ? new TreeMap<>((Map<?, ?>) node) : node;
    }
}
