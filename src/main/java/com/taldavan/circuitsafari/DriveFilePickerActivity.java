/*
 * Lets the user browse folders of locally stored file metadata and either return one file or
 * folder to the caller or, in file-manager mode, act on a selection: move, copy, delete, rename,
 * compress, send, view or save a copy. The activity binds to SimulatorService in onResume, and
 * only when that connection arrives does it load the start folder, wire the buttons and run any
 * save that a document-creation result left pending. Row taps go through TouchHandler, which
 * either enters a folder or toggles the item in selectedFiles, while every edit of the search box
 * rebuilds filteredFiles from allFiles. Move and copy take two steps: a context-menu item records
 * sourceFolderId and operation, the user browses to a destination, and OK confirms and starts a
 * worker thread. The recursive copy, delete and zip helpers walk the FileMetadata table through
 * queryChildren.
 */
package com.taldavan.circuitsafari;

import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.core.view.GestureDetectorCompat;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.tasks.AppendStatusTask;
import app.tasks.CancelClickListener;
import app.tasks.CreateFolderTask;
import app.tasks.DeleteSelectedClickListener;
import app.tasks.DriveRefreshTask;
import app.tasks.FileExportTask;
import app.tasks.FileListAdapter;
import app.tasks.FileListLoadedListener;
import app.tasks.FileMoveTask;
import app.tasks.FileSaveTask;
import app.tasks.FormatInitTask;
import app.tasks.LoadFileNameTask;
import app.tasks.LoadFilesTask;
import app.tasks.LogEntryTask;
import app.tasks.NoOpTask2;
import app.tasks.ParentFolderQueryTask;
import app.tasks.ProgressDialogHelper;
import app.tasks.RefreshFilesRunnable;
import app.tasks.RenameClickListener;
import app.tasks.TextUtil;
import app.tasks.ZipSaveTask;
import app.db.schema.DatabaseHelper;
import app.db.schema.FileMetadataTable;

import app.util.PreconditionUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DriveFilePickerActivity extends Activity {
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a");
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a");
    public static final SimpleDateFormat dayFormat = new SimpleDateFormat("MMM dd, yyyy");
    /**
     * Folder whose contents are listed. It is 0 until onServiceConnected replaces it with the root
     * id. During a pending move or copy it is the destination being browsed, and OK or Cancel
     * resets it to sourceFolderId.
     */
    public long folderId;
    /**
     * Folder that was open when Move to... or Copy to... was chosen, so finishing or cancelling
     * the operation can go back to it.
     */
    public long sourceFolderId;
    /**
     * 0 when idle, 1 for a pending move and 2 for a pending copy, as set by onContextItemSelected;
     * hasPendingOperation compares it with 0.
     */
    public int operation;
    /**
     * Set from the FileManager extra. It hides OK and Cancel while no operation is pending and
     * stops a double tap from returning a result.
     */
    public boolean fileManagerMode;
    /**
     * -1 means no save is pending. Otherwise it is 0 (compress to zip) or 1 (save as), stored by
     * onActivityResult and consumed by performPendingSave, which sets it back to -1.
     */
    public int requestCode = -1;
    /**
     * Target of the pending save, taken from the document-creation result and kept across
     * recreation under the key URI.
     */
    public Uri fileUri;
    /**
     * MIME types the caller accepts. An empty list accepts any non-folder file, and the presence
     * of the folder type lets OK return the current folder when nothing is selected.
     */
    public List<String> mimeTypes;
    public String title;
    /**
     * True until the search box first gains focus; that first focus hides the soft keyboard once
     * and clears the flag.
     */
    public boolean keyboardPending;
    public boolean serviceConnected;
    /**
     * Destination folder name inserted into the move or copy confirmation message.
     */
    public String destinationName;
    public SimulatorService service;
    /**
     * Kept because the restore work happens later, in onServiceConnected, which uses it to tell a
     * fresh start from a recreated activity.
     */
    public Bundle savedState;
    /**
     * Set only in onCreate and onResume, so the service is bound at most once per activity
     * instance and unbound in onDestroy only if it was bound.
     */
    public boolean bound;

    public interface SelectionCallback {
        void onFilesSelected(Collection<DriveFileItem> items);
    }

    /**
     * Marker type for deleteFiles; that method casts it to
     * DeleteSelectedClickListener.DeleteContextImpl to reach the activity.
     */
    public interface DeleteContext {

    }

    /**
     * Complete listing of the current folder; filterFiles reads it each time it rebuilds
     * filteredFiles.
     */
    public Collection<DriveFileItem> allFiles = new ArrayList<>();
    /**
     * A HashSet that relies on DriveFileItem equality by id, so an item reloaded with the same id
     * still counts as the same selection.
     */
    public Collection<DriveFileItem> selectedFiles = new HashSet<>();
    public RecyclerView fileList;
    /**
     * Items of allFiles that match the search text. The adapter shows them, and Select all works
     * only on these.
     */
    public List<DriveFileItem> filteredFiles;
    /**
     * Per-key cache holding an icon and the set of views that display it.
     */
    public Map<String, ItemCache> thumbnailCache = new HashMap<>();

    /**
     * One FileMetadata row as shown in the list, plus its selection state; two items are equal
     * exactly when their ids match.
     */
    public static class DriveFileItem {
        public boolean selected;
        public long id;
        /**
         * Row view whose checked state mirrors selected. The select-all and clear paths check it
         * for null before use, so an item need not be bound to a row.
         */
        public SymbolPickerActivity.CheckableLayout checkView;
        public String name;
        /**
         * Upper-cased name used for sort order and for the case-insensitive name collisions in
         * zipFiles.
         */
        public String upperCaseName;
        /**
         * Scratch value filled by zipFiles: upperCaseName with any " (n)" suffix before the
         * extension removed.
         */
        public String displayName;
        public String mimeType;
        public String description;
        public long modifiedTime;
        public String iconLink;
        public String remoteId;
        /**
         * Scratch value filled by zipFiles: the n of a " (n)" suffix, or 0, and later the counter
         * that made the saved name unique.
         */
        public int duplicateIndex;

        public DriveFileItem(String name, String upperCaseName, String mimeType, String description, long id, String remoteId, long modifiedTime, String iconLink) {
            this.name = name;
            this.upperCaseName = upperCaseName;
            this.mimeType = mimeType;
            // Null descriptions become "" so filterFiles can lower-case and search them without a
            // null check.
            this.description = description != null ? description : "";
            this.id = id;
            this.remoteId = remoteId;
            this.modifiedTime = modifiedTime;
            this.iconLink = iconLink;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            DriveFileItem driveFileItem = (DriveFileItem) obj;
            // Only id takes part; name, selection and view are ignored, and hashCode hashes the
            // same single field to stay consistent.
            if (id != driveFileItem.id) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return Objects.hash(id);
        }
    }

    public class ItemCache {
        public Drawable icon;
        public Set<View> views = new HashSet<>();
    }
    /**
     * Hides the soft keyboard the first time the search box gains focus, while keyboardPending is
     * still true.
     */
    public View.OnFocusChangeListener focusListener =
            new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean focus) {
                    if (focus && keyboardPending) {
                        keyboardPending = false;
                        // Posted to the main looper instead of run inline, so the hide request
                        // runs after the current focus-change dispatch finishes.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Hide the keyboard
                                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            }
                        });
                    }
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the URI and request code are restored here; folder, operation and search text wait
        // for the service connection.
        this.savedState = savedInstanceState;
        bound = false;

        // restore state
        if (savedInstanceState != null) {
            fileUri = savedInstanceState.getParcelable("URI");
            requestCode = savedInstanceState.getInt("RequestCode");
        }

        FullscreenActivity.configureWindow(this);
        FullscreenActivity.configureSystemUi(this);
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, getResources().getDisplayMetrics());
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, getResources().getDisplayMetrics());
        setContentView(R.layout.landscape_drive_file_picker_layout);

        // Makes the first focus on the search box, which the layout may give on start, hide the
        // keyboard instead of showing it.
        keyboardPending = true;

        Intent intent = getIntent();
        intent.getBooleanExtra("IsTextFile", true);
        // 0 means no start folder was given; onServiceConnected then replaces it with the root
        // folder id.
        folderId = intent.getLongExtra("StartFolder", 0);

        EditText searchBox = (EditText)findViewById(R.id.file_search_box);
        searchBox.setOnFocusChangeListener(focusListener);
        title = intent.getStringExtra("Title");
        ((TextView)findViewById(R.id.title)).setText(title);

        mimeTypes = intent.getStringArrayListExtra("MimeTypes");

        ((EditText)findViewById(R.id.file_search_box)).addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                filterFiles(DriveFilePickerActivity.this);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        fileList = (RecyclerView) findViewById(R.id.file_list);
        // Needed so openSelectionMenu can open the context menu on the list through
        // openContextMenu(fileList).
        registerForContextMenu(fileList);

        fileManagerMode = intent.getBooleanExtra("FileManager", false);
        // With nothing selected, OK returns the current folder, so it starts enabled only when the
        // caller accepts folders.
        findViewById(R.id.ok_button).setEnabled(mimeTypes.contains("application/vnd.google-apps.folder"));
        findViewById(R.id.ok_button).setVisibility(fileManagerMode ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.cancel_button).setVisibility(fileManagerMode ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        // Skipped when onResume never bound, since unbinding a connection that was never bound
        // throws.
        if(bound) {
            unbindService(serviceConnection);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(!bound) {
            // BIND_AUTO_CREATE starts the service if needed. Work that needs it continues in
            // serviceConnection.onServiceConnected, not here.
            bindService(new Intent(this, SimulatorService.class), serviceConnection, BIND_AUTO_CREATE);
            bound = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // Folder, source folder and operation are saved so a pending move or copy survives
        // recreation; onServiceConnected reads them back.
        savedState.putLong("FolderId", folderId);
        savedState.putLong("SourceFolderId", sourceFolderId);
        savedState.putInt("Operation", operation);
        // The selection is stored as an array of item ids under Choices, since DriveFileItem
        // itself cannot go into a Bundle.
        long[] ids = new long[selectedFiles.size()];
        int i = 0;
        for(DriveFileItem item : selectedFiles) {
            ids[i++] = item.id;
        }
        savedState.putLongArray("Choices", ids);
        savedState.putString("SearchText",
                ((EditText)findViewById(R.id.file_search_box)).getText().toString());
        savedState.putParcelable("URI", fileUri);
        savedState.putInt("RequestCode", requestCode);
    }

    /**
     * Touch listener for one row. item must be set before any touch arrives, because every gesture
     * callback reads it without a null check.
     */
    public class TouchHandler implements View.OnTouchListener {
        public GestureDetectorCompat gestureDetector;
        public DriveFileItem item;

        public TouchHandler() {
            // The gesture listener only reacts to long press; taps and double taps come through
            // the double-tap listener set next.
            gestureDetector = new GestureDetectorCompat(DriveFilePickerActivity.this, new GestureListener());
            gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // A confirmed tap with the secondary mouse button opens the selection menu, as
                    // a long press does.
                    if(e.getButtonState() == MotionEvent.BUTTON_SECONDARY) {
                        TouchHandler.openSelectionMenu(TouchHandler.this);
                        return true;
                    }

                    // A folder is entered when nothing is selected, or when a move or copy is
                    // pending and the folder is not itself part of the selection. A selected
                    // folder is never entered during an operation.
                    if (item.mimeType.equals("application/vnd.google-apps.folder") &&
                            (selectedFiles.size() == 0 ||
                                    (hasPendingOperation() && !item.selected))) {
                        outerActivity().folderId = item.id;
                        outerActivity().findViewById(R.id.back_button).setEnabled(true);
                        // NoOpTask2 is passed as the step to run after the folder name has been
                        // loaded.
                        refreshFolder(NoOpTask2.INSTANCE);
                    } else if(!hasPendingOperation()) {
                        item.selected = !item.selected;
                        DriveFilePickerActivity activity = outerActivityFinal();
                        if (!item.selected) {
                            activity.selectedFiles.remove(item);
                        } else {
                            activity.selectedFiles.add(item);
                        }

                        item.checkView.setChecked(item.selected);
                        // Back stays disabled while anything is selected or while the root is
                        // shown.
                        findViewById(R.id.back_button).setEnabled(selectedFiles.size() == 0 &&
                                folderId != service.rootFileId);
                        updateOkButton();
                    }
                    return true;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    return false;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // OK is enabled when the caller accepts this item's type, or accepts any type
                    // and the item is not a folder.
                    findViewById(R.id.ok_button).setEnabled(outerActivityFinal().mimeTypes.contains(item.mimeType) ||
                            mimeTypes.isEmpty() && !item.mimeType.equals("application/vnd.google-apps.folder"));
                    // A double tap returns a result only in picker mode with no pending operation,
                    // and only when the item is unselected or is the sole selection. A double tap
                    // inside a larger selection is ignored.
                    if(!hasPendingOperation()&& !outerActivityFinal().fileManagerMode && (!item.selected || outerActivityFinal().selectedFiles.size() == 1)) {
                        if(outerActivityFinal().mimeTypes.contains(item.mimeType) ||
                                mimeTypes.isEmpty() && !item.mimeType.equals("application/vnd.google-apps.folder")) {
                            if (!item.selected) {
                                item.selected = true;
                                outerActivityFinal().selectedFiles.add(item);
                            }
                            // Returns the item's id, MIME type and name to the caller and closes
                            // the picker.
                            Intent intent = new Intent();
                            DriveFileItem selectedItem = item;
                            intent.putExtra("DriveId", selectedItem.id);
                            intent.putExtra("MimeType", selectedItem.mimeType);
                            intent.putExtra("FileName", selectedItem.name);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                    return true;
                }
            });
        }

        /**
         * A long press on an unselected item replaces the whole selection with that item. A long
         * press on an already selected item keeps a multi-item selection, so menu actions apply to
         * all of it.
         */
        public static void openSelectionMenu(TouchHandler handler) {
            if(!handler.outerActivity().hasPendingOperation()) {
                if (!handler.item.selected) {
                    handler.outerActivity().clearSelection();
                    handler.item.selected = true;
                    handler.item.checkView.setChecked(true);
                    handler.outerActivity().selectedFiles.add(handler.item);
                    handler.outerActivity().updateOkButton();
                    // Back is disabled because a selection now exists, matching the rule used in
                    // the tap handler.
                    handler.outerActivity().findViewById(R.id.back_button).setEnabled(false);
                }
                handler.outerActivity().openContextMenu(handler.outerActivity().fileList);
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Always reports the event as consumed, so the row gets the full gesture stream and
            // the detector sees every step.
            gestureDetector.onTouchEvent(event);
            return true;
        }

        /**
         * Only onLongPress does anything; every other callback returns false or is empty.
         */
        public class GestureListener implements GestureDetector.OnGestureListener {

            @Override
            public boolean onDown(MotionEvent motionEvent) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent motionEvent) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent motionEvent) {
                openSelectionMenu(TouchHandler.this);
            }

            @Override
            public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                return false;
            }
        }

        /**
         * Both helpers return the enclosing activity, for use from the static openSelectionMenu
         * and the anonymous listeners.
         */
        private DriveFilePickerActivity outerActivityFinal() {
            return DriveFilePickerActivity.this;
        }

        private DriveFilePickerActivity outerActivity() {
            return DriveFilePickerActivity.this;
        }
    }

    /**
     * Rebuilds filteredFiles from allFiles. The search text is lower-cased and split on single
     * spaces, and an item is kept only when each term occurs in its name or in its description.
     * For example, "rep 2" keeps "Report2.txt" and also keeps "Report.txt" whose description
     * contains "2". An empty box yields the single term "", which every string contains, so all
     * items are kept.
     */
    public static void filterFiles(DriveFilePickerActivity activity) {
        activity.filteredFiles = new ArrayList<>();

        String searchString = ((TextView)activity.findViewById(R.id.file_search_box)).getText().toString().toLowerCase(Locale.ENGLISH);
        String[] searchTerms = searchString.split(" ");
        for(DriveFileItem item : activity.allFiles) {
            boolean found = true;
            String fileName = item.name.toLowerCase(Locale.ENGLISH);
            String description = item.description.toLowerCase(Locale.ENGLISH);
            // Terms are tested independently, so one term may match the name and another the
            // description.
            for(String term : searchTerms) {
                if(!fileName.contains(term) && !description.contains(term)) {
                    found = false;
                }
            }
            if(found) {
                activity.filteredFiles.add(item);
            }
        }

        // A new adapter is built on every filter pass instead of updating the old one.
        FileListAdapter adapter = new FileListAdapter(activity, activity, activity.filteredFiles.toArray(new DriveFileItem[0]));
        activity.fileList.setAdapter(adapter);
        activity.fileList.requestLayout();
    }

    /**
     * Runs the setup that needs the service: database helper, account, root folder, then either a
     * fresh load or a restore of saved state.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder _service) {
            SimulatorService.SimulatorBinder binder = (SimulatorService.SimulatorBinder)_service;
            service = binder.getService();
            serviceConnected = true;

            // Link to the database helper
            DatabaseHelper helper;
            // The helper is created once and kept on the service, so later connections reuse the
            // same instance.
            if(service.databaseHelper == null) {
                helper = new DatabaseHelper(DriveFilePickerActivity.this);
                service.databaseHelper = helper;
            } else {
                helper = service.databaseHelper;
            }

            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(DriveFilePickerActivity.this);
            // With no signed-in account the user name is "". deleteFiles then removes rows
            // outright instead of marking them for remote deletion.
            String userName = account == null ? "" : account.getEmail();
            service.userName = userName;

            service.loadAccountIds();
            // A start folder of 0 falls back to the account's root, which loadAccountIds must have
            // set to a non-zero id.
            if (folderId == 0) {
                folderId = service.rootFileId;
                TextUtil.check(folderId != 0);
            }
            // Fresh start: clear the selection, load the folder with FormatInitTask as the
            // follow-up step, and wire the buttons.
            if(savedState == null) {
                // Remove the selections on startup
                if(operation != 1 && operation != 2) {
                    selectedFiles.clear();
                }
                refreshFolder(FormatInitTask.INSTANCE);
                setupButtons();
            } else {
                ((EditText) findViewById(R.id.file_search_box)).setText(savedState.getString("SearchText"));
                // Restore: during a pending operation the listing loaded is sourceFolderId's, not
                // the saved destination folderId.
                folderId = savedState.getLong("FolderId");
                operation = savedState.getInt("Operation");
                sourceFolderId = savedState.getLong("SourceFolderId");
                long loadFolderId = hasPendingOperation() ? sourceFolderId : folderId;
                FileListLoadedListener op = new FileListLoadedListener(DriveFilePickerActivity.this);
                service.runWithProgress(DriveFilePickerActivity.this, "Loading directory contents", new LoadFilesTask(
                        DriveFilePickerActivity.this, loadFolderId, op));
            }

            // A save result that arrived before the service connected is run now.
            // performPendingSave resets requestCode, so it runs once.
            if(requestCode != -1) {
                performPendingSave();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            service = null;
            serviceConnected = false;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // The parameter shadows the field, so the field is cleared and set again only for a
        // successful result.
        this.requestCode = -1;
        // Request codes 0 (Compress to...) and 1 (Save as...) both return the created document's
        // Uri.
        if(requestCode == 0 && resultCode == RESULT_OK ||
                requestCode == 1 && resultCode == RESULT_OK) {
            fileUri = data.getData();
        }

        if(resultCode == RESULT_OK) {
            this.requestCode = requestCode;
            // If the service is not connected yet, requestCode stays set and onServiceConnected
            // runs the save later.
            if(serviceConnected) {
                performPendingSave();
            }
        }
    }

    /**
     * Code 0 writes the selection as a zip archive (ZipSaveTask), and code 1 exports the single
     * selected file (FileExportTask), both to fileUri. Any other code does nothing, and
     * requestCode is reset either way.
     */
    public final void performPendingSave() {
        if(requestCode == 0) {
            try {
                // The display name comes from the target Uri and is used only in the progress
                // message and by the task.
                String fileName = PreconditionUtils.displayNameOf(this, fileUri);
                service.runWithProgress(this, "Saving " + fileName,
                        new ZipSaveTask(this, fileName));
            } catch (IOException e) {
                SimulatorService.showError("", e);
            }
        } else if(requestCode == 1) {
            try {
                String fileName = PreconditionUtils.displayNameOf(this, fileUri);
                service.runWithProgress(this, "Saving " + fileName,
                        new FileExportTask(this, fileName));
            } catch (IOException e) {
                SimulatorService.showError("", e);
            }
        }
        requestCode = -1;
    }

    /**
     * Called when a move or copy is cancelled. operation is already 0 by then, so the selection is
     * cleared before the folder reloads.
     */
    public static void resetSelection(DriveFilePickerActivity activity) {
        if(activity.operation != 1 && activity.operation != 2) {
            activity.selectedFiles.clear();
        }
        activity.refreshFolder(FormatInitTask.INSTANCE);
    }

    /**
     * Sets Back and OK for the current folder, then loads its name through LoadFileNameTask, which
     * is handed nextStep to run afterwards.
     */
    public final void refreshFolder(Runnable nextStep) {
        findViewById(R.id.back_button).setEnabled(folderId != service.rootFileId);
        // OK is enabled if folders are acceptable or an operation is pending, since then OK
        // confirms the destination.
        findViewById(R.id.ok_button).setEnabled(mimeTypes.contains("application/vnd.google-apps.folder") || hasPendingOperation());
        service.runWithProgress(this, "Getting folder name...", new LoadFileNameTask(this, nextStep));
    }

    /**
     * Builds the menu from the current selection. Items are added in label order, and their ids
     * are dispatched in onContextItemSelected. Get info and Rename need exactly one selected item;
     * Save as, Send and View also need that item to be a non-folder.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(0, 7, 0, "Clear selection");
        menu.add(0, 8, 0, "Compress to...");
        menu.add(0, 2, 0, "Copy to...");
        menu.add(0, 3, 0, "Delete");
        if(selectedFiles.size() == 1) {
            menu.add(0, 6, 0, "Get info");
        }
        menu.add(0, 1, 0, "Move to...");
        if(selectedFiles.size() == 1) {
            menu.add(0, 5, 0, "Rename");
        }
        if(selectedFiles.size() == 1 && !"application/vnd.google-apps.folder".equals(selectedFiles.iterator().next().mimeType)) {
            menu.add(0, 10, 0, "Save as...");
        }
        menu.add(0, 4, 0, "Select all");
        if(selectedFiles.size() == 1 && !"application/vnd.google-apps.folder".equals(selectedFiles.iterator().next().mimeType)) {
            menu.add(0, 9, 0, "Send");
        }
        if(selectedFiles.size() == 1 && !"application/vnd.google-apps.folder".equals(selectedFiles.iterator().next().mimeType)) {
            menu.add(0, 11, 0, "View");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch(item.getItemId()) {
            case 1:
                // Move to...
                sourceFolderId = folderId;
                operation = 1;
                ((Button)findViewById(R.id.ok_button)).setText("Move");
                findViewById(R.id.cancel_button).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.title)).setText("Select destination");
                findViewById(R.id.back_button).setEnabled(folderId != service.rootFileId);
                findViewById(R.id.ok_button).setEnabled(true);
                findViewById(R.id.ok_button).setVisibility(View.VISIBLE);
                return true;
            case 2:
                // Copy to...
                sourceFolderId = folderId;
                operation = 2;
                ((Button)findViewById(R.id.ok_button)).setText("Copy");
                findViewById(R.id.cancel_button).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.title)).setText("Select destination");
                findViewById(R.id.back_button).setEnabled(folderId != service.rootFileId);
                findViewById(R.id.ok_button).setEnabled(true);
                findViewById(R.id.ok_button).setVisibility(View.VISIBLE);
                return true;
            case 3:
                // Delete
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // The message names the file when one is selected: "File notes.txt will be
                    // deleted". Three items give "3 files will be deleted".
                    builder.setMessage((selectedFiles.size() == 1 ? "File " +
                            selectedFiles.iterator().next().name :
                                    selectedFiles.size() + " files") +
                                    " will be deleted").setPositiveButton(
                            "OK",
                            new DeleteSelectedClickListener(this)).setNegativeButton("Cancel", new CancelClickListener(this));
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                return true;
            case 4:
                // select all
                for(DriveFileItem fileItem : filteredFiles) {
                    if(!fileItem.selected) {
                        fileItem.selected = true;
                        if(fileItem.checkView != null) {
                            fileItem.checkView.setChecked(true);
                        }
                        selectedFiles.add(fileItem);

                    }
                }
                updateOkButton();
                return true;
            case 5:
                // rename file
                {
                    // Rename and Get info use the only selected item, since the menu offers them
                    // only when exactly one is selected.
                    DriveFileItem selected = selectedFiles.iterator().next();
                    final EditText edittext = new EditText(this);
                    edittext.setSingleLine();
                    edittext.setText(selected.name);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Enter new file name").setView(edittext).setPositiveButton("OK", new RenameClickListener(this, edittext, selected));
                    builder.create().show();
                }
                return true;
            case 6:
                // Get info
                {
                    DriveFileItem selected = selectedFiles.iterator().next();
                    Intent infoIntent = new Intent(getBaseContext(), GetInfoActivity.class);
                    infoIntent.putExtra("FileName", selected.name);
                    infoIntent.putExtra("Description", selected.description);
                    infoIntent.putExtra("MimeType", selected.mimeType);
                    infoIntent.putExtra("ModifiedTime", selected.modifiedTime);
                    // The size shown is the length of the item's local cached file.
                    infoIntent.putExtra("FileSize", service.getLocalFile(selected.id).length());
                    startActivity(infoIntent);
                }
                return true;
            case 7:
                // Clear selection
                clearSelection();
                return true;
            case 8:
                // Compress to...
                {
                    Uri uri = null;
                    // One item gives its name with the extension stripped plus ".zip", for example
                    // "circuit.txt" becoming "circuit.zip" if stripExtension returns "circuit".
                    // Several items give "archive.zip".
                    String defaultFileName =
                            selectedFiles.size() == 1 ? TextUtil.stripExtension(selectedFiles.iterator().next().name) + ".zip" :
                                    "archive.zip";
                    intent = PreconditionUtils.createSaveIntent(uri, defaultFileName, "application/zip");
                    // Request code 0 routes the returned Uri to ZipSaveTask through
                    // onActivityResult and performPendingSave.
                    startActivityForResult(intent, 0);
                }
                return true;
            case 9:
                // Send
                {
                    DriveFileItem item1 = selectedFiles.iterator().next();
                    File orig = service.getLocalFile(item1.id);
                    // Files are first copied into a "shared" directory under the app's files dir,
                    // because the FileProvider URI is built from that copy.
                    String fileName = getFilesDir().getAbsolutePath() + "/shared/";

                    File exportDir = new File(fileName);
                    if (!exportDir.exists()) {
                        exportDir.mkdir();
                    }

                    // resolveSharedFile returns null if the item name would resolve outside the
                    // shared directory; the menu action then ends without sending anything.
                    File tempFile = resolveSharedFile(exportDir, item1.name);
                    if (tempFile == null) {
                        return true;
                    }
                    try {
                        // Copies the cached content to the shared copy. An IO failure is turned
                        // into an AssertionError.
                        TextUtil.copyStream(new FileInputStream(orig), new FileOutputStream(tempFile));
                    } catch (IOException e) {
                        throw new AssertionError();
                    }

                    // The authority is the package name plus ".myfileprovider" and must match the
                    // provider declared for the app.
                    Uri fileUri = androidx.core.content.FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".myfileprovider", tempFile);
                    grantUriToApps(fileUri);

                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, item1.name);
                    String type = item1.mimeType;
                    shareIntent.setType(type);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    startActivity(Intent.createChooser(shareIntent, "Send file to:"));
                }
                return true;
            case 10:
                {
                    DriveFileItem item1 = selectedFiles.iterator().next();

                    intent = PreconditionUtils.createSaveIntent(null,
                            item1.name, item1.mimeType);
                    // Request code 1 routes the returned Uri to FileExportTask.
                    startActivityForResult(intent, 1);
                }
                return true;
            case 11:
                {
                    final DriveFileItem item1 = selectedFiles.iterator().next();
                    File orig = service.getLocalFile(item1.id);
                    String fileName = getFilesDir().getAbsolutePath() + "/shared/";

                    File exportDir = new File(fileName);
                    if (!exportDir.exists()) {
                        exportDir.mkdir();
                    }

                    File tempFile = resolveSharedFile(exportDir, item1.name);
                    if (tempFile == null) {
                        return true;
                    }
                    try {
                        TextUtil.copyStream(new FileInputStream(orig), new FileOutputStream(tempFile));
                    } catch (IOException e) {
                        throw new AssertionError();
                    }

                    String token = getApplicationContext().getPackageName() + ".myfileprovider";
                    Uri fileUri = androidx.core.content.FileProvider.getUriForFile(this, token, tempFile);
                    grantUriToApps(fileUri);
                    Intent fileIntent = new Intent();
                    fileIntent.setAction(android.content.Intent.ACTION_VIEW);
                    String type = item1.mimeType;
                    fileIntent.setDataAndType(fileUri, type);
                    // Sets read permission on the view intent itself, in addition to the grants
                    // from grantUriToApps.
                    fileIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(fileIntent, "View file with:"));
                }
                return true;
        }

        // Reached only for an id that this activity never adds to the menu.
        throw new AssertionError();
    }

    /**
     * Resolves name inside dir and returns null if the canonical path leaves dir or cannot be
     * computed. The separator is appended before the prefix test, so a sibling such as "shared2"
     * does not pass as being inside "shared". For example, "../x" resolves to a path outside
     * ".../shared/" and yields null.
     */
    private static File resolveSharedFile(File dir, String name) {
        try {
            File file = new File(dir, name);
            String base = dir.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(base)) {
                return null;
            }
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Grants read access on fileUri to the package of each activity that the query intent resolves
     * to.
     */
    public final void grantUriToApps(Uri fileUri) {
        Intent resInfoIntent = new Intent();
        PackageManager pm = getPackageManager();
        List<ResolveInfo> resInfoList = pm.queryIntentActivities(resInfoIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resInfo : resInfoList) {
            String packageName = resInfo.activityInfo.packageName;
            grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    /**
     * True while a move (1) or copy (2) waits for a destination.
     */
    public final boolean hasPendingOperation() {
        return operation != 0;
    }

    /**
     * During an operation, OK is enabled and visible. Otherwise, with exactly one item selected,
     * OK depends on that item's type; with none, it depends on folders being accepted; with
     * several, it is disabled.
     */
    public final void updateOkButton() {
        if(hasPendingOperation()) {
            findViewById(R.id.ok_button).setEnabled(true);
            findViewById(R.id.ok_button).setVisibility(View.VISIBLE);
        } else {
            if(selectedFiles.size() == 1) {
                String mimeType = selectedFiles.iterator().next().mimeType;
                findViewById(R.id.ok_button).setEnabled(mimeTypes.contains(mimeType) ||
                        mimeTypes.isEmpty() &&
                                !mimeType.equals("application/vnd.google-apps.folder"));
                findViewById(R.id.ok_button).setVisibility(fileManagerMode ? View.INVISIBLE : View.VISIBLE);
            } else {
                findViewById(R.id.ok_button).setEnabled(selectedFiles.size() == 0 &&
                        mimeTypes.contains("application/vnd.google-apps.folder"));
                findViewById(R.id.ok_button).setVisibility(fileManagerMode ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    /** The OK button: ends a move or copy (its dialog's Listener), or returns the choice. */
    public abstract class FolderLoader implements View.OnClickListener {
        /**
         * Reference to the enclosing activity, for code that holds a FolderLoader.
         */
        public final DriveFilePickerActivity outer = DriveFilePickerActivity.this;

        /** OK of the move or copy confirmation: runs FileMoveTask or FileSaveTask. */
        public abstract class Listener implements DialogInterface.OnClickListener {
            /**
             * Reference to the enclosing FolderLoader, for code that holds the dialog listener.
             */
            public final FolderLoader outer = FolderLoader.this;
        }
    }

    /** The new folder button: asks for a name, then runs CreateFolderTask. */
    public abstract class Navigator implements View.OnClickListener {
        /**
         * Reference to the enclosing activity, for code that holds a Navigator.
         */
        public final DriveFilePickerActivity activity = DriveFilePickerActivity.this;

        /** OK of the folder name dialog. */
        public abstract class CreateFolderClickListener implements DialogInterface.OnClickListener {
            /**
             * Reference to the enclosing Navigator, handed to CreateFolderTask as the listener
             * instance.
             */
            public final Navigator navigator = Navigator.this;
        }
    }

    /** The back button: goes to the parent folder (ParentFolderQueryTask). */
    public abstract class FolderNavigator implements View.OnClickListener {
        /**
         * Reference to the enclosing activity, handed to ParentFolderQueryTask as the listener
         * instance.
         */
        public final DriveFilePickerActivity activity = DriveFilePickerActivity.this;
    }

    /**
     * Attaches the OK, Cancel, new-folder and back handlers. In the code here it is called from
     * onServiceConnected only on a fresh start.
     */
    public final void setupButtons() {
        findViewById(R.id.ok_button).setOnClickListener(new FolderLoader() {
            @Override
            public void onClick(View v) {
                if(hasPendingOperation()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DriveFilePickerActivity.this);
                    // The operation and destination are captured before folderId and operation are
                    // reset, because the dialog's OK handler runs later and must still see them.
                    final int op = operation;
                    final long target = folderId;
                    // The view goes back to the source folder before asking. Cancelling the dialog
                    // therefore abandons the operation, since operation is already 0.
                    folderId = sourceFolderId;
                    operation = 0;
                    builder.setMessage((selectedFiles.size() == 1 ? "File " +
                            selectedFiles.iterator().next().name :
                                selectedFiles.size() + " files") +
                                " will be " + (op == 2 ? "copied" : "moved") + " to " + destinationName).setPositiveButton("OK", new Listener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // User clicked OK button
                            switch(op) {
                                case 1: {
                                    DriveFilePickerActivity activity = DriveFilePickerActivity.this;
                                    // A copy of the selection goes to the worker, because
                                    // selectedFiles is cleared right after the thread starts.
                                    HashSet<DriveFileItem> files = new HashSet<>(selectedFiles);
                                    long destination = target;
                                    RefreshFilesRunnable onDone = new RefreshFilesRunnable(this);
                                    SQLiteDatabase database = activity.service.writableDatabase();
                                    ProgressDialogHelper progress = new ProgressDialogHelper(activity);
                                    progress.message = "";
                                    AlertDialog progressDialog = progress.dialog;
                                    if (progressDialog != null) {
                                        progressDialog.setMessage("");
                                    }
                                    progress.show(2);
                                    progress.setCancelable(false);
                                    progress.dialog.show();
                                    // The move runs on a new thread with the writable database;
                                    // RefreshFilesRunnable is passed as the completion step.
                                    new Thread(new FileMoveTask(activity, files, progress, database, destination, onDone)).start();
                                }
                                break;
                                case 2: {
                                    DriveFilePickerActivity activity = DriveFilePickerActivity.this;
                                    HashSet<DriveFileItem> files = new HashSet<>(selectedFiles);
                                    long destination = target;
                                    CopyContext copyContext = new CopyContext() {
                                    };
                                    DriveRefreshTask onDone = new DriveRefreshTask(this);
                                    SQLiteDatabase database = activity.service.writableDatabase();
                                    ProgressDialogHelper progress = new ProgressDialogHelper(activity);
                                    progress.message = "";
                                    AlertDialog progressDialog = progress.dialog;
                                    if (progressDialog != null) {
                                        progressDialog.setMessage("");
                                    }
                                    progress.show(2);
                                    progress.setCancelable(false);
                                    progress.dialog.show();
                                    // The copy runs on a new thread through FileSaveTask, labelled
                                    // "Copying", with DriveRefreshTask as the completion step.
                                    new Thread(new FileSaveTask(activity, database, "Copying", files, destination,
                                            copyContext, progress, onDone)).start();
                                }
                                    break;
                                default:
                                    throw new AssertionError();
                            }
                            // Selection flags and the set are cleared at once, while the worker
                            // holds its own copy.
                            for(DriveFileItem item : selectedFiles) {
                                item.selected = false;
                            }
                            selectedFiles.clear();
                        }
                    })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    final AlertDialog dialog = builder.create();
                    ((Button) findViewById(R.id.ok_button)).setText("Ok");
                    findViewById(R.id.cancel_button).setVisibility(fileManagerMode ? View.INVISIBLE : View.VISIBLE);
                    ((TextView) findViewById(R.id.title)).setText(title);
                    // Reloads the source folder, and the confirmation dialog is shown only after
                    // that load finishes.
                    refreshFolder(() -> dialog.show());
                } else {
                    Intent intent = new Intent();
                    // With nothing selected, only the current folder id is returned; MimeType and
                    // FileName are left out.
                    if (selectedFiles.size() == 0) {
                        intent.putExtra("DriveId", folderId);
                    } else {
                        DriveFileItem item = selectedFiles.iterator().next();
                        intent.putExtra("DriveId", item.id);
                        intent.putExtra("MimeType", item.mimeType);
                        intent.putExtra("FileName", item.name);
                    }

                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel during an operation drops it and returns to the source folder. Otherwise
                // it ends the picker with RESULT_CANCELED.
                if(hasPendingOperation()) {
                    folderId = sourceFolderId;
                    operation = 0;
                    ((Button)findViewById(R.id.ok_button)).setText("Ok");
                    findViewById(R.id.cancel_button).setVisibility(fileManagerMode ? View.INVISIBLE : View.VISIBLE);
                    ((TextView)findViewById(R.id.title)).setText(title);
                    resetSelection(DriveFilePickerActivity.this);
                } else {
                    Intent intent = new Intent();
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }
            }
        }
        );

        findViewById(R.id.add_folder_button).setOnClickListener(new Navigator() {
            @Override
            public void onClick(View v) {
                final EditText edittext = new EditText(DriveFilePickerActivity.this);
                edittext.setSingleLine();
                AlertDialog.Builder builder = new AlertDialog.Builder(DriveFilePickerActivity.this);
                builder.setMessage("Enter folder name").setView(edittext).setPositiveButton("OK", new CreateFolderClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                        final String folderName = edittext.getText().toString().trim();
                        service.runWithProgress(DriveFilePickerActivity.this, "Adding folder...",
                        new CreateFolderTask(this, folderName));
                    }
                })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
        );

        findViewById(R.id.back_button).setOnClickListener(new FolderNavigator() {
            @Override
            public void onClick(View v) {
                // The parent is looked up through ParentFolderQueryTask, which is given this
                // listener instance.
                service.runWithProgress(DriveFilePickerActivity.this, "Finding parent...",
                        new ParentFolderQueryTask(this));
            }
        }
        );
    }

    /**
     * Copies each item into destinationId, recursing into folders. Each item gets a fresh local
     * id, non-folder content is copied to that id's local file, and a new FileMetadata row is
     * inserted with the current time and status "M". A folder's children are queried under the
     * original id and copied under the new id, so a folder with two files produces three new rows.
     */
    public final void copyFiles(SQLiteDatabase helper,
                           String operationName, Collection<DriveFileItem> sourceFiles,
                           long destinationId, CopyContext copyContext,
                           ProgressDialogHelper progress) throws IOException {
        for(DriveFileItem child : sourceFiles) {
            service.logger.addLine(operationName + " " +
                    child.name);
            // The method runs from a worker thread, so the progress entry is posted to the UI
            // thread.
            runOnUiThread(
                    new LogEntryTask(progress,
                            operationName,
                            child));
            // The copy context is always created by this activity
            DriveFilePickerActivity activity = this;
            // The new id is taken before copying so the destination local file can be named by it.
            long newFileId = FileMetadataTable.nextLocalFileId();
            if (!child.mimeType.equals("application/vnd.google-apps.folder")) {
                TextUtil.copyStreamFully(new FileInputStream(activity.service.getLocalFile(child.id)), new FileOutputStream(activity.service.getLocalFile(newFileId)));
            }
            FileMetadataTable.insertFileMetadata(helper, child.name,
            newFileId, null, destinationId, child.mimeType,
                    child.description, Calendar.getInstance().getTime().getTime(), "", "M");
            if (child.mimeType.equals("application/vnd.google-apps.folder")) {
                copyFiles(helper, operationName, queryChildren(helper,
                        child.id),
                        newFileId, copyContext, progress);
            }
        }
    }

    /**
     * Deletes depth-first: a folder's children are deleted before the folder's own row. Each row
     * is removed outright when there is no signed-in user or no remote id; otherwise its status is
     * set to "T", which queryChildren skips. Any account reference to a deleted project or library
     * folder is reset to 0 in both the Accounts table and the service.
     */
    public final void deleteFiles(SQLiteDatabase helper,
                    String operationName, Collection<DriveFileItem> sourceFiles,
                    DeleteContext deleteContext,
             ProgressDialogHelper progress) throws IOException {
        for (DriveFileItem child : sourceFiles) {
            if (child.mimeType.equals("application/vnd.google-apps.folder")) {
                deleteFiles(helper, operationName, queryChildren(helper,
                            child.id),
                    deleteContext,
                        progress);
            }
            service.logger.addLine(operationName + " " +
                    child.name);
            runOnUiThread(
                    new AppendStatusTask(progress,
                            operationName,
                            child));
            DriveFilePickerActivity activity = ((DeleteSelectedClickListener.DeleteContextImpl)deleteContext).outer.activity;

            if(activity.service.hasProjectDirectory() && child.id == activity.service.getProjectDirectoryId().longValue()) {
                ContentValues values = new ContentValues();
                values.put("projectDirectory", 0);
                // TextUtil.check requires that at least one Accounts row for this user was
                // updated.
                TextUtil.check(helper.update("Accounts", values, "user = ?", new String[]{activity.service.userName}) > 0);
                activity.service.projectFolderId = 0L;
            }

            if(activity.service.hasLibraryFolder() && child.id == activity.service.getLibraryFolderId().longValue()) {
                ContentValues values = new ContentValues();
                values.put("libraryDirectory", 0);
                TextUtil.check(helper.update("Accounts", values, "user = ?", new String[]{activity.service.userName}) > 0);
                activity.service.libraryFolderId = 0L;
            }

            if(activity.service.userName.equals("") || child.remoteId == null) {
                helper.delete("FileMetadata", "id = ?", new String[]{Long.toString(child.id)});
            } else {
                ContentValues values = new ContentValues();
                values.put("status", "T");
                // A row with a remote id is kept and marked "T" instead of deleted.
                TextUtil.check(helper.update("FileMetadata", values, "id = " + child.id, null) > 0);
            }

            // Only non-folders have a local content file; copyFiles creates none for folders.
            if (!child.mimeType.equals("application/vnd.google-apps.folder")) {
                activity.service.getLocalFile(child.id).delete();
            }
        }
    }

    public interface CopyContext {
    }

    /**
     * Lists the non-"T" children of folderId. The SQL ordering is replaced by a Java sort: folders
     * first, then TextUtil.compareNatural on upperCaseName, then older modifiedTime first.
     * Collections.sort is stable, so items equal on all three keys keep the SQL order.
     */
    public final Collection<DriveFileItem> queryChildren(
                                                   SQLiteDatabase db, long folderId) {
        List<String> arguments = new ArrayList<>();
        String query = "parent = " + folderId + " and status != 'T'";

        StringBuilder where = new StringBuilder();
        where.append(query);

        Cursor cursor = db.query("FileMetadata", new String[]{"id", "name", "upperCaseName", "mimeType", "description", "modifiedTime", "iconLink", "remoteId"}, where.toString(), ((ArrayList<String>) arguments).toArray(new String[0]), null, null, "upperCaseName, modifiedTime", null);

        List<DriveFileItem> results = new ArrayList<>();

        try {
        while(cursor.moveToNext()) {
            // iconLink and mimeType must be non-null in every child row, or an AssertionError is
            // thrown.
            if(cursor.getString(cursor.getColumnIndex("iconLink")) == null) {
                throw new AssertionError();
            }
            String mimeType = cursor.getString(cursor.getColumnIndex("mimeType"));
            if(mimeType == null) {
                throw new AssertionError();
            }
            results.add(new DriveFileItem(cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("upperCaseName")), mimeType, cursor.getString(cursor.getColumnIndex("description")), cursor.getLong(cursor.getColumnIndex("id")), cursor.getString(cursor.getColumnIndex("remoteId")), cursor.getLong(cursor.getColumnIndex("modifiedTime")), cursor.getString(cursor.getColumnIndex("iconLink"))));
        }
        } finally {
            // Closed in finally so the cursor is released even when an assertion fails mid-scan.
            cursor.close();
        }

        Collections.sort(results, new Comparator<DriveFileItem>() {

            @Override
            public int compare(DriveFileItem lhs, DriveFileItem rhs) {
                int result = 0;
                if(lhs.mimeType.equals("application/vnd.google-apps.folder")) {
                    if(!rhs.mimeType.equals("application/vnd.google-apps.folder")) {
                        result = -1;
                    }
                } else {
                    if(rhs.mimeType.equals("application/vnd.google-apps.folder")) {
                        result = 1;
                    }
                }
                if(result == 0) {
                    result = TextUtil.compareNatural(lhs.upperCaseName, rhs.upperCaseName);
                }
                if(result == 0) {
                    result = Long.compare(lhs.modifiedTime, rhs.modifiedTime);
                }
                return result;
            }
        });

        return results;
    }

    /**
     * Re-parents one row under destinationId and marks it "M"; TextUtil.check requires that a row
     * with that id was updated.
     */
    public final void moveFile(SQLiteDatabase helper, DriveFileItem child,
                          long destinationId) throws IOException {
        ContentValues values = new ContentValues();
        values.put("parent", destinationId);
        values.put("status", "M");
        TextUtil.check(helper.update("FileMetadata",
                values, "id = " + child.id, null) > 0);
    }

    /**
     * Writes files as zip entries under the prefix baseName, recursing into folders. Names that
     * clash case-insensitively get a " (n)" suffix so every entry in one directory is unique.
     */
    public final void zipFiles(SQLiteDatabase db,
                          ZipOutputStream stream,
                          String baseName, Collection<DriveFileItem> files) throws IOException {
        ArrayList<DriveFileItem> arrayFiles = new ArrayList<>(files);
        // Split names of the form "base (n).ext" into base name and number
        for(DriveFileItem file : arrayFiles) {
            file.displayName = file.upperCaseName;
            file.duplicateIndex = 0;
            String base = TextUtil.stripExtension(file.upperCaseName);
            String ext = file.upperCaseName.substring(base.length());
            if(base.endsWith(")") && base.contains(" (")) {
                char digit = base.charAt(base.length() - 2);
                if(Character.isDigit(digit)) {
                    int index = base.length() - 2;
                    // Walks left over the digits; the loop stops at the "(" that the checks above
                    // found in base.
                    while(Character.isDigit(base.charAt(index))) {
                        --index;
                    }
                    // Requires " (" right before the digits, so "A(3).TXT" is not treated as a
                    // duplicate suffix.
                    if(base.charAt(index) == '(' && base.charAt(index - 1) == ' ') {
                        file.displayName = base.substring(0, index - 1) + ext;
                        ++index;
                        int num = 0;
                        // base is a prefix of upperCaseName, so the same index reads the digits
                        // from either string.
                        while (Character.isDigit(file.upperCaseName.charAt(index))) {
                            num *= 10;
                            // Adding the character and then subtracting '0' turns a digit
                            // character into its value: '7' adds 55 and then 48 is subtracted,
                            // leaving 7.
                            num += file.upperCaseName.charAt(index);
                            num += -'0';
                            ++index;
                        }
                        file.duplicateIndex = num;
                    }
                }
            }
        }

        // Items with the same base name are grouped and ordered by their suffix number, and for
        // equal names the newest comes first, so the newest item keeps the unsuffixed name.
        Collections.sort(arrayFiles, new Comparator<DriveFileItem>() {

            @Override
            public int compare(DriveFileItem lhs, DriveFileItem rhs) {
                int result = TextUtil.compareNatural(lhs.displayName, rhs.displayName);
                if(result == 0) {
                    result = Integer.compare(lhs.duplicateIndex, rhs.duplicateIndex);
                }
                if(result == 0) {
                    result = -Long.compare(lhs.modifiedTime, rhs.modifiedTime);
                }

                return result;
            }
        });

        // Starts with every original upper-case name, so generated names avoid all existing names
        // in the folder, not only the earlier ones.
        Set<String> finalNames = new HashSet<>();
        for(DriveFileItem file : arrayFiles) {
            finalNames.add(file.upperCaseName);
        }

        Set<String> assignedNames = new HashSet<>();
        // With "a.txt" (newer) and "A.txt", both upper "A.TXT": the first keeps "a.txt". The
        // second clashes, and with stripExtension giving "A", base is "A". "A.TXT" is taken, so
        // index becomes 1 and the entry is "A (1).txt".
        for(DriveFileItem file : arrayFiles) {
            String saveName = file.name;

            if (assignedNames.contains(file.upperCaseName)) {
                String stem = TextUtil.stripExtension(saveName);
                String ext = saveName.substring(stem.length());
                // Removes the length that the " (n)" suffix adds over displayName, leaving the
                // base before the suffix; with no suffix the difference is 0.
                String base = stem.substring(0, stem.length() - (saveName.length() - file.displayName.length()));
                saveName = base + ext;
                int index = 0;
                while (true) {
                    if (finalNames.contains(saveName.toUpperCase(Locale.ENGLISH))) {
                        ++index;
                        saveName = base + " (" + index + ")" + ext;
                    } else {
                        break;
                    }
                }
                file.duplicateIndex = index;
                finalNames.add(saveName.toUpperCase(Locale.ENGLISH));
            }
            assignedNames.add(saveName.toUpperCase(Locale.ENGLISH));

            if (file.mimeType.equals("application/vnd.google-apps.folder")) {
                // A folder becomes an entry ending in "/", and its children are zipped under that
                // path as the new prefix.
                ZipEntry entry = new ZipEntry(baseName + saveName + "/");
                entry.setTime(file.modifiedTime);
                stream.putNextEntry(entry);
                stream.closeEntry();
                zipFiles(db,
                        stream, baseName + saveName + "/",
                        queryChildren(db,
                                file.id));
            } else {
                File cachedFile = service.getLocalFile(file.id);
                ZipEntry entry = new ZipEntry(baseName + saveName);
                entry.setTime(file.modifiedTime);
                stream.putNextEntry(entry);
                try {
                    InputStream input = new FileInputStream(cachedFile);
                    try {
                        // Copies the cached local file into the entry in 1024-byte chunks until
                        // read returns -1.
                        byte[] data = new byte[1024];
                        while (true) {
                            int read = input.read(data);
                            if (read == -1) {
                                break;
                            }
                            stream.write(data, 0, read);
                        }
                    } finally {
                        input.close();
                    }
                } finally {
                    // The entry is closed in finally so a failed read does not leave it open on
                    // the stream.
                    stream.closeEntry();
                }
            }
        }
    }

    /**
     * Iterates over a copy because selectedFiles is modified inside the loop, which would throw
     * ConcurrentModificationException on the set's own iterator.
     */
    public final void clearSelection() {
        Collection<DriveFileItem> copy = new ArrayList<>(selectedFiles);
        for(DriveFileItem fileItem : copy) {
            if(fileItem.selected) {
                fileItem.selected = false;
                if(fileItem.checkView != null) {
                    fileItem.checkView.setChecked(false);
                }
                selectedFiles.remove(fileItem);
            }
        }
        updateOkButton();
    }

    /**
     * Converts density-independent pixels to pixels; at a density of 2.0, 3dp gives 6px.
     */
    public static float dpToPx(Context ctx, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics());
    }

    /**
     * Builds one list row. A dark grey vertical container is padded by half of round(3dp) at top
     * and bottom, which leaves a grey band between rows. Inside, a white horizontal row holds a
     * 40dp check box host and a column with a bold name and an indented description. Each
     * checkable part turns light grey when checked and white when unchecked.
     */
    public static SymbolPickerActivity.CheckableLayout createFileRow(Context ctx) {
        SymbolPickerActivity.CheckableLayout rowView = new SymbolPickerActivity.CheckableLayout(ctx);
        int margin = Math.round(dpToPx(ctx, 3.0f));
        // Integer halving: a 3dp margin of 6px gives 3px of padding at top and bottom.
        rowView.setPadding(0, margin / 2, 0, margin / 2);
        rowView.setBackgroundColor(Color.DKGRAY);
        rowView.setOrientation(LinearLayout.VERTICAL);
        LinearLayout file = new SymbolPickerActivity.CheckableLayout(ctx) {
            @Override
            public void setChecked(boolean checked) {
                super.setChecked(checked);
                setBackgroundColor(checked ? Color.LTGRAY : Color.WHITE);
            }
        };
        file.setBackgroundColor(Color.WHITE);
        file.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams fileParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        file.setLayoutParams(fileParams);
        rowView.addView(file);

        CheckedTextView selectView = new CheckedTextView(ctx);
        selectView.setLayoutParams(new LinearLayout.LayoutParams(Math.round(dpToPx(ctx, 40.0f)), Math.round(dpToPx(ctx, 40.0f))));
        LinearLayout selectViewHost = new SymbolPickerActivity.CheckableLayout(ctx) {
            @Override
            public void setChecked(boolean checked) {
                super.setChecked(checked);
                setBackgroundColor(checked ? Color.LTGRAY : Color.WHITE);
            }
        };
        selectViewHost.setOrientation(LinearLayout.VERTICAL);
        selectViewHost.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));
        // 0x10 is the value of Gravity.CENTER_VERTICAL, so the check box is centred vertically in
        // its host.
        selectViewHost.setGravity(0x10);
        selectViewHost.setBackgroundColor(Color.WHITE);
        selectViewHost.addView(selectView);

        LinearLayout textLayout = new SymbolPickerActivity.CheckableLayout(ctx);
        file.addView(selectViewHost);
        file.addView(textLayout);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        CheckedTextView nameView = new AppCompatCheckedTextView(ctx, null) {
            @Override
            public void setChecked(boolean checked) {
                super.setChecked(checked);
                setBackgroundColor(checked ? Color.LTGRAY : Color.WHITE);
           }
        };
        nameView.setTypeface(Typeface.DEFAULT_BOLD);
        CheckedTextView descriptionView = new AppCompatCheckedTextView(ctx, null) {
            @Override
            public void setChecked(boolean checked) {
                super.setChecked(checked);
                setBackgroundColor(checked ? Color.LTGRAY : Color.WHITE);
            }
        };
        nameView.setTextSize(18.0f);
        descriptionView.setTextSize(18.0f);
        // The description is indented by three margins, 18px when the margin is 6px.
        descriptionView.setPadding(margin * 3, 0, 0, 0);
        textLayout.addView(nameView);
        textLayout.addView(descriptionView);
        LinearLayout.LayoutParams textViewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textLayout.setLayoutParams(textViewLayout);
        LinearLayout.LayoutParams rowViewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowView.setLayoutParams(rowViewLayout);
        return rowView;
    }
}
