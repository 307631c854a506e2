package id.melrilio.btcpro;

public final class R {
    private R() {}

    public static final class drawable {
        public static int btc_push_disable = 0x7f040000;
        public static int btc_push_enable  = 0x7f040001;
        public static int btc_reload_action = 0x7f040002;
        public static int ic_launcher        = 0x7f04001e;
        public static int ic_stat_sr         = 0x7f04001f;
        private drawable() {}
    }

    public static final class id {
        public static int header            = 0x7f050030;
        public static int loading           = 0x7f05003a;
        public static int nativeHeaderBar   = 0x7f05003b;
        public static int pushButton        = 0x7f050041;
        public static int reloadButton      = 0x7f050042;
        public static int returnToProButton = 0x7f050043;
        public static int rootLayout        = 0x7f050046;
        public static int stateText         = 0x7f050048;
        public static int web               = 0x7f05005c;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f070000;
        private layout() {}
    }

    public static final class style {
        public static int Theme_BTCPro = 0x7f0a0005;
        private style() {}
    }
}
