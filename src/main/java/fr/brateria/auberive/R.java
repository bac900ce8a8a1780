package fr.brateria.auberive;

/**
 * Resource identifiers of the application.
 */
public final class R {

    /**
     * Wrapper for boolean resources.
     */
    public static final class bool {
        public static int languages_hide_flags = 2131034135;
        public static int tour_activity_use_old_design = 2131034171;

        private bool() {}
    }

    /**
     * Wrapper for color resources.
     */
    public static final class color {
        public static int icon_background = 2131099764;

        private color() {}
    }

    /**
     * Wrapper for drawable resources.
     */
    public static final class drawable {
        public static int background_loading = 2131230817;

        private drawable() {}
    }

    /**
     * Wrapper for mipmap resources.
     */
    public static final class mipmap {
        public static int icon = 2131623937;
        public static int icon_foreground = 2131623938;
        public static int icon_round = 2131623939;

        private mipmap() {}
    }

    /**
     * Wrapper for string resources.
     */
    public static final class string {
        public static int application_id = 2131820623;
        public static int app_name_title_bar = 2131820620;
        public static int app_name_under_icon = 2131820621;
        public static int hockeyapp_app_id = 2131820704;

        private string() {}
    }

    private R() {}
}
