/*
 * Runs a single-page web app inside a WebView, serving its files from the www folder in assets
 * under a fixed https origin, and gives the page a JavaScript bridge for native speech
 * recognition, text-to-speech, file saving, reminders and network requests. onCreate sets things
 * up in order: it clears stale WebView caches when the app version changes, starts TTS, configures
 * the WebView and its clients, registers the bridge, and then loads the start page. Native code
 * reports back to the page by calling optional window.__vn* functions through evaluateJavascript.
 * Speech-recognition results take a different route: they are parked in SharedPreferences under
 * one key, and the page pulls them with takeSpeech. The static currentWebView serves TTS and save
 * callbacks, while the instance field web serves the other paths.
 */
package ru.elmerio.voicenotes;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Единственный экран: рисует одну страницу, которая у нас в assets.
 */
public class MainActivity extends Activity {

    /** Адрес, на котором веб-страница думает, что она находится. */
    private static final String ORIGIN = "https://notes-host.example";
    /**
     * Must stay equal to the host in ORIGIN. shouldInterceptRequest compares the request host with
     * it exactly, and any other host is left to the network.
     */
    private static final String HOST = "notes-host.example";
    /**
     * Never fetched from the network: the interceptor maps its path to the asset www/index.html.
     */
    private static final String START_URL = ORIGIN + "/index.html";

    /**
     * onRequestPermissionsResult returns early for every code except ASK_FOR_NOTIFICATIONS, so the
     * microphone answer never reaches the page.
     */
    private static final int ASK_FOR_MIC = 1;

    /**
     * Set in onCreate and nulled in onDestroy. Posted UI-thread tasks check it for null because
     * they may run after destruction.
     */
    private WebView web;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        // Старую копию кода снести до того, как WebView проснётся.
        resetStaleCopiesIfUpgraded();

        // Поднять движок голоса заранее.
        initTts();

        web = new WebView(this);
        web.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // Звук стартует без нажатия.
        s.setMediaPlaybackRequiresUserGesture(false);
        // Файлы отдаются из assets — кэш не нужен.
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                Uri uri = req.getUrl();
                // Returning null lets WebView fetch the resource normally, so only requests to
                // HOST are served from assets.
                if (uri == null || !HOST.equals(uri.getHost())) return null; // чужое — наружу
                String path = uri.getPath();
                if (path == null || path.isEmpty() || "/".equals(path)) path = "/index.html";
                if (path.startsWith("/")) path = path.substring(1);
                return fromAssets(path);
            }

            // Only HOST's pages stay here with the bridge; links elsewhere open in the browser.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if (HOST.equals(uri.getHost())) return false;
                try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
                catch (ActivityNotFoundException ignored) {}
                return true;
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            // Выбор файла: системное окно отдаёт Uri выбранного.
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb,
                                             WebChromeClient.FileChooserParams params) {
                // Only one chooser can be pending. An older callback is answered with null
                // (cancelled) before it is replaced, because WebView waits for every callback to
                // get an answer.
                if (fileChooserCallback != null) fileChooserCallback.onReceiveValue(null);
                fileChooserCallback = cb;
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.addCategory(Intent.CATEGORY_OPENABLE);
                pick.setType("*/*");
                try {
                    // The result returns through onActivityResult with REQUEST_PICK_FILE.
                    startActivityForResult(Intent.createChooser(pick, "Выберите файл"), REQUEST_PICK_FILE);
                } catch (ActivityNotFoundException e) {
                    // Clearing the field keeps onActivityResult from touching the callback.
                    // Returning false tells WebView the chooser was not shown.
                    fileChooserCallback = null;
                    return false;
                }
                return true;
            }

            // Странице разрешается только микрофон.
            @Override
            public void onPermissionRequest(final PermissionRequest req) {
                // Example: a request for audio and video is granted audio only. A request for
                // video only is denied.
                runOnUiThread(new Runnable() {
                    public void run() {
                        List<String> granted = new ArrayList<String>();
                        for (String r : req.getResources()) {
                            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) granted.add(r);
                        }
                        if (granted.isEmpty()) req.deny();
                        else req.grant(granted.toArray(new String[0]));
                    }
                });
            }
        });

        // The page sees this object as window.AndroidHost, and only methods annotated with
        // @JavascriptInterface are callable. WebView runs those calls on its own background
        // thread, which is why many Bridge methods hop to the UI thread.
        web.addJavascriptInterface(new Bridge(), "AndroidHost");

        currentWebView = web;
        setContentView(web);
        // Asked once at startup. The page learns the outcome only when recognition reports
        // "denied".
        askForMicrophone();
        // Loaded last, so the first page load already sees the clients and the bridge.
        web.loadUrl(START_URL);

        // Канал системных напоминаний.
        Reminders.ensureChannel(this);
    }

    /** Ответ системных окон выбора и сохранения файла. */
    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == REQUEST_PICK_FILE) {
            Uri[] picked = null;
            // Only one Uri is returned, since the pick intent asks for a single openable item.
            if (res == RESULT_OK && data != null && data.getData() != null) {
                picked = new Uri[]{ data.getData() };
            }
            if (fileChooserCallback != null) fileChooserCallback.onReceiveValue(picked);
            fileChooserCallback = null;
            return;
        }
        if (req == REQUEST_SAVE_FILE) {
            // The text is read and cleared before any check, so every outcome consumes it. Because
            // it is static, it outlives a recreated activity.
            String text = pendingSaveText;
            pendingSaveText = null;
            if (res != RESULT_OK || data == null || data.getData() == null) {
                sendSaveResult("cancelled", "");
                return;
            }
            if (text == null) {
                sendSaveResult("failed", "содержимое потерялось при выборе папки");
                return;
            }
            try (OutputStream os = getContentResolver().openOutputStream(data.getData())) {
                if (os == null) {
                    sendSaveResult("failed", "система не дала открыть файл для записи");
                    return;
                }
                os.write(text.getBytes(StandardCharsets.UTF_8));
                // The detail is the UTF-8 byte count, for example "привет" gives "12", because
                // each Cyrillic letter takes two bytes.
                sendSaveResult("saved", String.valueOf(text.getBytes(StandardCharsets.UTF_8).length));
            } catch (Exception e) {
                // On failure, the page receives only the exception class name, such as
                // "FileNotFoundException".
                sendSaveResult("failed", e.getClass().getSimpleName());
                Log.w(TAG, "не удалось сохранить файл: " + e.getClass().getSimpleName(), e);
            }
        }
    }

    /** Ожидающий ответ выбора файла. */
    private ValueCallback<Uri[]> fileChooserCallback;
    /**
     * These request codes tell the two system dialogs apart in onActivityResult.
     */
    private static final int REQUEST_PICK_FILE = 41;
    // Сохранение файла через системное окно.
    private static final int REQUEST_SAVE_FILE = 42;
    /** Текст, который ждёт выбора места сохранения. */
    private static String pendingSaveText;

    /** Окно, в которое уходят ответы озвучки и сохранения. */
    private static WebView currentWebView;

    /**
     * restoreSound is one shared Runnable instance, so removeCallbacks can cancel a delayed
     * restore that is still pending.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable restoreSound = new Runnable() {
        @Override public void run() { restoreSystemSound(); }
    };
    /**
     * Prevents a second mute or unmute. Without it, a mute taken twice would need two unmutes.
     */
    private boolean systemSoundMuted;

    // Встроенный текст в речь.
    private TextToSpeech tts;
    /**
     * Volatile because the bridge reads it from WebView's background thread through
     * speakOutAvailable.
     */
    private volatile boolean ttsReady;
    private static final String VOICE_PREFS = "aido-speech-out";
    private static final String VOICE_PREF_KEY = "voice";

    /** Инициализировать движок синтеза речи. */
    private void initTts() {
        try {
            // Setup is asynchronous. Until onInit succeeds, ttsReady stays false and speakLines
            // answers "error".
            tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                @Override public void onInit(int status) {
                    ttsReady = (status == TextToSpeech.SUCCESS);
                    if (!ttsReady) { Log.w(TAG, "движка озвучки на телефоне нет: " + status); return; }
                    try {
                        tts.setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build());
                    } catch (Exception e) { Log.w(TAG, "не вышло задать поток звука: " + e.getClass().getSimpleName()); }
                    // Every utterance id is forwarded to the page. An interrupted stop counts as
                    // "done".
                    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override public void onStart(String id) { notifySpokenState(id, "start"); }
                        @Override public void onDone(String id) { notifySpokenState(id, "done"); }
                        @Override public void onError(String id) { notifySpokenState(id, "error"); }
                        @Override public void onError(String id, int code) { notifySpokenState(id, "error"); }
                        @Override public void onStop(String id, boolean interrupted) { notifySpokenState(id, "done"); }
                    });
                }
            });
        } catch (Exception e) {
            // If the engine constructor throws, speech output stays off for the life of the
            // activity.
            tts = null; ttsReady = false;
            Log.w(TAG, "озвучка не поднялась: " + e.getClass().getSimpleName(), e);
        }
    }

    /** Языковой тег из веб-мира в Locale. */
    private Locale localeFor(String lang) {
        // The string is read as a BCP 47 tag, so "ru-RU" gives language "ru", country "RU". Only
        // null or empty falls back to "ru".
        return lang == null || lang.isEmpty() ? new Locale("ru") : Locale.forLanguageTag(lang);
    }

    /** Прочитать список реплик. Вызывается в UI-потоке. */
    private void speakLines(String linesJson, String lang) {
        // The id "aido:-1" becomes index "-1" in notifySpokenState, which the page receives
        // instead of a line index.
        if (tts == null || !ttsReady) { notifySpokenState("aido:-1", "error"); return; }
        JSONArray arr;
        // Null becomes an empty list. Nothing is spoken, but tts.stop() below still silences
        // current speech.
        try { arr = new JSONArray(linesJson == null ? "[]" : linesJson); }
        catch (Exception e) { Log.w(TAG, "список для озвучки не прочитался: " + e.getClass().getSimpleName()); notifySpokenState("aido:-1", "error"); return; }

        Locale loc = localeFor(lang);
        int langResult = tts.setLanguage(loc);
        // Any other setLanguage result goes on to voice selection.
        if (langResult == TextToSpeech.LANG_MISSING_DATA || langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
            Log.w(TAG, "речи для " + loc + " нет: " + langResult);
            notifySpokenState("aido:-1", "nolang");
            return;
        }
        Voice v = pickVoice(loc);
        if (v != null) {
            try { tts.setVoice(v); }
            catch (Exception e) { Log.w(TAG, "голос не принят: " + e.getClass().getSimpleName()); }
        }
        // Stops speech left from the previous call before the new queue starts.
        tts.stop();
        boolean first = true;
        // Example: ["Hi", "", "Bye"] queues "aido:0" with QUEUE_FLUSH, skips index 1, and queues
        // "aido:2" with QUEUE_ADD. Ids keep the array index so the page can match events to lines.
        for (int i = 0; i < arr.length(); i++) {
            String line = arr.optString(i, "").trim();
            if (line.isEmpty()) continue;
            String id = "aido:" + i;
            int r = tts.speak(line, first ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null, id);
            // A rejected speak call produces no listener event, so the error is reported here
            // directly.
            if (r != TextToSpeech.SUCCESS) notifySpokenState(id, "error");
            first = false;
        }
    }

    /**
     * Matches on language only and ignores country. LinkedHashSet keeps the engine's iteration
     * order, so the "first" fallbacks in pickVoice are stable for a given set. Returns an empty
     * set when the engine is not ready or fails.
     */
    private Set<Voice> voicesFor(Locale loc) {
        Set<Voice> out = new LinkedHashSet<Voice>();
        if (tts == null || !ttsReady) return out;
        Set<Voice> all;
        try { all = tts.getVoices(); }
        catch (Exception e) { return out; }
        if (all == null) return out;
        for (Voice voice : all) {
            try {
                Locale voiceLocale = voice.getLocale();
                if (voiceLocale == null) continue;
                if (voiceLocale.getLanguage().equals(loc.getLanguage())) out.add(voice);
            } catch (Exception ignored) {}
        }
        return out;
    }

    /**
     * Picks in this order: the saved name among the matching voices, then the first voice that
     * needs the network, then the first with quality at least QUALITY_HIGH, then the first voice.
     * A saved name for another language is ignored because the set is already filtered by
     * language.
     */
    private Voice pickVoice(Locale loc) {
        Set<Voice> voices = voicesFor(loc);
        if (voices.isEmpty()) return null;
        String name = getSharedPreferences(VOICE_PREFS, Context.MODE_PRIVATE)
                .getString(VOICE_PREF_KEY, "");
        if (name != null && !name.isEmpty()) {
            for (Voice v : voices) if (v.getName().equals(name)) return v;
        }
        for (Voice v : voices) if (v.isNetworkConnectionRequired()) return v;
        for (Voice v : voices) if (v.getQuality() >= Voice.QUALITY_HIGH) return v;
        return voices.iterator().next();
    }

    /**
     * Each entry is {name, display, network, quality, chosen}, with display equal to name.
     * "chosen" compares with the engine's current voice, not with the saved preference.
     */
    private String voicesJson(Locale loc) {
        JSONArray arr = new JSONArray();
        if (tts == null || !ttsReady) return arr.toString();
        Set<Voice> voices = voicesFor(loc);
        if (voices.isEmpty()) return arr.toString();
        Voice current = null;
        try { current = tts.getVoice(); } catch (Exception ignored) {}
        for (Voice v : voices) {
            try {
                JSONObject o = new JSONObject();
                o.put("name", v.getName());
                o.put("display", v.getName());
                o.put("network", v.isNetworkConnectionRequired());
                o.put("quality", v.getQuality());
                o.put("chosen", current != null && current.getName().equals(v.getName()));
                arr.put(o);
            } catch (Exception ignored) {}
        }
        return arr.toString();
    }

    /**
     * Example: "aido:3" sends index "3". A null id or any id without the prefix sends "-1".
     * Posting through the static WebView lets TTS callbacks on other threads reach the page, and
     * the quoted arguments keep the values as plain JS strings.
     */
    private void notifySpokenState(String utteranceId, final String state) {
        final WebView target = currentWebView;
        if (target == null) return;
        final String idx = (utteranceId != null && utteranceId.startsWith("aido:"))
                ? utteranceId.substring("aido:".length()) : "-1";
        final String js = "window.__vnSpokenState && window.__vnSpokenState("
                + JSONObject.quote(idx) + "," + JSONObject.quote(state) + ")";
        target.post(new Runnable() { @Override public void run() { target.evaluateJavascript(js, null); } });
    }

    /** Дать знать вебу, чем кончилось сохранение. */
    private void sendSaveResult(final String status, final String detail) {
        // Safe to call from the save worker thread, because the script is posted to the WebView's
        // own thread.
        final WebView w = currentWebView;
        if (w == null) return;
        final String js = "window.__vnSave && window.__vnSave(" + JSONObject.quote(status) + ","
                + JSONObject.quote(detail) + ")";
        w.post(new Runnable() { @Override public void run() { w.evaluateJavascript(js, null); } });
    }

    /**
     * Записать файл прямо в папку «Загрузки» (без системного окна).
     * Возвращает описание ошибки или null при успехе.
     */
    private String saveToDownloads(String name, String text) {
        try {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            // An empty text yields a message instead of an empty file. A null text throws inside
            // the try, so the method returns "NullPointerException".
            if (bytes.length == 0) return "сохранять нечего — список дел пуст";
            // On Android 10 and later the file is created through MediaStore Downloads. Its MIME
            // type is always application/json, whatever the name is.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                cv.put(MediaStore.MediaColumns.MIME_TYPE, "application/json");
                Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                if (uri == null) return "система не дала создать файл";
                try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                    if (os == null) return "система не дала открыть файл";
                    os.write(bytes);
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (!dir.exists() && !dir.mkdirs()) return "нет папки загрузок";
                File out = new File(dir, name);
                // Example: a name like "../x" resolves outside Downloads and is rejected, while
                // "notes.json" passes. An existing file with the same name is overwritten.
                if (!out.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    return "недопустимое имя файла";
                }
                try (FileOutputStream os = new FileOutputStream(out)) {
                    os.write(bytes);
                }
            }
            // null means success. Callers turn it into "saved" plus a byte count.
            return null;
        } catch (Exception e) {
            Log.w(TAG, "не удалось сохранить файл: " + e.getClass().getSimpleName(), e);
            return e.getClass().getSimpleName();
        }
    }

    /**
     * После обновления приложения снести Service Worker и кэши WebView,
     * чтобы страница не осталась старой копией. Данные страницы не трогаются.
     */
    private void resetStaleCopiesIfUpgraded() {
        // "installed" holds the last version name seen.
        SharedPreferences prefs = getSharedPreferences("voicenotes-app", MODE_PRIVATE);
        String now = versionName();
        // The first run stores "", so any non-empty version triggers cleanup. If the version
        // lookup fails and gives "", cleanup is skipped and nothing is recorded.
        if (now.isEmpty() || now.equals(prefs.getString("installed", ""))) return;

        // Runs before any WebView is created, so these folders are not in use yet. Only caches and
        // Service Worker data are deleted, not DOM storage or databases.
        File root = new File(getFilesDir().getParentFile(), "app_webview");
        deleteTree(new File(root, "Default/Service Worker"));
        deleteTree(new File(root, "Default/Cache"));
        deleteTree(new File(root, "Default/Code Cache"));

        prefs.edit().putString("installed", now).apply();
    }

    /**
     * Deletes depth-first, so directories are emptied before their own delete. Failed deletes are
     * ignored.
     */
    private static void deleteTree(File f) {
        if (f == null || !f.exists()) return;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    private String versionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** Отдать один файл из assets. */
    private WebResourceResponse fromAssets(String relative) {
        try {
            // The open stream is handed to WebView as the response body. A null charset lets
            // WebView decide the encoding.
            InputStream in = getAssets().open("www/" + relative);
            Map<String, String> headers = new HashMap<String, String>();
            // Ответ не кэшируется.
            headers.put("Cache-Control", "no-store");
            return new WebResourceResponse(typeOf(relative), null, 200, "OK", headers, in);
        } catch (IOException e) {
            // A missing asset becomes a 404 with an empty body, not an exception.
            return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
                    new HashMap<String, String>(),
                    new ByteArrayInputStream(new byte[0]));
        }
    }

    private static String typeOf(String path) {
        // Lowercased first, so "APP.JS" gives text/javascript. Unknown extensions fall back to
        // application/octet-stream.
        String p = path.toLowerCase();
        if (p.endsWith(".html")) return "text/html";
        if (p.endsWith(".js")) return "text/javascript";
        if (p.endsWith(".css")) return "text/css";
        if (p.endsWith(".json")) return "application/json";
        if (p.endsWith(".webmanifest")) return "application/manifest+json";
        if (p.endsWith(".wasm")) return "application/wasm";
        if (p.endsWith(".svg")) return "image/svg+xml";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".ico")) return "image/x-icon";
        return "application/octet-stream";
    }

    /** Вернуть ответ в веб-страницу. */
    private void deliverAnswer(final String name, final String answerJson) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (web == null) return;
                // name is quoted, but answerJson is spliced in raw as the second argument, so it
                // must already be valid JSON text. The fallback no-op keeps the call harmless if
                // the page has no __vnAnswer.
                String js = "(window.__vnAnswer||function(){})("
                        + JSONObject.quote(name) + "," + answerJson + ");";
                web.evaluateJavascript(js, null);
            }
        });
    }

    // === Распознавание речи — нативное, через SpeechRecognizer ===
    //
    // Результат кладётся в SharedPreferences, а страница забирает его
    // через takeSpeech().

    private SpeechRecognizer recognizer;
    /** Распознавание ещё не отдало результата. */
    private boolean speechPending;
    /** Последний частичный результат — на случай, если итог пуст. */
    private String lastPartial = "";

    private boolean hasSpeech() {
        return SpeechRecognizer.isRecognitionAvailable(this);
    }

    /** Заглушить музыку и системные звуки на время распознавания. */
    private void hushSystemSound() {
        if (systemSoundMuted) return;
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        try {
            // Flag 0 changes volume without showing system volume UI.
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
            am.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);
            // Set only after both adjustments succeed, so a throw leaves the state marked unmuted.
            systemSoundMuted = true;
        } catch (Exception ignored) {}
    }

    /** Вернуть звук, если он был заглушён. */
    private void restoreSystemSound() {
        // Cancels any delayed restore first, so a direct restore is not repeated later.
        main.removeCallbacks(restoreSound);
        if (!systemSoundMuted) return;
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            try {
                am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                am.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
            } catch (Exception ignored) {}
        }
        // Cleared even if the unmute threw, so the next hush call mutes again.
        systemSoundMuted = false;
    }

    /** Вернуть звук с задержкой в полторы секунды. */
    private void restoreSystemSoundSoon() {
        main.removeCallbacks(restoreSound);
        // Waits 1500 ms after an answer before unmuting, so a restore that is still pending gets
        // replaced rather than stacked.
        main.postDelayed(restoreSound, 1500);
    }

    /** Запустить распознавание; повторный вызов во время прослушивания его останавливает. */
    private void listen(String lang) {
        // Acts as a toggle: calling again while a result is pending stops listening instead of
        // starting a second session.
        if (speechPending) {
            stopListening();
            return;
        }
        if (!hasSpeech()) {
            answerSpeech("", "unavailable");
            return;
        }

        // Старый ответ, если не забран, больше не нужен.
        SharedPreferences prefs = getSharedPreferences(SPEECH_STORE, MODE_PRIVATE);
        // Drops an answer the page never collected, so takeSpeech cannot return a result from an
        // earlier session.
        prefs.edit().remove(SPEECH_KEY).apply();
        lastPartial = "";

        releaseRecognizer();

        Intent ri = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        ri.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // lang is passed unchanged to the recognizer, so its format is up to the page.
        ri.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
        ri.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        ri.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        ri.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
        // Паузы тишины, после которых распознавание заканчивается.
        ri.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 4000L);
        ri.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 5000L);
        ri.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 2000L);

        try {
            recognizer = SpeechRecognizer.createSpeechRecognizer(this);
            recognizer.setRecognitionListener(new SpeechListener());
            // Set before startListening, so a callback that arrives at once sees a pending session
            // and can clear it.
            speechPending = true;
            recognizer.startListening(ri);
        } catch (Exception e) {
            // Failing to start reports "unavailable", just as a device without recognition does.
            speechPending = false;
            releaseRecognizer();
            answerSpeech("", "unavailable");
        }
    }

    /**
     * Остановить прослушивание. Если за 6 с результат так и не пришёл,
     * ответить странице «no-speech».
     */
    private void stopListening() {
        final SpeechRecognizer r = recognizer;
        if (r == null) return;
        try { r.stopListening(); }
        catch (Exception ignored) {}
        // A 6000 ms watchdog. If onResults or onError arrives first, speechPending is already
        // false, or a newer session has its own recognizer, and the watchdog does nothing.
        main.postDelayed(new Runnable() {
            @Override public void run() {
                if (!speechPending || recognizer != r) return; // успел придти результат
                speechPending = false;
                releaseRecognizer();
                answerSpeech("", "no-speech");
            }
        }, 6000);
    }

    private void releaseRecognizer() {
        SpeechRecognizer r = recognizer;
        // The field is nulled before destroy, so any call reached during teardown sees no
        // recognizer.
        recognizer = null;
        if (r == null) return;
        try { r.destroy(); }
        catch (Exception ignored) {}
    }

    /** Первый вариант распознавания или пустая строка. */
    private static String firstResult(Bundle results) {
        // Returns only the first alternative, trimmed. Null or missing lists give "".
        if (results == null) return "";
        ArrayList<String> list =
                results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (list == null || list.isEmpty()) return "";
        String s = list.get(0);
        return s == null ? "" : s.trim();
    }

    /** Код ошибки распознавания в код для веба. */
    private static String errorName(int code) {
        // Examples: ERROR_SERVER gives "network", ERROR_SPEECH_TIMEOUT gives "no-speech", and
        // ERROR_CLIENT gives "busy". Unlisted codes give "error".
        switch (code) {
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
            case SpeechRecognizer.ERROR_SERVER:
                return "network";
            case SpeechRecognizer.ERROR_NO_MATCH:
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return "no-speech";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "denied";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
            case SpeechRecognizer.ERROR_CLIENT:
                return "busy";
            default:
                return "error";
        }
    }

    /** Частичный результат — сразу в страницу. */
    private void sendPartial(final String text) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (web == null) return;
                try {
                    // The script does nothing if the page has not defined __vnSpeechPartial.
                    String js = "window.__vnSpeechPartial&&window.__vnSpeechPartial("
                            + JSONObject.quote(text) + ")";
                    web.evaluateJavascript(js, null);
                } catch (Exception ignored) {}
            }
        });
    }

    /** Сложить ответ распознавания и позвать страницу его забрать. */
    private void answerSpeech(String text, String error) {
        // Stores {"text": ..., "error": ...}, for example {"text":"купить хлеб","error":""}, then
        // pings the page, which collects it with takeSpeech. If building or storing the JSON
        // throws, the page is not pinged and the sound stays muted.
        try {
            JSONObject o = new JSONObject();
            o.put("text", text);
            o.put("error", error);
            SharedPreferences prefs =
                    getSharedPreferences(SPEECH_STORE, MODE_PRIVATE);
            prefs.edit().putString(SPEECH_KEY, o.toString()).apply();
        } catch (Exception e) {
            return;
        }
        // Cleared so a partial result cannot leak into the next session.
        lastPartial = "";
        restoreSystemSoundSoon();
        runOnUiThread(new Runnable() {
            public void run() {
                if (web != null) {
                    web.evaluateJavascript("window.__vnSpeech&&window.__vnSpeech()", null);
                }
            }
        });
    }

    /** Слушатель распознавания. */
    private class SpeechListener implements RecognitionListener {

        /**
         * These callbacks carry no data the page uses.
         */
        public void onReadyForSpeech(Bundle p) {}
        public void onBeginningOfSpeech() {}
        public void onRmsChanged(float rmsdB) {}
        public void onBufferReceived(byte[] buffer) {}
        public void onEndOfSpeech() {}
        @Override public void onEvent(int eventType, Bundle params) {}

        @Override
        public void onPartialResults(Bundle partialResults) {
            String t = firstResult(partialResults);
            if (!t.isEmpty()) {
                // Keeps the latest non-empty partial result as a fallback in case the final result
                // is empty.
                lastPartial = t;
                sendPartial(t);
            }
        }

        @Override
        public void onResults(Bundle results) {
            // Clearing the flag first disarms the stopListening watchdog.
            speechPending = false;
            releaseRecognizer();
            String text = firstResult(results);
            // Example: final list empty, last partial "hello" gives text "hello" with no error.
            // Both empty gives "no-speech".
            if (text.isEmpty()) text = lastPartial;
            answerSpeech(text, text.isEmpty() ? "no-speech" : "");
        }

        @Override
        public void onError(int error) {
            speechPending = false;
            releaseRecognizer();
            // Тишина после сказанного: отдать последний частичный результат.
            boolean emptyAfterSpeech = (error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
                    || error == SpeechRecognizer.ERROR_NO_MATCH);
            // A timeout or no-match after some partial text is treated as success with that text.
            if (emptyAfterSpeech && !lastPartial.isEmpty()) {
                answerSpeech(lastPartial, "");
                return;
            }
            answerSpeech("", errorName(error));
        }
    }

    // === Мост ===

    private class Bridge {

        /** Сохранить файл в «Загрузки» и сообщить странице итог. */
        @JavascriptInterface
        public void saveFile(final String name, final String content) {
            // Each save gets its own thread so disk work stays off WebView's bridge thread. The
            // outcome comes back through __vnSave.
            new Thread(new Runnable() {
                public void run() {
                    String err = saveToDownloads(name, content);
                    sendSaveResult(err == null ? "saved" : "failed",
                            err == null ? String.valueOf(content.getBytes(StandardCharsets.UTF_8).length) : err);
                }
            }).start();
        }

        /** Сохранить файл через системное окно: текст ждёт ответа в onActivityResult. */
        @JavascriptInterface
        public void saveFileAs(final String name, final String content) {
            pendingSaveText = content;
            runOnUiThread(new Runnable() {
                public void run() {
                    Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    save.addCategory(Intent.CATEGORY_OPENABLE);
                    save.setType("application/json");
                    save.putExtra(Intent.EXTRA_TITLE, name);
                    try {
                        startActivityForResult(save, REQUEST_SAVE_FILE);
                    } catch (ActivityNotFoundException e) {
                        pendingSaveText = null;
                        sendSaveResult("failed", e.getClass().getSimpleName());
                    }
                }
            });
        }

        @JavascriptInterface
        public boolean speechAvailable() { return hasSpeech(); }

        /** Приглушить звук и начать распознавание. */
        @JavascriptInterface
        public void startSpeech(final String lang) {
            // Cancels a pending delayed restore and mutes before listen runs, on the UI thread where
            // the restore runs. Otherwise an earlier restore could unmute sound during the new session.
            runOnUiThread(new Runnable() {
                public void run() {
                    main.removeCallbacks(restoreSound);
                    hushSystemSound();
                    listen(lang);
                }
            });
        }

        /** Забрать результат распознавания, если он есть. */
        @JavascriptInterface
        public String takeSpeech() {
            // Read-and-remove: commit writes synchronously, so a second call right after returns
            // "".
            SharedPreferences prefs = getSharedPreferences(SPEECH_STORE, MODE_PRIVATE);
            String pending = prefs.getString(SPEECH_KEY, "");
            if (pending == null || pending.isEmpty()) return "";
            prefs.edit().remove(SPEECH_KEY).commit();
            return pending;
        }

        @JavascriptInterface
        public boolean speakOutAvailable() { return ttsReady; }

        @JavascriptInterface
        public void speakQueue(final String linesJson, final String lang) {
            // speakLines touches the TTS engine, so it is moved to the UI thread as its contract
            // requires.
            runOnUiThread(new Runnable() { public void run() { speakLines(linesJson, lang); } });
        }

        @JavascriptInterface
        public void stopSpeak() {
            runOnUiThread(new Runnable() {
                public void run() { if (tts != null) tts.stop(); }
            });
        }

        @JavascriptInterface
        public String speakVoices(String lang) {
            // Called on the bridge thread and returns "[]" when the engine is not ready.
            return voicesJson(localeFor(lang));
        }

        @JavascriptInterface
        public void speakSetVoice(String name) {
            // Changes only the stored name. The voice switches on the next speakQueue, through
            // pickVoice.
            getSharedPreferences(VOICE_PREFS, Context.MODE_PRIVATE)
                    .edit().putString(VOICE_PREF_KEY, name == null ? "" : name).apply();
        }

        @JavascriptInterface
        public String speakVoice() {
            String n = getSharedPreferences(VOICE_PREFS, Context.MODE_PRIVATE)
                    .getString(VOICE_PREF_KEY, "");
            return n == null ? "" : n;
        }

        @JavascriptInterface
        public void stopSpeech() {
            runOnUiThread(new Runnable() {
                public void run() { stopListening(); }
            });
        }

        @JavascriptInterface
        public boolean notificationsAvailable() { return mayNotify(); }

        /**
         * Попросить разрешение на уведомления. Если оно уже есть — true;
         * иначе ответ придёт странице позже через window.__vnNotify.
         */
        @JavascriptInterface
        public boolean askForNotifications() {
            // Below API 33 notifications need no runtime permission, so the answer is always true
            // there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED) return true;
            // The answer arrives later in onRequestPermissionsResult, which calls __vnNotify.
            runOnUiThread(new Runnable() {
                public void run() {
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            ASK_FOR_NOTIFICATIONS);
                }
            });
            return false;
        }

        @JavascriptInterface
        public boolean syncReminders(String json) {
            // Returns true whatever Reminders.sync did, unless it throws.
            Reminders.sync(MainActivity.this, json);
            return true;
        }

        /** Сетевой запрос в отдельном потоке; ответ уходит в страницу. */
        @JavascriptInterface
        public void request(final String name, final String method,
                            final String headersJson, final String body) {
            // Each request runs on its own thread. deliverAnswer moves the answer back to the UI
            // thread and tags it with name, so the page can match it.
            new Thread(new Runnable() {
                public void run() {
                    String answer = Http.call(name, method, headersJson, body);
                    deliverAnswer(name, answer);
                }
            }).start();
        }

        @JavascriptInterface
        public boolean canRequest() { return true; }
    }

private static final String SPEECH_STORE = "voicenotes-speech";
private static final String SPEECH_KEY = "pending";

private static final int ASK_FOR_NOTIFICATIONS = 2;

private static final String TAG = "Aido";

private void askForMicrophone() {
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) return;
    // The answer comes back with ASK_FOR_MIC, which onRequestPermissionsResult ignores.
    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, ASK_FOR_MIC);
}

private boolean mayNotify() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
    return checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
}

@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(requestCode, permissions, results);
    // Only the notification request is reported to the page.
    if (requestCode != ASK_FOR_NOTIFICATIONS) return;
    boolean allowed = mayNotify();
    // Re-checks with mayNotify instead of reading the results array. web is used here, so this
    // assumes the activity still has its WebView.
    web.evaluateJavascript("window.__vnNotify&&window.__vnNotify(" + (allowed ? "true" : "false") + ")", null);
}

    // === Клавиши ===

@Override
public boolean onKeyDown(int key, KeyEvent event) {
    // «Назад» листает историю страницы.
    if (key == KeyEvent.KEYCODE_BACK && web != null && web.canGoBack()) {
        // Consumes Back while page history remains, and lets the activity handle it only on the
        // first page.
        web.goBack();
        return true;
    }
    return super.onKeyDown(key, event);
}

@Override
protected void onStop() {
    if (tts != null) {
        try { tts.stop(); }
        catch (Exception e) { Log.w(TAG, "голос не остановился: " + e.getClass().getSimpleName()); }
    }
    // The index "-1" with state "stop" lets the page reset its speaking state when the screen goes
    // to the background.
    notifySpokenState("aido:-1", "stop");
    super.onStop();
}

@Override
protected void onDestroy() {
    if (tts != null) {
        // shutdown frees the engine. Fields are cleared afterwards, so bridge calls that arrive
        // later see speech output as unavailable.
        try { tts.stop(); tts.shutdown(); }
        catch (Exception e) { Log.w(TAG, "озвучка не погасилась: " + e.getClass().getSimpleName()); }
        tts = null; ttsReady = false;
    }
    releaseRecognizer();
    // Unmutes at once, so a mute from recognition does not outlive the activity, even if a delayed
    // restore was still pending.
    restoreSystemSound();
    if (web != null) {
        // Nulling web afterwards makes posted page callbacks skip their work.
        web.destroy();
        if (currentWebView == web) currentWebView = null;
        web = null;
    }
    super.onDestroy();
}
}
