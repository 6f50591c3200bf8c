/*
 * Declares callbacks that receive a clicked view and its position, for a tap or a long press.
 */
package telsato.durzoflint.telsato.Adapters;

import android.view.View;

public interface RecyclerViewItemClickListener {
    public void onClick(View view,int position);
    public void onLongClick(View view,int position);
}
