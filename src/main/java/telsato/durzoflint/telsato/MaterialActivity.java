/*
 * Prices one item with optional material and design charges, takes a size option, then either
 * saves the item to the server-side cart or passes the priced choice on to ReviewActivity.
 * onCreate reads the base prices from the launching intent and wires the four radio buttons to
 * calculate(), which keeps grandTotal and the total label in step. Measurements come back from
 * SizeActivity through onActivityResult and replace the sizes list. A RESULT_OK from
 * ReviewActivity is passed up and closes this screen, while AddToCart sends every choice as query
 * parameters and closes it on a "success" reply.
 */
package telsato.durzoflint.telsato;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class MaterialActivity extends AppCompatActivity {

    /**
     * size stays empty until a Next click maps a checked size button to its label, which is what
     * the empty check in that click handler relies on.
     */
    String id = "", choice = "", thumbnailURL = "", name = "", product = "", size = "";
    TextView total;
    /**
     * grandTotal is only meaningful after calculate() has run; it is what is forwarded as the
     * "price" extra.
     */
    int materialCost, designCost, price, grandTotal = 0;
    RadioButton materialYes, materialNo, designYes, designNo;
    RadioGroup sizeRG;
    RadioButton sample, self, call;
    /**
     * The two request codes let onActivityResult tell a finished order apart from returned
     * measurements.
     */
    int ORDER_REQUEST_CODE = 1, SIZE_REQUEST_CODE = 2;
    /**
     * Thirteen measurements whose index order maps one to one onto AddToCart's armhole to
     * waistsize parameters (strings[5] to strings[17]).
     */
    ArrayList<Integer> sizes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material);

        Intent intent = getIntent();
        id = intent.getStringExtra("id");
        name = intent.getStringExtra("name");
        choice = intent.getStringExtra("choice");
        // The three cost extras must be integer strings, or parseInt throws and onCreate fails.
        materialCost = Integer.parseInt(intent.getStringExtra("material"));
        designCost = Integer.parseInt(intent.getStringExtra("design"));
        price = Integer.parseInt(intent.getStringExtra("price"));
        thumbnailURL = intent.getStringExtra("thumbnailURL");
        product = intent.getStringExtra("product");

        Button next = findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no size button is checked, no case matches and size keeps its earlier value,
                // empty on the first click, so the toast branch runs.
                switch (sizeRG.getCheckedRadioButtonId()){
                    case R.id.call:size = "Call";break;
                    case R.id.sample:size = "Sample";break;
                    case R.id.self:size = "Self";break;
                }

                if (!size.isEmpty()) {
                    // Eighteen arguments in the fixed order doInBackground indexes: email, item
                    // id, material flag, design flag, size label, then sizes 0 to 12.
                    if (choice.equals("Add To Cart"))
                        new AddToCart().execute(FirebaseAuth.getInstance().getCurrentUser().getEmail(), id, materialNo.isChecked() ? "y" : "n", designNo.isChecked() ? "y" : "n", size, String.valueOf(sizes.get(0)), String.valueOf(sizes.get(1)), String.valueOf(sizes.get(2)), String.valueOf(sizes.get(3)), String.valueOf(sizes.get(4)), String.valueOf(sizes.get(5)), String.valueOf(sizes.get(6)), String.valueOf(sizes.get(7)), String.valueOf(sizes.get(8)), String.valueOf(sizes.get(9)), String.valueOf(sizes.get(10)), String.valueOf(sizes.get(11)), String.valueOf(sizes.get(12)));
                    else {
                        Intent intent1 = new Intent(MaterialActivity.this, ReviewActivity.class);
                        intent1.putExtra("id", id);
                        intent1.putExtra("name", name);
                        intent1.putExtra("price", "" + grandTotal);
                        // A checked "No" button is sent as "y"; these are the same buttons that
                        // make calculate() add the matching cost.
                        intent1.putExtra("material", materialNo.isChecked() ? "y" : "n");
                        intent1.putExtra("design", designNo.isChecked() ? "y" : "n");
                        intent1.putExtra("materialCost", "" + materialCost);
                        intent1.putExtra("designCost", "" + designCost);
                        intent1.putExtra("thumbnailURL", thumbnailURL);
                        intent1.putExtra("source", "Material");
                        intent1.putExtra("size", size);
                        intent1.putExtra("sizes", sizes);
                        // Started for a result so a completed order can close this screen as well.
                        startActivityForResult(intent1, ORDER_REQUEST_CODE);
                    }
                } else{
                    Toast.makeText(MaterialActivity.this, "Select Size Option", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The same choice string decides both this label and which branch the Next click takes.
        if (choice.equals("Add To Cart")) {
            next.setText("Save");
        }

        TextView material = findViewById(R.id.materialtext);
        TextView design = findViewById(R.id.designtext);
        total = findViewById(R.id.total);

        // The cost is appended to whatever label text the layout already holds.
        material.setText(material.getText() + " Rs. " + materialCost);
        design.setText(design.getText() + " Rs. " + designCost);

        materialYes = findViewById(R.id.materialyes);
        materialNo = findViewById(R.id.materialno);
        designYes = findViewById(R.id.designyes);
        designNo = findViewById(R.id.designno);
        materialYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calculate();
            }
        });
        materialNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calculate();
            }
        });
        designYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calculate();
            }
        });
        designNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calculate();
            }
        });

        sizeRG = findViewById(R.id.size);
        sample = findViewById(R.id.sample);
        self = findViewById(R.id.self);
        call = findViewById(R.id.call);

        // The sample option is offered only for the "Blouse" product.
        if(!product.equals("Blouse")) sample.setVisibility(View.GONE);

        self.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // SizeActivity returns its measurements under the "size" extra, read back in
                // onActivityResult.
                Intent intent1 = new Intent(MaterialActivity.this, SizeActivity.class);
                intent1.putExtra("product",product);
                startActivityForResult(intent1,SIZE_REQUEST_CODE);
            }
        });

        // Zero-filled so that, if SizeActivity is never opened, thirteen zeros are still sent or
        // forwarded.
        sizes = new ArrayList<>();
        for(int i=0;i<13;i++) sizes.add(0);

        // Must run after the radio buttons and total are looked up, since calculate() reads them;
        // it shows the base price at start.
        calculate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == ORDER_REQUEST_CODE){
            if(resultCode == RESULT_OK){
                setResult(RESULT_OK);
                finish();
            }
        }
        else if(requestCode == SIZE_REQUEST_CODE){
            if(resultCode == RESULT_OK){
                // Replaces the list wholesale, so the returned list needs at least thirteen
                // entries for the add-to-cart call to read indexes 0 to 12.
                sizes = data.getIntegerArrayListExtra("size");
            }
        }
    }

    /**
     * Adds each cost whose "No" button is checked; e.g. price 500, material 200, design 100 gives
     * 800 "(500+200+100)" with both, 700 with material only, and 500 with neither.
     */
    void calculate() {
        if (materialNo.isChecked() && designNo.isChecked()) {
            grandTotal = price + designCost + materialCost;
            total.setText("Total: Rs. " + grandTotal + " (" + price + "+" + materialCost + "+" + designCost + ")");
        } else if (materialNo.isChecked()) {
            grandTotal = price + materialCost;
            total.setText("Total: Rs. " + grandTotal + " (" + price + "+" + materialCost + ")");
        } else if (designNo.isChecked()) {
            grandTotal = price + designCost;
            total.setText("Total: Rs. " + grandTotal + " (" + price + "+" + designCost + ")");
        } else{
            grandTotal = price;
            total.setText("Total: Rs. " + grandTotal);
        }
    }

    /**
     * Runs the add-to-cart request off the UI thread; its eighteen string arguments come from the
     * Next click handler.
     */
    class AddToCart extends AsyncTask<String, Void, Void> {

        String webPage = "";
        ProgressDialog progressDialog;
        String baseUrl = "https://shop.example/api/";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before the request and dismissed in onPostExecute whichever
            // way it ends.
            progressDialog = ProgressDialog.show(new ContextThemeWrapper(
                    MaterialActivity.this, android.R.style.Theme_Holo_Light_Dialog),
                    "Please Wait", "Adding to Cart");
        }

        @Override
        protected Void doInBackground(String... strings) {
            URL url;
            HttpURLConnection connection = null;
            try {
                // Only the email is URL-encoded; the other values are concatenated as they are,
                // and the replaceAll chain then swaps spaces, quotes, parentheses, braces and
                // brackets in the whole URL for percent escapes.
                url = new URL((baseUrl + "addtocart.php?email=" + URLEncoder.encode(strings[0], "UTF-8") + "&itemid=" + strings[1] + "&material=" + strings[2] + "&design=" + strings[3] + "&size=" + strings[4]+ "&armhole=" + strings[5] + "&backneck=" + strings[6] + "&blouselength=" + strings[7] + "&chestsize=" + strings[8] + "&dresshipsize=" + strings[9] + "&dresslength=" + strings[10] + "&frontneck=" + strings[11] + "&gagralength=" + strings[12] + "&lehngasize=" + strings[13] + "&loosing=" + strings[14] + "&shouldersize=" + strings[15] + "&sleevelength=" + strings[16] + "&waistsize=" + strings[17]).replaceAll(" ", "%20").replaceAll("'", "%27").replaceAll("'", "%22").replaceAll("\\(", "%28").replaceAll("\\)", "%29").replaceAll("\\{", "%7B").replaceAll("\\}", "%7B").replaceAll("\\]", "%22").replaceAll("\\[", "%22"));
                connection = (HttpURLConnection) url.openConnection();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                // Lines are joined with no separator, so the reply is compared as one string.
                while ((line = reader.readLine()) != null) {
                    webPage += line;
                }
            } catch (IOException ioe) {
                // After an I/O failure webPage keeps whatever was read, usually empty, so
                // onPostExecute shows the error toast.
                ioe.printStackTrace();
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            // Only an exact "success" reply counts; the screen then finishes without setting a
            // result.
            if(webPage.equals("success")){
                Toast.makeText(MaterialActivity.this, "Item Added to Cart Successfully", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(MaterialActivity.this, "An Error Occurred", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
