/*
 * Checks the factory's lifecycle. The warm-up runs on its own, then the factory is activated,
 * bound to the test store, used to create, update and open a local repository, and deactivated,
 * all within a time bound.
 */
package se.pelrabex.mt.datasources;

import static org.junit.Assert.*;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.pelrabex.extensions.datasources.LocalDataSource;
import se.pelrabex.mt.server.DatabaseUpdater;
import se.pelrabex.mt.server.RepositoryService;

public class DataSourceFactoryImplTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void warmUpRunsAgainstAnInMemoryDatabase() throws Exception {
        LocalDataSourceImpl.exerciseForFasterStartup();
    }

    @Test
    public void startBindUseAndStop() throws Exception {
        DataSourceFactoryImpl factory = new DataSourceFactoryImpl();
        // The clock starts before activate, so the bound covers the whole lifecycle, including the
        // warm-up that deactivate waits for.
        long start = System.nanoTime();
        factory.activate(null);
        factory.bindStore(Repositories.STORE);
        assertEquals(DatabaseUpdater.getLatestVersion(), factory.getVersion());

        File dir = tmp.newFolder("repo");
        LocalDataSource ds = factory.createLocalDataSource(dir);
        ds.create("data", "<config/>", null, Repositories.TESTER);
        // After update the repository must report itself updated before it is opened.
        ds.update(null);
        assertTrue(ds.isUpdated());
        ds.open();
        // The proxy takes the user from the bound store.
        assertEquals(1, ds.getService(RepositoryService.class).getRepositoriesById(List.of(1L)).size());
        ds.close();

        factory.deactivate(null);
        // deactivate waits for the warm-up, which finishes well within its 10 seconds.
        assertTrue((System.nanoTime() - start) / 1_000_000_000L < 10);
    }
}
