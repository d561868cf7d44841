/*
 * Shows a catalog start screen whose colors and link buttons come from an info JSON, and opens a
 * PDF viewer at a chosen page or search term. onCreate loads the JSON from preferences or a
 * bundled raw file, fills up to thirty link slots, and starts a version check. The check downloads
 * the server info to a temporary file and offers an update if its version is higher. Accepting it
 * downloads the PDF and then the info file again, and updateFinished stores it and redraws the
 * screen. Every route to the PDF first asks for storage permission, copies the bundled PDF if none
 * is stored, and then starts the viewer.
 */
package de.ralsaria.bls_katalog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.radaee.pdf.Global;
import com.radaee.reader.PDFViewAct;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

	public final static String LOCAL_MAIN_COLOR = "#FD0000";
	public static final String PREFERENCES = "Preferences_Helper";
	public static final String PREFERENCES_APP_CATALOG_VERSION = "App_Katalog_Version";
	public static final String PREFERENCES_APP_INFO_STRING = "App_Info_String";
	private static final String PREFERENCES_APP_OPENED_COUNTER = "Preferences_App_Opened_Counter";

	/**
	 * These keys serve both as permission request codes and as switch keys, so
	 * onRequestPermissionsResult can send the result back to the action that asked for it.
	 */
	private static final int KEY_PERMISSION_FOR_COPYING_TO_STORAGE_AND_SHOW_PDF = 1001;
	private static final int KEY_PERMISSION_FOR_SAVING_DOWNLOADED_FILES = 1002;
	private static final int PERMISSIONS_TAG = 1;

	private static final String SERVER_ADDRESS_INFO = "http://catalog-host.example/kataloge/bls/neu/info.json";
	private static final String SERVER_ADDRESS_PDF = "http://catalog-host.example/kataloge/bls/neu/katalog.pdf";
	/**
	 * Both file names are resolved by getPathToFile in the app's download folder; the info name
	 * also gets a "temp_" prefix for version checks and a ".part" suffix while downloading.
	 */
	private String FILE_NAME_CATALOG = "katalog.pdf";
    private String FILE_NAME_INFOS = "infos.json";

    /**
     * True only between downloadNewPdf and the end of the second info download; it decides whether
     * an info download goes to the temporary file or to the real one.
     */
    private boolean mDownloadingUpdate = false;
	/**
	 * One dialog shared by all downloads: onPreExecute reuses it when it exists, so the PDF
	 * download and the info download after it show in the same window.
	 */
	private ProgressDialog mDownloadDialog;

	//Database_____________________________________________________________________________________________________________
	private int mLocalVersion;
	/**
	 * Parsed from the info JSON's "color" field; it tints the side bar, the ask button text and
	 * the top bar bitmap.
	 */
	private int mMainColor;
	/**
	 * Entries in JSON order; entry i fills link slot i, so its index is also the button's
	 * position.
	 */
	private List<Link> mPageLinks;

	//View_________________________________________________________________________________________________________________
	private ImageView mSideBar;
	private ImageView mTopBarBackground;

	private EditText mQuestionInput;
	private EditText mSearchTermInput;
	private ImageButton mImprintButton;
	private Button mAskButton;
	private ImageButton mStartSearch;

	//Animations___________________________________________________________________________________________________________
	private Handler logoAnimationHandler = new Handler();
	/**
	 * Plays the logo's frame animation and then schedules itself again, so the logo keeps
	 * animating at random intervals for as long as the handler runs.
	 */
	final Runnable animationRunnable = new Runnable() {
		public void run() {
			AnimationDrawable drawable = ((AnimationDrawable) mSwitchingLogo.getDrawable());
			drawable.setCallback(mSwitchingLogo);
			drawable.setVisible(true, true);
			drawable.start();
			startNextAnimationDelay();
		}
	};
	private ImageView mSwitchingLogo;


	/**
	 * A value of -1 means no page is requested; any value of 0 or more is a zero-based page that
	 * startPDFActivity passes on and then resets.
	 */
	private int mShouldShowPage = -1;
	private String mShouldShowSearch;


	/**
	 * While the subscription dialog is open, a newer server version only sets
	 * mNewVersionWhileAboDialog; the dismiss listener then shows the update dialog, so the two
	 * dialogs never stack.
	 */
	private boolean mAboDialogActive = false;
	private boolean mNewVersionWhileAboDialog = false;

	/**
	 * Three parallel arrays: index i names the container, the button and the title of the same
	 * link slot.
	 */
	private int[] mContainerIds = {};
	private int[] mButtonsIds = {};
	private int[] mTitleIds = {};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The orientation is locked before the layout is set, so the screen keeps whichever
		// orientation the device had at start.
		disableRotation();

		setContentView (R.layout.activity_main);

		// The ID arrays must be filled before setupLayout, which loops over mButtonsIds; with the
		// empty default arrays no slot would be filled or hidden.
		mContainerIds = new int[]{
				R.id.link_container1, R.id.link_container2, R.id.link_container3, R.id.link_container4, R.id.link_container5,
				R.id.link_container6, R.id.link_container7, R.id.link_container8, R.id.link_container9, R.id.link_container10,
				R.id.link_container11, R.id.link_container12, R.id.link_container13, R.id.link_container14, R.id.link_container15,
				R.id.link_container16, R.id.link_container17, R.id.link_container18, R.id.link_container19, R.id.link_container20,
				R.id.link_container21, R.id.link_container22, R.id.link_container23, R.id.link_container24, R.id.link_container25,
				R.id.link_container26, R.id.link_container27, R.id.link_container28, R.id.link_container29, R.id.link_container30
		};

		mButtonsIds = new int[]{
				R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5,
				R.id.button6, R.id.button7, R.id.button8, R.id.button9, R.id.button10,
				R.id.button11, R.id.button12, R.id.button13, R.id.button14, R.id.button15,
				R.id.button16, R.id.button17, R.id.button18, R.id.button19, R.id.button20,
				R.id.button21, R.id.button22, R.id.button23, R.id.button24, R.id.button25,
				R.id.button26, R.id.button27, R.id.button28, R.id.button29, R.id.button30
		};

		mTitleIds = new int[]{
				R.id.button1text, R.id.button2text, R.id.button3text, R.id.button4text, R.id.button5text,
				R.id.button6text, R.id.button7text, R.id.button8text, R.id.button9text, R.id.button10text,
				R.id.button11text, R.id.button12text, R.id.button13text, R.id.button14text, R.id.button15text,
				R.id.button16text, R.id.button17text, R.id.button18text, R.id.button19text, R.id.button20text,
				R.id.button21text, R.id.button22text, R.id.button23text, R.id.button24text, R.id.button25text,
				R.id.button26text, R.id.button27text, R.id.button28text, R.id.button29text, R.id.button30text
		};

		// initLocalVersion has to run before setupLayout, which reads mMainColor and mPageLinks.
		initLocalVersion();
		initViews();

		// true skips drawing the top bar, because its view is not measured yet; the global layout
		// listener in addFunctions draws it once width and height are known.
		setupLayout(true);

		addFunctions();
		checkAbo();
		// This info download starts while the subscription dialog may still be open, which is why
		// checkAbo runs first and sets mAboDialogActive.
		checkServerVersion();

		startNextAnimationDelay();
	}

	//Database_________________________________________________________________________________________________________________

	private void initLocalVersion() {
		String jsonDatabaseString = null;

		// A stored version exists only after updateFinished has saved one (the default is -1), so
		// a fresh install always reads the bundled raw info file.
		if (getCatalogVersion() >= 0) {
			jsonDatabaseString = getInfoString();

		} else {
			// Reads the raw resource in 1024-char chunks into a string; a read error leaves
			// whatever was read so far, and the JSON parse below then fails or succeeds on that.
			InputStream inputStream = getResources().openRawResource(R.raw.info);
			Writer writer = new StringWriter();
			char[] buffer = new char[1024];
			try {
				Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			jsonDatabaseString = writer.toString();
		}

		// If parsing stops part way, the fields assigned before the failure keep their new values,
		// and mPageLinks keeps its old list because links stays null.
		if (jsonDatabaseString != null) {
			JSONArray links = null;
			try {
				JSONObject json =  new JSONObject(jsonDatabaseString);
				mLocalVersion = json.getInt("version");
				mMainColor = Color.parseColor(json.getString("color"));
				links = json.getJSONArray("links");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (links != null) {
				mPageLinks = JsonToLinkList(links);
			}
		}
	}

	/**
	 * An entry that lacks title, page or color is skipped, so later entries move up one slot and
	 * the list can be shorter than the JSON array.
	 */
	private List<Link> JsonToLinkList(JSONArray jsonArray) {
		List<Link> links = new ArrayList<Link>();
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject json_link = jsonArray.getJSONObject(i);
				String title = json_link.getString("title");
				int page = json_link.getInt("page");
				String color = json_link.getString("color");
				links.add(new Link(title, page, color));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return links;
	}

	//________________________________________________________________________________________________________________{Internet Functions}___
	private void checkServerVersion() {
		//Check online for Info-File
		new DownloadFileFromURL(this).execute(SERVER_ADDRESS_INFO);
	}

	//________________________________________________________________________________________________________________{Init Functions}___________

	private void initViews() {
		mImprintButton = findViewById(R.id.imprint_btn);
		mAskButton = findViewById(R.id.send_question_btn);
		mSwitchingLogo = findViewById(R.id.switching_image_iv);
		mQuestionInput = findViewById(R.id.question_et);
		mSearchTermInput = findViewById(R.id.search_term_et);
		mStartSearch = findViewById(R.id.start_search_ibtn);
		mSideBar = findViewById(R.id.side_bar_iv);
		mTopBarBackground = findViewById(R.id.topbar_background_iv);
	}

	/**
	 * Called once at start and again after an update. Slot i is shown only while i is below the
	 * link count; for example 12 links show slots 1 to 12 and hide 13 to 30.
	 */
	private void setupLayout(boolean isInitial) {
		mSideBar.setImageBitmap(null);
		mSideBar.setBackgroundColor(mMainColor);

		mAskButton.setTextColor(mMainColor);

		for (int i = 0; i < mButtonsIds.length; i++) {
			FrameLayout link_container = findViewById(mContainerIds[i]);

			if (i < mPageLinks.size()) {
				TextView link_title = findViewById(mTitleIds[i]);
				Button link_button = findViewById(mButtonsIds[i]);

				link_title.setText(mPageLinks.get(i).getTitle());
				// Each button gets its own drawable tinted with the link's color in OVERLAY mode,
				// so buttons can differ in color while sharing one shape.
				int color_value = Color.parseColor(mPageLinks.get(i).getColor());
				Drawable button_background = ContextCompat.getDrawable(this, R.drawable.button_background);
				button_background.setColorFilter(new PorterDuffColorFilter(color_value, PorterDuff.Mode.OVERLAY));
				link_button.setBackground(button_background);

				link_container.setVisibility(View.VISIBLE);
			} else {
				link_container.setVisibility(View.GONE);
			}
		}

		// After an update the view is already measured, so the top bar is redrawn here with the
		// new main color.
		if (!isInitial) {
			mTopBarBackground.setImageBitmap(createTopBarBackground(mTopBarBackground.getWidth(), mTopBarBackground.getHeight()));
		}
	}

	private void addFunctions() {
		mImprintButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showImprint();
			}
		});
		mAskButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shouldSendQuestion();
			}
		});
		mStartSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSearching();
			}
		});

		// The listener removes itself on its first call, so the bitmap is built only once, as soon
		// as the view has real dimensions.
		mTopBarBackground.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				mTopBarBackground.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				mTopBarBackground.setImageBitmap(createTopBarBackground(mTopBarBackground.getWidth(), mTopBarBackground.getHeight()));
			}
		});

		//Check for Keyboard to Hide______________________________________________________________________________________________
		setupUI(findViewById(R.id.parentView));
		//________________________________________________________________________________________________________________________
	}

	//________________________________________________________________________________________________________________{Animations}_______________
	private void startNextAnimationDelay() {
		Random random = new Random();
		// nextInt(6000) gives 0 to 5999, so the delay is 2000 to 7999 ms.
		int animationDelay = random.nextInt(6000) + 2000; //2-8 seconds
		logoAnimationHandler.postDelayed(animationRunnable, animationDelay );
	}

	//________________________________________________________________________________________________________________{EVENTS & ACTIONS}__________
	/**
	 * Which link is clicked?
	 */
	public void buttonClicked(View v) {
		// Maps the clicked view to its 1-based slot by a linear search through mButtonsIds; the
		// link's page is 1-based and the viewer's is 0-based, so button3 with page 15 opens index
		// 14.
		int buttonID = 0;
		for (int i = 0; i < mButtonsIds.length; i++) {
			if (v.getId() == mButtonsIds[i]) {
				buttonID = i + 1; //button1,button2,...
			}
		}
		showPdfOnPage(mPageLinks.get(buttonID - 1).getPage() - 1);

	}

	/**
	 * The page is stored before the permission request, because the request may finish later in
	 * onRequestPermissionsResult and startPDFActivity reads it from the field.
	 */
	private void showPdfOnPage(int page) {
		mShouldShowPage = page;
		requestPermissionForAction(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, KEY_PERMISSION_FOR_COPYING_TO_STORAGE_AND_SHOW_PDF, "To store the catalog on your device the app needs storage permission.");
	}

	private void shouldSendQuestion() {
		// A question needs at least four characters before the email dialog opens.
		if (mQuestionInput.getText().toString().length() > 3) {
			askForQuestionEmailAddress(null);
		} else {
			Toast.makeText(this, R.string.enter_question_first, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * When the typed address fails the check, the dialog is rebuilt with that text filled in, so
	 * the user can correct it instead of typing it again.
	 */
	private void askForQuestionEmailAddress(final String address) {
		LayoutInflater inflater = getLayoutInflater();
		View convertView = inflater.inflate(R.layout.dialog_email, null);
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle("BLS");
		dialog.setCancelable(true);
		final EditText emailInput = convertView.findViewById(R.id.dialog_email_address_et);
		if (address != null) {
			emailInput.setText(address);
		}
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String emailAddress = emailInput.getText().toString();
				// Accepts only text matching Android's email pattern; the length check also
				// rejects one- and two-character input.
				if (emailAddress.length() > 2 && Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
					sendQuestion(emailAddress);
				} else {
					Toast.makeText(MainActivity.this, R.string.enter_valid_email, Toast.LENGTH_SHORT).show();
					askForQuestionEmailAddress(emailAddress);
				}
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.setView(convertView);

		dialog.show();
	}

	private void sendQuestion(String emailAddress) {

		// The question is checked again because the field may have been cleared while the email
		// dialog was open.
		if (mQuestionInput.getText().toString().length() > 0) {
			// Both values are URI-encoded so spaces, ampersands and umlauts in the question cannot
			// break the query string.
			String URL = String.format("http://questions.example/kataloge/bls/YOUR_SCRIPT.php?EMail=%1$s&Frage=%2$s", Uri.encode(emailAddress), Uri.encode(mQuestionInput.getText().toString()));
			Log.d("test", URL);
			new AskRequestTask().execute(URL);

		} else {
			Toast.makeText(this, R.string.enter_question_first, Toast.LENGTH_SHORT).show();
		}
	}

	private void startSearching() {
		String searchTerm = mSearchTermInput.getText().toString();
		if (searchTerm.length() > 0) {
			// The term is stored for startPDFActivity, which uses it only when no page is pending.
			mShouldShowSearch = searchTerm;
			requestPermissionForAction(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, KEY_PERMISSION_FOR_COPYING_TO_STORAGE_AND_SHOW_PDF, "To store the catalog on your device the app needs storage permission.");

		} else {
			Toast.makeText(this, R.string.enter_search_term_first, Toast.LENGTH_SHORT).show();
		}
	}

	private void showImprint() {
		Intent intent = new Intent(this, ImprintActivity.class);
		startActivity(intent);
	}

	//________________________________________________________________________________________________________________{Helper Functions}__________
	private void disableRotation() {
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	/**
	 * Draws the top bar with a 32 dp gap on the right for the side bar. With width 1000, height
	 * 100 and a 64 px gap, a full-height rect ends at 886, a top-half rect reaches 936, and a
	 * circle at (886, 50) with radius 50 rounds the lower right corner out to 936.
	 */
	private Bitmap createTopBarBackground(int width, int height) {
		int side_bar_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(mMainColor);

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawRect(0, 0, width - side_bar_width - height / 2, height, paint);                                //Left Side
		canvas.drawRect(0, 0, width - side_bar_width, height / 2, paint);                                               //Right Side
		canvas.drawCircle(width - side_bar_width - height / 2, height / 2, height / 2, paint);      //Circle for edge

		return bitmap;
	}

	private boolean checkPermissions() {
		//Get permission to read
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSIONS_TAG);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Counter 0 shows the dialog with a "later" button and counter 1 shows it with a "no" button;
	 * each showing adds 1, and any value of 2 or more skips it.
	 */
	private void checkAbo() {
		switch (getPrefAppOpenedCounter()) {
			case 0:
			case 1:
				showAboDialog(getPrefAppOpenedCounter() == 0);
				addPrefAppOpenedCounter(1);
				mAboDialogActive = true;
				break;
			default:
				break;
		}
	}

	/**
	 * Returns -1 until an update has stored a version; initLocalVersion uses that to choose
	 * between the stored and the bundled info.
	 */
	private int getCatalogVersion() {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		return preferences.getInt(PREFERENCES_APP_CATALOG_VERSION, -1);
	}
	private void setCatalogVersion(int appVersion) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(PREFERENCES_APP_CATALOG_VERSION, appVersion);
		editor.apply();
	}
	private String getInfoString() {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		return preferences.getString(PREFERENCES_APP_INFO_STRING, null);
	}
	private void setInfoString(String infoString) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREFERENCES_APP_INFO_STRING, infoString);
		editor.apply();
	}

	private int getPrefAppOpenedCounter() {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		return preferences.getInt(PREFERENCES_APP_OPENED_COUNTER, 0);
	}
	/**
	 * Reads and writes in one step so the callers can pass changes such as +1, -1 or +10.
	 */
	private void addPrefAppOpenedCounter(int value) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		int currentCount = prefs.getInt(PREFERENCES_APP_OPENED_COUNTER, 0);
		editor.putInt(PREFERENCES_APP_OPENED_COUNTER, currentCount + value);
		editor.apply();
	}

	/**
	 * The button listeners call dismiss, which does not run the cancel listener, so only leaving
	 * by back or an outside touch undoes the counter step. For example, cancelling on the first
	 * launch returns the counter to 0, and the "later" text appears again next time.
	 */
	private void showAboDialog(boolean isFirstTime) {
		final Dialog dialog = new Dialog(this);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                addPrefAppOpenedCounter(-1);
            }
        });
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_abo);

		final EditText editTextForename = dialog.findViewById(R.id.Dialog_Abo__Forename);
		final EditText editTextSurname = dialog.findViewById(R.id.Dialog_Abo__Surname);
		final EditText editTextStreet = dialog.findViewById(R.id.Dialog_Abo__Street);
		final EditText editTextPostcode = dialog.findViewById(R.id.Dialog_Abo__Postcode);
		final EditText editTextPlace = dialog.findViewById(R.id.Dialog_Abo__Place);
		final EditText editTextEmail = dialog.findViewById(R.id.Dialog_Abo__Email);
		Button cancelButton = dialog.findViewById(R.id.Dialog_Abo__Button_Left);
		Button okButton = dialog.findViewById(R.id.Dialog_Abo__Button_Right);

		if (isFirstTime) {
            cancelButton.setText(R.string.Abo_Button_Later);
        } else {
            cancelButton.setText(R.string.Abo_Button_No);
        }
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// All six fields must hold more than whitespace; otherwise a toast is shown and
				// the dialog stays open.
				if (
						editTextForename.getText().toString().trim().length() > 0
						&& editTextSurname.getText().toString().trim().length() > 0
						&& editTextStreet.getText().toString().trim().length() > 0
						&& editTextPostcode.getText().toString().trim().length() > 0
						&& editTextPlace.getText().toString().trim().length() > 0
						&& editTextEmail.getText().toString().trim().length() > 0
					) {
					// Adding 10 lifts the counter from 1 or 2 to at least 11, so checkAbo never
					// shows the dialog again.
					addPrefAppOpenedCounter(10);
					sendAboEmail(
							generateStringForNewsletterEmail(
									editTextForename.getText().toString(),
									editTextSurname.getText().toString(),
									editTextStreet.getText().toString(),
									editTextPostcode.getText().toString(),
									editTextPlace.getText().toString(),
									editTextEmail.getText().toString()
							)
					);
					dialog.dismiss();
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.Abo_Toast_Fill_Out), Toast.LENGTH_LONG).show();
				}
			}
		});
		// The dismiss listener runs on every close, by button or by cancel, so a deferred update
		// dialog is never lost.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mAboDialogActive = false;
				if (mNewVersionWhileAboDialog) {
					mNewVersionWhileAboDialog = false;
					showNewPdfDialog();
				}
			}
		});

		dialog.show();
	}
	private String generateStringForNewsletterEmail(String foreName, String surName, String street, String postCode, String place, String email) {
		String takeHeader = getString(R.string.Abo_Email_Header);
		String takeName = getString(R.string.Abo_Name);
		String takeStreet = getString(R.string.Abo_Street);
		String takePlace = getString(R.string.Abo_Place);
		String takeEmail = getString(R.string.Abo_Email);
		return takeHeader + "\n" + takeName + ": " + foreName + " " + surName + "\n" + takeStreet + ": " + street + "\n" + takePlace + ": " + postCode + " " + place + "\n" + takeEmail + ": " + email;
	}
	/**
	 * ACTION_SENDTO with a mailto URI only offers mail apps in the chooser; the subject and the
	 * filled-in text go with it as extras.
	 */
	private void sendAboEmail(String emailString) {
		String takeMailAdress =  getString(R.string.i_emailadress);
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
				"mailto", takeMailAdress, null));
		intent.putExtra(Intent.EXTRA_SUBJECT,  getString(R.string.Abo_Email_Title));
		intent.putExtra(Intent.EXTRA_TEXT, emailString);
		startActivityForResult(Intent.createChooser(intent, getString(R.string.send_mail)), 0);
	}

	/**
	 * Returns false when there is no active network or it is not connected; downloadNewPdf then
	 * does nothing and shows no message.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Reads the server info saved by the first version check; a missing or broken file reaches the
	 * catch block as a JSONException and no update is offered.
	 */
	private void checkNewTempInfoFile() {
		String jsonString = readFile("temp" + "_" + FILE_NAME_INFOS);
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(jsonString);
			int newDatabaseVersion = jsonObject.getInt("version");
			if (mLocalVersion < newDatabaseVersion) {
				if (mAboDialogActive) {
					mNewVersionWhileAboDialog = true;
				} else {
					showNewPdfDialog();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Runs after the second info download of an update, which wrote the real info file. The JSON
	 * and its version are saved so the next start uses them, then the fields are parsed again and
	 * the screen redrawn.
	 */
	private void updateFinished() {
		String jsonString = readFile(FILE_NAME_INFOS);
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			int newDatabaseVersion = jsonObject.getInt("version");
			setInfoString(jsonString);
			setCatalogVersion(newDatabaseVersion);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		initLocalVersion();
		setupLayout(false);
	}
	/**
	 * Lines are joined without line breaks, which JSON parsing tolerates; a missing file returns
	 * an empty string.
	 */
	private String readFile(String filename) {
		File file = new File(getPathToFile(filename));

		StringBuilder text = new StringBuilder();
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			while ((line = br.readLine()) != null) {
				text.append(line);
			}
			br.close();
		}
		catch (IOException e) {
			Log.d("Error_reading",e.toString());
		}

		return text.toString();
	}

	//________________________________________________________________________________________________________________{Keyboard Stuff}___________
	/**
	 * Hides the keyboard when a view other than a text box is touched.
	 */
	public void setupUI(View view) {

		//Set up touch listener for non-text box views to hide keyboard.
		if(!(view instanceof EditText)) {

			view.setOnTouchListener(new View.OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {
					hideKeyboard(MainActivity.this);
					return false;
				}

			});
		}

		//If a layout container, iterate over children and seed recursion.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View innerView = ((ViewGroup) view).getChildAt(i);
				setupUI(innerView);
			}
		}
	}
	/**
	 * Does nothing when no view has focus, since hiding needs the focused view's window token.
	 */
	public static void hideKeyboard(Activity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		View currentFocusView = activity.getCurrentFocus();
		if (inputMethodManager != null && currentFocusView != null) {
			inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		}
	}

	//________________________________________________________________________________________________________________{Download new PDF}___________
	private void showNewPdfDialog() {
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.Download_Header))
				.setMessage(getString(R.string.Download_Body))
				.setPositiveButton(getString(R.string.Download_Yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						shouldStartDownload();
					}
				}).setNegativeButton(getString(R.string.Download_No), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}
	/**
	 * The download waits for storage permission; doWithPermission then calls downloadNewPdf
	 * through KEY_PERMISSION_FOR_SAVING_DOWNLOADED_FILES.
	 */
	private void shouldStartDownload() {
		requestPermissionForAction(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, KEY_PERMISSION_FOR_SAVING_DOWNLOADED_FILES, getString(R.string.explanation_permissions_store_the_catalog));
	}
	/**
	 * Called after the PDF download succeeds; it fetches the info file again, and because
	 * mDownloadingUpdate is still true it writes the real info file.
	 */
	private void nextDownload() {
		if (mDownloadingUpdate) {
			new DownloadFileFromURL(this).execute(SERVER_ADDRESS_INFO);
		}
	}
	/**
	 * The flag is set before the PDF download starts, so the next info download, its path and its
	 * result are handled as the end of an update.
	 */
	private void downloadNewPdf() {
		if (isNetworkAvailable()) {
			mDownloadingUpdate = true;
			new DownloadFileFromURL(this).execute(SERVER_ADDRESS_PDF);
		}
	}

	//________________________________________________________________________________________________________________{PDF STUFF}_______________
	private void startPDFActivity() {
		Global.Init(this);
		Intent intent = new Intent(this, PDFViewAct.class);
		intent.putExtra("PDFPath", getPathToFile(FILE_NAME_CATALOG));
		if (mShouldShowPage >= 0) {
			intent.putExtra("PDFstartPage", mShouldShowPage);
			mShouldShowPage = -1;
		} else if (mShouldShowSearch != null) {
			intent.putExtra("PDFstartWithSearch",mShouldShowSearch);
			mShouldShowSearch = null;
		}
		startActivity(intent);
	}

	/**
	 * Copies the bundled PDF into app storage behind an indeterminate, non-cancelable dialog, then
	 * opens the viewer from onPostExecute on the UI thread.
	 */
	private class showCopyDialog extends AsyncTask<Void, Void, Void> {
		private Context context;
		private String path;
		private ProgressDialog dialog;

		public showCopyDialog(Context context, String path) {
			this.context = context;
			this.path = path;
		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(context);
			dialog.setMessage(getString(R.string.Dialog_Copying));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			copyPdfFromAssets();
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// The viewer is launched whether or not the copy worked; a copy error has already
			// shown its toast.
			startPDFActivity();
			dialog.dismiss();
		}

		/**
		 * Looks through the asset root for a file whose name matches FILE_NAME_CATALOG, ignoring
		 * case, and returns after the first successful copy.
		 */
		private void copyPdfFromAssets() {
			AssetManager assetManager = getAssets();

			String[] files = null;
			try {
				files = assetManager.list("");
			} catch (IOException e) {
				Log.e("tag", e.toString());
			}

			for (int i = 0; i < files.length; i++) {
				if (files[i].equalsIgnoreCase(FILE_NAME_CATALOG)) {
					InputStream in;
					OutputStream out;
					try {
						in = assetManager.open(files[i]);
						out = new FileOutputStream(getPathToFile(FILE_NAME_CATALOG));
						copyFile(in, out);
						in.close();
						out.flush();
						out.close();
						return;
					} catch (Exception e) {
						Log.e("tag", e.toString());
						// Toasts must be shown on the UI thread
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(context, getString(R.string.Dialog_Error_Copying), Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}
		}

		private void copyFile(InputStream in, OutputStream out) throws IOException {
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		}
	}

	/**
	 * Every file the app reads or writes goes through here, so all of them share the app's own
	 * external Downloads folder.
	 */
	private String getPathToFile(String filename) {
		return getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + filename;
	}

	//________________________________________________________________________________________________________________{Permissions}_______________
	private void requestPermissionForAction(final String permission, final int requestKey, String explanation) {
		if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.permissions);
				builder.setMessage(explanation);
				builder.setPositiveButton(R.string.set_permissions, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						ActivityCompat.requestPermissions(MainActivity.this, new String[]{permission}, requestKey);

					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						doWithoutPermissions(requestKey);
						dialog.cancel();
					}
				});
				builder.show();
			} else {
				ActivityCompat.requestPermissions(this, new String[]{permission}, requestKey); //request the permission without explanation
			}
		} else {
			doWithPermission(requestKey);
		}
	}

	private void doWithPermission(int requestKey) {
		switch (requestKey) {
			case KEY_PERMISSION_FOR_COPYING_TO_STORAGE_AND_SHOW_PDF:
				copyCatalogIfNeeded();
				break;
            case KEY_PERMISSION_FOR_SAVING_DOWNLOADED_FILES:
                downloadNewPdf();
                break;
			default:
				break;
		}
	}
	/**
	 * The bundled PDF is copied only when no file exists at the target path, so a catalog
	 * downloaded by an update is not overwritten.
	 */
	private void copyCatalogIfNeeded() {
		// check if catalog exists
		String path = getPathToFile(FILE_NAME_CATALOG);
		File file = new File(path);
		String destFileName = file.getAbsolutePath();
		if (!file.exists()) {
			new showCopyDialog(this, destFileName).execute();
		} else {
			startPDFActivity();
		}
	}

	private void doWithoutPermissions(int requestKey) {
		switch (requestKey) {
			case KEY_PERMISSION_FOR_COPYING_TO_STORAGE_AND_SHOW_PDF:
				Toast.makeText(this, R.string.show_catalog_without_permissions_notpossible, Toast.LENGTH_SHORT).show();
				break;
            case KEY_PERMISSION_FOR_SAVING_DOWNLOADED_FILES:
                Toast.makeText(this, R.string.downloading_catalog_without_permissions_not_possible, Toast.LENGTH_SHORT).show();
                break;
			default:
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode,permissions, grantResults);
		// Each request asks for one permission, so only the first result is checked; an empty
		// result array, from an interrupted request, counts as denied.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			doWithPermission(requestCode);
		} else {
			doWithoutPermissions(requestCode);
		}
	}

	//________________________________________________________________________________________________________________{Various Things}____________

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Swallows the back key, so it never closes this screen.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}


	//________________________________________________________________________________________________{Internet Requests}___
	private class AskRequestTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... URLs) {

			URL url = null;
			try {
				url = new URL(URLs[0]);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}

			String answer = null;

			if (url != null) {
				try {

					HttpURLConnection connection = (HttpURLConnection) url.openConnection();

					// Prepare for sending POST, GET, etc
					connection.setRequestMethod("GET");
					connection.setDoOutput (true);

					connection.setConnectTimeout(5000);
					connection.setReadTimeout(5000);
					connection.connect();

					BufferedReader bufferedReader = new BufferedReader(
							new InputStreamReader(connection.getInputStream()));

					String line = "";
					answer = "";
					while ((line = bufferedReader.readLine()) != null)
					{
						answer = answer + line + "\n";
					}

				} catch (Exception e) {
					e.printStackTrace();
					answer = null;
				}
			}
			return answer;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}

		@Override
		protected void onPostExecute(String answer) {
			// On success the question field is cleared so the same question is not sent twice by
			// accident.
			if (answer != null) {
				Toast.makeText(MainActivity.this, R.string.answer_as_soon_as_possible, Toast.LENGTH_SHORT).show();
				mQuestionInput.setText("");
			} else {
				Toast.makeText(MainActivity.this, R.string.error_sending_message, Toast.LENGTH_SHORT).show();
			}
		}
	}
	//____________________________________________________________________________________________________________{Internet using AsyncTask}___
	class DownloadFileFromURL extends AsyncTask<String, String, String> {

		/**
		 * Set on the worker thread and read in onPostExecute; true only when the ".part" file was
		 * renamed to its final name.
		 */
		private boolean isSuccess = false;
		private Context context;

		public DownloadFileFromURL(Context context){
			this.context = context;
		}

		/**
		 * Before starting background thread
		 * Show Progress Bar Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mDownloadDialog == null) {
				mDownloadDialog = new ProgressDialog(context);
			}
			mDownloadDialog.setMessage(getString(R.string.Download_Message));
			mDownloadDialog.setIndeterminate(false);
			mDownloadDialog.setMax(100);
			mDownloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mDownloadDialog.setCancelable(false);
			mDownloadDialog.show();
		}

		/**
		 * Downloading file in background thread
		 * */
		@Override
		protected String doInBackground(String... f_url) {
			int count;
			InputStream input = null;
			OutputStream output = null;
			try {
				URL url = new URL(f_url[0]);
				URLConnection connection = url.openConnection();
				connection.connect();

				int lenghtOfFile = connection.getContentLength();

				// download the file
				input = new BufferedInputStream(url.openStream(),
						8192);

				// Output stream, into a part file that replaces the file only once it is complete
				String path;
				// The URL chooses the target: info goes to the temporary file for a version check
				// and to the real file during an update, and the PDF replaces the catalog.
				if (f_url[0].equals(SERVER_ADDRESS_INFO)) {
					if (mDownloadingUpdate) {
						path = getPathToFile(FILE_NAME_INFOS);
					} else {
						path = getPathToFile("temp" + "_" + FILE_NAME_INFOS);
					}
				} else if (f_url[0].equals(SERVER_ADDRESS_PDF)) {
					path = getPathToFile(FILE_NAME_CATALOG);
				} else {
					path = getPathToFile("nothing.txt");
				}
				// Writing to a ".part" file first means a broken download never replaces a file
				// that already exists.
				File part = new File(path + ".part");
				output = new FileOutputStream(part);

				byte data[] = new byte[1024];

				long total = 0;

				while ((count = input.read(data)) != -1) {
					// Percent is computed in long arithmetic so large files cannot overflow; 512
					// KB of 2 MB gives 25.
					total += count;
					// publishing the progress....
					// After this onProgressUpdate will be called
					publishProgress(""+(int)((total*100)/lenghtOfFile));

					// writing data to file
					output.write(data, 0, count);
				}

				// flushing output
				output.flush();

				// closing streams
				output.close();
				input.close();

				// The rename decides success, so a download that completes but cannot be renamed
				// is treated as failed.
				isSuccess = part.renameTo(new File(path));

			} catch (Exception e) {
				isSuccess = false;
				Log.e("ErrorRRRRR: ", e.toString());
			} finally {
				try {
					if (output != null) {
						output.close();
					}
					if (input != null) {
						input.close();
					}
				} catch (IOException e) {
					Log.e("ErrorRRRRR: ", e.toString());
				}
			}
			// The URL is returned so onPostExecute can tell which kind of download ended.
			return f_url[0];
		}

		/**
		 * Updating progress bar
		 * */
		@Override
		protected void onProgressUpdate(String... progress) {
			// setting progress percentage
			mDownloadDialog.setProgress(Integer.parseInt(progress[0]));
		}

		/**
		 * After completing background task
		 * Dismiss the progress dialog
		 * **/
		@Override
		protected void onPostExecute(String f_url) {

			// After a successful PDF download the dialog stays open for the info download that
			// follows; only info results and failures dismiss it.
			if (isSuccess) {
				if (f_url.equals(SERVER_ADDRESS_INFO)) {
					if (mDownloadingUpdate) {
						updateFinished();
						mDownloadingUpdate = false;
					} else {
						checkNewTempInfoFile();
					}
					mDownloadDialog.dismiss();
				}
				else if (f_url.equals(SERVER_ADDRESS_PDF)) {
					nextDownload();
				}
			} else {
				// Any failure ends the update, so a later info download counts as a version check
				// again.
				mDownloadingUpdate = false;
				mDownloadDialog.dismiss();
			}
		}

	}


}
