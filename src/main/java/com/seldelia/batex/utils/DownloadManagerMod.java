/*
 * Downloads a series of files one after another with Ion, saving each as audio.m4a inside its
 * paired folder, and shows progress on views held by BatexApplication. downloadMultiple stores the
 * address and path arrays and the listener in fields, then starts index 0. Each successful
 * completion starts the next index from inside the callback, and after the last one the listener's
 * onDownloadComplete runs. The first failure calls onDownloadFailed and ends the chain. mFuture
 * holds the request most recently started, which is what cancel stops.
 */
package com.seldelia.batex.utils;

import android.content.Context;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seldelia.batex.Activities.MainActivity;
import com.seldelia.batex.BatexApplication;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.Response;

import java.io.File;
import java.util.concurrent.Future;

public final class DownloadManagerMod {

    private static final String TAG = "##DownloadMgrMod#";
    private Context mContext;
    /**
     * Replaced at each step of the chain, so it refers only to the request most recently started.
     */
    private Future<Response<File>> mFuture;
    private String[] mUrls;
    private String[] mPaths;
    private DownloadListener mListener;
    private  int textviewCount;

    private MainActivity activity;
    private BatexApplication batexApplication;


    public DownloadManagerMod(Context context) {
        mContext = context;
        // The context must be a MainActivity and its application a BatexApplication, otherwise
        // these casts throw ClassCastException.
        activity=(MainActivity)context;
        batexApplication=(BatexApplication)mContext.getApplicationContext();
    }

    public void cancel() {
        // Skips a null future, where nothing was started, and one already cancelled; true asks for
        // the running work to be interrupted.
        if (mFuture != null && !mFuture.isCancelled()) {
            mFuture.cancel(true);
        }
    }

    /**
     * srcUrls and paths are paired by index, paths[i] being the folder for srcUrls[i], so paths
     * must be at least as long as srcUrls, and srcUrls must not be empty since index 0 is read at
     * once. A new call replaces the stored arrays and listener.
     */
    public void downloadMultiple(final String[] srcUrls, final String[] paths, final ProgressBar progressBar, final TextView percenttextview, final TextView stagenametextview, final String levelName, DownloadListener listener) {
        mUrls = srcUrls;
        mPaths = paths;
        mListener = listener;
        download(0, progressBar, percenttextview, stagenametextview, levelName);
    }



    // Downloads the file at index count, then continues with the next one until all are done
    private void download(final int count, final ProgressBar progressBar, final TextView percentTextView, final TextView stagenameTextView, final String levelName) {
            // The timeout is 2 * 60 * 1000 = 120000 ms, two minutes. Ion drives the given
            // progressBar while the handler below also updates the application's own bar and
            // labels.
            mFuture = Ion.with(mContext).load(mUrls[count]).setTimeout(2 * 60 * 1000)
                    .progressBar(progressBar)
                    .progressHandler(new ProgressCallback() {
                        @Override
                        public void onProgress(long downloaded, long total) {
                            Log.d(" ", "onProgress: downloaded "+String.valueOf(downloaded));
                            Log.d(" ", "onProgress: total "+String.valueOf(total));
                            // Multiplying before dividing keeps whole percentages in long math:
                            // 512000 of 2048000 bytes gives 51200000 / 2048000 = 25.
                            long amount = (downloaded*100 / total);
                            batexApplication.getDownloadProgressText().setText(String.valueOf(amount)+"%");
                            Log.d("xyx", "onProgress: amount "+String.valueOf(amount));
                            batexApplication.getProgressBar().setProgress((int)amount);
                            // Junior stages 1-3 are bundled, so downloads start at stage 4
                            if(levelName.equals(CONFIG.JUNIOR_LEVEL)){
                                // count 0 shows Stage: 4 for junior, so three junior addresses are
                                // labelled 4, 5 and 6.
                                textviewCount = count+4;
                                batexApplication.getStageNameText().setText("Stage: "+textviewCount);
                            }
                            else{
                                // Other levels count from 1: count 0 shows Stage: 1.
                                textviewCount = count+1;
                                batexApplication.getStageNameText().setText("Stage: "+textviewCount);
                            }
                            Log.d("", "onProgress: Inside frag");


                        }
                    })
                    .write(new File(mPaths[count] + File.separator + "audio.m4a"))
                    .withResponse()
                    .setCallback(new FutureCallback<Response<File>>() {
                        @Override
                        public void onCompleted(Exception e, Response<File> response) {
                            // Ion writes any answer to the file, so a status other than 200 (a
                            // missing file's 404) fails here too.
                            if (e == null && response.getHeaders().code() != 200) {
                                // The status message becomes the error text, so a bad status
                                // reaches the listener like any other failure.
                                e = new Exception(response.getHeaders().message());
                            }
                            if (e != null) {
                                Logger.d(TAG, " -Download failed");
                                Log.d(TAG, "onCompleted: localisedmsg "+e.getLocalizedMessage());
                                Log.d(TAG, "onCompleted: msg - "+e.getMessage());
                                // The text passed on falls back from getMessage to
                                // getLocalizedMessage, then to a fixed timeout notice when both
                                // are null.
                                if(e.getMessage()!=null)
                                {
                                    mListener.onDownloadFailed(e.getMessage());
                                }
                                else if (e.getLocalizedMessage()!=null){
                                    mListener.onDownloadFailed(e.getLocalizedMessage());
                                }

                                else{
                                    mListener.onDownloadFailed("Download timed out,");
                                }

                            } else {
                                // The next file starts only from this callback, after the previous
                                // one has completed, so downloads never overlap.
                                if (count + 1 < mUrls.length) {
                                    download(count + 1, progressBar, percentTextView, stagenameTextView, levelName);
                                } else {
                                    mListener.onDownloadComplete();
                                }
                            }
                        }
                    });
        }



    /**
     * A chain ends in onDownloadComplete after the last file, or in onDownloadFailed at the first
     * error.
     */
    public interface DownloadListener {

        public void onDownloadComplete();

        public void onDownloadFailed(String errorMessage);

    }
}
