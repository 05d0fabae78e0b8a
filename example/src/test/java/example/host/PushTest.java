/*
 * Tests push registration and push notifications against a stub chat server. deliver hands a
 * RECEIVE broadcast straight to a chosen receiver, then runs the main looper and any started
 * services. The notification that results is checked for title, text and icon, and its content
 * intent is followed to the chat. The first test also tears registration down and checks that the
 * next chat makes the server drop the token. The other tests deliver pushes without registering:
 * one through the Play receiver without Play services, and one that posts two pushes as two
 * notifications.
 */
package example.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;

import com.cysato.android.CysatoCore;
import com.cysato.android.CysatoNotificationTargetActivity;
import com.cysato.android.CysatoPlayPushReceiver;
import com.cysato.android.CysatoPlayPushService;
import com.cysato.android.CysatoPushReceiver;
import com.cysato.android.CysatoPushService;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import stub.cysato.ChatServer;

/** Push: registering for pushes, the notification a push shows, and the chat it reopens. */
public class PushTest extends ChatHost {

    /**
     * The Robolectric shadow of the app's NotificationManager, where posted notifications can be
     * read back.
     */
    private static ShadowNotificationManager notifications() {
        return shadowOf(app().getSystemService(NotificationManager.class));
    }

    /**
     * What the push network does with a push the chat server sent: a RECEIVE broadcast handed to
     * one of the app's push receivers (the example app declares both; Robolectric would hand it to
     * both).
     */
    private void deliver(ChatServer.Push push, BroadcastReceiver receiver) throws Exception {
        // The intent carries the app's package as both target and category, plus the push's count
        // and message extras. The receiver is called directly, not through sendBroadcast.
        receiver.onReceive(app(), new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName())
                .addCategory(app().getPackageName()).putExtra("count", push.count()).putExtra("message", push.message()));
        // idle lets posted work run; runStartedServices then runs the services the receiver
        // started, which is where the notification is posted.
        idle();
        runStartedServices();
    }

    /** The one notification shown, once it is there. */
    private static Notification awaitNotification() {
        // Waits for at least one notification, then asserts that there is exactly one, so a
        // duplicate post fails the test.
        waitFor("a notification", () -> !notifications().getAllNotifications().isEmpty());
        List<Notification> all = notifications().getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    private static void assertShows(Notification n, String text) {
        // The title is the app's label. The text is trimmed before comparing, and the small icon
        // must be the platform's chat icon.
        assertEquals("Example host", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().trim());
        assertEquals(android.R.drawable.stat_notify_chat, n.getSmallIcon().getResId());
    }

    @Test
    public void pushTokenReachesTheServerAndAPushReopensTheChat() throws Exception {
        // the app's chat screen registers for pushes
        ChatActivity start = launchChatActivity();
        // Running the started services lets registration finish; the wait then requires the
        // service's ID to equal the id GCMRegistrar stored.
        runStartedServices();
        waitFor("the push token", () -> CysatoPushService.getGCMID() != null && CysatoPushService.getGCMID().equals(GCMRegistrar.getRegistrationId(app())));
        String token = CysatoPushService.getGCMID();
        assertFalse(token.isEmpty());

        click(start, "Chat with support");
        // follow returns the activity that start launched, here the chat screen.
        CysatoCore chat = (CysatoCore) follow(start);
        String session = awaitSession();
        ChatServer.UserInfo user = server.user(ChatActivity.USER_ID);
        // The server has the token both as the user's token and in userdata, next to the user
        // name.
        assertEquals(token, user.token());
        assertEquals(token, user.userdata().get("com.cysato.token"));
        assertEquals(ChatActivity.USER_NAME, user.userdata().get("com.cysato.name"));
        // The chat is closed and the server seen disconnected before the operator's message is
        // sent.
        controller(chat).pause().stop().destroy();
        waitFor("the chat closed", () -> !server.info(session).connected());

        server.sendText(session, "Your card is ready.");
        // The message sent to the closed session is read back from the pushes the server holds for
        // the user, addressed to the registered token.
        ChatServer.Push push = server.pendingFor(ChatActivity.USER_ID, 1).get(0);
        assertEquals(token, push.token());
        deliver(push, new CysatoPushReceiver());
        Notification n = awaitNotification();
        assertShows(n, "Operator: Your card is ready.");

        // Sending the content intent starts the target activity; its intent carries count 1 from
        // the first push.
        n.contentIntent.send();
        idle();
        Intent tapped = shadowOf(app()).getNextStartedActivity();
        assertEquals(CysatoNotificationTargetActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals(1, tapped.getIntExtra("count", 0));
        Activity target = launch(CysatoNotificationTargetActivity.class, tapped);
        // The target activity finishes at once and starts the chat, which receives the user ID as
        // KEY_DEVICEID and lists the pushed message.
        assertTrue(target.isFinishing());
        CysatoCore reopened = (CysatoCore) follow(target);
        assertEquals(ChatActivity.USER_ID, reopened.getIntent().getStringExtra(CysatoCore.KEY_DEVICEID));
        awaitRow(reopened.getListView(), "Your card is ready.");
        controller(reopened).pause().stop().destroy();

        // unregistering: the next chat tells the server to drop the token
        assertTrue(CysatoPushService.teardown(app()));
        idle();
        runStartedServices();
        waitFor("the token flushed", () -> "".equals(GCMRegistrar.getRegistrationId(app())));
        click(start, "Chat with support");
        follow(start);
        waitFor("the token dropped", () -> server.user(ChatActivity.USER_ID).token() == null);
    }

    @Test
    public void playServicesPushWithoutPlayServices() throws Exception {
        // Play services are not installed here: setup says so and registers nothing
        assertFalse(CysatoPlayPushService.setup(app()));
        idle();
        assertNull(CysatoPlayPushService.getGCMID());

        // a push that reaches the Play receiver still shows the notification
        deliver(new ChatServer.Push(ChatActivity.APP_ID, "play-user", "t", "2", "Operator: Two replies", 0), new CysatoPlayPushReceiver());
        Notification n = awaitNotification();
        assertShows(n, "Operator: Two replies");
        assertEquals(CysatoNotificationTargetActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(2, shadowOf(n.contentIntent).getSavedIntent().getIntExtra("count", 0));
    }

    @Test
    public void theNotificationOfASecondPushOpensWithItsCount() throws Exception {
        // Two deliveries leave two separate notifications rather than one replaced, and the one
        // whose text has "Two replies" carries count 2.
        deliver(new ChatServer.Push(ChatActivity.APP_ID, "push-user", "t", "1", "Operator: One reply", 0), new CysatoPushReceiver());
        assertShows(awaitNotification(), "Operator: One reply");
        deliver(new ChatServer.Push(ChatActivity.APP_ID, "push-user", "t", "2", "Operator: Two replies", 0), new CysatoPushReceiver());
        waitFor("the second notification", () -> notifications().getAllNotifications().size() == 2);
        Notification n = notifications().getAllNotifications().stream()
                .filter(x -> x.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Two replies")).findFirst().get();
        assertEquals(2, shadowOf(n.contentIntent).getSavedIntent().getIntExtra("count", 0));
    }
}
