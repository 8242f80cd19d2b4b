/*
 * Shows the user's friends as a swipeable list ordered by most recent message, and keeps it
 * current through EventBus events. onCreateView registers for events, wires the notification tip
 * and the list, then load() takes the friends from ConversationManager and either restarts the IM
 * service or asks it for contacts. Scrolling near the bottom asks the service for an older page,
 * keyed on the last contact's message time. contactList is read by the adapter, the scroll
 * listener and sortList, so every reassignment or sort must be followed by notifyDataSetChanged
 * before the list is drawn again.
 */
package com.galdenix.bbwoo.presentation.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.data.Contact;
import com.galdenix.bbwoo.data.Conversation;
import com.galdenix.bbwoo.event.ContactUpdateEvent;
import com.galdenix.bbwoo.event.MarkUnreadEvent;
import com.galdenix.bbwoo.im.ConversationManager;
import com.galdenix.bbwoo.im.IMUtils;
import com.galdenix.bbwoo.im.OFConnection;
import com.galdenix.bbwoo.presentation.activity.ChatActivity;
import com.galdenix.bbwoo.presentation.activity.base.BaseActivity;
import com.galdenix.bbwoo.presentation.image.ImageLoaderHelper;
import com.galdenix.bbwoo.presentation.image.PhotoUtil;
import com.galdenix.bbwoo.presentation.ui.SwipeMenuLayout;
import com.galdenix.bbwoo.presentation.ui.dialog.DialogFactory;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.TimeUtil;
import com.galdenix.bbwoo.util.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ContactListFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "ContactListFragment";
    /**
     * Replaced wholesale by load(); the adapter indexes it by position, so any change must be
     * followed by an adapter notification.
     */
    private List<Contact> contactList = new ArrayList<>();
    private RecyclerView contactListView;
    private ContactItemAdapter contactAdapter;
    /**
     * Counts IM service restarts made by load(); nothing resets it, so one fragment instance
     * triggers at most three restarts.
     */
    private int reconnectTimes = 0;
    private View notificationTipView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_contact_list, container, false);
        // EventBus throws if the same subscriber registers twice, hence the check; onDestroyView
        // undoes this registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        initView(view);
        initRecycleView(view);
        load();
        return view;
    }

    /**
     * Delivered on the main thread, so the adapter can be notified directly; the list is refetched
     * because the set of friends may have changed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onContactUpdate(ContactUpdateEvent e) {
        load();
        refreshPage();
    }

    /**
     * Unread marks change only counts on existing contacts, so the current list is resorted and
     * redrawn without a refetch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMarkUnread(MarkUnreadEvent e) {
        refreshPage();
    }

    private void initView(View view) {
        notificationTipView = view.findViewById(R.id.contact_list_ntf_tip_fr);
        view.findViewById(R.id.contact_list_ntf_tip_close).setOnClickListener(this);
        view.findViewById(R.id.contact_list_ntf_allow).setOnClickListener(this);
    }

    private void initRecycleView(View view) {
        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        contactListView = view.findViewById(R.id.contact_list);
        contactListView.setLayoutManager(llm);
        contactListView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) contactListView.getLayoutManager();
                if (layoutManager == null) {
                    return;
                }

                // count is how many rows lie past the last visible one, e.g. 20 contacts with row
                // 16 last visible gives count 4, which is below 5 and triggers paging.
                int position = layoutManager.findLastVisibleItemPosition();
                int count = contactList.size() - position;

                // An empty list has no last contact to page on from (the position is then -1).
                if (count < 5 && !contactList.isEmpty() && BBWooApp.getIMService().getLastLoadedContacts() > 0) {
                    // Once sortList has run, the last entry holds the oldest message time, which
                    // becomes the cursor for the next page.
                    Contact c = contactList.get(contactList.size() - 1);
                    if (c.getLastMessage() != null) {
                        String sTime = c.getLastMessage().getTime();
                        if (!CommonLib.empty(sTime)) {
                            Date tTime = TimeUtil.parseTimeString(sTime);
                            if (tTime != null) {
                                // The -1 is stored before the request; the check above only pages
                                // while the service reports a positive count.
                                BBWooApp.getIMService().setLastContactLoaded(-1);
                                // The cursor is sent as epoch milliseconds.
                                BBWooApp.getIMService().sendContactIQ(tTime.getTime());
                            }
                        }
                    }
                }

            }
        });
        this.contactAdapter = new ContactItemAdapter();
        // Stable ids come from getItemId, which parses each contact id as a long, so a non-numeric
        // id throws NumberFormatException while the list is laid out.
        this.contactAdapter.setHasStableIds(true);
        this.contactListView.setAdapter(this.contactAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resorts each time the fragment returns to the foreground, so last-message changes made
        // meanwhile reorder the list.
        sortList();
        contactAdapter.notifyDataSetChanged();

        // The tip is only ever made visible from this callback; closing it hides it only until a
        // later resume runs the check again.
        CommonLib.checkNotificationOpened(() -> notificationTipView.setVisibility(View.VISIBLE));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private void load() {
        // Only the reference is swapped here; callers must sort and notify for the new contents to
        // appear in order.
        contactList = ConversationManager.getInstance().getAllFriends();
        if (!BBWooApp.getIMService().isConnected()) {
            // E.g. three loads while disconnected restart the service with reconnectTimes 0, 1 and
            // 2; a fourth shows only the friends already held.
            if (reconnectTimes < 3) {
                Log.w(TAG, "Message service is not authenticated yet,"+
                        " Reconnect for "+reconnectTimes+" time.");
                BBWooApp.getIMService().start();
                reconnectTimes ++;
            }
        } else {
            // When connected but holding no friends, the first page is requested with cursor 0.
            if (contactList.size() == 0) {
                BBWooApp.getIMService().sendContactIQ(0L);
            }
        }
    }

    private void sortList() {
        // Newest first: returning 1 when o2 is later puts o2 ahead, e.g. times 1000 and 2000 give
        // o2 first. Contacts with no last message or an unparsable time count as 0 and sink to the
        // end.
        Collections.sort(contactList, (Contact o1, Contact o2)->{
            Date t1 = null;
            if (o1 != null && o1.getLastMessage() != null) {
                t1 = TimeUtil.parseTimeString(o1.getLastMessage().getTime());
            }

            Date t2 = null;
            if (o2 != null && o2.getLastMessage() != null) {
                t2 = TimeUtil.parseTimeString(o2.getLastMessage().getTime());
            }

            long t1time= 0, t2time = 0;
            try {
                if (t1 != null) t1time = t1.getTime();
                if (t2 != null) t2time = t2.getTime();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Collections.sort is stable, so contacts with equal times keep their previous
            // relative order.
            if (t1time == t2time) {
                return 0;
            } else if(t2time > t1time){
                return 1;
            } else {
                return -1;
            }
        });
    }

    private void refreshPage() {
        sortList();
        contactAdapter.notifyDataSetChanged();
    }

    public void deleteFriend(Contact contact) {
        // The local row is dropped only if present, but the conversation is deleted from
        // ConversationManager in either case.
        if (contactList.contains(contact)) {
            contactList.remove(contact);
            contactAdapter.notifyDataSetChanged();
        }
        ConversationManager.getInstance().deleteConversation(contact.getId(), true, true, true);
    }

    /**
     * Clears the history in three places, the server through the connection, the in-memory
     * conversation and the database, then reloads and redraws the list.
     */
    private void clearMessageHistory(String userId) {
        IMUtils.clearMessageHistory(OFConnection.getInstance().getConnection(), userId);
        Conversation conversation = ConversationManager.getInstance().getConversation(userId);
        if (conversation != null) {
            conversation.getMessageList().clear();
            // With the last message gone the row shows an empty preview and time, and sortList
            // treats it as time 0, moving it to the end.
            conversation.getContact().setLastMessage(null);
        }
        BBWooApp.getDatabaseService().clearChatMessageHistory(userId);
        load();
        refreshPage();
        ToastUtil.showLong("History cleared");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.contact_list_ntf_tip_close:
                notificationTipView.setVisibility(View.GONE);
                break;
            case R.id.contact_list_ntf_allow:
                CommonLib.goSystemNotificationSetting(getActivity());
                break;
        }
    }

    /**
     * Caches each row's views once per inflated row, so rebinding a recycled row skips
     * findViewById.
     */
    private static class ContactItemViewHolder extends RecyclerView.ViewHolder {
        SwipeMenuLayout swipeMenu;
        ImageView avatarView;
        TextView nicknameView;
        ImageView vipIcon;
        ImageView verifyIcon;
        TextView lastMessageView;
        TextView timeView;
        TextView unreadNumIndicator;
        View deleteButton;
        View clearButton;
        View mainFrame;

        ContactItemViewHolder(View itemView) {
            super(itemView);
            swipeMenu =  itemView.findViewById(R.id.contact_list_item_swipe_menu);
            avatarView = itemView.findViewById(R.id.contact_list_item_avatar);
            nicknameView = itemView.findViewById(R.id.contact_list_item_nickname);
            vipIcon = itemView.findViewById(R.id.contact_list_item_vip);
            verifyIcon = itemView.findViewById(R.id.contact_list_item_verify);
            lastMessageView = itemView.findViewById(R.id.contact_list_item_last_message);
            timeView = itemView.findViewById(R.id.contact_list_item_last_message_time);
            unreadNumIndicator = itemView.findViewById(R.id.contact_list_item_unread_num);
            deleteButton = itemView.findViewById(R.id.contact_list_item_delete_btn);
            clearButton = itemView.findViewById(R.id.contact_list_item_clear_btn);
            mainFrame = itemView.findViewById(R.id.contact_list_item_main_fr);
        }
    }

    private class ContactItemAdapter extends RecyclerView.Adapter<ContactItemViewHolder> {
        @NonNull
        @Override
        public ContactItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflating with a null parent means the layout params on the item's root element are
            // not applied.
            View eachItem = LayoutInflater.from(getActivity()).inflate(R.layout.l_contact_list_item, null);
            return new ContactItemViewHolder(eachItem);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(@NonNull final ContactItemViewHolder holder, final int position) {
            Contact contact = contactList.get(position);
            // The support account always gets the bundled icon instead of a loaded avatar.
            if (CommonLib.isSupportUser(contact.getId(),contact.getNickname())) {
                holder.avatarView.setImageResource(R.drawable.appl_icon);
            } else {
                ImageLoaderHelper.showImage(getActivity(),
                        PhotoUtil.getImageUrl(contact.getHeadImage(), 1, contact.getId()),
                        holder.avatarView, R.drawable.card_empty_avatar, false);
            }
            holder.nicknameView.setText(contact.getNickname());

            // set vip
            holder.vipIcon.setVisibility(contact.isVip() ? View.VISIBLE : View.GONE);

            // set verify
            holder.verifyIcon.setVisibility(contact.isVerified() ? View.VISIBLE : View.GONE);

            if (!CommonLib.empty(contact.getLastMessage())) {
                holder.timeView.setText(TimeUtil.getSimpleTime(getActivity(), contact.getLastMessage().getTime()));
                // owner decides whose name goes into photo and voice previews: the profile's
                // nickname for the user's own messages, the contact's otherwise.
                boolean owner = CommonLib.isOwner(contact.getLastMessage().getSender());
                String showLoginUserName = owner ? UserInfoHolder.getInstance().getProfile().getNickname() : contact.getNickname();
                String preview;
                // The content stays hidden only if the contact is locked, the message came from
                // them, and neither they, the support account nor the signed-in user is VIP; a
                // generic new-message text in the reply colour is shown instead.
                if (contact.isLocked()
                        && !owner
                        && !contact.isVip()
                        && !CommonLib.isSupportUser(contact.getId(), "")
                        && !UserInfoHolder.getInstance().getProfile().isVip()) {
                    holder.lastMessageView.setText(R.string.new_message);
                    holder.lastMessageView.setTextColor(getResources().getColor(R.color.reply));
                } else {
                    switch (contact.getLastMessage().getType()) {
                        case 2: // photo
                            preview = getResources().getString(R.string.photo_msg, showLoginUserName);
                            break;
                        case 3: // voice
                            preview = getResources().getString(R.string.voice_msg, showLoginUserName);
                            break;
                        default:
                            preview = contact.getLastMessage().getMessage();
                            break;
                    }
                    holder.lastMessageView.setText(preview);
                    holder.lastMessageView.setTextColor(getResources().getColor(R.color.black_333333));
                }
            } else {
                // Both fields are blanked so a recycled row does not keep a previous contact's
                // preview.
                holder.timeView.setText("");
                holder.lastMessageView.setText("");
            }

            // E.g. 3 unread shows "3"; zero or negative hides the badge and leaves its old text
            // unset.
            holder.unreadNumIndicator.setVisibility(contact.getUnreadNumber() <= 0 ? View.GONE : View.VISIBLE);
            if (contact.getUnreadNumber() > 0) {
                holder.unreadNumIndicator.setText(Integer.valueOf(contact.getUnreadNumber()).toString());
            }
            ((SwipeMenuLayout) holder.itemView).setSwipeEnable(
                    !CommonLib.isSupportUser(contact.getId(), ""));
            // Listeners are reattached on every bind and capture this row's contact, so a recycled
            // row never opens or deletes the previous one.
            holder.mainFrame.setOnClickListener((final View view) -> {
                Intent intent = new Intent(getContext(), ChatActivity.class);
                intent.putExtra("user", contact);
                intent.putExtra("locked", contact.isLocked());
                ((BaseActivity) getContext()).startNextActivity(intent);
            });

            // Confirming the dialog deletes the friend; declining closes the swipe menu so the
            // buttons are hidden again.
            holder.deleteButton.setOnClickListener((final View view) ->
                    DialogFactory.showAlertDialog(getContext(),
                            getContext().getResources().getString(R.string.are_you_sure_remove_friend),
                            (dialogInterface, i) -> deleteFriend(contact),
                            (dialogInterface, i) -> holder.swipeMenu.smoothClose()));

            holder.clearButton.setOnClickListener((final View v)-> {
                ((SwipeMenuLayout) holder.itemView).smoothClose();
                clearMessageHistory(contact.getId());
            });
        }

        @Override
        public int getItemCount() {
            return contactList.size();
        }

        @Override
        public long getItemId(int position) {
            // Must stay consistent with setHasStableIds above; the same contact always maps to the
            // same id.
            return Long.parseLong(contactList.get(position).getId());
        }
    }
}
