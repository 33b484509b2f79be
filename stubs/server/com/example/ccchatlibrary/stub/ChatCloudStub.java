// Stand-in for the chat cloud (api.chatcloud.example and view.chatcloud.example), which can't be had:
// a MockWebServer on this machine, reached through the JVM's https proxy and trust-store settings,
// that serves the upload token and the chat history from what it is asked and what addChat told it.
package com.example.ccchatlibrary.stub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatCloudStub {
    private static final String PASSWORD = "changeit";

    private final MockWebServer server = new MockWebServer();
    private final Map<String, List<JSONObject>> chatLogs = new ConcurrentHashMap<>();
    private SSLSocketFactory sslSocketFactory;

    private ChatCloudStub() {
    }

    /**
     * Starts the stand-in and points this JVM's https proxy and trust store at it; call it before OKHttpUtil.init().
     */
    public static ChatCloudStub start() throws IOException, GeneralSecurityException {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("localhost")
                .addSubjectAlternativeName("api.chatcloud.example")
                .addSubjectAlternativeName("view.chatcloud.example")
                .build();
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("chatcloud", certificate.certificate());
        File file = File.createTempFile("chatcloud", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            trustStore.store(out, PASSWORD.toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);

        ChatCloudStub stub = new ChatCloudStub();
        stub.sslSocketFactory = new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory();
        stub.server.useHttps(stub.sslSocketFactory, true);
        stub.server.setDispatcher(stub.new CloudDispatcher());
        stub.server.start();
        System.setProperty("https.proxyHost", stub.server.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(stub.server.getPort()));
        return stub;
    }

    /**
     * A line said in a room, as the real cloud would hold it.
     */
    public void addChat(String roomid, String userid, String content) throws JSONException {
        List<JSONObject> chatLog = chatLogs.get(roomid);
        if (chatLog == null) {
            chatLog = new CopyOnWriteArrayList<>();
            chatLogs.put(roomid, chatLog);
        }
        chatLog.add(new JSONObject().put("userid", userid).put("content", content)
                .put("time", String.valueOf(System.currentTimeMillis())));
    }

    /**
     * The stand-in's certificate, for a test's own server on localhost.
     */
    public SSLSocketFactory sslSocketFactory() {
        return sslSocketFactory;
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    private final class CloudDispatcher extends Dispatcher {
        @Override
        public MockResponse peek() {
            // each CONNECT tunnel turns to TLS once it is answered
            return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
        }

        @Override
        public MockResponse dispatch(RecordedRequest request) {
            if ("CONNECT".equals(request.getMethod())) {
                return new MockResponse();
            }
            HttpUrl url = request.getRequestUrl();
            try {
                if ("/api/oss/token".equals(url.encodedPath())) {
                    return token(url);
                } else if ("/api/view/info".equals(url.encodedPath())) {
                    return viewInfo(url);
                }
            } catch (JSONException e) {
                return new MockResponse().setResponseCode(500);
            }
            return new MockResponse().setResponseCode(404);
        }

        private MockResponse token(HttpUrl url) throws JSONException {
            String missing = missing(url, "roomid", "userid", "type");
            if (missing != null) {
                return fail(missing);
            }
            JSONObject data = new JSONObject()
                    .put("accessKeyId", UUID.randomUUID().toString())
                    .put("accessKeySecret", UUID.randomUUID().toString())
                    .put("securityToken", UUID.randomUUID().toString())
                    .put("expiration", String.valueOf(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1)))
                    .put("dir", url.queryParameter("type") + "/" + url.queryParameter("roomid") + "/");
            return ok(data);
        }

        private MockResponse viewInfo(HttpUrl url) throws JSONException {
            String missing = missing(url, "roomid", "userid", "key");
            if (missing != null) {
                return fail(missing);
            }
            String roomid = url.queryParameter("roomid");
            List<JSONObject> chatLog = chatLogs.get(roomid);
            JSONArray lines = new JSONArray(chatLog == null ? new ArrayList<JSONObject>() : chatLog);
            return ok(new JSONObject().put("roomid", roomid).put("chatLog", lines));
        }

        private String missing(HttpUrl url, String... names) {
            for (String name : names) {
                String value = url.queryParameter(name);
                if (value == null || value.isEmpty()) {
                    return name;
                }
            }
            return null;
        }

        private MockResponse ok(JSONObject data) throws JSONException {
            return new MockResponse().setBody(new JSONObject().put("result", "OK").put("data", data).toString());
        }

        private MockResponse fail(String missing) throws JSONException {
            return new MockResponse().setBody(new JSONObject().put("result", "FAIL")
                    .put("errorMsg", missing + " is missing").toString());
        }
    }
}
