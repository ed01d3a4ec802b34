// Stand-in for MaterialDesign's SnackBar, which no registry serves: the text, and the button when
// given, shown over the bottom of the activity for a few seconds.
package com.gc.materialdesign.widgets;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Unlike the library's SnackBar, which extends Dialog, this class only adds a bar view to the
 * activity's content frame and removes it again after DURATION.
 */
public class SnackBar {
    private static final long DURATION = 3500;

    private final Activity mActivity;
    private final String mText;
    private final String mButtonText;
    private final View.OnClickListener mOnClickListener;

    public SnackBar(Activity activity, String text, String buttonText, View.OnClickListener onClickListener) {
        mActivity = activity;
        mText = text;
        mButtonText = buttonText;
        mOnClickListener = onClickListener;
    }

    public void show() {
        final ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
        final LinearLayout bar = new LinearLayout(mActivity);
        bar.setBackgroundColor(Color.rgb(0x33, 0x33, 0x33));
        bar.setPadding(24, 16, 24, 16);
        TextView text = new TextView(mActivity);
        text.setTextColor(Color.WHITE);
        text.setText(mText);
        bar.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (mButtonText != null) {
            Button button = new Button(mActivity);
            button.setText(mButtonText);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    content.removeView(bar);
                    if (mOnClickListener != null) {
                        mOnClickListener.onClick(v);
                    }
                }
            });
            bar.addView(button);
        }
        content.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        bar.postDelayed(new Runnable() {
            @Override
            public void run() {
                content.removeView(bar);
            }
        }, DURATION);
    }
}
