/*
 * Hosts the app's main sections: a toolbar with a drawer toggle and a NavigationView whose items
 * either swap a fragment into the container or start another activity. It starts on Encounters.
 * The filter item opens a dialog that writes the shared enc_* values and then shows a fresh
 * Encounters, which reads them. Logout POSTs to the server and, on a 200 or 504 reply, clears
 * local login data and returns to Login.
 */
package prirario.main.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import prirario.main.R;
import prirario.main.fragment.Crush;
import prirario.main.fragment.Encounters;
import prirario.main.fragment.Favourites;
import prirario.main.fragment.MyMatching;
import prirario.main.fragment.NearBy;
import prirario.main.fragment.TABFragment;
import prirario.main.fragment.Upgrade;
import prirario.main.fragment.Wallet;
import prirario.main.network.AppController;
import prirario.main.network.CommanClass;
import prirario.main.network.URL;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen: a drawer that opens every screen of the app, Encounters first, the encounter
 * filter and logout.
 */
public class NavigationDrawerActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * The encounter filter; Encounters applies it to its next fetch and then clears it.
     */
    public static String enc_gender = "", enc_min_age = "", enc_max_age = "";
    /**
     * Closed after every item, whether that item swapped a fragment, started an activity or opened
     * the filter dialog.
     */
    DrawerLayout drawer;
    Toolbar toolbar;
    CommanClass cc;
    ProgressDialog mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation_drawer);
        cc = new CommanClass(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle ties the drawer to the toolbar's navigation icon; syncState sets the icon to
        // match whether the drawer is open or closed.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.app_name, R.string.app_name);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(this);
        // Runs on every creation, so a recreated activity also starts on a new Encounters.
        showFragment(new Encounters(), "Encounters");
    }

    private void showFragment(Fragment fragment, String title) {
        // Each call gets a new fragment instance, so nothing carries over from an earlier visit to
        // the same section.
        getSupportActionBar().setTitle(title);
        // The transaction is not added to the back stack, so Back leaves the activity rather than
        // returning to the previous section.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_encounters:
                showFragment(new Encounters(), "Encounters");
                break;
            case R.id.nav_filter:
                encounterFilter();
                break;
            case R.id.nav_nearby:
                showFragment(new NearBy(), "Nearby");
                break;
            case R.id.nav_peoples:
                // One tab fragment class serves people, chat, waves and likes, chosen by the mode
                // string it is built with.
                showFragment(new TABFragment("peoples"), "People");
                break;
            case R.id.nav_chat:
                showFragment(new TABFragment("chat"), "Chat");
                break;
            case R.id.nav_wave:
                showFragment(new TABFragment("wave"), "Waves");
                break;
            case R.id.nav_like:
                showFragment(new TABFragment("like"), "Likes");
                break;
            case R.id.nav_crush:
                showFragment(new Crush(), "Crushes");
                break;
            case R.id.nav_favourite:
                showFragment(new Favourites(), "Favourites");
                break;
            case R.id.nav_matches:
                showFragment(new MyMatching(), "Matches");
                break;
            case R.id.nav_wallet:
                showFragment(new Wallet(), "Wallet");
                break;
            case R.id.nav_upgrade:
                startActivity(new Intent(this, Upgrade.class));
                break;
            case R.id.nav_profile:
                startActivity(new Intent(this, MyProfile.class));
                break;
            case R.id.nav_settings:
                startActivity(new Intent(this, Setting.class));
                break;
            case R.id.nav_support:
                startActivity(new Intent(this, Support.class));
                break;
            case R.id.nav_logout:
                // Without a connection no logout request is sent and the session stays.
                if (cc.isConnectingToInternet()) {
                    makeJsonLogout();
                } else {
                    cc.showSnackbar(toolbar, getString(R.string.no_internet));
                }
                break;
        }
        drawer.closeDrawer(GravityCompat.START);
        // Returning true marks the tapped item as the selected one in the drawer.
        return true;
    }

    /**
     * Min age, max age and gender ("0" male, "1" female) go to the enc_* statics, and Encounters
     * reloads with them.
     */
    private void encounterFilter() {
        // The dialog is built anew each time, so its fields start empty rather than showing the
        // current filter.
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.encounter_filter);
        final EditText et_min_age = (EditText) dialog.findViewById(R.id.et_min_age);
        final EditText et_max_age = (EditText) dialog.findViewById(R.id.et_max_age);
        final RadioGroup radio_group = (RadioGroup) dialog.findViewById(R.id.radio_group);
        ((Button) dialog.findViewById(R.id.btn_submit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ages are kept as trimmed text, empty when left blank.
                enc_min_age = et_min_age.getText().toString().trim();
                enc_max_age = et_max_age.getText().toString().trim();
                int checked = radio_group.getCheckedRadioButtonId();
                // getCheckedRadioButtonId returns -1 when nothing is checked, which falls through
                // to "" and means no gender filter; checking rb_female gives "1".
                enc_gender = checked == R.id.rb_male ? "0" : checked == R.id.rb_female ? "1" : "";
                dialog.dismiss();
                // A new Encounters is what applies the filter, since it reads the statics on its
                // next fetch.
                showFragment(new Encounters(), "Encounters");
            }
        });
        dialog.show();
    }

    private void makeJsonLogout() {
        mProgressBar = new ProgressDialog(this);
        mProgressBar.setMessage("Please wait...");
        mProgressBar.setCanceledOnTouchOutside(false);
        mProgressBar.show();
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, URL.logout,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mProgressBar.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // 504 is handled like success: local login data is cleared and Login
                            // opens in both cases.
                            if (jsonObject.getInt("status_code") == 200 || jsonObject.getInt("status_code") == 504) {
                                cc.logoutapp();
                                cc.showToast(jsonObject.getString("message"));
                                startActivity(new Intent(NavigationDrawerActivity.this, Login.class));
                                finish();
                            } else {
                                // Any other status keeps the user logged in and only shows the
                                // message.
                                cc.showToast(jsonObject.getString("message"));
                            }
                        } catch (JSONException e) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure leaves the session in place.
                mProgressBar.dismiss();
                cc.showSnackbar(toolbar, getString(R.string.ws_error));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // The token is read when the request is sent, so the logout carries the current
                // session.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("clientkey", AppController.client_key);
                headers.put("clientsecret", AppController.secrate_key);
                headers.put("token", cc.loadPrefString("token"));
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(jsonObjReq, "Temp");
    }
}
