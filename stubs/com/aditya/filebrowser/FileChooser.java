// Stand-in for the file browser library's FileChooser activity (com.aditya.filebrowser): lists
// the folders of external storage and the files whose extension is in the "ALLOWED_FILE_EXTENSIONS"
// extra (";"-separated, without dots; every file when it is absent), and returns the file that is
// tapped as the result's data Uri. Only single selection.
package com.aditya.filebrowser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FileChooser extends Activity {

    private final List<File> entries = new ArrayList<>();
    private List<String> extensions;
    private ArrayAdapter<String> adapter;
    private File root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String allowed = getIntent().getStringExtra("ALLOWED_FILE_EXTENSIONS");
        extensions = allowed == null ? null : Arrays.asList(allowed.toLowerCase(Locale.ROOT).split(";"));
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> open(entries.get(position)));
        setContentView(list);
        root = Environment.getExternalStorageDirectory();
        show(root);
    }

    private void open(File file) {
        if (file.isDirectory()) {
            show(file);
        } else {
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            finish();
        }
    }

    private void show(File folder) {
        setTitle(folder.getPath());
        entries.clear();
        adapter.clear();
        if (!folder.equals(root) && folder.getParentFile() != null) {
            entries.add(folder.getParentFile());
            adapter.add("..");
        }
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory() || isAllowed(file.getName())) {
                    entries.add(file);
                    adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
                }
            }
        }
    }

    private boolean isAllowed(String name) {
        int dot = name.lastIndexOf('.');
        return extensions == null || (dot >= 0 && extensions.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT)));
    }
}
