/*
 * Mutable data holder for one contact. Its status can be set from an integer code through
 * setStatus, which maps codes onto ContactStatus.
 */
package com.vellemex.ghostapp.sdk;

public class Contact {
    public String username;
    public String email;
    public String displayName;
    public String avatarUuid;
    public ContactStatus status;

    public enum ContactStatus {
        RequestedFrom (0),
        RequestedTo   (1),
        Confirmed     (2),
        Blocked       (3);

        private int value;

        private ContactStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Codes 0 to 3 map to the enum constants with matching values. Any other code, for example 7
     * or -1, falls back to RequestedFrom just like 0, so this never leaves status null.
     */
    public void setStatus(int value) {
        switch (value) {
            case 0:
                this.status = ContactStatus.RequestedFrom;
                break;
            case 1:
                this.status = ContactStatus.RequestedTo;
                break;
            case 2:
                this.status = ContactStatus.Confirmed;
                break;
            case 3:
                this.status = ContactStatus.Blocked;
                break;
            default:
                this.status = ContactStatus.RequestedFrom;
        }
    }
};
