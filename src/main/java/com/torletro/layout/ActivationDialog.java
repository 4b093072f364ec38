/*
 * show builds the dialog through Builder, whose create inflates a layout found by resource name
 * and wires the OK and Cancel buttons to the given listeners, passing the dialog itself as the
 * DialogInterface. The serial-number fields get consecutive ids starting at EDITTEXT_BEGIN_ID, so
 * each field reaches its neighbour by id plus or minus one. A text watcher and a key listener on
 * every field share the builder's isDeleteText flag to steer focus, and both re-check whether OK
 * may be enabled. getText joins the fields in order to form the number that is checked.
 */
package com.torletro.layout;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PDA111031_02.R;
import com.torletro.wonton.ProductActivation;

/**
 * The activation dialog: the serial number, typed into the EditText fields of
 * linearLayoutEditText, which move focus to the next or previous field as the user types and
 * deletes. Its layout is looked up by resource name at run time.
 */
public class ActivationDialog extends Dialog
{
	/**
	 * Field i gets id EDITTEXT_BEGIN_ID + i; a lookup one past either end finds no view, which
	 * stops focus movement there.
	 */
	public static int EDITTEXT_BEGIN_ID = 10000000;
	/**
	 * Set by show; makes onBackPressed send the typed text to the page before closing.
	 */
	private boolean needPopView;
	/**
	 * Stays null unless setActivity is called; onBackPressed does nothing without it.
	 */
	private Activity activity;
	private Context context;
	private Button positiveButton, negativeButton;

	/**
	 * Asks for the serial number and sends it for activation; listener.onComplete() once the
	 * product is activated. A refused number stays in the dialog under the refusal. With
	 * needPopView, back tells the page (huf.pal.onDlgCancelCallback).
	 */
	public static void show(HufHost host, final PageListener listener, String message, boolean needPopView)
	{
		final Resources res = host.getResources();
		ActivationDialog dialog = new Builder(host)
				.setMessage(message)
				.setPositiveButton(res.getString(R.string.OK), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface d, int which)
					{
						// The cast holds because create passes the ActivationDialog itself to this
						// listener.
						ActivationDialog dialog = (ActivationDialog) d;
						// The number checked is all fields joined, e.g. fields "AB" and "CD" give
						// "ABCD".
						if (ProductActivation.activate(dialog.getText()))
						{
							dialog.dismiss();
							listener.onComplete();
						}
						else
						{
							TextView text = (TextView) dialog.findViewById(R.id.message);
							text.setText(R.string.Activation_failed);
							text.setTextColor(Color.RED);
						}
					}
				})
				.setNegativeButton(res.getString(R.string.Cancel), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface d, int which)
					{
						// Cancel only dismisses; the PageListener is not told.
						d.dismiss();
					}
				})
				.create();
		// Needed by onBackPressed; without it back would leave the dialog open.
		dialog.setActivity(host);
		dialog.setPopView(needPopView);
		dialog.show();
	}

	public ActivationDialog(final Context context, int theme)
	{
		super(context, theme);
		this.context = context;
	}
	
	public ActivationDialog(Context context)
	{
		super(context);
		this.context = context;
	}
	
	public ActivationDialog setActivity(Activity activity)
	{
		this.activity = activity;
		return this;
	}
	
	/**
	 * Field texts are joined in child order, and an empty field adds nothing. Every child of
	 * linearLayoutEditText is cast to EditText.
	 */
	public String getText()
	{
		String res = "";
		String packageName = context.getPackageName();
		int R_layout_edittext = context.getResources().getIdentifier("linearLayoutEditText", "id", packageName);
		LinearLayout ll = (LinearLayout) findViewById(R_layout_edittext);
		int childcount = ll.getChildCount();
		for (int i = 0; i < childcount; ++i)
		{
			EditText curr = (EditText) ll.getChildAt(i);
			res += curr.getEditableText().toString();
		}
		return res;
	}
	
	/**
	 * Returns the buttons captured in create; any other type gives null.
	 */
	public Button getButton(int type)
	{
		if (type == DialogInterface.BUTTON_POSITIVE)
		{
			return positiveButton;
		}
		else if (type == DialogInterface.BUTTON_NEGATIVE)
		{
			return negativeButton;
		}
		return null;
	}
	
	public void setPopView(boolean needPopView)
	{
		this.needPopView = needPopView;
	}
	
	/**
	 * super is not called: with no activity set back is ignored, otherwise the dialog closes after
	 * the optional page callback.
	 */
	@Override
	public void onBackPressed()
	{
		if (activity != null)
		{
			if (needPopView)
			{
				String value = getText();
				String [] params = { value };
				((HufHost)activity).CallJSFunction("huf.pal.onDlgCancelCallback", params);
			}
			dismiss();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The first press of search or menu is consumed so it has no effect; repeats and other
		// keys go to Dialog.
		if ((keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU)
			&& event.getRepeatCount() == 0)
		{
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	public static class Builder
	{
		/**
		 * Shared by the listeners of every field: set when an edit empties a field, cleared by the
		 * next DEL key.
		 */
		private boolean isDeleteText = false;
		private Context context;
		private String positiveButtonText;
		private String negativeButtonText;
		private String message;
		private String messageLink;
		private String messageLink1;
		/**
		 * A Boolean, so null means not set and is treated like false.
		 */
		private Boolean isWarning;
		private String title;
		private DialogInterface.OnClickListener negativeButtonClickListener;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		
		public Builder(Context context)
		{
			this.context = context;
		}

		public Builder setMessage(String message)
		{
			this.message = message;
			return this;
		}
		
		public Builder setMessage(String message, Boolean isWarning)
		{
			this.message = message;
			this.isWarning = isWarning;
			return this;
		}

		public Builder setMessageLink(String messageLink)
		{
			this.messageLink = messageLink;
			return this;
		}

		public Builder setMessageLink1(String messageLink1)
		{
			this.messageLink1 = messageLink1;
			return this;
		}

		@SuppressWarnings("unused")
		public Builder setText(String text, int minLength, int maxLength)
		{
			return this;
		}

		public Builder setTitle(String title)
		{
			this.title = title;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener)
		{
			this.positiveButtonText = positiveButtonText;
			positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener)
		{
			this.negativeButtonText = negativeButtonText;
			negativeButtonClickListener = listener;
			return this;
		}

		/**
		 * True only when every child holds at least one character; a layout with no children
		 * counts as done.
		 */
		private boolean isAllEditTextDone(ViewGroup root)
		{
			int childcount = root.getChildCount();
			for (int i = 0; i < childcount; ++i)
			{
				EditText curr = (EditText) root.getChildAt(i);
				if (curr.getText().toString().length() <= 0)
				{
					return false;
				}
			}
			return true;
		}
		
		/**
		 * Each call makes a new dialog that captures this builder's texts, listeners and flag.
		 */
		public ActivationDialog create()
		{
			final Resources resources = context.getResources();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			String packageName = context.getPackageName();
			
			// Ids are looked up by name, so the app package must contain these resources; a
			// missing name gives 0.
			int R_style_Dialog = resources.getIdentifier("Dialog", "style", packageName);
			int R_layout_edittext = resources.getIdentifier("linearLayoutEditText", "id", packageName);
			int R_layout_dialog = resources.getIdentifier("activatedialog", "layout", packageName);
			int R_id_title = resources.getIdentifier("title", "id", packageName);
			final int R_id_positiveButton = resources.getIdentifier("positiveButton", "id", packageName);
			int R_id_negativeButton = resources.getIdentifier("negativeButton", "id", packageName);
			int R_id_message = resources.getIdentifier("message", "id", packageName);
			int R_id_messageLink = resources.getIdentifier("messageLink", "id", packageName);
			int R_id_messageLink1 = resources.getIdentifier("messageLink1", "id", packageName);
			
			final ActivationDialog dialog = new ActivationDialog(context, R_style_Dialog);
			final View layout = inflater.inflate(R_layout_dialog, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			dialog.setContentView(layout);
			if (title != null)
			{
				((TextView) layout.findViewById(R_id_title)).setText(title);
			}

			// Stored even when the button is hidden, so getButton returns it either way.
			dialog.positiveButton = (Button) layout.findViewById(R_id_positiveButton);
			// A button without text is hidden; one with text but no listener shows but does
			// nothing on click.
			if (positiveButtonText != null)
			{
				((Button) layout.findViewById(R_id_positiveButton)).setText(positiveButtonText);
				if (positiveButtonClickListener != null)
				{
					((Button) layout.findViewById(R_id_positiveButton)).setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							positiveButtonClickListener.onClick(dialog,
									DialogInterface.BUTTON_POSITIVE);
						}
					});
				}
			}
			else
			{
				layout.findViewById(R_id_positiveButton).setVisibility(View.GONE);
			}
			
			dialog.negativeButton = (Button) layout.findViewById(R_id_negativeButton);
			if (negativeButtonText != null)
			{
				((Button) layout.findViewById(R_id_negativeButton)).setText(negativeButtonText);
				if (negativeButtonClickListener != null)
				{
					((Button) layout.findViewById(R_id_negativeButton)).setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							negativeButtonClickListener.onClick(dialog,
									DialogInterface.BUTTON_NEGATIVE);
						}
					});
				}
			}
			else
			{
				layout.findViewById(R_id_negativeButton).setVisibility(View.GONE);
			}

			if (message != null)
			{
				((TextView) layout.findViewById(R_id_message)).setText(message);
				// Warning messages are drawn in opaque red.
				if(Boolean.TRUE.equals(isWarning))
				{
					((TextView) layout.findViewById(R_id_message)).setTextColor(Color.argb(255, 255, 0, 0));
				}
			}

			// Link text is parsed as HTML and made clickable through LinkMovementMethod.
			if (messageLink != null)
			{
				((TextView) layout.findViewById(R_id_messageLink)).setMovementMethod(LinkMovementMethod.getInstance());
				((TextView) layout.findViewById(R_id_messageLink)).setText(Html.fromHtml(messageLink));
			}

			if (messageLink1 != null)
			{
				((TextView) layout.findViewById(R_id_messageLink1)).setMovementMethod(LinkMovementMethod.getInstance());
				((TextView) layout.findViewById(R_id_messageLink1)).setText(Html.fromHtml(messageLink1));
			}
			
			final LinearLayout edittextlayout = (LinearLayout) layout.findViewById(R_layout_edittext);
			final int childcount = edittextlayout.getChildCount();
			for (int i = 0; i < childcount; ++i)
			{
				final int curpos = i;
				final EditText curr = (EditText) edittextlayout.getChildAt(i);
				// Consecutive ids let the listeners find the previous and next field without
				// holding references to them.
				curr.setId(EDITTEXT_BEGIN_ID + i);
				curr.setOnKeyListener(new View.OnKeyListener()
				{
					public boolean onKey(View v, int keyCode, KeyEvent event)
					{
						// Only DEL is handled here; every other key goes on to the EditText.
						if (keyCode != KeyEvent.KEYCODE_DEL)
						{
							return false;
						}
						else
						{
							((Button) layout.findViewById(R_id_positiveButton)).setEnabled(isAllEditTextDone(edittextlayout));
							// A DEL right after a field was emptied is consumed and clears the
							// flag, so the deletion that emptied it does not also move focus back.
							if (isDeleteText)
							{
								isDeleteText = false;
								return true;
							}
							else
							{
								// On an empty field other than the first, DEL moves focus to the
								// previous field, e.g. from id EDITTEXT_BEGIN_ID + 2 to
								// EDITTEXT_BEGIN_ID + 1.
								if (curpos > 0 && ((EditText) v).getText().length() <= 0)
								{
									EditText prev = (EditText) layout.findViewById(curr.getId() - 1);
									if (prev != null)
									{
										prev.requestFocus();
									}
									return true;
								}
								else
								{
									return false;
								}
							}
						}
					}
				});
				curr.addTextChangedListener(new TextWatcher()
				{
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{
						((Button) layout.findViewById(R_id_positiveButton)).setEnabled(isAllEditTextDone(edittextlayout));
						// An edit that empties the field arms isDeleteText; an edit that leaves
						// text moves focus to the next field, so typing fills the fields in order.
						if (s.length() <= 0)
						{
							isDeleteText = true;
						}
						else
						{
							EditText next = (EditText) layout.findViewById(curr.getId() + 1);
							if (next != null)
							{
								next.requestFocus();
							}
						}
					}
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{
					}
					public void afterTextChanged(Editable s)
					{
					}
				});
			}
			return dialog;
		}
	}
}
