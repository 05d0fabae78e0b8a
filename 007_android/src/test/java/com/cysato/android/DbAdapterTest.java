package com.cysato.android;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbAdapterTest {

    private static ChatMessage message(String app, String sender, String to, String body) {
        ChatMessage m = new ChatMessage(app);
        m.type = ChatMessage.TYPE_MESSAGE;
        m.subtype = ChatMessage.SUBTYPE_TEXT;
        m.sender = sender;
        m.to = to;
        m.body = body;
        return m;
    }

    @Test
    public void supportListReturnsThisAppsMessagesOnly() {
        DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication(), "app-1");
        db.open();
        db.saveMessage(message("app-1", "app-1", "user", "hello from support"));
        db.saveMessage(message("app-2", "app-2", "user", "another app"));

        Cursor c = db.fetchSupportMessages(null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("hello from support", DbAdapter.getString(c, DbAdapter.KEY_BODY));
        c.close();
        db.close();
    }
}
