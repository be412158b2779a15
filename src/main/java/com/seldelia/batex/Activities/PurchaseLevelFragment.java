/*
 * Lists four purchasable audio levels plus a buy-all row and a restore row, buys them through
 * in-app billing, and downloads their stage files to storage. onCreateView registers the views,
 * dialog builders, download manager and billing manager on the shared BatexApplication object. An
 * inventory query then fills the adapter with Level rows whose purchased and available flags come
 * from verified purchases, stored preferences and FileManager checks. A row tap checks storage,
 * then shows an info dialog, offers a fresh download, starts a purchase or starts a restore; a
 * successful purchase arrives in onPurchaseSuccessful and flows into downloadData. The four
 * download methods chain into each other through their completion callbacks, steered by
 * isDownloadNext and levelNo, and while one runs the list ignores taps and its progress views are
 * reached through the application object.
 */
package com.seldelia.batex.Activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.seldelia.batex.BatexApplication;
import com.seldelia.batex.R;
import com.seldelia.batex.iap.IabHelper;
import com.seldelia.batex.iap.IabResult;
import com.seldelia.batex.iap.InAppPurchaseListener;
import com.seldelia.batex.iap.InAppPurchaseManager;
import com.seldelia.batex.iap.Inventory;
import com.seldelia.batex.iap.Purchase;
import com.seldelia.batex.models.Level;
import com.seldelia.batex.utils.CONFIG;
import com.seldelia.batex.utils.DownloadManagerMod;
import com.seldelia.batex.utils.FileManager;
import com.seldelia.batex.utils.FragmentChangeEvent;
import com.seldelia.batex.utils.Logger;
import com.seldelia.batex.utils.MarshmellowPermissions;
import com.seldelia.batex.utils.NetworkUtils;
import com.seldelia.batex.utils.PreferenceManager;

import org.greenrobot.eventbus.EventBus;

/**
 * Acts as both the billing listener and the list click listener, so purchase results and row taps
 * meet in one object. Rows sit at fixed adapter positions: 0 Junior, 1 Club, 2 Pro, 3
 * International, 4 the buy-all row (relabelled as restore once any level is owned), and 5 a
 * restore row that is added only while nothing is owned. onPurchaseSuccessful and
 * checkForTheBuyAllLevelsAndShowPopUP index rows by these positions, so the order in which the
 * inventory callback adds rows must stay the same.
 */
public final class PurchaseLevelFragment extends Fragment implements
        InAppPurchaseListener, AdapterView.OnItemClickListener {

    private static final String TAG = "PurchaseLevelF";
    /**
     * Static slot declared here; getInstance does not read or write it.
     */
    static PurchaseLevelFragment purchaselevelFragInstance;
    /**
     * SKU of the most recent download started by a purchase or a re-download; it starts as a
     * single space, not an empty string.
     */
    private String skuKey = " ";
    /**
     * Preference key for the status line each download method saves before starting, read back in
     * onCreateView so a view rebuilt mid-download shows the same text.
     */
    private static String DOWNLOAD_STRING = "downloadString";
    /**
     * Download status views; onCreateView hands them to BatexApplication, and the download code
     * reaches them through the application getters rather than through these fields.
     */
    private TextView downloadText, downloadProgressText, downloadProgressStageText;
    ProgressBar progressBar;
    ProgressBar mLoadingProgressBar;
    TextView mLoadingText;
    ListView mListView;
    /**
     * Connectivity helper, created per view and also stored on the application for
     * networkCheckMethod.
     */
    private NetworkUtils networkUtils;
    private PurchaseLevelAdapter mAdapter;
    /**
     * Billing singleton; also stored on BatexApplication, and the rest of the class calls it
     * through batexApplication.getmBillingManager().
     */
    private InAppPurchaseManager mBillingManager;
    /**
     * Recreated before every storage permission check, so each check uses the activity the
     * fragment is attached to at that moment.
     */
    private MarshmellowPermissions marshmellowPermissions;
    /**
     * Download manager created per view and registered on the application; the download methods
     * call the application's copy.
     */
    private DownloadManagerMod downloadManagerMod;

    /**
     * Application object that holds the views, builders, managers and flags that the download
     * callbacks use, so they read current objects at the time they run instead of ones captured
     * when the download started.
     */
    private BatexApplication batexApplication;
    /**
     * Connectivity status string written by networkCheckMethod.
     */
    private String check;

    /**
     * Preference store holding the per-level purchased and downloaded flags, the saved status line
     * and the saved SKU.
     */
    private PreferenceManager mPreferenceManager;

    /**
     * General dialog builder shared through BatexApplication.getBuilder(). Each use overwrites the
     * title, message and buttons it sets; anything it does not set keeps the value from the
     * previous use, including the cancelable setting.
     */
    private AlertDialog.Builder dialogBuilder;

    /**
     * Separate builder for download-complete dialogs, reached through getAlertBuilder(), so
     * completion dialogs and the prompt, retry and error dialogs on the general builder do not
     * overwrite each other's buttons.
     */
    private AlertDialog.Builder alertForDownloadComplete;

    /**
     * Returns a new fragment on every call; nothing is cached.
     */
    public static PurchaseLevelFragment getInstance() {
        return new PurchaseLevelFragment();
    }

    /**
     * Only logs; all setup lives in onCreateView, so it runs again for every new view of this
     * fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onCreatePurchaseFrgagment");
    }

    /**
     * Builds the view, registers every shared object on BatexApplication again, shows a loading
     * state and starts the inventory query whose callback fills the list. The list becomes visible
     * only once that callback has added all rows without an exception. The method ends by applying
     * the running-download state, so a view built during a download stays locked.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_purchase_levels, container, false);
        marshmellowPermissions = new MarshmellowPermissions(getActivity());
        batexApplication = (BatexApplication) getActivity().getApplication();
        // A new download manager replaces the application's one each time a view is created; the
        // download methods look it up on the application when they start.
        downloadManagerMod = new DownloadManagerMod(getActivity());
        batexApplication.setDownloadManagerMod(downloadManagerMod);
        networkUtils = new NetworkUtils();
        batexApplication.setNetworkUtils(networkUtils);
        // restoreLevelsFlag is cleared per view and set by onItemClick when a restore starts; it
        // is a different flag from downloadLevelsRestoreFlag, which only chooses the wording of
        // completion messages.
        batexApplication.setRestoreLevelsFlag(false);

        Logger.d(TAG, "onCreateViewPurchaseFragment");

        // Preferences are fetched here and again in restoreAllTheLevelsOnClick and
        // onRequestPermissionsResult, so those paths still work when reached without this method.
        mPreferenceManager = PreferenceManager.get(getActivity());

        alertForDownloadComplete = new AlertDialog.Builder(getActivity());
        dialogBuilder = new AlertDialog.Builder(getActivity());
        // Putting both builders on the application lets download callbacks started from an earlier
        // view show dialogs through the builders tied to the current activity, because each
        // callback calls getBuilder or getAlertBuilder when it runs.
        batexApplication.setBuilder(dialogBuilder);
        batexApplication.setAlertBuilder(alertForDownloadComplete);

        mLoadingProgressBar = (ProgressBar) v.findViewById(R.id.fragment_purchase_levels_progress_bar);
        progressBar = (ProgressBar) v.findViewById(R.id.fragment_purchase_levels_progressBar1);
        downloadText = (TextView) v.findViewById(R.id.fragment_purchase_levels_downloading_text);
        downloadProgressText = (TextView) v.findViewById(R.id.fragment_purchase_levels_progress_downloading_text);
        downloadProgressStageText = (TextView) v.findViewById(R.id.fragment_purchase_levels_progress_stagename_downloading_text);

        // Registering these views means a running download's completion or failure handling
        // updates the newest views, since every callback reads them through batexApplication at
        // the time it fires.
        batexApplication.setDownloadProgressText(downloadProgressText);
        batexApplication.setProgressBar(progressBar);
        batexApplication.setStageNameText(downloadProgressStageText);
        batexApplication.setDownloadLevelText(downloadText);

        mLoadingText = (TextView) v.findViewById(R.id.fragment_purchase_levels_loading_text);
        mListView = (ListView) v.findViewById(R.id.fragment_purchase_levels_list_view);

        // Starting state: the download bar is hidden, the spinner and loading text are shown, and
        // the list is hidden; only the inventory callback reverses this.
        batexApplication.getProgressBar().setVisibility(View.GONE);
        mLoadingProgressBar.setVisibility(View.VISIBLE);
        mLoadingText.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);

        mLoadingText.setText("Populating products ...");

        // The adapter starts empty; the inventory callback adds its rows one after another and
        // notifies after each add.
        mAdapter = new PurchaseLevelAdapter(getActivity());
        mListView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        // Registers this fragment as purchase listener on the singleton; purchase outcomes come
        // back through onPurchaseSuccessful and onPurchaseFailure once onActivityResult has
        // forwarded the billing result.
        mBillingManager = InAppPurchaseManager.getInstance(getActivity());
        batexApplication.setmBillingManager(mBillingManager);
        batexApplication.getmBillingManager().setInAppPurchaseListener(this);
        // Rows are added only inside this callback, in the fixed order Junior, Club, Pro,
        // International, buy-all and the optional restore row.
        batexApplication.getmBillingManager().getInventory(new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                // Both arguments null is read as billing setup failing, and only inv null as the
                // product query failing. In either case the spinner and loading text stay shown
                // and the list stays hidden.
                if (result == null && inv == null) {
                    Toast.makeText(getActivity(), "Problem setting up in-app billing", Toast
                            .LENGTH_SHORT).show();
                } else if (inv == null) {
                    Toast.makeText(getActivity(), "Problem fetching products information", Toast
                            .LENGTH_SHORT).show();
                } else {
                    // Any exception while building rows is printed and swallowed; it also skips
                    // the visibility switch at the end of this block, so the spinner remains on
                    // screen.
                    try {
                        // Junior row, id 1, added at position 0.
                        Level juniorLevel = new Level(1, getActivity().getString(R.string
                                .fragment_purchase_junior_level_string));

                        Purchase purchaseJunior = inv.getPurchase(InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_1.toString());
                        // A level counts as purchased only when the purchase exists, its developer
                        // payload verifies and its purchase state is 0. Any other outcome stores
                        // false, so the preference flag is rewritten from the inventory on each
                        // load.
                        if (purchaseJunior != null && batexApplication.getmBillingManager().verifyDeveloperPayload(purchaseJunior) && purchaseJunior.getPurchaseState() == 0) {
                            mPreferenceManager.setJuniorLevelStagesPurchased(true);
                            juniorLevel.setIsPurchased(true);
                            //check whether junior level is downloaded
                            if (mPreferenceManager.isJuniorLevelStagesDownloaded() && FileManager.isLevelPresent("Junior")
                                    && FileManager.allJuniorStagesPresentCheck() && FileManager.allJuniorStagesFolderPresentCheck()) {
                                // Available means downloaded: the stored downloaded flag, the
                                // level directory, and both stage file and stage folder checks
                                // must all pass. Junior uses dedicated FileManager checks while
                                // the other levels use the name-based ones.
                                juniorLevel.setIsAvailable(true);
                            } else {
                                juniorLevel.setIsAvailable(false);
                            }

                        } else {
                            // An unverified or absent Junior purchase resets the stored flag as
                            // well as the row, so later taps and restore routing see Junior as not
                            // owned.
                            mPreferenceManager.setJuniorLevelStagesPurchased(false);
                            juniorLevel.setIsPurchased(false);
                            juniorLevel.setIsAvailable(false);
                        }
                        // Position 0 is fixed from here on; onPurchaseSuccessful updates Junior
                        // through getItem(0).
                        mAdapter.add(juniorLevel);
                        mAdapter.notifyDataSetChanged();

                        // Club row, id 2, at position 1; the same purchased and downloaded checks
                        // apply with the Club name.
                        Level clubLevel = new Level(2, getActivity().getString(R.string
                                .fragment_purchase_club_level_string));
                        Purchase purchaseClub = inv.getPurchase(InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_2.toString());
                        if (purchaseClub != null && batexApplication.getmBillingManager().verifyDeveloperPayload(purchaseClub) && purchaseClub.getPurchaseState() == 0) {
                            mPreferenceManager.setClubLevelPurchased(true);
                            clubLevel.setIsPurchased(true);

                            //check whether club level is downloaded
                            if (mPreferenceManager.isClubLevelDownloaded() && FileManager.isLevelPresent("Club")
                                    && FileManager.allStagesPresentCheck("Club") && FileManager.allStagesFolderPresentCheck("Club")) {
                                clubLevel.setIsAvailable(true);
                            } else {
                                clubLevel.setIsAvailable(false);
                            }
                        } else {
                            mPreferenceManager.setClubLevelPurchased(false);
                            clubLevel.setIsAvailable(false);
                            clubLevel.setIsPurchased(false);
                        }
                        // Position 1 is the Club row for onPurchaseSuccessful.
                        mAdapter.add(clubLevel);
                        mAdapter.notifyDataSetChanged();
                        // Pro row, id 3, at position 2.
                        Level proLevel = new Level(3, getActivity().getString(R.string
                                .fragment_purchase_pro_level_string));
                        Purchase purchasePro = inv.getPurchase(InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_3.toString());
                        if (purchasePro != null && batexApplication.getmBillingManager().verifyDeveloperPayload(purchasePro) && purchasePro.getPurchaseState() == 0) {
                            mPreferenceManager.setProLevelPurchased(true);
                            proLevel.setIsPurchased(true);

                            //check whether pro level is downloaded
                            if (mPreferenceManager.isProLevelDownloaded() && FileManager.isLevelPresent("Pro")
                                    && FileManager.allStagesPresentCheck("Pro") && FileManager.allStagesFolderPresentCheck("Pro")) {
                                proLevel.setIsAvailable(true);
                            } else {
                                proLevel.setIsAvailable(false);
                            }
                        } else {
                            mPreferenceManager.setProLevelPurchased(false);
                            proLevel.setIsAvailable(false);
                            proLevel.setIsPurchased(false);
                        }
                        // Position 2 is the Pro row for onPurchaseSuccessful.
                        mAdapter.add(proLevel);
                        mAdapter.notifyDataSetChanged();
                        // International row, id 4, at position 3.
                        Level internationalLevel = new Level(4, getActivity().getString(R.string
                                .fragment_purchase_international_level_string));
                        Purchase purchaseInternational = inv.getPurchase(InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_4.toString());
                        if (purchaseInternational != null && batexApplication.getmBillingManager().verifyDeveloperPayload(purchaseInternational) && purchaseInternational.getPurchaseState() == 0) {
                            mPreferenceManager.setInternationalLevelPurchased(true);
                            internationalLevel.setIsPurchased(true);

                            //check whether international level is downloaded
                            if (mPreferenceManager.isInternationalLevelDownloaded()
                                    && FileManager.isLevelPresent("International")
                                    && FileManager.allStagesPresentCheck("International")
                                    && FileManager.allStagesFolderPresentCheck("International")) {
                                internationalLevel.setIsAvailable(true);
                            } else {
                                internationalLevel.setIsAvailable(false);
                            }
                        } else {
                            mPreferenceManager.setInternationalLevelPurchased(false);
                            internationalLevel.setIsAvailable(false);
                            internationalLevel.setIsPurchased(false);
                        }
                        // Position 3 is the International row for onPurchaseSuccessful.
                        mAdapter.add(internationalLevel);
                        mAdapter.notifyDataSetChanged();

                        // Buy-all row, id 5, takes position 4 in every branch below that adds it;
                        // its label and flags depend on the buy-all purchase and on the four
                        // individual flags stored above.
                        Level buyAllLevel = new Level(5, getActivity().getString(R.string
                                .fragment_purchase_all_levels_string));
                        Purchase purchaseRestore = inv.getPurchase(InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_5.toString());
                        // A verified buy-all purchase marks all four levels purchased in
                        // preferences and in their rows, then checks each level's availability
                        // again from its download state.
                        if (purchaseRestore != null && batexApplication.getmBillingManager().verifyDeveloperPayload(purchaseRestore) && purchaseRestore.getPurchaseState() == 0) {
                            mPreferenceManager.setJuniorLevelStagesPurchased(true);
                            mPreferenceManager.setClubLevelPurchased(true);
                            mPreferenceManager.setProLevelPurchased(true);
                            mPreferenceManager.setInternationalLevelPurchased(true);
                            buyAllLevel.setIsAvailable(true);
                            buyAllLevel.setIsPurchased(true);

                            juniorLevel.setIsPurchased(true);
                            clubLevel.setIsPurchased(true);
                            proLevel.setIsPurchased(true);
                            internationalLevel.setIsPurchased(true);

                            // These checks only ever set available to true; a row already set to
                            // unavailable above stays that way when its files are missing.
                            if (mPreferenceManager.isJuniorLevelStagesDownloaded() && FileManager.isLevelPresent("Junior")
                                    && FileManager.allJuniorStagesFolderPresentCheck() && FileManager.allJuniorStagesPresentCheck()) {
                                juniorLevel.setIsAvailable(true);
                            }
                            if (mPreferenceManager.isClubLevelDownloaded() && FileManager.isLevelPresent("Club")
                                    && FileManager.allStagesFolderPresentCheck("Club") && FileManager.allStagesPresentCheck("Club")) {
                                clubLevel.setIsAvailable(true);
                            }
                            if (mPreferenceManager.isProLevelDownloaded() && FileManager.isLevelPresent("Pro")
                                    && FileManager.allStagesFolderPresentCheck("Pro") && FileManager.allStagesPresentCheck("Pro")) {
                                proLevel.setIsAvailable(true);
                            }
                            if (mPreferenceManager.isInternationalLevelDownloaded() && FileManager.isLevelPresent("International")
                                    && FileManager.allStagesFolderPresentCheck("International") && FileManager.allStagesPresentCheck("International")) {
                                internationalLevel.setIsAvailable(true);
                            }

                            // The four flags were written true just above, so this reads them back
                            // and adds the buy-all row with the restore label, marked purchased
                            // and available.
                            if (mPreferenceManager.isJuniorLevelStagesPurchased() ||
                                    mPreferenceManager.isClubLevelPurchased() || mPreferenceManager.isProLevelPurchased() ||
                                    mPreferenceManager.isInternationalLevelPurchased()) {
                                buyAllLevel.setIsAvailable(true);
                                buyAllLevel.setIsPurchased(true);
                                buyAllLevel.setId(5);
                                buyAllLevel.setLevelName(getActivity().getString(R.string
                                        .fragment_purchase_restore_all_levels_string_replaced));
                                mAdapter.add(buyAllLevel);
                                mAdapter.notifyDataSetChanged();
                            }

                        } else if (!mPreferenceManager.isJuniorLevelStagesPurchased() &&
                                !mPreferenceManager.isClubLevelPurchased() && !mPreferenceManager.isProLevelPurchased() &&
                                !mPreferenceManager.isInternationalLevelPurchased()) {
                            // Nothing owned and no buy-all purchase: the row keeps the buy label
                            // with both flags false, which buyAllOptionOnClick treats as an offer
                            // to buy.
                            buyAllLevel.setId(5);
                            buyAllLevel.setLevelName(getActivity().getString(R.string
                                    .fragment_purchase_all_levels_string));
                            buyAllLevel.setIsPurchased(false);
                            buyAllLevel.setIsAvailable(false);
                            mAdapter.add(buyAllLevel);
                            mAdapter.notifyDataSetChanged();
                        } else {
                            // At least one single level owned without the buy-all: the row
                            // switches to the restore label and is marked purchased and available.
                            // Example: only Pro owned gives Junior, Club, Pro (purchased),
                            // International, then this restore-labelled row, and tapping it goes
                            // to restore through buyAllOptionOnClick.
                            buyAllLevel.setIsAvailable(true);
                            buyAllLevel.setIsPurchased(true);
                            buyAllLevel.setId(5);
                            buyAllLevel.setLevelName(getActivity().getString(R.string
                                    .fragment_purchase_restore_all_levels_string_replaced));
                            mAdapter.add(buyAllLevel);
                            mAdapter.notifyDataSetChanged();
                        }

                        // A separate restore row, id 6 at position 5, appears only while no level
                        // is owned; it is marked purchased, and a tap on it runs
                        // restoreAllTheLevelsOnClick after the permission check.
                        if (!mPreferenceManager.isJuniorLevelStagesPurchased() &&
                                !mPreferenceManager.isClubLevelPurchased() && !mPreferenceManager.isProLevelPurchased() &&
                                !mPreferenceManager.isInternationalLevelPurchased()) {
                            Level restoreAllLevels = new Level(6, getActivity()
                                    .getString(R.string.fragment_purchase_restore_all_levels_string));
                            restoreAllLevels.setIsPurchased(true);
                            mAdapter.add(restoreAllLevels);
                            mAdapter.notifyDataSetChanged();
                        }
                        // Reached only when every row was added without an exception; this is the
                        // single place where the list is revealed and the loading state removed.
                        mLoadingProgressBar.setVisibility(View.GONE);
                        mLoadingText.setVisibility(View.GONE);
                        mListView.setVisibility(View.VISIBLE);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });

        // Taps are attached first and removed again if a download is running, which keeps the list
        // inert until a view is built after the download has ended.
        mListView.setOnItemClickListener(this);
        if (batexApplication.getDownloadInProgress()) {
            batexApplication.getProgressBar().setVisibility(View.VISIBLE);
            mListView.setOnItemClickListener(null);
            // Shows the status line saved by the running download method; an empty saved string
            // leaves the layout's text in place.
            if (!mPreferenceManager.getString(DOWNLOAD_STRING).isEmpty()) {
                batexApplication.getDownloadLevelText().setText(mPreferenceManager.getString(DOWNLOAD_STRING));
            }
        }
        return v;
    }

    /**
     * Forwards every activity result to the billing singleton, which is how the purchase started
     * by purchaseItem reaches the listener methods of this fragment.
     */
    @Override
    public void onActivityResult(int req, int res, Intent intent) {
        // Pass on the activity result to the helper for handling
        InAppPurchaseManager.getInstance(getActivity()).onActivityResult(req, res, intent);
    }

    @Override
    public void onItemConsumeFailure(String skucode, String msg) {
        // Shows the manager's message on the shared builder with a single Ok button that only
        // dismisses.
        Logger.d(TAG, "onItemConsumeFailure " + skucode);
        AlertDialog.Builder alertDialog = getAlertDialog("Error while consuming product", msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }, null);
        alertDialog.create().show();
    }

    @Override
    public void onItemConsumeSuccessful(String skucode) {

    }

    ////////////////////// DOWNLOAD RELATED STUFF ////////////////////////

    @Override
    public void onPurchaseSuccessful(final String sku) {
        // Marks the bought SKU as purchased in preferences and in its fixed adapter row, then
        // starts its download; SKU matching ignores case. For the buy-all SKU all four level flags
        // plus the all-levels flag are set, rows 0 to 4 are marked purchased, and downloadData
        // runs the full chain from Junior to International.
        Log.d(TAG, "onPurchaseSuccessful() called with: " + "sku = [" + sku + "]");
        if (sku.equalsIgnoreCase(InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_1.toString())) {
            mPreferenceManager.setJuniorLevelStagesPurchased(true);

            // The adapter is null if no view was ever created for this fragment; preferences are
            // updated either way.
            if (mAdapter != null) {
                mAdapter.getItem(0).setIsPurchased(true);
                mAdapter.notifyDataSetChanged();
            }
        } else if (sku.equalsIgnoreCase(InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_2.toString())) {
            if (mAdapter != null) {
                mAdapter.getItem(1).setIsPurchased(true);
                mAdapter.notifyDataSetChanged();
            }
            mPreferenceManager.setClubLevelPurchased(true);
        } else if (sku.equalsIgnoreCase(InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_3.toString())) {
            if (mAdapter != null) {
                mAdapter.getItem(2).setIsPurchased(true);
                mAdapter.notifyDataSetChanged();
            }
            mPreferenceManager.setProLevelPurchased(true);
        } else if (sku.equalsIgnoreCase(InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_4.toString())) {
            if (mAdapter != null) {
                mAdapter.getItem(3).setIsPurchased(true);
                mAdapter.notifyDataSetChanged();
            }
            mPreferenceManager.setInternationalLevelPurchased(true);
        } else if (sku.equalsIgnoreCase(InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_5.toString())) {

            // Buying all levels writes every individual flag, so after this
            // restoreAllTheLevelsOnClick takes its all-four branch.
            mPreferenceManager.setJuniorLevelStagesPurchased(true);
            mPreferenceManager.setProLevelPurchased(true);
            mPreferenceManager.setClubLevelPurchased(true);
            mPreferenceManager.setInternationalLevelPurchased(true);
            mPreferenceManager.setAllLevelPurchased(true);

            if (mAdapter != null) {
                // Only purchased flags change here; availability stays as loaded until the list is
                // rebuilt by a later onCreateView.
                mAdapter.getItem(4).setIsPurchased(true); // buy all purchased
                if (mAdapter.getItem(0) != null) {
                    mAdapter.getItem(0).setIsPurchased(true); //junior
                }
                if (mAdapter.getItem(1) != null) {
                    mAdapter.getItem(1).setIsPurchased(true); //club
                }
                if (mAdapter.getItem(2) != null) {
                    mAdapter.getItem(2).setIsPurchased(true); //pro
                }
                if (mAdapter.getItem(3) != null) {
                    mAdapter.getItem(3).setIsPurchased(true); //international
                }
                mAdapter.notifyDataSetChanged();
            }

        }
        // The toast and download start run for any SKU, including one that matched none of the
        // branches above, in which case downloadData does nothing.
        Toast.makeText(getActivity(), "Purchased successfully", Toast.LENGTH_SHORT).show();
        Logger.d(TAG, "onPurchaseSuccessful");
        skuKey = sku;
        downloadData(sku);
        // The SKU is saved after downloadData returns; a storage permission grant delivered later
        // reads this value in onRequestPermissionsResult to resume the download.
        mPreferenceManager.saveString("skustring", sku);
    }

    /**
     * Re-download path for an owned level: FileManager first deletes what it holds for this SKU,
     * then the same downloadData path runs as for a fresh purchase, and the SKU is saved for a
     * later permission grant.
     */
    private void alreadyPurchaseDownloadLevel(String sku) {
        FileManager fileManager = new FileManager();
        fileManager.deleteLevel(sku);
        skuKey = sku;
        downloadData(sku);
        mPreferenceManager.saveString("skustring", sku);
    }

    /**
     * Maps a SKU to its first download step. Single-level SKUs download only that level with
     * isDownloadNext false and levelNo 0. The buy-all SKU starts Junior with isDownloadNext true,
     * so each completion starts the next level until International finishes. An unknown SKU does
     * nothing.
     */
    private void downloadData(String skud) {
        Log.d(TAG, "downloadData: product sku" + skud);
        // One FileManager is created per request and passed along the whole chain, so every level
        // in a buy-all chain uses the same instance.
        final FileManager fileManager = new FileManager();
        if (skud.equalsIgnoreCase(InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_1.toString())) {
            downloadJunior(fileManager, false, 0);

        } else if (skud.equalsIgnoreCase(InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_2.toString())) {
            downloadClub(fileManager, false, 0);
        } else if (skud.equalsIgnoreCase(InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_3.toString())) {
            downloadPro(fileManager, false, 0);
        } else if (skud.equalsIgnoreCase(InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_4.toString())) {
            downloadInternational(fileManager, false, 0);
        } else if (skud.equalsIgnoreCase(InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_5.toString())) {
            downloadJunior(fileManager, true, 0);
        }
    }

    @Override
    public void onPurchaseFailure(String message) {
        Logger.d(TAG, "onPurchaseFailure " + message);
        AlertDialog.Builder alertDialog = getAlertDialog("Purchasing cancel.", "In app purchasing has been cancelled.",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }, null);
        alertDialog.create().show();
    }

    /**
     * Fills the shared builder and returns it rather than a new one, so a button passed as null
     * keeps whatever the previous user of the builder set, and every dialog built here is not
     * cancelable.
     */
    private AlertDialog.Builder getAlertDialog(String title, String message, DialogInterface.OnClickListener yesClick, DialogInterface.OnClickListener noClick) {
        batexApplication.getBuilder().setTitle(title);
        batexApplication.getBuilder().setMessage(message);
        batexApplication.getBuilder().setCancelable(false);
        if (yesClick != null) {
            batexApplication.getBuilder().setPositiveButton("Ok", yesClick);
        }
        if (noClick != null) {
            batexApplication.getBuilder().setNegativeButton("Cancel", noClick);
        }
        return batexApplication.getBuilder();
    }

    /**
     * Downloads Junior stages 4, 5 and 6, then decides what runs next. isDownloadNext true
     * continues with Club in chain mode. Otherwise levelNo selects a restore route: 1 Club then
     * Pro, 2 Pro, 3 International in chain mode, 4 Pro then International, 5 Club then
     * International, 6 Club; 0 or any other value ends with the Junior completion dialog. Without
     * storage permission it returns before touching files or the UI.
     */
    private void downloadJunior(final FileManager fileManager, final boolean isDownloadNext, final int levelNo) {
        marshmellowPermissions = new MarshmellowPermissions(getActivity());
        if (!marshmellowPermissions.checkPermissionForExternalStorage()) {
            return;
        }
        // Creates the level directory before the stage paths are requested.
        fileManager.createLevel("Junior");
        // Three URLs only; urls[i] pairs with targetPathJunior[i] for stages 4 to 6.
        String[] urls = new String[3];
        String jun4Url = "https://media.example/batex/Junior/04%20BATEX%20Junior%20Stage%204%20V2.m4a";
        String jun5Url = "https://media.example/batex/Junior/05%20BATEX%20Junior%20Stage%205.m4a";
        String jun6Url = "https://media.example/batex/Junior/06%20BATEX%20Junior%20Stage%206%20V2.m4a";

        urls[0] = jun4Url;
        urls[1] = jun5Url;
        urls[2] = jun6Url;
        String jun4 = fileManager.createStage("Junior", 4);
        String jun5 = fileManager.createStage("Junior", 5);
        String jun6 = fileManager.createStage("Junior", 6);
        String[] targetPathJunior;
        // If every createStage call returns null the target array is empty while urls still has
        // three entries; otherwise the array keeps all three positions, null entries included.
        if (jun4 != null || jun5 != null || jun6 != null) {
            targetPathJunior = new String[3];
            targetPathJunior[0] = jun4;
            targetPathJunior[1] = jun5;
            targetPathJunior[2] = jun6;
        } else {
            targetPathJunior = new String[0];
        }
        // Locks the list and records the in-progress state before the download starts, so a view
        // rebuilt in the meantime also comes up locked.
        mListView.setOnItemClickListener(null);
        batexApplication.setDownloadInProgress(true);
        // Saving the status line before showing it lets onCreateView restore the same text on a
        // rebuilt view.
        mPreferenceManager.saveString(DOWNLOAD_STRING, "Downloading Junior stage 4,5 and 6 ..");
        batexApplication.getProgressBar().setVisibility(View.VISIBLE);
        batexApplication.getDownloadLevelText().setVisibility(View.VISIBLE);
        batexApplication.getDownloadLevelText().setText(mPreferenceManager.getString(DOWNLOAD_STRING));
        batexApplication.getDownloadProgressText().setVisibility(View.VISIBLE);
        batexApplication.getStageNameText().setVisibility(View.VISIBLE);
        // Passes the progress views registered by the latest onCreateView; the completion and
        // failure callbacks below look the views up again when they run.
        batexApplication.getDownloadManagerMod().downloadMultiple(urls, targetPathJunior, batexApplication.getProgressBar(), batexApplication.getDownloadProgressText(), batexApplication.getStageNameText(), "junior", new DownloadManagerMod.DownloadListener() {
            @Override
            public void onDownloadComplete() {
                // The downloaded flag is set before any next step starts, so a failure in a later
                // level leaves Junior counted as downloaded.
                mPreferenceManager.setJuniorLevelStagesDownloaded(true);
                Log.d(TAG, "onDownloadComplete() called isDownloadNext- " + isDownloadNext);
                if (isDownloadNext) {
                    downloadClub(fileManager, true, 0);

                } else {

                    // Restore routes set downloadLevelsRestoreFlag so the last level of the route
                    // shows the all-levels message instead of its own; Club, Pro and International
                    // each check it when they end.
                    if (levelNo == 1) {
                        batexApplication.setDownloadLevelsRestoreFlag(true);
                        downloadClub(fileManager, false, 2);
                    } else if (levelNo == 2) {
                        batexApplication.setDownloadLevelsRestoreFlag(true);
                        downloadPro(fileManager, false, 0);
                    } else if (levelNo == 3) {
                        batexApplication.setDownloadLevelsRestoreFlag(true);
                        downloadInternational(fileManager, true, 0);
                    } else if (levelNo == 4) {
                        batexApplication.setDownloadLevelsRestoreFlag(true);
                        downloadPro(fileManager, false, 2);
                    } else if (levelNo == 5) {
                        batexApplication.setDownloadLevelsRestoreFlag(true);
                        downloadClub(fileManager, false, 3);
                    } else if (levelNo == 6) {
                        batexApplication.setDownloadLevelsRestoreFlag(true);
                        // Example: a Junior and Club restore calls this with levelNo 6, so Club
                        // runs next with levelNo 0, sees the flag set here and shows the
                        // all-levels message.
                        downloadClub(fileManager, false, 0);
                    } else {
                        // Single-level end: clears the restore flag, shows the Junior completion
                        // dialog whose OK posts a PURCHASE change event, and resets the download
                        // views.
                        batexApplication.setDownloadLevelsRestoreFlag(false);
                        // Each completion sets its own positive button on the shared completion
                        // builder, replacing the one left by an earlier dialog.
                        batexApplication.getAlertBuilder().setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                EventBus.getDefault().post(new FragmentChangeEvent(FragmentChangeEvent.FRAGMENTS
                                        .PURCHASE, null));
                                batexApplication.setDownloadLevelsRestoreFlag(false);
                            }
                        });

                        batexApplication.getAlertBuilder().setTitle("");
                        batexApplication.getAlertBuilder().setMessage("Junior level downloaded successfully.");

                        batexApplication.getAlertBuilder().setCancelable(true);
                        batexApplication.getAlertBuilder().create().show();
                        batexApplication.getProgressBar().setVisibility(View.GONE);
                        // Clearing the in-progress state lets the next onCreateView attach item
                        // taps again.
                        batexApplication.setDownloadInProgress(false);
                        batexApplication.getDownloadLevelText().setVisibility(View.VISIBLE);
                        // The text is set and the view hidden straight after, so the completion
                        // dialog is what the user sees.
                        batexApplication.getDownloadLevelText().setText("Junior level downloaded successfully.");
                        batexApplication.getDownloadLevelText().setVisibility(View.GONE);
                        batexApplication.getDownloadProgressText().setVisibility(View.GONE);
                        batexApplication.getStageNameText().setVisibility(View.GONE);
                        // Only clickability is restored here; the item listener removed at the
                        // start is attached again when onCreateView next runs.
                        mListView.setClickable(true);


                    }
                }
            }

            @Override
            public void onDownloadFailed(String m) {
                // Failure clears Junior's downloaded flag and opens the retry dialog for the
                // Junior SKU, with a fallback text substituted for a null message.
                mPreferenceManager.setJuniorLevelStagesDownloaded(false);
                showDownloadFailedDialog("Junior", m == null ? "some unknown issue" : m, InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_1);

            }
        });
    }

    /**
     * Downloads all six Club stages with the same pattern as Junior. isDownloadNext true continues
     * with Pro in chain mode. levelNo 2 runs Pro, 3 runs International in chain mode, 4 runs Pro
     * with levelNo 2 (which then runs International); any other value ends with the Club
     * completion dialog.
     */
    private void downloadClub(final FileManager fileManager, final boolean isDownloadNext, final int levelNo) {
        marshmellowPermissions = new MarshmellowPermissions(getActivity());
        if (!marshmellowPermissions.checkPermissionForExternalStorage()) {
            return;
        }
        fileManager.createLevel("Club");
        // Six URLs; index i maps to stage i + 1 and to targetPath[i].
        String[] urls = new String[6];

        String club1Url = "https://media.example/batex/Club/01%20BATEX%20Club%20Stage%201.m4a";
        String club2Url = "https://media.example/batex/Club/02%20BATEX%20Club%20Stage%202%20V2.m4a";
        String club3Url = "https://media.example/batex/Club/03%20BATEX%20Club%20Stage%203.m4a";
        String club4Url = "https://media.example/batex/Club/04%20BATEX%20Club%20Stage%204%20V2.m4a";
        String club5Url = "https://media.example/batex/Club/05%20BATEX%20Club%20Stage%205.m4a";
        String club6Url = "https://media.example/batex/Club/06%20BATEX%20Club%20Stage%206%20V2.m4a";

        urls[0] = club1Url;
        urls[1] = club2Url;
        urls[2] = club3Url;
        urls[3] = club4Url;
        urls[4] = club5Url;
        urls[5] = club6Url;
        String club1 = fileManager.createStage("Club", 1);
        String club2 = fileManager.createStage("Club", 2);
        String club3 = fileManager.createStage("Club", 3);
        String club4 = fileManager.createStage("Club", 4);
        String club5 = fileManager.createStage("Club", 5);
        String club6 = fileManager.createStage("Club", 6);
        String[] targetPath;
        // Same rule as Junior: all six createStage results null gives an empty target array,
        // otherwise six positions with nulls kept.
        if (club1 != null || club2 != null || club3 != null || club4 != null || club5 != null || club6 != null) {
            targetPath = new String[6];
            targetPath[0] = club1;
            targetPath[1] = club2;
            targetPath[2] = club3;
            targetPath[3] = club4;
            targetPath[4] = club5;
            targetPath[5] = club6;


        } else {
            targetPath = new String[0];
        }
        // The status line is saved first so a rebuilt view can show it.
        mPreferenceManager.saveString(DOWNLOAD_STRING, "Downloading Club level ...");
        mListView.setOnItemClickListener(null);
        batexApplication.getProgressBar().setVisibility(View.VISIBLE);
        batexApplication.setDownloadInProgress(true);
        batexApplication.getDownloadLevelText().setVisibility(View.VISIBLE);
        batexApplication.getDownloadLevelText().setText(mPreferenceManager.getString(DOWNLOAD_STRING));
        batexApplication.getDownloadProgressText().setVisibility(View.VISIBLE);
        batexApplication.getStageNameText().setVisibility(View.VISIBLE);
        batexApplication.getDownloadManagerMod().downloadMultiple(urls, targetPath, batexApplication.getProgressBar(), batexApplication.getDownloadProgressText(), batexApplication.getStageNameText(), "club", new DownloadManagerMod.DownloadListener() {
            @Override
            public void onDownloadComplete() {
                // Marked downloaded before any next step, as in Junior.
                mPreferenceManager.setClubLevelDownloaded(true);
                if (isDownloadNext) {
                    downloadPro(fileManager, true, 0);
                } else {

                    // Here the next download starts first and the restore flag is set afterwards
                    // in the same callback.
                    if (levelNo == 2) {
                        downloadPro(fileManager, false, 0);
                        batexApplication.setDownloadLevelsRestoreFlag(true);
                    } else if (levelNo == 3) {
                        downloadInternational(fileManager, true, 0);
                        batexApplication.setDownloadLevelsRestoreFlag(true);
                    } else if (levelNo == 4) {
                        downloadPro(fileManager, false, 2);
                        batexApplication.setDownloadLevelsRestoreFlag(true);
                    } else {
                        batexApplication.getAlertBuilder().setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                batexApplication.setDownloadLevelsRestoreFlag(false);
                                EventBus.getDefault().post(new FragmentChangeEvent(FragmentChangeEvent.FRAGMENTS.PURCHASE, null));
                            }
                        });

                        // Example: a Junior and Club restore reaches this with the flag set, so
                        // the all-levels message shows; a plain Club purchase shows the Club
                        // message whenever the flag is false.
                        if (batexApplication.getDownloadLevelsRestoreFlag()) {
                            batexApplication.getAlertBuilder().setMessage("All purchased levels downloaded successfully.");
                        } else {
                            batexApplication.getAlertBuilder().setMessage("Club level downloaded successfully.");
                        }
                        batexApplication.getAlertBuilder().setTitle("");

                        // Resets the download views and in-progress state just as Junior's
                        // single-level end does.
                        batexApplication.getProgressBar().setVisibility(View.GONE);
                        batexApplication.setDownloadInProgress(false);
                        batexApplication.getDownloadLevelText().setVisibility(View.VISIBLE);
                        batexApplication.getDownloadLevelText().setText("Club level downloaded successfully.");
                        batexApplication.getDownloadLevelText().setVisibility(View.GONE);
                        batexApplication.getDownloadProgressText().setVisibility(View.GONE);
                        batexApplication.getStageNameText().setVisibility(View.GONE);

                        batexApplication.getAlertBuilder().setCancelable(true);
                        batexApplication.getAlertBuilder().create().show();

                        mListView.setClickable(true);

                    }

                }
            }

            @Override
            public void onDownloadFailed(String m) {
                // Failure clears Club's downloaded flag and opens the retry dialog for the Club
                // SKU.
                mPreferenceManager.setClubLevelDownloaded(false);
                showDownloadFailedDialog("Club", m == null ? "some unknown issue" : m, InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_2);
            }
        });

    }

    /**
     * Downloads all six Pro stages. isDownloadNext true continues with International in chain
     * mode; levelNo 2 sets the restore flag and runs International in chain mode; any other value
     * ends with the Pro completion dialog, whose message depends on the restore flag.
     */
    private void downloadPro(final FileManager fileManager, final boolean isDownloadNext, final int levelNo) {
        Logger.d(TAG, "download pro ");
        marshmellowPermissions = new MarshmellowPermissions(getActivity());
        if (!marshmellowPermissions.checkPermissionForExternalStorage()) {
            return;
        }
        fileManager.createLevel("Pro");
        // Six URLs for stages 1 to 6, paired by index with targetPath.
        String[] urls = new String[6];
        String pro1Url = "https://media.example/batex/Pro/01%20BATEX%20Pro%20Stage%201.m4a";
        String pro2Url = "https://media.example/batex/Pro/02%20BATEX%20Pro%20Stage%202.m4a";
        String pro3Url = "https://media.example/batex/Pro/03%20BATEX%20Pro%20Stage%203.m4a";
        String pro4Url = "https://media.example/batex/Pro/04%20BATEX%20Pro%20Stage%204.m4a";
        String pro5Url = "https://media.example/batex/Pro/05%20BATEX%20Pro%20Stage%205.m4a";
        String pro6Url = "https://media.example/batex/Pro/06%20BATEX%20Pro%20Stage%206.m4a";

        urls[0] = pro1Url;
        urls[1] = pro2Url;
        urls[2] = pro3Url;
        urls[3] = pro4Url;
        urls[4] = pro5Url;
        urls[5] = pro6Url;

        String pro1 = fileManager.createStage("Pro", 1);
        String pro2 = fileManager.createStage("Pro", 2);
        String pro3 = fileManager.createStage("Pro", 3);
        String pro4 = fileManager.createStage("Pro", 4);
        String pro5 = fileManager.createStage("Pro", 5);
        String pro6 = fileManager.createStage("Pro", 6);
        String[] targetPath;
        // All six createStage results null gives an empty target array; otherwise six positions
        // with nulls kept.
        if (pro1 != null || pro2 != null || pro3 != null || pro4 != null || pro5 != null || pro6 != null) {
            targetPath = new String[6];
            targetPath[0] = pro1;
            targetPath[1] = pro2;
            targetPath[2] = pro3;
            targetPath[3] = pro4;
            targetPath[4] = pro5;
            targetPath[5] = pro6;


        } else {
            targetPath = new String[0];
        }
        // Same order as the other levels: save the status line, lock the list, mark the download
        // as running, then show the progress views.
        mPreferenceManager.saveString(DOWNLOAD_STRING, "Downloading Pro level ...");
        mListView.setOnItemClickListener(null);
        batexApplication.getProgressBar().setVisibility(View.VISIBLE);
        batexApplication.setDownloadInProgress(true);
        batexApplication.getDownloadLevelText().setVisibility(View.VISIBLE);
        batexApplication.getDownloadLevelText().setText(mPreferenceManager.getString(DOWNLOAD_STRING));
        batexApplication.getDownloadProgressText().setVisibility(View.VISIBLE);
        batexApplication.getStageNameText().setVisibility(View.VISIBLE);
        Logger.d(TAG, "showing dialog");
        batexApplication.getDownloadManagerMod().downloadMultiple(urls, targetPath, batexApplication.getProgressBar(), batexApplication.getDownloadProgressText(), batexApplication.getStageNameText(), "pro", new DownloadManagerMod.DownloadListener() {
            @Override
            public void onDownloadComplete() {
                // Marked downloaded before International starts, as in the other levels.
                mPreferenceManager.setProLevelDownloaded(true);
                if (isDownloadNext) {
                    downloadInternational(fileManager, true, 0);
                } else {
                    if (levelNo == 2) {
                        batexApplication.setDownloadLevelsRestoreFlag(true);
                        downloadInternational(fileManager, true, 0);
                    } else {

                        batexApplication.getAlertBuilder().setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                batexApplication.setDownloadLevelsRestoreFlag(false);
                                EventBus.getDefault().post(new FragmentChangeEvent(FragmentChangeEvent.FRAGMENTS.PURCHASE, null));
                            }
                        });

                        // Example: a Club and Pro restore calls downloadClub with levelNo 2, which
                        // calls this with levelNo 0 and the flag set, so the all-levels message
                        // shows.
                        if (batexApplication.getDownloadLevelsRestoreFlag()) {
                            batexApplication.getAlertBuilder().setMessage("All purchased levels downloaded successfully.");
                        } else {
                            batexApplication.getAlertBuilder().setMessage("Pro level downloaded successfully.");
                        }
                        batexApplication.getAlertBuilder().setTitle("");
                        batexApplication.getAlertBuilder().setCancelable(true);
                        batexApplication.getAlertBuilder().create().show();
                        batexApplication.getProgressBar().setVisibility(View.GONE);


                        batexApplication.setDownloadInProgress(false);
                        batexApplication.getDownloadLevelText().setVisibility(View.VISIBLE);
                        batexApplication.getDownloadLevelText().setText("Pro level downloaded successfully.");
                        batexApplication.getDownloadLevelText().setVisibility(View.GONE);
                        batexApplication.getDownloadProgressText().setVisibility(View.GONE);
                        batexApplication.getStageNameText().setVisibility(View.GONE);
                        mListView.setClickable(true);
                    }

                }
            }

            @Override
            public void onDownloadFailed(String m) {
                // Failure clears Pro's downloaded flag and opens the retry dialog for the Pro SKU.
                mPreferenceManager.setProLevelDownloaded(false);
                showDownloadFailedDialog("Pro", m == null ? "some unknown issue" : m, InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_3);
            }
        });

    }

    /**
     * Downloads all six International stages; every chain ends here. With isDownloadNext true it
     * marks all four levels and the all-levels flag as downloaded and shows the all-levels
     * message, so restore routes that reach this in chain mode (Junior and International via
     * levelNo 3, for example) finish through that branch. Otherwise the message depends on the
     * restore flag.
     */
    private void downloadInternational(final FileManager fileManager, final boolean isDownloadNext, final int levelNo) {
        Logger.d(TAG, "download international started");
        marshmellowPermissions = new MarshmellowPermissions(getActivity());
        if (!marshmellowPermissions.checkPermissionForExternalStorage()) {
            return;
        }
        fileManager.createLevel("International");
        // Six URLs for stages 1 to 6, paired by index with targetPath.
        String[] urls = new String[6];
        String intl1Url = "https://media.example/batex/International/01%20BATEX%20International%20Stage%201.m4a";
        String intl2Url = "https://media.example/batex/International/02%20BATEX%20International%20Stage%202.m4a";
        String intl3Url = "https://media.example/batex/International/03%20BATEX%20International%20Stage%203.m4a";
        String intl4Url = "https://media.example/batex/International/04%20BATEX%20International%20Stage%204.m4a";
        String intl5Url = "https://media.example/batex/International/05%20BATEX%20International%20Stage%205.m4a";
        String intl6Url = "https://media.example/batex/International/06%20BATEX%20International%20Stage%206.m4a";

        urls[0] = intl1Url;
        urls[1] = intl2Url;
        urls[2] = intl3Url;
        urls[3] = intl4Url;
        urls[4] = intl5Url;
        urls[5] = intl6Url;

        String intl1 = fileManager.createStage("International", 1);
        String intl2 = fileManager.createStage("International", 2);
        String intl3 = fileManager.createStage("International", 3);
        String intl4 = fileManager.createStage("International", 4);
        String intl5 = fileManager.createStage("International", 5);
        String intl6 = fileManager.createStage("International", 6);
        String[] targetPath;
        // All six createStage results null gives an empty target array; otherwise six positions
        // with nulls kept.
        if (intl1 != null || intl2 != null || intl3 != null || intl4 != null || intl5 != null || intl6 != null) {
            targetPath = new String[6];
            targetPath[0] = intl1;
            targetPath[1] = intl2;
            targetPath[2] = intl3;
            targetPath[3] = intl4;
            targetPath[4] = intl5;
            targetPath[5] = intl6;


        } else {
            targetPath = new String[0];
        }
        // The status line is saved before it is shown, for the same reason as in the other levels.
        mPreferenceManager.saveString(DOWNLOAD_STRING, "Downloading International level ...");
        mListView.setOnItemClickListener(null);
        batexApplication.getProgressBar().setVisibility(View.VISIBLE);
        batexApplication.setDownloadInProgress(true);
        batexApplication.getDownloadLevelText().setVisibility(View.VISIBLE);
        batexApplication.getDownloadLevelText().setText(mPreferenceManager.getString(DOWNLOAD_STRING));
        batexApplication.getDownloadProgressText().setVisibility(View.VISIBLE);
        batexApplication.getStageNameText().setVisibility(View.VISIBLE);
        batexApplication.getDownloadManagerMod().downloadMultiple(urls, targetPath, batexApplication.getProgressBar(), batexApplication.getDownloadProgressText(), batexApplication.getStageNameText(), "international", new DownloadManagerMod.DownloadListener() {
            @Override
            public void onDownloadComplete() {
                mPreferenceManager.setInternationalLevelDownloaded(true);
                if (isDownloadNext) {
                    // Chain end: the title is set to Success here, while the other completion
                    // dialogs set an empty title.
                    batexApplication.getAlertBuilder().setTitle("Success");
                    // All five downloaded flags are written here, whichever levels this particular
                    // chain fetched.
                    mPreferenceManager.setJuniorLevelStagesDownloaded(true);
                    mPreferenceManager.setClubLevelDownloaded(true);
                    mPreferenceManager.setProLevelDownloaded(true);
                    mPreferenceManager.setInternationalLevelDownloaded(true);
                    mPreferenceManager.setAllLevelDownloaded(true);

                    batexApplication.getAlertBuilder().setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            batexApplication.setDownloadLevelsRestoreFlag(false);
                            EventBus.getDefault().post(new FragmentChangeEvent(FragmentChangeEvent.FRAGMENTS.PURCHASE, null));

                        }
                    });
                    batexApplication.getAlertBuilder().setMessage("All purchased levels downloaded successfully.");
                    batexApplication.getAlertBuilder().setCancelable(true);
                    batexApplication.getAlertBuilder().create().show();
                    batexApplication.getProgressBar().setVisibility(View.GONE);
                    batexApplication.setDownloadInProgress(false);
                    batexApplication.getDownloadLevelText().setVisibility(View.VISIBLE);
                    batexApplication.getDownloadLevelText().setText("All purchased levels downloaded successfully.");
                    batexApplication.getDownloadLevelText().setVisibility(View.GONE);
                    batexApplication.getDownloadProgressText().setVisibility(View.GONE);
                    batexApplication.getStageNameText().setVisibility(View.GONE);
                    // Taps come back only on the next onCreateView, as with the other completion
                    // branches.
                    mListView.setClickable(true);
                } else {
                    batexApplication.getAlertBuilder().setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            batexApplication.setDownloadLevelsRestoreFlag(false);
                            EventBus.getDefault().post(new FragmentChangeEvent(FragmentChangeEvent.FRAGMENTS.PURCHASE, null));
                        }
                    });

                    // Without chain mode the restore flag chooses between the all-levels and
                    // International messages; example: International bought alone, with the flag
                    // false, shows the International message.
                    if (batexApplication.getDownloadLevelsRestoreFlag()) {
                        batexApplication.getAlertBuilder().setMessage("All purchased levels downloaded successfully.");
                    } else {
                        batexApplication.getAlertBuilder().setMessage("International level downloaded successfully.");
                    }
                    batexApplication.getAlertBuilder().setCancelable(true);
                    batexApplication.getAlertBuilder().setTitle("");
                    batexApplication.getAlertBuilder().create().show();
                    batexApplication.getProgressBar().setVisibility(View.GONE);
                    batexApplication.setDownloadInProgress(false);
                    batexApplication.getDownloadLevelText().setVisibility(View.VISIBLE);
                    batexApplication.getDownloadLevelText().setText("International level downloaded successfully.");
                    batexApplication.getDownloadLevelText().setVisibility(View.GONE);
                    batexApplication.getDownloadProgressText().setVisibility(View.GONE);
                    batexApplication.getStageNameText().setVisibility(View.GONE);
                    mListView.setClickable(true);
                }
            }

            @Override
            public void onDownloadFailed(String m) {
                // Failure clears International's downloaded flag and opens the retry dialog for
                // the International SKU.
                mPreferenceManager.setInternationalLevelDownloaded(false);
                showDownloadFailedDialog("International", m == null ? "some unknown issue" : m, InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_4);
            }
        });

    }


    /**
     * Offers to replace an owned but not downloaded level on the shared builder. Yes deletes and
     * re-downloads it through alreadyPurchaseDownloadLevel; No only dismisses.
     */
    private void showDownloadDialog(String levelName, InAppPurchaseManager.IAP_ITEM_CODES item) {
        batexApplication.getBuilder().setTitle("Level unlocked");
        batexApplication.getBuilder().setMessage("This level is already unlocked, do you want to download " + levelName + " again?");
        batexApplication.getBuilder().setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                alreadyPurchaseDownloadLevel(item.toString());
            }
        });

        batexApplication.getBuilder().setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        batexApplication.getBuilder().create().show();

    }


    /**
     * Uses a fresh builder, so it carries no settings from the shared one; its only button
     * dismisses.
     */
    private void showDownloadDialogAvailableLevel(String levelName, InAppPurchaseManager.IAP_ITEM_CODES item) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle("Level unlocked");
        alertDialog.setMessage("This level is already unlocked");

        alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        alertDialog.create().show();

    }


    /**
     * Shown by every download failure on the shared builder, with the level name as title. Retry
     * re-downloads only the failed level through alreadyPurchaseDownloadLevel, so in a chain the
     * levels after it are not fetched. Cancel clears the in-progress state and status texts and
     * posts a PURCHASE change event.
     */
    private void showDownloadFailedDialog(String levelName, String m, InAppPurchaseManager.IAP_ITEM_CODES item) {
        batexApplication.getBuilder().setTitle("" + levelName);
        batexApplication.getBuilder().setMessage("An error occurred during file download,Please check your network connection and retry to download the update again");
        batexApplication.getBuilder().setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Retry runs with isDownloadNext false and levelNo 0 through downloadData, then
                // clears the restore flag, so the retried level ends with its own message.
                alreadyPurchaseDownloadLevel(item.toString());
                batexApplication.setDownloadLevelsRestoreFlag(false);
            }
        });
        batexApplication.getBuilder().setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing the in-progress state lets the next built view accept taps again.
                batexApplication.setDownloadInProgress(false);
                batexApplication.getProgressBar().setVisibility(View.GONE);
                batexApplication.getDownloadLevelText().setText("");
                batexApplication.getDownloadProgressText().setText("");
                batexApplication.getStageNameText().setText("");
                EventBus.getDefault().post(new FragmentChangeEvent(FragmentChangeEvent.FRAGMENTS.PURCHASE, null));
                batexApplication.setDownloadLevelsRestoreFlag(false);
                dialog.dismiss();

            }
        });
        batexApplication.getBuilder().create().show();
    }


    /**
     * Stores the status string from NetworkUtils in check.
     */
    public void networkCheckMethod() {
        check = batexApplication.getNetworkUtils().getConnectivityStatusString(getActivity());

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The action is chosen by the row's id, not its position, and then by its purchased and
        // available flags.
        Level level = mAdapter.getItem(position);

        // A null free-space result leads to a missing-card dialog for purchased rows that still
        // need downloading; all other rows fall through to the same writable check and dispatch as
        // the other branch.
        if (FileManager.checkForFreeSpace(10) == null) {
            if (!level.isAvailable() && level.isPurchased()) {
                AlertDialog.Builder alertDialog = getAlertDialog("No memory card found", "Put your memory card in your device", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }, null);
                alertDialog.create().show();
            } else {
                // An unwritable card stops every action, including info dialogs for levels that
                // are already downloaded.
                if (!FileManager.checkSdCardWritable()) {
                    Toast.makeText(getActivity(), "Can not download audio files check SD card.", Toast.LENGTH_SHORT).show();
                    return;
                }
                switch (level.getId()) {
                    case 1:
                        // For each level: downloaded and owned shows an info dialog, owned but not
                        // downloaded offers a re-download, and not owned starts the purchase flow;
                        // a row available but not purchased matches none of these and does
                        // nothing.
                        if (level.isAvailable() && level.isPurchased()) {
                            showDownloadDialogAvailableLevel("Junior", InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_1);
                        } else if (!level.isAvailable() && level.isPurchased()) {
                            showDownloadDialog("Junior", InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_1);
                        } else if (!level.isPurchased() && !level.isAvailable()) {
                            checkForTheBuyAllLevelsAndShowPopUP(InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_1);
                        }
                        break;
                    case 2:
                        if (level.isAvailable() && level.isPurchased()) {
                            showDownloadDialogAvailableLevel("Club", InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_2);
                        } else if (!level.isAvailable() && level.isPurchased()) {
                            showDownloadDialog("Club", InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_2);
                        } else if (!level.isPurchased() && !level.isAvailable()) {
                            checkForTheBuyAllLevelsAndShowPopUP(InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_2);
                        }
                        break;
                    case 3:
                        if (level.isAvailable() && level.isPurchased()) {
                            showDownloadDialogAvailableLevel("Pro", InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_3);
                        } else if (!level.isAvailable() && level.isPurchased()) {
                            showDownloadDialog("Pro", InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_3);
                        } else if (!level.isPurchased() && !level.isAvailable()) {
                            checkForTheBuyAllLevelsAndShowPopUP(InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_3);
                        }
                        break;
                    case 4:
                        if (level.isAvailable() && level.isPurchased()) {
                            showDownloadDialogAvailableLevel("International", InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_4);
                        } else if (!level.isAvailable() && level.isPurchased()) {
                            showDownloadDialog("International", InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_4);
                        } else if (!level.isPurchased() && !level.isAvailable()) {
                            checkForTheBuyAllLevelsAndShowPopUP(InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_4);
                        }
                        break;
                    case 5:
                        // The buy-all row decides between purchase and restore itself, from the
                        // stored flags.
                        buyAllOptionOnClick(level);
                        break;
                    case 6:
                        // Restore starts only after the permission check; when it fails here, a
                        // grant delivered to onRequestPermissionsResult under the restore request
                        // code runs the restore instead.
                        marshmellowPermissions = new MarshmellowPermissions(getActivity());
                        if (marshmellowPermissions.checkPermissionForExternalStorageForRestore()) {
                            restoreAllTheLevelsOnClick();
                            // The flag is set after the dialog is shown; every button in
                            // restoreAllTheLevelsOnClick clears it again.
                            batexApplication.setRestoreLevelsFlag(true);
                        }
                        break;

                }
            }
        } else {
            // Same writable check as above: an unwritable card stops every action.
            if (!FileManager.checkSdCardWritable()) {
                Toast.makeText(getActivity(), "Can not download audio files check SD card.", Toast.LENGTH_SHORT).show();
                return;
            }
            // Same dispatch as the branch above, reached when the free-space check returns a
            // non-null result.
            switch (level.getId()) {
                case 1:
                    if (level.isAvailable() && level.isPurchased()) {
                        showDownloadDialogAvailableLevel("Junior", InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_1);
                    } else if (!level.isAvailable() && level.isPurchased()) {
                        showDownloadDialog("Junior", InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_1);
                    } else if (!level.isPurchased() && !level.isAvailable()) {
                        checkForTheBuyAllLevelsAndShowPopUP(InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_1);
                    }
                    break;
                case 2:
                    if (level.isAvailable() && level.isPurchased()) {
                        showDownloadDialogAvailableLevel("Club", InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_2);
                    } else if (!level.isAvailable() && level.isPurchased()) {
                        showDownloadDialog("Club", InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_2);
                    } else if (!level.isPurchased() && !level.isAvailable()) {
                        checkForTheBuyAllLevelsAndShowPopUP(InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_2);
                    }
                    break;
                case 3:
                    if (level.isAvailable() && level.isPurchased()) {
                        showDownloadDialogAvailableLevel("Pro", InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_3);
                    } else if (!level.isAvailable() && level.isPurchased()) {
                        showDownloadDialog("Pro", InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_3);
                    } else if (!level.isPurchased() && !level.isAvailable()) {
                        checkForTheBuyAllLevelsAndShowPopUP(InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_3);
                    }
                    break;
                case 4:
                    if (level.isAvailable() && level.isPurchased()) {
                        showDownloadDialogAvailableLevel("International", InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_4);
                    } else if (!level.isAvailable() && level.isPurchased()) {
                        showDownloadDialog("International", InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_4);
                    } else if (!level.isPurchased() && !level.isAvailable()) {
                        checkForTheBuyAllLevelsAndShowPopUP(InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_4);
                    }
                    break;
                case 5:
                    buyAllOptionOnClick(level);
                    break;
                case 6:
                    marshmellowPermissions = new MarshmellowPermissions(getActivity());
                    if (marshmellowPermissions.checkPermissionForExternalStorageForRestore()) {
                        restoreAllTheLevelsOnClick();
                        batexApplication.setRestoreLevelsFlag(true);
                    }
                    break;

            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles a tap on the buy-all row. While no single level is owned it either reports the row
     * as unlocked or, for an unowned row, buys the buy-all SKU when the 120 free-space check
     * passes. Once any level is owned the row carries the restore label, and the tap runs the
     * restore after the permission check.
     */
    public void buyAllOptionOnClick(Level level) {
        if (!mPreferenceManager.isJuniorLevelStagesPurchased() &&
                !mPreferenceManager.isClubLevelPurchased() && !mPreferenceManager.isProLevelPurchased() &&
                !mPreferenceManager.isInternationalLevelPurchased()) {
            // The two unlocked checks are separate ifs: a row both available and purchased shows
            // this dialog, and the else-if below is then skipped because the row is purchased.
            if (level.isAvailable() && level.isPurchased()) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle("Level unlocked");
                alertDialog.setMessage("This level is already unlocked");
                alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                alertDialog.create().show();
            }

            if (!level.isAvailable() && level.isPurchased()) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle("Level unlocked");
                alertDialog.setMessage("This level is already unlocked");
                alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                alertDialog.create().show();
            } else if (!level.isPurchased() && !level.isAvailable()) {
                // 120 is the same threshold restore uses for three or four levels; below it a
                // low-space dialog is shown instead of a purchase.
                if (FileManager.checkForFreeSpace(120)) {
                    batexApplication.getmBillingManager().purchaseItem(getActivity(), InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_5);
                } else {
                    AlertDialog.Builder alertDialog = getAlertDialog("Low space on memory card",
                            "You need at least 120mb free memory to download this level", new DialogInterface
                                    .OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }, null);
                    alertDialog.create().show();
                }
            }
        } else {
            // With any level owned, the same permission-checked restore path as the restore row
            // runs.
            marshmellowPermissions = new MarshmellowPermissions(getActivity());
            if (marshmellowPermissions.checkPermissionForExternalStorageForRestore()) {
                restoreAllTheLevelsOnClick();
                batexApplication.setRestoreLevelsFlag(true);
            }

        }

    }

    /**
     * Maps the owned-level combination stored in preferences to one download route and a
     * free-space threshold: 40 for one level, 80 for two, 120 for three or four. Each branch shows
     * either a Yes/No confirmation on the shared builder whose Yes starts the route, or a
     * low-space dialog; every button clears restoreLevelsFlag. With nothing owned it reports that
     * there is nothing to restore.
     */
    public void restoreAllTheLevelsOnClick() {
        // do a check for ‘junior’
        // then check for ‘club’, then ‘pro’ then ‘international’

        mPreferenceManager = PreferenceManager.get(getActivity());
        // Both references are read again from the activity, so the method does not depend on
        // fields set in onCreateView.
        batexApplication = (BatexApplication) getActivity().getApplication();

        // Junior only: a plain Junior download with levelNo 0, ending in the Junior completion
        // dialog.
        if (mPreferenceManager.isJuniorLevelStagesPurchased() && !mPreferenceManager.isClubLevelPurchased() &&
                !mPreferenceManager.isProLevelPurchased() && !mPreferenceManager.isInternationalLevelPurchased()) {

            if (FileManager.checkForFreeSpace(40)) {
                final FileManager fileManager = new FileManager();
                // Only this branch clears the title; the later branches leave the shared builder's
                // previous title in place.
                batexApplication.getBuilder().setTitle("");
                batexApplication.getBuilder().setMessage("Click YES to restore all the purchased levels");
                batexApplication.getBuilder().setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The download starts from the click and the restore flag is cleared right
                        // after.
                        downloadJunior(fileManager, false, 0);
                        batexApplication.setRestoreLevelsFlag(false);
                    }
                });
                batexApplication.getBuilder().setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        batexApplication.setRestoreLevelsFlag(false);
                    }
                });
                batexApplication.getBuilder().create().show();
            } else {
                // Low-space path: the Ok button dismisses and clears the restore flag, and nothing
                // downloads.
                AlertDialog.Builder alertDialog = getAlertDialog("Low space on memory card",
                        "You need at least 40mb free memory to download this level", new DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                batexApplication.setRestoreLevelsFlag(false);
                            }
                        }, null);
                alertDialog.create().show();
            }

        } else if (mPreferenceManager.isJuniorLevelStagesPurchased() && mPreferenceManager.isClubLevelPurchased() &&
                !mPreferenceManager.isProLevelPurchased() && !mPreferenceManager.isInternationalLevelPurchased()) {

            // Junior and Club: levelNo 6 makes Junior's completion start Club, which then shows
            // the all-levels message because Junior set the restore flag.
            if (FileManager.checkForFreeSpace(80)) {
                final FileManager fileManager = new FileManager();
                batexApplication.getBuilder().setMessage("Click YES to restore all the purchased levels");
                batexApplication.getBuilder().setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        downloadJunior(fileManager, false, 6);
                        batexApplication.setRestoreLevelsFlag(false);
                    }
                });
                batexApplication.getBuilder().setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        batexApplication.setRestoreLevelsFlag(false);
                    }
                });
                batexApplication.getBuilder().create().show();
            } else {
                AlertDialog.Builder alertDialog = getAlertDialog("Low space on memory card",
                        "You need at least 80mb free memory to download this level", new DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                batexApplication.setRestoreLevelsFlag(false);
                            }
                        }, null);
                alertDialog.create().show();
            }
        } else if (mPreferenceManager.isJuniorLevelStagesPurchased() && !mPreferenceManager.isClubLevelPurchased() &&
                mPreferenceManager.isProLevelPurchased() && !mPreferenceManager.isInternationalLevelPurchased()) {

            // Junior and Pro: levelNo 2 routes Junior's completion to Pro.
            if (FileManager.checkForFreeSpace(80)) {
                final FileManager fileManager = new FileManager();
                batexApplication.getBuilder().setMessage("Click YES to restore all the purchased levels");
                batexApplication.getBuilder().setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        downloadJunior(fileManager, false, 2);
                        batexApplication.setRestoreLevelsFlag(false);
                    }
                });
                batexApplication.getBuilder().setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        batexApplication.setRestoreLevelsFlag(false);
                    }
                });
                batexApplication.getBuilder().create().show();
            } else {
                AlertDialog.Builder alertDialog = getAlertDialog("Low space on memory card",
                        "You need at least 80mb free memory to download this level", new DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                batexApplication.setRestoreLevelsFlag(false);
                            }
                        }, null);
                alertDialog.create().show();
            }
        } else if (mPreferenceManager.isJuniorLevelStagesPurchased() && !mPreferenceManager.isClubLevelPurchased() &&
                !mPreferenceManager.isProLevelPurchased() && mPreferenceManager.isInternationalLevelPurchased()) {

            // Junior and International: levelNo 3 routes Junior's completion to International in
            // chain mode, whose end marks every level as downloaded.
            if (FileManager.checkForFreeSpace(80)) {
                final FileManager fileManager = new FileManager();
                batexApplication.getBuilder().setMessage("Click YES to restore all the purchased levels");
                batexApplication.getBuilder().setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        downloadJunior(fileManager, false, 3);
                        batexApplication.setRestoreLevelsFlag(false);
                    }
                });
                batexApplication.getBuilder().setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        batexApplication.setRestoreLevelsFlag(false);
                    }
                });
                batexApplication.getBuilder().create().show();
            } else {
                AlertDialog.Builder alertDialog = getAlertDialog("Low space on memory card",
                        "You need at least 80mb free memory to download this level", new DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                batexApplication.setRestoreLevelsFlag(false);
                            }
                        }, null);
                alertDialog.create().show();
            }
        } else if (mPreferenceManager.isJuniorLevelStagesPurchased() && mPreferenceManager.isClubLevelPurchased() &&
                mPreferenceManager.isProLevelPurchased() && !mPreferenceManager.isInternationalLevelPurchased()) {

            // Junior, Club and Pro: Junior completes with levelNo 1, sets the restore flag and
            // calls downloadClub(false, 2); Club completes and calls downloadPro(false, 0); Pro
            // sees the flag and shows the all-levels message.
            if (FileManager.checkForFreeSpace(120)) {
                final FileManager fileManager = new FileManager();
                batexApplication.getBuilder().setMessage("Click YES to restore all the purchased levels");
                batexApplication.getBuilder().setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        downloadJunior(fileManager, false, 1);
                        batexApplication.setRestoreLevelsFlag(false);
                    }
                });
                batexApplication.getBuilder().setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        batexApplication.setRestoreLevelsFlag(false);
                    }
                });
                batexApplication.getBuilder().create().show();
            } else {
                AlertDialog.Builder alertDialog = getAlertDialog("Low space on memory card",
                        "You need at least 120mb free memory to download this level", new DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                batexApplication.setRestoreLevelsFlag(false);
                            }
                        }, null);
                alertDialog.create().show();
            }

        } else if (mPreferenceManager.isJuniorLevelStagesPurchased() && mPreferenceManager.isClubLevelPurchased() &&
                !mPreferenceManager.isProLevelPurchased() && mPreferenceManager.isInternationalLevelPurchased()) {

            // Junior, Club and International: levelNo 5 runs Junior, then Club with levelNo 3,
            // then International in chain mode.
            if (FileManager.checkForFreeSpace(120)) {
                final FileManager fileManager = new FileManager();
                batexApplication.getBuilder().setMessage("Click YES to restore all the purchased levels");
                batexApplication.getBuilder().setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        downloadJunior(fileManager, false, 5);
                        batexApplication.setRestoreLevelsFlag(false);
                    }
                });
                batexApplication.getBuilder().setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        batexApplication.setRestoreLevelsFlag(false);
                    }
                });
                batexApplication.getBuilder().create().show();
            } else {
                AlertDialog.Builder alertDialog = getAlertDialog("Low space on memory card",
                        "You need at least 120mb free memory to download this level", new DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                batexApplication.setRestoreLevelsFlag(false);
                            }
                        }, null);
                alertDialog.create().show();
            }

        } else if (mPreferenceManager.isJuniorLevelStagesPurchased() && !mPreferenceManager.isClubLevelPurchased() &&
                mPreferenceManager.isProLevelPurchased() && mPreferenceManager.isInternationalLevelPurchased()) {

            // Junior, Pro and International: levelNo 4 runs Junior, then Pro with levelNo 2, then
            // International in chain mode.
            if (FileManager.checkForFreeSpace(120)) {
                final FileManager fileManager = new FileManager();
                batexApplication.getBuilder().setMessage("Click YES to restore all the purchased levels");
                batexApplication.getBuilder().setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        downloadJunior(fileManager, false, 4);
                        batexApplication.setRestoreLevelsFlag(false);
                    }
                });
                batexApplication.getBuilder().setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        batexApplication.setRestoreLevelsFlag(false);
                    }
                });
                batexApplication.getBuilder().create().show();
            } else {
                AlertDialog.Builder alertDialog = getAlertDialog("Low space on memory card",
                        "You need at least 120mb free memory to download this level", new DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                batexApplication.setRestoreLevelsFlag(false);
                            }
                        }, null);
                alertDialog.create().show();
            }

        } else if (!mPreferenceManager.isJuniorLevelStagesPurchased() && mPreferenceManager.isClubLevelPurchased() &&
                !mPreferenceManager.isProLevelPurchased() && !mPreferenceManager.isInternationalLevelPurchased()) {

            // Club only: downloadClub with levelNo 0, so it ends with its own completion dialog.
            if (FileManager.checkForFreeSpace(40)) {
                final FileManager fileManager = new FileManager();
                batexApplication.getBuilder().setMessage("Click YES to restore all the purchased levels");
                batexApplication.getBuilder().setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        downloadClub(fileManager, false, 0);
                        batexApplication.setRestoreLevelsFlag(false);
                    }
                });
                batexApplication.getBuilder().setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        batexApplication.setRestoreLevelsFlag(false);
                    }
                });
                batexApplication.getBuilder().create().show();
            } else {
                AlertDialog.Builder alertDialog = getAlertDialog("Low space on memory card",
                        "You need at least 40mb free memory to download this level", new DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                batexApplication.setRestoreLevelsFlag(false);
                            }
                        }, null);
                alertDialog.create().show();
            }

        } else if (!mPreferenceManager.isJuniorLevelStagesPurchased() && mPreferenceManager.isClubLevelPurchased() &&
                mPreferenceManager.isProLevelPurchased() && !mPreferenceManager.isInternationalLevelPurchased()) {

            // Club and Pro: levelNo 2 makes Club's completion start Pro.
            if (FileManager.checkForFreeSpace(80)) {
                final FileManager fileManager = new FileManager();
                batexApplication.getBuilder().setMessage("Click YES to restore all the purchased levels");
                batexApplication.getBuilder().setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        downloadClub(fileManager, false, 2);
                        batexApplication.setRestoreLevelsFlag(false);
                    }
                });
                batexApplication.getBuilder().setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        batexApplication.setRestoreLevelsFlag(false);
                    }
                });
                batexApplication.getBuilder().create().show();
            } else {
                AlertDialog.Builder alertDialog = getAlertDialog("Low space on memory card",
                        "You need at least 80mb free memory to download this level", new DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                batexApplication.setRestoreLevelsFlag(false);
                            }
                        }, null);
                alertDialog.create().show();
            }

        } else if (!mPreferenceManager.isJuniorLevelStagesPurchased() && mPreferenceManager.isClubLevelPurchased() &&
                mPreferenceManager.isProLevelPurchased() && mPreferenceManager.isInternationalLevelPurchased()) {

            // Club, Pro and International: levelNo 4 runs Club, then Pro with levelNo 2, then
            // International in chain mode.
            if (FileManager.checkForFreeSpace(120)) {
                final FileManager fileManager = new FileManager();
                batexApplication.getBuilder().setMessage("Click YES to restore all the purchased levels");
                batexApplication.getBuilder().setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        downloadClub(fileManager, false, 4);
                        batexApplication.setRestoreLevelsFlag(false);
                    }
                });
                batexApplication.getBuilder().setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        batexApplication.setRestoreLevelsFlag(false);
                    }
                });
                batexApplication.getBuilder().create().show();
            } else {
                AlertDialog.Builder alertDialog = getAlertDialog("Low space on memory card",
                        "You need at least 120mb free memory to download this level", new DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                batexApplication.setRestoreLevelsFlag(false);
                            }
                        }, null);
                alertDialog.create().show();
            }
        } else if (!mPreferenceManager.isJuniorLevelStagesPurchased() && mPreferenceManager.isClubLevelPurchased() &&
                !mPreferenceManager.isProLevelPurchased() && mPreferenceManager.isInternationalLevelPurchased()) {

            // Club and International: levelNo 3 runs Club, then International in chain mode.
            if (FileManager.checkForFreeSpace(80)) {
                final FileManager fileManager = new FileManager();
                batexApplication.getBuilder().setMessage("Click YES to restore all the purchased levels");
                batexApplication.getBuilder().setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        downloadClub(fileManager, false, 3);
                        batexApplication.setRestoreLevelsFlag(false);
                    }
                });
                batexApplication.getBuilder().setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        batexApplication.setRestoreLevelsFlag(false);
                    }
                });
                batexApplication.getBuilder().create().show();
            } else {
                AlertDialog.Builder alertDialog = getAlertDialog("Low space on memory card",
                        "You need at least 80mb free memory to download this level", new DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                batexApplication.setRestoreLevelsFlag(false);
                            }
                        }, null);
                alertDialog.create().show();
            }
        } else if (!mPreferenceManager.isJuniorLevelStagesPurchased() && !mPreferenceManager.isClubLevelPurchased() &&
                mPreferenceManager.isProLevelPurchased() && !mPreferenceManager.isInternationalLevelPurchased()) {

            // Pro only: downloadPro with levelNo 0, ending with the Pro completion dialog.
            if (FileManager.checkForFreeSpace(40)) {
                final FileManager fileManager = new FileManager();
                batexApplication.getBuilder().setMessage("Click YES to restore all the purchased levels");
                batexApplication.getBuilder().setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        downloadPro(fileManager, false, 0);
                        batexApplication.setRestoreLevelsFlag(false);
                    }
                });
                batexApplication.getBuilder().setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        batexApplication.setRestoreLevelsFlag(false);
                    }
                });
                batexApplication.getBuilder().create().show();
            } else {
                AlertDialog.Builder alertDialog = getAlertDialog("Low space on memory card",
                        "You need at least 40mb free memory to download this level", new DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                batexApplication.setRestoreLevelsFlag(false);
                            }
                        }, null);
                alertDialog.create().show();
            }
        } else if (!mPreferenceManager.isJuniorLevelStagesPurchased() && !mPreferenceManager.isClubLevelPurchased() &&
                mPreferenceManager.isProLevelPurchased() && mPreferenceManager.isInternationalLevelPurchased()) {

            // Pro and International: levelNo 2 runs Pro, then International in chain mode.
            if (FileManager.checkForFreeSpace(80)) {
                final FileManager fileManager = new FileManager();
                batexApplication.getBuilder().setMessage("Click YES to restore all the purchased levels");
                batexApplication.getBuilder().setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        downloadPro(fileManager, false, 2);
                        batexApplication.setRestoreLevelsFlag(false);
                    }
                });
                batexApplication.getBuilder().setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        batexApplication.setRestoreLevelsFlag(false);
                    }
                });
                batexApplication.getBuilder().create().show();
            } else {
                AlertDialog.Builder alertDialog = getAlertDialog("Low space on memory card",
                        "You need at least 80mb free memory to download this level", new DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                batexApplication.setRestoreLevelsFlag(false);
                            }
                        }, null);
                alertDialog.create().show();
            }
        } else if (!mPreferenceManager.isJuniorLevelStagesPurchased() && !mPreferenceManager.isClubLevelPurchased() &&
                !mPreferenceManager.isProLevelPurchased() && mPreferenceManager.isInternationalLevelPurchased()) {

            // International only: downloadInternational without chain mode, its message chosen by
            // the restore flag.
            if (FileManager.checkForFreeSpace(40)) {
                final FileManager fileManager = new FileManager();
                batexApplication.getBuilder().setMessage("Click YES to restore all the purchased levels");
                batexApplication.getBuilder().setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        downloadInternational(fileManager, false, 0);
                        batexApplication.setRestoreLevelsFlag(false);
                    }
                });
                batexApplication.getBuilder().setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        batexApplication.setRestoreLevelsFlag(false);
                    }
                });
                batexApplication.getBuilder().create().show();
            } else {
                AlertDialog.Builder alertDialog = getAlertDialog("Low space on memory card",
                        "You need at least 40mb free memory to download this level", new DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                batexApplication.setRestoreLevelsFlag(false);
                            }
                        }, null);
                alertDialog.create().show();
            }
        } else if (mPreferenceManager.isJuniorLevelStagesPurchased() && mPreferenceManager.isClubLevelPurchased() &&
                mPreferenceManager.isProLevelPurchased() && mPreferenceManager.isInternationalLevelPurchased()) {

            // All four owned: reuses the buy-all re-download, which deletes through FileManager
            // for the buy-all SKU and then runs the full chain from Junior.
            if (FileManager.checkForFreeSpace(120)) {
                batexApplication.getBuilder().setMessage("Click YES to restore all the purchased levels");
                batexApplication.getBuilder().setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        alreadyPurchaseDownloadLevel(InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_5.toString());
                        batexApplication.setRestoreLevelsFlag(false);
                    }
                });
                batexApplication.getBuilder().setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        batexApplication.setRestoreLevelsFlag(false);
                    }
                });
                batexApplication.getBuilder().create().show();
            } else {
                AlertDialog.Builder alertDialog = getAlertDialog("Low space on memory card",
                        "You need at least 120mb free memory to download this level", new DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                batexApplication.setRestoreLevelsFlag(false);
                            }
                        }, null);
                alertDialog.create().show();
            }
        } else {
            // Reached when no level flag is set; this dialog uses its own builder and clears
            // restoreLevelsFlag on Ok.
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle("Restore Complete");
            alert.setMessage("Nothing to restore");
            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    batexApplication.setRestoreLevelsFlag(false);
                }
            });
            alert.show();
        }
    }

    /**
     * Entry point for buying a single level. While nothing is owned, an upsell dialog offers the
     * buy-all instead: OK checks the flags again and hands row 4 to buyAllOptionOnClick, and
     * CANCEL buys the tapped level when the 40 free-space check passes. Once anything is owned,
     * the tapped level is bought directly under the same space check.
     */
    public void checkForTheBuyAllLevelsAndShowPopUP(final InAppPurchaseManager.IAP_ITEM_CODES iap_item_codes) {
        // Offer the buy-all option while no level is purchased yet
        if (!mPreferenceManager.isJuniorLevelStagesPurchased() &&
                !mPreferenceManager.isClubLevelPurchased() && !mPreferenceManager.isProLevelPurchased() &&
                !mPreferenceManager.isInternationalLevelPurchased()) {
            // Give option
            batexApplication.getBuilder().setTitle("");
            batexApplication.getBuilder().setMessage("Did you know that buying all levels in one go is cheaper than buying levels individually?  Would you like to buy all levels instead?");
            // The upsell dialog cannot be dismissed by tapping outside, so one of its two buttons
            // must be chosen.
            batexApplication.getBuilder().setCancelable(false);
            batexApplication.getBuilder().setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The same check runs again when OK is pressed, so a purchase recorded while
                    // the dialog was open skips the buy-all step.
                    if (!mPreferenceManager.isJuniorLevelStagesPurchased() &&
                            !mPreferenceManager.isClubLevelPurchased() && !mPreferenceManager.isProLevelPurchased() &&
                            !mPreferenceManager.isInternationalLevelPurchased()) {
                        // Position 4 holds the buy-all row added by the inventory callback.
                        buyAllOptionOnClick(mAdapter.getItem(4));
                    }
                }
            });
            batexApplication.getBuilder().setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (FileManager.checkForFreeSpace(40)) {
                        // The rows change only once onPurchaseSuccessful updates them; this notify
                        // just redraws the current state.
                        batexApplication.getmBillingManager().purchaseItem(getActivity(), iap_item_codes);
                        mAdapter.notifyDataSetChanged();
                    } else {
                        AlertDialog.Builder alertDialog = getAlertDialog("Low space on memory card",
                                "You need at least 20mb free memory to download this level", new DialogInterface
                                        .OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                }, null);
                        alertDialog.create().show();
                    }
                    // Dismissed after either outcome of the space check.
                    dialogInterface.dismiss();
                }
            });
            batexApplication.getBuilder().create().show();
        } else {
            // With something already owned there is no upsell; the purchase starts straight away
            // when the space check passes.
            if (FileManager.checkForFreeSpace(40)) {
                batexApplication.getmBillingManager().purchaseItem(getActivity(), iap_item_codes);
                mAdapter.notifyDataSetChanged();
            } else {
                AlertDialog.Builder alertDialog = getAlertDialog("Low space on memory card",
                        "You need at least 20mb free memory to download this level", new DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }, null);
                alertDialog.create().show();
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Resumes the work a permission check interrupted: a storage grant for downloads runs
        // downloadData again with the SKU saved under skustring, and a grant for restore runs
        // restoreAllTheLevelsOnClick again. A denial shows the same long toast for both request
        // codes.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case CONFIG.EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE:
                // Preferences are fetched again so this handler works even if the fields were
                // never set.
                mPreferenceManager = PreferenceManager.get(getActivity());
                // grantResults can be empty when the request is interrupted, hence the length test
                // before reading index 0.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.d(TAG, "request for write external storage allowed");
                    // An empty saved SKU means no download was ever recorded, so nothing restarts;
                    // the value stays in preferences after use, so a later grant restarts the most
                    // recently started download.
                    if (!mPreferenceManager.getString("skustring").isEmpty()) {
                        downloadData(mPreferenceManager.getString("skustring"));
                    }
                } else {

                    // permission denied
                    Toast.makeText(getActivity(), "External Storage permission is required. Please allow it in App Settings " +
                                    "for additional functionality.",
                            Toast.LENGTH_LONG)
                            .show();
                }
                break;

            case CONFIG.EXTERNAL_STORAGE_PERMISSION_FOR_RESTORE:
                // Restore grants rerun the full combination check, which shows its confirmation or
                // low-space dialog again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.d(TAG, "request for write external storage allowed");
                    restoreAllTheLevelsOnClick();
                } else {

                    // permission denied
                    Toast.makeText(getActivity(), "External Storage permission is required. Please allow it in App Settings " +
                                    "for additional functionality.",
                            Toast.LENGTH_LONG)
                            .show();
                }
                break;
        }
    }
}
