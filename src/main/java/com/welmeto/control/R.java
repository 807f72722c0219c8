package com.welmeto.control;

public final class R {
    private R() {}

    public static final class color {
        public static int card = 2130837508;
        public static int dialog_button_outline_text = 2130837509;
        public static int dialog_button_primary_text = 2130837510;
        public static int teal = 2130837513;

        private color() {}
    }

    public static final class drawable {
        public static int app2_auto_level = 2130968576;
        public static int app2_battery = 2130968577;
        public static int app2_battery_full = 2130968578;
        public static int app2_bell = 2130968579;
        public static int app2_book = 2130968580;
        public static int app2_check_circle = 2130968581;
        public static int app2_clock = 2130968582;
        public static int app2_cloud = 2130968583;
        public static int app2_copy = 2130968584;
        public static int app2_device = 2130968585;
        public static int app2_dialog_delete = 2130968586;
        public static int app2_dialog_edit = 2130968587;
        public static int app2_dialog_list = 2130968588;
        public static int app2_dialog_save = 2130968589;
        public static int app2_document = 2130968590;
        public static int app2_drop = 2130968591;
        public static int app2_earphone = 2130968592;
        public static int app2_equalizer = 2130968593;
        public static int app2_first_use = 2130968594;
        public static int app2_globe = 2130968595;
        public static int app2_heart = 2130968596;
        public static int app2_home = 2130968597;
        public static int app2_home_filled = 2130968598;
        public static int app2_info = 2130968599;
        public static int app2_leaf = 2130968600;
        public static int app2_level_down = 2130968601;
        public static int app2_level_steps = 2130968602;
        public static int app2_level_up = 2130968603;
        public static int app2_link = 2130968604;
        public static int app2_mic = 2130968605;
        public static int app2_mix = 2130968606;
        public static int app2_moon = 2130968607;
        public static int app2_motion = 2130968608;
        public static int app2_pause = 2130968609;
        public static int app2_person = 2130968610;
        public static int app2_phone = 2130968611;
        public static int app2_play = 2130968612;
        public static int app2_power = 2130968613;
        public static int app2_profile_both = 2130968614;
        public static int app2_profile_flat = 2130968615;
        public static int app2_profile_high = 2130968616;
        public static int app2_profile_low = 2130968617;
        public static int app2_refresh = 2130968618;
        public static int app2_replay = 2130968619;
        public static int app2_rotate = 2130968620;
        public static int app2_search = 2130968621;
        public static int app2_settings = 2130968622;
        public static int app2_share = 2130968623;
        public static int app2_shield = 2130968624;
        public static int app2_sliders = 2130968625;
        public static int app2_speaker = 2130968626;
        public static int app2_stop = 2130968627;
        public static int app2_threshold_guided = 2130968628;
        public static int app2_threshold_single = 2130968629;
        public static int app2_tone_pure = 2130968630;
        public static int app2_tone_warble = 2130968631;
        public static int app2_wave = 2130968632;
        public static int app2_wave_circle = 2130968633;
        public static int app2_wear_alert = 2130968634;
        public static int dialog_button_outline = 2130968635;
        public static int dialog_button_primary = 2130968636;
        public static int dialog_surface_rounded = 2130968637;
        public static int greeting_input_background = 2130968638;
        public static int greeting_popup_background = 2130968639;
        public static int guide_adapt_cn = 2130968640;
        public static int guide_adapt_en = 2130968641;
        public static int guide_adapt_ja = 2130968642;
        public static int guide_adapt_tw = 2130968643;
        public static int guide_current_curve_cn = 2130968644;
        public static int guide_current_curve_en = 2130968645;
        public static int guide_current_curve_ja = 2130968646;
        public static int guide_current_fine_cn = 2130968647;
        public static int guide_current_fine_en = 2130968648;
        public static int guide_current_fine_ja = 2130968649;
        public static int guide_current_hearing_level_cn = 2130968650;
        public static int guide_current_hearing_level_en = 2130968651;
        public static int guide_current_hearing_level_ja = 2130968652;
        public static int guide_current_mode_cn = 2130968653;
        public static int guide_current_mode_en = 2130968654;
        public static int guide_current_mode_ja = 2130968655;
        public static int guide_current_record_cn = 2130968656;
        public static int guide_current_record_en = 2130968657;
        public static int guide_current_record_ja = 2130968658;
        public static int guide_current_tone_cn = 2130968659;
        public static int guide_current_tone_en = 2130968660;
        public static int guide_current_tone_ja = 2130968661;
        public static int guide_current_trial_cn = 2130968662;
        public static int guide_current_trial_en = 2130968663;
        public static int guide_current_trial_ja = 2130968664;
        public static int guide_current_updates_cn = 2130968665;
        public static int guide_current_updates_en = 2130968666;
        public static int guide_current_updates_ja = 2130968667;
        public static int guide_current_volume_cn = 2130968668;
        public static int guide_current_volume_en = 2130968669;
        public static int guide_current_volume_ja = 2130968670;
        public static int guide_current_wear_cn = 2130968671;
        public static int guide_current_wear_en = 2130968672;
        public static int guide_current_wear_ja = 2130968673;
        public static int guide_rewear_cn = 2130968674;
        public static int guide_rewear_en = 2130968675;
        public static int guide_rewear_ja = 2130968676;
        public static int guide_terminal_aid_menu_cn = 2130968677;
        public static int guide_terminal_aid_menu_en = 2130968678;
        public static int guide_terminal_aid_menu_ja = 2130968679;
        public static int guide_terminal_charging_cn = 2130968680;
        public static int guide_terminal_charging_en = 2130968681;
        public static int guide_terminal_charging_ja = 2130968682;
        public static int guide_terminal_device_info_cn = 2130968683;
        public static int guide_terminal_device_info_en = 2130968684;
        public static int guide_terminal_device_info_ja = 2130968685;
        public static int guide_terminal_hearing_level_cn = 2130968686;
        public static int guide_terminal_hearing_level_en = 2130968687;
        public static int guide_terminal_hearing_level_ja = 2130968688;
        public static int guide_terminal_home_cn = 2130968689;
        public static int guide_terminal_home_en = 2130968690;
        public static int guide_terminal_home_ja = 2130968691;
        public static int guide_terminal_home_volume_cn = 2130968692;
        public static int guide_terminal_home_volume_en = 2130968693;
        public static int guide_terminal_home_volume_ja = 2130968694;
        public static int guide_terminal_main_menu_cn = 2130968695;
        public static int guide_terminal_main_menu_en = 2130968696;
        public static int guide_terminal_main_menu_ja = 2130968697;
        public static int guide_terminal_menu_cn = 2130968698;
        public static int guide_terminal_menu_en = 2130968699;
        public static int guide_terminal_menu_ja = 2130968700;
        public static int guide_terminal_mix_menu_cn = 2130968701;
        public static int guide_terminal_mix_menu_en = 2130968702;
        public static int guide_terminal_mix_menu_ja = 2130968703;
        public static int guide_terminal_mode_hearing_cn = 2130968704;
        public static int guide_terminal_mode_hearing_en = 2130968705;
        public static int guide_terminal_mode_hearing_ja = 2130968706;
        public static int guide_terminal_mode_remote_mic_cn = 2130968707;
        public static int guide_terminal_mode_remote_mic_en = 2130968708;
        public static int guide_terminal_mode_remote_mic_ja = 2130968709;
        public static int guide_terminal_settings_cn = 2130968710;
        public static int guide_terminal_settings_en = 2130968711;
        public static int guide_terminal_settings_ja = 2130968712;
        public static int guide_terminal_sleep_cn = 2130968713;
        public static int guide_terminal_sleep_en = 2130968714;
        public static int guide_terminal_sleep_ja = 2130968715;
        public static int guide_terminal_usage_cn = 2130968716;
        public static int guide_terminal_usage_en = 2130968717;
        public static int guide_terminal_usage_ja = 2130968718;
        public static int guide_terminal_volume_cn = 2130968719;
        public static int guide_terminal_volume_en = 2130968720;
        public static int guide_terminal_volume_ja = 2130968721;
        public static int home_connection_thumb = 2130968722;
        public static int home_connection_track = 2130968723;
        public static int ic_arrow_back = 2130968724;
        public static int ic_arrow_forward = 2130968725;
        public static int ic_bluetooth = 2130968726;
        public static int ic_check = 2130968733;
        public static int ic_close = 2130968734;
        public static int ic_ear = 2130968735;
        public static int ic_first_use_expand = 2130968736;
        public static int ic_launcher = 2130968737;
        public static int ic_replay = 2130968738;
        public static int ic_temperature = 2130968739;
        public static int lt_profile_ear = 2130968740;

        private drawable() {}
    }

    public static final class raw {
        public static int developer_authority_public_key = 2131230720;
        public static int lt_cloud_server = 2131230721;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131296257;
        public static int boco_access_check_brand = 2131296258;
        public static int boco_brand = 2131296259;
        public static int call_notification_access = 2131296260;
        public static int lt_fitting_token = 2131296268;

        private string() {}
    }

    public static final class style {
        public static int Theme_BTBaha = 2131361797;
        public static int Theme_BTBaha_AlertDialog = 2131361798;
        public static int Theme_BTBaha_SelectionPopup = 2131361799;
        public static int Widget_BTBaha_DialogButton = 2131361800;
        public static int Widget_BTBaha_DialogButton_Outline = 2131361801;
        public static int Widget_BTBaha_DialogButton_Primary = 2131361802;
        public static int Widget_BTBaha_SelectionList = 2131361803;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131492864;
        public static int network_security_config = 2131492865;

        private xml() {}
    }
}
