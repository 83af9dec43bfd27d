// Stand-in for xUtils 2 (com.lidroid.xutils) RequestParams: query-string and form-body parameters, headers, or a multipart body.
package com.lidroid.xutils.http;

import com.lidroid.xutils.http.client.multipart.MultipartEntity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RequestParams {

    private final List<String[]> queryParams = new ArrayList<>();
    private final List<String[]> bodyParams = new ArrayList<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private MultipartEntity bodyEntity;

    public void addQueryStringParameter(String name, String value) {
        queryParams.add(new String[]{name, value});
    }

    /** Sent as an application/x-www-form-urlencoded body (POST only). */
    public void addBodyParameter(String name, String value) {
        bodyParams.add(new String[]{name, value});
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    /** Replaces any form body with this multipart body. */
    public void setBodyEntity(MultipartEntity entity) {
        bodyEntity = entity;
    }

    /** The query parameters, UTF-8 URL-encoded ("" when none; a null value goes as empty). */
    public String getQueryString() {
        return encode(queryParams);
    }

    /** The form body, or null when no body parameter was added. */
    public String getFormBody() {
        return bodyParams.isEmpty() ? null : encode(bodyParams);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public MultipartEntity getBodyEntity() {
        return bodyEntity;
    }

    private static String encode(List<String[]> pairs) {
        StringBuilder sb = new StringBuilder();
        try {
            for (String[] pair : pairs) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(pair[0], "UTF-8")).append('=')
                        .append(URLEncoder.encode(pair[1] == null ? "" : pair[1], "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
