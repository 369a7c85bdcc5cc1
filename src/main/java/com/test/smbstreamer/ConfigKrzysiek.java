package com.test.smbstreamer;

public class ConfigKrzysiek extends Config {
    /**
     * Assigns every Config field, so none of them is left null.
     */
    public ConfigKrzysiek(){
        URL = "http://127.0.0.1:8888";

        path = "smb://192.168.100.8/Movies/NeuNhuAnhDen.mp4";

        mime = "video/mp4";

        username = "administrator";
        password = "PASSWORD_PLACEHOLDER";
    }
}
