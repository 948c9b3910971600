/*
 * Overrides PersistentCookieStore's cookie encoding hooks: encodeCookie turns a SerializableCookie
 * into Java-serialized bytes and then into Base64 text, and decodeCookie reverses those steps.
 * While reading, a custom ObjectInputStream swaps any class descriptor whose name contains
 * "SerializableCookie" for the descriptor of the local SerializableCookie class. Failures in
 * serialization or deserialization return null instead of throwing.
 */
package com.heyzap.android.net;

import android.content.Context;

import com.heyzap.android.util.Base64;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.SerializableCookie;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

import org.apache.http.cookie.Cookie;

/*
 * Stored cookies whose class descriptor names a SerializableCookie
 * are resolved to the current SerializableCookie class when read back.
 */
class HeyzapPersistentCookieStore extends PersistentCookieStore {

    public HeyzapPersistentCookieStore(Context context) {
        super(context);
    }
    protected Cookie decodeCookie(String cookieString) {
        byte[] bytes = Base64.decode(cookieString, Base64.DEFAULT);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);

        try {
            // The anonymous subclass exists only to rewrite class descriptors as they are read
            // from the stream.
            ObjectInputStream ois = new ObjectInputStream(byteArrayInputStream) {
                @Override
                protected ObjectStreamClass readClassDescriptor()
                        throws IOException, ClassNotFoundException {
                    ObjectStreamClass resultClassDescriptor = super.readClassDescriptor();

                    // This is a substring match, so a class with this text anywhere in its name,
                    // in any package, is mapped to the local class. Swapping in the local
                    // descriptor makes the stream be read with the local class's fields and
                    // serialVersionUID, so a differing stored name or UID does not fail. The
                    // stored field data must still fit that layout.
                    if (resultClassDescriptor.getName().contains("SerializableCookie")) {
                        resultClassDescriptor = ObjectStreamClass.lookup(SerializableCookie.class);
                    }
                    return resultClassDescriptor;
                }
            };
            // If the stream holds some other object, the ClassCastException is caught below and
            // the caller gets null.
            SerializableCookie serialCookie = (SerializableCookie) ois.readObject();
            return serialCookie.getCookie();
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * If writeObject throws, this returns null.
     */
    protected String encodeCookie(SerializableCookie cookie) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            ObjectOutputStream outputStream = new ObjectOutputStream(os);
            outputStream.writeObject(cookie);
        } catch (Exception e) {
            return null;
        }

        // Uses the same DEFAULT flag that decodeCookie passes to Base64.decode.
        return Base64.encodeToString(os.toByteArray(), Base64.DEFAULT);
    }
}
