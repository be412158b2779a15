/*
 * Stand-in for the Facebook SDK's HttpMethod: the methods the app sends Graph requests with.
 */
package com.facebook;

public enum HttpMethod {
    GET,
    /**
     * The SDK's HttpMethod also has DELETE.
     */
    POST
}
