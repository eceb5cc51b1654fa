package com.unity3d.pge.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.unity3d.pge.Answer;
import com.unity3d.pge.IUnityPgeAnswerListener;
import com.unity3d.pge.InitializeOptions;
import com.unity3d.pge.Question;
import com.unity3d.pge.UnityPge;
import com.unity3d.pge.properties.SdkProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The library's example: an app's part, run under Robolectric, which hosts the Activity and runs
 * its main looper. The web app is the stand-in in stubs/. Run: mvn -q test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    private final List<Answer> answers = new ArrayList<>();

    @Test
    public void run() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // As installing the app grants the permission that the library's manifest declares.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);

        InitializeOptions options = new InitializeOptions();
        options.setUserId("player-42");
        options.setGdprConsent(true);
        UnityPge.initialize(activity, "example-project", options);

        IUnityPgeAnswerListener listener = answer -> {
            System.out.println("answer: " + answer.getName() + " = " + answer.getValue()
                    + " (id " + answer.getId() + ", group " + answer.getTreatmentGroup() + ")");
            answers.add(answer);
        };
        Question buttonColor = UnityPge.createQuestion("button_color", new String[]{"red", "green"}, listener);
        UnityPge.createQuestion("starting_lives", new String[]{"3", "5", "8"}, listener);
        UnityPge.askQuestions(buttonColor);
        UnityPge.askQuestionsByName("starting_lives");

        runMainLooperUntil(() -> answers.size() == 2);
        System.out.println("state: " + SdkProperties.getInitState());

        // The player saw the first answer and then bought something.
        answers.get(0).use();
        answers.get(0).convert();

        UnityPge.setUserAttribute("country", "FI");
        UnityPge.setUserAttribute("level", 7);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void runMainLooperUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
