/*
 * Exercises the chat screen over a live IM connection and the shared store: loading history, text
 * and emoji both ways, photos, voice, resending, friend and VIP limits, report and block, and the
 * background notification. Tests create members in the store and open a chat from the contact list
 * or from a profile. A Peer acts as the other member's IM session: next() returns what the app
 * sent, and send() pushes a message to the app. Screen checks go through bubbles(), which renders
 * every adapter row after the header instead of only the visible children. This lets texts() and
 * locked() read rows that are scrolled off screen. Native graphics let the photo paths decode real
 * image bytes.
 */
package com.galdenix.bbwoo.presentation.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.data.User;
import com.galdenix.bbwoo.im.ImTest;
import com.galdenix.bbwoo.im.OFConnection;
import com.galdenix.bbwoo.net.NetClient;
import com.galdenix.bbwoo.notification.AppNotificationManager;
import com.galdenix.bbwoo.presentation.activity.base.BaseActivity;
import com.galdenix.bbwoo.presentation.image.PhotoUtil;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.FileUtil;
import com.google.android.material.tabs.TabLayout;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import start.Host;
import standin.Store;

/** Native graphics decode photos as a device does. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatActivityTest extends ImTest {

    /** Signs a in and opens the chat with f from the chat tab. */
    private ChatActivity openChat(Store.User a, Store.User f) {
        // Waits for the friend's row to appear in the chat list before clicking it, because the
        // contacts load after sign-in.
        openChats(signIn(a));
        Host.await("contact", () -> row(f.nickname) != null);
        row(f.nickname).findViewById(R.id.contact_list_item_main_fr).performClick();
        return Host.awaitScreen(ChatActivity.class);
    }

    /** Opens the chat from u's detail, as the chat button there does for a member who is no friend yet. */
    private static ChatActivity chatFromDetail(Store.User u) {
        // Goes straight to the profile using a User built from u's fields. It then waits until the
        // chat button has a listener, so the click is not lost.
        CommonLib.openUserDetails((BaseActivity) Host.top(), new User(u.uid, u.nickname, u.headimg, u.gender));
        Host.await("detail", () -> Host.top().findViewById(R.id.user_details_chat_btn).hasOnClickListeners());
        Host.click(R.id.user_details_chat_btn);
        return Host.awaitScreen(ChatActivity.class);
    }

    /** The chat's rows as its list renders them, without the match header. */
    private static List<View> bubbles() {
        ListView list = Host.top().findViewById(R.id.chat_message_list);
        List<View> rows = new ArrayList<>();
        // Starting at the header count skips the match header. Passing a null convertView makes
        // getView build a fresh row for every position, including off-screen ones.
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    private static List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View row : bubbles()) {
            TextView t = row.findViewById(R.id.chat_text_message);
            // Rows with no text view, such as photos and voice, count as an empty string so that
            // positions still line up with bubbles().
            texts.add(t == null ? "" : t.getText().toString());
        }
        return texts;
    }

    private static boolean locked(View row) {
        // A row counts as locked when its lock tip is visible.
        return row.findViewById(R.id.chat_text_lock_msg_tip).getVisibility() == View.VISIBLE;
    }

    private static void send(String text) {
        Host.type(R.id.et_chat, text);
        Host.click(R.id.btn_send);
    }

    private static void touch(View view, int action) {
        // Dispatches an event that sets only the action. Host.step then lets the button's handler
        // run before the next touch.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        Host.step();
    }

    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Opens the chat's album and camera buttons, with the rights they need granted. */
    private static GridView photoFuncs(ChatActivity chat) {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Host.click(R.id.btn_multimedia);
        GridView funcs = chat.findViewById(R.id.chat_func_grid);
        // The grid holds two entries. The tests use index 0 for the album and index 1 for the
        // camera.
        Host.await("album and camera", () -> funcs.getChildCount() == 2);
        return funcs;
    }

    @Test
    public void firstOpenLoadsHistoryFromServerAndShowsMatch() {
        Store.User a = person("Ava", 2), f = matchedFriend(a, "Finn", 30);
        store.addMessage(a.uid, f.uid, "hello Finn", 1, 0).time -= 20 * 60000L;
        ChatActivity chat = openChat(a, f);
        Host.await("history", () -> texts().equals(Arrays.asList("hi from Finn", "hello Finn")));
        // The single header is the match header shown above the messages.
        assertEquals(1, ((ListView) chat.findViewById(R.id.chat_message_list)).getHeaderViewsCount());
        assertNotNull(bubbles().get(1).findViewById(R.id.chat_message_mask));
        // After the first open, both messages are also kept in the local database.
        assertEquals(2, BBWooApp.getDatabaseService().getChatMessageHistory(f.uid).size());

        Host.back();
        // A message added to the store after the first open does not appear on the second open,
        // because history now comes from the local database.
        store.addMessage(f.uid, a.uid, "not asked for", 1, 0);
        row("Finn").findViewById(R.id.contact_list_item_main_fr).performClick();
        Host.awaitScreen(ChatActivity.class);
        // Waits a full second so that a late fetch would have time to show. The list must still
        // hold only the two messages.
        long settled = System.currentTimeMillis() + 1000;
        Host.await("a second", () -> System.currentTimeMillis() > settled);
        assertEquals(Arrays.asList("hi from Finn", "hello Finn"), texts());
    }

    @Test
    public void textAndEmojiGoBothWaysLiveAndIncomingIsMarkedRead() throws Exception {
        Store.User a = person("Bea", 2), f = matchedFriend(a, "Gil", 30);
        Peer gil = peer(f);
        ChatActivity chat = openChat(a, f);
        Host.click(R.id.btn_face);
        GridView emoticons = first(chat.findViewById(R.id.chat_message_keyboard), GridView.class);
        // Emoticon 0 goes into the input, and " there" is appended, so the sent body is that emoji
        // followed by " there".
        emoticons.performItemClick(null, 0, 0);
        ((EditText) chat.findViewById(R.id.et_chat)).append(" there");
        Host.click(R.id.btn_send);
        Message got = gil.next();
        assertEquals("\uD83D\uDE00 there", got.getBody());
        // msg_type is "1" for text here, "2" for the photos and "3" for the voice in the tests
        // below.
        assertEquals("1", ext(got, "msg_type"));
        Host.await("sent row", () -> texts().contains("\uD83D\uDE00 there"));
        List<Store.Msg> sent = store.messages(a.uid, f.uid);
        // The last stored message is not marked unlock, because its sender is not VIP.
        assertFalse("sent as a non-VIP", sent.get(sent.size() - 1).unlock);

        gil.send(a, "Hello Bea", false);
        Host.await("reply shown", () -> texts().contains("Hello Bea"));
        List<Store.Msg> msgs = store.messages(a.uid, f.uid);
        // Showing the reply is not enough: the test also waits for the store to mark it read. The
        // check reads the same list object on every poll.
        Host.await("reply read", () -> msgs.get(msgs.size() - 1).read);
    }

    @Test
    public void quickSendsAndABurstKeepTheirOrderAndStay() throws Exception {
        Store.User a = person("Kay", 2), f = matchedFriend(a, "Leo", 30);
        Peer leo = peer(f);
        openChat(a, f);
        // The history holds only the greeting from the match, which opens the expected order.
        Host.await("history", () -> texts().size() == 1);
        List<String> all = new ArrayList<>(Arrays.asList("hi from Leo", "Yes!", "Where?", "At noon"));
        // Three quick sends follow the greeting, then eight incoming parts. All must appear in
        // exactly this order: 1 + 3 + 8 = 12 rows.
        for (String text : all.subList(1, 4)) send(text);
        for (int i = 1; i <= 8; i++) {
            leo.send(a, "part " + i, false);
            all.add("part " + i);
        }
        Host.await("burst", () -> texts().size() == all.size());
        assertEquals(all, texts());

        Host.back();
        // Waits until the contact row's last message is part 8, so the reopened chat reads the
        // complete local history.
        Host.await("last message", () -> "part 8".equals(text(row("Leo"), R.id.contact_list_item_last_message)));
        row("Leo").findViewById(R.id.contact_list_item_main_fr).performClick();
        Host.awaitScreen(ChatActivity.class);
        Host.await("from local history", () -> texts().size() == all.size());
        assertEquals(all, texts());
    }

    @Test
    public void aMatchsMessageWaitingAtSignInIsReadable() throws Exception {
        Store.User a = person("Lia", 2), f = matchedFriend(a, "Moe", 30);
        peer(f).send(a, "are you there?", false);
        // The message is sent before sign-in. The store then holds the match greeting and this
        // message, 2 in all.
        Host.await("waiting", () -> store.messages(a.uid, f.uid).size() == 2);
        openChats(signIn(a));
        Host.await("readable row", () -> row("Moe") != null
                && "are you there?".equals(text(row("Moe"), R.id.contact_list_item_last_message)));
        row("Moe").findViewById(R.id.contact_list_item_main_fr).performClick();
        Host.awaitScreen(ChatActivity.class);
        // The newest bubble must be readable even though it arrived while the member was signed
        // out.
        Host.await("unlocked", () -> !bubbles().isEmpty() && !locked(bubbles().get(bubbles().size() - 1)));
    }

    @Test
    public void photosFromAlbumAndCameraAreUploadedAndSent() throws Exception {
        Store.User a = person("Cat", 2), f = matchedFriend(a, "Hank", 30);
        Peer hank = peer(f);
        ChatActivity chat = openChat(a, f);
        GridView funcs = photoFuncs(chat);

        funcs.getChildAt(0).performClick();
        Host.step();
        pickFromGallery("pick.jpg");
        // Each photo is sent as an IM message whose body names the uploaded file.
        Message album = hank.next();
        assertPickedUntouched("pick.jpg");
        funcs.getChildAt(1).performClick();
        Host.step();
        takeWithCamera();
        Message camera = hank.next();
        for (Message m : new Message[]{album, camera}) {
            assertEquals("2", ext(m, "msg_type"));
            // Both uploads land in the store under the key uid/im/<body>.jpg.
            assertNotNull(store.files.get(a.uid + "/im/" + m.getBody() + ".jpg"));
        }
        // The greeting plus two photos gives 3 rows.
        Host.await("photo rows", () -> bubbles().size() == 3);
    }

    /** A camera photo cut short after its EXIF rotation tag: no pixels to turn, and it still goes out. */
    @Test
    public void cameraPhotoWithRotationButNoPixelsIsStillSent() throws Exception {
        Store.User a = person("Ida", 2), f = matchedFriend(a, "Kip", 30);
        Peer kip = peer(f);
        ChatActivity chat = openChat(a, f);
        GridView funcs = photoFuncs(chat);
        funcs.getChildAt(1).performClick();
        Host.step();
        // The capture intent's EXTRA_OUTPUT is where the app expects the photo, and the test
        // writes the bytes there itself.
        Intent capture = shadowOf(chat).getNextStartedActivityForResult().intent;
        try (OutputStream out = chat.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0,
                    'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0});
        }
        // Returning RESULT_OK makes the app read that file, and a photo message (msg_type "2")
        // must still go out.
        shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals("2", ext(kip.next(), "msg_type"));
    }

    @Test
    public void heldVoiceIsUploadedSentAndPlayedThroughTheCache() throws Exception {
        Store.User a = person("Dee", 2), f = matchedFriend(a, "Ivan", 30);
        Peer ivan = peer(f);
        ChatActivity chat = openChat(a, f);
        // The microphone right is granted first, so holding the button records without a
        // permission request.
        grant(Manifest.permission.RECORD_AUDIO);
        Host.click(R.id.btn_voice_or_text);
        View talk = chat.findViewById(R.id.btn_voice);
        touch(talk, MotionEvent.ACTION_DOWN);
        byte[] voice = "#!AMR\n recorded".getBytes("UTF-8");
        // The test writes the recording file between press and release, so the upload must carry
        // exactly these bytes.
        Files.write(FileUtil.getFile("audio_rec.amr", chat).toPath(), voice);
        touch(talk, MotionEvent.ACTION_UP);
        Message m = ivan.next();
        assertEquals("3", ext(m, "msg_type"));
        assertTrue(Integer.parseInt(ext(m, "voice_length")) > 0);
        // The voice file is stored under the same body with the .amr extension.
        assertArrayEquals(voice, store.files.get(a.uid + "/im/" + m.getBody() + ".amr"));

        // The player opens the proxy URL. Registering media info for that URL, with a 1000 ms
        // duration and no preparation delay, lets the shadow player accept it.
        String url = BBWooApp.getProxyCacheServer().getProxyUrl(PhotoUtil.getImageUrl(m.getBody(), 5, a.uid));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Host.await("voice row", () -> bubbles().size() == 2);
        ImageView icon = bubbles().get(1).findViewById(R.id.chat_message_voice_icon);
        ((View) icon.getParent()).performClick();
        // The icon switching to an animation shows that playback started.
        Host.await("playing", () -> icon.getDrawable() instanceof AnimationDrawable);
        // Reading through the proxy returns the uploaded bytes. Afterwards the proxy URL for the
        // same file begins with file:, so the file is now served from the cache.
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(voice, in.readAllBytes());
        }
        assertTrue(BBWooApp.getProxyCacheServer().getProxyUrl(PhotoUtil.getImageUrl(m.getBody(), 5, a.uid)).startsWith("file:"));
    }

    @Test
    public void voiceThatKeepsFailingToPlayIsReported() {
        Store.User a = person("Eve", 2), f = matchedFriend(a, "Jon", 30);
        String voice = store.addMessage(a.uid, f.uid, "broken", 3, 4).body;
        openChat(a, f);
        String url = BBWooApp.getProxyCacheServer().getProxyUrl(PhotoUtil.getImageUrl(voice, 5, a.uid));
        // A 100 ms preparation delay, plus an error scheduled 10 ms into playback, so every
        // attempt to play fails.
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(1000, 100);
        broken.scheduleErrorAtOffset(10, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), broken);
        Host.await("voice row", () -> bubbles().size() == 2);
        ((View) bubbles().get(1).findViewById(R.id.chat_message_voice_icon).getParent()).performClick();
        // The failure is reported to the user as a toast.
        Host.await("failure shown", () -> "Play voice failed.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void voiceHeldWhileTheMicrophoneIsAskedForSendsNothing() throws Exception {
        Store.User a = person("Rae", 2), f = matchedFriend(a, "Sol", 30);
        ChatActivity chat = openChat(a, f);
        // An earlier recording is left on disk, so any upload on release would find a file to
        // send. The check at the end proves nothing went out.
        Files.write(FileUtil.getFile("audio_rec.amr", chat).toPath(), "#!AMR\n earlier".getBytes("UTF-8"));
        Host.click(R.id.btn_voice_or_text);
        View talk = chat.findViewById(R.id.btn_voice);
        touch(talk, MotionEvent.ACTION_DOWN);
        // Without the right, pressing the button requests RECORD_AUDIO and nothing else.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(chat).getLastRequestedPermission().requestedPermissions);
        touch(talk, MotionEvent.ACTION_UP);
        // Waits until the HTTP client's pool has no active request, so any upload the release had
        // started would already have reached the store.
        ThreadPoolExecutor requests = (ThreadPoolExecutor) NetClient.getInstance().getAsyncHttpClient().getThreadPool();
        Host.await("requests answered", () -> requests.getActiveCount() == 0);
        Host.step();
        assertTrue(store.files.keySet().stream().noneMatch(k -> k.startsWith(a.uid + "/im/")));
    }

    @Test
    public void chatOpenedWithoutAContactClosesCleanly() {
        // The activity is built without an intent and so has no contact. It finishes during
        // create, and destroy must still complete.
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class).create();
        assertTrue(chat.get().isFinishing());
        chat.destroy();
    }

    @Test
    public void failedMessageIsResentByTap() throws Exception {
        Store.User a = person("Eve", 2), f = matchedFriend(a, "Jon", 30);
        Peer jon = peer(f);
        ListView list = openChat(a, f).findViewById(R.id.chat_message_list);
        Host.await("history", () -> texts().size() == 1);
        // Dropping the IM connection makes the next send fail and mark its row.
        OFConnection.getInstance().getConnection().disconnect();
        send("still there?");
        View[] mask = new View[1];
        Host.await("failed row", () -> {
            // Scrolling to the end keeps the newest row attached, so its mask can be found among
            // the list's children.
            list.setSelection(list.getCount() - 1);
            mask[0] = list.getChildAt(list.getChildCount() - 1).findViewById(R.id.chat_message_mask);
            return mask[0] != null && mask[0].getVisibility() == View.VISIBLE;
        });
        // The connection must come back on its own before the tap, or the resend would fail again.
        Host.await("IM back", () -> OFConnection.getInstance().getConnection().isAuthenticated());
        mask[0].performClick();
        assertEquals("still there?", jon.next().getBody());
        assertEquals(View.GONE, mask[0].findViewById(R.id.chat_message_mask_icon).getVisibility());
        // The store gains only the resent message: the greeting plus one makes 2, so the failed
        // attempt left no copy.
        assertEquals(2, store.messages(a.uid, f.uid).size());
    }

    @Test
    public void firstMessageToNewMemberAddsFriendThenLimitAsksForVip() throws Exception {
        Store.User a = person("Fay", 2), kim = person("Kim", 1), lou = person("Lou", 1);
        Peer peer = peer(kim);
        signIn(a);
        chatFromDetail(kim);
        send("Nice profile!");
        assertEquals("Nice profile!", peer.next().getBody());
        // The first message to a member who is not a friend makes them friends, both at the server
        // and in the local database.
        Host.await("friend at the server", () -> store.isFriend(a.uid, kim.uid));
        assertTrue(BBWooApp.getDatabaseService().isFriend(kim.uid));

        Host.back();
        Host.back();
        // A second stranger hits the limit, and the VIP dialog appears with the message tip.
        chatFromDetail(lou);
        Host.await("VIP dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.vip_dialog_tip) != null);
        assertEquals(BBWooApp.getContext().getString(R.string.vip_message_tip),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.vip_dialog_tip)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.vip_dialog_upgrade).performClick();
        Host.awaitScreen(VipUpgradeActivity.class);
    }

    @Test
    public void menuReportsAndBlocks() {
        Store.User a = person("Gwen", 2), f = matchedFriend(a, "Max", 30);
        ChatActivity chat = openChat(a, f);
        shadowOf(chat).clickMenuItem(R.id.action_report_more);
        ShadowDialog.getLatestDialog().findViewById(R.id.report_options_report).performClick();
        // Report opens ReportActivity carrying the friend's uid in the "uid" extra.
        assertEquals(f.uid, Host.awaitScreen(ReportActivity.class).getIntent().getStringExtra("uid"));
        Host.back();
        Host.awaitScreen(ChatActivity.class);

        shadowOf(chat).clickMenuItem(R.id.action_report_more);
        ShadowDialog.getLatestDialog().findViewById(R.id.report_options_block).performClick();
        // Block both blocks and unfriends at the server, then removes the friend locally and
        // confirms with a toast.
        Host.await("blocked", () -> store.isBlocked(a.uid, f.uid) && !store.isFriend(a.uid, f.uid));
        assertEquals("Max has been blocked", ShadowToast.getTextOfLatestToast());
        assertFalse(BBWooApp.getDatabaseService().isFriend(f.uid));
    }

    @Test
    public void lockedConversationIsBlurredUntilAVipSendsAndOpensVipUpgrade() throws Exception {
        Store.User a = person("Hope", 2), s = person("Ned", 1);
        Peer ned = peer(s);
        openChats(signIn(a));
        awaitIMWork();
        ned.send(a, "secret", false);
        Host.await("locked contact", () -> row("Ned") != null
                && BBWooApp.getContext().getString(R.string.new_message).equals(text(row("Ned"), R.id.contact_list_item_last_message)));
        row("Ned").findViewById(R.id.contact_list_item_main_fr).performClick();
        Host.awaitScreen(ChatActivity.class);
        Host.await("blurred", () -> bubbles().size() == 1 && locked(bubbles().get(0)));
        // Tapping the blurred content leads to the upgrade screen.
        bubbles().get(0).findViewById(R.id.chat_message_content).performClick();
        Host.awaitScreen(VipUpgradeActivity.class);
        Host.back();

        // Once the sender is VIP and sends again, both the old message and the new one unlock.
        store.setVip(s.uid, true);
        ned.send(a, "now you can read", true);
        Host.await("unlocked", () -> bubbles().size() == 2 && !locked(bubbles().get(0)) && !locked(bubbles().get(1)));
        assertEquals(Arrays.asList("secret", "now you can read"), texts());
    }

    @Test
    public void vipReadsMessagesOfNonVips() throws Exception {
        Store.User a = person("Iona", 2), s = person("Olaf", 1);
        // Here the reader is VIP, so a non-VIP's message shows its body in the list and stays
        // unlocked in the chat.
        store.setVip(a.uid, true);
        Peer olaf = peer(s);
        openChats(signIn(a));
        awaitIMWork();
        olaf.send(a, "hi VIP", false);
        Host.await("contact", () -> row("Olaf") != null && "hi VIP".equals(text(row("Olaf"), R.id.contact_list_item_last_message)));
        row("Olaf").findViewById(R.id.contact_list_item_main_fr).performClick();
        Host.awaitScreen(ChatActivity.class);
        Host.await("readable", () -> bubbles().size() == 1 && !locked(bubbles().get(0)));
    }

    @Test
    public void messageInBackgroundNotifiesAndOpensChatTab() throws Exception {
        Store.User a = person("Jade", 2), f = matchedFriend(a, "Otto", 30);
        Peer otto = peer(f);
        HomeActivity home = signIn(a);
        otto.send(a, "here", false);
        Host.await("received in front", () -> BBWooApp.getDatabaseService().getChatMessageHistory(f.uid).stream()
                .anyMatch(r -> "here".equals(r.getMessage())));
        // A second passes while Home is in front, and no notification may be raised.
        long settled = System.currentTimeMillis() + 1000;
        Host.await("a second", () -> System.currentTimeMillis() > settled);
        NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
        Host.home();
        // Host.home sends the app to the background, and the app's active flag must drop before
        // the next message is sent.
        Host.await("in background", () -> !BBWooApp.isIsAppActive());
        otto.send(a, "wake up", false);
        Host.await("notification", () -> shadowOf(nm).getNotification(AppNotificationManager.NOTIFICATION_ID) != null);
        Notification n = shadowOf(nm).getNotification(AppNotificationManager.NOTIFICATION_ID);
        assertEquals("You got a new message.", n.extras.getString(Notification.EXTRA_TEXT));
        // Firing the notification's content intent brings back the same Home instance with tab
        // index 2 selected, the chat tab.
        n.contentIntent.send();
        Host.await("chat tab", () -> ((TabLayout) home.findViewById(R.id.home_foot_tabs)).getSelectedTabPosition() == 2);
        assertSame(home, Host.top());
    }
}
