/*
 * When an update dialog is confirmed, creates a spinner progress dialog on the activity, shows it,
 * and starts an ApkDownloadThread for the dialog's apkurl parameter.
 */
package com.ea.android.eadroid.core;

import android.app.ProgressDialog;
import android.content.DialogInterface;

final class DownloadConfirmListener implements DialogInterface.OnClickListener {

	private UpdateDialog me;
	
	DownloadConfirmListener(UpdateDialog dialog) {
		this.me = dialog;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
        // The dialog is kept on the shared UpdateChecker so that ApkInstallRunnable can cancel it
        // once the install step begins.
        me.checker.progressDialog = new ProgressDialog(me.activity);
        me.checker.progressDialog.setTitle("正在下载");
        me.checker.progressDialog.setMessage("请稍候...");
        me.checker.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        UpdateChecker checker = me.checker;
        String url = (String) me.params.get("apkurl");
        checker.progressDialog.show();
        new ApkDownloadThread(checker, url).start();
	}
}
