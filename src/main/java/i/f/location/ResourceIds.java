/*
 * Plain int aliases for drawable resource IDs, each copying the R.drawable entry with the same
 * name so code in this package can reference them through one class. LocationServiceManager reads
 * ic_location_service as its default notification icon.
 */
package i.f.location;

import com.velvivel.hexnodemdm.R;

/**
 * Final, with static members only, so there is no instance state. The values are plain resource
 * IDs rather than loaded drawables, so callers resolve them through Resources or setImageResource.
 */
public final class ResourceIds {
    /**
     * Default for LocationServiceManager.iconId, which is sent to the service as the
     * notificationDrawableId extra; changing it here changes the icon the manager starts with.
     */
    public static final int ic_location_service = R.drawable.ic_location_service;
    public static final int common_full_open_on_phone = R.drawable.common_full_open_on_phone;
    /**
     * Each field names its R entry directly, so renaming or removing one of these drawables breaks
     * compilation here rather than failing at runtime.
     */
    public static final int common_google_signin_btn_icon_dark = R.drawable.common_google_signin_btn_icon_dark;
    public static final int common_google_signin_btn_icon_dark_focused = R.drawable.common_google_signin_btn_icon_dark_focused;
    public static final int common_google_signin_btn_icon_dark_normal = R.drawable.common_google_signin_btn_icon_dark_normal;
    public static final int common_google_signin_btn_icon_dark_normal_background = R.drawable.common_google_signin_btn_icon_dark_normal_background;
    public static final int common_google_signin_btn_icon_disabled = R.drawable.common_google_signin_btn_icon_disabled;
    public static final int common_google_signin_btn_icon_light = R.drawable.common_google_signin_btn_icon_light;
    public static final int common_google_signin_btn_icon_light_focused = R.drawable.common_google_signin_btn_icon_light_focused;
    public static final int common_google_signin_btn_icon_light_normal = R.drawable.common_google_signin_btn_icon_light_normal;
    public static final int common_google_signin_btn_icon_light_normal_background = R.drawable.common_google_signin_btn_icon_light_normal_background;
    public static final int common_google_signin_btn_text_dark = R.drawable.common_google_signin_btn_text_dark;
    public static final int common_google_signin_btn_text_dark_focused = R.drawable.common_google_signin_btn_text_dark_focused;
    public static final int common_google_signin_btn_text_dark_normal = R.drawable.common_google_signin_btn_text_dark_normal;
    public static final int common_google_signin_btn_text_dark_normal_background = R.drawable.common_google_signin_btn_text_dark_normal_background;
    public static final int common_google_signin_btn_text_disabled = R.drawable.common_google_signin_btn_text_disabled;
    public static final int common_google_signin_btn_text_light = R.drawable.common_google_signin_btn_text_light;
    public static final int common_google_signin_btn_text_light_focused = R.drawable.common_google_signin_btn_text_light_focused;
    public static final int common_google_signin_btn_text_light_normal = R.drawable.common_google_signin_btn_text_light_normal;
    public static final int common_google_signin_btn_text_light_normal_background = R.drawable.common_google_signin_btn_text_light_normal_background;
    /**
     * Like every field here, the value is only an ID; nothing is decoded or loaded until a caller
     * resolves it.
     */
    public static final int googleg_disabled_color_18 = R.drawable.googleg_disabled_color_18;
    public static final int googleg_standard_color_18 = R.drawable.googleg_standard_color_18;
    public static final int notification_action_background = R.drawable.notification_action_background;
    public static final int notification_bg = R.drawable.notification_bg;
    public static final int notification_bg_low = R.drawable.notification_bg_low;
    public static final int notification_bg_low_normal = R.drawable.notification_bg_low_normal;
    public static final int notification_bg_low_pressed = R.drawable.notification_bg_low_pressed;
    public static final int notification_bg_normal = R.drawable.notification_bg_normal;
    public static final int notification_bg_normal_pressed = R.drawable.notification_bg_normal_pressed;
    public static final int notification_icon_background = R.drawable.notification_icon_background;
    public static final int notification_template_icon_bg = R.drawable.notification_template_icon_bg;
    public static final int notification_template_icon_low_bg = R.drawable.notification_template_icon_low_bg;
    public static final int notification_tile_bg = R.drawable.notification_tile_bg;
    public static final int notify_panel_notification_icon_bg = R.drawable.notify_panel_notification_icon_bg;
}
