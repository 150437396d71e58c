/*
 * A TextView subclass that only passes its XML constructor arguments to the base class.
 */
package com.cyvonor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

// 页面标题
public class TitleTextView extends TextView {

    public TitleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
