package com.taldavan.circuitsafari;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;

import androidx.preference.PreferenceManager;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import app.tasks.TextDocumentWriter;
import localdrive.LocalDriveServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import static com.taldavan.circuitsafari.UserActions.answer;
import static com.taldavan.circuitsafari.UserActions.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Drive sync from the main screen: sign in, then files go up to the Drive server and come back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi",
        shadows = {DriveSyncTest.ShadowGoogleSignIn.class, DriveSyncTest.ShadowGoogleAuthUtil.class})
public class DriveSyncTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /*
     * What Play services does on a device and Robolectric leaves out: its sign-in screen keeps the
     * account signed in (the library caches it at first use, so a test cannot store it where the
     * library reads it), and it hands out a token for that account.
     */
    @Implements(GoogleSignIn.class)
    public static class ShadowGoogleSignIn {
        static GoogleSignInAccount account;

        @Implementation
        protected static GoogleSignInAccount getLastSignedInAccount(Context context) {
            return account;
        }

        @Resetter
        public static void reset() {
            account = null;
        }
    }

    @Implements(GoogleAuthUtil.class)
    public static class ShadowGoogleAuthUtil {
        @Implementation
        protected static String getToken(Context context, String accountName, String scope) {
            return "token of " + accountName;
        }
    }

    @Test
    public void signsInAndSyncsBothWays() throws Exception {
        LocalDriveServer server = new LocalDriveServer(folder.getRoot(), 0);
        try {
            Application app = RuntimeEnvironment.getApplication();
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(SynchronizerService.DRIVE_ROOT_URL, server.getRootUrl()).commit();
            AndroidRuntime.provideServices();
            FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
            settle();
            SynchronizerService sync = activity.synchronizerService;
            // A file put on the Drive server, as from another device.
            Drive drive = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), null)
                    .setRootUrl(server.getRootUrl()).setApplicationName("test").build();
            String id = drive.files().create(new File().setName("bench.txt"),
                    new ByteArrayContent("text/plain", "first".getBytes(StandardCharsets.UTF_8))).execute().getId();

            // Nobody signed in: Synchronize opens the sign-in screen; the account it signs in is then the app's.
            shadowOf(activity).clickMenuItem(R.id.synchronize);
            Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
            ShadowGoogleSignIn.account = GoogleSignInAccount.fromAccount(new Account("ada@example.com", "com.google"));
            shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent());
            settle();
            assertEquals("ada@example.com", sync.userName);
            // The sign-in's sync brings the server's file into the fresh store.
            assertEquals("first", cached(sync, id));

            // A file created in the store reaches the server.
            activity.pendingContents = "note";
            activity.simulatorService.saveFile(activity, sync.rootFileId, "note.txt", "", "text/plain", "", 0,
                    new TextDocumentWriter(activity));
            answer("note.txt");
            settle();
            shadowOf(activity).clickMenuItem(R.id.synchronize);
            settle();
            List<File> remote = drive.files().list().setQ("not trashed").execute().getFiles();
            assertEquals(activity.simulatorService.logger.lines.toString(), 2, remote.size());
            assertEquals("note.txt", remote.get(1).getName());
            assertEquals("note", new String(drive.files().get(remote.get(1).getId()).executeMediaAsInputStream()
                    .readAllBytes(), StandardCharsets.UTF_8));

            // Changed on the server, as from another device, it comes back into the store.
            drive.files().update(id, new File(), new ByteArrayContent("text/plain", "second".getBytes(StandardCharsets.UTF_8)))
                    .execute();
            shadowOf(activity).clickMenuItem(R.id.synchronize);
            settle();
            assertEquals("second", cached(sync, id));
        } finally {
            server.stop();
        }
    }

    /** The content of the store's copy of the server's file. */
    private static String cached(SynchronizerService sync, String remoteId) throws java.io.IOException {
        long localId = DatabaseUtils.longForQuery(sync.getDatabase(), "SELECT id FROM FileMetadata WHERE remoteId = ?",
                new String[]{remoteId});
        return new String(Files.readAllBytes(sync.getCacheFile(localId).toPath()), StandardCharsets.UTF_8);
    }
}
