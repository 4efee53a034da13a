/*
 * Holds app settings as a string-to-string map that the constructor fills with defaults such as
 * the start frequencies, switch and fade times and volume, so numbers are kept as text.
 */
package app.sound;

import android.content.Context;

import java.util.HashMap;

public class SettingsStore {

    public Context context;
    public HashMap<String,String> values = new HashMap<String,String>();
    public String fileName = "shwg_config.xml";

    public SettingsStore(Context context){
        this.context = context;

        values.put("lastleftfreq","7.83");
        values.put("lastrightfreq","62.64");
        values.put("is_auto_switch","1");
        values.put("switch_seconds", "3.0");
        values.put("fade_seconds", "2.0");
        values.put("volume", "80");
        values.put("freeze_bin", "0");
        values.put("adv_disabled", "0");
        values.put("ins_date", "0");
    }
}
