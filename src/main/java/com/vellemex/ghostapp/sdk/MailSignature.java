/*
 * Holds a mail signature's id, name and text; two signatures are equal only when all three match.
 */
package com.vellemex.ghostapp.sdk;

public class MailSignature {
    public int id = 0;
    public String name = "default";
    public String text = "";

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof MailSignature ))
            return false;
        MailSignature sig = (MailSignature)o;
        return id == sig.id && name.equals(sig.name) && text.equals(sig.text);
    }
}
