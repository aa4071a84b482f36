/*
 * Fetches the Firebase Cloud Messaging registration token in two ways: getToken turns Firebase's
 * asynchronous token request into the project's own Task, while registerDevice reports the outcome
 * to an OnInitCallback through a new DeviceRegistrar. Neither method keeps state between calls.
 * Each call starts its own token request, and its result arrives later on Firebase's completion
 * listener, not on return.
 */
package com.g5e.xpromo.messaging.FCM.registration;

import android.util.Log;

import com.g5e.xpromo.messaging.exception.RegistrationException;
import com.g5e.xpromo.messaging.registration.DeviceRegistrar;
import com.g5e.xpromo.messaging.registration.OnInitCallback;
import com.g5e.xpromo.tasks.Task;
import com.g5e.xpromo.tasks.TaskCompletionSource;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Responsible for handling the Registration process.
 * It helps get callback response on registration
 */

public class FCMRegistrar {
    /**
     * Log tag used only for the token-failure warning in registerDevice.
     */
    private static final String TAG = "FCMMessagingHelper";

    /**
     * The returned task stays pending until the callback given to addOnCompleteListener runs, then
     * carries either its result or its exception.
     */
    public Task<String> getToken() {
        final TaskCompletionSource<String> completionSource = new TaskCompletionSource<>();
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                completionSource.setResult(task.getResult());
            } else {
                completionSource.setException(task.getException());
            }
        });
        return completionSource.getTask();
    }

    /**
     * Sends "FAIL" with a message and exception, or "SUCCESS" with the token as the last argument;
     * the callback runs on Firebase's completion listener.
     */
    public void registerDevice(final OnInitCallback onInitCallback) {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    DeviceRegistrar deviceRegistrar = new DeviceRegistrar();
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                        // A failed Firebase task may carry no exception, so a
                        // RegistrationException is built to make sure the callback still receives
                        // an exception object.
                        if (task.getException() != null) {
                            deviceRegistrar.sendCallBackResponse(
                                    onInitCallback, "FAIL",
                                    task.getException().getMessage(),
                                    task.getException(),
                                    null);
                        } else {
                            deviceRegistrar.sendCallBackResponse(onInitCallback, "FAIL",
                                    "Unknown error occurred",
                                    new RegistrationException("Unknown error occurred"),
                                    null);
                        }
                        // Without this return, a failed request would also be reported as
                        // "SUCCESS".
                        return;
                    }
                    // Pass the FCM registration token to the callback
                    deviceRegistrar.sendCallBackResponse(onInitCallback, "SUCCESS",
                            null, null, task.getResult());
                });
    }
}
