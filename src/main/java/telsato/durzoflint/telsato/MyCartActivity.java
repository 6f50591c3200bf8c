/*
 * Shows the signed-in user's cart, reloaded from the server every time the screen resumes, and
 * opens ReviewActivity for a tapped entry. onResume resets data and starts FetchCart, whose
 * onPostExecute parses the reply into Data objects, binds them to the RecyclerView, or toasts and
 * finishes when the reply has no entries. A RESULT_OK coming back from ReviewActivity is passed up
 * and closes this screen too.
 */
package telsato.durzoflint.telsato;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import telsato.durzoflint.telsato.Adapters.CustomRVItemTouchListener;
import telsato.durzoflint.telsato.Adapters.Data;
import telsato.durzoflint.telsato.Adapters.RecyclerViewItemClickListener;
import telsato.durzoflint.telsato.Adapters.Recycler_View_Adapter;

public class MyCartActivity extends AppCompatActivity {

    List<Data> data;
    int ORDER_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_cart);
        setTitle("My Cart");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A fresh list on each resume keeps entries from doubling on reload; the click listener
        // reads this field when clicked, so it sees the new list.
        data = new ArrayList<>();
        new FetchCart().execute(FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == ORDER_REQUEST_CODE){
            if(resultCode == RESULT_OK){
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    class FetchCart extends AsyncTask<String, Void, Void> {

        String webPage = "";
        /**
         * Toast text for a reply with no entries, replaced by the error text when the request
         * fails.
         */
        String emptyMessage = "Cart Empty";
        ProgressDialog progressDialog;

        String baseUrl = "https://shop.example/api/";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(new ContextThemeWrapper(
                    MyCartActivity.this, android.R.style.Theme_Holo_Light_Dialog),
                    "Please Wait", "Fetching Products");
        }

        @Override
        protected Void doInBackground(String... strings) {
            URL url;
            HttpURLConnection connection = null;
            try {
                // The email is URL-encoded before the whole URL goes through the same escape chain
                // as the add-to-cart request.
                url = new URL((baseUrl + "mycart.php?email="+URLEncoder.encode(strings[0], "UTF-8")).replaceAll(" ", "%20").replaceAll("'", "%27").replaceAll("'", "%22").replaceAll("\\(", "%28").replaceAll("\\)", "%29").replaceAll("\\{", "%7B").replaceAll("\\}", "%7B").replaceAll("\\]", "%22").replaceAll("\\[", "%22"));
                connection = (HttpURLConnection) url.openConnection();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    webPage += line;
                }
            } catch (IOException ioe) {
                emptyMessage = "An Error Occurred";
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

            // A reply without any <br>, including an empty one after a failed request, is treated
            // as having no cart entries.
            if(webPage.contains("<br>")) {
                // Each cart entry is nine fields, each terminated by <br>
                while (webPage.contains("<br>")) {
                    // Each step takes the text before the next <br> and then drops it plus the
                    // four characters of "<br>"; e.g. "7<br>12<br>..." gives cartID "7" and leaves
                    // "12<br>...". The reply must hold whole groups of nine fields, since indexOf
                    // returning -1 makes substring throw.
                    String cartID = webPage.substring(0, webPage.indexOf("<br>"));
                    webPage = webPage.substring(webPage.indexOf("<br>") + 4);
                    String id = webPage.substring(0, webPage.indexOf("<br>"));
                    webPage = webPage.substring(webPage.indexOf("<br>") + 4);
                    String name = webPage.substring(0, webPage.indexOf("<br>"));
                    webPage = webPage.substring(webPage.indexOf("<br>") + 4);
                    String price = webPage.substring(0, webPage.indexOf("<br>"));
                    webPage = webPage.substring(webPage.indexOf("<br>") + 4);
                    String materialCost = webPage.substring(0, webPage.indexOf("<br>"));
                    webPage = webPage.substring(webPage.indexOf("<br>") + 4);
                    String designCost = webPage.substring(0, webPage.indexOf("<br>"));
                    webPage = webPage.substring(webPage.indexOf("<br>") + 4);
                    String imageURL = webPage.substring(0, webPage.indexOf("<br>"));
                    webPage = webPage.substring(webPage.indexOf("<br>") + 4);
                    String material = webPage.substring(0, webPage.indexOf("<br>"));
                    webPage = webPage.substring(webPage.indexOf("<br>") + 4);
                    String design = webPage.substring(0, webPage.indexOf("<br>"));
                    webPage = webPage.substring(webPage.indexOf("<br>") + 4);
                    // Argument order differs from reply order: the material and design flags go
                    // before imageURL and the two costs after it, and the last three arguments are
                    // empty strings.
                    data.add(new Data(cartID, id, name, price, material, design, imageURL, materialCost, designCost, "", "", ""));
                }
            }
            else {
                Toast.makeText(MyCartActivity.this, emptyMessage, Toast.LENGTH_SHORT).show();
                // finish() does not return, so the code below still runs, binding an empty list
                // and dismissing the dialog.
                finish();
            }

            final RecyclerView  recyclerView = findViewById(R.id.recyclerview);
            // A new adapter is set on every fetch so the list shows the freshly parsed data.
            recyclerView.setAdapter(new Recycler_View_Adapter(data,getApplication()));
            recyclerView.setLayoutManager(new LinearLayoutManager(MyCartActivity.this));
            // Without this check every resume would stack another divider and another touch
            // listener, opening ReviewActivity once per listener on a tap.
            if (recyclerView.getItemDecorationCount() > 0) {
                progressDialog.dismiss();
                return; // the divider and the touch listener, which reads the fresh data, are in place from an earlier fetch
            }
            recyclerView.addItemDecoration(new DividerItemDecoration(MyCartActivity.this, DividerItemDecoration.VERTICAL));
            recyclerView.addOnItemTouchListener(new CustomRVItemTouchListener(MyCartActivity.this, recyclerView, new RecyclerViewItemClickListener() {
                @Override
                public void onClick(View view, int position) {
                    // Uses the same extra keys as MaterialActivity's review hand-off, plus cartID
                    // and source "MyCart", with no size extras.
                    Intent intent = new Intent(MyCartActivity.this, ReviewActivity.class);
                    intent.putExtra("cartID", data.get(position).cartID);
                    intent.putExtra("id", data.get(position).id);
                    intent.putExtra("name", data.get(position).name);
                    intent.putExtra("price", data.get(position).price);
                    intent.putExtra("material", data.get(position).material);
                    intent.putExtra("design", data.get(position).design);
                    intent.putExtra("materialCost", data.get(position).materialCost);
                    intent.putExtra("designCost", data.get(position).designCost);
                    intent.putExtra("thumbnailURL", data.get(position).imageURL);
                    intent.putExtra("source", "MyCart");
                    startActivityForResult(intent, ORDER_REQUEST_CODE);
                }

                @Override
                public void onLongClick(View view, int position) {}
            }));
            // Dismissed on both the empty and the filled path, once the list is bound.
            progressDialog.dismiss();
        }
    }
}
