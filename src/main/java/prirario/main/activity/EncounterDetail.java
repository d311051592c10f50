/*
 * Shows another member's profile and lets the user act on it from an overflow popup menu. The
 * member id comes from the launching intent; makeJsonMemberDetail sends a GET for it, and
 * jsonParseMemberDetail fills the text views, photo and premium badge and replaces user_id and
 * user_name with the server's values. Menu items go to makeJsonMemberAction (crush, favourite,
 * block, wave) or makeJsonLike, or start other activities. The wave dialog first loads its choices
 * through CallGetAdminWave and jsonParsewave into a spinner, and keeps the chosen text in
 * wave_text until it is sent. Every request sends the same client key, secret and stored token
 * headers, and a 504 status_code in any reply logs out and opens Login.
 */
package prirario.main.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import prirario.main.R;
import prirario.main.chat.xmpp.XMPP;
import prirario.main.model.admin_wave;
import prirario.main.network.AppController;
import prirario.main.network.CommanClass;
import prirario.main.network.URL;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.tappx.sdk.android.TappxAdError;
import com.tappx.sdk.android.TappxInterstitial;
import com.tappx.sdk.android.TappxInterstitialListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EncounterDetail extends AppCompatActivity implements View.OnClickListener {
    /**
     * Helper used here for connectivity checks, snackbars, toasts, the stored token and logout. It
     * is created in onCreate before anything else uses it.
     */
    CommanClass cc;
    /**
     * Shared by makeJsonMemberDetail and CallGetAdminWave. Each of them replaces it with a new
     * dialog, so a later dismiss acts on whichever dialog was created last.
     */
    ProgressDialog mProgressBar;
    /**
     * Set once from the intent and never reassigned. It is the id put in every POST body and
     * appended to the detail URL.
     */
    String to_user_id;
    LinearLayout ll_details;
    LinearLayout encounter_detail;
    Toolbar toolbar;
    /**
     * Starts as the intent id and is overwritten by the server's user_id once the profile loads.
     * The more-images screen and chat use this field.
     */
    String user_id;
    String user_name;
    TextView tv_name;
    TextView tv_address;
    TextView tv_religion;
    TextView tv_relation_status;
    TextView tv_height;
    TextView tv_weight;
    TextView tv_body_type;
    TextView tv_complexion;
    TextView tv_smocking;
    TextView tv_drinking;
    TextView tv_speak;
    TextView tv_aducation;
    TextView tv_accupation;
    ImageView iv_primium;
    RoundedImageView iv_img;
    ImageButton btnMore;
    public static String name = "", id = "";
    ArrayList<admin_wave> wavelist;
    Spinner sp_wave_message;
    /**
     * The wave chosen in the spinner. An empty string means nothing is chosen yet, and the send
     * button refuses to send it. It is not reset when the dialog is reopened.
     */
    String wave_text = "";
    /**
     * Rebuilt on each admin-waves reply. Its indexes match the spinner positions, so
     * onItemSelected can look up the text by position.
     */
    List<String> wave_messages;
    TappxInterstitial tappxInterstitial;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_encounter_detail);
        // getStringExtra returns null when the extra is missing. The detail URL would then end in
        // the text "null".
        to_user_id = getIntent().getStringExtra("to_user_id");
        // Copying the id lets menu actions that use user_id work before the detail reply arrives,
        // or when it never does.
        user_id = to_user_id;
        cc = new CommanClass(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_back_arrow);
        ll_details = (LinearLayout) findViewById(R.id.ll_details);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_address = (TextView) findViewById(R.id.tv_address);
        tv_religion = (TextView) findViewById(R.id.tv_religion);
        tv_relation_status = (TextView) findViewById(R.id.tv_relation_status);
        tv_height = (TextView) findViewById(R.id.tv_height);
        tv_weight = (TextView) findViewById(R.id.tv_weight);
        tv_body_type = (TextView) findViewById(R.id.tv_body_type);
        tv_complexion = (TextView) findViewById(R.id.tv_complexion);
        tv_smocking = (TextView) findViewById(R.id.tv_smocking);
        tv_drinking = (TextView) findViewById(R.id.tv_drinking);
        tv_speak = (TextView) findViewById(R.id.tv_speak);
        tv_aducation = (TextView) findViewById(R.id.tv_aducation);
        tv_accupation = (TextView) findViewById(R.id.tv_accupation);
        iv_primium = (ImageView) findViewById(R.id.iv_primium);
        encounter_detail = (LinearLayout) findViewById(R.id.encounter_detail);
        btnMore = (ImageButton) findViewById(R.id.btnMore);
        iv_img = (RoundedImageView) findViewById(R.id.iv_img);
        // The activity is the click listener, and onClick passes btnMore clicks on to the popup
        // menu.
        btnMore.setOnClickListener(this);
        // This red arrow replaces the home-as-up indicator set just above. Its click goes through
        // onBackPressed.
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_red_back_arrow));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Offline, no request is sent and the details stay INVISIBLE, which keeps their layout
        // space. Nothing in this activity resends the request later.
        if (cc.isConnectingToInternet()) {
            makeJsonMemberDetail();
        } else {
            ll_details.setVisibility(View.INVISIBLE);
            cc.showSnackbar(encounter_detail, getString(R.string.no_internet));
        }
        // The interstitial is created with the key from resources. Every listener callback below
        // is empty, so ad events cause no action here.
        tappxInterstitial = new TappxInterstitial(this, getString(R.string.tappx_key));
        tappxInterstitial.loadAd();
        tappxInterstitial.isReady();
        tappxInterstitial.show();
        // Set the listener to get Interstitial notifications.
        tappxInterstitial.setListener(new TappxInterstitialListener() {
            public void onInterstitialLoaded(TappxInterstitial interstitial) {
            }

            public void onInterstitialLoadFailed(TappxInterstitial interstitial, TappxAdError error) {
            }

            public void onInterstitialShown(TappxInterstitial interstitial) {
            }

            public void onInterstitialClicked(TappxInterstitial interstitial) {
            }

            public void onInterstitialDismissed(TappxInterstitial interstitial) {
            }
        });

        tappxInterstitial.setAutoShowWhenReady(true);
    }

    /**
     * Builds a popup anchored to btnMore from R.menu.more, with each menu item id mapped to one
     * action. An id not in the switch does nothing, yet true is still returned, so the click
     * counts as handled.
     */
    private void MoreOnclick() {
        PopupMenu popup = new PopupMenu(this, btnMore);
        popup.getMenuInflater().inflate(R.menu.more, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.one:
                        try {
                            // Passes user_id, which is the server's value once the profile has
                            // loaded, plus a fixed "deatils" extra. Any exception while starting
                            // the activity is printed rather than crashing the screen.
                            startActivity(new Intent(EncounterDetail.this, EncounterDetailsMoreImages.class).putExtra("user_id", user_id).putExtra("deatils", "profile details"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.two:
                        // No connectivity check here, because sendWave checks it itself before
                        // loading the wave list.
                        sendWave();
                        break;
                    case R.id.three:
                        if (cc.isConnectingToInternet()) {
                            makeJsonMemberAction("send crush");
                        } else {
                            cc.showSnackbar(encounter_detail, getString(R.string.no_internet));
                        }
                        break;
                    case R.id.five:
                        if (cc.isConnectingToInternet()) {
                            makeJsonMemberAction("favourites");
                        } else {
                            cc.showSnackbar(encounter_detail, getString(R.string.no_internet));
                        }
                        break;
                    case R.id.eight:
                        // This action has no connectivity check. A failed request reaches
                        // makeJsonLike's error listener, which shows the ws_error string.
                        makeJsonLike(to_user_id);
                        break;
                    case R.id.six:
                        try {
                            if (cc.isConnectingToInternet()) {
                                Intent in = new Intent(EncounterDetail.this, ActivityChatScreen.class);
                                in.putExtra("username", user_name);
                                in.putExtra("user_to", user_id);
                                // The chat id joins the user id, "@", XMPP.HOST1 and "/Smack". For
                                // example, user_id "42" gives "42@" followed by the host, then
                                // "/Smack".
                                in.putExtra("id", user_id + "@" + XMPP.HOST1 + "/Smack");
                                startActivity(in);
                            } else {
                                cc.showSnackbar(encounter_detail, getString(R.string.no_internet));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.seven:
                        if (cc.isConnectingToInternet()) {
                            try {
                                // Blocking posts to_user_id, the intent's id, not the server's
                                // user_id.
                                makeJsonMemberAction("block user");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            cc.showSnackbar(encounter_detail, getString(R.string.no_internet));
                        }
                        break;
                }
                return true;
            }
        });
        popup.show();
    }

    @Override
    public void onClick(View v) {
        // btnMore is the only view that registers this listener, so it is the only case handled.
        switch (v.getId()) {
            case R.id.btnMore:
                MoreOnclick();
                break;
        }
    }

    private void makeJsonMemberDetail() {
        // The dialog is closed by jsonParseMemberDetail or by the error listener, whichever runs.
        mProgressBar = new ProgressDialog(this);
        mProgressBar.setMessage("Please wait...");
        mProgressBar.setCanceledOnTouchOutside(false);
        mProgressBar.show();
        // The id is added straight onto URL.subuser_detail with no separator, so the base URL must
        // already end where the id belongs.
        StringRequest jsonObjReq = new StringRequest(Request.Method.GET,
                URL.subuser_detail + to_user_id,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("response:subuser_detail", response);
                        jsonParseMemberDetail(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mProgressBar.dismiss();
                // On a network or HTTP error the detail panel is hidden, so no half-filled profile
                // is shown.
                ll_details.setVisibility(View.INVISIBLE);
                cc.showSnackbar(encounter_detail, "Something went wrong");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // The same three headers are built in all four requests of this screen. The token
                // is read from preferences each time the request is sent.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("clientkey", AppController.client_key);
                headers.put("clientsecret", AppController.secrate_key);
                headers.put("token", cc.loadPrefString("token"));
                return headers;
            }
        };
        // The initial timeout is given as 0 ms, while the retry count and backoff multiplier keep
        // Volley's defaults.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Every request here uses the tag "Temp", so cancelling by that tag would stop all of them
        // together.
        AppController.getInstance().addToRequestQueue(jsonObjReq, "Temp");
    }

    /**
     * Branches on status_code: 200 fills the profile, 504 logs out, and any other code shows the
     * server's message. Every branch closes the progress dialog.
     */
    private void jsonParseMemberDetail(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            Log.e("response", response);
            if (jsonObject.getInt("status_code") == 200) {
                // The panel is made visible before the fields are read. If a field is missing, a
                // JSONException stops the fill partway and leaves the panel visible with some
                // fields set.
                ll_details.setVisibility(View.VISIBLE);
                JSONObject data = jsonObject.getJSONObject("data");
                // A successful profile reply names user_id and user_name. Until then user_id is the
                // intent's id and user_name is null, so chat opens without a title.
                user_id = data.getString("user_id");
                user_name = data.getString("first_name");
                // Example: first_name "A", jio_id "J1" and an age of 25 give "A (J1)  , 25 Years".
                // When getAge returns an empty string, the text ends in ", ".
                tv_name.setText(data.getString("first_name") + " (" + data.getString("jio_id") + ")  , " + getAge(data.getString("dob")));
                tv_address.setText(data.getString("city") + " , " + data.getString("country"));
                tv_religion.setText(data.getString("religion"));
                tv_relation_status.setText(data.getString("user_status"));
                tv_height.setText(data.getString("height"));
                tv_weight.setText(data.getString("weight"));
                tv_complexion.setText(data.getString("complextion"));
                tv_smocking.setText(data.getString("smoking"));
                tv_drinking.setText(data.getString("drinking"));
                tv_speak.setText(data.getString("language"));
                tv_aducation.setText(data.getString("education"));
                tv_accupation.setText(data.getString("profession"));
                // The placeholder drawable shows until Picasso finishes loading the remote image,
                // and stays if loading fails.
                Picasso.with(this).load(data.getString("user_image")).placeholder(R.drawable.ic_default_photo).into(iv_img);
                // IsMember is compared as the string "1". Any other value, including "true", hides
                // the badge with GONE, which also frees its space.
                if (data.getString("IsMember").equals("1")) {
                    iv_primium.setVisibility(View.VISIBLE);
                } else {
                    iv_primium.setVisibility(View.GONE);
                }
                // The check avoids dismissing a dialog that is no longer showing.
                if (mProgressBar.isShowing()) {
                    mProgressBar.dismiss();
                }
            } else if (jsonObject.getInt("status_code") == 504) {
                if (mProgressBar.isShowing()) {
                    mProgressBar.dismiss();
                }
                // A 504 ends the session: local logout, the server message as a toast, a new Login
                // screen, and this activity finished.
                cc.logoutapp();
                cc.showToast(jsonObject.getString("message"));
                startActivity(new Intent(EncounterDetail.this, Login.class));
                finish();
            } else {
                if (mProgressBar.isShowing()) {
                    mProgressBar.dismiss();
                }
                cc.showSnackbar(encounter_detail, jsonObject.getString("message"));
            }
        } catch (JSONException e) {
            if (mProgressBar.isShowing()) {
                mProgressBar.dismiss();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses dob as yyyy-MM-dd and returns the age as "N Years". It returns an empty string when
     * dob does not parse or when no more than 365 days have passed.
     */
    private String getAge(String dob) throws ParseException {
        SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            final Date date1 = myFormat.parse(dob);
            final Calendar c = Calendar.getInstance();
            // Today is formatted and parsed again to drop the time of day. Both dates are then
            // midnights, so the difference counts whole days.
            final String todaydate = myFormat.format(c.getTime());
            final Date date2 = myFormat.parse(todaydate);
            // TimeUnit truncates the millisecond difference to whole days. A dob in the future
            // gives a negative count, which fails the check below.
            final long diff = date2.getTime() - date1.getTime();
            final int day = Integer.parseInt(""
                    + TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS));
            // Whole years by the calendar: one fewer until this year's birthday is reached.
            if (day > 365) {
                final Calendar born = Calendar.getInstance();
                born.setTime(date1);
                int year = c.get(Calendar.YEAR) - born.get(Calendar.YEAR);
                // && binds tighter than ||, so the test reads: birth month still ahead, or same
                // month with the birth day still ahead. Example: born on the 15th of June and
                // checked on the 14th of June 24 years later, the year difference is 24, the
                // months match and 14 < 15, so the result is "23 Years".
                if (c.get(Calendar.MONTH) < born.get(Calendar.MONTH) || c.get(Calendar.MONTH) == born.get(Calendar.MONTH)
                        && c.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH)) {
                    year--;
                }
                return year + " Years";
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Maps the action label to its endpoint URL and posts to_user_id, plus wave_text for "send
     * wave". The label must match one of these strings exactly, or the URL stays an empty string.
     */
    private void makeJsonMemberAction(final String action) {
        String url = "";
        if (action.equals("block user")) {
            url = URL.block_user;
        } else if (action.equals("unblock user")) {
            url = URL.unblock_user;
        } else if (action.equals("favourites")) {
            url = URL.send_favourite;
        } else if (action.equals("send crush")) {
            url = URL.send_crush;
        } else if (action.equals("send wave")) {
            url = URL.send_waves;
        }
        // This clears the whole cache of the shared request queue, not just the entries for this
        // endpoint.
        AppController.getInstance().getRequestQueue().getCache().clear();
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("response:block_user", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Status 200 and any code other than 504 both show the server message. Only
                    // 504 leads to logout.
                    if (jsonObject.getInt("status_code") == 200) {
                        cc.showToast(jsonObject.getString("message"));
                    } else if (jsonObject.getInt("status_code") == 504) {
                        // Closes whichever progress dialog was created last, which may belong to
                        // the profile or wave load.
                        if (mProgressBar.isShowing()) {
                            mProgressBar.dismiss();
                        }
                        cc.logoutapp();
                        cc.showToast(jsonObject.getString("message"));
                        startActivity(new Intent(EncounterDetail.this, Login.class));
                        finish();
                    } else {
                        cc.showToast(jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("errorvolley", error.toString());
                cc.showSnackbar(encounter_detail, "Something went wrong");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("clientkey", AppController.client_key);
                headers.put("clientsecret", AppController.secrate_key);
                headers.put("token", cc.loadPrefString("token"));
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Every action posts user_id as the intent's id. Only "send wave" adds a second
                // field.
                Map<String, String> params = new HashMap<>();
                if (action.equals("block user")) {

                    params.put("user_id", to_user_id);

                } else if (action.equals("unblock user")) {

                    params.put("user_id", to_user_id);

                } else if (action.equals("favourites")) {

                    params.put("user_id", to_user_id);

                } else if (action.equals("send crush")) {

                    params.put("user_id", to_user_id);

                } else if (action.equals("send wave")) {
                    params.put("user_id", to_user_id);
                    // Volley builds the params when it sends the request, so this reads wave_text
                    // as it is at that moment.
                    params.put("wave_text", wave_text);
                }
                Log.i("request popup", params.toString());
                return params;
            }
        };
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq, "Temp");
    }

    /**
     * Builds a dialog with no title that cannot be cancelled, so only its two buttons close it.
     * The dialog has a transparent background and full screen width.
     */
    public void sendWave() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.send_wave);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        // Copies the window's current attributes first, so only width and height change.
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        final Button btn_send = (Button) dialog.findViewById(R.id.btn_send);
        Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
        // The field must point at this dialog's spinner before the admin-waves reply arrives,
        // because jsonParsewave fills sp_wave_message. The request is asynchronous, so assigning
        // it here is early enough.
        sp_wave_message = (Spinner) dialog.findViewById(R.id.sp_wave_message);
        // Offline, the spinner stays empty and wave_text keeps any earlier choice.
        if (cc.isConnectingToInternet()) {
            CallGetAdminWave(URL.admin_waves);
        } else {
            cc.showSnackbar(encounter_detail, getString(R.string.no_internet));
        }
        sp_wave_message.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, final View view, int position, long id) {
                // Restyles the selected view, the spinner's child 0, in black with the Montserrat
                // asset font. The font is loaded again on each selection.
                Typeface font = Typeface.createFromAsset(EncounterDetail.this.getAssets(),
                        "fonts/Montserrat-Regular.ttf");
                ((TextView) parent.getChildAt(0)).setTextColor(Color.BLACK);
                ((TextView) parent.getChildAt(0)).setTypeface(font);
                // The spinner position indexes wave_messages, which holds the same list given to
                // the adapter.
                wave_text = wave_messages.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Sends only when online and when a wave is chosen. The dialog closes in every branch,
        // including after the "Please select wave" toast, so the user must reopen it to try again.
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!cc.isConnectingToInternet()) {
                    cc.showToast(getString(R.string.no_internet));
                } else if (wave_text.equals("")) {
                    cc.showToast("Please select wave");
                } else {
                    if (cc.isConnectingToInternet()) {
                        makeJsonMemberAction("send wave");
                    } else {
                        cc.showSnackbar(encounter_detail, getString(R.string.no_internet));
                    }
                }
                dialog.dismiss();
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows a new progress dialog, replacing mProgressBar, then sends a GET to the given URL.
     * jsonParsewave handles the reply.
     */
    private void CallGetAdminWave(String admin_waves) {
        mProgressBar = new ProgressDialog(this);
        mProgressBar.setMessage("Please wait...");
        mProgressBar.setCanceledOnTouchOutside(false);
        mProgressBar.show();
        StringRequest jsonObjReq = new StringRequest(Request.Method.GET,
                admin_waves,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("response:admin_waves", response);
                        jsonParsewave(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mProgressBar.dismiss();
                cc.showSnackbar(encounter_detail, "Something went wrong");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("clientkey", AppController.client_key);
                headers.put("clientsecret", AppController.secrate_key);
                headers.put("token", cc.loadPrefString("token"));
                return headers;
            }
        };
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq, "Temp");
    }

    /**
     * Fresh lists are made for each reply. Only the "message" text of each entry is kept, in
     * server order.
     */
    private void jsonParsewave(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            wavelist = new ArrayList<>();
            wave_messages = new ArrayList<>();
            if (jsonObject.getInt("status_code") == 200) {
                JSONArray data = jsonObject.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject jsonObject1 = data.getJSONObject(i);
                    wave_messages.add(jsonObject1.getString("message"));
                }
                // With no messages the adapter is not set, so the spinner stays empty and sending
                // is refused while wave_text is empty.
                if (!wave_messages.isEmpty()) {
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, wave_messages);
                    sp_wave_message.setAdapter(dataAdapter);
                    // The prompt is the title of the spinner's choice popup.
                    sp_wave_message.setPrompt("Please select Wave");
                }
                if (mProgressBar.isShowing()) {
                    mProgressBar.dismiss();
                }
            } else if (jsonObject.getInt("status_code") == 504) {
                if (mProgressBar.isShowing()) {
                    mProgressBar.dismiss();
                }
                cc.logoutapp();
                cc.showToast(jsonObject.getString("message"));
                startActivity(new Intent(EncounterDetail.this, Login.class));
                finish();
            } else {
                if (mProgressBar.isShowing()) {
                    mProgressBar.dismiss();
                }
                cc.showSnackbar(encounter_detail, jsonObject.getString("message"));
            }
        } catch (JSONException e) {
            if (mProgressBar.isShowing()) {
                mProgressBar.dismiss();
            }
        }
    }

    /**
     * Posts user_id=to_id to the like_dislike endpoint. It shows no progress dialog, sets no retry
     * policy so Volley's defaults apply, and does not clear the cache.
     */
    private void makeJsonLike(final String to_id) {
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST,
                URL.like_dislike, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("status_code") == 200) {
                        cc.showToast(jsonObject.getString("message"));
                    } else if (jsonObject.getInt("status_code") == 504) {
                        // This 504 path does not touch mProgressBar, since this request never
                        // shows a dialog.
                        cc.logoutapp();
                        cc.showToast(jsonObject.getString("message"));
                        startActivity(new Intent(EncounterDetail.this, Login.class));
                        finish();
                    } else {
                        cc.showToast(jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Uses the ws_error string resource, where the other requests show a fixed
                // "Something went wrong".
                cc.showSnackbar(encounter_detail, getString(R.string.ws_error));

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("clientkey", AppController.client_key);
                headers.put("clientsecret", AppController.secrate_key);
                headers.put("token", cc.loadPrefString("token"));
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", to_id);
                return params;
            }
        };

        // Add the request to the queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "Temp");
    }
}
