/*
 * Drives the speech object through the page bridge under Robolectric. Each test binds it on a
 * freshly started page, calls its methods with JSON argument arrays, then stands in for the engine
 * through the text-to-speech and recognizer shadows and checks the scripts the object sends back.
 * Speaking waits for the engine instance, fires its init callback by hand, and checks the text,
 * the locale and the shutdown. Listening fires results or errors on the recognizer and checks the
 * callback script, the recognizer's teardown and the continuous-mode dialog. A custom shadow makes
 * recognizer creation throw to cover the failure answer.
 */
package oz.toto.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

/** OZTotoSpeach speaking and listening. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
	/**
	 * Rebuilt by startPage before every test, so each test gets its own activity, view and
	 * runtime.
	 */
	TestSupport.Page page;
	/**
	 * Bridge id the speech object was bound under; page.call uses it to route each method call.
	 */
	int speech;

	@Before
	public void startPage() throws Exception {
		page = new TestSupport.Page("speech");
		speech = page.bind("OZTotoSpeach");
	}

	/**
	 * Packs recognition candidates in order, the way a recognizer hands them to onResults; the
	 * tests below show only the first candidate is reported.
	 */
	private static Bundle results(String... texts) {
		Bundle bundle = new Bundle();
		bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
		return bundle;
	}

	@Test
	public void speakUsesTheOptionsLocaleAndStopsWhenTheViewIsDetached() {
		// Registers Korean as available in the shadow engine so that the ko-KR option can be
		// applied to it.
		ShadowTextToSpeech.addLanguageAvailability(Locale.KOREA);
		page.call(speech, "setOption", "[{\"locale\": \"ko-KR\", \"readyMessage\": \"Ready!\"}]");
		page.call(speech, "speak", "[\"annyeong\"]");
		// The engine may be created later through the main looper, so waitFor keeps idling it
		// until an instance exists.
		TestSupport.waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The shadow never finishes initialisation by itself; the text passed to speak before this
		// point is spoken only once onInit reports SUCCESS.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("annyeong", shadowOf(tts).getLastSpokenText());
		assertEquals(Locale.KOREA, shadowOf(tts).getCurrentLanguage());

		// Replacing the content view detaches the web view, and that alone has to shut the engine
		// down.
		page.activity.setContentView(new View(page.activity));
		assertTrue(shadowOf(tts).isShutdown());
	}

	@Test
	public void singleShotListeningReportsTheResultAndEnds() {
		page.call(speech, "startListening", "[false, false]");
		TestSupport.waitFor(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null);
		SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(recognizer).getLastRecognizerIntent().getAction());

		// Two candidates are given; only the first reaches the page, with its quotes escaped in
		// the JSON, and single-shot mode then destroys the recognizer.
		shadowOf(recognizer).triggerOnResults(results("say \"hi\"", "say high"));
		assertEquals("OZTotoFramework.prototype.__dispatchCallback__(\"OZTotoSpeach.startListening.event\", {\"result\":\"success\", \"text\":\"say \\\"hi\\\"\"}, 5, 0);",
				page.script("startListening.event"));
		assertTrue(shadowOf(recognizer).isDestroyed());

		// A second start must build a fresh recognizer, so the wait is for the latest one to
		// differ from the destroyed one.
		page.call(speech, "startListening", "[false, false]");
		TestSupport.waitFor(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != recognizer);
		// ERROR_NO_MATCH still answers the page, with empty text rather than no event at all.
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		assertTrue(page.script("startListening.event").contains("\"text\":\"\""));
	}

	@Test
	public void continuousListeningRunsItsDialog() {
		// The en-GB option must reach the recognizer intent as the Java locale string en_GB.
		page.call(speech, "setOption", "[{\"locale\": \"en-GB\"}]");
		page.call(speech, "startListening", "[true, false]");
		// Continuous mode shows a dialog instead of listening at once, so the wait is for that
		// dialog to be showing.
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		TextView text = dialog.findViewById(0xfff2);
		View record = dialog.findViewById(0xfff1);
		assertEquals("Ready", text.getText().toString());

		// Listening begins only when the record view is clicked, which is why the intent is
		// checked after the click.
		record.performClick();
		assertEquals("en_GB", shadowOf(recognizer).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		// Ready-for-speech hides the record view and changes the text; both happen on the main
		// looper, hence the wait.
		shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
		TestSupport.waitFor(() -> record.getVisibility() == View.GONE);
		assertEquals("Listening...", text.getText().toString());

		// A result shows its text, brings the record view back for another round and is sent to
		// the page, while the dialog stays open.
		shadowOf(recognizer).triggerOnResults(results("one"));
		TestSupport.waitFor(() -> record.getVisibility() == View.VISIBLE);
		assertEquals("one", text.getText().toString());
		assertTrue(page.script("startListening.event").contains("\"text\":\"one\""));
		assertTrue(dialog.isShowing());

		// Clicking the remaining dialog view closes the dialog and also destroys the recognizer.
		dialog.findViewById(0xfff0).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(shadowOf(recognizer).isDestroyed());
	}

	/** A device whose recognizer can't be made. */
	@Implements(SpeechRecognizer.class)
	public static class NoRecognizer {
		/**
		 * Replaces SpeechRecognizer.createSpeechRecognizer for any test that lists this shadow, so
		 * every creation throws.
		 */
		@Implementation
		protected static SpeechRecognizer createSpeechRecognizer(Context context) {
			throw new IllegalStateException("no recognition service");
		}
	}

	@Test
	@Config(shadows = NoRecognizer.class)
	public void recognizerThatCantBeMadeAnswersFailed() {
		// Creation throwing has to turn into a failed event with empty text instead of an
		// exception reaching the bridge.
		page.call(speech, "startListening", "[true, true]");
		assertEquals("OZTotoFramework.prototype.__dispatchCallback__(\"OZTotoSpeach.startListening.event\", {\"result\":\"failed\", \"text\":\"\"}, 5, 0);",
				page.script("startListening.event"));
	}
}
