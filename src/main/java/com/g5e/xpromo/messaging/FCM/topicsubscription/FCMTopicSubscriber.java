package com.g5e.xpromo.messaging.FCM.topicsubscription;

import com.g5e.xpromo.tasks.Task;
import com.g5e.xpromo.tasks.TaskCompletionSource;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * One FirebaseMessaging instance is taken at construction and shared by subscribe and unsubscribe
 * calls.
 */
public class FCMTopicSubscriber {
    private final FirebaseMessaging firebaseMessaging;

    public FCMTopicSubscriber() {
        this.firebaseMessaging = FirebaseMessaging.r();
    }

    /**
     * The returned task settles only when the callback runs, mirroring success or failure of
     * G(topic).
     */
    public Task<Void> subscribeToTopic(String topic) {
        final TaskCompletionSource<Void> completionSource = new TaskCompletionSource<>();
        firebaseMessaging.G(topic)
                .c(task -> {
                    if (task.n()) {
                        completionSource.setResult(task.j());
                    } else {
                        completionSource.setException(task.i());
                    }
                });
        return completionSource.getTask();
    }

    /**
     * Same pattern as subscribeToTopic, using J(topic).
     */
    public Task<Void> unsubscribeFromTopic(String topic) {
        final TaskCompletionSource<Void> completionSource = new TaskCompletionSource<>();
        firebaseMessaging.J(topic)
                .c(task -> {
                    if (task.n()) {
                        completionSource.setResult(task.j());
                    } else {
                        completionSource.setException(task.i());
                    }
                });
        return completionSource.getTask();
    }
}
