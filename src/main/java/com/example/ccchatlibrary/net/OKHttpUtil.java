/*
 * Static HTTP helper on top of OkHttp; init() must run before any request, because only init()
 * sets the shared client and the main-thread Handler. accessNetwork routes an OKHttpOptions to a
 * GET, JSON POST or form POST builder, and the upload methods build a multipart POST. Built
 * requests go to enqueue(), which runs them asynchronously and maps each outcome to a status code.
 * dispatchResult() posts every code to the main thread: onSuccessed for 200, onFailed for other
 * codes and nothing for 2001 (cancelled). The other codes are 1001 no network, 1002 request
 * failure, 1003 non-2xx response and 1004 bad URL.
 */
package com.example.ccchatlibrary.net;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionSpec;
import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.TlsVersion;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

public class OKHttpUtil {
    private OKHttpUtil() {
        // Throwing here means the class can never be instantiated; all members are static.
        throw new UnsupportedOperationException();
    }

    private static final String TAG = OKHttpUtil.class.getSimpleName();

    /**
     * Set only by init() and used by enqueue(), so a request sent before init() hits a null
     * client.
     */
    private static OkHttpClient httpClient;

    /**
     * Main-looper Handler, also set only by init(); dispatchResult posts every listener call
     * through it.
     */
    private static Handler mainHandler;

    private static final class NoCacheInterceptor implements Interceptor {

        @Override
        public Response intercept(@NonNull Chain chain) throws IOException {
            Request request = chain.request();
            Response response = chain.proceed(request);
            return response.newBuilder()
                    .header("Cache-Control", new CacheControl.Builder().noCache().build().toString())
                    .removeHeader("Pragma")
                    .build();
        }
    }

    public static void init() {
        // The read, connect and write timeouts are each 10 seconds. retryOnConnectionFailure is
        // set here and again below with the same value.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .readTimeout(10000, TimeUnit.MILLISECONDS)
                .connectTimeout(10000, TimeUnit.MILLISECONDS)
                .writeTimeout(10000, TimeUnit.MILLISECONDS);

        // 添加网络日志窗, 可选颗粒度为 NONE <= BASIC <= HEADERS <= BODY
        HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor();
        // The interceptor stays in the chain, but at level NONE it logs nothing.
        logInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        builder.addInterceptor(logInterceptor);
        builder.addNetworkInterceptor(new NoCacheInterceptor());

        // 适配对https的访问
        ConnectionSpec specModernTls = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0).build();
        ConnectionSpec specCompatibleTls = new ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS).build();
        List<ConnectionSpec> specs = new ArrayList<>();
        specs.add(specCompatibleTls);
        specs.add(specModernTls);
        specs.add(ConnectionSpec.CLEARTEXT);
        builder.connectionSpecs(specs);
        builder.retryOnConnectionFailure(true);

        httpClient = builder.build();
        // Created here and not at class load, so dispatchResult works only after init().
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * @param options       请求属性
     * @param statusListener 网络请求监听
     */
    public static Call accessNetwork(@NonNull Context context, @NonNull OKHttpOptions options, OKHttpStatusListener statusListener) {
        // When NetUtil reports no network, no request is built, code 1001 is dispatched and null
        // is returned instead of a Call.
        if (NetUtil.isNetworkAvailable(context)) {
            // Any method value other than POST, including 0 from a builder whose method() was
            // never called, falls through to GET.
            if (options.getMethod() == OKHttpOptions.POST) {
                if (options.getPostType() == OKHttpOptions.POST_JSON)
                    return postJson(options, statusListener);
                 else
                    return postForm(options, statusListener);
            }
            return getRequest(options, statusListener);
        } else {
            dispatchResult(1001, null, "\u8bbe\u5907\u6ca1\u6709\u8fde\u63a5\u5230\u7f51\u7edc,\u8bf7\u68c0\u67e5!!!", statusListener);
        }
        return null;
    }

    /**
     * 文件上传
     *
     * @param url             提交的地址
     * @param file            需要上传的文件
     * @param params          需要提交的参数
     * @param statusListener         网络请求监听
     * @param progressListener 进度监听
     */
    private static void uploadFile(Context context, String url, File file, Map<String, String> params, OKHttpStatusListener statusListener, ProgressListener progressListener) {
        // Both checks throw on the caller's thread; they do not report through the listener.
        if (TextUtils.isEmpty(url)) {
            throw new NullPointerException("url is null");
        }
        if (file == null) {
            throw new NullPointerException("file is null");
        }
        if (NetUtil.isNetworkAvailable(context)) {
            MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    bodyBuilder.addFormDataPart(entry.getKey(), entry.getValue());
                }
            }
            String filename = file.getName();
            // The file goes under the form field named file with media type image/jpeg, whatever
            // its real content. Fields from params come before it in the multipart body.
            bodyBuilder.addFormDataPart("file", filename, RequestBody.create(MediaType.parse("image/jpeg"), file));

            RequestBody requestBody;
            // With a progress listener, the built multipart body is handed to
            // BodyFactory.getBodyWithProgress along with the listener; without one, it is sent as
            // is.
            if (progressListener == null) {
                requestBody = bodyBuilder.build();
            } else {
                requestBody = BodyFactory.getBodyWithProgress(bodyBuilder.build(), progressListener);
            }
            // The URL is used exactly as given, without toHttps. Unlike accessNetwork, this path
            // returns no Call to the caller.
            Request request = new Request.Builder().url(url).post(requestBody).build();
            enqueue(request, statusListener);
        } else {
            dispatchResult(1001, null, "\u8bbe\u5907\u6ca1\u6709\u8fde\u63a5\u5230\u7f51\u7edc,\u8bf7\u68c0\u67e5!!!", statusListener);
        }
    }

    /**
     * 文件上传 返回进度监听
     *
     * @param url             提交的地址
     * @param file            需要上传的文件
     * @param params          需要提交的参数
     * @param statusListener         网络请求监听
     * @param progressListener 进度监听
     */
    public static void updateFileWithProgress(final Context context, String url, File file, Map<String, String> params, OKHttpStatusListener statusListener, ProgressListener progressListener) {
        uploadFile(context, url, file, params, statusListener, progressListener);
    }

    /**
     * 文件上传
     *
     * @param url             提交的地址
     * @param file            需要上传的文件
     * @param params          需要提交的参数
     * @param statusListener         网络请求监听
     */
    public static void updateFile(final Context context, String url, File file, Map<String, String> params, OKHttpStatusListener statusListener) {
        uploadFile(context, url, file, params, statusListener, null);
    }

    /**
     * 将http URL转换为https
     */
    private static String toHttps(String url) {
        if (!url.startsWith("https://") && url.startsWith("http:")) {
            url = "https" + url.substring(url.indexOf(":"));
        }
        return url;
    }
    /**
     * 解析post请求
     *
     * @param options        平台请求选项
     * @param statusListener 请求状态监听
     */
    private static Call postForm(OKHttpOptions options, OKHttpStatusListener statusListener) {

        if (TextUtils.isEmpty(options.getUrl())) {
            dispatchResult(1004, null, "url == null", statusListener);
        }

        FormBody.Builder formBuilder = new FormBody.Builder();
        // Each parameter becomes a URL-encoded form field. With null or empty params the form body
        // is empty, but it is still POSTed.
        if (options.getParams() != null && options.getParams().size() >= 1) {
            for (Map.Entry<String, String> param : options.getParams().entrySet()) {
                formBuilder.add(param.getKey(), param.getValue());
            }
        }
        RequestBody body = formBuilder.build(); // 设置请求参数
        Request.Builder builder = new Request.Builder()
                .post(body).url(toHttps(options.getUrl()));

        return enqueue(builder.build(), statusListener);
    }

    private static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    /**
     * 解析post请求并以json格式发送数据
     * @param options           平台请求选项
     * @param statusListener    请求状态监听
     */
    private static Call postJson(OKHttpOptions options, OKHttpStatusListener statusListener) {
        if (TextUtils.isEmpty(options.getUrl())) {
            dispatchResult(1004, null, "url == null", statusListener);
        }
        JSONObject jsonObject = new JSONObject();
        if (options.getParams() != null && options.getParams().size() >= 1) {
            for (Map.Entry<String, String> param : options.getParams().entrySet()) {
                try {
                    // Every value is put as a string, so the server sees JSON strings even for
                    // numeric text. A JSONException only prints a stack trace, and that entry is
                    // left out.
                    jsonObject.put(param.getKey(), param.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // With no params the body is the empty object {}.
        RequestBody body = RequestBody.create(jsonMediaType, jsonObject.toString());
        Request.Builder builder = new Request.Builder()
                .post(body).url(toHttps(options.getUrl()));

        return enqueue(builder.build(), statusListener);
    }

    /**
     * 解析get请求
     *
     * @param options        平台请求选项
     * @param statusListener 请求状态监听
     */
    private static Call getRequest(OKHttpOptions options, OKHttpStatusListener statusListener) {
        // 正常网络请求返回一个对应的 Call 实例 ,特殊情况返回Null
        if (TextUtils.isEmpty(options.getUrl())) {
            dispatchResult(1004, null, "url == null", statusListener);
        }
        // The scheme is upgraded before the parameters are appended, so the query string ends up
        // on the https URL.
        String url = toHttps(options.getUrl());
        if (options.getParams() != null && options.getParams().size() >= 1) {
            url = appendParams(url, options.getParams());
        }
        try {
            Request.Builder builder = new Request.Builder().get().url(url);
            // This no-cache request header works alongside NoCacheInterceptor, which rewrites the
            // response headers.
            return enqueue(builder.cacheControl(new CacheControl.Builder().noCache().build()).build(), statusListener);
        } catch (IllegalArgumentException | NullPointerException e) {
            // IllegalArgumentException URL 格式不规范
            // NullPointerException URL本身为空异常
            dispatchResult(1004, null, e.getMessage(), statusListener);
            return null;
        }
    }

    /**
     * 统一处理call
     * @param request        请求体
     * @param statusListener 请求状态回调
     */
    private static Call enqueue(Request request, final OKHttpStatusListener statusListener) {
        // Each request gets a new Call on the shared client, and the Call is returned at once. If
        // the caller cancels it, the callbacks below produce 2001 and the listener hears nothing.
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp calls these methods on its own worker thread. The status code is chosen
                // here and delivered on the main thread by dispatchResult.
                if (call.isCanceled()) {
                    dispatchResult(2001, null, null, statusListener);
                } else {
                    dispatchResult(1002, null, "\u8bf7\u6c42\u5931\u8d25,\u8bf7\u91cd\u8bd5", statusListener);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (call.isCanceled()) {
                    dispatchResult(2001, null, null, statusListener);
                } else if (response.isSuccessful()) {
                    // The body is read fully into a string on the worker thread before dispatch,
                    // because the response is closed right after.
                    dispatchResult(200, response.body().string(), null, statusListener);
                } else {
                    // Any non-2xx status, for example 404 or 500, is reported as 1003 with a fixed
                    // message. The actual status code and body are not passed on.
                    dispatchResult(1003, null, "\u54cd\u5e94\u5931\u8d25", statusListener);
                }
                // Releases the response after whichever branch ran.
                response.close();

            }
        });
        return call;
    }

    /**
     * 添加请求参数
     *
     * @param params 请求参数
     */
    private static String appendParams(String url, Map<String, String> params) {
        // Callers pass only non-empty maps, because removing the trailing & needs at least one
        // entry. Example: {type=chatimg, roomid=r 1} yields type=chatimg&roomid=r%201 (in map
        // iteration order), appended after ?.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            sb.append(Uri.encode(entry.getKey()));
            sb.append("=");
            sb.append(Uri.encode(entry.getValue()));
            sb.append("&");
        }
        sb.delete(sb.length() - 1, sb.length());
        return url + "?" + sb.toString();
    }

    /**
     * 在主线程回调返回的错误状态和结果
     *
     * @param code           状态码
     * @param result         返回的结果
     * @param errorMsg 当code出现错误的时候,返回的错误信息
     * @param statusListener        网络请求回调
     */
    private static void dispatchResult(final int code, final String result, final String errorMsg, final OKHttpStatusListener statusListener) {
        // The whole body, including the null-listener check, runs later on the main thread, so
        // listeners are never called on OkHttp's threads.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (statusListener == null) {
                    return;
                }
                if (code == 200) {
                    statusListener.onSuccessed(result);
                } else if (code != 2001) {
                    statusListener.onFailed(code, errorMsg);
                }
            }
        });
    }
}
