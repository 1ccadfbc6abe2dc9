/*
 * Sends JSON requests to the server's REST API over HttpURLConnection, opening a new connection
 * for each call. Each public verb builds the URL from a RestBuilder, opens a connection set up by
 * openConnection with the server's bearer token, writes an optional body, and passes the
 * connection to createResult, which reads and parses the response. Any exception raised along the
 * way, including the status error thrown by createResult, is rethrown wrapped in a
 * RuntimeException.
 */
package se.pelrabex.mt.datasources.rest;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import se.pelrabex.extensions.auth.Server;
import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.server.ServerVersion;

/**
 * Base REST client API.
 */
public class RestConnection
{
   private static final Logger LOG = Logger.getLogger(RestConnection.class.getName());

   /**
    * Both timeouts are in milliseconds; the connect limit is 20 seconds.
    */
   private static final int CONNECTION_TIMEOUT = 20000;
   private static final int READ_TIMEOUT = 300000; // 5 minutes

   private final RestBuilder builder;
   private final Server server;
   /**
    * Queried on each getServerVersion call, not once at construction.
    */
   private final Supplier<ServerVersion> serverVersion;

   public RestConnection(Server server, Supplier<ServerVersion> serverVersion)
   {
      this.builder = new RestBuilder(server);
      this.serverVersion = serverVersion;
      this.server = server;
   }

   /**
    * Base builder rooted at the API path; callers chain path and param on it to describe each
    * request.
    */
   public RestBuilder getBuilder()
   {
      return builder;
   }

   public ServerVersion getServerVersion()
   {
      return serverVersion.get();
   }

   public JsonData get(RestBuilder request)
   {
      try {
         HttpURLConnection connection = openConnection(request.build(), "GET", false);

         return createResult(connection);
      }
      catch (Exception ex) {
         throw new RuntimeException(ex);
      }
   }

   public JsonData post(RestBuilder request, JsonData data)
   {
      try {
         HttpURLConnection connection = openConnection(request.build(), "POST", true);

         // The body must be written before createResult, because asking for the response code
         // sends the request. A null data sends no body.
         if (data != null) {
            try (Writer writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"))) {
               data.writeJSONString(writer);
               writer.flush();
               writer.close();
            }
         }
         return createResult(connection);
      }
      catch (Exception ex) {
         throw new RuntimeException(ex);
      }
   }

   public JsonData put(RestBuilder request, JsonData data)
   {
      try {
         HttpURLConnection connection = openConnection(request.build(), "PUT", true);

         if (data != null) {
            try (Writer writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"))) {
               // Unlike post, which streams through writeJSONString, this body is the text
               // returned by toString.
               writer.write(data.toString());
               writer.flush();
               writer.close();
            }
         }
         return createResult(connection);
      }
      catch (Exception ex) {
         throw new RuntimeException(ex);
      }
   }

   /**
    * Sends a newly constructed JsonData as the body instead of sending none.
    */
   public JsonData put(RestBuilder request)
   {
      return put(request, new JsonData());
   }

   public JsonData delete(RestBuilder request)
   {
      try {
         HttpURLConnection connection = openConnection(request.build(), "DELETE", false);

         return createResult(connection);
      }
      catch (Exception ex) {
         throw new RuntimeException(ex);
      }
   }

   private HttpURLConnection openConnection(URL url, String requestMethod, boolean doOutput) throws IOException
   {
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setUseCaches(false);
      conn.setDefaultUseCaches(false);
      conn.setRequestMethod(requestMethod);
      // The token is fetched from the server on every request rather than stored here.
      conn.setRequestProperty("Authorization", "Bearer " + server.getBearerToken());
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setRequestProperty("Accept-Encoding", "gzip");
      conn.setReadTimeout(READ_TIMEOUT);
      conn.setConnectTimeout(CONNECTION_TIMEOUT);
      conn.setDoOutput(doOutput);

      return conn;
   }

   /**
    * 200 and 201 parse the body as a JSON object, unzipping it when the response declares gzip
    * encoding; a JSON null gives null, and a top-level array fails the cast. 204 returns null
    * without reading, and every other status throws RestException with the code and message.
    */
   private JsonData createResult(HttpURLConnection connection)
      throws IOException, ParseException
   {
      switch (connection.getResponseCode()) {
         case 200:
         case 201:
            try (InputStream input = ("gzip".equals(connection.getContentEncoding()) ?
                  new GZIPInputStream(connection.getInputStream()) : connection.getInputStream())) {
               JSONObject result = (JSONObject) new JSONParser().parse(new BufferedReader(new InputStreamReader(input, "UTF-8")));
               return (result == null ? null : new JsonData(result));
            }
         case 204:
            return null;
      }
      throw new RestException(connection.getResponseCode(), connection.getResponseMessage());
   }

}
