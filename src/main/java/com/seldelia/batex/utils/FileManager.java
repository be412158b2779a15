/*
 * Maps game levels and stages onto a folder tree under external storage, laid out as
 * Batex/Level_<name>/Stage_<n>/. Each stage holds audio.m4a, image.png, name.txt and desc.txt.
 * Static methods check whether folders or audio files exist and build the paths to stage assets.
 * Instance methods create the base, level and stage folders and stage files, and delete a level
 * chosen by purchase SKU. It also checks external storage state and free space, appends messages
 * to a dated error log, and sums the size of a folder.
 */
package com.seldelia.batex.utils;

import android.os.Environment;
import android.os.StatFs;

import com.seldelia.batex.iap.InAppPurchaseManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class FileManager {

    /**
     * Computed once when the class loads. It ends with a separator, so "Level_" + name can be
     * appended straight after it; for example "Junior" becomes .../Batex/Level_Junior.
     */
    private static final String base_path = Environment.getExternalStorageDirectory() + File.separator + "Batex" + File.separator;

    //junior/club/pro/international
    public static boolean isLevelPresent(String levelName) {
        File levelSubFolders = new File (base_path + "Level_" + levelName);
        return levelSubFolders.exists();
    }

    //1/2/3/4/5/6
    public static boolean isStagePresent(String levelName, String stageNumber) {
        File stageSubFolders = new File (base_path + "Level_" + levelName +
            File.separator + "Stage_" + stageNumber);
        return stageSubFolders.exists();
    }

    /**
     * Checks only the audio of Junior stages 4 to 6; stages 1 to 3 are not tested here.
     */
    public static boolean allJuniorStagesPresentCheck() {
        File stage4_f = new File(base_path + "Level_Junior" + File.separator + "Stage_4" + File.separator + "audio.m4a");
        File stage5_f = new File(base_path + "Level_Junior" + File.separator + "Stage_5" + File.separator + "audio.m4a");
        File stage6_f = new File(base_path + "Level_Junior" + File.separator + "Stage_6" + File.separator + "audio.m4a");
        return stage4_f.exists() && stage5_f.exists() && stage6_f.exists();
    }

    public static boolean allJuniorStagesFolderPresentCheck() {
        File stage4_f = new File(base_path + "Level_Junior" + File.separator + "Stage_4");
        File stage5_f = new File(base_path + "Level_Junior" + File.separator + "Stage_5");
        File stage6_f = new File(base_path + "Level_Junior" + File.separator + "Stage_6");
        return stage4_f.exists() && stage5_f.exists() && stage6_f.exists();
    }

    /**
     * Needs audio.m4a in all six stage folders. The && chain stops at the first missing file.
     */
    public static boolean allStagesPresentCheck(String levelName) {
        File stage1_f = new File(base_path + "Level_" + levelName + File.separator + "Stage_1" + File.separator + "audio.m4a");
        File stage2_f = new File(base_path + "Level_" + levelName + File.separator + "Stage_2" + File.separator + "audio.m4a");
        File stage3_f = new File(base_path + "Level_" + levelName + File.separator + "Stage_3" + File.separator + "audio.m4a");
        File stage4_f = new File(base_path + "Level_" + levelName + File.separator + "Stage_4" + File.separator + "audio.m4a");
        File stage5_f = new File(base_path + "Level_" + levelName + File.separator + "Stage_5" + File.separator + "audio.m4a");
        File stage6_f = new File(base_path + "Level_" + levelName + File.separator + "Stage_6" + File.separator + "audio.m4a");
        return stage1_f.exists() && stage2_f.exists() && stage3_f.exists() && stage4_f.exists() && stage5_f.exists() && stage6_f.exists();
    }

    public static boolean allStagesFolderPresentCheck(String levelName) {
        File stage1_f = new File(base_path + "Level_" + levelName + File.separator + "Stage_1");
        File stage2_f = new File(base_path + "Level_" + levelName + File.separator + "Stage_2");
        File stage3_f = new File(base_path + "Level_" + levelName + File.separator + "Stage_3");
        File stage4_f = new File(base_path + "Level_" + levelName + File.separator + "Stage_4");
        File stage5_f = new File(base_path + "Level_" + levelName + File.separator + "Stage_5");
        File stage6_f = new File(base_path + "Level_" + levelName + File.separator + "Stage_6");
        return stage1_f.exists() && stage2_f.exists() && stage3_f.exists() && stage4_f.exists() && stage5_f.exists() && stage6_f.exists();
    }



    /**
     * Returns true only for MEDIA_MOUNTED. A read-only mount sets only the available flag, so it
     * still yields false.
     */
    public static boolean checkSdCardWritable() {

        String state = Environment.getExternalStorageState();
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        }
        return mExternalStorageAvailable && mExternalStorageWriteable;
    }

    /**
     * Returns null instead of false when StatFs throws, so callers must null-check before
     * unboxing. The casts to long keep the product from overflowing int. For example, 4096-byte
     * blocks × 262144 free blocks = 1073741824 bytes, and / 1048576 = 1024 MB. A request of 1024
     * then gives false, because the test is a strict greater-than.
     */
    public static Boolean checkForFreeSpace(int reqMegaBytes) {
        boolean status = false;
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
            long megAvailable = bytesAvailable / 1048576;
            status = (megAvailable > reqMegaBytes);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return status;
    }

    /**
     * stageDirName is a full folder name such as "Stage_3"; unlike isStagePresent, no "Stage_"
     * prefix is added.
     */
    public static String getStageAudio(String levelName, String stageDirName) {
        return base_path + "Level_" + levelName +
            File.separator + stageDirName + File.separator + "audio.m4a";
    }

    public static String getStageImage(String levelName, String stageDirName) {
        return base_path + "Level_" + levelName +
            File.separator + stageDirName + File.separator + "image.png";
    }

    public static String getStageName(String levelName, String stageDirName) {
        return base_path + "Level_" + levelName +
            File.separator + stageDirName + File.separator + "name.txt";
    }

    public static String getStageDesc(String levelName, String stageDirName) {
        return base_path + "Level_" + levelName +
            File.separator + stageDirName + File.separator + "desc.txt";
    }

    /**
     * Returns true only when this call created the folder. If the folder already exists, or mkdirs
     * fails, it returns false.
     */
    private boolean createBaseDir() {

        boolean shouldProceed = false;
        File batexBaseDir = new File(base_path);
        if (!batexBaseDir.exists()) {
            shouldProceed = batexBaseDir.mkdirs();
        }
        return shouldProceed;
    }

    public boolean init() {
        return createBaseDir();
    }

    /**
     * Returns true whenever the folder was absent, even if mkdirs fails, and returns false when
     * the folder is already there.
     */
    public boolean createLevel(String name) {
        File levelDir = new File(base_path + "Level_" + name);
        boolean shouldProceed = false;
        if(!levelDir.exists()) {
            levelDir.mkdirs();
            shouldProceed = true;
        }
        return shouldProceed;
    }

    /**
     * Gives the entry names only, not full paths. File.list returns null when the level folder
     * does not exist.
     */
    public String[] getStagesFromLevel(String name) {
        File levelDir = new File (base_path + "Level_" + name);
        return levelDir.list();
    }

    /**
     * Returns the stage path whether the folder existed or was just made; the mkdirs result is not
     * checked.
     */
    public String createStage(String levelName, int stageId) {
        File stageDir = new File(base_path + "Level_" + levelName + File.separator +
                "Stage_" + stageId);
        String path = "";
        if(stageDir.exists()) {
            path = stageDir.getPath();
        }
        else {
            stageDir.mkdirs();
            path = stageDir.getPath();
        }
        return path;
    }

    /**
     * Matches the SKU without regard to case against the enum names. SKU_BATEX_5 removes the whole
     * base folder. An SKU that matches none leaves levelName empty, so the folder checked is
     * base_path + "Level_".
     */
    public void deleteLevel(String sku) {
        String levelName = "";
        boolean allLevel = false;
        if(sku.equalsIgnoreCase(InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_1.toString())) {
            levelName = "Junior";
        }
        else if(sku.equalsIgnoreCase(InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_2.toString())) {
            levelName = "Club";
        }
        else if(sku.equalsIgnoreCase(InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_3.toString())) {
            levelName = "Pro";
        }
        else if(sku.equalsIgnoreCase(InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_4.toString())) {
            levelName = "International";
        }
        else if(sku.equalsIgnoreCase(InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_5.toString())) {
            File levelDir = new File(base_path);
            if(levelDir.exists()) {
                deleteFolder(levelDir);
            }
            allLevel = true;
        }

        if(!allLevel) {
            File levelDir = new File(base_path + "Level_" + levelName);
            if(levelDir.exists()) {
                deleteFolder(levelDir);
            }
        }
    }

    /**
     * Deletes the folder with everything in it; File.delete alone leaves a non-empty folder.
     */
    private static void deleteFolder(File folder) {
        // listFiles returns null for a plain file, so the recursion stops there and the file is
        // deleted directly.
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFolder(child);
            }
        }
        folder.delete();
    }

    /**
     * Returns null when the file already exists. createNewFile throws IOException when the stage
     * folder is missing, and its boolean result is not checked.
     */
    public File createFile(String levelName, int stageId, String fileName) throws IOException {
        File newFile =  new File(base_path + "Level_" + levelName + File.separator +
            "Stage_" + stageId + File.separator + fileName);
        if(newFile.exists() == false) {
            newFile.createNewFile();
        }
        else {
            newFile = null;
        }
        return newFile;
    }


    /**
     * Logs go to one folder per day (ddMMyyyy) and one file per second, named HHmmss + "00.txt".
     * For example, 14:05:09 gives 14050900.txt. Writes in the same second append to the same file,
     * and no newline is added between messages.
     */
    public static void writeToFile(String msg) {
        try {
            SimpleDateFormat sdfdate = new SimpleDateFormat("ddMMyyyy");
            SimpleDateFormat sdfHour = new SimpleDateFormat("HHmmss");
            Date now = new Date();
            String currentDate = sdfdate.format(now);
            String fileName = sdfHour.format(now);
            File direct = new File(Environment.getExternalStorageDirectory() + "/BatexNetwork/ErrorLog/" + currentDate);
            if (direct.exists() && direct.isDirectory()) {
                File batexErrorLogFile = new File(direct + fileName + ".txt");
                // Both results of this check lead to the same append into fileName + "00.txt".
                boolean exists = batexErrorLogFile.exists();
                if (!exists) {
                    FileWriter fstream = new FileWriter(direct + "/" + fileName + "00.txt", true);
                    try (BufferedWriter out = new BufferedWriter(fstream)) {
                        out.write(msg);
                    }
                } else {
                    FileWriter fstream = new FileWriter(direct + "/" + fileName + "00.txt", true);
                    try (BufferedWriter out = new BufferedWriter(fstream)) {
                        out.write(msg);
                    }
                }
            } else {
                direct.mkdirs();
                FileWriter fstream = new FileWriter(direct + "/" + fileName + "00.txt", true);
                try (BufferedWriter out = new BufferedWriter(fstream)) {
                    out.write(msg);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }



    /**
     * directory must be an existing folder, because listFiles returns null otherwise and the loop
     * would throw NullPointerException. Sizes of nested folders are added recursively.
     */
    public static long folderSize(File directory) {
        long length = 0;
        for (File file : directory.listFiles()) {
            if (file.isFile())
                length += file.length();
            else
                length += folderSize(file);
        }
        return length;
    }
}
