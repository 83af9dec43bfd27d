/*
 * Drives the chat screens end to end under Robolectric against the test backend and the IM client.
 * Each test starts from TestSupport.reset and a freshly initialised REvent, then usually logs a
 * user in, fetches an IM token and opens MessageActivity through hub, which waits until the tabs
 * appear. Chats are opened from the intents the screens start, messages are typed and sent through
 * views found by tag, and rows are read by building them from the list adapters. Calling
 * RongIM.init between users starts the client afresh, so the next hub reconnects as another person
 * and must see what the service holds.
 */
package com.brarolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brarolix.chat.ConversationActivity;
import com.brarolix.chat.ConversationListActivity;
import com.brarolix.chat.GroupMemberActivity;
import com.brarolix.chat.MessageActivity;
import com.brarolix.chat.REvent;
import com.brarolix.chat.SubConversationActivity;
import com.brarolix.utils.IMHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import io.rong.imkit.RongIM;

/** Class chat: the hub, class groups, group chats, members and private chats, the SDK's entry screens. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * The Robolectric application; it is fetched again in every setUp and used for preferences,
     * the token helper and the IM client.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        // REvent keeps the first application it was given; each test has a fresh one.
        Field f = REvent.class.getDeclaredField("mRongCloudInstance");
        // setAccessible lets reflection write the field whatever its declared access.
        f.setAccessible(true);
        // A null receiver writes the static field, so the init that follows takes this test's
        // application.
        f.set(null, null);
        REvent.init(app);
    }

    /** Logs in as the student, fetches the IM token as MainActivity does after log-in, and opens the chat hub. */
    private ActivityController<MessageActivity> hubAs(String name, String phone) {
        return hub(() -> TestSupport.loginStudent(name, phone));
    }

    /** The same for the log-in that login makes. */
    private ActivityController<MessageActivity> hub(Runnable login) {
        login.run();
        // The token from before the fetch; the wait below needs a new, non-empty one, so a token
        // left by an earlier user cannot end it early.
        final String before = IMHelper.getToken(app);
        IMHelper.fetchToken(app);
        TestSupport.await(() -> !IMHelper.getToken(app).isEmpty() && !IMHelper.getToken(app).equals(before));
        // setup runs the activity through create, start and resume.
        ActivityController<MessageActivity> hub = Robolectric.buildActivity(MessageActivity.class).setup();
        // Two tabs show the hub has connected and bound its pages; without a token the count stays
        // at zero, as the second test checks.
        TestSupport.await(() -> tabs(hub.get()).getChildCount() == 2);
        return hub;
    }

    private static ViewGroup tabs(Activity a) {
        // The tab TextViews are the children of the first child of the tabs view, so this returns
        // the row whose children are counted and read.
        return (ViewGroup) ((ViewGroup) a.findViewById(R.id.tabs)).getChildAt(0);
    }

    private static ListView groupList(Activity hub) {
        // Waits for both the list view and its first rows, since the group list is filled after an
        // answer from the backend.
        TestSupport.await(() -> hub.findViewById(R.id.list_view) != null
                && ((ListView) hub.findViewById(R.id.list_view)).getAdapter().getCount() > 0);
        return (ListView) hub.findViewById(R.id.list_view);
    }

    private static String rowText(ListView list, int position) {
        // Builds a fresh row view from the adapter with nothing to recycle; a row without tv_name
        // is read as a plain TextView.
        View row = list.getAdapter().getView(position, null, list);
        TextView name = row.findViewById(R.id.tv_name);
        return name != null ? name.getText().toString() : ((TextView) row).getText().toString();
    }

    /** Taps row position of the group list and picks item of its dialog (0 = chat, 1 = members). */
    private Intent pickGroup(Activity hub, int position, int item) {
        ListView list = groupList(hub);
        // The row view, position and id (equal to the position here) are passed as a real tap
        // would report them.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // The tap shows a list dialog, and clickOnItem chooses entry item of the latest alert
        // dialog.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // getNextStartedActivity takes the intent off the queue, so each call sees the next
        // started screen.
        return shadowOf(hub).getNextStartedActivity();
    }

    private static Activity open(Intent intent) {
        // Every chat link these tests follow is a view intent, and the conversation screen is
        // built from it directly.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
    }

    private static void send(Activity chat, String text) {
        // The input and send views are found by tag anywhere in the window, not by id.
        View root = chat.getWindow().getDecorView();
        ((EditText) root.findViewWithTag("rc_input")).setText(text);
        root.findViewWithTag("rc_send").performClick();
    }

    private static ListView messages(Activity chat) {
        return (ListView) chat.getWindow().getDecorView().findViewWithTag("rc_message_list");
    }

    private static ListView conversations(Activity a) {
        return (ListView) a.getWindow().getDecorView().findViewWithTag("rc_conversation_list");
    }

    /** Waits until row position of the list (filled by the IM service's answer) reads text. */
    private static void awaitRow(ListView list, int position, String text) {
        // Both the row count and the row text are checked on each poll, because rows arrive
        // asynchronously.
        TestSupport.await(() -> list.getAdapter().getCount() > position && text.equals(rowText(list, position)));
    }

    /** Taps row position of a conversation list; the conversation it opens. */
    private static Activity openRow(Activity a, int position) {
        ListView list = conversations(a);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return open(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void hubConnectsWithTheTokenAndShowsConversationsAndClassGroups() {
        ActivityController<MessageActivity> hub = hubAs(TestSupport.STUDENT_NAME, TestSupport.STUDENT_PHONE);
        // The connected user id must be the logged-in student's, which shows the fetched token was
        // the one used to connect.
        assertEquals(TestSupport.STUDENT_ID, RongIM.getInstance().getRongIMClient().getCurrentUserId());
        assertEquals("会话", ((TextView) tabs(hub.get()).getChildAt(0)).getText().toString());
        assertEquals("班级群", ((TextView) tabs(hub.get()).getChildAt(1)).getText().toString());
        // st1's classes: c1, c3, c4, c6; their names are stored for the chat.
        ListView groups = groupList(hub.get());
        // Four class groups; the first row's name matches the group info that REvent caches for
        // c1.
        assertEquals(4, groups.getAdapter().getCount());
        assertEquals("素描初级班", rowText(groups, 0));
        assertEquals("素描初级班", REvent.getInstance().getGroupInfo("c1").getName());
        // No conversation exists until a message has been sent.
        assertEquals(0, conversations(hub.get()).getAdapter().getCount());
    }

    @Test
    public void withoutATokenTheHubStaysEmptyAndAForgedTokenIsRefused() {
        ActivityController<MessageActivity> hub = Robolectric.buildActivity(MessageActivity.class).setup();
        // With no login there is nothing to await, so settle gives background work time before
        // checking that no tabs were added.
        TestSupport.settle(200);
        assertEquals(0, tabs(hub.get()).getChildCount());

        TestSupport.loginStudent();
        String forged = "7374312e" + "0".repeat(64); // hex("st1") with a signature the server never made
        // Stored under im_token in user_prefs, replacing any fetched token, so the hub connects
        // with this one.
        app.getSharedPreferences("user_prefs", 0).edit().putString("im_token", forged).commit();
        hub = Robolectric.buildActivity(MessageActivity.class).setup();
        TestSupport.await(() -> !ShadowDialog.getLatestDialog().isShowing()); // the loading dialog closes
        // A refused token leaves the client null and the hub with no tabs.
        assertNull(RongIM.getInstance().getRongIMClient());
        assertEquals(0, tabs(hub.get()).getChildCount());
    }

    @Test
    public void groupChatFromTheGroupListReachesTheOtherMembers() {
        ActivityController<MessageActivity> hub = hubAs(TestSupport.STUDENT_NAME, TestSupport.STUDENT_PHONE);
        Intent intent = pickGroup(hub.get(), 0, 0);
        // The chat intent is a rong URI with the group type, class c1 as target and the class
        // name, URL-encoded, as title.
        assertEquals(Uri.parse("rong://com.brarolix/conversation/group?targetId=c1&title=%E7%B4%A0%E6%8F%8F%E5%88%9D%E7%BA%A7%E7%8F%AD"),
                intent.getData());
        Activity chat = open(intent);
        assertEquals("素描初级班", ((TextView) chat.findViewById(R.id.tv_title)).getText().toString());
        // The spaces around the text are sent on purpose; the expected row and the stored content
        // show them trimmed.
        send(chat, "  明天带画板  ");
        awaitRow(messages(chat), 0, "李小明: 明天带画板");
        // Pausing and resuming the hub makes it reload its conversation list, which then shows the
        // new group chat.
        hub.pause().resume();
        // A conversation row reads the conversation title, a newline, then the sender and the last
        // message.
        awaitRow(conversations(hub.get()), 0, "素描初级班\n李小明: 明天带画板");
        // The backend keeps the trimmed text as the first imMessages record.
        assertEquals("明天带画板", backend.Store.s(TestSupport.backend().store().list("imMessages").get(0), "content"));

        // 张明, the class's teacher, starts the app on his own phone (the IM stand-in keeps no messages on a phone):
        // the group's conversation and its message are there; he replies.
        RongIM.init(app);
        // hub takes the teacher's login here, so the same token fetch and tab wait apply to him.
        ActivityController<MessageActivity> teacher = hub(TestSupport::loginTeacher);
        awaitRow(conversations(teacher.get()), 0, "素描初级班\n李小明: 明天带画板");
        Activity reply = openRow(teacher.get(), 0);
        // The message must come back from the service, since the client was started afresh before
        // this login.
        awaitRow(messages(reply), 0, "李小明: 明天带画板");
        send(reply, "收到");
        // The reply becomes the second message, row 1, after the student's.
        awaitRow(messages(reply), 1, "张明: 收到");

        // 李小明 again: the reply is the group's latest message, and the chat shows both.
        RongIM.init(app);
        hub = hubAs(TestSupport.STUDENT_NAME, TestSupport.STUDENT_PHONE);
        // The conversation row now shows the teacher's reply as the latest message.
        awaitRow(conversations(hub.get()), 0, "素描初级班\n张明: 收到");
        chat = openRow(hub.get(), 0);
        awaitRow(messages(chat), 1, "张明: 收到");
        assertEquals("李小明: 明天带画板", rowText(messages(chat), 0));
        // The reply joined the existing group conversation; no second conversation appears.
        assertEquals(1, conversations(hub.get()).getAdapter().getCount());
    }

    @Test
    public void classDetailOpensTheClassGroupChat() {
        hubAs(TestSupport.STUDENT_NAME, TestSupport.STUDENT_PHONE);
        Intent detail = new Intent().putExtra("class_id", "c3").putExtra("class_name", "钢琴启蒙班");
        // The detail screen needs the class id and name extras; c3 is another of the student's
        // classes.
        Activity a = Robolectric.buildActivity(MyClassDetailActivity.class, detail).setup().get();
        a.findViewById(R.id.btn_class_communication).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        // Path segment 1 follows the conversation segment and holds the conversation type.
        assertEquals("group", intent.getData().getPathSegments().get(1));
        assertEquals("c3", intent.getData().getQueryParameter("targetId"));
        send(open(intent), "老师好");
        // A second conversation screen on the same intent still shows the message, so it was
        // loaded from the service rather than held by the first screen.
        awaitRow(messages(open(intent)), 0, "李小明: 老师好");
    }

    @Test
    public void memberPrivateChatReachesOnlyThatMember() {
        ActivityController<MessageActivity> hub = hubAs(TestSupport.STUDENT_NAME, TestSupport.STUDENT_PHONE);
        Intent members = pickGroup(hub.get(), 0, 1);
        // Item 1 of the group dialog opens the member list for group c1.
        assertEquals("c1", members.getStringExtra("groupId"));
        Activity list = Robolectric.buildActivity(GroupMemberActivity.class, members).setup().get();
        ListView rows = ((GroupMemberActivity) list).getListView();
        // Three members, with the teacher in the first row.
        TestSupport.await(() -> rows.getAdapter().getCount() == 3);
        assertEquals("张明", rowText(rows, 0));
        assertEquals("王小红", rowText(rows, 2));
        // The send button inside row 2 starts a private chat with that member.
        rows.getAdapter().getView(2, null, rows).findViewById(R.id.btn_send_msg).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals("private", intent.getData().getPathSegments().get(1));
        // The target is st2, the member in row 2, so the chat goes to that member alone.
        assertEquals("st2", intent.getData().getQueryParameter("targetId"));
        send(open(intent), "周六一起去");

        // 王小红 starts the app on her phone, sees 李小明's message and replies; 赵小刚 sees neither.
        RongIM.init(app);
        hub = hubAs("王小红", "13900000002");
        // A private conversation is titled with the other person's name, here the sender's.
        awaitRow(conversations(hub.get()), 0, "李小明\n李小明: 周六一起去");
        Activity reply = openRow(hub.get(), 0);
        awaitRow(messages(reply), 0, "李小明: 周六一起去");
        send(reply, "好呀");
        awaitRow(messages(reply), 1, "王小红: 好呀");
        RongIM.init(app);
        hub = hubAs("赵小刚", "13900000003");
        // An absent row cannot be awaited, so settle waits a while before checking that the third
        // student's list is still empty.
        TestSupport.settle(300);
        assertEquals(0, conversations(hub.get()).getAdapter().getCount());

        // 李小明 again: 王小红's reply.
        RongIM.init(app);
        hub = hubAs(TestSupport.STUDENT_NAME, TestSupport.STUDENT_PHONE);
        awaitRow(conversations(hub.get()), 0, "王小红\n王小红: 好呀");
    }

    @Test
    public void conversationListAddressReconnectsThenOpensMainOrLogin() {
        // The same view intent is used several times; the entry screen decides where to go from
        // the login and connection state.
        Intent push = new Intent(Intent.ACTION_VIEW, Uri.parse("rong://com.brarolix/conversationlist"));
        Activity entry = Robolectric.buildActivity(ConversationListActivity.class, push).setup().get();
        // With no user logged in, the entry screen goes straight to log-in.
        assertEquals("com.brarolix.LoginActivity", shadowOf(entry).getNextStartedActivity().getComponent().getClassName());

        hubAs(TestSupport.STUDENT_NAME, TestSupport.STUDENT_PHONE);
        RongIM.init(app); // a new process: not connected
        entry = Robolectric.buildActivity(ConversationListActivity.class, push).setup().get();
        Activity e = entry;
        // peek leaves the intent queued so the next line can take it; main is only started once
        // the reconnect has finished.
        TestSupport.await(() -> shadowOf(e).peekNextStartedActivity() != null);
        assertEquals("com.brarolix.MainActivity", shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        // Reconnected as the student, and the entry screen finishes after handing on.
        assertEquals(TestSupport.STUDENT_ID, RongIM.getInstance().getRongIMClient().getCurrentUserId());
        assertTrue(entry.isFinishing());
        // Connected already: straight on to the main screen.
        entry = Robolectric.buildActivity(ConversationListActivity.class, push).setup().get();
        // Already connected, so the main screen is started without any wait.
        assertEquals("com.brarolix.MainActivity", shadowOf(entry).getNextStartedActivity().getComponent().getClassName());

        // A push opened in a new process whose stored token is refused: the wait dialog closes and log-in opens.
        RongIM.init(app);
        // The same refused token as in the hub test, now met by a push link.
        app.getSharedPreferences("user_prefs", 0).edit().putString("im_token", "7374312e" + "0".repeat(64)).commit();
        Intent pushed = new Intent(Intent.ACTION_VIEW, Uri.parse("rong://com.brarolix/conversationlist?push=true&pushId=p1"));
        Activity p = Robolectric.buildActivity(ConversationListActivity.class, pushed).setup().get();
        TestSupport.await(() -> shadowOf(p).peekNextStartedActivity() != null);
        assertEquals("com.brarolix.LoginActivity", shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        // The wait dialog shown while reconnecting must be closed before log-in opens.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(p.isFinishing());
    }

    @Test
    public void subConversationListAndPictureTapOpensTheViewer() throws Exception {
        ActivityController<MessageActivity> hub = hubAs(TestSupport.STUDENT_NAME, TestSupport.STUDENT_PHONE);
        Activity chat = open(pickGroup(hub.get(), 0, 0));
        // The picture button is found by its tag and opens a content picker.
        chat.getWindow().getDecorView().findViewWithTag("图片").performClick();
        Intent pick = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File photo = new File(app.getCacheDir(), "photo.png");
        // A small file in the cache is the picked picture; its bytes are checked after upload.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write("the picture".getBytes());
        }
        // Hands the picker result back to the chat as though this file had been chosen.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ListView list = messages(chat);
        // A picture message row shows the sender and a picture placeholder instead of text.
        awaitRow(list, 0, "李小明: [图片]");
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The viewer intent is read from the application's record of started activities.
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ViewBitmapActivity.class.getName(), viewer.getComponent().getClassName());
        // The picture went up with the message: every member's viewer opens it from the service.
        Uri shown = viewer.getParcelableExtra("photo");
        assertTrue(shown.toString().startsWith(TestSupport.backend().url() + "/files/"));
        // Fetching that path from the backend returns the bytes written above.
        assertEquals("the picture", TestSupport.get(shown.getPath()));

        // The group sub-conversation list shows the group conversation with its picture message.
        Intent sub = new Intent(Intent.ACTION_VIEW, Uri.parse("rong://com.brarolix/subconversationlist?type=group"));
        Activity a = Robolectric.buildActivity(SubConversationActivity.class, sub).setup().get();
        awaitRow(conversations(a), 0, "素描初级班\n李小明: [图片]");
        // It stays open and shows a title bar.
        assertFalse(a.isFinishing());
        assertNotNull(a.findViewById(R.id.tv_title));
    }
}
