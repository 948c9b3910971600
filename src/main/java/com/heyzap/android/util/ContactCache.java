package com.heyzap.android.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.activity.FriendsFound;
import com.heyzap.android.model.ContactUser;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.PhoneNumber;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone's address book and the owner's own email and number. The address book is read once
 * through the ContentResolver and kept for the life of the process.
 */
public class ContactCache {
    private static ContactCache _instance = null;
    /**
     * Every contact with an email or a number, keyed by contact id, in display-name order.
     */
    private Map<Long, ContactUser> contacts;
    /**
     * Each contact's best number, as picked by PhoneNumber.betterThan against the owner's number.
     */
    private Map<Long, PhoneNumber> phoneNumbers;

    public static synchronized ContactCache instance() {
        if (_instance == null) {
            _instance = new ContactCache();
        }
        return _instance;
    }

    /**
     * Reads the address book on the calling thread. When the owner has a contact entry under
     * their own email, its photo becomes the local profile icon offered at sign up.
     */
    public static void preload() {
        String email = getEmailAddress();
        for (ContactUser user : instance().load().values()) {
            if (email != null && user.hasEmail(email) && CurrentUser.getLocalProfileIcon() == null) {
                CurrentUser.setLocalProfileIcon(Utils.loadContactPhoto(user.getId()));
            }
        }
    }

    /**
     * The first account whose name is an email address, or null.
     */
    public static String getEmailAddress() {
        for (Account account : AccountManager.get(HeyzapApplication.getContext()).getAccounts()) {
            if (account.name != null && account.name.contains("@")) {
                return account.name;
            }
        }
        return null;
    }

    /**
     * The device's own number, or null when the SIM does not tell it.
     */
    public static String getPhoneNumber() {
        TelephonyManager tm = (TelephonyManager) HeyzapApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String number = tm.getLine1Number();
        return TextUtils.isEmpty(number) ? null : number;
    }

    /**
     * Sends the address book to the server right after a new registration, and lists the contacts
     * who already use the app on FriendsFound, where they can be followed. Nothing opens when none
     * are found. The request runs on the application context, because the calling activity is
     * usually finishing and its requests are cancelled when it is destroyed.
     */
    public static void autofollow(Activity activity) {
        final Context ctx = activity.getApplicationContext();
        HeyzapRequestParams params = instance().getAddressBookParams();
        params.put("action_type", "add-friends");

        HeyzapRestClient.post(ctx, "address_book_contacts", params, new HeyzapResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONArray internal = response.optJSONArray("internal");
                if (internal != null && internal.length() > 0) {
                    Intent intent = new Intent(ctx, FriendsFound.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("friendsFound", internal.toString());
                    ctx.startActivity(intent);
                }
            }
        });
    }

    /**
     * Fresh params holding the address book under "address_book_gz64": gzipped, Base64 JSON array
     * of {"name", "emails": [...], "phone_number"} (phone_number only when the contact has one).
     */
    public HeyzapRequestParams getAddressBookParams() {
        HeyzapRequestParams params = new HeyzapRequestParams();
        JSONArray book = new JSONArray();
        try {
            for (ContactUser user : load().values()) {
                JSONObject entry = new JSONObject();
                entry.put("name", user.getName());
                entry.put("emails", new JSONArray(user.emails));
                if (phoneNumbers.containsKey(user.getId())) {
                    entry.put("phone_number", phoneNumbers.get(user.getId()).getPhoneNumber());
                }
                book.put(entry);
            }
            params.putCompressible("address_book", book.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Contacts with an email, in name order, leaving out those holding any of internalEmails.
     */
    public List<ContactUser> getContacts(Set<String> internalEmails) {
        List<ContactUser> result = new ArrayList<ContactUser>();
        for (ContactUser user : load().values()) {
            // The cached contacts keep method "email", so isValid means they hold an email.
            if (user.isValid() && !user.hasEmail(internalEmails)) {
                result.add(user);
            }
        }
        return result;
    }

    /**
     * New "phone" contacts, one per contact whose best number can take an SMS, most contacted
     * first. Each keeps the contact's emails so the caller can drop those already on the service.
     */
    public List<ContactUser> getMostContactedPhoneNumbers(Context context) {
        List<ContactUser> result = new ArrayList<ContactUser>();
        for (ContactUser contact : load().values()) {
            PhoneNumber number = phoneNumbers.get(contact.getId());
            if (number != null && number.isReachable()) {
                ContactUser user = new ContactUser(contact.id, contact.name);
                for (String email : contact.emails) {
                    user.addEmail(email);
                }
                user.setPhoneNumber(number);
                user.timesContacted = contact.timesContacted;
                if (user.isValid()) {
                    result.add(user);
                }
            }
        }
        Collections.sort(result, new Comparator<ContactUser>() {
            public int compare(ContactUser a, ContactUser b) {
                return b.timesContacted - a.timesContacted;
            }
        });
        return result;
    }

    /**
     * Reads the contacts' emails, then their numbers, keeping the best number of each contact.
     * Later calls return the same map.
     */
    private synchronized Map<Long, ContactUser> load() {
        if (contacts != null) {
            return contacts;
        }
        Map<Long, ContactUser> all = new LinkedHashMap<Long, ContactUser>();
        Map<Long, PhoneNumber> best = new HashMap<Long, PhoneNumber>();
        ContentResolver cr = HeyzapApplication.getContext().getContentResolver();

        Cursor c = cr.query(Email.CONTENT_URI, new String[] { Email.CONTACT_ID, Contacts.DISPLAY_NAME, Email.DATA },
                null, null, Contacts.DISPLAY_NAME);
        if (c != null) {
            while (c.moveToNext()) {
                getContact(all, c).addEmail(c.getString(2));
            }
            c.close();
        }

        PhoneNumber own = new PhoneNumber(getPhoneNumber(), Phone.TYPE_MOBILE);
        c = cr.query(Phone.CONTENT_URI, new String[] { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER,
                Phone.TYPE, Phone.TIMES_CONTACTED }, null, null, Phone.DISPLAY_NAME);
        if (c != null) {
            while (c.moveToNext()) {
                ContactUser user = getContact(all, c);
                PhoneNumber number = new PhoneNumber(c.getString(2), c.getInt(3));
                if (number.betterThan(best.get(user.getId()), own)) {
                    best.put(user.getId(), number);
                }
                user.timesContacted = Math.max(user.timesContacted, c.getInt(4));
            }
            c.close();
        }

        phoneNumbers = best;
        contacts = all;
        return contacts;
    }

    private static ContactUser getContact(Map<Long, ContactUser> all, Cursor c) {
        ContactUser user = all.get(c.getLong(0));
        if (user == null) {
            user = new ContactUser(c.getLong(0), c.getString(1));
            all.put(user.getId(), user);
        }
        return user;
    }
}
