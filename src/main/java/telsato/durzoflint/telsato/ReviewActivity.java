/*
 * Shows a summary of one order from its intent extras. On Next it forwards those extras to
 * AddressActivity and waits for a result. An OK result from that screen is passed up with
 * setResult and closes this one, so a finished order closes the chain of screens back to its
 * caller.
 */
package telsato.durzoflint.telsato;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class ReviewActivity extends AppCompatActivity {

    /**
     * Matches the AddressActivity request in onActivityResult.
     */
    int ORDER_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review);
        setTitle("Review");

        final Intent intent = getIntent();
        // Both flags are required extras, since equals is called on them; only "y" reads as Yes.
        final String material = intent.getStringExtra("material");
        final String design = intent.getStringExtra("design");

        ((TextView) findViewById(R.id.name)).setText(intent.getStringExtra("name"));
        ((TextView) findViewById(R.id.price)).setText("Total Price: Rs. " + intent.getStringExtra("price"));
        ((TextView) findViewById(R.id.material)).setText("Material Requested: " + (material.equals("y") ? "Yes" : "No"));
        ((TextView) findViewById(R.id.design)).setText("Design Requested: " + (design.equals("y") ? "Yes" : "No"));
        Glide.with(this).load(intent.getStringExtra("thumbnailURL")).into((ImageView) findViewById(R.id.image));

        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A cart entry comes without size options: hand on MaterialActivity's starting values
                String size = intent.getStringExtra("size");
                // Without extras the list is 13 zeroes, the same length as the list SizeActivity
                // returns in the tests, so AddressActivity always gets a full list.
                ArrayList<Integer> sizes = intent.getIntegerArrayListExtra("sizes");
                if (sizes == null) {
                    sizes = new ArrayList<>();
                    for (int i = 0; i < 13; i++) sizes.add(0);
                }

                Intent address = new Intent(ReviewActivity.this, AddressActivity.class);
                address.putExtra("id", intent.getStringExtra("id"));
                address.putExtra("material", material);
                address.putExtra("design", design);
                address.putExtra("source", intent.getStringExtra("source"));
                address.putExtra("price", intent.getStringExtra("price"));
                // A missing size becomes an empty string rather than null.
                address.putExtra("size", size == null ? "" : size);
                address.putExtra("sizes", sizes);
                address.putExtra("cartID", intent.getStringExtra("cartID"));
                // Started for a result so the outcome reaches onActivityResult.
                startActivityForResult(address, ORDER_REQUEST_CODE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as the user backing out of AddressActivity, leaves this screen
        // open.
        if (requestCode == ORDER_REQUEST_CODE && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
