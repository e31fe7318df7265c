package com.elvalia.faceswap;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalia.collagelib.CollageActivity;
import com.elvalia.imagesavelib.SaveImageActivity;
import com.elvalia.photoactivity.PhotoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen (J1-J5) and a picture opened with the app reaching the swap screen (J14). */
@RunWith(RobolectricTestRunner.class)
public class SelectPhotoActivityTest {
    /**
     * Storage permissions that the permission-result callbacks receive; the test grants both on
     * the application shadow before it reports them granted.
     */
    static final String[] PERMS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File photo;

    @Before
    public void serve() throws Exception {
        // Files are served in name order, so a.png becomes media id 1 and b.png becomes media id
        // 2; each picture holds one face in the given rect.
        photo = TestPhotos.write(tmp.getRoot(), "a.png", 200, 150, new int[]{50, 30, 130, 130});
        TestPhotos.write(tmp.getRoot(), "b.png", 200, 150, new int[]{60, 20, 140, 120});
        TestPhotos.serve(tmp.getRoot());
    }

    /** Waits for the AsyncTasks queued so far (the serial executor runs them in turn). */
    @After
    public void settle() throws Exception {
        FutureTask<Void> done = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        // The marker task only completes after every task queued ahead of it, so get() either
        // returns once they are done or throws TimeoutException after 10 seconds.
        done.get(10, TimeUnit.SECONDS);
    }

    SelectPhotoActivity launch() {
        // setup() runs create, start and resume; idling the main looper afterwards runs whatever
        // messages those steps posted.
        SelectPhotoActivity a = Robolectric.buildActivity(SelectPhotoActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return a;
    }

    static Intent next(Activity a) {
        // Robolectric removes the intent it returns here, so successive calls yield successively
        // started activities, and a call yields null when none is left.
        return shadowOf(a).getNextStartedActivity();
    }

    /** Taps the gallery's cells in order, then OK. */
    static void pick(Fragment gallery, int... cells) {
        // Cell indices are child positions in the grid, and the tap order becomes the order of ids
        // in the resulting intent.
        RecyclerView grid = (RecyclerView) gallery.getView().findViewById(R.id.gallery_recycler_view);
        for (int cell : cells) {
            grid.getChildAt(cell).performClick();
        }
        gallery.getView().findViewById(R.id.gallery_ok).performClick();
    }

    static int shownRes(ImageView view) {
        // Gives the resource id the drawable was created from, so a test can tell which showcase
        // image is displayed.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void mainScreenShowsAndPreparesTheModel() throws Exception {
        // Clearing the static path first means the check below proves that this launch set it.
        SelectPhotoActivity.path = null;
        SelectPhotoActivity a = launch();
        // A plain launch, with no image in its intent, starts no other activity.
        assertNull(next(a));
        assertEquals("Face Swap", ((Toolbar) a.findViewById(R.id.my_awesome_toolbar)).getTitle());
        ImageView showCase = (ImageView) a.findViewById(R.id.swap_show_case);
        assertEquals(R.drawable.show_0, shownRes(showCase));
        // After three seconds of main-looper time, the showcase has moved from show_0 to show_1.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(R.drawable.show_1, shownRes(showCase));
        assertEquals("Face swap", ((TextView) a.findViewById(R.id.colmir_mirror)).getText());
        assertEquals("Collage", ((TextView) a.findViewById(R.id.colmir_collage)).getText());
        assertEquals("Rate", ((TextView) a.findViewById(R.id.colmir_rate)).getText());
        assertEquals(a.buttonPromoEntity.name, ((TextView) a.findViewById(R.id.promo_button_text)).getText());
        assertNotNull(((ImageView) a.findViewById(R.id.promo_button_image)).getDrawable());
        assertEquals("Ad", ((TextView) ((ViewGroup) a.findViewById(R.id.swap_main_ad_id)).getChildAt(0)).getText());

        // Waits for the background copy of the sp1.dat asset; the copy is complete when its length
        // equals the asset stream's available byte count.
        settle();
        File model = new File(a.getExternalFilesDir(null), "sp1.dat");
        assertEquals(model.getAbsolutePath(), SelectPhotoActivity.path);
        assertEquals(a.getAssets().open("sp1.dat").available(), model.length());
    }

    @Test
    public void faceWarningOnFirstThreeFreshLaunchesOnly() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Four fresh launches: the warning shows for i = 0, 1 and 2, and the stored counter goes
        // 1, 2, 3 and then stays at 3.
        for (int i = 0; i < 4; i++) {
            ActivityController<SelectPhotoActivity> c = Robolectric.buildActivity(SelectPhotoActivity.class).setup();
            FragmentManager fm = c.get().getSupportFragmentManager();
            DialogFragment warning = (DialogFragment) fm.findFragmentByTag("fragment_edit_name");
            assertEquals(i < 3, warning != null);
            assertEquals(Math.min(i + 1, 3), prefs.getInt("face_warning_count", 0));
            if (warning != null) {
                assertTrue(warning.getDialog().isShowing());
                warning.getView().findViewById(R.id.face_warning_dialog_ok).performClick();
                // The OK click only removes the dialog fragment once the main looper has run.
                shadowOf(getMainLooper()).idle();
                assertNull(fm.findFragmentByTag("fragment_edit_name"));
            } else {
                // Even with the counter reset to 0, recreating the activity shows no warning,
                // because a recreate is not a fresh launch.
                prefs.edit().putInt("face_warning_count", 0).commit();
                c.recreate();
                assertNull(c.get().getSupportFragmentManager().findFragmentByTag("fragment_edit_name"));
            }
        }
    }

    @Test
    public void faceSwapGalleryAfterPermission() {
        SelectPhotoActivity a = launch();
        FragmentManager fm = a.getSupportFragmentManager();
        View swap = a.findViewById(R.id.colmir_mirror);
        swap.performClick();
        // Tapping face swap without permission asks for it with request code 113 and shows a toast
        // mentioning the permission.
        assertEquals(113, shadowOf(a).getLastRequestedPermission().requestCode);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("permission"));
        // A denial arrives as a single result entry, and no gallery fragment is added.
        a.onRequestPermissionsResult(113, PERMS, new int[]{PERMISSION_DENIED});
        shadowOf(getMainLooper()).idle();
        assertNull(fm.findFragmentByTag("myFragmentTagSwap"));

        // The grant has to be in place before the callback, so that the activity's own permission
        // check agrees with the result array.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
        a.onRequestPermissionsResult(113, PERMS, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        shadowOf(getMainLooper()).idle();
        Fragment gallery = fm.findFragmentByTag("myFragmentTagSwap");
        assertEquals(R.id.swap_gallery_fragment_container, gallery.getId());
        assertTrue(gallery.isVisible());
        // Tapping cell 1 and then cell 0 gives ids {2, 1}; the generated PNGs carry no EXIF
        // rotation, so both orientations are 0.
        pick(gallery, 1, 0);
        Intent swapIntent = next(a);
        assertEquals(FaceSwapActivity.class.getName(), swapIntent.getComponent().getClassName());
        assertArrayEquals(new long[]{2, 1}, swapIntent.getLongArrayExtra("photo_id_list"));
        assertArrayEquals(new int[]{0, 0}, swapIntent.getIntArrayExtra("photo_orientation_list"));
        // The default is true, so reading false proves that the extra was actually set.
        assertFalse(swapIntent.getBooleanExtra("is_scrap_book", true));

        // Back hides the gallery instead of finishing the activity, and a ProgressDialog is the
        // latest dialog afterwards.
        a.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertTrue(gallery.isHidden());
        assertFalse(a.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        swap.performClick();
        shadowOf(getMainLooper()).idle();
        // Tapping again shows the same fragment instance rather than adding a new one.
        assertSame(gallery, fm.findFragmentByTag("myFragmentTagSwap"));
        assertTrue(gallery.isVisible());
        gallery.getView().findViewById(R.id.gallery_back).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(gallery.isHidden());
    }

    @Test
    public void collageOfTwoPhotosSaved() {
        // Granting before launch lets the collage tap open the gallery without asking for
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
        SelectPhotoActivity a = launch();
        a.findViewById(R.id.colmir_collage).performClick();
        shadowOf(getMainLooper()).idle();
        Fragment gallery = a.getSupportFragmentManager().findFragmentByTag(PhotoActivity.COLLAGE_GALLERY_TAG);
        assertEquals(R.id.colmir_gallery_fragment_container, gallery.getId());
        pick(gallery, 0, 1);
        Intent collageIntent = next(a);
        assertEquals(CollageActivity.class.getName(), collageIntent.getComponent().getClassName());
        assertArrayEquals(new long[]{1, 2}, collageIntent.getLongArrayExtra("photo_id_list"));

        // CollageActivity is started with the gallery's intent, and saving hands the picture to
        // SaveImageActivity.
        CollageActivity collage = Robolectric.buildActivity(CollageActivity.class, collageIntent).setup().get();
        collage.findViewById(R.id.collage_save).performClick();
        Intent saved = next(collage);
        assertEquals(SaveImageActivity.class.getName(), saved.getComponent().getClassName());
        assertEquals("/FaceSwap/", saved.getStringExtra("folder"));
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Decodes only the header, which is enough to read the type and size of the saved image.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getStringExtra("imagePath"), o);
        assertEquals("image/jpeg", o.outMimeType);
        // Two 200 x 150 photos placed side by side give a 400 x 150 JPEG.
        assertEquals(400, o.outWidth);
        assertEquals(150, o.outHeight);
    }

    @Test
    public void rateOpensTheInstallingStore() {
        SelectPhotoActivity a = launch();
        View rate = a.findViewById(R.id.colmir_rate);
        rate.performClick();
        Intent market = next(a);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.elvalia.faceswap", market.getDataString());
        // Once the installer is reported as another store's package, the rate link switches from
        // the market scheme to the amzn scheme.
        a.getPackageManager().setInstallerPackageName("com.elvalia.faceswap", "com.amazon.venezia");
        rate.performClick();
        assertEquals("amzn://apps/android?p=com.elvalia.faceswap", next(a).getDataString());
    }

    @Test
    public void promoOpensThePromotedAppsPage() {
        SelectPhotoActivity a = launch();
        a.findViewById(R.id.promo_button_image).performClick();
        Intent promo = next(a);
        assertEquals(Intent.ACTION_VIEW, promo.getAction());
        // The promo link is built from the package of the entity the activity holds.
        assertEquals("market://details?id=" + a.buttonPromoEntity.packageName, promo.getDataString());
    }

    @Test
    public void pictureOpenedWithTheAppReachesFaceSwapAsOnePhoto() throws Exception {
        // The content URI for media id 1 resolves to a.png, so both URIs in the loop name the same
        // file.
        Uri content = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        for (Uri uri : new Uri[]{Uri.fromFile(photo), content}) {
            Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/png");
            // Checks that the manifest's ACTION_VIEW filter for image/png resolves to
            // SelectPhotoActivity.
            assertEquals(SelectPhotoActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
            SelectPhotoActivity a = Robolectric.buildActivity(SelectPhotoActivity.class, view).setup().get();
            Intent swapIntent = next(a);
            assertEquals(FaceSwapActivity.class.getName(), swapIntent.getComponent().getClassName());
            File opened = new File(swapIntent.getStringExtra("selected_image_path"));
            // Whether opened from a file URI or a content URI, the path handed to face swap must
            // hold exactly the bytes of a.png.
            assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(opened.toPath()));

            FaceSwapActivity swap = Robolectric.buildActivity(FaceSwapActivity.class, swapIntent).create().get();
            // Only create() is run; settle() then waits for the activity's background load before
            // its bitmaps are checked.
            settle();
            assertTrue(swap.isSinglePhoto);
            // With a single photo, the destination bitmap has the same pixels as the source
            // bitmap.
            assertTrue(swap.bitmapDst.sameAs(swap.bitmapSrc));
        }
    }
}
