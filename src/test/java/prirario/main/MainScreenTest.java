/*
 * Drives NavigationDrawerActivity through Robolectric with members made by the AppTest helpers,
 * and covers the drawer menu, the encounter card stack with its like and unlike buttons, the
 * card's details link, and the profile check dialog that asks for a camera photo or a gender. The
 * helpers pick a drawer item and flush the fragment manager, so the next assertion sees the new
 * fragment, and they count cards through the swipe view's adapter. Media answers MediaStore calls
 * made to the "media" authority. Three pieces of static state are shared and must be set before
 * the calls that read them: Media.photo and Media.row, NavigationDrawerActivity.enc_gender, and
 * URL.update_profile_pic, which one test swaps and then puts back.
 */
package prirario.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.RadioButton;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import prirario.main.activity.EncounterDetail;
import prirario.main.activity.Login;
import prirario.main.activity.NavigationDrawerActivity;
import prirario.main.fragment.Encounters;
import prirario.main.fragment.NearBy;
import prirario.main.tindercard.SwipeFlingAdapterView;

/** The main screen, encounters and the profile check. */
public class MainScreenTest extends AppTest {

    /**
     * setup() takes the activity through create, start and resume, so its first fragment and
     * dialogs already exist when this returns.
     */
    private NavigationDrawerActivity mainScreen() {
        return Robolectric.buildActivity(NavigationDrawerActivity.class).setup().get();
    }

    /**
     * performIdentifierAction runs the item's handler as a tap would. The fragment commits it
     * makes are asynchronous, so without executePendingTransactions shown() would still return the
     * old fragment.
     */
    private static void select(NavigationDrawerActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        main.getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Whatever fragment currently fills R.id.container, or null if none.
     */
    private static Fragment shown(NavigationDrawerActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static SwipeFlingAdapterView cards(NavigationDrawerActivity main) {
        return (SwipeFlingAdapterView) main.findViewById(R.id.frame);
    }

    /**
     * The adapter is null until the first fetch has filled the stack, so this gives 0 rather than
     * throwing, and waitFor can poll it from the start.
     */
    private static int cardCount(NavigationDrawerActivity main) {
        Adapter adapter = cards(main).getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Test
    public void drawerOpensScreensFiltersAndLogsOut() throws Exception {
        // Asha's gender is "1". Ravi's is "0", and Meena and Lata are "1" with birth years far
        // apart, so the age filter later leaves only one of them.
        String me = member("asha@example.com", "Asha", "1", "1995-01-01", "Pune");
        member("ravi@example.com", "Ravi", "0", "1990-01-01", "Delhi");
        member("meena@example.com", "Meena", "1", "2000-01-01", "Mumbai");
        member("lata@example.com", "Lata", "1", "1980-01-01", "Goa");
        signIn(me);
        NavigationDrawerActivity main = mainScreen();
        assertTrue(shown(main) instanceof Encounters);
        // There are three cards, one for every other member, because Asha's own record is never
        // dealt.
        waitFor(() -> cardCount(main) == 3);

        select(main, R.id.nav_nearby);
        assertTrue(shown(main) instanceof NearBy);
        select(main, R.id.nav_settings);
        // Settings opens an activity, not a fragment, so the test checks the started intent
        // instead of the container.
        assertEquals(prirario.main.activity.Setting.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        select(main, R.id.nav_filter);
        Dialog filter = ShadowDialog.getLatestDialog();
        ((EditText) filter.findViewById(R.id.et_min_age)).setText("18");
        ((EditText) filter.findViewById(R.id.et_max_age)).setText("30");
        ((RadioButton) filter.findViewById(R.id.rb_female)).setChecked(true);
        // Submitting replaces the encounter fragment, so the pending transaction is flushed before
        // the card count is polled.
        filter.findViewById(R.id.btn_submit).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        // Only Meena has the female gender value and an age inside 18 to 30. Ravi fails the gender
        // check and Lata is over 30, so exactly one card is left.
        waitFor(() -> cardCount(main) == 1);
        // the filter holds for one fetch
        assertEquals("", NavigationDrawerActivity.enc_gender);

        // Logging out must clear the token on both sides: the locally stored token becomes "" and
        // the server's token for Asha becomes "".
        select(main, R.id.nav_logout);
        assertEquals(Login.class.getName(), nextActivity(main).getComponent().getClassName());
        assertEquals("", cc.loadPrefString("token"));
        assertEquals("", backend.token(me));
    }

    @Test
    public void likeAndUnlikeButtonsSwipeCardsAndRefetchWhenEmpty() throws Exception {
        // Both other members have gender "0" and neither has been liked or passed, so both are
        // dealt, in the order they were created.
        String me = member("asha@example.com", "Asha", "1", "1995-01-01", "Pune");
        String ravi = member("ravi@example.com", "Ravi", "0", "1990-01-01", "Delhi");
        String arun = member("arun@example.com", "Arun", "0", "1992-01-01", "Goa");
        signIn(me);
        NavigationDrawerActivity main = mainScreen();
        waitFor(() -> cardCount(main) == 2);

        // The top card is Ravi, the first one created, so the like is recorded as the pair
        // "asha>ravi".
        main.findViewById(R.id.iv_like).performClick();
        waitFor(() -> backend.likes.contains(me + ">" + ravi));
        // The main looper's clock moves on one second so the delayed work of the first swipe runs
        // before the second button is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.findViewById(R.id.iv_unlike).performClick();
        waitFor(() -> backend.unlikes.contains(me + ">" + arun));
        // the empty stack is fetched again, and nothing is left to show
        waitFor(() -> main.findViewById(R.id.empty_view).isShown());
        // A pass must not also count as a like.
        assertFalse(backend.likes.contains(me + ">" + arun));
    }

    @Test
    public void cardDetailsOpenTheProfile() throws Exception {
        signIn(member("asha@example.com", "Asha", "1", "1995-01-01", "Pune"));
        String ravi = member("ravi@example.com", "Ravi", "0", "1990-01-01", "Delhi");
        NavigationDrawerActivity main = mainScreen();
        waitFor(() -> cardCount(main) == 1);
        // Idling one second lets the card finish settling, so getSelectedView returns the dealt
        // card.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // tv_details reacts to a touch rather than a click, so a raw ACTION_DOWN at (1, 1) is
        // dispatched to it.
        cards(main).getSelectedView().findViewById(R.id.tv_details)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(EncounterDetail.class.getName(), detail.getComponent().getClassName());
        // The profile screen receives the member's id as the to_user_id extra.
        assertEquals(ravi, detail.getStringExtra("to_user_id"));
    }

    /** The camera as the device has it: it takes the photo into the media row it is handed. */
    public static class Media extends ContentProvider {
        /**
         * The file whose path query reports. When it is null, query returns an empty cursor, as if
         * the camera saved nothing.
         */
        static File photo;
        /**
         * The values from the last insert, kept so the test can check the MIME type the app asked
         * for.
         */
        static ContentValues row;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The app gets back a content Uri ending in "/1", which it can hand to the camera as
            // the output target.
            row = values;
            return Uri.withAppendedPath(uri, "1");
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor has one column, DATA, which holds the file path, and at most one row.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            if (photo != null) {
                cursor.addRow(new Object[]{photo.getPath()});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void profileCheckUploadsTheCameraPhoto() throws Exception {
        String me = member("asha@example.com", "Asha", "1", "1995-01-01", "Pune");
        signIn(me);
        // With this flag set, the check dialog comes up when the main screen starts.
        cc.savePrefString("is_edit_profile", "1");
        // MediaStore's authority is "media", so the app's MediaStore insert and query calls reach
        // Media.
        Robolectric.setupContentProvider(Media.class, "media");
        File taken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "camera.jpg");
        // The photo is a genuine 8x8 JPEG on disk, so anything that decodes the picked path gets a
        // valid image.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", taken);
        // Registering an activity for ACTION_IMAGE_CAPTURE makes the capture intent resolve, as it
        // would on a phone with a camera app.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        NavigationDrawerActivity main = mainScreen();
        Dialog check = ShadowDialog.getLatestDialog();
        // a camera that leaves no file behind
        Media.photo = null;
        check.findViewById(R.id.roundedImageView).performClick();
        // The camera reports RESULT_OK, but query finds no row, so the app falls back to its
        // "Please capture image" message.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertEquals("Please capture image", snackbar(main));
        Media.photo = taken;
        check.findViewById(R.id.roundedImageView).performClick();
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The media row is inserted before the camera is launched, and it is inserted as
        // image/jpeg.
        assertEquals("image/jpeg", Media.row.getAsString(MediaStore.Images.Media.MIME_TYPE));
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, new Intent());
        // an upload that does not get through closes its progress dialog and says so
        String address = prirario.main.network.URL.update_profile_pic;
        // Nothing listens on port 1 of the loopback address, so the upload fails at connect and
        // takes the error path.
        prirario.main.network.URL.update_profile_pic = "http://127.0.0.1:1/";
        check.findViewById(R.id.btn_update).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(main.getString(R.string.ws_error), ShadowToast.getTextOfLatestToast());
        // The static URL is shared by every test, so it is put back before the retry, which must
        // reach the server.
        prirario.main.network.URL.update_profile_pic = address;
        check.findViewById(R.id.btn_update).performClick();
        waitFor(() -> !check.isShowing());
        // The server reports is_edit_profile "0" only once the member has a profile photo, so "0"
        // here proves the upload arrived.
        assertEquals("0", backend.details(me).getString("is_edit_profile"));
    }

    @Test
    public void profileCheckSendsTheGender() throws Exception {
        // Only a first name is given, with no gender, so the server's is_edit_gender is "1" and
        // the gender check appears.
        Map<String, String> none = new java.util.HashMap<>();
        none.put("first_name", "Kiran");
        String me = backend.addMember("kiran@example.com", "secret", "1234", none);
        signIn(me);
        cc.savePrefString("is_edit_gender", "1");
        NavigationDrawerActivity main = mainScreen();
        Dialog check = ShadowDialog.getLatestDialog();
        // No radio button is chosen yet, so the app refuses before sending anything.
        check.findViewById(R.id.btn_update).performClick();
        assertEquals("Please select gender", snackbar(main));
        ((RadioButton) check.findViewById(R.id.rb_male)).setChecked(true);
        check.findViewById(R.id.btn_update).performClick();
        waitFor(() -> !check.isShowing());
        // The male button is sent as gender "0".
        assertEquals("0", backend.details(me).getString("gender"));
    }
}
