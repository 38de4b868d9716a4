/*
 * Downloads the file named in each intent into app-private storage and records its progress and
 * status in DB. onHandleIntent copies the extras into fields shared with the inner Downloader
 * task. startDownload runs that task and blocks on its latch. The task inserts a row, streams the
 * bytes, and writes progress at each whole-percent rise. It then passes the file to encrypter and
 * sets status to complete, or to corrupted on any exception. Finally it broadcasts
 * "download.receiver".
 */
package com.nortarel.app.Service;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.annotation.Nullable;

import com.nortarel.app.Database.DB;
import com.nortarel.app.Library.Encrypter;
import com.nortarel.app.Library.Utility;
import com.nortarel.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;

public class DownloadService extends IntentService {
    /**
     * Set true while bytes are being read and reset to false on every exit from doInBackground.
     */
    boolean isDownloading = false;
    DB db;
    Utility utility;
    /**
     * Filled anew by each intent and read directly by Downloader, whose doInBackground ignores the
     * params passed to execute.
     */
    String fileName, filePath, fileType, fileId;
    Encrypter encrypter = new Encrypter();

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        utility = new Utility(this);
        db = new DB(this);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // The intent and its extras must be non-null, and fileId must parse as an int for every
        // later database call.
        fileName = intent.getExtras().getString("fileName");
        filePath = intent.getExtras().getString("filePath");
        fileId = intent.getExtras().getString("fileId");
        startDownload();
    }


    public void startDownload() {
        Downloader downloader = new Downloader();
        downloader.execute(fileId, fileName, filePath);
        // The service stops and the next intent overwrites the fields once onHandleIntent
        // returns, so this waits until the task has finished.
        try {
            downloader.finished.await();
        } catch (InterruptedException e) {
            utility.logger(e.toString());
        }
    }


    public class Downloader extends AsyncTask<String, String, String> {
        boolean isErrorOccured = false;
        /**
         * Counted down once, at the end of onPostExecute, so startDownload returns only after the
         * final status and broadcast.
         */
        CountDownLatch finished = new CountDownLatch(1);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            utility.logger("Download " + fileId + " Started");

            try {
                db.open();
                // A JSONException here is only logged, and the download still goes ahead.
                db.insertProduct(Integer.parseInt(fileId));
                db.close();
            } catch (JSONException e) {
                utility.logger(e.toString());
            }
        }

        @Override
        protected String doInBackground(String... params) {
            isErrorOccured = false;
            isDownloading = true;
            String encryptedFile;
            int count;
            OutputStream output = null;
            InputStream input = null;
            HttpURLConnection conn = null;
            try {
                // For fileId "12" and a URL ending in video.mp4, the target is
                // filesDir/download_folder/12.mp4. A URL without a dot makes substring throw,
                // which ends in corrupted status.
                encryptedFile = new File(getFilesDir(), getString(R.string.download_folder)).getAbsolutePath() + "/" + fileId + filePath.substring(filePath.lastIndexOf('.'));
                output = new FileOutputStream(encryptedFile);
                URL url = new URL(filePath);
                conn = (HttpURLConnection) url.openConnection();

                conn.connect();
                // Any non-200 response is routed into the catch block below, so the row is marked
                // corrupted.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("Connection Interrupted");

                int lengthOfFile = conn.getContentLength();
                input = conn.getInputStream();
                int progress = 0,
                        total = 0;
                byte data[] = new byte[4096];
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // With lengthOfFile 200000 and total 4096, this is 4096/200000*100 = 2.048,
                    // which truncates to 2.
                    int newProg = (int) (total / (double) lengthOfFile * 100.0);
                    output.write(data, 0, count);
                    // Only touch the database when the whole percentage grows
                    if (newProg > progress) {
                        progress = newProg;
                        db.open();
                        db.updateProductProgress(Integer.parseInt(fileId), String.valueOf(progress));
                        db.updateProductStatus(Integer.parseInt(fileId), "download");
                        db.close();
                    }
                }

                isDownloading = false;
                // Runs only after the stream is fully read, on the already written file, with the
                // key from utility.
                encrypter.encryptFile(utility.getSecretKey(), encryptedFile, false);

            } catch (Exception e) {
                utility.logger(e.toString());
                isErrorOccured = true;
                isDownloading = false;
                db.open();
                db.updateProductStatus(Integer.parseInt(fileId), "corrupted");
                db.close();
            } finally {
                // Close or disconnect failures are only logged and never change the download
                // status.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                    conn.disconnect();
                } catch (Exception e) {
                    utility.logger(e.toString());
                }
                isDownloading = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            utility.logger("Download " + fileId + " Finished");

            if (!isErrorOccured) {
                db.open();
                db.updateProductProgress(Integer.parseInt(fileId), "100");
                db.updateProductStatus(Integer.parseInt(fileId), "complete");
                db.close();
            }
            // Sent on success and on failure alike, so receivers must read the status from DB.
            Intent intent = new Intent();
            intent.setAction("download.receiver");
            sendBroadcast(intent);
            // Kept last so the waiting handler thread resumes only after the database writes and
            // the broadcast.
            finished.countDown();
        }
    }
}
