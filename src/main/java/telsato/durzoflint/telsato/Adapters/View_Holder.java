/*
 * Holds one list row's name, price, material and design text views and its image view, looked up
 * once when the holder is built so binding never searches the row again.
 */
package telsato.durzoflint.telsato.Adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import telsato.durzoflint.telsato.R;

public class View_Holder extends RecyclerView.ViewHolder {

    TextView name, price, material, design;
    ImageView imageView;

    View_Holder(View itemView) {
        super(itemView);
        name = itemView.findViewById(R.id.name);
        price = itemView.findViewById(R.id.price);
        material = itemView.findViewById(R.id.material);
        design = itemView.findViewById(R.id.design);
        imageView = itemView.findViewById(R.id.imageView);
    }
}
