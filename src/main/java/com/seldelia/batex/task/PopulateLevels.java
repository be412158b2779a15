/*
 * Builds the list of levels and their stages from the asset folder tree on a background thread.
 * doInBackground lists the folders under Levels, parses each folder name into an id and level
 * name, then makes one Stage per entry inside it, reading text through readAssetFile and building
 * paths with getStageFile. The flags come from three cases: the first three Junior stages are
 * always open with audio from assets, levels approved by getLevelAvailability use audio from
 * FileManager, and the rest take purchase flags from PreferenceManager. The list, or null when the
 * top folder cannot be listed, reaches the callback through BackgroundTask.
 */
package com.seldelia.batex.task;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.seldelia.batex.models.Level;
import com.seldelia.batex.models.Stage;
import com.seldelia.batex.utils.FileManager;
import com.seldelia.batex.utils.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public final class PopulateLevels extends BackgroundTask<ArrayList<Level>> {

    private static final String TAG = "###PopulateLevels###";
    /**
     * Read for purchase and download flags; fetched once in the constructor from the task's
     * context.
     */
    private PreferenceManager mPreferenceManager;

    public PopulateLevels(Context context) {
        super(context);
        this.mPreferenceManager = PreferenceManager.get(getContext());
    }

    @Override
    protected ArrayList<Level> doInBackground(String... strings) {
        ArrayList<Level> levels = new ArrayList<>();
        AssetManager assetManager = getContext().getAssets();
        String[] levelList;
        try {
            // An IOException while listing this top folder makes the whole task return null, not a
            // partial list.
            levelList = assetManager.list("Levels");
            for (String levelName : levelList) {
                Level level = new Level();
                // Each entry must look like number-name: 2-Club gives id 2 and level name Club. A
                // name with no hyphen or no leading number throws a runtime exception, which the
                // IOException handler does not catch.
                level.setId(Integer.parseInt(levelName.split("-")[0]));
                level.setLevelName(levelName.split("-")[1]);
                ArrayList<Stage> stages = new ArrayList<>();
                String[] stageNames = null;
                try {
                    // Only the number of entries is used; stage ids come from the loop index, so
                    // stage folders must be named stage1, stage2 and so on, as getStageFile builds
                    // them.
                    stageNames = assetManager.list("Levels" + "/" + levelName);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (stageNames == null) {
                    // break leaves the level loop entirely, so this level and every level listed
                    // after it are left out of the result.
                    break;
                }
                for (int index = 0; index < stageNames.length; index++) {
                    Stage stage = new Stage();
                    // Index 0 gives id 1 and order 0; the one-based id goes into file paths, the
                    // order stays zero-based.
                    stage.setId(index + 1);
                    stage.setOrder(index);
                    stage.setLevelId(level.getId());
                    // readAssetFile returns null when the file cannot be read, so the name and
                    // description may be null.
                    String stageName = readAssetFile(assetManager, getStageFile(levelName, stage.getId(), "name.txt"));
                    stage.setStageName(stageName);
                    String stageDescription = readAssetFile(assetManager, getStageFile(levelName, stage.getId(), "desc.txt"));
                    stage.setStageDescription(stageDescription);
                    // The image path is only stored here and never opened, so a missing image.png
                    // is not noticed at this point.
                    String imagePath = getStageFile(levelName, stage.getId(), "image.png");
                    stage.setImagePath(imagePath);
                    String audioPath = getStageFile(levelName, stage.getId(), "audio.m4a");
                    // Junior stages 1 to 3 ship in the assets, so they are always available and
                    // purchased, and their audio path points into the asset tree, not downloaded
                    // storage.
                    if (level.getLevelName().equalsIgnoreCase("Junior") && stage.getId() < 4) {
                        level.setIsAvailable(true);
                        stage.setIsAvailable(true);
                        stage.setIsPurchased(true);
                        stage.setAudioFilePath(audioPath);
                    } else if (getLevelAvailability(level, stage.getId())) {
                        // Audio is looked up by level name and a Stage_ prefix: stage 5 of Club
                        // asks FileManager for Stage_5.
                        String stageAudio = FileManager.getStageAudio(level.getLevelName(), "Stage_" + stage.getId());
                        stage.setAudioFilePath(stageAudio);
                        Log.e("Stage Audio Path", String.valueOf(stageAudio));
                        stage.setIsAvailable(true);
                        stage.setIsPurchased(true);
                        level.setIsPurchased(true);
                        level.setIsAvailable(true);
                    } else {
                        boolean isPurchased;
                        boolean isAvailable;
                        // Here a Junior level is marked purchased and available whatever the
                        // preferences say; only the stage's purchased flag follows
                        // isJuniorLevelStagesPurchased, and the stage's available flag is not set
                        // in this branch.
                        if (level.getLevelName().equalsIgnoreCase("Junior")) {
                            isPurchased = mPreferenceManager.isJuniorLevelStagesPurchased();
                            if (isPurchased) {
                                stage.setIsPurchased(true);
                            }
                            level.setIsPurchased(true);
                            level.setIsAvailable(true);
                        } else {
                            // Other levels stay unavailable in this branch; only purchase flags
                            // are raised, and only when the matching preference is set. A name
                            // other than Club, Pro or International gets no purchase flags.
                            isAvailable = false;
                            if (level.getLevelName().equalsIgnoreCase("Club")) {
                                if (mPreferenceManager.isClubLevelPurchased()) {
                                    level.setIsPurchased(true);
                                    stage.setIsPurchased(true);
                                }
                            } else if (level.getLevelName().equalsIgnoreCase("Pro")) {
                                if (mPreferenceManager.isProLevelPurchased()) {
                                    level.setIsPurchased(true);
                                    stage.setIsPurchased(true);
                                }
                            } else if (level.getLevelName().equalsIgnoreCase("International")) {
                                if (mPreferenceManager.isInternationalLevelPurchased()) {
                                    level.setIsPurchased(true);
                                    stage.setIsPurchased(true);
                                }
                            }
                            // These run once per stage, so the level's available flag ends as the
                            // last stage processed left it.
                            stage.setIsAvailable(isAvailable);
                            level.setIsAvailable(isAvailable);
                        }
                    }
                    stages.add(stage);
                }
                level.setStages(stages);
                levels.add(level);
            }
        } catch (IOException e) {
            return null;
        }
        return levels;
    }

    /**
     * Builds an asset path; with '/' as Android's separator, (1-Junior, 2, name.txt) gives
     * Levels/1-Junior/stage2/name.txt.
     */
    private String getStageFile(String levelName, int stageId, String fileName) {
        Log.e("Level Name", levelName);
        Log.e("Stage name", String.valueOf(stageId));
        return "Levels" + File.separator + levelName + File.separator + "stage" + stageId + File.separator + fileName;
    }

    /**
     * Joins all lines with no separator, so a file with the lines Bat and Ball returns BatBall;
     * returns null if the asset cannot be opened or read. try-with-resources closes both streams
     * on every path.
     */
    private String readAssetFile(AssetManager assetManager, String filePath) {
        try (InputStream i = assetManager.open(filePath);
             BufferedReader r = new BufferedReader(new InputStreamReader(i))) {
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line);
            }
            return total.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True only when the name matches Junior, Club, Pro or International ignoring case,
     * preferences mark that level both purchased and downloaded, and FileManager reports the level
     * present. Checks run in that order and stop at the first that fails; any other name gives
     * false.
     */
    private boolean getLevelAvailability(Level level, int stageId) {
        boolean isAvailable = true;
        if (level.getLevelName().equalsIgnoreCase("Junior")) {
            if (mPreferenceManager.isJuniorLevelStagesPurchased()) {
                if (mPreferenceManager.isJuniorLevelStagesDownloaded()) {
                    if (!FileManager.isLevelPresent("Junior")) {
                        isAvailable = false;
                    }
                } else {
                    isAvailable = false;
                }
            } else {
                isAvailable = false;
            }
        } else if (level.getLevelName().equalsIgnoreCase("Club")) {
            if (mPreferenceManager.isClubLevelPurchased()) {
                if (mPreferenceManager.isClubLevelDownloaded()) {
                    if (!FileManager.isLevelPresent("Club")) {
                        isAvailable = false;
                    }
                } else {
                    isAvailable = false;
                }
            } else {
                isAvailable = false;
            }
        } else if (level.getLevelName().equalsIgnoreCase("Pro")) {
            if (mPreferenceManager.isProLevelPurchased()) {
                if (mPreferenceManager.isProLevelDownloaded()) {
                    if (!FileManager.isLevelPresent("Pro")) {
                        isAvailable = false;
                    }
                } else {
                    isAvailable = false;
                }
            } else {
                isAvailable = false;
            }
        } else if (level.getLevelName().equalsIgnoreCase("International")) {
            if (mPreferenceManager.isInternationalLevelPurchased()) {
                if (mPreferenceManager.isInternationalLevelDownloaded()) {
                    if (!FileManager.isLevelPresent("International")) {
                        isAvailable = false;
                    }
                } else {
                    isAvailable = false;
                }
            } else {
                isAvailable = false;
            }
        } else {
            isAvailable = false;
        }
        return isAvailable;
    }

}
