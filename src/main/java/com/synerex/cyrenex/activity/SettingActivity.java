package com.synerex.cyrenex.activity;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;

import com.mxnplayer.android.R;
import com.synerex.cyrenex.core.DefaultSetting;
import com.synerex.cyrenex.core.KeyShared;
import com.synerex.cyrenex.subtitle.Language;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

/**
 * The player settings, stored in the default shared preferences under the keys of KeyShared;
 * each player reads them when it opens.
 */
public class SettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("Settings");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.fl_setting, new SettingFragment()).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    public static class SettingFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());

            ListPreference decoder = new ListPreference(getActivity());
            decoder.setKey(KeyShared.kDecoder);
            decoder.setTitle("Decoder");
            decoder.setEntries(R.array.decoders);
            decoder.setEntryValues(new String[]{"0", "1", "2"});
            decoder.setDefaultValue(DefaultSetting.decoder);
            decoder.setSummary("%s");
            screen.addPreference(decoder);

            CheckBoxPreference passthrough = new CheckBoxPreference(getActivity());
            passthrough.setKey(KeyShared.kPassthrough);
            passthrough.setTitle("Audio passthrough");
            passthrough.setSummary("Send AC3/DTS audio to the receiver undecoded");
            passthrough.setDefaultValue(DefaultSetting.passthough);
            screen.addPreference(passthrough);

            CheckBoxPreference showSub = new CheckBoxPreference(getActivity());
            showSub.setKey(KeyShared.kShowSubIfAvailable);
            showSub.setTitle("Show subtitles if available");
            showSub.setDefaultValue(DefaultSetting.showSubIfAvailable);
            screen.addPreference(showSub);

            // "All" and the language names of the bundled list (country_code.dat)
            ArrayList<String> languages = new ArrayList<>();
            languages.add(DefaultSetting.subLanguage);
            HashMap<String, String> codes = Language.getContryCode(getActivity());
            if (codes != null) languages.addAll(new TreeSet<>(codes.keySet()));
            String[] names = languages.toArray(new String[0]);
            ListPreference subLanguage = new ListPreference(getActivity());
            subLanguage.setKey(KeyShared.kSubtitleLanguage);
            subLanguage.setTitle("Subtitle language");
            subLanguage.setEntries(names);
            subLanguage.setEntryValues(names);
            subLanguage.setDefaultValue(DefaultSetting.subLanguage);
            subLanguage.setSummary("%s");
            screen.addPreference(subLanguage);

            setPreferenceScreen(screen);
        }
    }
}
