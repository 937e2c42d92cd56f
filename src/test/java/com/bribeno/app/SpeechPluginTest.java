/*
 * Tests the Speech plugin through the bridge against Robolectric's TextToSpeech shadow. engine
 * ends the engine's start-up by calling the init listener of the last TextToSpeech created with a
 * chosen status, so each test decides whether the engine is ready or failed. Languages are made
 * available on the shadow before that. Tests use post and answer separately when an answer must
 * wait, and call when it should come at once. They cover speaking, rejecting, language checks, the
 * install-screen fallback, the keep-screen-on flag and closing the app.
 */
package com.bribeno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.tts.TextToSpeech;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

public class SpeechPluginTest extends BridgeTest {

    private ShadowTextToSpeech engine(int status) {
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(status);
        return engine;
    }

    private static boolean completed(JSONObject answer) throws Exception {
        return answer.getJSONObject("data").getBoolean("completed");
    }

    @Test
    public void speakWaitsForTheEngineThenSaysTheTextInItsLanguage() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("hi-IN"));
        String id = post("Speech", "speak", "{\"text\":\"Namaste\",\"lang\":\"hi-IN\"}");
        // No answer exists before the engine's init, because the speak call waits for it.
        assertNull(answer(id));
        ShadowTextToSpeech engine = engine(TextToSpeech.SUCCESS);
        // Once init reports success, the waiting call is answered with completed true.
        assertTrue(completed(answer(id)));
        assertEquals("Namaste", engine.getLastSpokenText());
        assertEquals(Locale.forLanguageTag("hi-IN"), engine.getCurrentLanguage());
    }

    @Test
    public void speakRejectsWithoutAVoice() throws Exception {
        engine(TextToSpeech.SUCCESS);
        // ta-IN was never made available on the shadow, so no voice is found for it.
        assertEquals("no-voice", error(call("Speech", "speak", "{\"text\":\"Vanakkam\",\"lang\":\"ta-IN\"}")));
    }

    @Test
    public void anEngineThatFailedRejectsSpeechAndHasNoLanguages() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("en-IN"));
        engine(TextToSpeech.ERROR);
        // After a failed init, speak is rejected as unavailable, and en-IN reads false even though
        // it was made available.
        assertEquals("unavailable", error(call("Speech", "speak", "{\"text\":\"Hello\"}")));
        JSONObject available = call("Speech", "availableLanguages", "{\"langs\":[\"en-IN\"]}").getJSONObject("data");
        assertFalse(available.getJSONObject("available").getBoolean("en-IN"));
    }

    @Test
    public void aSecondSpeakOrStopSettlesTheOneSpeaking() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("en-IN"));
        ShadowTextToSpeech engine = engine(TextToSpeech.SUCCESS);
        String first = post("Speech", "speak", "{\"text\":\"one\"}");
        String second = post("Speech", "speak", "{\"text\":\"two\"}");
        // The second speak settles the first with completed false, while the second finishes with
        // completed true.
        assertFalse(completed(answer(first)));
        assertTrue(completed(answer(second)));

        String third = post("Speech", "speak", "{\"text\":\"three\"}");
        post("Speech", "stop", "{}");
        // stop settles the third call the same way and stops the engine.
        assertFalse(completed(answer(third)));
        assertTrue(engine.isStopped());
    }

    @Test
    public void availableLanguagesAnswersPerTag() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("en-IN"));
        engine(TextToSpeech.SUCCESS);
        JSONObject available = call("Speech", "availableLanguages", "{\"langs\":[\"en-IN\",\"ta-IN\"]}")
                .getJSONObject("data").getJSONObject("available");
        assertTrue(available.getBoolean("en-IN"));
        assertFalse(available.getBoolean("ta-IN"));
    }

    @Test
    public void openInstallFallsBackToTheSettingsThenRejects() throws Exception {
        // With activity checking on, openInstall rejects as unavailable while nothing resolves.
        // Once the settings screen resolves, it opens that; once the install data screen resolves
        // as well, that screen is preferred.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals("unavailable", error(call("Speech", "openInstall", "{}")));

        screen("com.android.settings.TTS_SETTINGS");
        assertTrue(call("Speech", "openInstall", "{}").getBoolean("success"));
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

        screen(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        assertTrue(call("Speech", "openInstall", "{}").getBoolean("success"));
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * Registers a resolvable activity for the action, so the package manager finds a handler for
     * that intent.
     */
    private void screen(String action) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.tts";
        info.activityInfo.name = action;
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
    }

    @Test
    public void keepAwakeSetsAndClearsTheFlag() throws Exception {
        call("Speech", "keepAwake", "{\"on\":true}");
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        call("Speech", "keepAwake", "{\"on\":false}");
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void closingTheAppSettlesSpeechAndShutsTheEngineDown() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("en-IN"));
        ShadowTextToSpeech engine = engine(TextToSpeech.SUCCESS);
        String id = post("Speech", "speak", "{\"text\":\"Goodbye\"}");
        // Lets the plugin thread take the speak call before the app closes, because answer skips
        // settling once the activity is destroyed.
        settle();
        app.pause().stop().destroy();
        // Closing the app settles the pending speech with completed false and shuts the engine
        // down.
        assertFalse(completed(answer(id)));
        assertTrue(engine.isShutdown());
    }
}
