/*
 * Decodes a bitmap from the given stream on the background thread using
 * ImageUtils.decodeSampledBitmap and the requested size, then hands it to any callback set through
 * BackgroundTask.
 */
package com.seldelia.batex.task;

import android.content.Context;
import android.graphics.Bitmap;

import com.seldelia.batex.utils.ImageUtils;

import java.io.InputStream;

/*
    AsyncTask to decode Bitmap Images
 */
public final class DecodeBitmap extends BackgroundTask<Bitmap> {

    private InputStream mInputStream;
    private float mReqWidth;
    private float mReqHeight;

    public DecodeBitmap(Context context, InputStream inputStream, float reqWidth, float reqHeight) {
        super(context);
        this.mInputStream = inputStream;
        this.mReqWidth = reqWidth;
        this.mReqHeight = reqHeight;
    }

    @Override
    protected Bitmap doInBackground(String... strings) {
        // The float sizes are cast to int, dropping fractions (48.7 becomes 48), and each is
        // passed through ImageUtils.DPtoPX with the app's resources; the string arguments are
        // ignored.
        return ImageUtils.decodeSampledBitmap(mInputStream, ImageUtils.DPtoPX(getContext().getResources(), (int) mReqWidth), ImageUtils.DPtoPX(getContext().getResources(), (int) mReqHeight));
    }
}
