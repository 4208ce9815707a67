package ln.base_concurrency;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPoolThreadFactory implements ThreadFactory {

    private final AtomicInteger threadCount = new AtomicInteger(0);
    private final String namePrefix;

    public ThreadPoolThreadFactory() {
        this("ThreadPoolThread");
    }

    public ThreadPoolThreadFactory(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    @Override
    public Thread newThread(Runnable r) {
        // Each thread takes the count and increments it in one step, so the first thread is
        // ThreadPoolThread(0) and the next ThreadPoolThread(1), even when made at once.
        Thread t = new Thread(r, namePrefix + "(" + threadCount.getAndIncrement() + ")");
        // Prints errors that PrioritizedTask.run rethrows, since these end the worker thread.
        t.setUncaughtExceptionHandler((thread, e) -> {
            System.err.println("Thread " + thread + " caught exception");
            e.printStackTrace();
        });
        return t;
    }

}
