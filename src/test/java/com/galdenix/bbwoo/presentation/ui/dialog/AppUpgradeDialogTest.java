/*
 * Drives the version check seen at the first Home screen through the store's version fields. A
 * newer version yields an offer dialog whose text, yes button (opens the store URL) and no button
 * (dismisses) are checked. Raising minVersion makes calls refused, and opening the notification
 * frame from the Me screen must bring a tip owned by the top activity, with no cancel button and
 * an OK that opens the Play Store listing.
 */
package com.galdenix.bbwoo.presentation.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.galdenix.bbwoo.AppTest;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.presentation.activity.HomeActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import start.Host;

/** The version check runs once per process, at the first Home: this class has its own. */
public class AppUpgradeDialogTest extends AppTest {

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Robolectric removes the intent it returns, so each call checks one newly started activity:
     * the yes click first, the OK click later.
     */
    private static Uri opened() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData();
    }

    @Test
    public void newerVersionOffersUpgradeAndRefusedVersionShowsForcedTip() {
        store.version = "1.2.0";
        store.versionUrl = "https://store.example/bbwoo";
        store.versionContent = "Faster chat";
        try {
            HomeActivity home = signIn(member("Una", 2));
            Dialog offer = dialogWith(R.id.dialog_app_upgrade_version);
            assertEquals("1.2.0", text(offer, R.id.dialog_app_upgrade_version));
            assertEquals("Faster chat", text(offer, R.id.dialog_app_upgrade_tip));
            offer.findViewById(R.id.dialog_app_upgrade_yes).performClick();
            assertEquals(Uri.parse("https://store.example/bbwoo"), opened());
            offer.findViewById(R.id.dialog_app_upgrade_no).performClick();
            Host.step();
            assertFalse(offer.isShowing());

            // The server now refuses this version (error 999) on every call.
            store.minVersion = "1.2.0";
            openMe(home);
            Host.click(R.id.account_notification_frame);
            Dialog tip = dialogWith(R.id.alert_dialog_tip);
            Host.step();
            // Refused calls can each raise a tip, so every shown dialog still showing the tip view
            // must belong to the current top activity, not to one further back.
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                if (shown.isShowing() && shown.findViewById(R.id.alert_dialog_tip) != null) assertSame(Host.top(), owner(shown));
            }
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_upgrade), text(tip, R.id.alert_dialog_tip));
            assertEquals(View.GONE, tip.findViewById(R.id.alert_dialog_cancel).getVisibility());
            tip.findViewById(R.id.alert_dialog_ok).performClick();
            assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.galdenix.bbwoo"), opened());
        } finally {
            // Runs even when an assertion fails, putting both versions back to the same value so
            // nothing stays refused.
            store.version = store.minVersion = "1.1.5";
        }
    }
}
