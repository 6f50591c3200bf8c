/*
 * Collects a delivery address and speed for one order, then hands them to PaymentActivity. On
 * creation it reads the order details from the starting Intent and runs FetchDeliveryPrice, which
 * fills in the three delivery prices and radio labels. The Next button checks the form, adds the
 * chosen rate to the item price and starts PaymentActivity for a result. A success result from
 * there is passed back to this activity's caller and closes this screen.
 */
package telsato.durzoflint.telsato;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class AddressActivity extends AppCompatActivity {

    RadioButton sameDayDelivery;
    RadioButton oneDayDelivery;
    RadioButton normalDelivery;

    /**
     * Reused by every Next tap. It holds name, number, three address lines and pincode, in that
     * order, and is sent whole to PaymentActivity.
     */
    ArrayList<String> address;
    ArrayList<Integer> sizes;
    String id = "";
    String material = "";
    String design = "";
    String source = "";
    String cartID = "";
    String price = "";
    String size = "";
    String sameDayPrice = "";
    String oneDayPrice = "";
    String normalPrice = "";
    /**
     * Starts at "0". If no speed is checked when Next is tapped, it keeps its previous value.
     */
    String deliveryRate = "0";
    int ORDER_REQUEST_CODE = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address);
        setTitle("Delivery Info");

        Intent i = getIntent();
        id = i.getStringExtra("id");
        material = i.getStringExtra("material");
        design = i.getStringExtra("design");
        source = i.getStringExtra("source");
        price = i.getStringExtra("price");
        size = i.getStringExtra("size");
        sizes = i.getIntegerArrayListExtra("sizes");

        // cartID is read only for orders coming from the cart. Otherwise it stays "" and is not
        // forwarded.
        if (source.equals("MyCart")) {
            cartID = i.getStringExtra("cartID");
        }

        address = new ArrayList<>();

        sameDayDelivery = findViewById(R.id.sameday);
        oneDayDelivery = findViewById(R.id.oneday);
        normalDelivery = findViewById(R.id.normal);

        // When material or design is "y", the one-day option is hidden, so it cannot be checked.
        if(material.equals("y") || design.equals("y")) {
            oneDayDelivery.setVisibility(View.GONE);
        }

        // The three price fields stay "" until this task's onPostExecute parses the server reply.
        new FetchDeliveryPrice().execute();

        Button nextButton = findViewById(R.id.next);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String deliverySpeed = "";
                int checkedId = ((RadioGroup) findViewById(R.id.deliveryspeed)).getCheckedRadioButtonId();

                // If no button is checked, deliverySpeed stays "" and deliveryRate is left
                // unchanged.
                switch (checkedId) {
                    case R.id.sameday:
                        deliverySpeed = "sameday";

                        deliveryRate = sameDayPrice;

                        break;

                    case R.id.oneday:
                        deliverySpeed = "oneday";

                        deliveryRate = oneDayPrice;

                        break;

                    case R.id.normal:
                        deliverySpeed = "normal";

                        deliveryRate = normalPrice;

                        break;
                }

                // Both strings are parsed as doubles and the sum is rendered back to text. For
                // example, price "500" and rate "40" give "540.0".
                String totalPrice = "" + (Double.parseDouble(price) + Double.parseDouble(deliveryRate));

                String name;
                String number;
                String line1;
                String line2;
                String line3;
                String pincode;

                EditText nameText = findViewById(R.id.name);
                EditText numberText = findViewById(R.id.number);
                EditText line1Text = findViewById(R.id.line1);
                EditText line2Text = findViewById(R.id.line2);
                EditText line3Text = findViewById(R.id.line3);
                EditText pincodeText = findViewById(R.id.pincode);

                name = nameText.getText().toString();
                number = numberText.getText().toString();
                line1 = line1Text.getText().toString();
                line2 = line2Text.getText().toString();
                line3 = line3Text.getText().toString();
                pincode = pincodeText.getText().toString();

                // Clearing first keeps repeated taps from appending a second copy of the fields.
                address.clear();
                address.add(name);
                address.add(number);
                address.add(line1);
                address.add(line2);
                address.add(line3);
                address.add(pincode);

                // Every one of the six fields must be non-empty. Only pincodes beginning with "50"
                // then go on to payment; any other pincode gets the service-area toast.
                if(formIsValid(address)) {
                    if(pincode.startsWith("50")) {
                        Intent i = new Intent(AddressActivity.this, PaymentActivity.class);
                        i.putExtra("id", id);
                        i.putExtra("material", material);
                        i.putExtra("design", design);
                        i.putExtra("address", address);
                        i.putExtra("deliverySpeed", deliverySpeed);
                        i.putExtra("source", source);
                        i.putExtra("price", totalPrice);
                        i.putExtra("size", size);
                        i.putExtra("sizes", sizes);
                        if (source.equals("MyCart")) {
                            i.putExtra("cartID", cartID);
                        }

                        // The request code lets onActivityResult recognise the payment screen's
                        // reply.
                        startActivityForResult(i, ORDER_REQUEST_CODE);
                    } else {
                        Toast.makeText(AddressActivity.this, "The services are limited to Hyderabad area only. Sorry for Inconvenience", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(AddressActivity.this, "Address cannot be empty", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the payment request is propagated. Any other result leaves this
        // screen open so the user can change the details.
        if(requestCode == ORDER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            this.finish();
        }
    }

    /**
     * Returns false at the first empty string and true otherwise, including for an empty list.
     */
    boolean formIsValid(ArrayList<String> a) {
        for(String s : a) {
            if(s.isEmpty()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Shows a progress dialog, downloads the price text off the main thread, then parses it on the
     * main thread into the three price fields and radio labels.
     */
    class FetchDeliveryPrice extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;
        String webPage = "";
        String baseUrl = "https://stitchshop.example/api/";


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = ProgressDialog.show(AddressActivity.this, "Please Wait", "Fetching Price...");
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpURLConnection con = null;

            try {
                String requestUrl = baseUrl + "fetchdeliveryprice.php";

                // Replaces spaces, quotes, parentheses, braces and brackets with escape codes. The
                // fixed URL here contains none of them, so it passes through unchanged.
                requestUrl = requestUrl.replaceAll(" ", "%20").replaceAll("\'", "%27").replaceAll("\'", "%22").replaceAll("\\(", "%28").replaceAll("\\)", "%29").replaceAll("\\{", "%7B").replaceAll("\\}", "%7B").replaceAll("\\]", "%22").replaceAll("\\[", "%22");

                URL url = new URL(requestUrl);

                con = (HttpURLConnection) url.openConnection();

                BufferedReader input = new BufferedReader(new InputStreamReader(con.getInputStream()));

                String line;

                // Lines are joined with no separator, so newlines in the reply are dropped before
                // parsing.
                while((line = input.readLine()) != null) {
                    webPage += line;
                }

            } catch (IOException e) {
                // On an I/O failure webPage stays "", which onPostExecute treats as an error.
                e.printStackTrace();
            } finally {
                if(con != null)
                {
                    con.disconnect();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            progressDialog.dismiss();
            if (webPage.isEmpty()) { // the request failed, so there are no delivery prices to show
                Toast.makeText(AddressActivity.this, "An Error Occurred", Toast.LENGTH_SHORT).show();
                // Closes this screen, since no delivery option can be priced.
                finish();
                return;
            }

            // Response holds the same-day, one-day and normal prices, each followed by <br>
            String div = "<br>";
            int x;

            // Each step cuts the text before the next "<br>" and then skips its four characters.
            // For example, "40<br>25<br>10<br>" yields same-day "40", one-day "25" and normal
            // "10".
            x = webPage.indexOf(div);
            sameDayPrice = webPage.substring(0, x);
            webPage = webPage.substring(x + 4);
            x = webPage.indexOf(div);
            oneDayPrice = webPage.substring(0, x);
            webPage = webPage.substring(x + 4);
            x = webPage.indexOf(div);
            normalPrice = webPage.substring(0, x);
            webPage = webPage.substring(x + 4);

            // The labels are set here, after the prices arrive, so the options show their cost.
            sameDayDelivery.setText("Same day Delivery (Rs. " + sameDayPrice + ")\n");
            oneDayDelivery.setText("One day Delivery (Rs. " + oneDayPrice + ") - \nOrder will be delivered before the end of next working day.\n");
            normalDelivery.setText("Normal Delivery (Rs. " + normalPrice + ") - \nOrder will in delivered in 3 to 6 days.");
        }
    }



}
