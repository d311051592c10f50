/*
 * Shows a stack of swipeable user cards fetched from the server, posts a like or unlike for each
 * card swiped away, and can ask the user to update a profile photo or gender. onCreateView wires
 * the views, starts an interstitial ad, requests the list when online and opens the update dialog
 * when stored flags ask for it. Each card exit sends a request for the first entry of
 * encounterlist and then removes that entry. Once the list is empty, the reply to the last request
 * fetches a new batch. For the photo path, captureImage feeds onActivityResult, which may go
 * through performCrop and a second result, then rotation and saving, leaving the file in path1 for
 * UploadFileToServer to post with the token headers.
 */
package prirario.main.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import prirario.main.R;
import prirario.main.activity.EncounterDetail;
import prirario.main.activity.Login;
import prirario.main.activity.NavigationDrawerActivity;
import prirario.main.model.encounter_list;
import prirario.main.network.AndroidMultiPartEntity;
import prirario.main.network.AppController;
import prirario.main.network.CommanClass;
import prirario.main.network.URL;
import prirario.main.tindercard.FlingCardListener;
import prirario.main.tindercard.SwipeFlingAdapterView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.tappx.sdk.android.TappxAdError;
import com.tappx.sdk.android.TappxInterstitial;
import com.tappx.sdk.android.TappxInterstitialListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as click listener for the like and unlike buttons, which push the top card off through its
 * fling listener just as a finger swipe would; the action-down callback is left empty.
 */
public class Encounters extends Fragment implements FlingCardListener.ActionDownInterface, View.OnClickListener {
    /**
     * Cards still on screen, in order, with index 0 as the top card; replaced on each list reply
     * and shortened by one on each card exit. It stays null until the first reply is parsed, which
     * is why the swipe and button handlers catch exceptions.
     */
    private ArrayList<encounter_list> encounterlist;
    private SwipeFlingAdapterView flingContainer;
    /**
     * Static so removeBackground can reach them without an instance; jsonParseEncounterList sets
     * the adapter and every getView call overwrites the holder.
     */
    public static MyAppAdapter myAppAdapter;
    public static ViewHolder viewHolder;

    private ImageView ivEmpty, iv_like, iv_unlike;
    /**
     * File path of the latest captured or cropped image; empty until a capture resolves to a path.
     */
    private String selectedImagePath = "";
    /**
     * Request code for the camera result; the crop result uses 2, passed in performCrop and
     * checked in onActivityResult.
     */
    private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;
    /**
     * MediaStore row inserted before the camera opens; onActivityResult queries it for the file
     * path, so it must still be set when the result arrives.
     */
    private Uri fileUri;
    RoundedImageView roundedImageView;
    /**
     * Byte length of the multipart body, set before the upload starts so the progress callback can
     * turn bytes written into a percent.
     */
    long totalSize = 0;
    CommanClass cc;
    /**
     * File that an image update sends; while it is null or empty the update button only shows a
     * prompt.
     */
    String path1 = null;
    Dialog dialog;
    ImageView iv_image_capture;
    /**
     * 0 when the Male button is picked, 1 for any other button; empty until a choice is made,
     * which blocks the gender update.
     */
    String gender = "";
    LinearLayout llController;
    ProgressDialog mProgressBar;
    TextView tv_text;

    TappxInterstitial tappxInterstitial;

    /**
     * Needs a bound row and a created adapter, since viewHolder is only set in getView and
     * myAppAdapter only in jsonParseEncounterList. It hides the background frame of the last row
     * bound.
     */
    public static void removeBackground() {
        viewHolder.background.setVisibility(View.GONE);
        myAppAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_encounters, container, false);

        cc = new CommanClass(getActivity());

        flingContainer = (SwipeFlingAdapterView) rootView.findViewById(R.id.frame);

        ivEmpty = (ImageView) rootView.findViewById(R.id.empty_view);
        iv_like = (ImageView) rootView.findViewById(R.id.iv_like);
        iv_unlike = (ImageView) rootView.findViewById(R.id.iv_unlike);
        llController = (LinearLayout) rootView.findViewById(R.id.ll_controller);
        tv_text = (TextView) rootView.findViewById(R.id.tv_text);

        // The ad is loaded and shown at once, and auto-show is also enabled below. All listener
        // callbacks are empty, so ad outcomes have no effect on the rest of the screen.
        tappxInterstitial = new TappxInterstitial(getActivity(), getString(R.string.tappx_key));
        tappxInterstitial.loadAd();
        tappxInterstitial.isReady();
        tappxInterstitial.show();
        tappxInterstitial.setListener(new TappxInterstitialListener() {

            @Override
            public void onInterstitialLoaded(TappxInterstitial tappxInterstitial) {//ad loaded successfully
            }

            @Override
            public void onInterstitialLoadFailed(TappxInterstitial tappxInterstitial, TappxAdError error) {
                //ad failed to load

            }

            @Override
            public void onInterstitialShown(TappxInterstitial tappxInterstitial) { // interstitial view has been displayed

            }

            @Override
            public void onInterstitialClicked(TappxInterstitial tappxInterstitial) {
                // click on the interstitial view

            }

            @Override
            public void onInterstitialDismissed(TappxInterstitial tappxInterstitial) {
                // interstitial is closed / destroyed

            }
        });
        tappxInterstitial.setAutoShowWhenReady(true);

        iv_like.setOnClickListener(this);
        iv_unlike.setOnClickListener(this);

        // Without a connection only a snackbar appears; nothing here retries later, so the card
        // stack stays empty until another request is made.
        if (cc.isConnectingToInternet()) {
            makeJsonEncounterList();
        } else {
            cc.showSnackbar(llController, getString(R.string.no_internet));
        }

        flingContainer.setFlingListener(new SwipeFlingAdapterView.onFlingListener() {
            @Override
            public void removeFirstObjectInAdapter() {

            }

            // A left exit counts as an unlike of the top entry. The id is read from index 0 before
            // that entry is removed, so the two lines must stay in this order. The dataObject
            // argument is not used.
            @Override
            public void onLeftCardExit(Object dataObject) {
                try {
                    if (encounterlist.size() >= 0) {
                        makeJsonLike(encounterlist.get(0).getUser_id(), "Unlike");
                        encounterlist.remove(0);
                        myAppAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A right exit counts as a like, with the same read-then-remove order as the left
            // exit.
            @Override
            public void onRightCardExit(Object dataObject) {
                try {
                    if (encounterlist.size() >= 0) {
                        makeJsonLike(encounterlist.get(0).getUser_id(), "like");
                        encounterlist.remove(0);
                        myAppAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Only logs the count; new cards are fetched from the like reply once the list is
            // empty, not from here.
            @Override
            public void onAdapterAboutToEmpty(int itemsInAdapter) {
                Log.e("Encounter", "itemsInAdapter = " + itemsInAdapter);
            }

            // The sign of scrollProgressPercent picks which indicator shows and its size sets the
            // alpha. For example, -0.4 shows the right indicator at 0.4 and hides the left one,
            // while 0.7 shows the left at 0.7. An exception, such as from a missing selected view,
            // is only logged.
            @Override
            public void onScroll(float scrollProgressPercent) {
                try {
                    View view = flingContainer.getSelectedView();
                    view.findViewById(R.id.background).setAlpha(0);
                    view.findViewById(R.id.item_swipe_right_indicator).setAlpha(scrollProgressPercent < 0 ? -scrollProgressPercent : 0);
                    view.findViewById(R.id.item_swipe_left_indicator).setAlpha(scrollProgressPercent > 0 ? scrollProgressPercent : 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Optionally add an OnItemClickListener

        flingContainer.setOnItemClickListener(new SwipeFlingAdapterView.OnItemClickListener() {
            @Override
            public void onItemClicked(int itemPosition, Object dataObject) {
                // Tapping a card hides the background frame of the selected view and refreshes the
                // adapter.
                flingContainer.getSelectedView().findViewById(R.id.background).setAlpha(0);
                myAppAdapter.notifyDataSetChanged();
            }
        });

        try {
            // is_edit_profile equal to 1 asks for a photo and takes precedence over is_edit_gender
            // equal to 1, which asks for gender. When both are 0, or hold other values, no dialog
            // opens. Any exception from reading them is only logged.
            if (!cc.loadPrefString("is_edit_gender").equals("0") || !cc.loadPrefString("is_edit_profile").equals("0")) {
                if (cc.loadPrefString("is_edit_profile").equals("1")) {
                    UserVerifyDialog("image");
                } else if (cc.loadPrefString("is_edit_gender").equals("1")) {
                    UserVerifyDialog("gender");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;

    }

    @Override
    public void onActionDownPerform() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the interstitial along with the fragment.
        if (tappxInterstitial != null) {
            tappxInterstitial.destroy();
        }
    }

    @Override
    public void onClick(View view) {
        // Both buttons act only when the list has entries. A null list or a missing top card
        // raises a NullPointerException, which is caught and logged, so the tap does nothing.
        switch (view.getId()) {
            case R.id.iv_like:
                try {
                    if (encounterlist.size() > 0) {
                        flingContainer.getTopCardListener().selectRight();
                    }
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                }
                break;

            case R.id.iv_unlike:
                try {
                    if (encounterlist.size() > 0) {
                        flingContainer.getTopCardListener().selectLeft();
                    }
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                }
                break;
        }
    }

    /**
     * The progress dialog is dismissed either in jsonParseEncounterList or in the error listener
     * below, unless the reply comes after the user left the screen.
     */
    private void makeJsonEncounterList() {

        // A new dialog is made on each request and replaces mProgressBar, so later dismiss calls
        // reach only the latest one.
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setMessage("Please wait...");
        mProgressBar.setCanceledOnTouchOutside(false);
        mProgressBar.show();

        String url_strings = "";
        // Filters go into the query only when a gender filter is set. Values are appended without
        // encoding, e.g. min 18, max 30, gender 1 gives "?min_age=18&max_age=30&gender=1".
        if (NavigationDrawerActivity.enc_gender.equals("")) {
            url_strings = URL.encounter_list;
        } else {
            url_strings = URL.encounter_list + "?min_age=" + NavigationDrawerActivity.enc_min_age +
                    "&max_age=" + NavigationDrawerActivity.enc_max_age + "&gender=" + NavigationDrawerActivity.enc_gender;
        }

        // A GET whose body goes straight to jsonParseEncounterList; on a network error the dialog
        // closes and a generic snackbar appears.
        StringRequest jsonObjReq = new StringRequest(Request.Method.GET, url_strings,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.i("response:encounter_list", "" + response);
                        jsonParseEncounterList(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mProgressBar.dismiss();
                        cc.showSnackbar(llController, "Something went wrong");
                    }
                }) {
            // Sends the client key, the secret and the stored token as headers; makeJsonLike and
            // the upload send the same three.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("clientkey", AppController.client_key);
                headers.put("clientsecret", AppController.secrate_key);
                headers.put("token", cc.loadPrefString("token"));
                return headers;
            }
        };

        // A socket timeout of 0 goes to DefaultRetryPolicy as its initial timeout, with Volley's
        // default retry count and backoff multiplier. The request is then queued under the tag
        // Temp, which makeJsonLike also uses.
        int socketTimeout = 0;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "Temp");
    }

    /**
     * Expects a JSON object with status_code; on 200 it reads data.records into a fresh list and
     * shows it, on 504 it signs the user out, and on any other code it shows the empty view.
     */
    private void jsonParseEncounterList(String response) {
        JSONObject jsonObject, jobj;
        JSONArray jsonArray;
        try {
            jsonObject = new JSONObject(response);
            // A new list is made on each reply, so an existing adapter keeps its old list until a
            // new adapter is set below.
            encounterlist = new ArrayList<>();

            try {
                // The filters are cleared before anything else, so a filtered search applies to
                // one request only and the next fetch is unfiltered.
                NavigationDrawerActivity.enc_gender = "";
                NavigationDrawerActivity.enc_min_age = "";
                NavigationDrawerActivity.enc_max_age = "";
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A reply that comes after the user left this screen has no screen to fill.
            if (getActivity() == null) {
                return;
            }

            // Reading status_code throws JSONException when it is absent; the catch at the end
            // then only closes the dialog.
            if (jsonObject.getInt("status_code") == 200) {
                jobj = jsonObject.getJSONObject("data");
                jsonArray = jobj.getJSONArray("records");
                if (jsonArray.length() > 0) {
                    encounter_list menu_list;
                    // Every field is read with getString, so a record missing any key throws
                    // JSONException; the partly built list is then never handed to an adapter.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jobj = jsonArray.getJSONObject(i);
                        menu_list = new encounter_list();
                        menu_list.setUser_id(jobj.getString("user_id"));
                        menu_list.setJio_id(jobj.getString("jio_id"));
                        menu_list.setFirst_name(jobj.getString("first_name"));
                        menu_list.setLast_name(jobj.getString("last_name"));
                        menu_list.setUser_image(jobj.getString("user_image_thumb"));
                        menu_list.setCity(jobj.getString("city"));
                        menu_list.setCountry(jobj.getString("country"));
                        // The age value is stored through setDob and later shown followed by
                        // Years.
                        menu_list.setDob(jobj.getString("age"));
                        menu_list.setOnline(jobj.getString("online"));
                        menu_list.setIsMember(jobj.getString("IsMember"));
                        encounterlist.add(menu_list);
                    }
                } else {
                    if (mProgressBar.isShowing()) {
                        mProgressBar.dismiss();
                    }
                    ivEmpty.setVisibility(View.VISIBLE);
                    flingContainer.setEmptyView(ivEmpty);
                }

                // A non-empty list always gets a new adapter, which replaces the one in the static
                // field; an empty list leaves the adapter as it was and shows the empty image.
                if (encounterlist.size() > 0) {
                    myAppAdapter = new MyAppAdapter(encounterlist, getActivity());
                    flingContainer.setAdapter(myAppAdapter);
                    ivEmpty.setVisibility(View.GONE);
                } else {
                    ivEmpty.setVisibility(View.VISIBLE);
                    flingContainer.setEmptyView(ivEmpty);
                }

                // The extra refresh runs only when the dialog was still showing at this point.
                if (mProgressBar.isShowing()) {
                    mProgressBar.dismiss();
                    if (encounterlist.size() > 0) {
                        myAppAdapter.notifyDataSetChanged();
                    }
                }

            } else if (jsonObject.getInt("status_code") == 504) {
                // A 504 in the body closes the dialog, calls logoutapp, shows the server message
                // and opens the login screen before finishing this activity.
                if (mProgressBar.isShowing()) {
                    mProgressBar.dismiss();
                }
                cc.logoutapp();
                cc.showToast(jsonObject.getString("message"));
                startActivity(new Intent(getActivity(), Login.class));
                getActivity().finish();
            } else {
                // Any other status code closes the dialog and shows the empty view without a
                // message.
                if (mProgressBar.isShowing()) {
                    mProgressBar.dismiss();
                }
                ivEmpty.setVisibility(View.VISIBLE);
                flingContainer.setEmptyView(ivEmpty);
            }
        } catch (JSONException e) {
            // A malformed reply only closes the dialog, with no message to the user.
            if (mProgressBar.isShowing()) {
                mProgressBar.dismiss();
            }
        }
    }

    /**
     * Chooses the endpoint from the exact string: Unlike goes to like_Unlike and like goes to
     * like_dislike; any other value leaves the URL empty. The target user id travels as the form
     * field user_id.
     */
    private void makeJsonLike(final String to_id, String like) {

        String url = "";
        if (like.equals("Unlike")) {
            url = URL.like_Unlike;
        } else if (like.equals("like")) {
            url = URL.like_dislike;
        }

        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.i("response:like_dislike", "" + response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getInt("status_code") == 200) {
                                // The exit handlers remove the card before this reply arrives, so
                                // the list is already empty when the reply for the last card comes
                                // back. Only then is a new batch fetched, and only when online.
                                if (encounterlist.isEmpty()) {
                                    if (cc.isConnectingToInternet()) {
                                        makeJsonEncounterList();
                                    } else {
                                        cc.showSnackbar(llController, getString(R.string.no_internet));
                                    }
                                }
                            } else if (jsonObject.getInt("status_code") == 504) {
                                // Same sign-out sequence as in the list reply.
                                cc.logoutapp();
                                cc.showToast(jsonObject.getString("message"));
                                startActivity(new Intent(getActivity(), Login.class));
                                getActivity().finish();
                            } else {
                                // Other codes show the server message but still fetch a new batch
                                // once the list is empty.
                                cc.showToast(jsonObject.getString("message"));
                                if (encounterlist.isEmpty()) {
                                    if (cc.isConnectingToInternet()) {
                                        makeJsonEncounterList();
                                    } else {
                                        cc.showSnackbar(llController, getString(R.string.no_internet));
                                    }
                                }
                            }
                        } catch (JSONException e) {
                        }
                    }
                },
                new Response.ErrorListener() {
                    // Network errors are dropped, so the card stays removed on screen whatever
                    // happened on the server.
                    @Override
                    public void onErrorResponse(VolleyError error) {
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

            // Volley sends these as a form-encoded POST body.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                params.put("user_id", to_id);
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "Temp");
    }

    /**
     * Adapter over the list it was built with. getItem gives the position rather than the entry,
     * and getItemId gives the same number.
     */
    public class MyAppAdapter extends BaseAdapter {
        public ArrayList<encounter_list> list;
        public Context context;

        private MyAppAdapter(ArrayList<encounter_list> arrayList, Context context) {
            this.list = arrayList;
            this.context = context;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Inflates row_encounter only when no recycled view is given and keeps the holder in
            // the view's tag. Every call also stores the holder in the static viewHolder, so that
            // field tracks the last row bound.
            View rowView = convertView;
            if (rowView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                rowView = inflater.inflate(R.layout.row_encounter, parent, false);

                // This holder's background is assigned through the static field, so it becomes the
                // frame shared by all holders.
                viewHolder = new ViewHolder();
                viewHolder.background = (FrameLayout) rowView.findViewById(R.id.background);
                viewHolder.tv_user_name = (TextView) rowView.findViewById(R.id.tv_user_name);
                viewHolder.tv_details = (TextView) rowView.findViewById(R.id.tv_details);
                viewHolder.tv_address = (TextView) rowView.findViewById(R.id.tv_address);
                viewHolder.iv_online = (ImageView) rowView.findViewById(R.id.iv_online);
                viewHolder.cardImage = (ImageView) rowView.findViewById(R.id.cardImage);
                viewHolder.iv_primium = (ImageView) rowView.findViewById(R.id.iv_primium);
                viewHolder.mProgressBar = (ProgressBar) rowView.findViewById(R.id.pgb_image_loading_style_swiper);

                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            if (list.size() != 0) {

                // The listener is attached again on each bind so it captures this position. It
                // opens the detail screen with to_user_id on any touch event, not just a click,
                // and returns false so the event is not consumed.
                viewHolder.tv_details.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        startActivity(new Intent(context, EncounterDetail.class).putExtra("to_user_id", list.get(position).getUser_id()));
                        return false;
                    }
                });

                // Online 1 shows the green icon and 0 the red one; any other value keeps whatever
                // icon the recycled view already had.
                if (list.get(position).getOnline().equals("1")) {
                    viewHolder.iv_online.setImageResource(R.mipmap.ic_online);
                } else if (list.get(position).getOnline().equals("0")) {
                    viewHolder.iv_online.setImageResource(R.mipmap.ic_red_circle);
                }
                if (list.get(position).getIsMember().equals("1")) {
                    viewHolder.iv_primium.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.iv_primium.setVisibility(View.GONE);
                }
                viewHolder.iv_primium.setVisibility(View.GONE);

                viewHolder.tv_address.setText(list.get(position).getCity() + " , " + list.get(position).getCountry());
                // For first name X, id 42 and age 25 the label reads "X (42)  25 Years", with two
                // spaces before the age.
                viewHolder.tv_user_name.setText(list.get(position).getFirst_name() + " (" + list.get(position).getJio_id() + ")  " + list.get(position).getDob() + " Years");
                Picasso.with(context).load(list.get(position).getUser_image()).into(viewHolder.cardImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        viewHolder.mProgressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                    }
                });
            } else {
                // Reached only when the list is empty; it shows the placeholder image and hides
                // the spinner.
                Picasso.with(context).load(R.drawable.no_media).into(viewHolder.cardImage);
                viewHolder.mProgressBar.setVisibility(View.GONE);
            }
            return rowView;
        }

    }

    /**
     * background is static, so every holder shares one reference: the frame of the row inflated
     * most recently, which is the one removeBackground hides.
     */
    public static class ViewHolder {
        public static FrameLayout background;
        public TextView tv_user_name, tv_details, tv_address;
        public ImageView cardImage, iv_online, iv_primium;
        public ProgressBar mProgressBar;
    }

    /**
     * Builds a dialog that cannot be cancelled and shows admin_message. params image shows the
     * photo frame and gender shows the radio group. The update button uploads only when online and
     * when the needed value is present: path1 for image, gender otherwise.
     */
    private void UserVerifyDialog(final String params) {
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.edit_registration);
        // The transparent background lets the custom layout draw its own shape. Copying the
        // current attributes first keeps the other window settings while width becomes full and
        // height wraps the content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        TextView tv_edit_reg;
        RadioGroup radio_group;
        Button btn_update;
        FrameLayout fm_layout;

        tv_edit_reg = (TextView) dialog.findViewById(R.id.tv_edit_reg);
        radio_group = (RadioGroup) dialog.findViewById(R.id.radio_group);
        btn_update = (Button) dialog.findViewById(R.id.btn_update);
        fm_layout = (FrameLayout) dialog.findViewById(R.id.fm_layout);
        roundedImageView = (RoundedImageView) dialog.findViewById(R.id.roundedImageView);
        iv_image_capture = (ImageView) dialog.findViewById(R.id.iv_image_capture);

        if (params.equals("image")) {
            fm_layout.setVisibility(View.VISIBLE);
            radio_group.setVisibility(View.GONE);
            tv_edit_reg.setText(cc.loadPrefString("admin_message"));
        } else if (params.equals("gender")) {
            fm_layout.setVisibility(View.GONE);
            radio_group.setVisibility(View.VISIBLE);
            tv_edit_reg.setText(cc.loadPrefString("admin_message"));
        }

        radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
                // Any label other than Male sets 1, so a third button would also count as 1.
                if (radioButton.getText().equals("Male")) {
                    gender = "0";
                } else {
                    gender = "1";
                }
            }
        });

        roundedImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runtime permission checks exist from API 23; earlier versions grant the camera
                // permission at install, so capture starts at once.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkCameraPermission();
                } else {
                    captureImage();
                }
            }
        });

        btn_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cc.isConnectingToInternet()) {
                    if (params.equals("image")) {
                        if (path1 == null || path1.equals("")) {
                            cc.showSnackbar(llController, "Please capture image");
                        } else {
                            // Each tap starts a new upload task; the same params string picks the
                            // endpoint and the part sent.
                            new UploadFileToServer(params).execute();
                        }
                    } else {
                        if (!gender.equals("")) {
                            new UploadFileToServer(params).execute();
                        } else {
                            cc.showSnackbar(llController, "Please select gender");
                        }
                    }
                } else {
                    cc.showSnackbar(llController, getString(R.string.no_internet));
                }
            }
        });

        dialog.show();
    }

    @TargetApi(23)
    public void checkCameraPermission() {
        // Both branches make the same request with code 0, so the rationale check does not change
        // the outcome. The answer comes back in onRequestPermissionsResult.
        int cameraPermission = getActivity().checkSelfPermission(Manifest.permission.CAMERA);
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 0);
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 0);
            }
        } else {
            captureImage();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 0 is the camera request from checkCameraPermission. Code 1 only shows a snackbar on
        // denial.
        if (requestCode == 0) {
            if (grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                // Capture resumes right after the grant, so the user need not tap the photo again.
                captureImage();
            } else {
                cc.showSnackbar(llController, "Please allow the permission for better performance");
            }

            // The superclass is called only for code 0.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (requestCode == 1) {
            if (grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {

            } else {
                cc.showSnackbar(llController, "Please allow the permission for better performance");
            }
        }
    }

    /**
     * Inserts an empty MediaStore image row named from the current time to the second and asks the
     * camera app to write into it. The row's URI is kept in fileUri for onActivityResult. Any
     * exception is only logged.
     */
    private void captureImage() {
        try {
            String image;
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);//Create a new Intent object
            //Makes sure that there is an activity on the device for handling the Intent
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                // Name for the photo
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                image = "IMG_" + timeStamp + ".jpg";
                // Creates a new empty ContentValues object
                ContentValues values = new ContentValues(2);
                // Only the title and JPEG MIME type are set; the media store assigns the file
                // location.
                values.put(MediaStore.Images.Media.TITLE, image);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                // Gets the Uri of the newly inserted row
                fileUri = getActivity().getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                // Tells the camera application to save the photo
                // at the specified location.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                // Give permission for other apps to write to
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // These extras ask for the front camera under keys that differ by API level. They
                // are not standard MediaStore extras, so the camera app decides whether to honor
                // them.
                try { // Open front camera
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {//SDK 22 or above
                        intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
                    } else {
                        intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Request result from the camera app
                startActivityForResult(intent, CAMERA_CAPTURE_IMAGE_REQUEST_CODE);

            } else {
                // No camera activity on the device: a toast appears and nothing else happens.
                Toast.makeText(getActivity(), "Camera not support", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Log.e("Error :capture image", e.getMessage());
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // Cancelled or failed results do nothing, so path1 and the dialog stay as they were.
        if (resultCode == getActivity().RESULT_OK) {
            Bitmap mybitmap = null;
            if (requestCode
                    == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
                try {
                    iv_image_capture.setVisibility(View.GONE);
                    String[] projection = {MediaStore.Images.Media.DATA};
                    try {
                        // Resolves the inserted row to a file path through its DATA column. An
                        // empty cursor or any exception leaves the path empty, which leads to the
                        // capture prompt below.
                        Cursor cursor = getActivity().managedQuery(fileUri, projection, null, null, null);
                        int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        if (cursor.moveToFirst()) {
                            selectedImagePath = cursor.getString(column_index_data);
                        } else {
                            selectedImagePath = "";
                        }
                    } catch (Exception ae) {
                        selectedImagePath = "";
                    }

                    try {
                        if (selectedImagePath == null || selectedImagePath.equals("")) {
                            cc.showSnackbar(llController, "Please capture image");
                        } else {
                            // From Android N the captured file is shown directly. Older versions
                            // open the crop activity, whose result comes back with request code 2.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Picasso.with(getActivity()).load(Uri.fromFile(new File(selectedImagePath))).into(roundedImageView);
                            } else {
                                performCrop(selectedImagePath);
                            }
                        }
                    } catch (Exception e) {
                        cc.showSnackbar(llController, "Please capture image");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 2) {
                // The crop result either carries a content URI, whose bitmap is loaded and saved
                // again under crop_images, or has no data URI, in which case the bitmap comes from
                // the data extra that return-data requested. Either way the saved copy becomes
                // path1 and selectedImagePath and is shown in the dialog.
                Bitmap thePic = null;
                Uri currImageURI = null;
                if (data.getData() != null) { //crop image
                    try {
                        currImageURI = data.getData();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // path1 holds the URI string only briefly; SaveImage's result replaces it
                        // two steps later.
                        path1 = currImageURI.toString();
                    } catch (Exception e) {
                    }

                    try {
                        thePic = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), currImageURI);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    path1 = SaveImage(thePic);
                    Uri uri = Uri.fromFile(new File(path1));
                    Picasso.with(getActivity()).load(uri).into(roundedImageView);
                    selectedImagePath = path1;
                } else { //crop image
                    Bundle extras = data.getExtras();
                    thePic = extras.getParcelable("data");
                    path1 = SaveImage(thePic);
                    Uri uri = Uri.fromFile(new File(path1));
                    Picasso.with(getActivity()).load(uri).into(roundedImageView);
                    selectedImagePath = path1;
                }
            }

            // Runs after both request codes. On the pre-N camera path it runs before the crop
            // returns, so path1 first points at the uncropped or rotated shot, and it is repointed
            // when the crop result runs this block again.
            ExifInterface ei = null;
            try {
                ei = new ExifInterface(selectedImagePath);
                mybitmap = BitmapFactory.decodeFile(selectedImagePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            int orientation = 0;
            Bitmap retVal = null;
            Matrix matrix = new Matrix();
            // Flip orientations match no case and leave retVal null. A file that could not be read
            // counts as undefined.
            if (ei != null) {
                orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            }
            // Positive angles in postRotate turn the image clockwise on screen, and the width and
            // height swap for 90 and 270. For example, a 4000x3000 bitmap tagged ROTATE_90 becomes
            // 3000x4000.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: {
                    matrix.postRotate(90);
                    retVal = Bitmap.createBitmap(mybitmap, 0, 0, mybitmap.getWidth(), mybitmap.getHeight(), matrix, true);
                }
                break;
                case ExifInterface.ORIENTATION_ROTATE_180: {
                    matrix.postRotate(180);
                    retVal = Bitmap.createBitmap(mybitmap, 0, 0, mybitmap.getWidth(), mybitmap.getHeight(), matrix, true);
                }
                break;
                case ExifInterface.ORIENTATION_ROTATE_270: {
                    matrix.postRotate(270);
                    retVal = Bitmap.createBitmap(mybitmap, 0, 0, mybitmap.getWidth(), mybitmap.getHeight(), matrix, true);
                }
                break;

                // A normal orientation still makes a copy, so the image is rewritten through
                // GenerateImage like the rotated cases.
                case ExifInterface.ORIENTATION_NORMAL: {
                    matrix.postRotate(0);
                    retVal = Bitmap.createBitmap(mybitmap, 0, 0, mybitmap.getWidth(), mybitmap.getHeight(), matrix, true);
                }
                break;
            }

            // A missing tag or a flip keeps the image as captured and path1 points at it. Any
            // rotation case writes the rotated copy and repoints path1.
            if (retVal != null) {
                GenerateImage(retVal);
            } else {
                path1 = selectedImagePath;
            }
        }
    }

    /**
     * Writes bm as a quality-100 JPEG to Pictures/lovewinger.jpg, replacing the previous one.
     * path1 is set to that file once it is written, else to the image as captured.
     */
    private void GenerateImage(Bitmap bm) {
        File path = null;
        OutputStream fOut = null;
        try {
            path = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            // Any failure while opening the stream leaves fOut null; compress then throws below
            // and the catch falls back to the captured path.
            File file = new File(path, "lovewinger.jpg");
            try {
                fOut = new FileOutputStream(file);
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
        try

        {
            bm.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception e)

        {
            try { fOut.close(); } catch (Exception ignored) { }
            path1 = selectedImagePath;
            return;
        }
        // The directory is looked up again because the earlier file variable is scoped to the try
        // block.
        path = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file1 = new File(path, "lovewinger.jpg");
        path1 = file1.toString();
    }

    /**
     * Saves into Pictures/crop_images at quality 90. Names differ only by second, so two saves in
     * the same second share one file. Gives "" when nothing could be written.
     */
    private String SaveImage(Bitmap finalBitmap) {
        // The result of mkdirs is ignored; if the folder cannot be made, opening the stream fails
        // and the catch returns the empty result.
        File myDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "crop_images");
        myDir.mkdirs();

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String fname = "Image_" + timeStamp + ".jpg";
        File file = new File(myDir, fname);
        // A file with the same name is deleted first so the new image replaces it completely.
        if (file.exists()) file.delete();
        // try-with-resources closes the stream whether or not compress succeeds.
        try (FileOutputStream out = new FileOutputStream(file)) {
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        return file.toString();
    }

    /**
     * Asks a crop activity for a square 1:1 crop scaled to 256x256 and returned as bitmap data,
     * with face detection off. The result arrives in onActivityResult with request code 2.
     */
    private void performCrop(String selectedImagePath) {
        try {
            Uri uri = Uri.fromFile(new File(selectedImagePath));
            // This action string is not part of the public platform API; devices with no matching
            // activity throw ActivityNotFoundException and get the toast.
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            cropIntent.setDataAndType(uri, "image/*");
            cropIntent.putExtra("crop", "true");
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            cropIntent.putExtra("outputX", 256);
            cropIntent.putExtra("outputY", 256);
            cropIntent.putExtra("return-data", true);
            cropIntent.putExtra("noFaceDetection", true);
            startActivityForResult(cropIntent, 2);
        } catch (ActivityNotFoundException anfe) {
            String errorMessage = "Oops! - your device doesn't support the crop functionality!";
            cc.showToast(errorMessage);
        }
    }

    /**
     * Posts a multipart body on a background thread: the image part from path1 to
     * update_profile_pic, or the gender part to update_gender. Progress is shown as a percent in a
     * custom dialog, and the JSON reply is handled on the UI thread.
     */
    private class UploadFileToServer extends AsyncTask<Void, Integer, String> {
        HttpClient httpclient;
        HttpPost httppost;
        /**
         * Created when the task is constructed, so the fragment must be attached to an activity at
         * that moment.
         */
        ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.MyTheme1);
        TextView progressBar_tv;
        String params;

        public UploadFileToServer(String params) {
            this.params = params;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
            // progressBar_tv comes from the custom layout set here, and onProgressUpdate writes
            // into it.
            progressDialog.setContentView(R.layout.custom_progressdialog);
            progressBar_tv = (TextView) progressDialog.findViewById(R.id.progressBar_tv);
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Shows, for example, "Loading...25 %".
            progressBar_tv.setText("Loading..." + progress[0] + " %");
        }

        @Override
        protected String doInBackground(Void... params) {
            return uploadFile();
        }

        @SuppressWarnings("deprecation")
        private String uploadFile() {
            String responseString = null;

            // The endpoint is chosen with the same params rule as in the update button: image
            // versus anything else.
            httpclient = new DefaultHttpClient();
            if (params.equals("image")) {
                httppost = new HttpPost(URL.update_profile_pic);
            } else {
                httppost = new HttpPost(URL.update_gender);
            }
            httppost.addHeader("clientkey", AppController.client_key);
            httppost.addHeader("clientsecret", AppController.secrate_key);
            httppost.addHeader("token", cc.loadPrefString("token"));
            try {
                AndroidMultiPartEntity entity = new AndroidMultiPartEntity(
                        new AndroidMultiPartEntity.ProgressListener() {

                            @Override
                            public void transferred(long num) {
                                // The percent is bytes written over totalSize times 100,
                                // truncated. For example, 512000 of 2048000 bytes gives 25.
                                // totalSize is set from the entity before execute, so it is ready
                                // when the callbacks fire.
                                publishProgress((int) ((num / (float) totalSize) * 100));
                            }
                        });

                if (params.equals("image")) {
                    // With no path, no image part is added and the request goes out with an empty
                    // body.
                    if (path1 != null && !path1.equals("")) {
                        File sourceFile1 = new File(path1);
                        entity.addPart("image", new FileBody(sourceFile1));
                    }
                } else {
                    entity.addPart("gender", new StringBody(gender));
                }

                // Must be read before execute so the progress callback has a total to divide by.
                totalSize = entity.getContentLength();
                httppost.setEntity(entity);

                // Making server call
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity r_entity = response.getEntity();

                // A status other than 200 gives a plain text message. That text fails JSON parsing
                // in onPostExecute, which then shows ws_error.
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == 200) {
                    // Server response
                    responseString = EntityUtils.toString(r_entity);
                } else {
                    responseString = "Error occurred! Http Status Code: "
                            + statusCode;
                }

            } catch (ClientProtocolException e) {
                // Exception text is returned the same way and ends in the ws_error toast.
                responseString = e.toString();
            } catch (IOException e) {
                responseString = e.toString();
            }

            return responseString;

        }

        @Override
        protected void onPostExecute(String result) {
            Log.i("change_profile", "Response from server: " + result);
            JSONObject jObject;
            try {
                // The progress dialog closes only after parsing succeeds; on a parse failure the
                // catch closes it.
                jObject = new JSONObject(result);
                progressDialog.dismiss();
                // Only 200 closes the update dialog; other codes leave it open so the user can try
                // again.
                if (jObject.getInt("status_code") == 200) {
                    dialog.dismiss();
                    cc.showToast(jObject.getString("message"));
                } else if (jObject.getInt("status_code") == 504) {
                    // mProgressBar is null when no list request has run yet, hence the null check.
                    if (mProgressBar != null && mProgressBar.isShowing()) {
                        mProgressBar.dismiss();
                    }
                    cc.logoutapp();
                    cc.showToast(jObject.getString("message"));
                    startActivity(new Intent(getActivity(), Login.class));
                    getActivity().finish();
                } else {
                    // Other status codes show the server message and keep the update dialog open.
                    cc.showToast(jObject.getString("message"));
                }
            } catch (JSONException e) {
                Log.e("Error : Exception", e.getMessage());
                progressDialog.dismiss();
                cc.showToast(getString(R.string.ws_error));
            }
        }

    }

}
