/*
 * Waits on a Future from a worker thread, stores its outcome as the task's result and reports it
 * through the task's callback. A non-null value counts as success. A null value, an interrupt, an
 * exception thrown by the computation or a cancelled future each set a null result and report
 * failure.
 */
package com.calrilin.task;

import com.calrilin.core.util.Logger;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class ResultWatcherRunnable<V, T extends SimpleTask<V>> implements Runnable {
    private static final String TAG = ResultWatcherRunnable.class.getSimpleName();

    private final T mSimpleRequest;
    private final Future<V> mFuture;
    private final SimpleTask.Callback<T> mCallbackRef;

    public ResultWatcherRunnable(T simpleRequest, Future<V> future, SimpleTask.Callback<T> callback) {
        mSimpleRequest = simpleRequest;
        mFuture = future;
        mCallbackRef = callback;
    }

    @Override
    public void run() {
        try {
            V future_result = mFuture.get();
            // Stored before either callback, so getResult on the request handed to the callback
            // already returns this value.
            mSimpleRequest.setResult(future_result);
            if (future_result != null) {
                mCallbackRef.onRequestSuccess(mSimpleRequest);
            } else {
                mCallbackRef.onRequestFailure(mSimpleRequest);
            }
        } catch (InterruptedException e) {
            Logger.i(TAG, "InterruptedException");
            mSimpleRequest.setResult(null);
            mCallbackRef.onRequestFailure(mSimpleRequest);
        } catch (ExecutionException e) {
            Logger.i(TAG, "ExecutionException");
            mSimpleRequest.setResult(null);
            mCallbackRef.onRequestFailure(mSimpleRequest);
        } catch (CancellationException e) {
            Logger.i(TAG, "CancellationException");
            mSimpleRequest.setResult(null);
            mCallbackRef.onRequestFailure(mSimpleRequest);
        }
    }
}
