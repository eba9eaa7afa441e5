/*
 * A dialog that spins a loading image from the moment it is built until it is dismissed.
 */
package com.cynerix.bmsmate;

import android.app.Dialog;
import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;

public class LoadingDialog extends Dialog {
    final ImageView imageView;

    public LoadingDialog(@NonNull Context context) {
        super(context);
        setContentView(R.layout.dialog_load);
        imageView = findViewById(R.id.loading);

        Animation rotate = AnimationUtils.loadAnimation(getContext(), R.anim.anim_circle_rotate);

        imageView.startAnimation(rotate);
    }

    @Override
    public void dismiss() {
        // Clearing the animation first stops the rotation that the constructor started, before the
        // window closes.
        imageView.clearAnimation();
        super.dismiss();
    }
}
