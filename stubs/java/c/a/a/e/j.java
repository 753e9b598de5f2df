// Stand-in for the outside first-time hint (tooltip) library: only the members the app calls.
package c.a.a.e;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A short text shown in a popup below an anchor view. Set the anchor and the text, then call
 * a().d(). A tap on the text or outside it dismisses the popup.
 */
public class j {
    private final Context context;
    private View anchor;
    private String text;

    public j(Context context) {
        this.context = context;
    }

    /**
     * Sets the view the hint is shown beside.
     */
    public j a(View anchor) {
        this.anchor = anchor;
        return this;
    }

    /**
     * Sets the hint's text.
     */
    public j a(String text) {
        this.text = text;
        return this;
    }

    /**
     * Builds the hint. Call d() on the result to show it.
     */
    public j a() {
        return this;
    }

    /**
     * Shows the hint below the anchor. If the anchor is not attached to a window yet, the hint
     * is shown once it is.
     */
    public void d() {
        if (anchor.getWindowToken() != null) {
            show();
        } else {
            anchor.post(new Runnable() {
                @Override
                public void run() {
                    if (anchor.getWindowToken() != null) {
                        show();
                    }
                }
            });
        }
    }

    private void show() {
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
        popup.showAsDropDown(anchor);
    }
}
