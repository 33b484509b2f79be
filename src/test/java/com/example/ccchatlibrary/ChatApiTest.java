/*
 * Runs ChatApi's token and chat-history requests end to end against ChatCloudStub under
 * Robolectric, checking what each callback receives. Each test starts a fresh stub, then
 * initialises OKHttpUtil, and shuts the stub down afterwards. Result catches the answer, and its
 * await pumps the paused main looper until a callback arrives.
 */
package com.example.ccchatlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.bokecc.sskt.base.bean.PicToken;
import com.example.ccchatlibrary.net.OKHttpUtil;
import com.example.ccchatlibrary.stub.ChatCloudStub;

import java.io.ByteArrayOutputStream;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatApiTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ChatCloudStub stub;

    @Before
    public void setUp() throws Exception {
        // Started before OKHttpUtil.init, since start sets the JVM's trust-store and https proxy
        // properties.
        stub = ChatCloudStub.start();
        OKHttpUtil.init();
    }

    @After
    public void tearDown() throws Exception {
        stub.shutdown();
    }

    @Test
    public void requestPicTokenGivesTheRoomsToken() throws Exception {
        // Captures what OkHttpClient's java.util.logging logger writes during the request, so the
        // test can check that the secret never appears in it.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
        Logger logger = Logger.getLogger(OkHttpClient.class.getName());
        logger.addHandler(handler);
        Result<PicToken> result = new Result<>();
        ChatApi.requestPicToken(context, "u1", "r1", result);

        PicToken token = result.await().value;
        // Removed and then flushed before the log is read, because StreamHandler buffers its
        // output.
        logger.removeHandler(handler);
        handler.flush();
        assertFalse(log.toString("UTF-8").contains(token.getAccessKeySecret()));
        // ChatCloudStub builds dir as type/roomid/, so this also checks that ChatApi asked with
        // type chatimg for room r1.
        assertEquals("chatimg/r1/", token.getDir());
        assertFalse(token.getAccessKeyId().isEmpty());
        assertFalse(token.getAccessKeySecret().isEmpty());
        assertFalse(token.getSecurityToken().isEmpty());
    }

    @Test
    public void requestViewInfoGivesTheRoomsLinesInOrder() throws Exception {
        // Room r2's line must be left out, and r1's two lines must come back in the order they
        // were added.
        stub.addChat("r1", "u1", "hello");
        stub.addChat("r2", "u3", "elsewhere");
        stub.addChat("r1", "u2", "hi");
        Result<JSONObject> result = new Result<>();
        ChatApi.requestViewInfo(context, "u1", "r1", "s1", result);

        JSONArray chatLog = result.await().value.getJSONArray("chatLog");
        assertEquals(2, chatLog.length());
        assertEquals("hello", chatLog.getJSONObject(0).getString("content"));
        assertEquals("u2", chatLog.getJSONObject(1).getString("userid"));
        assertEquals("hi", chatLog.getJSONObject(1).getString("content"));
    }

    @Test
    public void failedAnswersReachOnFailed2() throws Exception {
        Result<PicToken> token = new Result<>();
        // With an empty userid ChatCloudStub answers FAIL with no data; the test only requires
        // that some error message arrives.
        ChatApi.requestPicToken(context, "", "r1", token);
        assertNotNull(token.await().errorMsg);

        Result<JSONObject> history = new Result<>();
        // An empty session id leaves the key parameter empty, and the server's own errorMsg text
        // must come through unchanged.
        ChatApi.requestViewInfo(context, "u1", "r1", "", history);
        assertEquals("key is missing", history.await().errorMsg);
    }

    /**
     * Holds the value or the error message from whichever callback fires, and sets done, which
     * await polls between runs of the main looper.
     */
    private static final class Result<T> implements ChatApi.ResultCallback<T> {
        T value;
        String errorMsg;
        boolean done;

        @Override
        public void onSuccess(T result) {
            value = result;
            done = true;
        }

        @Override
        public void onFailed2(String errorMsg) {
            this.errorMsg = errorMsg;
            done = true;
        }

        /**
         * Gives up after MainLooper's 15-second bound with an AssertionError.
         */
        Result<T> await() throws Exception {
            MainLooper.idleUntil(() -> done);
            return this;
        }
    }
}
