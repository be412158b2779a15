/*
 * Stand-in for the Facebook SDK's GraphRequest: nothing goes over the network. executeAsync with a
 * token records the request (read them with GraphRequest.getExecutedRequests()); without one it
 * records nothing. Either way the callback is answered later on the main looper, as the SDK does.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private static final List<GraphRequest> executedRequests = new ArrayList<>();

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : new Bundle(parameters);
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    /**
     * Returns nothing, unlike the SDK's executeAsync, which returns the GraphRequestAsyncTask it
     * starts.
     */
    public void executeAsync() {
        if (accessToken != null) {
            executedRequests.add(this);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    // The response is always empty, so a callback sees neither JSON nor an error,
                    // as the SDK's response could carry.
                    callback.onCompleted(new GraphResponse());
                }
            }
        });
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public String getGraphPath() {
        return graphPath;
    }

    public Bundle getParameters() {
        return parameters;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    /** The requests executed with a token, oldest first. */
    public static List<GraphRequest> getExecutedRequests() {
        return executedRequests;
    }
}
