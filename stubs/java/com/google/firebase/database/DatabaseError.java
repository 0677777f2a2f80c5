/* Stand-in for Firebase's DatabaseError: see FirebaseDatabase.java beside it. */
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }
}
