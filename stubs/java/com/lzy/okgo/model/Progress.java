// Replaces the OkGo 3 HTTP library (com.lzy.okgo) for this project: download progress.
package com.lzy.okgo.model;

public class Progress {

    /** Share of the file received so far, 0..1; 1 once the download is complete. */
    public float fraction;
}
