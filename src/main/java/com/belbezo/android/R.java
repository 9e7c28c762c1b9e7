package com.belbezo.android;

public final class R {
    public static final class anim {
        public static final int spinner=0x7f040000;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f02005b;
        public static final int progress_hud_bg=0x7f020082;
        public static final int spinner_0=0x7f02008f;
        public static final int spinner_1=0x7f020090;
        public static final int spinner_10=0x7f020091;
        public static final int spinner_11=0x7f020092;
        public static final int spinner_2=0x7f020093;
        public static final int spinner_3=0x7f020094;
        public static final int spinner_4=0x7f020095;
        public static final int spinner_5=0x7f020096;
        public static final int spinner_6=0x7f020097;
        public static final int spinner_7=0x7f020098;
        public static final int spinner_8=0x7f020099;
        public static final int spinner_9=0x7f02009a;
    }
    public static final class id {
        public static final int message=0x7f09007f;
        public static final int spinnerImageView=0x7f09007e;
    }
    public static final class layout {
        public static final int main=0x7f03001f;
        public static final int progress_hud=0x7f030021;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int simple_indeterminate=0x7f060001;
    }
    public static final class style {
        public static final int ProgressHUD=0x7f070000;
    }
}
