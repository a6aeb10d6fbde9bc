/*
 * Drives the launcher's Latest filters through Robolectric: it lists the filters, picks one,
 * answers the permission request, and catches what the app starts for a result. Gallery and camera
 * photos are then handed back and their upload to the local API server is checked. The helpers
 * share the launcher field and must run in order: pickFilter, then answerPermissions, then
 * nextOpened, then a delivered result, then uploadedResult. Failure cases cover a server error
 * during upload, a denied permission, lists that failed at start-up, a camera folder that cannot
 * be made, and a screen recreated while the camera is open.
 */
package com.evsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubapi.ApiServer;

public class LatestTest extends AppTestSupport {

    /**
     * Set by pickFilter, or directly by a test, and read by every other helper, so it must be set
     * before any of them is called.
     */
    LauncherSCreen launcher;

    /** Opens the launcher and taps a filter, then the gallery or camera button of the dialog. */
    void pickFilter(int position, int button) {
        launcher = openLauncher();
        latestFilters(launcher).getChildAt(position).performClick();
        // The tap on a filter cell shows a dialog, and ShadowDialog.getLatestDialog returns it, so
        // button must be a view id inside that dialog.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    /** Answers the fragment's permission request as the user did. */
    void answerPermissions(int result) {
        // Reads the request the launcher made last; if no permission was requested, request is
        // null and the next line throws.
        ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, result);
        // Only a grant is written into the application's shadow as well, because the result
        // callback alone leaves Robolectric's permission state unchanged and later permission
        // checks would still fail; a denial changes nothing.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // Delivers the answer with the request's own code and permission list, so the code that
        // asked can match the request.
        launcher.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** What the app opened for a result, leaving out the permission request itself. */
    ShadowActivity.IntentForResult nextOpened() {
        // Runs the tasks posted to the main looper, so that a start following the permission
        // answer is recorded before the queue is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult next;
        // Robolectric records a permission request as a started activity whose action ends in
        // REQUEST_PERMISSIONS, so those entries are skipped; the result is null once the queue is
        // empty.
        do {
            next = shadowOf(launcher).getNextStartedActivityForResult();
        } while (next != null && next.intent.getAction().endsWith("REQUEST_PERMISSIONS"));
        return next;
    }

    /**
     * Writes a blank JPEG of the given size to a temp file and sets its EXIF orientation tag, for
     * example "1" for upright or "6" for a shot that must be turned 90 degrees.
     */
    static File photo(int width, int height, String orientation) throws Exception {
        File file = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The tag is added afterwards, because Bitmap.compress writes no orientation;
        // saveAttributes rewrites the file in place.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
        exif.saveAttributes();
        return file;
    }

    BufferedImage uploadedResult() throws Exception {
        // Waits for ResultActivity to start and takes the result URL it was given, which must
        // point at the local server's results path.
        String url = waitForStart(launcher, ResultActivity.class).getStringExtra("URL");
        assertTrue(url, url.startsWith("http://localhost:8089/results/"));
        // The second request to filters must be the upload, a POST carrying do=submit and the id
        // f202 of the filter at position 1, so every caller must have picked position 1.
        String post = requestsTo("filters").get(1);
        assertTrue(post, post.startsWith("POST") && post.contains("do=submit") && post.contains("filter=f202"));
        // The file name is the URL's last segment, so that .../results/abc.jpg is read as abc.jpg
        // from ApiServer.resultsDir().
        return ImageIO.read(ApiServer.resultsDir().resolve(url.substring(url.lastIndexOf('/') + 1)).toFile());
    }

    @Test
    public void showsTheFilters() {
        GridView filters = latestFilters(openLauncher());
        // The launcher shows four filters, and the first cell is named sketch.
        assertEquals(4, filters.getCount());
        assertEquals("sketch", ((TextView) filters.getChildAt(0).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void aGalleryPhotoIsUploadedAndItsResultShown() throws Exception {
        // The gallery paths run with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        pickFilter(1, R.id.gallery_btn);
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult picker = nextOpened();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());

        // Orientation "1" leaves the photo as it is, so a 200 by 100 upload must come back 200 by
        // 100.
        Uri picked = Uri.fromFile(photo(200, 100, "1"));
        // Delivers the picked photo to the launcher as the gallery's answer to the intent it
        // started.
        shadowOf(launcher).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        BufferedImage result = uploadedResult();
        assertEquals(200, result.getWidth());
        assertEquals(100, result.getHeight());
    }

    @Test
    public void listsThatFailedAtTheStartEachOfferARetryOnTheirTab() {
        loadConfig();
        // The server fails from the first request, so both lists fail as the launcher opens;
        // waitForText returns the first RETRY view found.
        serverFails(true);
        launcher = launch(LauncherSCreen.class, null);
        View retry = waitForText(launcher, "RETRY");
        serverFails(false);
        // Only the retry on the Top tab is clicked here, and the Top grid (footergridview) must
        // then fill.
        retry.performClick();
        waitUntil("the Top templates", () -> ((GridView) launcher.findViewById(R.id.footergridview)).getChildCount() > 0);

        GridView filters = launcher.findViewById(R.id.gridview);
        // The Latest tab's own spinner is hidden after its failed load, even though that list is
        // still empty.
        assertEquals(View.GONE, ((View) filters.getParent()).findViewById(R.id.progressBar5).getVisibility());
        ((ViewPager) launcher.findViewById(R.id.pager)).setCurrentItem(1);
        // The Latest page shows its own RETRY, which must load the four filters on its own.
        waitForText(launcher, "RETRY").performClick();
        assertEquals(4, latestFilters(launcher).getCount());
    }

    @Test
    public void aFailedUploadSaysSo() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        pickFilter(1, R.id.gallery_btn);
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult picker = nextOpened();
        // The server starts failing after the picker opens, so only the upload fails.
        serverFails(true);
        shadowOf(launcher).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo(200, 100, "1"))));
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(hud.isShowing());
        // The progress dialog shown for the upload must close, followed by the error toast.
        waitUntil("the failed upload", () -> !hud.isShowing());
        assertEquals("Oops! Please try again!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDeniedPermissionOpensNothing() {
        pickFilter(1, R.id.gallery_btn);
        answerPermissions(PackageManager.PERMISSION_DENIED);
        // After a denial, neither a gallery picker nor any other activity is started.
        assertNull(nextOpened());
    }

    @Test
    public void aCameraPhotoIsTurnedByItsExifAndUploaded() throws Exception {
        pickFilter(1, R.id.camera_btn);
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult camera = nextOpened();
        // The camera intent carries the file path it must write to in EXTRA_OUTPUT.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());

        // the camera writes a landscape shot taken upright (rotate by 90) where it was told
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        photo(400, 300, "6").renameTo(new File(output.getPath()));
        // The data is null, as a camera writing to EXTRA_OUTPUT returns none, so the app must read
        // the photo from that path.
        shadowOf(launcher).receiveResult(camera.intent, Activity.RESULT_OK, null);
        BufferedImage result = uploadedResult();
        // Orientation "6" turns the 400 by 300 shot by 90 degrees, so the upload is 300 wide and
        // 400 high.
        assertEquals(300, result.getWidth());
        assertEquals(400, result.getHeight());
    }

    @Test
    public void theCameraSaysSoWithoutItsFolderAndItsShotOutlivesARecreatedScreen() throws Exception {
        // a broken link where the camera's folder should be, so the folder cannot be made
        File temp = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Temp");
        // Any existing Temp is removed first, because Files.createSymbolicLink throws if the path
        // already exists.
        temp.delete();
        // The link points at a missing gone/Temp, so creating the folder through it fails.
        java.nio.file.Files.createSymbolicLink(temp.toPath(), new File(temp.getParent(), "gone/Temp").toPath());
        pickFilter(1, R.id.camera_btn);
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        assertEquals("Oops! Please try again!", ShadowToast.getTextOfLatestToast());
        assertNull(nextOpened());
        // Removing the link succeeds only if it was still there, so the app must not have replaced
        // it.
        assertTrue(temp.delete());

        loadConfig();
        // A controller is kept so the screen can be recreated later; no permission answer follows,
        // because the grant from the first part stays in the application's shadow.
        ActivityController<LauncherSCreen> screen = Robolectric.buildActivity(LauncherSCreen.class).setup();
        launcher = screen.get();
        latestFilters(launcher).getChildAt(1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.camera_btn).performClick();
        ShadowActivity.IntentForResult camera = nextOpened();
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        photo(400, 300, "1").renameTo(new File(output.getPath()));

        // the screen is made anew while the camera is open
        launcher = screen.recreate().get();
        // The result reaches the recreated activity, so the camera's output path must have
        // survived recreation for the upload to start.
        shadowOf(launcher).receiveResult(camera.intent, Activity.RESULT_OK, null);
        waitForStart(launcher, ResultActivity.class);
        // Any matching POST is accepted rather than a fixed index, since this test started the
        // launcher three times and may have asked for the filters more than once.
        assertTrue(requestsTo("filters").stream().anyMatch(r -> r.startsWith("POST") && r.contains("filter=f202")));
    }
}
