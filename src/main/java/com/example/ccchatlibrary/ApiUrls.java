/*
 * Builds the endpoint URL that ChatApi uses to fetch the chat-image upload token.
 */
package com.example.ccchatlibrary;

class ApiUrls {
    private static String HOST = "https://api.chatcloud.example/";

    /**
     * 获取聊天图片上传的Token的URL
     */
    static final String ossTokenUrl = HOST + "api/" + "oss/token";
}
