/*
 * Seeds ChatCloudStub with chat lines taken from system properties. It then asks ChatApi for the
 * room's upload token and, once that answers, for the chat history, printing both. roomid, userid
 * and sessionid default to empty strings, which the server's missing-parameter check rejects, so
 * the failure branches print instead.
 */
package com.example.ccchatlibrary;

import android.content.Context;

import com.bokecc.sskt.base.bean.PicToken;
import com.example.ccchatlibrary.net.OKHttpUtil;
import com.example.ccchatlibrary.stub.ChatCloudStub;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: fetches a room's upload token and chat history from the stand-in chat cloud.
 * mvn -B -q test -Dtest=ChatExample -Droomid=r1 -Duserid=u1 -Dsessionid=s1 -Dchat="u1:hello|u2:hi"
 */
@RunWith(RobolectricTestRunner.class)
public class ChatExample {
    @Test
    public void run() throws Exception {
        String roomid = System.getProperty("roomid", "");
        ChatCloudStub stub = ChatCloudStub.start();
        // Splits the chat property on the pipe character and each piece at its first colon:
        // u1:hello|u2:hi gives u1 with hello and u2 with hi, and u1:a:b keeps a:b as the text.
        for (String line : System.getProperty("chat", "").split("\\|")) {
            int colon = line.indexOf(':');
            // Skips pieces with no colon (-1) and pieces with an empty user (0); the default empty
            // property gives one empty piece and adds nothing.
            if (colon > 0) {
                stub.addChat(roomid, line.substring(0, colon), line.substring(colon + 1));
            }
        }
        // Initialised only after the stub has started, since start changes the JVM's trust-store
        // and proxy properties.
        OKHttpUtil.init();

        Context context = RuntimeEnvironment.getApplication();
        // Counts answers from either callback; the count, not success, ends each wait.
        final AtomicInteger answers = new AtomicInteger();
        ChatApi.requestPicToken(context, System.getProperty("userid", ""), roomid, new ChatApi.ResultCallback<PicToken>() {
            @Override
            public void onSuccess(PicToken token) {
                System.out.println("token: dir=" + token.getDir() + " accessKeyId=" + token.getAccessKeyId()
                        + " accessKeySecret=" + token.getAccessKeySecret() + " securityToken=" + token.getSecurityToken()
                        + " expiration=" + token.getExpiration());
                answers.incrementAndGet();
            }

            @Override
            public void onFailed2(String errorMsg) {
                System.out.println("token failed: " + errorMsg);
                answers.incrementAndGet();
            }
        });
        // Waiting for the first answer before sending the second request keeps the printed output
        // in order.
        MainLooper.idleUntil(() -> answers.get() == 1);

        ChatApi.requestViewInfo(context, System.getProperty("userid", ""), roomid, System.getProperty("sessionid", ""),
                new ChatApi.ResultCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject info) {
                        System.out.println("history of " + info.optString("roomid") + ":");
                        JSONArray chatLog = info.optJSONArray("chatLog");
                        // optJSONArray gives null when chatLog is absent, and the loop condition
                        // treats that as no lines.
                        for (int i = 0; chatLog != null && i < chatLog.length(); i++) {
                            JSONObject line = chatLog.optJSONObject(i);
                            System.out.println("  " + line.optString("userid") + ": " + line.optString("content"));
                        }
                        answers.incrementAndGet();
                    }

                    @Override
                    public void onFailed2(String errorMsg) {
                        System.out.println("history failed: " + errorMsg);
                        answers.incrementAndGet();
                    }
                });
        MainLooper.idleUntil(() -> answers.get() == 2);
        stub.shutdown();
    }
}
