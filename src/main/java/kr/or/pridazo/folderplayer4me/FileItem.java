/*
 * Keeps one listing entry's values and carries them across a Parcel, where the Parcel constructor
 * reads the fields in exactly the order writeToParcel writes them: position, path, name, time
 * length, directory, checked. After construction only the time length and the checked mark can
 * change, so an item can be built before its length is known and be marked for selection later.
 */
package kr.or.pridazo.folderplayer4me;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of a folder listing and of the playing list. directory is 1 for a folder and 0 for a
 * file; position is the index in listFiles order. Parcelable, so the list travels to PlayerService
 * as an intent extra.
 */
public class FileItem implements Parcelable {
    private int mPosition;
    private String mFilePath;
    private String mFileName;
    private int mTimeLength;
    private int mDirectory;
    /**
     * Starts unchecked for every item built by the public constructor; only the Parcel constructor
     * can restore true, so an item rebuilt from a parcel keeps its selection mark.
     */
    private boolean mChecked = false;

    public FileItem(int position, String filePath, String fileName, int timeLength, int directory) {
        mPosition = position;
        mFilePath = filePath;
        mFileName = fileName;
        mTimeLength = timeLength;
        mDirectory = directory;
    }

    /**
     * Must read in the same order as writeToParcel writes; a swapped read would shift every later
     * field, for example putting the name into the path.
     */
    protected FileItem(Parcel in) {
        mPosition = in.readInt();
        mFilePath = in.readString();
        mFileName = in.readString();
        mTimeLength = in.readInt();
        mDirectory = in.readInt();
        // The boolean travels as an int, so only the value 1 reads back as checked and any other
        // value reads as unchecked.
        mChecked = in.readInt() == 1;
    }

    /**
     * Parcel calls this to rebuild single items and arrays of items on the receiving side.
     */
    public static final Creator<FileItem> CREATOR = new Creator<FileItem>() {
        @Override
        public FileItem createFromParcel(Parcel in) {
            return new FileItem(in);
        }

        @Override
        public FileItem[] newArray(int size) {
            return new FileItem[size];
        }
    };

    public int getPosition() {
        return mPosition;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public String getFileName() {
        return mFileName;
    }

    public int getTimeLength() {
        return mTimeLength;
    }

    /**
     * The only setter besides setChecked, so a length learned later can be filled in without
     * rebuilding the item.
     */
    public void setTimeLength(int timeLength) {
        mTimeLength = timeLength;
    }

    public int getDirectory() {
        return mDirectory;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mPosition);
        dest.writeString(mFilePath);
        dest.writeString(mFileName);
        dest.writeInt(mTimeLength);
        dest.writeInt(mDirectory);
        // Written as 1 or 0 to match the int read in the Parcel constructor.
        dest.writeInt(mChecked ? 1 : 0);
    }
}
