/*
 * Opens a live programme in steps that must come in order. First the watch page is fetched for a
 * session, and its embedded JSON is decoded. initNicoLiveData then keeps the title, the WebSocket
 * URL and the vpos base, and connectWebSocket opens the watch socket. That socket's room message
 * leads to connectMessageServer, whose chat frames go through addChat into mRules. The rules
 * filter each chat and queue it for poll, and mRules signals each addition through the listener
 * set up in the constructor. All socket callbacks run on OkHttp threads, which is why the shared
 * fields are volatile. Errors reach the EventListener through dispatchOnOccurredError, which stays
 * silent once close has run.
 */
package com.dalnonix.nicojplayer.util.nicolive;

import android.text.TextUtils;

import com.dalnonix.nicojplayer.LiveMessageLoader;
import com.dalnonix.nicojplayer.LiveMessageLoaderInterface;
import com.dalnonix.nicojplayer.MessageChat;
import com.dalnonix.nicojplayer.NgCommandRegistry;
import com.dalnonix.nicojplayer.NgIdRegistry;
import com.dalnonix.nicojplayer.NgWordRegistry;
import com.dalnonix.nicojplayer.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 生放送の視聴ページから番組情報を取り出し、視聴WebSocketとメッセージサーバーのWebSocketに接続する.<br>
 * 届いたコメントは LiveMessageLoader と同じNGルールを通してから poll() で取り出せるようにする.
 */
public class NicoLiveHTML {

    /**
     * The programme or channel ID is appended directly, so "lv123" gives the watch page for lv123.
     */
    private static final String WATCH_URL = "https://live.nicovideo.jp/watch/";

    /**
     * <script id="embedded-data" data-props="..."> の data-props を取り出す.
     */
    private static final Pattern PATTERN_EMBEDDED_DATA =
            Pattern.compile("<script\\s+id=\"embedded-data\"\\s+data-props=\"([^\"]*)\"");

    /**
     * Listener callbacks come on OkHttp's threads. onAddedMessage fires once for each queued chat.
     */
    public interface EventListener {
        /**
         * Receives socket closes, failures and a room message without servers, each as a text
         * line.
         */
        void onOccurredError(String message);
        void onAddedMessage();
    }

    /**
     * One client serves the page request and both WebSockets, so they share its connection pool
     * and threads.
     */
    private final OkHttpClient mClient = new OkHttpClient();

    /**
     * Holds the NG settings and the queue. Each chat is handed to its reader, so the live stream
     * meets exactly the rules of the socket loader (NG ID, NG word and auto-add, NG command,
     * length limit with the AA exception, lawn mowers, /info-style prefixes).
     */
    private final LiveMessageLoader mRules = new LiveMessageLoader(null, null, null, null, null, null, 0, null);

    /**
     * Written by the caller and read on socket threads, so volatile makes a new listener visible
     * to them.
     */
    private volatile EventListener mEventListener = null;

    /**
     * These three fields are set only by initNicoLiveData; connectWebSocket needs the URL and
     * sendPOSTWebSocketComment needs the base time.
     */
    private String mProgramTitle;   // 番組タイトル
    private String mWebSocketUrl;   // 視聴WebSocketのURL
    private long mVposBaseTime;     // vposの基準時刻 (秒)

    /**
     * Both sockets are set on the calling thread and cleared to null in their own close and
     * failure callbacks.
     */
    private volatile WebSocket mWatchSocket = null;
    private volatile WebSocket mMessageSocket = null;
    /**
     * Set by close(), so the sockets closing on purpose do not report an error.
     */
    private volatile boolean mClosed = false;

    public NicoLiveHTML() {
        // Only onAddedMessage is passed on. The loader's own finish, error and connect events are
        // dropped, and errors here come from the sockets through dispatchOnOccurredError instead.
        mRules.setEventListener(new LiveMessageLoaderInterface.EventListener() {
            @Override
            public void onFinished(LiveMessageLoaderInterface loader) {
            }

            @Override
            public void onOccurredError(LiveMessageLoaderInterface loader, String errorMessage) {
            }

            @Override
            public void onAddedMessage(LiveMessageLoaderInterface loader) {
                // Reading the field once means a concurrent setEventListener(null) cannot slip in
                // between the check and the call.
                EventListener listener = mEventListener;
                if (listener != null) {
                    listener.onAddedMessage();
                }
            }

            @Override
            public void onConnected(LiveMessageLoaderInterface loader) {
            }
        });
    }

    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }

    /**
     * 視聴ページを取得する.
     *
     * @param id 番組ID (lvNNN) またはチャンネルID (chNNN)
     * @param userSession user_session クッキーの値
     */
    public Response getNicoLiveHTML(String id, String userSession) throws IOException {
        Request request = new Request.Builder()
                .url(WATCH_URL + id)
                .header("Cookie", "user_session=" + userSession)
                .build();
        // execute blocks until the server answers, and the caller owns the returned Response and
        // its body.
        return mClient.newCall(request).execute();
    }

    /**
     * 視聴ページの embedded-data を JSON にする. It throws when the page has none.
     */
    public JSONObject nicoLiveHTMLtoJSONObject(String html) throws JSONException {
        Matcher m = PATTERN_EMBEDDED_DATA.matcher(html);
        if (!m.find()) {
            throw new JSONException("embedded-data not found");
        }
        // The attribute value is HTML-escaped, so entities are decoded before parsing;
        // {&quot;a&quot;:1} becomes {"a":1}.
        return new JSONObject(Util.convertHtmlEscapedCharacter(m.group(1)));
    }

    /**
     * 番組タイトル、視聴WebSocketのURL、vposの基準時刻を取り出す.
     */
    public void initNicoLiveData(JSONObject json) throws JSONException {
        // Each get call throws JSONException when its key is missing. The title can therefore
        // already be stored when a later field fails.
        JSONObject program = json.getJSONObject("program");
        mProgramTitle = program.getString("title");
        mVposBaseTime = program.getLong("vposBaseTime");
        mWebSocketUrl = json.getJSONObject("site").getJSONObject("relive").getString("webSocketUrl");
    }

    public String getProgramTitle() {
        return mProgramTitle;
    }

    /**
     * 視聴WebSocketに接続して startWatching を送る. The room message then opens the message
     * server. json is the page data initNicoLiveData took the URL from.
     */
    public void connectWebSocket(JSONObject json) throws JSONException {
        // The startWatching message is built before connecting, and onOpen sends it once the
        // handshake has completed.
        JSONObject stream = new JSONObject()
                .put("quality", "abr")
                .put("protocol", "hls")
                .put("latency", "low")
                .put("chasePlay", false);
        JSONObject room = new JSONObject()
                .put("protocol", "webSocket")
                .put("commentable", true);
        JSONObject data = new JSONObject()
                .put("stream", stream)
                .put("room", room)
                .put("reconnect", false);
        final String startWatching = new JSONObject()
                .put("type", "startWatching")
                .put("data", data)
                .toString();

        Request request = new Request.Builder().url(mWebSocketUrl).build();
        // newWebSocket returns at once and connects in the background, so a failure shows up later
        // in onFailure, not as an exception here.
        mWatchSocket = mClient.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                webSocket.send(startWatching);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                onWatchMessage(webSocket, text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answering the server's close with the same code completes the closing handshake,
                // after which onClosed runs.
                webSocket.close(code, null);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                // Clearing the field makes sendPOSTWebSocketComment throw until a new connection
                // is made.
                mWatchSocket = null;
                dispatchOnOccurredError("watch socket closed : " + code + " " + reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                mWatchSocket = null;
                dispatchOnOccurredError(t.toString());
            }
        });
    }

    private void onWatchMessage(WebSocket webSocket, String text) {
        try {
            // optString gives "" when the type is missing, so any message other than ping or room
            // is ignored.
            String type = new JSONObject(text).optString("type");
            if ("ping".equals(type)) {
                // Each ping is answered on the same socket with both pong and keepSeat.
                webSocket.send("{\"type\":\"pong\"}");
                webSocket.send("{\"type\":\"keepSeat\"}");
            } else if ("room".equals(type)) {
                ArrayList<CommentServerData> list = new NicoLiveComment().parseCommentServerDataList(text);
                if (list.isEmpty()) {
                    dispatchOnOccurredError("room data error");
                } else {
                    // Only the first server in the list is used, even when the room message names
                    // more than one.
                    connectMessageServer(list.get(0));
                }
            }
        } catch (JSONException e) {
            // Malformed JSON drops only that one message, and the socket stays open.
            e.printStackTrace();
        }
    }

    /**
     * メッセージサーバーに接続してスレッドを要求する.
     */
    private void connectMessageServer(CommentServerData commentServerData) throws JSONException {
        JSONObject thread = new JSONObject()
                .put("thread", commentServerData.getThreadId())
                .put("version", "20061206")
                .put("user_id", "guest")
                .put("res_from", -1)
                .put("with_global", 1)
                .put("scores", 1)
                .put("nicoru", 0);
        // The thread request goes out as a single JSON array frame, with the ping entries before
        // and after it.
        final String threadRequest = new JSONArray()
                .put(new JSONObject().put("ping", new JSONObject().put("content", "rs:0")))
                .put(new JSONObject().put("ping", new JSONObject().put("content", "ps:0")))
                .put(new JSONObject().put("thread", thread))
                .put(new JSONObject().put("ping", new JSONObject().put("content", "pf:0")))
                .put(new JSONObject().put("ping", new JSONObject().put("content", "rf:0")))
                .toString();

        Request request = new Request.Builder().url(commentServerData.getWebSocketUri()).build();
        mMessageSocket = mClient.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                webSocket.send(threadRequest);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                try {
                    // Only frames carrying a chat object are read; all other replies on this
                    // socket are ignored.
                    JSONObject chat = new JSONObject(text).optJSONObject("chat");
                    if (chat != null) {
                        addChat(chat);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(code, null);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                mMessageSocket = null;
                dispatchOnOccurredError("message socket closed : " + code + " " + reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                mMessageSocket = null;
                dispatchOnOccurredError(t.toString());
            }
        });
    }

    /**
     * Hands one chat to LiveMessageLoader's reader in the form its socket gave, e.g.
     * <chat vpos="100" no="5" date="1700000000" mail="184" user_id="u">text</chat>, which makes
     * the MessageChat, applies the rules and queues it.
     */
    private void addChat(JSONObject chat) {
        // optInt and optLong give 0 for missing fields. htmlEncode keeps the markup well formed,
        // so content "1<2" is written as "1&lt;2".
        String xml = "<chat vpos=\"" + chat.optInt("vpos") +
                "\" no=\"" + chat.optInt("no") +
                "\" date=\"" + chat.optLong("date") +
                "\" mail=\"" + TextUtils.htmlEncode(chat.optString("mail")) +
                "\" user_id=\"" + TextUtils.htmlEncode(chat.optString("user_id")) +
                "\">" + TextUtils.htmlEncode(chat.optString("content")) + "</chat>";
        try {
            // The catch covers both the checked encoding exception from getBytes and read errors
            // from the reader; either one drops only this chat.
            mRules.readAndCreateData(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * コメントを投稿する. vpos is in 1/100 s since vposBaseTime. A hex colour such as "00ff00"
     * is sent as "#00ff00".
     *
     * @throws IllegalStateException when the watch WebSocket is not connected
     */
    public void sendPOSTWebSocketComment(String text, String color, String size, String position, boolean anonymous) throws JSONException {
        // Reading the field once keeps a socket callback that clears it from causing a null in the
        // middle of the method.
        WebSocket webSocket = mWatchSocket;
        if (webSocket == null) {
            throw new IllegalStateException("not connected");
        }
        // Only exactly six hex digits are prefixed, so "red" and "#00ff00" are sent unchanged.
        if (color.matches("[0-9a-fA-F]{6}")) {
            color = "#" + color;
        }
        // Milliseconds since the base, divided by 10. A base of 1000 s and a clock of 1012345 ms
        // give 12345 / 10 = 1234.
        int vpos = (int)((System.currentTimeMillis() - mVposBaseTime * 1000) / 10);
        JSONObject data = new JSONObject()
                .put("text", text)
                .put("vpos", vpos)
                .put("isAnonymous", anonymous)
                .put("color", color)
                .put("size", size)
                .put("position", position);
        String message = new JSONObject()
                .put("type", "postComment")
                .put("data", data)
                .toString();
        // OkHttp's send returns false when the socket is closing or closed, or when its outgoing
        // queue is full.
        if (!webSocket.send(message)) {
            throw new IllegalStateException("not connected");
        }
    }

    public MessageChat poll() {
        // Reads from the queue in mRules, which addChat fills on socket threads.
        return mRules.poll();
    }

    /**
     * 両方のWebSocketを閉じる.
     */
    public void close() {
        // The flag is set before the sockets close, so the onClosed callbacks this close causes
        // report nothing.
        mClosed = true;
        WebSocket webSocket = mMessageSocket;
        if (webSocket != null) {
            // 1000 is the WebSocket code for a normal closure.
            webSocket.close(1000, null);
        }
        webSocket = mWatchSocket;
        if (webSocket != null) {
            webSocket.close(1000, null);
        }
    }

    private void dispatchOnOccurredError(String message) {
        EventListener listener = mEventListener;
        // After close, errors are dropped even when a listener is still set.
        if (!mClosed && listener != null) {
            listener.onOccurredError(message);
        }
    }

    public NgIdRegistry getNgIdRegistry() {
        // These NG accessors pass straight through to mRules, so each setting is held only there.
        return mRules.getNgIdRegistry();
    }

    public void setNgIdRegistry(NgIdRegistry ngIdRegistry) {
        mRules.setNgIdRegistry(ngIdRegistry);
    }

    public NgWordRegistry getNgWordRegistry() {
        return mRules.getNgWordRegistry();
    }

    public void setNgWordRegistry(NgWordRegistry ngWordRegistry) {
        mRules.setNgWordRegistry(ngWordRegistry);
    }

    public void setNgCommandRegistry(NgCommandRegistry ngCommandRegistry) {
        mRules.setNgCommandRegistry(ngCommandRegistry);
    }

    public void setDisableCommand(boolean disableCommand) {
        mRules.setDisableCommand(disableCommand);
    }

    public void setNgWordLength(int length) {
        mRules.setNgWordLength(length);
    }

    public void setNgWordLengthAA(boolean ngWordLengthAA) {
        mRules.setNgWordLengthAA(ngWordLengthAA);
    }

    public void setLawnMowersEnable(boolean enable) {
        mRules.setLawnMowersEnable(enable);
    }

    public void setLawnMowersString(String lawnMowersString) {
        mRules.setLawnMowersString(lawnMowersString);
    }
}
