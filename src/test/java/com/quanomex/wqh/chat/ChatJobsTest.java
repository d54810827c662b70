package com.quanomex.wqh.chat;

import static android.os.Looper.getMainLooper;
import static com.quanomex.wqh.AppSession.started;
import static com.quanomex.wqh.AppSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.quanomex.wqh.AppSession;
import com.quanomex.wqh.R;
import com.quanomex.wqh.TestServer;
import com.quanomex.wqh.chat.ui.ChatActivity;
import com.quanomex.wqh.chat.ui.ChatAddFriendsActivity;
import com.quanomex.wqh.chat.ui.ChatCreateGroupActivity;
import com.quanomex.wqh.chat.ui.ChatFriendsApplyActivity;
import com.quanomex.wqh.chat.ui.ChatGroupApplyActivity;
import com.quanomex.wqh.chat.ui.ChatGroupManagerActivity;
import com.quanomex.wqh.chat.ui.ChatGroupListActivity;
import com.quanomex.wqh.chat.ui.ChatUserInfoActivity;
import com.quanomex.wqh.chat.util.InviteMessage;
import com.quanomex.wqh.chat.util.InviteMessgeDao;
import com.quanomex.wqh.index.MainScreenActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The chat tab's jobs, each from the main screen or the screen that opens it. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    @BeforeClass
    public static void server() {
        // Sets the base URL before any activity reaches InterFaceUrls.
        TestServer.get();
    }

    @Test
    public void conversationsNewestFirstOpenAndDelete() throws Exception {
        // Fresh phones, so this test sees no account or chat from another test in the same JVM.
        String me = AppSession.newPhone(), older = AppSession.newPhone(), newer = AppSession.newPhone();
        ChatSteps.signUp(newer, "王五");
        MainScreenActivity main = AppSession.logIn(me).get();
        ChatSteps.receive(older, me, "早");
        Thread.sleep(5); // the list sorts by message time
        ChatSteps.receive(newer, me, "晚");
        ChatSteps.openChatTab(main);
        ListView list = (ListView) main.findViewById(R.id.listview);
        // The conversations load asynchronously, so the test waits for both.
        assertTrue(TestServer.idleUntil(() -> list.getAdapter().getCount() == 2, 10000));

        // Row 0 is the newest conversation, from the user named 王五.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("王五", text(row, R.id.name));
        assertEquals("晚", text(row, R.id.message));
        list.performItemClick(row, 0, 0);
        Intent chat = started(main, ChatActivity.class);
        assertEquals(newer, chat.getStringExtra("userId"));

        // The delete on the row built for position 0 removes that conversation from the list and
        // from the chat store at once, without any wait.
        row.findViewById(R.id.txv_delete).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(EMChatManager.getInstance().getAllConversations().containsKey(newer));
    }

    @Test
    public void contactsByPinyinLetterOpenInfoApplicationsAndGroups() throws Exception {
        // unnamed never signs up with a nickname, so the list shows its phone.
        String me = AppSession.newPhone(), zhang = AppSession.newPhone(), li = AppSession.newPhone(), unnamed = AppSession.newPhone();
        ChatSteps.signUp(zhang, "张三");
        ChatSteps.signUp(li, "李四");
        // Signed in to chat as me, so the invitations below are accepted on my behalf.
        ChatSteps.signIn(me);
        for (String friend : new String[] { zhang, unnamed, li }) {
            EMChatManager.getInstance().acceptInvitation(friend);
        }
        MainScreenActivity main = AppSession.logIn(me).get();
        ChatSteps.openChatTab(main);
        ChatSteps.openContacts(main);
        ListView list = (ListView) main.findViewById(R.id.listview);
        assertTrue(TestServer.idleUntil(() -> list.getAdapter().getCount() == 3, 10000));

        // 李 (L) sorts before 张 (Z). A name with no pinyin letter comes last, under "#".
        String[][] rows = { { "李四", "L" }, { "张三", "Z" }, { unnamed, "#" } };
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(rows[i][0], text(row, R.id.name));
            assertEquals(rows[i][1], text(row, R.id.catalog));
        }
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent info = started(main, ChatUserInfoActivity.class);
        assertEquals(li, info.getStringExtra("targetTel"));
        main.findViewById(R.id.layout_newfriend).performClick();
        started(main, ChatFriendsApplyActivity.class);
        main.findViewById(R.id.layout_group).performClick();
        started(main, ChatGroupListActivity.class);
    }

    @Test
    public void chatShowsTextAndVoiceMarksReadPlaysAndSends() throws Exception {
        String me = AppSession.newPhone(), other = AppSession.newPhone();
        MainScreenActivity main = AppSession.logIn(me).get();
        File voice = File.createTempFile("voice", ".amr");
        // Registers the temp file as a 1000 ms recording that prepares at once, so playback can
        // reach its end under a looper idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ChatSteps.receive(other, me, "你好");
        EMMessage voiceMessage = ChatSteps.receive(other, me, EMMessage.Type.VOICE, new VoiceMessageBody(voice.getPath()));
        ChatSteps.openChatTab(main);
        ListView conversations = (ListView) main.findViewById(R.id.listview);
        assertTrue(TestServer.idleUntil(() -> conversations.getAdapter().getCount() == 1, 10000));
        // A null view is enough, because the click goes by position.
        conversations.performItemClick(null, 0, 0);
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        ChatActivity chat = controller.get();

        assertEquals(chat, ChatActivity.activityInstance);
        assertEquals(other, chat.getToChatUsername());
        // Opening the chat marks its messages as read.
        assertEquals(0, EMChatManager.getInstance().getConversation(other).getUnreadMsgCount());
        ListView list = (ListView) chat.findViewById(R.id.list);
        assertEquals("你好", text(list.getAdapter().getView(0, null, list), R.id.tv_chatcontent));
        View voiceRow = list.getAdapter().getView(1, null, list);
        voiceRow.findViewById(R.id.iv_voice).performClick();
        assertEquals(voiceMessage.getMsgId(), chat.playMsgId);
        // Playing a voice message hides its unread dot.
        assertEquals(View.INVISIBLE, voiceRow.findViewById(R.id.iv_unread_voice).getVisibility());
        // Two seconds covers the 1000 ms recording, so completion fires and clears playMsgId.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2)); // plays to its end
        assertEquals(null, chat.playMsgId);
        // A click after the end starts the message again.
        voiceRow.findViewById(R.id.iv_voice).performClick();
        assertEquals(voiceMessage.getMsgId(), chat.playMsgId);

        EditText edit = (EditText) chat.findViewById(R.id.et_sendmessage);
        edit.setText("收到");
        chat.findViewById(R.id.btn_send).performClick();
        shadowOf(getMainLooper()).idle();
        EMMessage sent = EMChatManager.getInstance().getConversation(other).getLastMessage();
        assertEquals("收到", ((TextMessageBody) sent.getBody()).getMessage());
        assertEquals(EMMessage.Status.SUCCESS, sent.status);
        // Two received messages and the sent one make 3. Sending empties the input box.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("", edit.getText().toString());
        ChatSteps.receive(other, me, "再见");
        shadowOf(getMainLooper()).idle();
        assertEquals(4, list.getAdapter().getCount());
        // A message that arrives while the chat is open is listed and counted as read straight
        // away.
        assertEquals(0, EMChatManager.getInstance().getConversation(other).getUnreadMsgCount());
        controller.destroy();
    }

    @Test
    public void addFriendJoinOpenGroupApplyToClosedFromChatMenu() throws Exception {
        String me = AppSession.newPhone(), friend = AppSession.newPhone(), owner = AppSession.newPhone();
        // The nickname contains the phone, so the search matches only this test's user.
        ChatSteps.signUp(friend, "赵六" + friend);
        AppSession.signUp(owner, AppSession.PASSWORD);
        ChatSteps.signIn(owner);
        EMGroup group = EMGroupManager.getInstance().createPublicGroup("读书会" + owner, "", new String[0], false);
        // The final true makes this group need the owner's approval, as the later toast shows.
        EMGroup closed = EMGroupManager.getInstance().createPublicGroup("读书会" + owner + "乙", "", new String[0], true);
        for (EMGroup g : new EMGroup[] { group, closed }) {
            // Registers both groups with the app's server, so a group search can find them.
            AppSession.postAs(owner, "/chat/creategroup", "group_id=" + g.getGroupId() + "&name=" + URLEncoder.encode(g.getGroupName(), "UTF-8"));
        }
        MainScreenActivity main = AppSession.logIn(me).get();
        ChatSteps.openChatTab(main);
        ChatSteps.chatMenu(main, R.id.layout_1);
        // Kept so the add screen can be built twice from the same intent.
        Intent addScreen = shadowOf(main).getNextStartedActivity();

        ChatAddFriendsActivity add = Robolectric.buildActivity(ChatAddFriendsActivity.class, addScreen).setup().get();
        ListView found = (ListView) add.findViewById(R.id.listview);
        ((EditText) add.findViewById(R.id.search)).setText("赵六" + friend);
        add.findViewById(R.id.find_persion).performClick();
        assertTrue(TestServer.idleUntil(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1, 10000));
        assertEquals("赵六" + friend, text(found.getAdapter().getView(0, null, found), R.id.textview_group_name));
        found.performItemClick(null, 0, 0);
        assertTrue(TestServer.idleUntil(add::isFinishing, 10000));
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());

        // A second request to the same person is refused with a toast, and the screen stays open.
        add = Robolectric.buildActivity(ChatAddFriendsActivity.class, addScreen).setup().get();
        ListView groups = (ListView) add.findViewById(R.id.listview);
        ((EditText) add.findViewById(R.id.search)).setText("赵六" + friend);
        add.findViewById(R.id.find_persion).performClick();
        assertTrue(TestServer.idleUntil(() -> groups.getAdapter() != null && groups.getAdapter().getCount() == 1, 10000));
        groups.performItemClick(null, 0, 0);
        assertTrue(TestServer.idleUntil(() -> "已发送过好友请求".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(add.isFinishing());
        ((EditText) add.findViewById(R.id.search)).setText("读书会" + owner);
        add.findViewById(R.id.find_group).performClick();
        // Both names start with "读书会" plus the owner's phone. Row 0 is the open group and row 1
        // the closed one.
        assertTrue(TestServer.idleUntil(() -> groups.getAdapter() != null && groups.getAdapter().getCount() == 2, 10000));
        groups.performItemClick(null, 0, 0);
        assertTrue(TestServer.idleUntil(() -> "已加入群聊".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The open group admits the user at once.
        assertTrue(group.getMembers().contains(me));
        groups.performItemClick(null, 1, 1);
        assertTrue(TestServer.idleUntil(() -> "申请已发送，等待群主同意".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The closed group only records an application.
        assertFalse(closed.getMembers().contains(me));
    }

    @Test
    public void friendRequestsAndGroupApplicationsAcceptedOrRefused() throws Exception {
        String me = AppSession.newPhone(), accepted = AppSession.newPhone(), refused = AppSession.newPhone(), applicant = AppSession.newPhone();
        String waiting = AppSession.newPhone();
        ChatSteps.signUp(accepted, "孙七");
        ChatSteps.signUp(me, "周八");
        ChatSteps.signIn(me);
        EMGroup group = EMGroupManager.getInstance().createPublicGroup("我的群" + me, "", new String[0], true);
        // Its requests are the oldest and are never handled.
        ChatSteps.signIn(waiting); // asks first and is left waiting
        EMContactManager.getInstance().addContact(me, "");
        EMGroupManager.getInstance().applyJoinToGroup(group.getGroupId(), "");
        for (String inviter : new String[] { accepted, refused }) {
            ChatSteps.signIn(inviter);
            EMContactManager.getInstance().addContact(me, "我是" + inviter);
        }
        ChatSteps.signIn(applicant);
        EMGroupManager.getInstance().applyJoinToGroup(group.getGroupId(), "请让我加入");
        MainScreenActivity main = AppSession.logIn(me).get();
        ChatSteps.openChatTab(main);
        ChatSteps.openContacts(main);
        main.findViewById(R.id.layout_newfriend).performClick();

        ChatFriendsApplyActivity friends = Robolectric.buildActivity(ChatFriendsApplyActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView requests = (ListView) friends.findViewById(R.id.listview);
        // Newest first: refused, accepted, then waiting.
        assertTrue(TestServer.idleUntil(() -> requests.getAdapter().getCount() == 3, 10000));
        View refusedRow = requests.getAdapter().getView(0, null, requests);
        View acceptedRow = requests.getAdapter().getView(1, null, requests);
        assertEquals("孙七", text(acceptedRow, R.id.name));
        assertEquals("我是" + accepted, text(acceptedRow, R.id.message));
        acceptedRow.findViewById(R.id.img_add).performClick();
        // Handling a request drops it from this screen's list.
        assertTrue(TestServer.idleUntil(() -> requests.getAdapter().getCount() == 2, 10000));
        refusedRow.findViewById(R.id.img_ignore).performClick();
        assertTrue(TestServer.idleUntil(() -> requests.getAdapter().getCount() == 1, 10000));
        assertEquals(Arrays.asList(accepted), EMContactManager.getInstance().getContactUserNames());
        // A new screen lists handled requests again, together with the waiting one.
        ListView reopened = (ListView) Robolectric.buildActivity(ChatFriendsApplyActivity.class).setup().get().findViewById(R.id.listview);
        assertTrue(TestServer.idleUntil(() -> reopened.getAdapter().getCount() == 3, 10000));
        // Binding a handled request onto a recycled waiting row must leave no accept action on
        // that row.
        assertFalse(handledOnRecycledRow(reopened, 2, 0));

        ChatGroupManagerActivity manager = Robolectric.buildActivity(ChatGroupManagerActivity.class,
                new Intent().putExtra("groupId", group.getGroupId())).setup().get();
        manager.findViewById(R.id.layout_newfriend).performClick();
        ChatGroupApplyActivity applications = Robolectric.buildActivity(ChatGroupApplyActivity.class, shadowOf(manager).getNextStartedActivity()).setup().get();
        ListView applies = (ListView) applications.findViewById(R.id.listview);
        // The applicant's application is newer than waiting's, so it is row 0.
        assertTrue(TestServer.idleUntil(() -> applies.getAdapter().getCount() == 2, 10000));
        assertEquals("请让我加入", text(applies.getAdapter().getView(0, null, applies), R.id.message));
        applies.getAdapter().getView(0, null, applies).findViewById(R.id.img_add).performClick();
        assertTrue(TestServer.idleUntil(() -> applies.getAdapter().getCount() == 1, 10000));
        assertTrue(group.getMembers().contains(applicant));
        ListView appliesAgain = (ListView) Robolectric.buildActivity(ChatGroupApplyActivity.class).setup().get().findViewById(R.id.listview);
        assertTrue(TestServer.idleUntil(() -> appliesAgain.getAdapter().getCount() == 2, 10000));
        assertFalse(handledOnRecycledRow(appliesAgain, 1, 0));

        Map<String, InviteMessage.InviteMesageStatus> stored = new HashMap<>();
        // Keyed by sender, so a sender with several stored messages keeps the last one read.
        for (InviteMessage message : new InviteMessgeDao(main).getMessagesList()) {
            stored.put(message.getFrom(), message.getStatus());
        }
        assertEquals(InviteMessage.InviteMesageStatus.AGREED, stored.get(accepted));
        assertEquals(InviteMessage.InviteMesageStatus.REFUSED, stored.get(refused));
        assertEquals(InviteMessage.InviteMesageStatus.AGREED, stored.get(applicant));
    }

    /** Binds a handled request onto the row view of a waiting one, as a list recycles rows: can that row still accept? */
    private static boolean handledOnRecycledRow(ListView list, int waiting, int handled) {
        View row = list.getAdapter().getView(waiting, null, list);
        list.getAdapter().getView(handled, row, list);
        return row.findViewById(R.id.img_add).hasOnClickListeners();
    }

    @Test
    public void groupCreatedListedChattedManagedLeftAndDissolved() throws Exception {
        String me = AppSession.newPhone(), a = AppSession.newPhone(), b = AppSession.newPhone(), owner = AppSession.newPhone();
        for (String user : new String[] { me, a, b }) {
            ChatSteps.signUp(user, "钱" + user);
        }
        ChatSteps.signIn(owner);
        // The owner creates a group with me already a member, so my group list will hold two
        // groups.
        EMGroup joined = EMGroupManager.getInstance().createPublicGroup("别人的群" + owner, "", new String[] { me }, false);
        ChatSteps.signIn(me);
        EMChatManager.getInstance().acceptInvitation(a);
        EMChatManager.getInstance().acceptInvitation(b);
        MainScreenActivity main = AppSession.logIn(me).get();
        ChatSteps.openChatTab(main);
        ChatSteps.chatMenu(main, R.id.layout_2);

        ChatCreateGroupActivity create = Robolectric.buildActivity(ChatCreateGroupActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView contacts = (ListView) create.findViewById(R.id.listview);
        assertTrue(TestServer.idleUntil(() -> contacts.getAdapter().getCount() == 2, 10000));
        for (int i = 0; i < 2; i++) {
            // Each click selects one of the two contacts.
            contacts.performItemClick(contacts.getAdapter().getView(i, null, contacts), i, i);
        }
        ((EditText) create.findViewById(R.id.edt_create_name)).setText("新群" + me);
        create.findViewById(R.id.right_half).performClick();
        assertTrue(TestServer.idleUntil(create::isFinishing, 10000));
        assertEquals("创建成功", ShadowToast.getTextOfLatestToast());

        ChatSteps.openContacts(main);
        main.findViewById(R.id.layout_group).performClick();
        ChatGroupListActivity groups = Robolectric.buildActivity(ChatGroupListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView groupList = (ListView) groups.findViewById(R.id.listview);
        assertEquals(2, groupList.getAdapter().getCount());
        // Row 1 is the group just created; row 0 is the owner's group.
        View mine = groupList.getAdapter().getView(1, null, groupList);
        assertEquals("新群" + me, text(mine, R.id.name));
        groupList.performItemClick(mine, 1, 1);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(groups).getNextStartedActivity()).setup().get();
        assertEquals("新群" + me, text(chat, R.id.title));
        String groupId = chat.getToChatUsername();
        chat.findViewById(R.id.right_half).performClick();

        ChatGroupManagerActivity manager = Robolectric.buildActivity(ChatGroupManagerActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        ListView members = (ListView) manager.findViewById(R.id.listview);
        assertTrue(TestServer.idleUntil(() -> members.getAdapter().getCount() == 2, 10000));
        View memberRow = members.getAdapter().getView(0, null, members);
        // The name reads "钱" followed by the phone; dropping the first character leaves the phone.
        String removed = text(memberRow, R.id.name).substring(1);
        assertTrue(Arrays.asList(a, b).contains(removed));
        memberRow.findViewById(R.id.txv_delete).performClick();
        assertEquals(1, members.getAdapter().getCount());
        assertFalse(EMGroupManager.getInstance().getGroup(groupId).getMembers().contains(removed));

        groupList.performItemClick(null, 0, 0);
        ChatActivity memberChat = Robolectric.buildActivity(ChatActivity.class, shadowOf(groups).getNextStartedActivity()).setup().get();
        // In a group someone else owns, the title bar's right button has no action.
        assertFalse(memberChat.findViewById(R.id.right_half).hasOnClickListeners());
        Robolectric.buildActivity(ChatGroupManagerActivity.class, new Intent().putExtra("groupId", joined.getGroupId())).setup(); // a member's open
        View other = groupList.getAdapter().getView(0, null, groupList);
        // Rows for other people's groups offer leaving instead of dissolving.
        assertEquals("退出群聊", text(other, R.id.txv_delete));
        other.findViewById(R.id.txv_delete).performClick();
        mine.findViewById(R.id.txv_delete).performClick();
        assertTrue(TestServer.idleUntil(() -> groupList.getAdapter().getCount() == 0, 10000));
        assertTrue(TestServer.idleUntilRequestsEnd(10000)); // the dissolve has reached the server
        assertFalse(joined.getMembers().contains(me));
        assertEquals(null, EMGroupManager.getInstance().getGroup(groupId));
        // The server's search for my phone finds no group once mine is dissolved.
        assertTrue(AppSession.postAs(me, "/chat/findgroup", "search=" + me).contains("\"result\":[]"));
    }

    @Test
    public void userInfoFromContactsSendsMessageBlackListsAndDeletes() throws Exception {
        String me = AppSession.newPhone(), friend = AppSession.newPhone();
        ChatSteps.signUp(friend, "吴九");
        // The company set on the server shows in the second info row.
        AppSession.postAs(friend, "/user/edit", "type=company&content=" + URLEncoder.encode("远航物流", "UTF-8"));
        ChatSteps.signIn(me);
        EMChatManager.getInstance().acceptInvitation(friend);
        MainScreenActivity main = AppSession.logIn(me).get();
        ChatSteps.openChatTab(main);
        ChatSteps.openContacts(main);
        ListView contacts = (ListView) main.findViewById(R.id.listview);
        assertTrue(TestServer.idleUntil(() -> contacts.getAdapter().getCount() == 1, 10000));
        contacts.performItemClick(null, 0, 0);
        Intent infoScreen = shadowOf(main).getNextStartedActivity();

        // A new info screen is built for each step, because each action finishes the screen or
        // leaves it.
        ChatUserInfoActivity info = ChatSteps.userInfo(infoScreen);
        assertEquals("微企汇号：" + friend, text(info, R.id.summary));
        assertEquals("远航物流", text(info.findViewById(R.id.setting_info_item2), R.id.text_right));
        assertEquals("未审核", text(info.findViewById(R.id.setting_info_item5), R.id.text_right));
        assertEquals(View.VISIBLE, info.findViewById(R.id.layout_stranger).getVisibility());
        info.findViewById(R.id.btn_bottom_1).performClick();
        Intent chat = started(info, ChatActivity.class);
        assertEquals(friend, chat.getStringExtra("userId"));

        ChatSteps.userInfo(infoScreen).findViewById(R.id.btn_bottom_3).performClick();
        // btn_bottom_3 puts the friend on the server's blacklist.
        assertEquals(Arrays.asList(friend), EMContactManager.getInstance().getBlackListUsernamesFromServer());
        info = ChatSteps.userInfo(infoScreen);
        info.findViewById(R.id.btn_bottom_2).performClick();
        assertTrue(info.isFinishing());
        assertTrue(EMContactManager.getInstance().getContactUserNames().isEmpty());
        // The main screen's contact list follows the delete.
        assertTrue(TestServer.idleUntil(() -> contacts.getAdapter().getCount() == 0, 10000));
        EMChatManager.getInstance().logout(); // the chat session is lost
        info = ChatSteps.userInfo(infoScreen);
        info.findViewById(R.id.btn_bottom_3).performClick();
        assertEquals("操作失败", ShadowToast.getTextOfLatestToast());
        assertFalse(info.isFinishing());
    }

    @Test
    public void invitationsStoredOnceAndCountedNewMessageRaisesBadgeAndRefreshes() throws Exception {
        String me = AppSession.newPhone(), inviter = AppSession.newPhone(), other = AppSession.newPhone();
        // Clears any chat screen left open by another test, so this test starts with none.
        ChatActivity.activityInstance = null;
        ChatSteps.signIn(me);
        EMGroup group = EMGroupManager.getInstance().createPublicGroup("审核群" + me, "", new String[0], true);
        ChatSteps.signIn(inviter);
        EMContactManager.getInstance().addContact(me, "第一次");
        // A repeat request from the same inviter is stored once, keeping the latest reason.
        EMContactManager.getInstance().addContact(me, "第二次");
        EMGroupManager.getInstance().applyJoinToGroup(group.getGroupId(), "入群");
        MainScreenActivity main = AppSession.logIn(me).get();
        // The unread badge of the third bottom tab.
        TextView badge = (TextView) ((ViewGroup) main.findViewById(R.id.bottom_item_vector)).getChildAt(2).findViewById(R.id.unread_msg_number);
        assertEquals("1", badge.getText().toString());
        List<InviteMessage> stored = new InviteMessgeDao(main).getMessagesList();
        assertEquals(2, stored.size());
        // The group application is stored first, then the friend request.
        assertEquals(group.getGroupId(), stored.get(0).getGroupId());
        assertEquals("第二次", stored.get(1).getReason());

        ChatSteps.openChatTab(main);
        // Opening the chat tab hides the badge.
        assertEquals(View.GONE, badge.getVisibility());
        ChatSteps.receive(other, me, "在吗");
        ListView conversations = (ListView) main.findViewById(R.id.listview);
        assertTrue(TestServer.idleUntil(() -> conversations.getAdapter().getCount() == 1, 10000));
        assertEquals(View.VISIBLE, badge.getVisibility());
        // A new message shows the badge again, now reading 2.
        assertEquals("2", badge.getText().toString());
    }
}
