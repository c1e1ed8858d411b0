/*
 * Packs every file in the app's private logs directory into an AES-encrypted zip named logs.zip.
 * The zip goes in a folder on external storage named from the app-name and logs-folder string
 * resources. zipLogs returns the zip's path, or null when the logs directory does not exist.
 * Errors raised while zipping are printed and swallowed, so the returned path may point to a
 * partial or missing archive.
 */
package via.rider.util;

import android.os.Environment;
import android.support.annotation.Nullable;

import singapore.lta.R;

import java.io.File;

import via.rider.ViaRiderApplication;

public class LogArchiver {

    private static final ViaLogger logger = ViaLogger.forClass(LogArchiver.class);

    @Nullable
    public static String zipLogs() {
        String logsDirPath = ViaRiderApplication.getInstance().getFilesDir() + "/logs/";
        File logsDir = new File(logsDirPath);
        if (!logsDir.exists()) {
            logger.error("copy() fail: no src file");
            return null;
        }

        // list() returns bare names only. The trailing slash in logsDirPath lets zipFiles build
        // each full path by simple concatenation.
        String[] files = logsDir.list();
        String outFolder = Environment.getExternalStorageDirectory().toString() + "/" + ViaRiderApplication.getInstance().getResources().getString(R.string.app_name) + "/" + ViaRiderApplication.getInstance().getResources().getString(singapore.lta.R.string.logs_folder_name);
        File out = new File(outFolder);
        // mkdirs creates the whole app-name and logs-folder chain when it is missing.
        out.mkdirs();
        File zipFile = new File(out, "logs.zip");
        // Any earlier archive is removed so the encrypter starts a fresh file.
        if(zipFile.exists())
            zipFile.delete();
        zipFiles(logsDirPath, files, zipFile.getAbsolutePath());

        return zipFile.getAbsolutePath();
    }

    private static void zipFiles(String logsDirPath, String[] files, String zipFile) {
        try {
            de.idyl.winzipaes.impl.AESEncrypterBC parameters = new de.idyl.winzipaes.impl.AESEncrypterBC();
            parameters.init("YOUR_LOGS_ZIP_PASSWORD", 0);
            de.idyl.winzipaes.AesZipFileEncrypter zipFileEncrypted = new de.idyl.winzipaes.AesZipFileEncrypter(zipFile, parameters);
            for (String file : files) {
                // Each entry is stored under its bare file name and encrypted with the same
                // password string passed to init.
                zipFileEncrypted.add(new File(logsDirPath + file), file, "YOUR_LOGS_ZIP_PASSWORD");
            }
            zipFileEncrypted.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
