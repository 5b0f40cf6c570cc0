package com.normetix;

public final class R {
    public static final class array {
        public static final int default_smiley_texts = 2131296256;
        public static final int filters_type = 2131296257;
        public static final int replace_type = 2131296258;
    }

    public static final class bool {
        public static final int use_dual_panes = 2131361792;
    }

    public static final class dimen {
        public static final int call_detail_button_spacing = 2131165200;
        public static final int call_detail_contact_name_margin = 2131165199;
        public static final int call_log_call_action_size = 2131165192;
        public static final int call_log_call_action_width = 2131165193;
        public static final int call_log_icon_margin = 2131165191;
        public static final int call_log_indent_margin = 2131165196;
        public static final int call_log_inner_margin = 2131165194;
        public static final int call_log_list_contact_photo_size = 2131165198;
        public static final int call_log_list_item_height = 2131165197;
        public static final int call_log_outer_margin = 2131165195;
        public static final int dialpad_digits_text_size = 2131165190;
        public static final int dialpad_vertical_margin = 2131165189;
        public static final int expanded_height = 2131165185;
        public static final int message_contact_photo_size = 2131165203;
        public static final int message_item_text_padding_left_right = 2131165201;
        public static final int message_item_text_padding_top = 2131165202;
        public static final int normal_height = 2131165184;
        public static final int right_panel_fading_edge = 2131165188;
        public static final int right_panel_margin_left = 2131165186;
        public static final int right_panel_margin_vertical = 2131165187;
    }

    public static final class drawable {
        public static final int abs__item_background_holo_dark = 2130837504;
        public static final int abs__list_focused_holo = 2130837505;
        public static final int abs__list_longpressed_holo = 2130837506;
        public static final int abs__list_pressed_holo_dark = 2130837507;
        public static final int abs__list_selector_background_transition_holo_dark = 2130837508;
        public static final int abs__list_selector_disabled_holo_dark = 2130837509;
        public static final int default_avatar = 2130837816;
        public static final int ic_ab_dialer_holo_dark = 2130837908;
        public static final int ic_call_incoming_holo_dark = 2130837910;
        public static final int ic_call_missed_holo_dark = 2130837911;
        public static final int ic_call_outgoing_holo_dark = 2130837912;
        public static final int ic_divider_dashed_holo_dark = 2130837916;
        public static final int ic_indicator_on = 2130837917;
        public static final int ic_micro_dark = 2130837921;
        public static final int ic_speaker_dark = 2130837928;
        public static final int settings = 2130838127;
        public static final int notify_panel_notification_icon_bg_tile = 2130838221;
        public static final int emo_im_wtf = 2130837876;
        public static final int ic_contact_picture_holo_dark = 2130837913;
        public static final int ic_launcher_phone = 2130837919;
        public static final int ic_stat_sipok = 2130837929;
        public static final int ic_wizard_basic = 2130837931;
        public static final int stat_notify_sms = 2130838156;
    }

    public static final class id {
        public static final int account_label1 = 2131558941;
        public static final int account_label2 = 2131558945;
        public static final int account_label3 = 2131558949;
        public static final int accounts_container = 2131558937;
        public static final int call_count_and_date = 2131558689;
        public static final int call_log_divider = 2131558691;
        public static final int call_type = 2131558687;
        public static final int call_type_icon = 2131558678;
        public static final int call_type_icons = 2131558688;
        public static final int call_type_text = 2131558679;
        public static final int cell1 = 2131558938;
        public static final int cell2 = 2131558942;
        public static final int cell3 = 2131558946;
        public static final int contact_photo = 2131559034;
        public static final int date = 2131558680;
        public static final int divider = 2131558690;
        public static final int duration = 2131558681;
        public static final int echo_cancellation = 2131558879;
        public static final int icon1 = 2131558940;
        public static final int icon2 = 2131558944;
        public static final int icon3 = 2131558948;
        public static final int iconContainer1 = 2131558939;
        public static final int iconContainer2 = 2131558943;
        public static final int iconContainer3 = 2131558947;
        public static final int iv_init_icon = 2131558876;
        public static final int label = 2131559036;
        public static final int listContainer = 2131558682;
        public static final int micro_level = 2131558873;
        public static final int name = 2131558447;
        public static final int number = 2131558686;
        public static final int ok_bar = 2131558880;
        public static final int primary_action_view = 2131558683;
        public static final int progressContainer = 2131558860;
        public static final int quick_contact_photo = 2131558684;
        public static final int rx_bar = 2131558874;
        public static final int rx_icon = 2131558872;
        public static final int save_bt = 2131558881;
        public static final int secondary_action_icon = 2131558685;
        public static final int snd_stream_level = 2131558877;
        public static final int speaker_level = 2131558869;
        public static final int strut = 2131559035;
        public static final int tv_micro_level = 2131558875;
        public static final int tv_snd_stream_level = 2131558878;
        public static final int tv_speaker_level = 2131558871;
        public static final int tx_bar = 2131558870;
        public static final int tx_icon = 2131558868;
    }

    public static final class integer {
        public static final int dialpad_layout_weight_additional_buttons = 2131230721;
        public static final int dialpad_layout_weight_autocomplete_list = 2131230723;
        public static final int dialpad_layout_weight_dialpad = 2131230720;
        public static final int dialpad_layout_weight_digits = 2131230722;
    }

    public static final class layout {
        public static final int call_detail_history_item = 2130903081;
        public static final int call_log_fragment = 2130903082;
        public static final int call_log_list_item = 2130903083;
        public static final int generic_list_progress_view = 2130903132;
        public static final int in_call_media = 2130903137;
        public static final int notification_registration_layout = 2130903154;
        public static final int search_contact_list_item = 2130903196;
    }

    public static final class string {
        public static final int CCP_HOST = 2131099650;
        public static final int CCP_PORT = 2131099651;
        public static final int CHECK_PERSONINFO_URL = 2131099666;
        public static final int DFS_DOWNLOAD_FILE_URL = 2131099661;
        public static final int DFS_UPLOAD_FILE_URL = 2131099660;
        public static final int Encrypt_Host = 2131099652;
        public static final int Encrypt_Port = 2131099653;
        public static final int MERGE_CONTACT_URL = 2131099664;
        public static final int NEW_UPLOAD_SERVER = 2131099659;
        public static final int PHONEBOOK_BACKUP = 2131099657;
        public static final int PHONEBOOK_BACKUP_CESHI = 2131099656;
        public static final int REST_BASE_URL = 2131099654;
        public static final int REST_BASE_URL_CESHI = 2131099655;
        public static final int SMS_INVITE_USER = 2131099665;
        public static final int UCENTER = 2131099658;
        public static final int UP_CONTACT_URL = 2131099663;
        public static final int VALIDATE_DEVICE_ID_URL = 2131099662;
        public static final int account_login = 2131099648;
        public static final int acct_registered = 2131099684;
        public static final int all = 2131099688;
        public static final int bluetooth = 2131099693;
        public static final int call_info_header = 2131099694;
        public static final int callBack = 2131099702;
        public static final int callDetailsDurationFormat = 2131099716;
        public static final int callLog_delDialog_message = 2131099709;
        public static final int callLog_delDialog_no = 2131099711;
        public static final int callLog_delDialog_title = 2131099708;
        public static final int callLog_delDialog_yes = 2131099710;
        public static final int callLog_delete_all = 2131099707;
        public static final int callLog_delete_entry = 2131099706;
        public static final int call_log_item_count_and_date = 2131099667;
        public static final int connection_not_valid = 2131099678;
        public static final int contains = 2131099687;
        public static final int custom_regexp = 2131099692;
        public static final int description_call = 2131099721;
        public static final int disconnect_and_will_restart = 2131099720;
        public static final int empty_description = 2131099668;
        public static final int ends_with = 2131099686;
        public static final int has_exactly_n_digits = 2131099689;
        public static final int has_more_than_n_digits = 2131099690;
        public static final int hint_unmcwill = 2131099715;
        public static final int hint_unregistered = 2131099713;
        public static final int is_exactly = 2131099691;
        public static final int loading = 2131099705;
        public static final int login_service = 2131099649;
        public static final int menu_add_address_to_contacts = 2131099718;
        public static final int no_call_history = 2131099704;
        public static final int prefix_by = 2131099695;
        public static final int replace_all_by = 2131099698;
        public static final int replace_match_by = 2131099697;
        public static final int sent_on = 2131099719;
        public static final int starts_with = 2131099685;
        public static final int suffix_with = 2131099696;
        public static final int type_missed = 2131099701;
        public static final int type_outgoing = 2131099700;
        public static final int unknown = 2131099703;
        public static final int unsupported_media_format = 2131099717;
        public static final int use_pstn = 2131099683;
        public static final int another_application_use_sip_port = 2131099671;
        public static final int app_name = 2131099669;
        public static final int away = 2131099681;
        public static final int busy = 2131099682;
        public static final int cant_write_file = 2131099673;
        public static final int hint_no_extrasdata_for_call = 2131099714;
        public static final int hint_service_not_started = 2131099712;
        public static final int invalid_sip_uri = 2131099672;
        public static final int missed_call = 2131099676;
        public static final int not_configured_multiple_calls = 2131099670;
        public static final int offline = 2131099680;
        public static final int ongoing_call = 2131099675;
        public static final int online = 2131099679;
        public static final int service_ticker_registered_text = 2131099674;
        public static final int type_incoming = 2131099699;
        public static final int voice_mail = 2131099677;
    }

    public static final class style {
        public static final int NotificationTitle = 2131427329;
        public static final int list_left_column = 2131427328;
    }
}
