/*
 * Wraps two GET calls to the chat backend: one fetches an image-upload token and one fetches a
 * chat-history record. Each method fills a parameter map, builds an OKHttpOptions and hands it to
 * OKHttpUtil.accessNetwork, whose listener runs on the main thread. ChatUtil parses the raw
 * response text, and the result or a failure message goes to a ResultCallback. A null callback is
 * tolerated, and the request still runs. OKHttpUtil.init must have run first, because
 * accessNetwork depends on the client that init creates.
 */
package com.example.ccchatlibrary;

import android.content.Context;

import com.bokecc.sskt.base.bean.PicToken;
import com.bokecc.sskt.base.exception.ApiException;
import com.example.ccchatlibrary.net.OKHttpOptions;
import com.example.ccchatlibrary.net.OKHttpStatusListener;
import com.example.ccchatlibrary.net.OKHttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class ChatApi {
    /**
     * 获取图片上传Token
     *
     * @param userid     用户id
     * @param roomid     房间id
     * @param callBack   存放返回数据
     */
    static void requestPicToken(final Context context, final String userid, final String roomid, final ResultCallback<PicToken> callBack) {
        // The server receives roomid, userid and the fixed type chatimg as query parameters, which
        // OKHttpUtil appends in map iteration order.
        final Map<String, String> params = new HashMap<>();
        params.put("roomid", roomid);
        params.put("userid", userid);
        params.put("type", "chatimg");
        OKHttpOptions options = new OKHttpOptions.OKHttpOptionsBuilder().method(OKHttpOptions.GET).url(ApiUrls.ossTokenUrl).params(params).build();
        OKHttpUtil.accessNetwork(context, options, new OKHttpStatusListener() {
            @Override
            public void onFailed(int netCode, String errorMsg) {
                // Only the message is forwarded; the numeric netCode, for example 1001 when
                // offline, is not passed on.
                if (callBack != null) {
                    callBack.onFailed2(errorMsg);
                }
            }

            @Override
            public void onSuccessed(String responseResult) {
                try {
                    if (callBack != null) {
                        // Parsing happens only when a callback exists. A JSONException from
                        // ChatUtil is reported through onFailed2 with its message.
                        callBack.onSuccess(ChatUtil.parsePicToken(responseResult));
                    }
                } catch (JSONException e) {
                    if (callBack != null) {
                        callBack.onFailed2(e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * 获取聊天记录
     *
     * @param userid    验证ID
     * @param roomid    房间ID
     * @param sessionid sessionId
     * @param callBack  对外暴露的回调
     */
    static void requestViewInfo(final Context context, final String userid, final String roomid, final String sessionid, final ResultCallback<JSONObject> callBack) {
        Map<String, String> params = new HashMap<>();
        params.put("roomid", roomid);
        params.put("userid", userid);
        // The session id travels under the query key named key, not sessionid.
        params.put("key", sessionid);
        OKHttpOptions options = new OKHttpOptions.OKHttpOptionsBuilder().method(OKHttpOptions.GET).url("https://view.chatcloud.example/api/view/info").params(params).build();
        OKHttpUtil.accessNetwork(context, options, new OKHttpStatusListener() {

            @Override
            public void onFailed(int netCode, String errorMsg) {
                if (callBack != null) {
                    callBack.onFailed2(errorMsg);
                }
            }

            @Override
            public void onSuccessed(String responseResult) {
                try {
                    // Parsing runs before the callback check, so a malformed response is parsed
                    // and caught even when the callback is null. ApiException is handled the same
                    // way as JSONException.
                    JSONObject object = ChatUtil.parseChatHistoryInfo(responseResult);
                    if (callBack != null) {
                        callBack.onSuccess(object);
                    }
                } catch (JSONException | ApiException e) {
                    if (callBack != null) {
                        callBack.onFailed2(e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Result is the parsed payload type: PicToken for the token request and JSONObject for the
     * history request. Both methods are called on the main thread through OKHttpUtil's dispatch.
     */
    interface ResultCallback<Result> {
        /**
         * 网络请求成功调用
         *
         * @param result
         */
        void onSuccess(Result result);

        /**
         * 网络请求失败
         */
        void onFailed2(String errorMsg);
    }
}
