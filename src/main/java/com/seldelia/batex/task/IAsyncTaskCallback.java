package com.seldelia.batex.task;

/*
    This interface provides pre and post callback methods to an asynctask
 */
public interface IAsyncTaskCallback<T> {

    /* Call to be made before the asynctask begins */
    public void onPreExec();

    /* Call to be made after the asynctask completes */
    public void onPostExec(T data);
}
