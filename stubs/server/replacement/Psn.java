// Stand-in for Sony's PSN services (sign-in, OAuth, profiles, friends, trophies, messages), for tests: one demo account, data from stubs/data/psn.json.
package replacement;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import replacement.Servers.Reply;
import replacement.Servers.Request;

@SuppressWarnings("unchecked")
public class Psn {
    private static final String[] TYPES = {"platinum", "gold", "silver", "bronze"};

    /**
     * The PSN state, the same object in every class loader: the seed ("account", "users", "games",
     * "earned", "groups") plus "tokens", "refresh" (token to online id), "codes" (sign-in code to
     * online id) and "friendRequests". Lock it while reading.
     */
    public static Map<String, Object> state() {
        return (Map<String, Object>) System.getProperties().get("replacement.psn");
    }

    /** Friend requests received so far, oldest first: rows with "from" and "to". */
    public static List<Map<String, String>> friendRequests() {
        return (List<Map<String, String>>) state().get("friendRequests");
    }

    static void load() throws IOException {
        Map<String, Object> s = map(Json.parse(new String(Files.readAllBytes(Paths.get("stubs/data/psn.json")), StandardCharsets.UTF_8)));
        for (String k : new String[] {"tokens", "refresh", "codes"}) s.put(k, new HashMap<String, String>());
        s.put("friendRequests", new ArrayList<Map<String, String>>());
        System.getProperties().put("replacement.psn", s);
    }

    static Reply handle(Request r) {
        Map<String, Object> s = state();
        synchronized (s) {
            Map<String, Object> account = map(s.get("account"));
            switch (r.path) {
                case "/regcam/mobile/sign-in.html":
                    return Reply.html("<html><body><form><input type=\"hidden\" name=\"csrfToken\" value=\"" + random() + "\"/></form></body></html>");
                case "/login.do":
                    if (r.p("j_username").equalsIgnoreCase(str(account, "email")) && r.p("j_password").equals(str(account, "password"))) {
                        String code = random();
                        table("codes").put(code, str(account, "onlineId"));
                        return Reply.html("<html><script>location = \"com.scee.psxandroid.scecompcall://redirect/?authCode=" + code + "\";</script></html>");
                    }
                    return Reply.html("<html><body>Sign-in failed: the e-mail address or password is not correct.</body></html>");
                case "/2.0/oauth/token": {
                    boolean refresh = r.p("grant_type").equals("refresh_token");
                    String owner = refresh ? table("refresh").get(r.p("refresh_token")) : table("codes").remove(r.p("code"));
                    if (owner == null) return Reply.json(400, Json.obj("error", "invalid_grant", "error_description", "Invalid code or refresh token"));
                    return Reply.json(200, issue(owner, refresh ? r.p("refresh_token") : null));
                }
                case "/playstation/psn/public/trophies/": {
                    Map<String, Object> u = find("users", "onlineId", r.p("onlineId"));
                    if (u == null) return Reply.json(404, Json.obj("error", "User not found"));
                    List<Object> out = new ArrayList<>();
                    for (Object o : list(s.get("games"))) {
                        List<Object> e = earned(r.p("onlineId"), str(map(o), "npCommunicationId"));
                        if (e == null) continue;
                        out.add(Json.obj("title", str(map(o), "name"), "imgUrl", str(map(o), "icon").replaceFirst("^https?:", ""),
                                "progress", progress(e), "trophies", counts(map(o), e)));
                    }
                    return Reply.json(200, Json.obj("list", out));
                }
                default:
                    break;
            }
            String me = r.path.startsWith("/vl/") ? table("tokens").get(r.header("X-NP-ACCESS-TOKEN")) : bearer(r.header("Authorization"));
            if (me == null) return error(401, "Invalid access token");
            if (r.path.equals("/vl/api/v1/mobile/users/me/info")) return Reply.json(200, Json.obj("onlineId", me));
            if (r.path.equals("/trophy/v1/trophyTitles")) return titles(r, me);
            String[] seg = r.path.split("/");
            if (seg.length == 6 && seg[1].equals("userProfile") && seg[5].equals("profile")) {
                Map<String, Object> u = find("users", "onlineId", seg[4]);
                return u == null ? error(404, "User not found") : Reply.json(200, profile(u));
            }
            if (seg.length == 6 && seg[1].equals("userProfile") && seg[5].equals("friendList")) return friends();
            if (seg.length == 7 && seg[1].equals("userProfile") && seg[5].equals("friendList") && r.method.equals("POST")) {
                Map<String, Object> u = find("users", "onlineId", seg[6]);
                if (u == null) return error(404, "User not found");
                if (Boolean.TRUE.equals(u.get("friend")) || seg[6].equals(me)) return error(409, "Already friends");
                friendRequests().add(Map.of("from", me, "to", seg[6]));
                return new Reply(204, "application/json; charset=utf-8", new byte[0]);
            }
            if (seg.length == 8 && seg[1].equals("trophy") && seg[5].equals("trophyGroups")) return trophies(seg[4], me);
            if (seg.length == 6 && seg[1].equals("groupMessaging") && seg[3].equals("users")) return groups(me);
            if (seg.length == 6 && seg[1].equals("groupMessaging") && seg[5].equals("messages")) return messages(r, seg[4], me);
            return error(404, "Not found: " + r.path);
        }
    }

    /** The demo account's friends ("friend" in the seed). */
    private static Reply friends() {
        List<Object> list = new ArrayList<>();
        for (Object o : list(state().get("users"))) if (Boolean.TRUE.equals(map(o).get("friend"))) list.add(profile(map(o)));
        // sort=onlineStatus+onlineId: online, then standby, then offline; by name within each.
        list.sort(Comparator.comparing((Object u) -> ("online standby".indexOf(str(map(u), "presence", "primaryInfo", "onlineStatus")) + 100) % 100)
                .thenComparing(u -> str(map(u), "onlineId").toLowerCase()));
        return Reply.json(200, Json.obj("friendList", list));
    }

    private static Reply titles(Request r, String me) {
        List<Object> all = new ArrayList<>();
        for (Object o : list(state().get("games"))) {
            Map<String, Object> g = map(o);
            List<Object> e = earned(me, str(g, "npCommunicationId"));
            if (e == null || !Arrays.asList(r.p("platform").split(",")).contains(str(g, "platform"))) continue;
            all.add(Json.obj("npCommunicationId", str(g, "npCommunicationId"), "trophyTitleName", str(g, "name"),
                    "trophyTitleIconUrl", str(g, "icon"), "trophyTitlePlatfrom", str(g, "platform"),
                    "fromUser", Json.obj("progress", progress(e), "earnedTrophies", counts(g, e))));
        }
        return Reply.json(200, Json.obj("trophyTitles", all.subList(0, Math.min(all.size(), Integer.parseInt(r.p("limit"))))));
    }

    private static Reply trophies(String gameId, String me) {
        Map<String, Object> g = find("games", "npCommunicationId", gameId);
        List<Object> e = earned(me, gameId), out = new ArrayList<>();
        List<Object> defined = list(g.get("trophies"));
        for (int i = 0; i < defined.size(); i++) {
            Map<String, Object> t = map(defined.get(i));
            boolean got = e != null && e.get(i) != null;
            Map<String, Object> from = Json.obj("earned", got);
            if (got) from.put("earnedDate", e.get(i));
            out.add(Json.obj("trophyHidden", t.get("hidden"), "trophyType", str(t, "type"), "trophyName", str(t, "name"),
                    "trophyDetail", str(t, "detail"), "trophyIconUrl", str(g, "trophyIcon"), "trophyRare", t.get("rare"),
                    "trophyEarnedRate", str(t, "rate"), "fromUser", from));
        }
        return Reply.json(200, Json.obj("trophies", out));
    }

    private static Reply groups(String me) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : list(state().get("groups"))) {
            Map<String, Object> g = map(o);
            List<Object> msgs = list(g.get("messages"));
            if (!list(g.get("members")).contains(me)) continue;
            out.add(Json.obj("messageGroupId", str(g, "messageGroupId"), "messageGroupDetail", detail(g),
                    "totalMessages", msgs.size(), "latestMessage", msgs.get(msgs.size() - 1)));
        }
        out.sort(Comparator.comparing((Map<String, Object> g) -> str(map(g.get("latestMessage")), "receivedDate")).reversed());
        return Reply.json(200, Json.obj("messageGroups", out));
    }

    private static Reply messages(Request r, String id, String me) {
        Map<String, Object> g = find("groups", "messageGroupId", id);
        boolean post = r.method.equals("POST");
        String text = r.text(), body = "";
        if (post && text.indexOf('{') >= 0) {
            body = str(map(map(Json.parse(text.substring(text.indexOf('{'), text.lastIndexOf('}') + 1))).get("message")), "body");
        }
        if (post && body.isEmpty()) return error(400, "Empty message");
        if (post && g == null) {
            // "~<recipient>,<me>" as the dashboard and a post build it: a new group of those members.
            List<Object> members = new ArrayList<>(Arrays.asList(id.substring(1).split(",")));
            for (Object m : members) if (find("users", "onlineId", (String) m) == null) return error(404, "User not found");
            list(state().get("groups")).add(g = Json.obj("messageGroupId", id, "members", members, "messages", new ArrayList<>()));
        }
        List<Object> msgs = list(g.get("messages"));
        if (post) {
            long uid = 0;
            for (Object o : list(state().get("groups"))) for (Object m : list(map(o).get("messages"))) uid = Math.max(uid, ((Number) map(m).get("messageUid")).longValue());
            msgs.add(Json.obj("messageUid", uid + 1, "senderOnlineId", me, "messageSubject", "", "body", body, "receivedDate", Servers.now("yyyy-MM-dd'T'HH:mm:ss'Z'")));
            return Reply.json(200, Json.obj("messageUid", uid + 1));
        }
        return Reply.json(200, Json.obj("messages", msgs));
    }

    private static Map<String, Object> detail(Map<String, Object> g) {
        List<Object> members = new ArrayList<>();
        for (Object m : list(g.get("members"))) members.add(Json.obj("onlineId", m));
        return Json.obj("totalMembers", members.size(), "members", members);
    }

    private static Map<String, Object> profile(Map<String, Object> u) {
        String id = str(u, "onlineId");
        int[] total = new int[TYPES.length];
        for (Object o : list(state().get("games"))) {
            List<Object> e = earned(id, str(map(o), "npCommunicationId"));
            if (e == null) continue;
            Map<String, Object> c = counts(map(o), e);
            for (int i = 0; i < TYPES.length; i++) total[i] += (Integer) c.get(TYPES[i]);
        }
        Map<String, Object> info = Json.obj("onlineStatus", str(u, "onlineStatus"), "platform", str(u, "platform"), "lastOnlineDate", str(u, "lastOnlineDate"));
        if (str(u, "onlineStatus").equals("online")) info.put("gameTitleInfo", Json.obj("titleName", str(u, "game")));
        return Json.obj("onlineId", id, "avatarUrl", str(u, "avatarUrl"), "plus", u.get("plus"),
                "trophySummary", Json.obj("level", u.get("level"), "progress", u.get("progress"),
                        "earnedTrophies", Json.obj("platinum", total[0], "gold", total[1], "silver", total[2], "bronze", total[3])),
                "presence", Json.obj("primaryInfo", info));
    }

    /** Earned trophy counts by type. */
    private static Map<String, Object> counts(Map<String, Object> game, List<Object> earned) {
        int[] n = new int[TYPES.length];
        List<Object> defined = list(game.get("trophies"));
        for (int i = 0; i < defined.size(); i++) {
            if (earned.get(i) != null) n[Arrays.asList(TYPES).indexOf(str(map(defined.get(i)), "type"))]++;
        }
        return Json.obj("platinum", n[0], "gold", n[1], "silver", n[2], "bronze", n[3]);
    }

    private static int progress(List<Object> earned) {
        int got = 0;
        for (Object d : earned) if (d != null) got++;
        return got * 100 / earned.size();
    }

    private static List<Object> earned(String id, String gameId) {
        Map<String, Object> byGame = map(map(state().get("earned")).get(id));
        return byGame == null ? null : list(byGame.get(gameId));
    }

    /** The entry of a seed list ("users", "games", "groups") whose key holds id, or null. */
    private static Map<String, Object> find(String list, String key, String id) {
        for (Object o : list(state().get(list))) if (str(map(o), key).equals(id)) return map(o);
        return null;
    }

    private static Map<String, Object> issue(String owner, String refreshToken) {
        String access = random();
        table("tokens").put(access, owner);
        if (refreshToken == null) table("refresh").put(refreshToken = random(), owner);
        // Tokens issued here stay valid for the whole run, because nothing ever removes them from
        // the tables. The real service instead stops accepting an access token once the expires_in
        // time it reports has passed.
        return Json.obj("access_token", access, "token_type", "bearer", "refresh_token", refreshToken, "expires_in", 3599, "scope", "psn:sceapp");
    }

    private static String bearer(String header) {
        return header == null ? null : table("tokens").get(header.substring(header.indexOf(' ') + 1).trim());
    }

    private static Reply error(int status, String message) {
        return Reply.json(status, Json.obj("error", Json.obj("code", status, "message", message)));
    }

    private static Map<String, String> table(String name) {
        return (Map<String, String>) state().get(name);
    }

    private static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    private static List<Object> list(Object o) {
        return (List<Object>) o;
    }

    /** The text at a key path of nested maps, "" when missing. */
    private static String str(Map<String, Object> m, String... keys) {
        Object v = m;
        for (String k : keys) v = v == null ? null : map(v).get(k);
        return v == null ? "" : v.toString();
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
