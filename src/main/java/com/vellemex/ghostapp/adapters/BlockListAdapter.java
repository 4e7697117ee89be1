/*
 * Backs a list of blocked contacts held in memory, adding only contacts whose id is not already
 * present and refreshing the view only when the list changed. Each row shows the contact's best
 * name and a delete control. Pressing that control hands the row's contact to the listener set
 * through setOnItemDeleteButtonPressedListener, which must be set before any press. The adapter
 * never removes the item itself, so the listener is expected to call deleteItem.
 */
package com.vellemex.ghostapp.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellemex.ghostapp.R;
import com.vellemex.ghostapp.contacts.ContactInfo;

import java.util.ArrayList;
import java.util.List;

public class BlockListAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;

	private List<ContactInfo> blockedContactsList = null;

	private ItemDeleteButtonPressedListener itemDeleteButtonPressedListener = null;
	
	public BlockListAdapter(Context context) {
		blockedContactsList = new ArrayList<ContactInfo>();
		inflater = LayoutInflater.from(context);
	}

	public void setOnItemDeleteButtonPressedListener(ItemDeleteButtonPressedListener listener) {
		itemDeleteButtonPressedListener = listener;
	}


	/**
	 * Duplicates are judged by contact id with equals, not by object identity, scanning the whole
	 * list.
	 */
	private boolean isExist(String contactId) {
		boolean result = false;
		for (ContactInfo contactInfo:blockedContactsList) {
			if (contactInfo.getContactId().equals(contactId)) {
				result = true;
				break;
			}
		}
		return result;
	}

	public void addItem(ContactInfo contactInfo) {
		if (!isExist(contactInfo.getContactId())) {
			blockedContactsList.add(contactInfo);
			notifyDataSetChanged();
		}
	}

	/**
	 * Removal relies on ContactInfo equality rather than the id check used when adding, and
	 * notifies even if nothing was removed.
	 */
	public void deleteItem(ContactInfo contactInfo) {
		blockedContactsList.remove(contactInfo);
		notifyDataSetChanged();
	}

	/**
	 * Later entries in the same batch see earlier additions, so repeated ids within the input are
	 * also skipped; one notification covers the whole batch.
	 */
	public void addItems(List<ContactInfo> contactInfoList) {
		boolean needToNotify = false;
		for (ContactInfo contactInfo:contactInfoList) {
			if (!isExist(contactInfo.getContactId())) {
				blockedContactsList.add(contactInfo);
				needToNotify = true;
			}
		}
		if (needToNotify) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Returns the backing list itself, so edits through it skip the duplicate check and the
	 * notification.
	 */
	public List<ContactInfo> getDataList() {
		return blockedContactsList;
	}

	@Override
	public int getCount() {
		return blockedContactsList.size();
	}

	@Override
	public Object getItem(int position) {
		return blockedContactsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when earlier rows are removed.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A recycled view keeps its holder and click listener; only the text and tag are rebound
		// below.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.settings_blocklist_item, null);
			holder = new ViewHolder();
			holder.contactName = (TextView) convertView.findViewById(R.id.contactNameTextView);
			holder.deleteView = convertView.findViewById(R.id.deleteView);
			holder.deleteView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					itemDeleteButtonPressedListener.onContactDelete((ContactInfo)v.getTag());
				}
			});
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.contactName.setText(blockedContactsList.get(position).getBestName());
		// The tag carries the current contact, letting the one listener per view report the right
		// contact after recycling.
		holder.deleteView.setTag(blockedContactsList.get(position));
		return convertView;
	}

	private class ViewHolder {
		View deleteView = null; 
		TextView contactName = null;
	}


	public interface ItemDeleteButtonPressedListener {
		public void onContactDelete(ContactInfo contactInfo);
	}
}
