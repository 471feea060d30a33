package io.github.solvolor.glucose.watchface;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int bg0 = 0x7f010000;
        public static int bg0_icon = 0x7f010001;
        public static int bg1 = 0x7f010002;
        public static int bg1_icon = 0x7f010003;
        public static int bg2 = 0x7f010004;
        public static int bg2_icon = 0x7f010005;
        public static int bg3 = 0x7f010006;
        public static int bg3_icon = 0x7f010007;
        public static int bg4 = 0x7f010008;
        public static int bg4_icon = 0x7f010009;
        public static int bg5 = 0x7f01000a;
        public static int bg5_icon = 0x7f01000b;
        public static int bg6 = 0x7f01000c;
        public static int bg6_icon = 0x7f01000d;
        public static int bg7 = 0x7f01000e;
        public static int bg7_icon = 0x7f01000f;
        public static int bg8 = 0x7f010010;
        public static int bg8_icon = 0x7f010011;
        public static int bg9 = 0x7f010012;
        public static int bg9_icon = 0x7f010013;
        public static int ic_launcher = 0x7f010014;
        public static int preview = 0x7f010015;

        private drawable() {
        }
    }

    public static final class raw {
        public static int watchface = 0x7f020000;

        private raw() {
        }
    }

    public static final class string {
        public static int accent_label = 0x7f030000;
        public static int bg_black = 0x7f030001;
        public static int bg_forest = 0x7f030002;
        public static int bg_graphite = 0x7f030003;
        public static int bg_label = 0x7f030004;
        public static int bg_midnight = 0x7f030005;
        public static int bg_navy = 0x7f030006;
        public static int bg_ocean = 0x7f030007;
        public static int bg_plum = 0x7f030008;
        public static int bg_ruby = 0x7f030009;
        public static int bg_stripe = 0x7f03000a;
        public static int bg_sunset = 0x7f03000b;
        public static int c_blue = 0x7f03000c;
        public static int c_gray = 0x7f03000d;
        public static int c_mint = 0x7f03000e;
        public static int c_orange = 0x7f03000f;
        public static int c_pink = 0x7f030010;
        public static int c_purple = 0x7f030011;
        public static int c_white = 0x7f030012;
        public static int c_yellow = 0x7f030013;
        public static int glucose_slot = 0x7f030014;
        public static int watch_face_name = 0x7f030015;

        private string() {
        }
    }

    public static final class xml {
        public static int watch_face_info = 0x7f040000;

        private xml() {
        }
    }
}
