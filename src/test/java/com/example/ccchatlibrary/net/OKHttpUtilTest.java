/*
 * Checks OKHttpUtil's request building, failure codes, multipart uploads and progress reports
 * against a MockWebServer on localhost under Robolectric. Every test aims at that server through
 * options or uploadUrl. It then waits in Status.await, which pumps the main looper until the
 * listener has set a non-zero code. ChatCloudStub is started first for its certificate and JVM
 * trust settings, and the test server serves https with that same certificate.
 */
package com.example.ccchatlibrary.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.example.ccchatlibrary.MainLooper;
import com.example.ccchatlibrary.stub.ChatCloudStub;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OKHttpUtilTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private ChatCloudStub stub;

    @Before
    public void setUp() throws Exception {
        stub = ChatCloudStub.start();
        OKHttpUtil.init();
        // false makes the server speak TLS directly instead of acting as a tunnelling proxy.
        server.useHttps(stub.sslSocketFactory(), false);
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        stub.shutdown();
    }

    @Test
    public void getSendsParamsInQueryAndAnswersOnMainThread() throws Exception {
        server.enqueue(new MockResponse().setBody("pong"));
        // GET with POST_JSON shows that the post type does not apply to GET: both params go into
        // the query string, and the answer must arrive on the main thread.
        Status status = request(options(OKHttpOptions.GET, OKHttpOptions.POST_JSON));

        RecordedRequest request = server.takeRequest();
        assertEquals("GET", request.getMethod());
        assertEquals("1", request.getRequestUrl().queryParameter("a"));
        assertEquals("2", request.getRequestUrl().queryParameter("b"));
        assertEquals(200, status.code);
        assertEquals("pong", status.body);
        assertTrue(status.onMainThread);
    }

    @Test
    public void postJsonSendsParamsAsJsonObject() throws Exception {
        server.enqueue(new MockResponse());
        // An empty MockResponse has status 200, which Status records for any success.
        assertEquals(200, request(options(OKHttpOptions.POST, OKHttpOptions.POST_JSON)).code);

        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        // startsWith allows a charset suffix after application/json.
        assertTrue(request.getHeader("Content-Type").startsWith("application/json"));
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("1", body.getString("a"));
        assertEquals("2", body.getString("b"));
    }

    @Test
    public void postFormSendsParamsFormEncoded() throws Exception {
        server.enqueue(new MockResponse());
        // POST_FROM selects a form-encoded body; field order is not fixed, so the test only checks
        // that a=1 and b=2 are present.
        assertEquals(200, request(options(OKHttpOptions.POST, OKHttpOptions.POST_FROM)).code);

        RecordedRequest request = server.takeRequest();
        assertEquals("application/x-www-form-urlencoded", request.getHeader("Content-Type"));
        List<String> fields = Arrays.asList(request.getBody().readUtf8().split("&"));
        assertTrue(fields.containsAll(Arrays.asList("a=1", "b=2")));
    }

    @Test
    public void failuresReportTheirCodes() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network the test expects 1001 before anything is sent, as the zero
        // request count shows.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals(1001, request(options(OKHttpOptions.GET, OKHttpOptions.POST_JSON)).code);
        assertEquals(0, server.getRequestCount());

        // Puts the saved network info back so that the next two requests reach a socket.
        shadowOf(manager).setActiveNetworkInfo(network);
        server.enqueue(new MockResponse().setResponseCode(404));
        // A 404 answer must reach onFailed with 1003 rather than onSuccessed.
        assertEquals(1003, request(options(OKHttpOptions.GET, OKHttpOptions.POST_JSON)).code);

        // After shutdown the port no longer accepts connections, and the test expects 1002 for
        // that.
        server.shutdown();
        assertEquals(1002, request(options(OKHttpOptions.GET, OKHttpOptions.POST_JSON)).code);
    }

    @Test
    public void updateFileSendsParamsAndFilePart() throws Exception {
        File file = folder.newFile("photo.jpg");
        Files.write(file.toPath(), "jpeg bytes".getBytes("UTF-8"));
        server.enqueue(new MockResponse());
        Status status = new Status();
        OKHttpUtil.updateFile(context, uploadUrl(), file, Collections.singletonMap("roomid", "r1"), status);
        status.await();

        String body = server.takeRequest().getBody().readUtf8();
        // Each params entry must become its own form part, and Content-Length 2 is the length of
        // r1; the file part must carry the file name and the type image/jpeg.
        assertTrue(body.contains("name=\"roomid\"\r\nContent-Length: 2\r\n\r\nr1\r\n"));
        assertTrue(body.contains("name=\"file\"; filename=\"photo.jpg\"\r\nContent-Type: image/jpeg"));
        assertTrue(body.contains("\r\n\r\njpeg bytes\r\n"));
    }

    @Test
    public void updateFileWithProgressReportsStartAndFinish() throws Exception {
        // One tiny and one larger file, each needing exactly one onProgressStart whose total
        // equals the body size the server received, and exactly one onProgressFinish.
        for (int size : new int[] {10, 20000}) {
            File file = folder.newFile(size + ".jpg");
            Files.write(file.toPath(), new byte[size]);
            Progress progress = new Progress();
            server.enqueue(new MockResponse());
            Status status = new Status();
            // params may be null here.
            OKHttpUtil.updateFileWithProgress(context, uploadUrl(), file, null, status, progress);
            status.await();

            assertEquals(Collections.singletonList(server.takeRequest().getBodySize()), progress.starts);
            assertEquals(1, progress.finishes);
        }
    }

    @Test
    public void progressResponseBodyReportsBytesReadSoFar() throws Exception {
        Progress progress = new Progress();
        // A length of -1 means unknown, yet the last reported change must still equal all 20000
        // bytes read, with exactly one finish.
        new ProgressResponseBody(ResponseBody.create(null, -1, new Buffer().write(new byte[20000])), progress).bytes();

        assertEquals(20000L, (long) progress.changes.get(progress.changes.size() - 1));
        assertEquals(1, progress.finishes);
    }

    @Test(expected = NullPointerException.class)
    public void buildWithoutUrlThrows() {
        // A builder with a method but no url must throw NullPointerException at build.
        new OKHttpOptions.OKHttpOptionsBuilder().method(OKHttpOptions.GET).build();
    }

    /**
     * Every request goes to /chat on the test server with a=1 and b=2, which the tests look for in
     * the query, the JSON body or the form body.
     */
    private OKHttpOptions options(int method, int postType) {
        return new OKHttpOptions.OKHttpOptionsBuilder().method(method).postType(postType)
                .url("http://localhost:" + server.getPort() + "/chat").param("a", "1").param("b", "2").build();
    }

    /**
     * Uploads use https, which the test server serves with ChatCloudStub's certificate.
     */
    private String uploadUrl() {
        return "https://localhost:" + server.getPort() + "/upload";
    }

    private Status request(OKHttpOptions options) throws Exception {
        Status status = new Status();
        OKHttpUtil.accessNetwork(context, options, status);
        status.await();
        return status;
    }

    /**
     * Records every progress callback: the start totals, the byte counts from changes, and how
     * many finishes came.
     */
    private static final class Progress implements ProgressListener {
        final List<Long> starts = new CopyOnWriteArrayList<>();
        final List<Long> changes = new CopyOnWriteArrayList<>();
        volatile int finishes;

        @Override
        public void onProgressStart(long totalBytes) {
            starts.add(totalBytes);
        }

        @Override
        public void onProgressChanged(long numBytes, long totalBytes) {
            changes.add(numBytes);
        }

        @Override
        public void onProgressFinish() {
            finishes++;
        }
    }

    /**
     * code stays 0 until a callback comes, then holds 200 for success or the failure code;
     * onMainThread records where that callback ran.
     */
    private static final class Status implements OKHttpStatusListener {
        int code;
        String body;
        boolean onMainThread;

        @Override
        public void onFailed(int netCode, String errorMsg) {
            code = netCode;
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
        }

        @Override
        public void onSuccessed(String responseResult) {
            body = responseResult;
            // Success reuses onFailed with 200 so that the code and the thread check are set in
            // one place; body stays null on failure.
            onFailed(200, null);
        }

        void await() throws Exception {
            MainLooper.idleUntil(() -> code != 0);
        }
    }
}
