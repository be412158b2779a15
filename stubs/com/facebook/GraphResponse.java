/*
 * Stand-in for the Facebook SDK's GraphResponse: the answer to a GraphRequest; error is null when
 * the request was taken (it had a token), otherwise it says why not.
 */
package com.facebook;

public class GraphResponse {
    private final GraphRequest request;
    private final String error;

    GraphResponse(GraphRequest request, String error) {
        this.request = request;
        this.error = error;
    }

    public GraphRequest getRequest() {
        return request;
    }

    public String getError() {
        return error;
    }
}
