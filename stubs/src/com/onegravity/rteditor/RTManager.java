/*
 * Stand-in for the RTEditor library's RTManager: joins the toolbar to the editors, so that the
 * toolbar's buttons set bold or italic on the selection of the focused editor.
 */
package com.onegravity.rteditor;

import android.os.Bundle;
import android.text.Editable;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;

import com.onegravity.rteditor.api.RTApi;
import com.onegravity.rteditor.spans.BoldSpan;
import com.onegravity.rteditor.spans.ItalicSpan;
import com.onegravity.rteditor.spans.LinkSpan;

import java.util.ArrayList;
import java.util.List;

public class RTManager {
    public enum ToolbarVisibility { AUTOMATIC, SHOW, HIDE }

    private final List<RTEditText> editors = new ArrayList<>();
    private ViewGroup toolbarContainer;

    public RTManager(RTApi rtApi, Bundle savedInstanceState) {
    }

    public void registerToolbar(ViewGroup toolbarContainer, RTToolbar toolbar) {
        this.toolbarContainer = toolbarContainer;
        toolbar.bold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyStyle(true);
            }
        });
        toolbar.italic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyStyle(false);
            }
        });
    }

    /**
     * AUTOMATIC shows the toolbar here just as SHOW does, whereas RTEditor's manager shows it only
     * while a rich-text editor has focus.
     */
    public void setToolbarVisibility(ToolbarVisibility visibility) {
        if (toolbarContainer != null) {
            toolbarContainer.setVisibility(visibility == ToolbarVisibility.HIDE ? View.GONE : View.VISIBLE);
        }
    }

    public void registerEditor(RTEditText editor, boolean useRichTextEditing) {
        editors.add(editor);
    }

    /**
     * A link click is ignored in this stub; RTEditor's manager opens its link dialog for the
     * clicked link.
     */
    public void onClick(RTEditText editor, LinkSpan span) {
    }

    /** Sets the style on the selection of the focused editor, or clears it where it is already set. */
    private void applyStyle(boolean bold) {
        for (RTEditText editor : editors) {
            if (!editor.hasFocus() && editors.size() > 1) {
                continue;
            }
            Editable text = editor.getText();
            int start = editor.getSelectionStart();
            int end = editor.getSelectionEnd();
            if (start >= end) {
                return;
            }
            Object[] present = bold ? text.getSpans(start, end, BoldSpan.class) : text.getSpans(start, end, ItalicSpan.class);
            if (present.length > 0) {
                for (Object span : present) {
                    text.removeSpan(span);
                }
            } else {
                text.setSpan(bold ? new BoldSpan() : new ItalicSpan(), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            return;
        }
    }
}
