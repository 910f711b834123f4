package com.pelnezo.home;

/** Resource IDs. */
public final class R {

    private R() {}

    public static final class layout {
        public static int activity_launcher = 2131427356;

        private layout() {}
    }

    public static final class id {
        public static int fallback = 2131230809;
        public static int retry    = 2131230842;

        private id() {}
    }

    public static final class string {
        public static int app_name          = 2131558429;
        public static int no_browser        = 2131558444;
        public static int try_again         = 2131558453;
        public static int asset_statements  = 2131558430;

        private string() {}
    }

    public static final class color {
        public static int canvas = 2131034160;
        public static int ink    = 2131034171;
        public static int accent = 2131034137;

        private color() {}
    }

    public static final class style {
        public static int Theme_Home        = 2131624203;
        public static int Theme_Home_Launch = 2131624204;

        private style() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165277;
        public static int ic_stat_home           = 2131165279;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {}
    }

    public static final class xml {
        public static int network_security_config = 2131755010;
        public static int data_extraction_rules   = 2131755008;

        private xml() {}
    }
}
