/*
 * Gives activities a RoboSpice SpiceManager bound to JsonSpiceService, started in onStart and
 * stopped in onStop, plus a progress dialog the user cannot dismiss. executeRequest sends a
 * network request and keeps it with its listener in pendingRequest. loadFromCache reads a cached
 * result and keeps its arguments in lastRequest. retryLastRequest reads that state: it reattaches
 * a RetryRequestListener to a request still in flight, which falls back to the cache through
 * CachedRequestListener when the request is gone, or, while no request has been kept, it repeats
 * the last cache read.
 */
package com.obreno.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.obreno.activity.R;
import com.obreno.web.JsonSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

public abstract class BaseSpiceActivity extends DrawerActivity {
	private final static String TAG = BaseSpiceActivity.class.getSimpleName();
    /**
     * One manager per activity instance; every request and cache read goes through it, and it runs
     * only between start in onStart and shouldStop in onStop.
     */
    private final SpiceManager spiceManager = new SpiceManager(JsonSpiceService.class);
	private ProgressDialog progressDialog;
	/**
	 * Set only by executeRequest with a non-null listener and never cleared in this class, so
	 * after the first such call retryLastRequest always takes the pending-request branch.
	 */
	private PendingRequest pendingRequest;
	/**
	 * Arguments of the latest loadFromCache call, replayed by retryLastRequest only while
	 * pendingRequest is null.
	 */
	private LastRequest lastRequest;
	
	
	/**
	 * The cache duration is fixed at ALWAYS_EXPIRED. pendingRequest is replaced only when a listener is
	 * given; with a null listener the previous pending request, or null, is returned.
	 */
	public <T> PendingRequest<T> executeRequest(SpringAndroidSpiceRequest request, String cacheKey, RequestListener<T> listener) {
		Log.i(TAG, "### Выполнение запроса. - "+cacheKey);
		spiceManager.execute(request, cacheKey, DurationInMillis.ALWAYS_EXPIRED, listener);
        if(listener!=null)
            pendingRequest = new PendingRequest<>(request, cacheKey, DurationInMillis.ALWAYS_EXPIRED, listener);
        
		return pendingRequest;
	}
	
	protected void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
	    }
		progressDialog = null;
	}
	
	
	/**
	 * Hides the soft keyboard, replaces any dialog already shown, then shows an indeterminate,
	 * non-cancelable dialog that stays until hideProgressDialog is called. A titleRes of 0 gives
	 * an empty title and a msgRes of 0 gives the msg_wait string.
	 */
	protected void showProgressDialog(int titleRes, int msgRes) {
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getRootView().getWindowToken(), 0);
		try {
	        if (progressDialog != null)
	        	progressDialog.dismiss();
	    } catch (final IllegalArgumentException e) {
	    	Log.e(TAG, e.getMessage());
	    } catch (final Exception e) {
	    	Log.e(TAG, e.getMessage());
	    } finally {
	    	// The field is cleared even when dismiss throws, so no old dialog reference is kept.
	    	progressDialog = null;
	    }
		progressDialog = ProgressDialog.show(this, titleRes != 0 ? getResources().getString(titleRes) : "", msgRes != 0 ? getResources().getString(msgRes) : getResources().getString(R.string.msg_wait), true, false);
	}
	
	/**
	 * ALWAYS_RETURNED hands back cached data whatever its age. The call is recorded in
	 * lastRequest, and pendingRequest is left as it is.
	 */
	public <T> void loadFromCache(Class<T> theClazz, Object theQuery, RequestListener<T> listener) {
		Log.i(TAG, "### Берём из кэша - "+theQuery);
		spiceManager.getFromCache(theClazz, theQuery, DurationInMillis.ALWAYS_RETURNED, listener);
		lastRequest = new LastRequest<T>(theClazz, theQuery, listener);
	}
	
	/**
	 * The single resource goes in as titleRes, so it becomes the dialog title and the message
	 * falls back to msg_wait.
	 */
	protected void showProgressDialog(int msgRes) {
		showProgressDialog(msgRes, 0);
	}
	
	protected boolean isProgressDialogShowing() {
		return (progressDialog != null && progressDialog.isShowing());
	}
	
	/**
	 * With no kept network request it replays the last cache read, or does nothing if there is
	 * none. Otherwise a new RetryRequestListener is attached to the request with the same result
	 * type and cache key, and it passes the outcome on to the original listener.
	 */
	public void retryLastRequest() {
		if (pendingRequest == null) {
			if(lastRequest!=null) {
				Log.i(TAG, "### Повторяем последний запрос взятия из кэша - "+lastRequest.requestArgument+", результат - "+lastRequest.requestClass);
				loadFromCache(lastRequest.requestClass, lastRequest.requestArgument, lastRequest.listener);
			}
		} else {
			Log.i(TAG, "### Подставляем нового слушателя к последнему работающему запросу - "+pendingRequest.cacheKey+", результат - "+pendingRequest.request.getResultType());
			spiceManager.addListenerIfPending(pendingRequest.request.getResultType(), pendingRequest.cacheKey, new RetryRequestListener(pendingRequest));
		}
	}
	
	@Override
    public void onStart() {
        super.onStart();
        spiceManager.start(this);
    }

    /**
     * Exceptions from shouldStop() are only logged so super.onStop() always runs.
     */
    @Override
    public void onStop() {
        if (spiceManager.isStarted()) {
            try {
                spiceManager.shouldStop();
            } catch (Exception e) {
                Log.e("SpiceManager", e.toString());
            }
        }
        super.onStop();
    }
    
    /**
     * Immutable record of one loadFromCache call: result class, cache key object and listener.
     */
    public class LastRequest<T> {
    	public final Class<T>	requestClass;
    	public final Object requestArgument;
    	public final RequestListener<T> listener;
    	
    	public LastRequest(Class<T> theRequestClass, Object theRequestArgument, RequestListener<T> theListener) {
    		requestClass = theRequestClass;
    		requestArgument = theRequestArgument;
    		listener = theListener;
    	}
    }
	
    
    /**
     * Immutable record of one executeRequest call; retryLastRequest uses request and cacheKey to
     * find the request again and listener to deliver its result.
     */
    public class PendingRequest<T> {
    	public final SpringAndroidSpiceRequest	request;
    	public final String cacheKey;
    	public final long cacheDuration;
    	public final RequestListener<T> listener;
    	
    	public PendingRequest(SpringAndroidSpiceRequest theRequest, String theCacheKey, long theCacheDuration, RequestListener<T> theListener) {
    		request = theRequest;
    		cacheKey = theCacheKey;
    		cacheDuration = theCacheDuration;
    		listener = theListener;
    	}
    }
    
    /**
     * Passes results and failures to the stored listener; onRequestNotFound() makes a new
     * spiceManager call with duration ALWAYS_RETURNED and a CachedRequestListener under the same
     * cache key.
     */
    private class RetryRequestListener<T>  implements PendingRequestListener<T>  {
    	private final PendingRequest<T> request;
    	
    	public RetryRequestListener(PendingRequest<T> theRequest) {
    		request = theRequest;
    	}

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			request.listener.onRequestFailure(spiceException);
		}

		@Override
		public void onRequestSuccess(T result) {
			request.listener.onRequestSuccess(result);
		}

		@Override
		public void onRequestNotFound() {
			Log.i(TAG, "### Работающий запрос не найден - "+request.cacheKey);
			spiceManager.getFromCache(request.request.getResultType(), request.cacheKey, DurationInMillis.ALWAYS_RETURNED, new CachedRequestListener(request.request.getResultType(), request.listener, request.cacheKey));
		}
    	
    }
    
    /**
     * Serves the cache fallback after a pending request was not found: forwards failure and
     * success to the original listener and logs the cache key after a successful delivery.
     */
    private class CachedRequestListener<T> implements RequestListener<T> {
    	private final RequestListener<T> listener;
    	private final String cacheKey;
    	
    	public CachedRequestListener(Class<T> theClazz, RequestListener<T> theListener, String theCacheKey) {
    		listener = theListener;
    		cacheKey = theCacheKey;
    	}

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			listener.onRequestFailure(spiceException);
		}

		@Override
		public void onRequestSuccess(T result) {
			listener.onRequestSuccess(result);
			Log.i(TAG, "### Кэш для запроса передан - "+cacheKey);
		}
    	
    }
}
