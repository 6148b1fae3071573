/*
 * A RelativeLayout that, when the drawable exists, holds one transparent ImageButton sized and
 * placed from constant's dp values. Callers check useReloadButton and attach their click handling
 * through getRenewButton.
 */
package jp.pelleria.support;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * A reload button over the page, used only when the app has a renew_button drawable.
 */
public class RenewButtonLayout extends RelativeLayout {
    private ImageButton renewButton;

    public RenewButtonLayout(Context context) {
        super(context);
        int drawableId = getResources().getIdentifier("renew_button", "drawable", context.getPackageName());
        // Without the drawable, the layout stays empty and renewButton stays null, which
        // useReloadButton reports as false.
        if (drawableId == 0) return;

        float density = getResources().getDisplayMetrics().density;
        // The dp values in constant are multiplied by the screen density. For example, a base
        // width of 40 at density 2.0 gives 80 px, and a height aspect of 0.5 would then make the
        // button 40 px tall.
        int width = Math.round(constant.RENEW_BUTTON_ICON_WIDTH_BASE * density);
        // The height is derived from the pixel width, so the button keeps the same proportions on
        // every density.
        int height = (int) Math.round(width * constant.RENEW_BUTTON_FIX_HEIGHT_ASPECT);
        int horizontal = Math.round(constant.RENEW_BUTTON_PADDING_HORIZONTAL * density);

        renewButton = new ImageButton(context);
        renewButton.setImageResource(drawableId);
        renewButton.setBackgroundColor(Color.TRANSPARENT);
        renewButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Padding is removed so the image can fill the computed size, scaled by FIT_CENTER without
        // distortion.
        renewButton.setPadding(0, 0, 0, 0);
        LayoutParams params = new LayoutParams(width, height);
        // The button sits in the top right or top left corner. The same horizontal margin applies
        // on both sides, so it always counts from the edge the button is aligned to.
        params.addRule(constant.RENEW_BUTTON_ICON_RIGHT ? ALIGN_PARENT_RIGHT : ALIGN_PARENT_LEFT);
        params.setMargins(horizontal, Math.round(constant.RENEW_BUTTON_PADDING_TOP * density), horizontal, 0);
        addView(renewButton, params);
    }

    public boolean useReloadButton() {
        return renewButton != null;
    }

    public ImageButton getRenewButton() {
        return renewButton;
    }
}
