/*
 * Handles download-manager broadcasts. When a download finishes, it asks the system to open the
 * downloaded file with the package MIME type. When the download notification is tapped, it opens
 * the system downloads list.
 */
package com.cynerix.bmsmate;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cynerix.bmsmate.net.Constants;
import com.cynerix.bmsmate.utility.LogUtils;

public class DownloadReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        // The id falls back to 0 when the extra is missing. It is resolved to a URI before the
        // action is checked, although only the completion branch uses that URI.
        long downloadid = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
        LogUtils.d(String.valueOf(downloadid));
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = downloadManager.getUriForDownloadedFile(downloadid);//获取下载文件的URI
        LogUtils.d(String.valueOf(uri));

        if(intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {//下载完成后的动作

            LogUtils.d("down complete");

            Intent promptInstall = new Intent(Intent.ACTION_VIEW);            //创建一个打开安装文件的Intent
            promptInstall.setDataAndType(uri, Constants.PACKAGE_MIMETYPE);  //设置它的Data和Type
            // A receiver's context is not an activity, so startActivity needs the new-task flag to
            // launch from here.
            promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);                         //设置FLAG_ACTIVITY_NEW_TASK值
            // If no app handles the file type, the exception is logged and the broadcast ends
            // without further action.
            try {
                LogUtils.e("shall start activity");
                context.startActivity(promptInstall);
            } catch (ActivityNotFoundException anfe) {
                LogUtils.d("no activity for application/vnd.android.package-archive"+anfe);
            }
        }else if(intent.getAction().equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)){//点击后的动作

            try {
                Intent promptInstall = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(promptInstall);
            } catch (ActivityNotFoundException anfe) {
                LogUtils.d("no activity for application/vnd.android.package-archive"+anfe);
            }
      }
    }

}
