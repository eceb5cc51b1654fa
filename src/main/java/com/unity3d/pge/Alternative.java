/*
 * Wraps one named option of a question; it is valid only with a non-empty name, and it serializes
 * to a JSON object holding that name.
 */
package com.unity3d.pge;

import org.json.JSONException;
import org.json.JSONObject;

public class Alternative {
    private String _name;

    public Alternative(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    public JSONObject getJSON() throws JSONException {
        return new JSONObject().put("name", _name);
    }

    public boolean isValid() {

        if(_name == null || _name.isEmpty())
            return false;

        return true;
    }
}
