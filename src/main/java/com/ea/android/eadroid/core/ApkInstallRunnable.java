/*
 * Closes the update progress dialog. It then asks the system to open the downloaded APK from the
 * external storage root with the package-archive MIME type; the file name comes from updateInfo's
 * apkName entry.
 */
package com.ea.android.eadroid.core;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

final class ApkInstallRunnable implements Runnable {

	private UpdateChecker checker;
	
	ApkInstallRunnable (UpdateChecker checker) {
		this.checker = checker;
	}
	
	@Override
    public final void run() {
    	this.checker.progressDialog.cancel();    	
    	Intent intent = new Intent(Intent.ACTION_VIEW);
    	intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/"
    			+ (String) this.checker.updateInfo.get("apkName"))), "application/vnd.android.package-archive");
    	this.checker.activity.startActivity(intent);
    }
}
