/*
 * Loads a device contact's photo from the contacts provider, using a URI built from the contact
 * id, and gives each contact the cache key "ContactImage_" plus the id.
 */
package com.heyzap.android.image;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract.Contacts;

import java.io.InputStream;

public class ContactImage implements SmartImage {
	
	private long contactId;
	
	public ContactImage(long contactId) {
		this.contactId = contactId;
	}

	@Override
	public Bitmap getBitmap(Context context) {
		ContentResolver cr = context.getContentResolver();
		try {
			InputStream is = Contacts.openContactPhotoInputStream(cr, ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId));
			if (is != null) {
				return BitmapFactory.decodeStream(is);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null means the contact has no photo or reading it failed.
		return null;

	}

	@Override
	public String getImageKey() {
		return "ContactImage_" + contactId;
	}

}
