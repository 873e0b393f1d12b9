/*
 * Handles taps on settings-menu rows, where each row view's tag carries its SettingItem. The
 * item's openEditor runs first; when it returns false the menu is hidden and the item's type is
 * matched against action codes. These codes open activity features, start connections, or show
 * dialogs such as the bulb-duration prompt. That prompt's BulbDurationClickListener2 reaches the
 * activity through this listener's field.
 */
package eu.chainfire.dslrcontroller;

import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

class SettingItemClickListener implements AdapterView.OnItemClickListener {
    SettingItemClickListener(LiveViewActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
        // The tag must be a SettingItem, or this cast throws.
        SettingItem item = (SettingItem)view.getTag();
        if(item.openEditor()) {
        } else {
        	activity.hideMenu();
            // These action codes are below SettingItem.BASE, so openEditor takes its final branch
            // for them and returns false, and control reaches this chain.
            if(item.type == 4097)
            	activity.openReview(true, 0);
            else
            if(item.type == 4098)
            {
                activity.createDialogBuilder(activity.context).setTitle("跟踪拍摄\t")
						.setItems(new CharSequence[] {"全屏模式", "信息模式", "回放模式"}, new TrackingShootModeSelectListener(this))
						.setNegativeButton("取消", null).show().setCanceledOnTouchOutside(false);
            } else
            if(item.type == 4099) {
                // The prompt opens only in bulb mode. The input is prefilled with the saved
                // "bulbms" value, or "1000" when none is stored, and accepts numbers only.
                if(!activity.isBulbMode())
                	activity.showMessage("相机未设成B门模式", false);
                else
                {
                    EditText input = new EditText(activity.context);
                    input.setText(activity.prefs.getString("bulbms", "1000"));
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    input.selectAll();
                    activity.createDialogBuilder(activity.context).setView(input).setTitle("B门毫秒").setPositiveButton("开始", new BulbDurationClickListener2(this, input)).setNegativeButton("取消", null).show().setCanceledOnTouchOutside(false);
                }
            } else
            if(item.type == 4104)
            	activity.setFullScreen(true);
            else
            if(item.type == 4100)
            	activity.openHdr();
            else
            if(item.type == 4101)
            	activity.openFocusBracket();
            else
            if(item.type == 4102)
            	activity.openTimeLapse();
            else
            if(item.type == 4103);
            else if (item.type == 4105) {
            	// Requires bindingConnection and its camera to be non-null here. Wi-Fi Direct is
            	// started only when the camera is not already connected that way.
            	if (!activity.bindingConnection.camera.isWifiDirect()) {
            		activity.startWifiDirect();	
            	} else {
            		activity.showNotice("已连接到WIFI直通设备 !");
            	}	
            } else if (item.type == 4106) {
        	    activity.showCameraInfo();	
            } else if (item.type == 4107) {
        	    activity.syncCameraTime();	
            } else if (item.type == 4108) {
        	    activity.startFollowShot(false);	
            }
         }

    }

    final LiveViewActivity activity;
}
