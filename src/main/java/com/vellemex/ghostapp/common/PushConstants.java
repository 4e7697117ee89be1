/*
 * String keys for push notification fields (type, message, title, data), the email value of type,
 * and a from-notification key.
 */
package com.vellemex.ghostapp.common;

public class PushConstants
{
    public final static String KEY_FROM_NOTIFICATION = "From notification";
    public final static String KEY_TYPE = "type";
    public final static String KEY_TYPE_VALUE_EMAIL = "email";
    public final static String KEY_MESSAGE = "message";
    public final static String KEY_TITLE = "title";
    public final static String KEY_DATA = "data";
}
