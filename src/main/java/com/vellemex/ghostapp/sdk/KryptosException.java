/*
 * Wraps an SDK error code in a checked exception and turns it into text for the user on request.
 * For kServerError the constructor captures the native last-error text at once.
 * getMessage(Context) works out text only when none is stored. Stored server text wins; with no
 * context it uses fixed English strings, and otherwise it uses string resources. The result is
 * cached in the same field.
 */
package com.vellemex.ghostapp.sdk;

import android.content.Context;

public class KryptosException extends Exception{
    private static final long serialVersionUID = 1L;

    private ClientTypes.ErrorCode errorCode;
    /**
     * Holds either the server text captured at construction or the text cached by
     * getMessage(Context).
     */
    private String errorMessage = null;

    /**
     * Only kServerError reads the native last-error string, and it does so here at construction.
     * Every other code leaves errorMessage null until getMessage(Context) fills it.
     */
    public KryptosException(ClientTypes.ErrorCode errorCode) {
        this.errorCode = errorCode;
        if (errorCode == ClientTypes.ErrorCode.kServerError) {
            this.errorMessage = Kryptos.getLastErrorString();
        }
    }

    public ClientTypes.ErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * This is an overload, not an override: the no-argument getMessage() inherited from Throwable
     * still returns null, because no message is passed to the superclass constructor.
     */
    public String getMessage(Context context) {
        // Recomputes whenever the stored text is null or empty. kSuccess, kCanceled and kMailsLeft
        // yield null, and the two format errors yield "" without a context, so those codes are
        // worked out again on each call. Once non-empty text is stored, later calls return it
        // whatever context is passed.
        if (errorMessage == null || errorMessage.length() == 0) {
            errorMessage = getMessageImpl(context);
        }
        return errorMessage;
    }

    /**
     * Chooses the text in three ways. Non-empty server text for kServerError is returned as is.
     * Otherwise a null context selects hard-coded English, and a non-null context selects string
     * resources. For example, kNetworkError with a null context gives "Failed to connect to
     * server..."; with a context it gives the error_network resource in the current locale.
     */
    private String getMessageImpl(Context context) {
        String errorMessage = null;
        // A kServerError whose captured text is null or empty drops into the switches below and
        // reaches the default generic text.
        if (errorCode == ClientTypes.ErrorCode.kServerError && this.errorMessage != null && this.errorMessage.length() > 0) {
            errorMessage = this.errorMessage;
        } else if (context == null) {
            switch (errorCode) {
                case kBadAttachmentUuid:
                    errorMessage = "The attachment provided does not exist.";
                    break;
                case kCryptoError:
                    errorMessage = "Something went wrong!";
                    break;
                case kEmailDoesNotExist:
                    errorMessage = "The email provided does not exist.";
                    break;
                case kNetworkError:
                    errorMessage = "Failed to connect to server. Please check your network connection.";
                    break;
                // kNotKnownUsername and kUsernameNotExist share one message.
                case kNotKnownUsername:
                case kUsernameNotExist:
                    errorMessage = "The provided username does not exist.";
                    break;
                case kPasswordRequired:
                    errorMessage = "The password field is required.";
                    break;
                case kProtocolError:
                    errorMessage = "Something went wrong!";
                    break;
                case kTooManyRegistrations:
                    errorMessage = "Too many registrations detected, slow down! Please, try again later.";
                    break;
                case kTooManyUsernameChecks:
                    errorMessage = "Too many username checks, slow down! Please, try again later.";
                    break;
                case kTooManyRecipientsLookUp:
                    errorMessage = "Too many recipients lookups, slow down! Please, try again in a moment.";
                    break;
                case kTooManyUsernames:
                    errorMessage = "Max 10 recipients allowed.";
                    break;
                case kUnknownError:
                    errorMessage = "Something went wrong!";
                    break;
                case kUsernameAlreadyInUse:
                    errorMessage = "The username is already in use.";
                    break;
                case kUsernameOrPasswordWrong:
                    errorMessage = "Username and/or password is incorrect";
                    break;
                case kPasswordWrong:
                    errorMessage = "Password is incorrect";
                    break;
                case kUsernameRequired:
                    errorMessage = "The username field is required.";
                    break;
                case kVerificationError:
                    errorMessage = "Verification Error: The sender could not be verified. Decryption of this message has been cancelled.";
                    break;
                case k2FARequired:
                    errorMessage = "Verification code is required.";
                    break;
                case kUsernameAlreadyInContactList:
                    errorMessage = "You already have this contact.";
                    break;
                case kSessionHasExpired:
                    errorMessage = "Your session has expired.";
                    break;
                // Without a context the two format errors map to an empty string, so
                // getMessage(Context) recomputes them on each call.
                case kInvalidPasswordFormat:
                    errorMessage = "";
                    break;
                case kInvalidUsernameFormat:
                    errorMessage = "";
                    break;
                case kFileTooBig:
                    errorMessage = "File is too big";
                    break;
                // These three codes leave the text null, so getMessage(Context) returns null for
                // them.
                case kSuccess:
                    break;
                case kCanceled:
                    break;
                case kMailsLeft:
                    break;
                case kOperationTimedout:
                    errorMessage = "The server does not respond. Try again later.";
                    break;
                // Catches every code without its own case, including kFileError and
                // kAvatarNotExists, which have cases only in the resource branch below.
                default:
                    errorMessage = "Something went wrong!";
                    break;
            }
        } else {
            // Mirrors the English branch case by case, but resolves each message with
            // context.getString, so the text follows the device locale.
            switch (errorCode) {
                case kBadAttachmentUuid:
                    errorMessage = context.getString(R.string.error_bad_attachment);
                    break;
                case kCryptoError:
                    errorMessage = context.getString(R.string.error_crypto);
                    break;
                case kEmailDoesNotExist:
                    errorMessage = context.getString(R.string.error_email_does_not_exist);
                    break;
                case kNetworkError:
                    errorMessage = context.getString(R.string.error_network);
                    break;
                case kNotKnownUsername:
                case kUsernameNotExist:
                    errorMessage = context.getString(R.string.error_not_known_username);
                    break;
                case kPasswordRequired:
                    errorMessage = context.getString(R.string.error_password_required);
                    break;
                case kProtocolError:
                    errorMessage = context.getString(R.string.error_protocol);
                    break;
                case kTooManyRegistrations:
                    errorMessage = context.getString(R.string.error_too_many_regisrtations);
                    break;
                case kTooManyUsernameChecks:
                    errorMessage = context.getString(R.string.error_too_many_username_checks);
                    break;
                case kTooManyRecipientsLookUp:
                    errorMessage = context.getString(R.string.error_too_many_recipients_look_up);
                    break;
                case kTooManyUsernames:
                    errorMessage = context.getString(R.string.error_too_many_usernames);
                    break;
                case kUnknownError:
                    errorMessage = context.getString(R.string.error_unknown);
                    break;
                case kUsernameAlreadyInUse:
                    errorMessage = context.getString(R.string.error_username_already_in_use);
                    break;
                case kUsernameOrPasswordWrong:
                    errorMessage = context.getString(R.string.error_username_or_password_wrong);
                    break;
                case kPasswordWrong:
                    errorMessage = context.getString(R.string.error_password_wrong);
                    break;
                case kUsernameRequired:
                    errorMessage = context.getString(R.string.error_username_required);
                    break;
                case kVerificationError:
                    errorMessage = context.getString(R.string.error_verification);
                    break;
                case k2FARequired:
                    errorMessage = context.getString(R.string.error_verification_code_required);
                    break;
                case kUsernameAlreadyInContactList:
                    errorMessage = context.getString(R.string.error_already_have_this_contact);
                    break;
                case kSessionHasExpired:
                    errorMessage = context.getString(R.string.error_your_session_has_expired);
                    break;
                case kInvalidPasswordFormat:
                    errorMessage = context.getString(R.string.error_invalid_password_format);
                    break;
                case kInvalidUsernameFormat:
                    errorMessage = context.getString(R.string.error_invalid_username_format);
                    break;
                case kFileTooBig:
                    errorMessage = context.getString(R.string.error_max_attachment_size_exceeded);
                    break;
                case kSuccess:
                    break;
                case kCanceled:
                    break;
                case kMailsLeft:
                    break;
                case kOperationTimedout:
                    errorMessage = context.getString(R.string.the_server_does_not_respond_try_again_later_);
                    break;
                // kFileError and kAvatarNotExists use the same generic unknown-error resource as
                // the default case.
                case kFileError:
                    errorMessage = context.getString(R.string.error_unknown);
                    break;
                case kAvatarNotExists:
                    errorMessage = context.getString(R.string.error_unknown);
                    break;
                default:
                    errorMessage = context.getString(R.string.error_unknown);
                    break;
            }
        }
        return errorMessage;
    }
}
