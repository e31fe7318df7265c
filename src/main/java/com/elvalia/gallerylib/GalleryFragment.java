/*
 * Queries the media store into parallel arrays (ids, orientations and lazily filled thumbs)
 * indexed by grid position. selected holds chosen positions in tap order. onItemClick toggles a
 * position, capped at limitMax, or at 1 in single mode. onOk checks for an empty selection and
 * limitMin, then maps positions to ids and orientations for the listener. The mode and limits are
 * read at tap and OK time, so the host may set them after adding the fragment.
 */
package com.elvalia.gallerylib;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.elvalia.collagelib.Utility;

import java.util.ArrayList;

/**
 * A grid of the media store's photos. A tap selects or deselects a photo (in tap order, up to the
 * limit); OK hands the chosen ids and orientations to the GalleryListener, back cancels.
 */
public class GalleryFragment extends Fragment {

    /**
     * Target in pixels for a thumbnail's larger side; power-of-two sampling keeps decoded thumbs
     * at or below it.
     */
    static final int THUMB_SIZE = 200;

    public interface GalleryListener {
        /** OK in single mode, with the one chosen photo. */
        void onGalleryOkSingleImage(long imageId, int orientation, boolean isScrapBook, boolean isShape);

        /** Not called by this gallery; a listener that also removes the gallery takes it. */
        void onGalleryOkImageArrayRemoveFragment(long[] imageIdList, int[] orientationList, boolean isScrapBook, boolean allowToAddMoreImage);

        /** OK with the chosen photos, ids and orientations as parallel arrays in tap order. */
        void onGalleryOkImageArray(long[] imageIdList, int[] orientationList, boolean isScrapBook, boolean allowToAddMoreImage);

        /** The back control or back key. */
        void onGalleryCancel();
    }

    /**
     * onBackPressed and onOk call it directly, so set it before either can run.
     */
    GalleryListener galleryListener;
    boolean collageSingleMode;
    boolean isScrapBook, isShape;
    /**
     * Ignored in single mode. A limitMin of 0 turns the minimum check off.
     */
    int limitMax = 9;
    int limitMin = 0;

    Context context;
    /**
     * Empty until loadPhotos, so the grid shows nothing before the query or when it returns no
     * cursor.
     */
    long[] ids = new long[0];
    int[] orientations = new int[0];
    /** Thumbnails, decoded once each, so a tap's rebind does not read the photo again. */
    Bitmap[] thumbs = new Bitmap[0];
    /** Positions of the chosen photos, in tap order. */
    final ArrayList<Integer> selected = new ArrayList<>();
    /**
     * Null until onCreateView, which is why onBackPressed checks it.
     */
    GalleryAdapter adapter;

    public void setGalleryListener(GalleryListener galleryListener) {
        this.galleryListener = galleryListener;
    }

    public void setCollageSingleMode(boolean collageSingleMode) {
        this.collageSingleMode = collageSingleMode;
    }

    /** The collage kind, handed back unchanged through the listener. */
    public void setCollageKind(boolean isScrapBook, boolean isShape) {
        this.isScrapBook = isScrapBook;
        this.isShape = isShape;
    }

    public void setLimitMax(int limitMax) {
        this.limitMax = limitMax;
    }

    public void setLimitMin(int limitMin) {
        this.limitMin = limitMin;
    }

    public void onBackPressed() {
        // Clears the choice so the next showing starts empty; the notify removes the highlights.
        selected.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        galleryListener.onGalleryCancel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery, container, false);
        // Set before loadPhotos, which needs it for the query.
        context = getActivity();
        loadPhotos();

        RecyclerView recyclerView = view.findViewById(R.id.gallery_recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        adapter = new GalleryAdapter();
        recyclerView.setAdapter(adapter);

        view.findViewById(R.id.gallery_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        view.findViewById(R.id.gallery_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOk();
            }
        });
        return view;
    }

    void loadPhotos() {
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.ORIENTATION}, null, null, null);
        if (cursor == null) {
            return;
        }
        // All three arrays are replaced, so thumbs cached earlier are dropped and decoded again.
        ids = new long[cursor.getCount()];
        orientations = new int[cursor.getCount()];
        thumbs = new Bitmap[cursor.getCount()];
        int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
        int orientationColumn = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
        // i follows cursor row order, so grid position equals the row's place in the query result.
        for (int i = 0; cursor.moveToNext(); i++) {
            ids[i] = cursor.getLong(idColumn);
            orientations[i] = cursor.getInt(orientationColumn);
        }
        cursor.close();
    }

    void onItemClick(int position) {
        // Single mode caps the choice at one, whatever limitMax is.
        int max = collageSingleMode ? 1 : limitMax;
        if (selected.contains(position)) {
            // Integer.valueOf picks remove(Object); remove(int) would treat position as a list
            // index.
            selected.remove(Integer.valueOf(position));
        } else if (selected.size() >= max) {
            Toast.makeText(context, getString(R.string.gallery_no_more, max), Toast.LENGTH_SHORT).show();
            return;
        } else {
            selected.add(position);
        }
        // Rebinds only the tapped cell to update its highlight; its thumb comes from the cache.
        adapter.notifyItemChanged(position);
    }

    void onOk() {
        if (selected.isEmpty()) {
            Toast.makeText(context, R.string.gallery_none_selected, Toast.LENGTH_SHORT).show();
        } else if (limitMin > 0 && selected.size() < limitMin) {
            Toast.makeText(context, getString(R.string.gallery_message_select_one, limitMin), Toast.LENGTH_SHORT).show();
        } else if (collageSingleMode) {
            // Single mode never allows more than one selection, so the first entry is the choice.
            int position = selected.get(0);
            galleryListener.onGalleryOkSingleImage(ids[position], orientations[position], isScrapBook, isShape);
        } else {
            long[] idList = new long[selected.size()];
            int[] orientationList = new int[selected.size()];
            for (int i = 0; i < selected.size(); i++) {
                // Output keeps tap order: tapping positions 5 then 2 yields ids[5], ids[2].
                idList[i] = ids[selected.get(i)];
                orientationList[i] = orientations[selected.get(i)];
            }
            // allowToAddMoreImage is always false from here.
            galleryListener.onGalleryOkImageArray(idList, orientationList, isScrapBook, false);
        }
    }

    class GalleryAdapter extends RecyclerView.Adapter<CellHolder> {

        @Override
        public CellHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CellHolder(LayoutInflater.from(context).inflate(R.layout.gallery_cell, parent, false));
        }

        @Override
        public void onBindViewHolder(CellHolder holder, int position) {
            // Decodes on first bind, on the main thread. A null result stays null, so it is tried
            // again on the next bind.
            if (thumbs[position] == null) {
                thumbs[position] = Utility.getScaledBitmapFromId(context, ids[position], orientations[position], THUMB_SIZE, false);
            }
            holder.imageView.setImageBitmap(thumbs[position]);
            // The highlight follows membership in selected.
            holder.imageView.setBackgroundResource(selected.contains(position) ? R.color.colorAccent : android.R.color.transparent);
        }

        @Override
        public int getItemCount() {
            return ids.length;
        }
    }

    class CellHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView imageView;

        CellHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.gallery_cell_image);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The adapter position matches the index into ids and thumbs.
            onItemClick(getAdapterPosition());
        }
    }
}
