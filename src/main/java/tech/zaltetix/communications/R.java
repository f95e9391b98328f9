package tech.zaltetix.communications;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2130837519;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_jointtechs_mark = 2130968606;
        public static int ic_jointtechs_official = 2130968607;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131361795;
        public static int call_channel = 2131361796;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131361806;
        public static int com_google_firebase_crashlytics_version_control_info = 2131361807;
        public static int gcm_defaultSenderId = 2131361830;
        public static int google_api_key = 2131361831;
        public static int google_app_id = 2131361832;
        public static int google_crash_reporting_api_key = 2131361833;
        public static int google_storage_bucket = 2131361834;
        public static int message_channel = 2131361903;
        public static int project_id = 2131361906;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Jointtechs = 2131427344;
        public static int Theme_Jointtechs_Starting = 2131427345;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131558400;

        private xml() {
        }
    }
}
