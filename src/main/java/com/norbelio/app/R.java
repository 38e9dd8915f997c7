package com.norbelio.app;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int app_icon = 0x7f040000;

        private drawable() {
        }
    }

    public static final class style {
        public static int NorbeLioTheme = 0x7f090000;

        private style() {
        }
    }
}
