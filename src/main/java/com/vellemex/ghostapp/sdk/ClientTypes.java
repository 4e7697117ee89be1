/*
 * Enums shared with native code. Mailbox, DeviceType and ErrorCode each store an explicit integer
 * that getValue() returns, and ClientSession sends Mailbox and DeviceType across as those
 * integers. SubscriptionType and ProgressStatus carry no codes, so only their declaration order
 * distinguishes them numerically.
 */
package com.vellemex.ghostapp.sdk;

public class ClientTypes {
    /**
     * Codes run 0 to 5 in declaration order. getAllMails and getMails pass getValue(), and nothing
     * here maps an int back to a Mailbox.
     */
    public enum Mailbox {
        kInbox  (0),
        kSent   (1),
        kDrafts (2),
        kStarred (3),
        kBusiness (4),
        kSpam    (5);

        private int value;

        private Mailbox(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Sent through updateDeviceInfo, with kNoDevice as code 0.
     */
    public enum DeviceType {
        kNoDevice      (0),
        kAndroidDevice (1),
        kiOSDevice     (2);

        private int value;

        private DeviceType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Codes run without gaps from 0 to 31 in declaration order, so getValue() equals ordinal(). No
     * reverse lookup from int is defined here.
     */
    public enum ErrorCode {
        kSuccess                     (0),
        kCanceled                    (1),
        kOperationTimedout           (2),
        kUnknownError                (3),
        kNetworkError                (4),
        kProtocolError               (5),
        kUsernameRequired            (6),
        kPasswordRequired            (7),
        kUsernameOrPasswordWrong     (8),
        kPasswordWrong               (9),
        kTooManyRegistrations        (10),
        kTooManyUsernameChecks       (11),
        kUsernameNotExist            (12),
        kUsernameAlreadyInContactList(13),
        kUsernameAlreadyInUse        (14),
        kCryptoError                 (15),
        kVerificationError           (16),
        kBadAttachmentUuid           (17),
        kTooManyUsernames            (18),
        kEmailDoesNotExist           (19),
        kTooManyRecipientsLookUp     (20),
        kMailsLeft                   (21),
        kNotKnownUsername            (22),
        k2FARequired                 (23),
        kFileError                   (24),
        kAvatarNotExists             (25),
        kSessionHasExpired           (26),
        kInvalidPasswordFormat       (27),
        kInvalidUsernameFormat       (28),
        kFileTooBig                  (29),
        kBlockedRecipient            (30),
        kServerError                 (31);

        private int value;

        private ErrorCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * With no explicit codes, ordinal() gives kFree 0 through kPro50 3.
     */
    public enum SubscriptionType {
        kFree, kPro10, kPro25, kPro50
    }

    public enum ProgressStatus {
        kDownloading, kVerifyingSignature, kDecrypting
    }
}
