/*
 * Signs a user in to the PlayStation Network web services and then calls them with the token it
 * gets. Running the task starts a chain of asynchronous HTTP requests, and each success handler
 * starts the next one: the sign-in page gives a CSRF token or an auth code, the login form gives
 * an auth code, the token endpoint gives OAuth tokens, and then come the online id and the
 * profile. Every step reads and writes the same public string fields, so each request depends on
 * the fields filled in by the steps before it. Token refresh, messaging and friend requests are
 * separate entry points. They need token, tokentype and the client values to be set first, either
 * by the sign-in chain or by SetValuesForRefresh. Results go back through the listener as plain
 * status strings or raw response bodies.
 */
package com.galronia.PSNAPI;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.galronia.OnTaskCompleted;
import com.securepreferences.SecurePreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the sign-in as a chain of asynchronous HTTP calls, each started from the previous call's
 * success handler: sign-in page, login form, OAuth token, online id, then profile avatar. Results
 * land in the public fields and are read through the getters below once the listener is told
 * "SignInComplete".
 */
public class SignInAPI extends AsyncTask<String, Void, String> {
    /**
     * Receives every completion callback. It is not notified when a sign-in step fails.
     */
    private OnTaskCompleted listener;
    private Context context;

    /**
     * context is set only when the listener is itself a Context. Otherwise it stays null and is
     * still passed to every cookie store and request below.
     */
    public SignInAPI(OnTaskCompleted listener){
        this.listener = listener;
        if (listener instanceof Context) {
            context = (Context) listener;
        }
    }

    /**
     * These public fields carry state between the asynchronous steps. email and password must be
     * assigned before execute, because GetSecrets URL-encodes them in place.
     */
    public String urlpath,csrfToken,code,clientid,clientsecret,redirectURL,scope,duid,
    		email,password,locale,granttype,state,token,authuseragent,refreshtoken,tokentype,
    		expires,tokenscope,redirecturi,authscope,psnid,psnimage,service_entity,useragent,
            psnonline = null,psnlastonline = null;

    protected String PREFS = "PS3BuddiesPrefs";

    /**
     * Runs on the background thread, ignores its arguments and returns null right away.
     * GetcsrfToken only queues the first request, so the rest of the chain runs in the response
     * handlers after this method has returned.
     */
    @Override
    protected String doInBackground(String... arg0) {
        GetSecrets();
        GetcsrfToken();
        return null;
    }

    @Override
    protected void onPreExecute() {
    }

    /**
     * Left empty because doInBackground returns before any response arrives. Completion is
     * reported through the listener from the last handler instead.
     */
    @Override
    protected void onPostExecute(String result) {


    }

    // API SECRETS
    public void GetSecrets(){
        //Base secrets from app
        clientid = "YOUR_CLIENT_ID";
        clientsecret = "YOUR_CLIENT_SECRET";
        // Already percent-encoded (%3A is ':') because it is joined straight into the sign-in
        // query string.
        scope = "psn%3Asceapp";
        service_entity = "urn%3Aservice-entity%3Apsn";
        try {
            // Encoding here gives the same text as the pre-encoded redirecturi on the next line.
            // redirectURL goes into the sign-in query string and redirecturi into the token
            // request body.
            redirectURL = URLEncoder.encode("com.scee.psxandroid.scecompcall://redirect", "UTF-8");
            redirecturi = "com.scee.psxandroid.scecompcall%3A%2F%2Fredirect";
            // Overwrites the raw values. Calling GetSecrets twice encodes them twice, so '@' would
            // become %40 and then %2540.
            email = URLEncoder.encode(email, "UTF-8");
            password = URLEncoder.encode(password, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        locale = "";
        granttype = "";
        state = "x";
        // Unencoded form of scope, sent in the form bodies of the token and refresh requests.
        authscope = "psn:sceapp";
        granttype = "authorization_code";
        duid = "0000000d000500809809D6E8BAA14EE9AB60866BBCBE36AD";
        useragent = "Mozilla/5.0 (iPod; CPU iPhone OS 6_1_3 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10B329 Safari/8536.25";
        authuseragent = "Mozilla/5.0 (iPod; CPU iPhone OS 6_1_3 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10B329 Safari/8536.25";
    }

    /**
     * Prepares the fields for a token refresh or an authorized call. It reads the token, refresh
     * token and type that sign-in or RefreshOAuth saved under the same keys. Any missing key yields null,
     * which string concatenation turns into "null".
     */
    public void SetValuesForRefresh(Context c){
        //Define Needed Variables
        clientid = "YOUR_CLIENT_ID";
        clientsecret = "YOUR_CLIENT_SECRET";
        scope = "psn%3Asceapp%2Cuser%3Aaccount.get%2Cuser%3Aaccount.settings.privacy.get%2Cuser%3Aaccount.settings.privacy.update%2Cuser%3Aaccount.realName.get%2Cuser%3Aaccount.realName.update";
        service_entity = "urn%3Aservice-entity%3Apsn";
        locale = "";
        granttype = "";
        state = "x";
        authscope = "psn:sceapp";
        granttype = "authorization_code";
        duid = "0000000d000500809809D6E8BAA14EE9AB60866BBCBE36AD";
        useragent = "Mozilla/5.0 (iPod; CPU iPhone OS 6_1_3 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10B329 Safari/8536.25";
        authuseragent = "Mozilla/5.0 (iPod; CPU iPhone OS 6_1_3 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10B329 Safari/8536.25";
        // Leaves email and password alone, so this path needs no credentials, only the saved
        // tokens.
        SharedPreferences pref = new SecurePreferences(c);
        token = pref.getString("token",null);
        refreshtoken = pref.getString("refreshtoken",null);
        tokentype = pref.getString("tokentype",null);
    }

/////////////////////////////////////////////////////////////////////////////////////////////////
    // GET NEW TOKENS AND INFO ON LOGIN

    private void GetcsrfToken(){
            // Kept in a field because baseSignin sends the same path again in its Referer header.
            urlpath = "/regcam/mobile/sign-in.html?client_id="+clientid+"&redirectURL="+redirectURL+"&scope="+scope+"&locale";
            AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
            // Each step makes a new store on the same context. Cookies set by the sign-in page are
            // persisted and reach login.do and the token request.
            PersistentCookieStore myCookieStore = new PersistentCookieStore(context);
            client.setCookieStore(myCookieStore);
            String url = "https://reg.api.km.playstation.net"+urlpath;
            client.addHeader("User-Agent", useragent);
            client.get(context, url,
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(String response) {
                            // The sign-in page carries a csrfToken when a login is still needed
                            Pattern p = Pattern.compile("name=\"csrfToken\" value=\"(.+?)\"");
                            Matcher m = p.matcher(response);
                            if (m.find()) {
                                csrfToken = m.group(1);

                                //Do Next Step
                                baseSignin();

                            }else{
                                // No csrfToken, so the session is already signed in; take the authCode instead
                                csrfToken = null;
                                // The already-signed-in page ends the code with a single quote.
                                // For example, authCode=XYZ' yields XYZ.
                                p = Pattern.compile("authCode=(.+?)'");
                                m = p.matcher(response);
                                if (m.find()) {
                                    code = m.group(1);
                                    GetOAuth();
                                } else {
                                    // Neither pattern matched, so the chain ends here and the
                                    // listener is never called.
                                    code = null;
                                }
                            }
                        }

                        // Network or HTTP failures end the chain without a listener callback.
                        @Override
                        public void onFailure(Throwable e, String errorResponse) {
                        }
                    });
        }

    private void baseSignin(){
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        PersistentCookieStore myCookieStore = new PersistentCookieStore(context);
        client.setCookieStore(myCookieStore);
        String url = "https://auth.api.sonyentertainmentnetwork.com/login.do";
        // email and password are already URL-encoded by GetSecrets, so the form body can be built
        // by plain concatenation.
        String body = "service_entity="+ "psn" +"&j_username="+email+"&j_password="+password;
        Header[] headers = {
                new BasicHeader("Accept", "text/html,application/xhtml+xml,application/xml,*/*;q=0.9;q=0.8"),
                new BasicHeader("Connection", "keep-alive"),
                new BasicHeader("User-Agent", useragent),
                new BasicHeader("Referer", "https://reg.api.km.playstation.net"+urlpath),
                new BasicHeader("Origin", "https://reg.api.km.playstation.net"),
                new BasicHeader("Accept-Encoding", "gzip, deflate"),
                new BasicHeader("Accept-Language", "en-us"),
                new BasicHeader("Proxy-Connection", "keep-alive"),
        };
        // Every part of the body is percent-encoded ASCII, so the default charset of getBytes does
        // not change the bytes.
        ByteArrayEntity entity = new ByteArrayEntity(body.getBytes());

        client.post(context, url, headers, entity,"application/x-www-form-urlencoded",
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(String response) {
                        // A successful login returns a page containing the authCode
                        Pattern p = Pattern.compile("authCode=(.+?)\";");
                        Matcher m = p.matcher(response);
                        if (m.find()) {
                            code = m.group(1);
                            GetOAuth();

                        }else{
                            code = null;
                            // The chain stops here and the listener is not called.
                            System.out.println("Could not find code: " + response);
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String errorResponse) {
                    }
                });

    }

    /**
     * Needs code from an earlier step and the client values from GetSecrets. An unset field is
     * concatenated as the text "null".
     */
    public void GetOAuth(){

        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        PersistentCookieStore myCookieStore = new PersistentCookieStore(context);
        client.setCookieStore(myCookieStore);
        String url = "https://auth.api.sonyentertainmentnetwork.com/2.0/oauth/token";
        // redirecturi is pre-encoded, while authscope keeps its raw colon.
        String body = "grant_type="+granttype+"&client_id="+clientid+"&client_secret="+clientsecret+"&code="+code+"&redirect_uri="+redirecturi+"&state="+state+"&scope="+authscope+"&duid="+duid;
        Header[] headers = {
                new BasicHeader("Accept", "*/*"),
                new BasicHeader("Connection", "keep-alive"),
                new BasicHeader("User-Agent", authuseragent),
                new BasicHeader("Accept-Encoding", "gzip, deflate"),
                new BasicHeader("Accept-Language", "en-us"),
                new BasicHeader("Proxy-Connection", "keep-alive"),
        };
        ByteArrayEntity entity = new ByteArrayEntity(body.getBytes());

        client.post(context, url, headers, entity,"application/x-www-form-urlencoded",
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(String response) {
                        try {
                            // getString throws JSONException on any missing key. Fields read
                            // before the missing key keep their new values, and the chain does not
                            // reach GetPSNName.
                            JSONObject jObject = new JSONObject(response);
                            token = jObject.getString("access_token");
                            tokentype = jObject.getString("token_type");
                            refreshtoken = jObject.getString("refresh_token");
                            expires = jObject.getString("expires_in");
                            tokenscope = jObject.getString("scope");
                            // Tokens from sign-in are kept only in fields here; the caller saves
                            // them when the chain is complete.
                            GetPSNName();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String errorResponse) {

                    }
                });

    }

    private void GetPSNName(){

        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        PersistentCookieStore myCookieStore = new PersistentCookieStore(context);
        client.setCookieStore(myCookieStore);
        // This call authenticates with the bare token in X-NP-ACCESS-TOKEN, unlike later calls
        // that use an Authorization header.
        String url = "https://vl.api.np.km.playstation.net/vl/api/v1/mobile/users/me/info";
        Header[] headers = {
                new BasicHeader("Accept", "*/*"),
                new BasicHeader("Connection", "keep-alive"),
                new BasicHeader("User-Agent", authuseragent),
                new BasicHeader("Accept-Encoding", "gzip, deflate"),
                new BasicHeader("Accept-Language", "en-us"),
                new BasicHeader("Proxy-Connection", "keep-alive"),
                new BasicHeader("X-NP-ACCESS-TOKEN", token),
        };

        client.get(context, url, headers, null,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject jObject = new JSONObject(response);
                            // The online id becomes a path segment in GetPSNInfo's URL.
                            psnid = jObject.getString("onlineId");
                            GetPSNInfo();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String errorResponse) {

                    }
                });

    }

    private void GetPSNInfo(){

        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        PersistentCookieStore myCookieStore = new PersistentCookieStore(context);
        client.setCookieStore(myCookieStore);
        // psnid is inserted without encoding. The fields value is pre-encoded, so
        // %40default%2Crelation reads as @default,relation.
        String url = "https://us-prof.np.community.playstation.net/userProfile/v1/users/"+psnid+"/profile?fields=%40default%2Crelation%2CtrophySummary%2Cpresence%2C%40personalDetail";
        Header[] headers = {
                new BasicHeader("Accept", "*/*"),
                new BasicHeader("Connection", "keep-alive"),
                new BasicHeader("Cache-Control", "no-cache"),
                new BasicHeader("User-Agent", authuseragent),
                new BasicHeader("Accept-Encoding", "gzip, deflate"),
                new BasicHeader("Accept-Language", "en,ja,en,en-GB,fr,es,es-MX,de,it,nl,pt,pt-BR,ru,pl,fi,da,no,sv,tr,ko,zh-CN,zh-TW"),
                new BasicHeader("Proxy-Connection", "keep-alive"),
                new BasicHeader("Authorization", tokentype+" "+token),
                new BasicHeader("Content-Type", "application/json; charset=utf-8"),
                new BasicHeader("Origin", "http://psapp.dl.playstation.net"),
                new BasicHeader("Referer", "http://psapp.dl.playstation.net/psapp/6228351b09c436f44f1c53955c0a51ca/index.html"),
        };

        client.get(context, url, headers, null,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject jObject = new JSONObject(response);
                            // Last step of the chain. Only the avatar URL is kept.
                            psnimage = jObject.getString("avatarUrl");
                            // The only place the sign-in chain reports success. Every getter value
                            // is set by this point.
                            listener.onTaskCompleted("SignInComplete");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String errorResponse) {

                    }
                });

    }

///////////////////////////////////////////////////////////////////////////////////////////////////
    //REFRESH TOKENS ROUTINES
    public void RefreshOAuth(Context c){
        // A final copy, so the anonymous handler can use the context to save preferences.
        final Context ctext = c;
        // No cookie store is set, so this request relies only on the refresh token in the body.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        String url = "https://auth.api.sonyentertainmentnetwork.com/2.0/oauth/token";
        // Expects SetValuesForRefresh, or a finished sign-in, to have set clientid, refreshtoken
        // and authscope. code is "null" when no sign-in ran in this instance.
        String body = "grant_type="+ "refresh_token" +"&client_id="+clientid+"&client_secret="+clientsecret+"&code="+code+"&refresh_token="+refreshtoken+"&scope="+authscope+"&duid="+duid;
        Header[] headers = {
                new BasicHeader("Accept", "*/*"),
                new BasicHeader("Connection", "keep-alive"),
                new BasicHeader("User-Agent", authuseragent),
                new BasicHeader("Accept-Encoding", "gzip, deflate"),
                new BasicHeader("Accept-Language", "en-us"),
                new BasicHeader("Proxy-Connection", "keep-alive"),
        };

        ByteArrayEntity entity = new ByteArrayEntity(body.getBytes());

        client.post(c, url, headers, entity,"application/x-www-form-urlencoded",
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject jObject = new JSONObject(response);
                            token = jObject.getString("access_token");
                            tokentype = jObject.getString("token_type");
                            refreshtoken = jObject.getString("refresh_token");
                            expires = jObject.getString("expires_in");
                            tokenscope = jObject.getString("scope");
                            // The refresh time is saved in milliseconds since the epoch next to
                            // the new tokens.
                            final Date date = new Date();
                            SharedPreferences pref = new SecurePreferences(ctext);
                            // commit writes synchronously, so the listener below can read the new
                            // values from preferences.
                            pref.edit().putString("token", token).putString("refreshtoken", refreshtoken).putLong("tokentime", date.getTime()).putString("tokentype", tokentype).commit();
                            listener.onTaskCompleted("RefreshComplete");

                        } catch (JSONException e) {
                        }

                    }

                    @Override
                    public void onFailure(Throwable e, String errorResponse) {

                    }
                });

    }

    /**
     * Uses the token fields as they are, so they must be set by sign-in or SetValuesForRefresh
     * first. The message group id is inserted without encoding.
     */
    public void GetPSNGroupMsg(final String msggroup){

        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        // In String.format, %% produces a single %, so %%40default%%2C becomes %40default%2C in
        // the URL.
        String url = String.format("https://us-gmsg.np.community.playstation.net/groupMessaging/v1/messageGroups/%s/messages?fields=%%40default%%2CmessageGroup%%2Cbody&npLanguage=en", msggroup);
        Header[] headers = {
                new BasicHeader("Accept", "*/*"),
                new BasicHeader("Connection", "keep-alive"),
                new BasicHeader("Cache-Control", "no-cache"),
                new BasicHeader("User-Agent", authuseragent),
                new BasicHeader("Accept-Encoding", "gzip, deflate"),
                new BasicHeader("Accept-Language", "en,ja,en,en-GB,fr,es,es-MX,de,it,nl,pt,pt-BR,ru,pl,fi,da,no,sv,tr,ko,zh-CN,zh-TW"),
                new BasicHeader("Proxy-Connection", "keep-alive"),
                new BasicHeader("Authorization", tokentype + " " + token),
                new BasicHeader("Content-Type", "application/json; charset=utf-8"),
                new BasicHeader("Origin", "http://psapp.dl.playstation.net"),
                new BasicHeader("Referer", "http://psapp.dl.playstation.net/psapp/6228351b09c436f44f1c53955c0a51ca/index.html"),
        };
        client.get(context, url, headers, null,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(String response) {
                        // Passes the raw response body to the listener rather than a status
                        // string.
                        listener.onTaskCompleted(response);

                    }

                    @Override
                    public void onFailure(Throwable e, String errorResponse) {
                    }
                });

    }

    //Send PSN Message
    public void sendPSNMessage(String msgGroup, String message){

        // The current time in milliseconds is used as the message uid and inserted unquoted, as a
        // JSON number.
        long epoch = System.currentTimeMillis();
        String fakeUid = String.valueOf(epoch);

        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        String url = String.format("https://us-gmsg.np.community.playstation.net/groupMessaging/v1/messageGroups/%s/messages", msgGroup);

        // The message text is inserted as a quoted, escaped JSON string
        String msgbody = String.format("--abcdefghijklmnopqrstuvwxyz%n" +
                "Content-Type: application/json; charset=utf-8%n" +
                "Content-Description: message%n" +
                "%n" +
                "{\"message\":{\"messageKind\":1,\"fakeMessageUid\":%s,\"body\":%s}}%n"+
                "--abcdefghijklmnopqrstuvwxyz--",fakeUid,JSONObject.quote(message));

        // UTF-8 is required on every Java platform, so the catch does not run and
        // body is never null below.
        String body = null;
        try {
            // The multipart body is sent as UTF-8, as its part's content type says
            byte[] ptext = msgbody.getBytes("UTF-8");
            body = new String(ptext, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Uses useragent rather than authuseragent, unlike the read calls.
        Header[] headers = {
        		new BasicHeader("Accept", "*/*"),
        		new BasicHeader("Connection", "keep-alive"),
                new BasicHeader("Cache-Control", "no-cache"),
                new BasicHeader("User-Agent", useragent),
                new BasicHeader("Accept-Encoding", "gzip, deflate"),
                new BasicHeader("Accept-Language", "en,ja,en,en-GB,fr,es,es-MX,de,it,nl,pt,pt-BR,ru,pl,fi,da,no,sv,tr,ko,zh-CN,zh-TW"),
                new BasicHeader("Proxy-Connection", "keep-alive"),
                new BasicHeader("Authorization", tokentype + " " + token),
                new BasicHeader("Origin", "http://psapp.dl.playstation.net"),
                new BasicHeader("Referer", "http://psapp.dl.playstation.net/psapp/6228351b09c436f44f1c53955c0a51ca/index.html"),
        };
        // getBytes with no argument uses the platform default charset, which is UTF-8 on Android.
        ByteArrayEntity entity = new ByteArrayEntity(body.getBytes());

        // Changing the boundary here requires the same change to the delimiter lines in msgbody.
        client.post(context, url, headers, entity,"multipart/mixed; boundary=\"abcdefghijklmnopqrstuvwxyz\"",
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(String response) {
                        // Unlike the sign-in steps, this call reports both success and failure to
                        // the listener.
                        listener.onTaskCompleted("Sent");

                    }

                    @Override
                    public void onFailure(Throwable e, String errorResponse) {

                        listener.onTaskCompleted("Error");
                    }
                });

    }

    //Send PSN Friend Request
    public void SendFriendRequest(String userpsnid, String psnidSender, Context c){

        // Loads the tokens from preferences first, so this works in an instance where sign-in
        // never ran. c is used only for preferences, and the request still uses the constructor's
        // context.
        SetValuesForRefresh(c);
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        // The request is sent against the sender's friend list with the target id appended. The
        // same message is also sent URL-encoded in the query string.
        String url = "https://us-prof.np.community.playstation.net/userProfile/v1/users/"+psnidSender+"/friendList/"+userpsnid+"?requestMessage=Friend%20request%20sent%20from%20PSN%20Buddies";

        String body = "{\"requestMessage\":\"Friend request sent from PSN Buddies\"}";

        Header[] headers = {
                new BasicHeader("Accept", "*/*"),
                new BasicHeader("Connection", "keep-alive"),
                new BasicHeader("Cache-Control", "no-cache"),
                new BasicHeader("User-Agent", useragent),
                new BasicHeader("Accept-Encoding", "gzip, deflate"),
                new BasicHeader("Accept-Language", "en,ja,en,en-GB,fr,es,es-MX,de,it,nl,pt,pt-BR,ru,pl,fi,da,no,sv,tr,ko,zh-CN,zh-TW"),
                new BasicHeader("Proxy-Connection", "keep-alive"),
                new BasicHeader("Authorization", tokentype + " " + token),
                new BasicHeader("Origin", "http://psapp.dl.playstation.net"),
                new BasicHeader("Referer", "http://psapp.dl.playstation.net/psapp/6228351b09c436f44f1c53955c0a51ca/index.html"),
        };
        ByteArrayEntity entity = new ByteArrayEntity(body.getBytes());

        client.post(context, url, headers, entity, "application/json; charset=UTF-8",
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(String response) {
                        listener.onTaskCompleted("FriendRequestSent");

                    }

                    @Override
                    public void onFailure(Throwable e, String errorResponse) {

                        System.out.println("Failed friend request: "+errorResponse);
                        // Reports failure with a fixed status string. The error body is only
                        // printed.
                        listener.onTaskCompleted("FriendRequestFailed");
                    }
                });

    }
//////////////////////////////////////////////////////////////////////////////////////////////////
    public String GetToken(){
        // These getters return null until the matching step of the chain has run. psnimage is set
        // last, just before "SignInComplete".
        return token;
    }
    public String GetTokenType(){
        return tokentype;
    }
    public String GetExpires(){
        return expires;
    }
    public String GetPSNId(){
        return psnid;
    }
    public String GetPSNImage(){
        return psnimage;
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
}
