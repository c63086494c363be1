/*
 * Reads and writes the user's settings in one private preferences file. Every getter supplies a
 * default, and every setter writes asynchronously with apply. Other classes make a fresh
 * ConfigManager each time they need one. All of them read the same file, so a value set in one
 * screen is seen by OpenVPNService when it builds the tunnel.
 */
package net.caldenor.client.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The user's settings, kept in SharedPreferences. Getters never return null.
 */
public class ConfigManager {
    private final SharedPreferences prefs;

    private ConfigManager(Context context) {
        prefs = context.getSharedPreferences("caldenor_config", Context.MODE_PRIVATE);
    }

    public static ConfigManager getInstance(Context context) {
        // Uses the application context, so the same file is opened whichever screen calls.
        return new ConfigManager(context.getApplicationContext());
    }

    public boolean getIdpassSave() {
        return prefs.getBoolean("idpass_save", false);
    }

    public void setIdpassSave(boolean status) {
        // apply returns before the write reaches disk; a getter called right after still sees the
        // new value from memory.
        prefs.edit().putBoolean("idpass_save", status).apply();
    }

    public String getUserid() {
        return prefs.getString("userid", "");
    }

    public void setUserid(String userid) {
        prefs.edit().putString("userid", userid).apply();
    }

    public String getPassword() {
        return prefs.getString("password", "");
    }

    public void setPassword(String password) {
        prefs.edit().putString("password", password).apply();
    }

    public boolean getAutoLogin() {
        return prefs.getBoolean("auto_login", false);
    }

    public void setAutologin(boolean status) {
        prefs.edit().putBoolean("auto_login", status).apply();
    }

    public String getServiceType() {
        return prefs.getString("service_type", "");
    }

    public void setServiceType(String service_type) {
        prefs.edit().putString("service_type", service_type).apply();
    }

    public String getDynamicProduct() {
        return prefs.getString("dynamic_product", "");
    }

    public void setDynamicProduct(String dynamic_product) {
        prefs.edit().putString("dynamic_product", dynamic_product).apply();
    }

    public boolean getPremiumMulti() {
        return prefs.getBoolean("premium_multi", false);
    }

    public void setPremiumMulti(boolean status) {
        prefs.edit().putBoolean("premium_multi", status).apply();
    }

    public boolean getAutoChange() {
        return prefs.getBoolean("auto_change", false);
    }

    public void setAutoChange(boolean status) {
        prefs.edit().putBoolean("auto_change", status).apply();
    }

    public int getAutoChangeMin() {
        // Defaults to one minute when nothing is stored.
        return prefs.getInt("auto_change_min", 1);
    }

    public void setAutoChangeMin(int min) {
        prefs.edit().putInt("auto_change_min", min).apply();
    }

    // the DNS servers given to the tunnel, in order
    public List<String> getDns() {
        String dns = prefs.getString("dns", "");
        // Stored as one comma-joined string: "" reads as an empty list and "a,b" as [a, b]; the
        // result is a new mutable list.
        return dns.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(dns.split(",")));
    }

    public void setDns(List<String> dns) {
        // An empty list is stored as the empty string, which getDns maps back to an empty list.
        prefs.edit().putString("dns", TextUtils.join(",", dns)).apply();
    }

    // the package names allowed through the tunnel; empty means every app
    public Set<String> getAllowedApps() {
        // Returns a copy because the set that SharedPreferences hands back must not be modified;
        // callers may add and remove freely before calling setAllowedApps.
        return new HashSet<>(prefs.getStringSet("allowed_apps", new HashSet<String>()));
    }

    public void setAllowedApps(Set<String> apps) {
        prefs.edit().putStringSet("allowed_apps", apps).apply();
    }
}
