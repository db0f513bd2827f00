package mobi.obtelio;

public final class R {
    public static final class attr {
        public static final int ratio=0x7f0100e0;
        public static final int numberOfViewsPerCell=0x7f0100e1;
        public static final int gravity=0x7f0100e2;
        public static final int orientation=0x7f0100e8;
        public static final int cellSpacing=0x7f0100e9;
        public static final int isCircularScroll=0x7f0100ea;
        public static final int snapToPosition=0x7f0100eb;
        public static final int selectOnSnap=0x7f0100ec;
        public static final int isViewPager=0x7f0100ed;
        public static final int snapPosition=0x7f0100ee;
        public static final int selectWhileScrolling=0x7f0100ef;
    }
    public static final class id {
        public static final int bottom=0x7f0d001f;
        public static final int center=0x7f0d0020;
        public static final int end=0x7f0d0023;
        public static final int left=0x7f0d0025;
        public static final int right=0x7f0d0026;
        public static final int start=0x7f0d0027;
        public static final int top=0x7f0d0028;
        public static final int horizontal=0x7f0d0035;
        public static final int vertical=0x7f0d0036;
        public static final int onScreen=0x7f0d0037;
    }
    public static final class styleable {
        public static final int[] GridPatternView = {
            0x7f0100e0
        };
        public static final int GridPatternView_ratio = 0;
        public static final int[] GridView = {
            0x7f0100e1, 0x7f0100e2
        };
        public static final int GridView_numberOfViewsPerCell = 0;
        public static final int GridView_gravity = 1;
        public static final int[] ListView = {
            0x7f0100e8, 0x7f0100e9, 0x7f0100ea, 0x7f0100eb,
            0x7f0100ec, 0x7f0100ed, 0x7f0100ee, 0x7f0100ef
        };
        public static final int ListView_orientation = 0;
        public static final int ListView_cellSpacing = 1;
        public static final int ListView_isCircularScroll = 2;
        public static final int ListView_snapToPosition = 3;
        public static final int ListView_selectOnSnap = 4;
        public static final int ListView_isViewPager = 5;
        public static final int ListView_snapPosition = 6;
        public static final int ListView_selectWhileScrolling = 7;
    }
}
