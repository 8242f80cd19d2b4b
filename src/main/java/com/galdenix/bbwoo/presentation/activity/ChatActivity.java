/*
 * Runs a chat screen with one contact. The screen takes the shared Conversation from
 * ConversationManager, and that conversation's message list backs the adapter. History is filled
 * from the local database on a background task or requested from the IM server. Text, photo and
 * voice messages all end in sendMessage, which builds a ChatRecord, hands it to
 * ConversationManager, appends it to the conversation and stores it. Main-thread EventBus
 * subscribers redraw the list for incoming messages, history, VIP or unlock changes, resends and
 * send failures. Each start marks unread messages read and asks the server whether the contact has
 * blocked the user, and destroying the screen drops the conversation with a contact who is not a
 * friend.
 */
package com.galdenix.bbwoo.presentation.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.data.ChatRecord;
import com.galdenix.bbwoo.data.Contact;
import com.galdenix.bbwoo.data.Conversation;
import com.galdenix.bbwoo.data.Profile;
import com.galdenix.bbwoo.data.User;
import com.galdenix.bbwoo.event.ChatHistoryEvent;
import com.galdenix.bbwoo.event.ContactUpdateEvent;
import com.galdenix.bbwoo.event.MarkUnreadEvent;
import com.galdenix.bbwoo.event.MessageResendEvent;
import com.galdenix.bbwoo.event.MessageSentFailEvent;
import com.galdenix.bbwoo.event.NewMessageEvent;
import com.galdenix.bbwoo.event.UnlockMessageEvent;
import com.galdenix.bbwoo.event.VipStatusChangeEvent;
import com.galdenix.bbwoo.im.ConversationManager;
import com.galdenix.bbwoo.im.IMUtils;
import com.galdenix.bbwoo.im.MessageSendStatusManager;
import com.galdenix.bbwoo.im.OFConnection;
import com.galdenix.bbwoo.im.UpdateContactTask;
import com.galdenix.bbwoo.media.MediaHelper;
import com.galdenix.bbwoo.net.NetClient;
import com.galdenix.bbwoo.net.NetStatusManager;
import com.galdenix.bbwoo.permission.PermissionHelper;
import com.galdenix.bbwoo.presentation.activity.base.OnActivityResultCallback;
import com.galdenix.bbwoo.presentation.activity.base.ToolbarActivity;
import com.galdenix.bbwoo.presentation.emoji.EmojiHelper;
import com.galdenix.bbwoo.presentation.image.ImageLoaderHelper;
import com.galdenix.bbwoo.presentation.image.PhotoManager;
import com.galdenix.bbwoo.presentation.image.PhotoUtil;
import com.galdenix.bbwoo.presentation.ui.ChatKeyboard;
import com.galdenix.bbwoo.presentation.ui.dialog.AudioRecorderPopWindow;
import com.galdenix.bbwoo.presentation.ui.dialog.DialogFactory;
import com.galdenix.bbwoo.presentation.ui.dialog.PopupMenuFactory;
import com.galdenix.bbwoo.presentation.ui.dialog.plus.DialogPlus;
import com.galdenix.bbwoo.presentation.ui.message.BaseMessageView;
import com.galdenix.bbwoo.presentation.ui.message.ChatFuncView;
import com.galdenix.bbwoo.util.BitmapUtil;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.Constants;
import com.galdenix.bbwoo.util.FileUtil;
import com.galdenix.bbwoo.util.GalleryUtil;
import com.galdenix.bbwoo.util.ProfileHelper;
import com.galdenix.bbwoo.util.TimeUtil;
import com.galdenix.bbwoo.util.ToastUtil;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import sj.keyboard.widget.FuncLayout;

/**
 * The activity is its own click listener for the no-network bar and the report popup, its own
 * keyboard-panel listener, and the result callback that PhotoManager receives for camera and
 * gallery requests.
 */
public class ChatActivity extends ToolbarActivity implements View.OnClickListener, FuncLayout.OnFuncKeyBoardListener, OnActivityResultCallback {
    private static final String TAG = "ChatActivity";

    /**
     * These are msg.what codes for the handler that getFuncHandler returns; FuncHandler acts on
     * SEND_TAKE_PHOTO and SEND_ALBUM.
     */
    public static final int SEND_TAKE_PHOTO = 1;
    public static final int SEND_ALBUM = 2;
    public static final int SEND_LOCATION = 3;

    private static final int TAG_TYPE = 1;

    /**
     * Each name is put twice in an upload request: as the value of the "photo" or "voice"
     * parameter, and as the key the file part is stored under.
     */
    private static final String PHOTO_FILE = "photo_file";
    private static final String AUDIO_FILE = "audio_file";
    /**
     * This is twenty minutes in milliseconds: 1000 * 60 * 20 = 1,200,000. Consecutive messages
     * closer together than this share one time label.
     */
    private static final int TIME_INTERVAL = 1000 * 60 * 20;


    private MediaHelper mediaHelper;
    private AudioRecorderPopWindow recPopWindow;

    private MessageAdapter mAdapter;
    private FuncHandler mHandler;
    private ChatKeyboard chatKeyboard;
    private ListView listView;
    private View noNetView;

    private Contact chatUser;
    /**
     * The conversation is shared through ConversationManager, so other screens see the messages
     * added here.
     */
    private Conversation conversation;
    private String threadId;
    /**
     * When true, each message view is drawn in its locked form. The value is computed once in
     * onCreate and afterwards only ever cleared.
     */
    private boolean isLocked;
    /**
     * onCreate replaces this list with the conversation's own list, so the adapter draws whatever
     * the conversation holds.
     */
    private List<ChatRecord> messageList = new ArrayList<>();

    /**
     * The flag is set only from PermissionHelper's return value and is never reset, so once
     * recording is allowed the permission is not checked again.
     */
    private boolean isAudioRecAllowed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.at_chat);

        // Without a contact nothing else is set up, and the early return means the EventBus is not
        // registered. For this reason onDestroy checks chatUser for null.
        chatUser = (Contact) getIntent().getSerializableExtra("user");
        if (CommonLib.empty(chatUser)) {
            ToastUtil.showShort("Error occurred.");
            finish();
            return;
        }

        // A missing "locked" extra counts as true. Any VIP side unlocks the chat: for example,
        // with the flag set, a non-VIP user and a VIP contact give false.
        isLocked = getIntent().getBooleanExtra("locked", true)
                && !UserInfoHolder.getInstance().getProfile().isVip()
                && !chatUser.isVip();
        // A new random thread id is made for each screen instance and passed to every send and
        // resend.
        threadId = UUID.randomUUID().toString();

        // The check prevents a second registration, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // An existing conversation is looked up by id. Otherwise the overload that takes the whole
        // contact is used.
        if (ConversationManager.getInstance().isConversationExists(chatUser.getId())) {
            conversation = ConversationManager.getInstance().getConversation(chatUser.getId());
        } else {
            conversation = ConversationManager.getInstance().getConversation(chatUser);
        }

        messageList = conversation.getMessageList();
        mHandler = new FuncHandler(this);

        // The views must exist before loadHistory, because its database callback calls
        // mAdapter.notifyDataSetChanged.
        initView();
        initAudioRecorder();
        loadHistory();
    }

    @Override
    public void onStart() {
        super.onStart();

        // onNewMessage redraws only while this flag is set. onStop clears it, so messages that
        // arrive in the background are left unread.
        conversation.setChating(true);
        if (conversation.getUnreadMessageNumber() > 0) {
            markAllMessageAsRead();
        }

        // The check runs on every start, including a return from the camera or the gallery.
        checkNetworkAndBlockStatus();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the foreground ends any recording or playback and closes the recording popup, so
        // a press whose release is never seen does not keep recording.
        if (mediaHelper != null) {
            mediaHelper.stopRecord();
            mediaHelper.stopVoicePlaying(null);
        }

        if (recPopWindow != null && recPopWindow.isShowing()) {
            recPopWindow.dismiss();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        conversation.setChating(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The guard matches onCreate's early return, where the subscriber was never registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        //如果不是联系人，则退出后清除该次对话
        if (chatUser != null && !BBWooApp.getDatabaseService().isFriend(chatUser.getId())) {
            // The contact is looked up in the database at this moment, so a friend added by
            // sendMessage or a resend keeps the conversation.
            ConversationManager.getInstance().deleteConversation(
                    chatUser.getId(), true, false, false);
            EventBus.getDefault().post(new ContactUpdateEvent());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_report_more:
                showReportMenu();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // Back first closes the open keyboard or panel; a second press leaves the screen.
        if (chatKeyboard.isSoftKeyboardPop()) {
            chatKeyboard.reset();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onClick(View v) {

        // The report popup forwards its item clicks here, so the block and report ids reach this
        // switch as well as the no-network buttons.
        switch (v.getId()) {
            case R.id.chat_no_net_close:
                onBackPressed();
                break;
            case R.id.chat_no_net_try_again:
                noNetView.setVisibility(View.GONE);
                checkNetworkAndBlockStatus();
                break;
            case R.id.report_options_block:
                CommonLib.blockUser(this, chatUser.getId(), chatUser.getNickname());
                break;
            case R.id.report_options_report:
                CommonLib.openReportAbuse(this, chatUser.getId());
                break;
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewMessage(NewMessageEvent event) {

        // Only this contact's messages cause a redraw, and only while the screen is started. The
        // scroll waits 500 ms to let the list take in the new row.
        if (chatUser.getId().equals(event.sender) && conversation.isChating()) {
            mAdapter.notifyDataSetChanged();
            listView.postDelayed(()-> {scrollToBottom();},500);

            // Only positive ids are marked read. Locally sent records carry negative temporary
            // ids.
            if (event.messageId > 0) {
                markMessageAsRead(event.messageId);
            }
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHistoryReceive(ChatHistoryEvent event) {

        //FIXME 此处可优化，判断是否为当前联系人的历史
        mAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipStatusChanged(VipStatusChangeEvent event) {
        // This can only clear the lock, never set it. The contact's VIP status is not checked
        // again here.
        isLocked = isLocked && !UserInfoHolder.getInstance().getProfile().isVip();
        mAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockMessage(UnlockMessageEvent event) {

        if (chatUser != null && CommonLib.isObjectEquals(event.friendId, chatUser.getId())) {
            isLocked = false;
            mAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageResend(MessageResendEvent event) {

        // The unlock flag reflects the user's VIP status at the time of the resend, not at the
        // first attempt.
        Map<String, String> extraFields = new HashMap<>();
        extraFields.put("unlock", UserInfoHolder.getInstance().getProfile().isVip() ? "1" : "0");

        //消息没有stanzaId时，生成新的stanzaId
        if (CommonLib.empty(event.message.getStanzaId())) {
            // The new stanza id is written both to the matching record in the list, found by
            // record id, and to the event's record, so the timer and the send use the same id.
            String stanzaId = IMUtils.createMessageStanzaId(
                    UserInfoHolder.getInstance().getProfile().getId(), chatUser.getId());
            for (ChatRecord c : messageList) {
                if (c.getId() == event.message.getId()) {
                    c.setStanzaId(stanzaId);
                }
            }
            event.message.setStanzaId(stanzaId);
        }

        //启动status定时器
        MessageSendStatusManager.getInstance()
                .submitStatusTimerTask(event.message.getReceiver(), event.message.getStanzaId());
        ConversationManager.getInstance().sendMessage(
                event.message, threadId, extraFields, (ChatRecord.Status sendStatus) -> {

                    // On any status other than SENDED_FAIL, a non-friend is added as a friend and
                    // the record's id, turned into a string, is marked in the database with 1.
                    if (sendStatus != ChatRecord.Status.SENDED_FAIL) {
                        if (!BBWooApp.getDatabaseService().isFriend(chatUser.getId())) {
                            addFriend();
                        }

                        BBWooApp.getDatabaseService().markReadForMessage(
                                Long.valueOf(event.message.getId()).toString(), 1);
                    }
                });

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageSentFail(MessageSentFailEvent event) {

        if (chatUser.getId().equals(event.chatUserId)) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void loadHistory() {

        // The flag is stored as a string. Any value other than "true", including null, sends the
        // request to the IM server.
        String isLoaded = UserInfoHolder.getInstance().isMessageHistoryLoad(chatUser.getId());
        if ("true".equals(isLoaded)) {

            // The database is read only when the list is empty, so messages already in memory are
            // not added a second time.
            if (messageList.size() == 0) {
                LoadHistoryFromDB task = new LoadHistoryFromDB();
                task.setOnTaskFinishListener((Object data) -> {

                    // The task hands back its List<ChatRecord> as an Object, so a raw cast is
                    // needed here.
                    conversation.addAllMessages((List) data);
                    mAdapter.notifyDataSetChanged();
                });

                task.execute(chatUser.getId());
            }

        } else {
            Log.i(TAG, "Load chat history from IM server for " + chatUser.getNickname());

            //Load history from IM server
            if (!IMUtils.getMessageHistory(OFConnection.getInstance().getConnection(), chatUser.getId())) {

                //IM连接出问题，重启消息服务
                Log.i(TAG, "XMPP connection is closed unexpectedly, restart message service.");
                BBWooApp.getIMService().start();
            }
        }

    }

    private void showReportMenu() {

        // Each item click closes the popup and then goes to onClick, which handles the block and
        // report ids.
        DialogPlus dialog = PopupMenuFactory.createPopupMenu(this,
                R.layout.pop_report_options, (DialogPlus dialogPlus, View view) -> {
                    dialogPlus.dismiss();

                    onClick(view);
                }, true);
        dialog.show();
    }

    private void checkNetworkAndBlockStatus() {

        // For a non-friend, the block check runs only when the network is up, with the loading
        // view and the new-contact flag. Otherwise the no-network bar is shown. A friend is
        // checked silently.
        if (!BBWooApp.getDatabaseService().isFriend(chatUser.getId())) {

            if (!NetStatusManager.getInstance().checkNetWork()) {
                noNetView.setVisibility(View.VISIBLE);
            } else {
                checkIfBlocked(true, true);
            }

        } else {
            checkIfBlocked(false, false);
        }

    }

    private void checkIfBlocked(boolean showLoading, final boolean isNewContact) {

        RequestParams params = new RequestParams();
        params.put("check_id", chatUser.getId());
        params.put("date", TimeUtil.getFormatTime(new Date(), TimeUtil.stdSimple));

        // The activity is passed only when a loading view is wanted; a friend's check passes null.
        NetClient.getInstance().submitRequest(showLoading ? this : null, "message/block_check", params,
                new NetClient.OnJsonHttpResponseCallBack() {
                    @Override
                    public void onSuccess(JSONObject data) {

                        // The blocked dialog does not return. The limit and profile steps below
                        // still run until the user taps the button that finishes the screen.
                        if (data.optInt("is_block") == 1) {
                            DialogFactory.showNoCancelAlertDialog(ChatActivity.this,
                                    getResources().getString(R.string.have_blocked_by, chatUser.getNickname()),
                                    (DialogInterface dialog, int which) -> finish());
                        }

                        // All three must hold: a server limit, no friendship, and no messages yet.
                        // Then the upgrade prompt is shown and the profile refresh and match
                        // header are skipped.
                        if (data.optInt("is_limit", 0) > 0
                                && !BBWooApp.getDatabaseService().isFriend(chatUser.getId())
                                && (conversation == null || conversation.getMessageList().size() == 0)) {

                            //free用户发送第一条消息前，提示Vip升级
                            DialogFactory.showVipUpgrade(
                                    ChatActivity.this, getResources().getString(R.string.vip_message_tip));
                            return;
                        }

                        JSONObject userObj = data.optJSONObject("check_user");
                        if (!CommonLib.empty(userObj)) {
                            User chatProfileUser = new User();
                            ProfileHelper.initProfile(chatProfileUser, userObj);
                            chatProfileUser.setAge(userObj.optInt("age"));

                            Contact conversationContact = conversation.getContact();
                            // The stored contact is changed, broadcast and saved through
                            // UpdateContactTask only when the nickname, head image, VIP status or
                            // verify status differ.
                            if (!CommonLib.isObjectEquals(conversationContact.getNickname(), chatProfileUser.getNickname())
                                    || !CommonLib.isObjectEquals(conversationContact.getHeadImage(), chatProfileUser.getHeadImage())
                                    || conversationContact.getVipStatus() != chatProfileUser.getVipStatus()
                                    || conversationContact.getVerifyStatus() != chatProfileUser.getVerifyStatus()) {

                                conversationContact.setNickname(chatProfileUser.getNickname());
                                conversationContact.setHeadImage(chatProfileUser.getHeadImage());
                                conversationContact.setVipStatus(chatProfileUser.getVipStatus());
                                conversationContact.setVerifyStatus(chatProfileUser.getVerifyStatus());

                                EventBus.getDefault().post(new ContactUpdateEvent());
                                new UpdateContactTask().execute(conversationContact);
                            }

                            //如果是新Match用户且尚未显示过Match信息
                            if (data.optInt("is_match") > 0) {
                                // The cache makes the match header appear once per contact, even
                                // across repeated starts.
                                if (!UserInfoHolder.getInstance().isCachedMatchUser(chatUser.getId())) {
                                    showMatchMessage(chatProfileUser);
                                    UserInfoHolder.getInstance().cacheMatchUser(chatUser.getId());
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onFail(JSONObject data) {
                        // Only error_code 100 on a new contact's check brings up the no-network
                        // bar; other failures are ignored.
                        if (data.optInt("error_code") == 100 && isNewContact) {
                            noNetView.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    private void initView() {

        setupToolbar();
        initNoNetView();
        initKeyboard();
        initMessageListView();

    }

    private void initNoNetView() {
        noNetView = findViewById(R.id.chat_no_net);
        findViewById(R.id.chat_no_net_close).setOnClickListener(this);
        findViewById(R.id.chat_no_net_try_again).setOnClickListener(this);
    }

    private void initKeyboard() {
        chatKeyboard = findViewById(R.id.chat_message_keyboard);
        // The emoticon listener is built around the chat edit text, so it acts on that field.
        chatKeyboard.setAdapter(EmojiHelper.getCommonAdapter(this,
                EmojiHelper.getCommonEmoticonClickListener(chatKeyboard.getEtChat())));
        chatKeyboard.addOnFuncKeyBoardListener(this);
        ChatFuncView vFuncView = new ChatFuncView(this);
        chatKeyboard.addFuncView(vFuncView);

        // The edit text's size changes when the keyboard or the panel opens, and the list follows
        // by scrolling to the bottom.
        chatKeyboard.getEtChat().setOnSizeChangedListener((int w, int h, int oldw, int oldh) -> {
            // 输入框尺寸变化时滚动到底部
            scrollToBottom();
        });

        chatKeyboard.getBtnSend().setOnClickListener((View v) -> {
            // Typed text is sent as type 1. An empty box sends nothing, and sendMessage clears the
            // box after a send.
            sendMessage(chatKeyboard.getEtChat().getText().toString(), 1, null);
        });
        //收起键盘的按钮
        chatKeyboard.getEmoticonsToolBarView().addFixedToolItemView(false,
                R.drawable.down_arrow_g, null, (View v) -> {
                    // The fixed down-arrow item on the emoticon toolbar closes the keyboard and
                    // the panel.
                    chatKeyboard.reset();
                });

        // A press starts recording once the permission is held. Release closes the popup and, when
        // the press recorded, stops the recorder and uploads whatever length stopRecord reports.
        // Returning false leaves the button's own touch handling in place.
        chatKeyboard.getBtnVoice().setOnTouchListener((View v, MotionEvent event) -> {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    checkAudioRecPermission();
                    break;

                case MotionEvent.ACTION_UP:
                    if (recPopWindow != null) {
                        recPopWindow.dismiss();
                    }
                    // The label goes back to its normal text before the permission check, so it
                    // resets even when no recording started.
                    chatKeyboard.getBtnVoice().setText(R.string.hold_to_talk);
                    if (!isAudioRecAllowed) break;
                    //语音长度
                    final long audioLength = mediaHelper.stopRecord();
                    uploadAudio(audioLength);
                    break;
            }
            return false;
        });
    }

    private void setupToolbar() {
        toolbarId = R.id.main_toolbar;
        // The report menu is added only for contacts that CommonLib does not count as support
        // users.
        if (!CommonLib.isSupportUser(chatUser.getId(), chatUser.getNickname())) {
            rightMenuId = R.menu.m_report_more;
        }
        toolbarTitleId = R.id.toolbar_title;
        initToolbar(chatUser.getNickname());
    }

    private void initMessageListView() {
        mAdapter = new MessageAdapter();

        listView = findViewById(R.id.chat_message_list);
        listView.setAdapter(mAdapter);

        // A touch-driven scroll closes the keyboard and panel, so the user can read the messages.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        // 隐藏表情布局、隐藏软键盘
                        chatKeyboard.reset();
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // The scroll is posted so that it runs after the first layout of the list.
        listView.post(()-> {scrollToBottom();});
    }

    private void initAudioRecorder() {
        // 录音相关
        mediaHelper = new MediaHelper(this);
        // Level and time updates draw into the popup, which startAudioRecord creates before it
        // calls startRecord.
        mediaHelper.setOnAudioStatusUpdateListener(new MediaHelper.OnAudioStatusUpdateListener() {

            @Override
            public void onUpdate(double db, long time) {

                recPopWindow.setProgressLevel(db);
                recPopWindow.setTimerText(time);
            }

            @Override
            public void onStop() {

            }
        });
    }

    /**
     * This returns true only for a non-VIP user who is not friends with the contact and has no
     * messages in this conversation yet.
     */
    private boolean checkIfDenyToSend() {

        if (!BBWooApp.getDatabaseService().isFriend(chatUser.getId())
                && !UserInfoHolder.getInstance().getProfile().isVip()) {

            if (conversation == null || conversation.getMessageList().size() == 0) {
                return true;
            }
        }

        return false;
    }

    private void checkAudioRecPermission() {

        if (isAudioRecAllowed) {
            startAudioRecord();
        } else {
            // The helper's result is stored. When it reports the permission missing, this press
            // starts no recording, and a later press asks again.
            isAudioRecAllowed = PermissionHelper.checkAndRequestPermission(
                    this, Manifest.permission.RECORD_AUDIO, R.string.record_perm_deny_tip, Constants.REQ_PERMISSION);

            if (isAudioRecAllowed) {
                startAudioRecord();
            }
        }
    }

    private void startAudioRecord() {
        // A new popup is created for each recording and shown before recording starts, so the
        // first updates have a window to draw in.
        recPopWindow = AudioRecorderPopWindow.create(this);
        recPopWindow.show();
        chatKeyboard.getBtnVoice().setText(R.string.release_to_save);
        mediaHelper.startRecord();
    }

    public MediaHelper getMediaHelper() {
        return mediaHelper;
    }

    /**
     * message carries the message body: typed text (type 1), an uploaded photo id (2) or a voice
     * id (3). An empty string sends nothing, which covers an empty text box and an upload reply
     * without its id.
     */
    private void sendMessage(String message, int type, Map<String, String> extraFields) {

        if (message.length() > 0) {

            // The record starts with 0 as its first argument and a full-format timestamp of the
            // moment of sending.
            ChatRecord record = new ChatRecord(
                    0, UserInfoHolder.getInstance().getProfile().getId(), chatUser.getId(), message,
                    TimeUtil.getFormatTime(new Date(), TimeUtil.stdFullSdf));
            record.setType(type);
            //临时设置消息id（负值）
            record.setId(System.currentTimeMillis() * -1L);
            record.setStanzaId(IMUtils.createMessageStanzaId(
                    UserInfoHolder.getInstance().getProfile().getId(), chatUser.getId()));

            //保存支付状态
            if (extraFields == null) {
                extraFields = new HashMap<>();
            }
            extraFields.put("unlock", UserInfoHolder.getInstance().getProfile().isVip() ? "1" : "0");

            if (extraFields.containsKey("voice_length")) {
                // voice_length must hold an integer string, since Integer.parseInt throws
                // NumberFormatException on anything else.
                record.setVoiceLength(Integer.parseInt(extraFields.get("voice_length")));
            }

            ConversationManager.getInstance().sendMessage(record, threadId, extraFields, null);

            // The record joins the shared list before the redraw, so it appears at once, and it is
            // stored after it is drawn.
            conversation.addMessage(record);
            mAdapter.notifyDataSetChanged();

            //存储msg到DB
            BBWooApp.getMessageStorageManager().storeMessage(record);

            // The record's status is read right after the send call. A non-friend is added unless
            // that status is SENDED_FAIL.
            if (!BBWooApp.getDatabaseService().isFriend(chatUser.getId()) &&
                    record.getStatus() != ChatRecord.Status.SENDED_FAIL) {

                addFriend();
            }

            EventBus.getDefault().post(new ContactUpdateEvent());

            // The text box is cleared for every type, including photo and voice sends.
            chatKeyboard.getEtChat().setText("");
            scrollToBottom();
        }
    }

    private void addFriend() {

        // An existing match time is kept. Only an empty one is set to now.
        if (CommonLib.empty(chatUser.getMatchTime())) {
            chatUser.setMatchTime(TimeUtil.getFormatTime(new Date(), TimeUtil.stdFullSdf));
        }
        BBWooApp.getDatabaseService().storeFriend(chatUser);

        //非vip时通知服务器
        if (!UserInfoHolder.getInstance().getProfile().isVip()) {
            RequestParams params = new RequestParams();
            params.put("friend_id", chatUser.getId());
            params.put("date", TimeUtil.getFormatTime(new Date(), TimeUtil.stdSimple));
            NetClient.getInstance().submitRequest("base/add_friend", params, null);
        }
    }

    private void showMatchMessage(User user) {

        // The header shows the contact's avatar twice, with corner radii of 4 dp and 10 dp and
        // different placeholders.
        View matchMsgView = LayoutInflater.from(this).inflate(R.layout.l_match_message, null);

        ImageView matchHeaderAvatar = matchMsgView.findViewById(R.id.chat_message_avatar);
        ImageLoaderHelper.showRoundCornerImage(this, PhotoUtil.getImageUrl(user.getHeadImage(), PhotoUtil.AVATAR, user.getId(), true),
                matchHeaderAvatar, CommonLib.dip2px(this, 4),
                R.drawable.empty_head_img, false);

        ImageView matchAvatar = matchMsgView.findViewById(R.id.match_message_avatar);
        ImageLoaderHelper.showRoundCornerImage(this, PhotoUtil.getImageUrl(user.getHeadImage(), PhotoUtil.AVATAR, user.getId(), true),
                matchAvatar, CommonLib.dip2px(this, 10),
                R.drawable.empty_image, false);

        matchMsgView.findViewById(R.id.chat_message_vip).setVisibility(user.isVip() ? View.VISIBLE : View.GONE);
        ((TextView) matchMsgView.findViewById(R.id.match_message_nick_age)).setText(user.getNickname() + ", " + user.getAge());
        ((TextView) matchMsgView.findViewById(R.id.match_message_profile)).setText(getShortProfile(user));

        // The header is added to the list above the messages.
        listView.addHeaderView(matchMsgView);
    }

    private String getShortProfile(Profile userProfile) {

        // The result is the relationship text and the location, joined by " / " when both exist.
        // For example, relationship R and location L give "R / L", L alone gives "L", and neither
        // gives "".
        StringBuffer shortDesc = new StringBuffer();

        if (userProfile.getRelationship() > 0) {
            shortDesc.append(ProfileHelper.getRelationshipText(userProfile.getRelationship()));
        }

        String locDesc = ProfileHelper.getLocationDescription(null,
                userProfile.getDistrict(), userProfile.getCity());

        if (!CommonLib.empty(locDesc)) {
            if (shortDesc.length() > 0) {
                shortDesc.append(" / ");
            }

            shortDesc.append(locDesc);
        }

        return shortDesc.toString();
    }

    private void scrollToBottom() {
        // The selection is posted so it runs after the layout that requestLayout asks for, once
        // newly added rows are measured.
        listView.requestLayout();
        listView.post(() -> listView.setSelection(listView.getBottom()));
    }

    private void markMessageAsRead(long msgId) {

        // The database is updated first, then the conversation's in-memory read state.
        BBWooApp.getMessageStorageManager().markMessageAsRead(chatUser.getId(), msgId);

        if (conversation != null) {
            conversation.markSingleMessageRead();
        }
    }

    private void markAllMessageAsRead() {

        BBWooApp.getMessageStorageManager().markAllMessageAsRead(chatUser.getId());

        if (conversation != null) {
            // MarkUnreadEvent is posted only when a conversation exists to update.
            conversation.markAllMessagesRead();
            EventBus.getDefault().post(new MarkUnreadEvent());
        }
    }

    @Override
    public void OnFuncPop(int height) {
        // Opening the function panel shrinks the list, so it scrolls back to the newest message.
        scrollToBottom();
    }

    @Override
    public void OnFuncClose() {
    }


    public Handler getFuncHandler() {
        return mHandler;
    }


    @Override
    public void onActivityResult(int reqCode, Intent data) {
        String imagePath = null;

        switch (reqCode) {
            // 1001 comes from takePhoto and reads the fixed take_photo.jpg file. 1002 comes from
            // selectPhoto; the picked file is copied into the app's storage, so rotating and
            // compressing it leave the user's photo as it is. Its path may resolve to null, or the
            // copy fail, which uploadImage reports with a toast.
            case Constants.REQ_TAKE_PHOTO:
                // The camera result is read from a fixed file name. The intent data is not used in
                // this case.
                File tempFile = FileUtil.getFile("take_photo.jpg", this);
                imagePath = tempFile.getPath();
                uploadImage(imagePath);
                break;
            case Constants.REQ_SELECT_PHOTO:
                Uri picturePath = data.getData();
                imagePath = PhotoManager.copyPickedPhoto(this, GalleryUtil.getPath(this, picturePath), "chat_image.jpg");
                uploadImage(imagePath);
                break;
        }
    }

    /**
     * The handler holds the activity through a weak reference, so queued messages do not keep a
     * closed screen alive. Messages that arrive after the activity is gone are dropped.
     */
    private static class FuncHandler extends Handler {
        private final WeakReference<ChatActivity> mActivity;

        public FuncHandler(ChatActivity activity) {
            mActivity = new WeakReference<ChatActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ChatActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case ChatActivity.SEND_TAKE_PHOTO: {
                    // Hold-online is set before the user leaves for the camera or the gallery.
                    UserInfoHolder.getInstance().setHoldOnline(true);
                    activity.takePhoto();
                    break;
                }
                case ChatActivity.SEND_ALBUM: {
                    UserInfoHolder.getInstance().setHoldOnline(true);
                    activity.selectPhoto();
                    break;
                }
            }
        }
    }

    private void takePhoto() {
        PhotoManager.getInstance().takePhoto(this, Constants.REQ_TAKE_PHOTO, this);
    }

    private void selectPhoto() {
        PhotoManager.getInstance().selectPhoto(this, Constants.REQ_SELECT_PHOTO, this);
    }

    private void uploadImage(String imagePath) {

        // A null path means the picked file could not be resolved or copied, so nothing is
        // uploaded.
        if (imagePath == null) {
            ToastUtil.showLong(R.string.upload_image_inaccessible);
            return;
        }

        RequestParams params = new RequestParams();
        params.put("type", PhotoUtil.IM);
        Log.i(TAG, "image file path:" + imagePath);
        params.put("photo", PHOTO_FILE);
        File photoFile = new File(imagePath);
        // The file, the camera's or a copy of the picked one, is rotated, then compressed, in
        // place before it is sent.
        BitmapUtil.rotateBitmapFile(photoFile);
        //压缩再上传
        BitmapUtil.compressBitmapFileForUpload(photoFile);
        try {
            // If the file cannot be added, the error is logged and the request is still sent
            // without the photo part.
            params.put(PHOTO_FILE, photoFile);
        } catch (IOException e) {
            Log.e(TAG, "Load image file failed.", e);
        }

        NetClient.getInstance().submitRequest(this, "base/upload_img", params,
                new NetClient.OnJsonHttpResponseCallBack() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        // optString returns "" when the id is missing, and sendMessage sends
                        // nothing for an empty string.
                        String imageId = data.optString("photo");
                        sendMessage(imageId, 2, null);
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onFail(JSONObject data) {
                        // A failed upload is only logged; no message is added to the chat.
                        Log.e(TAG, "Upload image file failed." + data);
                    }
                });
    }

    private void uploadAudio(final long audioLength) {

        RequestParams params = new RequestParams();
        params.put("type", PhotoUtil.AUDIO);
        params.put("voice", AUDIO_FILE);
        // The voice is read from a fixed file name and sent to the same upload endpoint as photos,
        // with the audio type.
        File audioFile = FileUtil.getFile("audio_rec.amr", this);
        try {
            params.put(AUDIO_FILE, audioFile);
        } catch (IOException e) {
            Log.e(TAG, "Load audio file failed.", e);
        }

        NetClient.getInstance().submitRequest(this, "base/upload_img", params,
                new NetClient.OnJsonHttpResponseCallBack() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        String voiceId = data.optString("voice_id");

                        Map<String, String> extraFields = new HashMap<>();
                        // The recorder's length is turned into a string by
                        // TimeUtil.calcVoiceLength, and sendMessage parses it as an integer.
                        extraFields.put("voice_length", TimeUtil.calcVoiceLength(audioLength));
                        sendMessage(voiceId, 3, extraFields);
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onFail(JSONObject data) {
                        Log.e(TAG, "Upload audio file failed." + data);
                    }
                });
    }

    /**
     * The task is static and hands its result to a listener. doInBackground runs the database read
     * off the main thread, and onPostExecute runs on the main thread.
     */
    private static class LoadHistoryFromDB extends AsyncTask<String, Void, List<ChatRecord>> {
        private OnTaskFinish onTaskFinishListener;

        public void setOnTaskFinishListener(OnTaskFinish listener) {
            this.onTaskFinishListener = listener;
        }

        @Override
        protected List<ChatRecord> doInBackground(String... params) {

            List<ChatRecord> msgList = new ArrayList<>();
            // With no contact id given, the task returns an empty list instead of querying.
            if (params.length > 0) {
                String conversationUser = params[0];

                msgList = BBWooApp.getDatabaseService().getChatMessageHistory(conversationUser);
            }

            return msgList;
        }

        @Override
        protected void onPostExecute(List<ChatRecord> data) {

            if (onTaskFinishListener != null) {
                onTaskFinishListener.onTaskFinish(data);
            }
        }
    }

    /**
     * The callback type takes Object, so the receiver has to cast the data back to a list.
     */
    public interface OnTaskFinish {
        void onTaskFinish(Object data);
    }

    /**
     * Every method reads messageList directly, so a redraw follows every change to the shared
     * conversation list.
     */
    private class MessageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return messageList.size();
        }

        @Override
        public Object getItem(int position) {
            return messageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is the row position, not the record id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            MessageViewHolder holder;
            ChatRecord message = (ChatRecord) getItem(position);
            // A recycled view is reused only when the message type stored on it matches. The type
            // tag is an Integer that the else branch stores on each view it makes.
            if (convertView != null && message.getType() == (Integer) convertView.getTag(R.id.message_list_frame)) {
                holder = (MessageViewHolder) convertView.getTag();
            } else {
                holder = new MessageViewHolder();
                View messageView = null;

                // Type 2 uses the photo layout, type 3 the voice layout, and any other type the
                // text layout.
                switch (message.getType()) {
                    case 2:
                        messageView = LayoutInflater.from(ChatActivity.this).inflate(R.layout.l_message_list_photo_item, null);
                        break;
                    case 3:
                        messageView = LayoutInflater.from(ChatActivity.this).inflate(R.layout.l_message_list_voice_item, null);
                        break;
                    case 1:
                    default:
                        messageView = LayoutInflater.from(ChatActivity.this).inflate(R.layout.l_message_list_item, null);
                        break;
                }

                holder.messageView = messageView.findViewById(R.id.message_list_item);

                messageView.setTag(holder);
                messageView.setTag(R.id.message_list_frame, message.getType());
                convertView = messageView;
            }

            // The current lock state is passed each time a row is drawn, so a redraw after an
            // unlock shows the unlocked content.
            holder.messageView.setMessageContent(message, isLocked);

            //对话中连续的消息，时间间隔至少相距20分钟才显示时间
            if (position > 0) {
                // Each message is compared with the one before it. The first row keeps whatever
                // time display setMessageContent gave it.
                ChatRecord prev = messageList.get(position - 1);
                if (prev != null && TimeUtil.isInTimeInterval(
                        message.getTime(), prev.getTime(), TIME_INTERVAL)) {
                    View timeView = holder.messageView.getTimeView();
                    if (timeView != null) {
                        timeView.setVisibility(View.GONE);
                    }
                }
            }

            return convertView;
        }

    }

    private static class MessageViewHolder {
        /**
         * Each row keeps its message view here, so recycled rows skip a findViewById lookup.
         */
        BaseMessageView messageView;
    }
}
