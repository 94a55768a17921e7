/*
 * Robolectric tests for the utility classes. They round-trip AES, check Base64OutputStream in
 * encoding and decoding modes with its flags and with writes split in different places, and check
 * that WaitableTask.syncWait waits for a result or times out. They also check that GifImageView
 * gives up playback when given an ordinary drawable, that TintButton tints and fades its
 * background, and that getPathFromUri resolves file and content URIs. Expected Base64 output comes
 * from java.util.Base64, which serves as the reference.
 */
package oz.toto.framework.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Canvas;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64DataException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AesCipher, Base64OutputStream, WaitableTask, GifImageView, TintButton, getPathFromUri. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
	/**
	 * 16 bytes, one AES block, for the IV; 32 bytes for the key.
	 */
	static final byte[] IV = "0123456789abcdef".getBytes();
	static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes();

	@Test
	public void aesRoundTripAndWrongKey() throws Exception {
		byte[] plain = "twenty bytes of text".getBytes();
		byte[] sealed = AesCipher.encrypt(IV, KEY, plain);
		// The 20 plain bytes pad up to two 16-byte blocks, so the sealed text is 32 bytes.
		assertEquals(32, sealed.length);
		assertArrayEquals(plain, AesCipher.decrypt(IV, KEY, sealed));
		byte[] wrong = "fedcba9876543210fedcba9876543210".getBytes();
		// A wrong key may fail on padding or may decrypt to other bytes; either outcome passes.
		try {
			assertFalse(Arrays.equals(plain, AesCipher.decrypt(IV, wrong, sealed)));
		} catch (javax.crypto.BadPaddingException expected) {
		}
	}

	/**
	 * byteByByte exercises the single-byte write. Otherwise the data goes in two writes split at
	 * 10, which is not a multiple of 3, so a partial group carries across writes. data must hold
	 * at least 10 bytes.
	 */
	private static String encode(byte[] data, int flags, boolean byteByByte) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Base64OutputStream stream = new Base64OutputStream(out, flags);
		if (byteByByte) {
			for (byte b : data)
				stream.write(b);
		} else {
			stream.write(data, 0, 10);
			stream.write(data, 10, data.length - 10);
		}
		stream.close();
		return out.toString();
	}

	@Test
	public void base64EncodingHonoursItsFlags() throws Exception {
		// Values wrap on the cast to byte, so every byte value range is covered.
		byte[] data = new byte[100];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7);
		String plain = Base64.getEncoder().encodeToString(data);
		// 100 bytes encode to 136 characters. DEFAULT breaks lines at 76 and ends with a newline,
		// giving 76 + "\n" + 60 + "\n".
		assertEquals(plain.substring(0, 76) + "\n" + plain.substring(76) + "\n", encode(data, Base64Coder.DEFAULT, false));
		assertEquals(plain, encode(data, Base64Coder.NO_WRAP, true));
		// 100 bytes leave one byte in the last group, so removing padding drops "==".
		assertEquals(plain.replace("=", ""), encode(data, Base64Coder.NO_WRAP | Base64Coder.NO_PADDING, false));
		assertEquals(Base64.getUrlEncoder().encodeToString(data), encode(data, Base64Coder.NO_WRAP | Base64Coder.URL_SAFE, false));
		// The one-shot encode must match the unwrapped stream output.
		assertEquals(plain, Base64Coder.encode(data, 2));

		// The array lets the anonymous stream record whether close reached it.
		boolean[] closed = new boolean[1];
		ByteArrayOutputStream target = new ByteArrayOutputStream() {
			@Override
			public void close() {
				closed[0] = true;
			}
		};
		// With NO_CLOSE, closing the Base64 stream leaves the target open; without it, close is
		// passed on.
		new Base64OutputStream(target, Base64Coder.NO_CLOSE | Base64Coder.NO_WRAP).close();
		assertFalse(closed[0]);
		new Base64OutputStream(target, Base64Coder.NO_WRAP).close();
		assertTrue(closed[0]);
	}

	/**
	 * The false third argument selects decoding. Writes of 5 characters make each 4-character
	 * group straddle two writes.
	 */
	private static byte[] decode(String text) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Base64OutputStream stream = new Base64OutputStream(out, Base64Coder.DEFAULT, false);
		byte[] bytes = text.getBytes();
		for (int i = 0; i < bytes.length; i += 5)
			stream.write(bytes, i, Math.min(5, bytes.length - i));
		stream.close();
		return out.toByteArray();
	}

	@Test
	public void base64DecodingAcrossWritesAndBadInput() throws Exception {
		byte[] data = "decoded across several writes!".getBytes();
		// 30 bytes give 40 characters with no line break, so decode feeds eight 5-character
		// writes.
		String text = Base64.getMimeEncoder().encodeToString(data);
		assertArrayEquals(data, decode(text));
		assertArrayEquals(data, decode(text.replace("=", "")));
		try {
			// "$" is not a Base64 character.
			decode("ab$d");
			fail();
		} catch (Base64DataException expected) {
		}
		try {
			// A single character left after a full group cannot encode any byte.
			decode("abcde");
			fail();
		} catch (Base64DataException expected) {
		}
	}

	@Test
	public void waitableTaskWaitsForItsResultOrTimesOut() {
		// onPostExecute runs on the main looper, so the result arrives only while the test idles
		// that looper.
		WaitableTask done = new WaitableTask() {
			@Override
			protected void onPostExecute(String[] result) {
				setFinish(true);
			}
		};
		done.execute("a");
		boolean[] finished = new boolean[1];
		// syncWait blocks, so it runs on another thread while this thread pumps the main looper
		// until that thread ends.
		Thread waiter = new Thread(() -> finished[0] = done.syncWait(5000));
		waiter.start();
		while (waiter.isAlive())
			shadowOf(Looper.getMainLooper()).idle();
		assertTrue(finished[0]);

		// Without the override nothing ever marks the task finished, so syncWait returns false
		// once 200 ms have passed.
		WaitableTask never = new WaitableTask();
		never.execute("b");
		long start = System.currentTimeMillis();
		assertFalse(never.syncWait(200));
		assertTrue(System.currentTimeMillis() - start >= 200);
	}

	/** Robolectric's Movie decodes no GIF, so here the view takes the plain ImageView path. */
	@Test
	public void gifImageViewTakesGifData() throws Exception {
		byte[] gif = RuntimeEnvironment.getApplication().getAssets().open("spinner.gif").readAllBytes();
		GifImageView view = new GifImageView(RuntimeEnvironment.getApplication());
		view.setGifData(gif);
		assertEquals(android.graphics.Movie.decodeByteArray(gif, 0, gif.length) != null, view.playing);
		// Laying out and drawing exercises onDraw on whichever path setGifData took.
		view.layout(0, 0, 16, 16);
		view.draw(new Canvas(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)));
		ColorDrawable red = new ColorDrawable(Color.RED);
		// Setting an ordinary drawable stops playback and shows that drawable.
		view.setImageDrawable(red);
		assertFalse(view.playing);
		assertEquals(red, view.getDrawable());
	}

	@Test
	public void tintButtonDimsWhenPressedAndFadesWhenDisabled() {
		TintButton button = new TintButton(RuntimeEnvironment.getApplication());
		GradientDrawable blue = new GradientDrawable();
		blue.setColor(Color.BLUE);
		button.setBackgroundDrawable(blue);
		// The button wraps the given background in a LayerDrawable, and layer 0 is the original
		// drawable that gets tinted.
		Drawable look = ((LayerDrawable) button.getBackground()).getDrawable(0);
		assertNull(look.getColorFilter());
		button.setPressed(true);
		// Pressing adds a colour filter, and releasing removes it again.
		assertNotNull(look.getColorFilter());
		button.setPressed(false);
		assertNull(look.getColorFilter());
		button.setEnabled(false);
		// Disabling lowers the alpha to 100; enabling restores 255.
		assertEquals(100, look.getAlpha());
		button.setEnabled(true);
		assertEquals(255, look.getAlpha());
	}

	/** A media provider that knows one file. */
	public static class MediaProvider extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "_data" });
			cursor.addRow(new Object[] { "/sdcard/DCIM/photo.jpg" });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Test
	public void pathFromFileAndContentUris() {
		// Registered under the authority the content URI below uses.
		Robolectric.setupContentProvider(MediaProvider.class, "media.test");
		// A file URI gives its own path, a content URI gives the provider's _data value, and any
		// other scheme gives null.
		assertEquals("/sdcard/a.txt", FrameworkUtil.getPathFromUri(RuntimeEnvironment.getApplication(), Uri.parse("file:///sdcard/a.txt")));
		assertEquals("/sdcard/DCIM/photo.jpg", FrameworkUtil.getPathFromUri(RuntimeEnvironment.getApplication(), Uri.parse("content://media.test/images/1")));
		assertNull(FrameworkUtil.getPathFromUri(RuntimeEnvironment.getApplication(), Uri.parse("http://host/a")));
	}
}
