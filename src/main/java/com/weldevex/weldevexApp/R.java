package com.weldevex.weldevexApp;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int fullscreenBackgroundColor = 2130903563; // 0x7f03020b
        public static int fullscreenTextColor = 2130903564; // 0x7f03020c
    }

    public static final class color {
        private color() {}

        public static int black = 2131034145; // 0x7f050021
        public static int black_overlay = 2131034146; // 0x7f050022
        public static int light_blue_600 = 2131034209; // 0x7f050061
        public static int light_blue_900 = 2131034210; // 0x7f050062
        public static int light_blue_A200 = 2131034211; // 0x7f050063
        public static int light_blue_A400 = 2131034212; // 0x7f050064
        public static int vertValider = 2131034891; // 0x7f05030b
        public static int white = 2131034892; // 0x7f05030c
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165329; // 0x7f070091
        public static int ic_launcher_foreground = 2131165330; // 0x7f070092
        public static int logo_weldevex_200_50 = 2131165341; // 0x7f07009d
        public static int logo_weldevex_512 = 2131165342; // 0x7f07009e
        public static int logo_weldevex_150 = 2131165340; // 0x7f07009c
    }

    public static final class id {
        private id() {}

        public static int main = 2131230963; // 0x7f0800f3
        public static int menuCache = 2131230989; // 0x7f08010d
        public static int menuGeneral = 2131230990; // 0x7f08010e
        public static int textViewCustomerDisplay = 2131231173; // 0x7f0801c5
        public static int url_app = 2131231206; // 0x7f0801e6
        public static int url_app_valid = 2131231207; // 0x7f0801e7
        /**
         * Application Web
         */
        public static int webAppView = 2131231218; // 0x7f0801f2
    }

    public static final class layout {
        private layout() {}

        public static int activity_customer_display = 2131427356; // 0x7f0b001c
        public static int activity_main = 2131427357; // 0x7f0b001d
        public static int activity_web_app = 2131427358; // 0x7f0b001e
        public static int fragment_reglages = 2131427375; // 0x7f0b002f
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400; // 0x7f0e0000
        public static int ic_launcher_foreground = 2131558401; // 0x7f0e0001
        public static int ic_launcher_round = 2131558402; // 0x7f0e0002
    }

    public static final class string {
        private string() {}

        public static int adresseCompte_hint = 2131689499; // 0x7f11001b
        public static int app_name = 2131689501; // 0x7f11001d
        public static int copyrigt = 2131689520; // 0x7f110030
        public static int dummy_button = 2131689521; // 0x7f110031
        public static int dummy_content = 2131689522; // 0x7f110032
        public static int hello_blank_fragment = 2131689528; // 0x7f110038
        public static int logo = 2131689532; // 0x7f11003c
        public static int menuCache = 2131689571; // 0x7f110063
        public static int menuGeneral = 2131689572; // 0x7f110064
        public static int messCacheSup = 2131689573; // 0x7f110065
        public static int messWebAppAttente = 2131689574; // 0x7f110066
        public static int reglages_titre = 2131689642; // 0x7f1100aa
        public static int url_titre = 2131689650; // 0x7f1100b2
        public static int valider = 2131689651; // 0x7f1100b3
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131755019; // 0x7f12000b
        public static int AppTheme_Fullscreen = 2131755020; // 0x7f12000c
        public static int Base_Theme_WeldevexApp = 2131755130; // 0x7f12007a
        public static int Theme_WeldevexApp = 2131755639; // 0x7f120277
        public static int ThemeOverlay_WeldevexApp_FullscreenContainer = 2131755754; // 0x7f1202ea
        public static int Widget_Theme_WeldevexApp_ButtonBar_Fullscreen = 2131756139; // 0x7f12046b
    }

    public static final class styleable {
        private styleable() {}

        public static int[] FullscreenAttrs = {2130903563, 2130903564};
        public static int FullscreenAttrs_fullscreenBackgroundColor = 0; // 0
        public static int FullscreenAttrs_fullscreenTextColor = 1; // 1
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131886080; // 0x7f130000
        public static int data_extraction_rules = 2131886081; // 0x7f130001
        public static int file_paths = 2131886082; // 0x7f130002
    }
}
