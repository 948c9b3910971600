/*
 * Turns a picked image into a downsampled, upright Bitmap, and also offers resizing,
 * center-cropped thumbnails and JPEG-to-Base64 encoding. getFromIntent looks up the file path and
 * orientation through the content resolver, decodes the file twice (first the bounds, then the
 * pixels) and rotates the result when needed. The other methods return null for a null bitmap.
 */
package com.heyzap.android.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;

public class ImageUtils {

	public static final int PROFILE_IMAGE_SIZE = 480;

	public static Bitmap getFromIntent(Context context, Intent data)
	{
		final Uri selectedImage = data.getData();
		Cursor cursor;
		String[] filePathColumn = {MediaStore.Images.Media.DATA,MediaStore.Images.ImageColumns.ORIENTATION};
		boolean withOrientation;
		try { // the provider may not have an orientation column
			cursor = context.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
			withOrientation = true;
		}catch(SQLiteException e){
			// Retries with only the path column, so rotation stays 0.
			withOrientation = false;
			filePathColumn = new String[]{MediaStore.Images.Media.DATA};
			cursor = context.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
		}
	
		cursor.moveToFirst();
	
		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		String filePath = cursor.getString(columnIndex);

		//Rotate the image as per it was taken
		int rotation=0;
		if(withOrientation) {			
			columnIndex = cursor.getColumnIndex(filePathColumn[1]);
			rotation=cursor.getInt(columnIndex);
		}
		cursor.close();


		// Load up the image's dimensions not the image itself
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		bmpFactoryOptions.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this decode fills only outWidth and outHeight; the returned
		// bitmap is not used.
		Bitmap bmp = BitmapFactory.decodeFile(filePath, bmpFactoryOptions);

		// Calculate the new size based on the target square size
		int originalWidth = bmpFactoryOptions.outWidth;
		int originalHeight = bmpFactoryOptions.outHeight;
		// Integer division: a 3264x2448 photo gives 3264 / 480 = 6. A longest side under 960 gives
		// 0 or 1, and either value decodes at full size.
		bmpFactoryOptions.inSampleSize = Math.max(originalWidth, originalHeight) / PROFILE_IMAGE_SIZE;

		// Load up the image once again, at this new size
		bmpFactoryOptions.inJustDecodeBounds = false;
		bmp = BitmapFactory.decodeFile(filePath, bmpFactoryOptions);
		if(rotation != 0)
		{
			Matrix matrix = new Matrix();
			matrix.postRotate(rotation);
			// The orientation value is used as degrees, and the filtered, rotated copy replaces
			// bmp.
			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		}
		return bmp;
	}
	/**
	 * Scales the image so it covers width x height while keeping its aspect ratio, then crops the
	 * overflow evenly from both sides. For 200x100 into 50x50, the height ratio 2 is below the
	 * width ratio 4, so the width shrinks: the image is scaled to 100x50, cropLeft is (100-50)/2 =
	 * 25 and cropTop is 0. Equal ratios scale straight to the target with no crop.
	 */
	public static Bitmap makeThumbnail(Bitmap bmp, double width, double height) {
		if (bmp == null) {
			return null;
		}

		int oldWidth = bmp.getWidth();
		int oldHeight = bmp.getHeight();
		boolean canHeightBeDecreased = (oldHeight / height > oldWidth / width);
		boolean canWidthBeDecreased = (oldHeight / height < oldWidth / width);
		int scaledWidth = (canWidthBeDecreased) ? (int) (oldWidth * (height / oldHeight)) : (int) width;
		int scaledHeight = (canHeightBeDecreased) ? (int) (oldHeight * (width / oldWidth)) : (int) height;
		Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, scaledWidth, scaledHeight, false);

		int cropLeft = (canWidthBeDecreased) ? (int) ((scaledWidth - width) / 2.0) :  0;
		int cropTop = (canHeightBeDecreased) ? (int) ((scaledHeight - height) / 2.0) :  0;

		return Bitmap.createBitmap(scaledBmp, cropLeft, cropTop, (int) width, (int) height);
	}

	/**
	 * Unlike makeThumbnail, it never crops, and a smaller image is enlarged: 240x200 becomes
	 * 576x480.
	 */
	public static Bitmap scaleImage(Bitmap bmp, int maxDimension) {
		if (bmp == null) {
			return null;
		}

		int oldWidth = bmp.getWidth();
		int oldHeight = bmp.getHeight();
		// The shorter side becomes maxDimension: 1000x800 with maxDimension 480 gives 600x480, and
		// 600x500 gives 576x480. Only a square image becomes maxDimension square.
		boolean canHeightBeDecreased = ((double) oldHeight / maxDimension > (double) oldWidth / maxDimension);
		boolean canWidthBeDecreased = ((double) oldHeight / maxDimension < (double) oldWidth / maxDimension);
		int scaledWidth = (canWidthBeDecreased) ? (int) (oldWidth * ((double) maxDimension / oldHeight)) : maxDimension;
		int scaledHeight = (canHeightBeDecreased) ? (int) (oldHeight * ((double) maxDimension / oldWidth)) : maxDimension;
		return Bitmap.createScaledBitmap(bmp, scaledWidth, scaledHeight, false);
	}

	public static String serialize(Bitmap image) {
		if (image == null) {
			return null;
		}

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		// JPEG at quality 60, then Base64 with the default flags.
		image.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayOutputStream);
		return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
	}

}
