/*
 * A bare dialog whose entire content is the dialog_privacy layout, applied when it is constructed.
 */
package com.cynerix.bmsmate.setting;

import android.app.Dialog;
import android.content.Context;

import com.cynerix.bmsmate.R;

public class PrivacyDialog extends Dialog {

    public PrivacyDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_privacy);
    }

}
