/*
 * Static entry point that initializes the SDK, keeps a registry of questions, and relays
 * questions, user attributes and use/convert events to the webview. initialize checks the device,
 * project id and activity, stores client settings, then hands off to InitializeThread; any early
 * failure sets FAILED and gives stacked questions their defaults. askQuestions stacks questions
 * while initialization is pending, returns defaults after failure or retry, and otherwise sends
 * JSON to the webview. The webview's reply arrives in webviewAnswerCallback and is routed to
 * questions by name. sendStackedQuestions replays the stack. The three static collections are
 * shared by every call.
 */
package com.unity3d.pge;

import android.app.Activity;
import android.os.Build;

import com.unity3d.pge.configuration.Configuration;
import com.unity3d.pge.configuration.EnvironmentCheck;
import com.unity3d.pge.configuration.InitializeThread;
import com.unity3d.pge.log.DeviceLog;
import com.unity3d.pge.properties.ClientProperties;
import com.unity3d.pge.properties.SdkProperties;
import com.unity3d.pge.webview.WebViewApp;
import com.unity3d.pge.webview.bridge.CallbackStatus;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnityPge {
    public UnityPge() {
    }

    /**
     * Initialize the Unity Pge SDK.
     *
     * @param unityProjectId the Unity project ID
     */
    public static void initialize(Activity activity, String unityProjectId) {
        // Uses default options: an empty user id and consent "none".
        initialize(activity, unityProjectId, new InitializeOptions());
    }

    public static void initialize(Activity activity, String unityProjectId, InitializeOptions initializeOptions) {
        DeviceLog.entered();

        DeviceLog.debug("UnityPge initialize called");
        // Any state other than NOT_INITIALIZED, including FAILED, turns repeat calls into no-ops,
        // so a failed init is not retried from here.
        if (SdkProperties.getInitState() != SdkInitState.NOT_INITIALIZED) {
            return;
        }

        // The SDK level check runs first, so an unsupported device fails before an initialization
        // time is recorded.
        if (!isSupported()) {
            DeviceLog.error("Error while initializing Unity Pge: device is not supported");
            SdkProperties.setInitState(SdkInitState.FAILED);
            // Drains the questions stacked by askQuestions so that their listeners still receive
            // an answer, the first alternative, on failure.
            resolveStackedQuestionsWithDefaultAnswers();
            return;
        }

        SdkProperties.setInitializationTime(System.currentTimeMillis());

        if (unityProjectId == null || unityProjectId.isEmpty()) {
            DeviceLog.error("Error while initializing Unity Pge: empty Unity Project ID, halting Unity Pge init");
            SdkProperties.setInitState(SdkInitState.FAILED);
            resolveStackedQuestionsWithDefaultAnswers();
            return;
        }

        if (activity == null) {
            DeviceLog.error("Error while initializing Unity Pge: null activity, halting Unity Pge init");
            SdkProperties.setInitState(SdkInitState.FAILED);
            resolveStackedQuestionsWithDefaultAnswers();
            return;
        }

        SdkProperties.setDebugMode(SdkProperties.getDebugMode()); // ensure debug mode is set
        ClientProperties.setProjectId(unityProjectId);
        ClientProperties.setApplicationContext(activity.getApplicationContext());
        ClientProperties.setApplication(activity.getApplication());
        // Consent and user id are read from the options, so initializeOptions must not be null
        // here.
        ClientProperties.setGdprConsent(initializeOptions.getGdprConsent());
        ClientProperties.setUserId(initializeOptions.getUserId());
        SdkProperties.setTestMode(false);

        if (!EnvironmentCheck.isEnvironmentOk()) {
            DeviceLog.error("Error during Unity Pge environment check, halting Unity Pge init");
            SdkProperties.setInitState(SdkInitState.FAILED);
            resolveStackedQuestionsWithDefaultAnswers();
            return;
        }
        DeviceLog.info("Unity Pge environment check OK");

        Configuration configuration = new Configuration();
        // The state moves to INITIALIZING before the thread starts, so askQuestions calls made
        // meanwhile are stacked rather than sent.
        SdkProperties.setInitState(SdkInitState.INITIALIZING);
        InitializeThread.initialize(configuration);
    }

    /**
     * Returns null with an info log on any invalid input; otherwise it registers the question
     * under its name. Names are unique keys: a repeated name returns the earlier question
     * unchanged, and the new alternatives and listener are ignored.
     */
    public static Question createQuestion(String name, String[] alternatives, IUnityPgeAnswerListener answerListener) {

        if(name == null) {
            DeviceLog.info("Invalid input: question name cannot be null");
            return null;
        }

        if(name.isEmpty()) {
            DeviceLog.info("Invalid input: question name cannot be empty");
            return null;
        }

        // The alternatives array itself must not be null; for example {"a"} is rejected and
        // {"a","b"} passes.
        if (alternatives.length < 2) {
            DeviceLog.info("Invalid input: there should be at least two alternatives per question");
            return null;
        }

        for(String alternativeName: alternatives) {
            if(alternativeName == null) {
                DeviceLog.info("Invalid input: alternative name cannot be null");
                return null;
            }
            if(alternativeName.isEmpty()) {
                DeviceLog.info("Invalid input: alternative name cannot be empty");
                return null;
            }
        }

        if(answerListener == null) {
            DeviceLog.info("Invalid input: IUnityPgeAnswerListener cannot be null");
            return null;
        }

        if(_questions.get(name) != null) {
            DeviceLog.info("Invalid request: question already exists, returning previously created question");
            return _questions.get(name);
        }

        Question question = new Question(name, alternatives, answerListener);

        DeviceLog.info("Created question with default parameters");
        // Registration lets returnAnswers route a webview answer back to this question by name,
        // and lets askQuestionsByName find it.
        _questions.put(question.getName(), question);

        return question;
    }

    /**
     * The init state at call time decides the path: the questions are stacked, given defaults, or
     * sent. Null entries are skipped on the default and send paths; when stacking, they are stored
     * as they are and skipped when the stack is replayed.
     */
    public static void askQuestions(Question... questions)
    {
        if (SdkProperties.getInitState() == SdkInitState.NOT_INITIALIZED || SdkProperties.getInitState() == SdkInitState.INITIALIZING) {
            DeviceLog.debug("Stacking questions for later use");
            for(Question question : questions) {
                _questionsToAsk.add(question);
            }
            return;
        }

        // RETRYING is treated like FAILED, so callers get defaults at once instead of waiting.
        if (SdkProperties.getInitState() == SdkInitState.RETRYING || SdkProperties.getInitState() == SdkInitState.FAILED) {
            DeviceLog.debug("UnityPge failed to initialize, returning default answers");
            returnDefaultAnswers(questions);
            return;
        }

        // Null questions are skipped; a question that fails to serialize receives its default
        // answer and is left out of the JSON.
        String questionsString = questionsToString(questions);

        Method method;

        try {
            // The reflected method is passed to the webview call as the reply callback. It is
            // looked up by name and parameter types, so renaming webviewAnswerCallback or changing
            // its signature ends in the catch below and yields default answers.
            method = UnityPge.class.getMethod("webviewAnswerCallback", CallbackStatus.class, String.class);
        } catch (NoSuchMethodException e) {
            DeviceLog.info("Asking questions failed, returning default answers");
            returnDefaultAnswers(questions);
            return;
        }
        WebViewApp.getCurrentApp().invokeMethod("webview", "askQuestions", method, questionsString);
    }

    /**
     * Unknown names become null entries, which askQuestions skips; for example ("a","missing")
     * asks only "a" when the SDK is ready.
     */
    public static void askQuestionsByName(String... questionNames) {

        Question[] questions = new Question[questionNames.length];

        for(int i = 0; i < questionNames.length; ++i) {
            questions[i] = _questions.get(questionNames[i]);
        }

        askQuestions(questions);
    }

    /**
     * attributes must not be null. Entries with a null or empty key or a null value are skipped,
     * and other values are stored via toString, so an Integer 5 becomes "5". Unlike the String
     * overload of setUserAttribute, an empty value is kept. Attributes are pushed only once the
     * state is INITIALIZED; before that they just accumulate.
     */
    public static void setUserAttributes(Map<String, Object> attributes) {

        Set<Map.Entry<String,Object>> entrySet = attributes.entrySet();

        for (Map.Entry<String,Object> entry : entrySet) {
            if(entry.getKey() == null || entry.getKey().isEmpty() || entry.getValue() == null) {
                continue;
            }

            _userAttributes.put(entry.getKey(), entry.getValue().toString());
        }

        if(SdkProperties.getInitState() == SdkInitState.INITIALIZED) {
            sendUserAttributes();
        }
    }

    /**
     * Returns the live internal map, so changes made by the caller affect what sendUserAttributes
     * sends later.
     */
    public static Map<String, String> getUserAttributes() {
        return _userAttributes;
    }

    /**
     * Converts the value with toString and delegates, so the String overload's checks apply; a
     * value whose toString is empty is dropped.
     */
    public static void setUserAttribute(String key, Object value) {

        if(key == null || key.isEmpty() || value == null) {
            return;
        }

        setUserAttribute(key, value.toString());
    }

    public static void setUserAttribute(String key, String value) {

        // Empty values are rejected here, whereas setUserAttributes accepts them.
        if(key == null || key.isEmpty() || value == null || value.isEmpty()) {
            return;
        }

        _userAttributes.put(key, value);

        if(SdkProperties.getInitState() == SdkInitState.INITIALIZED) {
            sendUserAttributes();
        }
    }

    /**
     * Sends the whole accumulated map each time, not just the changed entry. Nothing is sent when
     * the map is empty, and a JSON error on any entry abandons the whole send.
     */
    public static void sendUserAttributes() {

        if(_userAttributes.isEmpty()) {
            return;
        }

        JSONObject userAttributesJson = new JSONObject();

        Set<Map.Entry<String,String>> entrySet = _userAttributes.entrySet();

        for (Map.Entry<String,String> entry : entrySet) {
            try {
                userAttributesJson.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                return;
            }
        }

        String userAttributesJsonString = userAttributesJson.toString();

        Method method;

        try {
            method = UnityPge.class.getMethod("webviewMethodCallback", CallbackStatus.class);
        } catch (NoSuchMethodException e) {
            DeviceLog.debug("use method failed. Try again.");
            return;
        }
        WebViewApp.getCurrentApp().invokeMethod("webview", "setUserAttributes", method, userAttributesJsonString);
    }

    /**
     * Allowed before initialization only in debug mode; otherwise the event is logged and dropped,
     * while the caller's used flag stays set.
     */
    static void sendUseEvent(String questionId, String questionName, String chosenAlternativeName) {
        if (!isReady() && !SdkProperties.getDebugMode()) {
            DeviceLog.error("UnityPge not initalized.");
            return;
        }

        Method method;

        try {
            method = UnityPge.class.getMethod("webviewMethodCallback", CallbackStatus.class);
        } catch (NoSuchMethodException e) {
            DeviceLog.debug("use method failed. Try again.");
            return;
        }
        WebViewApp.getCurrentApp().invokeMethod("webview", "use", method, questionId, questionName, chosenAlternativeName);
    }

    /**
     * Same gating and callback as sendUseEvent, but it calls the webview method "convert".
     */
    static void sendConvertEvent(String questionId, String questionName, String chosenAlternativeName) {
        if (!isReady() && !SdkProperties.getDebugMode()) {
            DeviceLog.error("UnityPge not initalized.");
            return;
        }

        Method method;

        try {
            method = UnityPge.class.getMethod("webviewMethodCallback", CallbackStatus.class);
        } catch (NoSuchMethodException e) {
            DeviceLog.debug("convert method failed. Try again.");
            return;
        }
        WebViewApp.getCurrentApp().invokeMethod("webview", "convert", method, questionId, questionName, chosenAlternativeName);
    }

    /**
     * Snapshots and clears the stack first, so if askQuestions stacks the questions again because
     * the state is still pending, they are not duplicated.
     */
    public static void sendStackedQuestions()
    {
        if(!_questionsToAsk.isEmpty()) {
            Question[] questions = _questionsToAsk.toArray(new Question[_questionsToAsk.size()]);
            _questionsToAsk.clear();
            askQuestions(questions);
        }
    }

    /**
     * Unlike sendStackedQuestions, this also runs on an empty stack, which simply does nothing;
     * null entries are skipped by returnDefaultAnswers.
     */
    public static void resolveStackedQuestionsWithDefaultAnswers()
    {
        Question[] questions = _questionsToAsk.toArray(new Question[_questionsToAsk.size()]);
        _questionsToAsk.clear();
        returnDefaultAnswers(questions);
    }

    @SuppressWarnings("unused")
    public static void webviewMethodCallback(CallbackStatus status) {
        // do nothing
    }

    /**
     * Receives the webview's reply to askQuestions, and the status is not inspected. A payload
     * that is not valid JSON, or lacks a required field, gives every registered question its
     * default answer, not only the questions just asked.
     */
    @SuppressWarnings("unused")
    public static void webviewAnswerCallback(CallbackStatus status, String responseJson) {
        Answer[] answers;

        try {
            answers = payloadToAnswers(responseJson);
        } catch (JSONException e) {
            returnDefaultAnswersForCreatedQuestions();
            return;
        }
        returnAnswers(answers);
    }

    /**
     * Routes each answer by its decision name. Answers for names that were never created are
     * ignored, and a question with no matching answer gets nothing here.
     */
    private static void returnAnswers(Answer[] answers) {
        for(Answer answer : answers) {
            Question question = _questions.get(answer.getName());

            if(question != null) {
                question.sendAnswer(answer);
            }
        }
    }

    private static void returnDefaultAnswers(Question... questions) {
        for(Question question : questions) {
            if(question == null)
                continue;
            question.sendDefaultAnswer();
        }
    }

    private static void returnDefaultAnswersForCreatedQuestions() {
        for(Question question : _questions.values()) {
            question.sendDefaultAnswer();
        }
    }

    /**
     * Use and convert events need both a supported SDK level and a completed init.
     */
    private static boolean isReady() {
        return isSupported() && (SdkProperties.getInitState() == SdkInitState.INITIALIZED);
    }

    private static boolean isSupported() {
        // Devices below Jelly Bean are reported as unsupported.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);
    }

    // strings to objects

    private static Answer[] payloadToAnswers(String payload) throws JSONException {
        // Expects a JSON array of objects. decision_name and chosen_alternative.name are required,
        // and a missing one throws JSONException; decision_id, treatment_group and signature
        // default to empty. For example,
        // [{"decision_name":"color","chosen_alternative":{"name":"red"}}] yields one Answer with
        // an empty id, which then fails isValid.
        DeviceLog.debug("building response: " + payload);

        JSONArray answersJson = new JSONArray(payload);

        Answer[] answers = new Answer[answersJson.length()];

        for (int i = 0, size = answersJson.length(); i < size; i++) {
            JSONObject answerJson = answersJson.getJSONObject(i);

            String answerId = "";
            String answerName;
            String answerTreatmentGroup = "";
            String answerSignature = "";
            String chosenAlternativeName;

            if(answerJson.has("decision_id")) {
                answerId = answerJson.getString("decision_id");
            }

            answerName = answerJson.getString("decision_name");

            if(answerJson.has("treatment_group")) {
                answerTreatmentGroup = answerJson.getString("treatment_group");
            }

            if(answerJson.has("signature")) {
                answerSignature = answerJson.getString("signature");
            }

            JSONObject chosenAlternativeJson = answerJson.getJSONObject("chosen_alternative");

            chosenAlternativeName = chosenAlternativeJson.getString("name");

            Answer answer = new Answer(answerId, answerName, answerTreatmentGroup, answerSignature, chosenAlternativeName);
            answers[i] = answer;
        }

        return answers;
    }

    // objects to strings
    public static String questionsToString(Question... questions) {
        // Collects each question's getJSON object into a JSON array, in argument order.
        JSONArray decisionArrayJson = new JSONArray();

        for(Question question : questions) {
            if(question == null)
                continue;
            try {
                decisionArrayJson.put(question.getJSON());
            } catch (JSONException e) {
                question.sendDefaultAnswer();
            }
        }

        return decisionArrayJson.toString();
    }

    /**
     * Registry of created questions keyed by name; entries are never removed, and this is the set
     * that receives defaults when a reply cannot be parsed.
     */
    private static Map<String, Question> _questions = new HashMap<>();
    /**
     * Questions asked before initialization finished, kept in call order; drained by
     * sendStackedQuestions or resolveStackedQuestionsWithDefaultAnswers.
     */
    private static List<Question> _questionsToAsk = new ArrayList<>();
    /**
     * Accumulated user attributes as strings; a later value for the same key overwrites the
     * earlier one.
     */
    private static Map<String, String> _userAttributes = new HashMap<>();

}
