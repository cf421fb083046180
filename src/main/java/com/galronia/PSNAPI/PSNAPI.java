/*
 * Wraps the PlayStation Network web requests the activities need: refreshing the OAuth token,
 * fetching friends, trophy titles, per-title trophies and the user's profile, and posting a group
 * message. Each instance is bound to one activity, passed in as the Context, and successful
 * responses go back to that activity by checking its class and calling its onRequestComplete.
 * setValues loads the token fields from encrypted preferences. The friend and per-title trophy
 * requests first call isTokenExpired and, if the token is stale, call GetOAuth with the name of
 * the request to re-issue once the new token is saved. A dashboard friend request then chains the
 * trophy and profile requests, so one call fills the whole dashboard.
 */
package com.galronia.PSNAPI;

import android.content.Context;
import android.content.SharedPreferences;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.galronia.Dashboard.DashboardActivity;
import com.galronia.FriendsListActivity;
import com.galronia.Trophies.IndivTrophiesActivity;
import com.galronia.Trophies.TrophiesActivity;
import com.securepreferences.SecurePreferences;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PSNAPI {

    /**
     * The calling activity, used both as the Context for HTTP and cookie storage and as the target
     * of result callbacks chosen with instanceof.
     */
    Context mContext;
    DashboardActivity callerDashboardActivity;
    IndivTrophiesActivity callerIndivTrophiesActivity;
    protected String PREFS = "PS3BuddiesPrefs";

    /**
     * Pre-encoded query values such as redirecturi and scope are pasted into bodies as they are,
     * so they must stay percent-encoded.
     */
    private String psnid, token, refreshtoken, clientid, clientsecret, redirecturi, scope, state, service_entity,
            locale, expires, authscope, granttype, tokentype, duid, useragent, authuseragent;
    /**
     * Epoch milliseconds when the current token was saved; 0 when no token has been stored, which
     * makes isTokenExpired report true.
     */
    private long tokentime;

    public PSNAPI(Context c, String pid) {
        mContext = c;
        psnid = pid;
        // setValues must run before the expiry check, because isTokenExpired compares against the
        // tokentime it loads.
        setValues();

        if (isTokenExpired()) {
            System.out.println("Token Expired");
            // Called with no arguments, so after the refresh no follow-up request is made; the new
            // token is only saved and reloaded.
            GetOAuth();
        }
    }

    /**
     * Runs again after each successful refresh, so the fields used in later Authorization headers
     * pick up the newly saved token.
     */
    private void setValues() {

        // Open Handler to preferences file.
        SharedPreferences prefs = new SecurePreferences(mContext);
        // Missing keys give null tokens and a tokentime of 0.
        token = prefs.getString("token", null);
        refreshtoken = prefs.getString("refreshtoken", null);
        tokentype = prefs.getString("tokentype", null);
        tokentime = prefs.getLong("tokentime", 0);

        clientid = "YOUR_CLIENT_ID";
        clientsecret = "YOUR_CLIENT_SECRET";
        redirecturi = "com.scee.psxandroid.scecompcall%3A%2F%2Fredirect";
        scope = "psn%3Asceapp";
        service_entity = "urn%3Aservice-entity%3Apsn";
        locale = "";
        granttype = "";
        state = "x";
        authscope = "psn:sceapp";
        granttype = "authorization_code";

        duid = "00000007000201288a7bca6ab7ad0f603a73616d73756e672020203a6a666c7465767a77202000000000000000";
        useragent = "Mozilla/5.0 (Linux; Android 4.4.2; SCH-I545 Build/KOT49H) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2272.96 Mobile Safari/537.36";
        authuseragent = "com.sony.snei.np.android.account.USER_AGENT";
    }

    /**
     * Treats a token as stale 3500 seconds after it was saved. For example, a token saved
     * 3,600,000 ms ago gives 3,600,000 / 1000 = 3600 seconds, which is above 3500, so the result
     * is true; at 3,000,000 ms the result is 3000 and false. The division truncates, so 3500.9
     * seconds still counts as 3500 and is not expired.
     */
    public boolean isTokenExpired() {
        Date dt = new Date();
        long diffSeconds = (dt.getTime() - tokentime) / 1000;
        boolean expired = false;
        if (diffSeconds > 3500) {
            expired = true;
            System.out.println(diffSeconds);
        }
        return expired;
    }

    /**
     * Optional params are a request name to re-issue after the refresh and one extra String
     * argument for it. Zero params, or more than two, leave both empty. A non-String param throws
     * ClassCastException at the cast.
     */
    private void GetOAuth(Object... params) {
        String callingfunction = "", extra = "";

        if (params.length != 0) {
            if (params.length == 1) {
                callingfunction = (String) params[0];
                extra = "";
            } else if (params.length == 2) {
                callingfunction = (String) params[0];
                extra = (String) params[1];
            }
        }

        // Final copies for use inside the response handler.
        final String callback = callingfunction;
        final String callbackArg = extra;

        // Arguments are the library's NoHttpResponseException workaround flag (off), the HTTP port
        // and the HTTPS port. A new client is built for every request in this class.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        String url = "https://auth.api.sonyentertainmentnetwork.com/2.0/oauth/token";
        // A form-encoded refresh_token grant built by plain concatenation, so each value must
        // already be URL-safe.
        String body = "grant_type=refresh_token&client_id=" + clientid + "&client_secret=" + clientsecret + "&redirect_uri=" + redirecturi + "&scope=" + scope + "&refresh_token=" + refreshtoken + "&service_entity=" + service_entity;
        Header[] headers = new Header[]{
                new BasicHeader("Accept", "*/*"),
                new BasicHeader("Connection", "keep-alive"),
                new BasicHeader("User-Agent", authuseragent),
                new BasicHeader("Accept-Encoding", "gzip, deflate"),
                new BasicHeader("Accept-Language", "en-us"),
                new BasicHeader("Proxy-Connection", "keep-alive"),
        };

        ByteArrayEntity entity = new ByteArrayEntity(body.getBytes());

        // The JSON handler parses the response body as a JSON object before onSuccess runs.
        client.post(mContext, url, headers, entity, "application/x-www-form-urlencoded", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jObject) {
                try {
                    // Get the current token from the json response
                    String temptoken = jObject.getString("access_token");
                    String temptokentype = jObject.getString("token_type");
                    String temprefreshtoken = jObject.getString("refresh_token");

                    // Get the current unix timestamp
                    Date date = new Date();

                    // Open Handler to preferences file.
                    SharedPreferences prefs = new SecurePreferences(mContext);
                    // Save our token update
                    prefs.edit().putString("token", temptoken).putString("refreshtoken", temprefreshtoken).putLong("tokentime", date.getTime()).putString("tokentype", temptokentype).apply();
                    // The three values are written under the same keys setValues reads, so
                    // reloading puts the new token into the fields used by the re-issued request
                    // below.
                    setValues();

                    // The name chosen by the caller picks at most one request to re-issue. An
                    // empty name, as sent by the constructor, matches none.
                    if (callback == "GetOnlineFriends") {
                        GetOnlineFriends();
                    }
                    if (callback == "GetFriendList") {
                        GetFriendList(false);
                    }
                    if (callback == "GetIndTrophies") {
                        // The game id passed as GetOAuth's second argument is forwarded here, so
                        // the trophy request resumes for the same title.
                        GetIndividualTrophies(callbackArg);
                    }

                    System.out.println("Saving updated token info.");
                } catch (JSONException e) {
                    System.out.println("Error updating token info." + e);
                }
            }

            @Override
            public void onFailure(int status, Header[] headers, Throwable error, JSONObject jObject) {
                // Only logs the error; the request that triggered the refresh is not retried and
                // the activity receives no callback.
                System.out.println("oAuth Failure" + jObject);
            }
        });
    }

    // Get our online friends.
    public void GetOnlineFriends() {
        // Same request as GetFriendList(true): the list is filtered to online friends and sent to
        // the dashboard, which then chains the trophy and profile requests.
        GetFriendList(true);
    }

    // Get our friends: only the online ones for the dashboard, all of them for the friends list.
    public void GetFriendList(final boolean onlineonly) {
        // Too check to see if our Token is expired or not.  Receive a boolean response.
        boolean expired = isTokenExpired();

        //If our token is expired then we Get a new one and pass a string value through our method for the function to call as callback.
        if (expired) {
            // The request name matches onlineonly, so after the refresh the same variant of this
            // request runs again.
            GetOAuth(onlineonly ? "GetOnlineFriends" : "GetFriendList");
        } else {

            // Only set when the context is a dashboard; the online-only success path below calls
            // through this field.
            if (mContext instanceof DashboardActivity) {
                callerDashboardActivity = (DashboardActivity) mContext;
            }

            AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
            // Cookies received are kept across requests and client instances by the library's
            // persistent store.
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            client.setCookieStore(myCookieStore);

            // The psnid is appended to the path as it is, with no encoding; the query asks for the
            // avatar, plus, personal and trophy-summary fields, sorted by online status and then
            // id.
            String url = "https://us-prof.np.community.playstation.net/userProfile/v1/users/" + psnid + "/friendList?fields=onlineId%2CavatarUrl%2Cplus%2CpersonalDetail%2CtrophySummary&sort=onlineStatus%2BonlineId&avatarSize=m&presenceType=primary&friendStatus=friend&offset=0";
            Header[] headers = new Header[]{
                    new BasicHeader("Accept", "*/*"),
                    new BasicHeader("Connection", "keep-alive"),
                    new BasicHeader("Cache-Control", "no-cache"),
                    new BasicHeader("User-Agent", "Mozilla/5.0 (iPod; CPU iPhone OS 6_1_3 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Mobile/10B329 PlayStation App/1.50.0/en-US/en-US"),
                    new BasicHeader("Accept-Encoding", "gzip, deflate"),
                    new BasicHeader("Accept-Language", "en,ja,en,en-GB,fr,es,es-MX,de,it,nl,pt,pt-BR,ru,pl,fi,da,no,sv,tr,ko,zh-CN,zh-TW"),
                    new BasicHeader("Proxy-Connection", "keep-alive"),
                    new BasicHeader("Authorization", tokentype + " " + token),
                    new BasicHeader("Content-Type", "application/json; charset=utf-8"),
                    new BasicHeader("Origin", "http://psapp.dl.playstation.net"),
                    new BasicHeader("Referer", "http://psapp.dl.playstation.net/psapp/6228351b09c436f44f1c53955c0a51ca/index.html")
            };

            // On success for the dashboard this also starts the trophy and profile requests. Those
            // two do not check token expiry themselves, because the check above has just passed.
            client.get(mContext, url, headers, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject jObject) {

                    JSONArray friends;
                    try {
                        friends = jObject.getJSONArray("friendList");
                        JSONArray online = new JSONArray();
                        JSONArray originalArray = friends;
                        // The length is read here, before the null check on the next line, so that
                        // check never stops a null array from throwing.
                        int l = originalArray.length();
                        // Remove offline users for the dashboard.
                        if (originalArray != null) {
                            for (int i = 0; i < l; i++) {
                                // For the dashboard every entry must have presence.primaryInfo.onlineStatus.
                                // If any entry lacks it, the whole list is dropped. "offline" does not
                                // contain "online", so offline entries are left out. The friends list keeps all.
                                if (!onlineonly || originalArray.getJSONObject(i).getJSONObject("presence").getJSONObject("primaryInfo").getString("onlineStatus").trim().contains("online")) {
                                    online.put(originalArray.get(i));
                                }
                            }
                        }
                        // The friends-list screen receives every entry and nothing is chained. The
                        // context must be a FriendsListActivity, or the cast throws.
                        if (!onlineonly) {
                            ((FriendsListActivity) mContext).onRequestComplete("friends", online);
                            return;
                        }
                        //If we started this activity from dashboard then we need to fire this event to reflect new variables.
                        callerDashboardActivity.onRequestComplete("friends", online);
                        // Chained requests for the 15 most recent trophy titles and the profile;
                        // their results reach the dashboard under the keys "trophies" and
                        // "profile".
                        GetTrophies(15);
                        GetProfile();
                    } catch (JSONException e) {
                        System.out.println("Error removing offline friends" + e);
                    }

                }

                @Override
                public void onFailure(int status, Header[] headers, Throwable error, JSONObject jObject) {
                    System.out.println("Failure. Status " + status + " Response: " + jObject);
                }
            });
        }
    }


    /**
     * Makes no token check of its own, so it relies on the caller having a fresh token. The limit
     * goes straight into the query string as the page size, starting at offset 0, across PS3, PS
     * Vita and PS4 titles.
     */
    public void GetTrophies(int limit) {
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
        client.setCookieStore(myCookieStore);

        String url = "https://us-tpy.np.community.playstation.net/trophy/v1/trophyTitles?fields=%40default&npLanguage=en&iconSize=m&platform=PS3%2CPSVITA%2CPS4&offset=0&limit=" + limit;
        Header[] headers = new Header[]{
                new BasicHeader("Accept", "*/*"),
                new BasicHeader("Connection", "keep-alive"),
                new BasicHeader("Cache-Control", "no-cache"),
                new BasicHeader("User-Agent", "Mozilla/5.0 (iPod; CPU iPhone OS 6_1_3 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Mobile/10B329 PlayStation App/1.50.0/en-US/en-US"),
                new BasicHeader("Accept-Encoding", "gzip, deflate"),
                new BasicHeader("Accept-Language", "en,ja,en,en-GB,fr,es,es-MX,de,it,nl,pt,pt-BR,ru,pl,fi,da,no,sv,tr,ko,zh-CN,zh-TW"),
                new BasicHeader("Proxy-Connection", "keep-alive"),
                new BasicHeader("Authorization", tokentype + " " + token),
                new BasicHeader("Content-Type", "application/json; charset=utf-8"),
                new BasicHeader("Origin", "http://psapp.dl.playstation.net"),
                new BasicHeader("Referer", "http://psapp.dl.playstation.net/psapp/6228351b09c436f44f1c53955c0a51ca/index.html")
        };

        // Other context types get no callback on success.
        client.get(mContext, url, headers, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jObject) {

                //If we started this activity from dashboard then we need to fire this event to reflect new variables.
                if (mContext instanceof DashboardActivity) {
                    ((DashboardActivity) mContext).onRequestComplete("trophies", jObject);
                } else if (mContext instanceof TrophiesActivity) {
                    ((TrophiesActivity) mContext).onRequestComplete("trophies", jObject);
                }
            }

            @Override
            public void onFailure(int status, Header[] headers, Throwable error, JSONObject jObject) {
                System.out.println("Failure" + jObject);
                // On failure only the trophies screen is told, with a null result, so it can stop
                // waiting. The dashboard gets nothing.
                if (mContext instanceof TrophiesActivity) {
                    ((TrophiesActivity) mContext).onRequestComplete("trophies", null);
                }
            }
        });
    }


    /**
     * The game id is put into the URL path as it is, with no encoding.
     */
    public void GetIndividualTrophies(String gameid) {

        boolean expired = isTokenExpired();

        if (expired) {
            // Passes the game id along so the refresh callback can call this method again with it.
            GetOAuth("GetIndTrophies", gameid);
        } else {
            // The success handler calls through this field, so results are only delivered when the
            // context is an IndivTrophiesActivity.
            if (mContext instanceof IndivTrophiesActivity) {
                callerIndivTrophiesActivity = (IndivTrophiesActivity) mContext;
            }

            AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
            client.setCookieStore(myCookieStore);

            // Asks for every trophy group of the title, each trophy with its rarity and earned
            // rate, sorted by trophy id.
            String url = "https://us-tpy.np.community.playstation.net/trophy/v1/trophyTitles/" + gameid + "/trophyGroups/all/trophies?fields=%40default%2CtrophyRare%2CtrophyEarnedRate&npLanguage=en&sortKey=trophyId&iconSize=m";
            Header[] headers = new Header[]{
                    new BasicHeader("Accept", "*/*"),
                    new BasicHeader("Connection", "keep-alive"),
                    new BasicHeader("Cache-Control", "no-cache"),
                    new BasicHeader("User-Agent", "Mozilla/5.0 (iPod; CPU iPhone OS 6_1_3 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Mobile/10B329 PlayStation App/1.50.0/en-US/en-US"),
                    new BasicHeader("Accept-Encoding", "gzip, deflate"),
                    new BasicHeader("Accept-Language", "en,ja,en,en-GB,fr,es,es-MX,de,it,nl,pt,pt-BR,ru,pl,fi,da,no,sv,tr,ko,zh-CN,zh-TW"),
                    new BasicHeader("Proxy-Connection", "keep-alive"),
                    new BasicHeader("Authorization", tokentype + " " + token),
                    new BasicHeader("Content-Type", "application/json; charset=utf-8"),
                    new BasicHeader("Origin", "http://psapp.dl.playstation.net"),
                    new BasicHeader("Referer", "http://psapp.dl.playstation.net/psapp/6228351b09c436f44f1c53955c0a51ca/index.html")
            };

            client.get(mContext, url, headers, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject jObject) {

                    System.out.println("JSONObject " + jObject);
                    // Unlike the other callbacks, this one takes only the JSON object, with no
                    // key.
                    callerIndivTrophiesActivity.onRequestComplete(jObject);
                }

                @Override
                public void onFailure(int status, Header[] headers, Throwable error, JSONObject jObject) {
                    System.out.println("Failure" + jObject);
                }
            });
        }

    }


    /**
     * Makes no token check of its own; it is reached from the dashboard friend request just after
     * that request's check.
     */
    public void GetProfile() {
        if (mContext instanceof DashboardActivity) {
            callerDashboardActivity = (DashboardActivity) mContext;
        }

        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
        client.setCookieStore(myCookieStore);

        // Asks for the default profile fields plus relation, trophy summary, presence and personal
        // details of the psnid user.
        String url = "https://us-prof.np.community.playstation.net/userProfile/v1/users/" + psnid + "/profile?fields=%40default%2Crelation%2CtrophySummary%2Cpresence%2C%40personalDetail";
        Header[] headers = new Header[]{
                new BasicHeader("Accept", "*/*"),
                new BasicHeader("Connection", "keep-alive"),
                new BasicHeader("Cache-Control", "no-cache"),
                new BasicHeader("User-Agent", "Mozilla/5.0 (iPod; CPU iPhone OS 6_1_3 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Mobile/10B329 PlayStation App/1.50.0/en-US/en-US"),
                new BasicHeader("Accept-Encoding", "gzip, deflate"),
                new BasicHeader("Accept-Language", "en,ja,en,en-GB,fr,es,es-MX,de,it,nl,pt,pt-BR,ru,pl,fi,da,no,sv,tr,ko,zh-CN,zh-TW"),
                new BasicHeader("Proxy-Connection", "keep-alive"),
                new BasicHeader("Authorization", tokentype + " " + token),
                new BasicHeader("Content-Type", "application/json; charset=utf-8"),
                new BasicHeader("Origin", "http://psapp.dl.playstation.net"),
                new BasicHeader("Referer", "http://psapp.dl.playstation.net/psapp/6228351b09c436f44f1c53955c0a51ca/index.html")
        };

        client.get(mContext, url, headers, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jObject) {
                //If we started this activity from dashboard then we need to fire this event to reflect new variables.
                callerDashboardActivity.onRequestComplete("profile", jObject);
            }

            @Override
            public void onFailure(int status, Header[] headers, Throwable error, JSONObject jObject) {
                System.out.println("Failure" + jObject);
            }
        });
    }

    /**
     * Makes no token check and uses the token fields as they are. The conversation id is
     * substituted into the URL path by String.format with no encoding.
     */
    public void sendPSNMessage(String conversationid, String msg) {

        long epoch = System.currentTimeMillis();
        // The send time in milliseconds becomes fakeMessageUid. It is placed in the JSON unquoted,
        // so it is sent as a number.
        String fakeid = String.valueOf(epoch);
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

        // The part boundary in the body must match the boundary in the Content-Type given to post
        // below. %n gives the platform line separator.
        String url = String.format("https://us-gmsg.np.community.playstation.net/groupMessaging/v1/messageGroups/%s/messages", conversationid);
        // The message text is quoted and escaped as a JSON string.
        String msgbody = (String.format("--abcdefghijklmnopqrstuvwxyz%nContent-Type: application/json; charset=utf-8%nContent-Description: message%n%n{\"message\":{\"messageKind\":1,\"fakeMessageUid\":%s,\"body\":%s}}%n--abcdefghijklmnopqrstuvwxyz--", fakeid, JSONObject.quote(msg)));

        String body = null;
        try {
            // Encoding to UTF-8 and decoding straight back gives the same string. If the charset
            // were unsupported, body would stay null.
            byte[] ptext = msgbody.getBytes("UTF-8");
            body = new String(ptext, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Header[] headers = new Header[]{
                new BasicHeader("Accept", "*/*"),
                new BasicHeader("Connection", "keep-alive"),
                new BasicHeader("Cache-Control", "no-cache"),
                new BasicHeader("User-Agent", "Mozilla/5.0 (iPod; CPU iPhone OS 6_1_3 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Mobile/10B329 PlayStation App/1.50.0/en-US/en-US"),
                new BasicHeader("Accept-Encoding", "gzip, deflate"),
                new BasicHeader("Accept-Language", "en,ja,en,en-GB,fr,es,es-MX,de,it,nl,pt,pt-BR,ru,pl,fi,da,no,sv,tr,ko,zh-CN,zh-TW"),
                new BasicHeader("Proxy-Connection", "keep-alive"),
                new BasicHeader("Authorization", tokentype + " " + token),
                new BasicHeader("Origin", "http://psapp.dl.playstation.net"),
                new BasicHeader("Referer", "http://psapp.dl.playstation.net/psapp/6228351b09c436f44f1c53955c0a51ca/index.html")
        };

        // getBytes here uses the platform default charset, not UTF-8 explicitly.
        ByteArrayEntity entity = new ByteArrayEntity(body.getBytes());

        // Uses a plain-text response handler, unlike the other requests. The raw response body is
        // handed to the dashboard under the key "sentpsnmsg"; any other context gets no callback.
        client.post(mContext, url, headers, entity, "multipart/mixed; boundary=\"abcdefghijklmnopqrstuvwxyz\"", new AsyncHttpResponseHandler() {
            // The library gives this handler the response body already decoded as a String.
            @Override
            public void onSuccess(String responseBody) {
                // Other context types get no callback, and failures only log the response content.
                if (mContext instanceof DashboardActivity) {
                    ((DashboardActivity) mContext).onRequestComplete("sentpsnmsg", responseBody);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                System.out.println("Failure" + content);
            }
        });
    }
}
