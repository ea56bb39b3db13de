package androidx.core;

public final class R
{
    private R()
    {
    }

    public static final class attr
    {
        public static final int font = 2130837630;
        public static final int fontProviderAuthority = 2130837632;
        public static final int fontProviderCerts = 2130837633;
        public static final int fontProviderFetchStrategy = 2130837634;
        public static final int fontProviderFetchTimeout = 2130837635;
        public static final int fontProviderPackage = 2130837636;
        public static final int fontProviderQuery = 2130837637;
        public static final int fontStyle = 2130837638;
        public static final int fontVariationSettings = 2130837639;
        public static final int fontWeight = 2130837640;
        public static final int ttcIndex = 2130837783;
        public static final int alpha = 2130837543;
        
        private attr() {
        }
    }
    
    public static final class color
    {
        public static final int notification_action_color_filter = 2130968674;
        public static final int notification_icon_bg_color = 2130968675;
        public static final int ripple_material_light = 2130968686;
        public static final int secondary_text_default_material_light = 2130968688;
        
        private color() {
        }
    }
    
    public static final class dimen
    {
        public static final int compat_button_inset_horizontal_material = 2131034189;
        public static final int compat_button_inset_vertical_material = 2131034190;
        public static final int compat_button_padding_horizontal_material = 2131034191;
        public static final int compat_button_padding_vertical_material = 2131034192;
        public static final int compat_control_corner_material = 2131034193;
        public static final int compat_notification_large_icon_max_height = 2131034194;
        public static final int compat_notification_large_icon_max_width = 2131034195;
        public static final int notification_action_icon_size = 2131034205;
        public static final int notification_action_text_size = 2131034206;
        public static final int notification_big_circle_margin = 2131034207;
        public static final int notification_content_margin_start = 2131034208;
        public static final int notification_large_icon_height = 2131034209;
        public static final int notification_large_icon_width = 2131034210;
        public static final int notification_main_column_padding_top = 2131034211;
        public static final int notification_media_narrow_margin = 2131034212;
        public static final int notification_right_icon_size = 2131034213;
        public static final int notification_right_side_padding_top = 2131034214;
        public static final int notification_small_icon_background_padding = 2131034215;
        public static final int notification_small_icon_size_as_large = 2131034216;
        public static final int notification_subtext_size = 2131034217;
        public static final int notification_top_pad = 2131034218;
        public static final int notification_top_pad_large_text = 2131034219;
        
        private dimen() {
        }
    }
    
    public static final class drawable
    {
        public static final int notification_action_background = 2131099787;
        public static final int notification_bg = 2131099788;
        public static final int notification_bg_low = 2131099789;
        public static final int notification_bg_low_normal = 2131099790;
        public static final int notification_bg_low_pressed = 2131099791;
        public static final int notification_bg_normal = 2131099792;
        public static final int notification_bg_normal_pressed = 2131099793;
        public static final int notification_icon_background = 2131099794;
        public static final int notification_template_icon_bg = 2131099795;
        public static final int notification_template_icon_low_bg = 2131099796;
        public static final int notification_tile_bg = 2131099797;
        public static final int notify_panel_notification_icon_bg = 2131099798;
        
        private drawable() {
        }
    }
    
    public static final class id
    {
        public static final int action_container = 2131165201;
        public static final int action_divider = 2131165203;
        public static final int action_image = 2131165204;
        public static final int action_text = 2131165210;
        public static final int actions = 2131165211;
        public static final int async = 2131165224;
        public static final int blocking = 2131165227;
        public static final int chronometer = 2131165238;
        public static final int forever = 2131165261;
        public static final int icon = 2131165266;
        public static final int icon_group = 2131165267;
        public static final int info = 2131165274;
        public static final int italic = 2131165275;
        public static final int line1 = 2131165280;
        public static final int line3 = 2131165281;
        public static final int normal = 2131165318;
        public static final int notification_background = 2131165319;
        public static final int notification_main_column = 2131165320;
        public static final int notification_main_column_container = 2131165321;
        public static final int right_icon = 2131165332;
        public static final int right_side = 2131165333;
        public static final int tag_transition_group = 2131165420;
        public static final int tag_unhandled_key_event_manager = 2131165421;
        public static final int tag_unhandled_key_listeners = 2131165422;
        public static final int text = 2131165424;
        public static final int text2 = 2131165425;
        public static final int time = 2131165429;
        public static final int title = 2131165431;
        
        private id() {
        }
    }
    
    public static final class integer
    {
        public static final int status_bar_notification_info_maxnum = 2131230727;
        
        private integer() {
        }
    }
    
    public static final class layout
    {
        public static final int notification_action = 2131296315;
        public static final int notification_action_tombstone = 2131296316;
        public static final int notification_template_custom_big = 2131296317;
        public static final int notification_template_icon_group = 2131296318;
        public static final int notification_template_part_chronometer = 2131296319;
        public static final int notification_template_part_time = 2131296320;
        
        private layout() {
        }
    }
    
    public static final class string
    {
        public static final int status_bar_notification_info_overflow = 2131558473;
        
        private string() {
        }
    }
    
    public static final class style
    {
        public static final int TextAppearance_Compat_Notification = 2131624174;
        public static final int TextAppearance_Compat_Notification_Info = 2131624175;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131624176;
        public static final int TextAppearance_Compat_Notification_Time = 2131624177;
        public static final int TextAppearance_Compat_Notification_Title = 2131624178;
        public static final int Widget_Compat_NotificationActionContainer = 2131624282;
        public static final int Widget_Compat_NotificationActionText = 2131624283;
        
        private style() {
        }
    }
    
    public static final class styleable
    {
        public static final int[] ColorStateListItem;
        public static final int ColorStateListItem_alpha = 2;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int[] FontFamily;
        public static final int[] FontFamilyFont;
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] GradientColor;
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
        public static final int[] GradientColorItem;
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;
        
        static {
            final int[] colorStateListItem = new int[3];
            ColorStateListItem = colorStateListItem;
            colorStateListItem[0] = 16843173;
            colorStateListItem[1] = 16843551;
            colorStateListItem[2] = 2130837543;
            final int[] fontFamily = new int[6];
            FontFamily = fontFamily;
            fontFamily[0] = 2130837632;
            fontFamily[1] = 2130837633;
            fontFamily[2] = 2130837634;
            fontFamily[3] = 2130837635;
            fontFamily[4] = 2130837636;
            fontFamily[5] = 2130837637;
            final int[] fontFamilyFont = new int[10];
            FontFamilyFont = fontFamilyFont;
            fontFamilyFont[0] = 16844082;
            fontFamilyFont[1] = 16844083;
            fontFamilyFont[2] = 16844095;
            fontFamilyFont[3] = 16844143;
            fontFamilyFont[4] = 16844144;
            fontFamilyFont[5] = 2130837630;
            fontFamilyFont[6] = 2130837638;
            fontFamilyFont[7] = 2130837639;
            fontFamilyFont[8] = 2130837640;
            fontFamilyFont[9] = 2130837783;
            final int[] gradientColor = new int[12];
            GradientColor = gradientColor;
            gradientColor[0] = 16843165;
            gradientColor[1] = 16843166;
            gradientColor[2] = 16843169;
            gradientColor[3] = 16843170;
            gradientColor[4] = 16843171;
            gradientColor[5] = 16843172;
            gradientColor[6] = 16843265;
            gradientColor[7] = 16843275;
            gradientColor[8] = 16844048;
            gradientColor[9] = 16844049;
            gradientColor[10] = 16844050;
            gradientColor[11] = 16844051;
            final int[] gradientColorItem = new int[2];
            GradientColorItem = gradientColorItem;
            gradientColorItem[0] = 16843173;
            gradientColorItem[1] = 16844052;
        }
        
        private styleable() {
        }
    }
}
