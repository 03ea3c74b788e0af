/*
 * Tests the file browser the Reports page opens. openReportsFolder signs in, opens Reports in
 * MainActivity and finds every saveFile('name','data') call in the loaded page. It replays those
 * calls through the page's "Android" JavaScript bridge so the files exist on disk. It then picks
 * the reports-folder menu item and builds FilesExplorerActivity from the intent that item started.
 * The tests tap, long-press and choose from the item dialog, then check the started intents, the
 * files on disk, the adapter count and the snackbar.
 */
package com.renretia.gps.activities;

import static app.fragments.ReportsFragmentTest.click;
import static app.fragments.ReportsFragmentTest.forgetFileRoots;
import static app.fragments.ReportsFragmentTest.onBridge;
import static app.fragments.ReportsFragmentTest.open;
import static app.fragments.ReportsFragmentTest.page;
import static app.fragments.ReportsFragmentTest.snackbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.renretia.gps.R;
import com.renretia.gps.ServerTestBase;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import app.fragments.ReportsFragment;

public class FilesExplorerActivityTest extends ServerTestBase {

    /** Saves every report the page offers, then opens the reports folder from the Reports menu. */
    FilesExplorerActivity openReportsFolder() throws Exception {
        forgetFileRoots();
        signIn("admin", "admin123");
        ReportsFragment reports = open(MainActivity.class, R.id.nav_reports);
        ReportsFragment.JsInterface bridge = (ReportsFragment.JsInterface) shadowOf(reports.webView).getJavascriptInterface("Android");
        // Group 1 is the file name and group 2 its data; the page served here has two such calls,
        // so two files are saved.
        Matcher m = Pattern.compile("saveFile\\('([^']+)','([^']+)'\\)").matcher(page(shadowOf(reports.webView).getLastLoadedUrl()));
        while (m.find()) {
            String name = m.group(1), data = m.group(2);
            // Each save goes through onBridge rather than being called directly on the bridge.
            onBridge(() -> bridge.saveFile(name, data));
        }
        // Earlier starts are cleared so getNextStartedActivity returns the intent the menu item
        // started.
        shadowOf(reports.requireActivity()).clearNextStartedActivities();
        reports.onOptionsItemSelected(new RoboMenuItem(R.id.reports_dir_open));
        Intent folder = shadowOf(reports.requireActivity()).getNextStartedActivity();
        return Robolectric.buildActivity(FilesExplorerActivity.class, folder).setup().get();
    }

    static String name(FilesExplorerActivity files, int row) {
        // findViewByPosition only returns rows that are laid out, so this reads rows near the top
        // of the list.
        return ((TextView) files.filesList.getLayoutManager().findViewByPosition(row).findViewById(R.id.fl_file_name)).getText().toString();
    }

    @Test
    public void listsOpensSharesAndDeletesReports() throws Exception {
        FilesExplorerActivity files = openReportsFolder();
        assertEquals(2, files.filesList.getAdapter().getItemCount());
        File first = files.filesAdapter.files.get(0);
        assertEquals(first.getName(), name(files, 0));

        tap(files.filesList, 1);
        // Opening and sharing go through a chooser, so the real intent is read from its
        // EXTRA_INTENT extra.
        Intent open = shadowOf(files).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getData().getPath().endsWith("/" + files.filesAdapter.files.get(1).getName()));

        longPress(files.filesList, 0);
        // The long-press dialog lists share at position 0 and delete at position 1.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Intent share = shadowOf(files).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());

        longPress(files.filesList, 0);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to delete file.", shadowOf(confirm).getMessage().toString());
        // Declining the confirmation leaves the file on disk.
        click(confirm.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(first.exists());
        longPress(files.filesList, 0);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // Confirming deletes the file, removes its row and shows "Deleted".
        assertFalse(first.exists());
        assertEquals(1, files.filesList.getAdapter().getItemCount());
        assertEquals("Deleted", snackbar(files));
    }

    @Test
    public void aFolderThatCannotBeDeletedStaysListed() throws Exception {
        FilesExplorerActivity files = openReportsFolder();
        File folder = files.filesAdapter.files.get(0).getParentFile();
        // The new folder "old" holds a file, and File.delete fails on a folder that is not empty.
        assertTrue(new File(folder, "old/trips.csv").getParentFile().mkdir() && new File(folder, "old/trips.csv").createNewFile());
        // The screen is rebuilt from the same intent so it lists the folder again: the two reports
        // plus "old" make 3.
        files = Robolectric.buildActivity(FilesExplorerActivity.class, files.getIntent()).setup().get();
        assertEquals(3, files.filesAdapter.getItemCount());
        int old = files.filesAdapter.files.indexOf(new File(folder, "old"));
        longPress(files.filesList, old);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(new File(folder, "old").exists());
        assertEquals(3, files.filesAdapter.getItemCount());
        // A failed delete keeps the row and shows no snackbar.
        assertEquals(null, snackbar(files));
    }
}
