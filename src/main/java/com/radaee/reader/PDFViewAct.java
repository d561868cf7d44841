/*
 * Opens the PDF at "PDFPath" with the Document engine, copies every page's text into m_texts,
 * closes the document, and shows one list row per page, scrolled to the start page from the
 * intent. If a search term is passed, a SearchTask is posted to m_root; it scans m_texts on a
 * worker thread and shows the hits in an overlay, and tapping a hit scrolls the page list. The two
 * toolbar buttons open overlays that add entries to m_entries, or that list those entries and hand
 * them to a mail chooser. All state lives in the activity's fields, which the overlays' click
 * handlers read and change.
 */
package com.radaee.reader;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.radaee.pdf.Document;
import com.radaee.util.Entry_ListViewAdapter;
import com.radaee.util.ItemEntry;
import com.radaee.util.SearchResultItem;
import com.radaee.util.SearchResultListView_Adapter;
import com.radaee.viewlib.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Shows the PDF file "PDFPath" page after page, each page as the engine's text of it, starting at
 * "PDFstartPage" (0-based). With "PDFstartWithSearch" it searches the text of every page and lists
 * the hits. The toolbar builds a request list and sends it by e-mail.
 */
public class PDFViewAct extends Activity
{
	/**
	 * Number of characters of context taken on each side of a hit; near the start or end of a page
	 * the frame is cut short, never padded.
	 */
	private static final int SEARCH_FRAME_LENGTH = 20;

	private RelativeLayout m_root = null;
	private View m_toolbar = null;
	private ListView m_pages = null;
	/**
	 * Starts as an empty array so that a failed open leaves zero pages rather than null; onCreate
	 * and SearchTask both index it by 0-based page.
	 */
	private String[] m_texts = new String[0];
	/**
	 * Request entries in the order they were added; they are kept for the life of the activity and
	 * are not cleared after sending.
	 */
	private ArrayList<ItemEntry> m_entries = new ArrayList<ItemEntry>();
	private PDFLoadingOverlay m_loading = null;
	/**
	 * These overlay fields are package-private so that the tests can reach them; each holds the
	 * overlay opened last and is replaced every time that overlay is opened again.
	 */
	SearchResultListOverlay m_search_results = null;
	PDFAddRequestItemOverlay m_add_item = null;
	PDFEntryListOverlay m_entry_list = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pdf_view);
		m_root = findViewById(R.id.pdf_root);
		m_toolbar = findViewById(R.id.pdf_toolbar);
		m_pages = findViewById(R.id.pdf_pages_lv);

		// Must run before the rows are built, because the page strings below are made from
		// m_texts.
		openDocument(getIntent().getStringExtra("PDFPath"));
		String[] pages = new String[m_texts.length];
		for (int i = 0; i < pages.length; i++)
		{
			// Row text is the page label, the 1-based number, a line break and the trimmed page
			// text; for example, index 2 gives the label, "3", then that page's text.
			pages[i] = getString(R.string.page) + (i + 1) + "\n" + m_texts[i].trim();
		}
		m_pages.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, pages)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// A page is as tall as the list, so the page that is shown stands at the top
				View page = super.getView(position, convertView, parent);
				page.setMinimumHeight(parent.getHeight());
				return page;
			}
		});
		// The start page is 0-based, like the list position, and defaults to 0 when the extra is
		// absent.
		m_pages.setSelection(getIntent().getIntExtra("PDFstartPage", 0));

		findViewById(R.id.pdf_add_item_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showAddItem();
			}
		});
		findViewById(R.id.pdf_entry_list_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showEntryList();
			}
		});

		// A missing extra (null) means no search is run.
		final String searchTerm = getIntent().getStringExtra("PDFstartWithSearch");
		if (searchTerm != null)
		{
			// The overlays need the window of the view, which it has once it is attached
			m_root.post(new Runnable()
			{
				@Override
				public void run()
				{
					new SearchTask().execute(searchTerm);
				}
			});
		}
	}

	/**
	 * If Open fails, m_texts keeps its empty array. All pages are read at once and the document is
	 * closed in finally, so it stays open only for this method. An IOException is printed rather
	 * than passed on.
	 */
	private void openDocument(String path)
	{
		Document doc = new Document();
		if (doc.Open(path))
		{
			try
			{
				try
				{
					String[] texts = new String[doc.GetPageCount()];
					for (int i = 0; i < texts.length; i++)
					{
						texts[i] = doc.GetPageText(i);
					}
					// Assigned only after every page was read, so a failure partway leaves the
					// previous array, never a partly filled one.
					m_texts = texts;
				}
				finally
				{
					doc.Close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	//Search________________________________________________________________________________________
	private class SearchTask extends AsyncTask<String, Void, SearchResultItem[]>
	{
		@Override
		protected void onPreExecute()
		{
			// Runs on the main thread before doInBackground; a fresh loading overlay is built for
			// each search.
			m_loading = new PDFLoadingOverlay(m_root, R.layout.pdf_loading_overlay);
			m_loading.LoadingOverlayShow();
		}

		@Override
		protected SearchResultItem[] doInBackground(String... terms)
		{
			// Both the term and the page text are lowered with Locale.ROOT, so the match ignores
			// case whatever the device locale. The index found in lowerText is then used to cut
			// the original text, which keeps the hit's own case.
			String term = terms[0].toLowerCase(Locale.ROOT);
			ArrayList<SearchResultItem> items = new ArrayList<SearchResultItem>();
			for (int page = 0; page < m_texts.length; page++)
			{
				String text = m_texts[page];
				String lowerText = text.toLowerCase(Locale.ROOT);
				// Each next search starts at the end of the current hit, so hits never overlap;
				// "aa" in "aaaa" is found at 0 and 2 only.
				for (int index = lowerText.indexOf(term); index >= 0; index = lowerText.indexOf(term, index + term.length()))
				{
					int end = index + term.length();
					// Arguments are the running number from 1, the 1-based page, the offset, null,
					// up to 20 characters before, the hit itself and up to 20 after, and the
					// length. A hit at offset 5 gets only text.substring(0, 5) as its prefix.
					items.add(new SearchResultItem(items.size() + 1, page + 1, index, null,
							text.substring(Math.max(0, index - SEARCH_FRAME_LENGTH), index), text.substring(index, end),
							text.substring(end, Math.min(text.length(), end + SEARCH_FRAME_LENGTH)), term.length()));
				}
			}
			// Runs off the main thread and only reads m_texts, which was filled in onCreate before
			// the task started.
			return items.toArray(new SearchResultItem[0]);
		}

		@Override
		protected void onPostExecute(final SearchResultItem[] items)
		{
			m_loading.LoadingOverlayDismiss();
			m_search_results = new SearchResultListOverlay(m_root, R.layout.search_result_list_overlay);
			ListView list = m_search_results.LoadingOverlayGetView().findViewById(R.id.search_result_lv);
			list.setAdapter(new SearchResultListView_Adapter(PDFViewAct.this, R.layout.search_result_cell, items));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// getPage is 1-based, so subtract 1 to get back to the list position; a hit on
					// page 3 selects row 2.
					m_pages.setSelection(items[position].getPage() - 1);
					m_search_results.LoadingOverlayDismiss();
				}
			});
			m_search_results.LoadingOverlayShow(m_toolbar.getHeight());
		}
	}

	//Request list__________________________________________________________________________________
	private void showAddItem()
	{
		// A new overlay is built on every tap, so the form always opens empty.
		m_add_item = new PDFAddRequestItemOverlay(m_root, R.layout.add_request_item_overlay);
		final View view = m_add_item.LoadingOverlayGetView();
		view.findViewById(R.id.request_add_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// The amount is parsed first, so an empty or non-numeric amount throws before
					// any entry is added; the overlay then stays open and a toast asks for an
					// amount. The item number and description are not checked and may be empty.
					Integer amount = Integer.valueOf(getText(view, R.id.request_amount_et));
					m_entries.add(new ItemEntry(amount, getText(view, R.id.request_item_number_et), getText(view, R.id.request_description_et)));
					m_add_item.LoadingOverlayDismiss();
				}
				catch (NumberFormatException e)
				{
					Toast.makeText(PDFViewAct.this, R.string.enter_amount, Toast.LENGTH_SHORT).show();
				}
			}
		});
		m_add_item.LoadingOverlayShow();
	}

	private static String getText(View view, int id)
	{
		// Assumes the view with this id is an EditText; any other kind of view fails the cast.
		return ((EditText) view.findViewById(id)).getText().toString();
	}

	private void showEntryList()
	{
		m_entry_list = new PDFEntryListOverlay(m_root, R.layout.entry_list_overlay);
		View view = m_entry_list.LoadingOverlayGetView();
		ListView list = view.findViewById(R.id.entry_list_lv);
		// The list shows a copy made at opening, so entries added later appear only when the list
		// is opened again.
		list.setAdapter(new Entry_ListViewAdapter(this, R.layout.entry_cell, m_entries.toArray(new ItemEntry[0])));
		view.findViewById(R.id.entry_list_send_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Entries are not cleared after sending, so sending a second time repeats them.
				sendRequest();
				m_entry_list.LoadingOverlayDismiss();
			}
		});
		m_entry_list.LoadingOverlayShow(m_toolbar.getHeight());
	}

	private void sendRequest()
	{
		// ACTION_SENDTO with a mailto URI lets only mail apps answer; the recipient comes from a
		// string resource.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.i_emailadress), null));
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.request_email_subject));
		// Each entry's toString becomes one line, joined with "\n" and with no trailing newline.
		intent.putExtra(Intent.EXTRA_TEXT, TextUtils.join("\n", m_entries));
		startActivity(Intent.createChooser(intent, getString(R.string.send_mail)));
	}
}
