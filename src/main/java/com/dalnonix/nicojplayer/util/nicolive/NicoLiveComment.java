/*
 * Turns a JSON response string into a list of comment server entries. It reads the "data" object,
 * then its messageServer.uri, name and threadId, and builds one CommentServerData with no thread
 * key or user id. The result always has at most one entry. A missing key or malformed JSON is
 * caught, printed and gives an empty list rather than an exception.
 */
package com.dalnonix.nicojplayer.util.nicolive;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NicoLiveComment {

    /**
     * メッセージサーバーのリストを返す.<br>
     *
     * @param responseString レスポンスの文字列
     * @return メッセージサーバーのリスト
     */
    public final ArrayList<CommentServerData> parseCommentServerDataList(String responseString) {
        ArrayList<CommentServerData> commentServerDatas = new ArrayList<>();

        // Any JSONException, from parsing or from a missing field, skips the add, so callers
        // should treat an empty list as a failed parse.
        try {
            //番組
            JSONObject program = (new JSONObject(responseString)).getJSONObject("data");

            //サーバー情報.
            String messageServerUri = program.getJSONObject("messageServer").getString("uri");
            String roomName = program.getString("name");
            String threadId = program.getString("threadId");
            // The program's "name" is used as the room name; the thread key and user id are left
            // null.
            CommentServerData commentServerData = new CommentServerData(messageServerUri, threadId, roomName, null, null);
            commentServerDatas.add(commentServerData);
        }
        catch(JSONException e) {
            e.printStackTrace();
        }

        return commentServerDatas;
    }
}
