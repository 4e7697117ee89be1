/*
 * A RecyclerView adapter that lists the mails of one mailbox, newest first, and adds one extra row
 * at the end that can show a progress spinner. Callers add, refresh and remove mails by uuid
 * through insertEmail, updateIfExist and delete. Each mail is wrapped in EmailListData, which
 * works out the sender or recipient text, date, preview body and attachment flag once, so binding
 * only copies prepared values into the row's views. User actions reach the caller through
 * Listener: a tap on a row, the last mail being bound, and a long-press popup choice turned into
 * an Operation.
 */
package com.vellemex.ghostapp.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vellemex.ghostapp.R;
import com.vellemex.ghostapp.common.HtmlTagHandler;
import com.vellemex.ghostapp.common.Utils;
import com.vellemex.ghostapp.sdk.ClientTypes;
import com.vellemex.ghostapp.sdk.Mail;

import java.util.Vector;

/**
 * Every row, the footer included, uses the same layout and holder type; the footer is told apart
 * only by its position being equal to mails.size().
 */
public class EmailListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Kept sorted by timestamp, largest first, by insertEmail; entries count as equal when their
     * uuid matches.
     */
    private Vector<EmailListData> mails = new Vector<EmailListData>();
    /**
     * Decides whether a row shows the sender or the recipients, whether the unread dot can appear,
     * and which popup items are hidden.
     */
    private ClientTypes.Mailbox mailbox;
    private LayoutInflater inflater;
    /**
     * Read when the footer row is bound; set through showProgress and hideProgress.
     */
    private boolean showProgress = false;
    private Listener listener;
    private int position;

    public EmailListAdapter(Context context, ClientTypes.Mailbox mailbox) {
        this.mailbox = mailbox;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setActionsListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * indexOf uses EmailListData.equals, so a mail is matched by uuid. A new mail goes before the
     * first listed mail with a strictly smaller timestamp, so it lands after mails with an equal
     * one. For example, inserting 20 into timestamps [30, 20, 10] puts it at index 2. If no
     * smaller timestamp is found, it is appended.
     */
    public void insertEmail(EmailListData mail) {
        int position = mails.indexOf(mail);
        if (position < 0) { // insert new items into mailbox, newest first
            boolean inserted = false;
            for (int i = 0; i < mails.size(); ++i) {
                EmailListData listedMail = mails.get(i);
                if (mail.timestamp > listedMail.timestamp) {
                    mails.insertElementAt(mail, i);
                    inserted = true;
                    break;
                }
            }
            if (!inserted)
                mails.add(mail);
            // Every later row shifts down one place, so the whole list is refreshed.
            notifyDataSetChanged();
        } else { // update existing item
            // Replaced in place without re-sorting, so a changed timestamp does not move the row;
            // updateIfExist re-sorts by removing first.
            mails.set(position, mail);
            notifyItemChanged(position);
        }
    }

    /**
     * Mails not already listed are ignored. The removal sends no notification of its own; the
     * notifyDataSetChanged in insertEmail covers both steps, and the mail is placed again by its
     * current timestamp.
     */
    public void updateIfExist(Mail mail) {
        boolean removed = removeIfExist(mail.uuid);
        if (removed)
            insertEmail(new EmailListData(mail));
    }

    /**
     * Removes only the first uuid match and notifies nothing, so the caller must refresh the view.
     */
    private boolean removeIfExist(String uuid) {
        for (int i = 0; i < mails.size(); ++i) {
            EmailListData mail = mails.get(i);
            if (mail.uuid.equals(uuid)) {
                mails.remove(i);
                return true;
            }
        }
        return false;
    }

    public int getItemCount() {
        // An empty mailbox still has one row, the footer.
        return mails.size() + 1; // for spinner item in last position
    }

    public int getPosition() {
        return this.position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        if (mails.size() == position) {
            EmailHolder holder = (EmailHolder) viewHolder;
            // A value of -1 marks the holder as the footer.
            holder.position = -1;
            holder.from.setText("");
            holder.subject.setText("");
            holder.message.setText("");
            holder.timestamp.setText("");
            holder.statusViewCircle.setVisibility(View.GONE);
            holder.divider.setVisibility(View.GONE);
            holder.attachmentsIndicator.setVisibility(View.INVISIBLE);
            if (showProgress) {
                holder.progress.setVisibility(View.VISIBLE);
            } else {
                holder.progress.setVisibility(View.GONE);
            }
            // The row may have shown a mail before. Clearing the listener stops a long press on
            // the footer from opening that mail's menu.
            viewHolder.itemView.setOnLongClickListener(null);
            viewHolder.itemView.setOnCreateContextMenuListener(null);
        } else {
            final EmailListData mailData = mails.get(position);
            final EmailHolder holder = (EmailHolder) viewHolder;
            holder.progress.setVisibility(View.GONE);

            holder.position = position;
            holder.divider.setVisibility(View.VISIBLE);
            // Only in received-type mailboxes does an empty sender mean a team mail. This flag is
            // captured by the long-press closure below to hide the reply items.
            final boolean systemMail;
            // Drafts and Sent show the recipients instead of the sender, falling back from To to
            // Cc to the no-recipients text.
            if (mailbox != ClientTypes.Mailbox.kDrafts && mailbox != ClientTypes.Mailbox.kSent) {
                holder.from.setVisibility(View.VISIBLE);
                if (mailData.from.isEmpty()) {
                    systemMail = true;
                    holder.from.setText(R.string.the_ghostmail_team);
                } else {
                    systemMail = false;
                    holder.from.setText(mailData.from);
                }
            } else {
                systemMail = false;
                if (mailData.to.isEmpty() && mailData.cc.isEmpty()) {
                    String to = holder.from.getContext().getString(R.string.no_recipients);
                    holder.from.setText(to);
                } else {
                    String to = mailData.to;
                    if (to.isEmpty())
                        to = mailData.cc;
                    if (to.isEmpty())
                        to = holder.from.getContext().getString(R.string.no_recipients);
                    holder.from.setText(to);
                }
            }
            holder.subject.setText(mailData.subject);
            holder.message.setText(mailData.formattedBody);
            holder.timestamp.setText(mailData.dateString);
            // The unread dot never appears in Sent or Drafts, whatever the read flag is.
            if (!mailData.read && mailbox != ClientTypes.Mailbox.kSent && mailbox != ClientTypes.Mailbox.kDrafts) {
                holder.statusViewCircle.setVisibility(View.VISIBLE);
            } else {
                holder.statusViewCircle.setVisibility(View.GONE);

            }

            if (mailData.hasAttachments)
                holder.attachmentsIndicator.setVisibility(View.VISIBLE);
            else
                holder.attachmentsIndicator.setVisibility(View.GONE);

            // Fires every time the last mail row is bound, including re-binds after scrolling
            // back, not only once. The footer row does not trigger it.
            if (position + 1 == mails.size() && listener != null)
                listener.onLastItemShowed();
            // The popup is built fresh on each long press from mailData captured at bind time, so
            // its titles and chosen operations match the state the row shows.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    PopupMenu popup = new PopupMenu(view.getContext(), view);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            // Reply is the result for any item id not matched below.
                            Operation op = Operation.Reply;
                            switch (item.getItemId()) {
                                case R.id.delete:
                                    op = Operation.Delete;
                                    break;
                                case R.id.mark_as_read_menu:
                                    // The toggle direction follows the read state captured at bind
                                    // time, the same state used to title this item below.
                                    if (mailData.read) {
                                        op = Operation.MarkAsUnRead;
                                    } else {
                                        op = Operation.MarkAsRead;
                                    }
                                    break;
                                case R.id.mark_as_spam_menu:
                                    if (mailData.mail.spam) {
                                        op = Operation.UnmarkAsSpam;
                                    } else {
                                        op = Operation.MarkAsSpam;
                                    }
                                    break;
                                case R.id.reply_menu:
                                    op = Operation.Reply;
                                    break;
                                case R.id.reply_all_menu:
                                    op = Operation.ReplyAll;
                                    break;
                                case R.id.forward_menu:
                                    op = Operation.Forward;
                                    break;
                            }
                            // Reports the holder's current adapter position rather than the bound
                            // one, because rows below a deleted mail move up without being bound
                            // again.
                            if (listener != null)
                                listener.onMenuClicked(op, holder.getAdapterPosition(), mailData.mail);
                            return false;
                        }
                    });
                    // Item titles and visibility can only be adjusted after the menu resource is
                    // inflated.
                    popup.inflate(R.menu.email_list_context);

                    if (mailData.read) {
                        popup.getMenu().findItem(R.id.mark_as_read_menu).setTitle(R.string.mark_as_unread);
                    } else {
                        popup.getMenu().findItem(R.id.mark_as_read_menu).setTitle(R.string.mark_as_read);
                    }
                    if (mailData.mail.spam) {
                        popup.getMenu().findItem(R.id.mark_as_spam_menu).setTitle(R.string.unmark_as_spam);
                    } else {
                        popup.getMenu().findItem(R.id.mark_as_spam_menu).setTitle(R.string.mark_as_spam);
                    }
                    // In Drafts the read, spam, reply, reply-all and forward items are hidden; in
                    // Sent only read and spam are hidden.
                    if (mailbox == ClientTypes.Mailbox.kDrafts) {
                        popup.getMenu().findItem(R.id.mark_as_read_menu).setVisible(false);
                        popup.getMenu().findItem(R.id.mark_as_spam_menu).setVisible(false);
                        popup.getMenu().findItem(R.id.reply_menu).setVisible(false);
                        popup.getMenu().findItem(R.id.reply_all_menu).setVisible(false);
                        popup.getMenu().findItem(R.id.forward_menu).setVisible(false);
                    } else if (mailbox == ClientTypes.Mailbox.kSent) {
                        popup.getMenu().findItem(R.id.mark_as_read_menu).setVisible(false);
                        popup.getMenu().findItem(R.id.mark_as_spam_menu).setVisible(false);
                    }

                    // Team mails have no sender address, so reply and reply-all are removed in any
                    // mailbox where the flag is set.
                    if (systemMail) {
                        popup.getMenu().findItem(R.id.reply_menu).setVisible(false);
                        popup.getMenu().findItem(R.id.reply_all_menu).setVisible(false);
                    }
                    popup.show();
                    return false;
                }
            });
        }
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The click listener is attached once per created view here, not on each bind, so it must
        // look up the row's mail when clicked.
        View view = inflater.inflate(R.layout.email_list_item, parent, false);

        View container = view.findViewById(R.id.container);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    EmailHolder holder = (EmailHolder) view.getTag();
                    // The row's current place: rows below a deleted mail move up without being
                    // bound again. Skips the footer and rows being removed.
                    int position = holder.getAdapterPosition();
                    if (position >= 0 && position < mails.size())
                        listener.onItemClicked(EmailListAdapter.this, position,
                                mails.get(position).mail);
                }
            }
        });

        EmailHolder holder = new EmailHolder(view);
        holder.from = (TextView) view.findViewById(R.id.from);
        holder.subject = (TextView) view.findViewById(R.id.subject);
        holder.message = (TextView) view.findViewById(R.id.message);
        holder.timestamp = (TextView) view.findViewById(R.id.time);
        holder.statusViewCircle = view.findViewById(R.id.statusView);
        holder.attachmentsIndicator = view.findViewById(R.id.attachmentsIndicator);
        holder.progress = (ProgressBar) view.findViewById(R.id.progress);
        holder.divider = view.findViewById(R.id.divider);
        view.setTag(holder); // lets the click listener find which item was clicked

        return holder;
    }

    /**
     * Drops the long-press closure so a pooled row no longer holds the mail data it was last bound
     * to.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        holder.itemView.setOnLongClickListener(null);

        super.onViewRecycled(holder);
    }

    public void showProgress() {
        showProgress = true;
        // Only the footer row, at index mails.size(), is re-bound to show or hide the spinner.
        notifyItemChanged(mails.size());
    }

    public void hideProgress() {
        showProgress = false;
        notifyItemChanged(mails.size());
    }

    /**
     * Only the first row with this uuid is removed. notifyItemRemoved lets the rows below move up
     * without being re-bound, which is why the click and menu handlers read getAdapterPosition
     * instead of a stored position.
     */
    public void delete(String mailUuid) {
        int indexToDelete = -1;
        for (int i = 0; i < mails.size(); i++) {
            EmailListData mail = mails.get(i);
            if (mail.uuid.equals(mailUuid)) {
                indexToDelete = i;
                break;
            }
        }
        if (indexToDelete >= 0) {
            mails.remove(indexToDelete);
            notifyItemRemoved(indexToDelete);
        }
    }

    public EmailListData getItemObject(int index) {
        // Valid only for 0 to mails.size() - 1; the footer's index is past the end of the Vector
        // and makes it throw.
        return mails.get(index);
    }

    /**
     * Holds the row's views, looked up once in onCreateViewHolder. Its position field mirrors the
     * bound index, or -1 for the footer.
     */
    private class EmailHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        ProgressBar progress = null;
        TextView from = null;
        TextView subject = null;
        TextView message = null;
        TextView timestamp = null;
        View statusViewCircle = null;
        View attachmentsIndicator = null;
        View divider = null;
        int position = -1;

        public EmailHolder(View v) {
            super(v);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The cast needs the row's context to be an Activity.
            MenuInflater menuinflater = ((Activity) view.getContext()).getMenuInflater();
            menuinflater.inflate(R.menu.email_list_context, menu);
        }
    }

    /**
     * The action chosen in the long-press popup; read and spam each have two values because the
     * menu item toggles.
     */
    public enum Operation {
        Delete, MarkAsRead, MarkAsUnRead, MarkAsSpam, UnmarkAsSpam, Reply, ReplyAll, Forward
    }

    /**
     * onItemClicked and onMenuClicked receive both a position and the Mail, so a caller can act
     * without reading the adapter again.
     */
    public interface Listener {
        public void onItemClicked(EmailListAdapter adapter, int position, Mail mail);

        public void onLastItemShowed();

        void onMenuClicked(Operation operation, int position, Mail mail);
    }

    /**
     * It is an inner class because its constructor uses the adapter's inflater context to format
     * the date and load string resources.
     */
    public class EmailListData {
        /**
         * Bodies longer than this are cut before HTML parsing; a 2000-character body becomes its
         * first 512 characters, which keeps parsing cheap for a preview.
         */
        private static final int MAX_BODY_PREVIEW_SIZE = 512;

        public String uuid = "";
        public String from = "";
        public String to = "";
        public String cc = "";
        public String subject = "";
        public boolean read;
        public Spanned formattedBody = new SpannedString("");
        /**
         * Compared with > in insertEmail to order rows, newest first.
         */
        public double timestamp;
        public String dateString = "";
        public boolean hasAttachments = false;
        public Mail mail = null;

        public EmailListData(Mail mail) {
            this.uuid = mail.uuid;
            this.subject = mail.subject;
            this.timestamp = mail.timestamp;
            this.read = mail.read;
            this.dateString = mail.getDateString(inflater.getContext());
            this.hasAttachments = !mail.attachments.isEmpty();

            this.to = Utils.convertContactListToStringWithDisplayNames(mail.to);
            this.cc = Utils.convertContactListToStringWithDisplayNames(mail.cc);

            // Insecure addresses are shown whole; any other sender is shortened to its display
            // name without the domain.
            if (Utils.isInsecureEmailAddress(mail.from))
                from = mail.from;
            else
                from = Utils.getDisplayNameWithoutDomainFromContactString(mail.from);

            String body;
            if (mail.body.length() > MAX_BODY_PREVIEW_SIZE)
                body = mail.body.substring(0, MAX_BODY_PREVIEW_SIZE);
            else
                body = mail.body;

            formattedBody = Html.fromHtml(body, null, new HtmlTagHandler());

            // A plain mail whose parsed preview comes out empty shows the click-to-view text
            // instead of a blank line.
            if (formattedBody.length() == 0 && mail.plain)
                formattedBody = new SpannedString(inflater.getContext().getString(R.string.click_to_view));

            this.mail = mail;
        }

        /**
         * Equality by uuid alone lets insertEmail find the older entry for an updated copy of the
         * same mail, even when other fields differ.
         */
        public boolean equals(Object other) {
            if (other instanceof EmailListData) {
                EmailListData email = (EmailListData) other;
                return uuid.equals(email.uuid);
            } else {
                return false;
            }
        }

    }
}
