package com.echo.contact;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f020004;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_echo_mic = 0x7f040009;
        public static int ic_launcher_background = 0x7f04000a;
        public static int ic_launcher_lite_background = 0x7f04000b;
        public static int ic_launcher_lite_foreground = 0x7f04000c;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        public static int app_name_lite = 0x7f0a0002;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_EchoContact = 0x7f0b0008;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f0d0000;
        public static int data_extraction_rules = 0x7f0d0001;
        public static int lite_file_paths = 0x7f0d0002;
        public static int network_security_config = 0x7f0d0003;

        private xml() {
        }
    }
}
