/*
 * Binds a list of NotificationInfo entries in which each entry's app-open counter selects its row
 * layout: 0 gives a notification row, 1 a date header, and any other value a footer. allItems
 * holds the full data and displayedItems the rows being shown; the filter builds a new list from
 * allItems and publishResults swaps it in and refreshes the list. Matching ignores case across
 * description, date, lat/lng text and long date, and header entries with no matching notification
 * below them are dropped.
 */
package com.vallerio.notificationhub.adapter;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallerio.notificationhub.MyApplication;
import com.vallerio.notificationhub.R;
import com.vallerio.notificationhub.model.NotificationInfo;
import com.vallerio.notificationhub.util.NotificationHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/*
 * Notification adapter for listing.
 * pass the context and data to be bind with listview/
 */
public class NotificationListAdapter extends BaseAdapter implements Filterable {
	
	private Context context;
	/**
	 * The full data set; the filter searches it, and an empty query makes it the displayed list
	 * again.
	 */
	private List<NotificationInfo> allItems;
	/**
	 * Starts as the same list as allItems, so removeItem also removes from allItems until a
	 * non-empty filter replaces this with a new list.
	 */
	private List<NotificationInfo> displayedItems;
	private LayoutInflater inflater;
	private NotificationHelper iconLoader;
	private NotificationFilter filter;

	/*
	* creates the adapter and its filter
	*/
	public NotificationListAdapter(Context context, List<NotificationInfo> items) {
		this.context = context;
		this.allItems = items;
		this.displayedItems = allItems;
		this.iconLoader = new NotificationHelper();
        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Builds the filter now; getFilter creates it only once and returns the same object
		// afterwards.
		getFilter();
	}

    public NotificationInfo getNotification(int index) {
        return (displayedItems != null) ? displayedItems.get(index) : null;
    }

    public void removeItem(int index){
        displayedItems.remove(index);
    }

    @Override
	public int getCount() {
        return (displayedItems != null) ? displayedItems.size() : 0;
	}

	@Override
	public Filter getFilter() {
		if(filter == null)
			filter = new NotificationFilter();
		return filter;
	}

	@Override
	public Object getItem(int i) {
		return getNotification(i);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
    public int getViewTypeCount() {
        return 3; // notification row, header row and load-more footer
    }

	@Override
    public int getItemViewType(int position) {
		// The counter value is the view type, so it must be 0, 1 or 2 to stay below
		// getViewTypeCount, which ListView requires when it recycles rows by type.
		return displayedItems.get(position).getAppOpenCounter();
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        NotificationRowHolder holder;
		// ListView hands back only a convertView of the same view type, so the holder in a
		// recycled row has the fields this type needs.
		if(row == null){
			holder = new NotificationRowHolder();

			if(getItemViewType(position) == 0) {
				row = inflater.inflate(R.layout.notification_list_row, null);
				holder.titleView = (TextView) row.findViewById(R.id.txt_msg_title);
				holder.messageView = (TextView) row.findViewById(R.id.txt_msg);
				holder.timeView = (TextView) row.findViewById(R.id.txt_time);
				holder.icon = (ImageView)row.findViewById(R.id.app_icon);
			} else if(getItemViewType(position) == 1) {
				row = inflater.inflate(R.layout.notification_header_list_row, null);
				holder.headerView = (TextView)row.findViewById(R.id.textSeparator);
			} else {
				// Footer rows keep an empty holder, and nothing is bound to them below.
				row = inflater.inflate(R.layout.load_more_footer, null);
			}
			row.setTag(holder);
		}else {
			holder = (NotificationRowHolder)row.getTag();
		}

		NotificationInfo item = displayedItems.get(position);
		if(getItemViewType(position) == 0){
			holder.titleView.setText(item.getDescription());
			// The time column is parsed from getShortDate, which must hold epoch milliseconds as a
			// decimal string or Long.valueOf throws NumberFormatException.
			holder.messageView.setText(item.getDate());
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(Long.valueOf(item.getShortDate()));
			String time = MyApplication.timeFormat.format(cal.getTime());
			holder.timeView.setText(time);

            // Cleared on every bind so that a recycled row does not keep the grey filter from an
            // earlier item.
            holder.icon.clearColorFilter();
            // The icon is looked up by passing item.getTitle() as the key to getAppIcon.
            holder.icon.setImageBitmap(iconLoader.getAppIcon(context, item.getTitle()));

			// An interaction time of zero gives a bold title and a full-colour icon. Any other
			// value gives a normal title and an icon turned grey by a saturation of 0.
			if(item.getInteractionTime() == 0) {
				holder.titleView.setTypeface(null, Typeface.BOLD);
			}
			else{
				holder.titleView.setTypeface(null, Typeface.NORMAL);
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                holder.icon.setColorFilter(filter);
			}
		}
		else if(getItemViewType(position) == 1) {
            // Headers show the stored long-date text when it is present; otherwise the day is
            // formatted from the short-date milliseconds.
            if (item.getLongDate() == null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(Long.valueOf(item.getShortDate()));
                String date = MyApplication.dayFullDateFormat.format(calendar.getTime());
                holder.headerView.setText(date);
            } else {
                holder.headerView.setText(item.getLongDate());
            }
		}
		return row;
    }

	private static class NotificationRowHolder {
        TextView titleView;
		TextView messageView;
		TextView timeView;
		TextView headerView;
		ImageView icon;
	}

	private class NotificationFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence search) {
			final FilterResults oReturn = new FilterResults();
			final String query = search.toString().toLowerCase();
			// An empty query returns allItems itself, so displayedItems points at the full list
			// again.
			if (search.length() > 0) {
				final List<NotificationInfo> results = new ArrayList<>();
                // Counts the items seen so far, so it equals allItems.size() on the last item.
                int i = 0;
				for (NotificationInfo notification : allItems) {
                    i++;
                    String longDate = "";
                    if(notification.getLongDate() != null)longDate = notification.getLongDate().toLowerCase();
					// Fields and the search text are both lower-cased, so matching ignores case.
					// Headers (type 1) are always added.
					if (notification.getDescription().toLowerCase().contains(query) ||
                            notification.getDate().toLowerCase().contains(query)||
                            notification.getLatLng().toLowerCase().contains(query)||
                            longDate.contains(query) || notification.getAppOpenCounter() == 1) {
						results.add(notification);
                        // Two adjacent headers mean the earlier one matched nothing, so it is
                        // removed. Example: header A, header B, match X gives [A], then [A, B] cut
                        // to [B], then [B, X].
                        if(results.size() > 1
                                && results.get(results.size()-2).getAppOpenCounter() == 1
                                && results.get(results.size()-1).getAppOpenCounter() == 1){
                            results.remove(results.size()-2);
                        }
					} else {
                        // On the last item, a non-match would leave a header at the end with
                        // nothing under it, so that header is removed.
                        if(allItems.size() == i
                                && results.get(results.size()-1).getAppOpenCounter() == 1){
                            results.remove(results.size()-1);
                        }
                    }
				}
				oReturn.count = results.size();
				oReturn.values = results;
			} else {
				oReturn.count = allItems.size();
				oReturn.values = allItems;
			}
			return oReturn;
		}
		@Override
		protected void publishResults(CharSequence search, Filter.FilterResults results) {
			displayedItems = (List<NotificationInfo>)results.values;
			notifyDataSetChanged();
		}
	}

}
