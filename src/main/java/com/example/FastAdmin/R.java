package com.example.FastAdmin;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int colorAccent = 0x7f050029;
        public static int colorPrimary = 0x7f05002a;
        public static int colorPrimaryDark = 0x7f05002b;
        public static int color_accent = 0x7f05002c;
        public static int color_bg = 0x7f05002d;
        public static int color_border_dark = 0x7f05002e;
        public static int color_card = 0x7f05002f;
        public static int color_error = 0x7f050030;
        public static int color_primary_text = 0x7f050031;
        public static int ic_launcher_background = 0x7f05003c;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f070057;
    }

    public static final class id {
        private id() {}
        public static int webview = 0x7f0800af;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
    }

    public static final class style {
        private style() {}
        public static int Theme_App_DarkDialog = 0x7f0e00f4;
        public static int Theme_FastAdmin = 0x7f0e010b;
    }
}
