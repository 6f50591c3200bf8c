package telsato.durzoflint.telsato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Checks the cart screen against the stub shop. Entries added there are listed with their totals.
 * A tap on a row starts ReviewActivity with the entry's details. Leaving and coming back does not
 * make one tap start two reviews. An empty cart toasts and closes.
 */
public class CartTest extends ShopTest {

    @Test
    public void cartListsEntriesAndTapOpensReview() throws Exception {
        shop("addtocart.php?email=" + EMAIL + "&itemid=1&material=y&design=n&size=Call");
        shop("addtocart.php?email=" + EMAIL + "&itemid=2&material=y&design=y&size=Self");
        MyCartActivity activity = Robolectric.setupActivity(MyCartActivity.class);
        idle();

        RecyclerView list = activity.findViewById(R.id.recyclerview);
        assertEquals(2, list.getChildCount());
        assertEquals("Blouse", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("Total Price: Rs. 1300", ((TextView) list.getChildAt(0).findViewById(R.id.price)).getText().toString());
        // The second entry asked for both options, so its 3700 includes the 800 material and 400
        // design costs checked below.
        assertEquals("Total Price: Rs. 3700", ((TextView) list.getChildAt(1).findViewById(R.id.price)).getText().toString());

        // A real down and up pair, so the row is clicked through the list's touch listener rather
        // than by performClick.
        Start.tap(list, list.getChildAt(1));

        // The review is taken from the queue of activities started for a result.
        Intent review = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ReviewActivity.class.getName(), review.getComponent().getClassName());
        // The second cart entry is cart id 2 for item 2.
        assertEquals("2", review.getStringExtra("cartID"));
        assertEquals("2", review.getStringExtra("id"));
        assertEquals("3700", review.getStringExtra("price"));
        assertEquals("800", review.getStringExtra("materialCost"));
        assertEquals("400", review.getStringExtra("designCost"));
        assertEquals("https://shop.example/images/lehnga.png", review.getStringExtra("thumbnailURL"));
        assertEquals("MyCart", review.getStringExtra("source"));
    }

    @Test
    public void returningToCartOpensReviewOnceATap() throws Exception {
        shop("addtocart.php?email=" + EMAIL + "&itemid=1&material=y&design=n&size=Call");
        ActivityController<MyCartActivity> controller = Robolectric.buildActivity(MyCartActivity.class).setup();
        idle();
        RecyclerView list = controller.get().findViewById(R.id.recyclerview);
        Start.tap(list, list.getChildAt(0));
        assertNotNull(shadowOf(controller.get()).getNextStartedActivityForResult());
        // Pausing and resuming stands for leaving the cart and coming back; the list must still
        // have just one divider afterwards.
        controller.pause().resume();
        idle();
        assertEquals(1, list.getItemDecorationCount());

        Start.tap(list, list.getChildAt(0));
        assertNotNull(shadowOf(controller.get()).getNextStartedActivityForResult());
        // The queue is now empty, so the second tap started exactly one review.
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
    }

    @Test
    public void emptyCartSaysSoAndCloses() {
        MyCartActivity activity = Robolectric.setupActivity(MyCartActivity.class);
        // Nothing was added to the cart, so the stub returns no entries.
        idle();
        assertEquals("Cart Empty", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
