/*
 * Appends batches of span records as JSON lines to one active data file and rotates that file once
 * it reaches a configured size. The constructor reads the path, backup count and size limit from
 * configuration and rebuilds a ring of backup file names from rotated files already in the log
 * directory. Each save checks the active file's size first and may call rollOver, which renames
 * the file with a timestamp suffix. The ring's shared index decides which old backup is deleted
 * next, so fileNames, index and maxBackupIndex must stay consistent between rotations.
 */
package com.huawei.communicate.util.mrbtalc.save;

import com.huawei.communicate.impl.util.mrbtalc.save.filesave.FileSaveHelper;
import com.huawei.communicate.util.mrbtalc.bean.TalcData;
import com.huawei.communicate.util.mrbtalc.config.TalcConfigure;
import com.huawei.communicate.util.mrbtalc.impl.SpanData;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * file save
 *
 */
public class FileSave extends Save {
    /**
     * log
     */
    private static Logger logger = LoggerFactory.getLogger(FileSave.class);

    /**
     * max default size
     */
    private static final long DEFAULT_MAX_SIZE = 10 * 1024 * 1024L;

    /**
     * file name array
     */
    private String[] fileNames;
    
    /**
     * file name
     */
    private String fileName;

    /**
     * max file index
     */
    private int maxBackupIndex = 30;

    /**
     * max file size
     */
    private long maxFileSize = DEFAULT_MAX_SIZE;

    /**
     * file name array index
     */
    private int index = 0;

    /**
     * Configuration is read once here, so changes to the size or count settings only apply to
     * instances created later.
     */
    FileSave() {
        initFileArray();
    }

    @Override
    public int saveTalcMessage(Set<SpanData> messages) {
        // The size check runs before writing, so one batch can push the file past maxFileSize; the
        // rotation then happens on the next call. A missing file reports length 0 and is not
        // rotated.
        try {
            File file = new File(fileName);
            long fileSize = file.length();
            if (fileSize >= maxFileSize) {
                this.rollOver();
            }
        } catch (Exception e) {
            logger.error("rollOver fail: {}, {}", e, e.getMessage());
        }

        try {
            // Opening in append mode creates the file if it is absent and keeps earlier batches;
            // each span becomes one JSON line.
            FileWriter fileWriter = new FileWriter(fileName, true);
            PrintWriter writer = new PrintWriter(fileWriter);
            for (SpanData message : messages) {
                TalcData tdata = message.toTalcData();
                writer.println(tdata.toJsonString());
            }
            writer.close();
        } catch (Exception e) {
            logger.error("save talc .dat fail: {}, {}", e, e.getMessage());
        }

        // The result is 0 whether or not the rotation or the write succeeded; failures are only
        // logged.
        return 0;
    }

    public void rollOver() {
        // A backup count of 0 turns rotation off, and the active file then keeps growing.
        if (maxBackupIndex > 0) {
            int docIndex = fileName.lastIndexOf(".");
            String filePostfix = fileName.substring(docIndex);
            // For example, mrb_talc.dat becomes mrb_talc_ plus a 14-digit yyyyMMddHHmmss timestamp
            // plus .dat, a name that getOldFiles will later pick up as a backup.
            String newFileName = fileName.substring(0, docIndex) + "_" + localTimeFormatString() + filePostfix;

            // fileNames works as a ring: the slot at index holds the oldest known backup, which is
            // deleted before its slot is reused for the new name.
            if (index >= maxBackupIndex) {
                index = 0;
            }
            String oldFile = fileNames[index];
            if (oldFile != null && !oldFile.isEmpty()) {
                File deleteFile = new File(oldFile);
                if (deleteFile.exists()) {
                    if (!deleteFile.delete()) {
                        logger.error("cannot delete file: {}", oldFile);
                    } else {
                        logger.warn("delete old talc file: {}", oldFile);
                    }
                }
            }
            fileNames[index] = newFileName;
            index++;

            File file = new File(fileName);
            File target = new File(newFileName);
            boolean result = file.renameTo(target);
            // The replacement active file is created and both files get permissions only when the
            // rename succeeds; otherwise the next write recreates the file through FileWriter.
            if (result) {
                try {
                    String perm = TalcConfigure.getInstance().getProprty("talc_perm_key", "rw-r-----");
                    chmodLogFile(target, perm);
                    target = new File(fileName);
                    target.createNewFile();
                    chmodLogFile(target, perm);
                } catch (IOException e) {
                    return;
                }
            }
        }
    }

    private void chmodLogFile(File filename, String permission) throws IOException {
        if (FileSaveHelper.ISWINDOWS) {
            return;
        }
        // The permission string must be in the nine-character rwx form; anything else makes
        // fromString throw.
        Set<PosixFilePermission> perms = PosixFilePermissions.fromString(permission);
        PosixFileAttributes attr = Files.readAttributes(filename.toPath(), PosixFileAttributes.class);
        attr.permissions().clear();
        Files.setPosixFilePermissions(filename.toPath(), perms);
    }

    private String localTimeFormatString() {
        DateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
        return fmt.format(new Date(System.currentTimeMillis()));
    }

    /**
     * A negative count from configuration falls back to 30; a count that is not an integer makes
     * parseInt throw and aborts construction.
     */
    private void initFileArray() {
        fileName = FileSaveHelper.getInstance().getTalcmonLogFilePath("mrb_talc.dat");
        maxBackupIndex = Integer.parseInt(
            TalcConfigure.getInstance().getProprty("max_file_count", "30"));
        maxFileSize = getMaxFileSize(TalcConfigure.getInstance().getProprty("max_file_size", "10MB"));
        if (maxBackupIndex < 0) {
            maxBackupIndex = 30;
        }
        if (maxFileSize < 0) {
            maxFileSize = DEFAULT_MAX_SIZE;
        }

        int arraySize = maxBackupIndex;
        fileNames = new String[arraySize];

        List<String> oldFileList = getOldFiles();
        int oldFileNumebr = oldFileList.size();
        if (oldFileNumebr > 0) {
            // Sorting the full paths puts backups in time order, because their names differ only
            // by the yyyyMMddHHmmss suffix, so the oldest comes first.
            Collections.sort(oldFileList);
            if (oldFileNumebr <= arraySize) {
                for (int i = 0; i < oldFileNumebr; i++) {
                    fileNames[i] = oldFileList.get(i);
                }
                // next file position is oldFileNumebr if (oldFileNumebr -1) have file before
                index = oldFileNumebr;
            } else {
                // delete files exit max file array indexes
                int delNum = oldFileNumebr - arraySize;
                for (int i = 0; i < oldFileNumebr; i++) {
                    if (i < delNum) {
                        File f = new File(oldFileList.get(i));
                        if (f.exists()) {
                            if (!f.delete()) {
                                logger.error("cannot delete file: {}", oldFileList.get(i));
                            } else {
                                logger.warn("delete old talc file: {}", oldFileList.get(i));
                            }
                        }
                    } else {
                        fileNames[i + arraySize - oldFileNumebr] = oldFileList.get(i);
                    }
                }

                // Setting index to the array size makes the next rollOver wrap to slot 0, which
                // holds the oldest kept backup. With 10 old files and 30 slots, the earlier branch
                // leaves index at 10 instead.
                index = arraySize;
            }
        }
    }

    /**
     * Turns strings such as 10MB into bytes: 10 times 1048576 gives 10485760. A plain number is
     * taken as bytes, and a value such as 1.5GB fails to parse and yields the 10 MB default.
     */
    private long getMaxFileSize(String value) {
        if (value == null) {
            return DEFAULT_MAX_SIZE;
        }
        
        String strValue = value.trim().toUpperCase(Locale.ROOT);
        long multipl = 1;
        
        int indexNum; 
        if ((indexNum = strValue.indexOf("KB")) != -1) {
            multipl = 1024;
            strValue = strValue.substring(0, indexNum);
        } else if ((indexNum = strValue.indexOf("MB")) != -1) {
            multipl = 1024 * 1024;
            strValue = strValue.substring(0, indexNum);
        } else if ((indexNum = strValue.indexOf("GB")) != -1) {
            multipl = 1024 * 1024 * 1024;
            strValue = strValue.substring(0, indexNum);
        }
        
        try {
            return Long.parseLong(strValue) * multipl;
        } catch (NumberFormatException e) {
            logger.error("invalid file size {}", value);
            return DEFAULT_MAX_SIZE;
        }
    }

    /**
     * get old talc files
     */
    protected List<String> getOldFiles() {
        File file = new File(FileSaveHelper.getInstance().getTalcmonLogDir());
        List<String> filePathList = new ArrayList<String>();
        if (file.isDirectory()) {
            File[] files = file.listFiles(new TalcFileFilter());
            if (files != null) {
                for (File f : files) {
                    String filename = f.getName();
                    // The active file itself is excluded, so only rotated copies carrying a
                    // timestamp suffix count as backups.
                    if (!filename.endsWith("mrb_talc.dat") && filename.endsWith(".dat")) {
                        try {
                            filePathList.add(f.getCanonicalPath());
                        } catch (IOException e) {
                            logger.error("get filepath fail. {}, {}", f.getName(), e.getMessage());
                        }
                    }
                }
            }
        }
        return filePathList;
    }

    /**
     * file filter
     */
    static class TalcFileFilter implements FileFilter {

        @Override
        public boolean accept(File pathname) {
            return pathname.isFile() && pathname.getName().contains("mrb_talc");
        }
    }
}
