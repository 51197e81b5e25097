package com.galvonex.gpayledger;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher = 2131034118;

        private drawable() {
        }
    }

    public static final class string {
        public static int accessibility_description = 2131296256;
        public static int app_name = 2131296258;

        private string() {
        }
    }

    public static final class xml {
        public static int accessibility_service_config = 2131492864;
        public static int file_paths = 2131492865;

        private xml() {
        }
    }
}
