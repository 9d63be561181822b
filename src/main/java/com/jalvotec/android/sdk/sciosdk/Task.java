/*
 * Mutable holder whose package-visible fields callers assign directly after construction.
 */
package com.jalvotec.android.sdk.sciosdk;

/**
 * One queued device step: the handler's task id, its caller's callback and its input. Two tasks
 * with the same id are equal, which lets a queue drop a step by id.
 */
class Task<T> {
    T callback;
    int taskId;
    Object data;

    @Override
    public boolean equals(Object o) {
        // Matches on taskId alone and ignores callback, data and the type argument; hashCode
        // returns the same id, so hash-based collections agree with equals.
        return o instanceof Task && ((Task<?>) o).taskId == taskId;
    }

    @Override
    public int hashCode() {
        return taskId;
    }
}
