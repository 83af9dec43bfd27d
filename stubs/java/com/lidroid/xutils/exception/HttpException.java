// Stand-in for xUtils 2 (com.lidroid.xutils) HttpException: a failed connection or a non-2xx answer.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

    public HttpException(String message) {
        super(message);
    }

    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
