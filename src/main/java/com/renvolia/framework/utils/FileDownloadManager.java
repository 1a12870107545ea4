/*
 * Queues file downloads with the Android DownloadManager and reports their state to Observable
 * subscribers as DownloadStatus objects. A single shared instance from getInstance holds one
 * Downloader per file name. Each Downloader enqueues its request on construction and runs its own
 * polling thread that publishes progress. A registered completion receiver publishes a final
 * status when the system reports a download finished, and deleteDownload publishes a DELETED
 * status. Storage location, allowed networks and roaming are read when a Downloader is built, so
 * those setters must be called before addDownload to affect it.
 */
package com.renvolia.framework.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;

public class FileDownloadManager extends Observable {

    /**
     * Created on the first getInstance call with a non-null context and reused after that; later
     * contexts are ignored.
     */
    private static FileDownloadManager instance = null;

    private DownloadManager dm;
    private final Context context;
    /**
     * Maps the system download ID to the file name, which is what observers see as
     * DownloadStatus.id.
     */
    private HashMap<Long, String> fileIds = new HashMap<Long, String>();
    /**
     * Holds one Downloader per file name; addDownload replaces entries and deleteDownload removes
     * them.
     */
    private HashMap<String, Downloader> downloaderMap = new HashMap<String, Downloader>();

    private boolean publicDownloadDir = true;
    /**
     * Directory used for existence checks, paths and deletes; setPublicDownloadDir keeps it in
     * step with publicDownloadDir.
     */
    private String downloadDir = null;

    /**
     * The default permits both Wi-Fi and mobile data; each request copies the value current when
     * it is built.
     */
    private int allowedNetworkTypeFlags = DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE;
    private boolean allowedOverRoaming = false;

    /**
     * Observers receive one of these per notification; id is the file name and progress is a
     * percentage from 0 to 100.
     */
    public static class DownloadStatus {
        public enum StatusType {
            NOT_STARTED,
            IN_PROGRESS,
            COMPLETE_SUCCESS,
            COMPLETE_FAILED,
            CANCELED,
            DELETED
        }

        // ID
        public String id;

        // Status
        public StatusType status;

        // Progress
        public float progress;
    }

    private class Downloader {
        private long downloadId;
        private ProgressUpdateRunnable progressUpdateRunnable;

        public Downloader(String url, String fileName) {
            this(url, fileName, null);
        }

        /**
         * Both the system request and the polling thread are created here, so building a
         * Downloader starts the download at once. The title is the file name and the destination
         * follows publicDownloadDir.
         */
        public Downloader(String url, String fileName, String description) {
            if (url != null && fileName != null) {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setTitle(fileName);
                if (description != null) {
                    request.setDescription(description);
                }
                request.setAllowedNetworkTypes(allowedNetworkTypeFlags);
                request.setAllowedOverRoaming(allowedOverRoaming);
                if (publicDownloadDir)
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                else
                    request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName);

                // The poller starts before downloadId is set; it first sleeps 750 ms, which is what
                // lets it query the real ID.
                progressUpdateRunnable = new ProgressUpdateRunnable();
                Thread t = new Thread(progressUpdateRunnable);
                t.start();

                // Null url or file name leaves downloadId at 0 and nothing is queued.
                downloadId = dm.enqueue(request);

                fileIds.put(downloadId, fileName);
            }
        }

        /**
         * Polls the system row for this download and publishes its status from a background
         * thread, so observers are called off the main thread.
         */
        private class ProgressUpdateRunnable implements Runnable {

            private float progress;
            /**
             * Cleared by close, which stops the loop after its current sleep and query.
             */
            private boolean running;

            public void setRunning(boolean running) {
                this.running = running;
            }

            public void run() {
                Cursor c = null;
                running = true;
                try {
                    do {
                        try {
                            Thread.sleep(750);
                        } catch (InterruptedException e) {
                            Log.w(android.util.Log.getStackTraceString(e));
                        }

                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(downloadId);
                        c = dm.query(query);
                        // A missing row publishes nothing and leaves progress at its previous
                        // value.
                        if (c.moveToFirst()) {
                            int sizeIndex = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                            int downloadedIndex = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                            int statusIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                            long size = c.getInt(sizeIndex);
                            long downloaded = c.getInt(downloadedIndex);
                            int status = c.getInt(statusIndex);
                            progress = 0;
                            // A total size of -1 means unknown and gives 0; otherwise 512 of 2048
                            // bytes gives 25.0.
                            if (size != -1) progress = downloaded * 100.0f / size;

                            String id = fileIds.get(downloadId);

                            DownloadStatus downloadStatus = new DownloadStatus();
                            downloadStatus.id = id;
                            // Paused counts as in progress; pending and any unlisted status count
                            // as not started.
                            switch (status) {
                                case (DownloadManager.STATUS_PAUSED):
                                case (DownloadManager.STATUS_RUNNING): {
                                    downloadStatus.status = DownloadStatus.StatusType.IN_PROGRESS;
                                }
                                break;
                                case (DownloadManager.STATUS_SUCCESSFUL): {
                                    downloadStatus.status = DownloadStatus.StatusType.COMPLETE_SUCCESS;
                                }
                                break;
                                case (DownloadManager.STATUS_FAILED): {
                                    downloadStatus.status = DownloadStatus.StatusType.COMPLETE_FAILED;
                                }
                                break;
                                case (DownloadManager.STATUS_PENDING): {
                                    downloadStatus.status = DownloadStatus.StatusType.NOT_STARTED;
                                }
                                break;

                                default: {
                                    downloadStatus.status = DownloadStatus.StatusType.NOT_STARTED;
                                }
                                break;
                            }
                            downloadStatus.progress = progress;

                            setChanged();
                            notifyObservers(downloadStatus);
                        }
                        c.close();

                        // The loop ends only when progress reaches 99 or close clears running; a
                        // final status such as failed does not stop it by itself.
                        if (progress >= 99) running = false;

                    } while (running);
                }
                catch (Exception e) {
                    // Any query failure ends polling, and the finally block closes a cursor left
                    // open.
                    Log.w(e.getMessage());
                }
                finally {
                    if (c != null && !c.isClosed()) c.close();
                }
            }
        }

        /**
         * Removes the download from the system service and drops the ID mapping; the poller keeps
         * running until close is called.
         */
        public void delete() {
            dm.remove(downloadId);
            fileIds.remove(downloadId);
        }

        /**
         * Uses the same mapping as the poller, but runs once on the caller's thread. If no row is
         * found, the returned status has a null id and status and a progress of 0.
         */
        public DownloadStatus getStatus() {
            Cursor c = null;
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            DownloadStatus downloadStatus = new DownloadStatus();
            try {
                c = dm.query(query);

                if (c.moveToFirst()) {
                    int sizeIndex = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                    int downloadedIndex = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                    int statusIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    long size = c.getInt(sizeIndex);
                    long downloaded = c.getInt(downloadedIndex);
                    int status = c.getInt(statusIndex);
                    float progress = 0;

                    if (size != -1) progress = downloaded * 100.0f / size;

                    downloadStatus.id = fileIds.get(downloadId);
                    switch (status) {
                        case (DownloadManager.STATUS_PAUSED):
                        case (DownloadManager.STATUS_RUNNING): {
                            downloadStatus.status = DownloadStatus.StatusType.IN_PROGRESS;
                        }
                        break;
                        case (DownloadManager.STATUS_SUCCESSFUL): {
                            downloadStatus.status = DownloadStatus.StatusType.COMPLETE_SUCCESS;
                        }
                        break;
                        case (DownloadManager.STATUS_FAILED): {
                            downloadStatus.status = DownloadStatus.StatusType.COMPLETE_FAILED;
                        }
                        break;
                        case (DownloadManager.STATUS_PENDING): {
                            downloadStatus.status = DownloadStatus.StatusType.NOT_STARTED;
                        }
                        break;

                        default: {
                            downloadStatus.status = DownloadStatus.StatusType.NOT_STARTED;
                        }
                        break;
                    }

                    downloadStatus.progress = progress;
                }
            }
            catch (Exception e) {
                Log.w(e.getMessage());
            }
            finally {
                if (c != null && !c.isClosed()) c.close();
            }
            return downloadStatus;
        }

        /**
         * Stops the poller only; the system download is left as it is.
         */
        public void close() {
            if (progressUpdateRunnable != null) {
                progressUpdateRunnable.setRunning(false);
            }
            progressUpdateRunnable = null;
        }
    }

    /**
     * The broadcast carries only the system ID, which is mapped back to the file name; an unknown
     * ID gives a null id.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case DownloadManager.ACTION_DOWNLOAD_COMPLETE: {
                    long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    Cursor c = dm.query(query);

                    String id = FileDownloadManager.this.fileIds.get(downloadId);
                    DownloadStatus status = new DownloadStatus();
                    status.id = id;
                    // Completion is reported as 100 whether the download succeeded or failed; if
                    // the row is gone, the status stays null.
                    status.progress = 100;
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            status.status = DownloadStatus.StatusType.COMPLETE_SUCCESS;
                        }
                        else {
                            status.status = DownloadStatus.StatusType.COMPLETE_FAILED;
                        }
                    }
                    c.close();
                    setChanged();
                    notifyObservers(status);
                }
                break;
            }
        }
    };

    /**
     * Registers the completion receiver on the given context; close unregisters it. Storage starts
     * at the public downloads directory.
     */
    protected FileDownloadManager(Context context) {
        this.context = context;
        this.dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

    public static FileDownloadManager getInstance(Context context) {
        if (context == null) return null;
        if (instance == null) {
            instance = new FileDownloadManager(context);
        }
        return instance;
    }

    /**
     * Changes both where new requests are saved and where getFilePath, downloadExists and deletes
     * look; downloads already queued are not moved.
     */
    public void setPublicDownloadDir(boolean publicDownloadDir) {
        this.publicDownloadDir = publicDownloadDir;
        if (publicDownloadDir)
            downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        else
            downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

    public void setAllowedNetworkTypes(int flags) {
        this.allowedNetworkTypeFlags = flags;
    }

    public void setAllowedOverRoaming(boolean allowedOverRoaming) {
        this.allowedOverRoaming = allowedOverRoaming;
    }

    /**
     * A path is returned only once the file is present in the current directory; otherwise the
     * result is null.
     */
    public String getFilePath(String fileName) {
        return (!downloadExists(fileName)) ? null : downloadDir + File.separator + fileName;
    }

    /**
     * An existing entry for the same file name is replaced and its poller closed.
     */
    public void addDownload(String url, String fileName, boolean overwrite) {
        if (url == null || fileName == null) return;

        // With overwrite, an existing file of the same name is deleted before the new request is
        // queued.
        if (overwrite) this.deleteFile(fileName);
        // The new Downloader is built, and so queued, before the old one is replaced. The old one
        // only has its poller stopped; its system download is not removed.
        Downloader old = downloaderMap.put(fileName, new Downloader(url, fileName));
        if (old != null) old.close();
    }

    private void deleteFile(String fileName) {
        FileUtils.delete(downloadDir, fileName);
    }

    public void deleteDownload(String url, String fileName) {
        if (url == null || fileName == null) return;
        Downloader d = downloaderMap.get(fileName);
        if (d != null) {
            // delete removes the system download and close stops its poller.
            d.delete();
            d.close();
        }
        downloaderMap.remove(fileName);
        // The file is deleted and DELETED is published even when no Downloader or file existed.
        deleteFile(fileName);

        DownloadStatus status = new DownloadStatus();
        status.id = fileName;
        status.status = DownloadStatus.StatusType.DELETED;

        setChanged();
        notifyObservers(status);
    }

    public DownloadStatus getStatus(String fileName) {
        Downloader d = downloaderMap.get(fileName);
        // Null when no download was added under that name.
        return (d != null) ? d.getStatus() : null;
    }

    public void cancelDownload(String url, String fileName) {
        deleteDownload(url, fileName);
    }

    public boolean downloadExists(String fileName) {
        return (fileName == null) ? false : FileUtils.exists(downloadDir, fileName);
    }

    /**
     * Unregisters the completion receiver and stops every poller; the entries stay in the maps and
     * the shared instance is kept.
     */
    public void close() {
        context.unregisterReceiver(receiver);
        Iterator it = downloaderMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            Downloader d = (Downloader) pair.getValue();
            d.close();
        }
    }
}
