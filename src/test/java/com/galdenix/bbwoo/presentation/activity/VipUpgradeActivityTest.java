/*
 * Tests the VIP upgrade screen and its billing flow: opening it from the account tab, plan
 * selection, and how purchase updates turn into VIP status or none. Purchases are fed straight
 * into the app's billing listener through purchase, and outcomes are read from the dialogs
 * Robolectric records, the signed-in profile and the store's vipStatus. A purchase only grants VIP
 * when the store already reports the member as VIP; otherwise the verify-fail dialog appears, and
 * cancelled or pending updates show nothing.
 */
package com.galdenix.bbwoo.presentation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.galdenix.bbwoo.AppTest;
import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.im.ConversationManager;
import com.galdenix.bbwoo.util.ProfileHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import start.Host;
import standin.Store;

public class VipUpgradeActivityTest extends AppTest {

    @Test
    public void upgradeFromAccountTabGrantsNothingWithoutStore() {
        Store.User u = member("Vera", 2);
        HomeActivity home = openMe(signIn(u));
        assertEquals(View.VISIBLE, home.findViewById(R.id.account_upgrade_frame).getVisibility());
        Host.click(R.id.account_buy_vip);
        VipUpgradeActivity vip = Host.awaitScreen(VipUpgradeActivity.class);

        ViewPager pager = vip.findViewById(R.id.vip_upgrade_viewpager);
        // The benefit pager holds six pages.
        assertEquals(6, pager.getAdapter().getCount());
        // The selected plan's saving label is drawn larger: six months is selected on opening, and
        // tapping twelve months swaps which label is larger.
        assertTrue(size(R.id.vip_upgrade_6_month_save) > size(R.id.vip_upgrade_12_month_save));
        // The pager moves to page 1 by itself.
        Host.await("auto-advance", () -> pager.getCurrentItem() == 1);
        Host.click(R.id.vip_upgrade_12_month);
        assertTrue(size(R.id.vip_upgrade_12_month_save) > size(R.id.vip_upgrade_6_month_save));

        // Counts every dialog shown so far; submitting with no billing connection must add none.
        int dialogs = ShadowDialog.getShownDialogs().size();
        Host.click(R.id.vip_upgrade_submit);
        // Twenty steps give any delayed path room to show a dialog before the counts are compared.
        for (int i = 0; i < 20; i++) Host.step();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertTrue(Host.top() instanceof VipUpgradeActivity);
        assertFalse(UserInfoHolder.getInstance().getProfile().isVip());
        assertEquals(0, store.user(u.uid).vipStatus);
        Host.click(R.id.vip_upgrade_close);
        assertTrue(Host.awaitScreen(HomeActivity.class) == home);
    }

    @Test
    public void verifiedPurchaseMakesVipAndUnlocksConversations() throws Exception {
        Store.User me = member("Vic", 1), peer = member("Pia", 2);
        // Pia is Vic's friend with a message to him, so a conversation with her exists; the wait
        // below requires it to start locked for a member who is not VIP.
        store.addLink(store.friends, peer.uid, me.uid, "");
        store.addMessage(peer.uid, me.uid, "hi", 1, 0);
        HomeActivity home = openMe(signIn(me));
        Host.await("a locked conversation", () -> ConversationManager.getInstance().isConversationExists(peer.uid)
                && ConversationManager.getInstance().getConversation(peer.uid).isLocked());
        Host.click(R.id.account_buy_vip);
        Host.awaitScreen(VipUpgradeActivity.class);

        // The store reports VIP before the purchase arrives; the failing test below sends the same
        // kind of OK purchase without this and gets the verify-fail dialog.
        store.setVip(me.uid, true);
        purchase(BillingClient.BillingResponseCode.OK, 0);
        AlertDialog done = awaitDialog(home.getString(R.string.vip_upgrade_success));
        assertTrue(UserInfoHolder.getInstance().getProfile().isVip());
        // Becoming VIP unlocks the existing conversation without reopening it.
        Host.await("unlocked conversation", () -> !ConversationManager.getInstance().getConversation(peer.uid).isLocked());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.awaitScreen(HomeActivity.class);
        assertEquals(View.GONE, home.findViewById(R.id.account_upgrade_frame).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.account_vip_icon).getVisibility());
    }

    @Test
    public void failedVerificationAndPendingOrCanceledPurchasesGrantNothing() throws Exception {
        Store.User u = member("Fay", 2);
        openMe(signIn(u));
        Host.click(R.id.account_buy_vip);
        VipUpgradeActivity vip = Host.awaitScreen(VipUpgradeActivity.class);

        String fail = vip.getString(R.string.purchase_verify_fail);
        // A cancelled update and a pending one (state 4) must show nothing; only the purchased
        // update reaches the check, which fails because the store member is not VIP.
        purchase(BillingClient.BillingResponseCode.USER_CANCELED, 0);
        purchase(BillingClient.BillingResponseCode.OK, 4);
        purchase(BillingClient.BillingResponseCode.OK, 0);
        awaitDialog(fail).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 20; i++) Host.step();
        // Exactly one fail dialog across everything shown, so neither the cancel nor the pending
        // update produced one.
        assertEquals(1, messages().stream().filter(fail::equals).count());
        assertTrue(Host.top() == vip && !vip.isFinishing());
        assertFalse(UserInfoHolder.getInstance().getProfile().isVip());
        assertEquals(0, store.user(u.uid).vipStatus);
        Host.click(R.id.vip_upgrade_close);
        Host.awaitScreen(HomeActivity.class);
    }

    @Test
    public void vipReadAtSignInAndRefreshDrivesGating() {
        Store.User u = member("Ida", 2);
        // VIP is set before sign-in, so the account tab hides the upgrade offer from the start.
        store.setVip(u.uid, true);
        HomeActivity home = openMe(signIn(u));
        assertEquals(View.GONE, home.findViewById(R.id.account_upgrade_frame).getVisibility());

        store.setVip(u.uid, false);
        // As the app does each time it comes to the foreground.
        ProfileHelper.getOverview();
        // The overview refresh reads vipStatus false, and the account tab offers the upgrade
        // again.
        Host.await("upgrade offered again", () -> home.findViewById(R.id.account_upgrade_frame).getVisibility() == View.VISIBLE);
        assertFalse(UserInfoHolder.getInstance().getProfile().isVip());
    }

    private static float size(int id) {
        // Text size of the view with this id on the top activity, used to tell which plan is
        // selected.
        return ((TextView) Host.top().findViewById(id)).getTextSize();
    }

    /** Hands the app's billing listener an update as the Play library would; state 0 purchased, 4 pending. */
    private static void purchase(int code, int state) throws Exception {
        // The purchase JSON varies only in time, state and a token built from the state; the
        // second argument is the signature string the Purchase constructor takes.
        Purchase p = new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.galdenix.bbwoo\",\"productId\":\"bbwoo_vip_6\","
                + "\"purchaseTime\":" + System.currentTimeMillis() + ",\"purchaseState\":" + state
                + ",\"purchaseToken\":\"t" + state + "\",\"acknowledged\":false}", "c2ln");
        // Calls the app's listener directly, as the billing library would, with a single-purchase
        // list.
        BBWooApp.getBillingHelper().onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(code).build(), Arrays.asList(p));
    }

    private static List<String> messages() {
        // Collects the message of every alert shown so far, including dismissed ones, so counts
        // are cumulative over the whole test.
        List<String> list = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog) list.add(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
        }
        return list;
    }

    private static AlertDialog awaitDialog(String message) {
        // Waits until the message has shown, then returns the first alert carrying it; the throw
        // only fires if the loop does not find what the wait saw.
        Host.await(message, () -> messages().contains(message));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) return (AlertDialog) d;
        }
        throw new AssertionError(message);
    }
}
