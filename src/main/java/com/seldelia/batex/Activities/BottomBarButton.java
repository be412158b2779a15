/*
 * Pairs an image button with a normal and a pressed drawable, and swaps the image whenever the
 * activated flag changes. A static array registered through setButtonArray lets unPressAllExcept
 * reset every other button, so one button stays pressed. clean drops that array.
 */
package com.seldelia.batex.Activities;

import android.widget.ImageButton;

public class BottomBarButton {
	private static BottomBarButton[] mButtons;
	private ImageButton mImageButton;
	private int mNormalDrawableId;
	private int mPressedDrawableId;
	private boolean isActivated = false;

	public BottomBarButton(ImageButton imageButton, int normal, int pressed) {
		mImageButton = imageButton;
		mNormalDrawableId = normal;
		mPressedDrawableId = pressed;
		mImageButton.setImageResource(mNormalDrawableId);
	}

	public static void setButtonArray(BottomBarButton[] buttons) {
		mButtons = buttons;
	}

	public static void unPressAllExcept(BottomBarButton button) {
		if (mButtons != null) {
			for (BottomBarButton o : mButtons) {
				// equals is not overridden, so this compares references. The button passed in
				// keeps its current state and is not activated here.
				if (!o.equals(button)) {
					o.setActivated(false);
				}
			}
		}
	}

	public static void clean() {
		if (mButtons != null) {
			mButtons = null;
		}
	}

	public boolean isActivated() {
		return isActivated;
	}

	public void setActivated(boolean value) {
		if (value) {
			mImageButton.setImageResource(mPressedDrawableId);
		} else {
			mImageButton.setImageResource(mNormalDrawableId);
		}
		isActivated = value;
	}
}
