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
        // The count is read before it is incremented, so the first thread is ThreadPoolThread(0)
        // and the next ThreadPoolThread(1).
        Thread t = new Thread(r, namePrefix + "(" + threadCount + ")");
        // Prints errors that PrioritizedTask.run rethrows, since these end the worker thread.
        t.setUncaughtExceptionHandler((t1, e) -> {
            System.err.println("Thread " + t1 + " caught exception");
            e.printStackTrace();
        });
        threadCount.incrementAndGet();
        return t;
    }

}
