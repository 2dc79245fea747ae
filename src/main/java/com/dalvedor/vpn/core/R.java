package com.dalvedor.vpn.core;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131755037;
        public static int floating_total_received = 2131755097;
        public static int floating_total_sent = 2131755098;

        public static int vpn_notification_channel = 2131755245;
        public static int vpn_notification_connecting = 2131755247;
        public static int vpn_notification_connected = 2131755246;
        public static int vpn_notification_reconnecting = 2131755248;
    }

    public static final class layout {
        private layout() {
        }

        public static int floating_window = 2131427377;
        public static int floating_bubble = 2131427376;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int floating_window_bg = 2131165321;
        public static int ic_stat_vpn = 2131165347;
    }

    public static final class id {
        private id() {
        }

        public static int tv_total_received = 2131231261;
        public static int tv_total_sent = 2131231262;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Vpn_core_Transparent = 2131821262;
        public static int Theme_Vpn_core = 2131821261;
    }

    public static final class color {
        private color() {
        }

        public static int purple_200 = 2131035045;
        public static int purple_500 = 2131035046;
        public static int purple_700 = 2131035047;
        public static int teal_200 = 2131035060;
        public static int teal_700 = 2131035061;
        public static int black = 2131034145;
        public static int white = 2131035064;
    }
}
