package com.Zallezo.Callbacks;

/**
 * Completion of a background task: its result, or the error that stopped it (null on success).
 */
public interface ZPTaskCompletionListener {
    void onTaskCompleted(Object response, Exception error);
}
