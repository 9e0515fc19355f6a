package com.solterex.crushkeyboard;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_check = 0x7f070090;
        public static int ic_close = 0x7f070093;
        public static int ic_bolt = 0x7f070088;
        public static int ic_send = 0x7f0700a6;
        public static int ic_shield = 0x7f0700a7;
        public static int ic_refresh = 0x7f0700a3;
        public static int ic_back = 0x7f070087;
        public static int ic_next = 0x7f0700a1;
        public static int ic_scan = 0x7f0700a4;
        public static int ic_copy = 0x7f070094;
        public static int ic_face = 0x7f070096;
        public static int ic_heart = 0x7f070097;
        public static int ic_person = 0x7f0700a2;
        public static int ic_book = 0x7f070089;
        public static int ic_delete = 0x7f070095;
        public static int ic_keyboard = 0x7f070098;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int ime_name = 0x7f0f003b;

        private string() {}
    }

    public static final class xml {
        public static int method = 0x7f120001;
        public static int network_security_config = 0x7f120002;
        public static int file_paths = 0x7f120000;

        private xml() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f10000b;

        private style() {}
    }
}
