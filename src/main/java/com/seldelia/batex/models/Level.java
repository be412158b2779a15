/*
 * Holds one level's id, name, availability and purchase flags and its list of Stage objects, and
 * converts a level to and from an Android Parcel so it can pass between components. writeToParcel
 * and the Parcel constructor must handle the fields in the same order. The stage list is written
 * with writeList and read back through Stage's class loader, so each Stage is parceled through its
 * own writeToParcel and CREATOR. The two download flags live only in memory.
 */
package com.seldelia.batex.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class Level implements Parcelable
{
	private int mId;
	private String mLevelName;
	private boolean mIsAvailable;
	private boolean mIsPurchased;

	private ArrayList<Stage> mStages;
	/**
	 * Neither download flag is written to the parcel, so a level rebuilt from a parcel starts with
	 * both flags false.
	 */
	private boolean mIsLevelDownloadStarted;
	private boolean mIsLevelDownloadFinished;

	public Level()
	{

	}

	public Level(int _id, String levelName)
	{
		mId = _id;
		mLevelName = levelName;
	}

	/**
	 * Reads in the order writeToParcel writes: name, available byte, id, stage list, purchased
	 * byte. Changing one side without the other shifts every later value.
	 */
	protected Level(Parcel in)
	{
		mLevelName = in.readString();
		mIsAvailable = in.readByte() != 0x00;
		mId = in.readInt();
		mStages = new ArrayList<>();
		in.readList(mStages, Stage.class.getClassLoader());

		mIsPurchased = in.readByte() != 0x00;
	}

	public void setIsPurchased(boolean isPurchased)
	{
		mIsPurchased = isPurchased;
	}

	public boolean isPurchased()
	{
		return mIsPurchased;
	}

	public ArrayList<Stage> getStages()
	{
		return mStages;
	}

	public void setStages(ArrayList<Stage> stages)
	{
		this.mStages = stages;
	}

	public String getLevelName()
	{
		return mLevelName;
	}

	public void setLevelName(String mLevelName)
	{
		this.mLevelName = mLevelName;
	}

	public boolean isAvailable()
	{
		return mIsAvailable;
	}

	public void setIsAvailable(boolean mIsAvailable)
	{
		this.mIsAvailable = mIsAvailable;
	}

	public boolean ismIsLevelDownloadStarted()
	{
		return mIsLevelDownloadStarted;
	}

	public void setmIsLevelDownloadStarted(boolean mIsLevelDownloadStarted)
	{
		this.mIsLevelDownloadStarted = mIsLevelDownloadStarted;
	}

	public boolean ismIsLevelDownloadFinished()
	{
		return mIsLevelDownloadFinished;
	}

	public void setIsmIsLevelDownloadFinished(boolean mIsLevelDownloadFinished)
	{
		this.mIsLevelDownloadFinished = mIsLevelDownloadFinished;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mLevelName);
		dest.writeByte((byte) (mIsAvailable ? 0x01 : 0x00));
		dest.writeInt(mId);
		dest.writeList(mStages);
		dest.writeByte((byte) (mIsPurchased ? 0x01 : 0x00));
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public static final Parcelable.Creator<Level> CREATOR = new Parcelable.Creator<Level>()
	{
		@Override
		public Level createFromParcel(Parcel in)
		{
			return new Level(in);
		}

		@Override
		public Level[] newArray(int size)
		{
			return new Level[size];
		}
	};

	public int getId()
	{
		return mId;
	}

	public void setId(int mId)
	{
		this.mId = mId;
	}
}
