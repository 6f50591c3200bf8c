/*
 * Account menu screen: its three views each open one activity, my orders, my cart or profile, with
 * a plain startActivity and no result expected.
 */
package telsato.durzoflint.telsato;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MyAccountActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_account);

        Button myorders = findViewById(R.id.myorders);
        Button viewcart = findViewById(R.id.mycart);
        TextView profile = findViewById(R.id.profile);

        // Nothing is passed in these intents; each target screen has to find the signed-in user
        // itself.
        myorders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MyAccountActivity.this,MyOrderActivity.class));
            }
        });
        viewcart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MyAccountActivity.this,MyCartActivity.class));
            }
        });
        profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MyAccountActivity.this,ProfileActivity.class));
            }
        });
    }
}
