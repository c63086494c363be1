/*
 * Lists every installed app as a checkable row and keeps the checked package names in
 * ConfigManager's allowed set. OpenVPNService reads that set when it builds the tunnel, so a
 * change applies from the next connection. Row i, packages[i] and labels[i] describe the same app,
 * so a clicked position indexes packages directly.
 */
package net.caldenor.client.activities;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Set;

import net.caldenor.client.core.ConfigManager;

/**
 * The installed apps, each with a checkbox: the checked ones alone go through the VPN, or all when none is.
 */
public class AppAllowWindow extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ConfigManager cm = ConfigManager.getInstance(this);
        PackageManager pm = getPackageManager();
        final ArrayList<String> packages = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        for (ApplicationInfo app : pm.getInstalledApplications(0)) {
            packages.add(app.packageName);
            labels.add(app.loadLabel(pm) + "\n" + app.packageName);
        }

        final ListView app_list = new ListView(this);
        app_list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        app_list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, labels));
        Set<String> allowed = cm.getAllowedApps();
        for (int i = 0; i < packages.size(); i++) {
            // Rows start checked from the stored set; an empty set leaves every row unchecked, and
            // the service then lets every app through.
            app_list.setItemChecked(i, allowed.contains(packages.get(i)));
        }
        app_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads a fresh copy on each click and writes the whole set back, so each click
                // leaves the stored set matching that row's check state.
                Set<String> apps = cm.getAllowedApps();
                if (app_list.isItemChecked(position)) {
                    apps.add(packages.get(position));
                } else {
                    apps.remove(packages.get(position));
                }
                cm.setAllowedApps(apps);
            }
        });
        setContentView(app_list);
    }
}
