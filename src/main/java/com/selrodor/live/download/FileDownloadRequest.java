/*
 * Pairs a source url with the local file it is written to; ResourceRepository.ResourceResponse
 * reuses it for results.
 */
package com.selrodor.live.download;

import java.io.File;

public class FileDownloadRequest {
    private final String url;
    private final File file;

    public FileDownloadRequest(String url, File file) {
        this.url = url;
        this.file = file;
    }

    public String getUrl() {
        return url;
    }

    public File getFile() {
        return file;
    }
}
