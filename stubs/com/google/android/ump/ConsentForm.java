// Stand-in for the User Messaging Platform consent form. No form is ever shown here; the type
// only carries the listener told when a form is dismissed (with null when there was no error).
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
