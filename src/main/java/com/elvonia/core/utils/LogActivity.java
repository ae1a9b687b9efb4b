package com.elvonia.core.utils;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.elvonia.core.LogRecorder;

import java.util.ArrayList;

/**
 * Log viewer opened from the settings screens: the newest app log entries (LogRecorder type "0")
 * followed by the page console entries (type "1"). "Clear logs" deletes both and empties the list.
 */
public class LogActivity extends Activity {
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        Button clearButton = new Button(this);
        clearButton.setId(android.R.id.button1);
        clearButton.setText("Clear logs");
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogRecorder.clearLogs(null);
                showLogs();
            }
        });
        layout.addView(clearButton);

        ListView listView = new ListView(this);
        listView.setId(android.R.id.list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        setContentView(layout);
        showLogs();
    }

    private void showLogs() {
        adapter.clear();
        adapter.addAll(LogRecorder.readLogs("0"));
        adapter.addAll(LogRecorder.readLogs("1"));
    }
}
