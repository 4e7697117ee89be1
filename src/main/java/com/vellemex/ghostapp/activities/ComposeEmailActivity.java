/*
 * Runs the compose screen for a new mail, a draft or a prefilled mail. onCreate takes the mail
 * from the email manager, or makes a new one, and fills the recipient token fields, the subject,
 * the attachment rows and a rich-text body editor from it. Each recipient token change calls
 * checkIfMailIsPlain, which recolours the screen and sets mail.plain from whether the addresses
 * contain the domain suffix. prepareMail copies the views back into the shared mail field and
 * validates them only for real sends. sendEmail, sendDraftQuietly (run on every pause) and
 * onBackPressed all call it before passing the mail to the email manager on a background task.
 */
package com.vellemex.ghostapp.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.style.MetricAffectingSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.vellemex.ghostapp.R;
import com.vellemex.ghostapp.activities.base.BaseActionBarActivity;
import com.vellemex.ghostapp.common.ApplicationPreferences;
import com.vellemex.ghostapp.common.HtmlTagHandler;
import com.vellemex.ghostapp.common.UICommon;
import com.vellemex.ghostapp.common.Utils;
import com.vellemex.ghostapp.contacts.ContactInfo;
import com.vellemex.ghostapp.controllers.ApplicationController;
import com.vellemex.ghostapp.controllers.EmailManager;
import com.vellemex.ghostapp.controllers.PermissionManager;
import com.vellemex.ghostapp.email.AttachmentManager;
import com.vellemex.ghostapp.email.AttachmentUploadCallback;
import com.vellemex.ghostapp.sdk.AttachmentMetaInfo;
import com.vellemex.ghostapp.sdk.ClientTypes;
import com.vellemex.ghostapp.sdk.GhostmailException;
import com.vellemex.ghostapp.sdk.Kryptos;
import com.vellemex.ghostapp.sdk.KryptosException;
import com.vellemex.ghostapp.sdk.Mail;
import com.vellemex.ghostapp.sdk.SubscriptionInfo;
import com.vellemex.ghostapp.widgets.ContactsCompletionView;
import com.ipaulpro.afilechooser.utils.FileUtils;
import com.onegravity.rteditor.RTEditText;
import com.onegravity.rteditor.RTManager;
import com.onegravity.rteditor.RTToolbar;
import com.onegravity.rteditor.api.RTApi;
import com.onegravity.rteditor.api.RTMediaFactoryImpl;
import com.onegravity.rteditor.api.RTProxyImpl;
import com.onegravity.rteditor.api.format.RTFormat;
import com.onegravity.rteditor.spans.BoldSpan;
import com.onegravity.rteditor.spans.ItalicSpan;
import com.onegravity.rteditor.spans.LinkSpan;
import com.tokenautocomplete.FilteredArrayAdapter;
import com.tokenautocomplete.TokenCompleteTextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/**
 * Implements the focus listener so that focusing the body or the subject collapses any CC and BCC
 * rows that are empty.
 */
public class ComposeEmailActivity extends BaseActionBarActivity implements View.OnFocusChangeListener
{
	private static final String LOG_TAG = ComposeEmailActivity.class.getSimpleName();
	/**
	 * Request code that onActivityResult matches to the file chooser started from the attach menu
	 * item.
	 */
	private static final int REQUEST_FILE_CHOOSER = 1;
	/**
	 * Cap in bytes (20,000,000) on a picked local file plus every file already in attachments,
	 * checked in attachFile's local-file branch.
	 */
	private static final int MAX_FILE_SIZE = 20 * 1000 * 1000; // 20MB

	// Limit for body size to render on create or show more
	private static final int BODY_SHOW_LIMIT_TEXT_SIZE = 20000;

	/**
	 * Number of extra body characters revealed by each click on the show-more view.
	 */
	private static final int BODY_ADDITIONAL_LIMIT_SHOW_BODY_SIZE = 5000;

	/**
	 * Set in onCreate. If the lookup throws, the activity finishes before any view is wired.
	 */
	private EmailManager emailManager = null;

	// getting the subscription info for know if we can send plain text email
	private SubscriptionInfo subscriptionInfo = null;

	/**
	 * Owns the registration of the toolbar and the editor. The anonymous subclass opens a tapped
	 * link's URL instead of editing it.
	 */
	private RTManager rtManager = null;

	/**
	 * Assigned in onCreate after initComponents. prepareMail reads the subject from it.
	 */
	private EditText subjectView;

	/**
	 * Token fields read back by editTextToVector in both prepareMail and checkIfMailIsPlain.
	 */
	private ContactsCompletionView toView;
	private ContactsCompletionView ccView;
	private ContactsCompletionView bccView;

	/**
	 * Shown and hidden only through toggleAdditionalCCFields.
	 */
	private View ccFieldsContainer;
	private View bccFieldsContainer;

	/**
	 * Arrow that toggleAdditionalCCFields rotates to 90 degrees for collapsed and 270 degrees for
	 * expanded.
	 */
	private View showCcBccButton;

	/**
	 * The mail being edited, shared by every method. prepareMail and checkIfMailIsPlain overwrite
	 * its recipients, and prepareMail also overwrites its subject, body and attachment list.
	 */
	private Mail mail = null;
	/**
	 * Files currently counted as attached. prepareMail reconciles mail.attachments against this
	 * list by file name. A failed upload is removed from it and a reload adds it back.
	 */
	private List<File> attachments = new ArrayList<>();
	/**
	 * Created with mail.uuid, so the mail must be settled first. onDestroy cancels all of its
	 * uploads.
	 */
	private AttachmentManager attachmentManager;

	private PermissionManager permissionManager = null;

	/**
	 * Child indexes in each row's buttons ViewAnimator: 1 shows the reload button and 0 shows the
	 * cancel button.
	 */
	private static final int UPLOAD_BUTTON_VIEW_ID = 1;
	private static final int CANCEL_BUTTON_VIEW_ID = 0;

	/**
	 * Store here the failed attachments (can be attached if required).
	 */
	private Map<File, AttachmentViewHolder> failedAttachmentMap = new HashMap<>();
	/**
	 * Source of the last username, the display name and the mail auto-destruct time.
	 */
	private ApplicationPreferences preferences = null;

	/**
	 * Characters already revealed beyond BODY_SHOW_LIMIT_TEXT_SIZE. The visible window ends at
	 * 20000 plus this value, and it grows by 5000 per show-more click.
	 */
	private int additionalLimitShownBodySize = 0;

	/**
	 * Half of the shorter screen side in pixels, used as the maximum width of attachment titles.
	 * initComponents sets it before it adds any attachment row.
	 */
	private int halfScreenWidth = 0;

	/**
	 * The flag is used to avoid reduplication of email sending if Back pressed.
	 */
	protected boolean quietDraftSavingIsNotRequired = false;

	/**
	 * The order of steps matters: managers and the mail come first, then the signature, the
	 * attachment manager keyed by mail.uuid, the editor, the recipient fields, the content from
	 * initComponents, and finally the listeners and the first body render.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Kryptos.logd(LOG_TAG, "Compose mail is run");
		super.onCreate(savedInstanceState);

		setTitle(R.string.new_message);

		setContentView(R.layout.activity_compose_mail);

		preferences = ApplicationPreferences.getInstance(this);

		Collection<ContactInfo> contactInfoList;
		// Any GhostmailException from these lookups ends the activity at once.
		try
		{
			emailManager = ApplicationController.getInstance().getEmailManager();
			contactInfoList = ApplicationController.getInstance().getContactManager().getContactList();

			subscriptionInfo = ApplicationController.getInstance().getClient().getClientSession().getSubscriptionInfo();
		}
		catch (GhostmailException e)
		{
			Kryptos.loge(LOG_TAG, "Cannot get email manager", e);
			finish();
			return;
		}

		// When the manager holds no current mail, a fresh Mail is created below.
		if (emailManager != null)
		{
			mail = emailManager.getCurrentMail();
		}

		// Optional extras: a title that overrides the default and the mailbox the mail was opened
		// from.
		String title = getIntent().getStringExtra(EmailManager.EMAIL_PAGE_TITLE);
		ClientTypes.Mailbox mailBox = (ClientTypes.Mailbox) getIntent().getSerializableExtra(EmailManager.EMAIL_MAILBOX);

		if (title != null)
		{
			setTitle(title);
		}

		if (mail == null)
		{
			mail = new Mail();
		}
		else
		{
			Kryptos.logd(LOG_TAG, "Email is available in intent");
		}

		// The signature is prepended for every mailbox except Drafts, so reopening a draft does
		// not add a second copy. For example, signature "S" and body "B" give "SB".
		if (mailBox != ClientTypes.Mailbox.kDrafts)
		{
			mail.body = emailManager.getSignature() + mail.body;
		}

		// Uploads are tracked under this mail's uuid, so the mail must not be replaced after this
		// point.
		attachmentManager = new AttachmentManager(this, mail.uuid);

		permissionManager = new PermissionManager(this);

		RTApi rtApi = new RTApi(this, new RTProxyImpl(this), new RTMediaFactoryImpl(this, true));

		// The saved-state bundle is passed through so the rich-text manager can restore its state
		// after recreation.
		rtManager = new RTManager(rtApi, savedInstanceState)
		{
			@Override
			public void onClick(RTEditText editor, LinkSpan span)
			{
				Utils.openUrl(ComposeEmailActivity.this, span.getURL());
			}
		};

		// register toolbar (1)
		ViewGroup toolbarContainer = (ViewGroup) findViewById(R.id.rte_toolbar_container);
		// The toolbar is registered only if the layout has one. The visibility is forced to SHOW
		// either way.
		RTToolbar rtToolbar = (RTToolbar) findViewById(R.id.rte_toolbar_character);
		if (rtToolbar != null)
		{
			rtManager.registerToolbar(toolbarContainer, rtToolbar);
		}

		rtManager.setToolbarVisibility(RTManager.ToolbarVisibility.SHOW);

		// register editor (1)
		final RTEditText rtEditText = (RTEditText) findViewById(R.id.rtEditText);
		// Strips from the text just changed every metric-affecting span except bold and italic.
		// Typed or pasted text can therefore keep only those two of those styles.
		rtEditText.addTextChangedListener(new TextWatcher()
		{
			private int modificationStart = 0;
			private int modificationEnd = 0;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				modificationStart = start;
				// The inclusive end of the inserted range. For example, pasting 5 characters at
				// offset 10 records the range 10..14.
				modificationEnd = start + count - 1;
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// getSpans returns the spans that overlap the recorded range. Each match that is
				// neither BoldSpan nor ItalicSpan is removed.
				MetricAffectingSpan[] spans = s.getSpans(modificationStart, modificationEnd, MetricAffectingSpan.class);
				for (int i = 0; i < spans.length; i++)
				{
					if (!(spans[i] instanceof BoldSpan || spans[i] instanceof ItalicSpan))
					{
						s.removeSpan(spans[i]);
					}
				}
			}
		});
		// Registered after the watcher is attached, with rich-text editing enabled.
		rtManager.registerEditor(rtEditText, true);

		// Find ContactsCompletionView & ContactsCompletionView elements
		toView = (ContactsCompletionView) findViewById(R.id.to);
		ccView = (ContactsCompletionView) findViewById(R.id.cc);
		bccView = (ContactsCompletionView) findViewById(R.id.bcc);

		// Each stored contact becomes a suggestion whose address is the contact id and whose label
		// is the display name.
		List<ContactsCompletionView.Contact> contactsList = new ArrayList<>();
		for (ContactInfo info : contactInfoList)
		{
			ContactsCompletionView.Contact contact = new ContactsCompletionView.Contact();
			contact.emailAddr = info.getContactId();
			contact.displayName = info.getDisplayName();
			contactsList.add(contact);
		}

		// The user's own address is offered as well, built from a string resource and the last
		// username, with the saved display name.
		ContactsCompletionView.Contact contact = new ContactsCompletionView.Contact();
		contact.emailAddr = getString(R.string.ghostmail_email, preferences.getLastUsername());
		contact.displayName = preferences.getDisplayName();
		contactsList.add(contact);

		// All three fields share one suggestion list.
		configureAutoCompleteTextView(toView, contactsList);
		configureAutoCompleteTextView(ccView, contactsList);
		configureAutoCompleteTextView(bccView, contactsList);

		// Adds the mail's recipients as tokens, adds its attachment rows and sets the subject.
		initComponents();

		// When the mail already has To recipients, focus goes to the start of the body.
		if (!mail.to.isEmpty())
		{
			rtEditText.requestFocus();
			rtEditText.setSelection(0);
		}

		// Attached after requestFocus and before the containers are looked up. Otherwise
		// toggleAdditionalCCFields could run while the containers and the arrow are still null.
		rtEditText.setOnFocusChangeListener(this);

		subjectView = (EditText) findViewById(R.id.subject);
		subjectView.setOnFocusChangeListener(this);

		ccFieldsContainer = findViewById(R.id.cc_container);
		bccFieldsContainer = findViewById(R.id.bcc_container);
		showCcBccButton = findViewById(R.id.compose_show_cc);

		// The arrow click toggles both optional rows together.
		findViewById(R.id.compose_show_cc).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleAdditionalCCFields(true);
			}
		});

		// The show-more view appears only when the body is longer than 20000 characters.
		final View showMoreView = findViewById(R.id.show_more);
		if (mail.body.length() > BODY_SHOW_LIMIT_TEXT_SIZE)
		{
			showMoreView.setVisibility(View.VISIBLE);
			showMoreView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The edits made so far are kept: the editor shows the edited body's next part.
					mail.body = getFullEditedMailBody();
					// For example, with a 32000-character body, the clicks widen the window to
					// 25000, then 30000, then 35000. The view hides after the third click, once
					// the length falls below the window end.
					additionalLimitShownBodySize += BODY_ADDITIONAL_LIMIT_SHOW_BODY_SIZE;
					// Re-renders the wider slice. The cursor stays where the previous text ended.
					setLimitedMailBodyToView(additionalLimitShownBodySize);
					if (mail.body.length() < additionalLimitShownBodySize + BODY_SHOW_LIMIT_TEXT_SIZE)
					{
						showMoreView.setVisibility(View.GONE);
					}
				}
			});
		}

		// The first render shows at most the first 20000 characters.
		setLimitedMailBodyToView(0);

		// Hides the CC and BCC rows when the mail has no addresses in them.
		toggleAdditionalCCFields(false);
	}

	/**
	 * Any view registered here that gains focus collapses the empty optional rows. Rows that hold
	 * addresses stay open.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		if (hasFocus)
		{
			toggleAdditionalCCFields(false);
		}
	}

	/**
	 * Change the visibility of CC, BCC fields.
	 *
	 * @param arrowClicked
	 *            - show/hide by arrow click or click other field. The logic is different
	 */
	private void toggleAdditionalCCFields(boolean arrowClicked)
	{
		// Arrow mode: if both rows are visible, both hide. Otherwise, for example with CC shown
		// and BCC hidden, both are shown and the arrow turns to 270.
		if (arrowClicked)
		{
			if (ccFieldsContainer.getVisibility() != View.GONE && bccFieldsContainer.getVisibility() != View.GONE)
			{
				showCcBccButton.animate().rotation(90);
				ccFieldsContainer.setVisibility(View.GONE);
				bccFieldsContainer.setVisibility(View.GONE);
			}
			else
			{
				ccFieldsContainer.setVisibility(View.VISIBLE);
				bccFieldsContainer.setVisibility(View.VISIBLE);
				showCcBccButton.animate().rotation(270);
			}
		}
		else
		{
			// Focus mode: it reads mail.cc and mail.bcc as last copied from the views. The arrow
			// shows expanded only when both lists have entries, each empty row is hidden, and
			// non-empty rows are left as they are.
			if (mail.cc.isEmpty() || mail.bcc.isEmpty())
			{
				showCcBccButton.animate().rotation(90);
			}
			else
			{
				showCcBccButton.animate().rotation(270);
			}
			if (mail.cc.isEmpty())
			{
				ccFieldsContainer.setVisibility(View.GONE);
			}
			if (mail.bcc.isEmpty())
			{
				bccFieldsContainer.setVisibility(View.GONE);
			}
		}
	}

	private void setContactViewWithList(List<String> list, ContactsCompletionView view)
	{
		for (String str : list)
		{
			ContactsCompletionView.Contact info = new ContactsCompletionView.Contact();
			int pos = str.indexOf('<');
			if (pos >= 0)
			{
				String displayName = str.substring(0, pos);

				// A blank name before '<' leaves displayName unset.
				if (displayName.trim().length() > 0)
				{
					info.displayName = displayName.trim();
				}
				// Takes the text between '<' and the last character, which expects the string to
				// end with '>'.
				info.emailAddr = str.substring(pos + 1, str.length() - 1);
			}
			else
			{
				info.emailAddr = str;
			}
			view.addObject(info);
		}
	}

	/**
	 * Looks the token views up again as locals and fills them from the mail. halfScreenWidth is
	 * computed before addAttachment needs it for title widths.
	 */
	private void initComponents()
	{
		final ContactsCompletionView toView = (ContactsCompletionView) findViewById(R.id.to);
		final ContactsCompletionView ccView = (ContactsCompletionView) findViewById(R.id.cc);
		final ContactsCompletionView bccView = (ContactsCompletionView) findViewById(R.id.bcc);

		setContactViewWithList(mail.to, toView);
		setContactViewWithList(mail.cc, ccView);
		setContactViewWithList(mail.bcc, bccView);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Uses the shorter side so the value stays the same in portrait and landscape.
		halfScreenWidth = Math.min(metrics.widthPixels, metrics.heightPixels) / 2;

		// Attachments already on the mail get rows without a new upload (needToUpload false), so
		// their progress bars show as complete.
		for (AttachmentMetaInfo attachment : mail.attachments)
		{
			File file = new File(attachment.name);
			attachments.add(file);
			addAttachment(file, false);
		}

		((EditText) findViewById(R.id.subject)).setText(mail.subject);

		// Every token added or removed in any field recomputes the plain or encrypted state and
		// the warning colours.
		TokenCompleteTextView.TokenListener<ContactsCompletionView.Contact> listener = new TokenCompleteTextView.TokenListener<ContactsCompletionView.Contact>()
		{
			@Override
			public void onTokenAdded(ContactsCompletionView.Contact token)
			{
				checkIfMailIsPlain();
			}

			@Override
			public void onTokenRemoved(ContactsCompletionView.Contact token)
			{
				checkIfMailIsPlain();
			}
		};

		toView.setTokenListener(listener);
		ccView.setTokenListener(listener);
		bccView.setTokenListener(listener);
	}

	/**
	 * Loads into the editor either the whole body or its first 20000 + additionLimitation
	 * characters. For example, 5000 gives at most 25000 characters.
	 */
	private void setLimitedMailBodyToView(int additionLimitation)
	{
		String limitedBody;
		if (mail.body.length() > additionLimitation + BODY_SHOW_LIMIT_TEXT_SIZE)
		{
			limitedBody = mail.body.substring(0, additionLimitation + BODY_SHOW_LIMIT_TEXT_SIZE);
		}
		else
		{
			limitedBody = mail.body;
		}

		RTEditText bodyEditText = ((RTEditText) findViewById(R.id.rtEditText));
		// Read before the text is replaced, so the cursor lands at the old end of the text. After
		// a show-more click the user keeps their place.
		int currentBodyLength = bodyEditText.getText().length();
		bodyEditText.setRichTextEditing(true, limitedBody);
		bodyEditText.setSelection(currentBodyLength);
	}

	/**
	 * Rebuilds the whole body as the editor's HTML followed by the hidden tail of mail.body past
	 * the current window. For example, with a 30000-character body and a 20000 window, the result
	 * is the editor HTML plus characters 20000 onward. It must run before
	 * additionalLimitShownBodySize changes, as the show-more click does.
	 */
	private String getFullEditedMailBody()
	{
		StringBuilder fullBodyText = new StringBuilder();
		if (mail.body.length() > additionalLimitShownBodySize + BODY_SHOW_LIMIT_TEXT_SIZE)
		{
			fullBodyText.append(((RTEditText) findViewById(R.id.rtEditText)).getText(RTFormat.HTML));
			fullBodyText.append(mail.body.substring(additionalLimitShownBodySize + BODY_SHOW_LIMIT_TEXT_SIZE));
		}
		else
		{
			fullBodyText.append(((RTEditText) findViewById(R.id.rtEditText)).getText(RTFormat.HTML));
		}

		return fullBodyText.toString();
	}

	/**
	 * Copies the views into the mail as a draft and ignores a GhostmailException, then asks
	 * whether to save only if there is any content.
	 */
	@Override
	public void onBackPressed()
	{
		Kryptos.logd(LOG_TAG, "Back pressed");
		try
		{
			prepareMail(true, attachments);
		}
		catch (GhostmailException e)
		{
			// Nothing
		}

		// Any recipient, subject, body or attachment counts as content. A body that holds only the
		// prepended signature also counts.
		boolean needSaveDraft = !mail.to.isEmpty() || !mail.cc.isEmpty() || !mail.bcc.isEmpty();
		needSaveDraft |= !mail.subject.isEmpty();
		needSaveDraft |= !mail.body.isEmpty();
		needSaveDraft |= mail.attachments.size() > 0;

		if (!needSaveDraft)
		{
			super.onBackPressed();
		}
		else
		{
			// Yes saves through sendEmail(true), which finishes the activity on success. No sets
			// the skip flag so onPause will not save quietly, then leaves. Cancel only closes the
			// dialog.
			new AlertDialog.Builder(this).setTitle(R.string.save_draft).setMessage(R.string.do_you_want_to_save_your_changes_).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					sendEmail(true);
					Kryptos.logd(LOG_TAG, "Draft saving is requiested");
				}
			}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// exit without save
					quietDraftSavingIsNotRequired = true;
					// Calls the superclass directly so this override does not show the dialog
					// again.
					ComposeEmailActivity.super.onBackPressed();

					Kryptos.logd(LOG_TAG, "Draft saving is canceled");
				}
			}).setNeutralButton("Cancel", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
					Kryptos.logd(LOG_TAG, "Exit from compose mail is canceled");
				}
			}).setCancelable(true).create().show();
		}
	}

	@Override
	protected void onPause()
	{
		// Saves a draft quietly on every pause unless a send, a save or a discard has set the skip
		// flag.
		sendDraftQuietly();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// Null when onCreate ended early. Otherwise it cancels all pending uploads for this mail.
		if (attachmentManager != null)
		{
			attachmentManager.cancelAll();
		}

		super.onDestroy();
	}

	private void configureAutoCompleteTextView(final ContactsCompletionView view, final List<ContactsCompletionView.Contact> list)
	{
		// Tokens split on ',' or ';'. Suggestions start after one typed character, duplicate
		// tokens are rejected and clicking a token deletes it.
		view.setSplitChar(new char[] { ',', ';' });
		view.setThreshold(1);
		view.allowCollapse(false);
		view.allowDuplicates(false);
		view.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
		fillAutoCompleteView(view, list);
	}

	private void fillAutoCompleteView(final AutoCompleteTextView view, final List<ContactsCompletionView.Contact> list)
	{
		FilteredArrayAdapter<ContactsCompletionView.Contact> adapter = new FilteredArrayAdapter<ContactsCompletionView.Contact>(this, android.R.layout.simple_list_item_1, list)
		{
			@SuppressLint("DefaultLocale")
			@Override
			protected boolean keepObject(ContactsCompletionView.Contact obj, String mask)
			{
				mask = mask.toLowerCase();
				return obj.emailAddr.toLowerCase().startsWith(mask) || obj.displayName.toLowerCase().startsWith(mask);
			}
		};
		view.setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.email_compose_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Attach runs its chooser only once storage permission is granted. Send validates and
		// sends. Delete asks for confirmation, cancels uploads and deletes this mail by uuid and
		// message id with no progress dialog. The superclass result is returned for every item.
		switch (item.getItemId())
		{
			case R.id.attach:
			{
				permissionManager.requestPermission(PermissionManager.PERMISSIONS_REQUEST_ACCESS_EXTERNAL_STORAGE, new PermissionManager.OnPermissionAllowedActionListener()
				{
					@Override
					public void performAction()
					{
						Intent getContentIntent = FileUtils.createGetContentIntent();
						Intent intent = Intent.createChooser(getContentIntent, getString(R.string.select_a_file));
						startActivityForResult(intent, REQUEST_FILE_CHOOSER);
					}
				});
				break;
			}
			case R.id.send:
			{
				sendEmail(false);
				break;
			}
			case R.id.delete:
			{
				UICommon.showAlertDialog(this, 0, R.string.question_sure_to_delete_email, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						attachmentManager.cancelAll();

						emailManager.deleteEmailAsync(ComposeEmailActivity.this,
						// no dialog
							null, mail.uuid, mail.messageId, true);
					}
				});
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Copies a content URI with no local file into the cache folder in the background, then adds
	 * it and starts the upload on the UI thread. A progress dialog stays up for the whole copy.
	 */
	private void getAttachmentFromContentStreamAsync(final Uri contentUri, final String fileName)
	{
		Kryptos.logd(LOG_TAG, "Attachment is going to be uploaded from stream");

		AsyncTask<Void, Void, File> uploadAttachmentTask = new AsyncTask<Void, Void, File>()
		{
			ProgressDialog progressDialog = null;

			@Override
			protected void onPreExecute()
			{
				progressDialog = UICommon.createProgressDialog(ComposeEmailActivity.this, R.string.please_wait, false);
				progressDialog.show();
			}

			@Override
			protected File doInBackground(Void... params)
			{
				try
				{
					File cacheFolder = com.vellemex.ghostapp.common.FileUtils.getCacheFolder(ComposeEmailActivity.this);
					File file = new File(cacheFolder, fileName);
					// The resolved parent of the target must be the cache folder itself. A name
					// with a parent-directory step or a subfolder fails with IOException, the
					// catch turns that into null, and nothing is attached.
					File canonicalParent = file.getCanonicalFile().getParentFile();
					if (canonicalParent == null || !canonicalParent.equals(cacheFolder.getCanonicalFile()))
					{
						throw new IOException("Invalid attachment file name: " + fileName);
					}
					// Both streams are closed by try-with-resources, also when the copy fails.
					try (InputStream is = getContentResolver().openInputStream(contentUri);
						 OutputStream os = new BufferedOutputStream(new FileOutputStream(file)))
					{
						// Copies in 64 KiB chunks until read returns 0 or -1.
						int buffSize = 65536;
						byte[] buffer = new byte[buffSize];
						while (true)
						{
							int read = is.read(buffer);
							if (read <= 0)
							{
								break;
							}
							os.write(buffer, 0, read);
						}
					}
					return file;
				}
				catch (Exception e)
				{
					Kryptos.loge(LOG_TAG, "Cannot attach content to mail: " + e.getMessage(), e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(File file)
			{
				// The dialog is dismissed whether or not the copy succeeded.
				if (file != null)
				{
					attachments.add(file);
					addAttachment(file, true);
				}
				progressDialog.dismiss();
			}
		};

		uploadAttachmentTask.execute();
	}

	/**
	 * Uses the provider's display name and the extension that MimeTypeMap gives for the URI's MIME
	 * type. If the URI maps to no local file, the content is copied as a stream. Otherwise the
	 * local file is checked against the size cap and attached.
	 */
	private void attachFile(Uri uri)
	{
		Kryptos.logd(LOG_TAG, "File attaching is requested");

		try
		{
			File file = FileUtils.getFile(this, uri);

			String fileName;

			// Reads DISPLAY_NAME from the first row. The finally block closes the cursor even when
			// reading fails.
			Cursor returnCursor = getContentResolver().query(uri, null, null, null, null);

			try
			{
				int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				returnCursor.moveToFirst();

				fileName = returnCursor.getString(nameIndex);
			}
			finally
			{
				returnCursor.close();
			}

			String mimeType = getContentResolver().getType(uri);

			String fileExtension = "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);

			if (file == null)
			{
				// Get attachment from stream

				if (!fileName.endsWith(fileExtension))
				{
					fileName += fileExtension;
				}

				getAttachmentFromContentStreamAsync(uri, fileName);
			}
			else
			{
				// Adds the new file's size to every attached file's size. For example, 15,000,000
				// attached plus 6,000,000 new gives 21,000,000, which is over the cap, so a toast
				// is shown and the file is not added.
				long totalFileSize = file.length();
				for (File attached : attachments)
				{
					totalFileSize += attached.length();
				}

				if (totalFileSize > MAX_FILE_SIZE)
				{
					Toast.makeText(this, R.string.error_max_attachment_size_exceeded, Toast.LENGTH_LONG).show();
				}
				else
				{
					attachments.add(file);
					addAttachment(file, true);
				}
			}
		}
		catch (Exception e)
		{
			Kryptos.loge(LOG_TAG, "Cannot attach file to mail: " + e.getMessage(), e);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_FILE_CHOOSER:
			{
				// Only an OK result from the chooser attaches, using the intent's data URI.
				if (resultCode == RESULT_OK)
				{
					final Uri uri = data.getData();
					attachFile(uri);
				}
				break;
			}
		}
	}

	/**
	 * Holds the views of one attachment row. failedAttachmentMap keeps it so a failed row can be
	 * reloaded later from the send dialog.
	 */
	private class AttachmentViewHolder
	{

		public TextView title = null;
		public ProgressBar progressBar = null;
		public ViewAnimator attachmentButtonsAnimator = null;
		public View cancelButton = null;
		public View reloadButton = null;

		/**
		 * Looks up each view in the inflated row once, so callbacks can reach them later.
		 */
		public AttachmentViewHolder(View viewContainer)
		{
			title = (TextView) viewContainer.findViewById(R.id.title_upload_attachment);
			progressBar = (ProgressBar) viewContainer.findViewById(R.id.progress_bar_upload_attachment);

			attachmentButtonsAnimator = (ViewAnimator) viewContainer.findViewById(R.id.attachment_bottons_viewanimator);

			cancelButton = viewContainer.findViewById(R.id.cancel_upload_attachment_button);
			reloadButton = viewContainer.findViewById(R.id.reload_attachment_button);

		}
	}

	/**
	 * Inflates a row and wires cancel, failure and reload handlers that all keep attachments and
	 * failedAttachmentMap in step. If needToUpload is true, it starts the upload and removes the
	 * row with a toast when the manager refuses it.
	 */
	@SuppressLint("InflateParams")
	private void addAttachment(final File attachment, boolean needToUpload)
	{
		final ViewGroup viewContainer = (ViewGroup) findViewById(R.id.attachments_container);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View attachmentContainer = inflater.inflate(R.layout.attachment_upload_item, null);

		final AttachmentViewHolder attachmentViewHolder = new AttachmentViewHolder(attachmentContainer);

		attachmentViewHolder.title.setText(attachment.getName());
		attachmentViewHolder.title.setMaxWidth(halfScreenWidth);

		// The progress maximum is the file size in bytes. An empty file gets 1 so the bar stays
		// valid.
		int length = (int) attachment.length();
		if (length == 0)
		{
			// Set 1 as default length if files length is 0 otherwise progress bar will show problem
			length = 1;
		}

		attachmentViewHolder.progressBar.setMax(length);

		if (!needToUpload)
		{
			// Files that already exist show as fully uploaded.
			attachmentViewHolder.progressBar.setProgress(length);
		}

		// The cancel button is endabled all time for possibility cancel uploading
		attachmentViewHolder.cancelButton.setVisibility(View.VISIBLE);

		// Cancel stops any upload, removes the row and drops the file from attachments, so
		// prepareMail also drops its meta entry.
		attachmentViewHolder.cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				attachmentManager.cancelUpload(attachment);
				viewContainer.removeView(attachmentContainer);
				attachments.remove(attachment);
			}
		});

		final AttachmentUploadCallback attachmentUploadCallback = new AttachmentUploadCallback()
		{
			@Override
			public void onAttachmentUploadFailure()
			{
				// On failure the file leaves attachments and is kept with its row in
				// failedAttachmentMap. The row then shows the reload button and the failure
				// drawable.
				failedAttachmentMap.put(attachment, attachmentViewHolder);
				attachments.remove(attachment);

				attachmentViewHolder.attachmentButtonsAnimator.setDisplayedChild(UPLOAD_BUTTON_VIEW_ID);
				attachmentViewHolder.progressBar.setProgressDrawable(ContextCompat.getDrawable(ComposeEmailActivity.this, R.drawable.progress_upload_attachment_fail));
			}
		};

		attachmentViewHolder.reloadButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Reload reverses the failure bookkeeping, restores the normal drawable and
				// uploads again with the same callback, so another failure returns the row to the
				// failed state.
				failedAttachmentMap.remove(attachment);
				attachments.add(attachment);

				attachmentViewHolder.attachmentButtonsAnimator.setDisplayedChild(CANCEL_BUTTON_VIEW_ID);
				attachmentViewHolder.progressBar.setProgressDrawable(ContextCompat.getDrawable(ComposeEmailActivity.this, R.drawable.progress_upload_attachment));

				attachmentManager.uploadAttachment(attachment, attachmentViewHolder.progressBar, attachmentUploadCallback);
			}
		});

		// Registered here and unregistered only if the upload refuses to start.
		registerForContextMenu(attachmentContainer);
		viewContainer.addView(attachmentContainer);

		if (needToUpload)
		{
			// A false result is treated as a duplicate file: the row is removed and a toast is
			// shown.
			boolean isUploadStarted = attachmentManager.uploadAttachment(attachment, attachmentViewHolder.progressBar, attachmentUploadCallback);
			if (!isUploadStarted)
			{
				unregisterForContextMenu(attachmentContainer);
				viewContainer.removeView(attachmentContainer);
				Toast.makeText(this, R.string.error_you_have_already_attached_the_following_file, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Copies the tokens into the mail and decides plain versus encrypted. X means an empty field,
	 * P a field with plain addresses and E a field with suffix addresses. When all three fields
	 * are empty the mail is not plain. Non-empty fields that disagree, such as P in To and E in
	 * CC, match no branch and stay plain, and so does a field that mixes both kinds of address.
	 */
	@SuppressLint("ResourceAsColor")
	private void checkIfMailIsPlain()
	{
		mail.to = editTextToVector((ContactsCompletionView) findViewById(R.id.to));
		mail.cc = editTextToVector((ContactsCompletionView) findViewById(R.id.cc));
		mail.bcc = editTextToVector((ContactsCompletionView) findViewById(R.id.bcc));

		boolean toIsEmpty = mail.to.isEmpty();
		boolean ccIsEmpty = mail.cc.isEmpty();
		boolean bccIsEmpty = mail.bcc.isEmpty();

		boolean plain;

		if (toIsEmpty && ccIsEmpty && bccIsEmpty)
		{
			// X X X
			plain = false;
		}
		else
		{
			plain = true;

			try
			{
				boolean toIsPlain = shouldMailBePlain(mail.to);
				boolean ccIsPlain = shouldMailBePlain(mail.cc);
				boolean bccIsPlain = shouldMailBePlain(mail.bcc);

				if (toIsPlain == ccIsPlain && ccIsPlain == bccIsPlain && !toIsEmpty && !ccIsEmpty && !bccIsEmpty)
				{
					// P P P or E E E
					plain = toIsPlain;
				}
				else if (toIsPlain == ccIsPlain && !toIsEmpty && !ccIsEmpty && bccIsEmpty)
				{
					// P P X or E E X
					plain = toIsPlain;
				}
				else if (toIsPlain == bccIsPlain && !toIsEmpty && ccIsEmpty && !bccIsEmpty)
				{
					// P X P or E X E
					plain = toIsPlain;
				}
				else if (ccIsPlain == bccIsPlain && toIsEmpty && !ccIsEmpty && !bccIsEmpty)
				{
					// X P P or X E E
					plain = ccIsPlain;
				}
				else if (!toIsEmpty && ccIsEmpty && bccIsEmpty)
				{
					// P X X or E X X
					plain = toIsPlain;
				}
				else if (toIsEmpty && !ccIsEmpty && bccIsEmpty)
				{
					// X P X or X E X
					plain = ccIsPlain;
				}
				else if (toIsEmpty && ccIsEmpty && !bccIsEmpty)
				{
					// X X P or X X E
					plain = bccIsPlain;
				}
			}
			catch (GhostmailException e)
			{
				// mixed plain and secure addresses, the mail stays marked as plain
			}
		}

		TextView unsecureWarning = (TextView) findViewById(R.id.compose_warning);
		if (plain)
		{
			setActionBarBackgroundColor(R.color.gm_negative_color, R.color.gm_status_bar_negative);
			unsecureWarning.setVisibility(View.VISIBLE);
			// The warning text depends on whether the subscription allows outbound plain mail.
			unsecureWarning.setText(subscriptionInfo.hasOutbound ? R.string.warning_unsafe_email : R.string.warning_unsafe_email_restriction);

			findViewById(R.id.rte_toolbar_container).setBackgroundColor(ActivityCompat.getColor(this, R.color.gm_negative_color));
			Kryptos.logd(LOG_TAG, "Mail is plain");
		}
		else
		{
			setActionBarBackgroundColor(R.color.gm_background, R.color.gm_status_bar);
			unsecureWarning.setVisibility(View.GONE);

			findViewById(R.id.rte_toolbar_container).setBackgroundColor(ActivityCompat.getColor(this, R.color.gm_background));
			Kryptos.logd(LOG_TAG, "Mail is encrypted");
		}
		// Stored on the mail so prepareMail and the views agree until the next recompute.
		mail.plain = plain;
	}

	/**
	 * Collects each token's toString() in the order getObjects returns the tokens.
	 */
	private Vector<String> editTextToVector(ContactsCompletionView view)
	{
		Vector<String> res = new Vector<>();
		List<ContactsCompletionView.Contact> contacts = view.getObjects();
		for (ContactsCompletionView.Contact contact : contacts)
		{
			res.add(contact.toString());
		}
		return res;
	}

	/**
	 * Returns true when the list has any address without the domain suffix. An empty list returns
	 * false. Entries without '@' are ignored, and a list with both kinds of address throws.
	 */
	private boolean shouldMailBePlain(List<String> list) throws GhostmailException
	{
		boolean foundSecureAddresses = false;
		boolean foundPlainAddresses = false;

		for (String addr : list)
		{
			if (!addr.contains("@"))
			{
				// addresses without '@' are not counted
				continue;
			}

			// A substring test, so the suffix may appear anywhere in the entry.
			if (addr.contains(Utils.getDomainSuffix()))
			{
				foundSecureAddresses = true;
			}
			else
			{
				foundPlainAddresses = true;
			}
		}

		if (foundPlainAddresses && foundSecureAddresses)
		{
			throw new GhostmailException(getString(R.string.error_plain_and_encrypted_mail));
		}

		return foundPlainAddresses;
	}

	/**
	 * Copies every view into the mail. A draft skips the recipient, subject, address-format and
	 * upload checks. The mixed-address checks still throw for drafts, except when all fields are
	 * empty. After that it normalises the body, sets the expiry and timestamp and reconciles
	 * mail.attachments with the attachments list by file name.
	 */
	private void prepareMail(boolean isDraft, List<File> attachments) throws GhostmailException
	{
		if (mail == null)
		{
			mail = new Mail();
		}

		mail.to = editTextToVector(toView);
		mail.cc = editTextToVector(ccView);
		mail.bcc = editTextToVector(bccView);

		boolean toIsEmpty = mail.to.isEmpty();
		boolean ccIsEmpty = mail.cc.isEmpty();
		boolean bccIsEmpty = mail.bcc.isEmpty();

		// A real send needs at least one recipient in any field.
		if (toIsEmpty && ccIsEmpty && bccIsEmpty && !isDraft)
		{
			throw new GhostmailException(getString(R.string.error_no_recipient));
		}

		// These calls throw for a field that mixes plain and suffix addresses, for drafts too.
		boolean toIsPlain = shouldMailBePlain(mail.to);
		boolean ccIsPlain = shouldMailBePlain(mail.cc);
		boolean bccIsPlain = shouldMailBePlain(mail.bcc);

		if (toIsPlain == ccIsPlain && ccIsPlain == bccIsPlain && !toIsEmpty && !ccIsEmpty && !bccIsEmpty)
		{
			// P P P or E E E
			mail.plain = toIsPlain;
		}
		else if (toIsPlain == ccIsPlain && !toIsEmpty && !ccIsEmpty && bccIsEmpty)
		{
			// P P X or E E X
			mail.plain = toIsPlain;
		}
		else if (toIsPlain == bccIsPlain && !toIsEmpty && ccIsEmpty && !bccIsEmpty)
		{
			// P X P or E X E
			mail.plain = toIsPlain;
		}
		else if (ccIsPlain == bccIsPlain && toIsEmpty && !ccIsEmpty && !bccIsEmpty)
		{
			// X P P or X E E
			mail.plain = ccIsPlain;
		}
		else if (!toIsEmpty && ccIsEmpty && bccIsEmpty)
		{
			// P X X or E X X
			mail.plain = toIsPlain;
		}
		else if (toIsEmpty && !ccIsEmpty && bccIsEmpty)
		{
			// X P X or X E X
			mail.plain = ccIsPlain;
		}
		else if (toIsEmpty && ccIsEmpty && !bccIsEmpty)
		{
			// X X P or X X E
			mail.plain = bccIsPlain;
		}
		else
		{
			// X X X
			if (toIsEmpty && ccIsEmpty && bccIsEmpty && isDraft)
			{
				// empty mail
				mail.plain = false;
			}
			else
			{
				// Reached when non-empty fields disagree, for example To plain and CC encrypted.
				throw new GhostmailException(getString(R.string.error_plain_and_encrypted_mail));
			}
		}

		mail.subject = subjectView.getText().toString();

		if (mail.subject.isEmpty() && !isDraft)
		{
			throw new GhostmailException(getString(R.string.error_subject_is_empty));
		}

		if ((!isAllRecipientsAddressCorrect(mail.to) || !isAllRecipientsAddressCorrect(mail.cc) || !isAllRecipientsAddressCorrect(mail.bcc)) && !isDraft)
		{
			throw new GhostmailException(getString(R.string.error_specify_correct_recipient));
		}

		// Includes the part of a long body that has not been shown yet, so a save never cuts the
		// body at the visible window.
		String body = getFullEditedMailBody();
		if (body.isEmpty())
		{
			mail.body = "";
		}
		else
		{
			mail.body = Utils.normalizeFormattedText(body);
		}

		// The preference is in milliseconds. For example, 86,400,000 gives 24 hours.
		mail.autoDestructHours = (int) TimeUnit.MILLISECONDS.toHours(preferences.getMailAutodestructTime());
		mail.timestamp = System.currentTimeMillis();

		// Adds meta info for each file whose name is not yet on the mail. Matching is by name
		// only, so two files with the same name count as one.
		for (File attachment : attachments)
		{
			String name = attachment.getName();
			boolean found = false;
			for (AttachmentMetaInfo existed : mail.attachments)
			{
				if (existed.name.equals(name))
				{
					found = true;
					break;
				}
			}
			if (!found)
			{
				AttachmentMetaInfo info = attachmentManager.getAttachmentInfo(attachment);

				// Null info means the upload has not finished. A send stops with an error, and a
				// draft just leaves the file out.
				if (info == null)
				{
					// It means file is attaching not finished yet
					if (!isDraft)
					{
						throw new GhostmailException(getString(R.string.attachment_uploading_is_in_progress));
					}
					else
					{
						continue;
					}
				}

				info.name = attachment.getName();
				info.mimeType = FileUtils.getMimeType(attachment);
				if (info.mimeType == null)
				{
					// Falls back to a wildcard type when no MIME type can be found.
					info.mimeType = "*/*";
				}

				// Only plain mail records the local path of the file.
				if (mail.plain)
				{
					info.filePath = attachment.getAbsolutePath();
				}

				mail.attachments.add(info);
			}
		}

		// Drops meta entries whose file is no longer attached, through the iterator so removal is
		// allowed during the loop.
		Iterator<AttachmentMetaInfo> iter = mail.attachments.iterator();
		while (iter.hasNext())
		{
			AttachmentMetaInfo info = iter.next();
			boolean found = false;
			for (File attachment : attachments)
			{
				if (info.name.equals(attachment.getName()))
				{
					found = true;
					break;
				}
			}
			if (!found)
			{
				iter.remove();
			}
		}
	}

	/**
	 * A null or empty list counts as correct. The loop stops at the first address that fails
	 * Utils.isEmailValid.
	 */
	private boolean isAllRecipientsAddressCorrect(Vector<String> allRecipients)
	{
		boolean isCorrect = true;

		if (null != allRecipients && !allRecipients.isEmpty())
		{
			for (String recipient : allRecipients)
			{
				if (!Utils.isEmailValid(recipient))
				{
					isCorrect = false;
					break;
				}
			}
		}

		return isCorrect;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Passes the result to the permission manager, which runs a pending action such as opening
		// the file chooser.
		permissionManager.processRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Saves a draft without any UI. It does nothing after a send, a save or a discard has set the
	 * skip flag, or when prepareMail throws, or when there is no content. Errors from the
	 * background save are ignored.
	 */
	private void sendDraftQuietly()
	{
		if (quietDraftSavingIsNotRequired)
		{
			// onBackPressed request no saving and do it after some action
			return;
		}

		Kryptos.logd(LOG_TAG, "Send draft quietly");

		// The task is built first but run only after prepareMail succeeds and some content exists.
		final AsyncTask<Void, Void, Void> sendMailTask = new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				try
				{
					emailManager.sendMailDraft(ComposeEmailActivity.this, mail);
				}
				catch (Exception e)
				{
					// ignore
				}
				return null;
			}
		};

		try
		{
			prepareMail(true, attachments);
		}
		catch (Exception e)
		{
			return;
		}

		boolean needSaveDraft = !mail.to.isEmpty() || !mail.cc.isEmpty() || !mail.bcc.isEmpty();
		needSaveDraft |= !mail.subject.isEmpty();
		needSaveDraft |= !mail.body.isEmpty();
		needSaveDraft |= mail.attachments.size() > 0;

		if (needSaveDraft)
		{
			sendMailTask.execute();
		}
	}

	/**
	 * Validates through prepareMail and shows the first error as a toast. If some uploads failed,
	 * a dialog offers to send anyway, re-upload or cancel. Otherwise it sends at once. The task
	 * sends or saves in the background and finishes the activity on success.
	 */
	private void sendEmail(final boolean isDraft)
	{
		Kryptos.logd(LOG_TAG, "Send mail is requested");

		final AsyncTask<Void, Void, Void> sendMailTask = new AsyncTask<Void, Void, Void>()
		{
			String error = null;
			ProgressDialog sendProgress = null;

			@Override
			protected void onPreExecute()
			{
				sendProgress = UICommon.createProgressDialog(ComposeEmailActivity.this, isDraft ? R.string.saving_draft : R.string.sending, false);
				sendProgress.show();
			}

			@Override
			protected Void doInBackground(Void... params)
			{
				if (error == null)
				{
					try
					{
						if (isDraft)
						{
							emailManager.sendMailDraft(ComposeEmailActivity.this, mail);
						}
						else
						{
							emailManager.sendEmail(ComposeEmailActivity.this, mail);
						}
					}
					catch (GhostmailException e)
					{
						Kryptos.loge(LOG_TAG, "Cannot send email", e);
						error = e.getMessage();
					}
					catch (KryptosException e)
					{
						Kryptos.loge(LOG_TAG, "Cannot send email", e);
						// KryptosException builds its message with the context, which allows a
						// localized text.
						error = e.getMessage(ComposeEmailActivity.this);
					}
				}
				return null;
			}

			@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
			@Override
			protected void onPostExecute(Void result)
			{
				// Skips all UI work if the activity is already gone. isDestroyed needs API 17,
				// hence the TargetApi annotation.
				if (!isFinishing() && !isDestroyed())
				{
					sendProgress.dismiss();
					if (error == null)
					{
						// Set before finish so the pause that follows does not save a draft again.
						quietDraftSavingIsNotRequired = true;
						finish();
					}
					else
					{
						// The error message may contain HTML, show it as plain text
						error = Html.fromHtml(error, null, new HtmlTagHandler()).toString();
						Toast.makeText(ComposeEmailActivity.this, error, Toast.LENGTH_LONG).show();
					}
				}
			}
		};

		try
		{
			prepareMail(isDraft, attachments);
		}
		catch (GhostmailException e)
		{
			String error = e.getMessage();
			if (error == null)
			{
				// A fallback message for exceptions without one.
				error = getString(R.string.error_unknown);
			}
			Kryptos.loge(LOG_TAG, "Error: " + error);
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
			return;
		}

		if (!failedAttachmentMap.isEmpty())
		{
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

			alertBuilder.setMessage(R.string.send_email_without_failed_attachments);

			// Cancel has no listener, so it only closes the dialog and nothing is sent.
			alertBuilder.setNeutralButton(R.string.cancel, null);

			alertBuilder.setPositiveButton(R.string.send_anyway, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					sendMailTask.execute();
				}
			});

			alertBuilder.setNegativeButton(R.string.re_upload, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Copies the keys first, because each reload click removes its file from
					// failedAttachmentMap and that map cannot change while it is being iterated.
					ArrayList<File> attachmentList = new ArrayList<>();
					for (File file : failedAttachmentMap.keySet())
					{
						attachmentList.add(file);
					}

					for (File file : attachmentList)
					{
						AttachmentViewHolder holder = failedAttachmentMap.get(file);
						if (holder != null)
						{
							holder.reloadButton.callOnClick();
						}
					}
				}
			});

			alertBuilder.create().show();
		}
		else
		{
			sendMailTask.execute();
		}

	}
}
