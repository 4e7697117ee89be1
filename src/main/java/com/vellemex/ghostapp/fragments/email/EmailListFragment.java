/*
 * Shows the mails of one mailbox as a list that loads in pages, with pull-to-refresh at the top
 * and loading of older pages when the last item comes into view. onCreate reads the mailbox and
 * builds the title, the mail manager and the adapter with its click and menu listener, but only
 * for a logged-in user. onCreateView wires the list and refresh layout only when a mail manager
 * was obtained, and registers for mail status events. Refreshes, resumes and status events reload
 * page 1, while scrolling to the end asks for the next page. Each load runs in
 * EmailListUpdateAsyncTask on the thread pool and inserts its result into the adapter. The flag
 * mailGettingInProgress, the page counter and the end-of-list flag are shared between the fragment
 * and that task.
 */
package com.vellemex.ghostapp.fragments.email;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.vellemex.ghostapp.R;
import com.vellemex.ghostapp.adapters.EmailListAdapter;
import com.vellemex.ghostapp.common.UICommon;
import com.vellemex.ghostapp.controllers.ApplicationController;
import com.vellemex.ghostapp.controllers.EmailManager;
import com.vellemex.ghostapp.sdk.ClientTypes;
import com.vellemex.ghostapp.sdk.GhostmailException;
import com.vellemex.ghostapp.sdk.Kryptos;
import com.vellemex.ghostapp.sdk.KryptosException;
import com.vellemex.ghostapp.sdk.Mail;
import com.vellemex.ghostapp.sdk.MailsInfo;

import java.util.Vector;

public class EmailListFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener,
        EmailManager.EmailsStatusListener {
    /**
     * Tag passed to every Kryptos log call in this class.
     */
    private static final String LOG_TAG = EmailListFragment.class.getSimpleName();

    /**
     *  Number of mails on the one page
     */
    private static final int MAILS_PER_PAGE = 10;

    private static final String ARG_MAILBOX = "mailbox";

    /**
     * Converted to pixels in onCreateView: at density 2.0, 60 dp becomes a 120 px pull distance.
     */
    private static final int REFRESH_TRIGGER_DISTANCE = 60; //dp
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView = null;
    private EmailListAdapter adapter = null;
    private LinearLayoutManager layoutManager = null;
    /**
     * The page number of the oldest page asked for, starting at 1. It is raised before a bottom
     * load and stepped back when that page comes back empty or is cancelled.
     */
    private int currentMailPage = 1;
    /**
     * Once set, onLastItemShowed asks for no more pages and a cancelled bottom load keeps the
     * counter as it is.
     */
    private boolean lastPageIsLoaded = false;
    private ClientTypes.Mailbox mailbox;
    /**
     * True from the start of updateEmailListAsync until onPostExecute runs with the fragment
     * attached. A new request made while it is true cancels the current task first.
     */
    private boolean mailGettingInProgress = false;
    private TextView emptyListText;
    private EmailManager emailManager;

    private String title = null;
    private String oldTitle = null;

    /**
     * Only the first onResume shows the refresh spinner; later resumes reload silently.
     */
    private boolean firstRun = true;

    /**
     * Holds only the latest task, so only that task can be cancelled.
     */
    private EmailListUpdateAsyncTask emailListUpdateAsyncTask = null;

    /**
     * Used when the system recreates the fragment; the mailbox then comes from the arguments in
     * onCreate.
     */
    public EmailListFragment() {
    }

    public EmailListFragment(ClientTypes.Mailbox mailbox) {
        this.mailbox = mailbox;
        // Kept in the arguments, which the system hands to the fragment it recreates.
        Bundle arguments = new Bundle();
        arguments.putSerializable(ARG_MAILBOX, mailbox);
        setArguments(arguments);
    }

    @Override
    public void onDestroy() {
        // cancel(false) lets a running fetch finish, but onCancelled then runs in place of
        // onPostExecute, so no results are inserted.
        cancelEmailListGetting();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Undoes the registration made in onCreateView.
        if (emailManager != null)
            emailManager.removeOnMailsStatusListener(this);
        // Restores the activity title saved in onCreate.
        getActivity().setTitle(oldTitle);
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation through the empty constructor, the arguments are the only source of the
        // mailbox.
        if (getArguments() != null) {
            mailbox = (ClientTypes.Mailbox) getArguments().getSerializable(ARG_MAILBOX);
        }

        oldTitle = getActivity().getTitle().toString();

        // When no user is logged in, the title, manager and adapter stay null, and onCreateView
        // then leaves the layout unwired.
        if (ApplicationController.getInstance().isUserLoggedIn()) {

            title = getTitle(mailbox);


            try {
                // On failure emailManager stays null, so onCreateView and onResume skip all list
                // work, even though the adapter below is still built.
                emailManager = ApplicationController.getInstance().getEmailManager();
            } catch (GhostmailException e) {
                Kryptos.loge(LOG_TAG, e.getMessage(), e);
                Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_LONG).show();
            }

            adapter = new EmailListAdapter(getActivity(), mailbox);
            adapter.setActionsListener(new EmailListAdapter.Listener() {
                @Override
                public void onLastItemShowed() {
                    // Loads only when the list is scrolled past its first row or already holds a
                    // full page. For example, 4 mails (5 items) all visible from position 0 load
                    // nothing, while 10 mails (11 items) pass because 11 - 1 >= 10.
                    if ((layoutManager.findFirstCompletelyVisibleItemPosition() > 0 ||
                            adapter.getItemCount() - 1 >= MAILS_PER_PAGE) && !lastPageIsLoaded) {
                        // We load mails by pages and next page for the current mails list containts
                        // current page + 1
                        ++currentMailPage;
                        updateEmailListAsync(Direction.BOTTOM, currentMailPage, true);
                    }
                }

                @Override
                public void onItemClicked(EmailListAdapter adapter, int position, Mail mail) {
                    // Open email
                    emailManager.markAsReadAsync(mail, true, null);
                    // Drafts open in the composer for further editing; mails in other boxes open
                    // in the reader, labelled with this list's title.
                    if (mailbox == ClientTypes.Mailbox.kDrafts) {
                        emailManager.composeEmail(getContext(), mail, mailbox);
                    } else {
                        emailManager.readEmail(getContext(), mail, mailbox, title);
                    }
                }

                @Override
                public void onMenuClicked(EmailListAdapter.Operation op, int position, Mail mail) {
                    // Only positions 0 to count - 2 reach the actions; the adapter's last position
                    // is never handed to them.
                    if (position < 0 || position >= adapter.getItemCount() - 1) {
                        return;
                    }

                    switch (op) {
                        case Delete: {
                            // Deletion starts only after the user confirms the dialog. The empty
                            // check runs right after the delete call is made.
                            UICommon.showAlertDialog(getContext(), 0, R.string.question_sure_to_delete_email, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    emailManager.deleteEmailAsync(getActivity(), mailbox, mail.uuid, mail.messageId, false);
                                    checkListIsEmpty();
                                }
                            });
                            break;
                        }
                        case MarkAsRead:
                            emailManager.markAsReadAsync(mail, true, null);
                            break;
                        case MarkAsUnRead:
                            emailManager.markAsReadAsync(mail, false, null);
                            break;
                        case MarkAsSpam:
                            emailManager.tagAsSpamAsync(mail, true, null);
                            break;
                        case UnmarkAsSpam:
                            emailManager.tagAsSpamAsync(mail, false, null);
                            break;
                        case Forward:
                            emailManager.composeForwardEmail(getActivity(), mail);
                            break;
                        case Reply:
                            emailManager.composeReplyEmail(getActivity(), mail, false);
                            break;
                        case ReplyAll:
                            emailManager.composeReplyEmail(getActivity(), mail, true);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * Mailboxes not listed here get an empty title.
     */
    private String getTitle(ClientTypes.Mailbox mailbox) {
        String str = "";
        switch (mailbox) {
            case kInbox:
                str = getResources().getString(R.string.inbox);
                break;
            case kBusiness:
                str = getResources().getString(R.string.business);
                break;
            case kDrafts:
                str = getResources().getString(R.string.drafts);
                break;
            case kSent:
                str = getResources().getString(R.string.sent);
                break;
            case kStarred:
                str = getResources().getString(R.string.starred);
                break;
            case kSpam:
                str = getResources().getString(R.string.spam);
                break;
        }
        return str;
    }

    private void checkListIsEmpty() {
        if (adapter != null) {
            int mailsCount = adapter.getItemCount();
            // A count of 1 is treated as an empty list, so the adapter holds one item besides the
            // mails. The message names business or starred mails for those boxes and is generic
            // otherwise.
            if (mailsCount == 1) {
                String emptyViewText;
                switch (mailbox) {
                    case kBusiness:
                        emptyViewText = getString(R.string.no_emails_marked_as_business);
                        break;
                    case kStarred:
                        emptyViewText = getString(R.string.no_emails_marked_as_starred);
                        break;
                    default:
                        emptyViewText = getString(R.string.no_emails);
                        break;
                }
                emptyListText.setText(emptyViewText);
                emptyListText.setVisibility(View.VISIBLE);
            } else {
                emptyListText.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(title);

        // As in onCreateView, the list works only with a mail manager.
        if (emailManager != null) {
            // Redraws the rows before page 1 is fetched again.
            adapter.notifyDataSetChanged();

            // Every resume reloads page 1 at the top; only the first shows the spinner.
            updateEmailListAsync(Direction.TOP, 1, firstRun);
            if (firstRun) {
                firstRun = false;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_swiperefresh_recyclerview, container, false);

        if (emailManager != null) {
            layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

            recyclerView = (RecyclerView) root.findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);

            swipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipeRefreshLayout);

            swipeRefreshLayout.setOnRefreshListener(this);

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The dp constant is scaled by screen density so the pull distance has the same
            // physical length on every screen.
            swipeRefreshLayout.setDistanceToTriggerSync((int) (REFRESH_TRIGGER_DISTANCE * metrics.density));

            // Posted so it runs after the layout is attached. It is skipped if another load has
            // already set mailGettingInProgress by the time it runs.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (!mailGettingInProgress) {
                        updateEmailListAsync(Direction.TOP, 1, true);
                    }
                }
            });

            emptyListText = (TextView) root.findViewById(R.id.emptyListText);

            // Lets status changes, deletions and edits from the manager reach this list.
            emailManager.addOnMailsStatusListener(this);
        }
        return root;
    }

    @Override
    public void onRefresh() {
        // The pull gesture reloads page 1 and shows the spinner.
        updateEmailListAsync(Direction.TOP, 1, true);
    }

    private void onRefreshComplete(Vector<EmailListAdapter.EmailListData> mails) {
        // A null list means the fetch failed; nothing is inserted, but the empty-state text is
        // still updated.
        if (mails != null) {
            for (EmailListAdapter.EmailListData mail : mails) {
                adapter.insertEmail(mail);
            }
        }
        checkListIsEmpty();
    }

    private void cancelEmailListGetting() {
        if (emailListUpdateAsyncTask != null) {
            emailListUpdateAsyncTask.cancel(false);
        }
    }

    private void updateEmailListAsync(Direction direction, int page, boolean showProgress) {
        // The earlier task is cancelled without interrupting it, so its fetch may still finish,
        // but its result is dropped.
        if (mailGettingInProgress) {
            cancelEmailListGetting();
        }
        mailGettingInProgress = true;
        // AsyncTask must be created and started on the UI thread, so this is posted there. The
        // thread pool lets a replacing task start without waiting for a cancelled one.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                emailListUpdateAsyncTask = new EmailListUpdateAsyncTask();
                emailListUpdateAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, direction, page, showProgress);
            }
        });
    }

    ////// Receiving of emails /////

    private class EmailListUpdateAsyncTask extends AsyncTask<Object, Void, Vector<EmailListAdapter.EmailListData>> {
        /**
         * Set only by a KryptosException and shown as a toast after the load; a GhostmailException
         * is only logged.
         */
        String error = null;
        /**
         * These defaults are replaced by the parameters in doInBackground and then read by the
         * UI-thread callbacks.
         */
        Direction direction = Direction.TOP;
        boolean showProgress = true;
        int page = 1;

        @Override
        protected void onProgressUpdate(Void... values) {
            // Runs on the UI thread after doInBackground has copied the parameters. Bottom loads
            // show the adapter's footer progress, and top loads show the swipe spinner.
            if (showProgress) {
                if (direction == Direction.BOTTOM) {
                    adapter.showProgress();
                } else {
                    swipeRefreshLayout.setRefreshing(true);
                }
            }
            Kryptos.logd(LOG_TAG, "Start load email list");
        }

        @Override
        protected Vector<EmailListAdapter.EmailListData> doInBackground(Object... params) {
            // Parameters come in the order Direction, Integer page, Boolean showProgress, as
            // passed by updateEmailListAsync. Any other types fail the casts.
            direction = (Direction) params[0];
            page = (Integer) params[1];
            showProgress = (Boolean) params[2];
            publishProgress();
            try {
                // Each fetched Mail is wrapped in the adapter's inner EmailListData before it goes
                // back to the UI thread.
                Vector<Mail> newMails = emailManager.getMailClient().getMails(mailbox, page);
                Vector<EmailListAdapter.EmailListData> newMailsData = new Vector<>(newMails.size());
                for (Mail mail : newMails) {
                    newMailsData.add(adapter.new EmailListData(mail));
                }
                // An empty older page marks the end of the list: the counter steps back to the last
                // page that held mails, and further bottom loads stop.
                if (newMails.isEmpty() && direction == Direction.BOTTOM) {
                    --currentMailPage;
                    lastPageIsLoaded = true;
                }
                return newMailsData;
            } catch (GhostmailException e) {
                Kryptos.loge(LOG_TAG, e.getMessage(), e);
            } catch (KryptosException e) {
                Kryptos.loge(LOG_TAG, "Cannot get emails. ErrorCode: " + e.getErrorCode(), e);

                error = e.getMessage(getActivity());
            }
            // Either exception ends here, so onPostExecute gets null and inserts nothing.
            return null;
        }

        @Override
        protected void onCancelled() {
            // An older page that was asked for but is not shown is asked for again by the next
            // bottom load.
            if (direction == Direction.BOTTOM && !lastPageIsLoaded) {
                // For example, if the counter was raised to 3 and that load is cancelled, it drops
                // to 2, so the next bottom load asks for page 3 again.
                --currentMailPage;
            }
            // mailGettingInProgress is left set, because the request that cancelled this task has
            // already set it for its own load.
            if (getActivity() == null) {
                Kryptos.logw(LOG_TAG, "onCancelled is stopped. Fragment is not attached to the activity anymore");
            } else {
                hideProgress();
            }
        }

        /**
         * Hides whichever indicator onProgressUpdate showed for this direction.
         */
        private void hideProgress() {
            if (direction == Direction.BOTTOM) {
                adapter.hideProgress();
            } else {
                swipeRefreshLayout.setRefreshing(false);
            }
        }

        @Override
        protected void onPostExecute(Vector<EmailListAdapter.EmailListData> result) {
            Kryptos.logd(LOG_TAG, "Finish load email list");
            // Any error while updating the views is logged as a warning and not rethrown.
            try {
                if (getActivity() == null) {
                    Kryptos.logw(LOG_TAG, "Error: Fragment is not attached to the activity anymore");
                } else {
                    hideProgress();
                    // Cleared only when the fragment is still attached.
                    mailGettingInProgress = false;

                    onRefreshComplete(result);
                    if (error != null && getActivity() != null) {
                        Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Throwable e) {
                Kryptos.logw(LOG_TAG, "Error: " + e.getMessage(), e);
            }
        }
    }


    @Override
    public void onEmailStatusChanged(MailsInfo emailInfo) {
        // Any status change reloads page 1 without showing progress.
        updateEmailListAsync(Direction.TOP, 1, false);
    }

    @Override
    public void onEmailDeleted(ClientTypes.Mailbox mailbox, String mailUuid) {
        // A removal is applied when the event names no mailbox, this list's mailbox, or spam.
        if (mailbox == null || mailbox == this.mailbox || mailbox == ClientTypes.Mailbox.kSpam) {
            adapter.delete(mailUuid);
        }
    }

    @Override
    public void onEmailChanged(Mail mail) {
        // Updates the row for that mail, then redraws the whole list.
        adapter.updateIfExist(mail);
        adapter.notifyDataSetChanged();
    }

    /**
     * TOP reloads page 1 with the swipe spinner; BOTTOM fetches an older page with the footer
     * progress.
     */
    enum Direction {
        TOP,
        BOTTOM
    }
}
