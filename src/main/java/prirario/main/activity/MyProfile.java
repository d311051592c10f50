/*
 * Shows the signed-in user's profile on a read-only screen. onCreate styles the toolbar and binds
 * every view once. onResume then checks connectivity and calls makeJsonMyProfile, which sends an
 * authenticated GET for the stored user_id and hands the body to jsonParseMyProfile. That method
 * fills the text views and the circular photo, saves the profile percentage and country to
 * preferences, and on status 504 logs out and opens Login. The mProgressBar field is shown before
 * each request, and every response path dismisses it, including the Volley error and JSON failure
 * paths.
 */
package prirario.main.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import prirario.main.R;
import prirario.main.network.AppController;
import prirario.main.network.CommanClass;
import prirario.main.network.URL;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyProfile extends AppCompatActivity implements View.OnClickListener {
    Toolbar toolbar;
    CommanClass cc;
    LinearLayout activity_my_profile;
    ProgressDialog mProgressBar;
    /**
     * Bound once in onCreate and overwritten with server values on each successful load; until
     * then they show whatever the layout gives them.
     */
    TextView tv_name, tv_zipcode, tv_address, tv_religion, tv_relation_status, tv_height, tv_weight, tv_body_type, tv_complexion,
            tv_smoking, tv_drinking, tv_speak, tv_email, tv_age, tv_city, tv_country, tv_intertainment, tv_hobbies, tv_interest,
            tv_education, tv_profession;
    ImageView iv_online;
    CircularImageView circularImageView;
    TextView tv_online;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);
        cc = new CommanClass(MyProfile.this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("My Profile");
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_back_arrow);
        // The overflow icon is wrapped and mutated before it is tinted white, so the tint goes to
        // this toolbar's own copy and not to the drawable state shared with other users of the
        // same resource. A toolbar with no overflow icon skips this step.
        Drawable drawable = toolbar.getOverflowIcon();
        if (drawable != null) {
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable.mutate(), Color.parseColor("#FFFFFF"));
            toolbar.setOverflowIcon(drawable);
        }
        toolbar.setTitleTextColor(Color.WHITE);
        // Finds the title view by comparing each child TextView's text with the toolbar title, and
        // sets the Montserrat font from assets on the first match only; if no child matches, the
        // title keeps its default font.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View view = toolbar.getChildAt(i);
            if (view instanceof TextView) {
                TextView tv = (TextView) view;
                Typeface customfont = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Regular.ttf");
                if (tv.getText().equals(toolbar.getTitle())) {
                    tv.setTypeface(customfont);
                    break;
                }
            }
        }
        activity_my_profile = (LinearLayout) findViewById(R.id.activity_my_profile);
        tv_intertainment = (TextView) findViewById(R.id.tv_intertainment);
        tv_hobbies = (TextView) findViewById(R.id.tv_hobbies);
        tv_interest = (TextView) findViewById(R.id.tv_interest);
        tv_education = (TextView) findViewById(R.id.tv_education);
        tv_profession = (TextView) findViewById(R.id.tv_profession);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_online = (TextView) findViewById(R.id.tv_online);
        iv_online = (ImageView) findViewById(R.id.iv_online);
        circularImageView = (CircularImageView) findViewById(R.id.circularImageView);
        tv_zipcode = (TextView) findViewById(R.id.tv_zipcode);
        tv_address = (TextView) findViewById(R.id.tv_address);
        tv_religion = (TextView) findViewById(R.id.tv_religion);
        tv_relation_status = (TextView) findViewById(R.id.tv_relation_status);
        tv_height = (TextView) findViewById(R.id.tv_height);
        tv_weight = (TextView) findViewById(R.id.tv_weight);
        tv_body_type = (TextView) findViewById(R.id.tv_body_type);
        tv_complexion = (TextView) findViewById(R.id.tv_complexion);
        tv_smoking = (TextView) findViewById(R.id.tv_smoking);
        tv_drinking = (TextView) findViewById(R.id.tv_drinking);
        tv_speak = (TextView) findViewById(R.id.tv_speak);
        tv_email = (TextView) findViewById(R.id.tv_email);
        tv_age = (TextView) findViewById(R.id.tv_age);
        tv_city = (TextView) findViewById(R.id.tv_city);
        tv_country = (TextView) findViewById(R.id.tv_country);
        // The up arrow behaves exactly like the back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    @Override
    protected void onResume() {
        // Loading on every resume, not only on create, means the fields are fetched again after
        // returning from the screens the menu opens. With no connection the request is skipped and
        // only a snackbar appears, so the fields keep their previous values.
        super.onResume();
        try {
            if (cc.isConnectingToInternet()) {
                makeJsonMyProfile();
            } else {
                cc.showSnackbar(activity_my_profile, getString(R.string.no_internet));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.my_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // true marks the item as handled; any other id falls through to the superclass result.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_settings:
                // Opens EncounterDetailsMoreImages for the stored user_id, with the extra
                // "deatils" set to "my profile" alongside it.
                startActivity(new Intent(MyProfile.this, EncounterDetailsMoreImages.class).putExtra("user_id", cc.loadPrefString("user_id")).putExtra("deatils", "my profile"));
                break;
            case R.id.action_editprofile:
                startActivity(new Intent(MyProfile.this, DialogEditProfile.class));
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void makeJsonMyProfile() {
        //Creating a string request
        // One dialog for every load, so a load started on resume does not leave an earlier one up.
        if (mProgressBar == null) {
            mProgressBar = new ProgressDialog(this);
        }
        // Touching outside does not close the dialog, so it stays up until one of the response
        // paths dismisses it.
        mProgressBar.setMessage("Please wait...");
        mProgressBar.setCanceledOnTouchOutside(false);
        mProgressBar.show();
        // The stored user id is appended straight onto the endpoint path, with no separator added
        // here.
        StringRequest jsonObjReq = new StringRequest(Request.Method.GET, URL.subuser_detail + cc.loadPrefString("user_id"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("response:user_detail", response);
                        jsonParseMyProfile(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP failure never reaches jsonParseMyProfile, so the dialog has to
                // be dismissed here too.
                mProgressBar.dismiss();
                cc.showSnackbar(activity_my_profile, "Something went wrong");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Volley asks for headers when it performs the request, so the token read here is
                // the one stored at send time, not at construction.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("clientkey", AppController.client_key);
                headers.put("clientsecret", AppController.secrate_key);
                headers.put("token", cc.loadPrefString("token"));
                return headers;
            }
        };
        // Initial timeout of zero milliseconds, with Volley's default retry count and backoff
        // multiplier.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        //Adding request to the queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "Temp");
    }

    private void jsonParseMyProfile(String response) {
        try {
            // A body that is not a JSON object throws here and goes to the catch below.
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("status_code") == 200) {
                JSONObject data = jsonObject.getJSONObject("data");
                // Example: first_name "Ana", last_name "Ruiz" and jio_id "1042" display as "Ana
                // Ruiz (1042)". Any missing key makes getString throw, which jumps to the catch
                // and leaves the fields set before that key updated and the later ones unchanged.
                tv_name.setText(data.getString("first_name") + " " + data.getString("last_name") + " (" + data.getString("jio_id") + ")");
                tv_address.setText(data.getString("address"));
                tv_zipcode.setText(data.getString("zipcode"));
                tv_country.setText(data.getString("country"));
                tv_city.setText(data.getString("city"));
                tv_age.setText(data.getString("age"));
                tv_religion.setText(data.getString("religion"));
                tv_relation_status.setText(data.getString("user_status"));
                tv_height.setText(data.getString("height"));
                tv_weight.setText(data.getString("weight"));
                tv_complexion.setText(data.getString("complextion"));
                tv_smoking.setText(data.getString("smoking"));
                tv_drinking.setText(data.getString("drinking"));
                tv_speak.setText(data.getString("language"));
                tv_body_type.setText(data.getString("body_type"));
                tv_education.setText(data.getString("education"));
                tv_profession.setText(data.getString("profession"));
                tv_intertainment.setText(data.getString("entertainment"));
                tv_hobbies.setText(data.getString("hobbies"));
                tv_interest.setText(data.getString("interest"));
                tv_email.setText(data.getString("email"));
                // These two preferences are written only after every text field above has been set
                // without an exception.
                cc.savePrefString("percent", data.getString("profile_percentage"));
                cc.savePrefString("country", data.getString("country"));
                // Picasso loads the thumbnail asynchronously and shows ic_default_photo until it
                // arrives.
                Picasso.with(this).load(data.getString("user_image_thumb")).placeholder(R.drawable.ic_default_photo).into(circularImageView);
                // The dialog closes once the text is filled in; the photo may still be loading.
                if (mProgressBar.isShowing()) {
                    mProgressBar.dismiss();
                }
            } else if (jsonObject.getInt("status_code") == 504) {
                if (mProgressBar.isShowing()) {
                    mProgressBar.dismiss();
                }
                cc.logoutapp();
                cc.showToast(jsonObject.getString("message"));
                startActivity(new Intent(MyProfile.this, Login.class));
                finish();
            } else {
                if (mProgressBar.isShowing()) {
                    mProgressBar.dismiss();
                }
                cc.showSnackbar(activity_my_profile, jsonObject.getString("message"));
            }
        } catch (JSONException e) {
            // Malformed or incomplete JSON only closes the dialog; no message is shown.
            if (mProgressBar.isShowing()) {
                mProgressBar.dismiss();
            }
        }
    }
}
