package com.vellemex.ghostapp.sdk;

public final class R {
    public static final class string {
        public static final int error_already_have_this_contact = 2131099811;
        public static final int error_bad_attachment = 2131099812;
        public static final int error_crypto = 2131099823;
        public static final int error_email_does_not_exist = 2131099826;
        public static final int error_invalid_password_format = 2131099831;
        public static final int error_invalid_username_format = 2131099832;
        public static final int error_max_attachment_size_exceeded = 2131099833;
        public static final int error_network = 2131099835;
        public static final int error_not_known_username = 2131099838;
        public static final int error_password_required = 2131099841;
        public static final int error_password_wrong = 2131099843;
        public static final int error_protocol = 2131099847;
        public static final int error_too_many_recipients_look_up = 2131099857;
        public static final int error_too_many_regisrtations = 2131099858;
        public static final int error_too_many_username_checks = 2131099860;
        public static final int error_too_many_usernames = 2131099862;
        public static final int error_unknown = 2131099863;
        public static final int error_username_already_in_use = 2131099864;
        public static final int error_username_or_password_wrong = 2131099865;
        public static final int error_username_required = 2131099866;
        public static final int error_verification = 2131099867;
        public static final int error_verification_code_required = 2131099868;
        public static final int error_your_session_has_expired = 2131099870;
        public static final int the_server_does_not_respond_try_again_later_ = 2131099983;
        public static final int app_name = 2131099737;
    }
    public static final class style {
        public static final int AppBaseTheme = 2131296261;
        public static final int AppTheme = 2131296393;
    }
    public static final class drawable {
        public static final int ic_launcher = 2130837688;
    }
}
