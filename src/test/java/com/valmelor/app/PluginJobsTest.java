/*
 * Runs four plugins through the bridge and checks the Parcelable ActivityResult. App icon
 * switching is read back from PackageManager's alias states. The DICOM folder pick is driven by
 * answering the tree picker with a URI served by the Documents provider. Note paste talks to a
 * page scripted through PageWebView.page, and English speech runs on Robolectric's TextToSpeech
 * shadow, whose engine start initEngine() completes by hand.
 */
package com.valmelor.app;

import static com.valmelor.app.AppHarness.code;
import static com.valmelor.app.AppHarness.errorCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

/** App icon, DICOM folder, note paste and English speech, through the bridge; ActivityResult as a Parcelable. */
@RunWith(RobolectricTestRunner.class)
public class PluginJobsTest {
    /**
     * 32 characters; the page stub in the paste test treats only this token as pending.
     */
    private static final String TOKEN = "0123456789abcdef0123456789abcdef";

    @Test
    public void appIconSwitchesTheLauncherAlias() throws Exception {
        AppHarness app = AppHarness.launch();
        assertEquals("mint", app.call("ValmelorAppIcon", "setAppIcon", new JSONObject().put("name", "mint")).getJSONObject("data").getString("name"));
        PackageManager packages = app.activity.getPackageManager();
        // Nine launcher aliases; after choosing mint only MainActivityMint is enabled and every
        // other alias is disabled, so exactly one icon shows.
        for (String alias : new String[] {"Default", "Classic", "Member", "Crown", "Gold", "Violet", "Mint", "Pine", "Amber"}) {
            int state = packages.getComponentEnabledSetting(new ComponentName(app.activity, "com.valmelor.app.MainActivity" + alias));
            assertEquals(alias, alias.equals("Mint") ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state);
        }
        assertEquals("mint", app.call("ValmelorAppIcon", "getIcon", new JSONObject()).getJSONObject("data").getString("name"));
        // An unknown icon name is refused with a code.
        assertEquals("INVALID_APP_ICON", code(app.call("ValmelorAppIcon", "setIcon", new JSONObject().put("name", "neon"))));
    }

    /** The documents provider's part: a tree holding a.dcm and sub/b.dcm, or nothing. */
    public static class Documents extends ContentProvider {
        /**
         * Static so a test can switch the provider between the two-file tree and an empty one
         * between picks.
         */
        static boolean empty;

        @Override public boolean onCreate() { return true; }
        /**
         * Rows are built against the caller's projection, and each holds four values (document id,
         * display name, MIME type, size), so they fit only a projection of those columns in that
         * order.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // The parent id comes from the children URI: root holds a.dcm and the sub directory,
            // sub holds b.dcm, and any other id yields no rows.
            String parent = DocumentsContract.getDocumentId(uri);
            if (empty) return cursor;
            if (parent.equals("root")) {
                cursor.addRow(new Object[] {"a", "a.dcm", "application/dicom", 10L});
                cursor.addRow(new Object[] {"sub", "sub", DocumentsContract.Document.MIME_TYPE_DIR, null});
            } else if (parent.equals("sub")) {
                cursor.addRow(new Object[] {"b", "b.dcm", "application/dicom", 20L});
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Posts selectFolder, waits for the activity to start the tree picker, checks it is
     * ACTION_OPEN_DOCUMENT_TREE, answers with the given result code and tree URI (no data when
     * tree is null), and returns the plugin's answer.
     */
    private static JSONObject pickFolder(AppHarness app, int resultCode, Uri tree) throws Exception {
        String callback = app.post("ValmelorDicomFolder", "selectFolder", new JSONObject());
        // A one-element array lets the waiting lambda keep the intent it found.
        ShadowActivity.IntentForResult[] picker = new ShadowActivity.IntentForResult[1];
        AppHarness.waitFor(() -> (picker[0] = shadowOf(app.activity).getNextStartedActivityForResult()) != null, 10_000);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker[0].intent.getAction());
        shadowOf(app.activity).receiveResult(picker[0].intent, resultCode, tree == null ? null : new Intent().setData(tree));
        return AppHarness.answer(callback);
    }

    @Test
    public void dicomFolderListsEveryFileOfThePickedTree() throws Exception {
        // The provider is registered before launch so the picked tree URI can be queried.
        Robolectric.setupContentProvider(Documents.class, "test.documents");
        AppHarness app = AppHarness.launch();
        Uri tree = DocumentsContract.buildTreeDocumentUri("test.documents", "root");
        Documents.empty = false;
        JSONArray files = pickFolder(app, Activity.RESULT_OK, tree).getJSONObject("data").getJSONArray("files");
        // The listing walks into sub: two files, root's a.dcm first, then b.dcm with its relative
        // path, its 20-byte size and a document URI built under the picked tree.
        assertEquals(2, files.length());
        assertEquals("a.dcm", files.getJSONObject(0).getString("relativePath"));
        assertEquals("sub/b.dcm", files.getJSONObject(1).getString("relativePath"));
        assertEquals(20, files.getJSONObject(1).getLong("size"));
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, "b").toString(), files.getJSONObject(1).getString("uri"));
        // A cancelled picker returns no tree, which the plugin reports with its own code.
        assertEquals("FOLDER_SELECTION_CANCELLED", code(pickFolder(app, Activity.RESULT_CANCELED, null)));
        Documents.empty = true;
        // A tree that lists no files gives FOLDER_EMPTY rather than an empty list.
        assertEquals("FOLDER_EMPTY", code(pickFolder(app, Activity.RESULT_OK, tree)));
    }

    @Test
    public void notePasteHandsTheClipboardToThePage() throws Exception {
        AppHarness app = AppHarness.launch();
        String[] pasted = new String[1];
        // The page stub answers the pending check with true only for TOKEN, records the
        // applyAndroid script and returns the JSON string "inserted"; every other script gets
        // null.
        PageWebView.page = script -> {
            if (script.startsWith("window.ValmelorNotePaste?.isPendingAndroid(\"" + TOKEN + "\")")) return "true";
            if (script.startsWith("window.ValmelorNotePaste?.applyAndroid(")) {
                pasted[0] = script;
                return "\"inserted\"";
            }
            return "null";
        };
        ClipboardManager clipboard = app.activity.getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText("note", "Left \"knee\""));
        assertEquals("inserted", app.call("ValmelorNotePaste", "paste", new JSONObject().put("token", TOKEN)).getJSONObject("data").getString("result"));
        // The clip text goes into the script as a JSON string literal, so its quotes are escaped
        // with backslashes.
        assertEquals("window.ValmelorNotePaste?.applyAndroid(\"" + TOKEN + "\",\"Left \\\"knee\\\"\")", pasted[0]);
        clipboard.clearPrimaryClip();
        // With the clipboard cleared the plugin answers empty.
        assertEquals("empty", app.call("ValmelorNotePaste", "paste", new JSONObject().put("token", TOKEN)).getJSONObject("data").getString("result"));
        // For an unknown token the page's pending check returns null, and the plugin answers
        // stale.
        assertEquals("stale", app.call("ValmelorNotePaste", "paste", new JSONObject().put("token", "not-a-token")).getJSONObject("data").getString("result"));
    }

    private static void initEngine() throws Exception {
        AppHarness.waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null, 10_000);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    @Test
    public void englishSpeechUsesAnExactVoice() throws Exception {
        // A UK English voice is the only one the engine offers.
        ShadowTextToSpeech.addVoice(new Voice("en-gb-local", Locale.UK, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, null));
        AppHarness app = AppHarness.launch();
        // Posted rather than called, because speak cannot answer until the engine has started.
        String speech = app.post("ValmelorEnglishSpeech", "speak", new JSONObject().put("lang", "en-GB").put("text", "Left ventricle"));
        // The engine's part: it finishes starting; Robolectric's engine then starts each utterance it speaks.
        initEngine();
        assertEquals("en-GB", AppHarness.answer(speech).getJSONObject("data").getString("lang"));
        // The answer names en-GB, matching the UK voice, and the shadow records the spoken text.
        assertEquals("Left ventricle", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        // No voice matches fr-FR, so the call is refused.
        assertEquals("VOICE_UNAVAILABLE", errorCode(app.call("ValmelorEnglishSpeech", "speak", new JSONObject().put("lang", "fr-FR").put("text", "Bonjour"))));
    }

    @Test
    public void englishSpeechRefusesAnotherCountrysVoiceAndStops() throws Exception {
        ShadowTextToSpeech.addVoice(new Voice("en-us-local", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, null));
        AppHarness app = AppHarness.launch();
        String pending = app.post("ValmelorEnglishSpeech", "speak", new JSONObject().put("lang", "en-US").put("text", "Aorta"));
        // stop before the engine starts ends the pending speak with SPEECH_FAILED.
        assertTrue(app.call("ValmelorEnglishSpeech", "stop", new JSONObject()).getBoolean("success"));
        assertEquals("SPEECH_FAILED", errorCode(AppHarness.answer(pending)));
        String speech = app.post("ValmelorEnglishSpeech", "speak", new JSONObject().put("lang", "en-GB").put("text", "Aorta"));
        initEngine();
        // en-GB is requested while only a US voice exists; another country's English voice is not
        // used, so the voice is unavailable.
        assertEquals("VOICE_UNAVAILABLE", errorCode(AppHarness.answer(speech)));
    }

    @Test
    public void activityResultSurvivesAParcel() {
        for (activityresult.ActivityResult result : new activityresult.ActivityResult[] {
                new activityresult.ActivityResult(Activity.RESULT_OK, new Intent("pick").putExtra("n", 3)),
                new activityresult.ActivityResult(Activity.RESULT_CANCELED, null)}) {
            android.os.Parcel parcel = android.os.Parcel.obtain();
            result.writeToParcel(parcel, 0);
            // Rewinds the parcel so reading starts at the written data.
            parcel.setDataPosition(0);
            activityresult.ActivityResult copy = activityresult.ActivityResult.CREATOR.createFromParcel(parcel);
            assertEquals(result.getResultCode(), copy.getResultCode());
            // The data Intent and its extra n=3 survive the round trip, and a null Intent stays
            // null.
            assertEquals(result.getData() == null ? null : 3, copy.getData() == null ? null : copy.getData().getIntExtra("n", 0));
        }
        // toString names RESULT_OK and RESULT_CANCELED and prints any other code, such as 7, as a
        // number.
        assertTrue(new activityresult.ActivityResult(Activity.RESULT_OK, null).toString().contains("resultCode=RESULT_OK"));
        assertTrue(new activityresult.ActivityResult(Activity.RESULT_CANCELED, null).toString().contains("resultCode=RESULT_CANCELED"));
        assertTrue(new activityresult.ActivityResult(7, null).toString().contains("resultCode=7"));
    }
}
