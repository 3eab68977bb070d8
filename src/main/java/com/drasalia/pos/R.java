package com.drasalia.pos;

public final class R {

    private R() {}

    public static final class string {
        public static int app_name = 2131623965;
        public static int title_activity_main = 2131624041;
        public static int package_name = 2131624010;
        public static int custom_url_scheme = 2131623985;

        // Ekran połączenia z kasą.
        public static int connect_title = 2131623983;
        public static int connect_help = 2131623982;
        public static int scan = 2131624011;
        public static int code_label = 2131623978;
        public static int connect = 2131623981;
        public static int connecting = 2131623984;
        public static int scan_prompt = 2131624012;
        public static int confirm_host_title = 2131623980;
        public static int confirm_host_help = 2131623979;
        public static int server_label = 2131624014;
        public static int cancel = 2131623976;
        public static int error_qr = 2131623990;
        public static int error_network = 2131623989;
        public static int error_code = 2131623988;
        public static int error_too_many = 2131623991;
        public static int error_camera = 2131623987;

        // Onboarding — wybór języka.
        public static int lang_title = 2131623993;
        public static int lang_continue = 2131623992;
        public static int change_language = 2131623977;

        // Ustawienia.
        public static int settings_title = 2131624028;
        public static int settings_language = 2131624021;
        public static int settings_owner = 2131624023;
        public static int settings_owner_release = 2131624024;
        public static int settings_owner_release_help = 2131624025;
        public static int settings_server = 2131624027;
        public static int settings_version = 2131624032;
        public static int settings_check = 2131624015;
        public static int settings_checking = 2131624016;
        public static int settings_screen_language = 2131624026;
        public static int shortcut_settings = 2131624033;
        public static int settings_disconnect = 2131624017;
        public static int settings_disconnect_confirm = 2131624018;
        public static int settings_disconnect_help = 2131624019;
        public static int settings_not_connected = 2131624022;
        public static int settings_done = 2131624020;
        public static int settings_up_to_date = 2131624029;
        public static int advanced = 2131623963;
        public static int own_server_title = 2131624009;
        public static int own_server_default = 2131624004;
        public static int own_server_label = 2131624007;
        public static int own_server_save = 2131624008;
        public static int own_server_help = 2131624005;
        public static int own_server_invalid = 2131624006;
        public static int back = 2131623967;
        public static int back_again_to_exit = 2131623968;

        // Aktualizacja aplikacji.
        public static int update_title = 2131624047;
        public static int update_required = 2131624046;
        public static int update_body = 2131624043;
        public static int update_install = 2131624044;
        public static int update_later = 2131624045;
        public static int update_allow = 2131624042;
        public static int settings_update_auto = 2131624030;
        public static int settings_update_ready = 2131624031;

        // Powiadomienia Kasy.
        public static int till_channel_running = 2131624036;
        public static int till_running_title = 2131624040;
        public static int till_running_text = 2131624039;
        public static int till_channel_orders = 2131624035;
        public static int till_order_title = 2131624038;
        public static int till_order_text = 2131624037;
        public static int webview_old_title = 2131624050;
        public static int webview_old_text = 2131624049;
        public static int webview_old_update = 2131624051;
        public static int webview_old_continue = 2131624048;
        private string() {}
    }

    public static final class drawable {
        public static int splash = 2131165298;
        public static int ic_launcher_foreground = 2131165281;
        public static int ic_stat_till = 2131165283;
        public static int ic_mark = 2131165282;
        public static int btn_primary = 2131165267;
        public static int btn_secondary = 2131165272;
        private drawable() {}
    }

    public static final class id {
        public static int body = 2131230786;
        public static int server = 2131230878;
        public static int install = 2131230832;
        public static int later = 2131230835;
        public static int update_status = 2131230923;
        public static int check = 2131230793;
        public static int allow = 2131230781;
        public static int version = 2131230925;
        public static int owner_note = 2131230852;
        public static int languages = 2131230834;
        public static int owner_release = 2131230853;
        public static int disconnect = 2131230809;
        public static int done = 2131230810;
        public static int column = 2131230800;
        public static int title = 2131230915;
        public static int required = 2131230859;
        private id() {}
    }

    public static final class layout {
        public static int activity_settings = 2131427357;
        public static int activity_update = 2131427358;
        public static int activity_main = 2131427356;
        private layout() {}
    }
    public static final class color {
        public static int ic_launcher_background = 2131034168;
        public static int colorPrimary = 2131034156;
        public static int colorPrimaryDark = 2131034157;
        // Paleta natywnych ekranów.
        public static int tv_bg = 2131034205;
        public static int tv_raised = 2131034208;
        public static int tv_text = 2131034209;
        public static int tv_muted = 2131034207;
        public static int tv_border = 2131034206;
        public static int tv_warning = 2131034210;
        public static int colorAccent = 2131034155;
        private color() {}
    }

    public static final class style {
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
        public static int AppTheme_Screen = 2131689480;
        public static int AppTheme = 2131689477;
        public static int Tv = 2131689761, Tv_Body = 2131689762;
        public static int Tv_Button = 2131689763, Tv_Button_Primary = 2131689764;
        public static int Tv_Button_Secondary = 2131689765, Tv_Section = 2131689766, Tv_Title = 2131689767;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131820546;
        public static int config = 2131820544;
        public static int shortcuts = 2131820547;
        public static int device_admin = 2131820545;
        private xml() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
        private mipmap() {}
    }
}
