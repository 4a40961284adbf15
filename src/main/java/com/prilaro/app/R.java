package com.prilaro.app;

public final class R {

    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e0024;
        public static int btn_start = 0x7f0e002e;
        public static int btn_stop = 0x7f0e002f;
        public static int lang_from = 0x7f0e004b;
        public static int lang_swap = 0x7f0e004c;
        public static int download_progress = 0x7f0e0041;
        public static int download_confirm_title = 0x7f0e003d;
        public static int download_confirm_msg = 0x7f0e003c;
        public static int download_go = 0x7f0e0040;
        public static int download_cancel = 0x7f0e003b;
        public static int downloading_title = 0x7f0e0042;
        public static int download_failed_title = 0x7f0e003f;
        public static int download_failed_msg = 0x7f0e003e;
        public static int blocked_title = 0x7f0e0027;
        public static int blocked_msg = 0x7f0e0026;
        public static int activate_title = 0x7f0e0022;
        public static int activate_msg = 0x7f0e0020;
        public static int activate_go = 0x7f0e001e;
        public static int activate_cancel = 0x7f0e001b;
        public static int activate_hint = 0x7f0e001f;
        public static int activate_ok = 0x7f0e0021;
        public static int activate_fail_title = 0x7f0e001d;
        public static int activate_fail_msg = 0x7f0e001c;
        public static int status_idle = 0x7f0e00c0;
        public static int status_loading = 0x7f0e00c2;
        public static int status_listening = 0x7f0e00c1;
        public static int status_processing = 0x7f0e00c3;
        public static int status_speaking = 0x7f0e00c4;
        public static int transcript_hint = 0x7f0e00c5;
        public static int mode_speaker = 0x7f0e0074;
        public static int mode_headset = 0x7f0e0073;
        public static int silence_label = 0x7f0e00be;
    }

    public static final class id {
        private id() {}
        public static int tvLangFrom = 0x7f0801e3;
        public static int spinnerLangTo = 0x7f08019b;
        public static int tvCurrent = 0x7f0801e2;
        public static int viewStatusDot = 0x7f0801ee;
        public static int tvStatus = 0x7f0801e6;
        public static int tvMode = 0x7f0801e4;
        public static int scrollTranscript = 0x7f080179;
        public static int llTranscript = 0x7f0800f2;
        public static int tvTranscriptHint = 0x7f0801e7;
        public static int btnToggle = 0x7f080062;
        public static int tvSilence = 0x7f0801e5;
        public static int seekSilence = 0x7f080186;
    }

    public static final class color {
        private color() {}
        public static int white = 0x7f05030e;
        public static int primary_dark = 0x7f0502f5;
        public static int primary = 0x7f0502f4;
        public static int accent = 0x7f050019;
        public static int text_from = 0x7f05030a;
        public static int text_to = 0x7f05030b;
        public static int dot_idle = 0x7f05005a;
        public static int dot_listening = 0x7f05005b;
        public static int dot_processing = 0x7f05005c;
        public static int dot_speaking = 0x7f05005d;
    }

    public static final class style {
        private style() {}
        public static int Theme_PrilaRo = 0x7f0f0274;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_dot = 0x7f070079;
        public static int ic_launcher = 0x7f070091;
    }
}
