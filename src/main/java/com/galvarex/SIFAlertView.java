/*
 * Shows Android alert dialogs on behalf of native code and sends button presses back through
 * native callbacks. The static entry points forward only once getInstance has created the
 * singleton. Each request is packed into a RequestObject and posted to a Handler, whose
 * handleMessage builds the dialog on the Handler's thread. Only the most recent dialog is kept,
 * and Dismiss or CleanUp closes that one.
 */
package com.galvarex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

public class SIFAlertView
{

	/**
	 * Binds the button code and the caller's message so that a click reports both to native code.
	 * Closing the dialog any other way sends nothing.
	 */
	private DialogInterface.OnClickListener _Response(final int button, final String affirmativeMessage)
	{
		return new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				nativeAlertViewResponse(button, affirmativeMessage);
			}
		};
	}

	private synchronized void _Alert(final String title, final String message, final String affirmativeMessage)
	{
		// The single OK button reports kPositiveClick together with the affirmative message.
		mCurrentDialog = new AlertDialog.Builder(UnityPlayerGalvaRexActivity.getInstance()).setTitle(title).setMessage(message)
				.setPositiveButton("OK", _Response(kPositiveClick, affirmativeMessage)).show();
	}

	private synchronized void _OK(final String title, final String message, final String affirmativeMessage)
	{
		_Alert(title, message, affirmativeMessage);
	}

	private synchronized void _TwoButtonAlert(final String title, final String message, final String accept_button, final String cancel_button,
			final String affirmativeMessage)
	{
		mCurrentDialog = new AlertDialog.Builder(UnityPlayerGalvaRexActivity.getInstance()).setTitle(title).setMessage(message)
				.setPositiveButton(accept_button, _Response(kPositiveClick, affirmativeMessage))
				.setNegativeButton(cancel_button, _Response(kNegativeClick, affirmativeMessage)).show();
	}
	
	private synchronized void _Message(final String title, final String message)
	{
		// Not cancelable and without buttons, so it stays until a Dismiss or CleanUp request
		// closes it.
		mCurrentDialog = new AlertDialog.Builder(UnityPlayerGalvaRexActivity.getInstance()).setTitle(title).setMessage(message)
				.setCancelable(false).show();
	}
	
	private synchronized void _Assert(final String message)
	{
		mCurrentDialog = new AlertDialog.Builder(UnityPlayerGalvaRexActivity.getInstance()).setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Assert replies carry only the button code.
						nativeAssertAlertViewResponse(kPositiveClick);
					}
				}).show();
	}

	// Private constructor prevents instantiation from other classes
	private SIFAlertView()	{}

	public class RequestObject
	{
		public String title;
		public String message;
		public String accept_button;
		public String cancel_button;
		public String affirmative_message;
	}

	class RequestHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			RequestObject ro = (RequestObject) msg.obj;
			// The message's what field selects the dialog kind, and an unknown code does nothing.
			// For a dismiss request the RequestObject is empty and unused.
			if (msg.what == kAlertRequest)
			{
				_Alert(ro.title, ro.message, ro.affirmative_message);
			}
			else if (msg.what == kOKRequest)
			{
				_OK(ro.title, ro.message, ro.affirmative_message);
			}
			else if (msg.what == kTwoButtonAlertRequest)
			{
				_TwoButtonAlert(ro.title, ro.message, ro.accept_button, ro.cancel_button, ro.affirmative_message);
			}
			else if (msg.what == kMessageRequest)
			{
				_Message(ro.title, ro.message);
			}
			else if (msg.what == kAssertRequest)
			{
				_Assert(ro.message);
			}
			else if (msg.what == kDismissRequest)
			{
				_Dismiss();
			}
		}
	}

	// Drops the handler and dismisses any dialog still showing
	@Override
	protected void finalize() throws Throwable
	{
		mRequestHandler = null;
		_Dismiss();
		super.finalize();
	}

	public static synchronized SIFAlertView getInstance()
	{
		// The first call creates the instance and with it the RequestHandler, which binds to the
		// Looper of the calling thread. That thread must have a Looper, and it is where every
		// dialog is later built.
		if (av == null)
			av = new SIFAlertView();
		return av;
	}
	
	public static synchronized void CleanUp()
	{
		// Dismisses directly on the calling thread rather than through the Handler. It then drops
		// the singleton, so the static entry points do nothing until getInstance runs again.
		if (av != null)
			av._Dismiss();
		av = null;
	}

	static SIFAlertView av;
	private AlertDialog mCurrentDialog;
	/**
	 * Created during construction, so it belongs to the thread that first called getInstance.
	 */
	private RequestHandler mRequestHandler = new RequestHandler();
	
	public static native void nativeAlertViewResponse(int button, String message);
	public static native void nativeAssertAlertViewResponse(int button);

	/**
	 * Message codes read by RequestHandler.handleMessage.
	 */
	final static int kAlertRequest = 0;
	final static int kOKRequest = 1;
	final static int kTwoButtonAlertRequest = 2;
	final static int kMessageRequest = 3;
	final static int kDismissRequest = 4;
	final static int kAssertRequest = 5;
	
	/**
	 * Button codes passed to the native callbacks: 0 for positive, 1 for negative.
	 */
	final static int kPositiveClick = 0;
	final static int kNegativeClick = 1;

	private void _Dismiss()
	{
		if (mCurrentDialog != null)
		{
			mCurrentDialog.dismiss();
		}
		mCurrentDialog = null;
	}


	private void RequestDismiss()
	{
		RequestObject ro = new RequestObject();
		Message msg = Message.obtain();
		msg.obj = ro;
		msg.what = kDismissRequest;
		// Queued behind any pending dialog requests, so a show followed by a dismiss closes the
		// dialog just shown.
		mRequestHandler.sendMessage(msg);
	}

	public static synchronized void Dismiss()
	{
		if (av != null)
			av.RequestDismiss();
	}

	public synchronized void RequestAlert(final String title, final String message, final String affirmativeMessage)
	{
		RequestObject ro = new RequestObject();
		ro.title = title;
		ro.message = message;
		ro.affirmative_message = affirmativeMessage;
		Message msg = Message.obtain();
		msg.obj = ro;
		msg.what = kAlertRequest;
		mRequestHandler.sendMessage(msg);
	}

	/**
	 * Static wrappers lock the class and instance methods lock the instance. Neither waits for the
	 * dialog, which the Handler builds later.
	 */
	public static synchronized void Alert(final String title, final String message, final String affirmativeMessage)
	{
		if (av != null)
			av.RequestAlert(title, message, affirmativeMessage);
	}

	public synchronized void RequestOK(final String title, final String message, final String affirmativeMessage)
	{
		RequestObject ro = new RequestObject();
		ro.title = title;
		ro.message = message;
		ro.affirmative_message = affirmativeMessage;
		Message msg = Message.obtain();
		msg.obj = ro;
		msg.what = kOKRequest;
		mRequestHandler.sendMessage(msg);
	}

	public static synchronized void OK(final String title, final String message, final String affirmativeMessage)
	{
		if (av != null)
			av.RequestOK(title, message, affirmativeMessage);
	}

	public synchronized void RequestTwoButtonAlert(final String title, final String message, final String accept_button, final String cancel_button,
			final String affirmativeMessage)
	{
		RequestObject ro = new RequestObject();
		ro.title = title;
		ro.message = message;
		ro.accept_button = accept_button;
		ro.cancel_button = cancel_button;
		ro.affirmative_message = affirmativeMessage;
		Message msg = Message.obtain();
		msg.obj = ro;
		msg.what = kTwoButtonAlertRequest;
		mRequestHandler.sendMessage(msg);
	}

	public static synchronized void TwoButtonAlert(final String title, final String message, final String accept_button, final String cancel_button,
			final String affirmativeMessage)
	{
		if (av != null)
			av.RequestTwoButtonAlert(title, message, accept_button, cancel_button, affirmativeMessage);
	}
	
	/**
	 * Carries no affirmative message, since the message dialog has no buttons to report.
	 */
	public synchronized void RequestMessage(final String title, final String message)
	{
		RequestObject ro = new RequestObject();
		ro.title = title;
		ro.message = message;
		Message msg = Message.obtain();
		msg.obj = ro;
		msg.what = kMessageRequest;
		mRequestHandler.sendMessage(msg);
	}

	public static synchronized void MessageAlert(final String title, final String message)
	{
		if (av != null)
			av.RequestMessage(title, message);
	}
	
	public synchronized void RequestAssert(final String message)
	{
		RequestObject ro = new RequestObject();
		ro.message = message;
		Message msg = Message.obtain();
		msg.obj = ro;
		msg.what = kAssertRequest;
		mRequestHandler.sendMessage(msg);
	}

	public static synchronized void AssertAlert(final String message)
	{
		if (av != null)
			av.RequestAssert(message);
	}
};
