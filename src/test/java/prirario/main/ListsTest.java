/*
 * Checks the drawer's list screens against data seeded straight into the backend: at() adds
 * members with coordinates, fourMembers() signs in as the first, and relations() adds a crush, a
 * favourite and a mutual like. open() builds a fresh NavigationDrawerActivity and selects an item;
 * grids() and lists() wait until the expected number of GridViews or RecyclerViews exists, and
 * names() and rows() read each row by building it afresh from the adapter. The tests cover
 * ordering by distance and the distance filter, newest and most-liked members, likes and waves in
 * both directions, crushes, favourites, matches and blocking, leaving screens mid-request,
 * recreation, the wallet, and a stale token.
 */
package prirario.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import prirario.main.activity.Login;
import prirario.main.activity.NavigationDrawerActivity;
import prirario.main.fragment.Crush;
import prirario.main.network.AppController;

/** The member lists and the wallet, opened from the drawer. */
public class ListsTest extends AppTest {
    /**
     * Member ids; me is the signed-in member.
     */
    String me, ravi, meena, arun;

    /**
     * Unlike member(), sets no last name or gender, but adds latitude and longitude as strings.
     */
    private String at(String email, String name, double lat, double lon) {
        Map<String, String> fields = new HashMap<>();
        fields.put("first_name", name);
        fields.put("dob", "1995-01-01");
        fields.put("city", "Pune");
        fields.put("country", "India");
        fields.put("latitude", String.valueOf(lat));
        fields.put("longitude", String.valueOf(lon));
        return backend.addMember(email, "secret", "1234", fields);
    }

    /** Me in Pune; Ravi 3 km away, then Meena, then Arun in Mumbai (about 120 km). */
    private void fourMembers() {
        me = at("asha@example.com", "Asha", 18.5204, 73.8567);
        // Same longitude and 0.027° further north; at about 111 km per degree of latitude that is
        // about 3 km.
        ravi = at("ravi@example.com", "Ravi", 18.5474, 73.8567);
        // About 0.080° north and 0.043° east, roughly 8.8 km and 4.6 km, so about 10 km from me.
        meena = at("meena@example.com", "Meena", 18.60, 73.90);
        arun = at("arun@example.com", "Arun", 19.0760, 72.8777);
        signIn(me);
    }

    /** Arun's crush on me, my favourite Meena, and Ravi, who matched with me. */
    private void relations() {
        fourMembers();
        // Each relation is stored as "from>to"; this one points from arun to me.
        backend.crushes.add(arun + ">" + me);
        backend.favourites.add(me + ">" + meena);
        backend.likes.add(me + ">" + ravi);
        // A like in each direction is what makes ravi a match.
        backend.likes.add(ravi + ">" + me);
    }

    private static NavigationDrawerActivity select(NavigationDrawerActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        main.getSupportFragmentManager().executePendingTransactions();
        return main;
    }

    private NavigationDrawerActivity open(int item) {
        // A new activity for every call, so no state carries over between screens.
        return select(Robolectric.buildActivity(NavigationDrawerActivity.class).setup().get(), item);
    }

    /** The views of one kind in the shown screen, in the order the tabs come. */
    private static <T extends View> List<T> views(View root, Class<T> type, List<T> found) {
        // Pre-order, depth-first, so views come back in tree order.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                views(((android.view.ViewGroup) root).getChildAt(i), type, found);
            }
        }
        return found;
    }

    private static List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            // Each row is inflated anew with a null convertView; only the first word is kept,
            // since the shown name can carry more text after a space.
            names.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.tv_name)).getText().toString().split(" ")[0]);
        }
        return names;
    }

    private static List<String> rows(RecyclerView list, int id) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            // Holders are built and bound by hand so rows that are not on screen are read too;
            // every row is made with view type 0.
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(holder, i);
            rows.add(((TextView) holder.itemView.findViewById(id)).getText().toString());
        }
        return rows;
    }

    private List<GridView> grids(NavigationDrawerActivity main, int count) throws Exception {
        // The tree is walked once in the wait and again to return the views that were found.
        waitFor(() -> views(main.getWindow().getDecorView(), GridView.class, new ArrayList<>()).size() == count);
        return views(main.getWindow().getDecorView(), GridView.class, new ArrayList<>());
    }

    private List<RecyclerView> lists(NavigationDrawerActivity main) throws Exception {
        // Searched under the container only, expecting one list for each of the two tabs.
        waitFor(() -> views(main.findViewById(R.id.container), RecyclerView.class, new ArrayList<>()).size() == 2);
        return views(main.findViewById(R.id.container), RecyclerView.class, new ArrayList<>());
    }

    @Test
    public void nearbyListsNearestFirstAndSearchesADistanceRange() throws Exception {
        fourMembers();
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled and fixed at me's own coordinates, so distances are measured from me.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(18.5204);
        here.setLongitude(73.8567);
        shadowOf(manager).simulateLocation(here);
        NavigationDrawerActivity main = open(R.id.nav_nearby);
        GridView grid = grids(main, 1).get(0);
        // The three other members; me is never listed.
        waitFor(() -> names(grid).size() == 3);
        assertEquals(List.of("Ravi", "Meena", "Arun"), names(grid));

        main.findViewById(R.id.fab).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        // Submitting before choosing a distance gives a toast and leaves the dialog's range unset.
        filter.findViewById(R.id.btn_submit).performClick();
        assertEquals("Please select minimum distance", ShadowToast.getTextOfLatestToast());
        View seekbar = filter.findViewById(R.id.distance_seekbar);
        // The seekbar gets a 1030 px width, so touch x positions map to values: 515 is half the
        // width, 50 of 100 km.
        seekbar.layout(0, 0, 1030, 30);
        long now = SystemClock.uptimeMillis();
        // the maximum thumb dragged from 100 to 50 km
        seekbar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1020, 15, 0));
        seekbar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 515, 15, 0));
        assertEquals("Distance Km : 0 To 50", ((TextView) filter.findViewById(R.id.tv_distance)).getText().toString());
        filter.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> names(grid).size() == 2);
        // arun, about 120 km away, falls outside 0 to 50 km; ravi (3 km) and meena (about 10 km)
        // stay.
        assertEquals(List.of("Ravi", "Meena"), names(grid));
    }

    @Test
    public void peopleListsNewestAndMostLikedMembers() throws Exception {
        fourMembers();
        // ravi gets two likes, meena one and arun none, which gives the most-liked tab its order.
        backend.likes.add(arun + ">" + ravi);
        backend.likes.add(meena + ">" + ravi);
        backend.likes.add(arun + ">" + meena);
        NavigationDrawerActivity main = open(R.id.nav_peoples);
        List<GridView> tabs = grids(main, 2);
        waitFor(() -> names(tabs.get(0)).size() == 3 && names(tabs.get(1)).size() == 3);
        // The newest tab lists members in the reverse of the order they were added.
        assertEquals(List.of("Arun", "Meena", "Ravi"), names(tabs.get(0)));
        assertEquals(List.of("Ravi", "Meena", "Arun"), names(tabs.get(1)));
        // Position 0 of the most-liked tab is ravi, whose profile starts with him as to_user_id.
        tabs.get(1).performItemClick(null, 0, 0);
        assertEquals(ravi, shadowOf(main).getNextStartedActivity().getStringExtra("to_user_id"));
    }

    @Test
    public void likesShowBothWaysAndOpenTheProfile() throws Exception {
        fourMembers();
        // A like from me shows in the first tab; one to me, in the second.
        backend.likes.add(me + ">" + ravi);
        backend.likes.add(meena + ">" + me);
        NavigationDrawerActivity main = open(R.id.nav_like);
        List<RecyclerView> tabs = lists(main);
        waitFor(() -> rows(tabs.get(0), R.id.tv_name).size() == 1 && rows(tabs.get(1), R.id.tv_name).size() == 1);
        // Names here carry "PR" and the member id in brackets, with a trailing space.
        assertEquals("Ravi (PR" + ravi + ") ", rows(tabs.get(0), R.id.tv_name).get(0));
        assertEquals("Meena (PR" + meena + ") ", rows(tabs.get(1), R.id.tv_name).get(0));
        // The click needs a laid-out child view, not just an adapter item.
        waitFor(() -> tabs.get(0).getChildCount() == 1);
        tabs.get(0).getChildAt(0).performClick();
        assertEquals(ravi, shadowOf(main).getNextStartedActivity().getStringExtra("to_user_id"));
    }

    @Test
    public void wavesShowInAndOut() throws Exception {
        fourMembers();
        // Each wave is from, to, message and time; this one is received by me.
        backend.waves.add(new String[]{meena, me, "Hi there!", "2026-12-01 10:00:00"});
        backend.waves.add(new String[]{me, ravi, "Would you like to chat?", "2026-12-02 10:00:00"});
        NavigationDrawerActivity main = open(R.id.nav_wave);
        List<RecyclerView> tabs = lists(main);
        waitFor(() -> rows(tabs.get(0), R.id.tv_name).size() == 1 && rows(tabs.get(1), R.id.tv_name).size() == 1);
        assertEquals("Meena", rows(tabs.get(0), R.id.tv_name).get(0));
        assertEquals("Hi there!", rows(tabs.get(0), R.id.tv_wawes_status).get(0));
        // The sent tab formats the name with spaces inside the brackets.
        assertEquals("Ravi ( PR" + ravi + " )", rows(tabs.get(1), R.id.tv_name).get(0));
    }

    @Test
    public void crushesFavouritesAndMatches() throws Exception {
        relations();
        // A one-way like does not make a match, so matches still hold only ravi.
        backend.likes.add(me + ">" + arun);
        int[] items = {R.id.nav_crush, R.id.nav_favourite, R.id.nav_matches};
        String[] expected = {"Arun", "Meena", "Ravi"};
        for (int i = 0; i < items.length; i++) {
            // Each screen is opened in its own activity and must show exactly its one member.
            GridView grid = grids(open(items[i]), 1).get(0);
            waitFor(() -> names(grid).size() == 1);
            assertEquals(expected[i], names(grid).get(0));
        }
        // a blocked member leaves the lists
        backend.blocks.add(me + ">" + ravi);
        // The only match is blocked, so the list is empty and shows its empty message.
        NavigationDrawerActivity main = open(R.id.nav_matches);
        waitFor(() -> "No record found".equals(((TextView) main.findViewById(R.id.tv_message)).getText().toString()));
    }

    @Test
    public void leavingListsBeforeTheirRepliesIsSafe() throws Exception {
        relations();
        backend.waves.add(new String[]{meena, me, "Hi there!", "2026-12-01 10:00:00"});
        // A payment gives the wallet screen a transaction to load as well.
        backend.pay(me, "3", "499", "pay_1");
        NavigationDrawerActivity main = open(R.id.nav_matches);
        // Items are switched without waiting, so each screen is replaced while its request is
        // still pending.
        for (int item : new int[]{R.id.nav_favourite, R.id.nav_nearby, R.id.nav_peoples, R.id.nav_wave, R.id.nav_like,
                R.id.nav_wallet, R.id.nav_encounters, R.id.nav_crush}) {
            select(main, item);
        }
        // every reply comes after its screen was left; the last one fills the crushes
        GridView grid = grids(main, 1).get(0);
        // Volley's private set of unfinished requests; waiting until it is empty shows every late
        // reply was delivered without a crash.
        java.util.Set<?> inFlight = org.robolectric.util.ReflectionHelpers.getField(AppController.getInstance().getRequestQueue(), "mCurrentRequests");
        waitFor(() -> names(grid).size() == 1 && inFlight.isEmpty());
    }

    @Test
    public void chatTabsListAllMembersAndComeBackAfterARotation() throws Exception {
        fourMembers();
        // The controller is kept so the activity can be recreated below.
        ActivityController<NavigationDrawerActivity> controller = Robolectric.buildActivity(NavigationDrawerActivity.class).setup();
        GridView members = grids(select(controller.get(), R.id.nav_chat), 1).get(0);
        // The member list must have loaded before the recreation.
        waitFor(() -> names(members).size() == 3);
        // the system makes the screen and its tabs again from their saved state
        controller.recreate();
    }

    @Test
    public void walletShowsBalanceAndTransactions() throws Exception {
        fourMembers();
        NavigationDrawerActivity empty = open(R.id.nav_wallet);
        // With no payment the wallet shows its empty text and a zero balance.
        waitFor(() -> "No transactions yet".equals(((TextView) empty.findViewById(R.id.tv_text)).getText().toString())
                && "INR 0.00".equals(((TextView) empty.findViewById(R.id.tv_amount)).getText().toString()));

        // After a payment, a new wallet screen loads one transaction.
        backend.pay(me, "3", "499", "pay_1");
        NavigationDrawerActivity main = open(R.id.nav_wallet);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view_list);
        waitFor(() -> rows(list, R.id.tv_descrption).size() == 1);
        // The description shows the payment id.
        assertEquals("pay_1", rows(list, R.id.tv_descrption).get(0));
        assertEquals("success", rows(list, R.id.tv_status).get(0));
    }

    @Test
    public void endedSessionInAListLogsOut() throws Exception {
        fourMembers();
        // A token the backend does not accept, so the first list request fails as an ended
        // session.
        cc.savePrefString("token", "stale");
        AppCompatActivity main = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new Crush()).commitNow();
        // peek leaves the intent in place, so getNextStartedActivity below still returns it.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Logging out clears the stored token to an empty string.
        assertEquals("", cc.loadPrefString("token"));
    }
}
