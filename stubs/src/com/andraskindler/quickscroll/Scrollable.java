/* Stand-in for QuickScroll's Scrollable: what the scroller asks the list's adapter. */
package com.andraskindler.quickscroll;

public interface Scrollable {
    String getIndicatorForPosition(int childposition, int groupposition);

    int getScrollPosition(int childposition, int groupposition);
}
