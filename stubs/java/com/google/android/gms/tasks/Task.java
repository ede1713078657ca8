package com.google.android.gms.tasks;

/**
 * Stand-in for Play services' Task: a result that is already there, or the exception that
 * stopped it, handed to each listener as it is added.
 */
public class Task<T> {
    private final T result;
    private final Exception exception;

    public Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public T getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        // The listener runs before this returns, while Play services posts it to the main thread.
        listener.onComplete(this);
        return this;
    }
}
