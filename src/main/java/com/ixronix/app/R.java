package com.ixronix.app;

public final class R {

    public static final class attr {
    }

    public static final class drawable {
        public static final int bm=0x7f020000;
        public static final int btn_cancel=0x7f020001;
        public static final int btn_purple=0x7f020002;
        public static final int error_bg=0x7f020003;
        public static final int ic_launcher=0x7f020004;
        public static final int lu=0x7f020005;
        public static final int retry_button=0x7f020006;
        public static final int splash=0x7f020007;
    }

    public static final class id {
        public static final int btnBothScreens=0x7f06000a;
        public static final int btnCancelWallpaper=0x7f06000b;
        public static final int btnHomeScreen=0x7f060008;
        public static final int btnLockScreen=0x7f060009;
        public static final int errorLayout=0x7f060004;
        public static final int errorMessage=0x7f060006;
        public static final int errorRetryBtn=0x7f060007;
        public static final int errorTitle=0x7f060005;
        public static final int loadingLayout=0x7f060001;
        public static final int loadingProgress=0x7f060002;
        public static final int loadingText=0x7f060003;
        public static final int webView=0x7f060000;
    }

    public static final class layout {
        public static final int activity_splash=0x7f030000;
        public static final int image=0x7f030001;
        public static final int main=0x7f030002;
        public static final int wallpaper_dialog=0x7f030003;
        public static final int warning_dialog_bg=0x7f030004;
    }

    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int hello_world=0x7f040001;
    }

    public static final class style {
        public static final int AppTheme=0x7f050000;
    }
}
