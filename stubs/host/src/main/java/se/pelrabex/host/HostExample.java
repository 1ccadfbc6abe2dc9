package se.pelrabex.host;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.datasources.LocalDataSource;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.mt.datasources.RemoteDataSourceImpl;
import se.pelrabex.mt.datasources.rest.RestConnection;
import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.server.RepositoryService;
import se.pelrabex.mt.server.ServerVersion;

/**
 * Stand-in for the host application: loads the plug-in's component, starts it the way an OSGi
 * runtime does, and drives its data sources.
 * Local: HostExample REPOSITORY_FOLDER. Remote: HostExample --remote SERVER_URL TOKEN
 */
public class HostExample {

    public static void main(String[] args) throws Exception {
        boolean remote = args[0].equals("--remote");
        Server server = remote ? server(args[1], args[2]) : null;
        MTStore store = new MTStore() {
            @Override
            public Server getServer() {
                return server;
            }

            @Override
            public MTUser getCurrentUser() {
                return () -> "host-user";
            }
        };

        Class<?> type = Class.forName("se.pelrabex.mt.datasources.DataSourceFactoryImpl");
        DataSourceFactory factory = (DataSourceFactory) type.getDeclaredConstructor().newInstance();
        // An OSGi runtime passes the component's ComponentContext to activate and deactivate, but
        // here both get null. Declarative Services also binds references before it activates a
        // component, whereas here bindStore runs after activate.
        lifecycle(factory, "activate", org.osgi.service.component.ComponentContext.class, null);
        lifecycle(factory, "bindStore", MTStore.class, store);
        System.out.println("Data sources version " + factory.getVersion());

        if (remote) {
            RestConnection rest = ((RemoteDataSourceImpl) factory.createRemoteDataSource(server)).getRestConnection();
            JsonData model = new JsonData();
            model.put("name", "Example model");
            JsonData created = rest.post(rest.getBuilder().path("models"), model);
            System.out.println("Stored: " + created);
            System.out.println("Read back: " + rest.get(rest.getBuilder().path("models", (Long) created.get("id"))));
        } else {
            File folder = new File(args[0]);
            LocalDataSource repository = factory.createLocalDataSource(folder);
            String[] content = folder.list();
            if (content == null || content.length == 0) {
                repository.create("data", "<config/>", null, identity());
                System.out.println("Created repository in " + folder);
            }
            repository.update(null);
            if (repository.isUpdated()) {
                repository.open();
                List<Object[]> rows = repository.getService(RepositoryService.class).getRepositoriesById(List.of(1L));
                rows.forEach(row -> System.out.println("Repository " + Arrays.toString(row)));
                repository.close();
            } else {
                System.out.println("The repository was not opened.");
            }
        }
        lifecycle(factory, "deactivate", org.osgi.service.component.ComponentContext.class, null);
        System.exit(0);
    }

    /**
     * Calls one of the component's protected lifecycle methods, as the OSGi runtime does.
     */
    private static void lifecycle(Object component, String name, Class<?> parameter, Object argument) throws Exception {
        Method method = component.getClass().getDeclaredMethod(name, parameter);
        method.setAccessible(true);
        method.invoke(component, argument);
    }

    private static Server server(String url, String token) {
        return new Server() {
            @Override
            public String getURL() {
                return url;
            }

            @Override
            public String getBearerToken() {
                return token;
            }

            @Override
            public ServerVersion getVersion() {
                return new ServerVersion("1.0");
            }
        };
    }

    private static UserIdentity identity() {
        String userId = UUID.randomUUID().toString();
        return new UserIdentity() {
            @Override
            public String getUserId() {
                return userId;
            }

            @Override
            public String getEmail() {
                return System.getProperty("user.name") + "@localhost";
            }

            @Override
            public String getFirstName() {
                return System.getProperty("user.name");
            }

            @Override
            public String getLastName() {
                return "";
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
}
