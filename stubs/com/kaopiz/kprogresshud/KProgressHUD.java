// Stand-in for the KProgressHUD library (com.kaopiz.kprogresshud), which no registry serves: a
// progress dialog with a spinning indicator and its label, with the members the app calls.
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class KProgressHUD {
    public enum Style {SPIN_INDETERMINATE}

    private final Dialog dialog;
    private final LinearLayout box;
    private final TextView label;
    private final float density;

    private KProgressHUD(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        label = new TextView(context);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        label.setVisibility(View.GONE);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC000000);
        background.setCornerRadius(10 * density);
        box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setBackground(background);
        int padding = (int) (16 * density);
        box.setPadding(padding, padding, padding, padding);
        box.addView(new ProgressBar(context));
        box.addView(label);
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(box);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    /** The spinning indicator is the one style there is. */
    public KProgressHUD setStyle(Style style) {
        return this;
    }

    /** The least size of the box, in dp. */
    public KProgressHUD setSize(int width, int height) {
        box.setMinimumWidth((int) (width * density));
        box.setMinimumHeight((int) (height * density));
        return this;
    }

    /** Shown under the indicator, also while the HUD is up. */
    public KProgressHUD setLabel(String text) {
        label.setText(text);
        label.setVisibility(text == null ? View.GONE : View.VISIBLE);
        return this;
    }

    public KProgressHUD show() {
        dialog.show();
        return this;
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
