/*
 * Grid adapter over FaceGridItem objects that keeps selection in each item's isSelected flag
 * rather than in the adapter. Tapping a cell toggles that flag, except that selecting beyond MAX
 * items shows a toast instead; the cell is then rebound and its indicator shown or hidden.
 * getSelectedItemCount and getSelectedItems scan the whole list on each call.
 */
package com.elvalia.faceswap;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;

public class FaceGridAdapter extends RecyclerView.Adapter<FaceGridAdapter.MyViewHolder> {

    public static final String TAG = "FaceGridAdapter";
    /**
     * MAX caps selection in onClick; MIN is used in the gallery's prompt text.
     */
    public static final int MIN = 2;
    public static final int MAX = 2;

    private LayoutInflater inflater;
    ArrayList<FaceGridItem> data;
    Context context;

    public int getSelectedItemCount(){
        int count = 0;
        for (int i=0; i<data.size(); i++){
            if(data.get(i).isSelected){
                count++;
            }
        }
        return count;
    }

    /**
     * Returns list positions in ascending order; empty when nothing is selected.
     */
    public ArrayList<Integer> getSelectedItems(){
        ArrayList<Integer> selectedList = new ArrayList<>();
        for (int i=0; i<data.size(); i++){
            if(data.get(i).isSelected){
                selectedList.add(i);
            }
        }
        return selectedList;
    }

    public FaceGridAdapter(Context context, ArrayList<FaceGridItem> data) {
        inflater = LayoutInflater.from(context);
        this.data = data;
        this.context = context;
    }

    /**
     * Selection flags travel with the items, so a new list brings its own selection.
     */
    public void setData(ArrayList<FaceGridItem> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = inflater.inflate(R.layout.face_grid_cell, viewGroup, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder myViewHolder, int position) {
        myViewHolder.imageView.setImageBitmap(data.get(position).btmGrid);

        // INVISIBLE rather than GONE keeps the indicator's space in the cell.
        if(data.get(position).isSelected)
            myViewHolder.selectedIndicatorImageView.setVisibility(View.VISIBLE);
        else
            myViewHolder.selectedIndicatorImageView.setVisibility(View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imageView;
        ImageView selectedIndicatorImageView;

        public MyViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.face_grid_image_view);
            selectedIndicatorImageView = itemView.findViewById(R.id.face_grid_selected_indicator);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            int countSelected = getSelectedItemCount();

            // Deselecting is always allowed. With MAX = 2 and two selected, tapping a third shows
            // the toast, while tapping one of the two clears it.
            if (countSelected>=MAX && !data.get(position).isSelected){
                String message = String.format(context.getString(R.string.gallery_no_more), MAX);
                Toast msg = Toast.makeText(context, message, Toast.LENGTH_LONG);
                msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
                msg.show();
            } else {
                data.get(position).isSelected = !data.get(position).isSelected;
                // Rebinds only this cell, which updates its indicator.
                notifyItemChanged(position);
            }
        }
    }
}
