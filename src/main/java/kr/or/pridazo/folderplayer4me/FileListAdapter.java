/*
 * Turns a list of FileItem objects into list rows that show a number, an icon, the name, the date,
 * the size and, for audio, the duration. Folders show a count of their entries, audio files show a
 * formatted length (or the size when no length is known), and images get a thumbnail that Glide
 * loads. Two fields set from outside shape each row: mCheckBoxState shows or hides every checkbox,
 * and mSelectedItemPosition picks the one row to highlight. Rows are recycled through a ViewHolder
 * kept in the view tag, and the check state is kept in each FileItem, so a reused row shows the
 * state of its current item.
 */
package kr.or.pridazo.folderplayer4me;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

import kr.or.pridazo.folderplayer4me.utils.UtilStatic;

public class FileListAdapter extends BaseAdapter {
    private static final String TAG = "FileListAdapter";

    /**
     * Held by reference, so getArrayList returns the same list the caller passed in.
     */
    private ArrayList<FileItem> mArrayList;
    private LayoutInflater mInflater;
    private Context mContext;
    private boolean mCheckBoxState = false;
    /**
     * Starts at a position beyond any likely row, so no row is highlighted until
     * setSelectedItemPosition is called.
     */
    private int mSelectedItemPosition = 10000000;
    
    public FileListAdapter(Context context, ArrayList<FileItem> arrayList) {
        mContext = context;
        mArrayList = arrayList;
        mInflater = LayoutInflater.from(context);
    }
    
    public ArrayList<FileItem> getArrayList() {
        return mArrayList;
    }
    
    public void setSelectedItemPosition(int selectedItemPosition) {
        mSelectedItemPosition = selectedItemPosition;
    }
    
    public void setCheckBoxState(boolean checked) {
        mCheckBoxState = checked;
    }
    
    @Override
    public int getCount() {
        return mArrayList.size();
    }

    @Override
    public FileItem getItem(int location) {
        return mArrayList.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change whenever items move or are removed.
        return position;
    }

    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final FileItem fItem = getItem(position);

        final View v;
        final ViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent, so the row layout's root layout parameters are not
            // applied.
            convertView = mInflater.inflate(R.layout.layout_fileitem, null);
            holder = new ViewHolder();
            holder.cb_fileitem_checked = (CheckBox)convertView.findViewById(R.id.cb_fileitem_checked);
            holder.iv_fileitem_directory = (ImageView)convertView.findViewById(R.id.iv_fileitem_directory);
            holder.tv_fileitem_number = (TextView)convertView.findViewById(R.id.tv_fileitem_number);
            holder.tv_fileitem_filename = (TextView)convertView.findViewById(R.id.tv_fileitem_filename);
            holder.tv_fileitem_date = (TextView)convertView.findViewById(R.id.tv_fileitem_date);
            holder.tv_fileitem_size = (TextView)convertView.findViewById(R.id.tv_fileitem_size);
            holder.tv_fileitem_duration = (TextView)convertView.findViewById(R.id.tv_fileitem_duration);
            
            v = convertView;
            
            // Added once per new row view; it reads its item from the checkbox tag, so after reuse
            // it updates whatever item the row shows at that moment.
            holder.cb_fileitem_checked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cButton, boolean check) {
                    holder.cb_fileitem_checked.setChecked(cButton.isChecked());
                    FileItem fItem = (FileItem)cButton.getTag();
                    fItem.setChecked(cButton.isChecked());
                    if (cButton.isChecked()) {
                        // A checked row gets WhiteSmoke and an unchecked one gets White, on the
                        // row view captured as v.
                        v.setBackgroundColor(ContextCompat.getColor(mContext, R.color.WhiteSmoke));
                    } else {
                        v.setBackgroundColor(ContextCompat.getColor(mContext, R.color.White));
                    }
                }
            }); 

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // Numbers start at 1, so position 0 shows "1".
        holder.tv_fileitem_number.setText(String.valueOf(position + 1));
        // The checkbox takes neither clicks nor focus, so touches reach the list row; its value
        // only changes through setChecked.
        holder.cb_fileitem_checked.setClickable(false);
        holder.cb_fileitem_checked.setFocusable(false);
        if (mCheckBoxState == true) {
            holder.cb_fileitem_checked.setVisibility(View.VISIBLE);
        } else {
            holder.cb_fileitem_checked.setVisibility(View.GONE);
        }

        // 파일정보
        String fName = fItem.getFileName();
        int timeLength = fItem.getTimeLength();
        File file = new File(fItem.getFilePath());
        // A recycled row may still wait for the picture of the file it showed before.
        Glide.clear(holder.iv_fileitem_directory);
        
        // A directory flag of 1 marks a folder; any other value is handled as a file.
        if (fItem.getDirectory() == 1) {
            int count = 0;
            try {
                // File.list() returns null when the path is not a readable directory; count then
                // stays 0 and the row shows "0 Items".
                String[] fileNameArray = file.list();
                if (fileNameArray != null) {
                    count = fileNameArray.length;
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            
            holder.iv_fileitem_directory.setImageResource(R.drawable.folder_72);
            holder.tv_fileitem_filename.setText(fName);
            holder.tv_fileitem_date.setText(UtilStatic.getDate(file));
            holder.tv_fileitem_size.setText(count + " Items");
            holder.tv_fileitem_duration.setVisibility(View.GONE);
        } else {
            if (UtilStatic.isAudioFile(file)) {
                holder.iv_fileitem_directory.setImageResource(R.drawable.audio_72);
                holder.tv_fileitem_duration.setVisibility(View.VISIBLE);
                // Without a positive stored length, the duration slot shows the file size instead.
                if (timeLength > 0) {
                    holder.tv_fileitem_duration.setText(UtilStatic.getTimeString(timeLength));
                } else {
                    holder.tv_fileitem_duration.setText(UtilStatic.getFileSize(file));
                }
            } else if (UtilStatic.isImageFile(file)) {
                // The image loads in the background, center-cropped and faded in, with the app
                // icon shown until it is ready.
                Glide.with(mContext)
                        .load(file)
                    .centerCrop()
                    .crossFade()
                    .placeholder(R.drawable.folderplayer4me_512)
                    .into(holder.iv_fileitem_directory);
                holder.tv_fileitem_duration.setVisibility(View.GONE);
            } else {
                holder.iv_fileitem_directory.setImageResource(R.drawable.file_72);
                holder.tv_fileitem_duration.setVisibility(View.GONE);
            }
            holder.tv_fileitem_filename.setText(fName);
            holder.tv_fileitem_date.setText(UtilStatic.getDate(file));
            holder.tv_fileitem_size.setText(UtilStatic.getFileSize(file));

        }

        // The tag is set before setChecked because setChecked can fire the listener, which reads
        // the tag; otherwise the previous item's flag would be changed.
        holder.cb_fileitem_checked.setTag(fItem);
        holder.cb_fileitem_checked.setChecked(fItem.isChecked());
        
        
        // Runs after setChecked, so this background replaces any color the checkbox listener just
        // set.
        if (position == mSelectedItemPosition) {
            convertView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.WhiteSmoke));
        } else {
            convertView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.Transparent));
        }

        return convertView;
    }


    /**
     * Caches the child views of one row so recycled rows skip findViewById; it is kept in the
     * row's tag.
     */
    static class ViewHolder {
        CheckBox cb_fileitem_checked;
        ImageView iv_fileitem_directory;
        TextView tv_fileitem_number;
        TextView tv_fileitem_filename;
        TextView tv_fileitem_date;
        TextView tv_fileitem_size;
        TextView tv_fileitem_duration;
    }
}
