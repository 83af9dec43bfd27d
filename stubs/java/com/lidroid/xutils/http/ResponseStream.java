// Stand-in for xUtils 2 (com.lidroid.xutils) ResponseStream: what HttpUtils.sendSync returns; readString() gives the body.
package com.lidroid.xutils.http;

import java.io.IOException;

public class ResponseStream {

    private final String body;

    public ResponseStream(String body) {
        this.body = body;
    }

    /** The body as UTF-8 text (HttpUtils has already read it off the connection). */
    public String readString() throws IOException {
        return body;
    }
}
