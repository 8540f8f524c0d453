package com.galvomex.vais;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ball_cold = 2131034145;
        public static int ball_hit = 2131034146;
        public static int ball_main = 2131034147;
        public static int ball_special = 2131034148;
        public static int ball_text = 2131034149;
        public static int black = 2131034150;
        public static int white = 2131034872;
    }

    public static final class drawable {
        private drawable() {}
        public static int ball_bg = 2131165306;
        public static int chat_bubble = 2131165315;
        public static int donate_qr = 2131165340;
        public static int ic_launcher_background = 2131165353;
        public static int ic_launcher_foreground = 2131165354;
        public static int ic_launcher_monochrome = 2131165355;
    }

    public static final class id {
        private id() {}
        public static int btnAboutTerms = 2131230820;
        public static int btnAboutWebsite = 2131230821;
        public static int btnAsk = 2131230822;
        public static int btnCheckUpdate = 2131230823;
        public static int btnDonateSave = 2131230824;
        public static int btnPermAlarm = 2131230825;
        public static int btnPermBattery = 2131230826;
        public static int btnPermNotif = 2131230827;
        public static int btnPermSms = 2131230828;
        public static int btnPermWarn = 2131230829;
        public static int btnPredict = 2131230830;
        public static int btnSearch = 2131230831;
        public static int btnSearch535 = 2131230832;
        public static int btnSearch645 = 2131230833;
        public static int btnSearch655 = 2131230834;
        public static int btnWin100 = 2131230835;
        public static int btnWin30 = 2131230836;
        public static int btnWin300 = 2131230837;
        public static int cardPermWarn = 2131230842;
        public static int chatGame = 2131230852;
        public static int chatGame535 = 2131230853;
        public static int chatGame645 = 2131230854;
        public static int chatGame655 = 2131230855;
        public static int chatInput = 2131230856;
        public static int chatList = 2131230857;
        public static int chatRoot = 2131230858;
        public static int chatScroll = 2131230859;
        public static int chatSend = 2131230860;
        public static int chatSuggest = 2131230861;
        public static int chatToolbar = 2131230862;
        public static int etSearch = 2131230932;
        public static int llDetails = 2131230996;
        public static int llGameRows = 2131230997;
        public static int llHistory = 2131230998;
        public static int llLatest = 2131230999;
        public static int llMine = 2131231000;
        public static int llNumStats = 2131231001;
        public static int llPredictions = 2131231002;
        public static int llSearchResult = 2131231003;
        public static int llSentLog = 2131231004;
        public static int llSpend = 2131231005;
        public static int llStats = 2131231006;
        public static int llToday = 2131231007;
        public static int progress = 2131231121;
        public static int root = 2131231133;
        public static int scroll = 2131231141;
        public static int secAbout = 2131231156;
        public static int secHistory = 2131231157;
        public static int secPredict = 2131231158;
        public static int secSettings = 2131231159;
        public static int secStats = 2131231160;
        public static int swAutoSend = 2131231202;
        public static int swipe = 2131231203;
        public static int tabs = 2131231205;
        public static int toggleSearchGame = 2131231240;
        public static int toggleStatsWindow = 2131231241;
        public static int tvAutoStatus = 2131231253;
        public static int tvCost = 2131231254;
        public static int tvDetailsHeader = 2131231255;
        public static int tvModel = 2131231256;
        public static int tvNextRun = 2131231257;
        public static int tvPermAlarm = 2131231258;
        public static int tvPermBattery = 2131231259;
        public static int tvPermNotif = 2131231260;
        public static int tvPermSms = 2131231261;
        public static int tvPermWarn = 2131231262;
        public static int tvStatus = 2131231263;
        public static int tvVersion = 2131231264;
    }

    public static final class layout {
        private layout() {}
        public static int activity_chat = 2131427356;
        public static int activity_main = 2131427357;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {}
        public static int about_company = 2131755035;
        public static int about_features = 2131755036;
        public static int about_features_title = 2131755037;
        public static int about_intro = 2131755038;
        public static int about_notes = 2131755039;
        public static int about_notes_title = 2131755040;
        public static int about_terms = 2131755041;
        public static int about_terms_url = 2131755042;
        public static int about_website = 2131755043;
        public static int about_website_url = 2131755044;
        public static int analytics_notice = 2131755045;
        public static int app_name = 2131755047;
        public static int ask_vais = 2131755049;
        public static int auto_confirm_intro = 2131755050;
        public static int auto_confirm_money = 2131755051;
        public static int auto_confirm_title = 2131755052;
        public static int auto_explain = 2131755053;
        public static int auto_need_game = 2131755054;
        public static int auto_turn_on = 2131755055;
        public static int back = 2131755056;
        public static int cancel = 2131755070;
        public static int card_details = 2131755071;
        public static int card_games = 2131755072;
        public static int card_history = 2131755073;
        public static int card_latest = 2131755074;
        public static int card_mine = 2131755075;
        public static int card_model = 2131755076;
        public static int card_search = 2131755077;
        public static int card_sent_log = 2131755078;
        public static int card_setup = 2131755079;
        public static int card_spend = 2131755080;
        public static int card_stats = 2131755081;
        public static int card_today = 2131755082;
        public static int card_update = 2131755083;
        public static int chat_hint = 2131755087;
        public static int chat_send = 2131755088;
        public static int chat_subtitle = 2131755089;
        public static int chat_thinking = 2131755090;
        public static int chat_title = 2131755091;
        public static int chat_welcome = 2131755092;
        public static int copied = 2131755112;
        public static int delete = 2131755113;
        public static int donate_qr_desc = 2131755114;
        public static int donate_save = 2131755115;
        public static int donate_save_failed = 2131755116;
        public static int donate_saved = 2131755117;
        public static int donate_text = 2131755118;
        public static int donate_title = 2131755119;
        public static int fix = 2131755125;
        public static int game_535_short = 2131755126;
        public static int game_645_short = 2131755127;
        public static int game_655_short = 2131755128;
        public static int games_hint = 2131755129;
        public static int gcm_defaultSenderId = 2131755130;
        public static int google_api_key = 2131755131;
        public static int google_app_id = 2131755132;
        public static int google_crash_reporting_api_key = 2131755133;
        public static int google_storage_bucket = 2131755134;
        public static int grant = 2131755135;
        public static int mine_add_item = 2131755177;
        public static int mine_check = 2131755178;
        public static int mine_check_note = 2131755179;
        public static int mine_delete_confirm = 2131755180;
        public static int mine_empty = 2131755181;
        public static int mine_generate = 2131755182;
        public static int mine_generate_title = 2131755183;
        public static int mine_intro = 2131755184;
        public static int mine_item_label_hint = 2131755185;
        public static int mine_manual_banner = 2131755186;
        public static int mine_note = 2131755187;
        public static int model_disclaimer = 2131755188;
        public static int no_data = 2131755251;
        public static int no_game_selected = 2131755252;
        public static int open_settings = 2131755253;
        public static int perm_alarm = 2131755259;
        public static int perm_alarm_why = 2131755260;
        public static int perm_battery = 2131755261;
        public static int perm_battery_why = 2131755262;
        public static int perm_notif = 2131755263;
        public static int perm_notif_why = 2131755264;
        public static int perm_sms = 2131755265;
        public static int perm_sms_why = 2131755266;
        public static int predict_hint = 2131755267;
        public static int predict_note = 2131755268;
        public static int predict_now = 2131755269;
        public static int project_id = 2131755270;
        public static int pull_hint = 2131755271;
        public static int save = 2131755272;
        public static int search = 2131755273;
        public static int search_help = 2131755274;
        public static int search_hint = 2131755275;
        public static int send = 2131755280;
        public static int sent_ok = 2131755281;
        public static int spend_change_limit = 2131755284;
        public static int spend_limit_help = 2131755285;
        public static int spend_limit_hint = 2131755286;
        public static int spend_limit_title = 2131755287;
        public static int spend_note = 2131755288;
        public static int spend_remove_limit = 2131755289;
        public static int spend_set_limit = 2131755290;
        public static int stats_note = 2131755291;
        public static int stats_win_100 = 2131755292;
        public static int stats_win_30 = 2131755293;
        public static int stats_win_300 = 2131755294;
        public static int status_granted = 2131755296;
        public static int status_missing = 2131755297;
        public static int tab_about = 2131755298;
        public static int tab_history = 2131755299;
        public static int tab_predict = 2131755300;
        public static int tab_settings = 2131755301;
        public static int tab_stats = 2131755302;
        public static int today_no_game = 2131755303;
        public static int update_allow_install = 2131755304;
        public static int update_check = 2131755305;
        public static int update_check_failed = 2131755306;
        public static int update_download_failed = 2131755307;
        public static int update_downloading = 2131755308;
        public static int update_install_denied = 2131755309;
        public static int update_later = 2131755310;
        public static int update_latest = 2131755311;
        public static int update_now = 2131755312;
        public static int update_required = 2131755313;
    }

    public static final class style {
        private style() {}
        public static int Base_Theme_VSMS = 2131820664;
        public static int TextAppearance_VSMS_Tab = 2131821065;
        public static int Theme_VSMS = 2131821171;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;
    }
}
