/*
 * Robolectric tests that open the example app's chat screens and check them against the inherited
 * ChatServer. Most tests open a CysatoCore, or the embedded CysatoChatView, and wait for its
 * session on the server. They then either drive the views and check what the server received, or
 * push server messages and wait for the matching rows. Small helpers find the Send button, the
 * input field, the slide-down notice and row thumbnails by label, type or id. Picture and voice
 * tests set up a camera and gallery through the package manager shadow and generate PNG and WAV
 * bytes. Peer logs in over HTTP and a websocket to act as a second user.
 */
package example.host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cysato.android.CysatoChatView;
import com.cysato.android.CysatoCore;
import com.cysato.android.CysatoRemoteConnection;
import com.cysato.android.CysatoURLCallback;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import stub.cysato.ChatServer;

/** The chat jobs, driven from the example app against the chat stand-in. */
public class ChatTest extends ChatHost {

    /**
     * These are the exact notice texts for an operator being online or offline; tests compare them
     * with equals, so the wording must match character for character.
     */
    private static final String GREETING = "An operator is online and will answer you here.";
    private static final String AWAY = "No operator is online right now. Leave a message and you will get a reply.";

    // ---- the chat screen's views ----

    private static View content(Activity a) {
        // Every view search starts from the activity's content root, so dialogs and the options
        // menu are never searched here.
        return a.findViewById(android.R.id.content);
    }

    private static Button send(Activity chat) {
        // The button is found by its visible label; the cast assumes whatever view shows the text
        // Send is a Button.
        return (Button) withText(content(chat), "Send");
    }

    private static EditText input(Activity chat) {
        // Relies on the message field being the first EditText found under the content root.
        return views(content(chat), EditText.class).get(0);
    }

    /** The slide-down notice of the chat screen. */
    private static String notice(CysatoCore chat) {
        // Reads the notice through the fixed view id 102; if that id is missing, findViewById
        // returns null and getText throws, and a non-TextView there fails the cast.
        return ((TextView) chat.findViewById(102)).getText().toString();
    }

    private static void type(Activity chat, String text) {
        input(chat).setText(text);
        // Calling idle() after each change of text lets work queued by the change run before the
        // caller checks anything.
        idle();
    }

    /** Opens the chat from the example app and waits until the Send button comes alive. */
    private CysatoCore connectedChat() throws Exception {
        CysatoCore chat = openChat();
        // Send turns on only once the connection is up, so waiting for it marks the chat as ready;
        // openChat alone returns while still connecting, as openTheChat shows.
        waitFor("the Send button", () -> send(chat).isEnabled());
        return chat;
    }

    @Test
    public void openTheChat() throws Exception {
        // The operator is marked online before opening, so the first notice is the greeting rather
        // than the away text.
        server.operatorOnline(ChatActivity.APP_ID);
        CysatoCore chat = openChat();
        // These checks run before the session is awaited, while the chat is still connecting: the
        // connecting toast is shown and Send is still off.
        assertEquals("Connecting...", ShadowToast.getTextOfLatestToast());
        assertFalse(send(chat).isEnabled());

        String session = awaitSession();
        waitFor("the Send button", () -> send(chat).isEnabled());
        waitFor("the greeting", () -> GREETING.equals(notice(chat)));
        assertEquals("Support", chat.getTitle().toString());
        // The session's device leads to the user record, whose userdata must carry the name and
        // e-mail given as the ChatActivity constants.
        ChatServer.UserInfo user = server.user(server.info(session).device());
        assertEquals(ChatActivity.USER_NAME, user.userdata().get("com.cysato.name"));
        assertEquals(ChatActivity.USER_EMAIL, user.userdata().get("com.cysato.email"));
    }

    @Test
    public void sendATextAndReadTheReply() throws Exception {
        CysatoCore chat = connectedChat();
        String session = awaitSession();
        type(chat, "My data plan stopped working");
        click(chat, "Send");
        // The input is cleared as soon as Send is clicked, before anything is checked on the
        // server.
        assertEquals("", input(chat).getText().toString());

        // received(session, 1) yields the first message; its type must be msg and its body the
        // typed text, unchanged.
        ChatServer.Received got = server.received(session, 1).get(0);
        assertEquals("msg", got.type());
        assertEquals("My data plan stopped working", got.body());
        // Own messages are prefixed "Me: " and server replies "Operator: " until an operator
        // accepts under a name.
        awaitRow(chat.getListView(), "Me: My data plan stopped working");

        server.sendText(session, "Let me look into it.");
        awaitRow(chat.getListView(), "Operator: Let me look into it.");
    }

    @Test
    public void theEmbeddedChatSendsAndReceives() throws Exception {
        // This is the same flow as the chat screen, but through a CysatoChatView inside
        // ChatViewActivity, reached via its own getters instead of by label.
        ChatViewActivity screen = openChatView();
        CysatoChatView view = views(content(screen), CysatoChatView.class).get(0);
        String session = awaitSession();
        waitFor("the Send button", () -> view.getSendButton().isEnabled());
        assertEquals(ChatActivity.USER_NAME, server.user(server.info(session).device()).userdata().get("com.cysato.name"));

        view.getInputField().setText("Hello from the app");
        view.getSendButton().performClick();
        assertEquals("Hello from the app", server.received(session, 1).get(0).body());
        // The message list is the first ListView inside the embedded view.
        ListView list = views(view, ListView.class).get(0);
        awaitRow(list, "Me: Hello from the app");

        server.sendText(session, "Hello Ann");
        awaitRow(list, "Operator: Hello Ann");
    }

    // ---- pictures and voice ----

    private static byte[] png() throws Exception {
        // Builds a 40 by 30 image filled with one colour and encodes it as PNG in memory; the
        // bytes are later compared exactly with what the server stores.
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) for (int y = 0; y < 30; y++) img.setRGB(x, y, 0x3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** One second of silence as a WAV file. */
    private static byte[] wav() {
        // n is the number of data bytes: 8000 mono 8-bit samples at 8000 Hz make exactly one
        // second, which the row later shows as 00:01.
        int n = 8000;
        // The 44 bytes are the canonical RIFF/WAVE header ahead of the samples; WAV fields are
        // little-endian.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // In order: RIFF size 36 + n (file length less 8), a 16-byte fmt chunk, PCM format 1, one
        // channel, 8000 Hz, byte rate 8000, block align 1, 8 bits per sample, then a data chunk of
        // n bytes.
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(n);
        // 0x80 is the midpoint of unsigned 8-bit PCM, so every sample is silence.
        for (int i = 0; i < n; i++) b.put((byte) 0x80);
        return b.array();
    }

    /** The phone has a camera and a gallery app that answers "pick an image". */
    private static void aPhoneWithAGallery() {
        PackageManager pm = app().getPackageManager();
        // With the camera feature on, the attachment menu offers a picture option; without it, the
        // same menu item leads straight to voice recording, as the camera-less test shows.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "com.example.gallery.Pick";
        gallery.nonLocalizedLabel = "Gallery";
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery);
    }

    /** Clicks the entry with this label in the latest dialog's list. */
    private static void pick(String label) {
        Dialog d = ShadowDialog.getLatestDialog();
        ListView lv = views(d.getWindow().getDecorView(), ListView.class).get(0);
        // Each row view is built fresh from the adapter and searched for the label; the click
        // passes the position as the item id as well.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (withText(lv.getAdapter().getView(i, null, lv), label) != null) {
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                idle();
                return;
            }
        }
        // With no matching row the test fails here, instead of going on as if the option had been
        // chosen.
        throw new AssertionError("no entry " + label);
    }

    private static Button dialogButton(String label) {
        // Only the newest dialog is searched, so once a click opens another dialog, later lookups
        // see that one.
        return (Button) withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
    }

    /** The thumbnail the row of a picture shows, or null. */
    private static android.graphics.drawable.Drawable thumb(ListView list, int i) {
        // The row is rebuilt without a convert view; its first ImageView has no drawable until the
        // picture has loaded.
        return views(list.getAdapter().getView(i, null, list), ImageView.class).get(0).getDrawable();
    }

    /** Where the MediaRecorder of the chat screen was told to write (Robolectric's recorder writes nothing). */
    private static String recorderOutput(CysatoCore chat) throws Exception {
        // Finds the MediaRecorder field by type rather than by name, and asks its shadow for the
        // path given to setOutputFile.
        for (Field f : CysatoCore.class.getDeclaredFields()) {
            if (f.getType() != MediaRecorder.class) continue;
            f.setAccessible(true);
            return shadowOf((MediaRecorder) f.get(chat)).getOutputPath();
        }
        // Reached only when CysatoCore declares no MediaRecorder field.
        throw new AssertionError("no recorder");
    }

    @Test
    public void sendAPictureFromTheGalleryAndAVoiceMessage() throws Exception {
        aPhoneWithAGallery();
        CysatoCore chat = connectedChat();
        String session = awaitSession();
        // Options menu index 0 is the Send item; the attachment items below are clicked by their
        // menu ids.
        assertEquals("Send", shadowOf(chat).getOptionsMenu().getItem(0).getTitle().toString());

        // the attachment menu's first option, "Picture", then the gallery
        shadowOf(chat).clickMenuItem(4);
        idle();
        pick("Gallery");
        // Choosing Gallery started an activity for result, and its intent must ask for
        // GET_CONTENT.
        ShadowActivity.IntentForResult asked = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
        // A file in the cache dir is returned as the picked picture through a file Uri, the way a
        // gallery would answer.
        File picture = new File(app().getCacheDir(), "picked.png");
        byte[] image = png();
        Files.write(picture.toPath(), image);
        shadowOf(chat).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        // Two messages arrive: first one of type queue, then one marked as image whose body leads
        // to a download equal to the PNG bytes.
        List<ChatServer.Received> got = server.received(session, 2);
        assertEquals("queue", got.get(0).type());
        assertEquals("image", got.get(1).as());
        assertArrayEquals(image, server.download(got.get(1).body()));
        ListView list = chat.getListView();
        // The row only counts once its thumbnail is set; a picture sent by the user shows a View
        // button.
        waitFor("the picture's thumbnail", () -> list.getAdapter().getCount() == 1 && thumb(list, 0) != null);
        assertEquals("View", rowButton(list, 0).getText().toString());

        // the second option, "Voice Message": record, then send
        shadowOf(chat).clickMenuItem(5);
        idle();
        pick("Record Message");
        // Record turning into Stop shows that recording began; the WAV is then written to the
        // recorder's output path by hand before Stop and Send.
        dialogButton("Record").performClick();
        assertEquals("Stop", dialogButton("Stop").getText().toString());
        byte[] voice = wav();
        Files.write(new File(recorderOutput(chat)).toPath(), voice);
        dialogButton("Stop").performClick();
        dialogButton("Send").performClick();
        idle();

        // received(session, 4) covers all four messages so far; the fourth must be audio whose
        // download equals the WAV bytes.
        got = server.received(session, 4);
        assertEquals("audio", got.get(3).as());
        assertArrayEquals(voice, server.download(got.get(3).body()));
        // The voice message becomes the second row, with a Play button.
        waitFor("the voice message's row", () -> list.getAdapter().getCount() == 2 && "Play".contentEquals(rowButton(list, 1).getText()));
    }

    @Test
    public void withoutACameraTheOnlyOptionRecordsAVoiceMessage() throws Exception {
        CysatoCore chat = connectedChat();
        awaitSession();
        // Without aPhoneWithAGallery the camera feature is off, and the same menu id 4 opens a
        // list whose Record Message entry leads to the recording dialog.
        shadowOf(chat).clickMenuItem(4);
        idle();
        pick("Record Message");
        assertEquals("Record", dialogButton("Record").getText().toString());
    }

    @Test
    public void receiveAPictureAndAVoiceMessage() throws Exception {
        CysatoCore chat = connectedChat();
        String session = awaitSession();
        ListView list = chat.getListView();

        byte[] image = png();
        server.sendImage(session, image);
        // A picture from the server first shows a thumbnail with a Download button; clicking it
        // turns the label to View once it is fetched.
        waitFor("the thumbnail", () -> list.getAdapter().getCount() == 1 && thumb(list, 0) != null);
        assertEquals("Download", rowButton(list, 0).getText().toString());
        rowButton(list, 0).performClick();
        waitFor("the picture", () -> "View".contentEquals(rowButton(list, 0).getText()));

        byte[] voice = wav();
        server.sendAudio(session, voice);
        waitFor("the voice message", () -> list.getAdapter().getCount() == 2);
        // The row text carries the clip length, and the one-second WAV reads 00:01.
        assertTrue(rows(list).get(1).contains("00:01"));
        assertEquals("Download", rowButton(list, 1).getText().toString());
        rowButton(list, 1).performClick();
        waitFor("the clip", () -> "Play".contentEquals(rowButton(list, 1).getText()));
        // both downloads land in the chat's image folder (the button turns once the last byte is
        // counted, a moment before the file is closed)
        waitFor("both files", () -> stored(image) && stored(voice));
    }

    /**
     * Compares the full contents of each file in the folder with the given bytes, so file names
     * don't matter and any match is enough.
     */
    private static boolean stored(byte[] bytes) {
        try {
            for (File f : new File(Environment.getExternalStorageDirectory(), "example.host/cysato/Cysato Images").listFiles())
                if (java.util.Arrays.equals(Files.readAllBytes(f.toPath()), bytes)) return true;
        } catch (java.io.IOException e) {
            // IO failures are rethrown unchecked, keeping the method's signature free of checked
            // exceptions.
            throw new RuntimeException(e);
        }
        return false;
    }

    // ---- the operator ----

    @Test
    public void theOperatorComesGoesAndAccepts() throws Exception {
        CysatoCore chat = connectedChat();
        String session = awaitSession();
        // No operator is online in this test at first, so the away notice appears and the title
        // gains "(away)".
        waitFor("the away notice", () -> AWAY.equals(notice(chat)));
        assertEquals("Support (away)", chat.getTitle().toString());

        server.operatorOnline(ChatActivity.APP_ID);
        waitFor("the greeting", () -> GREETING.equals(notice(chat)));
        assertEquals("Support", chat.getTitle().toString());

        // After accept with a name, the operator's replies are labelled with that name instead of
        // "Operator".
        server.accept(session, "Olga");
        server.sendText(session, "Olga here, hello!");
        awaitRow(chat.getListView(), "Olga: Olga here, hello!");

        server.operatorOffline(ChatActivity.APP_ID);
        waitFor("the away notice", () -> AWAY.equals(notice(chat)));
        assertEquals("Support (away)", chat.getTitle().toString());
    }

    @Test
    public void aPageTheOperatorSendsOpensOrGoesToTheHost() throws Exception {
        CysatoCore chat = connectedChat();
        String session = awaitSession();

        server.sendUrl(session, "http://127.0.0.1:8091/help/plans");
        // A URL from the operator produces a row and a toast at once, but no activity starts until
        // the clock moves on by 5000 ms.
        awaitRow(chat.getListView(), "[Operator] Opening http://127.0.0.1:8091/help/plans");
        waitFor("the toast", () -> "Opening http://127.0.0.1:8091/help/plans...".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(chat).peekNextStartedActivity());
        advance(5000);
        Intent opened = shadowOf(chat).getNextStartedActivity();
        // The delayed start is a VIEW intent carrying the same URL.
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://127.0.0.1:8091/help/plans", opened.getDataString());

        List<String> claimed = new ArrayList<>();
        // Once the host registers a URL listener, the URL goes to it, and after the same 5000 ms
        // no activity is started.
        CysatoURLCallback cb = CysatoRemoteConnection.onURLReceived(chat, (c, url) -> claimed.add(url));
        server.sendUrl(session, "http://127.0.0.1:8091/help/roaming");
        waitFor("the host's listener", () -> claimed.size() == 1);
        assertEquals("http://127.0.0.1:8091/help/roaming", claimed.get(0));
        advance(5000);
        assertNull(shadowOf(chat).getNextStartedActivity());
        cb.shutdown();
    }

    // ---- the connection ----

    @Test
    public void aTextWrittenOfflineIsSentOnReconnect() throws Exception {
        CysatoCore chat = connectedChat();
        String session = awaitSession();
        waitFor("the away notice", () -> AWAY.equals(notice(chat)));
        // The socket is idled and, once it is closed, the server is stopped outright, so the
        // reconnect has nothing to reach.
        server.idle(session);
        waitFor("the idle socket to close", () -> !server.info(session).connected());
        server.stop();

        // typing reconnects once the chat has seen its socket close
        waitFor("the failed reconnect", () -> {
            // The text is retyped on every poll, so typing that came before the chat noticed the
            // close is simply repeated until the error notice shows.
            type(chat, "Are you still there?");
            return notice(chat).startsWith("An error occured connecting to the chat server");
        });
        click(chat, "Send");
        awaitRow(chat.getListView(), "Me: Are you still there?");
        // The message written offline shows as a row, but the server has received nothing yet.
        assertTrue(server.received(session).isEmpty());

        server.start(ChatServer.HTTP_PORT, ChatServer.WS_PORT);
        // After the restart, moving the clock 30000 ms lets the retry connect, and the queued text
        // is the first message received.
        advance(30000);
        assertEquals("Are you still there?", server.received(session, 1).get(0).body());
    }

    @Test
    public void anIdleChatFetchesWhatTheOperatorWroteMeanwhile() throws Exception {
        CysatoCore chat = connectedChat();
        String session = awaitSession();
        server.idle(session);
        waitFor("the idle socket to close", () -> !server.info(session).connected());
        server.sendText(session, "Your plan is active again.");
        // With the socket closed, the server holds the reply as one pending message for this
        // device.
        assertEquals(1, server.pendingCount(ChatActivity.APP_ID, server.info(session).device()));

        waitFor("the message that waited", () -> {
            // Each poll moves the clock by 1000 ms so that timed work in the chat can run, until
            // the waiting message shows as a row.
            advance(1000);
            return rows(chat.getListView()).stream().anyMatch(r -> r.contains("Operator: Your plan is active again."));
        });
        assertTrue(send(chat).isEnabled());
    }

    @Test
    public void theServerEndsOrRefusesTheChat() throws Exception {
        CysatoCore chat = connectedChat();
        server.endChat(awaitSession());
        // After endChat the notice reads Goodbye, and 3000 ms later the activity is finishing.
        waitFor("the goodbye", () -> "Goodbye".equals(notice(chat)));
        advance(3000);
        assertTrue(chat.isFinishing());

        // An app id the server treats as disabled gets the disabled notice, and Send never turns
        // on.
        CysatoCore refused = openChat(new Intent().putExtra(CysatoCore.KEY_APPID, "disabled-app"));
        waitFor("the notice", () -> "Live chat service is disabled: please contact the developer directly.".equals(notice(refused)));
        assertFalse(send(refused).isEnabled());

        CysatoCore open = connectedChat();
        // Disabling the app while a chat is open gives the same notice and turns Send off.
        server.disableApp(ChatActivity.APP_ID);
        waitFor("the notice", () -> "Live chat service is disabled: please contact the developer directly.".equals(notice(open)));
        assertFalse(send(open).isEnabled());
    }

    // ---- peers and feeds ----

    /** Another user of the app on a device of his own: his app's auth post, then its websocket. */
    private static final class Peer extends WebSocketClient {
        /**
         * Written from the websocket's own thread in onMessage and read by got() on the test
         * thread; the copy-on-write list allows both without locking.
         */
        final List<JsonObject> frames = new CopyOnWriteArrayList<>();

        Peer(URI gateway) {
            super(gateway);
        }

        static Peer connect(String device, String userId, String name) throws Exception {
            // Posts the same form fields a phone would; the JSON reply gives the gateway URI and
            // an auth token.
            HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + ChatServer.HTTP_PORT + "/auth/2").openConnection();
            post.setDoOutput(true);
            // The userdata JSON is built by string concatenation, so userId and name must not
            // contain quotes or backslashes.
            String userdata = "{\"com.cysato.deviceid\":\"" + userId + "\",\"com.cysato.name\":\"" + name + "\"}";
            post.getOutputStream().write(("appid=" + ChatActivity.APP_ID + "&deviceid=" + device + "&platform=android&version=35&userdata="
                    + URLEncoder.encode(userdata, "UTF-8")).getBytes(StandardCharsets.UTF_8));
            JsonObject auth = new JsonParser().parse(new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            Peer p = new Peer(new URI(auth.get("gateway").getAsString()));
            // connectBlocking waits for the handshake, and the init frame with the token can only
            // be sent once the socket is open.
            assertTrue(p.connectBlocking());
            p.send("{\"type\":\"init\",\"auth\":\"" + auth.get("auth").getAsString() + "\"}");
            return p;
        }

        /**
         * Opening, closing and errors need no handling, because tests look only at the received
         * frames.
         */
        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            frames.add(new JsonParser().parse(message).getAsJsonObject());
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }

        /**
         * True if any frame so far has this type and a body equal to this text; frames without a
         * body are skipped.
         */
        boolean got(String type, String body) {
            for (JsonObject f : frames)
                if (type.equals(f.get("type").getAsString()) && f.has("body") && body.equals(f.get("body").getAsString())) return true;
            return false;
        }
    }

    @Test
    public void twoUsersChatAsPeers() throws Exception {
        // Ann's chat names bob as its peer, and the server must record bob as that session's peer.
        CysatoCore ann = openChat(new Intent().putExtra(CysatoCore.KEY_APPID, ChatActivity.APP_ID)
                .putExtra(CysatoCore.KEY_DEVICEID, "ann").putExtra(CysatoCore.KEY_NAME, "Ann").putExtra(CysatoCore.KEY_PEER, "bob"));
        waitFor("the Send button", () -> send(ann).isEnabled());
        waitFor("the notice", () -> "You're connected!".equals(notice(ann)));
        assertEquals("bob", server.info(server.awaitSession("ann")).peer());

        Peer bob = Peer.connect("bob-device", "bob", "Bob");
        // When Bob's device joins, Ann is told he is available, and his msg addressed to ann shows
        // under his name.
        waitFor("Bob to show", () -> "Bob is available.".equals(notice(ann)));
        bob.send("{\"type\":\"msg\",\"body\":\"Hi Ann, it's Bob\",\"to\":\"ann\"}");
        awaitRow(ann.getListView(), "Bob: Hi Ann, it's Bob");

        type(ann, "Hi Bob");
        click(ann, "Send");
        waitFor("Bob to get it", () -> bob.got("msg", "Hi Bob"));
        awaitRow(ann.getListView(), "Me: Hi Bob");

        // Closing Bob's socket makes Ann's notice say that he is gone.
        bob.closeBlocking();
        waitFor("Bob to go", () -> "Bob is no longer available.".equals(notice(ann)));
    }

    @Test
    public void aFeedShowsMessagesWithoutAnInputBar() throws Exception {
        CysatoCore feed = openChat(new Intent().putExtra(CysatoCore.KEY_APPID, ChatActivity.APP_ID)
                .putExtra(CysatoCore.KEY_FEED_MODE, true));
        String session = awaitSession();
        // Feed mode hides the whole bar holding Send, yet server messages still show as rows.
        assertEquals(View.GONE, ((View) send(feed).getParent()).getVisibility());
        server.sendText(session, "Roaming prices drop on Monday.");
        awaitRow(feed.getListView(), "Operator: Roaming prices drop on Monday.");

        CysatoCore peerFeed = openChat(new Intent().putExtra(CysatoCore.KEY_APPID, ChatActivity.APP_ID)
                .putExtra(CysatoCore.KEY_FEED_MODE, true).putExtra(CysatoCore.KEY_PEER, "bob").putExtra(CysatoCore.KEY_NAME, "Ann"));
        // Feed mode combined with a peer is refused, and the activity is finishing at once.
        assertTrue(peerFeed.isFinishing());
    }

    // ---- mistakes ----

    @Test
    public void noAppIdOrAnEmptyMessageSendsNothing() throws Exception {
        CysatoCore noApp = openChat(new Intent().putExtra(CysatoCore.KEY_NAME, "Ann"));
        // Opened with only a name extra, the chat is finishing at once.
        assertTrue(noApp.isFinishing());

        CysatoCore chat = connectedChat();
        String session = awaitSession();
        // The all-space message is not sent, so the first and only message the server got is "ok".
        type(chat, "   ");
        click(chat, "Send");
        type(chat, "ok");
        click(chat, "Send");
        List<ChatServer.Received> got = server.received(session, 1);
        assertEquals(1, got.size());
        assertEquals("ok", got.get(0).body());
    }
}
