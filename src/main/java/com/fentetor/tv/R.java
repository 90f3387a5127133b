package com.fentetor.tv;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2130903042;

        public static int brand_navy = 2130903043;
    }

    public static final class drawable {
        private drawable() {}

        public static int app_icon = 2131034112;

        public static int company_wordmark = 2131034113;

        public static int hosneara_banner = 2131034193;

        public static int hosneara_icon = 2131034194;

        public static int fentetor_logo = 2131034195;

        public static int team_photo = 2131034208;

        public static int team_photo_card = 2131034209;

        public static int team_slide_01 = 2131034210;

        public static int team_slide_02 = 2131034211;

        public static int team_slide_03 = 2131034212;

        public static int team_slide_04 = 2131034213;

        public static int team_slide_05 = 2131034214;

        public static int team_slide_06 = 2131034215;

        public static int team_slide_07 = 2131034216;

        public static int team_slide_08 = 2131034217;

        public static int team_slide_09 = 2131034218;

        public static int team_slide_10 = 2131034219;

        public static int team_slide_11 = 2131034220;

        public static int team_slide_12 = 2131034221;

        public static int tv_app_icon = 2131034222;

        public static int tv_banner = 2131034223;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131361792;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131492864;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131558400;
    }
}
