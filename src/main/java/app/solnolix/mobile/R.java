package app.solnolix.mobile;

public final class R {
    private R() {}

    public static final class color {
        public static int colorPrimary = 2131099702;
        public static int iconBackground = 2131099756;
        public static int splashscreen_background = 2131100598;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230873;
        public static int node_modules_exporouter_assets_arrow_down = 2131230948;
        public static int node_modules_exporouter_assets_arrow_right = 2131230949;
        public static int node_modules_exporouter_assets_checkmark = 2131230950;
        public static int node_modules_exporouter_assets_error = 2131230951;
        public static int node_modules_exporouter_assets_file = 2131230952;
        public static int node_modules_exporouter_assets_forward = 2131230953;
        public static int node_modules_exporouter_assets_pkg = 2131230954;
        public static int node_modules_exporouter_assets_reactnavigation_elements_backicon = 2131230955;
        public static int node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 2131230956;
        public static int node_modules_exporouter_assets_reactnavigation_elements_clearicon = 2131230957;
        public static int node_modules_exporouter_assets_reactnavigation_elements_closeicon = 2131230958;
        public static int node_modules_exporouter_assets_reactnavigation_elements_searchicon = 2131230959;
        public static int node_modules_exporouter_assets_sitemap = 2131230960;
        public static int node_modules_exporouter_assets_unmatched = 2131230961;
        public static int rn_edit_text_material = 2131230979;
        public static int splashscreen_logo = 2131230981;

        private drawable() {}
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131361863;

        private integer() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_monochrome = 2131689474;
        public static int ic_launcher_round = 2131689475;

        private mipmap() {}
    }

    public static final class raw {
        public static int keep = 2131820544;
        public static int node_modules_expogooglefonts_ibmplexmono_500medium_ibmplexmono_500medium = 2131820545;
        public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 2131820546;
        public static int node_modules_expogooglefonts_nunito_600semibold_nunito_600semibold = 2131820547;
        public static int node_modules_expogooglefonts_nunito_700bold_nunito_700bold = 2131820548;
        public static int node_modules_expogooglefonts_nunito_800extrabold_nunito_800extrabold = 2131820549;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131886113;
        public static int expo_splash_screen_resize_mode = 2131886180;
        public static int expo_system_ui_user_interface_style = 2131886181;
        public static int react_native_dev_server_ip = 2131886408;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131951629;
        public static int Theme_App_SplashScreen = 2131952229;

        private style() {}
    }

    public static final class xml {
        public static int locales_config = 2132082693;

        private xml() {}
    }
}
