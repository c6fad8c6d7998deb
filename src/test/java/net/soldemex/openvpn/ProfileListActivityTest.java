/*
 * Checks ProfileListActivity against profiles written straight into the app's private files. The
 * tests cover the listing and the empty view, choosing a profile, the menu links, import through
 * the file picker, and delete and rename through the context menu. Delete and rename only start
 * OpenVPNService, so the test takes the recorded service intent and runs the service with it
 * before checking the files and rows.
 */
package net.soldemex.openvpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileListActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The application context whose private files folder the activity lists.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Writes a small valid profile under the given file name in the folder the activity reads
     * from.
     */
    private void imported(String name) throws Exception {
        try (FileOutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write("client\nremote vpn.example 1194\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    private ProfileListActivity open() {
        ProfileListActivity activity = Robolectric.buildActivity(ProfileListActivity.class).setup().get();
        // Runs work posted during creation, such as loading the list, before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static List<String> rows(ProfileListActivity activity) {
        ListView list = activity.findViewById(R.id.profile_list_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built from the adapter, because the ListView's own children may not be
            // laid out yet.
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.profile_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void opensWithToolbarAndImportedProfiles() throws Exception {
        imported("a.ovpn");
        // The file name is URL-decoded for display, so this row reads "my vpn".
        imported("my%20vpn.ovpn");
        // Files without the .ovpn ending are skipped.
        imported("notes.txt");
        ProfileListActivity activity = open();

        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getNavigationIcon());
        List<String> names = rows(activity);
        // Row order is not part of the contract, so the names are sorted before comparing.
        names.sort(null);
        assertEquals(Arrays.asList("a", "my vpn"), names);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.profile_list_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.no_data).getVisibility());
    }

    @Test
    public void withNoProfileShowsNoData() {
        ProfileListActivity activity = open();
        assertEquals(View.GONE, activity.findViewById(R.id.profile_list_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_data).getVisibility());
    }

    @Test
    public void rowButtonChoosesProfileAndCloses() throws Exception {
        imported("home.ovpn");
        ProfileListActivity activity = open();
        ListView list = activity.findViewById(R.id.profile_list_view);
        list.getAdapter().getView(0, null, list).findViewById(R.id.profile_install_btn).performClick();

        // The chosen profile is saved under the "profile" key, as its name without the ending.
        assertEquals("home", PreferenceManager.getDefaultSharedPreferences(app).getString("profile", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void moreLinesMenuAndButtonOpenTheLinePage() {
        ProfileListActivity activity = open();
        // Both the menu item and the empty-state button start the page, so two intents are popped
        // in order below.
        shadowOf(activity).clickMenuItem(R.id.install_profile);
        activity.findViewById(R.id.profile_install_btn).performClick();

        for (int i = 0; i < 2; i++) {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(activity.getString(R.string.url_line), intent.getStringExtra("url"));
            // The started WebViewActivity puts its WebView as the only child of the content view.
            Activity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
            WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(activity.getString(R.string.url_line), shadowOf(web).getLastLoadedUrl());
        }
    }

    @Test
    public void upArrowClosesTheScreen() {
        ProfileListActivity activity = open();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    private void importFile(ProfileListActivity activity, String name, String text, int result) throws Exception {
        File dir = tmp.newFolder();
        // The certificate sits beside the profile so its "ca ca.crt" line can be resolved relative
        // to the profile's folder.
        Files.write(new File(dir, "ca.crt").toPath(), "CERT".getBytes(StandardCharsets.UTF_8));
        File profile = new File(dir, name);
        Files.write(profile.toPath(), text.getBytes(StandardCharsets.UTF_8));

        shadowOf(activity).clickMenuItem(R.id.import_profile);
        // Takes the picker intent the activity started for a result and checks its start folder
        // and filter.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(OpenVPNFileDialog.class.getName(), picker.getComponent().getClassName());
        assertEquals("/sdcard", picker.getStringExtra("START_PATH"));
        assertArrayEquals(new String[] {".ovpn"}, picker.getStringArrayExtra("FORMAT_FILTER"));
        // Hands the outcome back as the picker would, with the profile's path in RESULT_PATH.
        shadowOf(activity).receiveResult(picker, result,
                new Intent().putExtra("RESULT_PATH", profile.getAbsolutePath()));
    }

    @Test
    public void importSavesAGoodProfileAndListsIt() throws Exception {
        ProfileListActivity activity = open();
        importFile(activity, "office.ovpn", "client\nremote vpn.example 1194\nca ca.crt\n", Activity.RESULT_OK);

        // The referenced certificate is inlined as a <ca> block in the stored copy.
        assertTrue(FileUtil.readFileAppPrivate(app, "office.ovpn").contains("<ca>\nCERT\n</ca>"));
        assertEquals(Arrays.asList("office"), rows(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.profile_list_view).getVisibility());
    }

    @Test
    public void importDropsABadProfileAndACancelledPick() throws Exception {
        ProfileListActivity activity = open();
        // This profile has no remote line and is dropped. The next pick is cancelled, so nothing
        // at all is saved.
        importFile(activity, "bad.ovpn", "client\nca ca.crt\n", Activity.RESULT_OK);
        importFile(activity, "later.ovpn", "client\nremote vpn.example 1194\nca ca.crt\n", Activity.RESULT_CANCELED);
        assertEquals(0, app.fileList().length);
        assertTrue(rows(activity).isEmpty());
    }

    // Long-presses the row at position and picks the context menu item with the given id.
    private void contextMenu(ProfileListActivity activity, int position, int itemId) {
        ListView list = activity.findViewById(R.id.profile_list_view);
        // getChildAt uses the visible row index, so the row must already be laid out.
        assertTrue(list.getChildAt(position).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = ((AlertDialog) menu).getListView();
        // The item id is used as the menu position: 0 deletes and 1 renames in the tests below.
        items.performItemClick(null, itemId, itemId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void deliverServiceIntent() {
        shadowOf(Looper.getMainLooper()).idle();
        // The activity only starts the service; the test takes that recorded intent and runs
        // OpenVPNService with it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(OpenVPNService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void deleteAfterConfirmRemovesFileAndRow() throws Exception {
        imported("one.ovpn");
        ProfileListActivity activity = open();

        // Declining the confirmation leaves both the file and the row in place.
        contextMenu(activity, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("one"), rows(activity));
        assertTrue(new File(app.getFilesDir(), "one.ovpn").exists());

        // Confirming deletes only after the service intent is delivered, which then removes the
        // file and the row.
        contextMenu(activity, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        deliverServiceIntent();
        assertFalse(new File(app.getFilesDir(), "one.ovpn").exists());
        assertTrue(rows(activity).isEmpty());
    }

    @Test
    public void renameChangesFileAndRow() throws Exception {
        imported("old.ovpn");
        ProfileListActivity activity = open();

        contextMenu(activity, 0, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.rename_profile_name);
        // The rename field starts with the current name, shown without the ending.
        assertEquals("old", field.getText().toString());
        field.setText("new");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        deliverServiceIntent();

        assertFalse(new File(app.getFilesDir(), "old.ovpn").exists());
        assertTrue(new File(app.getFilesDir(), "new.ovpn").exists());
        // The file is renamed to the new name plus ".ovpn", and the list shows the new name.
        assertEquals(Arrays.asList("new"), rows(activity));
    }
}
