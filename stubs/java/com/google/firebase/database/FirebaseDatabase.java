/*
 * Stand-in for the Firebase Realtime Database client (firebase-database, not served here), with
 * only what the app calls. It keeps the database as an in-memory tree of maps, which starts empty:
 * no purchasers unless a test adds one with DatabaseReference.setValue. Listeners get their
 * snapshot later on the main thread, as Firebase's do.
 */
package com.google.firebase.database;

import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    final Map<String, Object> root = new TreeMap<>();
    DatabaseError readError;

    private FirebaseDatabase() {
    }

    /**
     * Unlike Firebase, which fails when no default FirebaseApp is set up, this stub always returns
     * its in-memory instance.
     */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /** Only for tests: makes every read that follows fail with this message (null: reads work again). */
    public void failReadsForTesting(String message) {
        readError = message == null ? null : new DatabaseError(message);
    }
}
