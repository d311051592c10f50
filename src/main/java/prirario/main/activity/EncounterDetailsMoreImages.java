/*
 * Shows a member's gallery images in a grid, fetched with the user_id extra as a query parameter.
 * When the deatils extra is "my profile", a floating button lets the user pick an image through
 * the system content picker. onActivityResult copies that image into the cache directory, and
 * UploadImage sends it as a multipart POST on a background thread. A 200 upload reply refetches
 * the gallery, which rebuilds the list and the grid adapter. Every request carries the client key,
 * secret and stored token as headers.
 */
package prirario.main.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import prirario.main.R;
import prirario.main.model.profile_image;
import prirario.main.network.AndroidMultiPartEntity;
import prirario.main.network.AppController;
import prirario.main.network.CommanClass;
import prirario.main.network.URL;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A member's gallery (extras user_id and deatils). For "my profile" an add button uploads a
 * picked image to the user's own gallery.
 */
public class EncounterDetailsMoreImages extends AppCompatActivity {
    /**
     * Sent with the picker intent and checked in onActivityResult, so only that result starts an
     * upload.
     */
    private static final int PICK_IMAGE_REQUEST_CODE = 3;
    /**
     * deatils picks the mode; any value other than "my profile", null included, leaves the add
     * button hidden.
     */
    String user_id, deatils;
    CommanClass cc;
    GridView gridview;
    TextView tv_message;
    FrameLayout activity_more_images;
    ProgressDialog mProgressBar;
    ArrayList<profile_image> imagelist = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_encounter_details_more_images);
        cc = new CommanClass(this);
        user_id = getIntent().getStringExtra("user_id");
        deatils = getIntent().getStringExtra("deatils");
        gridview = (GridView) findViewById(R.id.gridview);
        tv_message = (TextView) findViewById(R.id.tv_message);
        activity_more_images = (FrameLayout) findViewById(R.id.activity_more_images);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // equals is called on the literal, so a missing extra (null) is simply false.
        if ("my profile".equals(deatils)) {
            fab.setVisibility(View.VISIBLE);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE_REQUEST_CODE);
                }
            });
        }
        if (cc.isConnectingToInternet()) {
            makeJsonGallery();
        } else {
            cc.showSnackbar(activity_more_images, getString(R.string.no_internet));
        }
    }

    private void makeJsonGallery() {
        mProgressBar = new ProgressDialog(this);
        mProgressBar.setMessage("Please wait...");
        mProgressBar.setCanceledOnTouchOutside(false);
        mProgressBar.show();
        StringRequest jsonObjReq = new StringRequest(Request.Method.GET, URL.user_gallery + "?user_id=" + user_id,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        jsonParseGallery(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mProgressBar.dismiss();
                cc.showSnackbar(activity_more_images, "Something went wrong");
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
        };
        AppController.getInstance().addToRequestQueue(jsonObjReq, "Temp");
    }

    private void jsonParseGallery(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            mProgressBar.dismiss();
            if (jsonObject.getInt("status_code") == 200) {
                // A fresh list for each response, so a refetch after an upload does not repeat
                // earlier images.
                imagelist = new ArrayList<>();
                JSONArray data = jsonObject.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    profile_image image = new profile_image();
                    image.setImage(data.getJSONObject(i).getString("image"));
                    imagelist.add(image);
                }
                // The message view shows only when the list is empty, but its text is set from the
                // server message either way.
                tv_message.setVisibility(imagelist.isEmpty() ? View.VISIBLE : View.GONE);
                tv_message.setText(jsonObject.getString("message"));
                // Resource id 0 is never inflated, because getView builds the ImageView itself.
                gridview.setAdapter(new ArrayAdapter<profile_image>(this, 0, imagelist) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // A recycled view is reused; Picasso's into on the same ImageView replaces
                        // its earlier request, so a scrolled-away image does not land in the wrong
                        // cell.
                        ImageView imageView = convertView != null ? (ImageView) convertView : new ImageView(getContext());
                        // Every cell is the column width and 320 pixels high; CENTER_CROP fills it
                        // without distortion and cuts off the overflow.
                        imageView.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 320));
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        Picasso.with(getContext()).load(getItem(position).getImage()).placeholder(R.drawable.ic_default_photo).into(imageView);
                        return imageView;
                    }
                });
            } else if (jsonObject.getInt("status_code") == 504) {
                cc.logoutapp();
                cc.showToast(jsonObject.getString("message"));
                startActivity(new Intent(this, Login.class));
                finish();
            } else {
                tv_message.setVisibility(View.VISIBLE);
                tv_message.setText(jsonObject.getString("message"));
            }
        } catch (JSONException e) {
            mProgressBar.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick gives a result other than RESULT_OK, and some pickers return no data;
        // both are ignored.
        if (requestCode == PICK_IMAGE_REQUEST_CODE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                // The copy runs on the UI thread before the task starts; an IOException there
                // means the Uri could not be read, and no upload begins.
                new UploadImage(copyToCache(data.getData())).execute();
            } catch (IOException e) {
                cc.showSnackbar(activity_more_images, "Please pick an image");
            }
        }
    }

    /**
     * The picked image as a file that the upload can send.
     */
    private File copyToCache(Uri uri) throws IOException {
        // A fixed name, so each upload overwrites the previous copy and only one such file is
        // kept.
        File file = new File(getCacheDir(), "gallery_upload.jpg");
        InputStream in = getContentResolver().openInputStream(uri);
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which stops the loop; only the n bytes
            // actually read are written, so a short last chunk is not padded.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Closing in finally releases both streams even when the copy fails part way.
            in.close();
            out.close();
        }
        return file;
    }

    /**
     * Multipart POST of the image, with the same client and token headers as the Volley requests.
     */
    private class UploadImage extends AsyncTask<Void, Integer, String> {
        /**
         * The cached copy; every upload uses the same path.
         */
        File file;

        UploadImage(File file) {
            this.file = file;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground and replaces the shared progress dialog,
            // which onPostExecute dismisses.
            mProgressBar = new ProgressDialog(EncounterDetailsMoreImages.this);
            mProgressBar.setMessage("Please wait...");
            mProgressBar.setCanceledOnTouchOutside(false);
            mProgressBar.show();
        }

        @Override
        @SuppressWarnings("deprecation")
        protected String doInBackground(Void... params) {
            try {
                HttpPost httppost = new HttpPost(URL.add_gallery_image);
                httppost.addHeader("clientkey", AppController.client_key);
                httppost.addHeader("clientsecret", AppController.secrate_key);
                httppost.addHeader("token", cc.loadPrefString("token"));
                // The progress listener does nothing, so no upload progress is published.
                AndroidMultiPartEntity entity = new AndroidMultiPartEntity(new AndroidMultiPartEntity.ProgressListener() {
                    @Override
                    public void transferred(long num) {
                    }
                });
                // Sent under the part name image, with the file's name and content.
                entity.addPart("image", new FileBody(file));
                httppost.setEntity(entity);
                // Runs on the task's background thread; the whole response body is read as a
                // string for onPostExecute.
                HttpResponse response = new DefaultHttpClient().execute(httppost);
                return EntityUtils.toString(response.getEntity());
            } catch (IOException e) {
                // The exception text is returned in place of a body; it is not JSON, so
                // onPostExecute shows the error snackbar.
                return e.toString();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            mProgressBar.dismiss();
            try {
                JSONObject jObject = new JSONObject(result);
                // The server message is shown for any status that parses; only 200 refetches the
                // gallery, so the new image appears.
                cc.showToast(jObject.getString("message"));
                if (jObject.getInt("status_code") == 200) {
                    makeJsonGallery();
                }
            } catch (JSONException e) {
                cc.showSnackbar(activity_more_images, getString(R.string.ws_error));
            }
        }
    }
}
