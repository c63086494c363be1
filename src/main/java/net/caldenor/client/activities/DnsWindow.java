/*
 * Edits the two DNS entries stored in ConfigManager. OpenVPNService adds them to the tunnel when
 * the server reports it connected, so saved values apply from the next connection.
 */
package net.caldenor.client.activities;

import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import net.caldenor.client.R;
import net.caldenor.client.core.ConfigManager;

/**
 * The DNS servers given to the tunnel at the next connection. An entry that is not an IP address is refused.
 */
public class DnsWindow extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dns_window);
        final ConfigManager cm = ConfigManager.getInstance(this);
        final EditText[] fields = {findViewById(R.id.dns1), findViewById(R.id.dns2)};
        List<String> dns = cm.getDns();
        // Fills at most two fields, in stored order; any further stored entries are not shown and
        // are not written back at the next save.
        for (int i = 0; i < fields.length && i < dns.size(); i++) {
            fields[i].setText(dns.get(i));
        }

        findViewById(R.id.dns_save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> entries = new ArrayList<>();
                for (EditText field : fields) {
                    String entry = field.getText().toString().trim();
                    // Blank fields are skipped, so two blanks save an empty list and the tunnel
                    // then gets no DNS server from here.
                    if (entry.isEmpty()) {
                        continue;
                    }
                    // The first entry that Patterns.IP_ADDRESS rejects marks its field and stops
                    // the save before anything is stored, so the old list stays.
                    if (!Patterns.IP_ADDRESS.matcher(entry).matches()) {
                        field.setError("IP 주소가 아닙니다.");
                        Toast.makeText(getApplicationContext(), "올바른 DNS 주소를 넣어주십시오.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    entries.add(entry);
                }
                cm.setDns(entries);
                Toast.makeText(getApplicationContext(), "저장되었습니다.", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
}
