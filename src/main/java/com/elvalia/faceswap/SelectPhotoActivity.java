/*
 * Runs the app's start screen: it prepares files for native face-swap code on a background thread,
 * shows a face warning dialog on early launches, and opens a multi-pick gallery whose choices go
 * on to FaceSwapActivity. onCreate starts BackgroundTask, which makes a directory, copies shader
 * and data assets into the app's external files directory through copyAssets, and passes the data
 * file path to FaceSwapJNI.initNativeClass. The static path field carries that path, and stays
 * null until the task sets it. The gallery fragment is located by one fixed tag, both on restore
 * and in addGalleryFragment, so the code reuses one instance instead of stacking copies. Clicks
 * reach myClickHandler, and the storage permission check on newer API levels loops back through
 * onRequestPermissionsResult using request code 113.
 */
package com.elvalia.faceswap;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bugsnag.android.Bugsnag;
import com.google.android.gms.ads.InterstitialAd;
import com.elvalia.collagelib.CollageHelper;
import com.elvalia.collagelib.Utility;
import com.elvalia.common_libs.CommonLibrary;
import com.elvalia.gallerylib.GalleryFragment;
import com.elvalia.imagesavelib.ImageUtility;
import com.elvalia.photoactivity.PhotoActivity;
import com.elvalia.promodialog.ButtonPromoEntity;
import com.elvalia.promodialog.PromoButtonHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SelectPhotoActivity extends PhotoActivity {

    /**
     * Three drawable ids, handed to the base class through getShowCaseImageArray.
     */
    int [] showImageResArray = new int[]{R.drawable.show_0,R.drawable.show_1,R.drawable.show_2};

    public static final String TAG = "SelectPhotoActivity";
    /**
     * Absolute path of the copied sp1.dat, assigned on the background thread; it is null until
     * BackgroundTask reaches that step.
     */
    public static String path;
    GalleryFragment galleryFragmentSwap;
    /**
     * Used both when looking up a restored fragment and in addGalleryFragment, so each lookup
     * finds the same fragment.
     */
    String GALLERY_SWAP_TAG = "myFragmentTagSwap";

    ButtonPromoEntity buttonPromoEntity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Bugsnag.init(context);
        // The task starts before super.onCreate and runs alongside the rest of setup; nothing here
        // waits for it.
        new BackgroundTask().execute();
        super.onCreate(savedInstanceState);
        TextView promoButtonText = findViewById(R.id.promo_button_text);
        ImageView promoButtonImage = findViewById(R.id.promo_button_image);

        buttonPromoEntity = PromoButtonHelper.initPromoButton(getApplicationContext(), getString(R.string.directory), promoButtonText, promoButtonImage, 1);

        // With saved state the framework has already recreated the gallery fragment, and a
        // recreated fragment comes back without the listener given to setGalleryListener, so it is
        // hidden and given a listener again.
        if (savedInstanceState != null) {
            FragmentManager fm = getSupportFragmentManager();
            galleryFragmentSwap = (GalleryFragment)fm.findFragmentByTag(GALLERY_SWAP_TAG);
            if(galleryFragmentSwap != null) {
                fm.beginTransaction().hide(galleryFragmentSwap).commitAllowingStateLoss();
                galleryFragmentSwap.setGalleryListener(CollageHelper.createGalleryListener(this,galleryFragmentSwap, interstitial, false));
            }
        } else {
            String faceWarningKey = "face_warning_count";
            SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            int faceWarningCount = appPreferences.getInt(faceWarningKey, 0);

            // The count is only checked and raised on a fresh start, not on recreation. Example: a
            // stored 2 shows the dialog and saves 3, after which the dialog never shows again; a
            // missing key reads as 0, so the dialog appears on the first three fresh launches.
            if (faceWarningCount < 3) {

                showEditDialog();

                faceWarningCount++;
                SharedPreferences.Editor editor = appPreferences.edit();
                editor.putInt(faceWarningKey, faceWarningCount);
                // commit writes synchronously, so the new count is stored before onCreate returns.
                editor.commit();
            }
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_select_face_swap_image;
    }

    @Override
    protected int getToolbarId() {
        return R.id.my_awesome_toolbar;
    }

    @Override
    protected boolean isShowCaseActive() {
        return true;
    }

    @Override
    protected int getShowCaseImageViewId() {
        return R.id.swap_show_case;
    }

    @Override
    protected int[] getShowCaseImageArray() {
        return showImageResArray;
    }

    @Override
    protected int getAdViewId() {
        return R.id.swap_main_ad_id;
    }

    private void showEditDialog() {
        FragmentManager fm = getSupportFragmentManager();
        EditNameDialog editNameDialog = new EditNameDialog();
        editNameDialog.show(fm, "fragment_edit_name");
    }

    @Override
    protected void startShaderActivity() {
        int maxSize = Utility.maxSizeForDimension(context, 1, 650f);
        Intent shaderActivityIntent = new Intent(getApplicationContext(), FaceSwapActivity.class);
        shaderActivityIntent.putExtra("selected_image_path", imageLoader.selectedImagePath);
        shaderActivityIntent.putExtra("isSession", false);
        shaderActivityIntent.putExtra("MAX_SIZE", maxSize);
        Utility.logFreeMemory(context);
        // Request code 45 tags this launch so its result can be told apart from others in the
        // result callback.
        startActivityForResult(shaderActivityIntent, 45);
    }

    @Override
    protected int galleryFragmentContainerId() {
        return R.id.colmir_gallery_fragment_container;
    }

    public void openFaceCollage() {
        // Runtime storage permission only exists from API 23. If the check fails, the user is told
        // and the gallery is not opened; a grant for code 113 calls this method again.
        if (Build.VERSION.SDK_INT >= 23) {
            boolean permission = checkPermission(113);
            Log.e(TAG, "permission = " + permission);
            if (!permission) {
                Toast.makeText(this, "You need to give permission to read and write to sdcard to be able to use this app!", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // The gallery's interstitial is enabled only when the app is not the pro edition.
        galleryFragmentSwap = addGalleryFragment(R.id.swap_gallery_fragment_container, interstitial, !CommonLibrary.isAppPro(context));
        galleryFragmentSwap.setCollageSingleMode(false);

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 113: {
                // Anything other than a grant, including an empty result array from a cancelled
                // request, does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openFaceCollage();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Reuses the fragment already registered under GALLERY_SWAP_TAG, or adds a new one to the
     * given container. commitAllowingStateLoss avoids an exception if the activity state was
     * already saved, at the cost of possibly losing the transaction. Both branches install a fresh
     * listener so it holds the current interstitial and showInter values.
     */
    private GalleryFragment addGalleryFragment(int gallery_fragment_container, InterstitialAd interstitial, boolean showInter) {
        FragmentManager fm = getSupportFragmentManager();
        GalleryFragment galleryFragment = (GalleryFragment) fm.findFragmentByTag(GALLERY_SWAP_TAG);
        if (galleryFragment == null) {
            galleryFragment = new GalleryFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(gallery_fragment_container, galleryFragment, GALLERY_SWAP_TAG);
            ft.commitAllowingStateLoss();
            galleryFragment.setGalleryListener(createGalleryListener(this, galleryFragment, interstitial, showInter));
            View container = findViewById(gallery_fragment_container);
            // Raises the container above its sibling views so the newly added gallery draws over
            // the screen content.
            container.bringToFront();
        } else {
            galleryFragment.setGalleryListener(createGalleryListener(this, galleryFragment, interstitial, showInter));
            getSupportFragmentManager().beginTransaction().show(galleryFragment).commitAllowingStateLoss();
        }
        // Limits are set on every call, so a reused fragment also allows at most two picks.
        galleryFragment.setLimitMax(2);
        galleryFragment.setLimitMin(0);


        return galleryFragment;

    }

    /**
     * Builds the listener the gallery calls back into. Only the multi-image confirmation and the
     * cancel callbacks do anything; the single-image and remove-fragment callbacks are left empty.
     */
    static GalleryFragment.GalleryListener createGalleryListener(final FragmentActivity activity, final GalleryFragment galleryFragment, final InterstitialAd interstitial, final boolean showInter) {
        GalleryFragment.GalleryListener galleryListener = new GalleryFragment.GalleryListener() {

            @Override
            public void onGalleryOkSingleImage(long imageIdList, int orientationList, boolean isScrapBook, boolean isShape) {
            }

            @Override
            public void onGalleryOkImageArrayRemoveFragment(long[] imageIdList, int[] orientationList, boolean isScrapBook, boolean allowToAddMoreImage) {
            }

            @Override
            public void onGalleryOkImageArray(long[] imageIdList, int[] orientationList, boolean isScrapBook, boolean allowToAddMoreImage) {
                // Picked image ids, their orientations and the scrapbook flag are passed as
                // extras; FaceSwapActivity is started without asking for a result.
                Intent intent = new Intent(activity, FaceSwapActivity.class);
                intent.putExtra("photo_id_list", imageIdList);
                intent.putExtra("photo_orientation_list", orientationList);
                intent.putExtra("is_scrap_book", isScrapBook);
                activity.startActivity(intent);
            }

            @Override
            public void onGalleryCancel() {
                // Cancel hides the fragment rather than removing it, so the next
                // addGalleryFragment finds it by tag and shows it again.
                activity.getSupportFragmentManager().beginTransaction().hide(galleryFragment).commitAllowingStateLoss();
                // The ad is shown only when requested and when an interstitial object exists.
                if(showInter && interstitial != null) {
                    ImageUtility.displayInterStitialWithSplashScreen(interstitial, activity, ImageUtility.SPLASH_TIME_OUT_DEFAULT, "COLLAGE_GALLERY_CLOSED");
                }
            }
        };
        return galleryListener;
    }

    @Override
    public void myClickHandler(View view) {
        // Dispatches on the id of the clicked view; ids that match no branch are ignored.
        int id = view.getId();

        if(id == R.id.colmir_mirror){
            openFaceCollage();
        } else if(id == R.id.colmir_collage) {
            openCollage(false,false,false);
        } else if(id == R.id.colmir_rate) {
            Intent intentRateMe = new Intent(Intent.ACTION_VIEW);

            // Picks the store link scheme: the Amazon app store when Utility.getAmazonMarket says
            // so, otherwise the Play Store market scheme, both with the lowercased package name.
            if(Utility.getAmazonMarket(context)) {
                intentRateMe.setData(Uri.parse("amzn://apps/android?p=" + getPackageName().toLowerCase()));
            } else {
                intentRateMe.setData(Uri.parse("market://details?id=" + getPackageName().toLowerCase()));
            }

            startActivity(intentRateMe);
        } else if(id == R.id.promo_button_image) {
            PromoButtonHelper.clickHandlerForPromoButton(buttonPromoEntity, this);
        }
    }

    @Override
    public void onBackPressed() {
        // While the gallery is showing, Back goes to the fragment instead of closing the activity.
        if(galleryFragmentSwap != null && galleryFragmentSwap.isVisible()) {
            galleryFragmentSwap.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Keeps the disk copying off the UI thread. The order matters: copyAssets must finish first,
     * because the path it returns points at the file the native init receives.
     */
    private class BackgroundTask extends AsyncTask<Void,Void,Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            makeEyeColorDir();
            path = copyAssets();
            System.out.println("INIT-1");
            FaceSwapJNI.initNativeClass(path);
            System.out.println("INIT-2");
            return null;
        }
    }

    private void makeEyeColorDir() {
        File eyeColorDir = new File(Environment.getExternalStorageDirectory(), "faceswap");
        eyeColorDir.mkdirs();
    }

    private String copyAssets() {
        // Any existing sp.dat is removed; the data file actually used is sp1.dat.
        File outFile = new File(this.getExternalFilesDir(null), "sp.dat");
        if (outFile.exists()) {
            outFile.delete();
        }

        outFile = new File(this.getExternalFilesDir(null), "sp1.dat");
        // The path is computed before any copying and is returned even if the copy below fails.
        String datPath = outFile.getAbsolutePath();
        // Each shader asset is rewritten on every run, unlike sp1.dat, which is only copied when
        // absent.
        copyShaderFiles("basicShader.vs");
        copyShaderFiles("basicShader.fs");
        copyShaderFiles("maskShader.vs");
        copyShaderFiles("maskShader.fs");
        copyShaderFiles("maskBlurShader.vs");
        copyShaderFiles("maskBlurShader.fs");
        copyShaderFiles("cloneShader.vs");
        copyShaderFiles("cloneShader.fs");


        AssetManager assetManager = getAssets();
        String[] files = null;
        try {
            files = assetManager.list("");
        } catch (IOException e) {
            Log.e("tag", "Failed to get asset file list.", e);
        }
        // Looks for an exact name match in the root asset listing; if the listing failed, files is
        // null and nothing is copied.
        if (files != null) for (String filename : files) {

            if (filename.equals("sp1.dat")) {
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = assetManager.open(filename);
                    // An existing sp1.dat is kept as is; in that case out stays null and only the
                    // input stream is closed.
                    if (!outFile.exists()) {
                        out = new FileOutputStream(outFile);
                        copyFile(in, out);
                    }
                } catch (IOException e) {
                    Log.e("tag", "Failed to copy asset file: " + filename, e);
                    // A partly written copy would be kept by the exists check above, so it goes.
                    if (out != null) {
                        outFile.delete();
                    }
                } finally {
                    // Each stream is closed in its own try, so a failure closing one still lets
                    // the other close.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {

                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {

                        }
                    }
                }
            }
        }

        return datPath;
    }

    /**
     * Copies the root asset named s to a file of the same name in the external files directory.
     * FileOutputStream truncates, so an existing copy is replaced; a name not found in the assets
     * leaves the target untouched.
     */
    private void copyShaderFiles(String s) {

        File outFile = new File(this.getExternalFilesDir(null), s);
        AssetManager assetManager = getAssets();
        String[] files = null;
        try {
            files = assetManager.list("");
        } catch (IOException e) {
            Log.e("tag", "Failed to get asset file list.", e);
        }
        if (files != null) for (String filename : files) {

            if (filename.equals(s)) {
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = assetManager.open(filename);
                    out = new FileOutputStream(outFile);
                    copyFile(in, out);
                } catch (IOException e) {
                    Log.e("tag", "Failed to copy asset file: " + filename, e);
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {

                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {

                        }
                    }
                }
            }
        }
    }

    /**
     * Moves data in 1024-byte chunks until read returns -1, writing only the bytes actually read.
     * Example: a 2500-byte asset is written as 1024, 1024, then 452 bytes. Neither stream is
     * closed here; callers close both.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Declared public static so the fragment framework can recreate it without an enclosing
     * activity instance.
     */
    public static class EditNameDialog extends DialogFragment {

        private EditText mEditText;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.dialog_face_warning, container);
            // Runs before the dialog's content is set, which is when a window feature may still be
            // requested, so the dialog shows without a title bar.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

            View okButton = view.findViewById(R.id.face_warning_dialog_ok);

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getDialog can be null if the fragment is no longer attached to a dialog,
                    // hence the check before dismissing.
                    Dialog d = getDialog();
                    if (d != null) {
                        d.dismiss();
                    }
                }
            });

            return view;
        }

    }
}
