/*
 * Runs one file-based H2 repository directory: it creates and opens the database, updates older
 * ones (migrating Derby-format ones to H2 first), and serves service interfaces as dynamic
 * proxies. Each proxied call runs a fresh storage bean with its own entity manager inside one
 * transaction. The connection pool and the entity manager factory are built lazily from a
 * connection string made of the directory and the database name. They are shared by
 * createConnection, the proxies and the update code until close releases both. The constructor
 * finds the database name from the single .h2.db file in the directory, and a directory without
 * one is treated as an old repository.
 */
package se.pelrabex.mt.datasources;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.sql.DataSource;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.h2.jdbc.JdbcSQLException;
import org.h2.jdbcx.JdbcConnectionPool;

import se.pelrabex.ejb.store.ClientCall;
import se.pelrabex.ejb.store.MTStorageBean;
import se.pelrabex.ejb.store.MTStorageLocal;
import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.extensions.datasources.LocalDataSource;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.datasources.update.DBMSSwitchDriver;
import se.pelrabex.mt.datasources.update.DatabaseLockedException;
import se.pelrabex.mt.datasources.update.DerbyDataSource;
import se.pelrabex.mt.datasources.update.DerbyDatabaseUpdater;
import se.pelrabex.mt.datasources.update.H2UpdateDriver;
import se.pelrabex.mt.server.DatabaseHealer;
import se.pelrabex.mt.server.DatabaseUpdater;
import se.pelrabex.mt.server.RepositoryService;
import se.pelrabex.mt.tools.file.FileUtil;

public class LocalDataSourceImpl implements LocalDataSource {
    
    /**
     * Prefix of every H2 JDBC URL built here; a file path or "mem:db" follows it.
     */
    public static final String CONN_STRING = "jdbc:h2:";
    
    private final MTStore store;
    /**
     * Not final because move points it at the new location.
     */
    private File repositoryDir;
    /**
     * Caches one proxy per interface; close empties it.
     */
    private final Map<Class<?>, Object> serviceMap; // <Interface: Proxy>
    private boolean open = false;
    /**
     * True only after update found nothing to do or finished an upgrade or migration; close does
     * not reset it.
     */
    private boolean updated = false;
    private EntityManagerFactory emf;
    /**
     * Stays null until getDBName, create or update sets it. It is part of the connection string,
     * so it must be right before the pool is first built.
     */
    private String dbName;
    /**
     * Set only by create and setVersion; null otherwise.
     */
    private Integer version;
    /**
     * Built on demand by getConnectionPool and set back to null by close.
     */
    private JdbcConnectionPool connectionPool;
    
    
    public LocalDataSourceImpl(MTStore store, File repositoryDir) {
        this.store = store;
        this.repositoryDir = repositoryDir;
        this.serviceMap = new HashMap<>();
        
        // If it is not an old Derby repository, the name of the h2 db has to be figured out (in
        // order to be able to do a proper update).
        if (!isOld()) {
            // The return value is dropped; the call only caches the name in dbName.
            getDBName();
        }
    }

    @Override
    public void move(File newParent) throws IOException {
        // The directory keeps its own name and only the parent changes, e.g. /a/repo moved under
        // /b becomes /b/repo.
        File newDir = new File(newParent, repositoryDir.getName());
        // Only move if the target directory does not already exist.
        if (!newDir.exists()) {
            FileUtil.moveFolder(repositoryDir, newDir);
            // Connection strings built after this use the new location.
            this.repositoryDir = newDir;
        }
    }
    
    @Override
    public File getDirectory() {
        return repositoryDir;
    }
    
    @Override
    public String getName() {
        return this.repositoryDir.getName();
    }
    
    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public synchronized void create(String name, String configXML, File defaultColorProfile, UserIdentity userIdentity) throws Exception {
        // Set before createConnection because the pool's URL includes the name; a pool that
        // already exists keeps the URL it was built with.
        dbName = name;
        try (Connection conn = createConnection()) {
            createDataForNewRepository(conn, configXML, userIdentity);
            createDefaultColorProfile(conn, defaultColorProfile);
            // Records the newest schema version the H2 driver knows as this repository's version.
            version = H2UpdateDriver.getLatestVersion();
        } finally {
            // Runs on success and on failure alike, so the repository is always left closed and
            // open must be called before it is used.
            close();
        }
    }

    @Override
    public synchronized void open() {
        try(Connection conn = createConnection()) {
            // Make sure the status column exists; any error here is ignored.
            try {
                try (Statement s = conn.createStatement()) {
                    // IF NOT EXISTS makes this statement harmless to repeat on every open.
                    s.executeUpdate("ALTER TABLE repository ADD COLUMN IF NOT EXISTS status varchar(50) NOT NULL DEFAULT 'ONLINE'");
                }
            }catch(Exception ex) {
            }
            
            // Run any needed fixes on the database
            DatabaseHealer healer = new DatabaseHealer(conn);
            // The healing tasks are chosen by the schema version stored in the database.
            int currentVersion = DatabaseUpdater.getCurrentVersion(conn);
            healer.runTasksFor(currentVersion, DatabaseHealer.DatabaseVendor.H2);
            
            // Builds the factory now, so any failure is wrapped in the RuntimeException below and
            // open stays false.
            getEntityManagerFactory();
            open = true;
        } catch (Exception ex) {
            throw new RuntimeException("Failed to start db/create entity manager", ex);
        }
    }
    
    @Override
    public synchronized void close() {
        // Cached proxies are dropped first, so getService builds new ones after a reopen.
        serviceMap.clear();
        try  {
            if (emf != null) {
                emf.close();
            }
            Logger.getLogger(getClass().getName()).log(Level.INFO, "Shutting down database...");
            
            // getConnectionPool creates a pool if there is none, so closing a source that was
            // never opened creates a pool and disposes it at once.
            getConnectionPool().dispose();
            connectionPool = null;
            emf = null;
            open = false;
        } catch (Exception ex) {
            // If emf.close or dispose throws, the error is only logged and the fields after the
            // failing step keep their old values.
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    @Override
    public synchronized Connection createConnection() throws SQLException {
        try {
            return getConnectionPool().getConnection();
        }catch (JdbcSQLException ex) {
            // Only a message containing this text becomes a DatabaseLockedException, so callers
            // can tell a locked database from other errors; every other error is rethrown as is.
            if (ex.getMessage().contains("Locked by another process")) {
                throw new DatabaseLockedException(ex);
            }else {
                throw ex;
            }
        }
    }


    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceInterface) {
        // The proxy is created on the first request for an interface and reused until close.
        T prox = (T) serviceMap.get(serviceInterface);
        
        if ( prox == null) {
            prox = createProxy(serviceInterface);
            serviceMap.put(serviceInterface, prox);
        }
        return prox;
    }
    
    
    public <T> T getRestService(Class<T> service) {
        // Returns the same local proxy that getService returns.
        return getService(service);
    }
    
    public Integer getVersion() {
        return version;
    }
    
    public void setVersion(Integer version) {
        this.version = version;
    }
    
    /**
     * Exercises H2 and EclipseLink once against an in-memory database so that later
     * connections start faster. There is no GUI feedback here, so it can run in a separate thread.
     * @throws Exception
     */
    static void exerciseForFasterStartup() throws Exception {
        // A named in-memory database, separate from any repository on disk.
        String connectionString = CONN_STRING + "mem:db";
        JdbcConnectionPool connectionPool = JdbcConnectionPool.create(connectionString, "pelrabex", "pelrabex");
        try (Connection connection = connectionPool.getConnection()) {
            // With autocommit on, the script and the inserts commit without an explicit commit.
            connection.setAutoCommit(true);
            // Creates all the tables/sequences
            createDataForNewRepository(connection, "", anonymous());
        }
        // A factory for the same in-memory URL, so the persistence setup is exercised too.
        EntityManagerFactory emf = getEntityManagerFactory(connectionString);
        
        MTStorageLocal bean = new MTStorageBean();
        EntityManager em = emf.createEntityManager();
        // Insert the entity manager and the data source
        Method setEMMethod  = bean.getClass().getMethod("setEntityManager", EntityManager.class);
        setEMMethod.invoke(bean, em);
        Method setDSMethod  = bean.getClass().getMethod("setDataSource", DataSource.class);
        setDSMethod.invoke(bean, connectionPool);
        // A placeholder user id
        Method setUserIdMethod = bean.getClass().getMethod("setUserId", String.class);
        setUserIdMethod.invoke(bean, "user");
            
        // Create an invocation handler, to encapsulate all this
        Class<RepositoryService> serviceInterface = RepositoryService.class;
        ClassLoader cl = serviceInterface.getClassLoader();
        RepositoryService service = (RepositoryService) Proxy.newProxyInstance(cl,
                new Class[]{serviceInterface},
                (proxy, method, args) -> {
                    try {
                        em.getTransaction().begin();
                        // This ClientCall does nothing, so any messages the bean sends are
                        // dropped.
                        Object result = bean.call(Collections.EMPTY_SET, new ClientCall() {
                            @Override
                            public void informUser(String username, Category category, Map<String, Object> message) {
                            }
                    
                            @Override
                            public void send(Map<String, Object> message) {
                            }
                        }, serviceInterface.getSimpleName(), method.getName(), args);
                        em.getTransaction().commit();
                        return result;
                    } catch (Exception ex) {
                        if (em.getTransaction().isActive()) {
                            em.getTransaction().rollback();
                        }
                        throw ex;
                    }
                });
        
        try {
            // Do a simple db query to make sure queries work, ignore the result.
            service.getRepositoriesById(new ArrayList<>(List.of(1L)));
        } finally {
            // The in-memory database is released also when the query fails.
            em.close();
            connectionPool.dispose();
            emf.close();
        }
    }
    
    /**
     * Synchronized so only one pool is created; its URL is fixed when it is built.
     */
    private synchronized JdbcConnectionPool getConnectionPool() {
        if (this.connectionPool == null) {
            connectionPool = JdbcConnectionPool.create(getConnectionString(), "pelrabex", "pelrabex");
        }
        return connectionPool;
    }

    // Create an invocation handler, to make it possible to create/run locally.
    @SuppressWarnings("unchecked")
    private <T> T createProxy(Class<T> serviceInterface) {
        ClassLoader cl = serviceInterface.getClassLoader();
        // Per call: new bean and entity manager, begin, commit on success. On any exception an
        // active transaction is rolled back and the exception is rethrown. Reflection failures
        // happen before the transaction starts. The entity manager is closed after the call.
        return (T) Proxy.newProxyInstance(cl, new Class[]{serviceInterface}, (proxy, method, args) -> {
            
            // Only logs a warning; the call still goes ahead on the event dispatch thread.
            logWrongThread(method, serviceInterface.getSimpleName(), serviceInterface.getName());
            
            MTStorageLocal bean = new MTStorageBean();
            // The factory is looked up on every call, so it is rebuilt lazily if close has cleared
            // it.
            final EntityManager em = getEntityManagerFactory().createEntityManager();
            // Insert the entity manager and the data source
            Method setEMMethod = bean.getClass().getMethod("setEntityManager", EntityManager.class);
            setEMMethod.invoke(bean, em);
            
            Method setDSMethod = bean.getClass().getMethod("setDataSource", DataSource.class);
            setDSMethod.invoke(bean, getConnectionPool());
            
            Method setUserIdMethod = bean.getClass().getMethod("setUserId", String.class);
            final MTUser user = store.getCurrentUser();
            // With no current user, every call gets a fresh random id.
            setUserIdMethod.invoke(bean, user == null ? UUID.randomUUID().toString() : user.getUserId());
            
            try {
                em.getTransaction().begin();
                Object result = bean.call(Collections.EMPTY_SET, new ClientCall() {
                    
                    @Override
                    public void informUser(String username, Category category, Map<String, Object> message) {
                    }
                    
                    @Override
                    public void send(Map<String, Object> message) {
                    }
                },
                        serviceInterface.getSimpleName(),
                        method.getName(),
                        args);
                em.getTransaction().commit();
                return result;
            } catch (Exception ex) {
                if (em.getTransaction().isActive()) {
                    em.getTransaction().rollback();
                }
                throw ex;
            } finally {
                em.close();
            }
        });
    }

    /**
     * The exception is thrown and caught only so that the logged warning carries a stack trace
     * showing who made the call.
     */
    static void logWrongThread(Method method, String simpleName, String name) {
        if (SwingUtilities.isEventDispatchThread()) {
            String m = simpleName + "." + method.getName() + "()";
            String msg = "Can not call " + m + " from EDT";
            try {
                throw new RuntimeException(msg);
            } catch (Exception ex) {
                Logger.getLogger(name).log(Level.WARNING, "Trying to call blocking method on EDT. This will freeze the UI. Consider using a SwingWorker or CompletableFuture.", ex);
            }
        }
    }
    
    /**
     * Perform any needed update of the local db.
     * @param shell Nice to have but not necessary
     */
    public void update(Shell shell) {
        // Does nothing once a previous call succeeded. After a failure or a refusal, updated stays
        // false, so a later call tries again.
        if (!isUpdated()) {
            boolean isOld = isOld();
            if (isOld) {
                // The db is old, i.e. Derby based, so the Derby db has to be updated and then migrated to
                // H2.
                DerbyDatabaseUpdater derbyUpdater = new DerbyDatabaseUpdater();
                DerbyDataSource oldRepo = new DerbyDataSource(repositoryDir);
                
                // The Derby database is brought up to date first; any result other than NOT_NEEDED
                // or SUCCESSFUL skips the migration and leaves updated false.
                DerbyDatabaseUpdater.UpdateResult result = derbyUpdater.checkAndUpdate(oldRepo, true);
                boolean noDerbyUpdateNeeded = result == DerbyDatabaseUpdater.UpdateResult.NOT_NEEDED;
                if (noDerbyUpdateNeeded || result == DerbyDatabaseUpdater.UpdateResult.SUCCESSFUL) {
                    // The Derby db is now up to date. Migrate it.
                    dbName = "data";
                    try {
                        // The dialog and the switch run on the event dispatch thread while the
                        // calling thread blocks. Exceptions thrown there arrive wrapped in
                        // InvocationTargetException.
                        SwingUtilities.invokeAndWait(() -> {

                            if (noDerbyUpdateNeeded) {
                                JLabel message = new JLabel("<html><center>"
                                        + Babel.getInstance().getString("consilium.repository.update.createdWithOlderVersion")
                                        + "</html></center>");
                                int answer = JOptionPane.showConfirmDialog(shell == null ? null : shell.getShellFrame(), message,
                                        Babel.getInstance().getString("consilium.repository.update.updateRepository"),
                                        JOptionPane.YES_NO_OPTION);
                                // Declining leaves updated false, so the method returns below and
                                // the Derby repository stays as it is.
                                if (answer != JOptionPane.YES_OPTION) {
                                    return;
                                }
                            }
                            
                            // Update/migrate to H2 and replace the Derby db
                            DBMSSwitchDriver dbmsSwitch = new DBMSSwitchDriver(oldRepo, this);
                            // The switch receives this instance, and its result decides whether
                            // the H2 step below runs.
                            updated = dbmsSwitch.performSwitch();
                        });
                    } catch (InvocationTargetException | InterruptedException ex) {
                        updated = false;
                        throw new RuntimeException(ex);
                    }
                }
                // Reached after a failed Derby update, a refusal or a failed switch.
                if (!updated) {
                    return;
                }
            }
            
            try {
                // Update the migrated H2 db, or just update/upgrade to a new version
                updated = false;
                
                AtomicBoolean okToUpgrade = new AtomicBoolean(false);
                // A database from a newer version is closed and the user is told, and updated
                // stays false.
                if ( H2UpdateDriver.isNewerVersion(this)) {
                    close();
                    SwingUtilities.invokeAndWait(() -> JOptionPane.showMessageDialog(shell == null ? null : shell.getShellFrame(),
                            Babel.getInstance().getString("consilium.repository.update.createdWithNewerVersion")));
                } else if ( H2UpdateDriver.needsUpdate(this)) {

                    SwingUtilities.invokeAndWait(() -> {
                        
                        // A migrated repository was already agreed to above, so only a native H2
                        // repository prompts the user here.
                        if (!isOld && !okToUpgrade.get()) {
                            JLabel message = new JLabel("<html><center>"
                                    + Babel.getInstance().getString("consilium.repository.update.createdWithOlderVersion")
                                    + "</html></center>");
                            int answer = JOptionPane.showConfirmDialog(shell == null ? null : shell.getShellFrame(), message,
                                    Babel.getInstance().getString("consilium.repository.update.updateRepository"),
                                    JOptionPane.YES_NO_OPTION);
                            if (answer != JOptionPane.YES_OPTION) {
                                // Declining closes the repository and leaves updated false.
                                close();
                                return;
                            }
                        }
                        // Update the H2 db
                        H2UpdateDriver h2Updater = new H2UpdateDriver(shell, this);
                        updated = h2Updater.update();
                    });
                } else {
                    // No update needed, just go on.
                    updated = true;
                }
            } catch (InterruptedException | InvocationTargetException | SQLException ex) {
                // Any failure leaves updated false and is rethrown unchecked.
                updated = false;
                throw new RuntimeException(ex);
            }
        }
    }
    
    public boolean isUpdated() {
        return updated;
    }
    
    // Returns the name of the h2 db, taken from the single *.h2.db file in the repository
    // directory, or a placeholder name if there is no such single file.
    private String getDBName() {
        // The name is computed once and then cached.
        if (dbName == null) {
            File[] children = repositoryDir.listFiles((dir, name) -> name.endsWith("h2.db"));
            if ((children != null) && (children.length == 1)) {
                // Strips the ".h2.db" suffix, e.g. "data.h2.db" gives "data".
                dbName = children[0].getName().substring(0, children[0].getName().length() - ".h2.db".length());
            } else {
                // Used when there is no matching file or more than one.
                dbName = "OLD_OR_UNKNOWN";
            }
        }
        return dbName;
    }
    
    private boolean isOld() {
        File[] children = repositoryDir.listFiles((dir, name) -> name.endsWith("h2.db"));
        // listFiles returns null when the path is not a readable directory, and that also counts
        // as old.
        return (children == null) || (children.length == 0);
    }
    
    private String getConnectionString() {
        // E.g. directory /home/u/repo and name data give jdbc:h2:/home/u/repo/data;FILE_LOCK=File.
        return CONN_STRING + repositoryDir.getAbsolutePath() + "/" + getDBName() + ";FILE_LOCK=File";
    }

    private synchronized EntityManagerFactory getEntityManagerFactory() {
        if (this.emf == null) {
            // Built once per instance from the current connection string and cleared only by
            // close.
            emf = getEntityManagerFactory(getConnectionString());
        }
        return emf;
    }
    
    static EntityManagerFactory getEntityManagerFactory(String connectionString) {
        // Use this class's class loader while creating the factory
        ClassLoader oldCL = Thread.currentThread().getContextClassLoader();
        // The context class loader is switched only while the factory is built, and the finally
        // block restores it even when creation fails.
        Thread.currentThread().setContextClassLoader(LocalDataSourceImpl.class.getClassLoader());
        Map props = new HashMap();
        props.put("javax.persistence.jdbc.url", connectionString);
        props.put("javax.persistence.jdbc.user", "pelrabex");
        props.put("javax.persistence.jdbc.password", "pelrabex");
        props.put("eclipselink.classloader", LocalDataSourceImpl.class.getClassLoader());
        try {
            return Persistence.createEntityManagerFactory("modeling-tool-local-PU", props);
        } finally {
            // Restore classloader
            Thread.currentThread().setContextClassLoader(oldCL);
        }
    }
    
    private static void createDataForNewRepository(Connection conn, String configXML, UserIdentity userIdentity) throws Exception {
        try (Statement s = conn.createStatement()) {
            // The schema script must exist on the class path; a null stream fails inside
            // executeBatchScript.
            InputStream stream  = LocalDataSourceImpl.class.getResourceAsStream("/sql/mt_h2.sql");
            executeBatchScript(s, stream);
        }
        // These steps update rows that the script inserted, so they must run after it.
        setRepositoryDates(conn);
        updateLanguage(conn);
        insertDefaultUser(conn, userIdentity);
        setConfiguration(conn, configXML);
    }
    
    public static void executeBatchScript(Statement s, InputStream stream) throws IOException, SQLException {
        BufferedReader r = new BufferedReader(new InputStreamReader(stream));
        StringBuilder buf = new StringBuilder();
        String line;
        while ((line=r.readLine()) != null) {
            // Lines are joined with spaces, so one statement may span several lines. The text is
            // then split on every ';', so the script may use semicolons only to end statements.
            buf.append(line).append(" ");
        }
        r.close();
        String sqlBatch = buf.toString();
        String[] commands = sqlBatch.split(";");
        for (String command : commands) {
            if (!command.trim().isEmpty()) {
                try {
                    s.execute(command);
                }catch(SQLException ex) {
                    // The failing statement is printed to standard output before the error is
                    // rethrown.
                    System.out.println(command);
                    throw ex;
                }
            }
        }
    }
    
    private static void createDefaultColorProfile(Connection conn, File defProf) throws Exception {
        if (defProf != null) {
            // Create a default color profile from the given *.clr file.
            String name = defProf.getName();
            // Expects a name ending in ".clr", e.g. "Default.clr" gives "Default".
            name = name.substring(0, name.length() - ".clr".length());
            String path = defProf.getAbsolutePath();
            // The row stores the file's absolute path as scheme_data, not the file's content.
            execute(conn, "INSERT INTO color_scheme (id, scheme_name, scheme_data) VALUES (1, ?, ?)", name, path);
            execute(conn, "UPDATE repository SET fk_color_scheme = 1");
        }
    }
    
    private static void setRepositoryDates(Connection conn) throws Exception {
        Timestamp ts = new Timestamp(new Date().getTime());
        try (Statement stat = conn.createStatement(
                ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_UPDATABLE);
             ResultSet rs = stat.executeQuery("SELECT * FROM repository")) {
            // Only the first row of repository gets the timestamps.
            rs.next();
            rs.updateTimestamp("creation_date", ts);
            rs.updateTimestamp("last_modified_date", ts);
            rs.updateRow();
        }
    }
    
    private static void updateLanguage(Connection conn) throws SQLException, Exception {
        // Set the default language from the system locale
        String iso = Locale.getDefault().getLanguage();
        String uuid = UUID.randomUUID().toString();
        // Any language other than "sv" gets the English name and flag.
        String name = "sv".equals(iso) ? "Svenska" : "English";
        String ikon = "sv".equals(iso) ? "FLAG_SWEDEN" : "FLAG_GREAT_BRITAIN";
        // Has no WHERE clause, so every row of user_language is changed.
        execute(conn, "UPDATE user_language SET uuid='" + uuid + "', language_name='" + name + "', ikon='" + ikon + "'");
        
        String descTypeName = Babel.getInstance().getString("Description");
        String descTypeSummary = Babel.getInstance().getString("A_describing_text_for_the_object.");
        // The title and summary come from localized strings and are applied to every row.
        execute(conn, "UPDATE language_description_type SET title=?, summary=?",
                descTypeName,
                descTypeSummary);
    }
    
    private static UserIdentity anonymous() {
        return new UserIdentity() {
            @Override
            public String getUserId() {
                // Returns a new random id on each call, which is why insertDefaultUser reads the
                // id only once.
                return UUID.randomUUID().toString();
            }
            
            @Override
            public String getEmail() {
                return "anonymous@mail.example";
            }
            
            @Override
            public String getFirstName() {
                return "John";
            }
            
            @Override
            public String getLastName() {
                return "Doe";
            }

            @Override
            public boolean isRememberMe() {
                return false;
            }

            @Override
            public void forgetMe() {
            }
        };
    }
    
    private static void insertDefaultUser(Connection conn, UserIdentity userIdentity) throws Exception {
        // The default repository has a fictive user.
        // Recreate that user from the given identity.
        String userId = userIdentity.getUserId();
        
        execute(conn,
                "INSERT INTO users VALUES(?, ?, ?, 1, 0, 0, 0, ?, '', null)",
                userId, userIdentity.getFirstName(), userIdentity.getLastName(), userIdentity.getEmail());
        
        // Assign the user/owner of the default repository
        execute(conn, "UPDATE repository SET fk_owner = ?", userId);
        // Remove the fictive user
        execute(conn, "DELETE FROM users WHERE user_id = ?", "removeme");
        // Give the new owner access to the repository
        execute(conn, "INSERT INTO repository_access VALUES (1, 1, ?, NULL, 0)", userId);
    }
    
    private static void setConfiguration(Connection conn, String configXML) throws Exception {
        // Only the snapshot with id 1 receives the configuration.
        execute(conn, "UPDATE snapshot SET config=? WHERE id=1", configXML);
    }
    
    private static void execute(Connection conn, String query, String ... args) throws Exception {
        try (PreparedStatement stat = conn.prepareStatement(query)) {
            // JDBC parameter indexes start at 1, so args[0] binds to the first '?'.
            for (int i=0; i<args.length; i++) {
                stat.setString(i + 1, args[i]);
            }
            stat.executeUpdate();
        }
    }
}
