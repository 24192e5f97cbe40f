/*
 * Keeps one user's Google Drive files mirrored in a local SQLite database, and stores file
 * contents in a cache directory with one file per local id. synchronize checks sign-in, builds the
 * Drive client and starts a worker thread that runs SynchronizerTask. The RemoteSyncTask methods
 * are the sync phases, and they pass data through tables they rebuild: fetchRemoteChanges fills
 * RemoteFileMetadata and RemoteRemoteParents, applyRemoteToLocal writes those into FileMetadata,
 * pushLocalFolders fills RemoteParents, pushLocalChanges uploads or trashes through both, and
 * saveSyncToken stores the change token and drops RemoteFileMetadata. So loadRootFileId and
 * loadRootId come first, fetchRemoteChanges comes before applyRemoteToLocal, pushLocalChanges and
 * saveSyncToken, and pushLocalFolders comes before pushLocalChanges. The worker writes the public
 * progress fields and posts them to the main thread, where SyncCallbackTask runs and toasts are
 * shown.
 */
package com.taldavan.circuitsafari;

import java.util.concurrent.Executor;

import android.app.Activity;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import app.db.schema.AccountsTable;
import app.db.schema.DatabaseHelper;
import app.db.schema.FileMetadataTable;
import app.db.schema.RemoteFileMetadataTable;
import app.db.schema.RemoteParentsTable;
import app.db.schema.RemoteRemoteParentsTable;
import app.tasks.ProgressDialogHelper;
import app.tasks.SyncCallbackTask;
import app.tasks.SynchronizerTask;
import app.tasks.TextUtil;
import app.util.PreconditionUtils;

import androidx.preference.PreferenceManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.Change;
import com.google.api.services.drive.model.ChangeList;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds the Drive client, the shared database helper and the progress state; both the worker
 * thread and the main thread read and write its public fields.
 */
public class SynchronizerService extends Service
{
	/**
	 * Returned from onBind so a client in the same process can reach the service object directly
	 * through getService.
	 */
	public class LocalBinder extends Binder
	{
		public SynchronizerService getService() {
			return SynchronizerService.this;
		}
	}

	public final IBinder binder = new LocalBinder();

	/**
	 * Static handle that showMessage uses to find the main thread and handler; it is set only when
	 * a client binds, and showMessage returns silently while it is null.
	 */
	public static SynchronizerService instance;

	@Override public IBinder onBind(Intent intent)
	{
		instance = this;
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START_NOT_STICKY tells Android not to recreate the service after killing it unless start
		// intents are still pending.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// While a SimulatorService instance exists, the database helper is left open when this
		// service is destroyed.
		if (SimulatorService.instance == null) {
			if (database != null) {
				database.close();
			}
		}
		super.onDestroy();
	}

	/**
	 * Keeps the rootFileId of the account row for userName. If the row is missing, it inserts one
	 * through AccountsTable, closes the helper, queries again on a newly opened handle, and raises
	 * AssertionError if the row is still absent. userName and database must be set before the
	 * call, and the phases that map rootFileId to "root" need it to have run first.
	 */
	public void loadRootFileId()
	{
		final SQLiteDatabase db = database.getReadableDatabase();
		String[] accountTableColumns = new String[]{"rootFileId", "projectDirectory", "libraryDirectory"};
		Cursor cursor_acct = db.query("Accounts", accountTableColumns, "user = ?", new String[]{userName}, null, null, null);
		if (!cursor_acct.moveToNext()) {
			cursor_acct.close();
			AccountsTable.insertAccount(getDatabase(), userName);
			// The helper is closed here, so the re-query below gets a fresh handle from
			// getReadableDatabase instead of using db.
			database.close();
			cursor_acct = database.getReadableDatabase().query("Accounts", accountTableColumns, "user = ?", new String[]{userName}, null, null, null);
			if (!cursor_acct.moveToNext())
			{
				throw new AssertionError();
			}
		}
		long rootFileId = cursor_acct.getLong(cursor_acct.getColumnIndex("rootFileId"));
		long projectDirectory = cursor_acct.getLong(cursor_acct.getColumnIndex("projectDirectory"));
		long libraryDirectory = cursor_acct.getLong(cursor_acct.getColumnIndex("libraryDirectory"));
		cursor_acct.close();
		this.rootFileId = rootFileId;
	}

	/**
	 * Casts the Throwable to the inferred type variable, which erasure turns into no runtime
	 * check, so checked exceptions such as IOException leave methods that don't declare them. The
	 * RuntimeException return type lets callers write "throw rethrow(t)", which ends the branch
	 * for the compiler.
	 */
	private <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T
	{ throw (T) t; }

	/////////////////////////////////////
	// Progress
	/////////////////////////////////////

	public String userName;
	/**
	 * progress counts the items handled so far out of progressTotal in the current phase. Each
	 * phase resets both values before its loop.
	 */
	public int progress;
	public int progressTotal;
	/**
	 * Becomes the message of the progress dialog when synchronize first creates it.
	 */
	public String statusTitle = "Synchronizing";
	/**
	 * Phase text, often followed by a newline and the name of the file being handled.
	 */
	public String statusMessage;
	public boolean cancelled;
	/**
	 * Local id of the root folder, filled by loadRootFileId; the rebuilt parent tables map it to
	 * the remote alias "root".
	 */
	public long rootFileId;

	/**
	 * Plain post-increment with no synchronization, and it returns the old value: progress 3
	 * returns 3 and leaves 4. All callers ignore the result.
	 */
	public static int incrementProgress(SynchronizerService instance)
	{
		return instance.progress++;
	}

	public File getCacheFile(long fileId)
	{
		// Each local file id has one cache file, for example id 42 maps to
		// <filesDir>/drive_cache/42. Folders have none. The folder is made on first use.
		new File(getFilesDir(), "drive_cache").mkdir();
		// The path is built from the same filesDir as the folder made above, so a given id always
		// names the same file, and a new write replaces the earlier contents.
		return new File(getFilesDir() + "/drive_cache/" + fileId);
	}

	/**
	 * Shows a message, forwarding it to the main thread when called from another thread.
	 */

	public static void showMessage(final String message)
	{
		// When a SimulatorService instance exists, the message goes to it and no toast is shown
		// here.
		if (SimulatorService.instance != null) {
			SimulatorService.showMessage(message);
			return;
		}
		if (SynchronizerService.instance == null) {
			return;
		}
		// On the main thread, toasts are throttled to one per 2000 ms and messages in between are
		// dropped: with a first toast at time T, a message at T+1500 is dropped and one at T+2500
		// is shown.
		if (Thread.currentThread() == SynchronizerService.instance.mainThread) {
			if (SimulatorService.instance != null)
				SimulatorService.instance.logger.addLine(message);
			final long currentTime = System.currentTimeMillis();
			if (currentTime > SynchronizerService.lastMessageTime + 2000L) {
				SynchronizerService.lastMessageTime = currentTime;
				// A duration of 1 is Toast.LENGTH_LONG.
				Toast.makeText(SynchronizerService.instance, message, 1).show();
			}
		}
		else {
			// From any other thread the same call is posted to the main handler, so the throttle
			// and the toast always run on the main thread.
			final Runnable runnable = new Runnable() {
				@Override
				public void run() {
					showMessage(message);
				}
			};
			SynchronizerService.instance.mainHandler.post(runnable);
		}
	}

	/**
	 * Starts at 0, so the first message after the service starts passes the throttle.
	 */
	public static long lastMessageTime = 0L;
	public List<Runnable> pendingTasks = new ArrayList<>();
	/**
	 * Each synchronize call stores a fresh ServiceToken here, and starts a worker only when the
	 * value it replaces was null.
	 */
	public AtomicReference<ServiceToken> currentTask = new AtomicReference<>();
	/**
	 * Progress dialog built from the first activity that calls synchronize; it is reused while
	 * non-null.
	 */
	public ProgressDialogHelper accountStore;
	public int retryCount;
	public Executor executor;
	/**
	 * Helper shared by every phase; several phases close it when they finish, and the next phase
	 * gets a handle again through getDatabase.
	 */
	public DatabaseHelper database;

	// Posts a progress update to the main thread.
	public void postProgress()
	{
		// Each call posts a separate SyncCallbackTask built from this service. Handler.post only
		// queues the task, so the worker thread never waits for the UI.
		Runnable task = new SyncCallbackTask(this);
		this.mainHandler.post(task);
	}

	/**
	 * Bound to the main looper, so posted tasks run on the UI thread whichever thread calls post.
	 */
	public Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Empty marker; only its identity matters, because each synchronize call swaps a new instance
	 * into currentTask.
	 */
	public class ServiceToken
	{
	}


	/////////////////////////////////////
	// Drive helper
	/////////////////////////////////////

	public boolean finished = false;
	/**
	 * Thread running SynchronizerTask, started by synchronize.
	 */
	public Thread workerThread;

	/**
	 * Captured when the service is constructed; showMessage compares it with the calling thread.
	 */
	public Thread mainThread = Looper.getMainLooper().getThread();
	/**
	 * Replaced each time synchronize starts a worker; every RemoteSyncTask request goes through
	 * it.
	 */
	public Drive driveService;

	/** The setting that holds the root URL of the Drive service; the real service's by default. */
	public static final String DRIVE_ROOT_URL = "Drive Root URL";
	/** Request code of the sign-in screen; its result is handed back to connect the account and sync. */
	public static final int SIGN_IN_REQUEST = 9001;
	/**
	 * Full Drive scope requested at sign-in; the credential built in synchronize asks for the same
	 * scope by its string form.
	 */
	public static final Scope DRIVE_SCOPE = new Scope(DriveScopes.DRIVE);

	/**
	 * Starts a sync pass on the worker thread, or asks the running one for another pass. Until the
	 * account that the services work for is signed in, the sign-in screen is started instead.
	 */
	public void synchronize(Activity activity)
	{
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
		// The last signed-in account must exist and its email must equal userName. Otherwise the
		// sign-in screen is started with SIGN_IN_REQUEST and this call starts no sync.
		if (account == null || !account.getEmail().equals(userName)) {
			GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestEmail().requestScopes(DRIVE_SCOPE).build();
			activity.startActivityForResult(GoogleSignIn.getClient(activity, options).getSignInIntent(), SIGN_IN_REQUEST);
			return;
		}
		if (accountStore == null) {
			accountStore = new ProgressDialogHelper(activity);
			accountStore.setMessage(statusTitle);
			accountStore.show(1);
		}
		// A new token makes the running worker do one more pass; with none running, one starts.
		if (currentTask.getAndSet(new ServiceToken()) == null) {
			// The root URL comes from the DRIVE_ROOT_URL preference, with Drive.DEFAULT_ROOT_URL
			// as the fallback, so a setting can point the client at another endpoint.
			GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this, Collections.singleton(DriveScopes.DRIVE));
			credential.setSelectedAccount(account.getAccount());
			driveService = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
					.setRootUrl(PreferenceManager.getDefaultSharedPreferences(this).getString(DRIVE_ROOT_URL, Drive.DEFAULT_ROOT_URL))
					.setApplicationName(getString(R.string.app_name)).build();
			// driveService is assigned before start(), and Thread.start guarantees the new thread
			// sees that assignment.
			workerThread = new Thread(new SynchronizerTask(this));
			workerThread.start();
		}
	}

	/**
	 * Every phase fetches its handle here at the start instead of keeping one, because several
	 * phases close the helper when they end.
	 */
	public SQLiteDatabase getDatabase()
	{
		return database.getWritableDatabase();
	}

	/**
	 * Groups the sync phases and the state they pass on to one another: pageToken and
	 * rootParentId. An unqualified userName in these methods means this class's own field, not the
	 * service's. Only pushLocalFolders reads the service's field, so this one must hold the
	 * account name before the other phases run.
	 */
	public class RemoteSyncTask
	{
		/** The service this task synchronizes; the UI tasks posted from it reach the service through here. */
		public final SynchronizerService service = SynchronizerService.this;
		/**
		 * Drive change-feed token. fetchRemoteChanges reads it from Accounts and replaces it with
		 * the start token it fetches, and saveSyncToken writes it back.
		 */
		public String pageToken;
		/**
		 * Drive id of the user's root folder, found by loadRootId; remote parents equal to it are
		 * stored as "root".
		 */
		public String rootParentId;
		public String userName;

		/**
		 * Lists at most one file under the 'root' alias and asks only for its parents; that file's
		 * single parent is the root's real id. With no files, rootParentId keeps its old value. A
		 * file with several parents, or an id that differs from the one already held, raises
		 * AssertionError. A file with no parents field is skipped.
		 */
		public final void loadRootId() throws IOException
		{
			Drive service = SynchronizerService.this.driveService;
			Drive.Files files = service.files();
			Drive.Files.List list = files.list();
			Drive.Files.List myq_1 = list;
			myq_1.setFields("files(parents)");
			myq_1.setQ("'root' in parents");
			myq_1.setPageSize(1);
			FileList myList = myq_1.execute();
			for (com.google.api.services.drive.model.File file : myList.getFiles()) {
				List<String> parents = file.getParents();
				if (parents != null) {
					if (parents.size() != 1) {
						throw new AssertionError();
					}
					String parent = file.getParents().iterator().next();
					if (rootParentId != null) {
					   if (rootParentId.equals(parent)) {
						} else {
							throw new AssertionError();
						}
					}
					rootParentId = parent;
				}
			}
		}

		/**
		 * Rebuilds RemoteParents, which maps local folder ids to Drive folder ids, starting from
		 * rootFileId to "root". The query groups the user's rows that are not ' ' by parent,
		 * giving one row per local folder that holds pending M or T entries. Because the table was
		 * just recreated, every parent except the root joins to a null remoteParent. Each such
		 * folder gets a Drive id: an existing remoteId is reused, and otherwise a "New folder" is
		 * created under the Drive root.
		 */
		public final void pushLocalFolders() throws IOException
		{
			SQLiteDatabase db = getDatabase();
			db.execSQL("DROP TABLE IF EXISTS RemoteParents");
			String[] createStatements = RemoteParentsTable.createStatements;
			int i = createStatements.length;
			for (int j = 0; j < i; j++)
				db.execSQL(createStatements[j]);
			RemoteParentsTable.insertRemoteParent(db, "root", rootFileId);
			String[] columns = { "remoteParent", "FileMetadata.parent" };
			Cursor cursor = db.query("FileMetadata NATURAL LEFT OUTER JOIN RemoteParents", columns, "user = ? AND status != ' '", new String[] { SynchronizerService.this.userName }, "FileMetadata.parent", null, null, null);
			progressTotal = cursor.getCount();
			progress = 0;
			statusMessage = "Updating remote folder structure...";
			postProgress();
			while (cursor.moveToNext()) {
				long parent = cursor.getLong(cursor.getColumnIndex("parent"));
				String remoteParentId = cursor.getString(cursor.getColumnIndex("remoteParent"));

				if (parent != rootFileId) {
					if (remoteParentId == null) {
						// Looks up the folder's own FileMetadata row by its id to find out whether
						// it already has a Drive id.
						Cursor fileList = db.query("FileMetadata", new String[] { "remoteId" }, "id = " + parent, null, null, null, "1");
						if (! fileList.moveToNext()) {
							Drive fd = driveService;
							Drive.Files files = fd.files();
							com.google.api.services.drive.model.File content = new com.google.api.services.drive.model.File();
							content.setParents(Collections.singletonList("root"));
							content.setMimeType("application/vnd.google-apps.folder");
							// The new Drive folder gets modifiedTime 0 and the name "New folder".
							// The local row is inserted with id parent, parent rootFileId and
							// status ' ', which matches the remote side.
							content.setModifiedTime(new DateTime(0L));
							content.setName("New folder");
							remoteParentId = files.create(content).execute().getId();
							FileMetadataTable.insertFileMetadata(db, "New folder", parent, remoteParentId, rootFileId, "application/vnd.google-apps.folder", "", 0L, "", " ");
							// Also recorded in RemoteFileMetadata under "root"; fetchRemoteChanges
							// rebuilds that table on its next run.
							RemoteFileMetadataTable.insertRemoteFileMetadata(db, "New folder", remoteParentId, "root", "application/vnd.google-apps.folder", "", 0L, "");
						} else {
							remoteParentId = fileList.getString(fileList.getColumnIndex("remoteId"));
							if (remoteParentId == null) {
								Drive fd = driveService;
								Drive.Files files = fd.files();
								com.google.api.services.drive.model.File content = new com.google.api.services.drive.model.File();
								content.setParents(Collections.singletonList("root"));
								content.setMimeType("application/vnd.google-apps.folder");
								content.setModifiedTime(new DateTime(0L));
								content.setName("New folder");
								remoteParentId = files.create(content).execute().getId();
								ContentValues updateRecord = new ContentValues();
								updateRecord.put("remoteId", remoteParentId);
								TextUtil.check(db.update("FileMetadata", updateRecord, "id = " + parent, null) > 0);
								RemoteFileMetadataTable.insertRemoteFileMetadata(db, "New folder", remoteParentId, "root", "application/vnd.google-apps.folder", "", 0L, "");
							}

						}
						// Both branches end here, so the mapping is also recorded when the
						// folder's row already had a remoteId.
						RemoteParentsTable.insertRemoteParent(db, remoteParentId, parent);
						fileList.close();
					} else {
						PreconditionUtils.checkState(false);
					}
				}
				// The root row is counted too, so progress reaches progressTotal.
				incrementProgress(SynchronizerService.this);
				postProgress();
			}
			cursor.close();
		}

		/**
		 * Joins the remote rows (RemoteFileMetadata with the local id of each remote parent from
		 * RemoteRemoteParents) to this user's FileMetadata by remoteId. A remote row with no local
		 * row gets a new local row. With equal modifiedTime, differing attributes of rows in state
		 * ' ' are copied. With a newer remote copy, the content is downloaded and every attribute
		 * is overwritten. The helper is closed at the end.
		 */
		public final void applyRemoteToLocal() throws IOException
		{
			SQLiteDatabase db = getDatabase();
			// selection is null; the single bound argument fills the ? in the FileMetadata
			// subquery in the FROM clause.
			Cursor remoteFiles = db.query(
					"RemoteFileMetadata NATURAL JOIN RemoteRemoteParents LEFT OUTER JOIN (SELECT * FROM FileMetadata WHERE user = ?) AS FileMetadata ON RemoteFileMetadata.remoteId = FileMetadata.remoteId", new String[] {
							"id", "name", "mimeType", "RemoteRemoteParents.parent AS RemoteRemoteParents_parent", "FileMetadata.parent", "description", "modifiedTime", "FileMetadata.remoteId AS FileMetadata_remoteId", "status", "iconLink", "RemoteFileMetadata.remoteId", "remoteName", "remoteMimeType", "remoteDescription", "remoteModifiedTime", "remoteIconLink", "remoteParent" }, null, new String[] { userName }, null, null, null, null);

			progressTotal = remoteFiles.getCount();
			progress = 0;
			statusMessage = "Updating local files that changed...";
			postProgress();
			while (remoteFiles.moveToNext()) {
				String remoteFileId = remoteFiles.getString(remoteFiles.getColumnIndex("remoteId"));
				String localFileId = remoteFiles.getString(remoteFiles.getColumnIndex("FileMetadata_remoteId"));
				long id = remoteFiles.getLong(remoteFiles.getColumnIndex("id"));
				String name = remoteFiles.getString(remoteFiles.getColumnIndex("name"));
				String type = remoteFiles.getString(remoteFiles.getColumnIndex("mimeType"));
				String description = remoteFiles.getString(remoteFiles.getColumnIndex("description"));
				long modifiedTime = remoteFiles.getLong(remoteFiles.getColumnIndex("modifiedTime"));
				String iconLink = remoteFiles.getString(remoteFiles.getColumnIndex("iconLink"));
				String status = remoteFiles.getString(remoteFiles.getColumnIndex("status"));
				long local_parent = remoteFiles.getLong(remoteFiles.getColumnIndex("parent"));
				String remote_parent = remoteFiles.getString(remoteFiles.getColumnIndex("remoteParent"));
				long parentFileId = remoteFiles.getLong(remoteFiles.getColumnIndex("RemoteRemoteParents_parent"));
				String fileName = remoteFiles.getString(remoteFiles.getColumnIndex("remoteName"));
				String remoteType = remoteFiles.getString(remoteFiles.getColumnIndex("remoteMimeType"));
				String remoteDescription = remoteFiles.getString(remoteFiles.getColumnIndex("remoteDescription"));
				String remoteIconLink = remoteFiles.getString(remoteFiles.getColumnIndex("remoteIconLink"));
				long remoteModifiedTime = remoteFiles.getLong(remoteFiles.getColumnIndex("remoteModifiedTime"));

				statusMessage = "Updating local files that changed...\n" + fileName;
				postProgress();
				// No local row matched this remote id in the left outer join, so the remote file
				// is new locally.
				if (localFileId == null) {

					// Get the contents
					File file;
					long newFileId;
					// A remote folder that already appeared as some file's parent was given a
					// local id in fetchRemoteChanges, and that id is reused so its children's
					// parent ids point at it. For example, if folder F was mapped to 57, F's new
					// row gets id 57.
					if (remoteType.equals("application/vnd.google-apps.folder")) {
						Cursor matchingRemoteFile = db.query("RemoteRemoteParents", new String[]{"parent", "remoteParent"}, "remoteParent = ?", new String[]{remoteFileId}, null, null, null, "1");
						if (matchingRemoteFile.moveToNext())
							newFileId = matchingRemoteFile.getLong(
									matchingRemoteFile.getColumnIndex("parent"));
						else
							newFileId = FileMetadataTable.nextLocalFileId();
						matchingRemoteFile.close();
					} else {
						// Non-folders are downloaded straight into the cache file of a newly
						// allocated id.
						Drive fd = driveService;
						InputStream stream = fd.files().get(remoteFileId).executeMediaAsInputStream();

						newFileId = FileMetadataTable.nextLocalFileId();
						file = getCacheFile(newFileId);
						TextUtil.copyStreamFully(stream, new FileOutputStream(file));
					}
					// The new row has status ' ', and its parent is the local id that
					// RemoteRemoteParents gives for the remote parent.
					FileMetadataTable.insertFileMetadata(db,
							fileName,
							newFileId,
							remoteFileId,
							parentFileId,
							remoteType,
							remoteDescription,
							remoteModifiedTime,
							remoteIconLink,
							" ");

				} else if (modifiedTime == remoteModifiedTime)
				{
					// Fix inconsistency between local attributes and remote attributes
					switch (status) {
						// Rows marked T raise AssertionError. Rows in state ' ' are compared field
						// by field, and modifiedTime is already equal.
						case "T":
							throw new AssertionError();
						case "M":
							TextUtil.check(false);
							break;
						case " ":
							// If only the name differs, for example a.txt locally and b.txt
							// remotely, the update writes b.txt, upperCaseName B.TXT and the
							// remote values of the other fields.
							if (name.equals(fileName) && type.equals(remoteType)
									&& description.equals(remoteDescription)
									&& local_parent == parentFileId
									&& iconLink.equals(remoteIconLink)) {
								break; // No update necessary if everything is the same
							}
							ContentValues localFile = new ContentValues();
							// Locale.ENGLISH keeps the upper-casing independent of the device
							// locale; under a Turkish locale, "i" would become a dotted capital I.
							localFile.put("upperCaseName", fileName.toUpperCase(Locale.ENGLISH));
							localFile.put("name", fileName);
							localFile.put("mimeType", remoteType);
							localFile.put("iconLink", remoteIconLink);
							localFile.put("parent", parentFileId);
							localFile.put("description", remoteDescription);
							TextUtil.check(db.update("FileMetadata", localFile,
									"id = " + id, null) > 0);
							break;
						default:
							throw new AssertionError();
					}

				} else if (modifiedTime < remoteModifiedTime)
				{
					Drive fd = driveService;
					InputStream stream = fd.files().get(remoteFileId).executeMediaAsInputStream();
					{
						File file = getCacheFile(id);
						TextUtil.copyStream(stream, new FileOutputStream(file));
						ContentValues contents = new ContentValues();
						contents.put("upperCaseName", fileName.toUpperCase(Locale.ENGLISH));
						contents.put("name", fileName);
						contents.put("mimeType", remoteType);
						contents.put("description", remoteDescription);
						contents.put("modifiedTime", remoteModifiedTime);
						contents.put("iconLink", remoteIconLink);
						contents.put("status", " ");
						contents.put("parent", parentFileId);
						TextUtil.check(db.update("FileMetadata", contents,
								"id = " + id, null) > 0);
					}
				} else {
					TextUtil.check(false);
				}
				incrementProgress(SynchronizerService.this);
				postProgress();
			}
			remoteFiles.close();
			// Closes the helper; the next phase opens it again through getDatabase.
			database.close();
		}

		/**
		 * Handles this user's rows with status T when onlyDeletions is true and M otherwise, one
		 * result row per id. The inner join with RemoteParents keeps only rows whose local parent
		 * already has a Drive id, and the left join adds the remote listing where there is one.
		 * Every Throwable is rethrown unchecked, so IOExceptions escape without a throws clause.
		 */
		public final void pushLocalChanges(boolean onlyDeletions)
		{
			try {
				SQLiteDatabase database = getDatabase();
				Cursor cursor2 = database.query("(FileMetadata NATURAL JOIN RemoteParents) LEFT OUTER JOIN (RemoteFileMetadata NATURAL JOIN RemoteRemoteParents) ON RemoteFileMetadata.remoteId = FileMetadata.remoteId", new String[]{"id", "name", "mimeType", "FileMetadata.remoteId AS FileMetadata_remoteId", "modifiedTime", "description", "status", "RemoteRemoteParents.parent AS RemoteRemoteParents_parent", "remoteModifiedTime", "remoteName", "remoteIconLink", "remoteMimeType", "remoteDescription", "RemoteFileMetadata.remoteParent AS RemoteFileMetadata_remoteParent", "RemoteParents.remoteParent AS RemoteParents_remoteParent"}, "user = ? and status == '" + (onlyDeletions ? "T" : "M") + "'", new String[]{userName}, "id", null, null, null);

				progressTotal = cursor2.getCount();
				progress = 0;
				statusMessage = "Updating remote files that changed...";
				postProgress();
				while (cursor2.moveToNext()) {
					long id2 = cursor2.getLong(cursor2.getColumnIndex("id"));
					String fileName = cursor2.getString(cursor2.getColumnIndex("name"));
					String mimeType = cursor2.getString(cursor2.getColumnIndex("mimeType"));
					String description = cursor2.getString(cursor2.getColumnIndex("description"));
					String remoteDescription = cursor2.getString(cursor2.getColumnIndex("remoteDescription"));

					String remoteFileId = cursor2.getString(cursor2.getColumnIndex("FileMetadata_remoteId"));
					String status = cursor2.getString(cursor2.getColumnIndex("status"));

					long modifiedTime = cursor2.getLong(cursor2.getColumnIndex("modifiedTime"));
					long remoteModifiedTime = cursor2.getLong(cursor2.getColumnIndex("remoteModifiedTime"));

					String fileDirectRemoteParent = cursor2.getString(cursor2.getColumnIndex("RemoteParents_remoteParent"));
					String fileCalcRemoteParent = cursor2.getString(cursor2.getColumnIndex("RemoteFileMetadata_remoteParent"));
					long remoteParentId = cursor2.getLong(cursor2.getColumnIndex("RemoteRemoteParents_parent"));

					String remoteName = cursor2.getString(cursor2.getColumnIndex("remoteName"));
					String remoteType = cursor2.getString(cursor2.getColumnIndex("remoteMimeType"));

					String remoteIconLink = cursor2.getString(cursor2.getColumnIndex("remoteIconLink"));
					statusMessage = "Updating remote files that changed...\n" + fileName;
					// The row has no Drive id yet, so it is created under the Drive id of its
					// local parent; afterwards the row gets the new remoteId, status ' ' and the
					// icon link.
					if (remoteFileId == null) {

						String id;
						String iconLink;
						// Folders are created without content and store an empty icon link.
						if (mimeType.equals("application/vnd.google-apps.folder")) {
							Drive fd = driveService;
							Drive.Files files = fd.files();
							com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
							body.setParents(Collections.singletonList(fileDirectRemoteParent));
							body.setMimeType("application/vnd.google-apps.folder");
							body.setModifiedTime(new DateTime(modifiedTime));
							String folderName = fileName;
							body.setName(folderName);
							com.google.api.services.drive.model.File folder = files.create(body).execute();

							id = folder.getId();
							iconLink = "";
						} else {
							long fileId = id2;
							File file = getCacheFile(fileId);
							InputStream stream = new FileInputStream(file);
							Drive fd = driveService;
							Drive.Files files = fd.files();
							com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
							body.setMimeType(mimeType);
							body.setDescription(description);
							body.setName(fileName);
							body.setModifiedTime(new DateTime(modifiedTime));
							body.setParents(Collections.singletonList(fileDirectRemoteParent));
							InputStreamContent content = new InputStreamContent(mimeType, stream);
							Drive.Files.Create create = files.create(body, content);
							// Limits the response to the id and icon link that are written back
							// below; the finally block closes the cache stream even when the
							// upload throws.
							create.setFields("id, iconLink");

							com.google.api.services.drive.model.File remoteFile;
							try {
								remoteFile = create.execute();
							} finally {
								stream.close();
							}
							id = remoteFile.getId();
							iconLink = remoteFile.getIconLink();
						}
						// A null icon link from Drive raises AssertionError before the row is
						// updated.
						if (iconLink == null) {
							throw new AssertionError();
						}
						ContentValues updateRecord = new ContentValues();
						updateRecord.put("remoteId", id);
						updateRecord.put("status", " ");
						updateRecord.put("iconLink", iconLink);
						TextUtil.check(database.update("FileMetadata", updateRecord, "id = " + id2, null) > 0);

					} else {
						// Push local file

						switch (status) {
							case " ":
								throw new AssertionError();
							case "M":


								// The local copy wins when the remote file is missing from this
								// pass's listing or when the local time is not older. Local 2000
								// and remote 1500 uploads; local 1000 and remote 1500 takes the
								// download branch below.
								if (fileCalcRemoteParent == null || modifiedTime >= remoteModifiedTime) {
									com.google.api.services.drive.model.File updatedFile;

									// Update metadata
									com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File();
										metadata.setModifiedTime(new DateTime(modifiedTime));
									metadata.setName(fileName);
									metadata.setMimeType(mimeType);
									metadata.setDescription(description);
										// The file's current parent is unknown locally, so its
										// parents and trashed flag are fetched. A trashed file, or
										// one with anything other than exactly one parent, raises
										// IOException, for example "has 2 parents".
										if (fileCalcRemoteParent == null) {
											Drive fd = driveService;
											Drive.Files files3 = fd.files();
											Drive.Files.Get filesGet = files3.get(remoteFileId);
											filesGet.setFields("parents, trashed");
											updatedFile = filesGet.execute();
											if (updatedFile == null || updatedFile.getTrashed()) {
												throw new IOException(
														"Remote file \"" + remoteName + "\" doesn't exist");
											}
											List<String> p = updatedFile.getParents();
											if (p != null && p.size() == 1) {
												fileCalcRemoteParent = p.iterator().next();
											} else {
												throw new IOException(
														"Remote file " + remoteName + " has "
																+ (p == null ? "no" : Integer.valueOf(p.size()))
																+ " parents");
											}
										}
										// Folders get a metadata-only update. When the Drive id of
										// the local parent differs from the current remote parent,
										// the same request also moves the folder with
										// removeParents and addParents.
										if (mimeType.equals("application/vnd.google-apps.folder")) {
											Drive fd = driveService;
											Drive.Files files3 = fd.files();
											Drive.Files.Update files_update = files3.update(remoteFileId, metadata);
											files_update.setFields("iconLink");
											if (!fileDirectRemoteParent.equals(fileCalcRemoteParent)) {
												files_update.setRemoveParents(fileCalcRemoteParent);
												files_update.setAddParents(fileDirectRemoteParent);
											}
											updatedFile = files_update.execute();
										} else {
											long fileId = id2;
											// Content is uploaded only when the remote state is
											// unknown or the times differ; with local 1500 and
											// remote 1500 only the metadata is sent.
											if (fileCalcRemoteParent == null || modifiedTime != remoteModifiedTime) {
												InputStream fileStream = new FileInputStream(getCacheFile(fileId));
												Drive fd = driveService;
												Drive.Files files = fd.files();
												InputStreamContent content = new InputStreamContent(mimeType, fileStream);
												Drive.Files.Update files_update = files.update(remoteFileId, metadata, content);
												files_update.setFields("iconLink");
												if (!fileDirectRemoteParent.equals(fileCalcRemoteParent)) {
													files_update.setRemoveParents(fileCalcRemoteParent);
													files_update.setAddParents(fileDirectRemoteParent);
												}
												updatedFile = files_update.execute();
												fileStream.close();
											} else {
												Drive fd = driveService;
												Drive.Files files_ = fd.files();
												Drive.Files.Update files_update = files_.update(remoteFileId, metadata);
												files_update.setFields("iconLink");
												if (!fileDirectRemoteParent.equals(fileCalcRemoteParent)) {
													files_update.setRemoveParents(fileCalcRemoteParent);
													files_update.setAddParents(fileDirectRemoteParent);
												}
												updatedFile = files_update.execute();
											}
										}
										if (updatedFile.getIconLink() == null) {
											throw new AssertionError();
										}
										// After Drive accepts the update, the row returns to ' '
										// with the new icon link, and the file's rows in
										// RemoteFileMetadata are deleted.
										ContentValues updateRecord = new ContentValues();
										updateRecord.put("status", " ");
										updateRecord.put("iconLink", updatedFile.getIconLink());
										TextUtil.check(database.update("FileMetadata", updateRecord,
												"id = " + id2, null) > 0);
										database.delete("RemoteFileMetadata",
												"remoteId = ?",
												new String[]{remoteFileId});
									} else {
										// The remote copy is newer: download it instead
										Drive fd = driveService;
										InputStream stream = fd.files().get(remoteFileId).executeMediaAsInputStream();
										File file = getCacheFile(id2);
										TextUtil.copyStream(stream, new FileOutputStream(file));
										ContentValues updateRecord = new ContentValues();
										updateRecord.put("upperCaseName", remoteName.toUpperCase(Locale.ENGLISH));
										updateRecord.put("name", remoteName);
										updateRecord.put("mimeType", remoteType);
										updateRecord.put("modifiedTime", remoteModifiedTime);
										updateRecord.put("description", remoteDescription);
										updateRecord.put("status", " ");
										// The parent becomes the local id of the remote parent,
										// taken from RemoteRemoteParents.
										updateRecord.put("parent", remoteParentId);
										updateRecord.put("iconLink", remoteIconLink);
										TextUtil.check(database.update("FileMetadata", updateRecord,
												"id = " + id2, null) > 0);
									}

								break;

							// The Drive file is moved to the trash, not deleted permanently, and
							// then the local row is removed.
							case "T":
								if (SimulatorService.instance != null)
									SimulatorService.instance.logger.addLine("Moving remote file " + (remoteName == null ? fileName : remoteName) + " to trash");

								com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
								body.setTrashed(true);
								Drive fd = driveService;
								Drive.Files files = fd.files();
								files.update(remoteFileId, body).execute();
								database.delete("FileMetadata", "id = ?", new String[]{Long.toString(id2)});
								break;
							default:
								throw new AssertionError();
						}
					}
					incrementProgress(SynchronizerService.this);
					postProgress();
				}
				cursor2.close();
				SynchronizerService.this.database.close();
			} catch (Throwable t) {
				// Passes the original exception on unchanged, checked or not.
				throw rethrow(t);
			}
		}

		/**
		 * Rebuilds RemoteFileMetadata, with one row per file per parent, and RemoteRemoteParents,
		 * which maps remote folder ids to local ids, starting from "root" to rootFileId. Without a
		 * saved token it lists every remote file and removes local rows in sync whose remote file
		 * has gone. With a token it reads only the change feed, so RemoteFileMetadata then holds
		 * only the changed files. In both cases the new pageToken is a start token fetched before
		 * reading, so changes made during the read come back on the next pass.
		 */
		public final void fetchRemoteChanges() throws IOException
		{
			SQLiteDatabase db = getDatabase();

			// Recreate the RemoteFileMetadata and RemoteRemoteParents tables
			db.execSQL("DROP TABLE IF EXISTS RemoteFileMetadata");
			String[] fileMetadataSQL = RemoteFileMetadataTable.createStatements;
			int i = fileMetadataSQL.length;
			for (int j = 0; j < i; j++)
				db.execSQL(fileMetadataSQL[j]);

			db.execSQL("DROP TABLE IF EXISTS RemoteRemoteParents");
			String[] remoteParentsSQL = RemoteRemoteParentsTable.createStatements;
			i = remoteParentsSQL.length;
			for (int j = 0; j < i; j++)
				db.execSQL(remoteParentsSQL[j]);
			RemoteRemoteParentsTable.insertRemoteRemoteParent(db, "root", rootFileId);

			// Get or recreate page token
			Cursor cursor = db.query("Accounts", new String[]{"modifiedFilePageToken"}, "user = ?", new String[]{userName}, null, null, null);
			// The account row must exist, and loadRootFileId inserts it when it is missing.
			if (!cursor.moveToNext()) {
				throw new AssertionError();
			}
			pageToken = cursor.getString(cursor.getColumnIndex("modifiedFilePageToken"));
			cursor.close();
			if (pageToken == null) {
				// No saved token: fetch a start token and list all remote files
				Drive fd = driveService;
				Drive.Changes changes = fd.changes();
				Drive.Changes.GetStartPageToken changesGetStartPageToken = changes.getStartPageToken();
				changesGetStartPageToken.setFields("*");
				pageToken = changesGetStartPageToken.execute().getStartPageToken();

				Drive fd2 = driveService;
				Drive.Files files = fd2.files();
				Drive.Files.List list = files.list();
				Drive.Files.List filesList = list;
				// Asks only for the fields the remote table stores, excludes trashed files, reads
				// 1000 files per page, and follows nextPageToken until it is null.
				filesList.setFields("nextPageToken, files(id, name, mimeType, description, modifiedTime, parents, iconLink)");
				filesList.setQ("not trashed");
				filesList.setPageSize(1000);
				do {
					FileList myList = filesList.execute();
					for (com.google.api.services.drive.model.File file : myList.getFiles()) {
						// Files without parents are skipped. A file with parents rootParentId and
						// "abc" gives two rows, one with parent "root" and one with parent "abc".
						if (file.getParents() != null && !file.getParents().isEmpty()) {
							for (String directRemoteParent : file.getParents()) {
								if (file.getName() == null) {
									throw new AssertionError();
								}
								RemoteFileMetadataTable.insertRemoteFileMetadata(db,
										file.getName(),
										file.getId(),
										// The remote root folder is stored as "root"
										directRemoteParent.equals(rootParentId) ?
												"root" : directRemoteParent,
										file.getMimeType(),
										file.getDescription(),
										file.getModifiedTime().getValue(),
										file.getIconLink());
							}
						}
					}
					filesList.setPageToken(myList.getNextPageToken());
				} while (filesList.getPageToken() != null);

				// Get deletions -- we will match the new to the old file metadata
				Cursor deletedFiles = db.query("FileMetadata NATURAL LEFT OUTER JOIN RemoteFileMetadata", new String[]{"id", "name", "mimeType", "description", "remoteId", "modifiedTime", "status"}, "user = ? AND FileMetadata.remoteId NOT NULL AND RemoteFileMetadata.remoteId IS NULL AND status = ' '", new String[]{userName}, "id", null, null, null);
				progressTotal = deletedFiles.getCount();
				progress = 0;
				statusMessage = "Getting list of remote files that were deleted...";
				postProgress();
				while (deletedFiles.moveToNext()) {
					long id = deletedFiles.getLong(deletedFiles.getColumnIndex("id"));
					deletedFiles.getString(deletedFiles.getColumnIndex("name"));
					String mimeType = deletedFiles.getString(deletedFiles.getColumnIndex("mimeType"));
					deletedFiles.getString(deletedFiles.getColumnIndex("description"));
					deletedFiles.getString(deletedFiles.getColumnIndex("remoteId"));
					deletedFiles.getString(deletedFiles.getColumnIndex("status"));
					deletedFiles.getLong(deletedFiles.getColumnIndex("modifiedTime"));
					if (! mimeType.equals("application/vnd.google-apps.folder"))
					{
						long fileId = id;
						File cacheFile = getCacheFile(fileId);
						if (!cacheFile.delete()) {
							throw new AssertionError();
						}
					}
					db.delete("FileMetadata", "id = " + id, null);
					incrementProgress(SynchronizerService.this);
					postProgress();
				}
				deletedFiles.close();
			}
			else {

				// 2. Get the changes

				Drive fd = driveService;
				Drive.Changes changes = fd.changes();
				Drive.Changes.GetStartPageToken changesGetStartPageToken = changes.getStartPageToken();
				changesGetStartPageToken.setFields("*");
				// The start token is fetched before the feed is read; the feed's own tokens are
				// used only to page through it.
				String startPageToken = changesGetStartPageToken.execute().getStartPageToken();

				fd = driveService;
				changes = fd.changes();
				Drive.Changes.List changesRequest = changes.list(pageToken);
				String fields = "*";

				changesRequest.setPageSize(1000);
				changesRequest.setFields(fields);
				do {
					ChangeList changeList = changesRequest.execute();
					changeList.getChanges().size();

					for (Change change : changeList.getChanges()) {
						Cursor cursor2;
						long localFileId;
						String status;
						String mimeType;
						String name;
						com.google.api.services.drive.model.File file = change.getFile();

						// A removed file whose remote id matches a local row loses that row, and
						// also its cache file unless it is a folder or marked T. A remote id with
						// no local row is ignored.
						if (change.getRemoved()) {
							cursor2 = db.query("FileMetadata", new String[]{"id", "name", "mimeType", "status"}, "user = ? AND remoteId = ?", new String[]{userName, change.getFileId()}, null, null, null, "1");
							if (! cursor2.moveToNext()) {
							} else {
								localFileId = cursor2.getLong(cursor2.getColumnIndex("id"));
								name = cursor2.getString(cursor2.getColumnIndex("name"));
								mimeType = cursor2.getString(cursor2.getColumnIndex("mimeType"));
								status = cursor2.getString(cursor2.getColumnIndex("status"));
								if (! mimeType.equals("application/vnd.google-apps.folder")
									&& ! status.equals("T"))
								{
									long fileId = localFileId;
									File cacheFile = getCacheFile(fileId);
									if (!cacheFile.delete()) {
										throw new AssertionError();
									}
								}
								db.delete("FileMetadata", "id = " + localFileId, null);
							}
							cursor2.close();
						} else if (file.getTrashed() || file.getParents() == null || file.getParents().size() == 0) {
							TextUtil.check(change.getFileId().equals(file.getId()));
							cursor2 = db.query("FileMetadata", new String[]{"id", "name", "mimeType", "status"}, "user = ? AND remoteId = ?", new String[]{userName, change.getFileId()}, null, null, null, "1");
							if (cursor2.moveToNext()) {
								localFileId = cursor2.getLong(cursor2.getColumnIndex("id"));
								name = cursor2.getString(cursor2.getColumnIndex("name"));
								mimeType = cursor2.getString(cursor2.getColumnIndex("mimeType"));
								status = cursor2.getString(cursor2.getColumnIndex("status"));
								if ((! mimeType.equals("application/vnd.google-apps.folder")
									&& ! status.equals("T")))
								{
									long fileId = localFileId;
									File cacheFile = getCacheFile(fileId);
									if (!cacheFile.delete()) {
										throw new AssertionError();
									}
								}
								db.delete("FileMetadata", "id = " + localFileId, null);
							} else {
							}
							cursor2.close();
						} else {
							// Any other change adds one RemoteFileMetadata row per parent, which
							// applyRemoteToLocal then applies.
							for (String directRemoteParent : file.getParents()) {
								PreconditionUtils.checkArgument(file.getName() != null);
								RemoteFileMetadataTable.insertRemoteFileMetadata(db,
										file.getName(),
										file.getId(),
										// The remote root folder is stored as "root"
										directRemoteParent.equals(rootParentId) ?
												"root" : directRemoteParent,
										file.getMimeType(),
										file.getDescription(),
										file.getModifiedTime().getValue(),
										file.getIconLink());
							}
						}
					}
					// A null nextPageToken on the last page ends the loop.
					changesRequest.setPageToken(changeList.getNextPageToken());

				} while (changesRequest.getPageToken() != null);
				// The token fetched before the loop replaces the one just read from.
				pageToken = startPageToken;
			}

			// Create placeholders for new folders

			Cursor newParents = db.query("RemoteFileMetadata LEFT OUTER JOIN FileMetadata ON RemoteFileMetadata.remoteParent = FileMetadata.remoteId", new String[]{"id", "remoteName", "remoteParent"}, null, null, "remoteParent", null, null, null);
			progressTotal = newParents.getCount();
			progress = 0;
			statusMessage = "Creating local folder IDs for new parents...";
			postProgress();
			while (newParents.moveToNext()) {
				String remoteParentId = newParents.getString(newParents.getColumnIndex("remoteParent"));
				String remoteName = newParents.getString(newParents.getColumnIndex("remoteName"));

				// With no local row the id column is null and reads as 0 here, which the check
				// below treats as no folder yet. For example, a parent "abc" whose local row has
				// id 57 is mapped to 57.
				long localId = newParents.getLong(newParents.getColumnIndex("id"));
				// "root" is skipped because the table was seeded with root mapped to rootFileId.
				if (! remoteParentId.equals("root")) {
					// No local folder for this parent yet: allocate an id
					if (localId == 0L)
						localId = FileMetadataTable.nextLocalFileId();
					RemoteRemoteParentsTable.insertRemoteRemoteParent(db, remoteParentId, localId);
				}
				incrementProgress(SynchronizerService.this);
				postProgress();
			}
			newParents.close();
		}

		/**
		 * Drops RemoteFileMetadata without IF EXISTS, so fetchRemoteChanges must have run first,
		 * and the phases that read that table must come before this one. It then saves pageToken
		 * in the account row, and the update must change at least one row. Finally it closes the
		 * helper.
		 */
		public final void saveSyncToken()
		{
			SQLiteDatabase db = getDatabase();

			db.execSQL("DROP TABLE RemoteFileMetadata");
			ContentValues updateRecord = new ContentValues();
			updateRecord.put("modifiedFilePageToken", pageToken);
			TextUtil.check(db.update("Accounts", updateRecord, "user = ?", new String[]{userName}) > 0);

			database.close();
		}
	}

}
