/*
 * Forwards speech recognizer callbacks to the page through MainActivity.sendSpeechEvent as result,
 * end or error events. Partial and final results both send the top hypothesis. Only a final result
 * or an error closes the session, with end or error. Audio level, buffer and speech-boundary
 * callbacks are ignored.
 */
package app.sync;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

import tech.fenvirel.nura.MainActivity;

public final class SpeechListener implements RecognitionListener {
    public final MainActivity activity;
    public SpeechListener(MainActivity activity) { this.activity = activity; }

    @Override public void onReadyForSpeech(Bundle p) {}
    @Override public void onBeginningOfSpeech() {}
    @Override public void onRmsChanged(float rms) {}
    @Override public void onBufferReceived(byte[] buf) {}
    @Override public void onEndOfSpeech() {}
    @Override public void onEvent(int type, Bundle p) {}

    @Override public void onError(int error) {
        // No match and speech timeout count as a normal end that carries the retry hint. Any other
        // code, for example a network error, is sent as error with the same text.
        boolean status = error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT;
        MainActivity a = activity;
        a.sendSpeechEvent(status ? "end" : "error", "message", "Couldn't hear that. Try again.");
    }

    @Override public void onPartialResults(Bundle partial) { deliverResults(partial, false); }
    @Override public void onResults(Bundle r) { deliverResults(r, true); }

    public void deliverResults(Bundle b, boolean fin) {
        // Only the first entry is sent, since hypotheses come best first. An empty or missing list
        // sends no result, but a final call still sends end so the page can stop listening.
        ArrayList<String> list = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        MainActivity a = activity;
        if (list != null && !list.isEmpty()) a.sendSpeechEvent("result", "text", list.get(0));
        if (fin) a.sendSpeechEvent("end", null, null);
    }
}
