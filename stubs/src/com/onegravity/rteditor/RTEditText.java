/*
 * Stand-in for the RTEditor library's RTEditText: an EditText whose text is set from HTML and
 * given back as HTML, with bold and italic spans kept.
 */
package com.onegravity.rteditor;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.EditText;

import com.onegravity.rteditor.api.format.RTFormat;
import com.onegravity.rteditor.spans.BoldSpan;
import com.onegravity.rteditor.spans.ItalicSpan;

public class RTEditText extends EditText {

    public RTEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRichTextEditing(boolean useRTFormatting, String content) {
        setText(content == null ? "" : (useRTFormatting ? fromHtml(content) : content));
    }

    public String getText(RTFormat format) {
        return format == RTFormat.HTML ? Html.toHtml(getText()) : getText().toString();
    }

    /** Html gives StyleSpans: they become the editor's own bold and italic spans. */
    private static CharSequence fromHtml(String html) {
        android.text.SpannableStringBuilder text = new android.text.SpannableStringBuilder(Html.fromHtml(html));
        for (android.text.style.StyleSpan span : text.getSpans(0, text.length(), android.text.style.StyleSpan.class)) {
            Object own = span.getStyle() == android.graphics.Typeface.BOLD ? new BoldSpan()
                    : span.getStyle() == android.graphics.Typeface.ITALIC ? new ItalicSpan() : null;
            if (own != null && !(span instanceof BoldSpan) && !(span instanceof ItalicSpan)) {
                text.setSpan(own, text.getSpanStart(span), text.getSpanEnd(span), text.getSpanFlags(span));
                text.removeSpan(span);
            }
        }
        return text;
    }
}
