package androidx.core;

public final class R {
    private R() {}

    public static final class id {
        public static int accessibility_custom_action_0 = 0x7f050100;
        public static int accessibility_custom_action_1 = 0x7f050101;
        public static int accessibility_custom_action_2 = 0x7f050102;
        public static int accessibility_custom_action_3 = 0x7f050103;
        public static int accessibility_custom_action_4 = 0x7f050104;
        public static int accessibility_custom_action_5 = 0x7f050105;
        public static int accessibility_custom_action_6 = 0x7f050106;
        public static int accessibility_custom_action_7 = 0x7f050107;
        public static int accessibility_custom_action_8 = 0x7f050108;
        public static int accessibility_custom_action_9 = 0x7f050109;
        public static int accessibility_custom_action_10 = 0x7f05010a;
        public static int accessibility_custom_action_11 = 0x7f05010b;
        public static int accessibility_custom_action_12 = 0x7f05010c;
        public static int accessibility_custom_action_13 = 0x7f05010d;
        public static int accessibility_custom_action_14 = 0x7f05010e;
        public static int accessibility_custom_action_15 = 0x7f05010f;
        public static int accessibility_custom_action_16 = 0x7f050110;
        public static int accessibility_custom_action_17 = 0x7f050111;
        public static int accessibility_custom_action_18 = 0x7f050112;
        public static int accessibility_custom_action_19 = 0x7f050113;
        public static int accessibility_custom_action_20 = 0x7f050114;
        public static int accessibility_custom_action_21 = 0x7f050115;
        public static int accessibility_custom_action_22 = 0x7f050116;
        public static int accessibility_custom_action_23 = 0x7f050117;
        public static int accessibility_custom_action_24 = 0x7f050118;
        public static int accessibility_custom_action_25 = 0x7f050119;
        public static int accessibility_custom_action_26 = 0x7f05011a;
        public static int accessibility_custom_action_27 = 0x7f05011b;
        public static int accessibility_custom_action_28 = 0x7f05011c;
        public static int accessibility_custom_action_29 = 0x7f05011d;
        public static int accessibility_custom_action_30 = 0x7f05011e;
        public static int accessibility_custom_action_31 = 0x7f05011f;
        public static int tag_on_apply_window_listener = 0x7f050120;
        public static int tag_window_insets_animation_callback = 0x7f050121;
        private id() {}
    }
}
