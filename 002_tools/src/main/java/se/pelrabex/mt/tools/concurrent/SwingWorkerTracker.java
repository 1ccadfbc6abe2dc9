package se.pelrabex.mt.tools.concurrent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeoutException;

import javax.swing.SwingWorker;

/**
 * The class which keeps track of various SwingWorkers and informs if the 
 * workers are currently running. 
 * 
 */
public class SwingWorkerTracker {
    
    /**
     * Copy-on-write iterators are snapshots. Workers added or removed during a pass do not disturb
     * it; they are seen on the next poll.
     */
    private final List<SwingWorker> workers = new CopyOnWriteArrayList<>();
    private final Object LOCK = new Object();
    private final Duration TIMEOUT = Duration.ofMinutes(1);
    /**
     * Set when a wait ends by success or timeout. After that, any further wait throws
     * IllegalStateException.
     */
    private volatile boolean completed = false;

    /**
     * Adds a new {@code SwingWorker} to the tracker if it shall be 
     * considered for waiting once the tracker is told to do so.
     * 
     * @param worker the SwingWorker to track.
     * @return the added {@code SwingWorker}
     */
    public SwingWorker workerStarted(SwingWorker worker) {
        synchronized (LOCK) {
            workers.add(worker);
        }
        return worker;            
    }
    
    /**
     * Removes the {@code SwingWorker} from the tracking list 
     * if it was present.
     * 
     * @param worker the {@code SwingWoker} to remove from the list 
     * of tracked workers.
     * @return the given {@code SwingWorker}.
     */
    public SwingWorker workerCompleted(SwingWorker worker) {
        synchronized (LOCK) {
            workers.remove(worker);
        }
        return worker;            
    }

    /**
     * Waits until all workers added to this tracker are completed. This
     * method will block the current thread until all tracked 
     * {@code SwingWorker}s are done or throw a {@link TimeoutException} 
     * if the waiting takes longer than 1 minute.
     * <br>
     * After this method has completed successfully or thrown an execption 
     * this tracker should not be used anymore by the called. 
     * 
     */
    public void waitForWorkersToComplete() throws InterruptedException, TimeoutException {
        if (completed)
            throw new IllegalStateException(
                    "This " + getClass().getSimpleName() + " has already been "
                  + "completed. This indicates that a MTRepositoryStateListener was not unregistered "
                  + "when the repository closed.");
        
        // The timeout counts from here, by wall clock.
        long startedAt = System.currentTimeMillis();
        while (true) {

            Iterator<SwingWorker> it;
            
            synchronized(LOCK) {
                it = workers.iterator();
            }
            
            List<SwingWorker> notCompleted = new ArrayList<>();
            
            while (it.hasNext()) {
                SwingWorker worker = it.next();
                // isDone is true for completed, failed and cancelled workers alike.
                if (!worker.isDone()) {
                    notCompleted.add(worker);
                }
            }
            if (notCompleted.isEmpty()) {
                completed = true;
                return; // Done
            }
            
            // Is this taking too long?
            long timeSpent = System.currentTimeMillis() - startedAt;
            // No good
            if (timeSpent > TIMEOUT.toMillis()) {
                completed = true;
                throw new TimeoutException("Timeout after waiting for SwingWorkers "
                        + "to finish. Still in progress: " + notCompleted);
            }
            
            // If interrupted here, InterruptedException propagates and completed stays false, so
            // the tracker can be waited on again.
            Thread.sleep(100);  
        }
    }
}
