/*
 * Stand-in for the QuickScroll library: a thin bar beside a ListView; touching it at a height
 * scrolls the list to the adapter's position for the letter at that height.
 */
package com.andraskindler.quickscroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class QuickScroll extends View {
    public static final int TYPE_POPUP = 0;
    public static final int STYLE_NONE = 0;
    private static final int LETTERS = 27;

    private ListView list;
    private Scrollable scrollable;

    public QuickScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(int type, ListView list, Scrollable scrollable, int style) {
        this.list = list;
        this.scrollable = scrollable;
    }

    public void setFixedSize(int sizeInDp) {
        getLayoutParams().width = (int) (sizeInDp * getResources().getDisplayMetrics().density);
    }

    /** The letter popup of the library is not drawn by this stand-in. */
    public void setPopupColor(int backgroundColor, int borderColor, int borderWidth, int textColor, float transparency) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (list == null || getHeight() == 0) {
            return false;
        }
        if (event.getAction() != MotionEvent.ACTION_UP) {
            int letter = Math.max(0, Math.min(LETTERS - 1, (int) (event.getY() * LETTERS / getHeight())));
            try {
                list.setSelection(scrollable.getScrollPosition(letter, 0));
            } catch (NullPointerException e) {
                // no contact under that letter
            }
        }
        return true;
    }
}
