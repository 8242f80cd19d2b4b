/*
 * Exercises the member grid on the home screen's second tab against a store filled through
 * member(nick, gender), with one member signed in. openSelectTab brings the grid up, cells and
 * cell find member rows by the text of their profile info view, and filter drives the gender
 * dialog and then waits for a reload. The assertions cover which members each gender shows (a
 * VIP's own card included), the chat button's target, the first row's link to the upgrade screen,
 * and paging after the dialog is closed without done.
 */
package com.galdenix.bbwoo.presentation.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdenix.bbwoo.AppTest;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.data.User;
import com.galdenix.bbwoo.presentation.activity.ChatActivity;
import com.galdenix.bbwoo.presentation.activity.HomeActivity;
import com.galdenix.bbwoo.presentation.activity.VipUpgradeActivity;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import start.Host;
import standin.Store;

public class SelectFragmentTest extends AppTest {

    /**
     * Clicks tab index 1 of the footer tabs, then waits until select_list is on screen with more
     * than one item, so at least one row past the first has loaded before callers inspect cells.
     */
    private static RecyclerView openSelectTab() {
        ((TabLayout) Host.top().findViewById(R.id.home_foot_tabs)).getTabAt(1).view.performClick();
        Host.await("select grid", () -> onScreen(R.id.select_list) != null
                && ((RecyclerView) onScreen(R.id.select_list)).getAdapter().getItemCount() > 1);
        return onScreen(R.id.select_list);
    }

    /** The member cells shown, by nickname. */
    private static List<View> cells(RecyclerView grid) {
        List<View> cells = new ArrayList<>();
        // Only children currently attached to the RecyclerView are scanned, so members scrolled
        // off screen are never returned; rows without a profile info view are skipped.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).findViewById(R.id.quick_search_result_profile_info) != null) cells.add(grid.getChildAt(i));
        }
        return cells;
    }

    private static View cell(RecyclerView grid, String nick) {
        for (View cell : cells(grid)) {
            TextView info = cell.findViewById(R.id.quick_search_result_profile_info);
            // Matching the nickname plus ", " at the start of the text keeps a lookup of "Gia1"
            // from picking a row reading "Gia10, ..."; null comes back when no attached row
            // matches.
            if (info.getText().toString().startsWith(nick + ", ")) return cell;
        }
        return null;
    }

    /** Picks a gender in the filter dialog and waits for the reloaded grid. */
    private static RecyclerView filter(int option) {
        onScreen(R.id.quickmatch_toolbar_filter).performClick();
        Dialog dialog = dialogWith(option);
        dialog.findViewById(option).performClick();
        dialog.findViewById(R.id.select_gender_filter_done).performClick();
        Host.await("reload", () -> ((RecyclerView) onScreen(R.id.select_list)).getAdapter().getItemCount() > 0);
        return onScreen(R.id.select_list);
    }

    @Test
    public void memberGridGenderFilterChatAndUpgradeCard() {
        // The second argument is the gender: members made with 1 show under the male filter and
        // those with 2 under the female one, as the assertions below bear out.
        Store.User me = member("Sam", 1);
        Store.User wen = member("Wen", 2);
        member("Ike", 1);
        signIn(me);
        RecyclerView grid = openSelectTab();
        // Position 0 is a row of view type 0; for this non-VIP member, clicking the first child
        // further down opens the upgrade screen.
        assertEquals(0, grid.getAdapter().getItemViewType(0));
        assertTrue(cell(grid, "Wen") != null && cell(grid, "Ike") != null);

        grid = filter(R.id.select_gender_female);
        // select_list is looked up again on every check, until Ike (gender 1) is gone from the
        // attached rows.
        Host.await("women only", () -> cell(onScreen(R.id.select_list), "Ike") == null);
        cell(grid, "Wen").findViewById(R.id.quick_search_chat).performClick();
        // The chat screen gets the chosen member as the Serializable "user" extra, whose id must
        // equal Wen's uid.
        assertEquals(wen.uid, ((User) Host.awaitScreen(ChatActivity.class).getIntent().getSerializableExtra("user")).getId());
        Host.back();
        Host.awaitScreen(HomeActivity.class);

        grid.getChildAt(0).performClick();
        Host.awaitScreen(VipUpgradeActivity.class);
    }

    @Test
    public void closedFilterLeavesTheNextPageOfTheSameGrid() {
        Store.User me = member("Lou", 1);
        // Thirty female members are more than the first page holds, so a further page exists.
        for (int i = 0; i < 30; i++) member("Gia" + i, 2);
        signIn(me);
        RecyclerView grid = openSelectTab();
        int firstPage = grid.getAdapter().getItemCount();

        onScreen(R.id.quickmatch_toolbar_filter).performClick();
        Dialog dialog = dialogWith(R.id.select_gender_male);
        dialog.findViewById(R.id.select_gender_male).performClick();
        // Close dismisses the dialog with male picked but not applied; since every other member is
        // female, an applied male filter would leave no next page to load.
        dialog.findViewById(R.id.select_gender_close).performClick();
        Host.step();
        grid.scrollToPosition(firstPage - 1);
        Host.step();
        // After a scroll to the last loaded position, a pull with false on the grid's parent asks
        // for more; the count must then pass the first page.
        pull((View) grid.getParent(), false);
        Host.await("the next page of everyone", () -> grid.getAdapter().getItemCount() > firstPage);
    }

    @Test
    public void vipSeesOwnCardOnlyAmongOwnGender() {
        Store.User me = member("Vic", 1);
        store.setVip(me.uid, true);
        member("Zoe", 2);
        member("Ian", 1);
        signIn(me);
        RecyclerView grid = openSelectTab();
        View own = cell(grid, "Vic");
        assertEquals(own, cells(grid).get(0));
        assertEquals(View.GONE, own.findViewById(R.id.quick_search_chat).getVisibility());

        // Vic is gender 1, so the female filter drops the own card and the male filter brings it
        // back.
        grid = filter(R.id.select_gender_female);
        assertTrue(cell(grid, "Zoe") != null && cell(grid, "Vic") == null);
        grid = filter(R.id.select_gender_male);
        assertTrue(cell(grid, "Vic") != null);
    }
}
