package com.elvalia.common_libs;

import android.os.AsyncTask;

/**
 * The task base of the app's background work: a plain AsyncTask.
 */
public abstract class MyAsyncTask2<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
