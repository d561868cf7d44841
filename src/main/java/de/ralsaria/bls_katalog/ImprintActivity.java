/*
 * Shows an imprint screen whose contact links, side bar and top bar take a main color. The color
 * comes from catalog info saved in shared preferences, or from a bundled raw JSON resource.
 * onCreate looks up the views, applies the color, then attaches handlers. The phone, email and
 * website texts open the dialer, a mail chooser or a viewer through intents. The top bar bitmap is
 * drawn only after the first layout pass.
 */
package de.ralsaria.bls_katalog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;

public class ImprintActivity extends AppCompatActivity {

    /**
     * Parsed color, set in setupColor and read again later when the top bar bitmap is drawn after
     * layout.
     */
    private int mMainColor;

    private ImageView mSideBar;
    private ImageView mTopBarBackground;
    private Button mClose;
    private TextView mPhone;
    private TextView mEmail;
    private TextView mWebsite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imprint);


        // Must run first, since setupColor and addFunctions dereference the view fields it fills.
        initViews();
        setupColor();
        addFunctions();
    }

    private void initViews() {
        mClose = findViewById(R.id.bt_imprint_close);
        mPhone = findViewById(R.id.tv_imprint_phonenumber);
        mEmail = findViewById(R.id.tv_imprint_emailadress);
        mWebsite = findViewById(R.id.tv_imprint_website);

        mSideBar = findViewById(R.id.side_bar_iv);
        mTopBarBackground = findViewById(R.id.topbar_background_iv);
    }

    private void setupColor() {
        // Color.parseColor throws IllegalArgumentException for an unrecognized string, which would
        // abort onCreate.
        mMainColor = Color.parseColor(getAppMainColor());
        // Clears any image from the layout so the plain background color shows.
        mSideBar.setImageBitmap(null);
        mSideBar.setBackgroundColor(mMainColor);

        mPhone.setTextColor(mMainColor);
        mEmail.setTextColor(mMainColor);
        mWebsite.setTextColor(mMainColor);
    }


    private void addFunctions() {
        mClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only prefills the dialer with the number from resources; it does not
                // place the call.
                String phoneNumber = getString(R.string.i_phonenumber);
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + phoneNumber));
                startActivity(intent);
            }
        });

        mEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String emailAddress = getString(R.string.i_emailadress);
                // SENDTO with a mailto URI keeps the chooser to mail apps, with the app name as
                // subject and an empty body.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri
                        .fromParts("mailto", emailAddress, null));
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string
                        .app_name));
                intent.putExtra(Intent.EXTRA_TEXT, "");
                startActivity(Intent.createChooser(intent, getString(R.string.send_mail)));
            }
        });

        mWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri webpage = Uri.parse("http://www.company.example");
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                startActivity(intent);
            }
        });

        // Width and height are still zero during onCreate, so the bitmap is built once the view
        // has been measured.
        mTopBarBackground.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once so that later layout passes do not allocate a new bitmap each
                // time.
                mTopBarBackground.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                Bitmap background = createTopBarBackground(mTopBarBackground.getWidth(), mTopBarBackground.getHeight
                        ());
                mTopBarBackground.setImageBitmap(background);
            }
        });
    }

    // Draws a bar in the main color that ends 32dp before the right edge,
    // with a rounded bottom-right corner.
    private Bitmap createTopBarBackground(int width, int height) {
        // 32dp converted to pixels, for example 64px at density 2.
        int rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources
                ().getDisplayMetrics());

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(mMainColor);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config
                .ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        // With width 400, height 40 and margin 64, this rect covers x 0..316 at full height. The
        // next one covers x 0..336 in the top half. The circle at (316,20) with radius 20 fills
        // the rounded bottom-right end.
        canvas.drawRect(0, 0, width - rightMargin - height / 2, height, p);
        canvas.drawRect(0, 0, width - rightMargin, height / 2, p);
        canvas.drawCircle(width - rightMargin - height / 2, height / 2, height / 2, p);

        return bitmap;
    }

    private String getAppMainColor() {
        SharedPreferences prefs = getSharedPreferences(MainActivity.PREFERENCES,
                Context.MODE_PRIVATE);
        String jsonInfoString = null;
        // A non-negative stored catalog version means an info string was saved before; otherwise
        // the bundled resource is read.
        if (prefs.getInt(MainActivity.PREFERENCES_APP_CATALOG_VERSION, -1) >= 0) {
            jsonInfoString = prefs.getString(MainActivity.PREFERENCES_APP_INFO_STRING, null);
        } else {
            InputStream inputStream = getResources().openRawResource(R.raw.info);
            Writer writer = new StringWriter();
            // The resource is read in 1024-char chunks; on a read error the partial text is kept,
            // and parsing may then fail.
            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(inputStream,
                        "UTF-8"));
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
            jsonInfoString = writer.toString();
        }


        // The preferences branch yields null if the key is absent; the resource branch yields a
        // string that may be empty.
        if (jsonInfoString != null) {
            try {
                JSONObject info = new JSONObject(jsonInfoString);
                // Throws JSONException when the key "color" is missing, which the catch below
                // handles.
                return info.getString("color");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // Used when there is no info, the JSON is invalid or it has no color key.
        return MainActivity.LOCAL_MAIN_COLOR;

    }
}
