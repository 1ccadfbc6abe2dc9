/*
 * Runs the REST data source against a local RestApiServer that accepts the token "token". The
 * tests cover a post, get, put and delete round trip on models, a rejected token, URL building
 * with RestBuilder, and reading the server version from the store bound to the factory. Before
 * each test the server starts and the factory is bound to a store reporting version 1.0. After
 * each test the server stops.
 */
package se.pelrabex.mt.datasources.rest;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.mt.datasources.DataSourceFactoryImpl;
import se.pelrabex.mt.datasources.RemoteDataSourceImpl;
import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.rest.RestApiServer;
import se.pelrabex.mt.server.ServerVersion;

public class RemoteDataSourceTest {

    private RestApiServer api;
    /** Binds the store as the OSGi runtime does. */
    private static class Factory extends DataSourceFactoryImpl {
        void bind(MTStore store) {
            bindStore(store);
        }
    }

    private final Factory factory = new Factory();

    @Before
    public void startServer() throws Exception {
        // Port 0 is passed and the real port is read back through getPort when URLs are built.
        api = new RestApiServer(0, "token");
        api.start();
        factory.bind(store(new ServerVersion("1.0")));
    }

    @After
    public void stopServer() {
        api.stop();
    }

    /**
     * The version of this server is null, so any version a connection reports has to come from the
     * store bound to the factory.
     */
    private Server server(String token) {
        return new Server() {
            public String getURL() { return "http://127.0.0.1:" + api.getPort(); }
            public String getBearerToken() { return token; }
            public ServerVersion getVersion() { return null; }
        };
    }

    private static MTStore store(ServerVersion version) {
        return new MTStore() {
            public Server getServer() {
                return new Server() {
                    public String getURL() { return null; }
                    public String getBearerToken() { return null; }
                    public ServerVersion getVersion() { return version; }
                };
            }
            public MTUser getCurrentUser() { return null; }
        };
    }

    private RestConnection connect(String token) {
        return ((RemoteDataSourceImpl) factory.createRemoteDataSource(server(token))).getRestConnection();
    }

    @Test
    public void postGetPutDeleteRoundTrip() {
        RestConnection rest = connect("token");
        JsonData model = new JsonData();
        model.put("name", "Model");
        JsonData created = rest.post(rest.getBuilder().path("models"), model);
        long id = (Long) created.get("id");
        assertEquals("Model", rest.get(rest.getBuilder().path("models", id)).get("name"));

        JsonData renamed = new JsonData();
        renamed.put("name", "Renamed");
        rest.put(rest.getBuilder().path("models", id), renamed);
        // id(id) after path("models") must reach the same URL as path("models", id).
        assertEquals("Renamed", rest.get(rest.getBuilder().path("models").id(id)).get("name"));

        // A delete returns no body, so the result is null.
        assertNull(rest.delete(rest.getBuilder().path("models", id)));
        // Failures reach the caller as a RuntimeException whose cause is a RestException with the
        // HTTP status. The deleted model gives 404.
        RuntimeException gone = assertThrows(RuntimeException.class, () -> rest.get(rest.getBuilder().path("models", id)));
        assertEquals(404, ((RestException) gone.getCause()).getStatus());
    }

    @Test
    public void wrongTokenIsUnauthorized() {
        RestConnection rest = connect("wrong");
        // The server rejects the wrong token with 401 before the empty model is looked at.
        RuntimeException ex = assertThrows(RuntimeException.class, () -> rest.post(rest.getBuilder().path("models"), new JsonData()));
        assertEquals(401, ((RestException) ex.getCause()).getStatus());
    }

    @Test
    public void builderJoinsPathsAndKeepsTheBaseUnchanged() {
        RestBuilder base = new RestBuilder(server("token")).path("models");
        String root = "http://127.0.0.1:" + api.getPort() + RestApiServer.ROOT;
        // Each call returns a new builder, so base still ends at models. id(5) then path("parts")
        // gives models/5/parts.
        assertEquals(root + "models/5/parts", base.id(5).path("parts").build().toString());
        // The null value drops its parameter. Parameter order is not fixed, so both orders are
        // accepted.
        RestBuilder withParam = base.param("a", "1").param("n", (Long) null).param("i", 2);
        String query = withParam.build().getQuery();
        assertTrue(query.equals("a=1&i=2") || query.equals("i=2&a=1"));
        // Values are form-encoded: a space becomes '+', '&' becomes %26 and '=' becomes %3D.
        assertEquals("q=a+b%26c%3Dd", base.param("q", "a b&c=d").build().getQuery());
        assertEquals(root + "models", base.build().toString());
    }

    @Test
    public void serverVersionIsReadOnEachCall() {
        RestConnection rest = connect("token");
        assertEquals("1.0", rest.getServerVersion().toString());
        // Rebinding the factory to a 2.0 store changes what an existing connection reports, so the
        // version is looked up on each call.
        factory.bind(store(new ServerVersion("2.0")));
        assertEquals("2.0", rest.getServerVersion().toString());
    }
}
