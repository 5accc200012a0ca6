package org.calsavan.sneslwp;

public final class R {
    public static final class array {
        public static final int configNames=0x7f060000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int airship_sprite_texture=0x7f020000;
        public static final int bg_002=0x7f020001;
        public static final int bg_233=0x7f020002;
        public static final int bg_234=0x7f020003;
        public static final int ct_gate_bg=0x7f020004;
        public static final int enemy_183=0x7f020005;
        public static final int ff6_wob_map=0x7f020006;
        public static final int ff6_wob_overlay=0x7f020007;
        public static final int ff6_wob_tileset=0x7f020008;
        public static final int ff6_wor_map=0x7f020009;
        public static final int ff6_wor_overlay=0x7f02000a;
        public static final int ff6_wor_tileset=0x7f02000b;
        public static final int ff6worldofruinmap=0x7f02000c;
        public static final int ic_launcher=0x7f02000d;
        public static final int triforce_parts_3=0x7f02000e;
        public static final int zeromustexture=0x7f02000f;
    }
    public static final class raw {
        public static final int bg_002=0x7f040000;
        public static final int bg_233=0x7f040001;
        public static final int bg_234=0x7f040002;
        public static final int ct_gate_bg=0x7f040003;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
        public static final int description=0x7f070001;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f050000;
        public static final int AppTheme=0x7f050001;
    }
    public static final class xml {
        public static final int airship_sprite_definitions=0x7f030000;
        public static final int configs=0x7f030001;
        public static final int wp=0x7f030002;
        public static final int wpsettings=0x7f030003;
    }
}
