/*
 * Android service that hands a single ReaderServiceStub to clients that bind with its own action
 * string. onCreate builds the stub, makes it the callback of a Handler and passes that handler
 * back to the stub. Binds and unbinds move a counter that is only logged, and onDestroy closes the
 * stub.
 */
package com.ellevio.at288.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.ellevio.at288.service.stub.ReaderServiceStub;

public class AT288Service extends Service
{
	/**********************************************************************************************
	 * 상수 선언
	 **********************************************************************************************/
	private static final String TAG = "AT288Service";
	/**
	 * Binding intents must carry exactly this action; otherwise onBind returns null and the client
	 * receives no binder.
	 */
	public static final String SERVICE_ACTION = "com.ellevio.at288.service.AT288Service";
	
	/**********************************************************************************************
	 * 멤버 변수
	 **********************************************************************************************/
	private int refCount;
	private ReaderServiceStub binder;
	
	private Handler handler;
	
	/**********************************************************************************************
     * 서비스 관련 함수
     **********************************************************************************************/
	// 서비스 시작
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		Log.d(TAG, "onCreate()");
		
		refCount = 0;
		binder = new ReaderServiceStub(this);
		
		// The handler is created in onCreate on the main thread, so messages sent to it are
		// processed by the stub on the main looper.
		handler = new Handler(binder);
		binder.setHandler(handler);
	}
	
	@Override
	public void onDestroy()
	{
		Log.d(TAG, "onDestroy()");
		
		try
		{
			// A RemoteException from close is only logged, so super.onDestroy still runs.
			binder.close();
		}
		catch (RemoteException e)
		{
			Log.e(TAG, "onDestroy() - Failed to close reader [" + e.getMessage() + "]");
			e.printStackTrace();
		}
		
		super.onDestroy();
	}
	
	/**********************************************************************************************
     * Binding 함수
     **********************************************************************************************/
	// 바인딩 연결 시작
	@Override
	public IBinder onBind(Intent intent)
    {
		if(SERVICE_ACTION.equals(intent.getAction()))
		{
			refCount++;
			Log.d(TAG, "onBind() - {" + refCount + "}");
			return binder;
		}
		
		return null;
    }
    
	// 바인딩 해제
    @Override
    public boolean onUnbind(Intent intent)
    {
		Log.d(TAG, "onUnbind() - {" + refCount + "}");
		
		refCount--;
    	
		return super.onUnbind(intent);
    }
}
