/*
 * Drives the assignment and report screens under Robolectric. Each test launches activities
 * through AppHost, plays the user's taps, and passes one screen's result back to the screen that
 * asked for it. It does this by reading the intent that screen started from its shadow and calling
 * receiveResult with it. The helpers chain into one flow: addContent, then addText, pickImage or
 * takePhoto, then submit, with uploadOutcome waiting for the upload dialog to settle. Picker.path
 * is static state shared by pickImage and the provider registered under picker.test, so a test
 * registers Picker before it picks. Submissions are checked by reading the stored JSON and image
 * files back.
 */
package nz.co.valdavio.regionals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import nz.co.valdavio.regionals.data.model.RegAssignment;
import nz.co.valdavio.regionals.ui.RegHomeScreenActivity;
import nz.co.valdavio.regionals.ui.assignments.RegAssignmentsAddContentActivity;
import nz.co.valdavio.regionals.ui.assignments.RegAssignmentsAddTextActivity;
import nz.co.valdavio.regionals.ui.assignments.RegAssignmentsDetailsSubmissionActivity;
import nz.co.valdavio.regionals.ui.assignments.RegAssignmentsListActivity;
import nz.co.valdavio.regionals.ui.assignments.RegAssignmentsTakePhotoActivity;
import nz.co.valdavio.regionals.util.SmudgeAndroidHelper;

/** Jobs 11 to 14: the assignments list, adding content, submitting it, sending a tip. */
public class ReportJobsTest extends AppTest {

    /** The image picker's content provider, answering with the path of a picked file. */
    public static class Picker extends ContentProvider {
        /**
         * Set by pickImage before the result is delivered, and read by query, so it has to hold
         * the file's path by the time the content screen resolves the picked URI.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] arguments, String order) {
            // Whatever uri, selection or order is asked for, the cursor has the single DATA column
            // and exactly one row holding path, so every query resolves to the last picked file.
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.ImageColumns.DATA });
            cursor.addRow(new Object[] { path });
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        /**
         * The provider is read-only for these tests: inserts give null, and deletes and updates
         * report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] arguments) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
            return 0;
        }
    }

    /**
     * Idling the main looper after the click runs the handlers and dialogs the click posted before
     * the caller checks anything. An id that is not on this screen fails here with a
     * NullPointerException.
     */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits out the upload's progress dialog, and gives the dialog with its outcome. */
    static AlertDialog uploadOutcome() throws Exception {
        // The condition holds once the latest dialog is not a ProgressDialog, which includes when
        // no dialog has been shown at all, since instanceof on null is false. The boolean from
        // runUntil is ignored, so after a timeout this still returns whatever dialog is latest.
        AppHost.runUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog), 30000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog dialog) {
        // getMessage gives a CharSequence, and toString lets it be compared with plain expected
        // strings.
        return shadowOf(dialog).getMessage().toString();
    }

    static RegAssignmentsAddContentActivity addContent(Intent intent) {
        return AppHost.launch(RegAssignmentsAddContentActivity.class, intent);
    }

    static void addText(RegAssignmentsAddContentActivity content, String text) {
        click(content, R.id.addTextButton);
        // The content screen only records the intent it started for a result, so the editor is
        // launched by hand with that same intent.
        Intent request = shadowOf(content).getNextStartedActivityForResult().intent;
        RegAssignmentsAddTextActivity editor = AppHost.launch(RegAssignmentsAddTextActivity.class, request);
        ((EditText) editor.findViewById(R.id.summaryText)).setText(text);
        click(editor, R.id.submitButton);
        // Passing the original request intent back lets the content screen match the result to its
        // request code and read the text from the editor's result intent.
        shadowOf(content).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    static void pickImage(RegAssignmentsAddContentActivity content) throws Exception {
        click(content, R.id.addImageButton);
        Intent chooser = shadowOf(content).getNextStartedActivityForResult().intent;
        // The add-image button opens a chooser rather than a picker directly.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // This file under AppHost.DATA is the path the provider will report as the picked image.
        File picked = new File(AppHost.DATA, "content/images/s1.png");
        Picker.path = picked.getAbsolutePath();
        // The returned URI uses the picker.test authority, so the content screen's query lands in
        // Picker and reads Picker.path back.
        shadowOf(content).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picker.test/images/1")));
    }

    static void takePhoto(RegAssignmentsAddContentActivity content) {
        click(content, R.id.takePhotoButton);
        Intent request = shadowOf(content).getNextStartedActivityForResult().intent;
        RegAssignmentsTakePhotoActivity camera = AppHost.launch(RegAssignmentsTakePhotoActivity.class, request);
        SurfaceHolder holder = ((SurfaceView) camera.findViewById(R.id.surface_camera)).getHolder();
        // The fake holder keeps the camera screen's callbacks, and calling surfaceCreated and then
        // surfaceChanged with a 320 by 480 size plays the steps a real surface would go through
        // before the shutter button is used.
        for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) camera.findViewById(R.id.surface_camera)).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 320, 480);
        }
        File temp = new File(SmudgeAndroidHelper.getAppdir(camera) + "tempImages/");
        // Counts the files already in tempImages, taking zero when the folder does not exist yet,
        // so only this capture's file is checked. For example, with one earlier photo saved is 1
        // and the folder must hold 2 afterwards.
        int saved = temp.exists() ? temp.list().length : 0;
        click(camera, R.id.button);
        // A second tap straight after the first must not save another file, and the count below
        // proves the screen ignores it.
        click(camera, R.id.button);
        assertEquals("a second tap takes no second picture", saved + 1, temp.list().length);
        assertTrue(camera.isFinishing());
        shadowOf(content).receiveResult(request, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
    }

    /** Continues to the details form, fills it in and submits it; returns the form. */
    static RegAssignmentsDetailsSubmissionActivity submit(RegAssignmentsAddContentActivity content) throws Exception {
        click(content, R.id.continueButton);
        // Continue starts the details form for a result, and the form is launched by hand from
        // that recorded intent.
        Intent request = shadowOf(content).getNextStartedActivityForResult().intent;
        RegAssignmentsDetailsSubmissionActivity form = AppHost.launch(RegAssignmentsDetailsSubmissionActivity.class, request);
        ((EditText) form.findViewById(R.id.nameEdit)).setText("Ana Reader");
        ((EditText) form.findViewById(R.id.phoneEdit)).setText("021 000 000");
        ((EditText) form.findViewById(R.id.emailEdit)).setText("ana@mail.example");
        ((CheckBox) form.findViewById(R.id.privacyCheckbox)).setChecked(true);
        ((CheckBox) form.findViewById(R.id.nameCheckbox)).setChecked(true);
        // The fields are filled so every check passes, including an email with an at sign and the
        // ticked privacy box. Submitting starts the upload, and uploadOutcome waits for its result
        // dialog.
        click(form, R.id.submitButton);
        uploadOutcome();
        return form;
    }

    static JSONObject submittedJson() throws Exception {
        // Returns the first stored upload whose name ends in .json and skips the image uploads. If
        // there is no JSON among them, the test fails with an AssertionError.
        for (File file : AppHost.uploads()) {
            if (file.getName().endsWith(".json")) {
                return new JSONObject(new String(Files.readAllBytes(file.toPath())));
            }
        }
        throw new AssertionError("no submission stored");
    }

    @Test
    public void assignmentsAreListedAndOpenAddContent() throws Exception {
        RegHomeScreenActivity home = AppHost.startHome();
        // Picks drawer position 8 so that the home screen starts the assignments list.
        NewsJobsTest.pick(home, 8);
        // Robolectric only records the intent the home screen starts, so the list screen is
        // launched by hand with it.
        RegAssignmentsListActivity screen = AppHost.launch(RegAssignmentsListActivity.class, NewsJobsTest.started(RegAssignmentsListActivity.class));
        ListView list = screen.findViewById(R.id.assignmentsList);
        // The adapter is set only once the download has finished, so its presence marks the end of
        // loading.
        assertTrue(AppHost.runUntil(() -> list.getAdapter() != null, 20000));

        // The rows' text must match the sample data exactly, order included, and the progress view
        // is gone by then.
        assertEquals("Floods\nSend photos\nBest cafe\nTell us\n", AppHost.rows(list));
        assertEquals(View.GONE, screen.findViewById(R.id.progress).getVisibility());
        // Tapping position 1 must pass the second sample assignment, id a2, as the serializable
        // extra assignmentextra.
        NewsJobsTest.tap(list, 1);
        Intent open = NewsJobsTest.started(RegAssignmentsAddContentActivity.class);
        assertEquals("a2", ((RegAssignment) open.getSerializableExtra("assignmentextra")).assignmentId);
    }

    @Test
    public void assignmentsListReportsAnEmptyListAndAFailedDownload() throws Exception {
        AppHost.startHome();
        // An entries array with nothing in it gives the empty-list dialog rather than the
        // connection error.
        AppHost.write("content/assignments.json", "{\"entries\": []}");
        RegAssignmentsListActivity empty = AppHost.launch(RegAssignmentsListActivity.class, null);
        AppHost.awaitDialog();
        assertEquals("No assignments are available at this time", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        ShadowAlertDialog.reset();
        // With the file deleted the download fails, which the screen reports with a different
        // title from an empty list.
        new File(AppHost.DATA, "content/assignments.json").delete();
        RegAssignmentsListActivity failed = AppHost.launch(RegAssignmentsListActivity.class, null);
        AppHost.awaitDialog();
        assertEquals("There was a problem with the connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the failed screen closes when the neutral button is pressed, while the screen that
        // reported the empty list stays open.
        assertTrue(failed.isFinishing() && empty.isFinishing() == false);
    }

    @Test
    public void contentTakesTextPickedAndTakenImagesUpToFive() throws Exception {
        AppHost.startHome();
        // Registers Picker under picker.test so the URI that pickImage returns can be resolved.
        // Without it, the picked image could not be read.
        Robolectric.setupContentProvider(Picker.class, "picker.test");
        RegAssignmentsAddContentActivity content = addContent(null);
        LinearLayout images = content.findViewById(R.id.imageContainer);

        addText(content, "Water over the road");
        assertEquals("Water over the road", ((TextView) content.findViewById(R.id.assignmentsSummaryText)).getText().toString());
        assertEquals("Edit text", ((TextView) content.findViewById(R.id.addTextButton)).getText().toString());

        pickImage(content);
        takePhoto(content);
        // Each image adds two children to the container, so one picked and one taken image give 4.
        assertEquals(4, images.getChildCount());

        // a rotation keeps the text and images added
        content = AppHost.recreate(content);
        // The recreated activity has a new view tree, so the container has to be looked up again.
        images = content.findViewById(R.id.imageContainer);
        assertEquals("Water over the road", ((TextView) content.findViewById(R.id.assignmentsSummaryText)).getText().toString());
        assertEquals(4, images.getChildCount());
        // Clicking the child at index 1 removes one image, taking both of its children away and
        // leaving 2.
        images.getChildAt(1).performClick();
        assertEquals(2, images.getChildCount());

        for (int i = 0; i < 4; i++) {
            pickImage(content);
        }
        // Four more picks give 2 + 8 = 10 children, that is five images, and at that limit both
        // add buttons are disabled.
        assertEquals(10, images.getChildCount());
        assertFalse(content.findViewById(R.id.addImageButton).isEnabled());
        assertFalse(content.findViewById(R.id.takePhotoButton).isEnabled());
    }

    @Test
    public void continuingWithNoContentIsRefused() throws Exception {
        AppHost.startHome();
        RegAssignmentsAddContentActivity content = addContent(null);
        click(content, R.id.continueButton);
        assertEquals("No Content", shadowOf(AppHost.awaitDialog()).getTitle().toString());
        // With neither text nor images, continue shows the No Content dialog and starts no
        // activity.
        assertEquals(null, shadowOf(content).getNextStartedActivity());
    }

    @Test
    public void submittingUploadsImagesAndAssignment() throws Exception {
        AppHost.startHome();
        Robolectric.setupContentProvider(Picker.class, "picker.test");
        RegAssignment floods = new RegAssignment();
        floods.assignmentId = "a1";
        floods.title = "Floods";
        // The assignment travels as the serializable extra assignmentextra, and its id and title
        // come back in the submitted JSON.
        RegAssignmentsAddContentActivity content = addContent(new Intent().putExtra("assignmentextra", floods));
        addText(content, "Water over the road");
        pickImage(content);

        RegAssignmentsDetailsSubmissionActivity form = submit(content);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your content was submitted successfully", message(done));
        done.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The neutral button on the success dialog sets RESULT_OK and finishes the form. Handing
        // that result to the content screen must close it as well.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertTrue(form.isFinishing());
        shadowOf(content).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), null);
        assertTrue(content.isFinishing());

        JSONObject sent = submittedJson();
        assertEquals("a1", sent.getString("assignmentId"));
        assertEquals("Floods", sent.getString("currentAssignmentName"));
        assertEquals("Ana Reader", sent.getString("authorName"));
        assertEquals("true", sent.getString("publish"));
        assertEquals("Water over the road", sent.getString("userStory"));
        String image = sent.getJSONArray("media").getString(0);
        // Each media entry contains /blob/, and the text from 6 characters past its start names
        // the stored file. For example, an entry ending in /blob/x1 maps to UPLOADS/x1.
        File blob = new File(AppHost.UPLOADS, image.substring(image.indexOf("/blob/") + 6));
        File[] scaled = new File(SmudgeAndroidHelper.getAppdir(content) + "tempImages/").listFiles();
        assertEquals(1, scaled.length);
        // The one scaled image left in tempImages must equal the uploaded blob byte for byte.
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(scaled[0].toPath()), Files.readAllBytes(blob.toPath())));
    }

    @Test
    public void detailsFormChecksItsFieldsInOrderAndReportsAFailedUpload() throws Exception {
        AppHost.startHome();
        RegAssignment tip = new RegAssignment();
        tip.userStory = "A tree is down";
        tip.largeUnscaledImagePaths = new java.util.ArrayList<String>();
        // A tip with a story and an empty image list, launched straight into the form without
        // going through the content screen.
        RegAssignmentsDetailsSubmissionActivity form = AppHost.launch(RegAssignmentsDetailsSubmissionActivity.class, new Intent().putExtra("assignmentextra", tip));
        // Each step sets at most one field, written as id=text, then submits and expects the next
        // message. The form reports only its first failing check, in this order: name, phone,
        // email present, email form, privacy box.
        String[][] steps = { { null, "The name field has been left empty, please ensure all field have been completed before submitting" },
                { "nameEdit=Ana", "The phone field has been left empty, please ensure all field have been completed before submitting" },
                { "phoneEdit=021", "The email field has been left empty, please ensure all field have been completed before submitting" },
                { "emailEdit=ana.mail", "The email address entered is not valid" },
                { "emailEdit=ana@mail.example", "Please accept the conditions of use & privacy policy" } };
        for (String[] step : steps) {
            if (step[0] != null) {
                // The id name before the equals sign is resolved with getIdentifier, so the names
                // in steps must match the layout ids.
                String[] field = step[0].split("=");
                ((EditText) form.findViewById(form.getResources().getIdentifier(field[0], "id", form.getPackageName()))).setText(field[1]);
            }
            click(form, R.id.submitButton);
            assertEquals(step[1], message(AppHost.awaitDialog()));
        }

        // Swapping the submit key in the config leads to the Connection error dialog, the form
        // staying open and nothing being stored.
        AppHost.write(AppHost.CONFIG, new String(Files.readAllBytes(new File(AppHost.DATA, AppHost.CONFIG).toPath())).replace("submit-key", "another-key"));
        ((CheckBox) form.findViewById(R.id.privacyCheckbox)).setChecked(true);
        click(form, R.id.submitButton);
        assertEquals("Connection error", shadowOf(uploadOutcome()).getTitle().toString());
        assertFalse(form.isFinishing());
        assertEquals(0, AppHost.uploads().size());
    }

    @Test
    public void sendATipSubmitsContentWithNoAssignment() throws Exception {
        RegHomeScreenActivity home = AppHost.startHome();
        click(home, R.id.reportButton);
        AlertDialog report = AppHost.awaitDialog();
        // Item 1 of the report dialog starts the content screen without assignmentextra, so the
        // content is sent as a tip.
        shadowOf(report).clickOnItem(1);
        Intent tip = NewsJobsTest.started(RegAssignmentsAddContentActivity.class);
        assertFalse(tip.hasExtra("assignmentextra"));
        RegAssignmentsAddContentActivity content = addContent(tip);
        addText(content, "A tree is down on Main Street");

        submit(content);
        assertEquals("Your content was submitted successfully", message(ShadowAlertDialog.getLatestAlertDialog()));
        // With no assignment, the id sent in the JSON is empty.
        assertEquals("", submittedJson().getString("assignmentId"));
        assertEquals("A tree is down on Main Street", submittedJson().getString("userStory"));
    }
}
