/*
 * Turns the JSON text of two server answers into results: an upload token read from the data
 * object, and the chat-history data object, which is returned only when the result field is OK.
 */
package com.example.ccchatlibrary;

import com.bokecc.sskt.base.bean.PicToken;
import com.bokecc.sskt.base.exception.ApiException;

import org.json.JSONException;
import org.json.JSONObject;

final class ChatUtil {
    private ChatUtil() {
        throw new UnsupportedOperationException();
    }

    /**
     * 解析图片上传的Token, 失败的响应没有data, 抛出JSONException
     */
    static PicToken parsePicToken(String responseResult) throws JSONException {
        // A missing data object or any missing one of the five fields below throws JSONException,
        // so no half-filled token is returned.
        JSONObject data = new JSONObject(responseResult).getJSONObject("data");
        PicToken picToken = new PicToken();
        picToken.setAccessKeyId(data.getString("accessKeyId"));
        picToken.setAccessKeySecret(data.getString("accessKeySecret"));
        picToken.setSecurityToken(data.getString("securityToken"));
        picToken.setExpiration(data.getString("expiration"));
        picToken.setDir(data.getString("dir"));
        return picToken;
    }

    /**
     * 解析聊天记录, result不为OK时抛出ApiException
     */
    static JSONObject parseChatHistoryInfo(String responseResult) throws JSONException, ApiException {
        JSONObject object = new JSONObject(responseResult);
        // optString gives an empty string when result is absent, so only the exact text OK passes;
        // errorMsg likewise becomes empty when absent.
        if (!"OK".equals(object.optString("result"))) {
            throw new ApiException(object.optString("errorMsg"));
        }
        return object.getJSONObject("data");
    }
}
