/*
 * Tests the Exceptions helpers that rethrow on the event thread, and SwingWorkerTracker waiting
 * for the workers it tracks. It also tests WorkChain stages running in order, passing errors on
 * and delivering results on the event thread.
 */
package se.pelrabex.mt.tools.concurrent;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.junit.Test;

public class ConcurrentTest {

    /**
     * Swaps in a default uncaught-exception handler that queues what is thrown, runs r, and
     * returns the first throwable within 10 seconds, or null. The empty invokeAndWait in finally
     * waits until events already queued have run before the old handler comes back.
     */
    private static Throwable thrownOnEDT(Runnable r) throws Exception {
        BlockingQueue<Throwable> caught = new LinkedBlockingQueue<>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> caught.add(e));
        try {
            r.run();
            return caught.poll(10, TimeUnit.SECONDS);
        } finally {
            SwingUtilities.invokeAndWait(() -> { });
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }

    @Test
    public void rethrowsOnTheEventThread() throws Exception {
        IllegalStateException runtime = new IllegalStateException("r");
        // The CompletionException is unwrapped: its runtime cause itself is thrown.
        assertSame(runtime, thrownOnEDT(() -> Exceptions.rethrowExceptionOnEDT(new CompletionException(runtime))));
        IOException checked = new IOException("c");
        // A checked exception arrives wrapped, with the IOException as its cause.
        assertSame(checked, thrownOnEDT(() -> Exceptions.rethrowExceptionOnEDTIfNonNull("ignored", checked)).getCause());
        // With a null exception, something is still thrown, carrying the message.
        assertEquals("msg", thrownOnEDT(() -> Exceptions.rethrowExceptionOnEDT("msg", null)).getMessage());
    }

    @Test
    public void waitsForTrackedWorkers() throws Exception {
        SwingWorkerTracker tracker = new SwingWorkerTracker();
        SwingWorker<String, Void> worker = new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() throws Exception {
                Thread.sleep(300);
                return "done";
            }
        };
        // The worker is registered before it starts.
        tracker.workerStarted(worker);
        worker.execute();
        tracker.waitForWorkersToComplete();
        assertTrue(worker.isDone());
        // A second wait, once no tracked worker is left, is expected to throw.
        assertThrows(IllegalStateException.class, tracker::waitForWorkersToComplete);
    }

    @Test
    public void chainRunsInOrderAndDeliversOnTheEventThread() throws Exception {
        BlockingQueue<Object> out = new LinkedBlockingQueue<>();
        // "foo" becomes "foobar" in the flattened inner chain and then its length 6, delivered on
        // the event thread as "true 6".
        WorkChain.start().make(() -> "foo")
                .thenFlatten(v -> WorkChain.start().make(() -> v + "bar").done())
                .thenMake(v -> v.length())
                .send(n -> out.add(SwingUtilities.isEventDispatchThread() + " " + n))
                .done();
        assertEquals("true 6", out.poll(10, TimeUnit.SECONDS));

        // The two-argument thenMake gets the failure of the stage before it as an Optional, here
        // the IOException, instead of the chain stopping.
        WorkChain.start().make(() -> { throw new IOException("broken"); })
                .thenMake((Object v, Optional<Throwable> err) -> err.map(Throwable::toString).orElse("no error"))
                .send(out::add)
                .done();
        assertTrue(String.valueOf(out.poll(10, TimeUnit.SECONDS)).contains("broken"));

        // done() on the first stage still lets every later stage run.
        WorkChain<String> first = WorkChain.start().make(() -> "a");
        first.thenMake(v -> v + "b").thenMake(v -> v + "c").send(out::add);
        first.done();
        assertEquals("abc", out.poll(10, TimeUnit.SECONDS));
    }
}
