package com.calrilin.task;

/**
 * This is a task class, which can be submitted for asynchronous execution, and takes a 
 * single result.
 * <p>
 * A task is asynchronous because, when {@link #submit()} returns, the task will not be
 * completed (much) yet.
 * <p>
 * The return value of a task is a single object of generic type Result.
 * 
 * @param <Result> The type of the result that this simple request object returns.
 */
public abstract class SimpleTask<Result> {
    /* Private members. */
    private Result mResult = null;
    /**
     * Set before submitImpl runs, so a second submit throws even if the first submitImpl returned
     * false or threw.
     */
    private boolean mSubmitted = false;

    /* Public methods defined for every simple request. */
    /**
     * Submits this request asynchronously.
     * This method can only be called once on the object.
     * @return true, if the submit succeeded.
     */
    public final boolean submit() throws IllegalArgumentException {
        // IllegalArgumentException is thrown on any repeated submit, whatever the state of the
        // first one.
        if (mSubmitted) {
            throw new IllegalArgumentException("Only submit a request once");
        }
        
        mSubmitted = true;
        return submitImpl();
    }

    /**
     * Sets the result that this request returns.
     * Can only be called internally!
     * 
     * @param result The result to set
     */
    protected final void setResult(Result result) {
        // Called by subclasses or their watcher threads, normally just before the success or
        // failure callback.
        mResult = result;
    }

    /**
     * Cancels the submitted request.
     * You can cancel a request anytime you want, even after it has completed.
     * This method can be called multiple times throughout the lifetime
     * of the request.
     * This method must return immediately, after configuring its
     * member variables such that the request's execution must be stopped
     * at the next available opportunity.
     */
    public abstract void cancel();


    /**
     * Gets the result that submitting this request returns.
     * <p>
     * This method does not block; it returns null if no result has been set yet.
     *
     * @return The result of this request
     */
    public final Result getResult() {
        // Null both before completion and after most failures; MultipartUploadVideoTask may hold
        // an uploadId here even after failure.
        return mResult;
    }

    /* Defined by individual tasks, the implementation must be asynchronous. */
    /**
     * The actual impl of submitting this request. It must be asynchronous.
     * @return true, if the submit succeeded.
     */
    protected abstract boolean submitImpl();
    
    /**
     * This callback interface is used as a notification callback for reporting request results
     * when they're available.
     */
    public interface Callback<T extends SimpleTask> {
        /**
         * A callback that can be executed whenever the request succeeds.
         * @param request The request that succeeded and contains the results.
         */
        void onRequestSuccess(T request);
        
        /**
         * A callback that can be executed whenever the request fails
         * so that we could report the error accordingly.
         * 
         * @param request The request that failed.
         */
        void onRequestFailure(T request);
    }
}
