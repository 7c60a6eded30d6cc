package com.obreno.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.obreno.activity.R;
import com.obreno.web.JsonSpiceService;

/**
 * Keeps at most one pending network request and one last cache read, so retryLastRequest can
 * repeat or re-attach the most recent one.
 */
public abstract class BaseSpiceActivity extends DrawerActivity {
	private final static String TAG = BaseSpiceActivity.class.getSimpleName();
    private final com.d.a.a.a_2 spiceManager = new com.d.a.a.a_2(JsonSpiceService.class);
	private ProgressDialog progressDialog;
	private PendingRequest pendingRequest;
	private LastRequest lastRequest;
	
	
	/**
	 * The cache duration is fixed at -1L. pendingRequest is replaced only when a listener is
	 * given; with a null listener the previous pending request, or null, is returned.
	 */
	public <T> PendingRequest<T> executeRequest(com.d.a.a.e.c.AbstractRequest request, String cacheKey, com.d.a.a.e.a.c<T> listener) {
		Log.i(TAG, "### Выполнение запроса. - "+cacheKey);
		spiceManager.a(request, cacheKey, -1L, listener);
        if(listener!=null)
            pendingRequest = new PendingRequest<>(request, cacheKey, -1L, listener);
        
		return pendingRequest;
	}
	
	/**
	 * Only dismisses and drops the progress dialog; does nothing when none is shown.
	 */
	protected void registerFinishReceiver() {
		if (progressDialog != null) {
			progressDialog.dismiss();
	    }
		progressDialog = null;
	}
	
	
	/**
	 * Exceptions from dismiss are only logged and the field is cleared either way, so a new dialog
	 * is always created. A zero titleRes gives an empty title, a zero msgRes falls back to
	 * R.string.msg_wait.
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
	    	progressDialog = null;
	    }
		progressDialog = ProgressDialog.show(this, titleRes != 0 ? getResources().getString(titleRes) : "", msgRes != 0 ? getResources().getString(msgRes) : getResources().getString(R.string.msg_wait), true, false);
	}
	
	public <T> void loadFromCache(Class<T> theClazz, Object theQuery, com.d.a.a.e.a.c<T> listener) {
		Log.i(TAG, "### Берём из кэша - "+theQuery);
		spiceManager.a(theClazz, theQuery, 0L, listener);
		lastRequest = new LastRequest<T>(theClazz, theQuery, listener);
	}
	
	/**
	 * The single resource becomes the title; the message falls back to R.string.msg_wait.
	 */
	protected void showProgressDialog(int msgRes) {
		showProgressDialog(msgRes, 0);
	}
	
	/**
	 * Only reports whether a progress dialog is showing; changes nothing.
	 */
	protected boolean unregisterFinishReceiver() {
		return (progressDialog != null && progressDialog.isShowing());
	}
	
	/**
	 * pendingRequest wins over lastRequest. pendingRequest is never cleared in this class, so once
	 * a request with a listener has run, cache reads are no longer repeated here.
	 */
	public void retryLastRequest() {
		if (pendingRequest == null) {
			if(lastRequest!=null) {
				Log.i(TAG, "### Повторяем последний запрос взятия из кэша - "+lastRequest.requestArgument+", результат - "+lastRequest.requestClass);
				loadFromCache(lastRequest.requestClass, lastRequest.requestArgument, lastRequest.listener);
			}
		} else {
			Log.i(TAG, "### Подставляем нового слушателя к последнему работающему запросу - "+pendingRequest.cacheKey+", результат - "+pendingRequest.request.d());
			spiceManager.a(pendingRequest.request.d(), pendingRequest.cacheKey, new RetryRequestListener(pendingRequest));
		}
	}
	
	@Override
    public void onStart() {
        super.onStart();
        spiceManager.a(this);
    }

    /**
     * Exceptions from c() are only logged so super.onStop() always runs.
     */
    @Override
    public void onStop() {
        if (spiceManager.b()) {
            try {
                spiceManager.c();
            } catch (Exception e) {
                Log.e("SpiceManager", e.toString());
            }
        }
        super.onStop();
    }
    
    public class LastRequest<T> {
    	public final Class<T>	requestClass;
    	public final Object requestArgument;
    	public final com.d.a.a.e.a.c<T> listener;
    	
    	public LastRequest(Class<T> theRequestClass, Object theRequestArgument, com.d.a.a.e.a.c<T> theListener) {
    		requestClass = theRequestClass;
    		requestArgument = theRequestArgument;
    		listener = theListener;
    	}
    }
	
    
    public class PendingRequest<T> {
    	public final com.d.a.a.e.c.AbstractRequest	request;
    	public final String cacheKey;
    	public final long cacheDuration;
    	public final com.d.a.a.e.a.c<T> listener;
    	
    	public PendingRequest(com.d.a.a.e.c.AbstractRequest theRequest, String theCacheKey, long theCacheDuration, com.d.a.a.e.a.c<T> theListener) {
    		request = theRequest;
    		cacheKey = theCacheKey;
    		cacheDuration = theCacheDuration;
    		listener = theListener;
    	}
    }
    
    /**
     * Passes results and failures to the stored listener; a() makes a new spiceManager call with
     * duration 0L and a CachedRequestListener under the same cache key.
     */
    private class RetryRequestListener<T>  implements com.d.a.a.e.a.a_2<T>  {
    	private final PendingRequest<T> request;
    	
    	public RetryRequestListener(PendingRequest<T> theRequest) {
    		request = theRequest;
    	}

		@Override
		public void a(com.d.a.a.c.a.e spiceException) {
			request.listener.a(spiceException);
		}

		@Override
		public void a(T result) {
			request.listener.a(result);
		}

		@Override
		public void a() {
			Log.i(TAG, "### Работающий запрос не найден - "+request.cacheKey);
			spiceManager.a(request.request.d(), request.cacheKey, 0L, new CachedRequestListener(request.request.d(), request.listener, request.cacheKey));
		}
    	
    }
    
    private class CachedRequestListener<T> implements com.d.a.a.e.a.c<T> {
    	private final com.d.a.a.e.a.c<T> listener;
    	private final String cacheKey;
    	
    	public CachedRequestListener(Class<T> theClazz, com.d.a.a.e.a.c<T> theListener, String theCacheKey) {
    		listener = theListener;
    		cacheKey = theCacheKey;
    	}

		@Override
		public void a(com.d.a.a.c.a.e spiceException) {
			listener.a(spiceException);
		}

		@Override
		public void a(T result) {
			listener.a(result);
			Log.i(TAG, "### Кэш для запроса передан - "+cacheKey);
		}
    	
    }
}
