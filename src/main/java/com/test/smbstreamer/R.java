package com.test.smbstreamer;

public final class R {
    public static final class string {
        public static final int hello_world = 2131165260;
        public static final int menu_settings = 2131165263;
        public static final int title_activity_main = 2131165276;
    }

    public static final class menu {
        public static final int activity_main = 2131689472;
    }

    public static final class layout {
        public static final int activity_main = 2130968610;
    }

    public static final class id {
        public static final int menu_settings = 2131624303;
    }

    public static final class dimen {
        public static final int padding_large = 2131230737;
        public static final int padding_medium = 2131230738;
        public static final int padding_small = 2131230739;
    }
}
