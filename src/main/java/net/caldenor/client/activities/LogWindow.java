/*
 * Shows VpnStatus's log lines in a plain list, scrolled to the last one.
 */
package net.caldenor.client.activities;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import net.caldenor.client.core.VpnStatus;

/**
 * The lines that VpnStatus logged, newest last.
 */
public class LogWindow extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView log_list = new ListView(this);
        log_list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, VpnStatus.getLogLines()));
        // The count minus one is the newest line's position.
        log_list.setSelection(log_list.getCount() - 1);
        setContentView(log_list);
    }
}
