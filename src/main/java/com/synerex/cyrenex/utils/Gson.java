package com.synerex.cyrenex.utils;

import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.IOException;

/** One shared Gson; a File is written as its path. */
public class Gson {
    private static com.google.gson.Gson instant;

    public static synchronized com.google.gson.Gson instant() {
        if (instant == null) {
            instant = new GsonBuilder().registerTypeHierarchyAdapter(File.class, new TypeAdapter<File>() {
                @Override
                public void write(JsonWriter out, File f) throws IOException {
                    if (f == null) out.nullValue(); else out.value(f.getPath());
                }

                @Override
                public File read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    return new File(in.nextString());
                }
            }).create();
        }
        return instant;
    }
}
