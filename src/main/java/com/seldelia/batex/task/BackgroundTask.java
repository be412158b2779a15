package com.seldelia.batex.task;

import android.content.Context;
import android.os.AsyncTask;

/**
 *
 * Abstract Class for Async Tasks
 * All the asynchronous tasks should extend this class to provide pre and post callback methods
 *
 */
public abstract class BackgroundTask<T> extends AsyncTask<String,Void,T> {

    /**
     * Held for the task's lifetime; subclasses read it through getContext() inside doInBackground.
     */
    private Context mContext;

    private IAsyncTaskCallback callback;

    protected BackgroundTask(Context context)
    {
        this.mContext=context;
    }

    @Override
    protected void onPreExecute()
    {
        // The callback is optional; with none set, the pre and post hooks do nothing.
        if(callback!=null)
        {
            callback.onPreExec();
        }
    }

    @Override
    protected void onPostExecute(T isValid)
    {
        if(callback!=null)
        {
            callback.onPostExec(isValid);

        }
    }

    /**
     * Set this before execute(), or onPreExec is skipped and only onPostExec is delivered.
     */
    public void setAsyncCallback(IAsyncTaskCallback<T> taskCallback)
    {
        callback=taskCallback;
    }

    protected Context getContext()
    {
        return mContext;
    }
}
