/*
 * Builds one list row per ListItemModel, inflating a folder layout or a file layout depending on
 * the item's directory flag. It then fills in the title and date, and for files also the icon, a
 * check box and a readable size. Ticking a check box writes the new state back into the shared
 * model array and then calls ContentActivity.makeItemCheckedAction so the activity can react to
 * the new selection. Every call inflates a new row rather than reusing convertView.
 */
package com.lorraro.clouddrive.controllers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorraro.clouddrive.ContentActivity;
import com.lorraro.clouddrive.R;
import com.lorraro.clouddrive.models.ListItemModel;

public class ListItemAdapter extends ArrayAdapter<ListItemModel> {
  private static final String TAG = "WebDav";
  private Context context;
  private ListItemModel[] listItems;
  private ContentActivity contentActivity;
  private String url;
  
  public ListItemAdapter(Context context, ListItemModel[] listItems, String url, ContentActivity contentActivity) {
    super(context, R.layout.list_row_folder, listItems);
    this.context = context;
    this.listItems = listItems;
    this.contentActivity = contentActivity;
    this.url = url;
  }
  
  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    LayoutInflater inflater = (LayoutInflater) context.
        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    ViewHolder viewHolder = new ViewHolder();
    
    // 1. Create inflate view
    View rowView;
    // Directory rows have no image, size or check box views, so those holder fields stay null; the
    // file-only work below is guarded by the same isDirectory test.
    if(listItems[position].isDirectory()) {

        rowView = inflater.inflate(R.layout.list_row_folder, parent, false);
        // Inflate instance from XML file
        // 2. Get views from the inflated layout
        viewHolder.title = (TextView) rowView.findViewById(R.id.list_row_folder_title);
        viewHolder.date = (TextView) rowView.findViewById(R.id.list_row_folder_date);
    }
    else {
      rowView = inflater.inflate(R.layout.list_row_file, parent, false);
     // Inflate instance from XML file
     // 2. Get views from the inflated layout
      viewHolder.image = (ImageView) rowView.findViewById(R.id.list_row_file_img);
      viewHolder.title = (TextView) rowView.findViewById(R.id.list_row_file_title);
      viewHolder.date = (TextView) rowView.findViewById(R.id.list_row_file_date);
      viewHolder.size = (TextView) rowView.findViewById(R.id.list_row_file_size);
      viewHolder.cbx = (CheckBox) rowView.findViewById(R.id.list_row_file_cbx);
      // The state is set before the listener is attached, so this setChecked does not trigger
      // makeItemCheckedAction.
      if(listItems[position].isChecked()) {
      	viewHolder.cbx.setChecked(true);
      }
      else {
      	viewHolder.cbx.setChecked(false);
      }
    	// The listener captures this row's position and updates that same array element.
    	viewHolder.cbx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    		@Override
    		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    			if(isChecked) {
    				listItems[position].setChecked(true);
    			}
    			else {
    				listItems[position].setChecked(false);
    			}
    			contentActivity.makeItemCheckedAction();
    		}
    	});
    }
    
    // 3. Define viewHolder Tag
    rowView.setTag(viewHolder);
    
    // 4. Get ViewHolder back from the tag
    ViewHolder holder = (ViewHolder) rowView.getTag();
    holder.title.setText(listItems[position].getTitle());
    // A null or empty date hides the date view with GONE, so it takes no space in the row.
    if(listItems[position].getDate() != null && !listItems[position].getDate().equals("") ) {
    	holder.date.setText(listItems[position].getDate());
    }
    else {
      holder.date.setVisibility(View.GONE);
    }
    if(!listItems[position].isDirectory()) {
    	
    	// The icon is set before the size is parsed, so a bad size string still leaves the icon
    	// shown; any exception is only printed.
    	try {
    		holder.image.setBackgroundDrawable(listItems[position].
    				getImage());
    	
    		String sizeString = listItems[position].getSize();
    		// Size is read as whole bytes in int range; a null or non-numeric value throws and the
    		// size text stays unset.
    		int size = Integer.parseInt(sizeString);
    		if(size < 1024) {
    			holder.size.setText(size + " Bytes");
    		}
    		else if(size >= 1024 && size < 1024*1024) {
    			// Integer division truncates, for example 1536 shows as 1 KB and 3145728 as 3 MB.
    			size = size/1024;
    			holder.size.setText(size + " KB");
    		}
    		else if(size >= 1024*1024) {
    			size = size/(1024*1024);
    			holder.size.setText(size + " MB");
    		}
    		else {
    			holder.size.setText(size + " Bytes");
    		}
    	}catch(Exception exc) {
    		exc.printStackTrace();
    	}
    	
    }
    return rowView;
  }
  
  /**
   * Caches the row's child views and is stored as the row's tag; fields a directory row lacks stay
   * null.
   */
  private static class ViewHolder {
  	public TextView title;
  	public TextView date;
  	public ImageView image;
  	public TextView size;
  	public CheckBox cbx;
  }
}
