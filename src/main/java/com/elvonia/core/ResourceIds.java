package com.elvonia.core;

/**
 * The app's resource ids under the names the activities, settings, camera and notification code
 * use. Every value is R's, so R stays the one source.
 */
public final class ResourceIds {
    private ResourceIds() {
    }

    public static final class LayoutRes {
        public static final int activity_browser_shell = R.layout.activity_browser_shell;
        public static final int audiorecoder = R.layout.audiorecoder;
        public static final int camera_activity = R.layout.camera_activity;
        public static final int confirmation_alert_dialog = R.layout.confirmation_alert_dialog;
        public static final int croping_selector = R.layout.croping_selector;
        public static final int dialog_text_view = R.layout.dialog_text_view;
        public static final int fragment_settings = R.layout.fragment_settings;
        public static final int google_login_activity = R.layout.google_login_activity;
        public static final int notify_dialog_layout = R.layout.notify_dialog_layout;
        public static final int preference_setting = R.layout.preference_setting;
        public static final int qr_code_dialog = R.layout.qr_code_dialog;
        public static final int setting_item_view = R.layout.setting_item_view;
        public static final int settings = R.layout.settings;
        public static final int webviewactivity = R.layout.webviewactivity;
    }

    public static final class IdRes {
        public static final int app = R.id.app;
        public static final int camera_surface = R.id.camera_surface;
        public static final int cancel_done = R.id.cancel_done;
        public static final int close_button = R.id.close_button;
        public static final int dialog_message = R.id.dialog_message;
        public static final int dialog_negative = R.id.dialog_negative;
        public static final int dialog_positive = R.id.dialog_positive;
        public static final int framelayout = R.id.framelayout;
        public static final int id_qr_code = R.id.id_qr_code;
        public static final int id_settings_version = R.id.id_settings_version;
        public static final int id_usersettings_text = R.id.id_usersettings_text;
        public static final int img_icon = R.id.img_icon;
        public static final int mic_image = R.id.mic_image;
        public static final int notification_context_text = R.id.notification_context_text;
        public static final int notification_title_image = R.id.notification_title_image;
        public static final int notification_title_text = R.id.notification_title_text;
        public static final int play_stop = R.id.play_stop;
        public static final int record_stop = R.id.record_stop;
        public static final int recordingText = R.id.recordingText;
        public static final int setting_dialog_accept = R.id.setting_dialog_accept;
        public static final int setting_dialog_cancel = R.id.setting_dialog_cancel;
        public static final int setting_icon = R.id.setting_icon;
        public static final int setting_name = R.id.setting_name;
        public static final int settingsView_password_input = R.id.settingsView_password_input;
        public static final int settingsView_systemsettings_layout = R.id.settingsView_systemsettings_layout;
        public static final int settingsView_systemsettings_recyclerview = R.id.settingsView_systemsettings_recyclerview;
        public static final int settingsView_usersettings_recyclerview = R.id.settingsView_usersettings_recyclerview;
        public static final int sign_in_button = R.id.sign_in_button;
        public static final int txt_name = R.id.txt_name;
        public static final int webview = R.id.webview;
        public static final int webview_activity_webview = R.id.webview_activity_webview;
    }

    public static final class StringRes {
        public static final int camera_permission = R.string.camera_permission;
        public static final int camera_permission_request_text = R.string.camera_permission_request_text;
        public static final int microphone_permission = R.string.microphone_permission;
        public static final int microphone_permission_request_text = R.string.microphone_permission_request_text;
        public static final int phone_permission = R.string.phone_permission;
        public static final int phone_permission_request_text = R.string.phone_permission_request_text;
        public static final int storage_permission = R.string.storage_permission;
        public static final int storage_permission_request_text = R.string.storage_permission_request_text;
    }

    public static final class DrawableRes {
        public static final int audio_recording_started = R.drawable.audio_recording_started;
        public static final int audio_recording_stopped = R.drawable.audio_recording_stopped;
        public static final int camera = R.drawable.camera;
        public static final int clear_cache_icon = R.drawable.clear_cache_icon;
        public static final int files = R.drawable.files;
        public static final int ic_stat_notification = R.drawable.ic_stat_notification;
        public static final int logs_icon = R.drawable.logs_icon;
        public static final int mail_db_icon = R.drawable.mail_db_icon;
        public static final int microphone = R.drawable.microphone;
        public static final int network_bootstrap_user = R.drawable.network_bootstrap_user;
        public static final int phone = R.drawable.phone;
        public static final int speaker = R.drawable.speaker;
        public static final int sync_icon = R.drawable.sync_icon;
    }

    public static final class StyleRes {
        public static final int AppTheme = R.style.AppTheme;
        public static final int Theme_AppCompat_Light_Dialog_Alert = R.style.Theme_AppCompat_Light_Dialog_Alert;
        public static final int Theme_Dialog = R.style.Theme_Dialog;
    }

    public static final class MipmapRes {
        public static final int ic_launcher = R.mipmap.ic_launcher;
    }

    public static final class style {
        public static final int MyAlertDialogStyle2 = R.style.MyAlertDialogStyle2;
    }
}
