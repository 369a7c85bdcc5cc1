package com.bridalio.library;

/**
 * Class containing all the application resources referenced by ids in the compiled code.
 */
public final class R {
    public static final class drawable {
        public static final int background         = 0x7f02003b;
        public static final int barfi_original     = 0x7f02003c;
        public static final int bg_dark            = 0x7f02003d;
        public static final int bg_light           = 0x7f020045;
        public static final int bg_loading         = 0x7f020048;
        public static final int bg_record_ic       = 0x7f02004a;
        public static final int bg_screen_land     = 0x7f02004b;
        public static final int ic_thumb_file      = 0x7f02009e;
        public static final int lauch_screen       = 0x7f0200a2;
        public static final int logo_loading       = 0x7f0200a4;
        public static final int screen1            = 0x7f0200aa;
        public static final int screen2            = 0x7f0200ab;
        public static final int screen3            = 0x7f0200ac;
        public static final int screen4            = 0x7f0200ad;
        public static final int screen5            = 0x7f0200ae;
        public static final int screen6            = 0x7f0200af;
        public static final int screen7            = 0x7f0200b0;
        public static final int screen8            = 0x7f0200b1;
    }

    public static final class id {
        public static final int action_settings          = 0x7f0e017a;
        public static final int et_server                = 0x7f0e0169;
        public static final int imageView                = 0x7f0e0103;
        public static final int imageView1               = 0x7f0e0094;
        public static final int imageView2               = 0x7f0e0095;
        public static final int imageView3               = 0x7f0e0096;
        public static final int imageView4               = 0x7f0e0097;
        public static final int imageView5               = 0x7f0e0098;
        public static final int imageView6               = 0x7f0e0099;
        public static final int imageView7               = 0x7f0e009a;
        public static final int imageView8               = 0x7f0e009b;
        public static final int linearLayout1            = 0x7f0e0091;
        public static final int live_player              = 0x7f0e0006;
        public static final int ll_cover                 = 0x7f0e00e4;
        public static final int progressBar              = 0x7f0e015b;
        public static final int promo_player             = 0x7f0e000a;
        public static final int rl_subtitle              = 0x7f0e014a;
        public static final int screenview_background    = 0x7f0e000b;
        public static final int screenview_gl            = 0x7f0e000c;
        public static final int screenview_header        = 0x7f0e000d;
        public static final int screenview_hw            = 0x7f0e000e;
        public static final int screenview_menubar       = 0x7f0e000f;
        public static final int screenview_notification  = 0x7f0e0010;
        public static final int screenview_pause         = 0x7f0e0011;
        public static final int screenview_record        = 0x7f0e0012;
        public static final int screenview_subtitile     = 0x7f0e0014;
        public static final int screenview_sw            = 0x7f0e0015;
        public static final int screenview_video_info    = 0x7f0e0016;
        public static final int textView                 = 0x7f0e0128;
        public static final int textView1                = 0x7f0e0168;
        public static final int textView2                = 0x7f0e0093;
        public static final int textView3                = 0x7f0e0120;
        public static final int tv_barfi                 = 0x7f0e0159;
        public static final int tv_home                  = 0x7f0e0158;
        public static final int tv_setting               = 0x7f0e0092;
        public static final int vf_player                = 0x7f0e015a;

        public static final int rl_loading            = 0x7f0e008d;
        public static final int screenview_screen_view = 0x7f0e0013;
        public static final int tv_engine_state       = 0x7f0e0140;
        public static final int rl_engine_state       = 0x7f0e013f;
        public static final int tv_subtitle           = 0x7f0e014b;
        public static final int tv_loading_text       = 0x7f0e015c;
    }

    public static final class layout {
        public static final int activity_main           = 0x7f040022;
        public static final int cover                    = 0x7f040039;
        public static final int layout_player_engine_state = 0x7f040052;
        public static final int layout_sub               = 0x7f040058;
        public static final int player                   = 0x7f040064;
        public static final int player_loading           = 0x7f040065;
        public static final int rec                      = 0x7f040066;
        public static final int setting                  = 0x7f040075;
    }

    public static final class menu {
        public static final int menu_main = 0x7f0f0005;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f080007;
        public static final int activity_vertical_margin   = 0x7f080008;
    }

    public static final class string {
        public static final int action_settings       = 0x7f050033;
        public static final int hello_world           = 0x7f05004c;
        public static final int zoom_crop             = 0x7f050064;
        public static final int zoom_fit_to_screen    = 0x7f050065;
        public static final int zoom_full_screen      = 0x7f050066;
    }

}
