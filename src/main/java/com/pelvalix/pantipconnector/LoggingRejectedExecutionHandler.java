/*
 * Handles a task that the thread pool refuses by writing only its toString to the debug log. The
 * task is dropped and no exception reaches the caller.
 */
package com.pelvalix.pantipconnector;

import android.util.Log;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

final class LoggingRejectedExecutionHandler implements RejectedExecutionHandler {
    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        Log.d("rejectedExecution", r.toString());
    }
}
