/*
 * Drives the viewer with the intents that MainActivity builds, so these tests cover both the
 * handover and PDFViewAct itself. startViewer goes through the main screen, then idles so that the
 * posted search and its result reach the UI. The tests reach the overlays through the activity's
 * package-private fields. One test checks that hits come in page order with their context frames,
 * and that tapping a hit closes the popup and scrolls the pages. The others check adding entries,
 * mailing them one per line, and rejecting an empty amount.
 */
package com.radaee.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.radaee.util.SearchResultItem;
import com.radaee.viewlib.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import de.ralsaria.bls_katalog.AppTest;
import de.ralsaria.bls_katalog.MainActivity;

public class PDFViewActTest extends AppTest
{
	/** Starts the viewer with the intent MainActivity builds for a search, or for the first link. */
	private static PDFViewAct startViewer(String searchTerm)
	{
		// Granted first, because without the storage permission MainActivity starts no viewer.
		grantStoragePermission();
		MainActivity main = startApp();
		if (searchTerm == null)
		{
			click(main, R.id.button1);
		}
		else
		{
			type(main.findViewById(R.id.parentView), R.id.search_term_et, searchTerm);
			click(main, R.id.start_search_ibtn);
		}
		// Robolectric only records the start, so the recorded intent is replayed into a new
		// PDFViewAct.
		Intent intent = shadowOf(main).getNextStartedActivity();
		PDFViewAct viewer = Robolectric.buildActivity(PDFViewAct.class, intent).setup().get();
		// Runs the search posted to m_root and delivers its result, because AppTest runs tasks
		// inline but their results still go through the main looper.
		idle();
		return viewer;
	}

	private static PopupWindow latestPopup()
	{
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void searchListsEveryHitAndTappingOneShowsItsPage()
	{
		PDFViewAct viewer = startViewer("Platte");

		// The overlays show as popup windows, so the result list being open is checked through the
		// latest popup.
		assertTrue(latestPopup().isShowing());
		ListView results = (ListView) viewer.m_search_results.LoadingOverlayGetView().findViewById(R.id.search_result_lv);
		// The term occurs twice in the whole catalog, once on page 1 and once on page 3.
		assertEquals(2, results.getCount());
		SearchResultItem first = (SearchResultItem) results.getItemAtPosition(0);
		assertEquals(1, first.getPage());
		// Frames are up to 20 characters long, so only the part next to the hit is checked.
		assertTrue(first.getTextFramePre().endsWith("1002 Stütz"));
		assertEquals("platte", first.getTextMain());
		assertTrue(first.getTextFramePost().startsWith(" 200 x 100 mm"));
		SearchResultItem second = (SearchResultItem) results.getItemAtPosition(1);
		assertEquals(3, second.getPage());
		assertTrue(second.getTextFramePre().endsWith("3003 Montage"));
		assertEquals("platte", second.getTextMain());
		assertTrue(second.getTextFramePost().startsWith(" verzinkt"));

		// The row is taken straight from the adapter because the list has had no layout pass.
		View row = results.getAdapter().getView(1, null, results);
		assertEquals("Seite 3", ((TextView) row.findViewById(R.id.cell_page)).getText().toString());
		// Position 1 is the hit on page 3, so the page list must move to row 2.
		results.performItemClick(row, 1, 1);
		idle();

		assertFalse(latestPopup().isShowing());
		ListView pages = viewer.findViewById(R.id.pdf_pages_lv);
		assertEquals(2, pages.getFirstVisiblePosition());
	}

	private static void addItem(PDFViewAct viewer, String amount, String itemNumber, String description)
	{
		click(viewer, R.id.pdf_add_item_btn);
		View form = viewer.m_add_item.LoadingOverlayGetView();
		type(form, R.id.request_amount_et, amount);
		type(form, R.id.request_item_number_et, itemNumber);
		type(form, R.id.request_description_et, description);
		click(form, R.id.request_add_btn);
	}

	private static ListView openEntryList(PDFViewAct viewer)
	{
		click(viewer, R.id.pdf_entry_list_btn);
		return (ListView) viewer.m_entry_list.LoadingOverlayGetView().findViewById(R.id.entry_list_lv);
	}

	@Test
	public void requestItemsAreListedAndSentAsOneLineEach()
	{
		PDFViewAct viewer = startViewer(null);
		addItem(viewer, "3", "1002", "Stützplatte");
		// A valid entry closes the form.
		assertFalse(latestPopup().isShowing());
		addItem(viewer, "12", "3002", "Unterlegscheibe M8");

		ListView entries = openEntryList(viewer);
		assertEquals(2, entries.getCount());
		View row = entries.getAdapter().getView(1, null, entries);
		assertEquals("12", ((TextView) row.findViewById(R.id.cell_amount)).getText().toString());
		// The adapter shows the item number and the description separated by two spaces.
		assertEquals("3002  Unterlegscheibe M8", ((TextView) row.findViewById(R.id.cell_text)).getText().toString());

		click(viewer.m_entry_list.LoadingOverlayGetView(), R.id.entry_list_send_btn);
		Intent mail = chosenIntent(viewer);
		assertEquals(Uri.fromParts("mailto", "info@company.example", null), mail.getData());
		// Each entry becomes "amount × number \"description\"", and the lines are joined by one
		// newline.
		assertEquals("3 \u00d7 1002 \"Stützplatte\"\n12 \u00d7 3002 \"Unterlegscheibe M8\"", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void requestItemWithoutAmountIsNotAdded()
	{
		PDFViewAct viewer = startViewer(null);
		addItem(viewer, "", "1002", "Stützplatte");

		assertEquals(viewer.getString(R.string.enter_amount), ShadowToast.getTextOfLatestToast());
		// After the rejected entry the form stays open and the entry list stays empty.
		assertTrue(latestPopup().isShowing());
		assertEquals(0, openEntryList(viewer).getCount());
	}
}
