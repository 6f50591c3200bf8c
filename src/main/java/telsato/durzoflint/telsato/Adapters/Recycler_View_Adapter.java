/*
 * Binds a list of Data entries to rows inflated from row_layout and fills each View_Holder's text
 * fields and image when a row is bound. The adapter keeps the caller's list itself rather than a
 * copy. Because of that, insert and remove change the caller's list directly and then notify the
 * RecyclerView of the one affected position.
 */
package telsato.durzoflint.telsato.Adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;

import java.util.List;

import telsato.durzoflint.telsato.R;

public class Recycler_View_Adapter extends RecyclerView.Adapter<View_Holder> {

    List<Data> list;
    Context context;

    public Recycler_View_Adapter(List<Data> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public View_Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout, parent, false);
        return new View_Holder(view);
    }

    @Override
    public void onBindViewHolder(View_Holder holder, int position) {
        holder.name.setText(list.get(position).name);
        holder.price.setText("Total Price: Rs. " + list.get(position).price);
        // Only the exact string "y" shows Yes, so "n", "Y" or any other value shows No.
        holder.material.setText("Material Requested: " + (list.get(position).material.equals("y") ? "Yes" : "No"));
        holder.design.setText("Design Requested: " + (list.get(position).design.equals("y") ? "Yes" : "No"));

        Glide.with(context).load(list.get(position).imageURL).into(holder.imageView);


    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public void insert(int position, Data data) {
        list.add(position, data);
        notifyItemInserted(position);
    }

    public void remove(Data data) {
        // indexOf matches with equals, which Data does not override, so the same instance that was
        // inserted must be passed in.
        int position = list.indexOf(data);
        list.remove(position);
        notifyItemRemoved(position);
    }
}
