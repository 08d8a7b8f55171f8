package com.jalsafen.request;

public final class R {

    public static final class attr {

        public static final int imageAspectRatioAdjust = 2130772274;

        public static final int imageAspectRatio = 2130772275;

        public static final int circleCrop = 2130772276;

        public static final int buttonSize = 2130772342;

        public static final int colorScheme = 2130772343;

        public static final int scopeUris = 2130772344;
    }
    public static final class color {

        public static final int common_google_signin_btn_text_dark = 2131493024;

        public static final int common_google_signin_btn_text_dark_default = 2131492914;

        public static final int common_google_signin_btn_text_dark_disabled = 2131492915;

        public static final int common_google_signin_btn_text_dark_focused = 2131492916;

        public static final int common_google_signin_btn_text_dark_pressed = 2131492917;

        public static final int common_google_signin_btn_text_light = 2131493025;

        public static final int common_google_signin_btn_text_light_default = 2131492918;

        public static final int common_google_signin_btn_text_light_disabled = 2131492919;

        public static final int common_google_signin_btn_text_light_focused = 2131492920;

        public static final int common_google_signin_btn_text_light_pressed = 2131492921;
    }
    public static final class drawable {

        public static final int common_full_open_on_phone = 2130837681;

        public static final int common_google_signin_btn_icon_dark = 2130837682;

        public static final int common_google_signin_btn_icon_dark_disabled = 2130837683;

        public static final int common_google_signin_btn_icon_dark_focused = 2130837684;

        public static final int common_google_signin_btn_icon_dark_normal = 2130837685;

        public static final int common_google_signin_btn_icon_dark_pressed = 2130837686;

        public static final int common_google_signin_btn_icon_light = 2130837687;

        public static final int common_google_signin_btn_icon_light_disabled = 2130837688;

        public static final int common_google_signin_btn_icon_light_focused = 2130837689;

        public static final int common_google_signin_btn_icon_light_normal = 2130837690;

        public static final int common_google_signin_btn_icon_light_pressed = 2130837691;

        public static final int common_google_signin_btn_text_dark = 2130837692;

        public static final int common_google_signin_btn_text_dark_disabled = 2130837693;

        public static final int common_google_signin_btn_text_dark_focused = 2130837694;

        public static final int common_google_signin_btn_text_dark_normal = 2130837695;

        public static final int common_google_signin_btn_text_dark_pressed = 2130837696;

        public static final int common_google_signin_btn_text_light = 2130837697;

        public static final int common_google_signin_btn_text_light_disabled = 2130837698;

        public static final int common_google_signin_btn_text_light_focused = 2130837699;

        public static final int common_google_signin_btn_text_light_normal = 2130837700;

        public static final int common_google_signin_btn_text_light_pressed = 2130837701;
    }
    public static final class id {

        public static final int adjust_height = 2131624022;

        public static final int adjust_width = 2131624023;

        public static final int auto = 2131623985;

        public static final int dark = 2131624004;

        public static final int icon_only = 2131624042;

        public static final int light = 2131624005;

        public static final int none = 2131623968;

        public static final int standard = 2131624043;

        public static final int wide = 2131624044;
    }
    public static final class integer {

        public static final int google_play_services_version = 2131427340;
    }
    public static final class string {

        public static final int app_name = 2131165326;

        public static final int viggle_user_agent_product_identifier = 2131165307;

        public static final int common_google_play_services_enable_button = 2131165259;

        public static final int common_google_play_services_enable_text = 2131165260;

        public static final int common_google_play_services_enable_title = 2131165261;

        public static final int common_google_play_services_install_button = 2131165262;

        public static final int common_google_play_services_install_title = 2131165264;

        public static final int common_google_play_services_notification_ticker = 2131165265;

        public static final int common_google_play_services_unknown_issue = 2131165266;

        public static final int common_google_play_services_unsupported_text = 2131165267;

        public static final int common_google_play_services_update_button = 2131165268;

        public static final int common_google_play_services_update_text = 2131165269;

        public static final int common_google_play_services_update_title = 2131165270;

        public static final int common_google_play_services_updating_text = 2131165271;

        public static final int common_google_play_services_wear_update_text = 2131165272;

        public static final int common_open_on_phone = 2131165273;

        public static final int common_signin_button_text = 2131165274;

        public static final int common_signin_button_text_long = 2131165275;

        public static final int viggle_auth_client_id = 2131165395;

        public static final int viggle_auth_dev_secret_key = 2131165396;

        public static final int viggle_auth_product_identifier = 2131165398;

        public static final int viggle_auth_prod_secret_key = 2131165397;

        public static final int viggle_api_secret_key = 2131165394;
    }
    public static final class styleable {

        public static final int[] LoadingImageView = {
            2130772274, 2130772275, 2130772276
        };

        public static final int LoadingImageView_imageAspectRatioAdjust = 0;

        public static final int LoadingImageView_imageAspectRatio = 1;

        public static final int LoadingImageView_circleCrop = 2;

        public static final int[] SignInButton = {
            2130772342, 2130772343, 2130772344
        };

        public static final int SignInButton_buttonSize = 0;

        public static final int SignInButton_colorScheme = 1;

        public static final int SignInButton_scopeUris = 2;
    }
}
