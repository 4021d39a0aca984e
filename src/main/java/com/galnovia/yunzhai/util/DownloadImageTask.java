package com.galnovia.yunzhai.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the picture at the URL passed to execute and sets it on the image view. Only the last
 * task made for a view sets its picture, so a recycled row never gets an earlier row's picture.
 * A failed fetch leaves the view as it is.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	private static final int TIMEOUT_MILLIS = 15000;

	private final ImageView mImageView;

	public DownloadImageTask(ImageView imageView) {
		mImageView = imageView;
		mImageView.setTag(this);
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(urls[0]).openConnection();
			conn.setConnectTimeout(TIMEOUT_MILLIS);
			conn.setReadTimeout(TIMEOUT_MILLIS);
			InputStream in = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			L.w(this, "download failed: " + urls[0], e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if (result != null && mImageView.getTag() == this) {
			mImageView.setImageBitmap(result);
		}
	}
}
