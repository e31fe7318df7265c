/*
 * Drives the face swap screen end to end under Robolectric. Each test writes PNG photos into a
 * temporary folder that TestPhotos serves, and runs the launcher flow to capture the Intent it
 * starts. It builds FaceSwapActivity from that Intent and waits for both swap passes by polling
 * the result footer. Checks compare each output with its input pixel by pixel, allowing changes
 * only inside the face rects. The red mouth drawn on one face is traced by its low green channel.
 * The tests cover footers, saving, the cancel dialog, face grid picks, retrying with one face, and
 * face box padding.
 */
package com.elvalia.faceswap;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.elvalia.imagesavelib.SaveImageActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The face swap screen (jobs J2, J6-J13 of JOBS.md) reached from the launcher, on 300 x 300 photos
 * made for the run; the screen loads them halved (150 x 150), so the boxes below are in halves.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceSwapActivityTest {
    /**
     * A fresh folder per test, removed afterwards, so one test's photos never reach another's
     * gallery.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The Intent the launcher sent in the last open(); kept so a second screen can be built from
     * it.
     */
    Intent started;

    /**
     * Face boxes as left, top, right, bottom in 300 px photo coordinates. Halved they are (10, 30,
     * 65, 105) and (85, 30, 140, 105), which hold the sampled points (37, 84) and (112, 84).
     */
    static final int[] F1 = {20, 60, 130, 210}, F2 = {170, 60, 280, 210};

    /** A TestPhotos picture in the served folder; its first face gets a red mouth when mouth. */
    void photo(String name, boolean mouth, int[]... faces) throws IOException {
        Bitmap b = TestPhotos.picture(300, 300, faces);
        if (mouth) {
            int[] f = faces[0];
            int w = f[2] - f[0], h = f[3] - f[1];
            Paint p = new Paint();
            p.setColor(Color.RED);
            // The mouth spans 35 to 65 percent of the box width and 68 to 78 percent of its
            // height. For F1 that is x 58.5 to 91.5 and y 162 to 177, or 29 to 46 and 81 to 88.5
            // halved, which contains (37, 84).
            new Canvas(b).drawRect(f[0] + w * .35f, f[1] + h * .68f, f[0] + w * .65f, f[1] + h * .78f, p);
        }
        try (FileOutputStream out = new FileOutputStream(new File(tmp.getRoot(), name))) {
            // PNG is lossless, so the screen decodes exactly the colours drawn here; the quality
            // argument does not apply to PNG.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls up to 1000 times with 10 ms sleeps, idling the main looper each time so posted
        // task results get delivered. The final assert fails the test if the condition never came
        // true.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(Fragment f, int list, int... cells) {
        RecyclerView rv = (RecyclerView) f.getView().findViewById(list);
        for (int c : cells) {
            // findViewHolderForAdapterPosition returns null for a row that is not laid out, so
            // every cell passed must be bound already or this throws.
            rv.findViewHolderForAdapterPosition(c).itemView.performClick();
        }
    }

    /** J2: the launcher, storage granted, Face swap, the gallery cells and OK; builds the screen it starts. */
    FaceSwapActivity open(int... cells) throws Exception {
        TestPhotos.serve(tmp.getRoot());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Cleared so the wait below sees the value this launcher sets, not one left by an earlier
        // test.
        SelectPhotoActivity.path = null;
        SelectPhotoActivity main = Robolectric.buildActivity(SelectPhotoActivity.class).setup().get();
        // The model loads in the launcher's task; the screen's tasks queue behind it (serial executor).
        waitFor(() -> SelectPhotoActivity.path != null);
        main.findViewById(R.id.colmir_mirror).performClick();
        // Lets the gallery fragment's transaction commit so it can be found by tag.
        idle();
        Fragment gallery = main.getSupportFragmentManager().findFragmentByTag("myFragmentTagSwap");
        tap(gallery, R.id.gallery_recycler_view, cells);
        gallery.getView().findViewById(R.id.gallery_ok).performClick();
        started = shadowOf(main).getNextStartedActivity();
        // Cleared so later started-activity checks see only what the face swap screen starts.
        shadowOf(main).clearNextStartedActivities();
        return Robolectric.buildActivity(FaceSwapActivity.class, started).setup().get();
    }

    /** Waits until both swap passes are in (the result footer has its picture). */
    static FaceSwapActivity swapped(FaceSwapActivity a) throws Exception {
        // Footer 2 gets a picture only after both passes, so this also waits for the first.
        waitFor(() -> shown(a.imageViewFooter[2]) != null);
        return a;
    }

    static Bitmap shown(ImageView v) {
        // Assumes any drawable set on these views is a BitmapDrawable.
        return v.getDrawable() == null ? null : ((BitmapDrawable) v.getDrawable()).getBitmap();
    }

    /** out differs from in somewhere inside the boxes and nowhere outside them. */
    static void changedOnlyIn(Bitmap out, Bitmap in, Rect... boxes) {
        // Walks every pixel of in, so out must be at least as large or getPixel throws.
        int inside = 0, outside = 0;
        for (int y = 0; y < in.getHeight(); y++) {
            for (int x = 0; x < in.getWidth(); x++) {
                boolean box = false;
                for (Rect r : boxes) {
                    box |= r.contains(x, y);
                }
                if (out.getPixel(x, y) != in.getPixel(x, y)) {
                    if (box) inside++;
                    else outside++;
                }
            }
        }
        // inside > 0 shows the swap touched a face; outside == 0 shows nothing else changed.
        assertTrue(inside > 0);
        assertEquals(0, outside);
    }

    /** Footer index is highlighted, the others not. */
    static void lit(FaceSwapActivity a, int index) {
        assertEquals(index, a.selectedMode);
        for (int j = 0; j < 4; j++) {
            int accent = a.getResources().getColor(R.color.colorAccent);
            // Every footer must carry a ColorDrawable background: the accent colour when
            // highlighted, colour 0 otherwise.
            assertEquals(j == index ? accent : 0, ((ColorDrawable) a.imageViewFooter[j].getBackground()).getColor());
        }
    }

    /** Presses save and returns the saved screen it starts (J11). */
    static ShadowActivity.IntentForResult save(FaceSwapActivity a) throws Exception {
        a.findViewById(R.id.button_save_collage_image).performClick();
        // Saving runs off the main thread, so the test polls for the started activity.
        waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        return shadowOf(a).getNextStartedActivityForResult();
    }

    @Test
    public void twoPhotosSwapBothWays() throws Exception {
        photo("1.png", false, F1);
        photo("2.png", true, F2);
        FaceSwapActivity a = swapped(open(0, 1));
        assertEquals(FaceSwapActivity.class.getName(), started.getComponent().getClassName());
        assertArrayEquals(new long[]{1, 2}, started.getLongArrayExtra("photo_id_list"));
        assertArrayEquals(new int[]{0, 0}, started.getIntArrayExtra("photo_orientation_list"));
        assertFalse(started.getBooleanExtra("is_scrap_book", true));
        assertFalse(a.isSinglePhoto);
        // The 300 px photo is loaded at half size.
        assertEquals(150, a.bitmapSrc.getWidth());
        changedOnlyIn(a.bitmapOut, a.bitmapSrc, a.faceRect);
        changedOnlyIn(a.bitmapOut2, a.bitmapDst, a.faceRect1);
        // Result 1 wears photo 2's (red) mouth; result 2, photo 1's face, has none.
        assertTrue(Color.green(a.bitmapOut.getPixel(37, 84)) < 100);
        assertTrue(Color.green(a.bitmapOut2.getPixel(112, 84)) > 140);
        for (ImageView v : a.imageViewFooter) {
            // Every footer thumbnail is 60 px wide whatever it holds.
            assertEquals(60, shown(v).getWidth());
        }
        // The main view shows the result bitmap itself, not a copy.
        assertSame(a.bitmapOut, shown(a.imageViewMain));
        lit(a, a.ID_OUT);
    }

    @Test
    public void onePhotoTwoFaces() throws Exception {
        photo("1.png", true, F1, F2);
        FaceSwapActivity a = swapped(open(0));
        assertTrue(a.isSinglePhoto);
        changedOnlyIn(a.bitmapOut, a.bitmapSrc, a.faceRect, a.faceRect1);
        // The mouth drawn on the left face now sits on the right face's place, and the left face
        // has none.
        assertTrue(Color.green(a.bitmapOut.getPixel(112, 84)) < 100);
        assertTrue(Color.green(a.bitmapOut.getPixel(37, 84)) > 140);
        // With one photo, the footers for the second source and the second result are hidden but
        // keep their space.
        assertEquals(View.INVISIBLE, a.imageViewFooter[0].getVisibility());
        assertEquals(View.INVISIBLE, a.imageViewFooter[3].getVisibility());
    }

    @Test
    public void faceGridTakesTwoPicks() throws Exception {
        photo("1.png", true, new int[]{10, 80, 90, 200}, new int[]{110, 80, 190, 200}, new int[]{210, 80, 290, 200});
        FaceSwapActivity a = open(0);
        waitFor(() -> a.faceGalleryFragment != null && a.faceGalleryFragment.getView() != null);
        // One grid cell per face found, three here.
        assertEquals(3, a.faceGalleryFragment.myAdapter.getItemCount());
        tap(a.faceGalleryFragment, R.id.recycler_view_face_grid, 0, 1, 2);
        // The third tap is refused with a toast, leaving cells 0 and 1 picked.
        assertEquals("You can select at most 2 photos", ShadowToast.getTextOfLatestToast());
        // Tapping cell 1 again unpicks it, so OK with only one pick is refused too.
        tap(a.faceGalleryFragment, R.id.recycler_view_face_grid, 1);
        View ok = a.faceGalleryFragment.getView().findViewById(R.id.face_grid_ok);
        ok.performClick();
        assertEquals("Please select 2 photos", ShadowToast.getTextOfLatestToast());
        tap(a.faceGalleryFragment, R.id.recycler_view_face_grid, 2);
        ok.performClick();
        swapped(a);
        // The grid fragment is removed once two faces are accepted.
        assertFalse(a.faceGalleryFragment.isAdded());
        // Faces 0 and 2 traded places, face 1 stayed.
        changedOnlyIn(a.bitmapOut, a.bitmapSrc, a.faceRect, a.faceRect1);
        // Halved, the middle face spans x 55 to 95 and the right one 105 to 145, so a left edge of
        // 100 or more means the right face was swapped.
        assertTrue(a.faceRect1.left >= 100);
    }

    @Test
    public void noFaceFailsAndOneFaceAsksForAnother() throws Exception {
        photo("0.png", false);
        photo("1.png", false, F1);
        photo("2.png", true, F2);
        FaceSwapActivity none = open(0);
        // A photo without faces makes the screen show a toast and finish itself.
        waitFor(none::isFinishing);
        assertEquals("Failed to find a face", ShadowToast.getTextOfLatestToast());

        FaceSwapActivity a = open(1);
        waitFor(() -> a.selectPhotoAlert != null && a.selectPhotoAlert.isShowing());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.select_another_photo), shadowOf(alert).getMessage());
        // Not cancelable, so the user must answer the dialog.
        assertFalse(shadowOf(alert).isCancelable());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // The picker is wrapped in a chooser, with the real request in EXTRA_INTENT.
        Intent get = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("image/*", get.getType());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/3")));
        swapped(a);
        // The photo picked this way is loaded at its full 300 px, unlike gallery picks.
        assertEquals(300, a.bitmapDst.getWidth());
        changedOnlyIn(a.bitmapOut, a.bitmapSrc, a.faceRect);
    }

    @Test
    public void footersShowWhatTheyHold() throws Exception {
        photo("1.png", false, F1);
        photo("2.png", true, F2);
        FaceSwapActivity a = swapped(open(0, 1));
        // Footer order: first source, second source, first result, second result.
        Bitmap[] held = {a.bitmapSrc, a.bitmapDst, a.bitmapOut, a.bitmapOut2};
        for (int i = 0; i < 4; i++) {
            a.imageViewFooter[i].performClick();
            assertSame(held[i], shown(a.imageViewMain));
            lit(a, i);
        }
    }

    @Test
    public void saveWritesTheResultInView() throws Exception {
        photo("1.png", false, F1);
        photo("2.png", true, F2);
        FaceSwapActivity a = swapped(open(0, 1));
        // Footer 3 puts the second result in view, so the save must write that bitmap.
        a.imageViewFooter[3].performClick();
        ShadowActivity.IntentForResult saved = save(a);
        assertEquals(FaceSwapActivity.SAVE_IMAGE_ID, saved.requestCode);
        assertEquals(SaveImageActivity.class.getName(), saved.intent.getComponent().getClassName());
        String path = saved.intent.getStringExtra("imagePath");
        assertTrue(path.startsWith(Environment.getExternalStorageDirectory() + "/FaceSwap/"));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        a.bitmapOut2.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The saved file must match a JPEG of the viewed result at quality 90 byte for byte, so
        // the screen has to use that format and quality.
        assertArrayEquals(jpeg.toByteArray(), Files.readAllBytes(new File(path).toPath()));
        // The remaining extras are fixed values the save screen receives.
        assertEquals("/FaceSwap/", saved.intent.getStringExtra("folder"));
        assertEquals("#FaceSwap ", saved.intent.getStringExtra("twitter_message"));
        assertEquals("https://www.facebook.com/elvalia", saved.intent.getStringExtra("urlFacebookLike"));
        assertEquals("com.elvalia.faceswappro", saved.intent.getStringExtra("proVersionUrl"));
        assertTrue(saved.intent.getBooleanExtra("should_show_ads", false));
        assertTrue(saved.intent.getBooleanExtra("show_inter_ad", false));
    }

    @Test
    public void cancelAlertAnswers() throws Exception {
        photo("1.png", false, F1);
        photo("2.png", true, F2);
        FaceSwapActivity a = swapped(open(0, 1));
        File folder = new File(Environment.getExternalStorageDirectory(), "FaceSwap");
        View cancel = a.findViewById(R.id.button_cancel_collage_image);
        cancel.performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.saveAlert), shadowOf(alert).getMessage());
        // The negative button only closes the dialog; the screen stays open.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(a.isFinishing());
        cancel.performClick();
        // The neutral button closes the screen without saving, so the folder is never created.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(a.isFinishing());
        assertFalse(folder.exists());

        // A second screen from the same Intent, since the first is finishing.
        FaceSwapActivity b = swapped(Robolectric.buildActivity(FaceSwapActivity.class, started).setup().get());
        b.findViewById(R.id.button_cancel_collage_image).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(b::isFinishing);
        assertEquals("Saved to the FaceSwap folder", ShadowToast.getTextOfLatestToast());
        // Exactly one file, from the positive button, as the neutral run above wrote none.
        assertEquals(1, folder.list().length);
    }

    @Test
    public void savedScreenShares() throws Exception {
        photo("1.png", false, F1);
        photo("2.png", true, F2);
        Intent saved = save(swapped(open(0, 1))).intent;
        SaveImageActivity s = Robolectric.buildActivity(SaveImageActivity.class, saved).setup().get();
        assertNotNull(((ImageView) s.findViewById(R.id.save_image_view)).getDrawable());
        s.findViewById(R.id.save_image_share).performClick();
        // The share request is wrapped in a chooser.
        Intent share = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream has the saved file's size, so the share points at that file.
        assertEquals(new File(saved.getStringExtra("imagePath")).length(), s.getContentResolver().openFileDescriptor(stream, "r").getStatSize());
        assertEquals("#FaceSwap ", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void gridPicksMapToFacesAcrossPhotos() throws Exception {
        photo("1.png", true, F1);
        photo("2.png", false, new int[]{10, 80, 110, 230}, new int[]{160, 60, 280, 210});
        FaceSwapActivity a = open(0, 1);
        waitFor(() -> a.faceGalleryFragment != null && a.faceGalleryFragment.getView() != null);
        // Cells 0 and 2 are photo 1's face and photo 2's right face.
        tap(a.faceGalleryFragment, R.id.recycler_view_face_grid, 0, 2);
        a.faceGalleryFragment.getView().findViewById(R.id.face_grid_ok).performClick();
        swapped(a);
        // Photo 1's face and photo 2's right face, padded; photo 2's left face untouched.
        assertEquals(new Rect(4, 21, 72, 115), a.faceRect);
        assertEquals(new Rect(73, 21, 145, 115), a.faceRect1);
        changedOnlyIn(a.bitmapOut2, a.bitmapDst, a.faceRect1);

        // Back (the grid keeps the picks), then photo 2's two faces: while the new passes
        // wait, no view holds a recycled bitmap.
        a.onBackPressed();
        idle();
        tap(a.faceGalleryFragment, R.id.recycler_view_face_grid, 0, 1);
        a.faceGalleryFragment.getView().findViewById(R.id.face_grid_ok).performClick();
        CountDownLatch hold = new CountDownLatch(1);
        // Blocks the serial executor until countDown, so no task queued after it can run while the
        // views are checked.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        // The views are checked once the progress dialog has been dismissed.
        waitFor(() -> !a.pd.isShowing());
        ImageView[] f = a.imageViewFooter;
        for (ImageView v : new ImageView[]{a.imageViewMain, f[0], f[1], f[2], f[3]}) {
            // A view may hold nothing, but never a recycled bitmap.
            assertTrue(shown(v) == null || !shown(v).isRecycled());
        }
        // Releases the executor so the queued passes can finish.
        hold.countDown();
        swapped(a);
        changedOnlyIn(a.bitmapOut, a.bitmapDst, a.faceRect);
    }

    @Test
    public void faceBoxIsPaddedClampedAndTrimmed() throws Exception {
        // One face touches the top-left corner and one the bottom-right, so the padding must meet
        // both picture edges.
        photo("1.png", false, new int[]{0, 0, 90, 120}, new int[]{180, 160, 300, 300});
        FaceSwapActivity a = swapped(open(0));
        // Found at (0, 0, 45, 60) and (90, 80, 150, 150) in the halved picture.
        assertEquals(new Rect(0, 0, 48, 67), a.faceRect);
        // Left and top stop at 0 and the bottom stops at 150, the halved picture's edge; the other
        // sides grow outward.
        assertEquals(new Rect(83, 72, 147, 150), a.faceRect1);
    }
}
