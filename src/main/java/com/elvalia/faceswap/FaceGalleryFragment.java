/*
 * Shows face thumbnails in a two-column grid and lets the user confirm a choice. setGridItemList
 * may run before or after the view exists: it stores the list and, once onCreateView has built the
 * FaceGridAdapter, passes it on. OK hands the selected indices to faceGridListener only when
 * exactly two items are selected and shows a toast otherwise; back defers to the activity's back
 * handling.
 */
package com.elvalia.faceswap;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;

public class FaceGalleryFragment extends Fragment {
    public static final String TAG_FRAGMENT = "FaceGalleryFragment";

    private RecyclerView recyclerView;
    ArrayList<FaceGridItem> itemList;

    FaceGridAdapter myAdapter;
    private RecyclerView.LayoutManager layoutManager;
    Context context;

    public interface FaceGridListener {
        /**
         * Callback with the indices of the selected face images.
         */
        void onFaceSelected(ArrayList<Integer> selected);

        /**
         * Callback indicating the selection was cancelled.
         */
        void onCancel();
    }

    FaceGridListener faceGridListener;

    public void setFaceGridListener(FaceGridListener faceGridListener) {
        this.faceGridListener = faceGridListener;
    }

    /**
     * Before onCreateView the list is only kept; afterwards the adapter receives it and redraws.
     */
    public void setGridItemList(ArrayList<FaceGridItem> itemList) {
        this.itemList = itemList;
        if (myAdapter != null)
            myAdapter.setData(itemList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_face_grid, container, false);
        context = getActivity();

        recyclerView = view.findViewById(R.id.recycler_view_face_grid);
        recyclerView.setHasFixedSize(true);
        layoutManager = new GridLayoutManager(context, 2);

        recyclerView.setLayoutManager(layoutManager);
        // itemList must be set by now, because the adapter reads its size for getItemCount.
        myAdapter = new FaceGridAdapter(context,itemList);
        recyclerView.setAdapter(myAdapter);

        View buttonBack = view.findViewById(R.id.button_face_grid_back);
        buttonBack.setOnClickListener(myOnClickListener);

        View buttonOk = view.findViewById(R.id.face_grid_ok);
        buttonOk.setOnClickListener(myOnClickListener);

        return view;
    }

    View.OnClickListener myOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int viewId = v.getId();
            if (viewId == R.id.button_face_grid_back) {
                getActivity().onBackPressed();
            } else if (viewId == R.id.face_grid_ok) {
                // The count is fixed at 2 here while the toast text is filled from
                // FaceGridAdapter.MIN, which is also 2; changing one means changing the other.
                if(myAdapter.getSelectedItemCount()==2){
                    // faceGridListener must be set before OK is tapped.
                    faceGridListener.onFaceSelected(myAdapter.getSelectedItems());
                }else {
                    Toast msg = Toast.makeText(context, String.format(getString(R.string.gallery_message_select_one), FaceGridAdapter.MIN), Toast.LENGTH_LONG);
                    msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
                    msg.show();
                }
            }
        }
    };

}
