/*
 * Stand-in for the Xiaomi push SDK's message class, which no registry serves: the pushed content text.
 */
package com.xiaomi.mipush.sdk;

public class MiPushMessage {
    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
