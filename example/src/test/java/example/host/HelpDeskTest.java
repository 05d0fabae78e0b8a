package example.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.cysato.android.CysatoCoreService;
import com.cysato.android.CysatoHelpDeskArticleViewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stub.cysato.ChatServer;

/** The help desk: searching the articles from the host's screen, and the offline copy. */
public class HelpDeskTest extends ChatHost {

    /**
     * Looks up the server's article by exact title for ChatActivity.APP_ID, and fails the test
     * straight away if no article has that title.
     */
    private ChatServer.ArticleInfo article(String title) {
        for (ChatServer.ArticleInfo a : server.articles(ChatActivity.APP_ID)) if (a.title().equals(title)) return a;
        throw new AssertionError("no article " + title);
    }

    /**
     * Each character is appended and the looper idled before the next one, so the field sees every
     * prefix in turn ("p", "pa", "pas", …) as it would with real typing.
     */
    private static void type(EditText input, String text) {
        for (char c : text.toCharArray()) {
            input.append(String.valueOf(c));
            idle();
        }
    }

    private static ListView results(Activity a) {
        return a.findViewById(android.R.id.list);
    }

    /** Waits until the search has settled (no spinner) with this many rows shown. */
    private static void awaitRows(Activity a, int count) {
        // The first ProgressBar in the activity is taken to be the search spinner; a count that
        // differs from the expected one keeps the wait going until it times out.
        ProgressBar spinner = views(root(a), ProgressBar.class).get(0);
        waitFor(count + " rows", () -> spinner.getVisibility() == View.GONE && results(a).getAdapter().getCount() == count);
    }

    @Test
    public void searchAsTheUserTypesAndReadAnArticle() throws Exception {
        Activity help = openHelpDesk();
        EditText input = views(root(help), EditText.class).get(0);
        assertEquals("How can we help?", input.getHint().toString());

        type(input, "password");
        awaitRows(help, 1);
        List<String> rows = rows(results(help));
        // A row's text is the article title, then " | ", then the start of its body.
        assertTrue(rows.get(0), rows.get(0).startsWith("Resetting your password | Open Settings, tap Account"));
        // Nothing shorter than three letters went to the server (beside the offline copy's list).
        List<String> queries = new ArrayList<>();
        // Searches sent with all=true fetch the list for the offline copy and are skipped here;
        // every other query must be at least three letters long, and the last one must be the
        // whole word.
        for (Map<String, String> s : server.searches()) if (!"true".equals(s.get("all"))) queries.add(s.get("query"));
        assertFalse(queries.isEmpty());
        for (String q : queries) assertTrue(q, q.length() >= 3);
        assertEquals("password", queries.get(queries.size() - 1));

        ListView list = results(help);
        // The click hands the list a freshly built view for row 0, and follow returns the activity
        // that the click opened.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Activity article = follow(help);
        assertTrue(article instanceof CysatoHelpDeskArticleViewActivity);
        assertEquals("Resetting your password", article.getTitle().toString());
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) views(root(article), WebView.class).get(0)).getLastLoadDataWithBaseURL();
        ChatServer.ArticleInfo info = article("Resetting your password");
        assertEquals(info.html(), page.data);
        // The article page is loaded from the server's HTML as it is, with a base URL ending in
        // /helpdesk/<app id>/<article id>/.
        assertTrue(page.baseUrl, page.baseUrl.endsWith("/helpdesk/" + ChatActivity.APP_ID + "/" + info.id() + "/"));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        // 31 more articles match "roaming", so the results come in steps: the test expects 20 rows
        // first, then 30, then all 31.
        for (int i = 1; i <= 31; i++) server.putArticle(ChatActivity.APP_ID, "Roaming tip " + i, "<p>Roaming abroad, part " + i + ".</p>");
        Activity help = openHelpDesk();
        type(views(root(help), EditText.class).get(0), "roaming");
        awaitRows(help, 20);

        ListView list = results(help);
        // Selecting the last row that is loaded reaches the end of the list, and the next page of
        // rows is then expected.
        list.setSelection(19);
        awaitRows(help, 30);
        list.setSelection(29);
        awaitRows(help, 31);
        assertTrue(rows(list).get(30), rows(list).get(30).startsWith("Roaming tip 31 | "));
    }

    @Test
    public void keepAnOfflineCopyAndFlushIt() throws Exception {
        // The offline copy is kept in the cache directory under Cysato/<app id>.
        File folder = new File(new File(app().getCacheDir(), "Cysato"), ChatActivity.APP_ID);
        File index = new File(folder, "index.json");
        openHelpDesk();
        waitFor("the offline copy", index::exists);

        JSONObject articles = new JSONObject(new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8)).getJSONObject("articles");
        List<ChatServer.ArticleInfo> held = server.articles(ChatActivity.APP_ID);
        // The copy's index has one key per article id on the server, and each attachment sits in a
        // non-empty file at <folder>/<article id>/<name>.
        assertEquals(held.size(), articles.length());
        for (ChatServer.ArticleInfo a : held) {
            assertTrue(a.title(), articles.has(a.id()));
            for (String name : a.attachments()) assertTrue(name, new File(new File(folder, a.id()), name).length() > 0);
        }
        ChatServer.ArticleInfo pictured = article("Sending a picture in the chat");
        String content = new JSONObject(new String(Files.readAllBytes(new File(new File(folder, pictured.id()), "index.json").toPath()),
                StandardCharsets.UTF_8)).getJSONObject("data").getString("content");
        // The stored content points to the picture by its bare file name, the same name as the
        // attachment file stored beside it.
        assertTrue(content, content.contains("src=\"send-button.png\""));
        assertTrue(new File(folder, "offlineindex.html").exists());

        // Flushing deletes the app's whole folder, not just its contents.
        CysatoCoreService.flushArticleCache(app(), ChatActivity.APP_ID);
        assertFalse(folder.exists());
    }
}
