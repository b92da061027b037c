package com.eltevia.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.d.a.a.a.d;
import com.d.a.a.a.f;
import com.eltevia.util.RepeatTimer;

/**
 * Drives location updates through the com.d.a.a.c client when f.a(context) returns 0 at
 * construction, otherwise through FallbackLocator; both report to one LocationCallback.
 */
public class LocationProvider implements com.d.a.a.a.c, d, com.d.a.a.c.b {
	/**
	 * Shared by every instance; also passed to FallbackLocator as its minimum distance.
	 */
	private static float mindistance=100;
	private Context context;
	com.d.a.a.c.a_2 locationClient;
	com.d.a.a.c.c locationRequest;
	LocationCallback listener;
	Handler handler;
	/**
	 * 30 s after startLocating the listener gets "Location Time out" and everything is released; 0
	 * or less disables the timeout.
	 */
	private int timeoutMillis=30000;
	private boolean hasPlayServices;
	private FallbackLocator fallbackManager;
	private RepeatTimer timeoutTask;
	public LocationProvider(Context context)
	{
		this.context=context;
		// The no-arg Handler binds to the constructing thread's Looper, so construct on a thread
		// that has one; the update request is posted there.
		handler=new Handler();
		if(isPlayServicesAvailable())
		{
			locationRequest=com.d.a.a.c.c.a();
			locationRequest.a(5000L);
			locationRequest.b(1000L);
			locationRequest.a(100);
			locationRequest.a(mindistance);
			locationClient=new com.d.a.a.c.a_2(this.context,this,this);
		}
	}
	// Connects the client if needed, then requests updates on the handler thread once connected.
	private void waitForConnectionAndRequest()
	{
		if(locationClient!=null)
		{
			if(!locationClient.d())
			{
				locationClient.b();
			}
			Thread t = new Thread(new Runnable() {

				@Override
				public  void run() {
					// Polls every 100 ms and also ends when release() clears locationClient; an
					// interrupt is logged and polling continues.
					while (locationClient != null && !locationClient.d()) {

						try {

							Thread.sleep(100);

						} catch (InterruptedException e) {

							e.printStackTrace();

						}

					}

					handler.post(new Runnable() {


						@Override

						public void run() {

							// Checked again because release() may run between the loop ending and
							// this post executing.
							if (locationClient != null && locationClient.d()) {

								locationClient.a(locationRequest, LocationProvider.this);

							}

						}

					});

				}

			});
			t.start();
		}
	}

	


	@Override
	public void a() {

	}


	@Override
	public void a(Location location) {
		if(listener!=null)
			listener.onLocationChanged(location);

	}
	@Override
	public void a(Bundle bundle) {

	}
	/**
	 * Maps result.a() to a readable message; unlisted codes become "Unknown error".
	 */
	@Override
	public void a(com.d.a.a.a.a_2 result) {
		String message;
		switch (result.a()) {

		case 0:
			message="Success";
			break;
		case 1:
			message="Service missing";
			break;
		case 2:
			message="Service version update required";
			break;
		case 3:
		{
			message="Service disabled";
			
			break;

		}

		case 4:

		{
			message="Sign in required";

			break;

		}

		case 5:

		{
			message="Invalid account";

			break;

		}

		case 6:

		{
			message="Resolution required";

			break;

		}

		case 7:

		{
			message="Network error";

			break;

		}

		case 8:

		{
			message="Internal error";

			break;

		}

		case 9:

		{
			message="Service invalid";

			break;

		}

		case 10:

		{
			message="Developer error";

			break;

		}

		case 11:

		{
			message="License check failed";

			break;

		}

		default:

		{
			message="Unknown error";

			break;

		}

		}
		if(listener!=null)
			listener.onLocationError(message);

	}


	/**
	 * Replaces the listener; the path taken relies on hasPlayServices having been set in the
	 * constructor.
	 */
	public void startLocating(LocationCallback listener)
	{
		this.listener=listener;
		if(hasPlayServices)
		{
			waitForConnectionAndRequest();
		}
		else
		{
			fallbackManager=new FallbackLocator();
			fallbackManager.start(context, 1000L, mindistance, this.listener);
		}
		// A restart cancels the earlier timeout so only one is pending.
		if(timeoutTask!=null)
		{
			timeoutTask.stop();
			timeoutTask=null;
		}
		if(timeoutMillis>0)
		{
			timeoutTask=RepeatTimer.scheduleOnceAfter(new Runnable(){

				@Override
				public void run() {
					if(LocationProvider.this.listener!=null)
					{
						LocationProvider.this.listener.onLocationError("Location Time out");
					}
					// The listener is called first because release() clears it.
					release();
				}},timeoutMillis);
		}

		
		
	}
	/**
	 * Also stores the answer in hasPlayServices; any exception counts as unavailable.
	 */
	public boolean isPlayServicesAvailable()
	{
		try
		{
			hasPlayServices=f.a(context)==0;
		}
		catch(Exception e)
		{
			hasPlayServices=false;
		}
		return hasPlayServices;
	}
	/**
	 * Tries the network, GPS, then passive provider; a result from locationClient replaces it
	 * whenever d() is true. May return null.
	 */
	public Location getLastKnownLocation()
	{
		Location location=null;
		LocationManager locMan = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		location=locMan.getLastKnownLocation (LocationManager.NETWORK_PROVIDER);
		if ( location == null )
			location=locMan.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		      
		if(location==null)
			location=locMan.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		
		if(locationClient!=null && locationClient.d())
		{
			location=locationClient.a();
		}
		return location;
	}
	public void release()
	{
		if (locationClient != null && locationClient.d())
	        {
	        	locationClient.a(this);
	        	locationClient.c();
	        }
		// Late callbacks then reach no listener; fields are cleared even when d() was false.
		listener=null;
		locationClient=null;
		if(fallbackManager!=null)
		{
			fallbackManager.stop();
			fallbackManager=null;
		}
		if(timeoutTask!=null)
		{
			timeoutTask.stop();
			timeoutTask=null;
		}

	}
}
