/*
 * Edits six on/off settings named message, matches, likes, crush, wave and gift, and links to the
 * profile, password and PIN screens. onCreate restores each switch from its stored "0"/"1"
 * preference, and each switch change only updates a matching string field. The menu's edit action
 * posts all six fields to URL.settings through CallUpdateSettings. jsonParseSettings writes them
 * back to preferences only when the server answers 200. The six string fields are the state shared
 * by the switches, the request parameters and the saved preferences.
 */
package prirario.main.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import prirario.main.R;
import prirario.main.network.AppController;
import prirario.main.network.CommanClass;
import prirario.main.network.URL;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Setting extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    CommanClass cc;
    Toolbar toolbar;
    TextView tv_edit_profile, tv_change_password, tv_change_pin;
    Switch sw_message,sw_matches,sw_liked,sw_crush,sw_favourite,sw_gift;
    ProgressDialog mProgressBar;
    LinearLayout activity_settings;
    /**
     * Each holds "1" or "0" mirroring one switch and is sent as is; wave belongs to sw_favourite
     * and likes to sw_liked. All start empty and get a value in onCreate.
     */
    String message = "",matches ="",likes="",crush="",wave="",gift="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        cc = new CommanClass(Setting.this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Settings");
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_back_arrow);
        toolbar.setTitleTextColor(Color.WHITE);
        tv_edit_profile = (TextView) findViewById(R.id.tv_edit_profile);
        tv_change_password = (TextView) findViewById(R.id.tv_change_password);
        tv_change_pin = (TextView) findViewById(R.id.tv_change_pin);
        sw_message = (Switch) findViewById(R.id.sw_message);
        sw_matches = (Switch) findViewById(R.id.sw_matches);
        sw_liked = (Switch) findViewById(R.id.sw_liked);
        sw_crush = (Switch) findViewById(R.id.sw_crush);
        sw_favourite = (Switch) findViewById(R.id.sw_favourite);
        sw_gift = (Switch) findViewById(R.id.sw_gift);
        activity_settings = (LinearLayout) findViewById(R.id.activity_settings);
        // Listeners are attached before the stored values are applied. Any setChecked below that
        // changes a switch also runs onCheckedChanged, which writes the same "0" or "1" that the
        // branch writes itself.
        sw_message.setOnCheckedChangeListener(this);
        sw_matches.setOnCheckedChangeListener(this);
        sw_liked.setOnCheckedChangeListener(this);
        sw_crush.setOnCheckedChangeListener(this);
        sw_favourite.setOnCheckedChangeListener(this);
        sw_gift.setOnCheckedChangeListener(this);
        try {
            // Only the exact string "0" means off; any other stored value turns the switch on and
            // sets the field to "1".
            if (cc.loadPrefString("message").equals("0")) {
                sw_message.setChecked(false);
                message = "0";
            } else {
                message = "1";
                sw_message.setChecked(true);
            }
            if (cc.loadPrefString("matches").equals("0")) {
                matches = "0";
                sw_matches.setChecked(false);
            } else {
                matches = "1";
                sw_matches.setChecked(true);
            }
            if (cc.loadPrefString("likes").equals("0")) {
                likes = "0";
                sw_liked.setChecked(false);
            } else {
                likes = "1";
                sw_liked.setChecked(true);
            }
            if (cc.loadPrefString("crush").equals("0")) {
                crush = "0";
                sw_crush.setChecked(false);
            } else {
                crush = "1";
                sw_crush.setChecked(true);
            }
            if (cc.loadPrefString("wave").equals("0")) {
                wave = "0";
                sw_favourite.setChecked(false);
            } else {
                wave = "1";
                sw_favourite.setChecked(true);
            }
            if (cc.loadPrefString("gift").equals("0")) {
                gift = "0";
                sw_gift.setChecked(false);
            } else {
                gift = "1";
                sw_gift.setChecked(true);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        // Sets Montserrat from assets on the first toolbar TextView whose text equals the title,
        // leaving the title unchanged if none matches.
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
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The three links share the onClick below.
        tv_edit_profile.setOnClickListener(this);
        tv_change_password.setOnClickListener(this);
        tv_change_pin.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.setting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_edit:
                // Settings reach the server only through this action; toggling a switch alone
                // changes nothing remotely. Without a connection nothing is sent and the stored
                // preferences keep their previous values.
                if(cc.isConnectingToInternet()) {
                    CallUpdateSettings(URL.settings);
                }else {
                    cc.showSnackbar(activity_settings,getString(R.string.no_internet));
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_edit_profile:
                startActivity(new Intent(Setting.this,DialogEditProfile.class));
            break;
            case R.id.tv_change_password:
                // Password and PIN both open ChangePassword; the "password" extra, "change
                // password" or "change pin", is the only difference.
                startActivity(new Intent(Setting.this,ChangePassword.class).putExtra("password","change password"));
                break;
            case R.id.tv_change_pin:
                startActivity(new Intent(Setting.this,ChangePassword.class).putExtra("password","change pin"));
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each case maps one switch to its field: checked gives "1" and unchecked gives "0".
        // Calling setChecked with the state the switch already has does not fire the listener
        // again, because CompoundButton ignores unchanged states, so this does not recurse.
        switch(buttonView.getId()){
            case R.id.sw_message:
                if(isChecked){
                    message = "1";
                    sw_message.setChecked(true);
                }else{
                    message = "0";
                    sw_message.setChecked(false);
                }
                break;
            case R.id.sw_matches:
                if(isChecked){
                    matches = "1";
                    sw_matches.setChecked(true);
                }else{
                    matches = "0";
                    sw_matches.setChecked(false);
                }
                break;
            case R.id.sw_liked:
                if(isChecked){
                    likes = "1";
                    sw_liked.setChecked(true);
                }else{
                    likes = "0";
                    sw_liked.setChecked(false);
                }
                break;
            case R.id.sw_crush:
                if(isChecked){
                crush = "1";
                sw_crush.setChecked(true);
            }else{
                crush = "0";
                sw_crush.setChecked(false);
            }
            break;
            case R.id.sw_favourite:
                if(isChecked){
                    wave = "1";
                    sw_favourite.setChecked(true);
                }else{
                    wave = "0";
                    sw_favourite.setChecked(false);
                }
                break;
            case R.id.sw_gift:
                if(isChecked){
                    gift = "1";
                    sw_gift.setChecked(true);
                }else{
                    gift = "0";
                    sw_gift.setChecked(false);
                }
                break;
        }
    }

    private void CallUpdateSettings(final String url) {
        //Creating a string request
        mProgressBar = new ProgressDialog(this);
        // A new dialog is created for each save.
        mProgressBar.setMessage("Please wait...");
        mProgressBar.setCanceledOnTouchOutside(false);
        mProgressBar.show();
        // Empties the shared queue's whole Volley response cache before posting, so later requests
        // through that queue cannot be answered from entries cached earlier.
        AppController.getInstance().getRequestQueue().getCache().clear();
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("response:settings", response);
                        jsonParseSettings(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Preferences are not written on failure, so they keep the last saved values while
                // the switches still show the user's choice.
                mProgressBar.dismiss();
                cc.showSnackbar(activity_settings, "Something went wrong");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Client key, client secret and the stored session token go in every settings
                // request.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("clientkey", AppController.client_key);
                headers.put("clientsecret", AppController.secrate_key);
                headers.put("token", cc.loadPrefString("token"));
                return headers;
            }
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls this when it builds the form-encoded POST body, so the values sent
                // are those current at send time. The key "like" carries the likes field. Example:
                // with only sw_favourite off, the body holds message=1, matches=1, like=1,
                // crush=1, wave=0, gift=1.
                Map<String, String> params = new HashMap<String, String>();
                params.put("message", message);
                params.put("matches", matches);
                params.put("like", likes);
                params.put("crush", crush);
                params.put("wave", wave);
                params.put("gift", gift);
                Log.i("request settings", params.toString());
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(jsonObjReq, "Temp");
    }

    private void jsonParseSettings(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // On 200 the six fields are saved whether the "data" array is empty or not, and the
            // server's message is shown. If "data" is missing or not an array, getJSONArray throws
            // and the catch runs without saving.
            if (jsonObject.getInt("status_code") == 200) {
                JSONArray data = jsonObject.getJSONArray("data");
                if (data.length() > 0) {
                    // Preferences change only here, after the server accepts, so reopening the
                    // screen restores the last accepted state.
                    cc.savePrefString("message",message);
                    cc.savePrefString("matches",matches);
                    cc.savePrefString("gift",gift);
                    cc.savePrefString("likes",likes);
                    cc.savePrefString("crush", crush);
                    cc.savePrefString("wave",wave);
                    if (mProgressBar.isShowing()) {
                        mProgressBar.dismiss();
                    }
                    cc.showSnackbar(activity_settings, jsonObject.getString("message"));
                }else{
                    cc.savePrefString("message",message);
                    cc.savePrefString("matches",matches);
                    cc.savePrefString("gift",gift);
                    cc.savePrefString("likes",likes);
                    cc.savePrefString("crush", crush);
                    cc.savePrefString("wave",wave);
                    if (mProgressBar.isShowing()) {
                        mProgressBar.dismiss();
                    }
                    cc.showSnackbar(activity_settings, jsonObject.getString("message"));
                }
            } else if (jsonObject.getInt("status_code") == 504) {
                // Status 504 ends the session: preferences are cleared through logoutapp, the
                // message is toasted, Login opens, and this screen finishes so back does not
                // return to it.
                if (mProgressBar.isShowing()) {
                    mProgressBar.dismiss();
                }
                cc.logoutapp();
                cc.showToast(jsonObject.getString("message"));
                startActivity(new Intent(Setting.this, Login.class));
                finish();
            } else {
                // Any other status shows the server's message; the preferences stay as before
                // while the switches keep the new choice.
                if (mProgressBar.isShowing()) {
                    mProgressBar.dismiss();
                }
                cc.showSnackbar(activity_settings, jsonObject.getString("message"));
            }
        } catch (JSONException e) {
            // Malformed JSON only closes the dialog, without a message.
            if (mProgressBar.isShowing()) {
                mProgressBar.dismiss();
            }
        }
    }
}
