package se.pelrabex.mt.tools.concurrent;

import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Utility class for creating a workchain with swing capability.
 */
public class WorkChain<T> {
    
    /**
     * Every stage derived from one make, send or of shares this latch. The first stage waits on
     * it, so nothing runs until done() is called on any stage of that chain.
     */
    private final CountDownLatch cleanupLatch;
    private final AtomicBoolean done = new AtomicBoolean(false);
    private final CompletableFuture<T> future;
    /**
     * Shared by all derived stages. Background stages run one at a time, in order, on this single
     * thread.
     */
    private final ExecutorService backgroundThread;
    /**
     * Runs a stage on the Swing event thread via invokeLater.
     */
    private final Executor swingLater = command -> SwingUtilities.invokeLater(command);
    /**
     * Shared by all derived stages: the future of the stage derived last, after which done()
     * shuts the background thread down.
     */
    private final AtomicReference<CompletableFuture<?>> last;

    private WorkChain(
            CompletableFuture<T> future, 
            ExecutorService background, 
            CountDownLatch cleanupLatch,
            AtomicReference<CompletableFuture<?>> last) {
        this.future = future;
        this.backgroundThread = background;
        this.cleanupLatch = cleanupLatch;
        this.last = last;
        last.set(future);
    }
    
    /**
     * Start this workchain
     * 
     * @return returns a worker.
     */
    public static Worker start() {
        return _start("");
    }
    
    /**
     * Start this workchain
     * 
     * @param threadGroupName the thread group
     * @return returns a worker.
     */
    public static Worker start(String threadGroupName) {
        return _start(threadGroupName);
    }
    
    /**
     * Starts the workchain
     * 
     * @return returns this chain
     */
    public WorkChain<T> done() {
        // The done flag belongs to each WorkChain instance. A second call on the same instance
        // throws.
        if (!done.compareAndSet(false, true)) {
            throw new IllegalStateException("WorkChain is already in state done.");
        }
        // Releases the first stage, whose callable has been blocked waiting on the latch.
        cleanupLatch.countDown();
        // Shut down the background thread once the last stage is complete, also when the chain
        // failed
        this.last.get().whenCompleteAsync((t, err) -> backgroundThread.shutdown(), backgroundThread);
        return this;
    }
    
    private static Worker _start(String threadGroupName) {
        return  new Worker() {
            
            @Override
            public <U> WorkChain<U> make(Callable<U> call) {
                // Each make gets its own executor and thread. A nested chain, as in main,
                // therefore runs on a different thread from its parent.
                ExecutorService bg = Executors.newSingleThreadExecutor(new ChainThreadFactory(threadGroupName));
                CompletableFuture<U> f = new CompletableFuture<>();
                CountDownLatch cdl = new CountDownLatch(1);
                bg.submit(() -> {
                    try {
                        // If done() is never called on the chain, this non-daemon thread stays
                        // blocked and the executor stays alive.
                        cdl.await();
                        U t = call.call();
                        f.complete(t);
                    } catch (Throwable ex) {
                        f.completeExceptionally(ex);
                    }
                });
                return new WorkChain<>(f,bg, cdl, new AtomicReference<>());
            }

            @Override
            public <U> WorkChain<U> send(Callable<U> call) {
                CompletableFuture<U> f = new CompletableFuture<>();
                ExecutorService bg = Executors.newSingleThreadExecutor(new ChainThreadFactory(threadGroupName));
                CountDownLatch cdl = new CountDownLatch(1);
                WorkChain<U> chain = new WorkChain<>(f,bg, cdl, new AtomicReference<>());
                bg.submit(() -> {
                    // Returning null makes the lambda a Callable, so the checked exceptions of
                    // await and invokeAndWait are allowed.
                    cdl.await();
                    // invokeAndWait holds the background thread until the callable has finished on
                    // the event thread. Later stages therefore start only after it.
                    SwingUtilities.invokeAndWait(() -> {
                        try {
                            U u = call.call();
                            f.complete(u);
                        } catch (Exception ex) {
                            f.completeExceptionally(ex);
                        }
                    });
                    return null;
                });
                return chain;
            }
            
            @Override
            public <U> WorkChain<U> of(U value) {
                // The value is already there, but going through make means this chain also waits
                // for done().
                CompletableFuture<U> f = CompletableFuture.completedFuture(value);
                return make(() -> {
                    return f.get(); // Just to handle Exceptions gratiously
                });
            }
            
        };
    }

    /**
     * Creates another work chain but does so more gratiously than thenMake().
     * All exceptions that would normally be thrown (rewritten into CompletionExceptions)
     * will not be thrown automatically.
     * 
     * @param <U> return argument
     * @param mapper
     * @return workchain return value 
     */
    public <U> WorkChain<U> thenMake(ThrowFunction<T, U> mapper) {
        if (done.get()) {
            throw new IllegalStateException("WorkChain is already in state done.");
        }
        // Runs only if the previous stage succeeded. Otherwise that failure passes on, wrapped in
        // CompletionException. Exceptions from the mapper, checked ones included, fail the
        // returned future instead of being thrown here.
        CompletableFuture<U> composed = future.thenComposeAsync(t -> {
            CompletableFuture<U> f = new CompletableFuture<>();
            try {
                U u = mapper.apply(t);
                f.complete(u);
            } catch (Throwable ex) {
                f.completeExceptionally(ex);
            }
            return f;
        }, backgroundThread);
        return new WorkChain<>(composed,backgroundThread, cleanupLatch, last);
    }
    
    
    /**
     * Creates another work chain supplying the result of the prior
     * call or an Optional with the exception.
     * 
     * @param <U> return argument
     * @param mapper
     * @return workchain return value 
     */
    public <U> WorkChain<U> thenMake(BiFunction<T, Optional<Throwable>, U> mapper) {
        if (done.get()) {
            throw new IllegalStateException("WorkChain is already in state done.");
        }
        // Runs on both outcomes. On failure t is null, and err may arrive wrapped in
        // CompletionException.
        CompletableFuture<U> f = future.handleAsync((t,err) -> {
            if (err == null) {
                return mapper.apply(t, Optional.empty());
            }
            return mapper.apply(null, Optional.of(err));
        }, backgroundThread);
        return new WorkChain<>(f,backgroundThread, cleanupLatch, last);
    }
    
    /**
     * Creates another work chain but does so gratiously. All exceptions
     * that would be thrown in the next work chain, will be thrown if get()
     * is ever called (either from any work chain method or directly from within
     * the Future).
     * 
     * @param <U> return argument
     * @param mapper
     * @return workchain return value 
     */
    public <U> WorkChain<U> thenFlatten(Function<T, WorkChain<U>> mapper) {
        if (done.get()) {
            throw new IllegalStateException("WorkChain is already in state done.");
        }
        CompletableFuture<U> f = this.future.thenComposeAsync(t -> {
            // The inner chain has its own executor and latch, so it completes only if done() is
            // called on it, as main does.
            WorkChain<U> w = mapper.apply(t);
            return w.future; // This is the future with no error-tolerance
        }  , backgroundThread);
        return new WorkChain<>(f, backgroundThread, cleanupLatch, last);
    }
    
    /**
     * Resolves an issues if any exceptions was thrown in the worker.
     * 
     * @param cleaner the cleaner
     * @return work chain.
     */
    public WorkChain<T> thenResolve(Consumer<Throwable> cleaner) {
        if (done.get()) {
            throw new IllegalStateException("WorkChain is already in state done.");
        }
        // The original outcome passes through unchanged. The cleaner runs only on failure, and its
        // own exceptions are reported without replacing that outcome.
        CompletableFuture<T> f = this.future.whenCompleteAsync( (t,err) -> {
            if (err != null) {
                try {
                    cleaner.accept(err);
                } catch (Throwable ex) {
                    consumerException(ex, "Uncaught exception in cleaner: ");
                }
            }
        }, backgroundThread);
        return new WorkChain<>(f, backgroundThread, cleanupLatch, last);
    }
    
    /**
     * Performs operations on the Swing event thread.
     * 
     * @param consumer
     * @return work chain
     */
    public WorkChain<T> send(BiConsumer<T, Optional<Throwable>> consumer) {
        if (done.get()) {
            throw new IllegalStateException("WorkChain is already in state done.");
        }
        // Runs on the event thread. Consumer exceptions are caught, so the stage's outcome passes
        // on unchanged.
        CompletableFuture<T> f = this.future.whenCompleteAsync( (t,ex) -> {
            try {
                if (ex == null)
                    consumer.accept(t, Optional.empty());
                else
                    consumer.accept(null, Optional.of(ex));
            } catch (Throwable consumerException) {
                consumerException(consumerException, "Uncaught exception in send-consumer: ");
            }
        }, this.swingLater);
        return new WorkChain<>(f, backgroundThread, cleanupLatch, last);
    }
    
    /**
     * Performs operations on the Swing event thread.
     * 
     * @param consumer
     * @return work chain
     */
    public WorkChain<T> send(Consumer<T> consumer) {
        if (done.get()) {
            throw new IllegalStateException("WorkChain is already in state done.");
        }
        // A failure is reported instead of being handed to the consumer. The returned chain still
        // carries that failure.
        return send((t,err) -> {
            if (err.isPresent()) {
                consumerException(err.get(), "Uncaught exception in send: ");
            } else {
                consumer.accept(t);
            }
        });
    }
    
    /**
     * Apply a map operation to the last stage on the Swing event thread.
     * 
     * @param <U>
     * @param map
     * @return workchain for the return argument
     */
    public <U> WorkChain<U> sendBack(Function<T, U> map) {
        if (done.get()) {
            throw new IllegalStateException("WorkChain is already in state done.");
        }
        // map runs on the event thread and only on success. An exception from map fails the
        // returned stage.
        return new WorkChain<>(this.future.thenApplyAsync(map, this.swingLater), backgroundThread, cleanupLatch, last);
    }
    
    private void consumerException(Throwable consumerException, String internalMessage) {
        // For a live thread with no handler set, this returns its ThreadGroup. The log branch is
        // reached only when it returns null.
        Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
        if (handler != null) {
            handler.uncaughtException(Thread.currentThread(), consumerException);
        } else {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, internalMessage, consumerException);
        }
    }
    
    public interface ThrowFunction<Arg, Result> {
        Result apply(Arg arg) throws Exception;
    }
    
    public interface Worker {
        <U> WorkChain<U> make(Callable<U> call);
        <U> WorkChain<U> send(Callable<U> call);
        <U> WorkChain<U> of(U value);
    }
    
    private static class ChainThreadFactory implements ThreadFactory {
        /**
         * Static, so names are numbered across all chains, e.g. "WorkChain--1" and then
         * "WorkChain--2" for start().
         */
        private static final AtomicInteger pools = new AtomicInteger(1);
        private final ThreadGroup group;
        private final String name;

        private ChainThreadFactory(String threadGroupName) {
            SecurityManager s = System.getSecurityManager();
            // Uses the security manager's group if one is installed, otherwise the creating
            // thread's group.
            group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
            name = "WorkChain-" + threadGroupName + "-" + 
                    pools.getAndIncrement();
        }
        
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(group, r, name,0);
            if (t.isDaemon()) {
                // New threads inherit daemon status and priority from their creator, so both are
                // reset. Being non-daemon, the thread keeps the JVM alive until its executor shuts
                // down.
                t.setDaemon(false);
            }
            if (t.getPriority() != Thread.NORM_PRIORITY)
                t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }

    }
    
    // Testing ...
    public static void main(String[] args) {
        System.out.println("Starting");        
               
        // The inner done() releases the inner chain and the outer done() releases the outer one.
        // The output is "foobar".
        start().make(() -> "foo")
                .thenFlatten(value -> {
                    return start().make(() -> value + "bar").done();
                })
                .send(System.out::println)
                .done();
    }
}
