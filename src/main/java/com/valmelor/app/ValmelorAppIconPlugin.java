/*
 * Switches the launcher icon by enabling one activity alias and disabling all the others, and
 * stores the chosen name in private shared preferences. The current icon comes first from the
 * package manager's alias states and second from that stored name. getIcon and setIcon simply
 * forward to getAppIcon and setAppIcon.
 */
package com.valmelor.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.LinkedHashMap;
import java.util.Map;

@CapacitorPlugin(name = "ValmelorAppIcon")
public class ValmelorAppIconPlugin extends Plugin {
  private static final String PREF_ICON = "selected_icon";
  private static final String PREFS_NAME = "valmelor_app_icon";
  // Icon name -> activity alias suffix appended to the package name.
  private static final Map<String, String> ALIASES = new LinkedHashMap<>();

  static {
    ALIASES.put("default", ".MainActivityDefault");
    ALIASES.put("classic", ".MainActivityClassic");
    ALIASES.put("member", ".MainActivityMember");
    ALIASES.put("crown", ".MainActivityCrown");
    ALIASES.put("gold", ".MainActivityGold");
    ALIASES.put("violet", ".MainActivityViolet");
    ALIASES.put("mint", ".MainActivityMint");
    ALIASES.put("pine", ".MainActivityPine");
    ALIASES.put("amber", ".MainActivityAmber");
  }

  private JSObject iconResult(String name) {
    JSObject result = new JSObject();
    result.put("name", name);
    return result;
  }

  private SharedPreferences preferences() {
    return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  /**
   * Only an alias whose state was set explicitly counts; aliases still in their manifest default
   * state report COMPONENT_ENABLED_STATE_DEFAULT. Before the first setAppIcon, the loop therefore
   * finds nothing and the stored name decides, with unknown names such as "neon" giving "default".
   */
  private String resolvedIconName() {
    PackageManager packageManager = getContext().getPackageManager();
    // Aliases are checked in insertion order, so if several are enabled, the first one listed
    // wins.
    for (String name : ALIASES.keySet()) {
      String componentName = getContext().getPackageName() + ALIASES.get(name);
      int enabled = packageManager.getComponentEnabledSetting(new ComponentName(getContext(), componentName));
      if (enabled == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
        return name;
      }
    }
    String stored = preferences().getString(PREF_ICON, "default");
    return ALIASES.containsKey(stored) ? stored : "default";
  }

  private void setAliasState(PackageManager packageManager, String name, int state) {
    String componentName = getContext().getPackageName() + ALIASES.get(name);
    packageManager.setComponentEnabledSetting(
      new ComponentName(getContext(), componentName),
      state,
      PackageManager.DONT_KILL_APP
    );
  }

  @PluginMethod
  public void getAppIcon(PluginCall call) {
    String name = resolvedIconName();
    // Writes the resolved name back so that the stored value follows the package manager state.
    preferences().edit().putString(PREF_ICON, name).apply();
    call.resolve(iconResult(name));
  }

  @PluginMethod
  public void getIcon(PluginCall call) {
    getAppIcon(call);
  }

  @PluginMethod
  public void setAppIcon(PluginCall call) {
    // A missing name selects "default"; a name not in ALIASES is rejected before any alias is
    // touched.
    String name = call.getString("name", "default");
    if (name == null || !ALIASES.containsKey(name)) {
      call.reject("INVALID_APP_ICON");
      return;
    }
    try {
      PackageManager packageManager = getContext().getPackageManager();
      // The chosen alias is enabled before the others are disabled, so the app never passes
      // through a moment with every alias disabled. DONT_KILL_APP keeps the process alive while
      // components change.
      setAliasState(packageManager, name, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
      for (String alias : ALIASES.keySet()) {
        if (!alias.equals(name)) {
          setAliasState(packageManager, alias, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        }
      }
      preferences().edit().putString(PREF_ICON, name).apply();
      call.resolve(iconResult(name));
    } catch (Exception error) {
      call.reject("APP_ICON_CHANGE_FAILED");
    }
  }

  @PluginMethod
  public void setIcon(PluginCall call) {
    setAppIcon(call);
  }
}
