// Stand-in for the outside android-simple-tooltip library's tooltip (the first-time hint): only
// the members the app calls.
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A short text shown in a popup below an anchor view. Build it with a {@link Builder}, then call
 * show(). A tap on the text or outside it dismisses the popup.
 */
public class SimpleTooltip {
    private final Context context;
    private final View anchor;
    private final CharSequence text;

    private SimpleTooltip(Builder builder) {
        this.context = builder.context;
        this.anchor = builder.anchorView;
        this.text = builder.text;
    }

    /**
     * Shows the hint below the anchor. If the anchor is not attached to a window yet, the hint
     * is shown once it is.
     */
    public void show() {
        if (anchor.getWindowToken() != null) {
            showNow();
        } else {
            anchor.post(new Runnable() {
                @Override
                public void run() {
                    if (anchor.getWindowToken() != null) {
                        showNow();
                    }
                }
            });
        }
    }

    private void showNow() {
        float density = context.getResources().getDisplayMetrics().density;
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(14);
        int h = (int) (12 * density);
        int v = (int) (8 * density);
        textView.setPadding(h, v, h, v);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFF323232);
        background.setCornerRadius(4 * density);
        textView.setBackground(background);

        final PopupWindow popup = new PopupWindow(textView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background is needed for outside touches to dismiss the popup on older versions.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
            }
        });
        // The hint is a plain rounded box with no arrow, whereas the library draws an arrow
        // pointing at the anchor by default.
        popup.showAsDropDown(anchor);
    }

    public static class Builder {
        private final Context context;
        private View anchorView;
        private CharSequence text;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Sets the view the hint is shown beside.
         */
        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        /**
         * Sets the hint's text.
         */
        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        /**
         * Nothing is checked here, so a null anchor fails only when show() runs, whereas the
         * library's build() throws IllegalArgumentException for a missing context or anchor view.
         */
        public SimpleTooltip build() {
            return new SimpleTooltip(this);
        }
    }
}
