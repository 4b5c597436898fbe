/*
 * Checks that an error the app logs reaches the crash log file in the app's files directory, and
 * that a long run of large Log.e writes keeps the file within Constants.MAX_CRASHLOG_FILELENGTH
 * while keeping the newest entry. It then checks that the file can be uploaded through
 * NetworkHandler in two steps and comes back with the same name and size. Each test gets a new
 * StandIn in setUp, and tearDown stops its server.
 */
package cz.lanrito.octopus.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.StandIn;
import cz.lanrito.octopus.activity.FirstRunActivity;
import cz.lanrito.octopus.network.NetworkHandler;
import cz.lanrito.octopus.network.UploadCompletedListener;
import cz.lanrito.octopus.network.UploadFileCompletedListener;
import cz.lanrito.octopus.objects.UploadedFile;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    private StandIn standIn;
    /**
     * Resolved when the instance is built. JUnit builds a new instance for each test, so the path
     * always points at the current Robolectric application.
     */
    private final File crashLog = new File(RuntimeEnvironment.getApplication().getFilesDir(), Constants.CRASHLOG_FILENAME);

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
    }

    @After
    public void tearDown() {
        standIn.server.stop();
    }

    private String crashLogText() throws Exception {
        return new String(Files.readAllBytes(crashLog.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void errorsGoToTheCrashLogWithinItsLengthAndItCanBeSentToTheServer() throws Exception {
        // A failed login is an error the app logs.
        standIn.logIn("anna", "wrong", "", "");
        // The toast shows that the failed login has been handled. Without this wait, the log could
        // be read before the error is written.
        StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(crashLogText().contains("AuthFailureError"));

        String line = "x".repeat(10000);
        // Forty lines of about 10,000 characters each make roughly 400,000 characters in all.
        // Checking the length after every write shows the limit holds at each step, not only at
        // the end.
        for (int i = 0; i < 40; i++) {
            Log.e("LogTest", i + line);
            assertTrue(crashLog.length() <= Constants.MAX_CRASHLOG_FILELENGTH);
        }
        assertTrue(crashLogText().contains("39" + line));

        // Sent as its caller would: the file record first, then its content.
        FirstRunActivity login = standIn.logIn("anna", "anna123", "", "");
        // The uploads below start only after the successful login has opened its next activity.
        StandIn.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        NetworkHandler network = ((OctopusApplication) RuntimeEnvironment.getApplication()).getNetworkHandler();
        // Taken before the upload, so the size the server reports can be checked against the bytes
        // on disk at that moment.
        long length = crashLog.length();
        AtomicReference<String> uploaded = new AtomicReference<>();
        network.uploadCrashLogFile(Constants.CRASHLOG_FILENAME, new UploadCompletedListener() {
            @Override
            public void onUploadCompleted(UploadedFile file) {
                // The content goes to the record that was just created, found by its globalId.
                // Every success or failure path sets uploaded, so waitFor ends in each case.
                network.uploadFile(network.createURL("UploadedFile/" + file.getGlobalId() + "/Content"), crashLog,
                        new UploadFileCompletedListener() {
                            @Override
                            public void onUploadCompleted(String output) {
                                uploaded.set(output);
                            }

                            @Override
                            public void onUploadFailed(Exception error) {
                                uploaded.set(error.toString());
                            }
                        });
            }

            @Override
            public void onUploadFailed(Exception error) {
                uploaded.set(error.toString());
            }
        }, "LogTest");
        StandIn.waitFor(() -> uploaded.get() != null);
        JSONObject file = new JSONObject(uploaded.get()).getJSONObject("result");
        assertEquals(Constants.CRASHLOG_FILENAME, file.getString("name"));
        assertEquals(length, file.getLong("size"));
    }
}
