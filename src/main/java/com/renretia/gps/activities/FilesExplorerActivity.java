/*
 * Lists the files of the directory given in the dir_path extra. A tap opens a file with a MIME
 * type picked from its extension. A long press offers Share and Delete through FileOptionsClick,
 * which gets this activity and the tapped position. deleteFile removes a file from disk and from
 * the adapter's list; if deletion throws, a snackbar's Retry runs FileDeleteClick with the same
 * index.
 */
package com.renretia.gps.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.FileListAdapter;
import app.assets.RecyclerTouchListener;
import app.callbacks.FileDeleteClick;
import app.callbacks.FileOptionsClick;
import app.data.ServerClient;

import com.google.android.material.snackbar.Snackbar;
import com.renretia.gps.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class FilesExplorerActivity extends AppCompatActivity {

    private static final String TAG = "FilesExplorerActivity";
    public Context context;

    public static final int defaultIndex = 0;
    public RecyclerView filesList;
    public FileListAdapter filesAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_files_explorer);

        if (getSupportActionBar() != null) {
            // show up button
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        context = this;

        // Obtain file path
        Intent intent = getIntent();
        String path = intent.getStringExtra("dir_path");
        // Without the extra, or when the path does not exist, onCreate returns before the list is
        // set up, so filesList and filesAdapter stay null.
        if (path == null)
            return;

        try {
            File directory = new File(path);

            if (!directory.exists())
                return;

            filesList = findViewById(R.id.files_list);
            filesList.setLayoutManager(new LinearLayoutManager(context));
            // listFiles returns null for a path that is not a readable directory; Arrays.asList
            // then throws, and the catch below logs it.
            filesAdapter = new FileListAdapter(context, new ArrayList<>(Arrays.asList(directory.listFiles())));
            filesList.setAdapter(filesAdapter);

            filesList.addOnItemTouchListener(new RecyclerTouchListener(context,
                    new RecyclerTouchListener.ClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {

                            // Reads from filesAdapter.files, the same list deleteFile shrinks, so
                            // positions follow deletions.
                            File file = filesAdapter.files.get(position);

                            // Open file in an application
                            ServerClient.openFile(context, file.getAbsolutePath(), mimeTypeOf(file.getName()));
                        }

                        @Override
                        public void onItemLongClick(View view, int position) {

                            new AlertDialog.Builder(context)
                                    .setItems(new CharSequence[]{"Share", "Delete"}, new FileOptionsClick(FilesExplorerActivity.this, position))
                                    .create()
                                    .show();
                        }
                    }));
        }

        catch (Exception e) {
            Log.w(TAG, "Error opening " + path, e);
        }
    }

    public static String mimeTypeOf(String path) {
        if (path.endsWith(".pdf"))
            return "application/pdf";

        if (path.endsWith(".xlsx"))
            return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

        return "*/*";
    }

    /**
     * The entry leaves the list only when delete returns true. A false return shows nothing, while
     * a thrown exception offers Retry with the same index.
     */
    public static void deleteFile(final FilesExplorerActivity activity, int index) {

        File file = activity.filesAdapter.files.get(index);

        try {
            if (file.delete()) {
                activity.filesAdapter.files.remove(index);
                activity.filesAdapter.notifyDataSetChanged();
                Snackbar.make(activity.filesList, "Deleted", Snackbar.LENGTH_LONG).show();
            }
        }

        catch (Exception e) {

            // Set retry button
            Snackbar bar = Snackbar.make(activity.filesList, "Failed to delete file." , Snackbar.LENGTH_LONG);

            bar.setAction("Retry", new FileDeleteClick(activity, index));

            bar.show();

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow enabled in onCreate simply closes this activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
