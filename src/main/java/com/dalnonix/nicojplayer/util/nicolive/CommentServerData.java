/*
 * Immutable holder for one comment server's connection data. It has a WebSocket URI, thread id,
 * room name, thread key and user id, all set once in the constructor and only read through final
 * getters. NicoLiveComment creates it with only the URI, thread id and room name, passing null for
 * the thread key and user id. Callers must therefore expect those two to be null.
 */
package com.dalnonix.nicojplayer.util.nicolive;

/**
 * コメントサーバーの接続データ.
 */
public class CommentServerData {
    /** ウェブソケットサーバーのURI. */
    private final String webSocketUri;
    /** スレッドID. */
    private final String threadId;

    /** 部屋名. */
    private final String roomName;
    /** スレッドキー. */
    private final String threadKey;
    /** ユーザーID. */
    private final String userId;

    public final String getWebSocketUri() {
        return webSocketUri;
    }

    public final String getThreadId() {
        return threadId;
    }

    public final String getRoomName() {
        return roomName;
    }

    public final String getThreadKey() {
        return threadKey;
    }

    public final String getUserId() {
        return userId;
    }

    /**
     * コンストラクタ.
     */
    public CommentServerData(String webSocketUri, String threadId, String roomName, String threadKey, String userId) {
        this.webSocketUri = webSocketUri;
        this.threadId = threadId;
        this.roomName = roomName;
        this.threadKey = threadKey;
        this.userId = userId;
    }
}
