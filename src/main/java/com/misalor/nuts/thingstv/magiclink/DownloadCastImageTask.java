package com.misalor.nuts.thingstv.magiclink;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.misalor.nuts.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/***********************************************************************
/* DownloadCastImageTask extends DownloadImageTask
/* and used for downloading cast image.
/***********************************************************************/
public class DownloadCastImageTask extends DownloadImageTask {

	/**
	 * Crops the image to the thumbnail's aspect ratio, keeping the top edge or the horizontal
	 * center.
	 */
	public DownloadCastImageTask(ImageView imageView) {
		super(imageView);
	}

	@Override
	protected Bitmap doInBackground(String... Url) {
		String url=Url[0];
		Bitmap bitmap = null;
		try {
			HttpURLConnection conn= (HttpURLConnection)new URL(url).openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			BitmapFactory.Options options = null;
			// If decoding fails, bitmap is null and the next line throws; the catch then returns
			// null.
			bitmap = BitmapFactory.decodeStream(is, null, options);

			// Crop the image to the thumbnail aspect ratio
			int sourceWidth=bitmap.getWidth();
			int sourceHeight=bitmap.getHeight();

			int cropWidth=MagicLinkUtils.getContext().getResources().getDimensionPixelSize(R.dimen.tv_magiclink_cast_thumb_width);
			int cropHeight=MagicLinkUtils.getContext().getResources().getDimensionPixelSize(R.dimen.tv_magiclink_cast_thumb_height);

			Bitmap croppedbitmap=null;


			float sourceRatio=(float)sourceWidth/(float)sourceHeight;
			float cropRatio=(float)cropWidth/(float)cropHeight;

			// A taller source keeps the full width and the top part. With a 4:3 crop and a 400x600
			// source, the height becomes 3*400/4 = 300.
			if(cropRatio>sourceRatio) {
				croppedbitmap = Bitmap.createBitmap(bitmap, 0, 0, sourceWidth, (cropHeight * sourceWidth) / cropWidth);
				bitmap.recycle();
				return croppedbitmap;
			}else if(cropRatio<sourceRatio) {
				croppedbitmap = Bitmap.createBitmap(bitmap,(sourceWidth-(sourceHeight * cropWidth)/cropHeight)/2, 0,(sourceHeight * cropWidth)/cropHeight, sourceHeight);
				bitmap.recycle();
				return croppedbitmap;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns the image uncropped when the ratios match exactly.
		return bitmap;
	}
}
