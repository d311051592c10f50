/*
 * Opens the Upgrade screen for a signed-in member and checks the plan list, the one-time free
 * trial, and the two paid outcomes through PaymentGo: a payment that never happens and a gateway
 * payment the server accepts. plans() creates the member, starts Upgrade and waits for the plans
 * to load. choose() makes a row's view, clicks it and presses upgrade.
 */
package prirario.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import gateway.PaymentGateway;
import prirario.main.activity.PaymentGo;
import prirario.main.fragment.Upgrade;

/** Membership plans, the free trial and paid plans. */
public class UpgradeTest extends AppTest {
    String me;

    private Upgrade plans() throws Exception {
        me = member("asha@example.com", "Asha", "1", "1995-01-01", "Pune");
        signIn(me);
        Upgrade upgrade = start(Upgrade.class, new Intent());
        ListView list = (ListView) upgrade.findViewById(R.id.listview);
        waitFor(() -> list.getAdapter() != null);
        return upgrade;
    }

    private static void choose(Upgrade upgrade, int plan) {
        ListView list = (ListView) upgrade.findViewById(R.id.listview);
        list.performItemClick(list.getAdapter().getView(plan, null, list), plan, plan);
        click(upgrade, R.id.btn_upgrade);
    }

    @Test
    public void freeTrialOnceThenPremiumIsTold() throws Exception {
        Upgrade upgrade = plans();
        ListView list = (ListView) upgrade.findViewById(R.id.listview);
        // The server offers four plans, but the screen lists three, and the first is labelled
        // Free.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Free", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_plan_name)).getText().toString());
        // The server grants the trial only for its plan 2 and rejects plan 1, so success here
        // shows that row 0 sends plan 2.
        choose(upgrade, 0);
        waitFor(upgrade::isFinishing);
        assertEquals("1", cc.loadPrefString("user_premium"));
        assertEquals("1", backend.details(me).getString("IsMember"));

        Upgrade again = start(Upgrade.class, new Intent());
        waitFor(() -> ((ListView) again.findViewById(R.id.listview)).getAdapter() != null);
        choose(again, 0);
        // This is found on the device from the premium flag, without a request, so there is no
        // wait.
        assertEquals("You profile is already upgraded", ShadowToast.getTextOfLatestToast());
        // a trial that has run out does not come back
        cc.savePrefString("user_premium", "0");
        choose(again, 0);
        // Now the server is asked, and it refuses a second trial.
        waitFor(() -> "You have already used your free trial".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void paidPlanLeftUnpaidPostsNothing() throws Exception {
        Upgrade upgrade = plans();
        choose(upgrade, 1);
        Intent pay = shadowOf(upgrade).getNextStartedActivity();
        assertEquals(PaymentGo.class.getName(), pay.getComponent().getClassName());
        // Row 1 carries the amount 499.00 to the payment screen.
        assertEquals("499.00", pay.getStringExtra("price"));
        PaymentGo payment = start(PaymentGo.class, pay);
        // No payment id was given to PaymentGateway first, so the screen ends at once with a
        // failure toast.
        assertTrue(payment.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The payment did not go through"));
        // Nothing was posted, so the server still has Asha as a non-member.
        assertEquals("0", backend.details(me).getString("IsMember"));
    }

    @Test
    public void paidPlanPostsTheGatewaysPayment() throws Exception {
        Upgrade upgrade = plans();
        choose(upgrade, 2);
        // The payment id must be given before PaymentGo starts, because it pays as it starts.
        PaymentGateway.payNextWith("pay_42");
        PaymentGo payment = start(PaymentGo.class, shadowOf(upgrade).getNextStartedActivity());
        waitFor(payment::isFinishing);
        assertEquals("1", cc.loadPrefString("user_premium"));
        assertEquals("1", backend.details(me).getString("IsMember"));
    }
}
