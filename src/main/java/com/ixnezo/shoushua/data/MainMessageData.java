/*
 * One item of the list mainmessage returns; msContent is the notice text.
 */
package com.ixnezo.shoushua.data;

/**
 * Description:首页公告
 */
public class MainMessageData {
    private String msContent;

    public String getMsContent() {
        return msContent;
    }
}
