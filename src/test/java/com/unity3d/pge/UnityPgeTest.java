/*
 * Robolectric tests of the public UnityPge API, run against a WebView shadow that plays the web
 * app. Each test resets the static SDK state and builds an Activity with INTERNET granted. It then
 * drives initialization, questions, answers and user attributes. waitFor pumps the main looper, so
 * posted WebView work runs while the initializing thread blocks.
 */
package com.unity3d.pge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.pge.properties.SdkProperties;
import com.unity3d.pge.stubs.WebAppShadow;
import com.unity3d.pge.webview.bridge.CallbackStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The SDK's state is static: each test starts it anew and names its own questions. */
@RunWith(RobolectricTestRunner.class)
public class UnityPgeTest {
    /**
     * Copy-on-write, because default answers after a failure are added from the initializing
     * thread while the test reads the list.
     */
    private final List<Answer> answers = new CopyOnWriteArrayList<>();
    private final IUnityPgeAnswerListener listener = answers::add;
    private Activity activity;

    @Before
    public void setUp() {
        SdkProperties.setInitState(SdkInitState.NOT_INITIALIZED);
        // Attributes and recorded calls are static too; left over, they would leak into later
        // tests' assertions.
        UnityPge.getUserAttributes().clear();
        WebAppShadow.received.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1500 rounds of 10 ms, about 15 s, each idling the main looper so posted WebView
        // creation and script loads run.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test if the condition never held within the rounds.
        assertTrue(condition.getAsBoolean());
    }

    private void initialize() throws InterruptedException {
        InitializeOptions options = new InitializeOptions();
        options.setUserId("user-7");
        options.setGdprConsent(true);
        UnityPge.initialize(activity, "project-1", options);
        // Initialization finishes on its own thread, so the state must be polled rather than
        // checked right after initialize returns.
        waitFor(() -> SdkProperties.getInitState() == SdkInitState.INITIALIZED);
    }

    private Answer askAfterInitialize(String name) throws InterruptedException {
        initialize();
        UnityPge.askQuestions(UnityPge.createQuestion(name, new String[]{"a", "b", "c"}, listener));
        waitFor(() -> answers.size() == 1);
        return answers.get(0);
    }

    /**
     * A default answer takes the first alternative and has an empty id; this helper checks name,
     * value and id.
     */
    private void assertDefaultAnswer(String name) throws InterruptedException {
        waitFor(() -> answers.size() == 1);
        assertEquals(name, answers.get(0).getName());
        assertEquals("a", answers.get(0).getValue());
        assertEquals("", answers.get(0).getId());
    }

    @Test
    public void initializeHandsTheWebAppItsOptions() throws InterruptedException {
        initialize();
        Uri page = WebAppShadow.lastPage;
        assertEquals("project-1", page.getQueryParameter("projectId"));
        assertEquals("user-7", page.getQueryParameter("userId"));
        // A true consent reaches the page as the string "given".
        assertEquals("given", page.getQueryParameter("gdprConsent"));
        // Test mode is off unless set.
        assertEquals("false", page.getQueryParameter("testMode"));
    }

    @Test
    public void emptyProjectIdFailsAndAnswersStackedQuestionByDefault() throws InterruptedException {
        UnityPge.askQuestions(UnityPge.createQuestion("emptyProject", new String[]{"a", "b"}, listener));
        // An empty project id fails on the calling thread, so FAILED is checked without waiting,
        // yet the stacked question still gets its default answer.
        UnityPge.initialize(activity, "");
        assertEquals(SdkInitState.FAILED, SdkProperties.getInitState());
        assertDefaultAnswer("emptyProject");
    }

    @Test
    public void webAppNeverReadyRetriesThenFails() throws InterruptedException {
        // Offline pages never call ready, so every attempt times out: three 2000 ms waits plus two
        // 500 ms pauses, well within waitFor's roughly 15 s.
        WebAppShadow.setOffline(true);
        try {
            UnityPge.askQuestions(UnityPge.createQuestion("offline", new String[]{"a", "b"}, listener));
            UnityPge.initialize(activity, "project-1");
            // RETRYING shows after the first timeout; no answer exists yet, since stacked
            // questions wait for the final outcome.
            waitFor(() -> SdkProperties.getInitState() == SdkInitState.RETRYING);
            assertTrue(answers.isEmpty());
            waitFor(() -> SdkProperties.getInitState() == SdkInitState.FAILED);
            assertDefaultAnswer("offline");
        } finally {
            WebAppShadow.setOffline(false);
        }
    }

    @Test
    public void missingInternetPermissionFails() {
        // Without the permission the environment check fails before initialize returns, so no
        // waiting is needed.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.INTERNET);
        UnityPge.initialize(activity, "project-1");
        assertEquals(SdkInitState.FAILED, SdkProperties.getInitState());
    }

    @Test
    public void stackedQuestionIsAnsweredByTheWebApp() throws InterruptedException {
        UnityPge.askQuestions(UnityPge.createQuestion("stacked", new String[]{"a", "b", "c"}, listener));
        // Asked before initialization, the question is stacked and answered only after the web app
        // is ready.
        assertTrue(answers.isEmpty());
        initialize();
        waitFor(() -> answers.size() == 1);
        Answer answer = answers.get(0);
        assertEquals("stacked", answer.getName());
        // The web app may pick any alternative, so only membership is checked.
        assertTrue(Arrays.asList("a", "b", "c").contains(answer.getValue()));
        assertTrue(answer.isValid());
    }

    @Test
    public void askAfterFailureGivesFirstAlternative() throws InterruptedException {
        // A null project id fails initialization; a question asked afterwards is answered at once
        // with its first alternative.
        UnityPge.initialize(activity, null);
        UnityPge.createQuestion("afterFailure", new String[]{"a", "b"}, listener);
        UnityPge.askQuestionsByName("afterFailure");
        assertDefaultAnswer("afterFailure");
    }

    @Test
    public void createQuestionRules() {
        String[] two = {"a", "b"};
        // Each invalid input returns null: a null or empty name, fewer than two alternatives, a
        // null or empty alternative, or no listener.
        assertNull(UnityPge.createQuestion(null, two, listener));
        assertNull(UnityPge.createQuestion("", two, listener));
        assertNull(UnityPge.createQuestion("rules", new String[]{"a"}, listener));
        assertNull(UnityPge.createQuestion("rules", new String[]{"a", null}, listener));
        assertNull(UnityPge.createQuestion("rules", new String[]{"a", ""}, listener));
        assertNull(UnityPge.createQuestion("rules", two, null));
        Question first = UnityPge.createQuestion("rules", two, listener);
        // Creating under an existing name returns the first question object, whatever the new
        // alternatives and listener.
        assertSame(first, UnityPge.createQuestion("rules", new String[]{"x", "y", "z"}, answer -> { }));
    }

    @Test
    public void payloadThatIsNotTheExpectedJsonGivesDefaults() throws InterruptedException {
        UnityPge.createQuestion("badPayload", new String[]{"a", "b"}, listener);
        // Calls the answer callback directly with a single object where the web app sends an array
        // of decisions; the result is the default answer.
        UnityPge.webviewAnswerCallback(CallbackStatus.OK, "{\"decision_name\":\"badPayload\"}");
        assertDefaultAnswer("badPayload");
    }

    @Test
    public void useThenConvertReachTheWebAppOnce() throws InterruptedException {
        Answer answer = askAfterInitialize("useConvert");
        answer.use();
        answer.use();
        answer.convert();
        answer.convert();
        // With id "u1" and value "b", both recorded calls carry the params
        // ["u1","useConvert","b"]; repeated use or convert calls add nothing.
        String params = "[\"" + answer.getId() + "\",\"useConvert\",\"" + answer.getValue() + "\"]";
        assertEquals(Arrays.asList("use " + params, "convert " + params), received());
    }

    private List<String> received() {
        // Idles first so posted invocations have run before the recorded list is read.
        shadowOf(Looper.getMainLooper()).idle();
        return WebAppShadow.received;
    }

    @Test
    public void convertBeforeUseAndUseOfDefaultSendNothing() throws InterruptedException {
        Answer answer = askAfterInitialize("sendNothing");
        // Convert before any use sends nothing.
        answer.convert();
        // A payload that is not JSON yields a default answer, the second entry in the list.
        UnityPge.webviewAnswerCallback(CallbackStatus.OK, "not json");
        Answer defaultAnswer = answers.get(1);
        assertEquals("", defaultAnswer.getId());
        // Use on a default answer, whose id is empty, sends nothing either.
        defaultAnswer.use();
        assertTrue(received().isEmpty());
    }

    @Test
    public void userAttributesAreKeptUntilInitializedThenSent() throws InterruptedException {
        UnityPge.setUserAttribute("level", 3);
        // The empty string set here is absent from the attributes sent below.
        UnityPge.setUserAttribute("empty", "");
        initialize();
        // Initialization by itself does not send attributes set before it.
        assertTrue(received().isEmpty());
        UnityPge.sendUserAttributes();
        // The attributes go as one string param holding a JSON object whose values are strings: 3
        // becomes "3".
        assertEquals(Collections.singletonList("setUserAttributes [\"{\\\"level\\\":\\\"3\\\"}\"]"), received());
        // After initialization this sends at once; unlike setUserAttribute with "", this map entry
        // with an empty value is sent, together with the earlier level.
        UnityPge.setUserAttributes(Collections.singletonMap("kept", ""));
        assertEquals(2, received().size());
        assertTrue(received().get(1).contains("kept") && received().get(1).contains("level"));
    }
}
