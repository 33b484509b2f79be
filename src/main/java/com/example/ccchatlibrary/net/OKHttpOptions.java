/*
 * Holds the settings for one HTTP request (URL, method, POST body format and parameters), which
 * OKHttpUtil.accessNetwork reads to choose and build the call. Instances come only from
 * OKHttpOptionsBuilder.build() or clone(), because the constructor is private. There are no
 * setters, so the settings are fixed once built. build() refuses an empty URL. Parameter maps are
 * shared by reference, not copied, between the builder, the options it builds and their clones.
 */
package com.example.ccchatlibrary.net;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

/**
 * OKHttp的配置选项
 */
public class OKHttpOptions {
    public static final int GET = 1;

    public static final int POST = 2;

    /**
     * These annotations are source-retained IntDefs: only lint checks that method() and postType()
     * receive the listed constants, and at runtime any int is accepted.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({POST, GET})
    public @interface Method {}

    private String url;

    /**
     * The GET default is overwritten in both build() and clone(), which are the only places the
     * constructor is called.
     */
    private int method = OKHttpOptions.GET;

    public static final int POST_JSON = 0;

    public static final int POST_FROM = 1;
    /**
     * post 请求传递的参数类型
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({POST_JSON, POST_FROM})
    public @interface PostType {}
    private int postType = POST_JSON;

    private Map<String, String> params;

    /**
     * 设计为私有
     * @param url 请求链接
     */
    private OKHttpOptions(@NonNull String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public int getMethod() {
        return method;
    }
    public Map<String, String> getParams() {
        return params;
    }
    public int getPostType() {
        return postType;
    }
    /**
     * 复制当前配置
     * @return clone OKHttpOptions
     */
    @Override
    public OKHttpOptions clone() {
        OKHttpOptions cloneOptions = new OKHttpOptions(this.url);
        cloneOptions.method = this.method;
        cloneOptions.postType = this.postType;
        // The params map is shared, not copied, so a change made through one instance is seen by
        // the other.
        cloneOptions.params = this.params;
        return cloneOptions;
    }

    public static class OKHttpOptionsBuilder {

        private String url;

        /**
         * Starts at 0, which is neither GET nor POST. If method() is never called, the built
         * options carry 0, and OKHttpUtil.accessNetwork treats every value other than POST as GET.
         */
        private int method;

        private Map<String, String> params;
        /**
         * Starts at 0, which equals POST_JSON, so JSON is the default body format for POST.
         */
        private int postType;

        /**
         * 设置请求的url
         * @param url 请求的url
         * @return builder
         */
        public OKHttpOptionsBuilder url(String url) {
            this.url = url;
            return this;
        }

        /**
         * 设置请求类型
         * @param method 请求类型 GET or POST
         * @return builder
         */
        public OKHttpOptionsBuilder method(@Method int method) {
            this.method = method;
            return this;
        }

        /**
         * 处理某些POST请求函数设置为FORM表单（键值对），否则为JSON格式
         * @param postType 处理类型  POST_JSON  or POST_FROM
         * @return builder
         * */
        public OKHttpOptionsBuilder postType(@PostType int postType) {
            this.postType = postType;
            return this;
        }

        /**
         * 添加请求参数
         * @param key 参数的键
         * @param value 参数的值
         * @return builder
         */
        public OKHttpOptionsBuilder param(String key, String value) {
            // The map is created lazily on first use. If a map was passed earlier through
            // params(), that same map is reused, so this put writes into the caller's map.
            if (params == null) {
                synchronized (this) {
                    if (params == null) {
                        params = new HashMap<>();
                    }
                }
            }

            params.put(key, value);
            return this;
        }

        /**
         * 添加请求参数
         * @param params 参数
         * @return builder
         */
        public OKHttpOptionsBuilder params(Map<String, String> params) {
            // The first call keeps the caller's map itself. Later calls copy entries into the
            // current map, and later values replace earlier ones for equal keys.
            if (this.params == null) {
                this.params = params;
            } else {
                this.params.putAll(params);
            }
            return this;
        }

        /**
         * 创建OKHttpOptions 对象, 可重复使用
         * @return requestOptions
         */
        public OKHttpOptions build() {
            // A null or empty URL throws NullPointerException with a fixed message, before any
            // options object is created.
            if (TextUtils.isEmpty(url)) {
                throw new NullPointerException("\u8bf7\u8c03\u7528url()\u5bf9url\u8fdb\u884c\u521d\u59cb\u5316");
            }
            // Each call yields a new options object, but all of them share the builder's current
            // params map.
            OKHttpOptions options = new OKHttpOptions(url);
            options.method = method;
            options.postType = postType;
            options.params = params;
            return options;
        }
    }
}
