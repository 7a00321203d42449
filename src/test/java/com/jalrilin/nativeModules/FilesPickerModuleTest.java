/*
 * Exercises FilesPickerModule through the FilesPickerExample host under Robolectric. One test
 * uploads a picked file to the attachments stub, run as a child java process, and matches the JSON
 * it answers with. The others check permission handling, results that must be ignored, and a null
 * answer when no server runs.
 */
package com.jalrilin.nativeModules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FilesPickerModuleTest {
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh host with an empty
     * answers list.
     */
    final FilesPickerExample host = new FilesPickerExample();

    /** Its CR LF "--" is where an empty multipart boundary would cut it. */
    static File picked() throws Exception {
        // Twelve ASCII bytes, so a complete upload makes the server report size 12, which equals
        // file.length().
        return Files.write(Files.createTempFile("picked", ".txt"), "one\r\n--two\r\n".getBytes()).toFile();
    }

    @Test
    public void uploadsThePickedFileAndPassesTheServersAnswerToTheCallback() throws Exception {
        Process server = new ProcessBuilder("java", "stubs/AttachmentsServer.java").start();
        try {
            // If the process dies at once, for example because port 3000 is taken, this returns -1
            // instead of blocking.
            server.getInputStream().read(); // till it says it listens
            host.start(true, "token");
            // Taking this entry gives the request code the module chose, which is then handed back
            // to pick.
            ShadowActivity.IntentForResult picker = shadowOf(host.activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
            assertEquals("*/*", picker.intent.getType());
            File file = picked();
            host.pick(file, picker.requestCode);
            String answer = (String) host.answer(30000);
            assertTrue(answer, answer.matches("\\{\"class\":\"Project\",.*\"size\":" + file.length() + "}"));
        } finally {
            server.destroy();
            server.waitFor();
        }
    }

    @Test
    public void withoutThePermissionOnlyAsksForIt() throws Exception {
        host.start(false, "token");
        ShadowActivity activity = shadowOf(host.activity);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                activity.getLastRequestedPermission().requestedPermissions);
        // Besides the permission request, one activity for result with code 3104 was recorded. The
        // next assertion shows nothing else started, so the picker never opened.
        assertEquals(3104, activity.getNextStartedActivityForResult().requestCode);
        assertNull(activity.getNextStartedActivityForResult());
        assertEquals("no answer", host.answer(200));
    }

    @Test
    public void otherRequestCodesCancelledAndGonePicksUploadNothing() throws Exception {
        host.start(true, "token");
        host.pick(picked(), 1);
        host.context.onActivityResult(host.activity, 3103, Activity.RESULT_CANCELED, null);
        host.context.onActivityResult(host.activity, 3103, Activity.RESULT_OK, new Intent().setData(MediaStore.Files.getContentUri("external", 9)));
        assertEquals("no answer", host.answer(2000));
    }

    @Test
    public void passesNullWhenTheServerCannotBeReached() throws Exception {
        host.start(true, "token");
        host.pick(picked(), 3103);
        // Null means the callback fired with a null argument; a callback that never fired would
        // give "no answer" instead.
        assertNull(host.answer(30000));
    }
}
