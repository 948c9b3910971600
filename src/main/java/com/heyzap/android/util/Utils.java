/*
 * Collects static helpers used across the app: reading JSON fields with defaults, building and
 * showing HTML links, laying out face images, reading package and device details, loading contact
 * photos, merging feed lists and running one-time tasks. Several helpers reach the app context
 * through HeyzapApplication.getContext(). Two results are cached in statics: the display density
 * and isDev's answer in the memo map.
 */
package com.heyzap.android.util;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.Contacts;
import android.provider.Settings.Secure;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.R;
import com.heyzap.android.activity.CheckinHub;
import com.heyzap.android.feedlette.Feedlette;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.net.HeyzapResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	/**
	 * Caches computed answers by name; isDev stores its result here after a successful lookup so
	 * the package query runs once per process.
	 */
	private static Map<String, Object> memo = new HashMap<String, Object>();

	// Histogram of byte values in the input
	public static byte[] byteCountDigest(byte[] input) {
		byte[] hist = new byte[256];

		for (int i = 0; i < input.length; i++) {
			// Adding 128 moves signed bytes -128..127 to indexes 0..255, so byte -1 lands at 127.
			// Counts are bytes, so a count goes from 127 to -128 on its 128th hit.
			hist[128+input[i]]++;
		}
		
		return hist;
	}
	
	public static void createShortcut(final Context ctx) {
		// The task runs on a background thread and only while the FirstRun flag "add-shortcut" is
		// unset, so the launcher broadcast is sent once until those preferences are cleared.
		runOnlyOnce("add-shortcut", new Runnable() {
			public void run() {
				Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
				shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				shortcutIntent.setComponent(new ComponentName(HeyzapApplication.getContext(), CheckinHub.class));

				Intent intent = new Intent();
				intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
				intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Heyzap");
				intent.putExtra("duplicate", false);
				Parcelable iconResource = ShortcutIconResource.fromContext(ctx, R.drawable.icon);
				intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
				intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
				ctx.sendBroadcast(intent);
			}
		}); 
	}
	
	public static int fillWithFaces(ViewGroup container, ArrayList<String> faces, int maxFaces, int rightMargin) {
		// Old views are removed first, so repeated calls replace the faces rather than add to
		// them.
		container.removeAllViews();
		int count = 0;
		if(faces != null) {
	        int faceSize;
	        float density = container.getContext().getResources().getDisplayMetrics().density;
	        // Sizes are in dp scaled by density: at density 2.0 the padding is 4 px and each face
	        // 52 px square.
	        int paddingSize = (int)(2 * density);
	        faceSize = (int)(26 * density);
	        
			LayoutParams params = new LayoutParams(faceSize, faceSize);
			// rightMargin is applied to every face. The same params object is
			// shared by all the views.
			params.setMargins(0, 0, (int)(density * rightMargin), 0);

	        // At most maxFaces views are added, but the full list size is returned: 10 faces with
	        // maxFaces 6 shows 6 and returns 10, and null faces returns 0.
	        for(int i = 0; i < Math.min(faces.size(), maxFaces); i++) {
				String url = faces.get(i);	        	
	        	SmartImageView imv = new SmartImageView(container.getContext());
	        	imv.setImageUrl(url, Integer.valueOf(R.drawable.default_user_photo), null);
	        	imv.setBackgroundColor(0xFFCFD8EA);
	        	imv.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
	        	container.addView(imv, params);
	        }
	        
	        count = faces.size();
		}
		return count;
	}
	
	public static byte[] getByteArray(InputStream is) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int bytesRead;
     
		// Reads in 16 KB chunks until end of stream; the stream is not closed here.
		byte[] fileBuffer = new byte[16384];
     
		while((bytesRead = is.read(fileBuffer, 0, fileBuffer.length)) != -1) {
			bytes.write(fileBuffer, 0, bytesRead);
		}
		bytes.flush();
     
		return bytes.toByteArray();
	}
	
	public static String getClassName(Object obj) {
		// Keeps the text after the last dot, so com.example.Foo gives Foo; a nested class keeps
		// its outer name, as in Outer$Inner.
		String[] parts = obj.getClass().getName().split("\\.");
		return parts[parts.length - 1];
	}

	
	public static String getDeviceId() {
		String product = Build.PRODUCT;
	    String androidId = Secure.getString(HeyzapApplication.getContext().getContentResolver(), Secure.ANDROID_ID);
	    
	    // Null if either part is missing; otherwise product "x" and id "y" give "x_y".
	    if (product != null && androidId != null) {
	      return product + "_" + androidId;
	    } else {
	      return null;
	    }
	}
	
	/**
	 * A missing key and a value that can't be read as a boolean both give false, the same as a
	 * stored false.
	 */
	public static boolean getJsonBoolean(JSONObject jsonObject, String key) {
		try {
			return jsonObject.has(key) ? jsonObject.getBoolean(key) : false;			
		} catch(JSONException e) {
			return false;
		}		
	}
	
	public static int getJsonInt(JSONObject jsonObject, String key) {
		try {
			return jsonObject.has(key) ? jsonObject.getInt(key) : 0;			
		} catch(JSONException e) {
			return 0;
		}		
	}

	/**
	 * Gives null both for a missing key and for a value that can't be read.
	 */
	public static String getJsonString(JSONObject jsonObject, String key) {
		try {
			return jsonObject.has(key) ? jsonObject.getString(key) : null;			
		} catch(JSONException e) {
			return null;
		}		
	}

	public static SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(HeyzapApplication.getContext());
	}
		
	public static String getRelativeTime(final String timestamp) {
		Time result = new Time();

		Logger.debug("TimeStamp: " + timestamp);

		// Insert milliseconds after the seconds field before parsing
		String fixedTime = timestamp.substring(0, 19) + ".000" + timestamp.substring(19);
		result.parse3339(fixedTime);

		// The time is measured against the server clock kept by HeyzapResponseHandler rather than
		// the device clock, and shown to the nearest minute.
		return (String) DateUtils.getRelativeTimeSpanString(result.toMillis(false), 
				                                            HeyzapResponseHandler.serverTimeNow.toMillis(false), 
				                                            DateUtils.MINUTE_IN_MILLIS);
	}
	
	/**
	 * -1 marks the density as not yet read; getScaledSize loads it on first use.
	 */
	private static float density = -1;
	
	public static int getScaledSize(int size) {
		if (density <= 0) {
	        density = HeyzapApplication.getContext().getResources().getDisplayMetrics().density;
		}
		// The cast truncates: size 3 at density 1.5 gives 4.
		return (int) (size * density);
	}
	
	public static int getVersionCode() {
		// -1 is returned when the package lookup fails.
		int code = -1;
		try {
			PackageInfo thisPackage = HeyzapApplication.getSafePackageManager().getPackageInfo("com.heyzap.android", 0);
			code = thisPackage.versionCode;		
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return code;
	}
	
	// If there's an odd minor number, this is a dev version
	public static boolean isDev() {
		Boolean result = (Boolean) memo.get("isDev");
		if(result != null) {
			return result;
		}
		try {
			PackageInfo thisPackage = HeyzapApplication.getSafePackageManager().getPackageInfo("com.heyzap.android", 0);
			String versionName = thisPackage.versionName;
		
			String[] parts = TextUtils.split(versionName, "\\.");
		
			// Takes the second dot-separated part: version 1.3.0 gives 3, which is odd, so true.
			// Any failure, such as a name with no dot, gives false and is not memoized, so the
			// lookup is tried again on the next call.
			result = (new Integer(parts[1]) % 2 != 0);
			memo.put("isDev", result);
		} catch(Throwable e) {
			e.printStackTrace();
			result = false;
		}
		
		return result;
	}
	
	public static Bitmap loadContactPhoto(long contactId) {
		return loadContactPhoto(HeyzapApplication.getContext().getContentResolver(), contactId);
	}
	
	
	public static Bitmap loadContactPhoto(ContentResolver cr, long contactId)
	{
	    InputStream input = Contacts.openContactPhotoInputStream(cr, 
	    		ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId));
	    // A contact with no photo gives null.
	    if (input == null)
	    {
	        return null;
	    }
	    Bitmap photo = BitmapFactory.decodeStream(input);
	    try {
	        input.close();
	    } catch (IOException e) {
	    }
	    return photo;
	}
	
	public static String makeGameLink(String gameId, String text) {
		return "<a href=\"heyzap://gamedetails/" + gameId + "\">" + text + "</a>";
	}
	
	public static String makeUserLink(String userId, String text) {
		return "<a href=\"heyzap://userdetails/" + userId + "\">" + text + "</a>";
	}
	
	/**
	 * The inputs need not be sorted: both are concatenated and the whole list is sorted by display
	 * name, ignoring case.
	 */
	public static List<Feedlette> mergeSortedLists(List<Feedlette> left,
			List<Feedlette> right) {

		List<Feedlette> result = new ArrayList<Feedlette>();		
		result.addAll(left);
		result.addAll(right);
		
		Collections.sort(result, new Comparator<Feedlette>() {
			@Override
			public int compare(Feedlette lhs, Feedlette rhs) {
				return lhs.displayName.compareToIgnoreCase(rhs.displayName);
			}
		});
		
		// Sorting puts equal names next to each other, so each entry whose name matches the last
		// kept one, ignoring case, is dropped and the first of each run stays. Empty names are
		// never dropped, since an empty previous skips the check.
		String previous = "";
		for(int i = 0; i < result.size(); i++) {
			if(previous.equalsIgnoreCase(result.get(i).displayName) && !previous.equalsIgnoreCase("")) {
				result.remove(i);
				// Step back so the element that shifted into slot i is checked too.
				i--;
			} else {
				previous = result.get(i).displayName;
			}
		}
		
		return result;
	}
	
	public static boolean olderThanXMinutes(Time time, double x_minutes){
		
		Time now = new Time();
		now.setToNow();
		
		// The comparison is strict, so a time exactly x_minutes old gives false; x_minutes 0.5 is
		// 30000 ms.
		if(now.toMillis(true) - time.toMillis(true) > x_minutes * 60*1000){
				return true;
		}
		
		return false;
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T or(Object value, T other) {
		// The cast is unchecked, so a non-null value of the wrong type fails only where the caller
		// uses the result as T.
		if(value != null) {
			return (T) value;
		} 
		return other;
	}

	public static void runOnlyOnce(final String trackerName, final Runnable fn) {
		new Thread(new Runnable() { public void run() {
			// The flag defaults to true, so a name never seen before runs fn; it is set to false
			// only after fn returns, so if fn throws the task runs again on a later call.
			if(HeyzapApplication.getContext().getSharedPreferences("FirstRun", Context.MODE_PRIVATE).getBoolean(trackerName, true)) {
				fn.run();
				HeyzapApplication.getContext().getSharedPreferences("FirstRun", Context.MODE_PRIVATE).edit().putBoolean(trackerName, false).commit();
			}	
		}}).start();
	}


	public static void setHtmlText(TextView field, String html) {
		setHtmlText(field, html, false);
	}

	public static void setHtmlText(TextView field, String html, Boolean disableLinks) {
		Spannable spannable = new SpannableString(Html.fromHtml(html));
		// Each link span is swapped for one with the same URL and range that draws without an
		// underline.
		for (final URLSpan span : spannable.getSpans(0, spannable.length(),URLSpan.class)) {
			int start = spannable.getSpanStart(span);
			int end = spannable.getSpanEnd(span);
			spannable.removeSpan(span);
			spannable.setSpan(new URLSpanNoUnderline(span.getURL()), start, end, 0);
		}
		field.setText(spannable, BufferType.SPANNABLE);
		// Without LinkMovementMethod the links are shown but do not respond to taps.
		if(!disableLinks) {
			field.setMovementMethod(LinkMovementMethod.getInstance());		
		}
	}
	
	// Link span drawn without an underline
	private static class URLSpanNoUnderline extends URLSpan {
		public URLSpanNoUnderline(String url) {
		    super(url);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
		    super.updateDrawState(ds);
		    // This must come after super, which turns the underline on.
		    ds.setUnderlineText(false);
		}
	}
    
    public static ArrayList<String> toArrayList(JSONArray array) throws JSONException {
    	ArrayList<String> result = new ArrayList<String>();
    	if(array != null) {
	    	for(int i = 0; i < array.length(); i++) {
	    		// Each element goes through toString, so numbers and nested objects become their
	    		// text form; a null array gives an empty list.
	    		result.add(array.get(i).toString());
	    	}
    	}
    	return result;
    }

}
