/*
 * Stand-in for com.facebook.GraphResponse of the Facebook Android SDK, which no registry here
 * serves. Only what the app calls (it calls nothing on it).
 */
package com.facebook;

/**
 * The response to a GraphRequest, handed to its callback beside the parsed answer.
 */
public class GraphResponse {
    GraphResponse() {
    }
}
