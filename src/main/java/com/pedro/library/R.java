package com.pedro.library;

public final class R {
    private R() {}

    public static final class attr {
        public static int aspectRatioMode = 0x7f030034;
        public static int isFlipHorizontal = 0x7f0300fe;
        public static int isFlipVertical = 0x7f0300ff;
        private attr() {}
    }

    public static final class id {
        public static int adjust = 0x7f080043;
        public static int fill = 0x7f080095;
        public static int none = 0x7f0800c6;
        private id() {}
    }

    public static final class styleable {
        public static int OpenGlView_aspectRatioMode = 0;
        public static int OpenGlView_isFlipHorizontal = 1;
        public static int OpenGlView_isFlipVertical = 2;
        public static int[] OpenGlView = {0x7f030034, 0x7f0300fe, 0x7f0300ff};
        private styleable() {}
    }
}
