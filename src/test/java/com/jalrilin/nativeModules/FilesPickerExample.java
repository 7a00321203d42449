package com.jalrilin.nativeModules;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.facebook.react.bridge.ReactApplicationContext;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Stand-in for React Native's part, under Robolectric, with its media provider as the gallery. */
@RunWith(RobolectricTestRunner.class)
public class FilesPickerExample {
    ReactApplicationContext context;
    Activity activity;
    final List<Object> answers = new ArrayList<>();

    @Test
    public void run() throws Exception {
        start(true, System.getProperty("token", ""));
        pick(new File(System.getProperty("pick")), FilesPickerModule.FILES_PICKER_CODE);
        System.out.println(answer(30000));
    }

    /** Creates the module and an activity as React Native does, then calls it as JS does. */
    void start(boolean granted, String token) {
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        FilesPickerModule module = (FilesPickerModule) new FilesPickerPackage().createNativeModules(context).get(0);
        activity = Robolectric.setupActivity(Activity.class);
        context.onHostResume(activity);
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        module.getFiles(token, args -> answers.add(args[0]));
    }

    /** The gallery: stores the file as a media entry and hands it back as a result. */
    void pick(File file, int requestCode) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        Uri uri = context.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            Files.copy(file.toPath(), out);
        }
        context.onActivityResult(activity, requestCode, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Runs the main looper, where the upload ends, until the callback fires or time is up. */
    Object answer(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; answers.isEmpty() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return answers.isEmpty() ? "no answer" : answers.get(0);
    }
}
