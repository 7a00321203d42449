/*
 * Lets JavaScript pick a file and upload it. getFiles stores the token and callback in static
 * fields, checks the storage permission and opens a picker whose result arrives in
 * onActivityResult. That method turns the picked URI into a file path and starts an UploadTask,
 * which posts the file as multipart form data on a background thread. The task reads the shared
 * static context and callback, so its result string, or null, goes to the callback stored by the
 * latest getFiles call.
 */
package com.jalrilin.nativeModules;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.GiglancerHQ.R;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class FilesPickerModule extends ReactContextBaseJavaModule implements ActivityEventListener {
    private static String LOG_TAG = "FilesPicker";
    /**
     * Static so the nested UploadTask can reach resources and the callback without a module
     * reference; each new module instance overwrites it.
     */
    static ReactApplicationContext mReactContext;
    /**
     * Request codes that mark this module's picker result and permission request; only the picker
     * code is matched in onActivityResult.
     */
    public static int FILES_PICKER_CODE = 3103;
    public static int FILES_PICKER_PERMISSION_CODE = 3104;
    private static String user_token = "";
    static Callback callback;

    public FilesPickerModule(ReactApplicationContext myreactcontext) {
        super(myreactcontext);
        mReactContext = myreactcontext;
        myreactcontext.addActivityEventListener(this);
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under the log tag's value, FilesPicker.
        return LOG_TAG;
    }

    @ReactMethod
    public void getFiles(String user_token, Callback callback) {
        // Assigning through this still writes the static fields, so a later call replaces the
        // token and callback of an earlier pick still in progress.
        this.user_token = user_token;
        this.callback = callback;
        checkStoragePermission();
    }

    private void checkStoragePermission() {
        // The picker opens on this path only when the permission is already granted; otherwise
        // only a permission request is made here.
        if (ActivityCompat.checkSelfPermission(mReactContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            getFiles();
        }
        else{
            String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // With no foreground activity nothing happens, and the callback is never invoked.
            if(getCurrentActivity()!=null){
                ActivityCompat.requestPermissions(getCurrentActivity(), permissions, FILES_PICKER_PERMISSION_CODE);
            }
        }
    }

    public void getFiles() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        // The wildcard MIME type lets the picker offer content of any type.
        intent.setType("*/*");
        if (getCurrentActivity() != null) {
            getCurrentActivity().startActivityForResult(intent, FILES_PICKER_CODE);
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // The result code is not checked; null data or a null URI ends handling here without
        // invoking the callback.
        if (requestCode == FILES_PICKER_CODE) {
            Log.e(LOG_TAG, "Came");
            if (data != null) {
                Uri uri = null;
                uri = data.getData();
                String s = "";
                if (uri != null) {
                    s = uri.toString();
                    Log.e(LOG_TAG, "Came" + s);
                    // resolve the picked content URI to a file path via the _data column
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = mReactContext.getContentResolver().query(uri, filePathColumn, null, null, null);
                    if (cursor != null) {
                        try {
                            // The boolean result is ignored: on an empty cursor the getString
                            // below throws, the catch logs it, and no upload starts.
                            cursor.moveToFirst();
                            Log.e("Cursur", cursor.toString());

                            // getColumnIndexOrThrow throws if the provider returns no _data
                            // column, which the catch also logs.
                            String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                            Log.e("onActivityResult: ", filePath);
                            // Execute returns at once, so this catch covers resolving the path
                            // and starting the task. Upload errors are handled inside it.
                            new UploadTask(filePath, user_token).execute();
                        } catch (Exception e) {
                            Log.e("failed to upload", "" + e);
                        } finally {
                            // Closing in finally releases the cursor whether the path lookup
                            // succeeds or throws.
                            cursor.close();
                        }
                    }
                }

            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    private static class UploadTask extends AsyncTask<String, Void, String> {
        File file;
        String project_id = "";
        String user_id = "";
        String file_path = "";
        String user_token = "";

        public UploadTask(String file_path, String user_token) {
            this.file_path = file_path;
            this.user_token = user_token;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            // The base comes from a string resource; with token abc the URL ends in
            // /api/v1/attachments?class=Project&token=abc.
            String httpPostUrl = mReactContext.getResources().getString(R.string.getlancer_bidding_url) + "/api/v1/attachments?class=Project&token=" + user_token;
            String response = null;
            try {
                HttpClient client = new DefaultHttpClient();                    // http client
                HttpPost post = new HttpPost(httpPostUrl);
                MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, null);
                // If the file part fails, the error is logged and no POST is sent.
                try {
                    file = new File(file_path);
                    // A missing path or a directory is turned into an exception here rather than
                    // at send time.
                    if (!file.isFile()) throw new FileNotFoundException(file_path);
                    FileBody fileBody = new FileBody(file);
                    multipartEntity.addPart("file", fileBody);
                    Log.e("Capture Pic", file.getAbsolutePath());
                } catch (Exception e) {
                    Log.e("File Error", "" + e);
                    e.printStackTrace();
                    // Rethrowing passes control to the outer catch, so no request is sent and
                    // response stays null.
                    throw e;
                }
                post.setEntity(multipartEntity);
                HttpResponse httpResponse = client.execute(post);       // response
                // The whole response body is read into a string, whatever the HTTP status.
                response = EntityUtils.toString(httpResponse.getEntity());
                client.getConnectionManager().shutdown();
            } catch (Exception e) {
                Log.e("Server Error", "" + e);
                e.printStackTrace();
            }
            // Null after any failure, such as a bad path or a network error; otherwise the raw
            // response body.
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.e(LOG_TAG, "onPostExecute: " + result);

            // Runs on the main thread after doInBackground; the guard skips the call when no
            // callback was ever stored.
            if (callback != null) {
                callback.invoke(result);
            }
        }
    }
}
