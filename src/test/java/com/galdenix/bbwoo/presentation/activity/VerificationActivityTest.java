/*
 * Covers photo verification from the account tab: the camera path through permission, capture and
 * confirm, the gallery path, and the guide screens for failed and verified members. A camera
 * shadow makes the shutter hand the screen a real JPEG, and grantAsked plays the user's answer to
 * whatever permissions the screen last asked for. awaitSubmitted is the shared ending of both
 * upload tests: it waits for the member's status to reach 2, checks the result dialog and the
 * stored JPEG, closes the dialog and checks that the account tab shows "pending" and blocks a
 * second attempt.
 */
package com.galdenix.bbwoo.presentation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;
import android.widget.TextView;

import com.galdenix.bbwoo.AppTest;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.presentation.fragment.PhotoVerifyConfirmFragment;
import com.galdenix.bbwoo.presentation.fragment.PhotoVerifyTakeFragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import start.Host;
import standin.Store;

/**
 * Installs JpegCamera for every test in this class, so any in-app capture goes through it.
 */
@Config(shadows = VerificationActivityTest.JpegCamera.class)
public class VerificationActivityTest extends AppTest {

    /** The device's camera: its shutter hands over a real JPEG. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                writeJpeg(out);
            } catch (IOException e) {
                // Fails the test outright rather than handing the screen an empty picture.
                throw new AssertionError(e);
            }
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    /**
     * Opens the photo options from the verify screen's take-photo button, clicks the chosen option
     * and steps so the screen acts on it.
     */
    private static void choosePhotoOption(int option) {
        Host.click(R.id.photo_verify_take_photo_button);
        dialog().findViewById(option).performClick();
        Host.step();
    }

    /** The user grants the permissions the screen asked for; Android hands the result to the screen. */
    private static String[] grantAsked(VerificationActivity screen) {
        // Reads the request the screen last made, so the answer carries its own request code and
        // permission list.
        ShadowActivity.PermissionsRequest ask = shadowOf(screen).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ask.requestedPermissions);
        // A fresh int array is all zeros, which is PackageManager.PERMISSION_GRANTED, so every
        // asked permission reads as granted.
        int[] granted = new int[ask.requestedPermissions.length];
        screen.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, granted);
        Host.step();
        // Returned so a caller can check which permission was asked for.
        return ask.requestedPermissions;
    }

    /** The result dialog's button closes verification; the account tab then shows "pending" and stays put. */
    private void awaitSubmitted(Store.User me, HomeActivity home) {
        // Status 2 is reached once the upload is accepted; the account tab then shows the pending
        // text.
        Host.await("verify photo", () -> me.verifyStatus == 2);
        Host.await("result dialog", () -> dialog() != null && dialog().findViewById(R.id.verify_result_button) != null);
        assertEquals(string(R.string.verify_success_tip), ((TextView) dialog().findViewById(R.id.verify_result_tip)).getText().toString());
        byte[] photo = store.files.get(me.uid + "/headimg/" + me.verifyImg + ".jpg");
        // The second byte of a JPEG file is 0xD8, so this checks that a JPEG was stored under the
        // verification image id.
        assertEquals((byte) 0xD8, photo[1]);
        dialog().findViewById(R.id.verify_result_button).performClick();
        Host.await("home", () -> Host.top() == home);
        assertEquals(string(R.string.pending), text(R.id.account_verify_state));
        // While pending, tapping the verify frame must not open another screen.
        Host.click(R.id.account_verify_frame);
        Host.step();
        assertSame("pending: no second verification", home, Host.top());
    }

    @Test
    public void cameraAsksPermissionThenCaptureIsConfirmedAndUploaded() {
        Store.User me = member("Cam", 1);
        HomeActivity home = openMe(signIn(me));
        assertEquals(string(R.string.verification_no), text(R.id.account_verify_state));
        // A front camera at index 0 plus the declared camera feature give the screen a camera to
        // open.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);

        Host.click(R.id.account_verify_frame);
        VerificationActivity screen = Host.awaitScreen(VerificationActivity.class);
        choosePhotoOption(R.id.photo_options_take);
        // Taking a photo asks for the camera permission first; nothing else happens until it is
        // answered.
        assertEquals(Manifest.permission.CAMERA, grantAsked(screen)[0]);
        // The take fragment replaces the guide only after the grant; the shutter then swaps it for
        // the confirm fragment, whose submit starts the upload.
        Host.await("camera", () -> screen.getSupportFragmentManager().findFragmentById(R.id.activity_verification_frame) instanceof PhotoVerifyTakeFragment);
        Host.click(R.id.photo_verify_take_button);
        Host.await("confirm", () -> screen.getSupportFragmentManager().findFragmentById(R.id.activity_verification_frame) instanceof PhotoVerifyConfirmFragment);
        Host.click(R.id.photo_verify_submit_button);
        awaitSubmitted(me, home);
    }

    @Test
    public void galleryPhotoIsUploaded() throws Exception {
        Store.User me = member("Gal", 2);
        HomeActivity home = openMe(signIn(me));
        Host.click(R.id.account_verify_frame);
        VerificationActivity screen = Host.awaitScreen(VerificationActivity.class);
        choosePhotoOption(R.id.photo_options_choose);
        // The gallery path also asks for permissions; the ones asked for are not checked here.
        grantAsked(screen);
        pickFromGallery("face.jpg");
        awaitSubmitted(me, home);
    }

    @Test
    public void guideShowsFailedWithRetryAndVerifiedWithout() {
        Store.User failed = member("Fay", 2), verified = member("Vera", 2);
        // Status 3 with an earlier image id stands for a failed check and status 4 for a verified
        // one, as the labels asserted below show.
        failed.verifyStatus = 3;
        failed.verifyImg = "77";
        verified.verifyStatus = 4;
        HomeActivity home = openMe(signIn(failed));
        assertEquals(string(R.string.verify_again), text(R.id.account_verify_state));
        Host.click(R.id.account_verify_frame);
        Host.awaitScreen(VerificationActivity.class);
        assertEquals(string(R.string.verify_failed), text(R.id.photo_verify_result));
        // Retrying replaces the failed result with the guide that has the take-photo button.
        Host.click(R.id.photo_verify_button);
        Host.await("intro", () -> Host.top().findViewById(R.id.photo_verify_take_photo_button) != null);

        // Signing in as the verified member gives a new Home, so the variable is reassigned.
        home = openMe(signIn(verified));
        assertEquals(string(R.string.verified), text(R.id.account_verify_state));
        Host.click(R.id.account_verify_frame);
        Host.step();
        assertSame("verified: no verification", home, Host.top());
        // Launched directly, the screen shows success for a verified member and hides the retry
        // button.
        Host.launch(VerificationActivity.class, new Intent(home, VerificationActivity.class));
        assertEquals(string(R.string.verify_success), text(R.id.photo_verify_result));
        assertEquals(View.GONE, Host.top().findViewById(R.id.photo_verify_button).getVisibility());
    }
}
