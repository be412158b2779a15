/*
 * Stand-in for the Facebook SDK's GraphResponse: the answer to a GraphRequest. The app's callbacks
 * read nothing from it.
 */
package com.facebook;

public class GraphResponse {

    GraphResponse() {
    }
}
