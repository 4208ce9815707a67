/*
 * Tests ThreadPool through its public calls: how tasks are wrapped and ordered by priority,
 * per-task listeners, the completion service, the status report, the shared main pool and
 * resizing. Most tests use newPool's one-worker pool over a priority queue and block that worker
 * with hold, so later tasks pile up and the queue decides their order. Every pool made is kept in
 * pools and forcibly shut down after each test. seen collects, in order, what tasks and listeners
 * record.
 */
package ln.base_concurrency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionService;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ThreadPoolTest {

    /**
     * Every pool a test creates must be added here, or its threads outlive the test.
     */
    private final List<ThreadPool> pools = new ArrayList<>();
    /**
     * Synchronized because worker threads and the test thread both write and read it.
     */
    private final List<Object> seen = Collections.synchronizedList(new ArrayList<>());

    @AfterEach
    void shutDownPools() throws InterruptedException {
        for (ThreadPool pool : pools) {
            // shutdownNow interrupts a task still parked in hold, so a test that fails before
            // opening its gate does not hang teardown.
            pool.shutdownNow();
            assertTrue(pool.awaitTermination(10, TimeUnit.SECONDS));
        }
    }

    /** A pool with one worker thread named Worker(n) and a PriorityBlockingQueue. */
    private ThreadPool newPool(String name) {
        // By the factory test, the single worker is named Worker(0).
        ThreadPool pool = new ThreadPool(name, 1, 1, 2, TimeUnit.MINUTES, new PriorityBlockingQueue<>(),
                new ThreadPoolThreadFactory("Worker"));
        pools.add(pool);
        return pool;
    }

    /** Keeps the pool's only worker busy until the returned latch is counted down. */
    private static CountDownLatch hold(ThreadPool pool) {
        CountDownLatch gate = new CountDownLatch(1);
        // On an idle pool the first task goes straight to the new worker rather than into the
        // queue, so everything executed after this waits in the queue.
        pool.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the interrupt from shutdownNow is not lost.
                Thread.currentThread().interrupt();
            }
        });
        return gate;
    }

    private static void finish(ThreadPool pool) throws InterruptedException {
        // shutdown still runs all queued tasks, and awaitTermination makes the test wait until
        // they are done, so the assertions that follow see every effect.
        pool.shutdown();
        assertTrue(pool.awaitTermination(10, TimeUnit.SECONDS));
    }

    private static String threadName() {
        return Thread.currentThread().getName();
    }

    /**
     * compareTo returns 0, so all instances rank equal in a priority queue. Being Comparable is
     * what lets execute queue it as it is, without a wrapper.
     */
    private static final class ComparableTask implements Runnable, Comparable<ComparableTask> {
        final CompletableFuture<String> threadName = new CompletableFuture<>();

        @Override
        public void run() {
            threadName.complete(threadName());
        }

        @Override
        public int compareTo(ComparableTask o) {
            return 0;
        }
    }

    /**
     * Each callback appends a tag followed by its arguments, so one list checks both the order of
     * calls and that the right task and error were passed.
     */
    private ThreadPoolTaskListener recordingListener() {
        return new ThreadPoolTaskListener() {
            @Override
            public void taskWillStart(Runnable task) {
                seen.addAll(List.of("start", task));
            }

            @Override
            public void taskFinishedSuccessfully(Runnable task) {
                seen.addAll(List.of("success", task));
            }

            @Override
            public void taskFinished(Runnable task, Throwable error) {
                seen.addAll(List.of("failed", task, error));
            }
        };
    }

    @Test
    void executeWrapsPlainRunnablesAndQueuesComparableOnesAsTheyAre() throws Exception {
        ThreadPool pool = new ThreadPool("RunPool");
        pools.add(pool);
        CompletableFuture<String> plainThreadName = new CompletableFuture<>();
        Runnable plain = () -> plainThreadName.complete(threadName());
        ComparableTask comparable = new ComparableTask();

        // A lambda is not Comparable, so execute wraps it.
        pool.execute(plain);
        pool.execute(comparable);

        // A wrapped task runs under its own toString as thread name; an unwrapped one keeps the worker's.
        assertEquals(plain.toString(), plainThreadName.get(10, TimeUnit.SECONDS));
        // Default factory names start with ThreadPoolThread(, so the comparable task kept the
        // worker's name.
        assertTrue(comparable.threadName.get(10, TimeUnit.SECONDS).startsWith("ThreadPoolThread("));
        assertEquals(42, pool.submit(() -> 42).get(10, TimeUnit.SECONDS));
    }

    @Test
    void higherPriorityRunsFirstUnderTheGivenThreadName() throws Exception {
        ThreadPool pool = newPool("PriorityPool");
        // Holding first makes all three scheduled tasks wait in the queue, so the queue alone
        // decides their order.
        CountDownLatch gate = hold(pool);

        pool.scheduleMinPriority(() -> seen.add("low " + threadName()), "lowThread");
        pool.schedule(() -> seen.add("normal " + threadName()), "normalThread");
        pool.scheduleHighPriority(() -> seen.add("high " + threadName()));
        // Opening the gate lets the worker take the queued tasks by priority.
        gate.countDown();
        finish(pool);

        // The held task ran under its own name first, so Worker(0) shows the name was given back.
        assertEquals(List.of("high Worker(0)", "normal normalThread", "low lowThread"), seen);
    }

    @Test
    void listenerHearsStartThenSuccess() throws Exception {
        ThreadPool pool = newPool("ListenerPool");
        Runnable task = () -> seen.add("ran");

        // The listener is tied to this exact task instance and is registered before scheduling.
        pool.addTaskListener(recordingListener(), task);
        pool.schedule(task);
        finish(pool);

        // taskWillStart comes before the task body and taskFinishedSuccessfully after it;
        // taskFinished is not called on success.
        assertEquals(List.of("start", task, "ran", "success", task), seen);
    }

    @Test
    void failingTaskReachesTaskFinishedAndRemovedListenerHearsNothing() throws Exception {
        ThreadPool pool = newPool("FailingPool");
        IllegalStateException error = new IllegalStateException("expected by the test");
        Runnable failing = () -> {
            throw error;
        };
        Runnable quiet = () -> seen.add("quiet ran");
        ThreadPoolTaskListener listener = recordingListener();

        pool.addTaskListener(listener, failing);
        pool.addTaskListener(listener, quiet);
        // This removes the listener for quiet only; it stays registered for failing.
        pool.removeTaskListener(listener, quiet);
        pool.schedule(failing);
        pool.schedule(quiet);
        finish(pool);

        // The same error object reaches taskFinished. quiet still runs after the failure but
        // leaves no listener entries.
        assertEquals(List.of("start", failing, "failed", failing, error, "quiet ran"), seen);
    }

    @Test
    void statusReportShowsEveryLivePool() throws Exception {
        ThreadPool pool = newPool("StatusPool");

        // The pool name is underlined with one = per character, so StatusPool (10 characters) gets
        // 10 of them. All counts are 0 because nothing has been scheduled yet, and the queue is
        // named by its simple class name.
        assertTrue(ThreadPool.getThreadPoolStatus().contains("StatusPool\n"
                + "==========\n"
                + "- open\n"
                + "- running\n"
                + "-    1 threads maximum\n"
                + "-    0 threads running\n"
                + "-    0 threads total\n"
                + "-    0 tasks currently scheduled in PriorityBlockingQueue\n"
                + "-    0 registered threads running\n"
                + "-    0 tasks scheduled totally\n"
                + "-    0 tasks executed  totally\n\n\n"));
        finish(pool);
        // The pool is still listed after termination while the test holds it, now marked
        // terminated.
        assertTrue(ThreadPool.getThreadPoolStatus().contains("StatusPool\n==========\n- terminated\n"));
    }

    @Test
    void mainPoolIsSharedWithDefaultSizes() throws Exception {
        // Added to pools so this test shuts down the shared instance too.
        ThreadPool pool = ThreadPool.getInstance();
        pools.add(pool);

        assertSame(pool, ThreadPool.getInstance());
        assertEquals(10, pool.getCorePoolSize());
        assertEquals(100, pool.getMaximumPoolSize());
        assertTrue(ThreadPool.getThreadPoolStatus().contains("ExecutionThreadPool\n===================\n"));
    }

    @Test
    void completionServiceHandsOutResults() throws Exception {
        ThreadPool pool = newPool("CompletionPool");
        CompletionService<String> service = pool.createCompletionService();

        service.submit(() -> "called");
        // submit with a Runnable and a value hands back that value once the Runnable has run.
        service.submit(() -> seen.add("ran"), "result");

        assertEquals("called", service.take().get());
        // With one worker the callable ran first, so this result is second; poll waits up to 10
        // seconds for it.
        assertEquals("result", service.poll(10, TimeUnit.SECONDS).get());
        // poll without a timeout does not wait and gives null once every result has been taken.
        assertNull(service.poll());
        assertEquals(List.of("ran"), seen);
    }

    @Test
    void completionServiceKeepsSubmitOrder() throws Exception {
        ThreadPool pool = newPool("FifoPool");
        CompletionService<Integer> service = pool.createCompletionService();
        CountDownLatch gate = hold(pool);

        for (int i = 0; i < 5; i++) {
            int n = i;
            // Five equal tasks wait in the priority queue behind the held one.
            service.submit(() -> n * n);
        }
        gate.countDown();

        // The squares come back in submission order, 0, 1, 4, 9 and 16, so equal tasks from the
        // completion service keep FIFO order in the priority queue.
        for (int n : List.of(0, 1, 4, 9, 16)) {
            assertEquals(n, service.take().get());
        }
    }

    @Test
    void completionServiceForOtherQueuesIsTheJdks() {
        ThreadPool pool = new ThreadPool("LinkedPool", 1, 1, 2, TimeUnit.MINUTES, new LinkedBlockingQueue<>(),
                new ThreadPoolThreadFactory());
        pools.add(pool);

        // Only pools with other queues get the JDK's own completion service.
        assertInstanceOf(ExecutorCompletionService.class, pool.createCompletionService());
    }

    @Test
    void setMaxThreadsSetsTheMaximumPoolSize() {
        ThreadPool pool = newPool("ResizePool");

        pool.setMaxThreads(5);

        assertEquals(5, pool.getMaximumPoolSize());
    }

    @Test
    void raisedMaximumLetsAPriorityQueuePoolRunMoreTasksAtOnce() throws Exception {
        ThreadPool pool = newPool("GrowPool");
        // This raises the maximum to 2 while the core size stays 1.
        pool.setMaxThreads(2);
        CountDownLatch gate = hold(pool);
        CountDownLatch ran = new CountDownLatch(1);

        // The first thread is blocked by hold, so only a second thread can run this, and the await
        // below proves the raised maximum took effect.
        pool.execute(ran::countDown);

        assertTrue(ran.await(5, TimeUnit.SECONDS));
        gate.countDown();
    }
}
