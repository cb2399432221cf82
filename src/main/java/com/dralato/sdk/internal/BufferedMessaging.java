/*
 * Carries JSONObjects of any size between two Messenger endpoints by marshalling each one into a
 * Parcel byte array and sending it in chunks of at most 64 KB, one chunk per acknowledgement.
 * Pairing is one-sided: the side built with a peer Messenger sends MESSAGE_INIT carrying its
 * receiveMessenger, and the side built with null adopts that replyTo as sendMessenger and calls
 * onConnectionReady. Outgoing messages wait in messagesWaiting, and replyMessenger's handler
 * treats any incoming message as the acknowledgement that releases the next chunk. Incoming chunks
 * collect per messageId in incomingMessages, and a chunk flagged complete is unmarshalled and
 * passed to handleCommand.
 */
package com.dralato.sdk.internal;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.dralato.sdk.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

/**
 * Implements messaging that can have arbitrary length messages, using
 * pairs of Messenger objects to transport the data.
 */
public abstract class BufferedMessaging
{
    static final int MESSAGE_INIT = 0;
    static final int MESSAGE_DATA = 1;

    /**
     * A RemoteException during pairing marks the instance disconnected, after which the receive
     * handler ignores all messages.
     */
    public BufferedMessaging(Messenger peer)
    {
        sendMessenger = peer;
        receiveMessenger = new Messenger(receiveHandler);
        if (sendMessenger != null)
        {
            // Send MESSAGE_INIT so the peer learns where to send its data.
            Message msg = Message.obtain(null, MESSAGE_INIT);
            msg.replyTo = receiveMessenger;
            try
            {
                sendMessenger.send(msg);
            }
            catch (RemoteException e)
            {
                disconnected = true;
            }
        }
    }

    public boolean isDisconnected()
    {
        return disconnected;
    }

    /**
     * True for the side built without a peer, until MESSAGE_INIT arrives.
     */
    boolean isConnecting()
    {
        return sendMessenger == null;
    }

    /**
     * One queued outgoing message; bytesSent records how much of data has already gone out.
     */
    class MessageWaiting
    {
        long messageId;
        byte[] data;
        int bytesSent;
    }
    Vector<MessageWaiting> messagesWaiting = new Vector<MessageWaiting>();
    /**
     * Static, so message IDs are unique across all instances in the process.
     */
    static long nextMessageId = 1;

    /**
     * Queues the message and sends a chunk at once only if no acknowledgement is pending;
     * otherwise replyMessenger's handler sends it later.
     */
    public void send(JSONObject data)
    {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(data, 0);
        MessageWaiting messageWaiting = new MessageWaiting();
        messageWaiting.messageId = nextMessageId++;
        messageWaiting.data = parcel.marshall();
        parcel.recycle();
        messageWaiting.bytesSent = 0;
        messagesWaiting.add(messageWaiting);

        sendMessageData();
    }

    boolean waitingForAcknowledgement;
    /**
     * Receives the acknowledgements for the packets we send; each acknowledgement
     * lets the next packet go out.  Observe that when this class receives an
     * acknowledgement, it does NOT send an acknowledgement in reply.
     */
    Messenger replyMessenger = new Messenger(new Handler() {
        public void handleMessage(Message msg)
        {
            if (!waitingForAcknowledgement)
                Log.e("BG", "Received an unexpected acknowledgement from " + this);
            waitingForAcknowledgement = false;
            sendMessageData();
        }
    });

    /**
     * Example: a 100,000-byte message goes out as 65,536 bytes, then 34,464 bytes, then an empty
     * chunk with complete true, because complete is computed before bytesSent advances. Each chunk
     * waits for an acknowledgement, and only the last one removes the entry from the queue.
     */
    private void sendMessageData()
    {
        if (waitingForAcknowledgement || messagesWaiting.size() == 0)
            return;

        MessageWaiting messageWaiting = messagesWaiting.get(0);

        Message msg = Message.obtain(null, MESSAGE_DATA);
        int bytesToCopy = messageWaiting.data.length - messageWaiting.bytesSent;
        // Clamps to zero if bytesSent ever exceeds the length.
        bytesToCopy = Math.max(0, bytesToCopy);
        if (bytesToCopy > 65536) // 64kb
            bytesToCopy = 65536;

        boolean complete = messageWaiting.bytesSent == messageWaiting.data.length;

        Bundle bundle = new Bundle();
        bundle.putLong("messageId", messageWaiting.messageId);
        bundle.putBoolean("complete", complete);
        bundle.putInt("totalSize", messageWaiting.data.length);
        bundle.putInt("packetSize", bytesToCopy);
        bundle.putByteArray("messageData", Arrays.copyOfRange(messageWaiting.data,
                messageWaiting.bytesSent, messageWaiting.bytesSent + bytesToCopy));

        messageWaiting.bytesSent += bytesToCopy;
        if (complete)
            messagesWaiting.remove(0);

        msg.replyTo = replyMessenger;
        msg.setData(bundle);

        // Until an acknowledgement arrives, further send calls only queue.
        waitingForAcknowledgement = true;

        try
        {
            sendMessenger.send(msg);
        }
        catch (RemoteException e)
        {
            disconnected = true;
        }
    }

    /**
     * close only sets this flag; the receive handler checks it, while sendMessageData does not.
     */
    boolean disconnected;
    public void close()
    {
        disconnected = true;
    }

    public Messenger getReceiveMessenger()
    {
        return receiveMessenger;
    }

    Messenger sendMessenger;
    final Messenger receiveMessenger;
    /**
     * Partly received messages keyed by messageId; an entry is removed when its complete chunk
     * arrives or when its size check fails.
     */
    HashMap<Long, ByteArrayOutputStream> incomingMessages = new HashMap<Long, ByteArrayOutputStream>();

    final Handler receiveHandler = new Handler()
    {
        public final void handleMessage(Message msg)
        {
            // Message codes above MESSAGE_DATA are dropped without logging.
            if (disconnected || msg.what > MESSAGE_DATA)
                return;

            // Before pairing, only MESSAGE_INIT is accepted.
            if (sendMessenger == null)
            {
                if (msg.what != MESSAGE_INIT)
                    Log.e("BG", "Malformed BufferedMessage: expected MESSAGE_INIT, got " + msg.what);
                else
                {
                    Log.v("BG", "Client: received replyTo");
                    if (msg.replyTo == null)
                        throw new IllegalStateException("Received a pairing message, but replyTo was null");
                    sendMessenger = msg.replyTo;
                    onConnectionReady();
                }
            }
            else if (msg.what != MESSAGE_DATA)
                Log.e("BG", "Malformed BufferedMessage: expected MESSAGE_DATA, got " + msg.what);
            else
            {
                Bundle data = msg.getData();
                long messageId = data.getLong("messageId");
                int totalSize = data.getInt("totalSize");
                int packetSize = data.getInt("packetSize");
                byte[] messageData = data.getByteArray("messageData");
                if (messageData == null)
                    Log.e("BG", "Malformed BufferedMessage: missing messageData");
                else if (totalSize < 0 || packetSize < 0 || packetSize > messageData.length)
                    Log.e("BG", "Malformed BufferedMessage: invalid size (totalSize " + totalSize + ", packetSize " + packetSize + ")");
                else
                {
                    ByteArrayOutputStream stream = incomingMessages.get(messageId);
                    if (stream == null)
                    {
                        stream = new ByteArrayOutputStream(Math.min(totalSize, messageData.length));
                        incomingMessages.put(messageId, stream);
                    }
                    // The long cast keeps the sum from overflowing int. Example: totalSize 100
                    // with 80 bytes stored and a 30-byte chunk gives 110 > 100, so the partial
                    // message is discarded.
                    if ((long)stream.size() + packetSize > totalSize)
                    {
                        Log.e("BG", "Malformed BufferedMessage: message data exceeds totalSize " + totalSize);
                        incomingMessages.remove(messageId);
                        return;
                    }
                    stream.write(messageData, 0, packetSize);

                    // Acknowledge receipt so the sender can send the next packet.
                    try
                    {
                        // Any message sent to replyTo counts as the acknowledgement. It goes out
                        // before the complete check, and a delivery failure is ignored.
                        msg.replyTo.send(new Message());
                    } catch (RemoteException e)
                    {
                    }

                    if (data.getBoolean("complete"))
                    {
                        incomingMessages.remove(messageId);

                        byte[] resultData = stream.toByteArray();
                        Parcel messageParcel = Parcel.obtain();
                        messageParcel.unmarshall(resultData, 0, resultData.length);
                        // Rewinds after unmarshall so that readParcelable reads from the start.
                        messageParcel.setDataPosition(0);
                        JSONObject jsonData = (JSONObject)messageParcel.readParcelable(getClass().getClassLoader());
                        handleCommand(jsonData);
                        messageParcel.recycle();
                    }
                }
            }
        }
    };

    /**
     * Called on the receive handler's looper with each fully reassembled object.
     */
    public abstract void handleCommand(JSONObject data);
    public void onConnectionReady() {}
}
