/* Stand-in for the Facebook SDK (not available here): nobody is ever logged in, login never succeeds, nothing is shared. */
package com.facebook;

import org.json.JSONObject;

/** An empty answer: the graph is never reached here. */
public class GraphResponse {
    public JSONObject getJSONObject() { return null; }
}
