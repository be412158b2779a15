/*
 * Shows the list of levels, marks which ones are purchased according to the in-app billing
 * inventory, and sends a tapped level either to its stages or to the purchase screen. onCreateView
 * wires up the list and starts the PopulateLevels task. When that task finishes, it hands the
 * loaded levels to the adapter's setData. setData queries the inventory and adds the first four
 * levels one at a time with their purchase flags, also writing those flags to preferences.
 * onItemClick then recomputes availability for the tapped row from download flags and file checks.
 * The alert builder is stored on the application object and reused for every dialog.
 */
package com.seldelia.batex.Activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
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
import com.seldelia.batex.task.IAsyncTaskCallback;
import com.seldelia.batex.task.PopulateLevels;
import com.seldelia.batex.utils.FileManager;
import com.seldelia.batex.utils.FragmentChangeEvent;
import com.seldelia.batex.utils.PreferenceManager;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public final class ChooseLevelFragment extends Fragment implements AdapterView.OnItemClickListener
{
	private static final String TAG = "###ChooseLevelFragment###";

	private ChooseLevelListAdapter mAdapter;
	private InAppPurchaseManager mBillingManager;
	private BatexApplication batexApplication;
	private PreferenceManager preferenceManager;
	private AlertDialog.Builder alertDialog;

	ListView mListView;
	ProgressBar mProgressBar;

	public static ChooseLevelFragment getInstance()
	{
		return new ChooseLevelFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_choose_level, container, false);

		mListView = (ListView) view.findViewById(R.id.fragment_select_level_list_view);
		// The cast requires the application class to be BatexApplication, otherwise it throws
		// ClassCastException.
		batexApplication = ((BatexApplication)getActivity().getApplication());
		mProgressBar = (ProgressBar) view.findViewById(R.id.fragment_select_level_progress_bar);
		alertDialog = new AlertDialog.Builder(getActivity());
		preferenceManager = new PreferenceManager(getActivity());
		mBillingManager = InAppPurchaseManager.getInstance(getActivity());

		mAdapter = new ChooseLevelListAdapter(getActivity());
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		// onItemClick reads this builder back through getBuilder, so every dialog from this
		// fragment shares one builder.
		batexApplication.setBuilder(alertDialog);
		// Clicks are disabled by clearing the listener. This is checked only when the view is
		// created, so the list stays unclickable until the view is rebuilt.
		if (batexApplication.getDownloadInProgress())
		{
			mListView.setOnItemClickListener(null);
		}

		PopulateLevels populateLevels = new PopulateLevels(getActivity());

		// onPreExec hides the list behind the progress bar while levels load, and onPostExec
		// reverses that.
		populateLevels.setAsyncCallback(new IAsyncTaskCallback<ArrayList<Level>>() {
			@Override
			public void onPreExec() {
				mListView.setVisibility(View.GONE);
				mProgressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPostExec(ArrayList<Level> result) {
				mListView.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.GONE);

				// setData does not add rows directly. Rows are added inside the inventory
				// callback, so the list can still be empty right after this refresh.
				mAdapter.setData(result);
				mAdapter.notifyDataSetChanged();
			}
		});

		populateLevels.execute();

		return view;
	}

	/**
	 * Caches a row's text and icon views so getView looks them up once per inflated row. getView
	 * fills the fields after construction.
	 */
	class ViewHolder
	{
		TextView mLevelNameTextView;
		ImageView mLevelPurchaseIcon;
		public ViewHolder(View base)
		{

		}
	}

	/**
	 * Starts empty and receives items only from the inventory callback in setData. It also
	 * registers itself as the billing manager's purchase listener there.
	 */
	private class ChooseLevelListAdapter extends ArrayAdapter<Level> implements InAppPurchaseListener
	{

		private final Object mLock = new Object();
		private InAppPurchaseManager mBillingManager;
		private BatexApplication batexApplicationAdp;

		public ChooseLevelListAdapter(Context context)
		{
			// Resource id 0 works here because getView inflates its own row layout instead of
			// relying on the ArrayAdapter default.
			super(context, 0);
			batexApplicationAdp = ((BatexApplication) context.getApplicationContext());
			// This field shadows the fragment's field of the same name. Both come from
			// InAppPurchaseManager.getInstance with the same activity.
			mBillingManager = InAppPurchaseManager.getInstance(getActivity());
		}

		@Override
		public View getView(int position, View v, ViewGroup parent)
		{
			// A row is inflated only when there is no recycled view. The holder rides along as the
			// view's tag, so recycled rows skip the lookups.
			if (v == null)
			{
				v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_list_item_with_imageview,
						null);

				ViewHolder holder = new ViewHolder(v);

				holder.mLevelNameTextView = ((TextView) v.findViewById(R.id.fragment_list_item_text));
				holder.mLevelPurchaseIcon = (ImageView) v.findViewById(R.id.fragment_list_item_icon);

				v.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) v.getTag();

			Level level = getItem(position);
			// Display numbers are one-based. For example, position 0 with name "Junior" shows "1.
			// Junior", and a null name shows empty text.
			int levelNumber = position + 1;
			holder.mLevelNameTextView.setText((level.getLevelName() == null) ? "" : levelNumber + ". " + level.getLevelName());
			// The purchase icon is hidden whenever the level is purchased, whatever its
			// availability. It is shown only for unpurchased levels, for example available=true
			// with purchased=false.
			if(level.isAvailable() == true && level.isPurchased() == true)
			{
				holder.mLevelPurchaseIcon.setVisibility(View.INVISIBLE);
			}
			else if(level.isAvailable() == false && level.isPurchased() == true)
			{
				holder.mLevelPurchaseIcon.setVisibility(View.INVISIBLE);
			}
			else
			{
				holder.mLevelPurchaseIcon.setVisibility(View.VISIBLE);
				holder.mLevelPurchaseIcon.setImageResource(R.drawable.fragment_select_level_purchase_icon);
			}

			return v;
		}

		/**
		 * The lock covers registering the listener and starting the inventory query. The work
		 * inside the listener runs whenever the billing manager invokes it.
		 */
		public void setData(final ArrayList<Level> mLevelList)
		{
			synchronized (mLock)
			{
                // The adapter's manager is stored on the application, and every later call in this
                // method goes through the application's copy.
                batexApplicationAdp.setmBillingManager(mBillingManager);
                batexApplicationAdp.getmBillingManager().setInAppPurchaseListener(ChooseLevelListAdapter.this);

                batexApplicationAdp.getmBillingManager().getInventory(new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                        // Both values null is reported as a setup failure, and only the inventory
                        // null as a fetch failure. Levels are added only when an inventory
                        // arrives.
                        if (result == null && inv == null) {
                            Toast.makeText(getActivity(), "Problem setting up in-app billing", Toast.LENGTH_SHORT).show();
                        }
                        else if (inv == null) {
                            Toast.makeText(getActivity(), "Problem fetching products information", Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                // Fixed indices 0 to 3 map to SKU_BATEX_1 to SKU_BATEX_4. A list
                                // shorter than four throws IndexOutOfBoundsException, which the
                                // catch below absorbs, leaving the levels already added in place.
                                Level juniorStageLevel = mLevelList.get(0);
                                Purchase juniorStagePurchase = inv.getPurchase(InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_1.toString());
                                // A purchase counts only if its developer payload verifies and its
                                // state is 0. For this first level there is no else branch, so its
                                // flag keeps whatever value it had when loaded, while the three
                                // later levels are set to false explicitly.
                                if (juniorStagePurchase != null && batexApplicationAdp.getmBillingManager().verifyDeveloperPayload(juniorStagePurchase)) {
                                    if (juniorStagePurchase.getPurchaseState() == 0) {
                                        preferenceManager.setJuniorLevelStagesPurchased(true);
                                        juniorStageLevel.setIsPurchased(true);
                                    }
                                }

                                // Each level is added and the list refreshed at once, so rows
                                // appear one at a time as the checks finish.
                                add(juniorStageLevel);
                                ChooseLevelListAdapter.this.notifyDataSetChanged();

                                Level clubStageLevel = mLevelList.get(1);
                                Purchase clubStagePurchase = inv.getPurchase(InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_2.toString());
                                if (clubStagePurchase != null && batexApplicationAdp.getmBillingManager().verifyDeveloperPayload(clubStagePurchase)
                                        && clubStagePurchase.getPurchaseState() == 0) {
                                    preferenceManager.setClubLevelPurchased(true);
                                    clubStageLevel.setIsPurchased(true);
                                } else {
                                    clubStageLevel.setIsPurchased(false);
                                }

                                add(clubStageLevel);
                                ChooseLevelListAdapter.this.notifyDataSetChanged();

                                Level proStageLevel = mLevelList.get(2);
                                Purchase proStagePurchase = inv.getPurchase(InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_3.toString());
                                if (proStagePurchase != null && batexApplicationAdp.getmBillingManager().verifyDeveloperPayload(proStagePurchase)
                                        && proStagePurchase.getPurchaseState() == 0) {
                                    preferenceManager.setProLevelPurchased(true);
                                    proStageLevel.setIsPurchased(true);
                                } else {
                                    proStageLevel.setIsPurchased(false);
                                }

                                add(proStageLevel);
                                ChooseLevelListAdapter.this.notifyDataSetChanged();

                                Level internationalStageLevel = mLevelList.get(3);
                                Purchase internationalStagePurchase = inv.getPurchase(InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_4.toString());
                                if (internationalStagePurchase != null && batexApplicationAdp.getmBillingManager().verifyDeveloperPayload(internationalStagePurchase)
                                        && internationalStagePurchase.getPurchaseState() == 0) {
                                    preferenceManager.setInternationalLevelPurchased(true);
                                    internationalStageLevel.setIsPurchased(true);
                                } else {
                                    internationalStageLevel.setIsPurchased(false);
                                }

                                add(internationalStageLevel);
                                ChooseLevelListAdapter.this.notifyDataSetChanged();

                                // The SKU_BATEX_5 purchase marks all four levels purchased. Those
                                // objects are already in the adapter, so rows show the new flags
                                // the next time getView draws them.
                                Purchase buyAllLevelPurchase = inv.getPurchase(InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_5.toString());
                                if (buyAllLevelPurchase != null && batexApplicationAdp.getmBillingManager().verifyDeveloperPayload(buyAllLevelPurchase)) {
                                    if (buyAllLevelPurchase.getPurchaseState() == 0) {
                                        preferenceManager.setJuniorLevelStagesPurchased(true);
                                        juniorStageLevel.setIsPurchased(true);
                                        preferenceManager.setClubLevelPurchased(true);
                                        clubStageLevel.setIsPurchased(true);
                                        preferenceManager.setProLevelPurchased(true);
                                        proStageLevel.setIsPurchased(true);
                                        preferenceManager.setInternationalLevelPurchased(true);
                                        internationalStageLevel.setIsPurchased(true);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

			}
			// This refresh runs right after the query is started, independent of when the
			// inventory callback fires.
			notifyDataSetChanged();
		}

		/**
		 * The four purchase-listener callbacks have empty bodies, so purchase and consume results
		 * have no effect on this list.
		 */
		@Override
		public void onPurchaseSuccessful(String productId)
		{

		}

		@Override
		public void onPurchaseFailure(String error)
		{

		}

		@Override
		public void onItemConsumeSuccessful(String productId)
		{

		}

		@Override
		public void onItemConsumeFailure(String productId, String error)
		{

		}
	}

	/**
	 * Availability is recomputed on every tap from preferences and on-disk checks, then combined
	 * with the purchase flag set in setData to choose one of three outcomes.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		// Guards against a tap arriving while the fragment is detached or before the adapter
		// exists.
		if(getActivity() == null || mAdapter == null)
			return;

		Level selectedLevel = mAdapter.getItem(position);
		// For the first level, if the preference says it is not purchased, availability is forced
		// to true. The outcome then depends only on isPurchased: true opens the stages and false
		// shows the purchase prompt.
		if (position == 0)
		{
			if (preferenceManager.isJuniorLevelStagesPurchased() == true)
			{
				// The level is available only when the download flag and both file checks all
				// pass. Any one failing marks it unavailable.
				if (preferenceManager.isJuniorLevelStagesDownloaded() == true && FileManager.allJuniorStagesPresentCheck() && FileManager.allJuniorStagesFolderPresentCheck())
				{
					selectedLevel.setIsAvailable(true);
				}
				else
				{
					selectedLevel.setIsAvailable(false);
				}
			}
			else
			{
				selectedLevel.setIsAvailable(true);
			}
		}
		else if (position == 1)
		{
			// Positions 1 to 3 check the folders "Club", "Pro" and "International" without the
			// purchase-preference condition. Any position above 3 keeps its earlier availability.
			if (preferenceManager.isClubLevelDownloaded() == true && FileManager.allStagesPresentCheck("Club") && FileManager.allStagesFolderPresentCheck("Club"))
			{
				selectedLevel.setIsAvailable(true);
			}
			else
			{
				selectedLevel.setIsAvailable(false);
			}
		}
		else if(position == 2)
		{
			if (preferenceManager.isProLevelDownloaded() == true && FileManager.allStagesPresentCheck("Pro") && FileManager.allStagesFolderPresentCheck("Pro"))
			{
				selectedLevel.setIsAvailable(true);
			}
			else
			{
				selectedLevel.setIsAvailable(false);
			}
		}
		else if(position == 3)
		{
			if (preferenceManager.isInternationalLevelDownloaded() == true && FileManager.allStagesPresentCheck("International") && FileManager.allStagesFolderPresentCheck("International"))
			{
				selectedLevel.setIsAvailable(true);
			}
			else
			{
				selectedLevel.setIsAvailable(false);
			}
		}

		// Available and purchased opens the stages, passing the level's stages under "stages_key".
		// Purchased but unavailable offers a re-download. Anything unpurchased shows the purchase
		// prompt.
		if (selectedLevel.isAvailable() == true && selectedLevel.isPurchased() == true)
		{
			Bundle bundle = new Bundle();
			bundle.putParcelableArrayList("stages_key", selectedLevel.getStages());
			EventBus.getDefault().post(new FragmentChangeEvent(FragmentChangeEvent.FRAGMENTS.STAGES, bundle));
		}
		else if (selectedLevel.isAvailable() == false && selectedLevel.isPurchased() == true)
		{

			// Every branch resets the title, message and both buttons on the shared builder before
			// create, because settings from the previous dialog stay on it. String concatenation
			// turns a null name into "null".
			batexApplication.getBuilder().setTitle("" + selectedLevel.getLevelName());
			batexApplication.getBuilder().setMessage("It seems this level is not downloaded completely, Please go to the purchase screen to download it again.");
			batexApplication.getBuilder().setPositiveButton("OK",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which)
				{
					// Navigation is carried out by whatever subscribes to FragmentChangeEvent on
					// the default bus. No bundle is passed here.
					EventBus.getDefault().post(new FragmentChangeEvent(FragmentChangeEvent.FRAGMENTS.PURCHASE, null));
				}
			});

			batexApplication.getBuilder().setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int which)
				{
					dialogInterface.dismiss();
				}
			});
			batexApplication.getBuilder().create().show();
		}
		else
		{
			// The empty title replaces any level name left on the shared builder by an earlier
			// dialog.
			batexApplication.getBuilder().setTitle("");
			batexApplication.getBuilder().setMessage("This will take you to the Purchase screen.");
			batexApplication.getBuilder().setPositiveButton("Yes", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int which)
				{
					EventBus.getDefault().post(new FragmentChangeEvent(FragmentChangeEvent.FRAGMENTS.PURCHASE, null));
				}
			});

			batexApplication.getBuilder().setNegativeButton("No", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int which)
				{
					dialogInterface.dismiss();
				}
			});

			batexApplication.getBuilder().create().show();

		}
	}
}
