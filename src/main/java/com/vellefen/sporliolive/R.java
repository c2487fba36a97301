package com.vellefen.sporliolive;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f0e001c;

        // Onboarding
        public static int onboarding_title = 0x7f0e0065;
        public static int onboarding_body = 0x7f0e0064;
        public static int login_sporlio_soon = 0x7f0e005c;
        public static int login_connected = 0x7f0e005b;
        public static int connect_youtube = 0x7f0e0038;
        public static int go_to_games = 0x7f0e0049;

        // Status / errors
        public static int status_idle = 0x7f0e0085;
        public static int status_live_indicator = 0x7f0e0086;
        public static int status_connecting = 0x7f0e0083;
        public static int status_reconnecting = 0x7f0e0087;
        public static int status_error = 0x7f0e0084;
        public static int error_quota = 0x7f0e0040;
        public static int error_live_not_enabled = 0x7f0e003e;
        public static int error_no_network = 0x7f0e003f;
        public static int broadcast_auto_ended = 0x7f0e001d;
        public static int exit_live_confirm = 0x7f0e0042;

        // Live HUD
        public static int live_broadcast = 0x7f0e0059;
        public static int start_streaming = 0x7f0e0081;
        public static int stop_streaming = 0x7f0e0088;
        public static int match_label = 0x7f0e005e;
        public static int mic_on = 0x7f0e0061;
        public static int mic_off = 0x7f0e0060;
        public static int camera_flip = 0x7f0e0025;

        // Create / go live
        public static int go_live_now = 0x7f0e0048;
        public static int creating_broadcast = 0x7f0e003b;
        public static int quality_label = 0x7f0e006e;
        public static int label_title = 0x7f0e0056;
        public static int label_description = 0x7f0e0050;
        public static int share_label = 0x7f0e007b;
        public static int label_privacy = 0x7f0e0052;
        public static int privacy_public = 0x7f0e006c;
        public static int privacy_unlisted = 0x7f0e006d;
        public static int privacy_private = 0x7f0e006b;
        public static int label_thumbnail = 0x7f0e0055;
        public static int pick_thumbnail = 0x7f0e006a;
        public static int thumbnail_none = 0x7f0e0089;
        public static int thumbnail_saving = 0x7f0e008a;
        public static int thumbnail_saving_wait = 0x7f0e008b;
        public static int thumbnail_selected = 0x7f0e008c;
        public static int label_vod = 0x7f0e0057;

        // Setup
        public static int game_setup_title = 0x7f0e0046;
        public static int label_sport = 0x7f0e0054;
        public static int label_score = 0x7f0e0053;
        public static int label_home_team = 0x7f0e0051;
        public static int label_away_team = 0x7f0e004f;
        public static int match_next = 0x7f0e005f;

        // Scoring
        public static int label_won = 0x7f0e0058;
        public static int set_winner_title = 0x7f0e0070;

        // Results
        public static int game_over_title = 0x7f0e0044;
        public static int game_saved = 0x7f0e0045;
        public static int timeline_title = 0x7f0e008d;
        public static int events_count = 0x7f0e0041;

        // Home / drawer
        public static int home_title = 0x7f0e004e;
        public static int home_new_game = 0x7f0e004b;
        public static int home_local_mode = 0x7f0e004a;
        public static int home_sporlio_hint = 0x7f0e004d;
        public static int next_game = 0x7f0e0062;
        public static int home_recent_games = 0x7f0e004c;
        public static int games_empty = 0x7f0e0047;
        public static int delete_confirm = 0x7f0e003c;
        public static int delete_game = 0x7f0e003d;
        public static int settings = 0x7f0e0071;

        // Settings
        public static int settings_section_scoreboard = 0x7f0e0078;
        public static int settings_section_broadcast = 0x7f0e0074;
        public static int settings_section_quality = 0x7f0e0077;
        public static int settings_section_login = 0x7f0e0076;
        public static int settings_section_language = 0x7f0e0075;
        public static int settings_sporlio = 0x7f0e0079;
        public static int settings_youtube = 0x7f0e007a;
        public static int logo = 0x7f0e005d;
        public static int login_action = 0x7f0e005a;
        public static int settings_quality_hint = 0x7f0e0073;
        public static int settings_blocked_live = 0x7f0e0072;

        // Permissions
        public static int permission_rationale = 0x7f0e0067;
        public static int permission_retry = 0x7f0e0069;
        public static int permission_open_settings = 0x7f0e0066;
        public static int permission_required = 0x7f0e0068;

        // Sports / units
        public static int sport_soccer = 0x7f0e007f;
        public static int sport_basketball = 0x7f0e007e;
        public static int sport_volleyball = 0x7f0e0080;
        public static int sport_badminton = 0x7f0e007c;
        public static int sport_baseball = 0x7f0e007d;
        public static int unit_half = 0x7f0e008f;
        public static int unit_quarter = 0x7f0e0091;
        public static int unit_set = 0x7f0e0092;
        public static int unit_inning = 0x7f0e0090;
        public static int unit_game = 0x7f0e008e;

        // YouTube actions
        public static int copy_link = 0x7f0e003a;
        public static int copied = 0x7f0e0039;
        public static int export_text = 0x7f0e0043;
        public static int youtube_connected = 0x7f0e0093;
        public static int no_vod = 0x7f0e0063;

        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
        private mipmap() {}
    }

    public static final class style {
        public static int Theme_SporlioLive = 0x7f0f010a;
        private style() {}
    }
}
