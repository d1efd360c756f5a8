package qualavex.btcontrollerfull;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Images are decoded at a power-of-two reduction, so a large image is not held at full size when
 * the screen needs less.
 */
public class BitmapTools 
{
	/*************************************************
     Description: Decode an image file scaled down to about the requested size
     Function: decodeSampledBitmap
     Parameters: (String strPath, int reqWidth, int reqHeight)        
     Return: Bitmap, null if the file is missing or not an image
    *************************************************/
	public static Bitmap decodeSampledBitmap(String strPath, int reqWidth, int reqHeight)
	{
		if (strPath == null || !new File(strPath).isFile())
		{
			return null;
		}
		
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// This bounds-only pass fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(strPath, options);
		
		options.inSampleSize = CalculateInSampleSize(options, reqWidth, reqHeight);
		// The second pass decodes the pixels at that sample size.
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(strPath, options);
	}
	
	/*************************************************
     Description: Decode an image resource scaled down to about the requested size
     Function: decodeSampledResourceBitmap
     Parameters: (Resources res, int resId, int reqWidth, int reqHeight)        
     Return: Bitmap
    *************************************************/
	public static Bitmap decodeSampledResourceBitmap(Resources res, int resId, int reqWidth, int reqHeight)
	{
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		
		options.inSampleSize = CalculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}
	
	//largest power of two that keeps both sides at or above the requested size
	private static int CalculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		int iSampleSize = 1;
		// For example, 2000x1200 asked for 480x320 gives 2 (1000x600). A size of 4 would bring the
		// height to 300, below 320.
		while ((options.outWidth / (iSampleSize * 2)) >= reqWidth && (options.outHeight / (iSampleSize * 2)) >= reqHeight)
		{
			iSampleSize *= 2;
		}
		return iSampleSize;
	}
}
