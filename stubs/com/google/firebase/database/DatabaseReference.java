// Stand-in for Firebase Realtime Database's DatabaseReference (the SDK is not served by any
// registry here): a location in the in-process database that can be written, with the completion
// listener called on the main thread once the write is stored.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import standin.InProcess;

public class DatabaseReference extends Query {
    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, null);
    }

    public DatabaseReference child(String pathString) {
        List<String> p = new ArrayList<>(path);
        p.addAll(FirebaseDatabase.split(pathString));
        return new DatabaseReference(database, p);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(this);
    }

    public Task<Void> setValue(Object value) {
        database.write(path, value);
        return Tasks.forResult(null);
    }

    public void setValue(Object value, CompletionListener listener) {
        database.write(path, value);
        completed(listener);
    }

    public Task<Void> updateChildren(Map<String, ?> update) {
        database.update(path, update);
        return Tasks.forResult(null);
    }

    public void updateChildren(Map<String, ?> update, CompletionListener listener) {
        database.update(path, update);
        completed(listener);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    private void completed(CompletionListener listener) {
        if (listener != null) InProcess.post(() -> listener.onComplete(null, this));
    }

    @Override
    public String toString() {
        return database.url + "/" + String.join("/", path);
    }
}
