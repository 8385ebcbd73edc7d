package gr.telvitia.digitaldelivery;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_app = 0x7f040000;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0a0000;
        public static int BaseAppTheme = 0x7f0a0001;
    }

    public static final class xml {
        private xml() {}
        public static int update_paths = 0x7f0c0000;
    }
}
