/*
 * Base class for the app tests. Before each test, AsyncTask work is made to run inline and a
 * server for an empty temporary folder is set up as proxy. The helpers follow each start or click
 * with an idle of the main looper, so that posted work and task results are delivered before the
 * test asserts. After each test the server stops and the proxy properties are cleared, so that no
 * later test reaches it.
 */
package de.ralsaria.bls_katalog;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;

import server.StandInServer;

/**
 * Runs the app on Robolectric with the stand-in server as its catalog and question server, at
 * first serving an empty folder (no catalog update). AsyncTasks run at once, their results come
 * when the main looper idles.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	protected StandInServer mServer;

	@Before
	public void startServer() throws IOException {
		// doInBackground then runs on the calling thread, but onPostExecute is still posted to the
		// main looper, which is why idle() is needed.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		serve(mFolder.getRoot());
	}

	@After
	public void stopServer() {
		mServer.stop();
		// Cleared here as well because a test may set http.proxyPort itself.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/**
	 * Stops any running server first, so that a test can switch to serving another folder partway.
	 */
	protected void serve(File folder) throws IOException {
		if (mServer != null) {
			mServer.stop();
		}
		mServer = new StandInServer(folder);
		mServer.useAsProxy();
	}

	protected static MainActivity startApp() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return activity;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void grantStoragePermission() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	protected static void click(View parent, int id) {
		parent.findViewById(id).performClick();
		idle();
	}

	protected static void click(Activity activity, int id) {
		// Going through the decor view finds ids anywhere in the window, including the toolbar.
		click(activity.getWindow().getDecorView(), id);
	}

	protected static void type(View parent, int id, String text) {
		((TextView) parent.findViewById(id)).setText(text);
	}

	/** The intent inside the chooser that the activity started last. */
	protected static Intent chosenIntent(Activity activity) {
		// getNextStartedActivity takes the recorded start off the queue, and the chooser carries
		// the mail intent in EXTRA_INTENT.
		return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/**
	 * Finds the showing dialog that contains the forename field; returns null when none is open.
	 */
	protected static Dialog aboDialog() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog.findViewById(R.id.Dialog_Abo__Forename) != null) {
				return dialog;
			}
		}
		return null;
	}

	protected static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
