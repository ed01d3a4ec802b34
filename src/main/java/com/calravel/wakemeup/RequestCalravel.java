/*
 * Wraps the app's HTTP calls to its own server and adds a few bitmap helpers. Most public execute
 * methods build form parameters, usually the active Facebook access token, and pass them to
 * ExecuteRequestInThread with a URL built from string resources. ExecuteRequestInThread runs
 * ExecuteRequest on a new thread, so callers get results only through the ResponseHandler they
 * pass, and that handler runs on the worker thread. These requests share the application's cookie
 * store, so a cookie set on one request goes out with the next. executeGetPing uses its own client
 * and thread, and the static bitmap helpers block the calling thread.
 */
package com.calravel.wakemeup;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.Log;

import com.facebook.Session;
import com.calravel.wakemeup.application.CalravelApplication;
import com.calravel.wakemeup.structure.Friend;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class RequestCalravel {

	private String		server_url; 
	private Context		context;
	private CalravelApplication app;
	
	/**
	 * Used when a caller passes no handler: it reads the whole response entity into a String,
	 * whatever the status code.
	 */
	ResponseHandler<String> defaultHandler = new ResponseHandler<String>() {
		@Override
		public String handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {

			String responseStr = EntityUtils.toString(response.getEntity());
			return responseStr;
		}
	};
	
	public RequestCalravel(Context ctx) {
		context = ctx;
		app = (CalravelApplication) ctx.getApplicationContext();

		Resources res = context.getResources();
		server_url = res.getString(R.string.calravel_server);
	}

	/**
	 * Blocks until the response is handled. It returns the handler's String, or null when a
	 * network or protocol exception occurs, because those are caught and only printed. isGet must
	 * not be null, since comparing it to false unboxes it.
	 */
	private String ExecuteRequest(ResponseHandler<String> handler, final String url, Boolean isGet, List<NameValuePair> parameters){

		HttpContext httpContext = new BasicHttpContext();        
		BasicCookieStore cookieStore = app.getCookie();						// Where the cookie is saved after being set
		httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);	// Every request must now fill out the cookie atr

		// Only the connect timeout of 15 s is set here; no read timeout is configured.
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
		HttpClient httpclient = new DefaultHttpClient(httpParams);

	    String response = null;

		String getURL = url;
		if ( !getURL.endsWith("?") )
			getURL += "?";
		
		try {
			HttpUriRequest httpRequest;
			if (isGet == false) {
				httpRequest                  = new HttpPost(url);
				// POST sends the parameters as a UTF-8 form body, and null parameters send no
				// body.
				if (parameters != null)
					((HttpPost)httpRequest).setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));
			} else {
				
				if (parameters != null)
					getURL += URLEncodedUtils.format(parameters, "utf-8");
				Log.v("Calravel", "get url : " + url);
				httpRequest = new HttpGet(getURL);
			}
			if (handler != null)
				response = httpclient.execute(httpRequest, handler, httpContext);
			else
				response = httpclient.execute(httpRequest, defaultHandler, httpContext);
		}
		catch (SocketTimeoutException e){
			e.printStackTrace();
		}
		catch (ConnectTimeoutException e){
			e.printStackTrace();
		}
		catch (ClientProtocolException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			// Each call builds its own client and closes its connections here, so no connection is
			// reused between requests.
			httpclient.getConnectionManager().shutdown();
		}
		return response;
	}

	/**
	 * ExecuteRequest's return value is dropped, so with a null handler the body is read and thrown
	 * away; a given handler runs on this new thread.
	 */
	private void ExecuteRequestInThread(final ResponseHandler<String> handler, final String url, final Boolean isGet, final List<NameValuePair> parameters){
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				ExecuteRequest(handler, url, isGet, parameters);
			}
		});
		thread.start();
	}




	/**
	 * Posts the Facebook ID and name to the login service with no handler, so only cookies the
	 * answer sets are kept, in the shared store.
	 */
	public void executeFacebookRequest(final String facebookID, final String facebookName) {

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("facebookID", facebookID));
		nameValuePairs.add(new BasicNameValuePair("facebookName",facebookName));
		ExecuteRequestInThread(null, server_url+"/service/user/index.php/user/login/facebook", false, nameValuePairs);
	}


	public void executeGetMyPicture(ResponseHandler<String> handler) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// Sends the token as a GET query parameter. Session.getActiveSession() must not return
		// null here or in the other token-sending methods, or the getAccessToken() call throws.
		nameValuePairs.add(new BasicNameValuePair("facebookToken", Session.getActiveSession().getAccessToken()));

		ExecuteRequestInThread(
				handler, 
				context.getResources().getString(R.string.calravel_server) + context.getResources().getString(R.string.calravel_service_users_me_picture),
				true,
				nameValuePairs);
	}

	/**
	 * Downloads on the calling thread, then clips; returns null when no bitmap could be fetched or
	 * decoded.
	 */
	public static Bitmap getCircleBitmapFromURL(String src) {
		
		Bitmap originalBitmap = getBitmapFromURL(src);
		Bitmap targetBitmap = null;
		
		if (originalBitmap != null) {
				targetBitmap = getCircleBitmap(originalBitmap);
		}
		
		
		return targetBitmap;
	}
	
	/**
	 * Returns a new bitmap of the same size with everything outside a centred circle left
	 * transparent, because an ARGB_8888 bitmap starts fully transparent and drawing is clipped.
	 * Null input gives null. A RuntimeException or OutOfMemoryError is swallowed, which gives null
	 * if the allocation failed.
	 */
	public static Bitmap getCircleBitmap(Bitmap originalBitmap) {
		Bitmap targetBitmap = null;
		
		if (originalBitmap != null) {
		
			int targetWidth = originalBitmap.getWidth();
			int targetHeight = originalBitmap.getHeight();
		    try {
		    	targetBitmap = Bitmap.createBitmap(targetWidth, 
		    								targetHeight,
		    								Bitmap.Config.ARGB_8888);
		
		    	Canvas canvas = new Canvas(targetBitmap);
		
		    	Path path = new Path();
		    	// The circle's diameter equals the shorter side: a 100×80 image gives centre
		    	// (49.5, 39.5) and radius 40, so about 10 pixels are cut from the left and right
		    	// edges.
		    	path.addCircle(((float) targetWidth - 1) / 2,
		    	((float) targetHeight - 1) / 2,
		    	(Math.min(((float) targetWidth),
		    	((float) targetHeight)) / 2),
		    	Path.Direction.CCW);
		    	canvas.clipPath(path);
		    	// The source and destination rectangles are the same size, so the image is copied
		    	// without scaling.
		    	canvas.drawBitmap(originalBitmap,
		    	new Rect(0, 0, originalBitmap.getWidth(),
		    	originalBitmap.getHeight()),
		    	new Rect(0, 0, targetWidth,
		    	targetHeight), null);
		    } catch( java.lang.RuntimeException e ) {
		    } catch( java.lang.OutOfMemoryError e ) {
		    } 
		}
		
	    return targetBitmap;
	}
	
	/**
	 * Reads from the network on the calling thread, so Android's main thread must not call it.
	 * Returns null for a null src, a malformed URL or I/O failure (logged), data BitmapFactory
	 * cannot decode, or an OutOfMemoryError.
	 */
	public static Bitmap getBitmapFromURL(String src) {
		Bitmap bmp = null;
		
		if (src != null) {
			try {
			    URL url = new URL(src);
			    if(url != null) {
				    URLConnection connection = url.openConnection();
				    InputStream imgStream = connection.getInputStream();
				
					bmp = BitmapFactory.decodeStream(imgStream);
					imgStream.close();
			    }
			} catch (IOException e) {
			    Log.e("Exception", "RequestCalravel getBitmapFromURL : " + e.getMessage());
			} catch (java.lang.OutOfMemoryError e) {
			}
		}
		
		return bmp;
	}
	
	/**
	 * POSTs the message with the token, and the handler receives the server's answer on the worker
	 * thread.
	 */
	public void executePostAlarm(String message, ResponseHandler<String> responseHandler) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("facebookToken", Session.getActiveSession().getAccessToken()));
		nameValuePairs.add(new BasicNameValuePair("message", message));

		ExecuteRequestInThread(
					responseHandler,
					context.getResources().getString(R.string.calravel_server) + context.getResources().getString(R.string.calravel_service_users_me_post),
					false,
					nameValuePairs);
	}
	
	/**
	 * The resource string is a format pattern that takes the alarm ID, then the message ID, to
	 * build the request path.
	 */
	public void executeValidateMessage(int p_alarmID, int p_messageID, 
			ResponseHandler<String> validateMessageResponseHandler) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("facebookToken", Session.getActiveSession().getAccessToken()));

		ExecuteRequestInThread(
				validateMessageResponseHandler, 
				context.getResources().getString(R.string.calravel_server) + String.format(context.getResources().getString(R.string.calravel_service_message_validate), p_alarmID, p_messageID),
				false,  
				nameValuePairs);
	}
	
	/**
	 * Sends one alarm per friend as alarmID_<index>: friends with alarm IDs 7 and 9 give
	 * alarmID_0=7 and alarmID_1=9. indexOf returns the first equal element, so a friend listed
	 * twice sends the same key twice, and each lookup rescans the list.
	 */
	public void executeValidateMessage(List<Friend> p_friends, int p_messageID, 
			ResponseHandler<String> validateMessageResponseHandler) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("facebookToken", Session.getActiveSession().getAccessToken()));

		for (Friend friendItem : p_friends) {
			nameValuePairs.add(new BasicNameValuePair("alarmID_" + p_friends.indexOf(friendItem), "" + friendItem.getAlarmID()));
		}

		Log.v("executeValidateMessage", "params for alarm created");
		ExecuteRequestInThread(
				validateMessageResponseHandler, 
				context.getResources().getString(R.string.calravel_server) + String.format(context.getResources().getString(R.string.calravel_service_message_multi_validate), p_messageID),
				false,  
				nameValuePairs);

		Log.v("executeValidateMessage", "ExecuteRequestInThread");
	}
	
	public void executeGetPing(final ResponseHandler<String> responseHandler) {
		
		String url = context.getResources().getString(R.string.calravel_server) + context.getResources().getString(R.string.calravel_service_ping);
		Log.v(RequestCalravel.class.getName(), "executeGetPING from serveur");
		
		// Create HTTP getter
		final HttpContext httpContext = new BasicHttpContext();
		// A 3 s connect timeout keeps the check short. This client does not use the shared cookie
		// store and does not go through ExecuteRequest.
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
		final DefaultHttpClient httpclient =  new DefaultHttpClient(httpParams);
		final HttpUriRequest httpRequest = new HttpGet(url);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// A ClientProtocolException is only printed, so the handler is not called for it.
				// Any other IOException, a connect timeout included, reaches the 503 branch below.
				try {
		

					// Execute HTTP Get Request
					httpclient.execute(httpRequest, responseHandler, httpContext);

				} catch (ClientProtocolException e) {
					//TODO Handle problems..
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					// An unreachable server is handed on as a ping answered without "ok".
					BasicHttpResponse unreachable = new BasicHttpResponse(HttpVersion.HTTP_1_1, HttpStatus.SC_SERVICE_UNAVAILABLE, e.getMessage());
					try {
						unreachable.setEntity(new StringEntity(""));
						responseHandler.handleResponse(unreachable);
					} catch (IOException ignored) {
					}
				}

			}
		});
		thread.start();

	}
}
