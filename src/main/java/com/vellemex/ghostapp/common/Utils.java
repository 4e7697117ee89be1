/*
 * String and intent helpers for mail content: splitting contact strings of the form "Name
 * <address>" into display names and addresses, validating recipients, turning plain addresses,
 * URLs and phone numbers in HTML into anchor tags, and opening attachments or links with
 * activities. convertContactListToStringWithDisplayNames uses isInsecureEmailAddress to choose
 * between the full address and a bare name. openUrl sends links with the email prefix to the
 * composer through parseEmailFromEmailURL and everything else to a viewer.
 */
package com.vellemex.ghostapp.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Patterns;

import com.vellemex.ghostapp.controllers.ApplicationController;
import com.vellemex.ghostapp.sdk.GhostmailException;
import com.vellemex.ghostapp.sdk.Kryptos;
import com.vellemex.ghostapp.sdk.Mail;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils
{
	/**
	 * Secure addresses are recognized by containing this suffix; see isInsecureEmailAddress.
	 */
	public static String getDomainSuffix()
	{
		return "@ghostmail.com";
	}

    public static String getInsecureDomainSuffix()
    {
        return "@secureghostmail.com";
    }

	/**
	 * Cuts at the first '/', so "alice/phone" gives "alice"; strings without '/' come back
	 * unchanged.
	 */
	public static String removeContactSource(String contactId)
	{
		int pos = contactId.indexOf('/');
		return (pos >= 0) ? contactId.substring(0, pos) : contactId;
	}

	/**
	 * Same cut at the first '@', so "bob@host" gives "bob".
	 */
	public static String removeContactDomain(String contactId)
	{
		int pos = contactId.indexOf('@');
		return (pos >= 0) ? contactId.substring(0, pos) : contactId;
	}
	
	/**
	 * The number is formatted as milliseconds since the epoch, in the device's medium date style
	 * and time style joined by a space.
	 */
	public static String getLocalizedTime(Context activity, double timestamp)
	{
		return DateFormat.getMediumDateFormat(activity).format(timestamp) + " " + DateFormat.getTimeFormat(activity).format(timestamp);
	}
	
	/**
	 * Joins contacts with ", " and no trailing separator; an empty list gives "". Addresses
	 * without the domain suffix appear in full, the rest as names without domain.
	 */
	public static String convertContactListToStringWithDisplayNames(List<String> value)
	{
        StringBuilder stringBuilder = new StringBuilder();
		
		int listSize = value.size();
		int i = 0;
		for (String contact : value)
		{
            if(isInsecureEmailAddress(contact))
            {
                stringBuilder.append(contact);
            }
            else
            {
                stringBuilder.append(getDisplayNameWithoutDomainFromContactString(contact));
            }
			++i;
			
			if (i < listSize)
			{
				stringBuilder.append(", ");
			}
		}
		
		return stringBuilder.toString();
	}

	/**
	 * Rewrites font tags to span, div to p, and align attributes to an inline text-align style, so
	 * <div align="center"> becomes <p style="text-align: center">.
	 */
	public static String normalizeFormattedText(String formattedString)
	{
		formattedString = formattedString.replaceAll("<font", "<span");
		formattedString = formattedString.replaceAll("</font", "</span");
		formattedString = formattedString.replaceAll("<div", "<p");
		formattedString = formattedString.replaceAll("</div>", "</p>");
		formattedString = formattedString.replaceAll("align=\"", "style=\"text-align: ");

		return formattedString;
	}

    /**
     * Receives the end offset of each processed match and the total length; returning false stops
     * the scan early.
     */
    public interface ProgressCallback
    {
        boolean publishProgress(long position, long total);
    }

	/**
	 * An optional plus followed by at least seven digits, such as "+1234567".
	 */
	private static final Pattern PHONE = Pattern.compile("\\+?\\d{7,}");
	/**
	 * Alternatives are tried left to right at each position, so existing anchors and other tags
	 * match whole before the email, URL or phone patterns can match text inside them.
	 */
	private final static Pattern PATTERN_WEB_PHONE_EMAIL = Pattern.compile(
			  "(<a.*?>.*?</a>)"				// links
			+ "|(<.*?>)"					// just html <TAGS>
			+ "|(" + Patterns.EMAIL_ADDRESS.toString() + ")"				// email
			+ "|(" + Patterns.WEB_URL.toString() + ")"				// WEB_URL
			+ "|(" + PHONE.toString() + ")" ); 		// phone
	/**
	 * Copies formattedString, wrapping bare emails in mailto links, URLs in href links and phone
	 * numbers in tel links, while tags and anchors pass unchanged. Text between matches is copied
	 * as is; if the callback stops the scan, the rest is appended without links.
	 */
	public static String addLinkTags(String formattedString, ProgressCallback progressCallback)
	{
		StringBuilder str = new StringBuilder();
        int pos = 0;
        long totalSize = formattedString.length();

        Matcher matcher = PATTERN_WEB_PHONE_EMAIL.matcher(formattedString);
		while (matcher.find())
		{
			int start = matcher.start();
			int end   = matcher.end();
			String url;

            str.append(formattedString.substring(pos, start));

			// Tags, and matches with "src=" in the five characters before them, are copied
			// verbatim so markup and image sources keep their form.
			if(matcher.group().startsWith("<") || (start > 5 && formattedString.substring(start - 5, start).contains("src=")))
			{
				url = formattedString.substring(start, end);
				str.append(url);
			}
			else
			{
                // An '@' after the first character marks an email address.
                if (matcher.group().indexOf('@') > 0)
                {
                    url = formattedString.substring(start, end);
                    str.append("<a href=\"mailto:").append(url).append("\">").append(url).append("</a>");
                }
				else if (start > 0 && end < formattedString.length() &&
                        ((formattedString.charAt(start - 1) == '"'  && formattedString.charAt(end) == '"') ||
                        (formattedString.charAt(start - 1) == '\'' && formattedString.charAt(end) == '\'')))
				{
					// Reached when matching quotes sit on both sides, as around an attribute
					// value; the match is copied without a link, and the bounds checks above keep
					// charAt inside the string.
					url = formattedString.substring(start, end);
					str.append(url);
				}
                else if (matcher.group().indexOf('.') > 0)
                {
                    // A dot marks a web URL; the remaining case is a phone number, whose href is
                    // trimmed.
                    url = formattedString.substring(start, end);
                    str.append("<a href=\"").append(url).append("\">").append(url).append("</a>");
                }
				else
				{
                    url = formattedString.substring(start, end);
					str.append("<a href=\"tel:").append(url.trim()).append("\">").append(url).append("</a>");
				}
			}

            // pos moves past the match so the next copy starts after it.
            pos = end;
            if(progressCallback == null)
            {
                continue;
            }

            boolean needContinue = progressCallback.publishProgress(pos, totalSize);
            if(!needContinue)
            {
                break;
            }
		}

        // Copies whatever follows the last handled match, which after an early stop includes text
        // never scanned.
        str.append(formattedString.substring(pos, formattedString.length()));
		return str.toString();
	}

	/**
	 * Example: "Bob <bob@host>" gives "Bob", "<bob@host>" gives "bob" and "bob@host" gives "bob".
	 * When the name part is empty, the string must contain a '>' after '<'.
	 */
	public static String getDisplayNameWithoutDomainFromContactString(String contactLongName)
	{
        int pos = contactLongName.indexOf('<');
        String res;
        if(pos < 0)
        {
            res = removeContactDomain(contactLongName);
        }
        else
        {
            res = contactLongName.substring(0, pos).trim();
            if (res.isEmpty())
            {
                int closePos = contactLongName.indexOf('>');
                res = removeContactDomain(contactLongName.substring(pos+1, closePos).trim());
            }
        }
		return res;
	}

	/**
	 * Unlike the method above, it keeps the domain and does not trim: "Bob <b@h>" gives "Bob " and
	 * "<b@h>" gives "b@h", taking the last character to be '>'.
	 */
	public static String getDisplayNameFromContactString(String contactLongName)
	{
		String res = contactLongName;
        int pos = contactLongName.indexOf('<');
        if(pos >= 0)
        {
            res = contactLongName.substring(0, pos);
            if(res.trim().length() == 0)
            {
                res = contactLongName.substring(pos+1, contactLongName.length() - 1);
            }
        }
		return res;
	}
	
	public static boolean openContent(Context context, File decryptedAttachment)
	{
        boolean result = false;
		Intent intent = new Intent(Intent.ACTION_VIEW);

		String type = com.ipaulpro.afilechooser.utils.FileUtils.getMimeType(decryptedAttachment);
        if(type == null || type.isEmpty())
        {
            type = "*/*";
        }
        intent.setDataAndType(Uri.fromFile(decryptedAttachment), type);
		if(intent.resolveActivity(context.getPackageManager()) == null )
		{
			type = type.substring(0, type.indexOf('/')) + "/*";
			intent.setDataAndType(Uri.fromFile(decryptedAttachment), type);
        }

		if(intent.resolveActivity(context.getPackageManager()) != null )
		{
            context.startActivity(intent);
			result = true;
		}

        return result;
	}

	/**
	 * Takes the first letter of each of the first two space-separated words after stripping HTML,
	 * uppercased: "john smith" gives "JS", "alice" gives "A", and text not starting with a letter
	 * gives "#". The stripped title must not be empty.
	 */
	public static String getTextAvatarText(String title)
    {
        String titleText = Html.fromHtml(title).toString();
        String text = "";

        if (Character.isLetter(titleText.charAt(0)))
        {
            text += Character.toUpperCase(titleText.charAt(0));

            String[] namesPair = titleText.split(" +");
            if (namesPair.length > 1)
            {
                String secondWord = namesPair[1];
                if (Character.isLetter(secondWord.charAt(0)))
                {
                    text += Character.toUpperCase(secondWord.charAt(0));
                }
            }
        }
        else
        {
            text = "#";
        }
        return text;
    }


    /**
     * Any address not containing the domain suffix counts as insecure.
     */
    public static boolean isInsecureEmailAddress(String emailAddress)
    {
        return !emailAddress.contains(Utils.getDomainSuffix());
    }

    public static boolean isEmailValid(String recipient)
    {
        boolean isCorrect = true;
        if(recipient.contains("<") && recipient.contains(">"))
        {
            int openBracketIndex = recipient.lastIndexOf("<");
            int closeBracketIndex = recipient.lastIndexOf(">");
            if(openBracketIndex > closeBracketIndex)
            {
                isCorrect = false;
            }
            else
            {
                String email = recipient.substring(openBracketIndex + 1, closeBracketIndex);
                if(!(Patterns.EMAIL_ADDRESS.matcher(email).matches()))
                {
                    isCorrect = false;
                }
            }
        }
        else
        {
            if(!(Patterns.EMAIL_ADDRESS.matcher(recipient).matches()))
            {
                isCorrect = false;
            }
        }
        return isCorrect;
    }

    /**
     * Only the length of substring is used: data "hello world", substring "wor" and startPosition
     * 6 give "hello <b>wor</b>ld".
     */
    public static String wrapSubstringWithBTag(String data, String substring, int startPosition)
    {
        return data.substring(0, startPosition) + "<b>" + data.substring(startPosition, substring.length() + startPosition) + "</b>" + data.substring(substring.length() + startPosition);
    }

    /**
     * The address starts right after the prefix and ends before the first '?', or at the end; it
     * is lowercased with Locale.ROOT so case mapping does not depend on the device language.
     */
    public static final String parseEmailFromEmailURL(String emailURL)
    {
        //skip prefix
        int begin = Constants.HTML_EMAIL_LINK.length();
        int end = emailURL.indexOf('?');
        // indexOf gives -1 when there is no '?', and this check maps that to the full length.
        if(end <= 0)
        {
            end = emailURL.length();
        }

        String email =  emailURL.substring(begin, end);
        return email.toLowerCase(Locale.ROOT);
    }

    /**
     * Email links open the composer with the parsed address as the only recipient and then finish
     * the activity; if composing throws, the activity stays open. Other URLs go to an ACTION_VIEW
     * intent.
     */
    public static void openUrl(Activity activity, String url)
    {
        if (url.startsWith(Constants.HTML_EMAIL_LINK))
        {
            Mail newMail = new Mail();
            final String email = Utils.parseEmailFromEmailURL(url);
            newMail.to.add(email);

            try
            {
                ApplicationController.getInstance().getEmailManager().composeEmail(activity, newMail);
                activity.finish();
            }
            catch (GhostmailException ex)
            {
                Kryptos.logd(LOG_TAG, "Error: " + ex.getMessage(), ex);
            }
        }
        else
        {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(url));
            activity.startActivity(browserIntent);
        }
    }

    private static final String LOG_TAG = Utils.class.getSimpleName();
}
