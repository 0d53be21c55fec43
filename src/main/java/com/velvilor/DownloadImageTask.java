/*
 * Loads an image over HTTP off the main thread, then shows it in one or more image views and
 * reports the channel to a callback. The background step joins the site root with a relative path,
 * sends the delegate's user agent and decodes the body. Any failure is logged and yields null,
 * which makes the main-thread step do nothing.
 */
package com.velvilor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.velvilor.player.model.Channel;
import com.velvilor.player.model.ChannelOp;
import com.velvilor.utils.AppUtils;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap>  {
    private static final String TAG = "ContentValues";

    private ImageView[] bmImage;
    private Channel channel;
    private ChannelOp op;
    private AppDelegate delegate;

    public DownloadImageTask(AppDelegate delegate, Channel channel, ChannelOp op, ImageView ...bmImage) {
        this.channel = channel;
        this.bmImage = bmImage;
        this.op = op;
        this.delegate = delegate;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap mIcon = null;
        // Only the first argument is read, and it sits outside the try, so execute must get at
        // least one path.
        String urlToGetIconData = params[0];
        InputStream is = null;
        try {
            Log.i(TAG, "Start Retrieving: ["+urlToGetIconData+"]");
            URL url = new URL(HttpUtils.ROOT_URL + urlToGetIconData);
            URLConnection urlConnection = url.openConnection();
            urlConnection.setRequestProperty("User-Agent", delegate.getAgent());
            is = urlConnection.getInputStream();
            mIcon = BitmapFactory.decodeStream(is);
            Log.i(TAG, "Done  Retrieving: ["+urlToGetIconData+"]");
        } catch (Exception e) {
            Log.e(TAG, e.getClass()+":"+e.getMessage());
        } finally {
            AppUtils.close(is);
        }
        return mIcon;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // A null bitmap means the download or decode failed; the views keep their old image and op
        // is not called.
        if (result == null) return;

        for (ImageView iv:this.bmImage) {
            iv.setImageBitmap(result);
            iv.invalidate();
        }

        if (op != null) {
            op.op(channel);
        }
    }
}
