/*
 * Launches the app for a look rather than to assert anything. It starts MainActivity with
 * StandInServer serving the catalog folder and with the storage permission granted, then waits for
 * the background catalog check. It prints the visible texts of the main screen and of any open
 * dialogs, and draws the decor view into a PNG. NATIVE graphics mode makes the drawing produce
 * real pixels.
 */
package de.ralsaria.bls_katalog;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import server.StandInServer;

/**
 * Starts the app as a user does: the host (Robolectric) launches MainActivity, with the stand-in
 * server of stubs/ as catalog and question server and the storage permission granted. Prints what
 * the main screen shows and saves it as target/main-screen.png. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// Unlike AppTest, the AsyncTask executor is not replaced here, so background work runs on
		// other threads and has to be waited for.
		StandInServer server = new StandInServer(new File("stubs/server/catalog"));
		server.useAsProxy();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// the catalog check runs in the background
		for (int i = 0; i < 30; i++) {
			// Thirty rounds of a 100 ms sleep followed by an idle, about 3 s in all, let
			// background threads finish and their results be posted to the main looper.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}

		System.out.println("Main screen: " + texts(activity.findViewById(R.id.parentView)));
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				System.out.println("Open dialog: " + texts(dialog.getWindow().getDecorView()));
			}
		}

		View screen = activity.getWindow().getDecorView();
		// Sized from the decor view, which setup() has laid out; a zero width or height would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved as target/main-screen.png");
		server.stop();
	}

	/** The texts (or, where empty, the hints) of the visible text views below view. */
	private static String texts(View view) {
		// A hidden view yields nothing, and neither do its children.
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			// Empty text falls back to the hint; a null hint yields an empty string.
			CharSequence text = ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() : ((TextView) view).getHint();
			return text == null ? "" : "[" + text + "] ";
		}
		StringBuilder texts = new StringBuilder();
		// The instanceof check is part of the loop condition, so a view that is neither a TextView
		// nor a ViewGroup yields an empty string.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts.toString();
	}
}
