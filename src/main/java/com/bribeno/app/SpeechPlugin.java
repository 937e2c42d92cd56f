/*
 * Gives the web layer text-to-speech: speaking text at a chosen language and rate, stopping,
 * checking which language tags have a voice, opening voice-install screens, and toggling
 * keep-screen-on. The engine starts in load(), and work that arrives before it has initialised is
 * queued by whenReady and run once success or failure is known. Each speak call is stored under a
 * fresh utterance id and settled exactly once: by the progress listener, by settleAll when a newer
 * utterance, stop or teardown preempts it, or by rejection if speaking cannot start. Flags, queue,
 * pending map and id counter are shared between the bridge and engine threads and guarded by lock.
 */
package com.bribeno.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.WindowManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * SpeechPlugin -- the Android voice layer.  Every failure is a rejection with a code
 * the web layer can act on.
 */
@CapacitorPlugin(name = "Speech")
public class SpeechPlugin extends Plugin {

    /**
     * Null until load() runs; the engine is usable only while ready is true.
     */
    private TextToSpeech tts;
    private final Object lock = new Object();
    /**
     * Both flags stay false until the init callback, which sets exactly one of them; teardown
     * forces ready false and failed true.
     */
    private boolean ready = false;            // engine initialised successfully
    private boolean failed = false;           // engine failed to initialise
    /**
     * Tasks that arrived before initialisation finished; the init callback drains them once.
     */
    private final List<Runnable> waiting = new ArrayList<>();

    // Utterance id -> the call waiting on it.  Guarded by `lock` because the progress
    // callbacks arrive on the engine's own thread.
    private final Map<String, PluginCall> pending = new HashMap<>();
    /**
     * Only incremented under lock, so ids are unique; the first is "lis-1".
     */
    private int nextId = 0;

    @Override
    public void load() {
        tts = new TextToSpeech(getContext(), status -> {
            // The queue is copied and cleared under the lock, and the tasks run outside it, so a
            // task queued later is run directly by whenReady instead of being lost.
            List<Runnable> deferred;
            synchronized (lock) {
                ready = status == TextToSpeech.SUCCESS;
                failed = !ready;
                deferred = new ArrayList<>(waiting);
                waiting.clear();
            }
            // On failure no listener is attached; deferred tasks then see ready false and reject.
            if (ready) tts.setOnUtteranceProgressListener(progress);
            for (Runnable r : deferred) r.run();
        });
    }

    /** Run `r` once the engine is up one way or the other. */
    private void whenReady(Runnable r) {
        boolean now;
        // Checking the flags and enqueueing in one locked block stops a task from being queued
        // after the callback has already drained the queue.
        synchronized (lock) { now = ready || failed; if (!now) waiting.add(r); }
        if (now) r.run();
    }

    private final UtteranceProgressListener progress = new UtteranceProgressListener() {
        // Nothing settles at start; the call waits for the end of its utterance.
        @Override public void onStart(String id) { }

        @Override public void onDone(String id) {
            // take returns null when the id was already settled by settleAll or by a failed start,
            // so a call is never settled twice.
            PluginCall c = take(id);
            if (c != null) c.resolve(finished(true));
        }

        // Fires when QUEUE_FLUSH or stop() interrupts the utterance; the call resolves with
        // completed false.
        @Override public void onStop(String id, boolean interrupted) {
            PluginCall c = take(id);
            if (c != null) c.resolve(finished(false));
        }

        @Override @Deprecated public void onError(String id) {
            PluginCall c = take(id);
            if (c != null) c.reject("The voice could not say this", "speech-error");
        }

        @Override public void onError(String id, int errorCode) {
            PluginCall c = take(id);
            if (c != null) c.reject("The voice could not say this (" + errorCode + ")", "speech-error");
        }
    };

    private PluginCall take(String id) {
        synchronized (lock) { return pending.remove(id); }
    }

    /**
     * Builds the resolve payload, e.g. {"completed": true}.
     */
    private static JSObject finished(boolean completed) {
        JSObject o = new JSObject();
        o.put("completed", completed);
        return o;
    }

    /** Resolve (not reject) everything still speaking -- they were stopped, not failed. */
    private void settleAll() {
        List<PluginCall> dead;
        synchronized (lock) { dead = new ArrayList<>(pending.values()); pending.clear(); }
        for (PluginCall c : dead) c.resolve(finished(false));
    }

    @PluginMethod
    public void speak(PluginCall call) {
        // Missing options fall back to empty text, "en-IN" and rate 1.0.
        final String text = call.getString("text", "");
        final String lang = call.getString("lang", "en-IN");
        final Float rate = call.getFloat("rate", 1.0f);
        whenReady(() -> {
            if (!ready) {
                call.reject("This phone has no text-to-speech engine", "unavailable");
                return;
            }
            if (!hasVoice(tts.setLanguage(Locale.forLanguageTag(lang)))) {
                call.reject("No voice for " + lang, "no-voice");
                return;
            }
            tts.setSpeechRate(rate == null ? 1.0f : rate);

            // One utterance owns the engine at a time.  A stop() is implied.
            settleAll();

            String id;
            // The id is registered before speak() so a quick onDone or onError can find the call.
            synchronized (lock) { id = "lis-" + (++nextId); pending.put(id, call); }

            int rc = tts.speak(text, TextToSpeech.QUEUE_FLUSH, new Bundle(), id);
            if (rc != TextToSpeech.SUCCESS) {
                // Non-SUCCESS means the utterance never started; take still guards against a
                // callback having settled it first.
                PluginCall mine = take(id);
                if (mine != null) mine.reject("The voice could not start", "speech-error");
            }
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        boolean isReady;
        // Before initialisation or after failure the engine is not stopped, but pending calls are
        // still settled.
        synchronized (lock) { isReady = ready; }
        if (isReady) tts.stop();
        settleAll();
        call.resolve();
    }

    @PluginMethod
    public void availableLanguages(PluginCall call) {
        // Produces a map from each requested tag to a boolean, e.g. {"available": {"en-IN": true}}
        // when that voice is installed.
        final JSArray want = call.getArray("langs", new JSArray());
        whenReady(() -> {
            JSObject result = new JSObject();
            try {
                for (Object o : want.toList()) {
                    String tag = String.valueOf(o);
                    // If the engine failed, every tag reports false instead of the call rejecting.
                    boolean ok = ready && hasVoice(tts.isLanguageAvailable(Locale.forLanguageTag(tag)));
                    result.put(tag, ok);
                }
            } catch (Exception e) {
                call.reject("Could not read the voices", e);
                return;
            }
            JSObject data = new JSObject();
            data.put("available", result);
            call.resolve(data);
        });
    }

    @PluginMethod
    public void openInstall(PluginCall call) {
        // Try the engine's install-voice-data activity first.
        try {
            Intent intent = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (ActivityNotFoundException e) {
            // Fall back to the system text-to-speech settings screen.
            try {
                // Reached only when no activity handles the install action.
                Intent settings = new Intent("com.android.settings.TTS_SETTINGS");
                settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(settings);
                call.resolve();
            } catch (ActivityNotFoundException e2) {
                call.reject("No text-to-speech settings on this phone", "unavailable");
            }
        }
    }

    @PluginMethod
    public void keepAwake(PluginCall call) {
        // A missing or null option counts as off.
        final boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        // Window flags are changed on the UI thread, and the call resolves only after the change.
        getActivity().runOnUiThread(() -> {
            if (on) getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            call.resolve();
        });
    }

    // A voice is usable when the engine reports success or one of the "usable but with
    // caveats" results -- only LANG_MISSING_DATA and LANG_NOT_SUPPORTED count as no.
    private static boolean hasVoice(int rc) { return rc >= TextToSpeech.LANG_AVAILABLE; }

    @Override
    protected void handleOnDestroy() {
        // Settle anything still speaking, then mark the engine unusable and shut it down.
        settleAll();
        boolean wasReady;
        // With failed set, any later whenReady task runs at once and rejects as unavailable.
        synchronized (lock) { wasReady = ready; ready = false; failed = true; }
        if (tts != null) {
            // stop() is skipped if the engine never came up, but shutdown() always runs.
            if (wasReady) tts.stop();
            tts.shutdown();
        }
        super.handleOnDestroy();
    }
}
