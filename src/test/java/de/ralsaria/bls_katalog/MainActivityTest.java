/*
 * Tests MainActivity end to end on the server that AppTest sets up. They cover the link buttons
 * built from the info bundled with the app or from a newer served catalog, and the copying of the
 * catalog and handover to the viewer behind the storage permission. They also cover the search
 * field, questions sent to the server, the newsletter dialog and its remembered answer, and the
 * imprint's contact intents. Another test checks that a download dropped partway changes nothing.
 * Each test starts the app fresh; follow-on activities are built by replaying the intent that was
 * recorded.
 */
package de.ralsaria.bls_katalog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.radaee.reader.PDFViewAct;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MainActivityTest extends AppTest {

	/**
	 * Titles from the info bundled with the app; they must also remain after a failed update.
	 */
	private static final String[] RAW_INFO_TITLES = {"Maschinenteile", "Werkzeuge", "Befestigung", "Zubehör"};

	/**
	 * Looks up the 30 link slots by resource name (link_containerN, buttonNtext), so the slot
	 * count is fixed at 30 here; hidden containers are skipped and the order is kept.
	 */
	private static String[] visibleLinkTitles(MainActivity activity) {
		List<String> titles = new ArrayList<String>();
		String name = activity.getPackageName();
		for (int i = 1; i <= 30; i++) {
			View container = activity.findViewById(activity.getResources().getIdentifier("link_container" + i, "id", name));
			if (container.getVisibility() == View.VISIBLE) {
				titles.add(((TextView) activity.findViewById(activity.getResources().getIdentifier("button" + i + "text", "id", name))).getText().toString());
			}
		}
		return titles.toArray(new String[0]);
	}

	private static int sideBarColor(Activity activity) {
		// Assumes the background is a ColorDrawable; anything else fails the cast.
		return ((ColorDrawable) activity.findViewById(R.id.side_bar_iv).getBackground()).getColor();
	}

	@Test
	public void mainScreenShowsTheLinksOfTheBundledInfoAndAnimatesTheLogo() {
		MainActivity activity = startApp();

		assertArrayEquals(RAW_INFO_TITLES, visibleLinkTitles(activity));
		// With four links, the fifth slot stays hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.link_container5).getVisibility());
		// Neighbouring buttons are tinted with different colour filters.
		assertNotEquals(activity.findViewById(R.id.button1).getBackground().getColorFilter(), activity.findViewById(R.id.button2).getBackground().getColorFilter());
		assertEquals(Color.parseColor("#0A5DA8"), sideBarColor(activity));
		assertNotNull(((ImageView) activity.findViewById(R.id.topbar_background_iv)).getDrawable());

		AnimationDrawable logo = (AnimationDrawable) ((ImageView) activity.findViewById(R.id.switching_image_iv)).getDrawable();
		boolean animated = false;
		// Polls up to 80 × 100 ms, that is 8 s of looper time, until the animation runs.
		for (int i = 0; i < 80 && !animated; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			animated = logo.isRunning();
		}
		assertTrue(animated);

		// The back key is consumed and the activity keeps running.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void tappingALinkCopiesTheCatalogAndOpensTheViewerAtItsPage() throws Exception {
		grantStoragePermission();
		MainActivity activity = startApp();

		// The third link gives start page 2, as the 0-based viewer expects.
		click(activity, R.id.button3);

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PDFViewAct.class.getName(), intent.getComponent().getClassName());
		assertEquals(2, intent.getIntExtra("PDFstartPage", -1));
		File catalog = new File(intent.getStringExtra("PDFPath"));
		// The catalog handed to the viewer is a byte-for-byte copy of the bundled asset.
		assertArrayEquals(Files.readAllBytes(new File("src/main/assets/katalog.pdf").toPath()), Files.readAllBytes(catalog.toPath()));

		PDFViewAct viewer = Robolectric.buildActivity(PDFViewAct.class, intent).setup().get();
		idle();
		ListView pages = viewer.findViewById(com.radaee.viewlib.R.id.pdf_pages_lv);
		assertEquals(2, pages.getFirstVisiblePosition());
		// Page 3 of the bundled catalog begins with the third link's title.
		assertTrue(pages.getItemAtPosition(2).toString().startsWith("Seite 3\nBefestigung"));
	}

	@Test
	public void refusedStoragePermissionShowsAToastAndNoCatalog() {
		MainActivity activity = startApp();

		click(activity, R.id.button1);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// The refusal is simulated by answering the recorded request with DENIED.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});

		assertEquals(string(R.string.show_catalog_without_permissions_notpossible), ShadowToast.getTextOfLatestToast());
		// The only start that was recorded is the permission request itself; no viewer follows it.
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void searchStartsTheViewerWithTheTermAndNeedsATerm() {
		grantStoragePermission();
		MainActivity activity = startApp();

		// An empty search field gives a toast and starts nothing.
		click(activity, R.id.start_search_ibtn);
		assertEquals(string(R.string.enter_search_term_first), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		type(activity.findViewById(R.id.parentView), R.id.search_term_et, "Platte");
		click(activity, R.id.start_search_ibtn);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PDFViewAct.class.getName(), intent.getComponent().getClassName());
		assertEquals("Platte", intent.getStringExtra("PDFstartWithSearch"));
	}

	/**
	 * Returns the latest alert dialog, which is the earlier one again if sending showed no new
	 * dialog.
	 */
	private static AlertDialog askQuestion(MainActivity activity, String question) {
		type(activity.findViewById(R.id.parentView), R.id.question_et, question);
		click(activity, R.id.send_question_btn);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void answerEmailDialog(AlertDialog dialog, String address) {
		type(dialog.getWindow().getDecorView(), R.id.dialog_email_address_et, address);
		// Idles after the tap so that the send task's result reaches the UI.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void questionWithAValidAddressReachesTheServer() {
		MainActivity activity = startApp();

		// The ampersand and the umlaut must arrive unchanged in the fields EMail and Frage.
		answerEmailDialog(askQuestion(activity, "Gibt es die Stützplatte auch in 300 mm & Edelstahl?"), "kunde@mail.example");

		assertEquals(1, mServer.getQuestions().size());
		Map<String, String> question = mServer.getQuestions().get(0);
		assertEquals("kunde@mail.example", question.get("EMail"));
		assertEquals("Gibt es die Stützplatte auch in 300 mm & Edelstahl?", question.get("Frage"));
		assertEquals(string(R.string.answer_as_soon_as_possible), ShadowToast.getTextOfLatestToast());
		// The question field is cleared only on success; when sending fails it keeps the text.
		assertEquals("", ((TextView) activity.findViewById(R.id.question_et)).getText().toString());
	}

	@Test
	public void questionNeedsMoreThanThreeCharactersAndAValidAddress() {
		MainActivity activity = startApp();

		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// Three characters are still refused, so a question needs at least four.
		assertEquals(before, askQuestion(activity, "abc"));
		assertEquals(string(R.string.enter_question_first), ShadowToast.getTextOfLatestToast());

		answerEmailDialog(askQuestion(activity, "Lieferzeit?"), "keine-adresse");
		assertEquals(string(R.string.enter_valid_email), ShadowToast.getTextOfLatestToast());
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(again.isShowing());
		// With an invalid address the dialog stays open and keeps what was typed.
		assertEquals("keine-adresse", ((TextView) again.findViewById(R.id.dialog_email_address_et)).getText().toString());
		assertTrue(mServer.getQuestions().isEmpty());
	}

	@Test
	public void questionWithoutAServerShowsTheError() {
		MainActivity activity = startApp();
		// With the server stopped, sending fails.
		mServer.stop();

		answerEmailDialog(askQuestion(activity, "Lieferzeit?"), "kunde@mail.example");

		assertEquals(string(R.string.error_sending_message), ShadowToast.getTextOfLatestToast());
		assertEquals("Lieferzeit?", ((TextView) activity.findViewById(R.id.question_et)).getText().toString());
	}

	@Test
	public void filledNewsletterDialogSendsTheMailAndIsNotShownAgain() {
		MainActivity activity = startApp();
		Dialog dialog = aboDialog();
		View form = dialog.getWindow().getDecorView();
		type(form, R.id.Dialog_Abo__Forename, "Erika");
		type(form, R.id.Dialog_Abo__Surname, "Muster");
		type(form, R.id.Dialog_Abo__Street, "Hauptstraße 1");
		type(form, R.id.Dialog_Abo__Postcode, "12345");
		type(form, R.id.Dialog_Abo__Place, "Musterstadt");
		type(form, R.id.Dialog_Abo__Email, "erika@mail.example");

		click(form, R.id.Dialog_Abo__Button_Right);

		assertFalse(dialog.isShowing());
		Intent mail = chosenIntent(activity);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals(Uri.fromParts("mailto", "info@company.example", null), mail.getData());
		// The body lists name, street, place and address on separate lines.
		assertEquals("Bitte nehmen Sie mich in den Newsletter auf.\nName: Erika Muster\nStraße: Hauptstraße 1\n"
				+ "Ort: 12345 Musterstadt\nE-Mail: erika@mail.example", mail.getStringExtra(Intent.EXTRA_TEXT));

		startApp();
		// After a filled-in send, the next start shows no newsletter dialog.
		assertNull(aboDialog());
	}

	@Test
	public void newsletterDialogNeedsEveryFieldAndReturnsOnlyWhenCancelled() {
		startApp();
		Dialog dialog = aboDialog();
		View form = dialog.getWindow().getDecorView();
		type(form, R.id.Dialog_Abo__Forename, "Erika");

		// With only the forename filled in, the dialog refuses with a toast and stays open.
		click(form, R.id.Dialog_Abo__Button_Right);
		assertEquals(string(R.string.Abo_Toast_Fill_Out), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		click(form, R.id.Dialog_Abo__Button_Left);
		assertFalse(dialog.isShowing());

		// After the first left tap the dialog comes back, now with the No label on its left
		// button. Cancelling does not count as an answer, so it comes back once more. Tapping No
		// then stops it for good.
		startApp();
		dialog = aboDialog();
		assertEquals(string(R.string.Abo_Button_No), ((TextView) dialog.findViewById(R.id.Dialog_Abo__Button_Left)).getText().toString());
		dialog.cancel();
		idle();

		startApp();
		dialog = aboDialog();
		click(dialog.getWindow().getDecorView(), R.id.Dialog_Abo__Button_Left);

		startApp();
		assertNull(aboDialog());
	}

	@Test
	public void imprintUsesTheMainColourAndStartsContactIntents() {
		MainActivity activity = startApp();
		click(activity, R.id.imprint_btn);
		ImprintActivity imprint = Robolectric.buildActivity(ImprintActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();

		// The imprint uses the same main colour as the main screen.
		assertEquals(Color.parseColor("#0A5DA8"), sideBarColor(imprint));
		assertEquals(Color.parseColor("#0A5DA8"), ((TextView) imprint.findViewById(R.id.tv_imprint_phonenumber)).getCurrentTextColor());
		assertNotNull(((ImageView) imprint.findViewById(R.id.topbar_background_iv)).getDrawable());

		// The phone number opens the dialler, the address opens a mail chooser and the website
		// opens a view intent.
		click(imprint, R.id.tv_imprint_phonenumber);
		Intent dial = shadowOf(imprint).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:" + string(R.string.i_phonenumber)), dial.getData());

		click(imprint, R.id.tv_imprint_emailadress);
		assertEquals(Uri.fromParts("mailto", "info@company.example", null), chosenIntent(imprint).getData());

		click(imprint, R.id.tv_imprint_website);
		Intent web = shadowOf(imprint).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(Uri.parse("http://www.company.example"), web.getData());

		click(imprint, R.id.bt_imprint_close);
		assertTrue(imprint.isFinishing());
	}

	@Test
	public void newerCatalogIsOfferedAfterTheNewsletterDialogAndReplacesLinksAndColour() throws Exception {
		// Serves a folder with a newer catalog, so that an update is offered.
		File served = new File("stubs/server/catalog");
		serve(served);
		grantStoragePermission();
		MainActivity activity = startApp();

		// The update offer waits until the newsletter dialog is closed.
		assertFalse(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()).equals(string(R.string.Download_Header)));
		click(aboDialog().getWindow().getDecorView(), R.id.Dialog_Abo__Button_Left);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(update.isShowing());
		assertEquals(string(R.string.Download_Header), shadowOf(update).getTitle());

		// Accepting starts the download, and idling delivers its result.
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// The new catalog replaces the links, the main colour, the catalog file and the imprint's
		// colour.
		assertArrayEquals(new String[]{"Neuheiten 2027", "Hydraulik", "Pneumatik"}, visibleLinkTitles(activity));
		assertEquals(Color.parseColor("#00897B"), sideBarColor(activity));
		click(activity, R.id.button1);
		File catalog = new File(shadowOf(activity).getNextStartedActivity().getStringExtra("PDFPath"));
		assertArrayEquals(Files.readAllBytes(new File(served, "katalog.pdf").toPath()), Files.readAllBytes(catalog.toPath()));

		click(activity, R.id.imprint_btn);
		ImprintActivity imprint = Robolectric.buildActivity(ImprintActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		assertEquals(Color.parseColor("#00897B"), sideBarColor(imprint));
	}

	@Test
	public void droppedCatalogDownloadLeavesNoPartOfIt() throws Exception {
		File served = new File("stubs/server/catalog");
		// A local server on a free port that sends only the first half of katalog.pdf and then
		// drops the connection; other files are sent whole.
		HttpServer dropping = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		dropping.createContext("/", exchange -> {
			File file = new File(served, new File(exchange.getRequestURI().getPath()).getName());
			byte[] body = Files.readAllBytes(file.toPath());
			exchange.sendResponseHeaders(200, 0);
			if (file.getName().equals("katalog.pdf")) {
				exchange.getResponseBody().write(body, 0, body.length / 2);
				exchange.getResponseBody().flush();
				throw new IOException("connection dropped");
			}
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		dropping.start();
		// Points the proxy port at this server; stopServer clears the property after the test.
		System.setProperty("http.proxyPort", String.valueOf(dropping.getAddress().getPort()));
		try {
			grantStoragePermission();
			MainActivity activity = startApp();
			click(aboDialog().getWindow().getDecorView(), R.id.Dialog_Abo__Button_Left);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();

			// After the dropped download the bundled links remain and the viewer gets the bundled
			// catalog, so no partial file replaced it.
			assertArrayEquals(RAW_INFO_TITLES, visibleLinkTitles(activity));
			click(activity, R.id.button1);
			File catalog = new File(shadowOf(activity).getNextStartedActivity().getStringExtra("PDFPath"));
			assertArrayEquals(Files.readAllBytes(new File("src/main/assets/katalog.pdf").toPath()), Files.readAllBytes(catalog.toPath()));
		} finally {
			// Stopped in finally so that the port is freed even when an assertion fails.
			dropping.stop(0);
		}
	}
}
