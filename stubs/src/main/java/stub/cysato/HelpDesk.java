/*
 * Stands in for the help-desk part of the support-chat server: the articles it holds per app,
 * the search that CysatoHelpDeskSearchView posts (matching, title highlighting, count/start and
 * limit/offset paging), the article list that ArticleCacheUpdater posts with all=true (articles
 * changed since a timestamp, their attachments and the offline search page), and the article
 * pages and attachments under <origin>/helpdesk/<app>/<id>/. Plain Java, no Android classes.
 */
package stub.cysato;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class HelpDesk {
    /** What the server holds of one article; {@code html} names its resources as {@value #RESOURCES}. */
    static final class Article {
        final String app, id, title;
        String html, created, modified;
        final Map<String, byte[]> attachments = new LinkedHashMap<>();

        Article(String app, String id, String title) {
            this.app = app;
            this.id = id;
            this.title = title;
        }
    }

    /** Stands for the server's resource URL in stored bodies; replaced when an article is served. */
    static final String RESOURCES = "{{resources}}";

    /** Sortable, fixed-width stamps, so that the client's string comparisons order them right. */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final Map<String, Map<String, Article>> articles = new LinkedHashMap<>();
    private long lastStamp;

    HelpDesk() {
    }

    /** Every stamp is later than the one before, so nothing changes unseen within one millisecond. */
    synchronized String stamp() {
        long now = Math.max(System.currentTimeMillis(), lastStamp + 1);
        lastStamp = now;
        return STAMP.format(Instant.ofEpochMilli(now));
    }

    /** The articles the example app starts with. */
    void seed(String app) {
        put(app, "Resetting your password",
                "<p>Open <b>Settings</b>, tap <b>Account</b> and then <b>Reset password</b>. "
                        + "A link to choose a new password is sent to your e-mail address.</p>", null);
        put(app, "Changing your data plan",
                "<p>Open the <b>Plans</b> tab, pick a plan and confirm it. "
                        + "The new plan starts at once and the old one ends.</p>", null);
        put(app, "Sending a picture in the chat",
                "<p>In the support chat tap <b>Send</b> in the action bar, choose <b>Picture</b> "
                        + "and take a photo or pick one from the gallery.</p>"
                        + "<p><img src=\"" + RESOURCES + "helpdesk/{{path}}/send-button.png\" alt=\"Send button\"></p>",
                new Object[]{"send-button.png", Media.placeholderPng(48, 48, new Color(0x1565C0))});
        put(app, "Talking to an operator",
                "<p>Open the support chat and type your question. When no operator is online, "
                        + "leave a message: the reply waits for you and a notification tells you about it.</p>", null);
    }

    /**
     * Adds an article or replaces the one with the same title; returns its id (32 hex digits, the
     * length ArticleCacheUpdater needs to derive the hyphenated form). {@code {{path}}} in the
     * body stands for the article's own "<app>/<id>" folder.
     */
    synchronized String put(String app, String title, String html, Object[] attachment) {
        String id = UUID.nameUUIDFromBytes((app + "/" + title).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        Map<String, Article> list = articles.computeIfAbsent(app, k -> new LinkedHashMap<>());
        Article a = list.get(id);
        String now = stamp();
        if (a == null) {
            a = new Article(app, id, title);
            a.created = now;
            list.put(id, a);
        }
        a.html = html.replace("{{path}}", app + "/" + id);
        a.modified = now;
        a.attachments.clear();
        if (attachment != null) a.attachments.put((String) attachment[0], (byte[]) attachment[1]);
        return id;
    }

    synchronized boolean knows(String app) {
        return articles.containsKey(app);
    }

    synchronized List<Article> list(String app) {
        Map<String, Article> list = articles.get(app);
        return list == null ? Collections.emptyList() : new ArrayList<>(list.values());
    }

    synchronized Article article(String app, String id) {
        Map<String, Article> list = articles.get(app);
        return list == null ? null : list.get(id);
    }

    synchronized String body(Article a, String origin) {
        return a.html.replace(RESOURCES, origin);
    }

    synchronized String url(Article a, String origin) {
        return origin + "helpdesk/" + a.app + "/" + a.id + "/";
    }

    /** The article as a page of its own, for the result's url and baseurl. */
    synchronized String page(Article a, String origin) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(a.title) + "</title></head><body><h1>"
                + escape(a.title) + "</h1>" + body(a, origin) + "</body></html>";
    }

    static String plain(String html) {
        // Block tags part words; inline tags such as <b> do not.
        String s = html.replaceAll("(?i)<(br|/?p|/?div|/?h[1-6]|/?li|/?ul|/?ol|img)\\b[^>]*>", " ").replaceAll("<[^>]*>", "");
        s = s.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
        return s.replaceAll("\\s+", " ").trim();
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static List<String> words(String query) {
        List<String> out = new ArrayList<>();
        if (query == null) return out;
        for (String w : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) if (!w.isEmpty()) out.add(w);
        return out;
    }

    /**
     * The articles that hold every word of the query in their title or text, those matching in
     * the title first; "ids:all" (the cache's query) and an empty query give every article.
     */
    synchronized List<Article> match(String app, String query) {
        List<Article> all = list(app);
        if (query == null || "ids:all".equals(query.trim())) return all;
        List<String> words = words(query);
        List<Article> inTitle = new ArrayList<>(), inText = new ArrayList<>();
        for (Article a : all) {
            String title = a.title.toLowerCase(Locale.ROOT);
            String text = title + " " + plain(a.html).toLowerCase(Locale.ROOT);
            boolean all1 = true, titleOnly = true;
            for (String w : words) {
                if (!text.contains(w)) all1 = false;
                if (!title.contains(w)) titleOnly = false;
            }
            if (!all1) continue;
            if (titleOnly) inTitle.add(a);
            else inText.add(a);
        }
        inTitle.addAll(inText);
        return inTitle;
    }

    /** The title as HTML with the query's words in bold. */
    static String highlight(String title, String query) {
        boolean[] mark = new boolean[title.length()];
        String lower = title.toLowerCase(Locale.ROOT);
        for (String w : words(query)) {
            for (int i = lower.indexOf(w); i >= 0 && w.length() > 0; i = lower.indexOf(w, i + 1))
                for (int j = i; j < i + w.length() && j < mark.length; j++) mark[j] = true;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < title.length(); i++) {
            if (mark[i] && (i == 0 || !mark[i - 1])) sb.append("<b>");
            sb.append(escape(String.valueOf(title.charAt(i))));
            if (mark[i] && (i == title.length() - 1 || !mark[i + 1])) sb.append("</b>");
        }
        return sb.toString();
    }

    /** The answer to a help-desk search: count and start for the first page, one row per hit. */
    synchronized JsonObject search(String app, String query, int limit, int offset, String origin) {
        List<Article> hits = match(app, query);
        JsonObject out = new JsonObject();
        out.addProperty("count", hits.size());
        out.addProperty("start", offset);
        JsonArray suggestions = new JsonArray();
        for (int i = offset; i < hits.size() && i < offset + limit; i++) {
            Article a = hits.get(i);
            JsonObject row = new JsonObject();
            row.addProperty("value", highlight(a.title, query));
            JsonObject data = new JsonObject();
            data.addProperty("id", a.id);
            data.addProperty("url", url(a, origin));
            data.addProperty("body", body(a, origin));
            data.addProperty("baseurl", url(a, origin));
            data.addProperty("plain", plain(a.html));
            row.add("data", data);
            suggestions.add(row);
        }
        out.add("suggestions", suggestions);
        return out;
    }

    /**
     * The article list for the offline cache: the articles of the query changed after
     * {@code since} (all of them without it), the resource URL their attachments hang off, this
     * answer's timestamp for the next "since", and the offline search page over every article.
     */
    synchronized JsonObject cache(String app, String query, String since, String origin) {
        String timestamp = stamp();
        JsonObject out = new JsonObject();
        out.addProperty("timestamp", timestamp);
        out.addProperty("resourceurl", origin);
        JsonArray suggestions = new JsonArray();
        for (Article a : match(app, query)) {
            if (since != null && a.modified.compareTo(since) <= 0) continue;
            JsonObject row = new JsonObject();
            row.addProperty("value", escape(a.title));
            JsonObject data = new JsonObject();
            data.addProperty("id", a.id);
            data.addProperty("title", a.title);
            data.addProperty("body", body(a, origin));
            data.addProperty("created", a.created);
            data.addProperty("modified", a.modified);
            JsonObject properties = new JsonObject();
            JsonArray attachments = new JsonArray();
            for (String name : a.attachments.keySet())
                attachments.add(new JsonPrimitive("helpdesk/" + a.app + "/" + a.id + "/" + name));
            properties.add("attachments", attachments);
            data.add("properties", properties);
            row.add("data", data);
            suggestions.add(row);
        }
        out.add("suggestions", suggestions);
        out.addProperty("offlineindex", offlineIndex(app, origin));
        return out;
    }

    /**
     * The offline search page: it holds every article and answers sequenceSearch(seq, query)
     * through window.handler.onSearch(seq, query, json) in the shape of the online search.
     */
    synchronized String offlineIndex(String app, String origin) {
        JsonArray list = new JsonArray();
        for (Article a : list(app)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", a.id);
            o.addProperty("title", a.title);
            o.addProperty("plain", plain(a.html));
            o.addProperty("body", body(a, origin));
            o.addProperty("url", url(a, origin));
            list.add(o);
        }
        String data = list.toString().replace("</", "<\\/");
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Help</title>\n<script>\n"
                + "var articles = " + data + ";\n"
                + "function esc(s) { return s.replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/\"/g, '&quot;'); }\n"
                + "function sequenceSearch(seq, query) {\n"
                + "  var words = query.toLowerCase().split(/\\s+/).filter(function (w) { return w.length > 0; });\n"
                + "  var first = [], rest = [];\n"
                + "  for (var i = 0; i < articles.length; i++) {\n"
                + "    var a = articles[i], title = a.title.toLowerCase(), text = title + ' ' + a.plain.toLowerCase();\n"
                + "    var all = true, inTitle = true;\n"
                + "    for (var j = 0; j < words.length; j++) {\n"
                + "      if (text.indexOf(words[j]) < 0) all = false;\n"
                + "      if (title.indexOf(words[j]) < 0) inTitle = false;\n"
                + "    }\n"
                + "    if (!all) continue;\n"
                + "    var row = {value: esc(a.title), data: {id: a.id, url: a.url, body: a.body, baseurl: a.url, plain: a.plain}};\n"
                + "    (inTitle ? first : rest).push(row);\n"
                + "  }\n"
                + "  var hits = first.concat(rest);\n"
                + "  window.handler.onSearch(String(seq), query, JSON.stringify({count: hits.length, start: 0, suggestions: hits}));\n"
                + "}\n"
                + "</script></head><body></body></html>\n";
    }
}
