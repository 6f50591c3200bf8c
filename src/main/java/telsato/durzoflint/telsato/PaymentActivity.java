/*
 * Runs checkout for one item: it reads the order details from the launching Intent, fetches the
 * signed-in user's discount balance, and lets the user pay cash on delivery or online through
 * InstamojoPay. Both paths end in AddOrder, which sends every order field as query parameters to
 * addorder.php. When that reply is exactly "success", AddOrder starts UpdatedDiscount to store the
 * remaining balance and, for cart purchases, RemoveItemFromCart. The click handlers, the payment
 * listener and the AsyncTask callbacks all share state through the activity's fields, and the
 * discount fields are filled in only once FetchDiscount finishes.
 */
package telsato.durzoflint.telsato;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import instamojo.library.InstamojoPay;
import instamojo.library.InstapayListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity extends AppCompatActivity
{
    InstapayListener listener;
    /**
     * source decides whether cartID is read and whether the cart entry is removed after purchase;
     * price arrives as a decimal string and is parsed again on each button click.
     */
    String source="",cartID="",email="",name="",id="",material="",design="",deliverySpeed="",price="",size="";
    /**
     * Index 1 is sent as the phone or number and indexes 0, 2, 3, 4 and 5 become add1 to add5, so
     * the list needs at least six entries.
     */
    ArrayList<String> address;
    /**
     * Indexes 0 to 12 map in order to the measurement parameters armhole through waistsize, so at
     * least 13 entries are required.
     */
    ArrayList<Integer> sizes;
    /**
     * discountMoney is the full balance as the server returned it; finalPrice is set by whichever
     * payment button was clicked and later read by the payment listener and AddOrder.
     */
    String discountMoney="",finalPrice="";
    /**
     * Discount applied to an online payment, capped at 200 by FetchDiscount; it stays 0 until that
     * task completes.
     */
    int discountMoneyInt=0;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        // FirebaseAuth returns null here when nobody is signed in, and the next line dereferences
        // it, so a signed-in user is a precondition.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        email = user.getEmail();
        name = user.getDisplayName();

        // Runs on a worker thread while the extras below are read; until its onPostExecute runs,
        // an online click is charged the undiscounted price.
        new FetchDiscount().execute(email);
        Intent i = getIntent();
        id = i.getStringExtra("id");
        material = i.getStringExtra("material");
        design = i.getStringExtra("design");
        deliverySpeed = i.getStringExtra("deliverySpeed");
        address = i.getStringArrayListExtra("address");
        source = i.getStringExtra("source");
        price = i.getStringExtra("price");
        size = i.getStringExtra("size");
        sizes = i.getIntegerArrayListExtra("sizes");
        // cartID is needed only to remove the cart row after a successful purchase, which AddOrder
        // does under the same condition.
        if (source.equals("MyCart"))
            cartID = i.getStringExtra("cartID");
        
        Button btn = findViewById(R.id.cod);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cash on delivery takes no discount and truncates the price, e.g. "999.5" becomes
                // 999 and is sent as "999".
                finalPrice = (int)Double.parseDouble(price)+"";
                // Argument positions must match the params indexes used to build the URL in
                // AddOrder.doInBackground; "COD" lands in params[11] as the payment method.
                new AddOrder().execute(email,address.get(1),id,material,design,deliverySpeed,address.get(0),address.get(2),address.get(3),address.get(4),address.get(5),"COD",size,sizes.get(0)+"",sizes.get(1)+"",sizes.get(2)+"",sizes.get(3)+"",sizes.get(4)+"",sizes.get(5)+"",sizes.get(6)+"",sizes.get(7)+"",sizes.get(8)+"",sizes.get(9)+"",sizes.get(10)+"",sizes.get(11)+"",sizes.get(12)+"",finalPrice);
            }
        });

        findViewById(R.id.online).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Online price subtracts the capped discount and keeps the double's text form,
                // e.g. "999.0" minus 200 gives "799.0".
                finalPrice = (Double.parseDouble(price)-discountMoneyInt)+"";
                callInstamojoPay(email,address.get(1),finalPrice,"Payment for order at Tailor It. Item Id: " + id,name);
            }
        });

        if (material.equals("y"))
            btn.setVisibility(View.GONE);
    }

    private void callInstamojoPay(String email, String phone, String amount, String purpose, String buyername) {
        InstamojoPay instamojoPay = new InstamojoPay();
        // The InstamojoPay receiver is registered for this action before start is called, so it is
        // listening when the payment flow broadcasts.
        IntentFilter filter = new IntentFilter("ai.devsupport.instamojo");
        registerReceiver(instamojoPay, filter);
        JSONObject pay = new JSONObject();
        try {
            pay.put("email", email);
            pay.put("phone", phone);
            pay.put("purpose", purpose);
            pay.put("amount", amount);
            pay.put("name", buyername);
            pay.put("send_sms", false);
            pay.put("send_email", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // start receives the listener field, so initListener has to run first, or start would get
        // null or a stale listener.
        initListener();
        instamojoPay.start(this,pay,listener);
    }

    private void initListener() {
        listener = new InstapayListener() {
            @Override
            public void onSuccess(String response) {
                Toast.makeText(getApplicationContext(), response, Toast.LENGTH_LONG).show();
                // Same order as the cash button, but marked "Online" and using the finalPrice
                // stored when the online button was clicked.
                new AddOrder().execute(email,address.get(1),id,material,design,deliverySpeed,address.get(0),address.get(2),address.get(3),address.get(4),address.get(5),"Online",size,sizes.get(0)+"",sizes.get(1)+"",sizes.get(2)+"",sizes.get(3)+"",sizes.get(4)+"",sizes.get(5)+"",sizes.get(6)+"",sizes.get(7)+"",sizes.get(8)+"",sizes.get(9)+"",sizes.get(10)+"",sizes.get(11)+"",sizes.get(12)+"",finalPrice);
            }

            @Override
            public void onFailure(int code, String reason) {
                // A failed payment only shows the reason; no order is sent.
                Toast.makeText(getApplicationContext(), "Failed: " + reason, Toast.LENGTH_LONG).show();
            }
        };
    }

    /**
     * Sends one order to the server and, on a "success" reply, updates the discount, removes the
     * cart entry if needed and closes the activity with RESULT_OK.
     */
    class AddOrder extends AsyncTask<String, Void, Void>
    {
        ProgressDialog progressDialog;
        String webPage="",baseUrl="https://api.example/api/";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(PaymentActivity.this,"Please Wait","Processing...");
        }

        @Override
        protected Void doInBackground(String... params) {
            URL url;
            HttpURLConnection connection=null;
            BufferedReader br;
            String line;

            try
            {
                // Only the email is URL-encoded; the other values go in raw and rely on the
                // character replacements below.
                String urlLink = baseUrl+"addorder.php?email="+URLEncoder.encode(params[0],"UTF-8")+"&number="+params[1]+"&itemid="+params[2]+"&material="+params[3]+"&design="+params[4]+"&deliveryspeed="+params[5]+"&add1="+params[6]+"&add2="+params[7]+"&add3="+params[8]+"&add4="+params[9]+"&add5="+params[10]+"&payment="+params[11]+"&size="+params[12]+"&armhole="+params[13]+"&backneck="+params[14]+"&blouselength="+params[15]+"&chestsize="+params[16]+"&dresshipsize="+params[17]+"&dresslength="+params[18]+"&frontneck="+params[19]+"&gagralength="+params[20]+"&lehngasize="+params[21]+"&loosing="+params[22]+"&shouldersize="+params[23]+"&sleevelength="+params[24]+"&waistsize="+params[25]+"&finalprice="+params[26];
                // escape characters that are not allowed in a URL
                urlLink = urlLink.replaceAll(" ","%20");
                urlLink = urlLink.replaceAll("'","%27");
                urlLink = urlLink.replaceAll("\"","%22");
                urlLink = urlLink.replaceAll("\\(","%28");
                urlLink = urlLink.replaceAll("\\)","%29");
                urlLink = urlLink.replaceAll("\\{","%7B");
                urlLink = urlLink.replaceAll("\\}","%7D");
                urlLink = urlLink.replaceAll("\\]","%22");
                urlLink = urlLink.replaceAll("\\[","%22");
                url =  new URL(urlLink);
                connection = (HttpURLConnection)url.openConnection();
                br = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                // Lines are joined without separators, so a body of "success" followed by a
                // newline still compares equal to "success".
                while ((line = br.readLine()) != null)
                    webPage += line;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (connection!=null)
                    connection.disconnect();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            // Requires the whole body to be exactly "success"; any extra text counts as failure.
            if (webPage.equals("success") )
            {
                // Sends the balance left after the applied discount, e.g. 350 minus 200 gives
                // "150"; discountMoney must already be set by FetchDiscount, because parsing its
                // initial empty string throws NumberFormatException.
                new UpdatedDiscount().execute(email,(int)(Double.parseDouble(discountMoney)-discountMoneyInt)+"");
                Toast.makeText(PaymentActivity.this, "Product Bought", Toast.LENGTH_SHORT).show();
                if (source.equals("MyCart"))
                    new RemoveItemFromCart().execute(cartID);
                // RESULT_OK tells the launching screen that the purchase went through.
                setResult(RESULT_OK );
                finish();
            }
            else
            {
                Toast.makeText(PaymentActivity.this, "An Error Occurred", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reads the user's discount balance for the email in params[0], shows it, and stores the
     * amount usable on one online order.
     */
    class FetchDiscount extends AsyncTask<String, Void, Void>
    {
        ProgressDialog progressDialog;
        String webPage="",baseUrl="https://api.example/api/";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(PaymentActivity.this,"Please Wait","Fetching Discounts...");
        }

        @Override
        protected Void doInBackground(String... params) {
            URL url;
            HttpURLConnection connection=null;
            BufferedReader br;
            String line;

            try
            {
                String urlLink = baseUrl+"fetchdiscount.php?email="+URLEncoder.encode(params[0],"UTF-8");
                // escape characters that are not allowed in a URL
                urlLink = urlLink.replaceAll(" ","%20");
                urlLink = urlLink.replaceAll("'","%27");
                urlLink = urlLink.replaceAll("\"","%22");
                urlLink = urlLink.replaceAll("\\(","%28");
                urlLink = urlLink.replaceAll("\\)","%29");
                urlLink = urlLink.replaceAll("\\{","%7B");
                urlLink = urlLink.replaceAll("\\}","%7D");
                urlLink = urlLink.replaceAll("\\]","%22");
                urlLink = urlLink.replaceAll("\\[","%22");
                url =  new URL(urlLink);
                connection = (HttpURLConnection)url.openConnection();
                br = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                while ((line = br.readLine()) != null)
                    webPage += line;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (connection!=null)
                    connection.disconnect();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            // Any "<br>" tags in the reply are removed so that only the number remains for
            // parsing.
            discountMoney = webPage.replaceAll("<br>","");
            TextView textView = findViewById(R.id.discount);
            // Integer.parseInt throws NumberFormatException if the reply is empty or not a whole
            // number, for example after a failed request.
            discountMoneyInt = Integer.parseInt(discountMoney);
            // A balance of 350 is shown as 350 with the Rs. 200 note, while only 200 is applied; a
            // balance of 150 is applied in full.
            if (discountMoneyInt>200)
            {
                textView.setText("You are eligible for a discount of "+discountMoney+".\n(Valid on Online Payment only. Max Rs. 200 per order)");
                discountMoneyInt = 200;
            }
            else
                textView.setText("You are eligible for a discount of "+discountMoney+".\n(Valid on Online Payment only.)");
        }
    }

    /**
     * Stores the user's new discount balance; params[0] is the email and params[1] the remaining
     * amount.
     */
    class UpdatedDiscount extends AsyncTask<String, Void, Void>
    {
        ProgressDialog progressDialog;
        String webPage="",baseUrl="https://api.example/api/";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(new ContextThemeWrapper(PaymentActivity.this, android.R.style.Theme_Holo_Light_Dialog),"Please Wait","Adding to Cart");
        }

        @Override
        protected Void doInBackground(String... params) {
            URL url;
            HttpURLConnection connection=null;
            BufferedReader br;
            String line;

            try
            {
                // The amount is already an integer string from AddOrder, so only the email needs
                // encoding.
                String urlLink = baseUrl+"reducediscount.php?email="+URLEncoder.encode(params[0],"UTF-8")+"&amount="+params[1];
                // escape characters that are not allowed in a URL
                urlLink = urlLink.replaceAll(" ","%20");
                urlLink = urlLink.replaceAll("'","%27");
                urlLink = urlLink.replaceAll("\"","%22");
                urlLink = urlLink.replaceAll("\\(","%28");
                urlLink = urlLink.replaceAll("\\)","%29");
                urlLink = urlLink.replaceAll("\\{","%7B");
                urlLink = urlLink.replaceAll("\\}","%7D");
                urlLink = urlLink.replaceAll("\\]","%22");
                urlLink = urlLink.replaceAll("\\[","%22");
                url =  new URL(urlLink);
                connection = (HttpURLConnection)url.openConnection();
                br = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                while ((line = br.readLine()) != null)
                    webPage += line;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (connection!=null)
                    connection.disconnect();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            // Success is silent; only a reply other than "success" is reported.
            if (!webPage.equals("success") )
                Toast.makeText(PaymentActivity.this, "An Error Occurred while updating amount", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Deletes the purchased entry from the user's cart using the cart id in params[0].
     */
    class RemoveItemFromCart extends AsyncTask<String, Void, Void>
    {
        ProgressDialog progressDialog;
        String webPage="",baseUrl="https://api.example/api/";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(new ContextThemeWrapper(PaymentActivity.this, android.R.style.Theme_Holo_Light_Dialog),"Please Wait","Adding to Cart");
        }

        @Override
        protected Void doInBackground(String... params) {
            URL url;
            HttpURLConnection connection=null;
            BufferedReader br;
            String line;

            try
            {
                // The cart id is appended without encoding, so only the characters replaced below
                // are escaped.
                String urlLink = baseUrl+"removeitemfromcart.php?cartID="+params[0];
                // escape characters that are not allowed in a URL
                urlLink = urlLink.replaceAll(" ","%20");
                urlLink = urlLink.replaceAll("'","%27");
                urlLink = urlLink.replaceAll("\"","%22");
                urlLink = urlLink.replaceAll("\\(","%28");
                urlLink = urlLink.replaceAll("\\)","%29");
                urlLink = urlLink.replaceAll("\\{","%7B");
                urlLink = urlLink.replaceAll("\\}","%7D");
                urlLink = urlLink.replaceAll("\\]","%22");
                urlLink = urlLink.replaceAll("\\[","%22");
                url =  new URL(urlLink);
                connection = (HttpURLConnection)url.openConnection();
                br = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                while ((line = br.readLine()) != null)
                    webPage += line;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (connection!=null)
                    connection.disconnect();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            // As in UpdatedDiscount, only a non-"success" reply produces a message; the activity
            // has usually been finished by this time.
            if (!webPage.equals("success") )
                Toast.makeText(PaymentActivity.this, "An Error Occurred", Toast.LENGTH_SHORT).show();
        }
    }
}
