/*
 * Hands out local and remote data sources built around the currently bound store, and warms up the
 * database stack on a background thread when the component is activated. The store is set and
 * cleared through the bind methods. A local data source receives the store bound at the moment it
 * is created, while a remote one gets a supplier that reads the store each time it is called. A
 * latch links the warm-up thread to deactivation, which waits for that thread for at most ten
 * seconds.
 */
package se.pelrabex.mt.datasources;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.datasources.LocalDataSource;
import se.pelrabex.extensions.datasources.RemoteDataSource;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.datasources.update.H2UpdateDriver;
import se.pelrabex.mt.server.ServerVersion;

public class DataSourceFactoryImpl implements DataSourceFactory {
    /**
     * Null until bindStore runs and again after a matching unbindStore, so a local data source
     * created then gets a null store.
     */
    private final AtomicReference<MTStore> store = new AtomicReference<>();
    /**
     * Counted down once by the warm-up thread whether the warm-up succeeds or fails, and awaited
     * in deactivate.
     */
    private final CountDownLatch deactivationLatch = new CountDownLatch(1);
    
    
    @Override
    public int getVersion() {
        // The version reported is the newest schema version the H2 update driver knows.
        return H2UpdateDriver.getLatestVersion();
    }

    @Override
    public LocalDataSource createLocalDataSource(File repositoryDirectory) {
        return new LocalDataSourceImpl(store.get(), repositoryDirectory);
    }

    @Override
    public RemoteDataSource createRemoteDataSource(Server server) {
        // The store is read each time the supplier runs, not now, so the version comes from
        // whichever store is bound when the remote source asks for it.
        Supplier<ServerVersion> serverVersion = () -> store.get().getServer().getVersion();
        return new RemoteDataSourceImpl(server, serverVersion);
    }
    
    protected void activate(ComponentContext ctx) {
        // Warm up H2 and EclipseLink in a separate thread while the app starts.
        kickstartH2AndEclipseLink();
    }

    private void kickstartH2AndEclipseLink() {
        // Starts the thread and returns at once, so activation does not wait for the warm-up.
        new Thread(() -> {
            try {
                LocalDataSourceImpl.exerciseForFasterStartup();
            }catch (Exception ex) {
                // Warm-up errors are dropped without logging; the finally block still counts down
                // the latch.
                return;
            }finally {
                deactivationLatch.countDown();
            }
        }).start();
    }

    protected void deactivate(ComponentContext ctx) {
        try {
            // The boolean result is ignored, so once ten seconds have passed deactivation goes on
            // even if the warm-up thread is still running.
            deactivationLatch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Interrupted while waiting for kickstart thread to finish.");
        }
    }

    protected void bindStore(MTStore store) {
        this.store.set(store);
    }
    
    protected void unbindStore(MTStore store) {
        // Clears the reference only while it still holds the store passed in, so a replacement
        // bound before this call stays.
        this.store.compareAndSet(store, null);
    }

}
