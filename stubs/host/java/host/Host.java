// Stand-in for the device around the app under Robolectric, its host: the MediaStore provider,
// the servers the code names (on loopback), a Wi-Fi address of 127.0.0.1 and mounted external
// storage filled from a folder. The start (Start) and every test set the host up through here.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

public final class Host {
    private Host() {
    }

    public static void setUp(Application app, File storage) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File sdcard = Environment.getExternalStorageDirectory();
        sdcard.mkdirs();
        if (storage != null) {
            copyTree(storage.toPath(), sdcard.toPath());
        }
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        StandInServer.start();
        try {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
            shadowOf((WifiManager) app.getSystemService(Application.WIFI_SERVICE)).setConnectionInfo(info);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void copyTree(Path from, Path to) {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot copy " + from + " to the emulated storage", e);
        }
    }
}
