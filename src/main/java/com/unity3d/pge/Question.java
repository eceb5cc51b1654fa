/*
 * Represents one named decision with its alternatives and the listener that receives its answer.
 * UnityPge builds it and serializes it with getJSON for the webview. It later delivers either a
 * parsed Answer through sendAnswer or a fallback through sendDefaultAnswer. Each delivery replaces
 * the stored answer and then calls the listener.
 */
package com.unity3d.pge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Question {
    private final String _name;
    private final Alternative[] _alternatives;
    private final IUnityPgeAnswerListener _answerListener;

    private boolean _permanent = true;
    private Answer _answer = null;

    Question(String name, String[] alternatives, IUnityPgeAnswerListener answerListener) {

        _name = name;

        _alternatives = new Alternative[alternatives.length];
        for(int i = 0; i < alternatives.length; ++i)
        {
            _alternatives[i] = new Alternative(alternatives[i]);
        }

        _answerListener = answerListener;
    }

    public void sendAnswer(Answer answer)
    {
        _answer = answer;
        _answerListener.onAnswerReceived(_answer);
    }

    public void sendDefaultAnswer()
    {
        // Falls back to the first alternative, so at least one alternative must exist. The empty
        // id makes this Answer fail isValid, so use() and convert() on it send nothing.
        _answer = new Answer("", _name, "", "", _alternatives[0].getName());
        _answerListener.onAnswerReceived(_answer);
    }


    public void setPermanent(boolean permanent) {
        _permanent = permanent;
    }

    public boolean isPermanent() {
        return _permanent;
    }

    public String getName()
    {
        return _name;
    }

    public JSONObject getJSON() throws JSONException {

        JSONObject decisionJson = new JSONObject();
        decisionJson.put("decision_name", _name);

        JSONArray alternativesJson = new JSONArray();

        for(Alternative alternative : _alternatives) {
            alternativesJson.put(alternative.getJSON());
        }

        decisionJson.put("alternatives", alternativesJson);
        return decisionJson;
    }
}
