/*
 * A plain-text editor whose buffer lives in a private file, while the current file name, drive id
 * and MIME type are kept in default shared preferences. onCreate binds two services, and
 * initializeEditor runs once both connections have delivered their binders. It then shares one
 * database between them, builds the toolbar, replays any activity result that arrived early and
 * loads the buffer. Picker results are stored in onActivityResult, survive recreation through the
 * saved instance state, and are acted on by processPendingRequest once the services are ready.
 * Edits are written by a background thread that merges rapid saves through pendingSave, and a
 * preference flag set during startup detects a crash before loading finished.
 */
package com.taldavan.circuitsafari;

import androidx.preference.PreferenceManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.tasks.CopyEditFileTask;
import app.tasks.EditTextFileLoader;
import app.tasks.EditorLoadClickListener;
import app.tasks.EditorTextWatcher;
import app.tasks.ExampleFileLoader;
import app.tasks.FileContentLoader;
import app.tasks.FindTextAction;
import app.tasks.ImageButtonAdapter;
import app.tasks.MenuAction;
import app.tasks.NewDocumentAction;
import app.tasks.OpenFileAction;
import app.tasks.SaveCopyAction;
import app.tasks.SaveFileAction;
import app.tasks.TextUtil;
import app.tasks.UnsavedChangesListener;
import app.db.schema.DatabaseHelper;
import app.circuit.view.SingleChoiceAdapter;

import app.util.PreconditionUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class EditTextFileActivity extends Activity {

    /**
     * Stores the simulator service and starts the editor only if the synchronizer is already
     * connected; whichever connection completes second triggers initializeEditor.
     */
    public ServiceConnection simulatorConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            SimulatorService.SimulatorBinder _binder = (SimulatorService.SimulatorBinder) binder;
            simulatorService = _binder.getService();
            if (synchronizerService == null) {
                return;
            }
            initializeEditor(EditTextFileActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            simulatorService = null;
        }
    };

    public ServiceConnection synchronizerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            SynchronizerService.LocalBinder _binder = (SynchronizerService.LocalBinder) binder;
            synchronizerService = _binder.getService();
            if (simulatorService == null) {
                return;
            }
            initializeEditor(EditTextFileActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            synchronizerService = null;
        }
    };

    public boolean servicesReady;
    public SimulatorService simulatorService;
    public SynchronizerService synchronizerService;
    public EditText contentEditor;
    public TextView fileNameView;
    public String fileName;
    public long driveId;
    public String mimeType;
    public FullscreenActivity.ToolbarItem menuAction;
    public RecyclerView toolbarRecyclerView;
    public int toolbarBackgroundColor;
    public int buttonSize;

    public String cachedContents = "";

    /**
     * Snapshot of the buffer queued for the background writer; only the contents are kept.
     */
    public class PendingSave {
        public String contents;

        public PendingSave(String fileName_, String mimeType_, Long driveId_, String contents_) {
            contents = contents_;
        }
    }

    /**
     * Holds the newest unwritten snapshot, or null when no writer thread has work left;
     * saveContentsInBackground and its thread hand snapshots over through it.
     */
    public AtomicReference<PendingSave> pendingSave = new AtomicReference<PendingSave>();

    /**
     * True from initializeEditor until clearStartupCrashFlag resets the stored crash preference.
     */
    public boolean startupCrashPending;

    /**
     * Switches to an empty unsaved document: name, MIME type and drive id are reset and persisted,
     * and the empty buffer is written out. persistFileInfo needs the simulator service to be bound
     * first.
     */
    public static void resetDocument(EditTextFileActivity activity) {
        activity.fileName = "New text file.txt";
        activity.mimeType = "text/plain";
        activity.fileNameView.setText(activity.fileName);
        activity.contentEditor.setText("");
        activity.driveId = 0;
        activity.persistFileInfo();
        activity.saveContentsInBackground();
    }

    /**
     * Runs once both services are bound. The crash key is read and then set to true before any
     * loading, and it stays true until clearStartupCrashFlag runs. A crash during loading
     * therefore leaves it set, and the next start asks whether to clear the document instead of
     * loading it.
     */
    public static void initializeEditor(EditTextFileActivity activity) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean startupCrashed = preferences.getBoolean("EditTextStartupCrasheKey", false);
        SharedPreferences.Editor editor = preferences.edit();
        // commit writes synchronously, so the flag is on disk before loading can bring the process
        // down.
        editor.putBoolean("EditTextStartupCrasheKey", true).commit();
        activity.startupCrashPending = true;
        activity.servicesReady = true;
        DatabaseHelper database = activity.simulatorService.databaseHelper;
        // The simulator's database is used first, then the synchronizer's, and a new helper only
        // when neither has one. Both services then hold the same instance.
        if (database == null) {
            database = activity.synchronizerService.database;
        }
        if (database == null) {
            database = new DatabaseHelper(activity);
        }
        activity.simulatorService.databaseHelper = database;
        activity.synchronizerService.database = database;
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(activity);
        // Without a signed-in account the user name is the empty string; an account whose email is
        // null fails the state check below.
        String userName =
                (signInAccount == null ? "" : signInAccount.getEmail());
        PreconditionUtils.checkState(userName != null);
        SimulatorService simulatorService_1 = activity.simulatorService;
        simulatorService_1.userName = userName;
        simulatorService_1.loadAccountIds();
        activity.synchronizerService.userName = userName;
        activity.synchronizerService.loadRootFileId();
        activity.toolbarRecyclerView = (RecyclerView) activity
                .findViewById(R.id.edit_text_file_toolbar_recycler_view);
        FullscreenActivity.ToolbarItem[] images = {
                activity.menuAction = new MenuAction(
                        activity, activity,
                        R.drawable.ic_menu_moreoverflow_normal_holo_dark, "Menu"),
                new NewDocumentAction(activity, activity, R.drawable.new_document, "New"),
                new OpenFileAction(activity, activity, R.drawable.open, "Open"),
                new SaveFileAction(activity, activity, R.drawable.save, "Save"),
                new SaveCopyAction(activity, activity, R.drawable.save_as, "Save as"),
                new FindTextAction(activity, activity, R.drawable.search, "Search")
        };
        SingleChoiceAdapter imageAdapter = new ImageButtonAdapter(activity, activity, images);
        imageAdapter.singleSelection = false;
        activity.toolbarRecyclerView.setAdapter(imageAdapter);
        activity.toolbarRecyclerView.requestLayout();
        SharedPreferences preferences_1 = PreferenceManager.getDefaultSharedPreferences(activity);
        try {
            // The preference is a string. Values from 15 to 60 are taken as dp and converted to
            // pixels, so 40 on a screen with density 2 gives 80 px. Out-of-range or non-numeric
            // values only show a message and leave buttonSize unchanged.
            int buttonSize = Integer.parseInt(preferences_1.getString("button_size", "40"));
            if (buttonSize >= 15 && buttonSize <= 60) {
                activity.buttonSize = Math.round(
                        TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, buttonSize, activity.getResources().getDisplayMetrics()));
            } else {
                SimulatorService.showMessage("Invalid button size");
            }
        } catch (NumberFormatException e) {
            SimulatorService.showMessage("Invalid number");
        }
        // The toolbar and the status bar share this color.
        activity.toolbarBackgroundColor = preferences_1.getInt("toolbar_background_color", 0xE0606060);
        activity.toolbarRecyclerView.setBackgroundColor(activity.toolbarBackgroundColor);
        activity.findViewById(R.id.edit_text_file_status_bar).setBackgroundColor(activity.toolbarBackgroundColor);
        // Attached here, after the services exist, rather than in onCreate.
        activity.contentEditor.addTextChangedListener(new EditorTextWatcher(activity));
        // A result that reached onActivityResult before the services were ready is handled now.
        if (activity.requestCode != 0) {
            activity.processPendingRequest();
        }
        // The dialog cannot be cancelled, so one of its two buttons must be chosen; loadDocument
        // is not called from here in that case.
        if (startupCrashed) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage("CircuitSafari's text editor crashed on last startup - clear document?")
                    .setCancelable(false)
                    .setPositiveButton("OK", new UnsavedChangesListener(activity))
                    .setNegativeButton("Cancel", new EditorLoadClickListener(activity));
            builder.create().show();
        } else {
            activity.loadDocument();
        }
    }

    /**
     * Resets the stored crash flag at most once per startup, guarded by startupCrashPending.
     */
    public void clearStartupCrashFlag() {
        if (startupCrashPending) {
            startupCrashPending = false;
            SharedPreferences.Editor editor =
                    PreferenceManager.getDefaultSharedPreferences(EditTextFileActivity.this).edit();
            editor.putBoolean("EditTextStartupCrasheKey", false).commit();
        }
    }

    public class OverflowMenuListener implements PopupMenu.OnMenuItemClickListener {

        public OverflowMenuListener() {
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            int itemId = menuItem.getItemId();
            // Request code 3 is later read through processPendingRequest. Code 2 opens the example
            // picker on the example subcircuits directory with an empty MIME type list.
            if (itemId == R.id.open) {
                startActivityForResult(PreconditionUtils.createOpenIntent("*/*"), 3);
            } else if (itemId == R.id.examples) {
                Intent intent = new Intent(getBaseContext(), SelectExampleActivity.class);
                intent.putStringArrayListExtra("MimeTypes", new ArrayList<String>());
                intent.putExtra("Directory", "example subcircuits");
                startActivityForResult(intent, 2);
            }
            return true;
        }
    }

    /**
     * Acts on the stored requestCode and resultCode. Code 1 adopts the pending drive id, name and
     * MIME type and runs CopyEditFileTask. Code 2 loads an example with no drive id and a MIME
     * type derived from its name, and code 3 reads the chosen URI. A canceled result only shows a
     * message. requestCode is reset to 0 afterwards so the same result is never handled twice, and
     * any other code is simply cleared.
     */
    public final void processPendingRequest() {
        if (requestCode == 1) {
            if (resultCode != RESULT_OK) {
                SimulatorService.showMessage("Open canceled");
            } else {
                driveId = pendingDriveId;
                fileName = pendingFileName;
                mimeType = pendingMimeType;
                persistFileInfo();
                String home = getFilesDir().toString();
                String fileContentsPath = home + "/EditTextFileContents";
                simulatorService.runWithProgress(this,
                        "Loading file contents...", new CopyEditFileTask(this));
            }
        } else if (requestCode == 2) {
            if (resultCode != RESULT_OK) {
                SimulatorService.showMessage("Select example canceled");
            } else {
                fileName = pendingFileName;
                mimeType = TextUtil.mimeTypeOf(fileName);
                // Examples are not drive files, so the id is reset to 0.
                driveId = 0;
                persistFileInfo();
                simulatorService.runWithProgress(this,
                        "Loading file contents...", new ExampleFileLoader(this));
            }
        } else if (requestCode == 3) {
            if (resultCode != RESULT_OK) {
                SimulatorService.showMessage("Edit file canceled");
            } else {
                simulatorService.runWithProgress(this,
                        "Reading text file...", new EditTextFileLoader(this));
            }
        }
        requestCode = 0;
    }

    /**
     * Last activity result, kept until the services are ready; 0 means nothing is pending.
     */
    public int requestCode;
    public int resultCode;
    public Uri fileUri;
    public String pendingFileName;
    public String pendingMimeType;
    public long pendingDriveId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores a result that may have arrived before the activity was recreated, so it is
        // still processed once the services connect.
        if (savedInstanceState != null) {
            fileUri = savedInstanceState.getParcelable("URI");
            requestCode = savedInstanceState.getInt("RequestCode");
            resultCode = savedInstanceState.getInt("ResultCode");
            pendingFileName = savedInstanceState.getString("FileName", "");
            pendingMimeType = savedInstanceState.getString("MimeType", "");
            pendingDriveId = savedInstanceState.getLong("DriveId", 0);
        }
        setContentView(R.layout.edit_text_file_layout);
        contentEditor = (EditText) findViewById(R.id.edit_text);
        fileNameView = (TextView) findViewById(R.id.file_name);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(EditTextFileActivity.this);
        // The last document's name, drive id and MIME type come back from preferences, defaulting
        // to an unsaved "New text file.txt" of type text/plain.
        fileName = preferences.getString("EditTextFileName", "New text file.txt");
        fileNameView.setText(fileName);
        driveId = preferences.getLong("EditTextDriveId", 0);
        mimeType = preferences.getString("EditTextMimeType", "text/plain");
        synchronizerService = null;
        simulatorService = null;
        Intent synchronizerServiceIntent = new Intent(this, SynchronizerService.class);
        // Both bindings complete asynchronously and in either order; see the connection callbacks.
        bindService(synchronizerServiceIntent, synchronizerConnection, BIND_AUTO_CREATE);
        Intent serviceIntent = new Intent(this, SimulatorService.class);
        bindService(serviceIntent, simulatorConnection, BIND_AUTO_CREATE);
    }

    /**
     * Writes name, drive id and MIME type to default preferences with a synchronous commit. The
     * simulator service is used as the Context, so it must be bound first.
     */
    public void persistFileInfo() {
        String _fileName = fileName;
        long _driveId = driveId;
        String _mimeType = mimeType;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(simulatorService).edit();
        editor.putString("EditTextFileName", _fileName);
        editor.putLong("EditTextDriveId", _driveId);
        editor.putString("EditTextMimeType", _mimeType);
        editor.commit();
    }

    /**
     * Returns a stream over the buffer file, or an empty stream when the file does not exist yet,
     * such as before the first save; the caller closes it.
     */
    public final InputStream openContentsStream() {
        File contentsFile = new File(getFilesDir().toString() + "/EditTextFileContents");
        if (!contentsFile.exists()) {
            return new ByteArrayInputStream(new byte[0]);
        }
        try {
            return new FileInputStream(contentsFile);
        } catch (FileNotFoundException e) {
            throw new AssertionError();
        }
    }

    /**
     * Only MIME types in textMimeTypes are loaded into the editor. For any other type a message
     * says the file is in the buffer, and the crash flag is cleared at once since nothing is
     * loaded.
     */
    public final void loadDocument() {
        boolean load =
                EditTextFileActivity.textMimeTypes.contains(mimeType);
        if (load) {
            simulatorService.runWithProgress(this, "Loading file contents...", new FileContentLoader(this));
        } else {
            contentEditor.setText("The contents of \"" +
                    fileName + "\" is in the buffer. "
                    + "Choose save or save as to save the file in "
                    + "the project directory.");
            EditTextFileActivity.this.clearStartupCrashFlag();
        }
    }

    /**
     * Queues the editor's current text, and starts a writer thread only when no snapshot was
     * pending. If one was already queued, getAndSet replaces it and the running thread writes the
     * newer text, so a burst of edits causes fewer writes. Non-text MIME types are never saved.
     */
    public final void saveContentsInBackground() {
        boolean save = EditTextFileActivity.textMimeTypes.contains(mimeType);
        if (save) {
            PendingSave previousSave = pendingSave.getAndSet(new PendingSave(
                    fileName, mimeType, driveId, contentEditor.getText().toString()));
            if (previousSave == null) {

                new Thread(new Runnable() {
                    public void run() {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                        PendingSave saved = null;
                        // The loop ends only when the reference still holds the snapshot just
                        // written, clearing it to null. On the first pass saved is null while the
                        // reference is not, so a write happens. If another save replaced the
                        // snapshot meanwhile, compareAndSet fails and the newer one is written
                        // next.
                        while (!pendingSave.compareAndSet(saved, null)) {
                            saved = pendingSave.get();
                            Activity activity = EditTextFileActivity.this;
                            long startTime = System.nanoTime();
                            OutputStream outputStream;
                            try {
                                File filesDir = new File(activity.getFilesDir().toString() +
                                        "/EditTextFileContents");
                                // Opening a FileOutputStream replaces the buffer file's previous
                                // contents.
                                outputStream = new FileOutputStream(filesDir);
                            } catch (FileNotFoundException e) {
                                throw new AssertionError();
                            }
                            PrintWriter contentWriter = new PrintWriter(outputStream);
                            contentWriter.print(saved.contents);
                            // PrintWriter does not throw on write errors, so checkError reports
                            // them, and the message is shown on the UI thread.
                            if (contentWriter.checkError()) {
                                EditTextFileActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        SimulatorService.showMessage("Could not write text buffer");
                                    }
                                });
                            }
                            contentWriter.close();
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                                throw new AssertionError();
                            }
                        }
                    }
                }).start();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode_, int resultCode_, Intent data) {
        // The codes are stored even for canceled results, so processPendingRequest can report the
        // cancel.
        requestCode = requestCode_;
        resultCode = resultCode_;
        if (requestCode_ == 1) {
            if (resultCode_ == RESULT_OK) {
                pendingDriveId = data.getLongExtra("DriveId", 0);
                pendingFileName = data.getStringExtra("FileName");
                pendingMimeType = data.getStringExtra("MimeType");
            }
        } else if (requestCode_ == 2) {
            if (resultCode_ == RESULT_OK) {
                pendingFileName = data.getStringExtra("FileName");
            }
        } else if (requestCode_ == 3) {
            if (resultCode_ == RESULT_OK) {
                fileUri = data.getData();
            }
        }
        // Until initializeEditor has run, the result waits in these fields and is handled there.
        if (servicesReady) {
            processPendingRequest();
        }
        super.onActivityResult(requestCode_, resultCode_, data);
    }

    @Override
    public void onDestroy() {
        // Releases both services bound in onCreate.
        unbindService(synchronizerConnection);
        unbindService(simulatorConnection);
        servicesReady = false;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a pending result survives recreation and is restored in onCreate.
        outState.putParcelable("URI", fileUri);
        outState.putInt("RequestCode", requestCode);
        outState.putInt("ResultCode", resultCode);
        outState.putString("FileName", pendingFileName);
        outState.putLong("DriveId", pendingDriveId);
        outState.putString("MimeType", pendingMimeType);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * MIME types whose contents are loaded into and saved from the editor.
     */
    public static final List<String> textMimeTypes = Arrays.asList(
            "text/plain", "text/csv", "text/html", "application/x-kicad-pcb");

}
