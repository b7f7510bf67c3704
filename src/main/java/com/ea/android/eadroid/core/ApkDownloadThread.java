/*
 * Downloads an update package on a background thread: an HTTP GET fetches the URL, any status
 * other than OK becomes an IOException, and the body is streamed into a file on external storage.
 * The shared checker supplies the file name from its update info, the activity whose handler
 * receives UI work, and the progress dialog. A completed download posts an install runnable, while
 * a protocol or I/O failure posts downloadFailed.
 */
package com.ea.android.eadroid.core;

import android.os.Environment;
import android.widget.Toast;

import com.ea.product.tyol240.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

final class ApkDownloadThread extends Thread { 
	
	private UpdateChecker checker;
	private String url;
	
	ApkDownloadThread(UpdateChecker checker, String url) {
		this.checker = checker;
		this.url = url;
	}
	
    @Override
	public final void run() {      
        HttpClient client = new DefaultHttpClient();
        InputStream in = null;

        try {
        	System.out.println("url = " + url);
            HttpResponse response = client.execute(new HttpGet(url));
            // An error answer (a missing package) is a failed download, not a package to install.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new IOException("Download answered " + response.getStatusLine());
            }
            HttpEntity entity = response.getEntity();
            in = entity.getContent();
            
            FileOutputStream out = null;
            if (in != null) {                
                // The name is the checker's updateInfo entry "apkName" cast to String, placed
                // directly under the external storage root.
                File file = new File(Environment.getExternalStorageDirectory(), (String) checker.updateInfo.get("apkName"));

                if (!file.exists()) {
                    file.createNewFile();
                }
                // FileOutputStream truncates an existing file, so a package left by an earlier run
                // is overwritten, not appended to.
                out = new FileOutputStream(file);
                byte[] b = new byte[1024];
                int bytesRead;

                // Only bytesRead bytes are written, so a final short read of 300 bytes writes 300,
                // not 1024; -1 marks end of stream.
                while ((bytesRead = in.read(b)) != -1) {
                    out.write(b, 0, bytesRead);
                }
            }

            out.flush();
            if (out != null) {
            	out.close();
            }
            
            // Posted only after the file is closed, so installation runs on the handler's thread
            // against the complete file.
            this.checker.activity.getHandler().post(new ApkInstallRunnable(this.checker));
        } 
        catch (ClientProtocolException e) {
            e.printStackTrace();
            this.checker.activity.getHandler().post(this::downloadFailed);
        } 
        catch (IOException e) {
            e.printStackTrace();
            this.checker.activity.getHandler().post(this::downloadFailed);
        }
	}

	// On the UI thread after a failed download: the progress dialog goes and the user is told.
	private void downloadFailed() {
		this.checker.progressDialog.cancel();
		Toast.makeText(this.checker.activity, R.string.download_failed, Toast.LENGTH_LONG).show();
	}
}
