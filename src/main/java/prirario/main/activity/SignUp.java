/*
 * First step of sign-up. It collects two choices from spinners (a purpose and a gender), checks
 * connectivity and that both were picked, then passes them on to SignUpSecondStep. onCreate wires
 * the views and adapters. onItemSelected copies the picked string into here_to or whome_to, and
 * Next reads those two fields. The sign-in link opens Login and closes this screen.
 */
package prirario.main.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import prirario.main.R;
import prirario.main.network.CommanClass;
import prirario.main.spinner.NoDefaultSpinner;

public class SignUp extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /*Widget Component*/
    Button btn_register;
    TextView tv_sign_in;
    TextView tv_here;
    LinearLayout activity_login;
    CommanClass cc;
    NoDefaultSpinner sp_here;
    NoDefaultSpinner sp_whome;
    ImageView iv_logo;
    /*String Component*/
    String[] selectregister = {"Make new friends", "Chat", "Date"};
    String[] selectgender = {"Girl", "Boy", "Both"};
    /**
     * An empty string means "not chosen yet"; Next rejects the form while either field is still
     * empty.
     */
    String here_to = "";
    String whome_to = "";
    String religion = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        // Keeps the soft keyboard hidden when the screen opens, since it has no text input.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        cc = new CommanClass(SignUp.this);
        tv_here = (TextView) findViewById(R.id.tv_here);
        tv_sign_in = (TextView) findViewById(R.id.tv_sign_in);
        btn_register = (Button) findViewById(R.id.btn_register);
        sp_here = (NoDefaultSpinner) findViewById(R.id.sp_here);
        sp_whome = (NoDefaultSpinner) findViewById(R.id.sp_whome);
        activity_login = (LinearLayout) findViewById(R.id.activity_login);
        iv_logo = (ImageView) findViewById(R.id.iv_logo);
        // The mask keeps only the size bits of screenLayout. Small and normal screens get ic_logo
        // and large gets logo; xlarge or undefined sizes match no case and keep the image the
        // layout sets.
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                iv_logo.setImageResource(R.drawable.ic_logo);
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                iv_logo.setImageResource(R.drawable.ic_logo);
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                iv_logo.setImageResource(R.drawable.logo);
                break;
        }
        btn_register.setOnClickListener(SignUp.this);
        // Both phrases render in white, with SIGN IN underlined; the click listener covers the
        // whole TextView, not just the underlined part.
        String sign_in_text = "<font color=#FFFFFF>Already a member?</font>&nbsp;<font color=#FFFFFF><u>SIGN IN</u></font>";
        tv_sign_in.setText(Html.fromHtml(sign_in_text));
        tv_sign_in.setOnClickListener(SignUp.this);

        ArrayAdapter<String> hereAdapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, selectregister);
        hereAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_here.setAdapter(hereAdapter);
        if (religion.equals("")) {
            sp_here.setPrompt("You are here to");
        } else {
            sp_here.setPrompt("Please select you are here to");
        }
        sp_here.setOnItemSelectedListener(SignUp.this);

        ArrayAdapter<String> whomeAdapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, selectgender);
        whomeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_whome.setAdapter(whomeAdapter);
        if (religion.equals("")) {
            sp_whome.setPrompt("With whom");
        } else {
            sp_whome.setPrompt("Please select with whome");
        }
        sp_whome.setOnItemSelectedListener(SignUp.this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id; only the register button and the sign-in text have this listener.
        switch (v.getId()) {
            case R.id.btn_register:
                Next();
                break;
            case R.id.tv_sign_in:
                startActivity(new Intent(SignUp.this, Login.class));
                // Finishing removes SignUp from the back stack, so Back from Login does not return
                // here.
                finish();
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The font is loaded from assets on every selection. It is applied, with white text, to
        // child 0 of the spinner, which is the view that shows the current choice.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Regular.ttf");
        ((TextView)parent.getChildAt(0)).setTextColor(getResources().getColor(android.R.color.white));
        ((TextView)parent.getChildAt(0)).setTypeface(font);
        // The parent id picks which field to fill, and position indexes the same array the adapter
        // shows. For example, position 2 on sp_here stores "Date".
        switch (parent.getId()) {
            case R.id.sp_here:
                here_to = selectregister[position];
                break;
            case R.id.sp_whome:
                whome_to = selectgender[position];
                break;
        }
    }

    /**
     * Nothing to reset here; here_to and whome_to keep their last values.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    private void Next() {
        // The checks run in order (internet, purpose, gender), and only the first failure is
        // shown.
        if (!cc.isConnectingToInternet()) {
            cc.showSnackbar(activity_login, getString(R.string.no_internet));
        } else if (here_to.equals("")) {
            cc.showSnackbar(activity_login, "Please select you are here to");
        } else if (whome_to.equals("")) {
            cc.showSnackbar(activity_login, "Please select whom to");
        } else {
            // Both choices travel as extras under the keys "here_to" and "whome_to". finish() then
            // keeps Back from reopening this step.
            startActivity(new Intent(SignUp.this, SignUpSecondStep.class).putExtra("here_to", here_to)
                    .putExtra("whome_to", whome_to));
            finish();
        }
    }
}
