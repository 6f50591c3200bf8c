package telsato.durzoflint.telsato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Walks the ordering screens one at a time against the stub shop, each test building the intent
 * its screen would get from the screen before it. MaterialActivity totals the options and saves
 * cart entries. SizeActivity returns measurements. ReviewActivity and AddressActivity pass the
 * order on, and PaymentActivity places it. Each screen's outgoing intent or result is read from
 * Robolectric's shadow instead of running the next screen, so prices and extras are checked at
 * every step.
 */
public class OrderingTest extends ShopTest {

    /**
     * The extras an item list sends for item 1: base price 1000, material cost 300 and design cost
     * 200. choice picks between Buy Now and Add To Cart, and product picks which size rows show.
     */
    static Intent item(Class<?> activity, String choice, String product) {
        return new Intent(RuntimeEnvironment.getApplication(), activity)
                .putExtra("id", "1").putExtra("name", "Blouse").putExtra("choice", choice)
                .putExtra("material", "300").putExtra("design", "200").putExtra("price", "1000")
                .putExtra("thumbnailURL", "https://shop.example/images/blouse.png").putExtra("product", product);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks, lets posted work run, and returns the intent the click started for a result. It
     * fails with a NullPointerException when nothing was started.
     */
    static Intent next(Activity activity, int button) {
        activity.findViewById(button).performClick();
        idle();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /**
     * The extras AddressActivity passes on for item 1. 1040.0 matches the 1000 base plus the 40
     * normal delivery seen in the address test, and the 13 zeroes are what ReviewActivity sends
     * for an entry without sizes.
     */
    static Intent payment(String material, String source) {
        ArrayList<String> address = new ArrayList<>(Arrays.asList("Asha", "9876543210", "12 Lake Road", "Banjara Hills", "Hyderabad", "500034"));
        return new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class)
                .putExtra("id", "1").putExtra("material", material).putExtra("design", "n")
                .putExtra("deliverySpeed", "normal").putExtra("address", address).putExtra("source", source)
                .putExtra("price", "1040.0").putExtra("size", "Call").putExtra("cartID", "1")
                .putExtra("sizes", new ArrayList<>(Collections.nCopies(13, 0)));
    }

    @Test
    public void materialTotalsSizeOptionAndReview() {
        // Buy Now for a Lehnga starts at the base 1000.
        MaterialActivity activity = Robolectric.buildActivity(MaterialActivity.class, item(MaterialActivity.class, "Buy Now", "Lehnga")).setup().get();
        assertEquals("Total: Rs. 1000", text(activity, R.id.total));
        activity.findViewById(R.id.materialno).performClick();
        activity.findViewById(R.id.designno).performClick();
        // Choosing the no options adds both shop costs, 1000 + 300 + 200 = 1500, and the label
        // shows the parts.
        assertEquals("Total: Rs. 1500 (1000+300+200)", text(activity, R.id.total));
        assertEquals(View.GONE, activity.findViewById(R.id.sample).getVisibility());

        activity.findViewById(R.id.next).performClick();
        // Next before any size option is chosen only shows this toast.
        assertEquals("Select Size Option", ShadowToast.getTextOfLatestToast());

        // The Self option opens SizeActivity for a result, passing the product on.
        Intent size = next(activity, R.id.self);
        assertEquals("Lehnga", size.getStringExtra("product"));
        ArrayList<Integer> sizes = new ArrayList<>(Collections.nCopies(13, 7));
        // Delivers a SizeActivity result of 13 measurements, each 7, to the material screen.
        shadowOf(activity).receiveResult(size, Activity.RESULT_OK, new Intent().putExtra("size", sizes));

        Intent review = next(activity, R.id.next);
        assertEquals(ReviewActivity.class.getName(), review.getComponent().getClassName());
        assertEquals("1500", review.getStringExtra("price"));
        // The no-material choice reaches Review as material "y", which Review shows as Material
        // Requested: Yes.
        assertEquals("y", review.getStringExtra("material"));
        assertEquals("Self", review.getStringExtra("size"));
        // The returned measurements pass through unchanged.
        assertEquals(sizes, review.getIntegerArrayListExtra("sizes"));
    }

    @Test
    public void addToCartSavesEntryOnServer() throws Exception {
        MaterialActivity activity = Robolectric.buildActivity(MaterialActivity.class, item(MaterialActivity.class, "Add To Cart", "Blouse")).setup().get();
        // Add To Cart relabels the Next button as Save.
        assertEquals("Save", ((Button) activity.findViewById(R.id.next)).getText().toString());
        activity.findViewById(R.id.materialno).performClick();
        activity.findViewById(R.id.sample).performClick();
        activity.findViewById(R.id.next).performClick();
        idle();
        // Saving shows a toast and closes instead of opening Review.
        assertEquals("Item Added to Cart Successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // The stored entry's total is 1300: the 1000 base plus only the 300 material cost, since
        // design was left at its starting choice.
        assertEquals("1<br>1<br>Blouse<br>1300<br>300<br>200<br>https://shop.example/images/blouse.png<br>y<br>n<br>", shop("mycart.php?email=" + EMAIL));
    }

    @Test
    public void addToCartKeepsEmailWithPlusSign() throws Exception {
        String email = "asha+tailor@example.com";
        // ShopTest resets signin.email before every test, so this address holds for this test
        // only.
        System.setProperty("signin.email", email);
        MaterialActivity activity = Robolectric.buildActivity(MaterialActivity.class, item(MaterialActivity.class, "Add To Cart", "Blouse")).setup().get();
        activity.findViewById(R.id.call).performClick();
        activity.findViewById(R.id.next).performClick();
        idle();
        // The entry is found only under the encoded address, so the '+' reached the stub intact.
        // This read encodes it the same way.
        assertTrue(shop("mycart.php?email=" + URLEncoder.encode(email, "UTF-8")).startsWith("1<br>1<br>Blouse<br>"));
        MyCartActivity cart = Robolectric.setupActivity(MyCartActivity.class);
        idle();
        // The cart screen's own fetch finds the same entry.
        assertEquals(1, ((RecyclerView) cart.findViewById(R.id.recyclerview)).getChildCount());
    }

    @Test
    public void addToCartOfUnknownItemShowsError() {
        // An id the stub shop has no item for.
        Intent intent = item(MaterialActivity.class, "Add To Cart", "Blouse").putExtra("id", "99");
        MaterialActivity activity = Robolectric.buildActivity(MaterialActivity.class, intent).setup().get();
        activity.findViewById(R.id.call).performClick();
        activity.findViewById(R.id.next).performClick();
        idle();
        assertEquals("An Error Occurred", ShadowToast.getTextOfLatestToast());
        // On failure the screen stays open for another try.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void sizeShowsProductRowsAndReturnsValuesInOrder() {
        SizeActivity activity = Robolectric.buildActivity(SizeActivity.class, item(SizeActivity.class, "", "Lehnga")).setup().get();
        // A Lehnga shows its gagra length and lehnga size rows but not the blouse length row.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gagralength).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lehngasize).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.blouselength).getVisibility());
        ((EditText) activity.findViewById(R.id.etarmhole)).setText("15");
        ((EditText) activity.findViewById(R.id.etlehngasize)).setText("40");
        ((EditText) activity.findViewById(R.id.etwaistsize)).setText("30");
        activity.findViewById(R.id.save).performClick();

        // The result has 13 slots in a fixed order, with 0 for each empty field: armhole is slot
        // 0, lehnga size slot 8 and waist slot 12.
        assertEquals(Arrays.asList(15, 0, 0, 0, 0, 0, 0, 0, 40, 0, 0, 0, 30), shadowOf(activity).getResultIntent().getIntegerArrayListExtra("size"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reviewOfCartEntryGoesToAddressAndClosesWhenOrdered() {
        // A cart entry arrives with y/n flags and a cart id but no size extras.
        Intent intent = item(ReviewActivity.class, "", "").putExtra("material", "y").putExtra("design", "n")
                .putExtra("price", "1300").putExtra("source", "MyCart").putExtra("cartID", "4");
        ReviewActivity activity = Robolectric.buildActivity(ReviewActivity.class, intent).setup().get();
        assertEquals("Total Price: Rs. 1300", text(activity, R.id.price));
        assertEquals("Material Requested: Yes", text(activity, R.id.material));

        Intent address = next(activity, R.id.next);
        assertEquals(AddressActivity.class.getName(), address.getComponent().getClassName());
        assertEquals("4", address.getStringExtra("cartID"));
        assertEquals("1300", address.getStringExtra("price"));
        // Missing size extras become an empty size and 13 zero measurements.
        assertEquals("", address.getStringExtra("size"));
        assertEquals(Collections.nCopies(13, 0), address.getIntegerArrayListExtra("sizes"));

        // AddressActivity reporting OK makes Review report OK and close too.
        shadowOf(activity).receiveResult(address, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void addressShowsPricesChecksFormAndAddsDelivery() {
        Intent intent = item(AddressActivity.class, "", "").putExtra("material", "n").putExtra("design", "y").putExtra("source", "Material");
        AddressActivity activity = Robolectric.buildActivity(AddressActivity.class, intent).setup().get();
        idle();
        // Delivery prices come from the stub shop once the screen's fetch has run.
        assertTrue(text(activity, R.id.sameday).startsWith("Same day Delivery (Rs. 150)"));
        assertTrue(text(activity, R.id.normal).startsWith("Normal Delivery (Rs. 40)"));
        assertEquals(View.GONE, activity.findViewById(R.id.oneday).getVisibility());

        activity.findViewById(R.id.next).performClick();
        // Next with the form empty only shows this toast.
        assertEquals("Address cannot be empty", ShadowToast.getTextOfLatestToast());

        int[] fields = {R.id.name, R.id.number, R.id.line1, R.id.line2, R.id.line3, R.id.pincode};
        String[] values = {"Asha", "9876543210", "12 Lake Road", "Banjara Hills", "Mumbai", "400001"};
        for (int i = 0; i < fields.length; i++) ((EditText) activity.findViewById(fields[i])).setText(values[i]);
        activity.findViewById(R.id.next).performClick();
        // A pincode outside Hyderabad, here 400001, is refused with this toast.
        assertEquals("The services are limited to Hyderabad area only. Sorry for Inconvenience", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.pincode)).setText("500034");
        activity.findViewById(R.id.sameday).performClick();
        Intent payment = next(activity, R.id.next);
        assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
        // Same-day delivery adds 150 to the incoming 1000, giving 1150.0; the design flag adds
        // nothing here.
        assertEquals("1150.0", payment.getStringExtra("price"));
        assertEquals("sameday", payment.getStringExtra("deliverySpeed"));
        // The address list keeps the form's order, so slot 5 is the pincode.
        assertEquals("500034", payment.getStringArrayListExtra("address").get(5));
    }

    @Test
    public void addressClosesWhenDeliveryPricesCannotBeFetched() throws Exception {
        // Closing the stub first makes the delivery price fetch fail. The second close in stopShop
        // has no further effect.
        server.close();
        Intent intent = item(AddressActivity.class, "", "").putExtra("material", "n").putExtra("design", "n").putExtra("source", "Material");
        AddressActivity activity = Robolectric.buildActivity(AddressActivity.class, intent).setup().get();
        idle();
        assertEquals("An Error Occurred", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cashOnDeliveryPlacesOrderAndEmptiesCartEntry() throws Exception {
        // Cart entry 1, which the payment intent's cartID names for removal.
        shop("addtocart.php?email=" + EMAIL + "&itemid=1&material=n&design=n&size=Call");
        PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class, payment("n", "MyCart")).setup().get();
        idle();
        // The offered discount amount comes from the stub shop.
        assertEquals("You are eligible for a discount of 350.\n(Valid on Online Payment only. Max Rs. 200 per order)", text(activity, R.id.discount));

        activity.findViewById(R.id.cod).performClick();
        idle();
        assertEquals("Product Bought", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // Paying for a MyCart order removes its cart entry.
        assertEquals("", shop("mycart.php?email=" + EMAIL));
        // The user's discount balance afterwards.
        assertEquals("150", shop("fetchdiscount.php?email=" + EMAIL));
        // The order is stored at 1040, with no discount taken for cash on delivery.
        assertTrue(shop("myorders.php?email=" + EMAIL).startsWith("1<br>Blouse<br>1040<br>n<br>n<br>"));
    }

    @Test
    public void onlinePaymentIsRefusedUnlessPaid() throws Exception {
        PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class, payment("y", "Material")).setup().get();
        idle();
        // With these extras the cash on delivery button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.cod).getVisibility());

        activity.findViewById(R.id.online).performClick();
        idle();
        // Without a completed payment, the online attempt fails and no order is stored.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed: "));
        assertEquals("", shop("myorders.php?email=" + EMAIL));

        activity.listener.onSuccess("paid"); // test code alone stands for a completed payment
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Stored at 840.0: the 1040.0 price less the 200 maximum discount.
        assertTrue(shop("myorders.php?email=" + EMAIL).startsWith("1<br>Blouse<br>840.0<br>y<br>n<br>"));
    }
}
