/*
 * Holds one stream setup: a serving URL, a source path, its MIME type and login credentials, in
 * package-private fields that subclasses fill.
 */
package com.test.smbstreamer;

public class Config {
    String URL;
    String path;
    String mime;
    String username;
    String password;
}
