package com.alnolin.duplo.train.resources;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int app_banner = 2131099731;
        public static final int app_icon = 2131099732;
        public static final int app_icon_round = 2131099733;
        public static final int ic_launcher_background = 2131099734;
        public static final int ic_launcher_foreground = 2131099735;

        private drawable() {
        }
    }

}
