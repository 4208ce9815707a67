package ln.base_concurrency;

/**
 * Listener for one task of a {@link ThreadPool}, registered with {@link ThreadPool#addTaskListener}.
 */
public interface ThreadPoolTaskListener {

    /** Called on the worker thread just before the task runs. */
    void taskWillStart(Runnable task);

    /** Called after the task has run without throwing. */
    void taskFinishedSuccessfully(Runnable task);

    /** Called when the task has thrown the given error, before it is rethrown to the worker thread. */
    void taskFinished(Runnable task, Throwable error);
}
