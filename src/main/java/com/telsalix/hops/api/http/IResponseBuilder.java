/*
 * Converts an HTTP response stream plus its status code into a typed result.
 */
package com.telsalix.hops.api.http;

import java.io.InputStream;

public interface IResponseBuilder<Response, ExceptionClass extends Exception> {

    Response buildResponse(InputStream inStream, int responseCode) throws ExceptionClass;

}
