/*
 * Defines the message protocol between clients and the audio service and wraps the Messenger calls
 * that send it. Message codes are enum ordinals in Message.what, and Bundle keys carry state,
 * path, length and position. Clients use register, unregister and sendMessageToService, and the
 * service answers its registered clients through sendMessageToClient.
 */
package com.seldelia.batex.service;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;

public final class ServiceManager
{
	public static enum CLIENT_MESSAGE
	{
		/**
		 * The service maps msg.what back with values()[what], so both sides depend on this order.
		 */
		REGISTER, UNREGISTER, UNREGISTER_LAST, CREATE_AUDIO, PLAY, PAUSE, STOP, SEEK_TO;
	}

	public static enum SERVICE_MESSAGE
	{
		STATE, SEEK_POSITION, TOTAL_LENGTH, AUTO_PLAY, PLAYBACK_COMPLETE;
	}

	public static final String STATE_KEY = "service_state";
	public static final String AUDIO_PATH = "audio_path";
	public static final String AUDIO_LENGTH = "audio_length";
	public static final String CURRENT_SEEK_POSITION = "current_position";

	public static void register(Messenger localMessenger, Messenger audioServiceMessenger)
	{
		if (localMessenger != null && audioServiceMessenger != null)
		{
			try
			{
				Message msg = Message.obtain(null, CLIENT_MESSAGE.REGISTER.ordinal());
				msg.replyTo = localMessenger;
				// A RemoteException is swallowed, so the caller gets no sign that registration
				// failed.
				audioServiceMessenger.send(msg);
			}
			catch (RemoteException ignore)
			{
			}
		}
	}

	public static void unregister(Messenger localMessenger, Messenger audioServiceMessenger)
	{
		// Nothing is sent unless audioServiceMessenger is non-null. A null localMessenger selects
		// UNREGISTER_LAST instead of UNREGISTER.
		if (localMessenger != null || audioServiceMessenger != null)
		{
			try
			{
				// Without a client messenger the most recently registered client is removed
				if (localMessenger == null && audioServiceMessenger != null)
				{
					Message msg = Message.obtain(null, CLIENT_MESSAGE.UNREGISTER_LAST.ordinal());
					audioServiceMessenger.send(msg);
				}
				else if (audioServiceMessenger != null)
				{
					Message msg = Message.obtain(null, CLIENT_MESSAGE.UNREGISTER.ordinal());
					msg.replyTo = localMessenger;
					audioServiceMessenger.send(msg);
				}
			}
			catch (RemoteException ignore)
			{
			}
		}
	}

	public static void sendMessageToService(Messenger serviceMessenger, CLIENT_MESSAGE clientMessage, Bundle data)
	{
		if (serviceMessenger != null)
		{
			try
			{
				Message msg = Message.obtain(null, clientMessage.ordinal());
				if (data != null)
				{
					msg.setData(data);
				}
				serviceMessenger.send(msg);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
	}

	public static void sendMessageToClient(ArrayList<Messenger> messengers, SERVICE_MESSAGE serviceMessage, Bundle data)
	{
		if (messengers != null && messengers.size() != 0)
		{
			// Each client gets its own copy: a Message can be queued only once.
			Message msg = Message.obtain(null, serviceMessage.ordinal());
			if (data != null)
			{
				msg.setData(data);
			}
			// Runs backwards so that removing a client whose send failed does not shift the
			// entries still to be visited.
			for (int i = messengers.size() - 1; i >= 0; i--)
			{
				try
				{
					messengers.get(i).send(Message.obtain(msg));
				}
				catch (RemoteException e)
				{
					// A client that cannot be reached is dropped from the caller's list; in the
					// service, that list is mClients.
					messengers.remove(i);
					e.printStackTrace();
				}
			}
		}
	}
}
