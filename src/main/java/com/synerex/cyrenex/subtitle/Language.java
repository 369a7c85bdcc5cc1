/*
 * Builds a map from language name to language code by reading a plist-style XML asset.
 * getContryCode opens the asset, hands the stream to parsePlistFile, and keeps only entries that
 * have both keys. parsePlistFile walks the XML with a pull parser and turns each dict element into
 * one map of key-to-string pairs. Both methods log failures instead of throwing, so callers get
 * whatever was built before the error.
 */
package com.synerex.cyrenex.subtitle;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class Language {

    /**
     * Returns null, not an empty map, when the asset cannot be opened or read. Dicts missing
     * either lang_name or lang_code are skipped, and a repeated lang_name keeps the last code
     * seen.
     */
    public static HashMap<String, String> getContryCode(Context context) {
        AssetManager assetManager = context.getAssets();
        HashMap<String, String> contryCodeHashMap=null;

        // try-with-resources closes the asset stream even if parsing returns early.
        try (InputStream inputStream = assetManager.open("country_code.dat")) {
            ArrayList<HashMap<String, String>> arrayList = parsePlistFile(inputStream);
            contryCodeHashMap = new HashMap<>();
            for (HashMap<String, String> hashMap : arrayList) {
                String lang_name = hashMap.get("lang_name");
                String lang_code = hashMap.get("lang_code");
                if (lang_name != null && lang_code != null) {
                    contryCodeHashMap.put(lang_name, lang_code);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return contryCodeHashMap;
    }

    /**
     * A dict is stored only when the next dict starts, or after the loop for the last one. Each
     * key element's text waits in key until the following string element stores its text under it.
     * For example, a dict holding key lang_name, string English, key lang_code, string en gives
     * one map {lang_name=English, lang_code=en}. Any exception ends parsing and returns the dicts
     * gathered so far.
     */
    public static ArrayList<HashMap<String, String>> parsePlistFile(InputStream inputStream) {
        XmlPullParser pullParser = Xml.newPullParser();
        ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();
        String key = null;
        HashMap<String, String> value = null;

        // Depth of the current array, starting at 1 for the first array
        int arrayCounter = 1;

        boolean loop = true;

        try {

            //Open the stream and start parsing
            pullParser.setInput(inputStream, null);

            int event = pullParser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT && loop == true) {

                switch (event) {

                    case XmlPullParser.START_TAG:

                        String name = pullParser.getName();
                        // Opening a dict stores the dict in progress, if there is one, before
                        // starting a fresh map.
                        if (name.equalsIgnoreCase("dict")) {
                            if (value != null) {
                                arrayList.add(value);
                            }
                            value = new HashMap<>();
                        } else if (name.equalsIgnoreCase("key")) {
                            // nextText moves the parser onto this element's end tag, so the next()
                            // call below skips past it.
                            key = pullParser.nextText();
                        } else if (name.equalsIgnoreCase("string")) {
                            String val = pullParser.nextText();
                            value.put(key, val);

                        } else if (name.equalsIgnoreCase("array")) {
                            // Records the depth of the most recent array start tag, which the
                            // end-tag branch compares against.
                            arrayCounter = pullParser.getDepth();
                        }
                        break;


                    case XmlPullParser.END_TAG:

                        name = pullParser.getName();
                        // Closing array and dict tags change nothing; only a closing plist ends
                        // the loop before END_DOCUMENT.
                        if (name.equalsIgnoreCase("array") && pullParser.getDepth() == arrayCounter) {
                        } else if (name.equalsIgnoreCase("dict")) {
                        } else if (name.equalsIgnoreCase("plist")) {
                            loop = false;
                        }

                        break;
                }

                event = pullParser.next();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (value != null) arrayList.add(value); // the last dict has no next one to store it

        return arrayList;
    }
}
