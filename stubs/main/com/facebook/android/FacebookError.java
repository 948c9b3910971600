// Stand-in for the old Facebook Android SDK's FacebookError (an error from the sign-in service).
package com.facebook.android;

public class FacebookError extends RuntimeException {
}
