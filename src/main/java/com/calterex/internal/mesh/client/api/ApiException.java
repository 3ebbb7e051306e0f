/*
 * Exception whose getMessage returns the message given to the two-argument constructor, or null
 * from the no-argument one.
 */
package com.calterex.internal.mesh.client.api;

public class ApiException extends Exception{
  String message = null;

  
  @Override
  public String getMessage() {
    return this.message;
  }

  public ApiException(){}
  
  public ApiException (int code, String message) {
    this.message = message;
  }
}
