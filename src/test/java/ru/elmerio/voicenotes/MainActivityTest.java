package ru.elmerio.voicenotes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.KeyEvent;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Drives MainActivity through its bridge, its WebView clients and its lifecycle, and checks what
 * reaches the page, the system and the files. Bridge methods are called by name through
 * AppHarness.call. The page's side is read back as the last script evaluated in the WebView, after
 * the UI looper has run. Speech, text to speech, the content resolver and the package manager are
 * Robolectric shadows, so each test sets up what it needs, such as a recognizer or voices, before
 * calling.
 */
public class MainActivityTest extends AppHarness {

    /**
     * Expected script for the page's save callback, with the status first and then the detail,
     * both inside double quotes.
     */
    private static String save(String status, String detail) {
        return "window.__vnSave && window.__vnSave(\"" + status + "\",\"" + detail + "\")";
    }

    /**
     * takeSpeech hands back a JSON object with text and error, and this reads just the error name.
     */
    private String takeSpeechError() throws Exception {
        return new JSONObject((String) call("takeSpeech")).getString("error");
    }

    /**
     * Registering a service for the recognition interface makes speech recognition available;
     * without it, startSpeech reports unavailable.
     */
    private void addRecognizer() {
        ComponentName rs = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(rs);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(rs,
                new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    @Test
    public void servesThePageFromAssetsOnly() throws Exception {
        // The page is loaded from a fixed host that the WebViewClient answers from the APK's www
        // assets, with the root mapped to index.html.
        assertEquals("https://notes-host.example/index.html", shadowOf(web).getLastLoadedUrl());
        WebResourceResponse root = serve("https://notes-host.example/");
        assertEquals(200, root.getStatusCode());
        assertEquals("text/html", root.getMimeType());
        assertEquals("no-store", root.getResponseHeaders().get("Cache-Control"));
        assertArrayEquals(activity.getAssets().open("www/index.html").readAllBytes(), root.getData().readAllBytes());

        WebResourceResponse missing = serve("https://notes-host.example/missing.js");
        assertEquals(404, missing.getStatusCode());
        assertEquals(0, missing.getData().readAllBytes().length);

        // A null response leaves loading to the WebView itself, so other hosts are never served
        // from the assets.
        assertNull(serve("https://example.org/index.html"));

        // Links stay in the app only on its own host; others open in the browser, away from the bridge.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, get("https://notes-host.example/a.html")));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, get("https://example.org/")));
        // Overriding starts an ACTION_VIEW intent for the foreign URL.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.org/"), browser.getData());
    }

    @Test
    public void upgradeDropsStaleCopiesAndKeepsPageData() throws Exception {
        // The WebView data folder: the service worker, cache and code cache hold copies of old
        // page files, while Local Storage holds the notes.
        File root = new File(activity.getFilesDir().getParentFile(), "app_webview/Default");
        for (String f : new String[]{"Service Worker/sw.js", "Cache/a", "Code Cache/b", "Local Storage/notes"}) {
            new File(root, f).getParentFile().mkdirs();
            assertTrue(new File(root, f).createNewFile());
        }
        // An older installed version makes the next launch treat itself as an upgrade.
        activity.getSharedPreferences("voicenotes-app", Activity.MODE_PRIVATE)
                .edit().putString("installed", "0.9").commit();

        // A fresh activity runs the upgrade step when it is created.
        Robolectric.buildActivity(MainActivity.class).setup();

        assertFalse(new File(root, "Service Worker").exists());
        assertFalse(new File(root, "Cache").exists());
        assertFalse(new File(root, "Code Cache").exists());
        assertTrue(new File(root, "Local Storage/notes").exists());
        assertEquals("1.0", activity.getSharedPreferences("voicenotes-app", Activity.MODE_PRIVATE)
                .getString("installed", ""));
    }

    @Test
    public void speechResultIsTakenOnce() throws Exception {
        addRecognizer();
        AudioManager am = activity.getSystemService(AudioManager.class);
        call("startSpeech", "ru-RU");
        // Starting recognition mutes the music stream.
        assertTrue(am.isStreamMute(AudioManager.STREAM_MUSIC));

        Bundle heard = new Bundle();
        // The spaces around the phrase check that the result is trimmed.
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(" купить хлеб ")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);

        // The page is only told that a result is ready; the text itself waits for takeSpeech.
        assertEquals("window.__vnSpeech&&window.__vnSpeech()", lastJs());
        assertEquals("{\"text\":\"купить хлеб\",\"error\":\"\"}", call("takeSpeech"));
        // A second take gets an empty string, so each result is handed out once.
        assertEquals("", call("takeSpeech"));
        // By 1500 ms after the result the stream is unmuted again.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertFalse(am.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void speechFailuresReachThePageByName() throws Exception {
        call("startSpeech", "ru-RU");
        // With no recognition service, startSpeech fails at once with unavailable.
        assertEquals("unavailable", takeSpeechError());

        addRecognizer();
        call("startSpeech", "ru-RU");
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("no-speech", takeSpeechError());

        // Stopped, and no answer within 6 s.
        call("startSpeech", "ru-RU");
        call("stopSpeech");
        // Six seconds of looper time pass with no recognizer callback, so the watchdog reports
        // no-speech itself.
        ShadowLooper.idleMainLooper(6000, TimeUnit.MILLISECONDS);
        assertEquals("no-speech", takeSpeechError());

        // Stopped, answered at once and started again: the old watchdog leaves the new session be.
        call("startSpeech", "ru-RU");
        call("stopSpeech");
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("no-speech", takeSpeechError());
        call("startSpeech", "ru-RU");
        ShadowLooper.idleMainLooper(6000, TimeUnit.MILLISECONDS);
        // The old watchdog's time runs out without reporting anything for the new session.
        assertEquals("", call("takeSpeech"));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        assertEquals("network", takeSpeechError());
    }

    @Test
    public void microphoneIsAskedAndThePageGetsAudioOnly() {
        // RECORD_AUDIO is asked for at launch.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.RECORD_AUDIO));

        final List<String> granted = new ArrayList<>();
        final boolean[] denied = {false};
        class Ask extends PermissionRequest {
            final String[] wanted;
            Ask(String... wanted) { this.wanted = wanted; }
            @Override public Uri getOrigin() { return Uri.parse("https://notes-host.example"); }
            @Override public String[] getResources() { return wanted; }
            @Override public void grant(String[] r) { granted.addAll(Arrays.asList(r)); }
            @Override public void deny() { denied[0] = true; }
        }
        shadowOf(web).getWebChromeClient().onPermissionRequest(
                new Ask(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        // Idling runs whatever the chrome client posted to the UI thread before the grant is
        // checked.
        ShadowLooper.idleMainLooper();
        // Of audio and video, only audio is granted.
        assertEquals(List.of(PermissionRequest.RESOURCE_AUDIO_CAPTURE), granted);

        shadowOf(web).getWebChromeClient().onPermissionRequest(new Ask(PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        ShadowLooper.idleMainLooper();
        // A request for video alone is denied outright.
        assertTrue(denied[0]);
    }

    @Test
    public void speakQueueReadsEachLineWithTheSavedVoice() throws Exception {
        Locale ru = new Locale("ru");
        ShadowTextToSpeech.addLanguageAvailability(ru);
        ShadowTextToSpeech.addVoice(new Voice("ru-network", ru, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, true, Collections.emptySet()));
        ShadowTextToSpeech.addVoice(new Voice("ru-local", ru, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Before the engine reports its init result, speaking out is not available.
        assertFalse((Boolean) call("speakOutAvailable"));
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        call("speakSetVoice", "ru-local");
        assertEquals("ru-local", call("speakVoice"));
        // The empty middle line is skipped.
        call("speakQueue", "[\"Раз\", \"\", \"Два\"]", "ru-RU");

        assertEquals(List.of("Раз", "Два"), shadowOf(tts).getSpokenTextList());
        assertEquals("ru-local", shadowOf(tts).getCurrentVoice().getName());
        // The final state reports 2 lines spoken and done.
        assertEquals("window.__vnSpokenState && window.__vnSpokenState(\"2\",\"done\")", lastJs());
    }

    @Test
    public void saveFileWritesToDownloadsAndRefusesAnEmptyList() throws Exception {
        String notes = "[\"молоко\"]";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(
                Uri.parse("content://media/external/downloads/1"), out);
        call("saveFile", "notes.json", notes);
        // Detail 16 is the number of bytes written. In UTF-8 the brackets and quotes take 4 bytes
        // and the six Cyrillic letters take 2 bytes each, so 4 + 12 = 16.
        assertEquals(save("saved", "16"), waitForJs("saved"));
        assertArrayEquals(notes.getBytes(StandardCharsets.UTF_8), out.toByteArray());

        // Empty content is refused with a failure message rather than saved as an empty file.
        call("saveFile", "notes.json", "");
        assertEquals(save("failed", "сохранять нечего — список дел пуст"), waitForJs("failed"));
    }

    @Test
    public void saveAsWritesWhereTheUserChose() throws Exception {
        String notes = "[\"молоко\"]";
        call("saveFileAs", "заметки.json", notes);
        // saveFileAs only asks the user for a place, and nothing is written until the result comes
        // back.
        IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.intent.getAction());
        assertTrue(asked.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("application/json", asked.intent.getType());
        assertEquals("заметки.json", asked.intent.getStringExtra(Intent.EXTRA_TITLE));

        Uri place = Uri.parse("content://docs/notes");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(place, out);
        // Returning the chosen URI writes the held text there.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(place));
        assertArrayEquals(notes.getBytes(StandardCharsets.UTF_8), out.toByteArray());
        assertEquals(save("saved", "16"), lastJs());
    }

    @Test
    public void cancelledSaveAsLeavesNoText() throws Exception {
        call("saveFileAs", "заметки.json", "[]");
        IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        // Cancelling reports cancelled with an empty detail.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals(save("cancelled", ""), lastJs());

        // A later successful result finds the held content gone and reports a failure instead of
        // writing.
        activity.onActivityResult(asked.requestCode, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://docs/late")));
        assertEquals(save("failed", "содержимое потерялось при выборе папки"), lastJs());
    }

    @Test
    public void fileChooserHandsBackThePickOrNothing() {
        final List<Uri[]> answers = new ArrayList<>();
        Uri picked = Uri.parse("content://docs/list.json");
        // Returning true means the app takes over the chooser and answers the callback later.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, null));
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answers.get(0));

        shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        // A cancelled pick answers with null, not with an empty array.
        assertNull(answers.get(1));
    }

    @Test
    public void notificationAnswerReachesThePage() throws Exception {
        // Before the grant, notifications are unavailable, and asking returns false while it
        // requests POST_NOTIFICATIONS.
        assertFalse((Boolean) call("notificationsAvailable"));
        assertFalse((Boolean) call("askForNotifications"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Feeding the grant result back makes the activity tell the page true.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{0});
        assertEquals("window.__vnNotify&&window.__vnNotify(true)", lastJs());
    }

    @Test
    public void backGoesBackAndLeavingStopsSpeech() {
        shadowOf(web).setCanGoBack(true);
        // When there is history, Back is consumed and the WebView goes back one page.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // Leaving the screen stops speech and reports state -1 stop to the page.
        controller.pause().stop();
        assertEquals("window.__vnSpokenState && window.__vnSpokenState(\"-1\",\"stop\")", lastJs());

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Destroying the activity destroys the WebView and shuts down text to speech.
        controller.destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertTrue(shadowOf(tts).isShutdown());
    }
}
