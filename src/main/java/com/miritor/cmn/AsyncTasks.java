/*
 * Holds base AsyncTask classes for background work. SendAsyncTask runs a blocking session send.
 * AsyncUploadTask posts a file with credentials as multipart form data over HTTP, returning the
 * server's JSON reply or null. While the request runs, a timer polls the entity's transferred
 * length and publishes a percentage every half second. Subclasses handle the results on the UI
 * thread.
 */
package com.miritor.cmn;

import android.os.AsyncTask;

import com.miritor.cmn.ses.CustomMultiPartEntity;
import com.miritor.cmn.ses.SesData;
import com.miritor.cmn.ses.SesManager;
import com.miritor.message.etc.ChatManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class AsyncTasks {
    /**
     * Only the first argument is sent; SesManager.sendWithWait blocks on the background thread and
     * its result is handed to onPostExecute.
     */
    public abstract static class SendAsyncTask extends AsyncTask <SesData, Void, SesData> {
        @Override
        protected SesData doInBackground(SesData... args) {
            return SesManager.sendWithWait(args[0]);
        }
    }

    /**
     * One task per message; msgId identifies the upload, taken directly or from the message
     * object.
     */
    public abstract static class AsyncUploadTask extends AsyncTask <Object, Integer, JSONObject> {
        // Common Used
        protected String msgId;
        protected ChatManager.MsgObj msgObj;

        // File Upload
        protected HttpClient httpClient;
        protected CustomMultiPartEntity multiEntity;
        /**
         * Total body length measured before sending; getProgressPercent divides by it.
         */
        protected long totalLen;

        protected String userId;
        protected String userPass;
        protected File file;
        protected String type;
        protected String mimeType;

        protected Timer progressTimer;

        public AsyncUploadTask(String msgId) {
            this.msgId = msgId;
        }

        public AsyncUploadTask(ChatManager.MsgObj msgObj) {
            this.msgObj = msgObj;
            this.msgId = msgObj.getMsgId();
        }

        public String getId() {
            return this.msgId;
        }

        /**
         * Returns null when the file is missing, the status is not 200 or any exception is thrown
         * inside the try.
         */
        @Override
        protected JSONObject doInBackground(Object... params) {
            JSONObject upJson = null;

            // Expects exactly this order: user id, password, type, File, MIME type. These casts
            // run before the try, so a wrong type or a short array throws out of this method
            // instead of returning null.
            userId = (String)params[0];
            userPass = (String)params[1];
            type = (String)params[2];
            file = (File)params[3];
            mimeType = (String)params[4];

            FdrUtil.log("AsyncUploadTask: userId=" + userId
                    + ", type=" + type
                    + ", file=" + file
                    + ", mimeType=" + mimeType);

            if (file.exists() == false) {
                upJson = null;
            } else {
                try {
                    multiEntity = new CustomMultiPartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                    Map<String, String> hs = new HashMap<String, String>();
                    String key;
                    String val;

                    // The three text fields go into a HashMap, so their order in the body is not
                    // fixed.
                    hs.put("USERID", userId);
                    hs.put("USERPASS", userPass);
                    hs.put("TYPE", type);

                    for (Map.Entry<String, String> entry: hs.entrySet()) {
                        key = entry.getKey();
                        val = entry.getValue();

                        multiEntity.addPart(key, new StringBody(val));
                    } // for

                    multiEntity.addPart("FILE", new FileBody(file, mimeType));

                    totalLen = multiEntity.getContentLength();
                    FdrUtil.log("AsyncUploadTask: totalLen=" + totalLen);

                    HttpParams hparam = new BasicHttpParams();
                    hparam.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
                    // Connect and read timeouts are both 7000 ms.
                    HttpConnectionParams.setConnectionTimeout(hparam, 7000);
                    HttpConnectionParams.setSoTimeout(hparam, 7000);
                    httpClient = new DefaultHttpClient(hparam);

                    HttpPost httpPost = new HttpPost("https://img.uploads.example/upload.php");
                    // The timer starts before execute so progress is reported while the body
                    // streams out; this method does not stop it, and stopProgressTimer does.
                    startProgressTimer();
                    httpPost.setEntity(multiEntity);
                    HttpResponse response = httpClient.execute(httpPost);
                    int status = response.getStatusLine().getStatusCode();

                    // Any other status leaves upJson null.
                    if (status == 200) {
                        String serverResponse = EntityUtils.toString(response.getEntity()).trim();

                        FdrUtil.log("AsyncUploadTask: status=" + status + ", serverResponse=" + serverResponse);

                        upJson = new JSONObject(serverResponse);
                    }
                } catch (Exception e) {
                    upJson = null;

                    FdrUtil.log(e);
                }
            } // if

            return upJson;
        }

        /**
         * Example: totalLen 2000 and transLen 500 gives 25; 1999 gives 99, since the cast
         * truncates. Equal lengths return exactly 100 without float rounding.
         */
        final int getProgressPercent(long transLen) {
            float p = 0;

            if (transLen == 0) {
                p = 0;
            } else if (transLen == totalLen) {
                p = 100;
            } else {
                p = ((float)transLen / totalLen) * 100;
            }

            return (int)p;
        }

        private void startProgressTimer() {
            // A daemon timer, so it does not keep the process alive; it first fires at once and
            // then every 500 ms.
            progressTimer = new Timer(true);
            progressTimer.schedule(new TimerTask() {
                public void run() {
                    long transLen = multiEntity.getTransLen();
                    publishProgress(getProgressPercent(transLen));
                }}, 0, 500);
        }

        /**
         * Needs startProgressTimer to have run, because progressTimer is dereferenced without a
         * null check.
         */
        public void stopProgressTimer() {
            progressTimer.cancel();
            progressTimer.purge();
            progressTimer = null;
        }
    }
}
