package ru.meldario.dashboard;

public final class R {
    public static final class xml {
        public static final int accessibility_service_config = 0x7F040000;
        public static final int network_security_config = 0x7F040001;
    }
    public static final class string {
        public static final int accessibility_desc = 0x7F030000;
        public static final int dashboard_title = 0x7F030001;
    }
    public static final class raw {
        public static final int isrg_root_x1 = 0x7F020000;
        public static final int isrg_root_x2 = 0x7F020001;
    }
    public static final class drawable {
        public static final int ic_launcher = 0x7F010000;
    }
}
