/*
 * Checks how ThreadPoolThreadFactory names threads: the given prefix, or ThreadPoolThread,
 * followed by a counter from 0 per factory. Also checks that an exception ending such a thread is
 * printed to standard error.
 */
package ln.base_concurrency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class ThreadPoolThreadFactoryTest {

    @Test
    void namesThreadsInOrderFromZero() {
        ThreadPoolThreadFactory factory = new ThreadPoolThreadFactory();
        Runnable task = () -> { };

        assertEquals("ThreadPoolThread(0)", factory.newThread(task).getName());
        assertEquals("ThreadPoolThread(1)", factory.newThread(task).getName());
        // A new factory starts its own counter at 0.
        assertEquals("Worker(0)", new ThreadPoolThreadFactory("Worker").newThread(task).getName());
    }

    @Test
    void printsWhatEndsAThread() throws InterruptedException {
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes the thread's output land in printed at once. The finally block restores
        // the real stream for later tests.
        System.setErr(new PrintStream(printed, true));
        try {
            Thread thread = new ThreadPoolThreadFactory("Failing").newThread(() -> {
                throw new IllegalStateException("expected by the test");
            });
            thread.start();
            // join ensures the thread has died and printed before the assertions read the output.
            thread.join();
        } finally {
            System.setErr(err);
        }

        assertTrue(printed.toString().contains("Thread Thread[Failing(0)"));
        assertTrue(printed.toString().contains("IllegalStateException: expected by the test"));
    }
}
