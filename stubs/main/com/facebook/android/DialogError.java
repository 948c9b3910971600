// Stand-in for the old Facebook Android SDK's DialogError (the sign-in dialog failed to load).
package com.facebook.android;

public class DialogError extends Throwable {
}
