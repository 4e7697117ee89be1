/*
 * Stand-in for the QuickScroll library: a thin bar beside a ListView; touching it at a height
 * scrolls the list to the adapter's position for that letter and shows the letter in a popup.
 */
package com.andraskindler.quickscroll;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

public class QuickScroll extends View {
    public static final int TYPE_POPUP = 0;
    public static final int STYLE_NONE = 0;
    private static final int LETTERS = 27;

    private ListView list;
    private Scrollable scrollable;
    private TextView popup;

    public QuickScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(int type, ListView list, Scrollable scrollable, int style) {
        this.list = list;
        this.scrollable = scrollable;
        popup = new TextView(getContext());
        popup.setGravity(Gravity.CENTER);
        popup.setVisibility(View.GONE);
    }

    public void setFixedSize(int sizeInDp) {
        getLayoutParams().width = (int) (sizeInDp * getResources().getDisplayMetrics().density);
    }

    public void setPopupColor(int backgroundColor, int borderColor, int borderWidth, int textColor, float transparency) {
        if (popup != null) {
            popup.setBackgroundColor(backgroundColor);
            popup.setTextColor(textColor == 0 ? Color.WHITE : textColor);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (list == null || getHeight() == 0) {
            return false;
        }
        int letter = Math.max(0, Math.min(LETTERS - 1, (int) (event.getY() * LETTERS / getHeight())));
        if (event.getAction() == MotionEvent.ACTION_UP) {
            popup.setVisibility(View.GONE);
            return true;
        }
        popup.setText(scrollable.getIndicatorForPosition(letter, 0));
        popup.setVisibility(View.VISIBLE);
        try {
            list.setSelection(scrollable.getScrollPosition(letter, 0));
        } catch (NullPointerException e) {
            // no contact under that letter
        }
        return true;
    }
}
