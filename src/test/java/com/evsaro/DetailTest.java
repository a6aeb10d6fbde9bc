/*
 * Drives DetailActivity against the local API server, opened either by tapping a Top cell on a
 * fresh launcher or directly with a JSON extra. The tests check the screen built from a template,
 * the pick-then-crop flow for a photo slot, and what Create sends, shows or refuses. Child
 * activities are launched by hand from the intents DetailActivity started, and their results are
 * fed back to the detail field, which every helper acts on.
 */
package com.evsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubapi.ApiServer;

public class DetailTest extends AppTestSupport {

    DetailActivity detail;

    /** Taps the Top cell at this position and opens the template screen with the answer. */
    void openTemplate(int position) {
        // Each call opens a new launcher, so a test can open several templates in turn.
        LauncherSCreen launcher = openLauncher();
        ((GridView) launcher.findViewById(R.id.footergridview)).getChildAt(position).performClick();
        detail = launch(DetailActivity.class, waitForStart(launcher, DetailActivity.class));
    }

    /** Runs an activity that the template screen started for a result and hands the result back. */
    Intent runForResult(Class<? extends Activity> expected, Activity screen) {
        // get removes the pending request. The tests launch the child with peek first, so the
        // request is still queued here to take.
        ShadowActivity.IntentForResult started = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(expected.getName(), started.intent.getComponent().getClassName());
        shadowOf(detail).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return started.intent;
    }

    /** The view is laid out and lies whole inside the window. */
    static void assertOnScreen(View view) {
        Rect shown = new Rect();
        // getGlobalVisibleRect is false when no part of the view shows, and equal heights mean
        // nothing is cut off at the top or bottom.
        assertTrue(view.getHeight() > 0 && view.getGlobalVisibleRect(shown) && shown.height() == view.getHeight());
    }

    @Test
    public void buildsSlotsEffectsAndTextsAndAnEffectTapSelectsIt() {
        openTemplate(0);
        assertEquals("Birthday frame", detail.getSupportActionBar().getTitle().toString());
        assertEquals(1, ((LinearLayout) detail.findViewById(R.id.scrollView_photo)).getChildCount());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.hsl_photo).getVisibility());
        View content = detail.findViewById(R.id.custom_text_linear);
        assertNotNull(findText(content, "Frame color"));
        assertNotNull(findText(content, "No color"));
        assertEquals("Happy birthday", ((EditText) detail.findViewById(R.id.custom_edittext)).getText().toString());
        assertNotNull(findText(content, "Custom Text:"));

        // the Shade group before it has no options, so Frame color is the first stored group
        assertEquals(3, detail.effectViews.size());
        assertEquals("red", detail.effectSettings.get(0).getSubtitle());
        // Tapping the third option view changes the first stored group's subtitle from red to
        // none.
        detail.effectViews.get(2).performClick();
        assertEquals("none", detail.effectSettings.get(0).getSubtitle());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void aPickedAndCroppedPhotoFillsItsSlotAndCreateShowsTheResult() throws Exception {
        // Both storage permissions are granted up front, so the slot tap goes straight on to the
        // picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openTemplate(2);
        LinearLayout slots = detail.findViewById(R.id.scrollView_photo);
        assertEquals(2, slots.getChildCount());
        // Each of these views, and the slot's Add Photo text, must lie whole inside the fixed
        // 360×640 dp window.
        for (int id : new int[] {R.id.image_frame, R.id.hsl_photo, R.id.custom_text_linear, R.id.create}) {
            assertOnScreen(detail.findViewById(id));
        }
        assertOnScreen(findText(slots, "Add Photo"));
        ImageView left = slots.getChildAt(0).findViewById(R.id.imageView);
        left.performClick();

        // peek leaves the request queued, so runForResult can collect it once the picker has set
        // its result.
        PhotoScreen picker = launch(PhotoScreen.class, shadowOf(detail).peekNextStartedActivityForResult().intent);
        Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // An 800×400 photo is wider than the 4:3 slot, which the 400×300 result below shows.
        File photo = LatestTest.photo(800, 400, "1");
        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertTrue(picker.isFinishing());
        runForResult(PhotoScreen.class, picker);

        // Since 800·300 > 400·400, CropActivity keeps all 400 rows and cropWidth = 400·400/300 =
        // 533 columns starting at x 133, then scales that to 400×300.
        CropActivity crop = launch(CropActivity.class, shadowOf(detail).peekNextStartedActivityForResult().intent);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        runForResult(CropActivity.class, crop);
        Bitmap filled = ((BitmapDrawable) left.getDrawable()).getBitmap();
        assertEquals(400, filled.getWidth());
        assertEquals(300, filled.getHeight());
        assertEquals("Change Photo", ((TextView) slots.getChildAt(0).findViewById(R.id.text)).getText().toString());

        detail.findViewById(R.id.create).performClick();
        // The URL's last path segment names the result file, which is how the server's copy is
        // found below.
        String url = waitForStart(detail, ResultActivity.class).getStringExtra("URL");
        assertTrue(requestsTo("submit").get(0).contains("template=t103"));
        BufferedImage result = ImageIO.read(ApiServer.resultsDir().resolve(url.substring(url.lastIndexOf('/') + 1)).toFile());
        assertEquals(400, result.getWidth());
        assertEquals(300, result.getHeight());
    }

    @Test
    public void createAsksForAPhotoOnlyWhereTheTemplateHasSlots() {
        openTemplate(0);
        detail.findViewById(R.id.create).performClick();
        // Template 0 has a photo slot, so Create with the slot empty shows this toast.
        assertEquals("Choose atleat one photo", ShadowToast.getTextOfLatestToast());
        // settle waits half a second, so a submit sent by mistake would have reached the server by
        // now.
        settle();
        assertTrue(requestsTo("submit").isEmpty());

        // Template 3 has two text fields and no photo slot, so Create goes straight to the upload.
        openTemplate(3);
        assertEquals(2, detail.customTextFields.length);
        detail.findViewById(R.id.create).performClick();
        waitForStart(detail, ResultActivity.class);
        assertTrue(requestsTo("submit").get(0).contains("template=t104"));
    }

    @Test
    public void createSendsATemplateWithoutPhotoOrTextKeysAndTellsAFailedUpload() {
        loadConfig();
        // The item has only a name, id, type and image, with no photo or text keys, and Create
        // must still reach the result screen.
        String json = "{\"items\":[{\"name\":\"love card\",\"id\":\"t104\",\"type\":\"love_card\",\"image\":\"http://localhost:8089/img/t104.png\"}]}";
        detail = launch(DetailActivity.class, new Intent().putExtra("JSON", json));
        detail.findViewById(R.id.create).performClick();
        waitForStart(detail, ResultActivity.class);

        // From here on the API base points at /down/, which the server answers with an error. It
        // stays that way for the rest of this test.
        serverFails(true);
        detail.findViewById(R.id.create).performClick();
        // The progress HUD shows while the upload runs and is dismissed after the failure, before
        // the toast appears.
        assertTrue(detail.progressHud.isShowing());
        waitUntil("the failed upload", () -> !detail.progressHud.isShowing());
        assertEquals("Oops! Please try again!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void createOfflineSaysSoAndUploadsNothing() {
        openTemplate(3);
        // The network drops only after the template has loaded, so this checks what Create does
        // offline.
        goOffline();
        detail.findViewById(R.id.create).performClick();
        waitForText(detail, "No internet connection!");
        settle();
        assertTrue(requestsTo("submit").isEmpty());
    }

    @Test
    public void pickerAndCropCancelWhenThereIsNoImage() {
        PhotoScreen picker = launch(PhotoScreen.class, null);
        Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        // A cancelled pick with no data must finish the picker with RESULT_CANCELED.
        shadowOf(picker).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertTrue(picker.isFinishing());

        // Opening a file that does not exist throws inside CropActivity, so it has no bitmap and
        // cancels.
        CropActivity crop = launch(CropActivity.class, new Intent().setData(Uri.fromFile(new File("missing.jpg"))));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
        assertTrue(crop.isFinishing());
    }
}
