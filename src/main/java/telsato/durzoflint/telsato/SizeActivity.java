/*
 * Collects body measurements for a product and returns them to the activity that started it. The
 * launching intent's product extra decides which optional measurement rows become visible. On
 * save, all thirteen fields are read, whether they are shown or not. The values go back as one
 * list of integers in a fixed field order under the size extra, and the activity then finishes
 * with RESULT_OK.
 */
package telsato.durzoflint.telsato;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class SizeActivity extends AppCompatActivity {

    /**
     * Replaced by the intent extra in onCreate, and the switch there needs it to be non-null.
     */
    String product = "";

    EditText etArmhole;
    EditText etBackNeck;
    EditText etBlouseLength;
    EditText etChestSize;
    EditText etDressHipSize;
    EditText etDressLength;
    EditText etFrontNeck;
    EditText etGagraLength;
    EditText etLehngaSize;
    EditText etLoosing;
    EditText etShoulderSize;
    EditText etSleeveLength;
    EditText etWaistSize;

    ArrayList<EditText> editTexts;

    /**
     * Filled in editTexts order on save, so index 0 is armhole and index 12 is waist.
     */
    ArrayList<Integer> sizes;

    /**
     * Optional rows: only those matched by the product switch are made visible, and the rest keep
     * their layout visibility.
     */
    LinearLayout blouseLength;
    LinearLayout dressHips;
    LinearLayout dressLength;
    LinearLayout gagraLength;
    LinearLayout lehngaSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_size);
        // The starting intent must carry a product extra, because switching on a null string
        // throws NullPointerException.
        product = getIntent().getStringExtra("product");

        blouseLength = findViewById(R.id.blouselength);
        dressHips = findViewById(R.id.dresshipsize);
        dressLength = findViewById(R.id.dresslength);
        gagraLength = findViewById(R.id.gagralength);
        lehngaSize = findViewById(R.id.lehngasize);

        // Show only the measurement rows relevant to the chosen product
        switch (product) {
            case "Blouse":
                blouseLength.setVisibility(View.VISIBLE);
                break;
            case "Lehnga":
                gagraLength.setVisibility(View.VISIBLE);
                lehngaSize.setVisibility(View.VISIBLE);
                break;
            // Any product other than Blouse or Lehnga gets the dress hip and dress length rows.
            default:
                dressHips.setVisibility(View.VISIBLE);
                dressLength.setVisibility(View.VISIBLE);
                break;

        }


        etArmhole = findViewById(R.id.etarmhole);
        etBackNeck = findViewById(R.id.etbackneck);
        etBlouseLength = findViewById(R.id.etblouselength);
        etChestSize = findViewById(R.id.etchestsize);
        etDressHipSize = findViewById(R.id.etdresshipsize);
        etDressLength = findViewById(R.id.etdresslength);
        etFrontNeck = findViewById(R.id.etfrontneck);
        etGagraLength = findViewById(R.id.etgagralength);
        etLehngaSize = findViewById(R.id.etlehngasize);
        etLoosing = findViewById(R.id.etloosing);
        etShoulderSize = findViewById(R.id.etshouldersize);
        etSleeveLength = findViewById(R.id.etsleevelength);
        etWaistSize = findViewById(R.id.etwaistsize);

        editTexts = new ArrayList<>();
        sizes = new ArrayList<>();

        // The order of these adds fixes the index of each measurement in the returned list, so
        // reordering them changes what the caller reads.
        editTexts.add(etArmhole);
        editTexts.add(etBackNeck);
        editTexts.add(etBlouseLength);
        editTexts.add(etChestSize);
        editTexts.add(etDressHipSize);
        editTexts.add(etDressLength);
        editTexts.add(etFrontNeck);
        editTexts.add(etGagraLength);
        editTexts.add(etLehngaSize);
        editTexts.add(etLoosing);
        editTexts.add(etShoulderSize);
        editTexts.add(etSleeveLength);
        editTexts.add(etWaistSize);

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty fields are recorded as 0
                for (EditText editText : editTexts) {
                    String editString = editText.getText().toString();
                    // For example, if only the chest field holds 36, the list becomes 0, 0, 0, 36
                    // followed by nine zeros.
                    if(editString.isEmpty()){
                        sizes.add(0);
                    } else {
                        // Non-empty text must be a whole number in int range, or parseInt throws
                        // NumberFormatException.
                        sizes.add(Integer.parseInt(editString));
                    }
                }

                Intent returnIntent = new Intent();
                // The ArrayList is passed through the Serializable overload of putExtra.
                returnIntent.putExtra("size", sizes);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        });


    }
}
