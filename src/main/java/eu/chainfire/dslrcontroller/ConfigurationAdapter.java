/*
 * Feeds a settings list from a fixed array of SettingItem rows, built once at construction.
 * createReadOnly rows act as section headers, and create rows are settings with a label and a
 * display value. getView fills one shared row layout: header rows show only the divider text, and
 * setting rows show only title and description. A preference-change listener tied to this adapter
 * is registered on the default SharedPreferences in the constructor and unregistered in finalize,
 * so it stays registered for the adapter's whole lifetime.
 */
package eu.chainfire.dslrcontroller;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Uses the raw ArrayAdapter type, so every item comes back as Object and getView casts it to
 * SettingItem; anything but a SettingItem in the list would fail that cast.
 */
public class ConfigurationAdapter extends ArrayAdapter {
    private LayoutInflater inflater = null;
    private Activity activity = null;
    /**
     * Built by a field initializer, which runs before the constructor body, so it is already set
     * when the constructor registers it. Holding it in a field also keeps it strongly reachable,
     * which matters because SharedPreferences holds its listeners weakly.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener = new ConfigurationPreferenceListener(this);

    public ConfigurationAdapter(LiveViewActivity activity) {
        // buildItems has to be static because it runs inside the super call, before the instance
        // is set up; rows don't come from the resource id given here, because getView is
        // overridden and inflates its own views.
        super(activity, R.layout.listview_configuration_item, buildItems(activity));
        this.activity = activity;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Registers on the default preferences of the activity's context; finalize unregisters
        // from the same default preferences, so both calls must keep using this one store.
        PreferenceManager.getDefaultSharedPreferences(this.activity).registerOnSharedPreferenceChangeListener(prefListener);
    }

    /**
     * Array order is the list order: each createReadOnly entry heads the settings that follow it
     * until the next header. The first group passes literal ids 0x1001 to 0x100c and the rest use
     * SettingItem constants; most settings pass null as the description.
     */
    private static SettingItem[] buildItems(LiveViewActivity activity) {
        return new SettingItem[] {
                SettingItem.createReadOnly(activity, "选项"),
                SettingItem.create(activity, 0x1001, activity.getString(R.string.conf_go_imagereview_title), activity.getString(R.string.conf_go_imagereview_description)),
                SettingItem.create(activity, 0x1002, activity.getString(R.string.conf_go_imagereview_follow_title), activity.getString(R.string.conf_go_imagereview_follow_description)),
                SettingItem.create(activity, 0x1003, activity.getString(R.string.conf_go_timed_bulb_title), activity.getString(R.string.conf_go_timed_bulb_description)),
                SettingItem.create(activity, 0x1004, activity.getString(R.string.conf_go_hdr_title), activity.getString(R.string.conf_go_hdr_description)),
                SettingItem.create(activity, 0x1005, activity.getString(R.string.conf_go_focus_bracket_title), activity.getString(R.string.conf_go_focus_bracket_description)),
                SettingItem.create(activity, 0x1006, activity.getString(R.string.conf_go_timelapse_title), activity.getString(R.string.conf_go_timelapse_description)),
                SettingItem.create(activity, 0x1007, "Bramper", "未执行"),
                SettingItem.create(activity, 0x1008, activity.getString(R.string.conf_go_fullscreen_title), activity.getString(R.string.conf_go_fullscreen_description)),
                SettingItem.create(activity, 0x1009, activity.getString(R.string.conf_go_wifi_passthrough_title), activity.getString(R.string.conf_go_wifi_passthrough_description)),
                SettingItem.create(activity, 0x100a, activity.getString(R.string.conf_go_camera_info_title), activity.getString(R.string.conf_go_camera_info_description)),
                SettingItem.create(activity, 0x100b, activity.getString(R.string.conf_go_sync_time_title), activity.getString(R.string.conf_go_sync_time_description)),
                SettingItem.createReadOnly(activity, "配置-相机"),
                SettingItem.create(activity, SettingItem.IMAGE_QUALITY, activity.getString(R.string.conf_image_quality_title), null),
                SettingItem.create(activity, SettingItem.VIDEO_QUALITY, activity.getString(R.string.conf_video_quality_title), null),
                SettingItem.create(activity, SettingItem.SILENT_SHOOTING, activity.getString(R.string.conf_silent_shooting_title), null),
                SettingItem.create(activity, SettingItem.STROBE_RECHARGE, activity.getString(R.string.conf_strobe_recharge_title), null),
                SettingItem.create(activity, SettingItem.FOCUS_PULL, activity.getString(R.string.conf_focus_pull_title), null),
                SettingItem.createReadOnly(activity, "配置-实时取景器"),
                SettingItem.create(activity, SettingItem.LIVEVIEW_RESOLUTION, activity.getString(R.string.conf_liveview_resolution_title), null),
                SettingItem.create(activity, SettingItem.RENDERER_QUALITY, activity.getString(R.string.conf_renderer_quality_title), null),
                SettingItem.create(activity, SettingItem.RENDERER_FRAMELIMIT, activity.getString(R.string.conf_renderer_framelimit_title), null),
                SettingItem.create(activity, SettingItem.FILTER, activity.getString(R.string.conf_filter_title), null),
                SettingItem.create(activity, SettingItem.MIRRORING, activity.getString(R.string.conf_mirroring_title), null),
                SettingItem.create(activity, SettingItem.BT601, activity.getString(R.string.conf_bt601_title), null),
                SettingItem.createReadOnly(activity, "配置-回顾"),
                SettingItem.create(activity, SettingItem.IMAGEREVIEW, activity.getString(R.string.conf_imagereview_title), null),
                SettingItem.create(activity, SettingItem.FOLLOWSHOT_TIMEOUT, activity.getString(R.string.conf_followshot_timeout_title), null),
                SettingItem.createReadOnly(activity, "配置-存储"),
                SettingItem.create(activity, SettingItem.STORAGE_LOCATION, activity.getString(R.string.conf_storage_location_title), null),
                SettingItem.create(activity, SettingItem.STORAGE_LOCATION_LOCAL, activity.getString(R.string.conf_storage_location_local_title), null),
                SettingItem.create(activity, SettingItem.STORAGE_GALLERY, activity.getString(R.string.conf_storage_gallery_title), null),
                SettingItem.createReadOnly(activity, "配置-控制"),
                SettingItem.create(activity, SettingItem.STARTUP_LIVEVIEW, activity.getString(R.string.conf_startupliveview_title), null),
                SettingItem.create(activity, SettingItem.CONT_CAPTURE_BUTTON, activity.getString(R.string.conf_contcapbtn_title), null),
                SettingItem.create(activity, SettingItem.BULB_CAPTURE_BUTTON, activity.getString(R.string.conf_bulbcapbtn_title), null),
                SettingItem.createReadOnly(activity, "杂项"),
                SettingItem.create(activity, SettingItem.NIGHT_MODE, activity.getString(R.string.conf_nightmode_title), activity.getString(R.string.conf_nightmode_description)),
                SettingItem.create(activity, 0x100c, activity.getString(R.string.follow_pref_title), activity.getString(R.string.follow_pref_desc)),
        };
    }
    
    /**
     * Unregistration waits on garbage collection, so the listener keeps receiving changes after
     * the list leaves the screen until the adapter is collected and finalized.
     */
    @Override
    protected void finalize() throws Throwable {
        PreferenceManager.getDefaultSharedPreferences(this.activity).unregisterOnSharedPreferenceChangeListener(prefListener);
        super.finalize();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.listview_configuration_item, null);
        }
        
        SettingItem item = (SettingItem)getItem(position);
        // The row's tag exposes its SettingItem to any code that only holds the row view.
        view.setTag(item);
        
        TextView divider = (TextView)view.findViewById(R.id.divider);
        TextView title = (TextView)view.findViewById(R.id.title);
        TextView description = (TextView)view.findViewById(R.id.description);
        // Visibility is set on every call, not only at inflation, because a recycled row may last
        // have shown the other kind of item; a header row reused for a setting would otherwise
        // keep its divider visible.
        divider.setVisibility((item.readOnly ? View.VISIBLE : View.GONE));
        title.setVisibility((item.readOnly ? View.GONE : View.VISIBLE));
        description.setVisibility((item.readOnly ? View.GONE : View.VISIBLE));

        // Only the visible views get text; the hidden ones keep whatever a previous item wrote.
        if (item.readOnly) {
            divider.setText(item.label);
        } else {
            title.setText(item.label);
            description.setText(item.getDisplayValue());
        }
        
        return view;
    }
}
