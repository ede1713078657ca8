package com.google.android.gms.tasks;

/**
 * Stand-in for Play services' task listener: told when a Task has its result.
 */
public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
