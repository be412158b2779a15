/*
 * Holds fixed text and image addresses for social posts. There are messages for finishing a level,
 * finishing each of six stages, and nearing or reaching fifty and a hundred runs. There are also
 * per-level picture links and a shared subheading and caption. Only static constants are declared,
 * so callers read the fields directly and nothing is created or changed at run time.
 */
package com.seldelia.batex.Activities;

/**
 * Every message is a complete sentence with its figures written into the text, so nothing is
 * filled in when a post is built.
 */
public final class FacebookStringToPost {


    /***
     * Static strings for the messages to be posted
     */

    /*
    Level completed post
     */
    public static final String levelProComplete = "I finished BATEX Pro! It took me 2.5 hours so please LIKE to congratulate me!";
    public static final String levelClubComplete = "I finished BATEX Club! It took me  2.5 hours so please LIKE to congratulate me!";
    public static final String levelInternationalComplete = "I finished BATEX International! It took me 2.5 hours so please LIKE to congratulate me!";
    public static final String levelJuniorComplete = "I finished BATEX Junior! It took me 2.5 hours so please LIKE to congratulate me!";

    /*
 Stage completed Post
     */
    public static final String stage1Complete = "I finished BATEX Stage 1! The score is 16-0 and I've made 10 runs.";
    /**
     * Stage messages run from stage 1 to stage 6, with the score and runs rising at each stage.
     */
    public static final String stage2Complete = "I finished BATEX Stage 2! The score is 38-0 and I've made 25 runs.";
    public static final String stage3Complete = "I finished BATEX Stage 3! The score is 54-3 and I've made 34 runs.";
    public static final String stage4Complete = "I finished BATEX Stage 4! The score is 85-4 and I've made 52 runs.";
    public static final String stage5Complete = "I finished BATEX Stage 5! The score is 109-4 and I've made 67 runs.";
    /**
     * The last stage message reports overs bowled instead of runs made, unlike stages one to five.
     */
    public static final String stage6Complete = "I finished BATEX Stage 6! The score is 153-4 off 30 overs.";


    /*
    Approaching fifty / hundred message
     */
    public static final String approachTowardsFifty = "I'm not far off my 50 now!";
    /**
     * Nearing fifty has one message shared by all levels, while nearing a hundred has one per
     * level: pro, club, international and junior.
     */
    public static final String approachTowardsHundredForPro = "I'm not far off my century now! Can I bring it up with a 6?";
    public static final String approachTowardsHundredForClub = "I'm not far off my century now! Will I make it?";
    public static final String approachTowardsHundredForInternational = "I'm not far off my century now! Very tired now, will I make it?";
    public static final String approachTowardsHundredForJunior = "I'm not far off my century now! #nervous90s!";

    /*
    Achieve Fifty
     */
    public static final String achieveFiftyForPro = "LIKE to applaud my 50 runs! I need to keep concentrating...";
    /**
     * The fifty and hundred messages come in sets of four, one per level, so a caller picks the
     * field by level and milestone.
     */
    public static final String achieveFiftyForClub = "LIKE to applaud my 50 runs! Can I make a big score today?!";
    public static final String achieveFiftyForInternational = "LIKE to applaud my 50 runs! Will I go on to make a century?!";
    public static final String achieveFiftyForJunior = "LIKE to applaud my 50 runs! Can I go on to get my 100?!";


    /**
     * Achieve Hundred
     */

    public static final String achieveHundredForPro = "LIKE to applaud my century! It took me 2.5 hours and took me 95 balls!";
    public static final String achieveHundredForInternational = "LIKE to applaud my century! I'm one of the few to complete a BATEX International century!";
    public static final String achieveHundredForClub = "LIKE to applaud my century! I ran over 5 km so I'm feeling tired!";
    public static final String achieveHundredForJunior = "LIKE to applaud my century! It took me 2.5 hours and included 12 fours at a strike rate of 105!";


    /*
    Image URLs for facebook posts per level
     */
    public static final String PRO_FB_POST_URL = "https://www.cricket-training.example/files/pvbatex/professional-level.jpg";
    /**
     * Each is a full https address of a jpg image for the level of the same name, matching the
     * four levels the messages use.
     */
    public static final String INTERNATIONAL_FB_POST_URL = "https://www.cricket-training.example/files/pvbatex/international-level.jpg";
    public static final String JUNIOR_FB_POST_URL = "https://www.cricket-training.example/files/pvbatex/junior-level.jpg";
    public static final String CLUB_FB_POST_URL = "https://www.cricket-training.example/files/pvbatex/club-level.jpg";

    /*
    FB name and caption
     */
    public static final String subHeading = "BATEX - The cricket phone app that trains your fitness & concentration to score big 100s.";
    /**
     * Short caption that goes with the subheading above.
     */
    public static final String caption = "BATEX-Not just another net!";
}
