/*
 * Backs up and restores the local bookmarks SQLite database to the Drive app folder through one
 * GoogleApiClient. A caller starts with gplusLogin, passing a download flag that later callbacks
 * read to choose the direction. A connection, or a sign-in resolution forwarded through
 * onActivityResult, leads to onLogin. For upload, onLogin copies main data into the bookmarks
 * database, deletes any app-folder file with the versioned title, then writes fresh contents. For
 * download, it queries that title, resolves the file's id and copies its contents over the local
 * file in a background task. Results reach the OnDriveFileListener, and only a restore passes an
 * opened database.
 */
package com.melvanex.Quran.backup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.melvanex.Quran.util.CommonUtils;
import com.melvanex.Quran.util.SharedPreferencesUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GoogleDriveHelper implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, OnLoginListener {

    /**
     * Built once in the constructor and shared by every Drive call, the callbacks and the
     * background restore task.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Request code that lets onActivityResult recognise the return from the sign-in resolution
     * started in onConnectionFailed.
     */
    private static final int RC_SIGN_IN = 1;

    private static final String LOADING = "Logging in";
    private Activity activity;
    private ProgressDialog progressDialog;

    private OnDriveFileListener onDriveFileListener;

    /**
     * True while a resolution activity is pending, so a further connection failure does not start
     * a second one.
     */
    private boolean mIsResolving = false;

    /**
     * Set only by gplusLogin and cleared when the user cancels sign-in, so failures outside a
     * user-started login are not resolved.
     */
    private boolean mShouldResolve = false;

    /**
     * Direction of the last gplusLogin call, read later by onConnectionSuccessful and onLogin
     * after the asynchronous connect returns.
     */
    private boolean download;

    /**
     * The client is built here but not connected; connecting starts in gplusLogin.
     */
    public GoogleDriveHelper(Activity activity, OnDriveFileListener onDriveFileListener) {
        this.activity = activity;
        this.onDriveFileListener = onDriveFileListener;

        registerGoogleClient();
    }

    private void registerGoogleClient() {
        // Create the API client and bind it to an instance variable.
        // We use this instance as the callback for connection and connection failures.
        // Since no account name is passed, the user is prompted to choose.
        mGoogleApiClient = new GoogleApiClient.Builder(activity)
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_FILE)
                .addScope(Drive.SCOPE_APPFOLDER)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    /**
     * Receives new empty Drive contents, fills them from the local database file on a worker
     * thread so the blocking file copy stays off the calling thread, then creates the file in the
     * app folder and hands the result to fileCallback.
     */
    private final ResultCallback<DriveApi.DriveContentsResult> saveToDrive = new
            ResultCallback<DriveApi.DriveContentsResult>() {
                @Override
                public void onResult(DriveApi.DriveContentsResult result) {
                    if (result.getStatus().isSuccess()) {
                        final DriveContents driveContents = result.getDriveContents();

                        new Thread() {
                            public void run() {
                                InputStream mInput;
                                try {
                                    mInput = new FileInputStream(BookmarkBaseHelper.getDatabasePath());
                                    OutputStream outputStream = driveContents.getOutputStream();
                                    byte[] mBuffer = new byte[1024];
                                    int mLength;
                                    // Copies in 1024-byte chunks until read returns -1 at end of
                                    // stream; a 2500-byte file takes writes of 1024, 1024 and 452.
                                    while ((mLength = mInput.read(mBuffer)) > 0) {
                                        outputStream.write(mBuffer, 0, mLength);
                                    }
                                    outputStream.flush();
                                    outputStream.close();
                                    mInput.close();
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                    onDriveFileListener.onFileActionCompleted(null, false);
                                    return;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    onDriveFileListener.onFileActionCompleted(null, false);
                                    return;
                                }

                                // The title must match the one queried in deleteFile and
                                // downloadFile, so the next upload replaces this file and a
                                // download finds it.
                                MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                                        .setTitle(BookmarkBaseHelper.getVersionalizedName(activity))
                                        .setMimeType("application/sqlite")
                                        .setStarred(true).build();

                                Drive.DriveApi.getAppFolder(mGoogleApiClient)
                                        .createFile(mGoogleApiClient, changeSet, driveContents)
                                        .setResultCallback(fileCallback);
                            }
                        }.start();
                    } else {
                        // Drive could not create contents, so nothing is uploaded.
                        onDriveFileListener.onFileActionCompleted(null, false);
                    }
                }
            };

    /**
     * Reports the upload outcome; no database is passed because nothing was opened locally.
     */
    private final ResultCallback<DriveFolder.DriveFileResult> fileCallback =
            new ResultCallback<DriveFolder.DriveFileResult>() {
                @Override
                public void onResult(DriveFolder.DriveFileResult result) {
                    if (result != null && result.getStatus().isSuccess()) {
                        onDriveFileListener.onFileActionCompleted(null, true);
                    } else {
                        onDriveFileListener.onFileActionCompleted(null, false);
                    }
                }
            };

    /**
     * A resolved id starts the background restore, which reports through onPostExecute; a missing
     * id reports failure at once.
     */
    private final ResultCallback<DriveApi.DriveIdResult> idCallback = new
            ResultCallback<DriveApi.DriveIdResult>() {
                @Override
                public void onResult(DriveApi.DriveIdResult result) {
                    if (result.getDriveId() != null) {
                        new RetrieveDriveFileContentsAsyncTask(activity).execute(result.getDriveId());
                    } else {
                        onDriveFileListener.onFileActionCompleted(null, false);
                    }
                }
            };

    /**
     * Upload returns early only when bookmarks exist after the copy, and download only on success.
     * Every other case falls through to one failure report; for example download true with success
     * false skips the inner branch and reaches the final call.
     */
    @Override
    public void onLogin(boolean success) {
        dismissProgressDialog();

        if(download) { // if it is download, attempt the download
            if(success) {
                downloadFile();
                return;
            }
        } else { // if it is upload, copy main to bookmarks and try to upload to drive
            if(success) {
                // The copy runs before the presence check so that the check sees freshly copied
                // data.
                BookmarkBaseHelper.copyFromMainToBookmarks();
                if(BookmarkBaseHelper.isBookmarksPresent()) {
                    uploadFile();
                    return;
                }
            }
        }
        onDriveFileListener.onFileActionCompleted(null, false);
    }

    /**
     * Upload goes through deleteFile, which removes a previous backup with the same title before
     * saveToDrive writes the new one, so backups are replaced rather than added.
     */
    private void uploadFile() {
        deleteFile();
    }

    private void deleteFile() {
        Query query = new Query.Builder().addFilter(Filters.eq(
                SearchableField.TITLE, BookmarkBaseHelper.getVersionalizedName(activity))).build();

        Drive.DriveApi.getAppFolder(mGoogleApiClient)
                .queryChildren(mGoogleApiClient, query)
                .setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
                    @Override
                    public void onResult(DriveApi.MetadataBufferResult result) {
                        // A failed query or missing buffer ends the upload before anything is
                        // deleted or written.
                        if (!result.getStatus().isSuccess() || result.getMetadataBuffer() == null) {
                            onDriveFileListener.onFileActionCompleted(null, false);
                            return;
                        }
                        // With no earlier backup there is nothing to delete, so new contents are
                        // requested straight away.
                        if(result.getMetadataBuffer().getCount() == 0) { // no previous file exists. Upload new
                            Drive.DriveApi.newDriveContents(mGoogleApiClient)
                                    .setResultCallback(saveToDrive);
                            return;
                        }
                        // Only the first match is deleted, and the upload starts only after that
                        // deletion succeeds.
                        if (result.getMetadataBuffer().get(0) != null) {
                            result.getMetadataBuffer().get(0).getDriveId().asDriveFile()
                                    .delete(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                                @Override
                                public void onResult(Status status) {
                                    if (!status.isSuccess()) { // deletion failed. Report failure
                                        onDriveFileListener.onFileActionCompleted(null, false);
                                    } else { // deletion succeeded. Upload new file
                                        Drive.DriveApi.newDriveContents(mGoogleApiClient)
                                                .setResultCallback(saveToDrive);
                                    }
                                }
                            });
                        } else {
                            onDriveFileListener.onFileActionCompleted(null, false);
                        }
                    }
                });
    }

    /**
     * No dialog is shown for an activity that is finishing.
     */
    private void showProgressDialog(String message) {
        if (!activity.isFinishing()) {
            progressDialog = ProgressDialog.show(activity, null, message);
        }
    }

    /**
     * Can be called when no dialog was ever shown or it is already gone, which the connection
     * callbacks rely on since each calls it.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null & activity != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The host activity must forward its results here. A cancelled sign-in stops further
     * resolution and reports failure; an accepted one clears the pending flag and reconnects,
     * unless the client is already connected or connecting, so onConnected follows.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        dismissProgressDialog();
        if (requestCode == RC_SIGN_IN) {

            if (resultCode != Activity.RESULT_OK) {
                // User cancelled the login dialog
                mShouldResolve = false;
                onLogin(false);
            } else {
                // Reconnect
                mIsResolving = false;
                if (!mGoogleApiClient.isConnected() & !mGoogleApiClient.isConnecting()) {
                    showProgressDialog(LOADING);
                    mGoogleApiClient.connect();
                }
            }
        }
    }


    /**
     * Records the direction and arms resolution before connecting. An already connected client
     * skips straight to onConnectionSuccessful, and with no network the attempt fails at once
     * through onLogin(false).
     */
    public void gplusLogin(boolean download) {
        this.download = download;

        if (CommonUtils.isConnected()) {
            mIsResolving = false;
            mShouldResolve = true;

            if (mGoogleApiClient.isConnected()) {
                onConnectionSuccessful();
            } else {
                mGoogleApiClient.connect();
            }
        } else {
            onLogin(false);
        }
    }

    /**
     * The first-sync flag is cleared before the download starts, so later calls never retry even
     * if this download fails.
     */
    public void initialDownload() {
        if(SharedPreferencesUtil.isFirstSync(activity)) {
            SharedPreferencesUtil.saveFirstSync(activity, false);
            gplusLogin(true);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        onConnectionSuccessful();
    }

    /**
     * For download a Drive sync is requested first so that the app-folder query sees recent server
     * state; onLogin(true) runs whatever status the sync returns.
     */
    public void onConnectionSuccessful() {
        dismissProgressDialog();

        if(download) {
            Drive.DriveApi.requestSync(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    onLogin(true);
                }
            });
        } else {
            onLogin(true);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        dismissProgressDialog();
        onLogin(false);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d("myTag", "onConnectionFailed:" + connectionResult);
        dismissProgressDialog();

        // Resolution runs only for a user-started login with none pending; otherwise the failure
        // is only logged and the dialog dismissed, with no listener call.
        if (!mIsResolving && mShouldResolve) {
            if (connectionResult.hasResolution()) {
                try {
                    connectionResult.startResolutionForResult(activity, RC_SIGN_IN);
                    // Set only after the resolution activity started, so a failed start leaves
                    // resolution available for the next failure.
                    mIsResolving = true;
                } catch (IntentSender.SendIntentException e) {
                    Log.e("myTag", "Could not resolve ConnectionResult.", e);
                    onLogin(false);
                }
            } else {
                onLogin(false);
            }
        }
    }

    /**
     * Looks up the backup by its versioned title in the app folder; an empty or failed result
     * reports failure, otherwise the first match's resource id is resolved through fetchDriveId
     * into idCallback.
     */
    private void downloadFile() {
        Query query = new Query.Builder().addFilter(Filters.eq(
                SearchableField.TITLE, BookmarkBaseHelper.getVersionalizedName(activity))).build();

        Drive.DriveApi.getAppFolder(mGoogleApiClient)
                .queryChildren(mGoogleApiClient, query)
                .setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
                    @Override
                    public void onResult(DriveApi.MetadataBufferResult result) {
                        if (result == null || !result.getStatus().isSuccess()
                                || result.getMetadataBuffer() == null ||
                                result.getMetadataBuffer().getCount() == 0
                                || result.getMetadataBuffer().get(0) == null) {
                            onDriveFileListener.onFileActionCompleted(null, false);
                            return;
                        }
                        Drive.DriveApi.fetchDriveId(mGoogleApiClient,
                                result.getMetadataBuffer().get(0).getDriveId().getResourceId())
                                .setResultCallback(idCallback);
                    }
                });
    }

    /**
     * Runs the restore through ApiClientAsyncTask with the shared client, so the blocking await
     * calls below happen off the main thread.
     */
    private final class RetrieveDriveFileContentsAsyncTask
            extends ApiClientAsyncTask<DriveId, Boolean, SQLiteDatabase> {

        public RetrieveDriveFileContentsAsyncTask(Context context) {
            super(context, mGoogleApiClient);
        }

        @Override
        protected SQLiteDatabase doInBackgroundConnected(DriveId... args) {
            SQLiteDatabase database = null;
            if (args != null) {
                // Only the first id is used; idCallback always passes exactly one.
                DriveId driveId = args[0];
                DriveFile file = driveId.asDriveFile();
                DriveApi.DriveContentsResult driveContentsResult =
                        file.open(mGoogleApiClient, DriveFile.MODE_READ_ONLY, null).await();
                if (driveContentsResult.getStatus().isSuccess()) {
                    DriveContents driveContents = driveContentsResult.getDriveContents();

                    // copy file to db
                    boolean copied = copyDataBase(driveContents.getInputStream());
                    // Contents opened read-only are released after copying, with no changes
                    // committed to Drive.
                    driveContents.discard(mGoogleApiClient);

                    // open db, only when the whole file was written
                    if (copied)
                        database = openDataBase();
                }
            }
            return database;
        }

        /**
         * Overwrites the local bookmarks database file with the downloaded stream. False when
         * reading or writing failed.
         */
        private boolean copyDataBase(InputStream mInput) {
            try {
                String outFileName = BookmarkBaseHelper.getDatabasePath();
                // Opening the output truncates the current database file before any byte is
                // copied.
                OutputStream mOutput = new FileOutputStream(outFileName);
                byte[] mBuffer = new byte[1024];
                int mLength;
                while ((mLength = mInput.read(mBuffer)) > 0) {
                    mOutput.write(mBuffer, 0, mLength);
                }
                mOutput.flush();
                mOutput.close();
                mInput.close();
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Opens the restored file, creating it if absent, and returns null on any exception so
         * onPostExecute reports failure.
         */
        public SQLiteDatabase openDataBase() {
            SQLiteDatabase database = null;
            try {
                database = SQLiteDatabase.openDatabase(BookmarkBaseHelper.getDatabasePath(),
                        null, SQLiteDatabase.CREATE_IF_NECESSARY);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return database;
        }

        @Override
        protected void onPostExecute(SQLiteDatabase database) {
            super.onPostExecute(database);
            // The listener receives the opened database, or null and a failure when none was restored.
            onDriveFileListener.onFileActionCompleted(database, database != null);
        }
    }
}
