/*
 * Loads shop jobs one at a time on its own thread. A queued job that tryLoadingNow lets through is
 * set to loading (2), fetched with a GET of its createProcessUrl and handed the reply through
 * process. A job without a URL yet (no nonce) or whose request failed is set to queued (1) and
 * tried again later, until its trials run out; a reply that is no JSON fails the job (4).
 */
package com.valtevo.me.client_modules.shared.shop;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;
import com.valtevo.trax.shared.threadpool.SingleCPUThread;

import java.io.IOException;

public class ShopWorker {

	private static final long RETRY_DELAY = 2000;

	private final IHttpRequestor httpRequestor;

	private final SingleCPUThread thread = new SingleCPUThread();

	public ShopWorker (IHttpRequestor httpRequestor){
		this.httpRequestor = httpRequestor;
		Thread t = new Thread(thread, "shop");
		t.setDaemon(true);
		t.start();
	}

	public void queue (ShopJob job){
		queue(job, 0);
	}

	private void queue (final ShopJob job, long delay){
		thread.executeLater(new Runnable() {
			public void run() {
				load(job);
			}
		}, delay);
	}

	private void retryLater (ShopJob job){
		job.setLoadingState((byte) 1);
		queue(job, RETRY_DELAY);
	}

	private void load (ShopJob job){
		if (!job.tryLoadingNow()) return;
		String url = job.createProcessUrl();
		if (url == null){
			retryLater(job);
			return;
		}
		job.setLoadingState((byte) 2);
		try {
			String[] lines = httpRequestor.httpRequestGET(url);
			StringBuffer reply = new StringBuffer();
			for (int i = 0; i < lines.length; i++)
				reply.append(lines[i]);
			job.process(this, new JSONObject(reply.toString()));
		} catch (IOException e) {
			CoreLog.w("[ShopWorker] loading " + job + " failed: " + e);
			retryLater(job);
		} catch (JSONException e) {
			CoreLog.w("[ShopWorker] bad reply for " + job + ": " + e.getMessage());
			job.setLoadingState((byte) 4);
		}
	}
}
