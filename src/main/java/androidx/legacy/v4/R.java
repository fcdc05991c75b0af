package androidx.legacy.v4;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int alpha;
        public static int coordinatorLayoutStyle;
        public static int font;
        public static int fontProviderAuthority;
        public static int fontProviderCerts;
        public static int fontProviderFetchStrategy;
        public static int fontProviderFetchTimeout;
        public static int fontProviderPackage;
        public static int fontProviderQuery;
        public static int fontStyle;
        public static int fontVariationSettings;
        public static int fontWeight;
        public static int keylines;
        public static int layout_anchor;
        public static int layout_anchorGravity;
        public static int layout_behavior;
        public static int layout_dodgeInsetEdges;
        public static int layout_insetEdge;
        public static int layout_keyline;
        public static int statusBarBackground;
        public static int ttcIndex;

        private attr() {
        }

        static {
            alpha = 2130771968;
            coordinatorLayoutStyle = 2130771969;
            font = 2130771970;
            fontProviderAuthority = 2130771971;
            fontProviderCerts = 2130771972;
            fontProviderFetchStrategy = 2130771973;
            fontProviderFetchTimeout = 2130771974;
            fontProviderPackage = 2130771975;
            fontProviderQuery = 2130771976;
            fontStyle = 2130771977;
            fontVariationSettings = 2130771978;
            fontWeight = 2130771979;
            keylines = 2130771980;
            layout_anchor = 2130771981;
            layout_anchorGravity = 2130771982;
            layout_behavior = 2130771983;
            layout_dodgeInsetEdges = 2130771984;
            layout_insetEdge = 2130771985;
            layout_keyline = 2130771986;
            statusBarBackground = 2130771987;
            ttcIndex = 2130771988;
        }
    }

    public static final class color {
        public static int notification_action_color_filter;
        public static int notification_icon_bg_color;
        public static int notification_material_background_media_default_color;
        public static int primary_text_default_material_dark;
        public static int ripple_material_light;
        public static int secondary_text_default_material_dark;
        public static int secondary_text_default_material_light;

        private color() {
        }

        static {
            notification_action_color_filter = 2130837509;
            notification_icon_bg_color = 2130837510;
            notification_material_background_media_default_color = 2130837511;
            primary_text_default_material_dark = 2130837512;
            ripple_material_light = 2130837513;
            secondary_text_default_material_dark = 2130837514;
            secondary_text_default_material_light = 2130837515;
        }
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material;
        public static int compat_button_inset_vertical_material;
        public static int compat_button_padding_horizontal_material;
        public static int compat_button_padding_vertical_material;
        public static int compat_control_corner_material;
        public static int compat_notification_large_icon_max_height;
        public static int compat_notification_large_icon_max_width;
        public static int notification_action_icon_size;
        public static int notification_action_text_size;
        public static int notification_big_circle_margin;
        public static int notification_content_margin_start;
        public static int notification_large_icon_height;
        public static int notification_large_icon_width;
        public static int notification_main_column_padding_top;
        public static int notification_media_narrow_margin;
        public static int notification_right_icon_size;
        public static int notification_right_side_padding_top;
        public static int notification_small_icon_background_padding;
        public static int notification_small_icon_size_as_large;
        public static int notification_subtext_size;
        public static int notification_top_pad;
        public static int notification_top_pad_large_text;
        public static int subtitle_corner_radius;
        public static int subtitle_outline_width;
        public static int subtitle_shadow_offset;
        public static int subtitle_shadow_radius;

        private dimen() {
        }

        static {
            compat_button_inset_horizontal_material = 2130903040;
            compat_button_inset_vertical_material = 2130903041;
            compat_button_padding_horizontal_material = 2130903042;
            compat_button_padding_vertical_material = 2130903043;
            compat_control_corner_material = 2130903044;
            compat_notification_large_icon_max_height = 2130903045;
            compat_notification_large_icon_max_width = 2130903046;
            notification_action_icon_size = 2130903047;
            notification_action_text_size = 2130903048;
            notification_big_circle_margin = 2130903049;
            notification_content_margin_start = 2130903050;
            notification_large_icon_height = 2130903051;
            notification_large_icon_width = 2130903052;
            notification_main_column_padding_top = 2130903053;
            notification_media_narrow_margin = 2130903054;
            notification_right_icon_size = 2130903055;
            notification_right_side_padding_top = 2130903056;
            notification_small_icon_background_padding = 2130903057;
            notification_small_icon_size_as_large = 2130903058;
            notification_subtext_size = 2130903059;
            notification_top_pad = 2130903060;
            notification_top_pad_large_text = 2130903061;
            subtitle_corner_radius = 2130903062;
            subtitle_outline_width = 2130903063;
            subtitle_shadow_offset = 2130903064;
            subtitle_shadow_radius = 2130903065;
        }
    }

    public static final class drawable {
        public static int notification_action_background;
        public static int notification_bg;
        public static int notification_bg_low;
        public static int notification_bg_low_normal;
        public static int notification_bg_low_pressed;
        public static int notification_bg_normal;
        public static int notification_bg_normal_pressed;
        public static int notification_icon_background;
        public static int notification_template_icon_bg;
        public static int notification_template_icon_low_bg;
        public static int notification_tile_bg;
        public static int notify_panel_notification_icon_bg;

        private drawable() {
        }

        static {
            notification_action_background = 2130968577;
            notification_bg = 2130968578;
            notification_bg_low = 2130968579;
            notification_bg_low_normal = 2130968580;
            notification_bg_low_pressed = 2130968581;
            notification_bg_normal = 2130968582;
            notification_bg_normal_pressed = 2130968583;
            notification_icon_background = 2130968584;
            notification_template_icon_bg = 2130968585;
            notification_template_icon_low_bg = 2130968586;
            notification_tile_bg = 2130968587;
            notify_panel_notification_icon_bg = 2130968588;
        }
    }

    public static final class id {
        public static int action0;
        public static int action_container;
        public static int action_divider;
        public static int action_image;
        public static int action_text;
        public static int actions;
        public static int async;
        public static int blocking;
        public static int bottom;
        public static int cancel_action;
        public static int chronometer;
        public static int end;
        public static int end_padder;
        public static int forever;
        public static int icon;
        public static int icon_group;
        public static int info;
        public static int italic;
        public static int left;
        public static int line1;
        public static int line3;
        public static int media_actions;
        public static int none;
        public static int normal;
        public static int notification_background;
        public static int notification_main_column;
        public static int notification_main_column_container;
        public static int right;
        public static int right_icon;
        public static int right_side;
        public static int start;
        public static int status_bar_latest_event_content;
        public static int tag_transition_group;
        public static int tag_unhandled_key_event_manager;
        public static int tag_unhandled_key_listeners;
        public static int text;
        public static int text2;
        public static int time;
        public static int title;
        public static int top;

        private id() {
        }

        static {
            action0 = 2131034113;
            action_container = 2131034114;
            action_divider = 2131034115;
            action_image = 2131034116;
            action_text = 2131034117;
            actions = 2131034118;
            async = 2131034120;
            blocking = 2131034125;
            bottom = 2131034126;
            cancel_action = 2131034134;
            chronometer = 2131034142;
            end = 2131034174;
            end_padder = 2131034175;
            forever = 2131034184;
            icon = 2131034186;
            icon_group = 2131034187;
            info = 2131034188;
            italic = 2131034190;
            left = 2131034192;
            line1 = 2131034193;
            line3 = 2131034194;
            media_actions = 2131034198;
            none = 2131034208;
            normal = 2131034209;
            notification_background = 2131034210;
            notification_main_column = 2131034211;
            notification_main_column_container = 2131034212;
            right = 2131034241;
            right_icon = 2131034242;
            right_side = 2131034243;
            start = 2131034251;
            status_bar_latest_event_content = 2131034253;
            tag_transition_group = 2131034260;
            tag_unhandled_key_event_manager = 2131034261;
            tag_unhandled_key_listeners = 2131034262;
            text = 2131034263;
            text2 = 2131034264;
            time = 2131034267;
            title = 2131034268;
            top = 2131034270;
        }
    }

    public static final class integer {
        public static int cancel_button_image_alpha;
        public static int status_bar_notification_info_maxnum;

        private integer() {
        }

        static {
            cancel_button_image_alpha = 2131099648;
            status_bar_notification_info_maxnum = 2131099649;
        }
    }

    public static final class layout {
        public static int notification_action;
        public static int notification_action_tombstone;
        public static int notification_media_action;
        public static int notification_media_cancel_action;
        public static int notification_template_big_media;
        public static int notification_template_big_media_custom;
        public static int notification_template_big_media_narrow;
        public static int notification_template_big_media_narrow_custom;
        public static int notification_template_custom_big;
        public static int notification_template_icon_group;
        public static int notification_template_lines_media;
        public static int notification_template_media;
        public static int notification_template_media_custom;
        public static int notification_template_part_chronometer;
        public static int notification_template_part_time;

        private layout() {
        }

        static {
            notification_action = 2131165195;
            notification_action_tombstone = 2131165196;
            notification_media_action = 2131165197;
            notification_media_cancel_action = 2131165198;
            notification_template_big_media = 2131165199;
            notification_template_big_media_custom = 2131165200;
            notification_template_big_media_narrow = 2131165201;
            notification_template_big_media_narrow_custom = 2131165202;
            notification_template_custom_big = 2131165203;
            notification_template_icon_group = 2131165204;
            notification_template_lines_media = 2131165205;
            notification_template_media = 2131165206;
            notification_template_media_custom = 2131165207;
            notification_template_part_chronometer = 2131165208;
            notification_template_part_time = 2131165209;
        }
    }

    public static final class string {
        public static int status_bar_notification_info_overflow;

        private string() {
        }

        static {
            status_bar_notification_info_overflow = 2131296259;
        }
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification;
        public static int TextAppearance_Compat_Notification_Info;
        public static int TextAppearance_Compat_Notification_Info_Media;
        public static int TextAppearance_Compat_Notification_Line2;
        public static int TextAppearance_Compat_Notification_Line2_Media;
        public static int TextAppearance_Compat_Notification_Media;
        public static int TextAppearance_Compat_Notification_Time;
        public static int TextAppearance_Compat_Notification_Time_Media;
        public static int TextAppearance_Compat_Notification_Title;
        public static int TextAppearance_Compat_Notification_Title_Media;
        public static int Widget_Compat_NotificationActionContainer;
        public static int Widget_Compat_NotificationActionText;
        public static int Widget_Support_CoordinatorLayout;

        private style() {
        }

        static {
            TextAppearance_Compat_Notification = 2131361792;
            TextAppearance_Compat_Notification_Info = 2131361793;
            TextAppearance_Compat_Notification_Info_Media = 2131361794;
            TextAppearance_Compat_Notification_Line2 = 2131361795;
            TextAppearance_Compat_Notification_Line2_Media = 2131361796;
            TextAppearance_Compat_Notification_Media = 2131361797;
            TextAppearance_Compat_Notification_Time = 2131361798;
            TextAppearance_Compat_Notification_Time_Media = 2131361799;
            TextAppearance_Compat_Notification_Title = 2131361800;
            TextAppearance_Compat_Notification_Title_Media = 2131361801;
            Widget_Compat_NotificationActionContainer = 2131361804;
            Widget_Compat_NotificationActionText = 2131361805;
            Widget_Support_CoordinatorLayout = 2131361806;
        }
    }

    public static final class styleable {
        public static int ColorStateListItem_alpha;
        public static int ColorStateListItem_android_alpha;
        public static int ColorStateListItem_android_color;
        public static int CoordinatorLayout_Layout_android_layout_gravity;
        public static int CoordinatorLayout_Layout_layout_anchor;
        public static int CoordinatorLayout_Layout_layout_anchorGravity;
        public static int CoordinatorLayout_Layout_layout_behavior;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges;
        public static int CoordinatorLayout_Layout_layout_insetEdge;
        public static int CoordinatorLayout_Layout_layout_keyline;
        public static int CoordinatorLayout_keylines;
        public static int CoordinatorLayout_statusBarBackground;
        public static int FontFamilyFont_android_font;
        public static int FontFamilyFont_android_fontStyle;
        public static int FontFamilyFont_android_fontVariationSettings;
        public static int FontFamilyFont_android_fontWeight;
        public static int FontFamilyFont_android_ttcIndex;
        public static int FontFamilyFont_font;
        public static int FontFamilyFont_fontStyle;
        public static int FontFamilyFont_fontVariationSettings;
        public static int FontFamilyFont_fontWeight;
        public static int FontFamilyFont_ttcIndex;
        public static int FontFamily_fontProviderAuthority;
        public static int FontFamily_fontProviderCerts;
        public static int FontFamily_fontProviderFetchStrategy;
        public static int FontFamily_fontProviderFetchTimeout;
        public static int FontFamily_fontProviderPackage;
        public static int FontFamily_fontProviderQuery;
        public static int GradientColorItem_android_color;
        public static int GradientColorItem_android_offset;
        public static int GradientColor_android_centerColor;
        public static int GradientColor_android_centerX;
        public static int GradientColor_android_centerY;
        public static int GradientColor_android_endColor;
        public static int GradientColor_android_endX;
        public static int GradientColor_android_endY;
        public static int GradientColor_android_gradientRadius;
        public static int GradientColor_android_startColor;
        public static int GradientColor_android_startX;
        public static int GradientColor_android_startY;
        public static int GradientColor_android_tileMode;
        public static int GradientColor_android_type;
        public static int[] ColorStateListItem;
        public static int[] CoordinatorLayout;
        public static int[] CoordinatorLayout_Layout;
        public static int[] FontFamily;
        public static int[] FontFamilyFont;
        public static int[] GradientColor;
        public static int[] GradientColorItem;

        private styleable() {
        }

        static {
            ColorStateListItem = new int[]{16843173, 16843551, 2130771968};
            ColorStateListItem_android_color = 0;
            ColorStateListItem_android_alpha = 1;
            ColorStateListItem_alpha = 2;
            CoordinatorLayout = new int[]{2130771980, 2130771987};
            CoordinatorLayout_keylines = 0;
            CoordinatorLayout_statusBarBackground = 1;
            CoordinatorLayout_Layout = new int[]{16842931, 2130771981, 2130771982, 2130771983, 2130771984, 2130771985, 2130771986};
            CoordinatorLayout_Layout_android_layout_gravity = 0;
            CoordinatorLayout_Layout_layout_anchor = 1;
            CoordinatorLayout_Layout_layout_anchorGravity = 2;
            CoordinatorLayout_Layout_layout_behavior = 3;
            CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
            CoordinatorLayout_Layout_layout_insetEdge = 5;
            CoordinatorLayout_Layout_layout_keyline = 6;
            FontFamily = new int[]{2130771971, 2130771972, 2130771973, 2130771974, 2130771975, 2130771976};
            FontFamily_fontProviderAuthority = 0;
            FontFamily_fontProviderCerts = 1;
            FontFamily_fontProviderFetchStrategy = 2;
            FontFamily_fontProviderFetchTimeout = 3;
            FontFamily_fontProviderPackage = 4;
            FontFamily_fontProviderQuery = 5;
            FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130771970, 2130771977, 2130771978, 2130771979, 2130771988};
            FontFamilyFont_android_font = 0;
            FontFamilyFont_android_fontWeight = 1;
            FontFamilyFont_android_fontStyle = 2;
            FontFamilyFont_android_ttcIndex = 3;
            FontFamilyFont_android_fontVariationSettings = 4;
            FontFamilyFont_font = 5;
            FontFamilyFont_fontStyle = 6;
            FontFamilyFont_fontVariationSettings = 7;
            FontFamilyFont_fontWeight = 8;
            FontFamilyFont_ttcIndex = 9;
            GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
            GradientColor_android_startColor = 0;
            GradientColor_android_endColor = 1;
            GradientColor_android_type = 2;
            GradientColor_android_centerX = 3;
            GradientColor_android_centerY = 4;
            GradientColor_android_gradientRadius = 5;
            GradientColor_android_tileMode = 6;
            GradientColor_android_centerColor = 7;
            GradientColor_android_startX = 8;
            GradientColor_android_startY = 9;
            GradientColor_android_endX = 10;
            GradientColor_android_endY = 11;
            GradientColorItem = new int[]{16843173, 16844052};
            GradientColorItem_android_color = 0;
            GradientColorItem_android_offset = 1;
        }
    }
}
