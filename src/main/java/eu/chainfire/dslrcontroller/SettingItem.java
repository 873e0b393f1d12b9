/*
 * Models one row of the settings menu, where an int type code decides how the row reads, shows and
 * edits its value. Values are kept as strings in the activity's default SharedPreferences under a
 * key from getPreferenceKey, and getValue supplies a per-type default when nothing is stored.
 * getDisplayValue turns the value into text, either by looking up a string resource whose name is
 * a prefix plus the value, or by reading camera properties through the activity's binding
 * connection. openEditor shows a type-specific dialog whose listener is handed this item, or flips
 * a boolean preference directly. Its return value tells the menu click handler whether to keep the
 * menu open.
 */
package eu.chainfire.dslrcontroller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;

import eu.chainfire.libdslr.BindingConnection;
import eu.chainfire.libdslr.CameraProperty;
import eu.chainfire.libdslr.ImageQuality;
import eu.chainfire.libdslr.PTPActivity;
import eu.chainfire.libdslr.StorageLocation;
import eu.chainfire.libdslr.VideoQuality;

import java.io.File;

public class SettingItem {
	/**
	 * Default for STORAGE_LOCATION_LOCAL in getValue, so with no stored path getValue yields null
	 * and getDisplayValue shows the not-available text.
	 */
	public static final String UNSET = null;
	
	/**
	 * -1 matches no constant, so such an item reaches the final else branches: getValue returns
	 * null, getDisplayValue returns the fallback text and openEditor returns false.
	 */
	public int type = -1;
	public boolean readOnly = false;
	public String label = "";
	/**
	 * When non-null, getDisplayValue returns this text verbatim before looking at the type.
	 */
	private String override = null;
	
	LiveViewActivity activity = null;
	/**
	 * Read by getValue, written by saveValue, and read and written by the NIGHT_MODE and BT601
	 * toggles under their own keys.
	 */
	private SharedPreferences prefs = null;

	public SettingItem(LiveViewActivity activity) {
    	
    	this.activity = activity;
    	
    	prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
	}
	
	public static SettingItem create(LiveViewActivity activity, int type, String label, String override) {
		SettingItem sub = new SettingItem(activity);
    	sub.type = type;
    	sub.readOnly = false;
    	sub.label = label;
    	sub.override = override;
		return sub;
	}
	
	/**
	 * Leaves type at -1 and override null, so the display text always comes from the last else
	 * branch of getDisplayValue.
	 */
	public static SettingItem createReadOnly(LiveViewActivity activity, String label) {
		SettingItem sub = new SettingItem(activity);
    	sub.readOnly = true;
    	sub.label = label;
		return sub;
	}
	
	/**
	 * Returns null for IMAGE_QUALITY, VIDEO_QUALITY, NIGHT_MODE, BT601 and unknown codes. For
	 * these, saveValue stores nothing and getValue returns its default unchanged; image and video
	 * quality are read from the camera instead.
	 */
	public static String getPreferenceKey(int type) {
		String key = null;
		switch (type) {
			case SettingItem.FILTER:
				key = "filter";
				break;
			case SettingItem.RENDERER_QUALITY:
				key = "renderer_quality";
				break;
			case SettingItem.RENDERER_FRAMELIMIT:
				key = "renderer_framelimit";
				break;
			case SettingItem.MIRRORING:
				key = "mirroring";
				break;
			case SettingItem.IMAGEREVIEW:
				key = "imagereview";
				break;
			case SettingItem.FOLLOWSHOT_TIMEOUT:
				key = "followshot_timeout";
				break;
			case SettingItem.SILENT_SHOOTING:
				key = "silent_shooting";
				break;
			case SettingItem.STROBE_RECHARGE:
				key = "strobe_recharge";
				break;
			case SettingItem.FOCUS_PULL:
				key = "focus_pull";
				break;
			case SettingItem.STORAGE_LOCATION:
				key = "storage_location";
				break;
			case SettingItem.STORAGE_LOCATION_LOCAL:
				key = "storage_location_local";
				break;
			case SettingItem.STORAGE_GALLERY:
				key = "gallery";
				break;
			case SettingItem.STARTUP_LIVEVIEW:
				// Unlike the other keys this one is upper case, and SharedPreferences keys are
				// case-sensitive, so any reader must use this exact spelling.
				key = "STARTUPLIVEVIEW";
				break;
			case SettingItem.CONT_CAPTURE_BUTTON:
				key = "contcapbtn";
				break;
			case SettingItem.BULB_CAPTURE_BUTTON:
				key = "bulbcapbtn";
				break;
			case SettingItem.LIVEVIEW_RESOLUTION:
				key = "liveview_resolution";
				break;
		}
		return key;
	}
	
	/**
	 * Asks the camera to refresh its gallery, reporting progress through a ProgressDialogListener
	 * that wraps a fresh ProgressDialog. Nothing happens without a connection and camera. new
	 * Handler() binds to the calling thread's Looper, so the call must come from a thread that has
	 * one, such as the UI thread.
	 */
	void applyCameraSetting(boolean showProgress) {
		BindingConnection connection = activity.getBindingConnection();
		if (!(connection == null) && !(connection.camera == null)) {			
			ProgressDialog progressDialog = new ProgressDialog(activity);
			connection.camera.updateGallery(showProgress, true, new Handler(), new ProgressDialogListener(this, progressDialog, showProgress));
		}		
	}

	/**
	 * Resolves a string resource by name at runtime. getIdentifier returns 0 when no resource has
	 * that name, which yields "Unknown". For example, a stored value with no matching
	 * conf_..._value_ resource displays as "Unknown" rather than failing.
	 */
	private String getLocalizedString(String key) {
		int id = activity.getResources().getIdentifier(key, "string", activity.getPackageName());
		return id == 0 ? "Unknown" : activity.getString(id);
	}
	
	/**
	 * A PTPActivity context builds the builder itself; any other context gets a plain
	 * AlertDialog.Builder.
	 */
	public AlertDialog.Builder newDialogBuilder(Context ctx) {
		if (ctx instanceof PTPActivity) {
			return ((PTPActivity)ctx).createDialogBuilder(ctx);
		} else {
			return new AlertDialog.Builder(ctx);
		}
	}
	
	/**
	 * override wins first; otherwise the type picks the branch. Most types append the current
	 * value to a resource-name prefix. For example, FOCUS_PULL with nothing stored gives "150"
	 * from getValue and shows conf_focus_pull_value_150. Camera-backed and storage types first
	 * check limited mode and the connection.
	 */
	public String getDisplayValue() {
		String result = "";
		
		if (override != null) {
			result = override;
		} else if (type == FILTER) {
			result = getLocalizedString("conf_filter_value_".concat(getValue()));
		} else if (type == RENDERER_QUALITY) {
			result = getLocalizedString("conf_renderer_quality_value_".concat(getValue()));
		} else if (type == RENDERER_FRAMELIMIT) {
			result = getLocalizedString("conf_renderer_framelimit_value_".concat(getValue()));
		} else if (type == MIRRORING) {
			result = getLocalizedString("conf_mirroring_value_".concat(getValue()));
		} else if (type == IMAGEREVIEW) {
			result = getLocalizedString("conf_imagereview_value_".concat(getValue()));
		} else if (type == FOLLOWSHOT_TIMEOUT) {
			result = getLocalizedString("conf_followshot_timeout_value_".concat(getValue()));
		} else if (type == SILENT_SHOOTING) {
			result = getLocalizedString("conf_silent_shooting_value_".concat(getValue()));
		} else if (type == STROBE_RECHARGE) {
			result = getLocalizedString("conf_strobe_recharge_value_".concat(getValue()));
		} else if (type == FOCUS_PULL) {
			result = getLocalizedString("conf_focus_pull_value_".concat(getValue()));
		} else if (type == STARTUP_LIVEVIEW) {
			result = getLocalizedString("conf_startupliveview_value_".concat(getValue()));
		} else if (type == CONT_CAPTURE_BUTTON) {
			result = getLocalizedString("conf_contcapbtn_value_".concat(getValue()));
		} else if (type == BULB_CAPTURE_BUTTON) {
			result = getLocalizedString("conf_bulbcapbtn_value_".concat(getValue()));
		} else if (type == STORAGE_LOCATION) {
			// Limited mode is tested before local-storage support, so in limited mode the
			// unavailable text appears even on devices without local storage.
			if (activity.isLimitedMode()) {
				result = "Not currently available";
			} else if (!activity.supportsLocalStorage()) {
				result = "仅相机";
			} else {
				result = getLocalizedString("conf_storage_location_value_".concat(getValue()));
			}
		} else if (type == STORAGE_LOCATION_LOCAL) {
			if (activity.isLimitedMode()) {
				result = "暂无可用";
			} else {
				boolean valid = false;
				BindingConnection connection = activity.getBindingConnection();
				if (!(connection == null) && !(connection.camera == null)) {	
					// The stored value is the key used to resolve a StorageLocation on the camera.
					// The row shows the name and canonical path on two lines, or only the name if
					// getCanonicalPath throws, for example an IOException.
					StorageLocation path = connection.camera.getStorageLocation(getValue());
					if (path != null) {
						valid = true;
						try {
							result = path.getName() + "\n" + new File(path.getPath()).getCanonicalPath();
						} catch(Exception e) {
							result = path.getName();
						}
					}
				}
				if (!valid) {
					result = "暂无可用";
				}
			}
		} else if (type == STORAGE_GALLERY) {
			if (activity.isLimitedMode()) {
				result = "暂无可用";
			} else {
				result = getLocalizedString("conf_storage_gallery_value_".concat(getValue()));
			}
		} else if ((type == IMAGE_QUALITY) || (type == VIDEO_QUALITY)) {
			// Image quality is shown even in limited mode; video quality is shown only outside it.
			if (!activity.isLimitedMode() || type == IMAGE_QUALITY) {
				boolean valid = false;
				BindingConnection connection = activity.getBindingConnection();
				if (!(connection == null) && !(connection.camera == null)) {	
					
					if (type == IMAGE_QUALITY) {
						// The property must exist and list at least one value; its current value
						// is rendered through ImageQuality.
						CameraProperty menu = connection.camera.getProperty(53536L);
						if ((menu != null) && (menu.values.length > 0)) {
							valid = true;
							result = (new ImageQuality(menu.current.value)).toString();
						}
					} else if (type == VIDEO_QUALITY) {
						CameraProperty menu = null;
						
						// try each known video quality property code in turn
						if (menu == null) {
							menu = connection.camera.findProperty(53709L);
						} 
						
						if (menu == null) {
							menu = connection.camera.findProperty(53708L);
						} 
						
						if (menu == null) {
							menu = connection.camera.findProperty(53694L);
						} 
						
						// Uses the first property code found by the chain above, in the same order
						// openEditor tries them, so the shown value and the editor's list come
						// from the same property.
						if ((menu != null) && (menu.values.length > 0)) {
							valid = true;
							result = (new VideoQuality(menu.current.value)).toString();
						}
					}
				}
				if (!valid) {
					result = "暂不可用";
				}
			} else {
				result = "暂不可用";
			}
		} else if (type == LIVEVIEW_RESOLUTION) {
			
			// The resolution text is shown only when the camera reports support for live-view
			// resolution; otherwise the row reads as unavailable.
			if ((activity.getBindingConnection() != null) && (activity.getBindingConnection().camera != null)
					&& activity.getBindingConnection().camera.supportsLiveViewResolution()) {
				result = getLocalizedString("conf_liveview_resolution_value_".concat(getValue()));
			} else {
				result = "暂不可用";
			}
			
		} else if(type == BT601) {
			// BT601 is a boolean under its own key, outside getPreferenceKey. The text is the
			// on/off state followed by a description line.
			boolean enabled = prefs.getBoolean("BT601", false);
			
			result = ((enabled == true) ? "启用" : "禁用") + '\n' + 
        			activity.getString(R.string.conf_bt601_description);		
		} else {
			// Reached by NIGHT_MODE, read-only items and any unknown type.
			result = "暂未可用";
		}
		return result;
	}
	
	/**
	 * Goes through showManagedDialog when the activity is a PTPActivity; otherwise the dialog is
	 * shown directly.
	 */
	public void showDialog(Dialog d) {
		if (activity instanceof PTPActivity) {
			activity.showManagedDialog(d);
		} else {
			d.show();
		}
	}
	
	/**
	 * commit() writes synchronously. Types without a preference key are ignored, so calling this
	 * for camera-backed or toggle types has no effect.
	 */
	public void saveValue(String value) {
    	String key = getPreferenceKey(type);
    	if (key != null) {
    		prefs.edit().putString(key, value).commit();
    	}
	}
	
	/**
	 * Each default must match a resource suffix used by getDisplayValue, or the row shows
	 * "Unknown". A stored string replaces the default. Types with no entry here and no key, such
	 * as IMAGE_QUALITY, return null.
	 */
	public String getValue() {
    	String result = null;
    	
    	if (type == FILTER) result = "none";
		if (type == LIVEVIEW_RESOLUTION) result = "default";
    	if (type == RENDERER_QUALITY) result = "performance";
    	if (type == RENDERER_FRAMELIMIT) result = "15";
    	if (type == MIRRORING) result = "disabled";
    	if (type == IMAGEREVIEW) result = "0";
    	if (type == FOLLOWSHOT_TIMEOUT) result = "disabled";
    	if (type == SILENT_SHOOTING) result = "disabled";
    	if (type == STROBE_RECHARGE) result = "0";
    	if (type == FOCUS_PULL) result = "150";
    	if (type == STARTUP_LIVEVIEW) result = "enabled";
    	if (type == CONT_CAPTURE_BUTTON) result = "switch";
    	if (type == BULB_CAPTURE_BUTTON) result = "switch";
    	if (type == STORAGE_LOCATION) result = "camera";
    	if (type == STORAGE_LOCATION_LOCAL) result = UNSET;
    	if (type == STORAGE_GALLERY) result = "enabled";
    	
    	String key = getPreferenceKey(type);
    	if (key != null) {
    		result = prefs.getString(key, result);
    	}

    	return result;
	}
	
	/**
	 * Returns true for every type that has an editor branch, even when a precondition such as a
	 * missing camera or limited mode means no dialog appears, so the menu stays open. Toggles and
	 * unknown types return false, which lets the caller hide the menu and handle the type itself.
	 */
	public boolean openEditor() {
    	boolean keepMenuOpen = true;
		
    	// The listener receives the tapped entry's index in this array, so the order here must
    	// match how the listener interprets indices; the same holds for the other setItems lists
    	// below.
    	if (type == FILTER) {
    		newDialogBuilder(activity)
        	.setTitle(activity.getString(R.string.conf_filter_title))
        	.setNegativeButton(R.string.generic_cancel, null)
        	.setItems(new CharSequence[] { 
    			activity.getString(R.string.conf_filter_select_none),
    			activity.getString(R.string.conf_filter_select_exposure),
    			activity.getString(R.string.conf_filter_select_contrast),
    			activity.getString(R.string.conf_filter_select_peaking),
    			activity.getString(R.string.conf_filter_select_luminance),
    			activity.getString(R.string.conf_filter_select_channel)
    		}, new FilterSelectListener(this))
        	.show().setCanceledOnTouchOutside(false);
    	} else if (type == IMAGE_QUALITY) {
    		BindingConnection connection = activity.getBindingConnection();
    		if (!(connection == null) && !(connection.camera == null)) {	
				// qualities[i] is built from menu.values[i], so a tapped index maps back to the
				// matching camera value through the menu passed to the listener.
				CameraProperty menu = connection.camera.getProperty(53536L);
				if ((menu != null) && (menu.values.length > 0)) {
			    	String[] qualities = new String[menu.values.length];
			    	for (int i = 0; i < qualities.length; i++) {
			    		qualities[i] = (new ImageQuality(menu.values[i].value)).toString();
			    	}
			    	
			    	newDialogBuilder(activity)
		        	.setTitle(activity.getString(R.string.conf_image_quality_title))
		        	.setNegativeButton(R.string.generic_cancel, null)
		        	.setItems(qualities, new ImageQualitySelectListener(this, connection, menu))
		        	.show().setCanceledOnTouchOutside(false);
				}
    		}
    	} else if (type == VIDEO_QUALITY) {
    		// In limited mode no dialog is shown, yet the method still returns true, so the menu
    		// stays open.
    		if (activity.isLimitedMode()) {
			} else {
	    		BindingConnection connection = activity.getBindingConnection();
	    		if (!(connection == null) && !(connection.camera == null)) {	
	    			
					// Same property-code order as getDisplayValue, so the list offered matches the
					// value displayed.
					CameraProperty menu = connection.camera.findProperty(53709L);
					if (menu == null) {
						menu = connection.camera.findProperty(53708L);
					}
					if (menu == null) {
						menu = connection.camera.findProperty(53694L);
					}
					
					if ((menu != null) && (menu.values.length > 0)) {
				    	String[] qualities = new String[menu.values.length];
				    	for (int i = 0; i < qualities.length; i++) {
				    		qualities[i] = (new VideoQuality(menu.values[i].value)).toString();
				    	}
				    	
				    	newDialogBuilder(activity)
			        	.setTitle(activity.getString(R.string.conf_video_quality_title))
			        	.setNegativeButton(R.string.generic_cancel, null)
			        	.setItems(qualities, new VideoQualitySelectListener(this, connection, menu))
			        	.show().setCanceledOnTouchOutside(false);
					}
	    		}
    		}	
		} else if (type == LIVEVIEW_RESOLUTION) {
			
			// Three fixed presets map to the dialog's button slots: negative is high, neutral is
			// medium and positive is low. Each slot has its own listener.
			if ((activity.getBindingConnection() != null) && (activity.getBindingConnection().camera != null)
					&& activity.getBindingConnection().camera.supportsLiveViewResolution()) {
        		newDialogBuilder(activity)
	    	    .setTitle(activity.getString(R.string.conf_liveview_resolution_title))
	    	    .setMessage(Html.fromHtml(activity.getString(R.string.conf_liveview_resolution_description)))
	    	    .setNegativeButton(R.string.conf_liveview_resolution_value_high, new HighPresetClickListener(this))
	    	    .setNeutralButton(R.string.conf_liveview_resolution_value_medium, new MediumOptionListener(this))
	    	    .setPositiveButton(R.string.conf_liveview_resolution_value_low, new LowOptionListener(this))
	    	    .show().setCanceledOnTouchOutside(false);
			}
		} else if (type == RENDERER_QUALITY) {
			// Two presets: performance on the negative button and quality on the positive. The
			// default from getValue is "performance".
			newDialogBuilder(activity)
		    .setTitle(activity.getString(R.string.conf_renderer_quality_title))
		    .setMessage(Html.fromHtml(activity.getString(R.string.conf_renderer_quality_description)))
		    .setNegativeButton(R.string.conf_renderer_quality_value_performance, new PerformanceOptionListener(this))
		    .setPositiveButton(R.string.conf_renderer_quality_value_quality, new QualityOptionListener(this))
		    .show().setCanceledOnTouchOutside(false);
		} else if (type == RENDERER_FRAMELIMIT) {
			// Frame limits 15, 24 and 30 sit on the negative, neutral and positive buttons; 15 is
			// the getValue default.
			newDialogBuilder(activity)
		    .setTitle(activity.getString(R.string.conf_renderer_framelimit_title))
		    .setMessage(R.string.conf_renderer_framelimit_description)
		    .setNegativeButton(R.string.conf_renderer_framelimit_value_15, new FrameLimit15Listener(this))
		    .setNeutralButton(R.string.conf_renderer_framelimit_value_24, new FrameLimit24Listener(this))
		    .setPositiveButton(R.string.conf_renderer_framelimit_value_30, new FrameLimit30Listener(this))
		    .show().setCanceledOnTouchOutside(false);
		} else if (type == MIRRORING) {
    		newDialogBuilder(activity)
        	.setTitle(activity.getString(R.string.conf_mirroring_title))
        	.setNegativeButton(R.string.generic_cancel, null)
        	.setItems(new CharSequence[] { 
    			activity.getString(R.string.conf_mirroring_value_disabled),
    			activity.getString(R.string.conf_mirroring_value_x),
    			activity.getString(R.string.conf_mirroring_value_y),
    			activity.getString(R.string.conf_mirroring_value_x_y)
    		}, new MirroringSelectListener(this))
        	.show().setCanceledOnTouchOutside(false);
    	} else if (type == IMAGEREVIEW) {
    		// Seven choices, with "disabled" listed before "0"; "0", not "disabled", is the
    		// default from getValue.
    		newDialogBuilder(activity)
        	.setTitle(activity.getString(R.string.conf_imagereview_title))
        	.setNegativeButton(R.string.generic_cancel, null)
        	.setItems(new CharSequence[] { 
    			activity.getString(R.string.conf_imagereview_value_disabled),
    			activity.getString(R.string.conf_imagereview_value_0),
    			activity.getString(R.string.conf_imagereview_value_2),
    			activity.getString(R.string.conf_imagereview_value_4),
    			activity.getString(R.string.conf_imagereview_value_8),
    			activity.getString(R.string.conf_imagereview_value_15),
    			activity.getString(R.string.conf_imagereview_value_30)
    		}, new ImageReviewSelectListener(this))
        	.show().setCanceledOnTouchOutside(false);
    	} else if (type == FOLLOWSHOT_TIMEOUT) {
    		newDialogBuilder(activity)
        	.setTitle(activity.getString(R.string.conf_followshot_timeout_title))
        	.setNegativeButton(R.string.generic_cancel, null)
        	.setItems(new CharSequence[] { 
    			activity.getString(R.string.conf_followshot_timeout_value_disabled),
    			activity.getString(R.string.conf_followshot_timeout_value_30),
    			activity.getString(R.string.conf_followshot_timeout_value_60),
    			activity.getString(R.string.conf_followshot_timeout_value_120),
    			activity.getString(R.string.conf_followshot_timeout_value_300)
    		}, new FollowShotTimeoutSelectListener(this))
        	.show().setCanceledOnTouchOutside(false);
    	} else if (type == SILENT_SHOOTING) {
    		newDialogBuilder(activity)
    	    .setTitle(activity.getString(R.string.conf_silent_shooting_title))
    	    .setMessage(R.string.conf_silent_shooting_description)
    	    .setNegativeButton(R.string.conf_silent_shooting_option_disabled, new SilentShootingDisabledListener(this))
    	    .setPositiveButton(R.string.conf_silent_shooting_option_enabled, new SilentShootingEnabledListener(this))
    	    .show().setCanceledOnTouchOutside(false);
    	} else if (type == STROBE_RECHARGE) {
    		// Nine recharge choices; the default "0" is the first entry.
    		newDialogBuilder(activity)
        	.setTitle(activity.getString(R.string.conf_strobe_recharge_title))
        	.setNegativeButton(R.string.generic_cancel, null)
        	.setItems(new CharSequence[] { 
    			activity.getString(R.string.conf_strobe_recharge_value_0),
    			activity.getString(R.string.conf_strobe_recharge_value_3),
    			activity.getString(R.string.conf_strobe_recharge_value_5),
    			activity.getString(R.string.conf_strobe_recharge_value_7),
    			activity.getString(R.string.conf_strobe_recharge_value_10),
    			activity.getString(R.string.conf_strobe_recharge_value_15),
    			activity.getString(R.string.conf_strobe_recharge_value_20),
    			activity.getString(R.string.conf_strobe_recharge_value_25),
    			activity.getString(R.string.conf_strobe_recharge_value_30)
    		}, new StrobeRechargeSelectListener(this))
        	.show().setCanceledOnTouchOutside(false);
    	} else if (type == FOCUS_PULL) {
    		// Eight focus-pull choices; the default "150" is the fourth entry.
    		newDialogBuilder(activity)
        	.setTitle(activity.getString(R.string.conf_focus_pull_title))
        	.setNegativeButton(R.string.generic_cancel, null)
        	.setItems(new CharSequence[] { 
    			activity.getString(R.string.conf_focus_pull_value_75),
    			activity.getString(R.string.conf_focus_pull_value_100),
    			activity.getString(R.string.conf_focus_pull_value_125),
    			activity.getString(R.string.conf_focus_pull_value_150),
    			activity.getString(R.string.conf_focus_pull_value_175),
    			activity.getString(R.string.conf_focus_pull_value_200),
    			activity.getString(R.string.conf_focus_pull_value_225),
    			activity.getString(R.string.conf_focus_pull_value_250)
    		}, new FocusPullSelectListener(this))
        	.show().setCanceledOnTouchOutside(false);
    	} else if (type == STARTUP_LIVEVIEW) {
    		newDialogBuilder(activity)
        	.setTitle(activity.getString(R.string.conf_startupliveview_title))
        	.setNegativeButton(R.string.generic_cancel, null)
        	.setItems(new CharSequence[] { 
    			activity.getString(R.string.conf_startupliveview_value_disabled),
    			activity.getString(R.string.conf_startupliveview_value_enabled)
    		}, new StartupLiveViewSelectListener(this))
        	.show().setCanceledOnTouchOutside(false);
    	} else if (type == CONT_CAPTURE_BUTTON) {
    		newDialogBuilder(activity)
        	.setTitle(activity.getString(R.string.conf_contcapbtn_title))
        	.setNegativeButton(R.string.generic_cancel, null)
        	.setItems(new CharSequence[] { 
    			activity.getString(R.string.conf_contcapbtn_value_switch),
    			activity.getString(R.string.conf_contcapbtn_value_hold)
    		}, new ContCapButtonSelectListener(this))
        	.show().setCanceledOnTouchOutside(false);
    	} else if (type == BULB_CAPTURE_BUTTON) {
    		newDialogBuilder(activity)
        	.setTitle(activity.getString(R.string.conf_bulbcapbtn_title))
        	.setNegativeButton(R.string.generic_cancel, null)
        	.setItems(new CharSequence[] { 
    			activity.getString(R.string.conf_bulbcapbtn_value_switch),
    			activity.getString(R.string.conf_bulbcapbtn_value_hold)
    		}, new BulbCapButtonSelectListener(this))
        	.show().setCanceledOnTouchOutside(false);
    	} else if (type == STORAGE_LOCATION) {
    		// Devices without local storage get an information dialog with only OK; the mode list
    		// appears only when local storage is supported and limited mode is off.
    		if (!activity.supportsLocalStorage()) {
        		newDialogBuilder(activity)
            	.setTitle(activity.getString(R.string.conf_storage_location_title))
            	.setMessage(activity.getString(R.string.conf_storage_location_unsupported))
            	.setNeutralButton(R.string.generic_ok, null)
            	.show().setCanceledOnTouchOutside(false);
    		} else {
    			if (activity.isLimitedMode()) {
    			} else {
            		newDialogBuilder(activity)
                	.setTitle(activity.getString(R.string.conf_storage_location_title))
                	.setNegativeButton(R.string.generic_cancel, null)
                	.setItems(new CharSequence[] { 
            			activity.getString(R.string.conf_storage_location_value_camera),
            			activity.getString(R.string.conf_storage_location_value_both),
            			activity.getString(R.string.conf_storage_location_value_both_jpeg)
            		}, new StorageLocationSelectListener(this))
                	.show().setCanceledOnTouchOutside(false);
    			}
    		}
    	} else if (type == STORAGE_LOCATION_LOCAL) {
			if (activity.isLimitedMode()) {
			} else {
				BindingConnection connection = activity.getBindingConnection();
				if (!(connection == null) && !(connection.camera == null)) {	
								
					// Labels use the same name-plus-canonical-path format as getDisplayValue; the
					// paths array goes to the listener so a tapped index maps back to its
					// StorageLocation. With no locations the list is empty and only cancel
					// remains.
					StorageLocation[] paths = connection.camera.getStorageLocations();
			    	CharSequence[] locations = new CharSequence[paths.length];
			    	for (int i = 0; i < locations.length; i++) {
			    		String path = paths[i].getName();
						try {
							path += "\n" + new File(paths[i].getPath()).getCanonicalPath();
						} catch(Exception e) {
						}
						locations[i] = path;
			    	}
			    	
		    		newDialogBuilder(activity)
		        	.setTitle(activity.getString(R.string.conf_storage_location_title))
		        	.setNegativeButton(R.string.generic_cancel, null)
		        	.setItems(locations, new StorageLocationPathSelectListener(this, paths))
		        	.show().setCanceledOnTouchOutside(false);
				}
			}
    	} else if (type == STORAGE_GALLERY) {
			if (activity.isLimitedMode()) {
			} else {
        		// Gallery export is a two-button choice: disabled on negative and enabled on
        		// positive. The default from getValue is "enabled".
        		newDialogBuilder(activity)
        	    .setTitle(activity.getString(R.string.conf_storage_gallery_title))
        	    .setMessage(R.string.conf_storage_gallery_description)
        	    .setNegativeButton(R.string.conf_storage_gallery_value_disabled, new DisableClickListener(this))
        	    .setPositiveButton(R.string.conf_storage_gallery_value_enabled, new EnableClickListener(this))
        	    .show().setCanceledOnTouchOutside(false);
			}
    	} else if(type == NIGHT_MODE) {
    		
    		// Toggles at once with no dialog. keepMenuOpen is false, so the click listener also
    		// hides the menu.
    		boolean enabled = prefs.getBoolean("夜间模式", false);
    	    prefs.edit().putBoolean("夜间模式",!enabled).commit();
    	    keepMenuOpen = false;
    		
    	} else if(type == BT601) {
    		
    		// Flips the same boolean that getDisplayValue reads for the BT601 row.
    		boolean enabled = prefs.getBoolean("BT601", false);
    	    prefs.edit().putBoolean("BT601",!enabled).commit();
    	    keepMenuOpen = false;
    		
    	} else {
    		// Any type without an editor returns false here; SettingItemClickListener then hides
    		// the menu and dispatches on the type.
    		keepMenuOpen = false;
    	}
    	
		return keepMenuOpen;
	}

	/**
	 * Each code is BASE plus an offset, for example IMAGE_QUALITY is 0xF001. Every branch in this
	 * class compares against these codes, so they must stay distinct.
	 */
	public static final int BASE = 0xF000;
	public static final int IMAGE_QUALITY = BASE + 1;
	public static final int VIDEO_QUALITY = BASE + 2;
	public static final int RENDERER_QUALITY = BASE + 4;
	public static final int RENDERER_FRAMELIMIT = BASE + 5;
	public static final int FILTER = BASE + 6;
	public static final int MIRRORING = BASE + 7;
	public static final int IMAGEREVIEW = BASE + 8;
	public static final int FOLLOWSHOT_TIMEOUT = BASE + 9;
	public static final int SILENT_SHOOTING = BASE + 10;
	public static final int STROBE_RECHARGE = BASE + 11;
	public static final int FOCUS_PULL = BASE + 12;

	public static final int STORAGE_LOCATION = BASE + 13;
	public static final int STORAGE_LOCATION_LOCAL = BASE + 14;
	public static final int STORAGE_GALLERY = BASE + 15;
	public static final int STARTUP_LIVEVIEW = BASE + 16;
	public static final int CONT_CAPTURE_BUTTON = BASE + 17;
	public static final int BULB_CAPTURE_BUTTON = BASE + 18;
	
	public static final int NIGHT_MODE = BASE + 19;
	public static final int BT601 = BASE + 20;

	/**
	 * Offset 3 fills the gap between VIDEO_QUALITY (offset 2) and RENDERER_QUALITY (offset 4).
	 */
	public static final int LIVEVIEW_RESOLUTION = BASE + 3;
}
