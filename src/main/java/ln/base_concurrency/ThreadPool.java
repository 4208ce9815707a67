package ln.base_concurrency;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import ln.base_util.FormatUtil;
import ln.base_util.WeakReferenceList;

import org.jetbrains.annotations.NotNull;

/**
 * Thread pool that executes tasks ordered by priority, then in submit order, supports
 * per-task listeners and can report the status of all created pools.
 *
 */
public class ThreadPool extends ThreadPoolExecutor {

    /**
     * Declaration order sets the rank: compareTo puts HIGH before NORMAL before LOW.
     */
    private enum Priority {
        HIGH, NORMAL, LOW
    }

    private final Map<Runnable, Queue<ThreadPoolTaskListener>> taskListeners = new ConcurrentHashMap<>();
    private final Set<Thread> registeredThreads = Collections.synchronizedSet(new HashSet<>());
    private final String poolName;
    private static final WeakReferenceList<ThreadPool> instances = new WeakReferenceList<>();
    // Numbers tasks in creation order, so tasks of one priority keep it even within one millisecond.
    private static final AtomicLong taskSequence = new AtomicLong();

    public ThreadPool(String poolName) {
        // Defaults are 10 core threads and 100 maximum; idle threads above the core size end after
        // 2 minutes.
        this(poolName, 10, 100, 2, TimeUnit.MINUTES, new PriorityBlockingQueue<>(),
                new ThreadPoolThreadFactory());
    }

    public ThreadPool(String poolName, int corePoolSize, int maxPoolSize, long keepAliveTime,
                      TimeUnit timeUnit, BlockingQueue<Runnable> queue, ThreadFactory threadFactory) {
        super(corePoolSize, maxPoolSize, keepAliveTime, timeUnit, queue, threadFactory);
        this.poolName = poolName;
        // Every pool registers itself here so getThreadPoolStatus can report it.
        instances.add(this);
    }

    public static String getThreadPoolStatus() {
        StringBuilder sb = new StringBuilder();

        for (ThreadPool pool : instances.getObjects()) {
            sb.append(pool.statusReport());
            sb.append("\n\n");
        }

        return sb.toString();
    }

    /**
     * Return the main thread pool.
     * @return main thread pool
     */
    public static ThreadPool getInstance() {
        // Holder delays building the main pool until the first call, and class initialization
        // makes that happen once, even across threads.
        return Holder.INSTANCE;
    }

    /**
     * Listen to when the task leaves the queue and executes it.
     * @param listener listener for given task to notify
     * @param runnable the task to listen to
     */
    public synchronized void addTaskListener(ThreadPoolTaskListener listener, Runnable runnable) {
        Queue<ThreadPoolTaskListener> listeners = this.taskListeners.get(runnable);
        if (listeners == null) {
            // Lock and check again so two first callers for one task cannot each install a queue
            // and lose a listener.
            synchronized (this) {
                listeners = this.taskListeners.get(runnable);
                if (listeners == null) {
                    listeners = new ConcurrentLinkedQueue<>();
                    this.taskListeners.put(runnable, listeners);
                }
            }
        }
        listeners.add(listener);
    }

    /**
     * Remove a listener for this task.
     * @param listener listener to remove
     * @param runnable the task one listener is registered to
     */
    public void removeTaskListener(ThreadPoolTaskListener listener, Runnable runnable) {
        Queue<ThreadPoolTaskListener> listeners = this.taskListeners.get(runnable);
        if (listeners == null)
            return;
        listeners.remove(listener);
        // Drops the entry once its last listener is gone, so the map stops holding the task; under
        // the lock that addTaskListener holds, and only if no newer queue replaced it.
        if (listeners.isEmpty()) {
            synchronized (this) {
                if (listeners.isEmpty())
                    this.taskListeners.remove(runnable, listeners);
            }
        }
    }

    @Override
    public void execute(Runnable command) {

        // PriorityBlockingQueue orders elements with compareTo, so a non-Comparable Runnable there
        // would throw ClassCastException; such tasks are wrapped at NORMAL priority, while
        // Comparable ones are queued as they are.
        if (command instanceof Comparable) {
            // scheduled already with a comparator
            super.execute(command);
        } else {
            schedule(command);
        }
    }

    public final void schedule(Runnable command) {
        schedule(command, command.toString());
    }

    public void schedule(Runnable command, String threadName) {
        super.execute(new PrioritizedTask(command, Priority.NORMAL, threadName));
    }

    public final void scheduleMinPriority(Runnable command) {
        scheduleMinPriority(command, command.toString());
    }

    public void scheduleMinPriority(Runnable command, String threadName) {
        super.execute(new PrioritizedTask(command, Priority.LOW, threadName));
    }

    public final void scheduleHighPriority(Runnable command) {
        // A null name leaves the worker thread's own name in place.
        scheduleHighPriority(command, null);
    }

    public void scheduleHighPriority(Runnable command, String threadName) {
        super.execute(new PrioritizedTask(command, Priority.HIGH, threadName));
    }

    private String statusReport() {
        String s = "";

        s += poolName + "\n";
        s += FormatUtil.repeat("=", poolName.length()) + "\n";

        s += (this.isTerminated() ? "- terminated" : "- open") + "\n";
        s += (this.isTerminating() ? "- terminating" : "- running") + "\n";
        s += "- " + FormatUtil.right("" + this.getMaximumPoolSize(), 4) + " threads maximum\n";
        s += "- " + FormatUtil.right("" + this.getActiveCount(), 4) + " threads running\n";
        s += "- " + FormatUtil.right("" + this.getPoolSize(), 4) + " threads total\n";
        s += "- " + FormatUtil.right("" + this.getQueue().size(), 4) + " tasks currently scheduled in "
                + this.getQueue().getClass().getSimpleName() + "\n";
        s += "- " + FormatUtil.right("" + this.registeredThreads.size(), 4) + " registered threads running\n";
        s += "- " + FormatUtil.right("" + this.getTaskCount(), 4) + " tasks scheduled totally\n";
        s += "- " + FormatUtil.right("" + this.getCompletedTaskCount(), 4) +" tasks executed  totally\n";

        return s;
    }

    public void setMaxThreads(int nrOfThreads) {
        // A PriorityBlockingQueue takes every task, so the pool never grows past its core size;
        // there the core size follows the maximum, lowered before it and raised after it.
        boolean unbounded = getQueue() instanceof PriorityBlockingQueue;
        if (unbounded && nrOfThreads < getCorePoolSize())
            setCorePoolSize(nrOfThreads);
        setMaximumPoolSize(nrOfThreads);
        if (unbounded)
            setCorePoolSize(nrOfThreads);
    }

    void registerThread(Thread t) {
        this.registeredThreads.add(t);
    }

    void unregisterThread(Thread t) {
        this.registeredThreads.remove(t);
    }

    private void notifyTaskWillStart(Runnable r) {
        Queue<ThreadPoolTaskListener> listeners = this.taskListeners.get(r);
        if (listeners == null)
            return;
        for (ThreadPoolTaskListener l : listeners) {
            l.taskWillStart(r);
        }
    }

    private void notifyTaskFinishedSuccessfully(Runnable r) {
        Queue<ThreadPoolTaskListener> listeners = this.taskListeners.get(r);
        if (listeners == null)
            return;
        for (ThreadPoolTaskListener l : listeners) {
            l.taskFinishedSuccessfully(r);
        }
    }

    private void notifyTaskFinished(Runnable r, Throwable t) {
        Queue<ThreadPoolTaskListener> listeners = this.taskListeners.get(r);
        if (listeners == null)
            return;
        for (ThreadPoolTaskListener l : listeners) {
            l.taskFinished(r, t);
        }
    }

    /**
     * Creates a completion service for this thread pool. For a PriorityBlockingQueue the
     * completion service will make sure always the correct submit order is kept (FIFO).
     * @return completion service for this thread pool
     * @param <T> type of result
     */
    public <T> CompletionService<T> createCompletionService() {
        BlockingQueue<Runnable> queue = getQueue();
        if (queue instanceof PriorityBlockingQueue) {
            return new PriorityExecutorCompletionService<>(this);
        } else {
            return new ExecutorCompletionService<>(this);
        }
    }

    /**
     * Listeners are looked up by the wrapped task, so addTaskListener needs the same Runnable that
     * was scheduled.
     */
    private class PrioritizedTask implements Runnable, Comparable<ThreadPool.PrioritizedTask> {

        private final Runnable task;
        private final String name;
        private final long sequenceNumber;
        private final Priority priority;

        private PrioritizedTask(Runnable task, Priority priority, String name) {
            this.task = task;
            this.name = name;
            this.priority = priority;
            this.sequenceNumber = taskSequence.getAndIncrement();
        }

        @Override
        public int compareTo(@NotNull PrioritizedTask o) {

            // 1. check priority
            int pResult = priority.compareTo(o.priority);

            // The queue takes its lowest element first, so a NORMAL task runs before a LOW task
            // created earlier.
            if (pResult != 0) {
                return pResult;
            }

            // 2. tasks created later come later for same priority.
            if (sequenceNumber < o.sequenceNumber) {
                return -1;
            }

            // Each task has its own sequence number, so only a task compares equal to itself.
            if (sequenceNumber == o.sequenceNumber) {
                return 0;
            }

            return 1;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            // Equality follows compareTo, so two distinct tasks are never equal.
            return compareTo((ThreadPool.PrioritizedTask) o) == 0;
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields compareTo uses, so equal tasks get equal hashes.
            int result = (int) (sequenceNumber ^ (sequenceNumber >>> 32));
            result = 31 * result + (priority != null ? priority.hashCode() : 0);
            return result;
        }

        @Override
        public void run() {

            Thread currentThread = Thread.currentThread();
            ClassLoader classLoader = currentThread.getContextClassLoader();
            String oldThreadName = null;
            // The name is swapped only when one is given; otherwise there is nothing to restore.
            if (name != null) {
                oldThreadName = currentThread.getName();
                currentThread.setName(name);
            }

            // notify about task start
            notifyTaskWillStart(task);

            // run the real task
            try {
                task.run();
                // An exception thrown by a success listener is caught below too, and taskFinished
                // is then called with it.
                notifyTaskFinishedSuccessfully(task);

            } catch (Throwable t) {
                t.printStackTrace();

                // ATTENTION: during task finishing in case of error we
                // do not allow to swallow the error but forward it to
                // the container Thread
                notifyTaskFinished(task, t);

                // The try body throws only unchecked exceptions, so rethrowing the Throwable
                // compiles without a throws clause. The error then reaches the worker thread,
                // where the factory's handler prints it.
                throw t;
            } finally {

                // Restoring the name and context class loader keeps one task's changes from
                // carrying over to the next task on this pooled thread.
                if (oldThreadName != null)
                    currentThread.setName(oldThreadName);
                if (currentThread.getContextClassLoader() != classLoader)
                    currentThread.setContextClassLoader(classLoader);
            }
        }

    }

    private static final class Holder {

        private static final ThreadPool INSTANCE;

        static {

            // The properties are read once, on first use. A non-numeric value throws
            // NumberFormatException, which surfaces as ExceptionInInitializerError.
            final int coreSize =
                    Integer.parseInt(System.getProperty("com.lucanet.execution-thread-pool.core-pool-size", "10"));
            final int maxSize =
                    Integer.parseInt(System.getProperty("com.lucanet.execution-thread-pool.max-pool-size", "100"));

            INSTANCE = new ThreadPool("ExecutionThreadPool", coreSize, maxSize, 2, TimeUnit.MINUTES,
                                      new PriorityBlockingQueue<>(), new ThreadPoolThreadFactory());
        }

    }

    public final class PriorityExecutorCompletionService<V> implements CompletionService<V> {
        private final Executor executor;
        private final BlockingQueue<Future<V>> completionQueue;

        PriorityExecutorCompletionService(Executor executor) {
            this.executor = executor;

            completionQueue = new LinkedBlockingQueue<>();
        }

        @Override
        public Future<V> take() throws InterruptedException {
            return completionQueue.take();
        }

        @Override
        public Future<V> poll() {
            return completionQueue.poll();
        }

        @Override
        public Future<V> poll(long timeout, @NotNull TimeUnit unit) throws InterruptedException {
            return completionQueue.poll(timeout, unit);
        }

        @Override
        public @NotNull Future<V> submit(@NotNull Callable<V> task) {
            FutureTask<V> futureTask = new FutureTask<>(task);
            // The wrapper is Comparable, so execute queues it directly. All tasks here share
            // NORMAL priority, so the creation sequence keeps them in submit order.
            executor.execute(new PriorityTask(futureTask, Priority.NORMAL));
            return futureTask;
        }

        @Override
        public @NotNull Future<V> submit(@NotNull Runnable task, V result) {
            FutureTask<V> fTask = new FutureTask<V>(task, result);
            executor.execute(new PriorityTask(fTask, Priority.NORMAL));
            return fTask;
        }

        private class QueueingFuture extends FutureTask<Void> {
            private final Future<V> f;

            QueueingFuture(RunnableFuture<V> task) {
                super(task, null);
                this.f = task;
            }

            @Override
            protected void done() {
                // This runs when the wrapped task completes, fails or is cancelled, and hands the
                // caller's future to take and poll.
                completionQueue.add(f);
            }
        }

        private class PriorityTask extends PrioritizedTask {
            PriorityTask(RunnableFuture<V> future, Priority prio) {
                // A null name keeps the worker thread's name. Listeners for this run are keyed by
                // the QueueingFuture, not by the submitted task.
                super(new QueueingFuture(future), prio, null);
            }
        }
    }
}
