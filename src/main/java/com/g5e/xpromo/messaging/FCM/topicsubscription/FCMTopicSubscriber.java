/*
 * Subscribes the app's Firebase messaging instance to named topics and unsubscribes it from them,
 * turning each Firebase result into the project's own Task. The FirebaseMessaging instance is
 * fetched once at construction and shared by both methods. Each call returns at once with a
 * pending task that Firebase's completion listener settles later.
 */
package com.g5e.xpromo.messaging.FCM.topicsubscription;

import com.g5e.xpromo.tasks.Task;
import com.g5e.xpromo.tasks.TaskCompletionSource;
import com.google.firebase.messaging.FirebaseMessaging;

public class FCMTopicSubscriber {
    private final FirebaseMessaging firebaseMessaging;

    public FCMTopicSubscriber() {
        this.firebaseMessaging = FirebaseMessaging.getInstance();
    }

    /**
     * The returned task settles only when the callback runs, mirroring success or failure of
     * FirebaseMessaging.subscribeToTopic.
     */
    public Task<Void> subscribeToTopic(String topic) {
        final TaskCompletionSource<Void> completionSource = new TaskCompletionSource<>();
        firebaseMessaging.subscribeToTopic(topic)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // Firebase's topic tasks are typed Void, so a successful result carries no
                        // value.
                        completionSource.setResult(task.getResult());
                    } else {
                        completionSource.setException(task.getException());
                    }
                });
        return completionSource.getTask();
    }

    /**
     * Same pattern as subscribeToTopic, using FirebaseMessaging.unsubscribeFromTopic.
     */
    public Task<Void> unsubscribeFromTopic(String topic) {
        final TaskCompletionSource<Void> completionSource = new TaskCompletionSource<>();
        // The topic string goes to Firebase unchanged, and any failure is copied onto the returned
        // task.
        firebaseMessaging.unsubscribeFromTopic(topic)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        completionSource.setResult(task.getResult());
                    } else {
                        completionSource.setException(task.getException());
                    }
                });
        return completionSource.getTask();
    }
}
