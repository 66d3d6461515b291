// Stand-in for the Facebook Android SDK 3 (com.facebook, which no registry serves as a plain jar):
// the answer to a Graph request: the JSON object the server sent, or null when the request failed.
package com.facebook;

import org.json.JSONObject;

public class Response {
    private final JSONObject graphObject;

    Response(JSONObject graphObject) {
        this.graphObject = graphObject;
    }

    JSONObject getGraphObject() {
        return graphObject;
    }
}
