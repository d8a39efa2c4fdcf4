/*
 * Downloads one URL in several HTTP Range parts, writes each part to a numbered temp file, then
 * joins them into the target file and posts progress notifications. start2 reads the length on a
 * worker thread, splits it by partSize and calls downloadPart. downloadPart starts one part
 * thread, and each part thread starts the next, so parts are numbered from the end of the file
 * down to index 0. The worker polls activeThreads every 1600 ms to update percent and speed, then
 * joins the parts in index order and may launch the APK installer. Part threads share
 * downloadedBytes, endPos, threadCount and the stopped flag with the worker, and setState can set
 * stopped from outside to halt them.
 */
package com.common.lib.util.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.common.lib.util.ApkInstaller;
import com.iapp.app.DownList;
import com.iapp.qwertyuiopasdfghjklz.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Date;

/**
 * Holds the progress and status of one download. Nothing runs until start2 is called, and once
 * stopped is set the part threads quit at their next read.
 */
public class DownloadTask {
    /**
     * Shared settings and counters: context, timeouts, temp directory, part suffix, thread count,
     * and the runningCount and lastNotifyTime values that every task using this config updates.
     */
    public DownloadConfig config = null;

    public int taskId = 0;

    public URL url = null;

    /**
     * Built as dirPath + fileName with no separator added, so dirPath has to end with one.
     */
    public String filePath = null;

    /**
     * Base name of the part files, each named config.tempDir + tempName + config.partSuffix +
     * index. A later run with the same name resumes from any part files already on disk.
     */
    public String tempName = null;

    public String dirPath = null;

    public String fileName = null;

    /**
     * Stays -1 until start2 reads the Content-Length.
     */
    public long totalLength = -1;

    /**
     * Last byte offset not yet given to a part. It starts at totalLength - 1, and each part thread
     * takes its slice off the top until it reaches 0.
     */
    public long endPos = -1;

    /**
     * Sum over all parts, including bytes found in part files from an earlier run. Several part
     * threads update it.
     */
    public long downloadedBytes = 0;

    public long progressMark = -1;

    /**
     * Bytes gained during the last 1600 ms polling sleep.
     */
    public int bytesPerTick = 0;

    public int percent = 0;

    /**
     * 1 while running, 2 when complete, -1 after a failure and 3 when halted without failure.
     * setState(0) resets progress, and setState(3) or setState(-2) asks the task to halt.
     */
    public int state = 0;

    /**
     * Counts down as part threads start. Each thread takes the decremented value as its part
     * index.
     */
    public int threadCount = 0;

    /**
     * Part threads still running. It is changed only while holding this task's lock, and the
     * polling loop reads it without the lock.
     */
    public volatile int activeThreads = 0;

    public long partSize = 0;

    /**
     * Every part thread checks this after each read. Setting it makes them all quit, and they keep
     * what they have already written.
     */
    public boolean stopped = true;

    public boolean showNotification = true;

    public Object icon = null;

    public String title = null;

    public Object iconSource = null;

    public String noticeTitle = null;

    private DecimalFormat sizeFormat = new DecimalFormat("0.0");
    /**
     * Only records the arguments and parses the URL, which throws MalformedURLException for a bad
     * string. Nothing is fetched until start2.
     */
    public DownloadTask(DownloadConfig config,int taskId,String strURL,String dirPath,String fileName,String tempName,Object icon,String title,Object iconSource,boolean showNotification) throws MalformedURLException {
        this.config = config;
        this.taskId = taskId;
        this.tempName = tempName;
        url = new URL(strURL);
        filePath = dirPath + fileName;
        this.dirPath = dirPath;
        this.fileName = fileName;
        this.icon = icon;
        this.title = title;
        this.iconSource = iconSource;
        this.showNotification = showNotification;
        stopped = false;
    }

    /**
     * Converts bytes to K first, then to M or G only when the value is strictly above 1024 of the
     * current unit, with one decimal. For example, 1536 gives 1.5K, 1048576 gives 1024.0K and
     * 1638400 gives 1.6M.
     */
    private String formatSize(double size)
    {
        String word = "";
        size /= 1024;
        if (size > 1024)
        {
            size /= 1024;
            if (size > 1024)
            {
                size /= 1024;
                word += sizeFormat.format(size) + "G";
            }
            else
            {
                word += sizeFormat.format(size) + "M";
            }
        }
        else
        {
            word += sizeFormat.format(size) + "K";
        }
        return word;
    }
    /**
     * Posts a notification that opens mIntent when tapped. Every task posts with id 2, so each
     * call replaces the notification any task showed last.
     */
    private void showNotification(String message_title,String short_message,String text_message,Object iconSource,Intent mIntent)
    {
        NotificationManager manager = (NotificationManager) config.context.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent contentIntent = PendingIntent.getActivity(config.context, 0,mIntent, 0);
        Notification notification = new Notification.Builder(config.context)
                .setWhen(System.currentTimeMillis())
                .setTicker(message_title)
                .setContentTitle(short_message)
                .setContentText(text_message)
                .setSmallIcon(R.mipmap.img_iapp)
                .setLargeIcon(BitmapFactory.decodeResource(config.context.getResources(), R.mipmap.img_iapp))
                .setContentIntent(contentIntent)
                .getNotification();
        // Replaces any flags the builder set with auto-cancel alone.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // Looks up, by reflection, the platform's internal id for the icon view in the
        // notification layout. Any failure along the way leaves iconViewId at -1, and the default
        // icon is kept.
        Class localClass = null;
        try {
            localClass = Class.forName("com.android.internal.R$id");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        java.lang.reflect.Field localField=null;
        if(localClass != null)
        {
            try {
                localField = localClass.getField("icon");
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }
        int iconViewId = -1;
        if(localField != null)
        {
            localField.setAccessible(true);

            try {
                iconViewId = localField.getInt(null);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        // The custom icon is applied only when the notification has a contentView. A Bitmap or an
        // Integer resource id is used as given, and any other object falls back to the app icon.
        if(iconViewId != -1)
        {
            if(notification.contentView != null && iconSource != null)
            {
                if(iconSource instanceof Bitmap)
                    notification.contentView.setImageViewBitmap(iconViewId, (Bitmap)iconSource);
                else if(iconSource instanceof Integer)
                    notification.contentView.setImageViewResource(iconViewId, (Integer)iconSource);
                else
                    notification.contentView.setImageViewResource(iconViewId, R.mipmap.img_iapp);
            }
        }

        manager.notify(2, notification);
    }
    /**
     * Ends the task and undoes the runningCount increment from start2. Each exit path of start2
     * lowers that count once.
     */
    private void finish(int flag)
    {
        state = flag;
        stopped = true;
        config.runningCount--;
    }
    /**
     * Used by part threads. It marks the task failed and sets stopped so the other parts quit too,
     * then removes this part from activeThreads so the polling loop can end. It leaves
     * runningCount alone; the worker calls finish(-1) when it sees state -1.
     */
    private void failPart()
    {
        state = -1;
        stopped = true;
        synchronized(this){activeThreads--;}
    }
    /**
     * Passes the file to ApkInstaller only if it exists and its name ends in .apk, in any letter
     * case.
     */
    private void installApk()
    {
        File downloadFile = new File(filePath);
        if(downloadFile.exists())
        {
            if (filePath.toLowerCase().endsWith(".apk"))
            {
                ApkInstaller.install(config.context,filePath);
            }
        }
    }

    /**
     * Marks the task running and counts it in config.runningCount before the worker starts, so
     * callers see the change at once. All network and file work happens on the new thread.
     */
    public void start2()
    {
        stopped = false;
        state = 1;
        config.runningCount++;
        new Thread()
        {
            public void run()
            {
                HttpURLConnection localURLConnection = null;
                long fileLen = -1;
                try
                {
                    // The length check is a plain request with no Range header. Reading the length
                    // opens the connection, which is closed right after.
                    localURLConnection = (HttpURLConnection)url.openConnection();
                    localURLConnection.setRequestProperty("Accept-Encoding", "identity");
                    localURLConnection.setConnectTimeout(config.connectTimeout);
                    localURLConnection.setRequestProperty("Referer", url.toString());
                    localURLConnection.setRequestProperty("Accept-Language", "zh-CN");
                    localURLConnection.setRequestProperty("Charset", "UTF-8");
                    localURLConnection.setRequestProperty("Connection", "Keep-Alive");
                    fileLen = localURLConnection.getContentLength();
                    // getContentLength returns an int and gives -1 when the length is unknown or
                    // larger than an int, so the raw header is parsed as a long as a fallback. A
                    // malformed header leaves -1.
                    if(fileLen == -1)
                    {
                        String head = localURLConnection.getHeaderField("Content-Length");
                        if(head != null)
                        {
                            try
                            {
                                fileLen = Long.parseLong(head);
                            }catch(NumberFormatException ne)
                            {
                            }
                        }
                    }
                    localURLConnection.disconnect();
                    // Without a length the parts can't be split, so the task fails.
                    if(fileLen == -1)
                    {
                        finish(-1);
                        return;
                    }
                }catch (IOException e)
                {
                    e.printStackTrace();
                    finish(-1);
                    return;
                }
                totalLength = fileLen;
                endPos = fileLen - 1;
                noticeTitle = "“"+title+"”" + "下载";
                Intent mIntent = new Intent();
                mIntent.setClass(config.context, DownList.class);
                mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                File downloadFile = new File(filePath);
                // A file already at the target path with exactly the expected length counts as
                // done: there is no download, just the final notification and the installer. Any
                // other file at that path is deleted before the parts are fetched.
                if(downloadFile.exists())
                {
                    if(downloadFile.length() == totalLength)
                    {
                        finish(2);
                        downloadedBytes = totalLength;
                        if(showNotification)
                            showNotification("已下载", noticeTitle, "100%，" + formatSize(totalLength) + "/" + formatSize(totalLength), iconSource, mIntent);
                        installApk();
                        return;
                    }
                    downloadFile.delete();
                }
                // Example: totalLength 1000 and 3 threads give partSize 333. The parts become
                // 667-999 (index 2), 334-666 (index 1) and 0-333 (index 0), with the last part
                // taking the remainder.
                threadCount = config.downloadThreads;
                partSize = totalLength / threadCount;
                downloadedBytes = 0;
                // downloadPart raises activeThreads before it returns, so the loop below sees at
                // least 1 and does not exit before any part has started.
                downloadPart();
                while(activeThreads > 0)
                {
                    long lastSize = downloadedBytes;
                    try
                    {
                        Thread.sleep(1600);
                    }catch(InterruptedException ie)
                    {
                        ie.printStackTrace();
                    }
                    // Example: 250 of 1000 bytes gives percent 25.
                    bytesPerTick = (int)(downloadedBytes - lastSize);
                    percent = (int)(downloadedBytes*100/totalLength);
                    if(showNotification)
                    {
                        long nowTime = new Date().getTime();
                        // lastNotifyTime lives in config, so all tasks sharing it together post at
                        // most one progress update per 1600 ms.
                        if(config.lastNotifyTime + 1600 < nowTime)
                        {
                            config.lastNotifyTime = nowTime;
                            showNotification("正在下载", noticeTitle, percent+"% " + formatSize(bytesPerTick) + "/s，" + formatSize(downloadedBytes)+"/"+formatSize(totalLength), iconSource, mIntent);
                        }
                    }
                }
                // The loop ends both on success and when the parts quit early, and stopped tells
                // the two apart. A failure keeps state -1, and a halt requested through setState
                // becomes 3.
                if(stopped)
                {
                    finish(state == -1 ? -1 : 3);
                    return;
                }

                // The 99% text stays up while the parts are being joined.
                downloadedBytes = totalLength;
                if(showNotification)
                    showNotification("正在下载", noticeTitle, "99%，" + formatSize(downloadedBytes)+"/"+formatSize(totalLength), iconSource, mIntent);
                // Part 0 holds the start of the file, so it is renamed to become the output and
                // the later parts are appended to it. The rename result is ignored. If the rename
                // fails, part 0 stays on disk, createNewFile makes an empty target, and the loop
                // below appends part 0 first.
                File baseFile = new File(config.tempDir + tempName + config.partSuffix + "0");
                baseFile.renameTo(downloadFile);
                try
                {
                    if(!downloadFile.exists())
                    {
                        downloadFile.createNewFile();
                    }
                }catch(IOException e)
                {
                    e.printStackTrace();
                    finish(-1);
                    return;
                }
                FileOutputStream fout = null;
                try
                {
                    fout = new FileOutputStream(downloadFile, true);
                }catch(FileNotFoundException e)
                {
                    e.printStackTrace();
                    finish(-1);
                    return;
                }
                InputStream bis = null;
                int n = 0;
                byte data[] = new byte[512];
                // Higher indexes hold later bytes, so appending in ascending index order rebuilds
                // the file. Indexes with no file, including part 0 after a successful rename, are
                // skipped, and each part is deleted once it has been copied.
                for(int i=0; i<=config.downloadThreads; i++)
                {
                    File fpart = new File(config.tempDir+tempName+config.partSuffix+i);
                    if(fpart.exists())
                    {
                        try
                        {
                            bis = new FileInputStream(fpart);
                            while((n=bis.read(data)) != -1)
                            {
                                fout.write(data, 0, n);
                            }
                            bis.close();
                        }catch(IOException e)
                        {
                            e.printStackTrace();
                            try
                            {
                                fout.close();
                                if(bis != null)
                                    bis.close();
                            }catch(IOException ce)
                            {
                                ce.printStackTrace();
                            }
                            // On a copy error, the parts not yet copied stay on disk.
                            finish(-1);
                            return;
                        }
                        fpart.delete();
                    }
                }
                try
                {
                    fout.close();
                }catch(IOException e)
                {
                    e.printStackTrace();
                }
                // The success path does the same steps as finish(2), but only after the final
                // notification is posted.
                state = 2;
                if(showNotification)
                    showNotification("已下载", noticeTitle, "100%，" + formatSize(totalLength)+"/"+formatSize(totalLength), iconSource, mIntent);
                stopped = true;
                config.runningCount--;
                installApk();
            }
        }.start();
    }

    /**
     * Lets other code reset or halt the task. A value of 0 clears the progress and the stopped
     * flag for a new start. A value of 3 or -2 sets stopped, so the part threads break out at
     * their next read and the worker ends with state 3. Other values only change state.
     */
    public void setState(int flag)
    {
        this.state = flag;
        if(flag == 0)
        {
            downloadedBytes = 0;
            progressMark = -1;
            stopped = false;
        }else if(flag == 3 || flag == -2)
        {
            stopped = true;
        }
    }

    /**
     * Starts one part thread. The count is raised on the calling thread before the new thread
     * exists, so activeThreads can't reach 0 between one part spawning the next and that next part
     * starting.
     */
    public void downloadPart()
    {
        synchronized(this){activeThreads++;}
        new Thread()
        {
            public void run()
            {
                long localStartPos;
                long localEndPos;
                // Only one part thread runs this block at a time, because the next one starts only
                // after this thread has finished updating threadCount and endPos.
                threadCount--;
                int localThread = threadCount;
                // Takes partSize bytes off the top of the remaining range. If no more than
                // partSize bytes remain, this part takes everything left.
                if(endPos > partSize)
                {
                    localStartPos = partSize;
                    endPos -= partSize;
                }else
                {
                    localStartPos = endPos;
                    endPos = 0;
                }
                // The last index also takes any leftover bytes. Example: totalLength 1007 with 3
                // threads gives partSize 335. After parts 672-1006 and 337-671, endPos is 336, so
                // index 0 takes 0-336 instead of leaving one byte behind.
                if(localThread == 0 && endPos > 0)
                {
                    localStartPos += endPos;
                    endPos = 0;
                }
                localEndPos = localStartPos + endPos;
                // parts are cut from the end of the file towards its start
                localStartPos = endPos;
                // endPos is also the last byte of the next lower part, so this part starts one
                // byte past it. The part at offset 0 keeps 0.
                if(localStartPos > 0)
                    localStartPos += 1;
                // The next part is started before this one downloads, so all parts run at the same
                // time.
                if(endPos > 0)
                    downloadPart();
                File localFile = new File(config.tempDir + tempName + config.partSuffix + localThread);
                InputStream localInputStream=null;
                BufferedInputStream localBufferedInputStream=null;
                FileOutputStream localFileOutputStream=null;
                byte[] buf = new byte[1024];
                long localDownloaded = 0;
                int numread = 0;
                // An existing part file comes from an earlier run with the same tempName. A
                // complete one is kept as it is, and a partial one is resumed by requesting only
                // the missing tail and appending it. Example: part 667-999 needs 333 bytes, so a
                // 200-byte file asks for bytes=867-999.
                if(localFile.exists())
                {
                    localDownloaded = localFile.length();
                    if(localDownloaded >= (localEndPos - localStartPos + 1))
                    {
                        synchronized(DownloadTask.this){activeThreads--;}
                        return;
                    }
                    HttpURLConnection localURLConnection = null;
                    long localLen = -1;
                    try
                    {
                        localURLConnection = (HttpURLConnection)url.openConnection();
                        localURLConnection.setRequestProperty("Accept-Encoding", "identity");
                        localURLConnection.setRequestProperty("Range", "bytes=" + (localStartPos + localDownloaded) + "-" + localEndPos);
                        localURLConnection.setConnectTimeout(config.connectTimeout);
                        localURLConnection.setRequestProperty("Referer", url.toString());
                        localURLConnection.setRequestProperty("Accept-Language", "zh-CN");
                        localURLConnection.setRequestProperty("Charset", "UTF-8");
                        localURLConnection.setRequestProperty("Connection", "Keep-Alive");
                        localLen = localURLConnection.getContentLength();
                        if(localLen == -1)
                        {
                            String head = localURLConnection.getHeaderField("Content-Length");
                            if(head != null)
                            {
                                try
                                {
                                    localLen = Long.parseLong(head);
                                }catch(NumberFormatException ne)
                                {
                                }
                            }
                        }
                        // The length is only checked here, and a part whose response has no length
                        // fails the whole task.
                        if(localLen == -1)
                        {
                            failPart();
                            return;
                        }
                        localInputStream = localURLConnection.getInputStream();
                        localBufferedInputStream = new BufferedInputStream(localInputStream);
                        localFileOutputStream = new FileOutputStream(localFile, true);
                    }catch (IOException e)
                    {
                        e.printStackTrace();
                        failPart();
                        return;
                    }
                }else
                {
                    HttpURLConnection localURLConnection = null;
                    long localLen = -1;
                    try
                    {
                        localURLConnection = (HttpURLConnection)url.openConnection();
                        localURLConnection.setRequestProperty("Accept-Encoding", "identity");
                        localURLConnection.setRequestProperty("Range", "bytes="+localStartPos+"-"+localEndPos);
                        localURLConnection.setConnectTimeout(config.connectTimeout);
                        localURLConnection.setRequestProperty("Referer", url.toString());
                        localURLConnection.setRequestProperty("Accept-Language", "zh-CN");
                        localURLConnection.setRequestProperty("Charset", "UTF-8");
                        localURLConnection.setRequestProperty("Connection", "Keep-Alive");
                        localLen = localURLConnection.getContentLength();
                        if(localLen == -1)
                        {
                            String head = localURLConnection.getHeaderField("Content-Length");
                            if(head != null)
                            {
                                try
                                {
                                    localLen = Long.parseLong(head);
                                }catch(NumberFormatException ne)
                                {
                                }
                            }
                        }
                        if(localLen == -1)
                        {
                            failPart();
                            return;
                        }
                        localInputStream = localURLConnection.getInputStream();
                        localBufferedInputStream = new BufferedInputStream(localInputStream);
                        localFileOutputStream = new FileOutputStream(localFile);
                    }catch (IOException e)
                    {
                        e.printStackTrace();
                        failPart();
                        return;
                    }
                }
                // Bytes from an earlier run are counted up front so that percent includes them.
                downloadedBytes += localDownloaded;
                try
                {
                    while ((numread = localBufferedInputStream.read(buf)) != -1)
                    {
                        // This is checked after the read, so the chunk just read is dropped, and
                        // the part file keeps only the writes made before the halt.
                        if(stopped)
                            break;
                        downloadedBytes += numread;
                        localFileOutputStream.write(buf, 0, numread);
                    }
                }catch (IOException e)
                {
                    e.printStackTrace();
                    // A read or write error fails the task and, through stopped, halts every other
                    // part.
                    state = -1;
                    stopped = true;
                }
                if (localInputStream != null)
                {
                    try
                    {
                        localInputStream.close();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                if(localFileOutputStream != null)
                {
                    try
                    {
                        localFileOutputStream.flush();
                        localFileOutputStream.close();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                if (localBufferedInputStream != null)
                {
                    try
                    {
                        localBufferedInputStream.close();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                // Locks the outer task, the same monitor that downloadPart and failPart use for
                // this counter.
                synchronized(DownloadTask.this){activeThreads--;}
            }
        }.start();
    }
}
