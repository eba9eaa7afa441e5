/*
 * A compound view that inflates either a vertical or a horizontal image-and-label layout into
 * itself and fills both from XML attributes. The constructors that take an AttributeSet call
 * initView, which reads the styled attributes once and then releases them. setText afterwards
 * replaces only the label.
 */
package com.cynerix.bmsmate;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.cynerix.bmsmate.utility.LogUtils;

public class ImageTextView extends RelativeLayout {
    private ImageView image;
    private TextView text;
    /**
     * Inflates nothing, so image and text stay unset when this constructor is used.
     */
    public ImageTextView(Context context) {
        super(context);
    }

    public ImageTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initView(context, attrs);
    }

    public ImageTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, @Nullable AttributeSet attrs){
        TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.ImageTextView);
        // An itvOrientation of 0, which is also the default, picks image_text_view; any other
        // value picks the horizontal layout.
        int flag = attr.getInt(R.styleable.ImageTextView_itvOrientation,0);
        if(0 == flag) {
            LayoutInflater.from(context).inflate(R.layout.image_text_view, this);
        }else{
            LayoutInflater.from(context).inflate(R.layout.image_text_view_horizontal, this);
        }

        // Both layouts must contain views with the ids image and text, because these lookups run
        // after either inflate.
        image = findViewById(R.id.image);
        text = findViewById(R.id.text);

        // Sizes come back in pixels and default to 30 px when unset. They bound the drawable
        // before it is handed to the ImageView.
        int width = attr.getDimensionPixelSize(R.styleable.ImageTextView_itvImageWidth, 30);
        int height = attr.getDimensionPixelSize(R.styleable.ImageTextView_itvImageHeight, 30);
        Drawable ref_image = attr.getDrawable(R.styleable.ImageTextView_itvImageSrc);
        ref_image.setBounds(0, 0, width, height);
        image.setImageDrawable(ref_image);


        String ref_text = attr.getString(R.styleable.ImageTextView_itvTextContent);

        // getDimension already converts to pixels, so the size is applied as COMPLEX_UNIT_PX to
        // avoid scaling it twice. The fallback is therefore 12 px, not 12 sp.
        float text_size = attr.getDimension(R.styleable.ImageTextView_itvTextSize, 12);
        int text_color = attr.getColor(R.styleable.ImageTextView_itvTextColor, Color.BLACK);
        LogUtils.d("text_size:"+text_size);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size);
        text.setTextColor(text_color);
        text.setText(ref_text);

        // Recycle comes after every attribute read, because the TypedArray must not be used once
        // it is returned.
        attr.recycle();

    }

    public void setText(String text_){
        text.setText(text_);
    }
}
