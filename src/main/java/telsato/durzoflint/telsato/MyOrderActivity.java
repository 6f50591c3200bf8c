/*
 * Lists the signed-in user's placed orders. onCreate starts FetchOrders with the user's email.
 * doInBackground reads the myorders.php reply into one string off the main thread. onPostExecute,
 * back on the main thread, splits that string into Data records in the shared data list. With no
 * complete record it shows a toast and closes; otherwise it fills the RecyclerView.
 */
package telsato.durzoflint.telsato;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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

import telsato.durzoflint.telsato.Adapters.Data;
import telsato.durzoflint.telsato.Adapters.Recycler_View_Adapter;

public class MyOrderActivity extends AppCompatActivity {

    List<Data> data = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_cart);
        setTitle("My Orders");

        new FetchOrders().execute(FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    class FetchOrders extends AsyncTask<String, Void, Void> {

        /**
         * Lines are appended with no separator, so record boundaries come only from the <br>
         * markers.
         */
        String webPage = "";
        String baseUrl = "https://api.example/api/";

        @Override
        protected Void doInBackground(String... strings) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(baseUrl + "myorders.php?email=" + URLEncoder.encode(strings[0], "UTF-8")).openConnection();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    webPage += line;
                }
            } catch (IOException ioe) {
                // A failed read leaves webPage empty or partial. An empty string splits to one
                // field, so no record is built and the No Orders Yet path runs.
                ioe.printStackTrace();
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Each order is nine fields, each terminated by <br>:
            // itemid, name, price, material, design, imageURL, deliverySpeed, address, date
            String[] fields = webPage.split("<br>");
            // Only whole groups of nine are taken. With 20 fields the loop builds records at 0 and
            // 9 and drops the last two.
            for (int i = 0; i + 8 < fields.length; i += 9) {
                data.add(new Data("", fields[i], fields[i + 1], fields[i + 2], fields[i + 3], fields[i + 4], fields[i + 5], "", "", fields[i + 6], fields[i + 7], fields[i + 8]));
            }
            if (data.isEmpty()) {
                Toast.makeText(MyOrderActivity.this, "No Orders Yet", Toast.LENGTH_SHORT).show();
                finish();
                // Returning skips the list setup for a screen that is closing.
                return;
            }

            RecyclerView recyclerView = findViewById(R.id.recyclerview);
            recyclerView.setAdapter(new Recycler_View_Adapter(data, getApplication()));
            recyclerView.setLayoutManager(new LinearLayoutManager(MyOrderActivity.this));
            recyclerView.addItemDecoration(new DividerItemDecoration(MyOrderActivity.this, DividerItemDecoration.VERTICAL));
        }
    }
}
