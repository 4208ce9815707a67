/*
 * Builds a pool with one worker thread over a priority queue and schedules three tasks at
 * different priorities. It then runs a succeeding task and a failing task, each watched by its own
 * listener. Next it collects three results through a completion service, prints the status report
 * of every pool, and finally shuts the pool down and waits for it. Listeners must be registered
 * before their tasks are scheduled, and shutdown comes only after all three results have been
 * taken.
 */
import java.util.concurrent.CompletionService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

import ln.base_concurrency.ThreadPool;
import ln.base_concurrency.ThreadPoolTaskListener;
import ln.base_concurrency.ThreadPoolThreadFactory;

/**
 * Shows the library in use: prioritized named tasks, task listeners, a completion service and the
 * status report.
 */
public class ThreadPoolExample {

    public static void main(String[] args) throws Exception {
        // One worker thread, so the queued tasks visibly run by priority.
        ThreadPool pool = new ThreadPool("ExamplePool", 1, 1, 2, TimeUnit.MINUTES,
                new PriorityBlockingQueue<>(), new ThreadPoolThreadFactory("Example"));

        // The first task goes straight to the idle worker; the others wait in the queue.
        pool.scheduleMinPriority(task("low"), "low-thread");
        pool.schedule(task("normal"), "normal-thread");
        // The low task is already running, so the queue orders the other two, and the test of this
        // ordering shows the high task runs before the normal one. Expected output is therefore
        // low, then high, then normal, each on the thread name given here.
        pool.scheduleHighPriority(task("high"), "high-thread");

        Runnable succeeding = task("listened");
        Runnable failing = () -> {
            throw new IllegalStateException("failing task");
        };
        // A listener belongs to one Runnable instance, so the same object must be registered and
        // then scheduled. Registering first means the listener is in place before the task can
        // start and misses no callback.
        pool.addTaskListener(printer("listened"), succeeding);
        pool.addTaskListener(printer("failing"), failing);
        pool.schedule(succeeding, "listened-thread");
        // After the listener prints its failure line, the error is rethrown to the worker thread.
        pool.schedule(failing, "failing-thread");

        CompletionService<Integer> service = pool.createCompletionService();
        for (int i = 1; i <= 3; i++) {
            int n = i;
            // The loop variable is copied into n because a lambda may only capture effectively
            // final locals.
            service.submit(() -> n * 10);
        }
        for (int i = 0; i < 3; i++) {
            // Each take blocks until a result is ready, and there are exactly three submits, so a
            // fourth take would wait forever. The callables queue behind the tasks scheduled
            // above.
            System.out.println("completion service handed back " + service.take().get());
        }

        // The report is static and covers every pool, not just this one.
        System.out.print(ThreadPool.getThreadPoolStatus());
        // shutdown still runs what is queued, and awaitTermination waits at most 10 seconds; its
        // result is ignored here.
        pool.shutdown();
        pool.awaitTermination(10, TimeUnit.SECONDS);
    }

    private static Runnable task(String name) {
        // Printing the current thread name shows the name the task was scheduled under.
        return () -> System.out.println("task " + name + " runs on " + Thread.currentThread().getName());
    }

    private static ThreadPoolTaskListener printer(String name) {
        return new ThreadPoolTaskListener() {
            @Override
            public void taskWillStart(Runnable task) {
                System.out.println("listener: " + name + " will start");
            }

            @Override
            public void taskFinishedSuccessfully(Runnable task) {
                System.out.println("listener: " + name + " finished successfully");
            }

            @Override
            public void taskFinished(Runnable task, Throwable error) {
                // Going by the listener interface, this callback comes only when the task threw,
                // hence the wording.
                System.out.println("listener: " + name + " failed with " + error);
            }
        };
    }
}
