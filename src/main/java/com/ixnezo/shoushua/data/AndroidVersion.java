/*
 * A server reply describing an install package: build number, download url and size in bytes. It
 * inherits the rest of the reply from ResponseResult and exposes only getters.
 */
package com.ixnezo.shoushua.data;

/**
 * Description:服务器上最新的安装包
 */
public class AndroidVersion extends ResponseResult {
    private int build;
    private String url;
    private long fileSize;

    public int getBuild() {
        return build;
    }

    public String getUrl() {
        return url;
    }

    public long getFileSize() {
        return fileSize;
    }

    @Override
    public String toString() {
        // Prints all three fields, quoting the url.
        return "AndroidVersion{build=" + build + ", url='" + url + "', fileSize=" + fileSize + '}';
    }
}
