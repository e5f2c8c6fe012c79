package com.talverix.app;

/**
 * Resource reference constants.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int splash_bg = 0x7f07007f;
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

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f100000;
    }

    public static final class style {
        private style() {}

        public static int Theme_DraveNex = 0x7f0e010f;
    }
}
