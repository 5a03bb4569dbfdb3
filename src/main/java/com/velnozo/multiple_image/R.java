package com.velnozo.multiple_image;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int addDrawable = 2130903075;
        public static final int deleteDrawable = 2130903305;
        public static final int editable = 2130903337;
        public static final int imageLayoutMode = 2130903448;
        public static final int max = 2130903693;
        public static final int ratio = 2130903788;
        public static final int space = 2130903832;
        public static final int span = 2130903833;

        private attr() {
        }
    }

    public static final class drawable {
        public static final int ic_multiple_image_view_add = 2131165316;
        public static final int ic_multiple_image_view_delete = 2131165317;

        private drawable() {
        }
    }

    public static final class id {
        public static final int DYNAMIC = 2131230724;
        public static final int STATIC = 2131230732;

        private id() {
        }
    }

    public static final class styleable {
        public static final int[] MultiPictureView = new int[]{2130903075, 2130903305, 2130903337, 2130903448, 2130903693, 2130903788, 2130903832, 2130903833};
        public static final int MultiPictureView_addDrawable = 0;
        public static final int MultiPictureView_deleteDrawable = 1;
        public static final int MultiPictureView_editable = 2;
        public static final int MultiPictureView_imageLayoutMode = 3;
        public static final int MultiPictureView_max = 4;
        public static final int MultiPictureView_ratio = 5;
        public static final int MultiPictureView_space = 6;
        public static final int MultiPictureView_span = 7;

        private styleable() {
        }
    }
}
