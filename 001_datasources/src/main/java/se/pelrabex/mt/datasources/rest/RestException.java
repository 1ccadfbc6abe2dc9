package se.pelrabex.mt.datasources.rest;

import java.io.IOException;

/**
 * A REST call answered with a status other than 200, 201 or 204.
 */
public class RestException extends IOException
{
   private final int status;

   public RestException(int status, String message)
   {
      super(status + " " + message);
      this.status = status;
   }

   public int getStatus()
   {
      return status;
   }
}
