/*
 * Wraps one private SharedPreferences file with typed flags for sharing, notifications, purchases,
 * downloads and the instruction screen, plus free-form string storage. Every boolean getter
 * defaults to false, and every setter commits at once. An instance comes from the constructor or
 * from get(), which caches the first instance it builds. After clean() an instance holds null
 * references, so any later call on it throws NullPointerException.
 */
package com.seldelia.batex.utils;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferenceManager {

    /**
     * Every read and write goes to this file name; renaming it makes all stored values read back
     * as their defaults.
     */
    private static final String PREF_FILE = "seldelia.seldelia.batex";

    /**
     * These strings are the stored key names; changing one makes existing values read back as
     * false.
     */
    private static final String POST_TO_FACEBOOK = "post_to_facebook";//Sharing
    private static final String ACCOMPLISHING_MILESTONES = "accomplishing_milestones";//Notification
    private static final String APPROACHING_MILESTONES = "approaching_milestones";//Notification
    private static final String LEVEL_COMPLETION = "level_completion";//Notification
    private static final String STAGE_COMPLETION = "stage_completion";//Notification
    private static final String JUNIOR_LEVEL_STAGES_PURCHASED = "junior_level_stages_purchased";//Purchase
    private static final String CLUB_LEVEL_PURCHASED = "club_level_purchased";//Purchase
    private static final String PRO_LEVEL_PURCHASED = "pro_level_purchased";//Purchase
    private static final String INTERNATIONAL_LEVEL_PURCHASED = "international_level_purchased";//Purchase
    private static final String ALL_LEVEL_PURCHASED = "all_level_purchased";//Purchase
    private static final String INSTRUCTION_SHOWN = "instruction_shown";
    private static final String JUNIOR_LEVEL_STAGES_DOWNLOADED = "junior_level_stages_downloaded";//Download
    private static final String CLUB_LEVEL_DOWNLOADED = "club_level_downloaded";//Download
    private static final String PRO_LEVEL_DOWNLOADED = "pro_level_downloaded";//Download
    private static final String INTERNATIONAL_LEVEL_DOWNLOADED = "international_level_downloaded";//Download
    private static final String ALL_LEVEL_DOWNLOADED = "all_level_downloaded";//Download
    private static final String LOGIN_FOR_POST = "login_for_post";


    /**
     * Set on the first get() call and kept for the life of the process.
     */
    private static PreferenceManager _prefs = null;
    private SharedPreferences mPreferences;
    private SharedPreferences.Editor mEditor;

    /**
     * One Editor is made here and reused by every save, each of which commits straight away.
     */
    public PreferenceManager(Context context) {

        mPreferences = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        mEditor = mPreferences.edit();
    }

    /**
     * The context is used only on the first call; later calls return the cached instance whatever
     * context they pass.
     */
    public static PreferenceManager get(Context context) {

        if(_prefs == null) {
            _prefs = new PreferenceManager(context);
        }

        return _prefs;
    }

    public boolean isAccomplishingMilestonesEnabled() {
        return getBoolean(ACCOMPLISHING_MILESTONES);
    }

    public void setAccomplishingMilestones(boolean enable) {

        saveBoolean(ACCOMPLISHING_MILESTONES, enable);
    }

    public boolean isLevelCompletionEnabled() {
        return getBoolean(LEVEL_COMPLETION);
    }

    public void setLevelCompletion(boolean enable) {
        saveBoolean(LEVEL_COMPLETION, enable);
    }

    public boolean isStageCompletionEnabled() {
        return getBoolean(STAGE_COMPLETION);
    }

    public void setStageCompletion(boolean enable) {
        saveBoolean(STAGE_COMPLETION, enable);
    }

    public void setApproachingMilestones(boolean enable) {

        saveBoolean(APPROACHING_MILESTONES, enable);
    }

    public boolean isApproachingMilestonesEnabled() {
        return getBoolean(APPROACHING_MILESTONES);
    }

    public boolean isPostToFacebookEnabled() {
        return getBoolean(POST_TO_FACEBOOK);
    }

    public void setPostToFacebook(boolean enable) {

        saveBoolean(POST_TO_FACEBOOK, enable);
    }

    public boolean isJuniorLevelStagesPurchased() {
        return getBoolean(JUNIOR_LEVEL_STAGES_PURCHASED);
    }

    public void setJuniorLevelStagesPurchased(boolean enable) {
        saveBoolean(JUNIOR_LEVEL_STAGES_PURCHASED,enable);
    }

    public boolean isClubLevelPurchased() {
        return getBoolean(CLUB_LEVEL_PURCHASED);
    }

    public void setClubLevelPurchased(boolean enable) {

        saveBoolean(CLUB_LEVEL_PURCHASED,enable);
    }

    public boolean isProLevelPurchased() {
        return getBoolean(PRO_LEVEL_PURCHASED);
    }

    public void setProLevelPurchased(boolean enable) {

        saveBoolean(PRO_LEVEL_PURCHASED,enable);
    }

    public boolean isInternationalLevelPurchased() {
        return getBoolean(INTERNATIONAL_LEVEL_PURCHASED);
    }

    public void setInternationalLevelPurchased(boolean enable) {

        saveBoolean(INTERNATIONAL_LEVEL_PURCHASED,enable);
    }

    public boolean isAllLevelPurchased() {
        return getBoolean(ALL_LEVEL_PURCHASED);
    }

    public void setAllLevelPurchased(boolean enable) {

        saveBoolean(ALL_LEVEL_PURCHASED,enable);
    }

    public boolean isJuniorLevelStagesDownloaded() {
        return getBoolean(JUNIOR_LEVEL_STAGES_DOWNLOADED);
    }

    public void setJuniorLevelStagesDownloaded(boolean enable) {
        saveBoolean(JUNIOR_LEVEL_STAGES_DOWNLOADED,enable);
    }

    public boolean isClubLevelDownloaded() {
        return getBoolean(CLUB_LEVEL_DOWNLOADED);
    }

    public void setClubLevelDownloaded(boolean enable) {

        saveBoolean(CLUB_LEVEL_DOWNLOADED,enable);
    }

    public boolean isProLevelDownloaded() {
        return getBoolean(PRO_LEVEL_DOWNLOADED);
    }

    public void setProLevelDownloaded(boolean enable) {

        saveBoolean(PRO_LEVEL_DOWNLOADED,enable);
    }

    public boolean isInternationalLevelDownloaded() {
        return getBoolean(INTERNATIONAL_LEVEL_DOWNLOADED);
    }

    public void setInternationalLevelDownloaded(boolean enable) {

        saveBoolean(INTERNATIONAL_LEVEL_DOWNLOADED,enable);
    }

    public boolean isAllLevelDownloaded() {
        return getBoolean(ALL_LEVEL_DOWNLOADED);
    }

    public void setAllLevelDownloaded(boolean enable) {

        saveBoolean(ALL_LEVEL_DOWNLOADED,enable);
    }

    /**
     * Reads the flag directly, with the same false default that getBoolean uses.
     */
    public boolean isInstructionShown() {
        return mPreferences.getBoolean(INSTRUCTION_SHOWN, false);
    }

    public void setInstructionShown(boolean shown) {
        saveBoolean(INSTRUCTION_SHOWN, shown);
    }

    /**
     * commit writes synchronously before returning, and its boolean result is ignored.
     */
    public void saveString(String key, String value) {
        mEditor.putString(key, value).commit();
    }

    /**
     * A key that was never saved returns an empty string, not null.
     */
    public String getString(String key) {
        return mPreferences.getString(key, "");
    }

    private void saveBoolean(String key, boolean value) {
        mEditor.putBoolean(key, value).commit();
    }

    private boolean getBoolean(String key) {
        return mPreferences.getBoolean(key, false);
    }

    public void setLoginForPost(boolean enable) {

        saveBoolean(LOGIN_FOR_POST, enable);
    }

    public boolean isLoginForPostEnabled() {
        return getBoolean(LOGIN_FOR_POST);
    }


    /**
     * Commits any pending edits, then drops both references. If this is the cached instance, get()
     * still returns it afterwards.
     */
    public void clean() {

        mEditor.commit();
        mEditor = null;
        mPreferences = null;
    }
}
