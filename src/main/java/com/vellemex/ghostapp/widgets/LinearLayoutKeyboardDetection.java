package com.vellemex.ghostapp.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.widget.LinearLayout;

/**
 * A LinearLayout that tells its listener when the soft keyboard appears or goes: the keyboard is
 * taken to be shown while the activity's visible area is shorter than its window by more than a
 * quarter.
 */
public class LinearLayoutKeyboardDetection extends LinearLayout {

    public interface SoftKeyboardShownListener {
        void onSoftKeyboardShowStatusChanged(boolean isKeyboardShown);
    }

    private Activity activity;
    private SoftKeyboardShownListener listener;
    private boolean keyboardShown = false;

    public LinearLayoutKeyboardDetection(Context context) {
        super(context);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setOnSoftKeyboardShownListener(SoftKeyboardShownListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (activity != null && listener != null) {
            Rect visible = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);
            int windowHeight = activity.getWindow().getDecorView().getRootView().getHeight();
            boolean shown = windowHeight > 0 && windowHeight - visible.height() > windowHeight / 4;
            if (shown != keyboardShown) {
                keyboardShown = shown;
                listener.onSoftKeyboardShowStatusChanged(shown);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
