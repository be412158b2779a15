/*
 * Holds one stage's id, order, name, description, image and audio paths, its level id and its
 * available, selected and purchased flags, and converts a stage to and from an Android Parcel.
 * Level writes its stage list with writeList, which reaches this class's writeToParcel, and reads
 * it back through CREATOR. A Stage is therefore parceled both on its own and inside a level. Every
 * field is parceled, in one fixed order shared by the two methods.
 */
package com.seldelia.batex.models;

import android.os.Parcel;
import android.os.Parcelable;

public final class Stage implements Parcelable
{
	private int mId;

	private int mOrder;
	private String mStageName;
	private String mStageDescription;
	private String mImagePath;
	private String mAudioFilePath;
	private boolean mIsAvailable;
	private boolean mIsPurchased;
	private boolean mIsSelected;
	private int mLevelId;

	public Stage()
	{
	}

	/**
	 * Field order must match writeToParcel exactly: id, order, name, description, image path,
	 * audio path, available, selected, level id, purchased. Each boolean takes one byte, 1 for
	 * true and 0 for false, and any nonzero byte reads back as true.
	 */
	protected Stage(Parcel in)
	{
		mId = in.readInt();
		mOrder = in.readInt();
		mStageName = in.readString();
		mStageDescription = in.readString();
		mImagePath = in.readString();
		mAudioFilePath = in.readString();
		mIsAvailable = in.readByte() != 0x00;
		mIsSelected = in.readByte() != 0x00;
		mLevelId = in.readInt();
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

	public int getLevelId()
	{
		return mLevelId;
	}

	public void setLevelId(int mLevelId)
	{
		this.mLevelId = mLevelId;
	}

	public int getId()
	{
		return mId;
	}

	public void setId(int _id)
	{
		mId = _id;
	}

	public int getOrder()
	{
		return mOrder;
	}

	public void setOrder(int mOrder)
	{
		this.mOrder = mOrder;
	}

	public String getStageName()
	{
		return mStageName;
	}

	public void setStageName(String mStageName)
	{
		this.mStageName = mStageName;
	}

	public String getStageDescription()
	{
		return mStageDescription;
	}

	public void setStageDescription(String mStageDescription)
	{
		this.mStageDescription = mStageDescription;
	}

	public String getImagePath()
	{
		return mImagePath;
	}

	public void setImagePath(String imagePath)
	{
		this.mImagePath = imagePath;
	}

	public String getAudioFilePath()
	{
		return mAudioFilePath;
	}

	public void setAudioFilePath(String mAudioFilePath)
	{
		this.mAudioFilePath = mAudioFilePath;
	}

	public boolean isAvailable()
	{
		return mIsAvailable;
	}

	public void setIsAvailable(boolean mIsAvailable)
	{
		this.mIsAvailable = mIsAvailable;
	}

	public void setIsSelected(boolean isSelected)
	{
		mIsSelected = isSelected;
	}

	public boolean isSelected()
	{
		return mIsSelected;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * A new field has to go at the same position here and in the Parcel constructor, or every
	 * value read after it comes from the wrong bytes.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(mId);
		dest.writeInt(mOrder);
		dest.writeString(mStageName);
		dest.writeString(mStageDescription);
		dest.writeString(mImagePath);
		dest.writeString(mAudioFilePath);
		dest.writeByte((byte) (mIsAvailable ? 0x01 : 0x00));
		dest.writeByte((byte) (mIsSelected ? 0x01 : 0x00));
		dest.writeInt(mLevelId);
		dest.writeByte((byte) (mIsPurchased ? 0x01 : 0x00));
	}

	public static final Parcelable.Creator<Stage> CREATOR = new Parcelable.Creator<Stage>()
	{
		@Override
		public Stage createFromParcel(Parcel in)
		{
			return new Stage(in);
		}

		@Override
		public Stage[] newArray(int size)
		{
			return new Stage[size];
		}
	};
}
