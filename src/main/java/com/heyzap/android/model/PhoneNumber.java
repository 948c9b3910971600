package com.heyzap.android.model;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * Classifies one contact number by SMS reachability and area code, and ranks it against another
 * candidate.
 */
public class PhoneNumber {
    String number;
    Integer type;
    boolean isHashNumber = false;
    boolean hasCountryCode = false;
    boolean badAreaCode = false;
    boolean reachable = false;
    String areaCode;

    public PhoneNumber(String phoneNumber, Integer phoneNumberType) {
        number = phoneNumber;
        type = phoneNumberType;
        
        // Numbers under 5 characters stay unreachable with a null area code, so sameAreaCode is
        // false for them.
        if (number == null || number.length() < 5) {
            reachable = false;
        } else {
            hasCountryCode = (number.replaceAll("\\s", "").charAt(0) == '+');
            isHashNumber = (number.replaceAll("\\s", "").charAt(0) == '#');
            // Digits only: "(415) 555-1234" gives "4155551234" and area code "415".
            // "1-800-555-0100" drops the leading 1 and yields the blacklisted "800".
            String stripped = number.replaceAll("\\D", "");
            // Numbers starting with + or # get an empty area code, and sameAreaCode treats two
            // empty codes as equal.
            if (isHashNumber || hasCountryCode || stripped.length() <= 4) {
                areaCode = "";
            } else {
                if (stripped.charAt(0) == '1') {
                    //Strip the leading trunk prefix 1
                    stripped = stripped.substring(1);
                }
                // At least 4 digits remain after a leading 1 is dropped, so taking 3 cannot
                // overrun.
                areaCode = stripped.substring(0, 3);

                badAreaCode = blacklist.matcher(areaCode).matches();
            }

            // Reachability needs more than 5 characters, so a 5-character number passes the first
            // check yet is never reachable.
            reachable = !isHashNumber && !badAreaCode && number.length() > 5 && PhoneNumberUtils.isWellFormedSmsAddress(number);
        }

    }

    static Pattern blacklist = Pattern.compile(TextUtils.join("|", new String[] { "456", "500", "533", "544", "600", "700", "710", "800", "822", "833", "844", "855", "866", "877",
            "880", "881", "882", "888", "900", }));

    /**
     * Returns true when this number should replace other as the best one. Any number beats none or
     * an unreachable one, and mobile beats non-mobile. When both are the same type, this number
     * wins only if it alone shares the reference's area code; otherwise other is kept. This
     * number's own reachability is not checked.
     */
    public boolean betterThan(PhoneNumber other, PhoneNumber reference) {
        // Reference == matching
        // other == the current best number
        if (other == null || !other.isReachable()) {
            // First condition for one that was unreachable/none to begin with.
            return true;
        } else if (!other.isMobile()) {
            // A mobile is preferred over a non-mobile
            if (isMobile()) {
                return true;
            } else if (other.sameAreaCode(reference) || !sameAreaCode(reference)) {
                // Neither is mobile: prefer this one only if it alone shares
                // the reference area code
                return false;
            }
            return true;
        } else {
            // If both are mobile, prefer the one in the same area code
            if (!this.isMobile() || other.sameAreaCode(reference) || !sameAreaCode(reference)) {
                return false;
            }
            return true;
        }
    }

    public String getPhoneNumber() {
        return number;
    }

    /**
     * type must be non-null, because unboxing a null Integer throws NullPointerException.
     */
    public boolean isMobile() {
        //Android .mobile = 2 
        return (type == Phone.TYPE_MOBILE);
    }

    public boolean isReachable() {
        return reachable;
    }

    public boolean sameAreaCode(PhoneNumber other) {
        if (other == null || other.areaCode == null || this.areaCode == null) {
            return false;
        }

        return this.areaCode.equals(other.areaCode);
    }


}
