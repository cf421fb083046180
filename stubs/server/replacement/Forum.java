// Stand-in for the app's forum back end (PHP scripts under /bb_galronia51212/ and /123ax34fda3rd/), for tests: state in memory, seeded from stubs/data/forum.json.
package replacement;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import replacement.Servers.Reply;
import replacement.Servers.Request;

/**
 * Answers each request from the shared in-memory state, picking the handler by the last path
 * segment. Actions and errors come back as plain text, lists as XML, dashboard feeds as JSON and
 * uploads as raw bytes. load must have run first, because state() returns what it stored. handle
 * holds the state map's lock for the whole request, so the helpers below assume that lock is held
 * and never take it themselves.
 */
@SuppressWarnings("unchecked")
public class Forum {
    /**
     * Pairs of the short forum key the app sends and the display name stored in each thread's
     * forum column; display maps the key to the name, and admin matches move actions against the
     * key, ignoring case.
     */
    private static final String[][] FORUMS = {{"ps3talk", "PS3 Talk Forum"}, {"clan", "Clan Forum"},
            {"offtopic", "Off Topic Forum"}, {"addme", "Add Me Please Forum"}};
    /**
     * Element order for each thread sent; replycount, lastreply and updated are recomputed in
     * topicList rather than taken from the stored row.
     */
    private static final String[] TOPIC = {"psn", "psnimage", "subjecttext", "imagetag", "messagetxt", "ttype", "replycount",
            "lastreply", "time", "updated", "posttype", "postimage", "stick", "lock", "threadnumber", "forum"};
    /**
     * Reply columns sent by readthread.php; here threadnumber is the reply's own id, while its
     * parent thread sits in the unsent thread column.
     */
    private static final String[] REPLY = {"psn", "psnimage", "messagetxt", "time", "imagetag", "msgimage", "replyimg", "threadnumber"};
    /**
     * Message columns; touser is not among them, and readconvo rewrites frompsn to the
     * conversation partner before writing.
     */
    private static final String[] PM = {"frompsn", "fromimage", "message", "time", "pmid"};

    /**
     * The back end's state, the same object in every class loader: lists of rows (String to String
     * maps) under "users", "threads", "replies" (column "thread" is the thread id), "pms" (frompsn,
     * touser), "blocks" (psnid blocks baduser), "reports", "chats", "backgrounds", "videos", "feeds";
     * "uploads" maps stored file names to bytes. Lock it while reading.
     */
    public static Map<String, Object> state() {
        // System properties are one table for the whole JVM, which is how each class loader's copy
        // reaches the same map; this returns null until load has stored it.
        return (Map<String, Object>) System.getProperties().get("replacement.forum");
    }

    /**
     * Every list in the seed file becomes a list of mutable rows, with each value turned into text
     * by String.valueOf, so a seeded number such as 5 is stored as "5". Anything that is not a
     * list, such as colors, is kept as parsed. reports and uploads always start empty, replacing
     * any seeded entries, and calling load again replaces the whole state.
     */
    static void load() throws IOException {
        String text = new String(Files.readAllBytes(Paths.get("stubs/data/forum.json")), StandardCharsets.UTF_8);
        Map<String, Object> s = new HashMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) Json.parse(text)).entrySet()) {
            if (!(e.getValue() instanceof List)) { s.put(e.getKey(), e.getValue()); continue; }
            List<Map<String, String>> rows = new ArrayList<>();
            for (Object o : (List<Object>) e.getValue()) {
                Map<String, String> row = new LinkedHashMap<>();
                ((Map<String, Object>) o).forEach((k, v) -> row.put(k, String.valueOf(v)));
                rows.add(row);
            }
            s.put(e.getKey(), rows);
        }
        s.put("reports", new ArrayList<Map<String, String>>());
        s.put("uploads", new HashMap<String, byte[]>());
        System.getProperties().put("replacement.forum", s);
    }

    static Reply handle(Request r) {
        Map<String, Object> s = state();
        synchronized (s) {
            Map<String, byte[]> uploads = (Map<String, byte[]>) s.get("uploads");
            // "/uploads/" is nine characters long, so substring(9) is the stored name:
            // /uploads/3_me.jpg looks up 3_me.jpg, which is the name upload.php returned.
            if (r.path.startsWith("/uploads/")) {
                // The app uploads every picture as JPEG.
                byte[] b = uploads.get(r.path.substring(9));
                return b == null ? Reply.text("Error: Not found " + r.path) : new Reply(200, "image/jpeg", b);
            }
            // The handlers call isEmpty and equals directly on what r.p returns, so they rely on
            // it never giving null; a missing parameter behaves as an empty string.
            String me = r.p("psnid");
            // This lookup never creates a user, so u is null for an unknown or empty psnid;
            // handlers that write call user(me, true) again.
            Map<String, String> u = user(me, false);
            StringBuilder b = new StringBuilder();
            // Only the file name after the last slash is used, so the same script name under any
            // folder reaches the same handler.
            switch (r.path.substring(r.path.lastIndexOf('/') + 1)) {
                case "read.php": return topics(r, 0);
                case "searchread.php": return topics(r, 1);
                case "searchreadthreads.php": return topics(r, 2);
                // All threads by the given user, across forums and including hidden ones, in
                // stored order and without sorting.
                case "readyourthreads.php": return Reply.xml(topicList(where("threads", "psn", r.p("user"))));
                case "readthread.php":
                    // Replies are matched by their thread column and sent in stored order, which
                    // is posting order.
                    for (Map<String, String> x : where("replies", "thread", r.p("threadnum"))) b.append(entry("entry", x, REPLY));
                    return Reply.xml("<replies>\n" + b + "</replies>");
                case "updateuser.php":
                case "userdeviceupdate.php":
                    // An unknown but non-empty psnid gets a new user row here. image is
                    // overwritten only when one is sent, while devid is always set, to empty when
                    // appledevID is absent.
                    if ((u = user(me, true)) == null) return Reply.text("Error: No user given.");
                    if (!r.p("image").isEmpty()) u.put("image", r.p("image"));
                    u.put("devid", r.p("appledevID"));
                    u.put("lastonline", now());
                    return Reply.text("Updated");
                case "post.php": {
                    String forum = display(r.p("forum"));
                    if ((u = user(me, true)) == null) return Reply.text("Error: No user given.");
                    if (u.get("banned").equals("1")) return Reply.text("Error: You are blocked from posting.");
                    if (r.p("subject").trim().isEmpty()) return Reply.text("Error: Please enter a subject.");
                    // The new id is one more than the highest threadnumber: with threads 1, 5 and
                    // 11 the new one gets 12. If the highest thread is deleted, its number is
                    // handed out again.
                    rows("threads").add(row("threadnumber", next("threads", "threadnumber"), "forum", forum, "psn", me,
                            "psnimage", image(r, u), "imagetag", u.get("imagetag"), "subjecttext", r.p("subject"),
                            "messagetxt", r.p("message"), "ttype", "0", "time", now(),
                            "posttype", r.p("posttype").isEmpty() ? "0" : r.p("posttype"), "postimage", r.p("postimage"),
                            "stick", "0", "lock", "0", "hidden", "0"));
                    return Reply.text("Thread posted");
                }
                case "postthread.php": {
                    Map<String, String> t = find("threads", "threadnumber", r.p("threadID"));
                    if (t == null) return Reply.text("Error: This thread no longer exists.");
                    if (t.get("lock").equals("1")) return Reply.text("Error: This thread is locked.");
                    if ((u = user(me, true)) == null) return Reply.text("Error: No user given.");
                    if (u.get("banned").equals("1")) return Reply.text("Error: You are blocked from posting.");
                    // A reply needs text or an image; a reply with only whitespace is accepted
                    // when an image URL comes with it.
                    if (r.p("message").trim().isEmpty() && r.p("imageurl").isEmpty()) return Reply.text("Error: Please enter a reply.");
                    // All replies share one id counter, kept in their threadnumber column, while
                    // thread holds the parent thread's id.
                    rows("replies").add(row("threadnumber", next("replies", "threadnumber"), "thread", t.get("threadnumber"),
                            "psn", me, "psnimage", image(r, u), "imagetag", u.get("imagetag"), "replyimg", u.get("replyimg"),
                            "messagetxt", r.p("message"), "time", now(), "msgimage", r.p("imageurl")));
                    return Reply.text("Reply posted");
                }
                case "saveEdit.php": {
                    Map<String, String> x = find("replies", "threadnumber", r.p("messageid"));
                    if (x == null) return Reply.text("Error: Reply not found.");
                    if (!may(me, x)) return Reply.text("Error: You can only edit your own replies.");
                    if (r.p("changedtxt").trim().isEmpty()) return Reply.text("Error: Please enter a reply.");
                    x.put("messagetxt", r.p("changedtxt"));
                    return Reply.text("Reply saved");
                }
                case "delthreadpost.php": {
                    // Any whattype other than "thread" is treated as deleting a reply by
                    // messageid.
                    boolean thread = r.p("whattype").equals("thread");
                    Map<String, String> x = thread ? find("threads", "threadnumber", r.p("threadid"))
                            : find("replies", "threadnumber", r.p("messageid"));
                    if (x == null) return Reply.text("Error: Message not found.");
                    if (!may(me, x)) return Reply.text("Error: You can only delete your own messages.");
                    return Reply.text(delete(x, thread));
                }
                case "reportuser.php":
                    rows("reports").add(row("threadnum", r.p("threadnum"), "baduser", r.p("baduser"), "psnid", me));
                    return Reply.text(r.p("baduser") + " has been reported to the moderators. Thank you.");
                case "primessage.php": {
                    String from = r.p("fromuser"), to = r.p("touser");
                    // Backslash-escaped quotes from the app are unescaped before storing, so it\'s
                    // is saved as it's.
                    String msg = r.p("message").replace("\\'", "'").replace("\\\"", "\"");
                    if (msg.trim().isEmpty()) return Reply.text("Error: Please enter a message.");
                    // The message is refused when the recipient has blocked the sender; this
                    // answer has no Error: prefix.
                    if (find("blocks", "psnid", to, "baduser", from) != null) return Reply.text("You have been blocked by " + to + ".");
                    Map<String, String> sender = user(from, false);
                    rows("pms").add(row("pmid", next("pms", "pmid"), "frompsn", from, "touser", to,
                            "fromimage", r.p("fromimage").isEmpty() && sender != null ? sender.get("image") : r.p("fromimage"),
                            "message", msg, "time", now()));
                    return Reply.text("Message sent");
                }
                case "readconvo.php": {
                    // The latest message of each conversation, newest conversation first; blocked users left out.
                    Map<String, Map<String, String>> latest = new LinkedHashMap<>();
                    // Rows are in insertion order, so each later message replaces its partner's
                    // earlier entry. Because of the remove before the put, the partner moves to
                    // the end of the LinkedHashMap, which then runs from the oldest conversation
                    // to the newest.
                    for (Map<String, String> m : rows("pms")) {
                        // partner is worked out before the membership test; messages that don't
                        // involve me are skipped on the next line.
                        String partner = m.get("frompsn").equals(me) ? m.get("touser") : m.get("frompsn");
                        if (!m.get("touser").equals(me) && !m.get("frompsn").equals(me)) continue;
                        if (find("blocks", "psnid", me, "baduser", partner) != null) continue;
                        Map<String, String> p = user(partner, false), e = new LinkedHashMap<>(m);
                        e.put("frompsn", partner);
                        // A known partner's stored image always wins. For an unknown partner the
                        // message's fromimage is used only when that partner sent it, so my own
                        // message to an unknown user shows an empty image.
                        e.put("fromimage", p != null ? p.get("image") : m.get("frompsn").equals(partner) ? m.get("fromimage") : "");
                        latest.remove(partner);
                        latest.put(partner, e);
                    }
                    // Inserting each entry at index 0 reverses the map's order, which puts the
                    // newest conversation first.
                    for (Map<String, String> e : latest.values()) b.insert(0, entry("primsg", e, PM));
                    return Reply.xml("<primsgs>\n" + b + "</primsgs>");
                }
                case "prichatread.php":
                    for (Map<String, String> m : between(r.p("topsnid"), r.p("frompsnid"))) b.append(entry("primsg", m, PM));
                    return Reply.xml("<primsgs>\n" + b + "</primsgs>");
                case "delconvo.php":
                    // Both directions of the conversation are removed for both users, not just the
                    // copy belonging to the user who asked.
                    rows("pms").removeAll(between(r.p("touser"), r.p("fromuser")));
                    return Reply.text("Conversation deleted");
                case "blockpriuser.php":
                    // Blocking the same user again adds no second row, but the reply is the same.
                    if (find("blocks", "psnid", me, "baduser", r.p("baduser")) == null) rows("blocks").add(row("psnid", me, "baduser", r.p("baduser")));
                    return Reply.text(r.p("baduser") + " is now blocked");
                case "usersets.php":
                case "aboutuser.php": {
                    // A copy is used, so the counts and overrides added below never reach the
                    // stored row; for an unknown user a default row supplies the values without
                    // being saved.
                    Map<String, String> e = new LinkedHashMap<>(u != null ? u : newUser(me));
                    e.put("threadcount", "" + where("threads", "psn", me).size());
                    e.put("replycount", "" + where("replies", "psn", me).size());
                    if (r.path.endsWith("usersets.php")) {
                        return Reply.xml("<settings>\n" + entry("entry", e, "threadAlert", "mentionAlert", "hideonline", "pmAlert",
                                "threadcount", "replycount", "aboutme", "enabled") + "</settings>");
                    }
                    // Every aboutuser.php request for a known user adds one page view before the
                    // value is copied; usersets.php has already returned by this point and counts
                    // nothing.
                    if (u != null) u.put("pageviews", "" + (Integer.parseInt(u.get("pageviews")) + 1));
                    e.put("pageviews", u == null ? "0" : u.get("pageviews"));
                    // An unknown user shows Never, a user with hideonline set to 1 shows Hidden,
                    // and everyone else shows their last update time.
                    e.put("lastonline", u == null ? "Never" : u.get("hideonline").equals("1") ? "Hidden" : u.get("lastonline"));
                    return Reply.xml("<user>\n" + entry("entry", e, "lastonline", "threadcount", "replycount", "pageviews", "aboutme") + "</user>");
                }
                case "savesettings.php":
                    if ((u = user(me, true)) == null) return Reply.text("Error: No user given.");
                    // All five keys are written from the request, so a setting left out of it is
                    // replaced rather than kept.
                    for (String k : new String[] {"pmAlert", "hideonline", "mentionAlert", "threadAlert", "aboutme"}) u.put(k, r.p(k));
                    return Reply.text("Settings saved");
                case "admintools.php": return admin(r, me);
                case "upload.php": {
                    Object[] file = r.filePart("uploaded_file");
                    // The name is the number of stored uploads plus one, then an underscore, then
                    // the file name with every character other than a letter, digit, dot,
                    // underscore or dash turned into an underscore. For example, a third upload
                    // named my pic.jpg is stored as 3_my_pic.jpg.
                    String name = (uploads.size() + 1) + "_" + ((String) file[0]).replaceAll("[^A-Za-z0-9._-]", "_");
                    uploads.put(name, (byte[]) file[1]);
                    return Reply.text(name);
                }
                case "chatread.php": {
                    List<Map<String, String>> chats = rows("chats");
                    // Only the last 50 chats are sent, oldest first; Math.max keeps the start at 0
                    // when there are fewer. With 120 chats, indexes 70 to 119 are sent.
                    for (Map<String, String> c : chats.subList(Math.max(0, chats.size() - 50), chats.size())) {
                        // The element holds only chatnum and chattext, so the sender's name is
                        // folded into the text as "psnid: text".
                        b.append(entry("chat", row("chatnum", c.get("chatnum"), "chattext", c.get("psnid") + ": " + c.get("chattext")), "chatnum", "chattext"));
                    }
                    return Reply.xml("<chats>\n" + b + "</chats>");
                }
                case "chatpost.php":
                    // me is not checked against the users table, so any non-empty psnid can post a
                    // chat.
                    if (me.isEmpty() || r.p("chattext").trim().isEmpty()) return Reply.text("Error: Please enter a message.");
                    rows("chats").add(row("chatnum", next("chats", "chatnum"), "psnid", me, "chattext", r.p("chattext")));
                    return Reply.text("Sent");
                case "posts.json": {
                    // The newest visible threads of every forum, as the dashboard's tiles.
                    List<Map<String, String>> list = where("threads", "hidden", "0");
                    // Times are compared as strings; for the zero-padded form that now writes,
                    // this is also time order.
                    list.sort(Comparator.comparing((Map<String, String> t) -> t.get("time")).reversed());
                    List<Object> out = new ArrayList<>();
                    // At most ten tiles are sent. COLOR is looked up in the seeded colors map by
                    // the forum's display name and is null when that forum is missing; threadid is
                    // sent as a number and every other value as a string.
                    for (Map<String, String> t : list.subList(0, Math.min(10, list.size()))) {
                        out.add(Json.obj("threadid", Long.valueOf(t.get("threadnumber")), "psnid", t.get("psn"), "image", t.get("psnimage"),
                                "subject", t.get("subjecttext"), "message", t.get("messagetxt"),
                                "COLOR", ((Map<String, Object>) s.get("colors")).get(t.get("forum")), "locked", t.get("lock"),
                                "timestamp", t.get("time"), "postimage", t.get("postimage"), "posttype", t.get("posttype"), "DB", t.get("forum")));
                    }
                    return Reply.json(200, out);
                }
                // Videos, and feeds on the next line, are sent as the stored rows, with every
                // value a string.
                case "videolist.php": return Reply.json(200, Json.obj("videos", rows("videos")));
                case "rsslist.php": return Reply.json(200, Json.obj("feeds", rows("feeds")));
                case "images.php":
                    for (Map<String, String> i : rows("backgrounds")) b.append(entry("image", i, "imagepath", "imagethumb"));
                    return Reply.xml("<images>\n" + b + "</images>");
                default: return Reply.text("Error: Unknown script " + r.path);
            }
        }
    }

    /** read.php (0), searchread.php (1: all words in subject or text) and searchreadthreads.php (2: in a reply). */
    private static Reply topics(Request r, int type) {
        String forum = display(r.p("forum"));
        // Hidden threads are included only when admin=1 is sent and the psnid also belongs to an
        // enabled user; admin=1 alone is not enough.
        boolean admin = r.p("admin").equals("1") && isAdmin(r.p("psnid"));
        // An empty search splits into one empty word, which every text contains, so a type 1
        // search for nothing matches every visible thread.
        String[] words = r.p("search").toLowerCase().trim().split("\\s+");
        List<Map<String, String>> hits = new ArrayList<>();
        for (Map<String, String> t : where("threads", "forum", forum)) {
            if (t.get("hidden").equals("1") && !admin) continue;
            if (type == 1 && !matches(t.get("subjecttext") + " " + t.get("messagetxt"), words)) continue;
            // A thread matches type 2 when at least one of its replies holds every word; the
            // thread's own subject and text are not searched.
            if (type == 2 && where("replies", "thread", t.get("threadnumber")).stream().noneMatch(x -> matches(x.get("messagetxt"), words))) continue;
            hits.add(t);
        }
        // An empty body is the app's "Cannot find any posts with the word/words." answer.
        if (hits.isEmpty() && type != 0) return Reply.text("");
        // The sort compares stick as a string and then last activity, and reversed() flips the
        // whole order, so stuck threads ("1") come before the rest and, within each group, the
        // most recently active thread comes first.
        hits.sort(Comparator.comparing((Map<String, String> t) -> t.get("stick")).thenComparing(Forum::updated).reversed());
        return Reply.xml(topicList(hits));
    }

    /**
     * This is the only list that starts with an XML declaration. For each thread the replies are
     * read again on every call; lastreply is the author of the last-added reply, or empty when
     * there are none.
     */
    private static String topicList(List<Map<String, String>> threads) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<threads>\n");
        for (Map<String, String> t : threads) {
            List<Map<String, String>> reps = where("replies", "thread", t.get("threadnumber"));
            Map<String, String> e = new LinkedHashMap<>(t);
            e.put("replycount", "" + reps.size());
            e.put("lastreply", reps.isEmpty() ? "" : reps.get(reps.size() - 1).get("psn"));
            e.put("updated", updated(t));
            b.append(entry("entry", e, TOPIC));
        }
        return b.append("</threads>").toString();
    }

    private static Reply admin(Request r, String me) {
        String action = r.p("adminaction"), forum = null;
        Map<String, String> t = find("threads", "threadnumber", r.p("threadid")), u;
        if (!isAdmin(me)) return Reply.text("Error: You are not an admin.");
        // endsWith is case-sensitive, so only actions ending in lower-case "lock", such as Block
        // and Unblock, reach this branch; SetLocked and RemoveLock do not.
        if (action.endsWith("lock")) { // Block, Unblock: the author may no longer post, or may again
            if ((u = user(r.p("theuser"), true)) == null) return Reply.text("Error: No user given.");
            u.put("banned", action.equals("Block") ? "1" : "0");
            return Reply.text("Done: " + action + " " + r.p("theuser"));
        }
        if (t == null) return Reply.text("Error: Thread not found.");
        if (action.equals("DeleteThread")) {
            // A replyid of MainThread deletes the whole thread together with its replies; any
            // other value is taken as a reply id and looked up across all replies, not just those
            // of t.
            boolean thread = r.p("replyid").equals("MainThread");
            Map<String, String> x = thread ? t : find("replies", "threadnumber", r.p("replyid"));
            return Reply.text(x == null ? "Error: Reply not found." : delete(x, thread));
        }
        // A move action is a short forum key matched ignoring case: Offtopic matches offtopic and
        // sets the thread's forum to Off Topic Forum.
        for (String[] f : FORUMS) if (f[0].equalsIgnoreCase(action)) forum = f[1]; // PS3Talk, Clan, Offtopic, AddMe
        // SetSticky, RemoveSticky, SetLocked, RemoveLock; HideThread hides, or shows again.
        String column = action.contains("Stick") ? "stick" : action.contains("Lock") ? "lock" : action.equals("HideThread") ? "hidden" : null;
        if (forum != null) t.put("forum", forum);
        else t.put(column, action.startsWith("Set") || (column.equals("hidden") && t.get(column).equals("0")) ? "1" : "0");
        return Reply.text("Done: " + action);
    }

    /**
     * When create is true, an unknown non-empty psnid gets a default row that is stored and
     * returned, so the only case where such a caller gets null is an empty psnid.
     */
    private static Map<String, String> user(String psnid, boolean create) {
        Map<String, String> u = find("users", "psnid", psnid);
        if (u == null && create && !psnid.isEmpty()) rows("users").add(u = newUser(psnid));
        return u;
    }

    /**
     * In a new user, enabled 0 means not an admin and banned 0 means the user may post; lastonline
     * starts at the creation time.
     */
    private static Map<String, String> newUser(String psnid) {
        return row("psnid", psnid, "image", "", "imagetag", "", "replyimg", "0", "threadAlert", "1", "mentionAlert", "1",
                "hideonline", "0", "pmAlert", "1", "aboutme", "", "enabled", "0", "banned", "0", "lastonline", now(),
                "pageviews", "0", "devid", "");
    }

    /** The avatar sent with a post, or the user's own when none was sent. */
    private static String image(Request r, Map<String, String> u) {
        return r.p("image").isEmpty() ? u.get("image") : r.p("image");
    }

    /**
     * Admin rights are the enabled column being "1"; an unknown psnid is never an admin.
     */
    private static boolean isAdmin(String psnid) {
        Map<String, String> u = user(psnid, false);
        return u != null && u.get("enabled").equals("1");
    }

    /** The author, or an admin, may change a post. */
    private static boolean may(String me, Map<String, String> post) {
        return post.get("psn").equals(me) || isAdmin(me);
    }

    /**
     * Deleting a thread also removes every reply whose thread column holds its id; deleting a
     * reply changes nothing else.
     */
    private static String delete(Map<String, String> x, boolean thread) {
        rows(thread ? "threads" : "replies").remove(x);
        if (!thread) return "Reply deleted";
        rows("replies").removeIf(y -> y.get("thread").equals(x.get("threadnumber")));
        return "Thread deleted";
    }

    /**
     * Messages in both directions between a and b, in stored order, so swapping a and b gives the
     * same list.
     */
    private static List<Map<String, String>> between(String a, String b) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> m : rows("pms")) {
            if ((m.get("frompsn").equals(a) && m.get("touser").equals(b)) || (m.get("frompsn").equals(b) && m.get("touser").equals(a))) list.add(m);
        }
        return list;
    }

    /**
     * The time of the last-added reply, or the thread's own time when it has none.
     */
    private static String updated(Map<String, String> t) {
        List<Map<String, String>> reps = where("replies", "thread", t.get("threadnumber"));
        return reps.isEmpty() ? t.get("time") : reps.get(reps.size() - 1).get("time");
    }

    /**
     * Each word must appear somewhere in the lower-cased text as a substring, so the words "ps"
     * and "talk" both match "PS3 Talk".
     */
    private static boolean matches(String text, String[] words) {
        for (String w : words) if (!text.toLowerCase().contains(w)) return false;
        return true;
    }

    /**
     * Turns a short key such as clan into Clan Forum; any other value, including a name that is
     * already a display name, comes back unchanged.
     */
    private static String display(String forum) {
        for (String[] f : FORUMS) if (f[0].equals(forum)) return f[1];
        return forum;
    }

    private static List<Map<String, String>> rows(String table) {
        return (List<Map<String, String>>) state().get(table);
    }

    /**
     * Because value.equals is called on the search value, a row that lacks the column simply
     * doesn't match; value itself must not be null.
     */
    private static List<Map<String, String>> where(String table, String key, String value) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> x : rows(table)) if (value.equals(x.get(key))) list.add(x);
        return list;
    }

    /** The first row whose columns hold the given values (column, value, column, value ...). */
    private static Map<String, String> find(String table, String... kv) {
        outer:
        for (Map<String, String> x : rows(table)) {
            // kv must hold an even number of strings, and a row that lacks a given column never
            // matches.
            for (int i = 0; i < kv.length; i += 2) if (!kv[i + 1].equals(x.get(kv[i]))) continue outer;
            return x;
        }
        return null;
    }

    /**
     * One more than the largest value in the column, or 1 for an empty table; every row must hold
     * a number there, or parseLong throws.
     */
    private static String next(String table, String key) {
        long max = 0;
        for (Map<String, String> x : rows(table)) max = Math.max(max, Long.parseLong(x.get(key)));
        return "" + (max + 1);
    }

    private static Map<String, String> row(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        // A null value is stored as an empty string, so a user without imagetag gives a new thread
        // an empty imagetag rather than a null.
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        return m;
    }

    /**
     * Writes only the listed keys, in the order given, and skips any key the row lacks. & is
     * escaped before < and > so the entities added for those are not escaped a second time.
     */
    private static String entry(String tag, Map<String, String> row, String... keys) {
        StringBuilder b = new StringBuilder("<").append(tag).append('>');
        for (String k : keys) {
            if (!row.containsKey(k)) continue;
            String v = row.get(k).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            b.append('<').append(k).append('>').append(v).append("</").append(k).append('>');
        }
        return b.append("</").append(tag).append(">\n").toString();
    }

    private static String now() {
        // The pattern is year-first and zero-padded, so later times also sort later as plain
        // strings.
        return Servers.now("yyyy-MM-dd HH:mm:ss");
    }
}
