/*
 * Holds shared constants: analytics strings, permission request codes, lowercase level keys, the
 * full address of each downloadable stage audio file, outside links, intent extra keys and
 * user-facing messages. The stage addresses are BASE_URL_NEW joined with a relative part; both are
 * constants, so the joining happens at compile time. None of the stage constants is built from
 * BASE_URL_OLD.
 */
package com.seldelia.batex.utils;

/**
 * constants used in code.
 */

public final class CONFIG {

    /* Used for analytics */
    public static final String HOME_SCREEN = "Help screen";
    /**
     * These strings go to the ActivityUtils tracking methods as category, action or label, so
     * editing one changes the values sent in the hits.
     */
    public static final String CLICK = "Click";
    public static final String INSTRUCTION_MANUAL = "Instruction manual link opened";
    public static final String CRICKET_SCIENCE = "Cricket sports science link opened";
    public static final String TRAINING_TIPS = "Training tips link opened";
    public static final String DEMO_VIDEOS = "Demo videos link opened";
    public static final String SCROLLING = "Scrolling";
    public static final String HELP_SCREEN_SCROLLED_EVENT = "Help screen scrolled";
    public static final String PLAY_AUDIO_SCREEN = "Play audio level";
    public static final String AUDIO = "Audio";
    public static final String PLAY = "Play";
    public static final String AUDIO_INSTRUCTIONS = "Audio instructions clicked";
    public static final String PLAY_AUDIO_LEVEL_EVENT = "Level1-Junior Stage 1 completed";
    public static final String MOB_NETWORK_AVAILABLE = "Mobile data enabled";
    public static final String WIFI_ENABLED = "Wifi enabled";
    public static final String NETWORK_UNAVAILABLE = "Network unavailable";
    public static final String LINK = "Link";
    public static final String SCREEN_VIEW = "Screen view";

    /* PERMISSION request for external storage read/write */
    public static final int EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 1;

    /**
     * Lowercase level keys. DownloadManagerMod compares against JUNIOR_LEVEL with case-sensitive
     * equals, so callers must pass exactly this text, while PopulateLevels matches Junior ignoring
     * case.
     */
    public static final String CLUB_LEVEL = "club";
    public static final String JUNIOR_LEVEL = "junior";
    public static final String PRO_LEVEL = "pro";
    public static final String INTERNATIONAL_LEVEL = "international";

    //Old download location
    public static final String BASE_URL_OLD = "http://www.legacy-audio.example/BatexAudio/";

    //    New download location
    public static final String BASE_URL_NEW = "https://www.coaching-site.example/media/batex/";

    //    Club level stages. No need to append the BASE_URL
    public static final String CLUB_LEVEL_1 = BASE_URL_NEW + "Club/01%20BATEX%20Club%20Stage%201.m4a";
    /**
     * %20 is an escaped space, so each value can be loaded as it stands.
     */
    public static final String CLUB_LEVEL_2 = BASE_URL_NEW + "Club/02%20BATEX%20Club%20Stage%202%20V2.m4a";
    public static final String CLUB_LEVEL_3 = BASE_URL_NEW + "Club/03%20BATEX%20Club%20Stage%203.m4a";
    public static final String CLUB_LEVEL_4 = BASE_URL_NEW + "Club/04%20BATEX%20Club%20Stage%204%20V2.m4a";
    public static final String CLUB_LEVEL_5 = BASE_URL_NEW + "Club/05%20BATEX%20Club%20Stage%205.m4a";
    public static final String CLUB_LEVEL_6 = BASE_URL_NEW + "Club/06%20BATEX%20Club%20Stage%206%20V2.m4a";

    //    Pro level stages. No need to append the BASE_URL
    public static final String PRO_LEVEL_1 = BASE_URL_NEW + "Pro/01%20BATEX%20Pro%20Stage%201.m4a";
    /**
     * Same pattern as the Club addresses: a level folder, then a two-digit stage number at the
     * start of the file name.
     */
    public static final String PRO_LEVEL_2 = BASE_URL_NEW + "Pro/02%20BATEX%20Pro%20Stage%202.m4a";
    public static final String PRO_LEVEL_3 = BASE_URL_NEW + "Pro/03%20BATEX%20Pro%20Stage%203.m4a";
    public static final String PRO_LEVEL_4 = BASE_URL_NEW + "Pro/04%20BATEX%20Pro%20Stage%204.m4a";
    public static final String PRO_LEVEL_5 = BASE_URL_NEW + "Pro/05%20BATEX%20Pro%20Stage%205.m4a";
    public static final String PRO_LEVEL_6 = BASE_URL_NEW + "Pro/06%20BATEX%20Pro%20Stage%206.m4a";

    //    International level stages. No need to append the BASE_URL
    public static final String INT_LEVEL_1 = BASE_URL_NEW + "International/01%20BATEX%20International%20Stage%201.m4a";
    public static final String INT_LEVEL_2 = BASE_URL_NEW + "International/02%20BATEX%20International%20Stage%202.m4a";
    public static final String INT_LEVEL_3 = BASE_URL_NEW + "International/03%20BATEX%20International%20Stage%203.m4a";
    public static final String INT_LEVEL_4 = BASE_URL_NEW + "International/04%20BATEX%20International%20Stage%204.m4a";
    public static final String INT_LEVEL_5 = BASE_URL_NEW + "International/05%20BATEX%20International%20Stage%205.m4a";
    public static final String INT_LEVEL_6 = BASE_URL_NEW + "International/06%20BATEX%20International%20Stage%206.m4a";

    /**
     * Junior has addresses only for stages 4 to 6 because stages 1 to 3 come with the app's
     * assets; DownloadManagerMod labels the first Junior download as stage 4 to match.
     */
    public static final String JUN_LEVEL_4 = BASE_URL_NEW + "Junior/04%20BATEX%20Junior%20Stage%204%20V2.m4a";
    public static final String JUN_LEVEL_5 = BASE_URL_NEW + "Junior/05%20BATEX%20Junior%20Stage%205.m4a";
    public static final String JUN_LEVEL_6 = BASE_URL_NEW + "Junior/06%20BATEX%20Junior%20Stage%206%20V2.m4a";


    // Links to external sites
    public static final String DEMO_VIDEO_URL = "http://short-link.example/pufddb";
    public static final String CRICKET_SPORTS_SCIENCE_URL = "http://short-link.example/xdpvzk";
    public static final String TRAINING_TIPS_URL = "https://www.coaching-site.example/PVBatex";
    public static final String INSTRUCTION_MANUAL_URL = "https://www.coaching-site.example/files/pvbatex/PVBatex Instruction Manual.pdf";
    public static final String AUDIO_INSTRUCTIONS_URL = "https://www.coaching-site.example/files/pvbatex/PVBatex Instructions.mp3";


    /**
     * Intent extra key under which ActivityUtils.openURLInApp passes the address.
     */
    public static final String URL = "url";
    /**
     * Extra keys for an image address and text to share; the reading side must use the same keys.
     */
    public static final String IMAGE_TO_PUBLISH = "imageUrl";
    public static final String TEXT_TO_PUBLISH = "textToPublish";

    public static final String SPONSOR_1_URL = "https://www.coaching-site.example/getapp";
    public static final String SPONSOR_2_URL = "http://www.coaching-site.example";


    public static final String LEVEL_DOWNLOAD_POP_UP = "All purchased levels downloaded successfully.";

    public static final String BUY_ALL_DISABLE_STR="Did you know that buying all levels in one go is cheaper than buying levels individually?  Would you like to buy all levels instead?";


    //Storage permission constants
    public static final int EXTERNAL_STORAGE_PERMISSION_MAIN_ACT = 102;
    /**
     * The request codes 1, 102 and 103 all differ, so a permission result can be matched to the
     * request that asked for it.
     */
    public static final int EXTERNAL_STORAGE_PERMISSION_FOR_RESTORE = 103;

    public static final String SKU_STRING = "skustring";
}
