package pl.elnelor.mobile;

public final class R {
    private R() {}

    public static final class style {
        public static int Theme_Elnelor = 0x7f10022b;

        private style() {}
    }

    public static final class color {
        public static int launcher_stable_bg = 0x7f05005f;
        public static int launcher_test_bg = 0x7f050060;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_brand_fg = 0x7f070090;
        public static int ic_launcher_stable_fg = 0x7f070091;
        public static int ic_launcher_test_fg = 0x7f070092;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher_stable = 0x7f0d0000;
        public static int ic_launcher_stable_round = 0x7f0d0001;
        public static int ic_launcher_test = 0x7f0d0002;
        public static int ic_launcher_test_round = 0x7f0d0003;

        private mipmap() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f120000;
        public static int network_security_config = 0x7f120001;

        private xml() {}
    }

}
