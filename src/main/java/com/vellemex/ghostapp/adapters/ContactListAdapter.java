/*
 * Feeds contact rows to a list view and keeps a letter-to-row map for a quick-scroll alphabet
 * track. Contacts enter through the constructor, add and addAll and leave through either remove.
 * Each of those calls rebuilds the letter map, so quick-scroll jumps follow the current order.
 * getView binds recycled rows through a cached holder and wires taps to listeners set from
 * outside: select, approve, ignore, delete, chat and email. A tap can also slide a row aside to
 * show its menu, and that state lives on each ContactData so it survives view recycling. Rows
 * awaiting confirmation sit at the top and are left out of the letter map.
 */
package com.vellemex.ghostapp.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.andraskindler.quickscroll.Scrollable;
import com.vellemex.ghostapp.R;
import com.vellemex.ghostapp.common.Constants;
import com.vellemex.ghostapp.common.ContactDataComparator;
import com.vellemex.ghostapp.common.Utils;
import com.vellemex.ghostapp.contacts.ContactInfo;
import com.vellemex.ghostapp.contacts.interfaces.ContactActionListener;
import com.vellemex.ghostapp.contacts.interfaces.OnContactContextMenuListener;
import com.vellemex.ghostapp.fragments.ContactsFragment;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ContactListAdapter extends BaseAdapter implements Scrollable {

    private Context context = null;
    private LayoutInflater inflater = null;
    private ArrayList<ContactData> list = new ArrayList<>();
    /**
     * Keys are upper-case first letters and values are row positions. After each rebuild every
     * character of CONTACTS_ALPHABET has a key, which getScrollPosition relies on when it unboxes.
     */
    private Map<Character, Integer> delimiterIndexMap = new HashMap<>();
    /**
     * Read only by add and addAll, so changing it never reorders rows already in the list.
     */
    private SortingStyle sortingStyle = SortingStyle.None;
    private ContactActionListener contactActionListener = null;
    private OnContactContextMenuListener contactContextMenuListener = null;
    /**
     * When set, a row tap selects the contact instead of sliding the row menu open or shut.
     */
    private ContactsFragment.OnContactSelectListener contactClickHandler = null;
    private Comparator<ContactData> contactDataComparator = new ContactDataComparator();
    /**
     * Read only by onConfigurationChanged, so it must be set before that is called.
     */
    private ViewGroup alphabetTrack = null;

    public ContactListAdapter(Context context, List<ContactData> list) {
        this(context, list, SortingStyle.None);
    }

    public ContactListAdapter(Context context, List<ContactData> list, SortingStyle sortingStyle) {
        // The initial list is stored in the order given even with ByTitle; sorting is only
        // applied by later add or addAll calls. The letter index covers it from the start.
        setSortingStyle(sortingStyle);
        this.list.addAll(list);
        updateAlphabetIndexMap();
        this.context = context;
        // getView inflates every new row through this inflater.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setOnContactMenuListener(OnContactContextMenuListener listener) {
        contactContextMenuListener = listener;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public ContactData getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Derived from the contact id's string hash, so a contact keeps its row ID when rows shift
        // after sorting or inserts.
        return list.get(position).hashCode();
    }

    public void addAll(List<ContactData> items) {
        list.addAll(items);
        // The whole list is sorted, pending rows included, so where they end up depends on
        // ContactDataComparator.
        if(sortingStyle == SortingStyle.ByTitle)
            Collections.sort(list, contactDataComparator);
        updateAlphabetIndexMap();
    }

    public void clear() {
        // The letter map is left as it was; the next add, addAll or remove rebuilds it.
        list.clear();
    }

    public void add(ContactData item) {
        // Items awaiting confirmation go to the top and skip sorting; the letter index moves
        // down past them.
        if (item.confirmationIsRequired) {
            list.add(0, item);
            updateAlphabetIndexMap();
        } else {
            // With no sorting the new row goes last; otherwise it is appended and the whole list
            // is sorted again.
            if(sortingStyle == SortingStyle.None)
                list.add(item);
            else {
                list.add(item);
                Collections.sort(list, contactDataComparator);
            }
            updateAlphabetIndexMap();
        }
    }

    /**
     * Rebuilds delimiterIndexMap from scratch. For [pending P, Anna, Adam, Bob], startPosition
     * becomes 1, A maps to 1 and B to 3, because Adam shares Anna's letter.
     */
    private void updateAlphabetIndexMap() {
        int startPosition = 0;
        if (!list.isEmpty()) {
            // Skips only the leading run of pending rows; a pending row lower down takes part in
            // the letter scan like any other.
            while (startPosition < list.size() && list.get(startPosition).confirmationIsRequired)
                startPosition++;
        }

        String currentDelimiter = "";
        delimiterIndexMap.clear();
        for (int i = startPosition; i < list.size(); i++) {
            // A new entry is made only when the upper-cased first character differs from the
            // previous row's. For sorted input, each letter therefore keeps its first position.
            // A row with no name claims no letter.
            if (!list.get(i).name.isEmpty() && !currentDelimiter.equals(String.valueOf(list.get(i).name.toUpperCase(Locale.getDefault()).charAt(0)))) {
                // For unsorted input a letter that returns later overwrites its entry. In [Anna,
                // Bob, Alice], A maps first to 0 and then to 2.
                char startsWith = Character.toUpperCase(list.get(i).name.charAt(0));
                delimiterIndexMap.put(startsWith, i);
                currentDelimiter = String.valueOf(startsWith);
            }
        }

        // Letters without contacts point to the position of the previous present letter
        char[] alphabet = Constants.CONTACTS_ALPHABET.toCharArray();
        // Starting at 0 sends letters that come before the first present letter to the top row,
        // even when that row is a pending one.
        int prevDelimiterIndex = 0;
        for (char character : alphabet) {
            if (delimiterIndexMap.containsKey(character))
                prevDelimiterIndex = delimiterIndexMap.get(character);
            else {
                // Example: if B maps to 3 and the next alphabet letter is absent, that letter also
                // maps to 3.
                delimiterIndexMap.put(character, prevDelimiterIndex);
            }
        }
    }

    public void remove(int index) {
        // ArrayList.remove throws IndexOutOfBoundsException for an index outside 0 to size minus
        // 1.
        list.remove(index);
        updateAlphabetIndexMap();
    }

    public void remove(String id) {
        for (ContactData contact : list) {
            // Only the first row with this id is removed. The break is needed because changing the
            // list inside a for-each loop makes the next step throw
            // ConcurrentModificationException.
            if (contact.id.equals(id)) {
                list.remove(contact);
                updateAlphabetIndexMap();
                break;
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ContactData item = list.get(position);
        ContactHolder holder = null;
        final View v;

        // A recycled row already carries its holder as a tag, so the findViewById lookups run once
        // per inflated view.
        if (convertView == null) {
            v = inflater.inflate(R.layout.item_contact, parent, false);
            holder = new ContactHolder(v);
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (ContactHolder) v.getTag();
        }
        // A null name leaves whatever title the recycled view showed before. Html.fromHtml renders
        // any markup in the name.
        if (item.name != null) {
            holder.title.setText(Html.fromHtml(item.name));
        }

        // The bitmap avatar and the text avatar exclude each other, and both visibilities are set
        // because a recycled view may show either one.
        if (item.avatarIcon != null) {
            holder.avatarView.setVisibility(View.VISIBLE);
            holder.textAvatar.setVisibility(View.GONE);
            holder.avatarView.setImageBitmap(item.avatarIcon);
        } else {
            holder.avatarView.setVisibility(View.GONE);
            holder.textAvatar.setVisibility(View.VISIBLE);
            holder.textAvatar.setText(Utils.getTextAvatarText(item.name));
        }

        if (item.statusText != null && !item.statusText.isEmpty()) {
            holder.textStatus.setVisibility(View.VISIBLE);
            holder.textStatus.setText(item.statusText);
        } else {
            holder.textStatus.setVisibility(View.GONE);
        }

        if (item.status == ContactInfo.Status.Online) {
            holder.onlineStatus.setText(R.string.online);
            holder.onlineStatus.setTextColor(ContextCompat.getColor(context, R.color.gm_text_dark));
            holder.title.setTextColor(ContextCompat.getColor(context, R.color.gm_blue_light));
        } else {
            holder.onlineStatus.setText(R.string.offline);
            holder.onlineStatus.setTextColor(ContextCompat.getColor(context, R.color.gm_list_additional));
            holder.title.setTextColor(ContextCompat.getColor(context, R.color.gm_list_additional));
        }

        // Restores the slide state without animation, since a recycled view may still carry
        // another contact's translation.
        if (item.isContactMenuOpened) {
            changeViewTranslation(holder.contactItemLayout, -holder.contactMenuLayout.getMeasuredWidth(),
                    context.getResources().getDimension(R.dimen.default_z_transition), false);
        } else {
            changeViewTranslation(holder.contactItemLayout, 0, 0, false);
        }

        holder.onlineStatus.setVisibility(item.confirmationIsRequired ? View.GONE : View.VISIBLE);
        holder.ignoreApproveLayout.setVisibility(item.confirmationIsRequired ? View.VISIBLE : View.GONE);

        // Approve and ignore handlers are bound only for pending rows, whose approve and ignore
        // layout is the only one shown.
        if (item.confirmationIsRequired) {
            holder.approveView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (contactActionListener != null) {
                        contactActionListener.approveContact(item.id);
                    }
                }
            });
            holder.ignoreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (contactActionListener != null) {
                        contactActionListener.ignoreContact(item.id);
                    }
                }
            });
        }

        final ContactHolder holderFinal = holder;
        holderFinal.contactItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contactClickHandler != null) {
                    contactClickHandler.onContactSelected(item.id);
                } else if (((holderFinal.contactItemLayout.getTranslationX()) == 0)) {
                    changeViewTranslation(holderFinal.contactItemLayout, -holderFinal.contactMenuLayout.getMeasuredWidth(),
                            context.getResources().getDimension(R.dimen.default_z_transition), true);
                    item.isContactMenuOpened = true;
                } else {
                    changeViewTranslation(holderFinal.contactItemLayout, 0, 0, true);
                    item.isContactMenuOpened = false;
                }
            }
        });

        holderFinal.contactItemLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The popup holds a single delete entry. Returning true consumes the long press,
                // so the click handler does not also fire.
                PopupMenu popupMenu = new PopupMenu(context, view, Gravity.CENTER);
                popupMenu.getMenu().add(R.string.delete);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if (contactActionListener != null) {
                            contactActionListener.deleteContact(item.id);
                        }
                        return true;
                    }
                });
                popupMenu.show();
                return true;
            }
        });

        holder.chatIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // There is no null check, so setOnContactMenuListener must be called before a chat
                // or email icon can be tapped.
                contactContextMenuListener.onChatLaunchRequired(item);
                closeAllContactMenus();
            }
        });

        holder.emailIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                contactContextMenuListener.onEmailLaunchRequired(item);
                closeAllContactMenus();
            }
        });

        return v;
    }

    /**
     * Clears only the flags. Rows that are showing do not move until getView binds them again.
     */
    private void closeAllContactMenus() {
        for (ContactData contact : list)
            contact.isContactMenuOpened = false;
    }

    @SuppressLint("NewApi")
	private void changeViewTranslation(View contactItemLayout, float translation, float zTranslation, boolean isAnimated) {
        try {
            if (isAnimated) {
                ViewPropertyAnimator animator = contactItemLayout.animate().translationX(translation);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    animator.translationZ(zTranslation);
            } else {
                contactItemLayout.setTranslationX(translation);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    contactItemLayout.setTranslationZ(zTranslation);
            }
        } catch (NoClassDefFoundError e) {
        }
    }

    /**
     * Returns the live list, so changes made through it skip the letter map rebuild.
     */
    public ArrayList<ContactData> getList() {
        return list;
    }

    public void setSortingStyle(SortingStyle sortingStyle) {
        this.sortingStyle = sortingStyle;
    }

    @Override
    public String getIndicatorForPosition(int childposition, int groupposition) {
        // childposition indexes CONTACTS_ALPHABET and yields a one-character label; an index past
        // the end throws StringIndexOutOfBoundsException.
        return Constants.CONTACTS_ALPHABET.substring(childposition, childposition + 1);
    }

    @Override
    public int getScrollPosition(int childposition, int groupposition) {
        // Never null after a rebuild, because every alphabet character is filled in.
        return delimiterIndexMap.get(Constants.CONTACTS_ALPHABET.charAt(childposition));
    }

    public enum SortingStyle {
        None,
        ByTitle
    }

    private class ContactHolder {
        TextView title = null;
        TextView textStatus = null;
        TextView onlineStatus = null;
        ImageView avatarView = null;
        ImageView chatIcon = null;
        ImageView emailIcon = null;
        TextView textAvatar = null;
        View ignoreApproveLayout = null;
        View ignoreView = null;
        View approveView = null;
        View contactMenuLayout = null;
        View contactItemLayout = null;

        public ContactHolder(View v) {
            title = (TextView) v.findViewById(R.id.contactName);
            approveView = v.findViewById(R.id.approveView);
            ignoreView = v.findViewById(R.id.ignoreView);
            ignoreApproveLayout = v.findViewById(R.id.approveIgnareLayout);
            textStatus = (TextView) v.findViewById(R.id.statusTextView);
            onlineStatus = (TextView) v.findViewById(R.id.onlineStatusTextView);
            avatarView = (ImageView) v.findViewById(R.id.avatar);
            chatIcon = (ImageView) v.findViewById(R.id.chatContactButton);
            emailIcon = (ImageView) v.findViewById(R.id.emailContactButton);
            textAvatar = (TextView) v.findViewById(R.id.textAvatar);
            contactMenuLayout = v.findViewById(R.id.contactMenuLayout);
            contactItemLayout = v.findViewById(R.id.contactItemlayout);
        }
    }

    /**
     * A contact's identity is its id alone. equals and hashCode both use it, so getItemId and
     * remove(String) match by id.
     */
    public static class ContactData {
        public String id = null;
        public String name = "";
        public String statusText = "";
        public ContactInfo.Status status = ContactInfo.Status.Offline;
        public Bitmap avatarIcon = null;
        public boolean confirmationIsRequired = false;
        public boolean isContactMenuOpened = false;
        public Comparable sortObject = null;

        /**
         * Rejects a null or empty id with InvalidParameterException, so every instance has an id
         * that equals and hashCode can use without a null check.
         */
        public ContactData(String id) {
            if (id == null || id.isEmpty()) {
                throw new InvalidParameterException("ListData item ID cannot be empty");
            }
            this.id = id;
        }

        @Override
        public ContactData clone() {
            // Copies id, name, status text, status and the avatar reference; the Bitmap itself is
            // shared. The confirmation flag, the menu flag and sortObject return to their
            // defaults.
            ContactData newItem = new ContactData(id);
            newItem.name = name;
            newItem.statusText = statusText;
            newItem.status = status;
            newItem.avatarIcon = avatarIcon;

            return newItem;
        }

        @Override
        public boolean equals(Object object) {
            // The argument is cast without a type check, so callers must pass a ContactData.
            ContactData listData = (ContactData) object;
            return id.equals(listData.id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }

    public void setContactActionListener(ContactActionListener confirmContactActionListener) {
        contactActionListener = confirmContactActionListener;
    }

    public void setAlphabetViewsContainer(ViewGroup viewContainer) {
        alphabetTrack = viewContainer;
    }

    /**
     * With the short alphabet, every odd-indexed child of the track (1, 3, 5 and so on) is hidden;
     * otherwise all of them are shown. The cast requires the track to be a LinearLayout.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (Constants.getAlphabet(newConfig).equals(Constants.CONTACTS_ALPHABET_SHORT)) {
            for (int i = 1; i < alphabetTrack.getChildCount(); i+=2) {
                alphabetTrack.getChildAt(i).setVisibility(View.GONE);
            }
        } else {
            for (int i = 1; i < alphabetTrack.getChildCount(); i+=2) {
                alphabetTrack.getChildAt(i).setVisibility(View.VISIBLE);
            }
        }
        ((LinearLayout)alphabetTrack).setWeightSum(Constants.getAlphabet(newConfig).length());

        updateAlphabetIndexMap();
        // postInvalidate schedules a redraw and can be called from any thread.
        alphabetTrack.postInvalidate();
    }

    /**
     * Passing null brings back the tap-to-slide row menu.
     */
    public void setOnContactSelectHandler(ContactsFragment.OnContactSelectListener listener) {
        contactClickHandler = listener;
    }
}
