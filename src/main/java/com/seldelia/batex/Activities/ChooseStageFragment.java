/*
 * Shows the stages passed in through the arguments as a list that can be reordered. The user ticks
 * stages and drags rows by their sort icon to change the order. The adapter keeps the same list
 * object it was given, so ticks and drags change that list in place. OK collects the ticked stages
 * in their current row order, renumbers their order fields if any of them no longer matches its
 * index, and posts a STAGE FragmentChangeEvent on the default EventBus. Cancel posts PLAY instead.
 * Tapping a row that is not downloaded, or not bought, offers a jump to the PURCHASE screen.
 */
package com.seldelia.batex.Activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.OnClick;

import com.seldelia.batex.R;
import com.seldelia.batex.helper.ItemTouchHelperAdapter;
import com.seldelia.batex.helper.ItemTouchHelperViewHolder;
import com.seldelia.batex.helper.OnStartDragListener;
import com.seldelia.batex.helper.SimpleItemTouchHelperCallback;
import com.seldelia.batex.models.Stage;
import com.seldelia.batex.utils.FragmentChangeEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public final class ChooseStageFragment extends Fragment implements OnStartDragListener {
    /**
     * Bundle key for the stage list, used both for the fragment's arguments and for the result
     * bundle posted from onNextButtonClick.
     */
    public static final String STAGES_KEY = "stages_key";
    /**
     * Result-bundle key for the flag that tells whether onNextButtonClick had to renumber the
     * selected stages.
     */
    public static final String STAGES_ORDER_CHANGED_KEY = "stages_order_changed";
    private static final String TAG = "###ChooseStageFragment###";
    private RecyclerView recyclerView;
    private RecyclerListAdapter mAdapter;
    private ItemTouchHelper mItemTouchHelper;
    /**
     * Worked out again on every OK click; false means the selected stages already had orders 0, 1,
     * 2 and so on.
     */
    private boolean mHasOrderOfStagesChanged = false;
    CheckBox mPlayInstructionAudioCheckBox;
    TextView mPlayInstructionTitle;
    Button stageChooserCancelButton;
    Button stageChooserOkButton;

    /**
     * Builds the fragment with the stage list stored in its arguments; onCreateView reads the list
     * back from there, so the fragment should be created through this method.
     */
    public static ChooseStageFragment getInstance(ArrayList<Stage> stages) {
        ChooseStageFragment fragment = new ChooseStageFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(STAGES_KEY, stages);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_choose_stage, container, false);
        // Reads the list stored by getInstance; getArguments() returns null if the fragment was
        // created without it.
        ArrayList<Stage> mStages = getArguments().getParcelableArrayList(STAGES_KEY);
        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_choose_stage_recyclerlist_view);
        mPlayInstructionAudioCheckBox = (CheckBox) view.findViewById(R.id.fragment_list_item_check_box);
        mPlayInstructionTitle = (TextView) view.findViewById(R.id.fragment_list_item_text);
        stageChooserCancelButton = (Button) view.findViewById(R.id.fragment_stage_chooser_cancel_button);
        stageChooserOkButton = (Button) view.findViewById(R.id.fragment_stage_chooser_ok_button);

        // The adapter receives this same list and keeps it, so selections and drags change the
        // objects that onNextButtonClick later reads.
        mAdapter = new RecyclerListAdapter(getActivity(), this, mStages);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setHasFixedSize(true);
        mAdapter.notifyDataSetChanged();
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The callback is given the adapter, which implements onItemMove and onItemDismiss;
        // attaching the helper to the RecyclerView lets it track drag gestures on the rows.
        ItemTouchHelper.Callback callback =
                new SimpleItemTouchHelperCallback(mAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);
        mPlayInstructionTitle.setText("Play audio instruction at start");
        // These listeners send clicks to the same methods that carry the @OnClick annotations, so
        // the buttons work through these registrations alone.
        stageChooserOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextButtonClick();
            }
        });
        stageChooserCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackButtonClick();
            }
        });
        return view;
    }

    /**
     * Does nothing when the adapter does not exist yet, and shows a toast without posting anything
     * when no stage is ticked.
     */
    @OnClick(R.id.fragment_stage_chooser_ok_button)
    public void onNextButtonClick(){
        if (mAdapter != null) {
            ArrayList<Stage> stages = mAdapter.getSelectedStages();
            if (stages.size() == 0) {
                Toast.makeText(getActivity(), "At least 1 stage must be selected", Toast.LENGTH_SHORT).show();
            } else {
                // Reset first so a result from an earlier click cannot carry over.
                mHasOrderOfStagesChanged = false;
                // Stops at the first selected stage whose stored order differs from its index.
                // Example: selected stages with orders 0 and 2 give index 1 holding order 2, so
                // the flag becomes true.
                for (int i = 0; i < stages.size(); i++) {
                    if (stages.get(i).getOrder() != i) {
                        mHasOrderOfStagesChanged = true;
                        break;
                    }
                }
                if (mHasOrderOfStagesChanged) {
                    // Renumbers the selected stages to 0..n-1 in their current row order; this
                    // changes the same Stage objects the adapter holds.
                    for (int i = 0; i < stages.size(); i++) {
                        stages.get(i).setOrder(i);
                    }
                }
                Bundle data = new Bundle();
                // Stores the state of the audio checkbox under a literal key, next to the stages
                // and the order flag.
                data.putBoolean("play_instruction_key", mPlayInstructionAudioCheckBox.isChecked());
                data.putParcelableArrayList(STAGES_KEY, stages);
                data.putBoolean(STAGES_ORDER_CHANGED_KEY, mHasOrderOfStagesChanged);
                // The receiver of the event takes the stage list, the audio choice and the order
                // flag from this bundle.
                EventBus.getDefault().post(new FragmentChangeEvent(FragmentChangeEvent.FRAGMENTS.STAGE, data));
            }
        }
    }

    @OnClick(R.id.fragment_stage_chooser_cancel_button)
    public void onBackButtonClick(){
        // Posts PLAY with no data bundle, so whatever handles the event must accept null data.
        EventBus.getDefault().post(new FragmentChangeEvent(FragmentChangeEvent.FRAGMENTS.PLAY, null));
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }

    /**
     * Adapter over the stage list. It shows one row per stage with a checkbox, a purchase icon or
     * neither, reorders the list when the touch helper reports a move, and removes entries when it
     * reports a dismiss.
     */
    public class RecyclerListAdapter extends RecyclerView.Adapter<RecyclerListAdapter.ItemViewHolder>
            implements ItemTouchHelperAdapter {
        private List<Stage> mItems = new ArrayList<Stage>();
        /**
         * Used only by setData; the other methods change mItems without taking it.
         */
        private final Object mLock = new Object();
        private OnStartDragListener mDragStartListener;
        private Context mcontext;

        public RecyclerListAdapter(Context context, OnStartDragListener dragStartListener, ArrayList<Stage> arrayList) {
            mDragStartListener = dragStartListener;
            // Keeps a reference to the caller's list instead of copying it, so swaps, removals and
            // selection changes show up in that list.
            mItems = arrayList;
            mcontext=context;

        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_list_item_with_checkbox_and_image, parent, false);
            ItemViewHolder itemViewHolder = new ItemViewHolder(view);
            return itemViewHolder;
        }

        @Override
        public void onBindViewHolder(final ItemViewHolder holder, final int position) {
            // Removes the recycled holder's old listener before setChecked; otherwise the checkbox
            // update would write this row's state into the stage the holder showed before.
            holder.checkBox.setOnCheckedChangeListener(null);
            final Stage stage = mItems.get(position);
            holder.title.setText(stage.getStageName());
            Log.v("ChooseStageAdapter"," In ChooseStageAdapter position is "+position +" get Data "+stage.getStageName());
            holder.checkBox.setChecked(stage.isSelected());
            // There are three cases. Available and bought shows a live checkbox. Bought but not
            // available shows nothing. Not bought shows the purchase icon whether or not the stage
            // is available. Only the first case can change isSelected.
            if (stage.isAvailable() && stage.isPurchased()) {
                holder.icon.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
                        // Writes the tick straight into the Stage object, which is how
                        // getSelectedStages later sees it.
                        stage.setIsSelected(value);
                    }
                });
            } else if (!stage.isAvailable() && stage.isPurchased()) {
                holder.icon.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.GONE);
                holder.checkBox.setOnCheckedChangeListener(null);
            } else {
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setImageResource(R.drawable.fragment_select_level_purchase_icon);
                holder.checkBox.setVisibility(View.GONE);
                holder.checkBox.setOnCheckedChangeListener(null);
            }
            holder.sortIcon.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only touch-down starts a drag; returning false leaves the event unconsumed
                    // so other handlers still receive it.
                    if (MotionEventCompat.getActionMasked(event) ==
                            MotionEvent.ACTION_DOWN) {
                        mDragStartListener.onStartDrag(holder);
                    }
                    return false;
                }
            });
        }

        @Override
        public void onItemDismiss(int position) {
            // Removes the stage from the shared list, so a dismissed stage is also gone from what
            // getSelectedStages returns.
            mItems.remove(position);
            notifyItemRemoved(position);
        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            // Exchanges the two entries. Example: moving 0 to 1 in [A, B, C] gives [B, A, C].
            // Every move is accepted.
            Collections.swap(mItems, fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        public List<Stage> getList() {
            return mItems;
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        /**
         * Reads the rows through the fragment's mAdapter field, which is this adapter once
         * onCreateView has run, and keeps them in row order, so the drag order decides the order
         * of the result. Returns an empty list while that field is null.
         */
        public ArrayList<Stage> getSelectedStages(){
            ArrayList<Stage> stages = new ArrayList<>();
            if(mAdapter != null){
                for(int position = 0; position < mAdapter.getItemCount(); position++){
                    if(mAdapter.getList().get(position).isSelected()){
                        stages.add(mAdapter.getList().get(position));
                    }
                }
            }
            return stages;
        }

        /**
         * Appends to the current list instead of replacing it, so calling it with stages already
         * present lists them twice.
         */
        public void setData(ArrayList<Stage> mStagesList) {
            synchronized (mLock) {
                for (Stage s : mStagesList) {
                    mItems.add(s);
                }
                notifyDataSetChanged();
            }
        }

        /**
         * Holds the views of one row. The item-view click listener set in the constructor shows a
         * purchase dialog for rows that are not downloaded or not bought; the drag callbacks
         * change the row background.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ItemTouchHelperViewHolder {
            TextView title;
            ImageView icon;
            CheckBox checkBox;
            ImageView sortIcon;

            public ItemViewHolder(View itemView) {
                super(itemView);
                title = (TextView) itemView.findViewById(R.id.fragment_list_item_text);
                icon = (ImageView) itemView.findViewById(R.id.fragment_list_item_icon);
                checkBox = (CheckBox) itemView.findViewById(R.id.fragment_list_item_check_box);
                sortIcon = (ImageView) itemView.findViewById(R.id.fragment_list_item_sort_icon);
                // The row's tap handler; rows that are available and bought take no action here,
                // since their checkbox handles selection.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mAdapter != null && getActivity() != null) {
                            // getAdapterPosition gives the row's current position, which follows
                            // drags, so the stage looked up is the one now shown.
                            final Stage item = mItems.get(getAdapterPosition());
                            // Bought but not downloaded: offers to open the purchase screen so the
                            // stage can be downloaded again.
                            if (!item.isAvailable() && item.isPurchased()) {
                                AlertDialog.Builder goToPurchaseDialog = new AlertDialog.Builder(getActivity());
                                goToPurchaseDialog.setTitle(item.getStageName() + "");
                                goToPurchaseDialog.setMessage("It seems stage is not downloaded, go to purchase screen to download it again?");
                                goToPurchaseDialog.setPositiveButton("Yes",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                EventBus.getDefault().post(new FragmentChangeEvent(FragmentChangeEvent.FRAGMENTS.PURCHASE, null));
                                            }
                                        });
                                goToPurchaseDialog.setNegativeButton("No",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                goToPurchaseDialog.create().show();
                            } else if (!item.isPurchased()) {
                                final AlertDialog.Builder goToPurchaseDialog = new AlertDialog.Builder(getActivity());
                                goToPurchaseDialog.setMessage("Buy " + getString(R.string.app_name) + "Junior 4,5 & 6 stages");
                                goToPurchaseDialog.setPositiveButton("Buy",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                EventBus.getDefault().post(new FragmentChangeEvent(FragmentChangeEvent.FRAGMENTS.PURCHASE, null));
                                            }
                                        });
                                goToPurchaseDialog.setNegativeButton("Cancel",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                goToPurchaseDialog.create().show();
                            }
                        }
                    }
                });
            }

            @Override
            public void onItemSelected() {
                itemView.setBackgroundColor(Color.LTGRAY);
            }

            @Override
            public void onItemClear() {
                itemView.setBackgroundColor(0);
            }

            @Override
            public void onClick(View v) {
                if (mAdapter != null && getActivity() != null) {
                    final Stage item = mItems.get(getAdapterPosition());
                    Toast.makeText(mcontext, "pos "+getAdapterPosition(), Toast.LENGTH_SHORT).show();

                    if (!item.isAvailable() && item.isPurchased()) {
                        AlertDialog.Builder goToPurchaseDialog = new AlertDialog.Builder(getActivity());
                        goToPurchaseDialog.setTitle(item.getStageName() + "");
                        goToPurchaseDialog.setMessage("It seems stage is not downloaded, go to purchase screen to download it again?");
                        goToPurchaseDialog.setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        EventBus.getDefault().post(new FragmentChangeEvent(FragmentChangeEvent.FRAGMENTS.PURCHASE, null));
                                    }
                                });
                        goToPurchaseDialog.setNegativeButton("No",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        goToPurchaseDialog.create().show();
                    } else if (!item.isPurchased()) {
                        AlertDialog.Builder goToPurchaseDialog = new AlertDialog.Builder(getActivity());
                        goToPurchaseDialog.setMessage("Buy " + getString(R.string.app_name) + "Junior 4,5 & 6 stages");
                        goToPurchaseDialog.setPositiveButton("Buy",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        EventBus.getDefault().post(new FragmentChangeEvent(FragmentChangeEvent.FRAGMENTS.PURCHASE, null));
                                    }
                                });
                        goToPurchaseDialog.setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        goToPurchaseDialog.create().show();
                    }
                }
            }
        }
    }
}
