/*
 * Backs a ListView with ListData rows. Each row is bound to a recycled default_list_item view
 * through a ListHolder, and clicks and long clicks go to one OnItemActionListener. The sorting
 * style decides where add and addAll place new items; order is kept by insertion, so items already
 * present never move. None of the mutators call notifyDataSetChanged, so callers do that after
 * changing the contents.
 */
package com.vellemex.ghostapp.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellemex.ghostapp.R;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class ListAdapter extends BaseAdapter
{
    private LayoutInflater inflater = null;
    private ArrayList<ListData> list = new ArrayList<ListData>();
    private SortingStyle sortingStyle = SortingStyle.None;
    private OnItemActionListener itemActionListener = null;

    /**
     * The initial items are copied in the given order, without sorted insertion, even when a
     * sorting style is set.
     */
    public ListAdapter(final Context context, final List<ListData> list, final SortingStyle sortingStyle)
    {
        setSortingStyle(sortingStyle);
        this.list.addAll(list);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ListAdapter(final Context context, final List<ListData> list)
    {
        this(context, list, SortingStyle.None);
    }

    public void setOnItemActionListener(final OnItemActionListener itemActionListener)
    {
        this.itemActionListener = itemActionListener;
    }

    public int getCount()
    {
        return this.list.size();
    }

    public ListData getItem(int position)
    {
        return this.list.get(position);
    }

    /**
     * Ids are positions, so they shift whenever an item is inserted or removed.
     */
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * With a sorting style, each item goes through add so it lands in order; with None, the batch
     * is appended as is.
     */
    public void addAll(final List<ListData> list)
    {
        if (this.sortingStyle == SortingStyle.None)
        {
            this.list.addAll(list);
        }
        else
        {
            for(final ListData item : list)
            {
                add(item);
            }
        }
    }

    public void clear()
    {
        this.list.clear();
    }

    /**
     * Linear insertion: the new item goes before the first existing item it sorts ahead of, or at
     * the end if there is none. ByTitle and ByAdditional ignore case and ascend, and items with
     * equal keys keep their arrival order.
     */
    public void add(final ListData item)
    {
        if (this.sortingStyle == SortingStyle.None)
        {
            this.list.add(item);
        }
        else if (this.sortingStyle == SortingStyle.ByTitle)
        {
            int insertPos = this.list.size();
            for(int i=0; i<this.list.size(); i++)
            {
                int res = item.title.compareToIgnoreCase(this.list.get(i).title);
                if(res < 0)
                {
                    insertPos = i;
                    break;
                }
            }

            add(insertPos, item);
        }
        else if (this.sortingStyle == SortingStyle.ByAdditional)
        {
            int insertPos = this.list.size();
            for(int i=0; i<this.list.size(); i++)
            {
                int res = item.additional.compareToIgnoreCase(this.list.get(i).additional);
                if(res < 0)
                {
                    insertPos = i;
                    break;
                }
            }

            add(insertPos, item);
        }
        else if (this.sortingStyle == SortingStyle.BySortObject)
        {
            // BySortObject descends: the item goes before the first smaller key. Example: keys [5,
            // 3] and a new 4 give a negative result against 5 and a positive one against 3, so
            // insertPos is 1 and the list becomes [5, 4, 3].
            int insertPos = this.list.size();
            for(int i=0; i<this.list.size(); i++)
            {
                int res = item.sortObject.compareTo(this.list.get(i).sortObject);
                if(res > 0)
                {
                    insertPos = i;
                    break;
                }
            }

            add(insertPos, item);
        }
    }

    public void remove(int index)
    {
        this.list.remove(index);
    }

    public void add(int position, final ListData item)
    {
        this.list.add(position, item);
    }

    /**
     * Subviews are looked up only when a fresh view is inflated; a recycled view gets its
     * ListHolder back from the tag.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        ListHolder holder = null;
        if(view == null)
        {
            view = inflater.inflate(R.layout.default_list_item, parent, false);
            holder = new ListHolder();
            holder.textAvatar = (TextView) view.findViewById(R.id.text_avatar);
            holder.avatar = (ImageView) view.findViewById(R.id.avatar);
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.subtitle = (TextView) view.findViewById(R.id.subtitle);
            holder.additional = (TextView) view.findViewById(R.id.additional);
            holder.badge = (TextView) view.findViewById(R.id.badge);
            holder.itemLayout = view.findViewById(R.id.default_list_item_container);
            view.setTag(holder);
        }
        else
        {
            holder = (ListHolder) view.getTag();
        }

        final ListData item = this.list.get(position);

        final String textAvatarText = Utils.getTextAvatarText(item.title);
        holder.textAvatar.setText(textAvatarText);
        if(item.icon == null)
        {
            holder.avatar.setVisibility(View.INVISIBLE);
        }
        else
        {
            holder.avatar.setVisibility(View.VISIBLE);
            holder.avatar.setImageBitmap(item.icon);
        }

        if(item.title != null)
        {
            holder.title.setText(Html.fromHtml(item.title));
        }

        if(item.subtitle != null && item.subtitle.length() > 0)
        {
            holder.subtitle.setVisibility(View.VISIBLE);
            holder.subtitle.setText(Html.fromHtml(item.subtitle));
        }
        else
        {
            holder.subtitle.setVisibility(View.GONE);
        }

        if(item.additional != null)
        {
            holder.additional.setText(Html.fromHtml(item.additional));
        }
        else
        {
            holder.additional.setText("");
        }

        // A null badge or the string "0" hides the badge completely.
        if(item.badge == null || item.badge.equals("0"))
        {
            holder.badge.setVisibility(View.GONE);
        }
        else
        {
            holder.badge.setText(Html.fromHtml(item.badge));
            holder.badge.setVisibility(View.VISIBLE);
        }

        // Listeners are replaced on every bind, so a recycled view acts on the item it now shows.
        // itemActionListener is read at click time, so setting it later still takes effect. With
        // no listener, a long click returns false and is not consumed.
        holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                return itemActionListener != null ? itemActionListener.onItemLongClickListener(v, item) : false;
            }
        });

        holder.itemLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (itemActionListener != null)
                {
                    itemActionListener.onItemClickListener(v, item);
                }
            }
        });

        return view;
    }

    /**
     * Returns the live backing list; changes made through it bypass the sorting style.
     */
    public ArrayList<ListData> getList()
    {
        return list;
    }

    /**
     * Affects only later add calls; items already in the list are not reordered.
     */
    public void setSortingStyle(final SortingStyle sortingStyle)
    {
        this.sortingStyle = sortingStyle;
    }

    public enum SortingStyle
    {
        None,
        ByTitle,
        ByAdditional,
        BySortObject
    }

    private class ListHolder
    {
        View itemLayout = null;
        TextView textAvatar = null;
        ImageView avatar = null;
        TextView title = null;
        TextView subtitle = null;
        TextView additional = null;
        TextView badge = null;
    }

    public interface OnItemActionListener
    {
        void onItemClickListener(View v, final ListData item);
        boolean onItemLongClickListener(View v, final ListData item);
    }

    /**
     * Row model whose identity is the id alone: equals and hashCode ignore the display fields, so
     * two rows with the same id match in contains or remove.
     */
    public static class ListData
    {
        public String id = null;

        public int drawableId = R.drawable.ic_default_contact;

        public String title = "";
        public String subtitle = "";
        public String additional = "";

        public Bitmap icon = null;

        public String badge = null;

        public Comparable sortObject = null;

        /**
         * A null or empty id is rejected with InvalidParameterException.
         */
        public ListData(final String id)
        {
            if(id == null || id.isEmpty())
            {
                throw new InvalidParameterException("ListData item ID cannot be empty");
            }
            this.id = id;
        }

        /**
         * The copy shares the same Bitmap and sortObject references instead of duplicating them.
         */
        public ListData clone()
        {
            ListData clone = new ListData(this.id);
            clone.title = this.title;
            clone.subtitle = this.subtitle;
            clone.additional = this.additional;
            clone.drawableId = this.drawableId;
            clone.icon = this.icon;
            clone.sortObject = this.sortObject;
            return clone;
        }

        @Override
        public boolean equals(Object o)
        {
            ListData item = (ListData) o;
            return this.id.equals(item.id);
        }

        @Override
        public int hashCode()
        {
            return this.id.hashCode();
        }
    }
}
