package io.github.solvolor.glucose.installer;

public final class R {

    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int guide_connect = 0x7f040000;
        public static int guide_devoptions = 0x7f040001;
        public static int guide_pair = 0x7f040002;
        public static int ic_launcher = 0x7f040009;
    }
}
