/*
 * Hands throwables to the Swing event thread by queueing a task that throws them there, so they
 * surface through that thread's uncaught-exception handling instead of staying on a background
 * thread. The IfNonNull variants drop the null case before delegating.
 */
package se.pelrabex.mt.tools.concurrent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.CompletionException;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

public class Exceptions {
    private final static Logger LOG = Logger.getLogger(Exceptions.class.getName());

    public static void rethrowExceptionOnEDT(final Throwable throwable) {
        // Created on the calling thread so that, if null was passed, the later warning shows where
        // the call came from rather than the event thread's stack.
        final RuntimeException nullGuard = throwable == null ? new RuntimeException() : null; // Will save the stack trace of the creation
        
        SwingUtilities.invokeLater(() -> {
            Throwable err = throwable;
            
            // A CompletionException with a cause is replaced by that cause; for example, a wrapped
            // IllegalStateException is rethrown as itself, while a checked cause falls through and
            // is wrapped below.
            if (err instanceof CompletionException) {
                // First try unwrapping this exception
                // so the stack trace will be nicer
                if (err.getCause() != null) {
                    err = err.getCause();
                }
            }
            
            if (err instanceof RuntimeException) {
                throw (RuntimeException) err;
            } else if (err == null) { // No NPE
                
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                PrintStream ps = new PrintStream(baos);
                nullGuard.printStackTrace(ps);
                ps.flush();
                ps.close();
                                
                LOG.warning("Trying to call rethrowExceptionOnEDT() "
                        + "with null as argument. This is not allowed! "
                        + "About to do 'throw null', the next exception "
                        + "will make no sense. The stacktrace is:\n" + baos.toString());
            }
            throw new RuntimeException(err);
        });
    }
    
    public static void rethrowExceptionOnEDT(String msg, Throwable throwable) {
        SwingUtilities.invokeLater(() -> {
            throw new RuntimeException(msg, throwable);
        });
    }

    /**
     * The unused first parameter gives it a (result, error) shape, so it fits callbacks such as
     * CompletableFuture.whenComplete.
     */
    public static void rethrowExceptionOnEDTIfNonNull(Object ignore, Throwable throwable) {
        rethrowExceptionOnEDTIfNonNull(throwable);
    }

    public static void rethrowExceptionOnEDTIfNonNull(Throwable throwable) {
        if (throwable != null) {
            rethrowExceptionOnEDT(throwable);
        }
    }
}
