/*
 * Shows one selectable item per int colour in colorList and keeps one position marked as selected.
 * Each row is inflated from the layout id viewItem; ViewHolder finds its ColorCircle by the id
 * colorPicker and writes the colour into its paint. A tap goes to onClick, which unmarks the old
 * row, marks the tapped one, records the position and calls selectedIndexChangedListener and then
 * listener; setSelectedView does the same from code but calls only the selection listener. The
 * selection listener must be set before either path runs, as both call it directly.
 */
package com.elvalia.dlibeyecolorlib;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

@SuppressLint("InflateParams")
public class MyRecyclerView extends RecyclerView.Adapter<MyRecyclerView.ViewHolder> implements View.OnClickListener {
    private static final String TAG = "Adapter";

    public int[] colorList;
    RecyclerAdapterIndexChangedListener listener;
    /**
     * Set in onAttachedToRecyclerView; onClick and setSelectedView need the adapter attached
     * first.
     */
    RecyclerView recyclerView;
    SelectedIndexChangedListener selectedIndexChangedListener;
    /**
     * Starts at 0, so the first item is marked on first bind until another is picked.
     */
    private int selectedIndex;
    /**
     * Holds a row view, not a position; RecyclerView reuses views, so it may later show another
     * item.
     */
    View selectedListItem;
    /**
     * proIndex is static, shared by every instance, and each constructor overwrites it. viewItem
     * and colorPicker belong to each adapter; its ViewHolders read colorPicker when created.
     */
    static int proIndex = 100;
    boolean showAds = false;
    int viewItem;
    int colorPicker;

    public MyRecyclerView(int[] colorList, RecyclerAdapterIndexChangedListener l, int proIndex, boolean showAds, int _viewItem, int _colorPicker) {
        this.colorList = colorList;
        listener = l;
        MyRecyclerView.proIndex = proIndex;
        this.showAds = showAds;
        viewItem = _viewItem;
        colorPicker = _colorPicker;
    }

    public void setSelectedIndexChangedListener(SelectedIndexChangedListener l) {
        selectedIndexChangedListener = l;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }


    /**
     * Records and announces the index but redraws no row; setSelectedView does the redraw.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
        selectedIndexChangedListener.selectedIndexChanged(selectedIndex);
    }

    /**
     * Only swaps the array; rows show the new colours when they are next bound.
     */
    public void setData(int[] colorList) {
        this.colorList = colorList;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(viewItem, null);
        ViewHolder viewHolder = new ViewHolder(itemLayoutView);
        viewHolder.setRecyclerAdapterIndexChangedListener(listener);
        itemLayoutView.setOnClickListener(this);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        // Every bind sets the mark from selectedIndex, so a recycled row loses a stale mark and
        // the row at selectedIndex becomes selectedListItem.
        viewHolder.setItem(colorList[position]);
        if (selectedIndex == position) {
            viewHolder.imageView.isSelected = true;
            viewHolder.imageView.invalidate();
            selectedListItem = viewHolder.itemView;

        } else {
            viewHolder.imageView.isSelected = false;
            viewHolder.imageView.invalidate();
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public void onClick(View view) {
        final int position = recyclerView.getChildPosition(view);

        // Null when the old row is off screen; then only the new row is redrawn here and the old
        // one is unmarked when it is next bound.
        RecyclerView.ViewHolder oldViewHolder = recyclerView.findViewHolderForPosition(selectedIndex);
        if (oldViewHolder != null) {
            // The casts need each row root to be a RelativeLayout whose first child is the
            // ColorCircle; another layout would throw ClassCastException.
            RelativeLayout oldView = (RelativeLayout) oldViewHolder.itemView;
            if (oldView != null) {
                ((ColorCircle) oldView.getChildAt(0)).isSelected = false;
                oldView.getChildAt(0).invalidate();
            }
        }

        if (selectedListItem != null) {
            Log.d(TAG, "selectedListItem " + position);

        }
        Log.d(TAG, "selectedListItem " + position);
        selectedIndex = position;
        selectedIndexChangedListener.selectedIndexChanged(selectedIndex);
        ((ColorCircle) ((RelativeLayout) view).getChildAt(0)).isSelected = true;
        ((RelativeLayout) view).getChildAt(0).invalidate();
        selectedListItem = view;
        Log.d(TAG, "onClick " + position);
        listener.onIndexChanged(position);
    }

    /**
     * index is an adapter position. If that item has no view on screen, the index is still
     * recorded through setSelectedIndex.
     */
    public void setSelectedView(int index) {
        if (selectedListItem != null) {
            ((ColorCircle) ((RelativeLayout) selectedListItem).getChildAt(0)).isSelected = false;
            ((RelativeLayout) selectedListItem).getChildAt(0).invalidate();
        }
        // Null when the position is not laid out; that row is then marked on its next bind.
        selectedListItem = recyclerView.getLayoutManager().findViewByPosition(index);
        if (selectedListItem != null) {
            ((ColorCircle) ((RelativeLayout) selectedListItem).getChildAt(0)).isSelected = true;
            ((RelativeLayout) selectedListItem).getChildAt(0).invalidate();
        }
        setSelectedIndex(index);
    }

    @Override
    public int getItemCount() {
        return colorList.length;
    }

    /**
     * A non-static inner class, so each holder reads colorPicker from the adapter that creates it.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private static final String TAG = "ViewHolder";
        public ColorCircle imageView;
        /*
         *listener object
         */
        RecyclerAdapterIndexChangedListener viewHolderListener;

        public void setRecyclerAdapterIndexChangedListener(RecyclerAdapterIndexChangedListener l) {
            viewHolderListener = l;
        }

        public void setItem(int color) {
            imageView.paint.setColor(color);
            imageView.invalidate();
        }

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            // The adapter's own colour view id.
            imageView = itemLayoutView.findViewById(colorPicker);
            // Gives the ColorCircle an anti-aliased Paint when it has none, so setItem can always
            // set its colour.
            if(imageView.paint == null){
                imageView.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            }
        }
    }

    public interface RecyclerAdapterIndexChangedListener {
        public void onIndexChanged(int index);
    }

    public interface SelectedIndexChangedListener {
        void selectedIndexChanged(int index);
    }

}
