package jp.pelleria;

public final class R {

    private R() {
    }

    public static final class bool {
        private bool() {
        }

        public static int hardwareAccelerated = 2130903046;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int activity_horizontal_margin = 2131034190;
        public static int activity_vertical_margin = 2131034191;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int background = 2131099734;
        public static int crz7startupbutton = 2131099762;
        public static int effect = 2131099763;
        public static int effect01 = 2131099764;
        public static int effect02 = 2131099765;
        public static int effect03 = 2131099766;
        public static int effect04 = 2131099767;
        public static int effect05 = 2131099768;
        public static int effect06 = 2131099769;
        public static int effect07 = 2131099770;
        public static int effect08 = 2131099771;
        public static int effect09 = 2131099772;
        public static int effect10 = 2131099773;
        public static int effect11 = 2131099774;
        public static int effect12 = 2131099775;
        public static int effect13 = 2131099776;
        public static int effect14 = 2131099777;
        public static int effect15 = 2131099778;
        public static int effect16 = 2131099779;
        public static int effect17 = 2131099780;
        public static int effect18 = 2131099781;
        public static int ic_launcher = 2131099784;
        public static int ic_launcher_foreground = 2131099785;
        public static int ic_launcher_round = 2131099786;
        public static int ic_stat_onesignal_default = 2131099788;
        public static int icon = 2131099789;
        public static int icon_launcher_adaptive = 2131099790;
        public static int icon_launcher_foreground = 2131099791;
        public static int loading = 2131099792;
        public static int loading01 = 2131099793;
        public static int loading02 = 2131099794;
        public static int loading03 = 2131099795;
        public static int loading04 = 2131099796;
        public static int loading05 = 2131099797;
        public static int loading06 = 2131099798;
        public static int loading07 = 2131099799;
        public static int loading08 = 2131099800;
        public static int loading09 = 2131099801;
        public static int loading10 = 2131099802;
        public static int loading11 = 2131099803;
        public static int loading12 = 2131099804;
        public static int loading13 = 2131099805;
        public static int loading14 = 2131099806;
        public static int loading15 = 2131099807;
        public static int loading16 = 2131099808;
        public static int loading17 = 2131099809;
        public static int loading18 = 2131099810;
        public static int loading19 = 2131099811;
        public static int loading20 = 2131099812;
        public static int loading21 = 2131099813;
        public static int loading22 = 2131099814;
        public static int loading23 = 2131099815;
        public static int loading24 = 2131099816;
        public static int loading25 = 2131099817;
        public static int loading26 = 2131099818;
        public static int loading27 = 2131099819;
        public static int loading28 = 2131099820;
        public static int loading29 = 2131099821;
        public static int loading30 = 2131099822;
        public static int startup = 2131099835;
    }

    public static final class id {
        private id() {
        }

        public static int action_settings = 2131165240;
        public static int baseLayout = 2131165252;
        public static int clearCacheButton = 2131165269;
        public static int input_base_url = 2131165300;
        public static int loadingAnimation = 2131165308;
        public static int loadingLayout = 2131165309;
        public static int loadingOverlay = 2131165310;
        public static int mainLayout = 2131165311;
        public static int startButton = 2131165362;
        public static int startImageView = 2131165363;
        public static int startUpLayout = 2131165364;
        public static int tap_layout = 2131165382;
        public static int videoView = 2131165398;
    }

    public static final class layout {
        private layout() {
        }

        public static int clear_cache_button = 2131361822;
        public static int input_url_dialog = 2131361824;
        public static int layout_base = 2131361825;
        public static int layout_loading = 2131361826;
        public static int layout_main = 2131361827;
        public static int layout_startup = 2131361828;
    }

    public static final class menu {
        private menu() {
        }

        public static int menu_dgeg2 = 2131427328;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_round = 2131492867;
    }

    public static final class raw {
        private raw() {
        }

        public static int bgm_01 = 2131558400;
        public static int bgm_02 = 2131558401;
        public static int bgm_03 = 2131558402;
        public static int bgm_05 = 2131558403;
        public static int bgm_06 = 2131558404;
        public static int bgm_07 = 2131558405;
        public static int bgm_09 = 2131558406;
        public static int bgm_10 = 2131558407;
        public static int bgm_11 = 2131558408;
        public static int bgm_12 = 2131558409;
        public static int bgm_13 = 2131558410;
        public static int bgm_14 = 2131558411;
        public static int bgm_15 = 2131558412;
        public static int cv_00001 = 2131558416;
        public static int cv_00002 = 2131558417;
        public static int cv_00004 = 2131558418;
        public static int cv_00005 = 2131558419;
        public static int cv_00006 = 2131558420;
        public static int cv_00007 = 2131558421;
        public static int cv_00008 = 2131558422;
        public static int cv_00009 = 2131558423;
        public static int cv_00010 = 2131558424;
        public static int cv_00011 = 2131558425;
        public static int cv_00012 = 2131558426;
        public static int cv_00013 = 2131558427;
        public static int cv_00014 = 2131558428;
        public static int cv_00015 = 2131558429;
        public static int cv_00016 = 2131558430;
        public static int cv_00017 = 2131558431;
        public static int cv_00018 = 2131558432;
        public static int cv_00019 = 2131558433;
        public static int cv_00020 = 2131558434;
        public static int cv_00021 = 2131558435;
        public static int cv_00022 = 2131558436;
        public static int cv_00023 = 2131558437;
        public static int cv_00024 = 2131558438;
        public static int cv_00025 = 2131558439;
        public static int cv_00026 = 2131558440;
        public static int cv_00027 = 2131558441;
        public static int cv_00028 = 2131558442;
        public static int cv_00029 = 2131558443;
        public static int cv_00030 = 2131558444;
        public static int cv_00031 = 2131558445;
        public static int cv_00032 = 2131558446;
        public static int cv_00033 = 2131558447;
        public static int cv_00034 = 2131558448;
        public static int cv_00035 = 2131558449;
        public static int cv_00036 = 2131558450;
        public static int cv_00037 = 2131558451;
        public static int cv_00038 = 2131558452;
        public static int cv_00039 = 2131558453;
        public static int cv_00040 = 2131558454;
        public static int cv_00041 = 2131558455;
        public static int cv_00042 = 2131558456;
        public static int cv_00043 = 2131558457;
        public static int cv_00044 = 2131558458;
        public static int cv_00045 = 2131558459;
        public static int cv_00046 = 2131558460;
        public static int cv_00047 = 2131558461;
        public static int cv_00048 = 2131558462;
        public static int cv_00049 = 2131558463;
        public static int cv_00050 = 2131558464;
        public static int cv_00051 = 2131558465;
        public static int cv_00052 = 2131558466;
        public static int cv_00053 = 2131558467;
        public static int cv_00054 = 2131558468;
        public static int cv_00055 = 2131558469;
        public static int cv_00056 = 2131558470;
        public static int cv_00057 = 2131558471;
        public static int cv_00058 = 2131558472;
        public static int cv_00059 = 2131558473;
        public static int cv_00060 = 2131558474;
        public static int cv_00061 = 2131558475;
        public static int cv_00062 = 2131558476;
        public static int cv_00063 = 2131558477;
        public static int cv_00064 = 2131558478;
        public static int cv_00065 = 2131558479;
        public static int cv_00066 = 2131558480;
        public static int cv_00067 = 2131558481;
        public static int cv_00068 = 2131558482;
        public static int cv_00069 = 2131558483;
        public static int cv_00070 = 2131558484;
        public static int cv_00071 = 2131558485;
        public static int cv_00072 = 2131558486;
        public static int cv_00073 = 2131558487;
        public static int cv_00074 = 2131558488;
        public static int cv_00075 = 2131558489;
        public static int cv_00076 = 2131558490;
        public static int cv_00077 = 2131558491;
        public static int cv_00078 = 2131558492;
        public static int cv_00333 = 2131558493;
        public static int keep = 2131558494;
        public static int se_effect_00001 = 2131558495;
        public static int se_effect_00002 = 2131558496;
        public static int se_effect_00003 = 2131558497;
        public static int se_effect_00004 = 2131558498;
        public static int se_effect_00005 = 2131558499;
        public static int se_effect_00006 = 2131558500;
        public static int se_effect_00007 = 2131558501;
        public static int se_effect_00008 = 2131558502;
        public static int se_effect_00009 = 2131558503;
        public static int se_effect_00010 = 2131558504;
        public static int se_effect_00011 = 2131558505;
        public static int se_effect_30001 = 2131558506;
        public static int se_effect_30002 = 2131558507;
        public static int se_effect_30003 = 2131558508;
        public static int se_effect_30004 = 2131558509;
        public static int se_effect_30005 = 2131558510;
        public static int se_effect_30006 = 2131558511;
        public static int se_effect_30007 = 2131558512;
        public static int se_effect_30008 = 2131558513;
        public static int se_effect_30009 = 2131558514;
        public static int se_effect_30010 = 2131558515;
        public static int se_effect_30011 = 2131558516;
        public static int se_effect_30012 = 2131558517;
        public static int se_effect_30013 = 2131558518;
        public static int se_effect_30014 = 2131558519;
        public static int se_effect_30015 = 2131558520;
        public static int se_effect_30016 = 2131558521;
        public static int se_effect_30017 = 2131558522;
        public static int se_effect_30018 = 2131558523;
        public static int se_effect_30019 = 2131558524;
        public static int se_effect_30020 = 2131558525;
        public static int se_effect_30021 = 2131558526;
        public static int se_effect_31001 = 2131558527;
        public static int se_effect_31002 = 2131558528;
        public static int se_effect_31003 = 2131558529;
        public static int se_effect_31004 = 2131558530;
        public static int se_effect_31005 = 2131558531;
        public static int se_effect_31006 = 2131558532;
        public static int se_effect_31007 = 2131558533;
        public static int se_effect_32001 = 2131558534;
        public static int se_effect_32002 = 2131558535;
        public static int se_effect_32003 = 2131558536;
        public static int se_effect_32004 = 2131558537;
        public static int se_effect_32005 = 2131558538;
        public static int se_others_00001 = 2131558539;
        public static int se_others_00002 = 2131558540;
        public static int se_others_00003 = 2131558541;
    }

    public static final class string {
        private string() {
        }

        public static int action_settings = 2131623983;
        public static int ad_movive_preparating = 2131623984;
        public static int app_label = 2131623986;
        public static int app_name = 2131623987;
        public static int com_crashlytics_android_build_id = 2131623988;
        public static int currency = 2131624008;
        public static int dialog_error_title = 2131624009;
        public static int dialog_input_env_body = 2131624010;
        public static int dialog_input_env_title = 2131624011;
        public static int dialog_message_cache_body = 2131624012;
        public static int dialog_message_cache_success = 2131624013;
        public static int dialog_message_cache_title = 2131624014;
        public static int dialog_message_confirm_finish = 2131624015;
        public static int dialog_message_network_body = 2131624016;
        public static int dialog_message_network_title = 2131624017;
        public static int dialog_select_cancel = 2131624018;
        public static int dialog_select_no = 2131624019;
        public static int dialog_select_ok = 2131624020;
        public static int dialog_select_yes = 2131624021;
        public static int game_view_content_description = 2131624026;
        public static int gcm_defaultSenderId = 2131624027;
        public static int gcm_sender_id = 2131624028;
        public static int google_api_key = 2131624029;
        public static int google_app_id = 2131624030;
        public static int google_crash_reporting_api_key = 2131624031;
        public static int google_storage_bucket = 2131624032;
        public static int option_disabled = 2131624039;
        public static int option_enabled = 2131624040;
        public static int option_hwa = 2131624041;
        public static int payment_cancel = 2131624042;
        public static int payment_error_inprogress = 2131624043;
        public static int payment_error_invalid = 2131624044;
        public static int payment_error_owned = 2131624045;
        public static int payment_error_unknown = 2131624046;
        public static int payment_failed = 2131624047;
        public static int payment_success = 2131624048;
        public static int payment_success_ooap = 2131624049;
        public static int project_id = 2131624053;
        public static int res_download_check_body = 2131624054;
        public static int res_download_check_title = 2131624055;
        public static int res_download_complete = 2131624056;
        public static int res_download_failed = 2131624057;
        public static int res_download_inprogress = 2131624058;
        public static int res_download_latest = 2131624059;
        public static int res_download_recheck = 2131624060;
        public static int res_error_data_download = 2131624061;
        public static int res_error_data_expand = 2131624062;
        public static int res_error_data_invalid = 2131624063;
        public static int res_select_no = 2131624064;
        public static int warning_space_body = 2131624067;
        public static int warning_space_title = 2131624068;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131689477;
        public static int AppTheme_Main = 2131689478;
    }
}
