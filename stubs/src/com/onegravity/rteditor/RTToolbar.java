/*
 * Stand-in for the RTEditor library's toolbar: a bold and an italic button that RTManager wires
 * to the registered editor.
 */
package com.onegravity.rteditor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

public class RTToolbar extends LinearLayout {
    final Button bold;
    final Button italic;

    public RTToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        bold = new Button(context);
        bold.setText("B");
        italic = new Button(context);
        italic.setText("I");
        addView(bold);
        addView(italic);
    }
}
