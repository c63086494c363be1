/*
 * Loads three id-to-name tables from string-array resources once, when the process starts, and
 * hands them to anything that holds the Application.
 */
package net.caldenor.client.core;

import android.app.Application;

import java.util.LinkedHashMap;

import net.caldenor.client.R;

public class CaldenorClientApplication extends Application {
    private LinkedHashMap service_list;
    private LinkedHashMap dynamic_list;
    private LinkedHashMap dynamic_tongsinsa_list;

    @Override
    public void onCreate() {
        super.onCreate();
        service_list = load_list(R.array.service_list);
        dynamic_list = load_list(R.array.dynamic_list);
        dynamic_tongsinsa_list = load_list(R.array.dynamic_tongsinsa_list);
    }

    // each item of the array is "id|name"
    private LinkedHashMap load_list(int res_id) {
        LinkedHashMap<String, String> list = new LinkedHashMap<>();
        for (String item : getResources().getStringArray(res_id)) {
            // The split limit of 2 keeps any later "|" in the name: "a|b|c" gives id "a" and name
            // "b|c".
            String[] id_name = item.split("\\|", 2);
            // A repeated id overwrites the earlier name but keeps the earlier position, so the
            // order follows first appearance.
            list.put(id_name[0], id_name[1]);
        }
        return list;
    }

    public LinkedHashMap getService_list() {
        return service_list;
    }

    public LinkedHashMap getDynamic_list() {
        return dynamic_list;
    }

    public LinkedHashMap getDynamic_tongsinsa_list() {
        return dynamic_tongsinsa_list;
    }
}
