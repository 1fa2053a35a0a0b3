package com.peltevik.andrbroken;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int ic_launcher = 2130771968;
    }

    public static final class raw {
        private raw() {}

        public static final int andro = 2130837504;
        public static final int andror = 2130837505;
        public static final int glassb = 2130837506;
        public static final int quemado = 2130837507;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 2130903040;
        public static final int mtext00 = 2130903041;
        public static final int mtext01 = 2130903042;
        public static final int mtext02 = 2130903043;
        public static final int mtext03 = 2130903044;
        public static final int mtext04 = 2130903045;
    }

    public static final class style {
        private style() {}

        public static final int AppBaseTheme = 2130968576;

        public static final int AppTheme = 2130968577;
    }
}
