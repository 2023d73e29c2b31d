package ai.cyber3.app;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int status_loading = 0x7f0a00e2;
        public static int status_ready = 0x7f0a00e3;
        public static int status_error = 0x7f0a00e1;
        public static int vpn_active = 0x7f0a00ef;
        public static int vpn_inactive = 0x7f0a00f2;
        public static int vpn_on = 0x7f0a00f5;
        public static int vpn_off = 0x7f0a00f4;
        public static int ai_loading = 0x7f0a0001;
        public static int app_tagline = 0x7f0a0003;
        public static int home_activating = 0x7f0a002f;
        public static int home_protected = 0x7f0a0030;
        public static int daily_report = 0x7f0a001e;
        public static int hero_phone_title = 0x7f0a002c;
        public static int hero_phone_sub = 0x7f0a002b;
        public static int hero_scam_title = 0x7f0a002e;
        public static int hero_scam_sub = 0x7f0a002d;
        public static int hero_malware_title = 0x7f0a002a;
        public static int hero_malware_sub = 0x7f0a0029;
        public static int phone_desc = 0x7f0a00b0;
        public static int phone_btn_scan = 0x7f0a00af;
        public static int num_title = 0x7f0a00a7;
        public static int num_sub = 0x7f0a00a6;
        public static int num_desc = 0x7f0a00a0;
        public static int num_btn = 0x7f0a009d;
        public static int num_placeholder = 0x7f0a00a3;
        public static int num_clean_title = 0x7f0a009f;
        public static int num_clean_detail = 0x7f0a009e;
        public static int num_scam_title = 0x7f0a00a5;
        public static int num_scam_detail = 0x7f0a00a4;
        public static int num_invalid_title = 0x7f0a00a2;
        public static int num_invalid_detail = 0x7f0a00a1;
        public static int scam_desc = 0x7f0a00cd;
        public static int scam_btn = 0x7f0a00cc;
        public static int scam_placeholder = 0x7f0a00d1;
        public static int verdict_danger_title = 0x7f0a00e9;
        public static int verdict_safe_title = 0x7f0a00ed;
        public static int verdict_suspect_title = 0x7f0a00ee;
        public static int verdict_nolink_title = 0x7f0a00eb;
        public static int scam_lead_danger = 0x7f0a00ce;
        public static int scam_lead_danger_ioc = 0x7f0a00cf;
        public static int scam_lead_suspect = 0x7f0a00d0;
        public static int verdict_nolink_detail = 0x7f0a00ea;
        public static int verdict_safe_detail = 0x7f0a00ec;
        public static int reason_ioc = 0x7f0a00c4;
        public static int reason_ip_url = 0x7f0a00c5;
        public static int reason_at_url = 0x7f0a00c2;
        public static int reason_tld = 0x7f0a00c8;
        public static int reason_punycode = 0x7f0a00c7;
        public static int reason_brand = 0x7f0a00c3;
        public static int reason_urgency = 0x7f0a00c9;
        public static int reason_payment = 0x7f0a00c6;
        public static int ai_explanation_label = 0x7f0a0000;
        public static int pwd_title = 0x7f0a00bd;
        public static int pwd_sub = 0x7f0a00bc;
        public static int pwd_desc = 0x7f0a00b4;
        public static int pwd_btn = 0x7f0a00b1;
        public static int pwd_placeholder = 0x7f0a00b8;
        public static int pwd_weak = 0x7f0a00be;
        public static int pwd_medium = 0x7f0a00b7;
        public static int pwd_strong = 0x7f0a00bb;
        public static int pwd_compromised_title = 0x7f0a00b3;
        public static int pwd_compromised_detail = 0x7f0a00b2;
        public static int pwd_safe_title = 0x7f0a00ba;
        public static int pwd_safe_detail = 0x7f0a00b9;
        public static int pwd_error_title = 0x7f0a00b6;
        public static int pwd_error_detail = 0x7f0a00b5;
        public static int mon_title = 0x7f0a009a;
        public static int mon_sub = 0x7f0a0099;
        public static int mon_desc = 0x7f0a0093;
        public static int mon_add_btn = 0x7f0a008b;
        public static int mon_add_placeholder = 0x7f0a008c;
        public static int mon_count_active = 0x7f0a0092;
        public static int mon_checking = 0x7f0a0090;
        public static int mon_clean = 0x7f0a0091;
        public static int mon_breached = 0x7f0a008f;
        public static int mon_empty = 0x7f0a0094;
        public static int mon_remove = 0x7f0a0098;
        public static int mon_notif_title = 0x7f0a0097;
        public static int mon_notif_text = 0x7f0a0096;
        public static int mon_notif_channel = 0x7f0a0095;
        public static int mon_banner_title = 0x7f0a008e;
        public static int mon_banner_sub = 0x7f0a008d;
        public static int breach_title = 0x7f0a0013;
        public static int breach_sub = 0x7f0a0012;
        public static int breach_desc = 0x7f0a0008;
        public static int breach_btn = 0x7f0a0005;
        public static int breach_placeholder = 0x7f0a000f;
        public static int breach_clean_title = 0x7f0a0007;
        public static int breach_clean_detail = 0x7f0a0006;
        public static int breach_found_title = 0x7f0a000c;
        public static int breach_found_detail = 0x7f0a000b;
        public static int breach_invalid_title = 0x7f0a000e;
        public static int breach_invalid_detail = 0x7f0a000d;
        public static int breach_error_title = 0x7f0a000a;
        public static int breach_error_detail = 0x7f0a0009;
        public static int breach_soon_title = 0x7f0a0011;
        public static int breach_soon_detail = 0x7f0a0010;
        public static int realtime_report = 0x7f0a00c1;
        public static int dash_title = 0x7f0a0023;
        public static int dash_total = 0x7f0a0024;
        public static int dash_malicious_sites = 0x7f0a0020;
        public static int dash_phishing = 0x7f0a0021;
        public static int dash_device_issues = 0x7f0a001f;
        public static int dash_risky_apps = 0x7f0a0022;
        public static int dash_web = 0x7f0a0025;
        public static int home_today_blocked = 0x7f0a0031;
        public static int scan_start = 0x7f0a00db;
        public static int scan_issues = 0x7f0a00d2;
        public static int scan_p_patch = 0x7f0a00d6;
        public static int scan_p_apps = 0x7f0a00d3;
        public static int scan_p_usb = 0x7f0a00d8;
        public static int scan_p_devopts = 0x7f0a00d4;
        public static int scan_p_lockscreen = 0x7f0a00d5;
        public static int scan_p_score = 0x7f0a00d7;
        public static int scan_secure = 0x7f0a00da;
        public static int scan_score_of = 0x7f0a00d9;
        public static int issue_patch_title = 0x7f0a004a;
        public static int issue_patch_detail = 0x7f0a0048;
        public static int issue_patch_fix = 0x7f0a0049;
        public static int issue_risk_title = 0x7f0a004d;
        public static int issue_risk_detail = 0x7f0a004b;
        public static int issue_risk_fix = 0x7f0a004c;
        public static int issue_devopts_title = 0x7f0a003e;
        public static int issue_devopts_detail = 0x7f0a003c;
        public static int issue_devopts_fix = 0x7f0a003d;
        public static int issue_adb_title = 0x7f0a0039;
        public static int issue_adb_detail = 0x7f0a0037;
        public static int issue_adb_fix = 0x7f0a0038;
        public static int issue_lockscreen_title = 0x7f0a0041;
        public static int issue_lockscreen_detail = 0x7f0a003f;
        public static int issue_lockscreen_fix = 0x7f0a0040;
        public static int issue_admin_title = 0x7f0a003b;
        public static int issue_admin_detail = 0x7f0a003a;
        public static int issue_a11y_title = 0x7f0a0036;
        public static int issue_a11y_detail = 0x7f0a0035;
        public static int issue_more_title = 0x7f0a0047;
        public static int issue_more_detail = 0x7f0a0045;
        public static int issue_more_fix = 0x7f0a0046;
        public static int issue_malware_title = 0x7f0a0044;
        public static int issue_malware_detail = 0x7f0a0042;
        public static int issue_malware_fix = 0x7f0a0043;
        public static int issue_verify = 0x7f0a004e;
        public static int malware_desc = 0x7f0a0089;
        public static int malware_btn = 0x7f0a0088;
        public static int malware_placeholder = 0x7f0a008a;
        public static int clean_secure = 0x7f0a001b;
        public static int optimize_secure = 0x7f0a00a8;
        public static int perm_install = 0x7f0a00aa;
        public static int reported_done = 0x7f0a00cb;
        public static int back = 0x7f0a0004;
        public static int perm_read_sms = 0x7f0a00ac;
        public static int perm_receive_sms = 0x7f0a00ad;
        public static int perm_send_sms = 0x7f0a00ae;
        public static int perm_contacts = 0x7f0a00a9;
        public static int perm_overlay = 0x7f0a00ab;
        public static int report_btn = 0x7f0a00ca;
        public static int ioc_footer = 0x7f0a0034;
        public static int vpn_desc = 0x7f0a00f1;
        public static int vpn_blocked = 0x7f0a00f0;
        public static int vpn_note = 0x7f0a00f3;
        public static int vpn_sub = 0x7f0a00f6;
        public static int vpn_title = 0x7f0a00f7;
    }

    public static final class drawable {
        private drawable() {}
        // Icono de launcher
        public static int ic_launcher_foreground = 0x7f050007;
        // Icono-escudo del header
        public static int cyber3_logo = 0x7f050000;
    }

    public static final class mipmap {
        private mipmap() {}
        // Icono de launcher del manifest
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
    }

    public static final class color {
        private color() {}
        // Fondo del icono adaptativo
        public static int ic_launcher_background = 0x7f030004;
    }

    public static final class style {
        private style() {}
        // Tema de Cyber3
        public static int Theme_Cyber3 = 0x7f0b000a;
    }
}
