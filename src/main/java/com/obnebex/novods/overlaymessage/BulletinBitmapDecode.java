package com.obnebex.novods.overlaymessage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BulletinBitmapDecode 
{
	/*
	 * Compute the sample size as a function of minSideLength
	 * and maxNumOfPixels.
	 * minSideLength is used to specify that minimal width or height of a
	 * bitmap.
	 * maxNumOfPixels is used to specify the maximal size in pixels that is
	 * tolerable in terms of memory usage.
	 * The function returns a sample size based on the constraints.
	 * Both size and minSideLength can be passed in as -1
	 * which indicates no care of the corresponding constraint.
	 * The functions prefers returning a sample size that
	 * generates a smaller bitmap, unless minSideLength = -1.
	 * Also, the function rounds up the sample size to a power of 2 or multiple
	 * of 8.
	 */
	private static int computeSampleSize(final BitmapFactory.Options options, final int minSideLength, final int maxNumOfPixels) 
	{
		final int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);
		int roundedSize;

	    // Small sizes round up to a power of 2 (3 gives 4, 5 gives 8); larger ones round up to a
	    // multiple of 8 (13 gives 16).
	    if (initialSize <= 8) 
	    {
	        roundedSize = 1;
	        while (roundedSize < initialSize) 
	        {
	            roundedSize <<= 1;
	        }
	    } 
	    else 
	    {
	        roundedSize = (initialSize + 7) / 8 * 8;
	    }

	    return roundedSize;
	}

	private static int computeInitialSampleSize(final BitmapFactory.Options options, final int minSideLength, final int maxNumOfPixels) 
	{
	    final double w = options.outWidth;
	    final double h = options.outHeight;
	    // Smallest factor that keeps the pixel count under the cap. For example, 4000x3000 with a
	    // cap of 2097152 gives ceil(sqrt(5.72)) = 3, which rounds to 4 and decodes at 1000x750.
	    final int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
	    final int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));

	    // When the minimum side would need more pixels than the cap allows, the memory limit wins.
	    if (upperBound < lowerBound) 
	    {
	        return lowerBound;
	    }

	    if ((maxNumOfPixels == -1) && (minSideLength == -1)) 
	    {
	        return 1;
	    } 
	    else if (minSideLength == -1) 
	    {
	        return lowerBound;
	    } 
	    else 
	    {
	    	return upperBound;
	    }
	}

	/*
	 * Decode the image
	 */
	public static Bitmap decodeImage(final String pathName)
	{
		BitmapFactory.Options options;
		options = new BitmapFactory.Options();
		options.inTempStorage = new byte[2 * 1024 * 1024];
		
		//Decode the BitmapFactory.Options only
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixel memory
		// is allocated.
		BitmapFactory.decodeFile(pathName, options);

		//Based on the Options constraints to decode the image
		options.inSampleSize = computeSampleSize(options, -1, 2 * 1024 * 1024);

		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(pathName, options);
	}
}
