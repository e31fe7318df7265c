/*
 * Swaps faces between two photos, or between two faces in one photo, and lets the user view and
 * save the results. BitmapWorkerTask decodes the pictures named in the intent extras into
 * bitmapSrc and bitmapDst and then starts FaceDetectionTask. That task fills faceRects and
 * faceRects1 from FaceSwapJNI; with one face per picture it calls swap, otherwise it crops every
 * face into bitmapList for FaceGalleryFragment, whose selection goes through arrangeSwapParameters
 * and FaceDetectAndSwapTask to swap. swap runs two CloneTasks one after the other, and the second
 * one refreshes every view. The steps share state through the activity's fields: swap reads
 * faceRect, faceRect1 and both landmark lists, which setFaceAlignment1 and setFaceAlignment2 must
 * have set first.
 */
package com.elvalia.faceswap;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.elvalia.collagelib.Utility;
import com.elvalia.common_libs.CommonLibrary;
import com.elvalia.common_libs.MyAsyncTask2;
import com.elvalia.dlibeyecolorlib.Face;
import com.elvalia.dlibeyecolorlib.Landmark;
import com.elvalia.imagesavelib.ImageLoader;
import com.elvalia.imagesavelib.ImageUtility;
import com.elvalia.imagesavelib.SaveImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

public class FaceSwapActivity extends AppCompatActivity {

    /**
     * Upper bound handed, with a divider of 3, to Utility.maxSizeForDimension when the photos
     * named in the intent extras are decoded.
     */
    private static final float UPPER_SIZE_FOR_LOAD = 1500;// in pixels
    /**
     * Upper bound used with a divider of 1 for a photo picked later through the image chooser.
     */
    public static final int MAX_SIZE_DEFAULT = 600;

    /**
     * Footer slots, indexed by the ID_ constants: 0 source thumbnail, 1 destination thumbnail, 2
     * first result, 3 second result.
     */
    ImageView[] imageViewFooter = new ImageView[4];
    ImageView imageViewMain;

    //dlib
    List<Landmark> allLandmarks, allLandmarks2;
    /**
     * Face built from the most recent landmark request; setFaceAlignment1 and setFaceAlignment2
     * both overwrite it and faceLandmarks.
     */
    Face face;
    Bitmap bitmapSrc, bitmapSrcSmall;
    int[] faceLandmarks;
    Bitmap bitmapDst, bitmapDstSmall;
    Bitmap bitmapOut, bitmapOutSmall, bitmapOut2, bitmapOutSmall2, bitmapOutFace1, bitmapOutFace2;
    /**
     * faceRect is the first chosen face and faceRect1 the second, both widened by an eighth per
     * side, clamped to their bitmap and trimmed to a width divisible by 4.
     */
    Rect faceRect, faceRect1;
    /**
     * Faces detected in the first bitmap (faceRects) and in the second (faceRects1), rebuilt on
     * every FaceDetectionTask run.
     */
    Rect[] faceRects, faceRects1;
    /**
     * Face counts of the two bitmaps; arrangeSwapParameters uses them to turn a gallery position
     * back into an index into faceRects or faceRects1.
     */
    int dstRects, srcRects;

    //utility
    String path;
    /**
     * Display size, set in onCreate only when the device reports OpenGL ES 2.0 or later; it is
     * passed to every FaceSwapJNI.init call together with path.
     */
    int width, height;
    /**
     * True when one picture supplies both faces; it changes which bitmaps swap writes into and
     * which thumbnails CloneTask builds and shows.
     */
    boolean isSinglePhoto = false;

    Activity activity = this;
    /**
     * These values serve both as footer indexes and as selectedMode values.
     */
    int ID_SRC = 0, ID_DST = 1, ID_OUT = 2, ID_OUT2 = 3;

    /**
     * Decides what saveBitmap writes: ID_SRC or ID_OUT writes bitmapOut, ID_DST or ID_OUT2 writes
     * bitmapOut2.
     */
    int selectedMode = ID_OUT;
    /**
     * Shown by the detection tasks; their onPostExecute only acts on a result while this dialog is
     * still showing.
     */
    ProgressDialog pd;

    //ads
    AdView adWhirlLayout;

    /**
     * Shown before each CloneTask and dismissed only when the mode-2 task finishes, so it stays up
     * across both passes.
     */
    ProgressDialog swapDialog;
    Context context = this;
    /**
     * update is called after every setImageBitmap on the main view so zoom and pan match the new
     * image.
     */
    PhotoViewAttacher mAttacher;

    FaceGalleryFragment faceGalleryFragment;

    /* image selection */

    private int selectImageMode = -1;
    /**
     * Request codes for the image chooser; the returned code decides whether the picked picture
     * replaces bitmapSrc or bitmapDst.
     */
    private final int SELECT_IMAGE_DST = 221;
    private final int SELECT_IMAGE_SRC = 443;
    AlertDialog saveImageAlert;
    AlertDialog selectPhotoAlert;
    ImageLoader imageLoader;

    /**
     * Runs when the loader has the picked image: it decodes selectedImagePath within maxSize,
     * replaces the source or destination bitmap, shows it with a thumbnail, and restarts detection
     * on both bitmaps.
     */
    ImageLoader.ImageLoaded imageLoadedListener = new ImageLoader.ImageLoaded() {
        @Override
        public void callFileSizeAlertDialogBuilder() {
            // A divider of 1 with MAX_SIZE_DEFAULT bounds the decoded size of a newly picked
            // photo.
            int maxSize = Utility.maxSizeForDimension(context, 1, MAX_SIZE_DEFAULT);
            String selectedImagePath = imageLoader.selectedImagePath;

            if (selectImageMode == SELECT_IMAGE_SRC) {
                Bitmap btm = ImageUtility.decodeBitmapFromFile(selectedImagePath, maxSize);

                // A failed decode keeps the current bitmaps and only clears the mode.
                if (btm == null) {
                    selectImageMode = -1;
                    return;
                }

                if (bitmapSrc != null) {
                    bitmapSrc.recycle();
                }

                bitmapSrc = btm;

                // Thumbnails are 40% of each side, truncated by the int cast: 1000x750 gives
                // 400x300 and 999 wide gives 399.
                int w = (int) (bitmapSrc.getWidth() * 0.4f), h = (int) (bitmapSrc.getHeight() * 0.4f);

                bitmapSrcSmall = Bitmap.createScaledBitmap(bitmapSrc, w, h, false);
                imageViewFooter[0].setImageBitmap(bitmapSrcSmall);

                imageViewMain.setImageBitmap(bitmapSrc);
                mAttacher.update();

                // state false makes the task run face detection again on both bitmaps, since one
                // of them just changed.
                new FaceDetectionTask(false, bitmapSrc, bitmapDst).execute();

            } else if (selectImageMode == SELECT_IMAGE_DST) {
                Bitmap btm = ImageUtility.decodeBitmapFromFile(selectedImagePath, maxSize);

                if (btm == null) {
                    selectImageMode = -1;
                    return;
                }

                if (bitmapDst != null) {
                    bitmapDst.recycle();
                }

                bitmapDst = btm;

                int w = (int) (bitmapDst.getWidth() * 0.4f), h = (int) (bitmapDst.getHeight() * 0.4f);

                bitmapDstSmall = Bitmap.createScaledBitmap(bitmapDst, w, h, false);
                imageViewFooter[1].setImageBitmap(bitmapDstSmall);

                imageViewMain.setImageBitmap(bitmapDst);
                mAttacher.update();

                new FaceDetectionTask(false, bitmapSrc, bitmapDst).execute();
            }

            // Cleared so a later callback without a new chooser result changes nothing.
            selectImageMode = -1;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // GLES check
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager
                .getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 means OpenGL ES
        // 2.0.
        final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;

        if (supportsEs2) {

            RendererWrapper rw = new RendererWrapper();

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
            // path goes to PixelBuffer here and later to every FaceSwapJNI.init call.
            path = getExternalFilesDir(null).getAbsolutePath();
            PixelBuffer pbo = new PixelBuffer(width, height, path);
            pbo.setRenderer(rw);
        }

        imageViewMain = findViewById(R.id.face_swap_main_imageview);
        // bitmapOut and the small bitmaps are still null here, so the main view and footers start
        // empty until the first swap finishes.
        imageViewMain.setImageBitmap(bitmapOut);

        mAttacher = new PhotoViewAttacher(imageViewMain);

        imageViewFooter[0] = findViewById(R.id.face_swap_image_1);
        imageViewFooter[1] = findViewById(R.id.face_swap_image_2);
        imageViewFooter[2] = findViewById(R.id.face_swap_image_blend_1);
        imageViewFooter[3] = findViewById(R.id.face_swap_image_blend_2);

        imageViewFooter[0].setImageBitmap(bitmapSrcSmall);
        imageViewFooter[1].setImageBitmap(bitmapDstSmall);
        imageViewFooter[2].setImageBitmap(bitmapOutSmall);

        // Banner ads load only when CommonLibrary does not report the pro version.
        if (!CommonLibrary.isAppPro(context)) {

            adWhirlLayout = findViewById(R.id.face_swap_edit_ad_id);
            AdRequest adRequest = new AdRequest.Builder().build();
            adWhirlLayout.loadAd(adRequest);
        }

        // The extras name the photos; BitmapWorkerTask decodes them and then starts face
        // detection.
        Bundle b = getIntent().getExtras();
        new BitmapWorkerTask().execute(b, savedInstanceState);

        // pd is used only by the detection tasks, which start once loading has finished.
        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.detecting));
        pd.setCancelable(false);

        swapDialog = new ProgressDialog(context);
        swapDialog.setCancelable(false);
    }

    @Override
    public void onDestroy() {

        // The ad view is torn down before super.onDestroy while its view tree is still attached.
        if (adWhirlLayout != null) {
            adWhirlLayout.removeAllViews();
            adWhirlLayout.destroy();
        }

        super.onDestroy();
    }

    /**
     * Footer taps show the matching bitmap and record it in selectedMode, which later decides what
     * save writes.
     */
    public void myClickHandler(View view) {

        int id = view.getId();

        if (id == R.id.face_swap_image_1) {

            imageViewMain.setImageBitmap(bitmapSrc);
            mAttacher.update();

            setSelectedFooterButton(ID_SRC);

        } else if (id == R.id.face_swap_image_2) {

            imageViewMain.setImageBitmap(bitmapDst);
            mAttacher.update();
            setSelectedFooterButton(ID_DST);

        } else if (id == R.id.face_swap_image_blend_1) {

            imageViewMain.setImageBitmap(bitmapOut);
            mAttacher.update();
            setSelectedFooterButton(ID_OUT);

        } else if (id == R.id.face_swap_image_blend_2) {

            // The second result may not exist yet; tapping slot 3 then does nothing.
            if (bitmapOut2 != null) {
                imageViewMain.setImageBitmap(bitmapOut2);
                mAttacher.update();
                setSelectedFooterButton(ID_OUT2);
            }

        } else if (id == R.id.button_save_collage_image) {

            // SAVE_NORMAL saves and then opens SaveImageActivity with the written path.
            new SaveImageTask().execute(SAVE_NORMAL);

        } else if (id == R.id.button_cancel_collage_image) {

            backButtonAlertBuilder();
        }
    }

    /**
     * After a gallery selection the fragment is removed but faceGalleryFragment stays set, so back
     * re-adds the gallery for another pick; with no gallery ever shown back behaves as usual.
     */
    @Override
    public void onBackPressed() {

        if (faceGalleryFragment != null && !faceGalleryFragment.isAdded()) {
            addFragment();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Asks whether to save before leaving: yes saves with SAVE_FINISH and closes, no closes
     * without saving, cancel only dismisses the dialog.
     */
    private void backButtonAlertBuilder() {
        isSinglePhoto = false;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);

        builder.setMessage(R.string.saveAlert)
                .setCancelable(true)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        new SaveImageTask().execute(SAVE_FINISH);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                });

        saveImageAlert = builder.create();
        saveImageAlert.show();
    }

    private void selectPhotoAlertBuilder() {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);

        // This dialog cannot be dismissed. The picked image returns with SELECT_IMAGE_DST and
        // replaces bitmapDst, and selectImage runs first so onActivityResult finds a loader with
        // the listener set.
        builder.setMessage(R.string.select_another_photo).setCancelable(false)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                Intent intent = new Intent();
                                intent.setType("image/*");
                                intent.setAction(Intent.ACTION_GET_CONTENT);

                                selectImage();
                                startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_IMAGE_DST);
                            }
                        });

        selectPhotoAlert = builder.create();
        selectPhotoAlert.show();
    }

    // save button
    int SAVE_NORMAL = 3;
    int SAVE_FINISH = 4;

    /**
     * Request code for SaveImageActivity; it matches neither chooser branch in onActivityResult,
     * so its result loads nothing.
     */
    static final int SAVE_IMAGE_ID = 1747;

    /**
     * Clears the highlight on all four slots, then highlights one; index must be 0 to 3.
     */
    void setSelectedFooterButton(int index) {
        selectedMode = index;
        for (ImageView view : imageViewFooter) {
            view.setBackgroundResource(android.R.color.transparent);
        }
        imageViewFooter[index].setBackgroundResource(R.color.colorAccent);
    }

    /**
     * Each call replaces the loader, and with it any image request in progress.
     */
    void selectImage() {
        imageLoader = new ImageLoader(this);
        imageLoader.setListener(imageLoadedListener);
    }

    /**
     * Cancelled results are ignored; the loader is created if missing so its listener is set
     * before the intent reaches it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {

            if (imageLoader == null) {
                selectImage();
            }

            if (requestCode == SELECT_IMAGE_SRC) {

                selectImageMode = SELECT_IMAGE_SRC;
                imageLoader.getImageFromIntent(data);

            }

            if (requestCode == SELECT_IMAGE_DST) {

                selectImageMode = SELECT_IMAGE_DST;
                imageLoader.getImageFromIntent(data);

            }
        }
    }

    /**
     * Rebuilds all result bitmaps, then runs two passes: FaceSwapJNI.init and a mode-1 CloneTask
     * put the b2 face onto bitmapOut from b1, then the roles swap for a mode-2 CloneTask into
     * bitmapOut2. The tasks run on AsyncTask.SERIAL_EXECUTOR, so the second clone starts only
     * after the first finishes. Needs faceRect, faceRect1, allLandmarks and allLandmarks2 already
     * set.
     */
    void swap(Bitmap b1, Bitmap b2) {

        // The views let go of the bitmaps recycled below; the second pass gives them the new ones.
        imageViewMain.setImageBitmap(null);
        for (ImageView view : imageViewFooter) {
            view.setImageBitmap(null);
        }

        // Thumbnails are rebuilt from b1 and b2 at 40% of each side, because the chosen pair may
        // come from different bitmaps than before.
        if (bitmapSrcSmall != null) {
            bitmapSrcSmall.recycle();
        }

        int w = (int) (b1.getWidth() * 0.4f), h = (int) (b1.getHeight() * 0.4f);

        bitmapSrcSmall = Bitmap.createScaledBitmap(b1, w, h, false);

        if (bitmapDstSmall != null) {
            bitmapDstSmall.recycle();
        }

        w = (int) (b2.getWidth() * 0.4f);
        h = (int) (b2.getHeight() * 0.4f);

        bitmapDstSmall = Bitmap.createScaledBitmap(b2, w, h, false);

        // After these recycles every null-or-recycled check below is true, so all four result
        // bitmaps are rebuilt on each call.
        if (bitmapOut != null && !bitmapOut.isRecycled()) {
            bitmapOut.recycle();
        }

        if (bitmapOut2 != null && !bitmapOut2.isRecycled()) {
            bitmapOut2.recycle();
        }

        if (bitmapOutFace1 != null && !bitmapOutFace1.isRecycled()) {
            bitmapOutFace1.recycle();
        }

        if (bitmapOutFace2 != null && !bitmapOutFace2.isRecycled()) {
            bitmapOutFace2.recycle();
        }

        if (bitmapOut == null || bitmapOut.isRecycled()) {

            // The copy must be mutable because CloneTask draws into it with a Canvas.
            bitmapOut = b1.copy(Bitmap.Config.ARGB_8888, true);
        }

        if (bitmapOutFace1 == null || bitmapOutFace1.isRecycled()) {
            // Face-sized work bitmap matching the widened faceRect; CloneTask draws it back at
            // faceRect's top-left.
            bitmapOutFace1 = Bitmap.createBitmap(faceRect.width(), faceRect.height(), Bitmap.Config.ARGB_8888);
        }

        // Landmarks are passed flattened as x,y pairs; the first face's rect comes first, then the
        // other face's.
        FaceSwapJNI.init(width, height, b1, b2, bitmapOutFace1, listToArr(allLandmarks), listToArr(allLandmarks2), path, faceRect.left, faceRect.top, faceRect.width(), faceRect.height(), faceRect1.left, faceRect1.top, faceRect1.width(), faceRect1.height());

        new CloneTask(b1, bitmapOutFace1, bitmapOut, faceRect, listToArr(allLandmarks), 1).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        // bitmapOut2 was recycled or is null, so this branch always runs and picks the second
        // pass's target.
        if (bitmapOut2 == null || bitmapOut2.isRecycled()) {

            // With one photo both faces are in the same picture, so the second pass works on
            // bitmapOut itself and there is one result.
            if (isSinglePhoto) {
                bitmapOut2 = bitmapOut;
            } else {
                bitmapOut2 = b2.copy(Bitmap.Config.ARGB_8888, true);
            }
        }

        if (bitmapOutFace2 == null || bitmapOutFace2.isRecycled()) {
            bitmapOutFace2 = Bitmap.createBitmap(faceRect1.width(), faceRect1.height(), Bitmap.Config.ARGB_8888);
        }

        // The second pass swaps every role: the second picture with its own landmarks and
        // faceRect1 first, the first picture's data second.
        FaceSwapJNI.init(width, height, isSinglePhoto ? bitmapOut : b2, b1, bitmapOutFace2, listToArr(allLandmarks2), listToArr(allLandmarks), path, faceRect1.left, faceRect1.top, faceRect1.width(), faceRect1.height(), faceRect.left, faceRect.top, faceRect.width(), faceRect.height());

        new CloneTask(isSinglePhoto ? bitmapOut : b2, bitmapOutFace2, isSinglePhoto ? bitmapOut : bitmapOut2, faceRect1, listToArr(allLandmarks2), 2).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Face crops shown in the gallery: all crops from the first bitmap, tagged "src", then all
     * from the second, tagged "dst", in detection order.
     */
    private ArrayList<FaceGridItem> bitmapList = new ArrayList<>();

    /**
     * Shows the face gallery, reusing a fragment already registered under its tag, else creating
     * one with bitmapList and a listener.
     */
    void addFragment() {

        final FragmentManager fm = getSupportFragmentManager();
        faceGalleryFragment = (FaceGalleryFragment) fm.findFragmentByTag(FaceGalleryFragment.TAG_FRAGMENT);

        if (faceGalleryFragment == null) {
            faceGalleryFragment = new FaceGalleryFragment();
            faceGalleryFragment.setGridItemList(bitmapList);
            faceGalleryFragment.setFaceGridListener(new FaceGalleryFragment.FaceGridListener() {
                @Override
                public void onFaceSelected(ArrayList<Integer> indexList) {
                    // The chosen pair starts the swap, and the gallery is removed;
                    // commitAllowingStateLoss lets the removal go through even after the activity
                    // state is saved.
                    arrangeSwapParameters(indexList);

                    FragmentTransaction ft = fm.beginTransaction();
                    ft.remove(faceGalleryFragment);
                    ft.commitAllowingStateLoss();
                }

                @Override
                public void onCancel() {
                }
            });

            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.face_grid_fragment_container, faceGalleryFragment, FaceGalleryFragment.TAG_FRAGMENT);
            ft.commit();
        } else {
            getSupportFragmentManager().beginTransaction().show(faceGalleryFragment).commit();
        }
    }

    /**
     * Turns two gallery positions into face indexes and source flags. With srcRects 3 and dstRects
     * 2, positions [1, 4] give ind1 = 1 % 3 = 1 from the source and ind2 = (4 - 3) % 2 = 1 from
     * the destination. Only the first two entries are read, and a tag other than "src" or "dst"
     * leaves index 0 on the source.
     */
    private void arrangeSwapParameters(ArrayList<Integer> selectedIndexList) {

        int ind1 = 0;
        boolean isSrc1 = true;
        int ind2 = 0;
        boolean isSrc2 = true;

        if (bitmapList.get(selectedIndexList.get(0)).tag.equals("src")) {
            ind1 = selectedIndexList.get(0) % srcRects;
            isSrc1 = true;
        } else if (bitmapList.get(selectedIndexList.get(0)).tag.equals("dst")) {
            ind1 = (selectedIndexList.get(0) - srcRects) % dstRects;
            isSrc1 = false;
        }

        if (bitmapList.get(selectedIndexList.get(1)).tag.equals("src")) {
            ind2 = selectedIndexList.get(1) % srcRects;
            isSrc2 = true;
        } else if (bitmapList.get(selectedIndexList.get(1)).tag.equals("dst")) {
            ind2 = (selectedIndexList.get(1) - srcRects) % dstRects;
            isSrc2 = false;
        }

        // state false makes the task run detection again on each chosen bitmap before requesting
        // its landmarks.
        new FaceDetectAndSwapTask(false, bitmapSrc, ind1, isSrc1, bitmapDst, ind2, isSrc2).execute();
    }

    /**
     * Same steps as setFaceAlignment1, but fills allLandmarks2 and faceRect1, the second face of a
     * swap.
     */
    private void setFaceAlignment2(int[] faceRectsArr, Bitmap bmp1, int index) {

        faceLandmarks = FaceSwapJNI.getFaceLandmarks(index);
        face = new Face(faceLandmarks, faceRectsArr);
        allLandmarks2 = new ArrayList<>();
        allLandmarks2.addAll(face.getLandmarks());
        faceRect1 = face.getFaceRect();

        // Widening uses the width after the earlier edge moved. Left 100, right 300: left becomes
        // 100 - 25 = 75, then right 300 + 225 / 8 = 328 when the bitmap is wide enough.
        faceRect1.left = Math.max(0, faceRect1.left - faceRect1.width() / 8);
        faceRect1.top = Math.max(0, faceRect1.top - faceRect1.height() / 8);

        faceRect1.right = Math.max(0, Math.min(bmp1.getWidth(), faceRect1.right + faceRect1.width() / 8));
        faceRect1.bottom = Math.max(0, Math.min(bmp1.getHeight(), faceRect1.bottom + faceRect1.height() / 8));

        // Trims the width down to a multiple of 4: in the example width 253 leaves 1, so right
        // becomes 327 and width 252.
        if (faceRect1.width() % 4 != 0) {
            faceRect1.right = faceRect1.right - faceRect1.width() % 4;
        }
    }

    /**
     * Requests landmarks for the face at index, builds a Face with the given left, top, right,
     * bottom array, and stores its landmarks and rect as the first face of a swap. The rect then
     * grows by an eighth of its size on each side, clamped to bmp, and the width is trimmed to a
     * multiple of 4.
     */
    private void setFaceAlignment1(int[] faceRectsArr, Bitmap bmp, int index) {

        faceLandmarks = FaceSwapJNI.getFaceLandmarks(index);
        face = new Face(faceLandmarks, faceRectsArr);

        allLandmarks = new ArrayList<>();
        allLandmarks.addAll(face.getLandmarks());
        faceRect = face.getFaceRect();

        faceRect.left = Math.max(0, faceRect.left - faceRect.width() / 8);
        faceRect.top = Math.max(0, faceRect.top - faceRect.height() / 8);

        faceRect.right = Math.max(0, Math.min(bmp.getWidth(), faceRect.right + faceRect.width() / 8));
        faceRect.bottom = Math.max(0, Math.min(bmp.getHeight(), faceRect.bottom + faceRect.height() / 8));

        if (faceRect.width() % 4 != 0) {
            faceRect.right = faceRect.right - faceRect.width() % 4;
        }
    }

    /**
     * Opens SaveImageActivity with the saved path and sharing options; the interstitial flag needs
     * both the non-pro version and the showInterstitialAds resource. A null path opens nothing.
     */
    void saveNormal(String resultPath) {

        Intent fbIntent = new Intent(context, SaveImageActivity.class);

        if (resultPath != null) {

            fbIntent.putExtra("imagePath",
                    resultPath);
            fbIntent.putExtra("urlFacebookLike",
                    getString(R.string.facebook_like_url));
            fbIntent.putExtra("proVersionUrl",
                    getString(R.string.pro_package));
            fbIntent.putExtra("folder",
                    getString(R.string.directory));
            fbIntent.putExtra("twitter_message",
                    getString(R.string.hashtag_twitter) + " ");
            fbIntent.putExtra("should_show_ads",
                    !CommonLibrary.isAppPro(context));
            fbIntent.putExtra("show_inter_ad",
                    !CommonLibrary.isAppPro(context)
                            && context.getResources().getBoolean(R.bool.showInterstitialAds));
            startActivityForResult(fbIntent, SAVE_IMAGE_ID);
        }
    }

    /**
     * Writes the shown result as JPEG quality 90 to a file named after the current time in
     * milliseconds. R.string.directory is joined with no separators added, so it has to start and
     * end with one. When writing fails the file is removed and null is returned.
     */
    private String saveBitmap() {

        String twitterUploadFile = String.valueOf(System.currentTimeMillis());

        String resultPath = Environment
                .getExternalStorageDirectory().toString() + getString(R.string.directory) + twitterUploadFile + ".jpg";
        File f = new File(resultPath);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(resultPath)) {

            // ID_SRC also writes bitmapOut, the first result, not the untouched source picture.
            if (selectedMode == ID_SRC || selectedMode == ID_OUT) {
                bitmapOut.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } else {
                bitmapOut2.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }

            // The try-with-resources block closes the stream after this flush, including when
            // compress throws.
            out.flush();

        } catch (Exception e) {
            e.printStackTrace();
            f.delete();
            return null;
        }

        return resultPath;
    }

    /**
     * Flattens landmarks into [x0, y0, x1, y1, ...]; the int cast truncates, so (12.7, 30.2)
     * becomes 12, 30.
     */
    private int[] listToArr(List<Landmark> list) {
        int[] arr = new int[list.size() * 2];

        for (int i = 0; i < list.size(); i++) {
            arr[i * 2] = (int) list.get(i).getPosition().x;
            arr[i * 2 + 1] = (int) list.get(i).getPosition().y;
        }
        return arr;
    }

    /**
     * Decodes the photos from the intent extras into bitmapSrc and bitmapDst and sets
     * isSinglePhoto, then starts detection. It needs two parameters: the extras bundle and the
     * saved state.
     */
    class BitmapWorkerTask extends MyAsyncTask2<Bundle, Void, Void> {

        Bundle data;
        ProgressDialog progressDialog;
        Bundle savedInstanceState;

        @Override
        protected void onPreExecute() {

            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.collage_lib_loading_message));
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Bundle... params) {

            data = params[0];
            savedInstanceState = params[1];

            // photo_id_list and photo_orientation_list are read as parallel arrays: entry i of
            // each describes the same photo.
            long[] selectedImageList = data.getLongArray("photo_id_list");
            int[] selectedImageOrientationList = data.getIntArray("photo_orientation_list");

            // Without an id list the task falls back to a single file path; with neither, both
            // bitmaps stay as they were.
            if (selectedImageList == null) {

                String selectedImagePath = data.getString("selected_image_path");

                if (selectedImagePath != null) {

                    int maxDivider = 3;

                    int requiredSize = Utility.maxSizeForDimension(context, maxDivider, UPPER_SIZE_FOR_LOAD);
                    bitmapSrc = Utility.decodeFile(selectedImagePath, requiredSize, false);
                    // One picture, as with a single id: it is the destination too, in single-photo
                    // mode.
                    bitmapDst = Utility.decodeFile(selectedImagePath, requiredSize, false);
                    isSinglePhoto = true;
                }

            } else {

                int maxDivider = 3;

                int requiredSize = Utility.maxSizeForDimension(context, maxDivider, UPPER_SIZE_FOR_LOAD);
                // Only the first id becomes the source; an immutable result is first copied to a
                // mutable ARGB_8888 bitmap.
                Bitmap b = Utility.getScaledBitmapFromId(context, selectedImageList[0], selectedImageOrientationList[0], requiredSize, false);

                if (!b.isMutable()) {
                    Bitmap c = b.copy(Bitmap.Config.ARGB_8888, true);
                    bitmapSrc = Bitmap.createScaledBitmap(c, c.getWidth(), c.getHeight(), false);
                    c.recycle();
                } else {
                    bitmapSrc = Bitmap.createScaledBitmap(b, b.getWidth(), b.getHeight(), false);
                }

                b.recycle();

                if (selectedImageList.length == 1) {
                    // A single id is decoded a second time so source and destination are separate
                    // bitmaps.
                    bitmapDst = Utility.getScaledBitmapFromId(context, selectedImageList[0], selectedImageOrientationList[0], requiredSize, false);
                    isSinglePhoto = true;

                } else if (selectedImageList.length > 1) {

                    // The second id becomes the destination; ids after the second are not read.
                    Bitmap a = Utility.getScaledBitmapFromId(context, selectedImageList[1], selectedImageOrientationList[1], requiredSize, false);

                    if (!a.isMutable()) {
                        Bitmap d = a.copy(Bitmap.Config.ARGB_8888, true);
                        bitmapDst = Bitmap.createScaledBitmap(d, d.getWidth(), d.getHeight(), false);
                    } else {
                        bitmapDst = Bitmap.createScaledBitmap(a, a.getWidth(), a.getHeight(), false);
                    }

                    a.recycle();
                    isSinglePhoto = false;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            try {
                // A failed dismiss is ignored so detection still starts.
                progressDialog.dismiss();
            } catch (Exception e) {

            }

            new FaceDetectionTask(false, bitmapSrc, bitmapDst).execute();
        }
    }

    /**
     * One clone pass: FaceSwapJNI.seamlessClone gets the source bitmap, the face-sized bitmap,
     * landmarks and rect. The face bitmap is then drawn onto out at rect's top-left, so only that
     * rectangle of out changes. Mode 1 is the first pass and mode 2 the second.
     */
    public class CloneTask extends AsyncTask<Void, Void, Void> {

        Bitmap b1, b2, out;
        Rect rect;
        int[] landmarks;
        int mode;

        public CloneTask(Bitmap bmp, Bitmap bmp1, Bitmap out, Rect faceRect, int[] landmarks, int mode) {
            b1 = bmp;
            b2 = bmp1;
            this.out = out;
            rect = faceRect;
            this.landmarks = landmarks;
            this.mode = mode;
        }

        @Override
        protected Void doInBackground(Void... params) {
            FaceSwapJNI.seamlessClone(b1, b2, landmarks, rect.left, rect.top, rect.width(), rect.height());
            Canvas c = new Canvas(out);
            c.drawBitmap(b2, rect.left, rect.top, null);
            return null;
        }

        @Override
        protected void onPreExecute() {
            swapDialog.setMessage(getString(R.string.swapping));
            // The second pass finds the dialog already up from the first and leaves it.
            if (swapDialog != null && !swapDialog.isShowing()) {
                swapDialog.show();
            }
        }

        @Override
        protected void onPostExecute(Void result) {

            // A single photo gets no thumbnail after the first pass because the second pass still
            // writes into the same bitmap; its thumbnail is made after mode 2.
            if (mode == 1) {
                if (!isSinglePhoto) {
                    if (bitmapOutSmall != null) {
                        bitmapOutSmall.recycle();
                    }

                    int w = (int) (out.getWidth() * 0.4f), h = (int) (out.getHeight() * 0.4f);

                    bitmapOutSmall = Bitmap.createScaledBitmap(out, w, h, false);
                }

            } else if (mode == 2) {

                if (isSinglePhoto) {

                    if (bitmapOutSmall != null) {
                        bitmapOutSmall.recycle();
                    }

                    int w = (int) (out.getWidth() * 0.4f), h = (int) (out.getHeight() * 0.4f);

                    bitmapOutSmall = Bitmap.createScaledBitmap(out, w, h, false);

                } else {

                    if (bitmapOutSmall2 != null) {
                        bitmapOutSmall2.recycle();
                    }

                    int w = (int) (out.getWidth() * 0.4f), h = (int) (out.getHeight() * 0.4f);

                    bitmapOutSmall2 = Bitmap.createScaledBitmap(out, w, h, false);
                }

                // With one photo there is one source and one result, so slots 0 and 3 are hidden.
                if (isSinglePhoto) {
                    imageViewFooter[0].setVisibility(View.INVISIBLE);
                    imageViewFooter[3].setVisibility(View.INVISIBLE);
                } else {
                    imageViewFooter[0].setVisibility(View.VISIBLE);
                    imageViewFooter[3].setVisibility(View.VISIBLE);
                }

                // Only the last pass refreshes the views, so they show both faces swapped, with
                // the first result selected.
                imageViewMain.setImageBitmap(bitmapOut);
                imageViewFooter[0].setImageBitmap(bitmapSrcSmall);
                imageViewFooter[1].setImageBitmap(bitmapDstSmall);
                imageViewFooter[2].setImageBitmap(bitmapOutSmall);
                imageViewFooter[3].setImageBitmap(bitmapOutSmall2);

                setSelectedFooterButton(ID_OUT);

                mAttacher.update();

                if (swapDialog != null && swapDialog.isShowing()) {
                    try {
                        swapDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Swaps a user-chosen pair of faces: each face comes from the first or the second picture by
     * its flag and is addressed by its index in faceRects or faceRects1. Returns 0 on success, -1
     * when no face is found in the first chosen bitmap, and -2 for the second.
     */
    public class FaceDetectAndSwapTask extends AsyncTask<Void, Void, Integer> {

        Bitmap bmp, bmp1;
        int index, index1;
        boolean state, isSrc1, isSrc2;

        /**
         * For each of the two slots the constructor takes bmp when that slot's flag is true and
         * bmp1 otherwise.
         */
        public FaceDetectAndSwapTask(boolean _state, Bitmap bmp, int index, boolean isSrc1, Bitmap bmp1, int index1, boolean isSrc2) {
            // With isSrc1 and isSrc2 both false, both slots hold bmp1 and the pair comes from the
            // second picture alone.
            state = _state;

            if (isSrc1) {
                this.bmp = bmp;
            } else {
                this.bmp = bmp1;
            }

            if (isSrc2) {
                this.bmp1 = bmp;
            } else {
                this.bmp1 = bmp1;
            }

            this.index = index;
            this.index1 = index1;

            this.isSrc1 = isSrc1;
            this.isSrc2 = isSrc2;
        }

        @Override
        protected Integer doInBackground(Void... params) {

            // Detection runs on each bitmap right before its landmarks are requested, so
            // getFaceLandmarks follows initFaceDetection on the same bitmap.
            if (!state) {
                int faceCount = FaceSwapJNI.initFaceDetection(bmp, SelectPhotoActivity.path);
                if (faceCount == 0) {
                    return -1;
                }
            }

            int[] faceRectArr1 = new int[4];

            // The rect is read from the lists stored by FaceDetectionTask, not from this new
            // detection.
            if (isSrc1) {
                faceRectArr1[0] = faceRects[index].left;
                faceRectArr1[1] = faceRects[index].top;
                faceRectArr1[2] = faceRects[index].right;
                faceRectArr1[3] = faceRects[index].bottom;
            } else {
                faceRectArr1[0] = faceRects1[index].left;
                faceRectArr1[1] = faceRects1[index].top;
                faceRectArr1[2] = faceRects1[index].right;
                faceRectArr1[3] = faceRects1[index].bottom;
            }

            setFaceAlignment1(faceRectArr1, bmp, index);

            if (!state) {
                int faceCount = FaceSwapJNI.initFaceDetection(bmp1, SelectPhotoActivity.path);
                if (faceCount == 0) {
                    return -2;
                }
            }

            int[] faceRectArr2 = new int[4];

            if (isSrc2) {
                faceRectArr2[0] = faceRects[index1].left;
                faceRectArr2[1] = faceRects[index1].top;
                faceRectArr2[2] = faceRects[index1].right;
                faceRectArr2[3] = faceRects[index1].bottom;
            } else {
                faceRectArr2[0] = faceRects1[index1].left;
                faceRectArr2[1] = faceRects1[index1].top;
                faceRectArr2[2] = faceRects1[index1].right;
                faceRectArr2[3] = faceRects1[index1].bottom;
            }

            setFaceAlignment2(faceRectArr2, bmp1, index1);

            return 0;
        }

        @Override
        protected void onPreExecute() {
            if (!pd.isShowing()) {
                pd.show();
            }
        }

        @Override
        protected void onPostExecute(Integer result) {

            // Acts only while pd is showing; a dismiss or swap failure is caught and only printed.
            if (result == 0) {
                if (pd.isShowing()) {
                    try {
                        pd.dismiss();
                        swap(bmp, bmp1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (pd.isShowing()) {
                    try {
                        pd.dismiss();
                        Toast msg = Toast.makeText(context, R.string.failed, Toast.LENGTH_LONG);
                        msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
                        msg.show();

                        // The failing picture's slot is highlighted and the full bitmaps fill
                        // slots 0 and 1, with both result slots cleared.
                        if (result == -1) {
                            setSelectedFooterButton(ID_SRC);
                        }

                        if (result == -2) {
                            setSelectedFooterButton(ID_DST);
                        }

                        imageViewFooter[0].setImageBitmap(bmp);
                        imageViewFooter[1].setImageBitmap(bmp1);
                        imageViewFooter[2].setImageBitmap(null);
                        imageViewFooter[3].setImageBitmap(null);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Detects faces in both bitmaps and chooses the next step. It returns 0 after aligning what it
     * can, -1 when a picture has no face, and -3 when a single photo holds only one face. With
     * exactly one face per picture, onPostExecute swaps at once; otherwise it crops the faces into
     * bitmapList and either swaps a pair of two or opens the gallery.
     */
    public class FaceDetectionTask extends AsyncTask<Void, Void, Integer> {

        Bitmap bmp, bmp1;
        boolean state;

        public FaceDetectionTask(boolean _state, Bitmap bmp, Bitmap bmp1) {
            state = _state;
            this.bmp = bmp;
            this.bmp1 =bmp1;
        }

        @Override
        protected Integer doInBackground(Void... params) {

            if (!state) {
                int faceCount = FaceSwapJNI.initFaceDetection(bmp, SelectPhotoActivity.path);
                if (faceCount == 0) {
                    return -1;
                }
            }

            int[] faceRectsArr = FaceSwapJNI.getFaceRect();

            // FaceSwapJNI.getFaceRect gives four ints per face (left, top, right, bottom), so 8
            // ints make two rects.
            srcRects = faceRectsArr.length / 4;
            faceRects = new Rect[srcRects];

            for (int i = 0; i < faceRectsArr.length; i = i + 4) {
                faceRects[i / 4] = new Rect(faceRectsArr[i], faceRectsArr[i + 1], faceRectsArr[i + 2], faceRectsArr[i + 3]);
            }

            // A single photo with two faces needs no second detection: both alignments come from
            // bmp, indexes 0 and 1.
            if (faceRects.length == 2 && isSinglePhoto) {
                //only one photo with two faces

                int[] faceArr1 = {faceRectsArr[0], faceRectsArr[1], faceRectsArr[2], faceRectsArr[3]};
                int[] faceArr2 = {faceRectsArr[4], faceRectsArr[5], faceRectsArr[6], faceRectsArr[7]};

                setFaceAlignment1(faceArr1, bmp, 0);
                setFaceAlignment2(faceArr2, bmp, 1);

            } else {

                if (faceRects.length == 1) {

                    if (isSinglePhoto) {
                        // One face in one photo cannot be swapped, so onPostExecute asks for a
                        // second photo.
                        return -3;
                    }

                    setFaceAlignment1(faceRectsArr, bmp, 0);
                }

                if (!state) {
                    int faceCount = FaceSwapJNI.initFaceDetection(bmp1, SelectPhotoActivity.path);
                    if (faceCount == 0) {
                        return -1;
                    }
                }

                faceRectsArr = FaceSwapJNI.getFaceRect();
                dstRects = faceRectsArr.length / 4;
                faceRects1 = new Rect[dstRects];

                for (int i = 0; i < faceRectsArr.length; i = i + 4) {
                    faceRects1[i / 4] = new Rect(faceRectsArr[i], faceRectsArr[i + 1], faceRectsArr[i + 2], faceRectsArr[i + 3]);
                }

                if (faceRects1.length == 1) {
                    // With one face the array holds exactly four ints, so it can be passed whole
                    // as the rect.
                    setFaceAlignment2(faceRectsArr, bmp1, 0);
                }
            }

            return 0;
        }

        @Override
        protected void onPreExecute() {
            if (!pd.isShowing()) {
                pd.show();
            }
        }

        @Override
        protected void onPostExecute(Integer result) {

            if (result == 0) {
                if (pd.isShowing()) {
                    try {

                        pd.dismiss();

                        // Both pictures have one face and both alignments are set, so the swap
                        // starts at once.
                        if (faceRects.length == 1 && faceRects1.length == 1) {
                            swap(bmp, bmp1);
                        } else if (faceRects.length == 2 && isSinglePhoto) {
                            //if there are exactly two faces in one photo

                            for (FaceGridItem item : bitmapList) {
                                item.btmGrid.recycle();
                            }

                            bitmapList.clear();
                            for (Rect r : faceRects) {
                                int w, h;

                                // Crops are clamped to the bitmap: width 800, left 700 and rect
                                // width 150 reach the edge, so w = 800 - 700 = 100.
                                if (r.left + r.width() >= bitmapSrc.getWidth()) {
                                    w = bitmapSrc.getWidth() - r.left;
                                } else {
                                    w = r.width();
                                }

                                if (r.top + r.height() >= bitmapSrc.getHeight()) {
                                    h = bitmapSrc.getHeight() - r.top;
                                } else {
                                    h = r.height();
                                }

                                Bitmap b = Bitmap.createBitmap(bitmapSrc, Math.max(0, r.left), Math.max(0, r.top), w, h);
                                bitmapList.add(new FaceGridItem(b, "src"));
                            }

                            // Two faces in one photo: crops are built but the gallery is skipped
                            // and positions 0 and 1 are swapped directly.
                            ArrayList<Integer> arrList = new ArrayList<>();
                            arrList.add(0);
                            arrList.add(1);
                            arrangeSwapParameters(arrList);
                        } else if (faceRects.length > 2 && isSinglePhoto) {
                            //if there are more than two faces in one photo

                            for (FaceGridItem item : bitmapList) {
                                item.btmGrid.recycle();
                            }

                            bitmapList.clear();

                            for (Rect r : faceRects) {
                                int w, h;

                                if (r.left + r.width() >= bitmapSrc.getWidth()) {
                                    w = bitmapSrc.getWidth() - r.left;
                                } else {
                                    w = r.width();
                                }

                                if (r.top + r.height() >= bitmapSrc.getHeight()) {
                                    h = bitmapSrc.getHeight() - r.top;
                                } else {
                                    h = r.height();
                                }

                                Bitmap b = Bitmap.createBitmap(bitmapSrc, Math.max(0, r.left), Math.max(0, r.top), w, h);
                                bitmapList.add(new FaceGridItem(b, "src"));
                            }
                            // More than two faces in one photo: the user picks the pair in the
                            // gallery.
                            addFragment();
                        } else {

                            // Two photos with more than one face in either: source crops come
                            // first, then destination crops, which is the order
                            // arrangeSwapParameters expects.
                            for (FaceGridItem item : bitmapList) {
                                item.btmGrid.recycle();
                            }

                            bitmapList.clear();

                            int w, h;
                            for (Rect r : faceRects) {

                                if (r.left + r.width() >= bitmapSrc.getWidth()) {
                                    w = bitmapSrc.getWidth() - r.left;
                                } else {
                                    w = r.width();
                                }

                                if (r.top + r.height() >= bitmapSrc.getHeight()) {
                                    h = bitmapSrc.getHeight() - r.top;
                                } else {
                                    h = r.height();
                                }

                                Bitmap b = Bitmap.createBitmap(bitmapSrc, Math.max(0, r.left), Math.max(0, r.top), w, h);
                                bitmapList.add(new FaceGridItem(b, "src"));
                            }

                            for (Rect r : faceRects1) {

                                if (r.left + r.width() >= bitmapDst.getWidth()) {
                                    w = bitmapDst.getWidth() - r.left;
                                } else {
                                    w = r.width();
                                }

                                if (r.top + r.height() >= bitmapDst.getHeight()) {
                                    h = bitmapDst.getHeight() - r.top;
                                } else {
                                    h = r.height();
                                }

                                Bitmap b = Bitmap.createBitmap(bitmapDst, Math.max(0, r.left), Math.max(0, r.top), w, h);
                                bitmapList.add(new FaceGridItem(b, "dst"));
                            }
                            addFragment();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (pd.isShowing()) {
                    try {
                        pd.dismiss();

                        // Single-photo mode ends and the user is asked for a second photo, which
                        // comes back under SELECT_IMAGE_DST.
                        if (result == -3) {
                            isSinglePhoto = false;
                            selectPhotoAlertBuilder();
                        } else {
                            Toast msg = Toast.makeText(context, R.string.failed, Toast.LENGTH_LONG);
                            msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
                            msg.show();

                            // No face: onBackPressed leaves the activity unless a detached gallery
                            // fragment is held, in which case it reopens the gallery.
                            if (result == -1) {
                                onBackPressed();
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * SAVE bitmap
     */
    private class SaveImageTask extends MyAsyncTask2<Object, Object, Object> {

        /**
         * Set from the first execute argument to SAVE_NORMAL or SAVE_FINISH; any other value saves
         * the file and only starts the media scan.
         */
        int saveMode = 0;
        ProgressDialog progressDialog;
        String resultPath = null;

        @Override
        protected Object doInBackground(Object... arg0) {

            if (arg0 != null) {
                saveMode = (Integer) arg0[0];
            }

            // saveBitmap returns null on failure, which onPostExecute checks before doing anything
            // else.
            resultPath = saveBitmap();

            return null;
        }

        @Override
        protected void onPreExecute() {

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(R.string.saving));
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Object result) {

            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Nothing was saved, so there is nothing to show or scan.
            if (resultPath == null) {
                return;
            }

            // SAVE_FINISH shows a saved message, starts a media scan and closes the activity;
            // SAVE_NORMAL hands the path to SaveImageActivity.
            if (saveMode == SAVE_FINISH) {

                super.onPostExecute(result);

                // showToast
                Toast msg = Toast.makeText(context,
                        getString(R.string.saved) + getString(R.string.faceswap) + getString(R.string.folder), Toast.LENGTH_LONG);
                msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
                msg.show();

                new MyMediaScannerConnectionClient(getApplicationContext(), new File(resultPath), null);
                FaceSwapActivity.this.finish();

            } else if (saveMode == SAVE_NORMAL) {
                saveNormal(resultPath);
            }

            // Reached in both save modes after a successful write.
            new MyMediaScannerConnectionClient(getApplicationContext(), new File(resultPath), null);
        }
    }

    /**
     * Adds one file to the media store: the connection opens on construction, the scan starts once
     * connected, and the connection closes when the scan completes.
     */
    final class MyMediaScannerConnectionClient implements MediaScannerConnection.MediaScannerConnectionClient {
        private String mFilename;
        private String mMimetype;
        private MediaScannerConnection mConn;

        public MyMediaScannerConnectionClient(Context ctx, File file, String mimetype) {
            mFilename = file.getAbsolutePath();
            mConn = new MediaScannerConnection(ctx, this);
            mConn.connect();
        }

        public void onMediaScannerConnected() {
            // mMimetype is null here; with a null MIME type scanFile infers the type from the
            // file's extension.
            mConn.scanFile(mFilename, mMimetype);
        }

        public void onScanCompleted(String path, Uri uri) {
            mConn.disconnect();
        }
    }
}
