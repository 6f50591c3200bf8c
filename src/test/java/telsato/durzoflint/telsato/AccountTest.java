/*
 * Checks the account screens against the stub shop. The three account buttons start their
 * activities. The orders list shows only the signed-in user's orders. An empty order list toasts
 * and closes. The profile shows the signed-in user.
 */
package telsato.durzoflint.telsato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends ShopTest {

    @Test
    public void myAccountOpensOrdersCartAndProfile() {
        MyAccountActivity activity = Robolectric.setupActivity(MyAccountActivity.class);
        // buttons[i] must start opened[i]. getNextStartedActivity removes each start it returns,
        // so every pass checks only its own click.
        int[] buttons = {R.id.myorders, R.id.mycart, R.id.profile};
        Class<?>[] opened = {MyOrderActivity.class, MyCartActivity.class, ProfileActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(opened[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void myOrdersListsPlacedOrders() throws Exception {
        shop("addorder.php?email=" + EMAIL + "&itemid=1&material=y&design=n&deliveryspeed=normal&add1=Asha&add2=1&add3=Road&add4=Area&add5=500001&payment=COD&finalprice=1340");
        shop("addorder.php?email=" + EMAIL + "&itemid=2&material=n&design=n&deliveryspeed=sameday&add1=Asha&add2=1&add3=Road&add4=Area&add5=500001&payment=Online&finalprice=2450.0");
        // An order for another email, which must not be listed; hence the count of 2.
        shop("addorder.php?email=other@example.com&itemid=3&material=n&design=n&finalprice=1500");
        MyOrderActivity activity = Robolectric.setupActivity(MyOrderActivity.class);
        // Runs FetchOrders' posted onPostExecute, which fills the list.
        idle();

        RecyclerView list = activity.findViewById(R.id.recyclerview);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Blouse", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        // The second row shows the second order's final price exactly as it was sent.
        assertEquals("Total Price: Rs. 2450.0", ((TextView) list.getChildAt(1).findViewById(R.id.price)).getText().toString());
        // The fifth comma-separated part of the address is the add5 value.
        assertEquals("500001", activity.data.get(0).address.split(", ")[4]);
        assertEquals("sameday", activity.data.get(1).deliverySpeed);
    }

    @Test
    public void myOrdersWithNoneSaysSoAndCloses() {
        MyOrderActivity activity = Robolectric.setupActivity(MyOrderActivity.class);
        // No orders were placed, so the reply builds no record.
        idle();
        assertEquals("No Orders Yet", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void profileShowsSignedInUser() {
        ProfileActivity activity = Robolectric.setupActivity(ProfileActivity.class);
        // Matches the signin.name property that ShopTest sets before each test.
        assertEquals("Asha Rao", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        assertEquals(EMAIL, ((TextView) activity.findViewById(R.id.email)).getText().toString());
    }
}
