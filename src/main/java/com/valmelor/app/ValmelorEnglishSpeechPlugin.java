/*
 * Speaks short English text through the Android speech engine and resolves the call once speech
 * actually starts. Every state change runs on the main looper through main, so the fields need no
 * locking. Only one utterance is pending at a time, and a new request or a pause cancels the
 * previous one. The engine is created lazily; engineGeneration drops init callbacks from engines
 * that were released. Each request is settled exactly once, by a progress callback, a failure or a
 * six-second timeout.
 */
package com.valmelor.app;

import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

@CapacitorPlugin(name = "ValmelorEnglishSpeech")
public final class ValmelorEnglishSpeechPlugin extends Plugin {
  private static final long START_TIMEOUT_MS = 6_000;

  private final Handler main = new Handler(Looper.getMainLooper());
  private TextToSpeech engine;
  /**
   * The single request awaiting a start or failure; takePending is the only place that clears it.
   */
  private PendingUtterance pending;
  /**
   * True only after the progress listener was installed and until releaseEngine; while false with
   * a non-null engine, initialization is still in progress.
   */
  private boolean ready;
  private boolean destroyed;
  private int engineGeneration;
  /**
   * Gives each utterance a unique id, such as "medical-english-1", so callbacks for older
   * utterances can be told apart.
   */
  private long requestSequence;

  private static final class PendingUtterance {
    final PluginCall callContext;
    final String text;
    final String language;
    final String utteranceId;
    Runnable timeoutTask;

    PendingUtterance(
      PluginCall callContext,
      String text,
      String language,
      String utteranceId
    ) {
      this.callContext = callContext;
      this.text = text;
      this.language = language;
      this.utteranceId = utteranceId;
    }
  }

  @Override
  protected void handleOnDestroy() {
    // Posted so that it runs after tasks already queued; from then on, start rejects every
    // request.
    main.post(() -> {
      destroyed = true;
      cancelSpeech();
      releaseEngine();
    });
  }

  @Override
  protected void handleOnPause() {
    main.post(this::cancelSpeech);
  }

  @PluginMethod
  public void speak(PluginCall call) {
    String language = call.getString("lang");
    String rawText = call.getString("text");
    String text = rawText == null ? "" : rawText.trim();
    // Only these two exact tags are accepted; "en" or "en-AU" is rejected.
    if (!"en-US".equals(language) && !"en-GB".equals(language)) {
      call.reject("Unsupported English locale", "VOICE_UNAVAILABLE");
      return;
    }
    // Text must be 1 to 256 characters after trimming.
    if (text.isEmpty() || text.length() > 256) {
      call.reject("Invalid speech text", "SPEECH_FAILED");
      return;
    }
    main.post(() -> start(call, text, language));
  }

  @PluginMethod
  public void stop(PluginCall call) {
    main.post(() -> {
      cancelSpeech();
      call.resolve();
    });
  }

  private void start(PluginCall call, String text, String language) {
    if (destroyed) {
      call.reject("Speech bridge closed", "SPEECH_FAILED");
      return;
    }
    // Supersedes any earlier request, rejecting its call as cancelled.
    cancelSpeech();
    PendingUtterance request = new PendingUtterance(
      call,
      text,
      language,
      "medical-english-" + (++requestSequence)
    );
    pending = request;
    request.timeoutTask = () -> {
      // The identity check keeps a stale timeout from touching a newer request.
      if (pending != request) return;
      boolean hadActiveSpeech = ready;
      rejectPending("Speech did not start", "SPEECH_FAILED");
      // If the engine never became ready, it is released so that the next request builds a fresh
      // one; a ready engine is only stopped.
      if (!hadActiveSpeech) releaseEngine();
      else stopEngine();
    };
    main.postDelayed(request.timeoutTask, START_TIMEOUT_MS);

    if (ready) {
      submit(request);
      return;
    }

    // If engine is non-null but not ready, initialization is already running, and onEngineReady
    // will pick up whatever request is pending by then.
    if (engine == null) initializeEngine();
  }

  private void initializeEngine() {
    // The generation is captured for the init callback. For example, init takes generation 1, a
    // timeout release bumps it to 2, and the late callback carrying 1 is then ignored.
    int generation = ++engineGeneration;
    try {
      engine = new TextToSpeech(
        getContext().getApplicationContext(),
        status -> main.post(() -> onEngineReady(generation, status))
      );
    } catch (RuntimeException error) {
      releaseEngine();
      rejectPending("System speech engine unavailable", "SPEECH_FAILED");
    }
  }

  private void onEngineReady(int generation, int status) {
    if (generation != engineGeneration || engine == null || destroyed) return;
    if (status != TextToSpeech.SUCCESS) {
      releaseEngine();
      rejectPending("System speech engine unavailable", "SPEECH_FAILED");
      return;
    }
    try {
      int callbackStatus = engine.setOnUtteranceProgressListener(
        new UtteranceProgressListener() {
          @Override
          public void onStart(String utteranceId) {
            main.post(() -> resolveStarted(utteranceId));
          }

          @Override
          public void onDone(String utteranceId) {
            // onDone also resolves, for engines that report completion without a start; once
            // pending is cleared, the second call is ignored.
            main.post(() -> resolveStarted(utteranceId));
          }

          @Override
          public void onError(String utteranceId) {
            main.post(() -> rejectUtterance(utteranceId, "SPEECH_FAILED"));
          }

          @Override
          public void onError(String utteranceId, int errorCode) {
            String code = errorCode == TextToSpeech.ERROR_NOT_INSTALLED_YET
              ? "VOICE_UNAVAILABLE"
              : "SPEECH_FAILED";
            main.post(() -> rejectUtterance(utteranceId, code));
          }

          @Override
          public void onStop(String utteranceId, boolean interrupted) {
            // Fires when stopEngine interrupts speech; by then cancelSpeech has usually cleared
            // pending, so the id check ignores it.
            main.post(() -> rejectUtterance(utteranceId, "SPEECH_FAILED"));
          }
        }
      );
      if (callbackStatus != TextToSpeech.SUCCESS) {
        releaseEngine();
        rejectPending("System speech callbacks unavailable", "SPEECH_FAILED");
        return;
      }
      ready = true;
      PendingUtterance request = pending;
      // Submits whichever request is current when the engine becomes ready, not necessarily the
      // one that triggered initialization.
      if (request != null) submit(request);
    } catch (RuntimeException error) {
      releaseEngine();
      rejectPending("System speech engine unavailable", "SPEECH_FAILED");
    }
  }

  private void submit(PendingUtterance request) {
    try {
      Locale locale = Locale.forLanguageTag(request.language);
      if (!selectVoice(locale)) {
        rejectPending("Requested English voice is unavailable", "VOICE_UNAVAILABLE");
        return;
      }
      // QUEUE_FLUSH below discards anything still queued, so only this utterance plays.
      engine.setSpeechRate(0.94f);
      int status = engine.speak(request.text, TextToSpeech.QUEUE_FLUSH, null, request.utteranceId);
      if (status != TextToSpeech.SUCCESS) {
        rejectPending("System speech rejected the request", "SPEECH_FAILED");
      }
    } catch (RuntimeException error) {
      rejectPending("System speech rejected the request", "SPEECH_FAILED");
    }
  }

  /**
   * Tries matching voices from highest quality, then lowest latency, then by name. It reads the
   * voice back, because only a matching name from getVoice confirms the switch; it returns false
   * when no candidate holds.
   */
  private boolean selectVoice(Locale locale) {
    Collection<Voice> voices = engine.getVoices();
    if (voices == null) return false;
    List<Voice> candidates = voices
      .stream()
      .filter(voice -> matches(voice, locale))
      .sorted(
        Comparator.comparingInt(Voice::getQuality).reversed()
          .thenComparingInt(Voice::getLatency)
          .thenComparing(Voice::getName)
      )
      .collect(Collectors.toList());
    for (Voice candidate : candidates) {
      int status = engine.setVoice(candidate);
      if (status != TextToSpeech.SUCCESS) continue;
      Voice selected = engine.getVoice();
      if (matches(selected, locale) && candidate.getName().equals(selected.getName())) return true;
    }
    return false;
  }

  private static boolean matches(Voice voice, Locale locale) {
    if (voice == null || voice.isNetworkConnectionRequired()) return false;
    Locale actual = voice.getLocale();
    Set<String> features = voice.getFeatures();
    // Both language and country must match, so an en-GB voice never serves an en-US request;
    // voices that need a network connection or are not installed are excluded.
    return actual != null
      && locale.getLanguage().equals(actual.getLanguage())
      && locale.getCountry().equals(actual.getCountry())
      && (features == null || !features.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED));
  }

  private void resolveStarted(String utteranceId) {
    PendingUtterance request = pending;
    // Callbacks for any utterance other than the pending one are ignored.
    if (request == null || !request.utteranceId.equals(utteranceId)) return;
    request = takePending();
    JSObject response = new JSObject();
    response.put("lang", request.language);
    request.callContext.resolve(response);
  }

  private void rejectUtterance(String utteranceId, String code) {
    PendingUtterance request = pending;
    if (request == null || !request.utteranceId.equals(utteranceId)) return;
    rejectPending("System speech did not start", code);
  }

  private void rejectPending(String message, String code) {
    PendingUtterance request = takePending();
    if (request != null) request.callContext.reject(message, code);
  }

  private PendingUtterance takePending() {
    PendingUtterance request = pending;
    pending = null;
    // Removing the timeout once the request is settled stops it from firing later.
    if (request != null && request.timeoutTask != null) {
      main.removeCallbacks(request.timeoutTask);
    }
    return request;
  }

  private void cancelSpeech() {
    rejectPending("Speech cancelled", "SPEECH_FAILED");
    // An engine that is still initializing has no speech to stop.
    if (ready) stopEngine();
  }

  private void stopEngine() {
    TextToSpeech localEngine = engine;
    if (localEngine == null) return;
    try {
      localEngine.stop();
    } catch (RuntimeException ignored) {
    }
  }

  private void releaseEngine() {
    // Bumping the generation makes any init callback still in flight stale, and clearing ready
    // forces the next request to initialize again.
    engineGeneration += 1;
    ready = false;
    TextToSpeech localEngine = engine;
    engine = null;
    if (localEngine == null) return;
    try {
      localEngine.shutdown();
    } catch (RuntimeException ignored) {
    }
  }
}
