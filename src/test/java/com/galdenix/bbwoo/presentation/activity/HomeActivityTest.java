/*
 * These tests drive the signed-in Home screen end to end. The first signs a member in, clicks each
 * bottom tab and checks that only the matching page fragment is visible. It then answers the
 * profile prompt and follows the answer into the member's store record, the toast and the
 * in-memory profile. The second rebuilds Home after sign-in and checks that the rebuilt screen
 * keeps a single page and owns the prompt.
 */
package com.galdenix.bbwoo.presentation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.galdenix.bbwoo.AppTest;
import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.presentation.fragment.AccountFragment;
import com.galdenix.bbwoo.presentation.fragment.ContactListFragment;
import com.galdenix.bbwoo.presentation.fragment.QuickMatchFragment;
import com.galdenix.bbwoo.presentation.fragment.SelectFragment;
import com.galdenix.bbwoo.presentation.fragment.UserLinkFragment;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import start.Host;
import standin.Store;

public class HomeActivityTest extends AppTest {

    @Test
    public void bottomTabsSwitchPagesAndProfilePromptSavesAnAnswer() {
        Store.User me = member("Hugo", 1);
        HomeActivity home = signIn(me);
        TabLayout tabs = home.findViewById(R.id.home_foot_tabs);
        Class<?>[] pages = {QuickMatchFragment.class, SelectFragment.class, ContactListFragment.class,
                UserLinkFragment.class, AccountFragment.class};
        // The order starts away from tab 0, which is the page shown after sign-in, and ends on it.
        // Clicking tab 0 first would leave the same fragment active, and the check on the previous
        // page would then fail.
        for (int i : new int[]{1, 2, 3, 4, 0}) {
            Fragment before = home.getActiveFragment();
            tabs.getTabAt(i).view.performClick();
            Host.step();
            Fragment page = home.getActiveFragment();
            assertTrue(pages[i].isInstance(page) && page.isVisible());
            // The page active before the click must now be hidden, so two pages never show at
            // once.
            assertFalse(before.isVisible());
        }

        // Asked 15 s after Home opens: the first unanswered field is the body type.
        Dialog prompt = dialogWith(R.id.profile_complete_item_options);
        ((ViewGroup) prompt.findViewById(R.id.profile_complete_item_options)).getChildAt(1)
                .findViewById(R.id.wrap_labels_item_text).performClick();
        prompt.findViewById(R.id.profile_complete_done).performClick();
        // The second option (child 1) is saved as 2, so body-type answers are stored as the option
        // index plus one.
        Host.await("body type saved", () -> Integer.valueOf(2).equals(me.ints.get("body_type")));
        Host.await("toast", () -> home.getString(R.string.update_profile_success).equals(ShadowToast.getTextOfLatestToast()));
        // The in-memory profile must agree with the store, not just the server record.
        assertEquals(2, UserInfoHolder.getInstance().getProfile().getBodyType());
    }

    @Test
    public void recreatedHomeHoldsOnePageAndItAloneAsksTheProfilePrompt() {
        Store.User me = member("Ida", 2);
        // Sign-in starts from SignInActivity directly, skipping splash and welcome.
        Host.launch(SignInActivity.class, new Intent(BBWooApp.getContext(), SignInActivity.class));
        signIn(me.email, PASSWORD);
        // Recreation rebuilds Home as a configuration change would, so any fragment or dialog
        // added twice would show up here.
        Host.recreate();
        HomeActivity home = Host.awaitScreen(HomeActivity.class);
        // Exactly one fragment in the content container means the rebuilt Home reused the restored
        // page instead of stacking a second one.
        assertEquals(1, fragments(home, R.id.home_content));
        // The prompt must belong to the rebuilt Home, since a dialog on the destroyed instance
        // would not be shown.
        assertSame(home, owner(dialogWith(R.id.profile_complete_item_options)));
    }
}
