/*
 * Downloads an image from the URL passed to execute on a background thread and, back on the main
 * thread, shows it in the ImageView given to the constructor. doInBackground connects with a 15 s
 * connect limit and a 30 s read limit, decodes the stream and closes it. A network error or a body
 * that cannot be decoded yields null, and onPostExecute then leaves the view unchanged.
 */
package mylib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 指定URLの画像をバックグラウンドで取得し、ImageViewに表示する。
 * 取得に失敗した場合は何もしない。
 */
public class ImageManager extends AsyncTask<String, Void, Bitmap> {
    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;

    private final ImageView mImageView;

    public ImageManager(ImageView target) {
        mImageView = target;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        try {
            URLConnection conn = new URL(params[0]).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            InputStream in = conn.getInputStream();
            try {
                // 画像として読めない場合はnull
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bmp) {
        super.onPostExecute(bmp);
        if (bmp != null) {
            mImageView.setImageBitmap(bmp);
        }
    }
}
