/*
 * Builds the paths where MRB talcmon log files are written, through one lazily created instance
 * held by SingletonHolder. The constructor settles the process name and base log directory once.
 * getTalcmonLogFilePath joins them with the application name and a caller's postfix.
 * getTalcmonLogDir creates the talcmon/MRB directory on demand and gives it POSIX permissions
 * derived from a configured permission string.
 */
package com.huawei.communicate.impl.util.mrbtalc.save.filesave;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.communicate.util.mrbtalc.config.TalcConfigure;
import com.huawei.wrap.WrapUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSaveHelper {

    public static boolean ISWINDOWS;

    private static final String APP_CONF_FILE = System.getenv("APP_CONF_FILE");

    private static class SingletonHolder {

        private static FileSaveHelper instance = new FileSaveHelper();
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(FileSaveHelper.class);

    private final String appName = System.getenv("APP_NAME");

    private String processName = System.getenv("PROCESS_INSTANCE_ID");

    private String logDir;

    static {
        // Any os.name not containing windows counts as non-Windows; a missing os.name counts as
        // Windows, so no POSIX permissions are set.
        String name = System.getProperty("os.name");
        if (name != null && name.toLowerCase(Locale.ROOT).indexOf("windows") == -1) {
            ISWINDOWS = false;
        } else {
            ISWINDOWS = true;
        }
    }

    private FileSaveHelper() {
        // Process name fallback order is PROCESS_INSTANCE_ID, then the NFW system property, then
        // the first key of the processes object in the JSON file named by APP_CONF_FILE. A missing
        // variable, unreadable file or absent processes key throws IOException or
        // NullPointerException, which leaves the name empty.
        if (null == processName) {
            processName = System.getProperty("NFW");
            if (null == processName) {
                try {
                    byte[] bytes = Files.readAllBytes(Paths.get(APP_CONF_FILE));
                    ObjectMapper objectMapper = new ObjectMapper();
                    JsonNode jObj = objectMapper.readTree(new String(bytes, "UTF-8"));
                    Iterator<String> keys = jObj.get("processes").fieldNames();
                    if (keys.hasNext()) {
                        processName = keys.next();
                    }
                } catch (IOException | NullPointerException e) {
                    processName = "";
                }
            }
        }
        logDir = WrapUtil.getAppLogDir();
        if (logDir == null) {
            // Without an application log directory, the parent of the log.dir system property is
            // used.
            logDir = System.getProperty("log.dir") + File.separator + ".." ;
        }
        if (processName == null) {
            processName = "";
        }
    }

    public static FileSaveHelper getInstance() {
        return SingletonHolder.instance;
    }

    public String getTalcmonLogFilePath(String postfix) {
        String logPath = getTalcmonLogDir();
        if (logPath.isEmpty()) {
            return "";
        }
        // For appName app, processName p1 and postfix x.log this gives
        // logDir/talcmon/MRB/app_p1_x.log.
        return logPath + File.separator + appName + "_" + processName
                + "_" + postfix;
    }

    public String getTalcmonLogDir() {
        String dirPath = logDir + File.separator + "talcmon" + File.separator + "MRB";
        mkdir(dirPath);
        return dirPath;
    }

    private void mkdir(String path) {
        try {
            File file = new File(path);
            // Permissions are set only on a directory this call creates. Existing directories and
            // parents created by mkdirs keep theirs, and a failed mkdirs returns silently.
            if (file.exists() || !file.mkdirs()) {
                return;
            }

            if (!ISWINDOWS) {
                String perm = TalcConfigure.getInstance().getProprty("talc_perm_key", "rw-r-----");
                StringBuilder sb = new StringBuilder();
                // Expects a nine-character rwx string and adds execute to each owner, group and
                // other triplet that grants read, so the directory can be entered; the default
                // rw-r----- becomes rwxr-x---.
                if (perm.charAt(0) == 'r') {
                    sb.append(perm.substring(0, 2) + "x");
                } else {
                    sb.append(perm.substring(0, 3));
                }

                if (perm.charAt(3) == 'r') {
                    sb.append(perm.substring(3, 5) + "x");
                } else {
                    sb.append(perm.substring(3, 6));
                }

                if (perm.charAt(6) == 'r') {
                    sb.append(perm.substring(6, 8) + "x");
                } else {
                    sb.append(perm.substring(6));
                }

                Set<PosixFilePermission> perms = PosixFilePermissions.fromString(sb.toString());
                Files.setPosixFilePermissions(file.toPath(), perms);
            }
        } catch (IOException e) {
            LOGGER.error("make dir fail", e);
        }
    }
}
