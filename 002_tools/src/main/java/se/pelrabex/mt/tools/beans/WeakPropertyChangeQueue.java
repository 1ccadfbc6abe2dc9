package se.pelrabex.mt.tools.beans;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@code WeakPropertyChangeQueue} is responsible to handle the garbage collection of 
 * {@link WeakPropertyChangeListener}s. 
 */
public class WeakPropertyChangeQueue extends ReferenceQueue implements Runnable {
    
    /**
     * The singleton {@code WeakPropertyChangeQueue} instance.
     */
    private static WeakPropertyChangeQueue singleton = null;
    
    /**
     * Returns the singleton of {@code WeakPropertyChangeQueue}. Creates a new instance if 
     * the singleton is {@code null}.
     * @return the singleton of {@code WeakPropertyChangeQueue}.
     */
    public static WeakPropertyChangeQueue getInstance() {
        // Created lazily on first use. Creating it also starts the queue thread.
        if (singleton == null)
           singleton = new WeakPropertyChangeQueue();
        return singleton;
    }

    private WeakPropertyChangeQueue() {
        Thread t = new Thread(this, "Property Change Listener Queue");
        // A daemon thread, so it never keeps the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void run() {
        while (true) {
            try {
                // A timeout of 0 blocks until a reference is enqueued.
                Reference ref = remove(0);
                // Only Cleanable references trigger any action. Any other enqueued reference is
                // dropped.
                if (ref instanceof Cleanable) {
                    try {
                        ((Cleanable)ref).cleanUp();
                    } catch (Exception ex) {
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Possible memory leak", ex);
                    }
                }
            } catch (InterruptedException ex) {
                // The loop goes on after an interrupt, so this thread never ends.
                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Listener garbage collector interrupted", ex);
            }
        }
    }

}
