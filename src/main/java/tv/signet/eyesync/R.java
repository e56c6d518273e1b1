package tv.signet.eyesync;

public final class R {
    public static final class anim {
        public static final int blink_anim=0x7f040000;
        public static final int in_left_right=0x7f040001;
        public static final int in_right_left=0x7f040002;
        public static final int out_left_right=0x7f040003;
        public static final int out_right_left=0x7f040004;
        public static final int rotate_anim=0x7f040005;
    }
    public static final class array {
        public static final int contact_text_array=0x7f050002;
        public static final int contact_title_array=0x7f050003;
        public static final int help_text_array=0x7f050004;
        public static final int help_title_array=0x7f050005;
        public static final int info_text_array=0x7f050000;
        public static final int info_title_array=0x7f050001;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int activity_main_menu_background=0x7f060000;
        public static final int blue_line_about=0x7f060008;
        public static final int channel_bg=0x7f060007;
        public static final int dark_transparent_bg=0x7f060001;
        public static final int gray_background=0x7f060009;
        public static final int information_text_font=0x7f060006;
        public static final int information_title_font=0x7f060005;
        public static final int network_not_found_font=0x7f060004;
        public static final int network_signal_font=0x7f060002;
        public static final int network_title_font=0x7f060003;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f070000;
        public static final int activity_vertical_margin=0x7f070001;
    }
    public static final class drawable {
        public static final int eyesync_app_clear_search_bar=0x7f020000;
        public static final int eyesync_app_clear_search_bar_pressed=0x7f020001;
        public static final int eyesync_app_clear_search_bar_unpressed=0x7f020002;
        public static final int eyesync_app_find_gps_find_btn=0x7f020003;
        public static final int eyesync_app_find_gps_find_btn_pressed=0x7f020004;
        public static final int eyesync_app_find_gps_find_btn_unpressed=0x7f020005;
        public static final int eyesync_app_find_search_bar=0x7f020006;
        public static final int eyesync_app_home_find_networks=0x7f020007;
        public static final int eyesync_app_home_find_networks_pressed=0x7f020008;
        public static final int eyesync_app_home_find_networks_unpressed=0x7f020009;
        public static final int eyesync_app_home_help_close_btn=0x7f02000a;
        public static final int eyesync_app_home_help_contact_btn=0x7f02000b;
        public static final int eyesync_app_home_help_help_btn=0x7f02000c;
        public static final int eyesync_app_home_help_info_btn=0x7f02000d;
        public static final int eyesync_app_home_help_menu_btn=0x7f02000e;
        public static final int eyesync_app_network_channel_no_theme_btn=0x7f02000f;
        public static final int eyesync_app_network_channel_no_theme_btn_pressed=0x7f020010;
        public static final int eyesync_app_network_channel_no_theme_btn_unpressed=0x7f020011;
        public static final int eyesync_app_network_channel_no_theme_logo_btn=0x7f020012;
        public static final int eyesync_app_network_channels_stop_btn=0x7f020013;
        public static final int eyesync_app_network_info_btn=0x7f020014;
        public static final int eyesync_app_network_info_btn_pressed=0x7f020015;
        public static final int eyesync_app_network_info_btn_unpressed=0x7f020016;
        public static final int eyesync_app_network_wifi_prompt_bg=0x7f020017;
        public static final int eyesync_app_network_wifi_retry_btn=0x7f020018;
        public static final int eyesync_app_network_wifi_retry_btn_pressed=0x7f020019;
        public static final int eyesync_app_network_wifi_retry_btn_unpressed=0x7f02001a;
        public static final int eyesync_app_shared_back_button=0x7f02001b;
        public static final int eyesync_app_shared_back_button_pressed=0x7f02001c;
        public static final int eyesync_app_shared_back_button_unpressed=0x7f02001d;
        public static final int eyesync_app_shared_bg=0x7f02001e;
        public static final int eyesync_app_shared_forward_button=0x7f02001f;
        public static final int eyesync_app_shared_logo_glyph_top_bar=0x7f020020;
        public static final int eyesync_app_shared_logo_med=0x7f020021;
        public static final int eyesync_app_shared_network_active=0x7f020022;
        public static final int eyesync_app_shared_network_icon_bg=0x7f020023;
        public static final int eyesync_app_shared_network_inactive=0x7f020024;
        public static final int eyesync_app_shared_network_row_bg=0x7f020025;
        public static final int eyesync_app_shared_network_row_pressed=0x7f020026;
        public static final int eyesync_app_shared_network_row_unpressed=0x7f020027;
        public static final int eyesync_app_shared_network_rule=0x7f020028;
        public static final int eyesync_app_shared_top_bar_black=0x7f020029;
        public static final int eyesync_app_shared_top_bar_white=0x7f02002a;
        public static final int eyesync_logo_loading_screen=0x7f02002b;
        public static final int eyesync_logo_txt_loading_screen=0x7f02002c;
        public static final int eyesync_refresh_arrow=0x7f02002d;
        public static final int eyesync_retry_arrow=0x7f02002e;
        public static final int eyesync_shared_bg_repeat=0x7f02002f;
        public static final int eyesync_shared_separator=0x7f020030;
        public static final int ic_launcher=0x7f020031;
    }
    public static final class id {
        public static final int activeImg=0x7f0a0026;
        public static final int adsImg=0x7f0a000f;
        public static final int backImg=0x7f0a0000;
        public static final int channelListView=0x7f0a000e;
        public static final int channelTxt=0x7f0a001c;
        public static final int channelsTxt=0x7f0a0027;
        public static final int clearImg=0x7f0a0011;
        public static final int distanceTxt=0x7f0a0029;
        public static final int dropDownListView=0x7f0a0014;
        public static final int emailImg=0x7f0a000b;
        public static final int emptyNetwork=0x7f0a0016;
        public static final int helpImg=0x7f0a000a;
        public static final int imageView=0x7f0a0020;
        public static final int infoBtn=0x7f0a000c;
        public static final int infoContent=0x7f0a0004;
        public static final int infoImg=0x7f0a0008;
        public static final int lineView=0x7f0a0003;
        public static final int loadingBar=0x7f0a0013;
        public static final int loadingNetworks=0x7f0a0017;
        public static final int locationImg=0x7f0a0010;
        public static final int logoImg=0x7f0a0001;
        public static final int logoLayout=0x7f0a0024;
        public static final int menuBackground=0x7f0a0007;
        public static final int menuImg=0x7f0a0009;
        public static final int networkContent=0x7f0a000d;
        public static final int networkDiv=0x7f0a0028;
        public static final int networkListContent=0x7f0a0006;
        public static final int networkListView=0x7f0a0015;
        public static final int networkNotFound=0x7f0a002a;
        public static final int networkRangeTxt=0x7f0a0005;
        public static final int nextImg=0x7f0a0025;
        public static final int playCenterImg=0x7f0a001b;
        public static final int playLayout=0x7f0a001a;
        public static final int progressRetry=0x7f0a001f;
        public static final int pull_to_refresh_header=0x7f0a002b;
        public static final int pull_to_refresh_image=0x7f0a002d;
        public static final int pull_to_refresh_progress=0x7f0a002c;
        public static final int pull_to_refresh_text=0x7f0a002e;
        public static final int pull_to_refresh_updated_at=0x7f0a002f;
        public static final int refreshable_list_arrow=0x7f0a0031;
        public static final int refreshable_list_header=0x7f0a0030;
        public static final int refreshable_list_progress=0x7f0a0032;
        public static final int refreshable_list_text=0x7f0a0033;
        public static final int retryImg=0x7f0a001e;
        public static final int searchEdit=0x7f0a0012;
        public static final int searchImg=0x7f0a0034;
        public static final int separatorImg=0x7f0a0022;
        public static final int ssidTxt=0x7f0a0023;
        public static final int statusTxt=0x7f0a0019;
        public static final int text=0x7f0a0021;
        public static final int textView1=0x7f0a001d;
        public static final int titleImg=0x7f0a0018;
        public static final int titleTxt=0x7f0a0002;
    }
    public static final class layout {
        public static final int activity_info=0x7f030000;
        public static final int activity_main=0x7f030001;
        public static final int activity_network=0x7f030002;
        public static final int activity_search=0x7f030003;
        public static final int activity_splash=0x7f030004;
        public static final int channel_item=0x7f030005;
        public static final int channels_not_found=0x7f030006;
        public static final int info_image_item=0x7f030007;
        public static final int info_item=0x7f030008;
        public static final int network_connect=0x7f030009;
        public static final int network_item_list=0x7f03000a;
        public static final int network_not_found_item=0x7f03000b;
        public static final int pull_to_refresh_header=0x7f03000c;
        public static final int refreshable_list_header=0x7f03000d;
        public static final int search_network=0x7f03000e;
    }
    public static final class string {
        public static final int app_name=0x7f080000;
        public static final int contact_title=0x7f080004;
        public static final int detecting_channels=0x7f08000e;
        public static final int detecting_networks=0x7f08000f;
        public static final int distance_miles=0x7f08000a;
        public static final int error_create_player=0x7f080014;
        public static final int eyesync_version=0x7f080007;
        public static final int help_title=0x7f080005;
        public static final int info_title=0x7f080003;
        public static final int local_service_close=0x7f080016;
        public static final int local_service_started=0x7f080015;
        public static final int networkInRange=0x7f080001;
        public static final int networkUnavailble=0x7f080002;
        public static final int network_to_connect=0x7f08000b;
        public static final int no_channel_found=0x7f08000d;
        public static final int pull_to_refresh_pull_label=0x7f080017;
        public static final int pull_to_refresh_refreshing_label=0x7f080019;
        public static final int pull_to_refresh_release_label=0x7f080018;
        public static final int pull_to_refresh_tap_label=0x7f08001a;
        public static final int refreshing_channels=0x7f080011;
        public static final int refreshing_networks=0x7f080012;
        public static final int search_empty_field=0x7f080009;
        public static final int search_title=0x7f080008;
        public static final int searching_location=0x7f080010;
        public static final int service_process_name=0x7f08001b;
        public static final int version_title=0x7f080006;
        public static final int waiting_location=0x7f080013;
        public static final int wifi_name=0x7f08000c;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f090000;
        public static final int AppTheme=0x7f090001;
    }
}
