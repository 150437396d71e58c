/*
 * Base for the chat cards: a vertical LinearLayout with 10dp padding, at least 200dp wide, on a
 * rounded background that starts with the white, other-party colours. Subclass constructors call
 * the adders in display order, and each appends one child to the card. title, line, note and
 * button only choose the size and colour for text, while person and image nest rows and pictures.
 * Empty fields still add a view, but hidden, so the returned view stays usable.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvonor.patient.activity.R;
import com.cyvonor.util.ImageDownLoader;

/**
 * 聊天卡片的基类：浅色底上的一列文字和图片
 */
abstract class MsgCard extends LinearLayout {

    MsgCard(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setMinimumWidth(dp(200));
        int p = dp(10);
        setPadding(p, p, p, p);
        setSide(false);
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel: at density 2.75, dp(10) is 27.5 + 0.5 =
     * 28 after the cast truncates.
     */
    int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    // 自己发的（右侧）浅绿底，对方的白底
    void setSide(boolean right) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(right ? 0xFFE6F5DA : 0xFFFFFFFF);
        bg.setStroke(1, 0xFFDDDDDD);
        bg.setCornerRadius(dp(6));
        setBackground(bg);
    }

    // 加一行文字，空串时隐藏
    TextView text(ViewGroup box, String s, int sp, int color) {
        TextView tv = new TextView(getContext());
        tv.setText(s);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(color);
        tv.setPadding(0, dp(2), 0, dp(2));
        // Null or empty text still adds the view, but GONE so it takes no space; the caller can
        // fill it later.
        if (TextUtils.isEmpty(s)) {
            tv.setVisibility(GONE);
        }
        box.addView(tv);
        return tv;
    }

    TextView title(String s) {
        TextView tv = text(this, s, 16, 0xFF222222);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        return tv;
    }

    TextView line(String s) {
        return text(this, s, 14, 0xFF444444);
    }

    TextView note(String s) {
        return text(this, s, 12, 0xFF888888);
    }

    TextView button(String s) {
        return text(this, s, 14, 0xFF2A7DE1);
    }

    // 加一张 w x h dp 的图片，从 url 下载；placeholder 为 0 且无 url 时隐藏
    ImageView image(ViewGroup box, String url, int w, int h, int placeholder) {
        final ImageView iv = new ImageView(getContext());
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (placeholder != 0) {
            iv.setImageResource(placeholder);
        }
        box.addView(iv, new LayoutParams(dp(w), dp(h)));
        if (!TextUtils.isEmpty(url)) {
            new ImageDownLoader(getContext()).downloadImage(url, null, new ImageDownLoader.onImageLoaderListener() {
                @Override
                public void onImageLoader(Bitmap bitmap, String u) {
                    // The placeholder stays until the callback brings a bitmap; a null bitmap
                    // leaves the placeholder in place.
                    if (bitmap != null) {
                        iv.setImageBitmap(bitmap);
                    }
                }
            });
        } else if (placeholder == 0) {
            iv.setVisibility(GONE);
        }
        return iv;
    }

    // 加一行：左边头像/图片，右边几行文字（第一行深色）
    void person(String pic, int placeholder, String... lines) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        addView(row);
        image(row, pic, 48, 48, placeholder);
        LinearLayout col = new LinearLayout(getContext());
        col.setOrientation(VERTICAL);
        col.setPadding(dp(8), 0, 0, 0);
        row.addView(col);
        for (int i = 0; i < lines.length; i++) {
            // Empty lines are hidden by text, so a missing first line leaves the second on top,
            // still in the lighter style.
            text(col, lines[i], i == 0 ? 15 : 13, i == 0 ? 0xFF222222 : 0xFF666666);
        }
    }

    // 用空格连起非空的几段
    static String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String s : parts) {
            if (!TextUtils.isEmpty(s)) {
                // The space is added only after something has been appended, so null and empty
                // parts leave no gaps: join("a", "", "b") gives "a b".
                sb.append(sb.length() > 0 ? " " : "").append(s);
            }
        }
        return sb.toString();
    }
}
