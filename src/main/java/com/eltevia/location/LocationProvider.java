/*
 * Supplies location updates to one callback, choosing at construction between the Play Services
 * LocationClient and FallbackLocator. The constructor's isPlayServicesAvailable call records
 * hasPlayServices, and startLocating later reads that value to pick the path. With the client,
 * startLocating connects it, and a background thread waits for the connection before requesting
 * updates; fixes then arrive in onLocationChanged and are forwarded. Each startLocating also arms
 * a one-shot timeout that reports an error and calls release, which tears down the client, the
 * fallback, the timer and the listener together.
 */
package com.eltevia.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.eltevia.util.RepeatTimer;

/**
 * Drives location updates through the LocationClient when Play Services answers SUCCESS at
 * construction, otherwise through FallbackLocator; both report to one LocationCallback.
 */
public class LocationProvider implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {
	/**
	 * Minimum movement shared by both paths: it is the smallest displacement of the client request
	 * and is also passed to FallbackLocator.start.
	 */
	private static float mindistance=100;
	private Context context;
	LocationClient locationClient;
	LocationRequest locationRequest;
	LocationCallback listener;
	Handler handler;
	/**
	 * Delay before the timeout fires, counted from each startLocating whether or not fixes have
	 * arrived; it then reports "Location Time out" and calls release. Zero or less disables it.
	 */
	private int timeoutMillis=30000;
	private boolean hasPlayServices;
	private FallbackLocator fallbackManager;
	private RepeatTimer timeoutTask;
	public LocationProvider(Context context)
	{
		this.context=context;
		// A Handler built with no arguments binds to the constructing thread's looper, so
		// requestLocationUpdates later runs on that thread.
		handler=new Handler();
		if(isPlayServicesAvailable())
		{
			locationRequest=LocationRequest.create();
			// Updates come roughly every 5000 ms, but are accepted as often as every 1000 ms when
			// available.
			locationRequest.setInterval(5000L);
			locationRequest.setFastestInterval(1000L);
			locationRequest.setPriority(100);
			locationRequest.setSmallestDisplacement(mindistance);
			// The client is only created here; startLocating connects it.
			locationClient=new LocationClient(this.context,this,this);
		}
	}
	// Connects the client if needed, then requests updates on the handler thread once connected.
	private void waitForConnectionAndRequest()
	{
		if(locationClient!=null)
		{
			if(!locationClient.isConnected())
			{
				locationClient.connect();
			}
			Thread t = new Thread(new Runnable() {

				@Override
				public  void run() {
					LocationClient c;
					// The field is re-read on each pass, so release, which nulls it, ends the
					// loop; polling is every 100 ms. An interrupt is printed and polling
					// continues.
					while ((c = locationClient) != null && !c.isConnected()) {

						try {

							Thread.sleep(100);

						} catch (InterruptedException e) {

							e.printStackTrace();

						}

					}

					handler.post(new Runnable() {


						@Override

						public void run() {

							// Checked again on the handler thread because release may have run
							// between the loop ending and this post executing.
							if (locationClient != null && locationClient.isConnected()) {

								locationClient.requestLocationUpdates(locationRequest, LocationProvider.this);

							}

						}

					});

				}

			});
			t.start();
		}
	}

	


	@Override
	public void onDisconnected() {

	}


	@Override
	public void onLocationChanged(Location location) {
		if(listener!=null)
			listener.onLocationChanged(location);

	}
	/**
	 * Left empty because the polling thread in waitForConnectionAndRequest requests the updates
	 * instead.
	 */
	@Override
	public void onConnected(Bundle bundle) {

	}
	/**
	 * Maps result.getErrorCode() to a readable message; unlisted codes become "Unknown error".
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		String message;
		switch (result.getErrorCode()) {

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
		// Errors are dropped when no listener is set, as after release.
		if(listener!=null)
			listener.onLocationError(message);

	}


	public void startLocating(LocationCallback listener)
	{
		this.listener=listener;
		if(hasPlayServices)
		{
			// A prior release leaves the client null, so a restart builds a new one.
			if(locationClient==null)
			{
				locationClient=new LocationClient(this.context,this,this);
			}
			waitForConnectionAndRequest();
		}
		else
		{
			// Stopping the old locator first keeps only one fallback running across repeated
			// calls. It is given the listener directly, so its fixes bypass onLocationChanged.
			if(fallbackManager!=null)
			{
				fallbackManager.stop();
			}
			fallbackManager=new FallbackLocator();
			fallbackManager.start(context, 1000L, mindistance, this.listener);
		}
		// Restarting replaces any pending timeout, so the count begins again from this call.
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
					release();
				}},timeoutMillis);
		}

		
		
	}
	public boolean isPlayServicesAvailable()
	{
		try
		{
			// Any result other than 0, or an exception, sets hasPlayServices to false, and
			// startLocating then uses FallbackLocator.
			hasPlayServices=GooglePlayServicesUtil.isGooglePlayServicesAvailable(context)==0;
		}
		catch(Exception e)
		{
			hasPlayServices=false;
		}
		return hasPlayServices;
	}
	/**
	 * Tries the network, GPS, then passive provider; a result from locationClient replaces it
	 * whenever it is connected. May return null.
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
		
		if(locationClient!=null && locationClient.isConnected())
		{
			location=locationClient.getLastLocation();
		}
		return location;
	}
	public void release()
	{
		if (locationClient != null)
	        {
	        	// Updates are removed only while connected, but disconnect is called either way.
	        	if (locationClient.isConnected())
	        		locationClient.removeLocationUpdates(this);
	        	locationClient.disconnect();
	        }
		// Late callbacks then reach no listener; fields are cleared even when it was not connected.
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
