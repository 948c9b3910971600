/*
 * Wraps a phone contact as a UserIdentifier whose key is either an email address or a phone
 * number, depending on method. Emails accumulate in a set through addEmail. setPhoneNumber
 * switches the method to "phone", after which getKey returns the phone number instead of an email.
 */
package com.heyzap.android.model;

import com.heyzap.android.image.ContactImage;
import com.heyzap.android.image.SmartImage;

import java.util.HashSet;
import java.util.Set;

/**
 * Stores the information from the phone's contact list.
 */
public class ContactUser implements UserIdentifier {

    public long id;
    public String name;
    public Set<String> emails;
    public PhoneNumber phoneNumber;
    public String method = "email";
    public int timesContacted;

    public ContactUser(long id, String name) {
        super();
        this.id = id;
        this.name = name;
        this.emails = new HashSet<String>();
    }

    public void addEmail(String email) {
        emails.add(email);
    }

    @Override
    public String getDisplayName() {
      return name;
    }

    public String getEmail() {
        // Returns whichever element the HashSet yields first, an order the set does not define, or
        // "none" when no email was added.
        return (emails.size() > 0) ? (String) emails.toArray()[0] : "none";
    }

    @Override
    public SmartImage getIcon() {
      return new ContactImage(id);
    }

    public Long getId() {
        return id;
    }

    @Override
    public String getKey() {
        // With method "phone" this dereferences phoneNumber, so it needs a phone number to have
        // been set.
        return getMethod().equals("phone") ? getPhoneNumber().getPhoneNumber() : getEmail();
    }

    @Override
    public String getMethod() {
      return (method == null) ? "email" : method;
    }

    public String getName() {
        return name;
    }

    public PhoneNumber getPhoneNumber() {
        return phoneNumber;
    }

    public boolean hasEmail(String email) {
        return emails.contains(email);
    }

    public boolean hasEmail(Set<String> emails) {
        // Copies the argument so that retainAll does not change the caller's set; the result is
        // true when at least one address is shared.
        Set<String> intersection = new HashSet<String>(emails);
        intersection.retainAll(this.emails);

        return (intersection.size() > 0) ? true : false;
    }

    public boolean isValid() {
        return ((name != null && this.phoneNumber != null) ||
                (!method.equals("phone") && emails.size() > 0) || !method.equals("email")) ? true
                : false;
    }

    public void setPhoneNumber(PhoneNumber phoneNumber) {
        method = "phone";
        this.phoneNumber = phoneNumber;
    }

    @Override
    public String toString() {
        return String.format("%s name:%s, email:%s, phone:%s", super.toString(), name, getEmail(),
                phoneNumber);
    }
}
