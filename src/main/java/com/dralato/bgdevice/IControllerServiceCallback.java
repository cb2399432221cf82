/*
 * Defines a Binder callback through which a service pushes discovery status text, service
 * messages, a connection flag and controller events to a listener. Stub is the receiving side:
 * incoming transactions are matched by code, their arguments are read from the Parcel and passed
 * to the abstract methods. Proxy is the sending side and writes the same token and arguments in
 * the same order. asInterface picks between them, returning the local object when the binder lives
 * in the same process and a Proxy otherwise.
 */
package com.dralato.bgdevice;

public interface IControllerServiceCallback extends android.os.IInterface
{
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder implements IControllerServiceCallback
	{
		/**
		 * Proxy writes this token first and Stub checks it with enforceInterface, so both sides
		 * must use the identical string or incoming calls are rejected.
		 */
		private static final java.lang.String DESCRIPTOR = "com.dralato.bgdevice.IControllerServiceCallback";
		
		/** Construct the stub and attach it to the interface. */
		public Stub()
		{
			// Registering under DESCRIPTOR makes queryLocalInterface return this object within the
			// same process, so asInterface hands it back directly instead of wrapping it.
			this.attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * Cast an IBinder object into an IControllerServiceCallback interface,
		 * generating a proxy if needed.
		 */
		public static IControllerServiceCallback asInterface(android.os.IBinder obj)
		{
			if((obj == null))
			{
				return null;
			}
			// The instanceof check guards against a local interface registered under this
			// descriptor that does not implement this callback.
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if(((iin != null) && (iin instanceof IControllerServiceCallback)))
			{
				return ((IControllerServiceCallback)iin);
			}
			return new Stub.Proxy(obj);
		}
		
		@Override
		public android.os.IBinder asBinder()
		{
			return this;
		}
		
		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply,
				int flags) throws android.os.RemoteException
		{
			switch(code)
			{
			// INTERFACE_TRANSACTION asks for the descriptor, so only this case writes to reply.
			case INTERFACE_TRANSACTION:
			{
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_onDiscoverStatus:
			{
				data.enforceInterface(DESCRIPTOR);
				java.lang.String _arg0;
				_arg0 = data.readString();
				this.onDiscoverStatus(_arg0);
				return true;
			}
			case TRANSACTION_onServiceMessage:
			{
				data.enforceInterface(DESCRIPTOR);
				java.lang.String _arg0;
				_arg0 = data.readString();
				this.onServiceMessage(_arg0);
				return true;
			}
			case TRANSACTION_onConnection:
			{
				data.enforceInterface(DESCRIPTOR);
				boolean _arg0;
				// The boolean travels as an int, and any nonzero value reads as true, matching
				// Proxy writing 1 or 0.
				_arg0 = (0 != data.readInt());
				this.onConnection(_arg0);
				return true;
			}
			case TRANSACTION_onEvent:
			{
				data.enforceInterface(DESCRIPTOR);
				ControllerEvent _arg0;
				// A leading int marks presence: 0 means a null event with nothing following,
				// otherwise the event's fields follow, mirroring Proxy.onEvent.
				if((0 != data.readInt()))
				{
					_arg0 = ControllerEvent.CREATOR.createFromParcel(data);
				}
				else
				{
					_arg0 = null;
				}
				this.onEvent(_arg0);
				return true;
			}
			}
			// Unknown codes fall back to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
		
		private static class Proxy implements IControllerServiceCallback
		{
			private android.os.IBinder mRemote;
			
			Proxy(android.os.IBinder remote)
			{
				mRemote = remote;
			}
			
			@Override
			public android.os.IBinder asBinder()
			{
				return mRemote;
			}
			
			public java.lang.String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}
			
			@Override
			public void onServiceMessage(java.lang.String message) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(message);
					// FLAG_ONEWAY makes transact return without waiting, so reply is null and the
					// receiver's result or exceptions never reach the caller. The finally block
					// returns the Parcel to the pool even if transact throws.
					mRemote.transact(Stub.TRANSACTION_onServiceMessage, _data, null,
							android.os.IBinder.FLAG_ONEWAY);
				}
				finally
				{
					_data.recycle();
				}
			}
			
			@Override
			public void onConnection(boolean isConnected) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(((isConnected) ? (1) : (0)));
					mRemote.transact(Stub.TRANSACTION_onConnection, _data, null,
							android.os.IBinder.FLAG_ONEWAY);
				}
				finally
				{
					_data.recycle();
				}
			}
			
			@Override
			public void onDiscoverStatus(java.lang.String status) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(status);
					mRemote.transact(Stub.TRANSACTION_onDiscoverStatus, _data, null,
							android.os.IBinder.FLAG_ONEWAY);
				}
				finally
				{
					_data.recycle();
				}
			}
			
			@Override
			public void onEvent(ControllerEvent event) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					if((event != null))
					{
						_data.writeInt(1);
						event.writeToParcel(_data, 0);
					}
					else
					{
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_onEvent, _data, null,
							android.os.IBinder.FLAG_ONEWAY);
				}
				finally
				{
					_data.recycle();
				}
			}
		}
		
		/**
		 * Each callback needs a distinct code, and Proxy and Stub both read these constants, so
		 * the values stay in step on both sides.
		 */
		static final int TRANSACTION_onServiceMessage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_onConnection = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_onDiscoverStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_onEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
	};
	
	void onDiscoverStatus(java.lang.String status) throws android.os.RemoteException;
	
	void onServiceMessage(java.lang.String message) throws android.os.RemoteException;
	
	void onConnection(boolean isConnected) throws android.os.RemoteException;
	
	/**
	 * A null event is allowed and arrives as null at the receiver.
	 */
	void onEvent(ControllerEvent event) throws android.os.RemoteException;
}
