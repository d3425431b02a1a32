/*
 * Shows at most one task notification at a time and removes it, driven by the monitor loop each
 * second. showNotification shortens the task name, skips redrawing when the same name is already
 * shown, and builds or updates a single reusable builder. Tapping sends a broadcast to
 * NotificationReceiver carrying an intent that relaunches the current activity's class. The id is
 * the hash of the task id, and on Android O and later it is also the channel id, so cancelling
 * there deletes that channel. enabled gates showing, persistent adds the ongoing flag, and shown
 * records whether a notification is believed to be up.
 */
package com.dorsalio.app.dotask;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.fc.tjlib.util.Logger;
import com.dorsalio.app.R;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.base.ZhuanApplication;

/**
 * 任务栏Notification 管理
 */
public class NotificationHelper {
    private static NotificationHelper instance;
    private final int baseId = 123213;

    /**
     * The hash of the task id, shared by show and cancel so that cancel removes the one last
     * shown.
     */
    private int notificationId;

    /**
     * Built on the first show with title and icons; later shows only replace its text and tap
     * intent.
     */
    private   NotificationCompat.Builder builder;

    private String taskName = "";
    private String taskId = "";
    private boolean persistent;
    private NotificationManager notificationManager;
    /**
     * True after a notify until cancelNotification; it lets a repeat show for the same name return
     * early.
     */
    private boolean shown;
    private boolean enabled;

    public NotificationHelper(){
        notificationManager = (NotificationManager) ZhuanApplication.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationHelper getInstance(){
        if(instance==null){
            instance = new NotificationHelper();
        }
        return instance;
    }

    /**
     * 展示通知栏
     * @param taskName  任务名
     */
    @SuppressLint("NewApi")
    public void showNotification(String taskId, String taskName){
        // Nothing shows until setEnabled(true), which MonitorManager.init calls.
        if(!enabled){
            return;
        }
        // The current activity is needed as the builder's context and as the relaunch target.
        if(TextUtils.isEmpty(taskName)||BaseActivity.currentActivity==null){
            return;
        }
        // For example, "ABCDEFG" becomes "ABCDE...", and the equality check below compares these
        // shortened names.
        if(taskName.length()>5){
            taskName = taskName.substring(0,5)+"...";
        }
        if(shown&&taskName.equals(this.taskName)){
            return;
        }
        // Another task's notification still up is removed first, as only one id is kept.
        if(shown&&notificationId!=taskId.hashCode()){
            cancelNotification();
        }
        notificationId = taskId.hashCode();
        this.taskName = taskName;
        this.taskId = taskId;
        String content = "正在试玩【" + this.taskName + "】赚钱";
        Bitmap bitmap = BitmapFactory.decodeResource(ZhuanApplication.getInstance().getApplicationContext().getResources(), R.drawable.ic_launcher);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.putExtra("appId", taskId);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(BaseActivity.currentActivity, BaseActivity.currentActivity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // 发送给NotificationReceiver
        Intent realIntent = new Intent(BaseActivity.currentActivity, NotificationReceiver.class);
        realIntent.putExtra("realIntent", intent);
        // 设置PendingIntent
        PendingIntent pend = PendingIntent.getBroadcast(BaseActivity.currentActivity, 0, realIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        if(builder==null){
            builder = new NotificationCompat.Builder(BaseActivity.currentActivity)
                    .setContentTitle("OK赚运行中")
                    .setContentText(content)
                    .setContentIntent(pend)
                    .setLargeIcon(bitmap)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setSmallIcon(R.drawable.status_icon);
        }else {
            builder.setContentText(content);
            builder.setContentIntent(pend);
        }
        Notification notification;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            // On O and later, one channel per notification id, with high importance and no sound,
            // is created before each notify.
            NotificationChannel channel = new NotificationChannel(""+notificationId,"应用通知",NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(null ,null );
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId(""+notificationId);
            builder.setPriority(Notification.PRIORITY_HIGH);
            notification = builder.build();
        }else if(Build.VERSION.SDK_INT< Build.VERSION_CODES.JELLY_BEAN){
            //pre-16 api compatible
            notification = builder.getNotification();
        }else {
            notification = builder.build();
        }
        if(persistent){
            // The ongoing flag is added only when persistent is set.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
        }
        // The no-clear flag is always added, so clearing all notifications leaves this one.
        notification.flags |=  Notification.FLAG_NO_CLEAR;
        notificationManager.notify(notificationId,notification);
        shown = true;
        Logger.debug("tag","show notification");
    }

    /**
     * 移除通知栏
     */
    public void cancelNotification(){
        // Both branches remove the notification the same way: on O and later by deleting its
        // channel, below O by cancelling its id. Either way it runs even when nothing is shown,
        // using the current id, which is 0 before the first show.
        if(enabled){
            if (notificationManager != null) {
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                    notificationManager.deleteNotificationChannel(notificationId+"");
                }else {
                    notificationManager.cancel(notificationId);
                }
            }
            if(shown){
                shown = false;
            }
        }else {
            if (notificationManager != null) {
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                    notificationManager.deleteNotificationChannel(notificationId+"");
                }else {
                    notificationManager.cancel(notificationId);
                }
            }
            shown = false;
        }
    }

    /**
     * 设置通知是否常驻
     */
    public void setPersistent(boolean persistent){
        this.persistent = persistent;
    }

    /**
     * 设置是否启用通知栏
     */
    public void setEnabled(boolean enabled){
        this.enabled = enabled;
    }
}
