/*
 * Carries calls between a client and the controller service over Binder. A caller gets an
 * IControllerService from Stub.asInterface: inside the service's process that is the Stub itself
 * and calls run directly, elsewhere it is a Proxy. The Proxy writes the interface token and
 * arguments into a Parcel, sends them under a transaction code and reads the reply. On the service
 * side Stub.onTransact checks the token, reads the arguments in the order the Proxy wrote them,
 * calls the implementation and writes the result after the exception header. Both sides must agree
 * on the TRANSACTION_ codes and on each call's argument and result order, since nothing else in
 * the Parcel names them.
 */
package com.dralato.bgdevice;

/**
 * Binder interface of the controller service: callback registration, scanning and pairing, and
 * the controller's current readings. Every call waits for the service's reply.
 */
public interface IControllerService extends android.os.IInterface
{
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder implements IControllerService
	{
		/**
		 * Written as the interface token at the start of every Proxy request and checked by
		 * enforceInterface in each onTransact case; INTERFACE_TRANSACTION answers with it too.
		 */
		private static final java.lang.String DESCRIPTOR = "com.dralato.bgdevice.IControllerService";
		
		/** Construct the stub and attach it to the interface. */
		public Stub()
		{
			// Registering this object under DESCRIPTOR is what lets queryLocalInterface in
			// asInterface return it directly to callers in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * Cast an IBinder object into an IControllerService interface,
		 * generating a proxy if needed.
		 */
		public static IControllerService asInterface(android.os.IBinder obj)
		{
			// A null binder gives a null interface rather than a Proxy around nothing.
			if((obj == null))
			{
				return null;
			}
			// In the same process the binder is this Stub itself, so no parceling happens.
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if(((iin != null) && (iin instanceof IControllerService)))
			{
				return ((IControllerService)iin);
			}
			// Any other binder, including one that only forwards transactions and has no interface
			// attached, reports no local interface and is wrapped in a Proxy.
			return new Stub.Proxy(obj);
		}
		
		@Override
		public android.os.IBinder asBinder()
		{
			return this;
		}
		
		/**
		 * A method's exception is reported back by Binder, so writeNoException comes after the
		 * call and before the result.
		 */
		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply,
				int flags) throws android.os.RemoteException
		{
			switch(code)
			{
			// Lets a caller ask which interface this binder serves; the reply is just the
			// descriptor, with no exception header.
			case INTERFACE_TRANSACTION:
			{
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_registerCallback:
			{
				// enforceInterface throws when the Parcel's token is not DESCRIPTOR, so a
				// transaction meant for another interface never reaches the implementation.
				data.enforceInterface(DESCRIPTOR);
				// The callback arrives as a binder: asInterface turns it back into the caller's
				// object when it is local, or into a callback Proxy when it is remote, and a null
				// binder gives null.
				this.registerCallback(IControllerServiceCallback.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_unregisterCallback:
			{
				data.enforceInterface(DESCRIPTOR);
				this.unregisterCallback(IControllerServiceCallback.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_startDeviceScan:
			{
				data.enforceInterface(DESCRIPTOR);
				this.startDeviceScan();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_stopDeviceScan:
			{
				data.enforceInterface(DESCRIPTOR);
				this.stopDeviceScan();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_connectToBondedDevice:
			{
				data.enforceInterface(DESCRIPTOR);
				this.connectToBondedDevice();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_clearBondedDevice:
			{
				data.enforceInterface(DESCRIPTOR);
				this.clearBondedDevice();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getNumBondedDevices:
			{
				data.enforceInterface(DESCRIPTOR);
				int _result = this.getNumBondedDevices();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_getUniqueId:
			{
				data.enforceInterface(DESCRIPTOR);
				java.lang.String _result = this.getUniqueId();
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_isConnected:
			{
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isConnected();
				reply.writeNoException();
				// Booleans travel as an int, 1 for true and 0 for false; the Proxy side treats any
				// nonzero int as true.
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_getAxis:
			{
				data.enforceInterface(DESCRIPTOR);
				// The axis id is the only argument and is read before the call, matching the
				// single writeInt in Proxy.getAxis.
				float _result = this.getAxis(data.readInt());
				reply.writeNoException();
				reply.writeFloat(_result);
				return true;
			}
			case TRANSACTION_getButton:
			{
				data.enforceInterface(DESCRIPTOR);
				// Same layout as getAxis: one int in, one boolean sent back as an int.
				boolean _result = this.getButton(data.readInt());
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_getIntensity:
			{
				data.enforceInterface(DESCRIPTOR);
				int _result = this.getIntensity();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_getBatteryMotion:
			{
				data.enforceInterface(DESCRIPTOR);
				float _result = this.getBatteryMotion();
				reply.writeNoException();
				reply.writeFloat(_result);
				return true;
			}
			case TRANSACTION_getBatteryLeft:
			{
				data.enforceInterface(DESCRIPTOR);
				float _result = this.getBatteryLeft();
				reply.writeNoException();
				reply.writeFloat(_result);
				return true;
			}
			case TRANSACTION_getBatteryRight:
			{
				data.enforceInterface(DESCRIPTOR);
				float _result = this.getBatteryRight();
				reply.writeNoException();
				reply.writeFloat(_result);
				return true;
			}
			case TRANSACTION_saySomething:
			{
				data.enforceInterface(DESCRIPTOR);
				// The string may be null; a string written as null is read back as null.
				this.saySomething(data.readString());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_testEvent:
			{
				data.enforceInterface(DESCRIPTOR);
				this.testEvent();
				reply.writeNoException();
				return true;
			}
			}
			// Codes outside this switch fall back to Binder.onTransact, which returns false for a
			// code it does not know.
			return super.onTransact(code, data, reply, flags);
		}
		
		/**
		 * Client-side proxy used when the service lives in another process.
		 */
		private static class Proxy implements IControllerService
		{
			/**
			 * The binder every call is sent through; asBinder hands it out, so the Proxy can
			 * itself be passed on as a binder.
			 */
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
			
			private android.os.Parcel obtainData()
			{
				// Every request starts with the interface token, which onTransact's
				// enforceInterface checks before any argument is read.
				android.os.Parcel _data = android.os.Parcel.obtain();
				_data.writeInterfaceToken(DESCRIPTOR);
				return _data;
			}
			
			/**
			 * Sends the call and waits; recycles _data and returns the reply, already past its
			 * exception header, for the caller to read and recycle.
			 */
			private android.os.Parcel call(int code, android.os.Parcel _data) throws android.os.RemoteException
			{
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try
				{
					// Flags 0 makes the transaction two-way: transact blocks until the service has
					// written the reply.
					mRemote.transact(code, _data, _reply, 0);
					// Throws here any exception the service side reported in the reply header, so
					// the caller sees it as thrown by this call.
					_reply.readException();
				}
				catch (android.os.RemoteException | RuntimeException e)
				{
					// On failure the reply is recycled here, because the caller never receives it.
					_reply.recycle();
					throw e;
				}
				finally
				{
					// Runs on success and failure alike, so neither path leaks the request Parcel.
					_data.recycle();
				}
				// On success ownership of the reply passes to the caller, which must read its
				// result and then recycle it.
				return _reply;
			}
			
			@Override
			public void registerCallback(IControllerServiceCallback cb) throws android.os.RemoteException
			{
				android.os.Parcel _data = obtainData();
				// A null callback is sent as a null binder; the Stub's asInterface then hands null
				// to registerCallback.
				_data.writeStrongBinder(((cb != null) ? cb.asBinder() : null));
				// A void call's reply holds only the exception header, already consumed by call,
				// so it is recycled unread.
				call(Stub.TRANSACTION_registerCallback, _data).recycle();
			}
			
			@Override
			public void unregisterCallback(IControllerServiceCallback cb) throws android.os.RemoteException
			{
				android.os.Parcel _data = obtainData();
				_data.writeStrongBinder(((cb != null) ? cb.asBinder() : null));
				call(Stub.TRANSACTION_unregisterCallback, _data).recycle();
			}
			
			@Override
			public void startDeviceScan() throws android.os.RemoteException
			{
				android.os.Parcel _data = obtainData();
				call(Stub.TRANSACTION_startDeviceScan, _data).recycle();
			}
			
			@Override
			public void stopDeviceScan() throws android.os.RemoteException
			{
				android.os.Parcel _data = obtainData();
				call(Stub.TRANSACTION_stopDeviceScan, _data).recycle();
			}
			
			@Override
			public void connectToBondedDevice() throws android.os.RemoteException
			{
				android.os.Parcel _data = obtainData();
				call(Stub.TRANSACTION_connectToBondedDevice, _data).recycle();
			}
			
			@Override
			public void clearBondedDevice() throws android.os.RemoteException
			{
				android.os.Parcel _data = obtainData();
				call(Stub.TRANSACTION_clearBondedDevice, _data).recycle();
			}
			
			@Override
			public int getNumBondedDevices() throws android.os.RemoteException
			{
				android.os.Parcel _data = obtainData();
				android.os.Parcel _reply = call(Stub.TRANSACTION_getNumBondedDevices, _data);
				// Results must be read in the order the Stub wrote them: here a single int after
				// the exception header.
				int _result = _reply.readInt();
				_reply.recycle();
				return _result;
			}
			
			@Override
			public java.lang.String getUniqueId() throws android.os.RemoteException
			{
				android.os.Parcel _data = obtainData();
				android.os.Parcel _reply = call(Stub.TRANSACTION_getUniqueId, _data);
				java.lang.String _result = _reply.readString();
				_reply.recycle();
				return _result;
			}
			
			@Override
			public boolean isConnected() throws android.os.RemoteException
			{
				android.os.Parcel _data = obtainData();
				android.os.Parcel _reply = call(Stub.TRANSACTION_isConnected, _data);
				// Any nonzero int counts as true, which covers the Stub's 1.
				boolean _result = (0 != _reply.readInt());
				_reply.recycle();
				return _result;
			}
			
			@Override
			public float getAxis(int axisid) throws android.os.RemoteException
			{
				android.os.Parcel _data = obtainData();
				// The argument goes after the token written by obtainData, where onTransact's
				// readInt expects it.
				_data.writeInt(axisid);
				android.os.Parcel _reply = call(Stub.TRANSACTION_getAxis, _data);
				float _result = _reply.readFloat();
				_reply.recycle();
				return _result;
			}
			
			@Override
			public boolean getButton(int buttonid) throws android.os.RemoteException
			{
				android.os.Parcel _data = obtainData();
				// The button id is written the same way as getAxis's axis id.
				_data.writeInt(buttonid);
				android.os.Parcel _reply = call(Stub.TRANSACTION_getButton, _data);
				boolean _result = (0 != _reply.readInt());
				_reply.recycle();
				return _result;
			}
			
			@Override
			public int getIntensity() throws android.os.RemoteException
			{
				android.os.Parcel _data = obtainData();
				android.os.Parcel _reply = call(Stub.TRANSACTION_getIntensity, _data);
				int _result = _reply.readInt();
				_reply.recycle();
				return _result;
			}
			
			@Override
			public float getBatteryMotion() throws android.os.RemoteException
			{
				android.os.Parcel _data = obtainData();
				android.os.Parcel _reply = call(Stub.TRANSACTION_getBatteryMotion, _data);
				float _result = _reply.readFloat();
				_reply.recycle();
				return _result;
			}
			
			@Override
			public float getBatteryLeft() throws android.os.RemoteException
			{
				android.os.Parcel _data = obtainData();
				android.os.Parcel _reply = call(Stub.TRANSACTION_getBatteryLeft, _data);
				float _result = _reply.readFloat();
				_reply.recycle();
				return _result;
			}
			
			@Override
			public float getBatteryRight() throws android.os.RemoteException
			{
				android.os.Parcel _data = obtainData();
				android.os.Parcel _reply = call(Stub.TRANSACTION_getBatteryRight, _data);
				float _result = _reply.readFloat();
				_reply.recycle();
				return _result;
			}
			
			@Override
			public void saySomething(java.lang.String s) throws android.os.RemoteException
			{
				android.os.Parcel _data = obtainData();
				// A null string is written as null and read back as null by the Stub.
				_data.writeString(s);
				call(Stub.TRANSACTION_saySomething, _data).recycle();
			}
			
			@Override
			public void testEvent() throws android.os.RemoteException
			{
				android.os.Parcel _data = obtainData();
				call(Stub.TRANSACTION_testEvent, _data).recycle();
			}
		}
		
		/**
		 * Codes start at FIRST_CALL_TRANSACTION and follow the method order. Proxy and onTransact
		 * share these constants, but a binder peer that numbers them differently would run the
		 * wrong method.
		 */
		static final int TRANSACTION_registerCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_unregisterCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_startDeviceScan = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_stopDeviceScan = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_connectToBondedDevice = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_clearBondedDevice = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_getNumBondedDevices = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_getUniqueId = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_isConnected = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_getAxis = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
		static final int TRANSACTION_getButton = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
		static final int TRANSACTION_getIntensity = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
		static final int TRANSACTION_getBatteryMotion = (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);
		static final int TRANSACTION_getBatteryLeft = (android.os.IBinder.FIRST_CALL_TRANSACTION + 13);
		static final int TRANSACTION_getBatteryRight = (android.os.IBinder.FIRST_CALL_TRANSACTION + 14);
		static final int TRANSACTION_saySomething = (android.os.IBinder.FIRST_CALL_TRANSACTION + 15);
		static final int TRANSACTION_testEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 16);
	};
	
	void registerCallback(IControllerServiceCallback cb) throws android.os.RemoteException;
	
	void unregisterCallback(IControllerServiceCallback cb) throws android.os.RemoteException;
	
	void startDeviceScan() throws android.os.RemoteException;
	
	void stopDeviceScan() throws android.os.RemoteException;
	
	void connectToBondedDevice() throws android.os.RemoteException;
	
	void clearBondedDevice() throws android.os.RemoteException;
	
	int getNumBondedDevices() throws android.os.RemoteException;
	
	java.lang.String getUniqueId() throws android.os.RemoteException;
	
	boolean isConnected() throws android.os.RemoteException;
	
	/**
	 * axisid and buttonid are passed through unchanged; BGDeviceTest reads axes 1 to 3 and buttons
	 * 1 to 4.
	 */
	float getAxis(int axisid) throws android.os.RemoteException;
	
	boolean getButton(int buttonid) throws android.os.RemoteException;
	
	int getIntensity() throws android.os.RemoteException;
	
	float getBatteryMotion() throws android.os.RemoteException;
	
	float getBatteryLeft() throws android.os.RemoteException;
	
	float getBatteryRight() throws android.os.RemoteException;
	
	void saySomething(java.lang.String s) throws android.os.RemoteException;
	
	void testEvent() throws android.os.RemoteException;
}
