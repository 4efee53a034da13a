package app.sound;

import android.content.Context;

import java.util.HashMap;

public class SettingsStore {

    public Context context;
    public HashMap<String,String> settings = new HashMap<String,String>();
    public String fileName = "shwg_config.xml";

    public SettingsStore(Context context){
        this.context = context;

        // Defaults are kept as strings; switch, fade and volume match the WaveGenerator field
        // defaults.
        settings.put("lastleftfreq","7.83");
        settings.put("lastrightfreq","62.64");
        settings.put("is_auto_switch","1");
        settings.put("switch_seconds", "3.0");
        settings.put("fade_seconds", "2.0");
        settings.put("volume", "80");
        settings.put("freeze_bin", "0");
        settings.put("adv_disabled", "0");
        settings.put("ins_date", "0");
    }
}
