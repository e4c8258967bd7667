/* Stand-in for Play services' ImageManager: decodes the image a URI points at. */
package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import java.io.InputStream;

public final class ImageManager {
	public interface OnImageLoadedListener {
		void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable);
	}

	private final Context context;

	private ImageManager(Context context) {
		this.context = context;
	}

	public static ImageManager create(Context context) {
		return new ImageManager(context);
	}

	/**
	 * Decodes on the calling thread and calls the listener before returning, whereas Play services
	 * loads asynchronously and answers on the main thread.
	 */
	public void loadImage(OnImageLoadedListener listener, Uri uri) {
		Drawable drawable = null;
		if (uri != null) {
			try (InputStream in = context.getContentResolver().openInputStream(uri)) {
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				if (bitmap != null) {
					drawable = new BitmapDrawable(context.getResources(), bitmap);
				}
			} catch (Exception e) {
				drawable = null;
			}
		}
		listener.onImageLoaded(uri, drawable, drawable != null);
	}
}
