package com.gokuai.library.imageutils;

/**
 * The library's background task, run on the platform's task executor.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
