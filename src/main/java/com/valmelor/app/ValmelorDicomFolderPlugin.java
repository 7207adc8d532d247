/*
 * Lets the user pick a folder through the system document-tree picker and lists every file under
 * it. selectFolder launches the picker; folderPicked keeps read access to the chosen tree and
 * hands the scan to one background thread. scanChildren walks the tree depth first, and scanFolder
 * turns the outcome into either a file list or an error code.
 */
package com.valmelor.app;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.activity.result.ActivityResult;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "ValmelorDicomFolder")
public class ValmelorDicomFolderPlugin extends Plugin {
  /**
   * Counts files only; directories do not use up the limit.
   */
  private static final int MAX_FILES = 5000;
  private final ExecutorService fileScanner = Executors.newSingleThreadExecutor();

  private static final class TooManyFilesException extends Exception {}

  @ActivityCallback
  private void folderPicked(PluginCall call, ActivityResult result) {
    // There is nothing to answer when no call accompanies the result.
    if (call == null) return;
    Intent data = result.getData();
    Uri tree = data == null ? null : data.getData();
    if (result.getResultCode() != Activity.RESULT_OK || tree == null) {
      call.reject("FOLDER_SELECTION_CANCELLED");
      return;
    }
    try {
      // A persistable grant lets the tree URI stay readable after restarts; if it is refused, the
      // scan still proceeds with the access from this picker session.
      getContext().getContentResolver().takePersistableUriPermission(
        tree,
        Intent.FLAG_GRANT_READ_URI_PERMISSION
      );
    } catch (SecurityException ignored) {
    }
    fileScanner.execute(() -> scanFolder(call, tree));
  }

  /**
   * Appends one entry per file to files, recursing into subdirectories with their names added to
   * prefix. For a picked folder holding Series1/IM001, the entry's relativePath is
   * "Series1/IM001", because the picked folder's own name is not included.
   */
  private void scanChildren(Uri tree, String parentDocumentId, String prefix, JSArray files)
    throws TooManyFilesException {
    Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentDocumentId);
    String[] projection = {
      DocumentsContract.Document.COLUMN_DOCUMENT_ID,
      DocumentsContract.Document.COLUMN_DISPLAY_NAME,
      DocumentsContract.Document.COLUMN_MIME_TYPE,
      DocumentsContract.Document.COLUMN_SIZE
    };
    try (Cursor cursor = getContext().getContentResolver().query(
      children,
      projection,
      null,
      null,
      null
    )) {
      // A null cursor is treated as an empty folder.
      if (cursor == null) return;
      while (cursor.moveToNext()) {
        String documentId = cursor.getString(0);
        String displayName = cursor.getString(1);
        String mimeType = cursor.getString(2);
        // An unknown size becomes 0, and Math.max below also clamps negative sizes to 0.
        long size = cursor.isNull(3) ? 0 : cursor.getLong(3);
        String safeName = displayName == null || displayName.isEmpty() ? "DICOM" : displayName;

        if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType)) {
          scanChildren(tree, documentId, prefix + safeName + "/", files);
          continue;
        }

        // The check runs before adding, so exactly 5000 files succeed and a 5001st aborts the
        // whole scan.
        if (files.length() >= MAX_FILES) throw new TooManyFilesException();
        Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(tree, documentId);
        JSObject file = new JSObject();
        file.put("uri", documentUri.toString());
        file.put("name", safeName);
        file.put("relativePath", prefix + safeName);
        // Files are not filtered by type; any file without a MIME type is labelled
        // application/dicom.
        file.put("mimeType", mimeType == null ? "application/dicom" : mimeType);
        file.put("size", Math.max(0, size));
        files.put(file);
      }
    }
  }

  private void scanFolder(PluginCall call, Uri tree) {
    try {
      String rootId = DocumentsContract.getTreeDocumentId(tree);
      JSArray files = new JSArray();
      scanChildren(tree, rootId, "", files);
      // A folder that holds only empty subfolders also ends up here.
      if (files.length() == 0) {
        call.reject("FOLDER_EMPTY");
        return;
      }
      JSObject response = new JSObject();
      response.put("treeUri", tree.toString());
      response.put("files", files);
      response.put("count", files.length());
      call.resolve(response);
    } catch (TooManyFilesException error) {
      call.reject("TOO_MANY_FILES");
    } catch (Exception error) {
      call.reject("FOLDER_READ_FAILED");
    }
  }

  @PluginMethod
  public void selectFolder(PluginCall call) {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    intent.addFlags(
      Intent.FLAG_GRANT_READ_URI_PERMISSION
        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
    );
    startActivityForResult(call, intent, "folderPicked");
  }

  @Override
  protected void handleOnDestroy() {
    // A scan already running finishes; the worker thread then ends.
    fileScanner.shutdown();
    super.handleOnDestroy();
  }
}
