/*
 * Drives a progress dialog from gallery progress callbacks. A call with progress 0 sets up and
 * shows the dialog, progress equal to total dismisses it, and values in between move the bar.
 * Adding uses a horizontal determinate bar; removing uses an indeterminate spinner.
 */
package eu.chainfire.dslrcontroller;

import android.app.ProgressDialog;

import eu.chainfire.libdslr.ProgressCallback;

/** Shows the progress of adding photos to or removing them from the gallery */
class ProgressDialogListener implements ProgressCallback {
    final SettingItem settingItem;
    private final ProgressDialog progressDialog;
    private final boolean adding;
    ProgressDialogListener(SettingItem settingItem, ProgressDialog progressDialog, boolean adding) {
        this.settingItem = settingItem;
        this.progressDialog = progressDialog;
        this.adding = adding;
    }
    @Override
    public void onProgress(int progress, int total) {
        // The 0 case is checked first, so when total is also 0 the call only sets up and shows the
        // dialog.
        if (progress == 0) {
            this.progressDialog.setTitle(null);
            this.progressDialog.setMessage(this.adding ? "照片添加到手机相册..." : "从手机相册中删除图片 ...");
            this.progressDialog.setCancelable(false);
            this.progressDialog.setIndeterminate(!this.adding);
            this.progressDialog.setProgressStyle(this.adding ? ProgressDialog.STYLE_HORIZONTAL : ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setMax(total);
            this.progressDialog.setProgress(0);
            // The dialog is shown through settingItem.showDialog, and touch-outside cancel is
            // turned off after it is shown.
            this.settingItem.showDialog(this.progressDialog);
            this.progressDialog.setCanceledOnTouchOutside(false);
        } else if (progress == total) {
            this.progressDialog.dismiss();
        } else if (progress < total) {
            this.progressDialog.setProgress(progress);
        }
    }
}
