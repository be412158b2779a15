/*
 * Builds the instruction pages: getPageLayout inflates the layout for a page number and, depending
 * on the page, wires link and audio buttons or an image zoom. Page one's buttons log clicks
 * through ActivityUtils and open web pages. Its audio button toggles playback by posting
 * MediaPlayerEvent objects on the default EventBus, with isMediaplaying tracking the last request.
 * Pages two to five get a zoom button that scales the image holder around its bottom centre, tints
 * the background and records the zoom state on BatexApplication. Taps on the image or the
 * background undo the zoom. Pages six and seven get no extra wiring.
 */
package com.seldelia.batex.Activities;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.seldelia.batex.BatexApplication;
import com.seldelia.batex.R;
import com.seldelia.batex.utils.ActivityUtils;
import com.seldelia.batex.utils.FragmentChangeEvent;
import com.seldelia.batex.utils.ImageUtils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import org.greenrobot.eventbus.EventBus;

/**
 * @category Factory creation class
 */
public final class InstructionPageLayoutFactory {

    private String TAG = "IPLF";
    private LayoutInflater mInflater;
    private Context mContext;
    private MediaPlayerState mPlayerState = MediaPlayerState.STOPPED;
    /**
     * Service Utilities
     */
    private MediaPlayer mediaPlayer;
    /**
     * Activity Communication and Sharing variables
     */
    private InstructionPageFragment instructionPageFragment;
    /**
     * Set when this factory posts PLAY and cleared when it posts STOP; it reflects only the
     * requests made from this instance, not the player's real state.
     */
    private Boolean isMediaplaying = false;
    // Batex application for zoom
    private BatexApplication batexApplication;
    // onclick tracker activity
    ActivityUtils activityUtils;

    /**
     * The context's application context must be a BatexApplication, since the constructor casts
     * it; the inflater and ActivityUtils are built from the same context.
     */
    public InstructionPageLayoutFactory(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        instructionPageFragment = new InstructionPageFragment();
        activityUtils = new ActivityUtils(mContext);
        batexApplication = (BatexApplication) mContext.getApplicationContext();
    }

    /**
     * Each call inflates a new view with no parent root, so the returned view is detached and the
     * caller attaches it.
     */
    public View getPageLayout(InstructionPageFragment.PAGE_NO pageNo) {
        View view = null;
        Log.d(TAG, "getPageLayout: ABCD: " + pageNo);
        switch (pageNo) {
            case PAGE_ONE:
                view = mInflater.inflate(R.layout.fragment_instruction_page_one, null);
                generatePageOne(view);
                break;
            case PAGE_TWO:
                view = mInflater.inflate(R.layout.fragment_instruction_page_two, null);
                generatePageWithImage(view,pageNo);
                // Only page two sends this tracking call, and it fires each time page two's view
                // is built.
                activityUtils.trackerForScreen("Help screen","Screen view","Scrolling","Help screen scrolled");
                break;
            case PAGE_THREE:
                view = mInflater.inflate(R.layout.fragment_instruction_page_three, null);
                generatePageWithImage(view,pageNo);
                break;
            case PAGE_FOUR:
                view = mInflater.inflate(R.layout.fragment_instruction_page_four, null);
                generatePageWithImage(view,pageNo);
                break;
            case PAGE_FIVE:
                view = mInflater.inflate(R.layout.fragment_instruction_page_five, null);
                generatePageWithImage(view,pageNo);
                break;
            // Pages six and seven get no listeners, so they show only what their layouts hold.
            case PAGE_SIX:
                view = mInflater.inflate(R.layout.fragment_instruction_page_six, null);
                break;
            case PAGE_SEVEN:
                view = mInflater.inflate(R.layout.fragment_instruction_page_seven, null);
                break;
        }
        return view;
    }

    /**
     * One listener serves all five buttons and tells them apart by view id, so a new button needs
     * both a case here and a setOnClickListener call below.
     */
    private void generatePageOne(View view) {
        View.OnClickListener pageOneClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.fragment_instruction_page_one_button1:
                        activityUtils.trackerMethod("Link","Click","Demo videos link opened");
                        ActivityUtils.openURLInWebView(mContext, "http://short.cricket-training.example/pufddb");
                        // Leaving for a web page stops any audio this page started, so playback
                        // does not carry on behind the opened page.
                        stopAudioIfPlaying();
                        break;
                    case R.id.fragment_instruction_page_one_button2:
                        activityUtils.trackerMethod("Play","Click","Audio instructions clicked");
                        // Acts as a toggle. It posts a MediaPlayerEvent with STOP while marked as
                        // playing and with PLAY otherwise, then flips the flag.
                        if (isMediaplaying) {
                            EventBus.getDefault().post(new MediaPlayerEvent(FragmentChangeEvent.FRAGMENTS.INSTRUCTION, MediaPlayerEvent.STOP));
                            isMediaplaying = false;
                        }else {
                            isMediaplaying = true;
                            EventBus.getDefault().post(new MediaPlayerEvent(FragmentChangeEvent.FRAGMENTS.INSTRUCTION, MediaPlayerEvent.PLAY));
                        }
                        break;
                    case R.id.fragment_instruction_page_one_button3:
                        activityUtils.trackerMethod("Link","Click","Instruction manual link opened");
                        ActivityUtils.openURLInWebView(mContext, "https://www.cricket-training.example/files/pvbatex/PVBatex Instruction Manual.pdf");
                        stopAudioIfPlaying();
                        break;
                    case R.id.fragment_instruction_page_one_button4:
                        activityUtils.trackerMethod("Link","Click","Training tips link opened");
                        ActivityUtils.openURLInWebView(mContext, "https://www.cricket-training.example/PVBatex");
                        stopAudioIfPlaying();
                        break;
                    case R.id.fragment_instruction_page_one_button5:
                        activityUtils.trackerMethod("Link","Click","Cricket sports science link opened");
                        ActivityUtils.openURLInWebView(mContext, "http://short.cricket-training.example/xdpvzk");
                        stopAudioIfPlaying();
                        break;
                }
            }
        };

        // Each id must exist in the page-one layout; if findViewById returned null,
        // setOnClickListener would throw.
        view.findViewById(R.id.fragment_instruction_page_one_button1).setOnClickListener(pageOneClickListener);
        view.findViewById(R.id.fragment_instruction_page_one_button2).setOnClickListener(pageOneClickListener);
        view.findViewById(R.id.fragment_instruction_page_one_button3).setOnClickListener(pageOneClickListener);
        view.findViewById(R.id.fragment_instruction_page_one_button4).setOnClickListener(pageOneClickListener);
        view.findViewById(R.id.fragment_instruction_page_one_button5).setOnClickListener(pageOneClickListener);
    }

    /**
     * Sets up zoom for an image page in two layout passes. One sizes the background overlay to the
     * whole page. The other measures the image and holder, works out the zoom scale and installs
     * the zoom button's listener.
     */
    private void generatePageWithImage(View view, InstructionPageFragment.PAGE_NO pageNo) {
        final FrameLayout imageHolder = (FrameLayout) view.findViewById(R.id.fragment_instruction_page_image_holder);
        final FrameLayout imageViewBackgroundView = (FrameLayout) view.findViewById(R.id.fragment_instruction_page_image_view_zoom_background);
        final ImageView zoomImageBtn = (ImageView) view.findViewById(R.id.fragment_instruction_page_image_zoom_button);
        final ImageView imageView = (ImageView) view.findViewById(R.id.fragment_instruction_page_image_view);
        Log.d(TAG, "generatePageWithImage: ABCD :"+pageNo);

        // Registered on the page root, so it fires once the whole page has a size.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call, so the overlay is sized once,
                // from the first completed layout; SDK 16 renamed the removal method, hence the
                // version check.
                if (Build.VERSION.SDK_INT >= 16) {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // The overlay takes the page's full measured width and height and is pinned to the
                // parent's bottom and to the image's bottom edge.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        view.getWidth(), view.getHeight());
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
                        RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_BOTTOM, imageView.getId());
                imageViewBackgroundView.setLayoutParams(params);
            }
        });

        ViewTreeObserver treeObserver = imageView.getViewTreeObserver();
        if (treeObserver != null) {
            treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= 16) {
                        imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        imageView.getViewTreeObserver()
                                .removeGlobalOnLayoutListener(this);
                    }
                    // Sizes are read after layout, when the measured values are set; before the
                    // first layout they would be zero.
                    int width = imageHolder.getMeasuredWidth();
                    int height = imageHolder.getMeasuredHeight();
                    int imgWidth = imageView.getMeasuredWidth();
                    // The target width is the device width less 100. If getDeviceWidth returns
                    // 1080 and the image measures 490, deviceWidth is 980 and the scale is 980 /
                    // 490 = 2.0. If the image is already 980 or wider, the scale falls back to 0.5
                    // and the zoom shrinks it instead.
                    float deviceWidth = ImageUtils.getDeviceWidth(mContext) - 100;
                    float scaleFactor;
                    if(deviceWidth > imgWidth) {
                        scaleFactor = deviceWidth/imgWidth;
                    } else {
                        scaleFactor = 0.5f;
                    }
                    // Copied into a final local so the click listener created below can capture
                    // it.
                    final float finalScaleFactor = scaleFactor;
                    // The pivot sits at the holder's bottom centre, so scaling keeps the bottom
                    // edge in place and grows the image upward and out to both sides.
                    ViewHelper.setPivotX(imageHolder, width / 2);
                    ViewHelper.setPivotY(imageHolder, height);

                    // Each zoom click attaches fresh unzoom listeners to the image and the
                    // background. Before the first zoom and after each unzoom, those views do
                    // nothing on tap.
                    zoomImageBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View button) {
                            // Save zoom state
                            batexApplication.setZoomSts(true);

                            // Zooms over 600 ms; when the animation begins, the listener hides the
                            // zoom button and starts the background fade, so the button cannot be
                            // pressed again mid-zoom.
                            scaleView(imageHolder, finalScaleFactor, 600, new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    toggleViewVisibility(zoomImageBtn);
                                    /*Zoom background will change to grey*/
                                    changeBackgroundColor(imageViewBackgroundView,false);
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {

                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            });

                            // Tapping the zoomed image undoes the zoom.
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View netBackgroundImage) {
                                    // Save zoom state
                                    batexApplication.setZoomSts(false);
                                    // Both unzoom listeners are removed first, so a second tap on
                                    // either view during the 500 ms shrink does nothing.
                                    imageView.setOnClickListener(null);
                                    imageViewBackgroundView.setOnClickListener(null);

                                    // Scales back to 1, the original size; the background clears
                                    // as the shrink starts, and the zoom button returns only when
                                    // it ends.
                                    scaleView(imageHolder, 1, 500, new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {
                                            changeBackgroundColor(imageViewBackgroundView,true);
                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            // Showing the button only after the shrink ends keeps
                                            // a new zoom from starting mid-animation.
                                            toggleViewVisibility(zoomImageBtn);
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {

                                        }
                                    });
                                }
                            });

                            // Tapping the background does the same unzoom as tapping the image, so
                            // either view restores the page.
                            imageViewBackgroundView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View netBackgroundImage) {
                                    // Save zoom state
                                    batexApplication.setZoomSts(false);
                                    imageView.setOnClickListener(null);
                                    imageViewBackgroundView.setOnClickListener(null);
                                    scaleView(imageHolder, 1, 500, new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {
                                            changeBackgroundColor(imageViewBackgroundView,true);
                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            toggleViewVisibility(zoomImageBtn);
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {

                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            });
        }
    }



    /**
     * Runs the X and Y scale animations together for the same duration, each going from the view's
     * current scale to scaleBy, so one method serves both zoom and unzoom; a null listener is
     * simply not attached.
     */
    private void scaleView(View v, float scaleBy, long milliSec, Animator.AnimatorListener animatorListener) {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(v, "scaleX", scaleBy);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(v, "scaleY", scaleBy);
        scaleX.setDuration(milliSec);
        scaleY.setDuration(milliSec);
        AnimatorSet scaleAnim = new AnimatorSet();
        scaleAnim.play(scaleX).with(scaleY);
        if (animatorListener != null) {
            scaleAnim.addListener(animatorListener);
        }
        scaleAnim.start();
    }

    /**
     * With toTransparent true, the background is set straight to a transparent colour; otherwise
     * it fades from transparent to the zoom overlay colour over 500 ms.
     */
    public void changeBackgroundColor(View v,boolean toTransparent) {
        if(toTransparent) {/*Transparent background*/
            setBackground(v, new ColorDrawable(0));
        } else {/*color background*/
            setBackground(v,null);
            ColorDrawable color[] =
                    { new ColorDrawable(0),
                            new ColorDrawable(mContext.getResources().getColor(R.color.fragment_instruction_page_image_view_zoom_background_view_color))};
            TransitionDrawable trans = new TransitionDrawable(color);
            // resetTransition shows the first layer, the transparent one, so startTransition fades
            // the colour in from there.
            trans.resetTransition();
            setBackground(v,trans);
            trans.startTransition(500);
        }
    }

    /**
     * This flips the state rather than setting a fixed one, so zoom and unzoom must pair: the zoom
     * start hides the button and the unzoom end shows it.
     */
    private void toggleViewVisibility(View view) {
        if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    private void hideView(View view) {
        if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private void showView(View view) {
        if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * setBackground exists from SDK 16; older versions use setBackgroundDrawable, which does the
     * same.
     */
    private void setBackground(View view, Drawable d) {
        if (Build.VERSION.SDK_INT >= 16) {
            view.setBackground(d);
        } else {
            view.setBackgroundDrawable(d);
        }
    }

    /**
     * Posts STOP, as the play button does, only if this page marked the audio as playing. The
     * flag is cleared either way.
     */
    public void stopAudioIfPlaying() {
        if(isMediaplaying){
            EventBus.getDefault().post(new MediaPlayerEvent(FragmentChangeEvent.FRAGMENTS.INSTRUCTION, MediaPlayerEvent.STOP));
        }
        isMediaplaying = false;
    }
}
