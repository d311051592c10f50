/*
 * Robolectric tests that drive the account screens by typing into fields and clicking buttons.
 * They then check which activity or service was started, the extras it carries, what was saved in
 * preferences, and which Snackbar, Toast or dialog appeared. The flows covered are sign-in,
 * two-step sign-up with email OTP, M-pin creation, sign-in and reset, password reset, an ended
 * session, the intro slides, and the forced-update dialog. Tests that need an account create it
 * first with member.
 */
package prirario.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import prirario.main.activity.AppInfomation;
import prirario.main.activity.CreateMpin;
import prirario.main.activity.ForgotPin;
import prirario.main.activity.Login;
import prirario.main.activity.MPin;
import prirario.main.activity.NavigationDrawerActivity;
import prirario.main.activity.SignUp;
import prirario.main.activity.SignUpSecondStep;
import prirario.main.activity.Support;
import prirario.main.chat.service.LiveAppService;
import prirario.main.network.ForceUpdateChecker;
import prirario.main.spinner.NoDefaultSpinner;

/** The account screens against the backend stand-in. */
public class AccountTest extends AppTest {

    /**
     * Only class names are compared, because a started Intent's component names its target; the
     * same check works for services.
     */
    private static void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /**
     * The submit button on Login has the id btn_sign_up, even though it signs in.
     */
    private Intent signIn(String email, String password) throws Exception {
        Login login = start(Login.class, new Intent());
        type(login, R.id.et_username, email);
        type(login, R.id.et_password, password);
        click(login, R.id.btn_sign_up);
        return nextActivity(login);
    }

    /** SignUpSecondStep as SignUp opens it, filled in and sent. */
    private SignUpSecondStep register(String email) {
        // The extras match what SignUp sends, as the sign-up test confirms: "Date" and "Girl".
        SignUpSecondStep form = start(SignUpSecondStep.class, new Intent().putExtra("here_to", "Date").putExtra("whome_to", "Girl"));
        // ids and values are paired by index, so both arrays must keep the same length and order.
        int[] ids = {R.id.et_first_name, R.id.et_last_name, R.id.et_email, R.id.et_password, R.id.et_mobile, R.id.et_dob,
                R.id.et_country, R.id.et_city};
        String[] values = {"Ravi", "Kumar", email, "pass123", "9876543210", "1994-05-06", "India", "Delhi"};
        for (int i = 0; i < ids.length; i++) {
            type(form, ids[i], values[i]);
        }
        click(form, R.id.rb_male);
        click(form, R.id.btn_register);
        return form;
    }

    @Test
    public void signInSavesProfileAndAsksPin() throws Exception {
        String id = member("asha@example.com", "Asha", "1", "1995-01-01", "Pune");
        Intent next = signIn("asha@example.com", "secret");
        // Sign-in leads to MPin in "pin" mode, while registration leads to it in "otp" mode.
        assertOpens(MPin.class, next);
        assertEquals("pin", next.getStringExtra("login"));
        // The saved token must equal the one the server holds for this member's id.
        assertEquals(backend.token(id), cc.loadPrefString("token"));
        assertEquals("Asha", cc.loadPrefString("first_name"));
    }

    @Test
    public void signInRefusesEmptyFieldsAndWrongPassword() throws Exception {
        member("asha@example.com", "Asha", "1", "1995-01-01", "Pune");
        Login login = start(Login.class, new Intent());
        click(login, R.id.btn_sign_up);
        // The empty-field message appears at once because it is checked locally. The
        // wrong-password toast needs a server reply, hence the waitFor below.
        assertEquals("Please enter email", snackbar(login));
        type(login, R.id.et_username, "asha@example.com");
        type(login, R.id.et_password, "wrong");
        click(login, R.id.btn_sign_up);
        waitFor(() -> "Invalid email or password".equals(ShadowToast.getTextOfLatestToast()));
        // A failed sign-in starts no activity.
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void signUpPicksNothingUntilTheUserDoes() {
        SignUp signUp = start(SignUp.class, new Intent());
        click(signUp, R.id.btn_register);
        // No spinner has been picked yet, so NoDefaultSpinner has reported nothing and the form is
        // refused.
        assertEquals("Please select you are here to", snackbar(signUp));
        ((NoDefaultSpinner) signUp.findViewById(R.id.sp_here)).setSelection(2);
        // the item under the prompt counts once the user picks it
        ((NoDefaultSpinner) signUp.findViewById(R.id.sp_whome)).setSelection(0);
        // This second click succeeds only because setSelection(0) reported position 0 even though
        // the selection didn't move.
        click(signUp, R.id.btn_register);
        Intent next = shadowOf(signUp).getNextStartedActivity();
        assertOpens(SignUpSecondStep.class, next);
        assertEquals("Date", next.getStringExtra("here_to"));
        assertEquals("Girl", next.getStringExtra("whome_to"));
    }

    @Test
    public void registrationMailsOtpAndAsksForIt() throws Exception {
        Intent next = nextActivity(register("ravi@example.com"));
        assertOpens(MPin.class, next);
        assertEquals("otp", next.getStringExtra("login"));
        // The code mailed for registration is exactly four digits.
        assertTrue(backend.lastMail("ravi@example.com").matches("\\d{4}"));
        assertTrue(cc.loadPrefBoolean("isRegister"));

        // Registering the same email a second time is refused once the server replies.
        SignUpSecondStep again = register("ravi@example.com");
        waitFor(() -> "This email is already registered".equals(snackbar(again)));
        // Started with neither extra; the first-name check is the first to fail.
        SignUpSecondStep empty = start(SignUpSecondStep.class, new Intent());
        readSnackbar();
        click(empty, R.id.btn_register);
        assertEquals("Please enter first name", snackbar(empty));
    }

    @Test
    public void emailOtpVerifiesTheAccount() throws Exception {
        nextActivity(register("ravi@example.com"));
        MPin mpin = start(MPin.class, new Intent().putExtra("login", "otp"));
        // "0000" is expected to be refused with a toast.
        type(mpin, R.id.et_email_pin, "0000");
        click(mpin, R.id.btn_submit);
        waitFor(() -> "Invalid OTP".equals(ShadowToast.getTextOfLatestToast()));

        // The mailed code verifies the account, which saves islogin and the first name.
        type(mpin, R.id.et_email_pin, backend.lastMail("ravi@example.com"));
        click(mpin, R.id.btn_submit);
        assertOpens(CreateMpin.class, nextActivity(mpin));
        assertTrue(cc.loadPrefBoolean("islogin"));
        assertEquals("Ravi", cc.loadPrefString("first_name"));

        // on to the first M-pin sign-in, with only what this path saved
        CreateMpin create = start(CreateMpin.class, new Intent());
        type(create, R.id.et_new_pin, "4321");
        type(create, R.id.et_confirm_pin, "4321");
        click(create, R.id.btn_submit);
        assertOpens(AppInfomation.class, nextActivity(create));
        // The M-pin set just above, 4321, then signs in, opens the main screen and starts the chat
        // service.
        MPin pin = start(MPin.class, new Intent().putExtra("login", "pin"));
        type(pin, R.id.et_pin, "4321");
        click(pin, R.id.btn_submit);
        assertOpens(NavigationDrawerActivity.class, nextActivity(pin));
        assertOpens(LiveAppService.class, shadowOf(pin).getNextStartedService());
        String id = cc.loadPrefString("user_id");
        // Support pre-fills et_email with "PR" followed by the saved user id; an id of 7 would
        // give "PR7".
        assertEquals("PR" + id, ((TextView) start(Support.class, new Intent()).findViewById(R.id.et_email)).getText().toString());
    }

    @Test
    public void forgotPasswordMailsOneThatSignsIn() throws Exception {
        member("asha@example.com", "Asha", "1", "1995-01-01", "Pune");
        Login login = start(Login.class, new Intent());
        click(login, R.id.tv_forgot_password);
        Intent forgot = shadowOf(login).getNextStartedActivity();
        // The forgot link opens MPin with login set to "login". That Intent is passed straight to
        // start, so MPin receives the same extras.
        assertEquals("login", forgot.getStringExtra("login"));
        MPin mpin = start(MPin.class, forgot);
        type(mpin, R.id.et_email_pin, "asha@example.com");
        click(mpin, R.id.btn_submit);
        assertOpens(Login.class, nextActivity(mpin));
        // The mailed text is used as the password, which shows that the reset password signs in.
        assertOpens(MPin.class, signIn("asha@example.com", backend.lastMail("asha@example.com")));
    }

    @Test
    public void createPinChecksMatchThenOpensIntro() throws Exception {
        signIn(member("asha@example.com", "Asha", "1", "1995-01-01", "Pune"));
        CreateMpin create = start(CreateMpin.class, new Intent());
        type(create, R.id.et_new_pin, "4321");
        type(create, R.id.et_confirm_pin, "4322");
        click(create, R.id.btn_submit);
        // The mismatch between 4321 and 4322 is caught before any request is sent.
        assertEquals("M-pin and confirm M-pin must be same", snackbar(create));
        type(create, R.id.et_confirm_pin, "4321");
        click(create, R.id.btn_submit);
        assertOpens(AppInfomation.class, nextActivity(create));
    }

    @Test
    public void endedSessionLogsOut() throws Exception {
        // A saved token with islogin set, as a signed-in user would have.
        cc.savePrefString("token", "stale");
        cc.savePrefBoolean("islogin", true);
        CreateMpin create = start(CreateMpin.class, new Intent());
        type(create, R.id.et_new_pin, "4321");
        type(create, R.id.et_confirm_pin, "4321");
        click(create, R.id.btn_submit);
        // The request fails and ends in Login with the token cleared and islogin false, the state
        // logoutapp leaves behind.
        assertOpens(Login.class, nextActivity(create));
        assertEquals("", cc.loadPrefString("token"));
        assertTrue(!cc.loadPrefBoolean("islogin"));
    }

    @Test
    public void introShowsStartOnTheLastSlideOnly() {
        AppInfomation intro = start(AppInfomation.class, new Intent());
        ViewPager pager = (ViewPager) intro.findViewById(R.id.pager);
        // There are six slides, and Start is shown only on the last one, index 5.
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(View.GONE, intro.findViewById(R.id.btn_start).getVisibility());
        pager.setCurrentItem(5);
        assertEquals(View.VISIBLE, intro.findViewById(R.id.btn_start).getVisibility());
        click(intro, R.id.btn_start);
        // Start leads to M-pin sign-in.
        assertEquals("pin", shadowOf(intro).getNextStartedActivity().getStringExtra("login"));
    }

    @Test
    public void pinSignsInToChatAndOpensMainScreen() throws Exception {
        signIn(member("asha@example.com", "Asha", "1", "1995-01-01", "Pune"));
        MPin mpin = start(MPin.class, new Intent().putExtra("login", "pin"));
        type(mpin, R.id.et_pin, "9999");
        click(mpin, R.id.btn_submit);
        // A wrong pin is refused with a toast only after the reply arrives.
        waitFor(() -> "Invalid M-pin".equals(ShadowToast.getTextOfLatestToast()));
        type(mpin, R.id.et_pin, "1234");
        click(mpin, R.id.btn_submit);
        assertOpens(NavigationDrawerActivity.class, nextActivity(mpin));
        assertOpens(LiveAppService.class, shadowOf(mpin).getNextStartedService());
        // This member is saved as not premium.
        assertEquals("0", cc.loadPrefString("user_premium"));
    }

    @Test
    public void newerRequiredVersionAsksForUpdate() {
        Map<String, Object> config = new HashMap<>();
        config.put(ForceUpdateChecker.KEY_UPDATE_REQUIRED, true);
        config.put(ForceUpdateChecker.KEY_CURRENT_VERSION, "1.0");
        // setDefaults replaces the values AppController set, and no fetched values override them
        // here.
        FirebaseRemoteConfig.getInstance().setDefaults(config);
        start(MPin.class, new Intent().putExtra("login", "pin"));
        // With "1.0" required, isNewer finds the installed version not older, so no dialog is
        // shown at all.
        assertEquals(null, ShadowDialog.getLatestDialog());

        // "1.10" is compared part by part as numbers, so it counts as newer than "1.9", even
        // though "1.10" sorts before "1.9" as text.
        config.put(ForceUpdateChecker.KEY_CURRENT_VERSION, "1.10");
        FirebaseRemoteConfig.getInstance().setDefaults(config);
        start(MPin.class, new Intent().putExtra("login", "pin"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void forgotPinSetsTheNewOne() throws Exception {
        signIn(member("asha@example.com", "Asha", "1", "1995-01-01", "Pune"));
        MPin mpin = start(MPin.class, new Intent().putExtra("login", "pin"));
        click(mpin, R.id.tv_forgot_pin);
        assertOpens(ForgotPin.class, shadowOf(mpin).getNextStartedActivity());
        ForgotPin forgot = start(ForgotPin.class, new Intent());
        click(forgot, R.id.btn_submit);
        // The email check comes first, before the pins are looked at.
        assertEquals("Please enter email id", snackbar(forgot));
        type(forgot, R.id.et_new_pin, "5678");
        type(forgot, R.id.et_confirm_pin, "5679");
        readSnackbar();
        click(forgot, R.id.btn_submit);
        assertEquals("M-pin and confirm M-pin must be same", snackbar(forgot));
        type(forgot, R.id.et_confirm_pin, "5678");
        click(forgot, R.id.btn_submit);
        // A successful reset returns to MPin in "pin" mode, and the new M-pin 5678 then signs in.
        assertEquals("pin", nextActivity(forgot).getStringExtra("login"));
        MPin pin = start(MPin.class, new Intent().putExtra("login", "pin"));
        type(pin, R.id.et_pin, "5678");
        click(pin, R.id.btn_submit);
        assertOpens(NavigationDrawerActivity.class, nextActivity(pin));
    }
}
