package com.elvonia.core;

/**
 * The app's resource ids under the names the launcher activity and the dialogs use. Every value
 * is R's, so R stays the one source.
 */
public final class AppResources {
    private AppResources() {
    }

    public static final class Layouts {
        public static final int device_alert_dialog_view = R.layout.device_alert_dialog_view;
        public static final int fileexplorerdialog = R.layout.fileexplorerdialog;
        public static final int group_sync_progress_layout = R.layout.group_sync_progress_layout;
        public static final int image_dialog_view = R.layout.image_dialog_view;
        public static final int permission_request_dialog = R.layout.permission_request_dialog;
        public static final int progress_dialog_layout = R.layout.progress_dialog_layout;
        public static final int sync_dialog_view = R.layout.sync_dialog_view;
        public static final int sync_item_view = R.layout.sync_item_view;
    }

    public static final class Ids {
        public static final int action_settings = R.id.action_settings;
        public static final int audio_view_container = R.id.audio_view_container;
        public static final int audioview = R.id.audioview;
        public static final int audioviewtext = R.id.audioviewtext;
        public static final int continue_btn = R.id.continue_btn;
        public static final int device_alert_dialog_close_tv = R.id.device_alert_dialog_close_tv;
        public static final int device_alert_dialog_message_tv = R.id.device_alert_dialog_message_tv;
        public static final int fileexplorer_view_container = R.id.fileexplorer_view_container;
        public static final int fileexplorerview = R.id.fileexplorerview;
        public static final int framelayout = R.id.framelayout;
        public static final int gallery_view_container = R.id.gallery_view_container;
        public static final int galleryview = R.id.galleryview;
        public static final int getting_ready_text = R.id.getting_ready_text;
        public static final int group_sync_dialog_image_view = R.id.group_sync_dialog_image_view;
        public static final int image_dialog_close_btn = R.id.image_dialog_close_btn;
        public static final int image_dialog_touch_image_view = R.id.image_dialog_touch_image_view;
        public static final int image_dialog_view_holder = R.id.image_dialog_view_holder;
        public static final int permission_dialog_accept = R.id.permission_dialog_accept;
        public static final int permission_dialog_image = R.id.permission_dialog_image;
        public static final int permission_dialog_notnow = R.id.permission_dialog_notnow;
        public static final int permission_dialog_text = R.id.permission_dialog_text;
        public static final int permission_dialog_title = R.id.permission_dialog_title;
        public static final int progress_dialog_layout_gifview = R.id.progress_dialog_layout_gifview;
        public static final int run_in_background = R.id.run_in_background;
        public static final int sync_complete_count = R.id.sync_complete_count;
        public static final int sync_dialog_group_sync_status = R.id.sync_dialog_group_sync_status;
        public static final int sync_dialog_list_view = R.id.sync_dialog_list_view;
        public static final int sync_dialog_ok = R.id.sync_dialog_ok;
        public static final int sync_dialog_title = R.id.sync_dialog_title;
        public static final int sync_item_view_count = R.id.sync_item_view_count;
        public static final int sync_item_view_name = R.id.sync_item_view_name;
        public static final int ui_text = R.id.ui_text;
        public static final int video_view_container = R.id.video_view_container;
        public static final int videoview = R.id.videoview;
        public static final int videoviewtext = R.id.videoviewtext;
    }

    public static final class Strings {
        public static final int install = R.string.install;
    }

    public static final class StringRes {
        public static final int getting_ready = R.string.getting_ready;
    }

    public static final class StyleRes {
        public static final int AlertAppTheme = R.style.AlertAppTheme;
        public static final int AppTheme = R.style.AppTheme;
        public static final int MyTheme = R.style.MyTheme;
        public static final int Theme_AppCompat_Light_NoActionBar = R.style.Theme_AppCompat_Light_NoActionBar;
    }

    public static final class DrawableRes {
        public static final int group_sync_progress = R.drawable.group_sync_progress;
    }

    public static final class ColorRes {
        public static final int loading_dialog_background = R.color.loading_dialog_background;
    }
}
