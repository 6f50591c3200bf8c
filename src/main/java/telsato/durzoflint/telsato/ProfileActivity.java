/*
 * Shows the signed-in FirebaseAuth user's display name and email in two text views.
 */
package telsato.durzoflint.telsato;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class ProfileActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        setTitle("Profile");

        // Read once in onCreate, so the screen shows whoever was signed in when it was created.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        ((TextView) findViewById(R.id.name)).setText(user.getDisplayName());
        ((TextView) findViewById(R.id.email)).setText(user.getEmail());
    }
}
