/*
 * Builds request URLs for the server's REST API: path and id append segments under a fixed API
 * root, param adds query pairs, and build joins them into a URL. No call alters the builder it is
 * called on, so one base builder can serve many requests.
 */
package se.pelrabex.mt.datasources.rest;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import se.pelrabex.extensions.auth.Server;

public class RestBuilder
{
   private final String resource;
   private final Map<String, String> params;

   public RestBuilder(Server server)
   {
      this(server.getURL() + "/MTServer-WEB/ws/api/v1/", new HashMap<>());
   }

   private RestBuilder(String resource, Map<String, String> params)
   {
      this.resource = resource;
      this.params = params;
   }

   /**
    * A slash is added only when missing: the root ending in v1/ plus orders gives v1/orders, then
    * id(5) gives v1/orders/5. The params map is passed on to the new builder, not copied.
    */
   public RestBuilder path(String resource)
   {
      String base = this.resource;
      if (!base.endsWith("/")) {
         base += "/";
      }
      return new RestBuilder(base + resource, params);
   }

   public RestBuilder id(long id)
   {
      return path(Long.toString(id));
   }

   public RestBuilder path(String resource, long id)
   {
      return path(resource).id(id);
   }

   /**
    * A null value returns this builder unchanged, so the pair is left out of the query; a repeated
    * name overwrites its earlier value in the copy.
    */
   public RestBuilder param(String name, String value)
   {
      if (value == null) {
         return this;
      }

      Map<String, String> newParams = new HashMap<>(params);
      newParams.put(name, value);

      return new RestBuilder(resource, newParams);
   }

   public RestBuilder param(String name, Long value)
   {
      if (value == null) {
         return this;
      }

      return param(name, Long.toString(value));
   }

   public RestBuilder param(String name, Integer value)
   {
      if (value == null) {
         return this;
      }

      return param(name, Integer.toString(value));
   }

   public URL build()
   {
      String url = resource;

      if (!params.isEmpty()) {

         url += "?";

         // Order follows HashMap iteration, not insertion order. Names and values are URL-encoded.
         for (Map.Entry<String, String> param : params.entrySet()) {

            // The first pair directly follows the question mark; each later one is preceded by an
            // ampersand.
            if (!url.endsWith("?")) {
               url += "&";
            }

            url += URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8) + "="
                  + URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8);
         }
      }

      try {
         return new URL(url);
      }
      catch (Exception ex) {
         throw new RuntimeException(ex);
      }
   }

}
