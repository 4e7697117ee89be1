/*
 * Shows selected contacts as token views, inflated from a layout and drawn in Montserrat asset
 * fonts. Typed text that matches no suggestion becomes a Contact holding only an address. Each
 * token label prefers the display name, switches to the full name-and-address form for addresses
 * Utils flags as insecure, and gets a warning background when the address is invalid.
 */
package com.vellemex.ghostapp.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.ActivityCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellemex.ghostapp.R;
import com.vellemex.ghostapp.common.Utils;
import com.tokenautocomplete.TokenCompleteTextView;

import java.io.Serializable;

public class ContactsCompletionView extends TokenCompleteTextView<ContactsCompletionView.Contact> {
    public ContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Asset fonts are applied only at run time, not in the layout editor preview.
        if (!this.isInEditMode()) {
            Typeface tf = Typeface.createFromAsset(this.getContext().getAssets(), "font/Montserrat-Regular.ttf");
            this.setTypeface(tf);
        }
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        super.setTypeface(tf, style);

        // Bold style is rendered with the bold asset font
        if (!isInEditMode() && (style & Typeface.BOLD) != 0) {
            this.setTypeface(Typeface.createFromAsset(this.getContext().getAssets(), "font/Montserrat-Bold.ttf"));
        }
    }

    @Override
    protected View getViewForObject(Contact person) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent supplies layout params, but the view is not attached because it is returned
        // to the superclass.
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.email_compose_contact_token, (ViewGroup) this.getParent(), false);
        String text = person.displayName;
        if (text == null || text.isEmpty())
            text = person.emailAddr;
        if (Utils.isInsecureEmailAddress(person.emailAddr))
            text = person.toString();
        // An invalid address only tints the token; the contact is still returned and shown.
        if (!Utils.isEmailValid(person.emailAddr)) {
            view.findViewById(R.id.token_container).setBackgroundColor(ActivityCompat.getColor(getContext(), R.color.gm_negative_color_alfa));
        }
        ((TextView) view.findViewById(R.id.name)).setText(text);
        return view;
    }

    @Override
    protected Contact defaultObject(String completionText) {
        // The typed text becomes the address exactly as entered, with no display name and no check
        // here.
        Contact info = new Contact();
        info.emailAddr = completionText;
        return info;
    }

    public static class Contact implements Serializable {
        private static final long serialVersionUID = -3524967256666828060L;
        public String displayName = null;
        public String emailAddr = null;

        @Override
        public String toString() {
            StringBuilder res = new StringBuilder();
            // The name is included only when non-empty; a null address is appended as the text
            // null.
            if (displayName != null && displayName.length() > 0)
                res.append(displayName).append(" <").append(emailAddr).append('>');
            else
                res.append(emailAddr);
            return res.toString();
        }

        @Override
        public boolean equals(Object o) {
            // Only emailAddr is compared, and display names are ignored: two contacts without an
            // address are equal, while a null address never equals a set one.
            if(o!=null && o instanceof Contact) {
                Contact contact = (Contact)o;
                if(contact.emailAddr==null && emailAddr==null)
                    return true;
                if(emailAddr!=null && contact.emailAddr!=null)
                    return contact.emailAddr.equals(emailAddr);
            }
            return false;
        }
    }
}
