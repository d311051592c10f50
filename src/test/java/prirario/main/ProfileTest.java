/*
 * Opens the profile-related screens on top of two signed-in members and checks what each screen
 * shows and what reaches the server. twoMembers must run first, because it fills me and ravi, and
 * it gives Ravi a birthday three days away to test the age rounding. detail() opens Ravi's profile
 * and waits until the name line has loaded. more() opens the overflow popup and picks an entry by
 * its position. Popup windows are not part of the activity's view tree, so popupItem reads
 * WindowManagerGlobal's private list of window roots by reflection and searches each one for a
 * ListView.
 */
package prirario.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import prirario.main.activity.ActivityChatScreen;
import prirario.main.activity.ChangePassword;
import prirario.main.activity.DialogEditProfile;
import prirario.main.activity.EncounterDetail;
import prirario.main.activity.EncounterDetailsMoreImages;
import prirario.main.activity.MyProfile;
import prirario.main.activity.Setting;
import prirario.main.activity.Support;

/** Profiles, settings and support. */
public class ProfileTest extends AppTest {
    /**
     * Both are user ids, set by twoMembers.
     */
    String me, ravi;

    private void twoMembers() {
        me = member("asha@example.com", "Asha", "1", "1995-01-01", "Pune");
        // thirty on his birthday, three days from now
        ravi = member("ravi@example.com", "Ravi", "0", java.time.LocalDate.now().minusYears(30).plusDays(3).toString(), "Delhi");
        signIn(me);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Picks the item at this position of the popup menu on screen. */
    private static void popupItem(int position) {
        // mViews holds the root view of every window the process has added, and the popup is one
        // of them.
        List<View> windows = ReflectionHelpers.getField(android.view.WindowManagerGlobal.getInstance(), "mViews");
        for (View window : windows) {
            ListView list = find(window);
            if (list != null) {
                // The position is passed as the row id too, and there is no row view.
                list.performItemClick(null, position, position);
                return;
            }
        }
        throw new AssertionError("no popup menu");
    }

    /**
     * A depth-first search that returns the first ListView found, or null for a leaf view or a
     * subtree without one.
     */
    private static ListView find(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // The instanceof test sits in the loop condition, so a view that is not a group has no
        // children to visit.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = find(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    private EncounterDetail detail() throws Exception {
        EncounterDetail detail = start(EncounterDetail.class, new Intent().putExtra("to_user_id", ravi));
        // The line starts with the first name and then "PR" plus the id, matching the jio_id the
        // server returns.
        waitFor(() -> text(detail, R.id.tv_name).startsWith("Ravi (PR" + ravi + ")"));
        return detail;
    }

    private void more(EncounterDetail detail, int position) {
        click(detail, R.id.btnMore);
        popupItem(position);
    }

    @Test
    public void memberProfileShowsDetailsAndActs() throws Exception {
        twoMembers();
        EncounterDetail detail = detail();
        // Ravi's birthday is still three days off, so his age is 29, not 30.
        assertEquals("Ravi (PR" + ravi + ")  , 29 Years", text(detail, R.id.tv_name));
        assertEquals("Delhi , India", text(detail, R.id.tv_address));
        // The overflow positions are: 0 gallery, 1 wave, 2 crush, 3 favourite, 4 chat, 5 block and
        // 6 like.
        more(detail, 6);
        waitFor(() -> backend.likes.contains(me + ">" + ravi));
        more(detail, 2);
        waitFor(() -> backend.crushes.contains(me + ">" + ravi));
        more(detail, 3);
        waitFor(() -> backend.favourites.contains(me + ">" + ravi));
        more(detail, 0);
        Intent images = shadowOf(detail).getNextStartedActivity();
        assertEquals(EncounterDetailsMoreImages.class.getName(), images.getComponent().getClassName());
        // The gallery is opened in "profile details" mode, under the extra key the screen reads.
        assertEquals("profile details", images.getStringExtra("deatils"));
        more(detail, 4);
        Intent chat = shadowOf(detail).getNextStartedActivity();
        assertEquals(ActivityChatScreen.class.getName(), chat.getComponent().getClassName());
        // The chat id has the XMPP form user id@chat host/Smack.
        assertEquals(ravi + "@127.0.0.1/Smack", chat.getStringExtra("id"));
        more(detail, 5);
        waitFor(() -> backend.blocks.contains(me + ">" + ravi));
    }

    @Test
    public void profileThatFailsToLoadStillOpensChatWithItsMember() throws Exception {
        twoMembers();
        // Ravi has blocked Asha. The server checks blocks in both directions, so loading his
        // details fails with "Member not found".
        backend.blocks.add(ravi + ">" + me);
        EncounterDetail detail = start(EncounterDetail.class, new Intent().putExtra("to_user_id", ravi));
        waitFor(() -> "Member not found".equals(snackbar(detail)));
        more(detail, 4);
        Intent chat = shadowOf(detail).getNextStartedActivity();
        // The chat partner comes from the intent's to_user_id, so chat still works without the
        // loaded profile.
        assertEquals(ravi, chat.getStringExtra("user_to"));
        assertEquals(ravi + "@127.0.0.1/Smack", chat.getStringExtra("id"));
    }

    @Test
    public void waveSendsTheChosenAdminText() throws Exception {
        twoMembers();
        EncounterDetail detail = detail();
        more(detail, 1);
        Dialog wave = ShadowDialog.getLatestDialog();
        Spinner spinner = (Spinner) wave.findViewById(R.id.sp_wave_message);
        // The spinner's adapter appears only after the list of admin wave texts has loaded.
        waitFor(() -> spinner.getAdapter() != null);
        // Position 2 is the third admin text, "Would you like to chat?".
        spinner.setSelection(2);
        // Waits until the selected item is laid out, so that send reads the chosen text.
        waitFor(() -> spinner.getChildCount() > 0);
        wave.findViewById(R.id.btn_send).performClick();
        waitFor(() -> backend.waves.size() == 1);
        // Each wave is recorded as {from, to, text, date}, so index 2 is the text.
        assertEquals("Would you like to chat?", backend.waves.get(0)[2]);
    }

    @Test
    public void settingsSaveTheSwitches() throws Exception {
        twoMembers();
        Setting setting = start(Setting.class, new Intent());
        // A new member starts with every setting "1", so the message switch begins checked.
        assertTrue(((Switch) setting.findViewById(R.id.sw_message)).isChecked());
        ((Switch) setting.findViewById(R.id.sw_message)).setChecked(false);
        shadowOf(setting).clickMenuItem(R.id.action_edit);
        waitFor(() -> "0".equals(cc.loadPrefString("message")));
        assertEquals("0", backend.details(me).getJSONObject("users_settings").getString("message"));
        // Switches that were left alone keep their "1".
        assertEquals("1", cc.loadPrefString("likes"));
        click(setting, R.id.tv_edit_profile);
        assertEquals(DialogEditProfile.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void editProfileFillsAndSavesTheForm() throws Exception {
        twoMembers();
        DialogEditProfile edit = start(DialogEditProfile.class, new Intent());
        // The form is filled from the server, and the city arriving is the sign that loading is
        // done.
        waitFor(() -> text(edit, R.id.et_city).equals("Pune"));
        type(edit, R.id.et_hobbies, "Chess");
        click(edit, R.id.btn_submit);
        waitFor(edit::isFinishing);
        assertEquals("Chess", backend.details(me).getString("hobbies"));
        // Fields that were not touched are sent back unchanged.
        assertEquals("Pune", backend.details(me).getString("city"));
    }

    @Test
    public void changePasswordAndPinCheckTheirFields() throws Exception {
        twoMembers();
        ChangePassword password = start(ChangePassword.class, new Intent().putExtra("password", "change password"));
        type(password, R.id.et_old_password, "secret");
        type(password, R.id.et_new_password, "better1");
        type(password, R.id.et_confirm_password, "better2");
        click(password, R.id.btn_submit);
        // The mismatch is caught on the device, so the message shows at once with no request.
        assertEquals("New password and confirm new password must be same", snackbar(password));
        type(password, R.id.et_confirm_password, "better1");
        click(password, R.id.btn_submit);
        assertEquals(Setting.class.getName(), nextActivity(password).getComponent().getClassName());

        ChangePassword pin = start(ChangePassword.class, new Intent().putExtra("password", "change pin"));
        type(pin, R.id.et_old_password, "0000");
        type(pin, R.id.et_new_password, "5678");
        type(pin, R.id.et_confirm_password, "5678");
        click(pin, R.id.btn_submit);
        // The wrong old pin is only found out by the server, so the toast comes after its reply,
        // hence the wait.
        waitFor(() -> "Old M-pin is wrong".equals(ShadowToast.getTextOfLatestToast()));
        type(pin, R.id.et_old_password, "1234");
        click(pin, R.id.btn_submit);
        assertEquals(Setting.class.getName(), nextActivity(pin).getComponent().getClassName());
    }

    @Test
    public void myProfileShowsOwnDetailsAndAddsToTheGallery() throws Exception {
        twoMembers();
        MyProfile profile = start(MyProfile.class, new Intent());
        waitFor(() -> text(profile, R.id.tv_name).equals("Asha Test (PR" + me + ")"));
        assertEquals("Pune", text(profile, R.id.tv_city));
        // The action_settings menu item is what opens the gallery here, in "my profile" mode.
        shadowOf(profile).clickMenuItem(R.id.action_settings);
        Intent gallery = shadowOf(profile).getNextStartedActivity();
        assertEquals("my profile", gallery.getStringExtra("deatils"));

        EncounterDetailsMoreImages images = start(EncounterDetailsMoreImages.class, gallery);
        // "No images yet" is the server's message for an empty gallery.
        waitFor(() -> text(images, R.id.tv_message).equals("No images yet"));
        click(images, R.id.fab);
        Intent pick = shadowOf(images).getNextStartedActivityForResult().intent;
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        FileOutputStream out = new FileOutputStream(picked);
        out.write(new byte[]{1, 2, 3, 4});
        out.close();
        // The picker hands back a file Uri for a small four-byte file.
        shadowOf(images).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        GridView grid = (GridView) images.findViewById(R.id.gridview);
        // The grid shows one image only after the upload and the reload of the list.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
    }

    @Test
    public void supportSendsSubjectAndMessage() throws Exception {
        twoMembers();
        cc.savePrefString("jio_id", "PR" + me);
        Support support = start(Support.class, new Intent());
        type(support, R.id.et_subject, "Billing");
        click(support, R.id.btn_submit);
        // The missing message is caught on the device, before any request.
        assertEquals("Please enter your message", snackbar(support));
        type(support, R.id.et_your_text, "Where is my receipt?");
        click(support, R.id.btn_submit);
        // Success clears the form, so the empty subject and the recorded request together mark the
        // end.
        waitFor(() -> backend.support.size() == 1 && text(support, R.id.et_subject).isEmpty());
        assertEquals("Where is my receipt?", backend.support.get(0)[2]);
    }

    @Test
    public void endedSessionOnAProfileLogsOut() throws Exception {
        twoMembers();
        // The server does not know "stale", so every request gets 504 and the screen sends the
        // user to Login.
        cc.savePrefString("token", "stale");
        MyProfile profile = start(MyProfile.class, new Intent());
        assertEquals(prirario.main.activity.Login.class.getName(), nextActivity(profile).getComponent().getClassName());
    }
}
