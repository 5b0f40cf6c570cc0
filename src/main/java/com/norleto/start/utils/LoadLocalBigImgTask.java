/*
 * Decodes a local image at a requested size off the UI thread and shows it in a PhotoView. Before
 * decoding, the rotation read from the file decides whether the progress bar or the view is shown.
 * After decoding, both switch to showing the view and the bitmap is cached by path. A placeholder
 * drawable is shown when decoding fails.
 */
package com.norleto.start.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.easemob.user.EaseMobUser;
import com.norleto.start.R;
import com.norleto.start.widget.photoview.PhotoView;

/**
 * 加载本地图片的异步任务，按给定宽高缩放
 *
 */
public class LoadLocalBigImgTask extends AsyncTask<Void, Void, Bitmap> {

    private PhotoView photoView;
    private ProgressBar pb;
    private String path;
    private int width;
    private int height;

    public LoadLocalBigImgTask(String path, PhotoView photoView, ProgressBar pb, int width, int height) {
        this.path = path;
        this.photoView = photoView;
        this.pb = pb;
        this.width = width;
        this.height = height;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground, so this rotation read happens on the UI
        // thread; a nonzero degree hides the view and shows the progress bar until decoding
        // finishes.
        int degree = com.norleto.start.utils.ImageUtils.readPictureDegree(path);
        if (degree != 0) {
            pb.setVisibility(View.VISIBLE);
            photoView.setVisibility(View.INVISIBLE);
        } else {
            pb.setVisibility(View.INVISIBLE);
            photoView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        Bitmap bitmap = com.norleto.start.utils.ImageUtils.decodeScaleImage(path, width, height);
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        pb.setVisibility(View.INVISIBLE);
        photoView.setVisibility(View.VISIBLE);
        if (result != null) {
            ImageCache.getInstance().put(path, result);
        } else {
            // The placeholder is decoded from resources and not cached, so a later load of this
            // path tries the file again.
            result = BitmapFactory.decodeResource(EaseMobUser.getInstance().getApplicationContext().getResources(),
                    R.drawable.signin_local_gallry);
        }
        photoView.setImageBitmap(result);

    }
}
