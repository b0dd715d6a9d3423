/*
 * Fetches channel metadata from a server in chunks, hands each returned JSON object to the
 * registered content controllers, and then notifies the post-annotators. addChannelsToAnnotate
 * splits a PersonalService array into chunks of DefaultOptions.ANNOTATION_CHUNK_SIZE, and each
 * chunk runs as a BulkAnnotationAgent on the single thread given to init. An agent that meets a
 * missing user name, an IO error or an empty response reschedules itself five seconds later.
 * waitingAgents counts unfinished agents, and when it drops to zero
 * PushPluginController.lastAnnotationComplete is called. init must run before channels are added,
 * because scheduling uses the thread that init supplies.
 */
package com.valtevo.me.client_modules.shared;

import com.valtevo.me.client_modules.shared.content_core.CoreChannel;
import com.valtevo.me.client_modules.shared.gui.Utilities;
import com.valtevo.trax.shared.content.personal.PersonalService;
import com.valtevo.trax.shared.io.HttpResponseException;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.json.JSONArray;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;
import com.valtevo.trax.shared.threadpool.SingleCPUThread;

import java.io.IOException;
import java.util.Vector;

public class ChannelAnnotator {
	
	/**
	 * Limit on retries counted after IO errors; the test uses >, so an agent gives up only after
	 * 51 failed requests.
	 */
	private static final int BULK_MAX_TRIALS = 50;
	
	/**
	 * Poll step used while pullServerResponse waits for init to supply the requestor.
	 */
	protected static final int INIT_SLEEP_DELAY_MS = 1000;

	/**
	 * Delay before a rescheduled agent runs again, after a missing user name, an IO error or an
	 * empty response.
	 */
	private static final int TIME_BEFORE_RETRIAL_MS = 5000;
	
	private final PushPluginController pushPluginController;
	
	/** at least one of these must be aware of a received content ! */
	private Vector contentController = new Vector();
	
	/**
	 * Each one is called once per annotated channel, in reverse order of registration; an element
	 * already present is not added again.
	 */
	private Vector postAnnotators = new Vector(); // post annotators must be informed at the end of every annotation
	
	/**
	 * Set by shutDown; running agents leave their response loops early and still count as
	 * finished.
	 */
	private boolean killed;
	
	private SingleCPUThread annotationThread;
	
	private IHttpRequestor httpRequestor;
	
	/** a list of jobs added before this module had a reference to a HTTPRequestor and a thread for annotation - these are no longer processed, only reported. */
	private Vector preInitJobs;
	
	/**
	 * Raised once per scheduled chunk and lowered only when an agent's execute returns true, so an
	 * agent that reschedules itself keeps the count above zero.
	 */
	private int waitingAgents = 0; // number of agents that have still work to do

	
	/**
	 * @param push
	 */
	public ChannelAnnotator(PushPluginController push) {
		pushPluginController = push;
		killed = false;
		preInitJobs = new Vector();
	}
	

	
	/**
	 * @param requestor
	 * @param thread
	 */
	public void init(IHttpRequestor requestor, SingleCPUThread thread) {
		httpRequestor = requestor;
		annotationThread = thread;
		processPreInitJobs();
	}
	
	
	
	public void addContentController(IContentStackElement nuContentController) {
		// contains compares with equals, so a controller equal to one already registered is
		// skipped; registration order is the order in which annotate is tried.
		if (!contentController.contains(nuContentController)) {
			contentController.addElement(nuContentController);
		}
	}
	
	/**
	 * have this aware of other elements that wish to be informed upon every annotation in this stack 
	 * 
	 * @param postAnnotator
	 */
	public void addPostAnnotator(IPostAnnotator postAnnotator) {
		if (!postAnnotators.contains(postAnnotator)) {
			postAnnotators.addElement(postAnnotator);
		}
	}
	
	/**
	 * Reports jobs left in the {@link #preInitJobs} list; processing them is not supported anymore.   
	 */
	private void processPreInitJobs() {
		if (preInitJobs.size() > 0) {
			CoreLog.e("[ChannelAnnotator] Tried to process pre-init jobs. NOT SUPPORTED ANYMORE!");	
		}
	}

	/**
	 * @param toPull
	 */
	public void addChannelsToAnnotate(final PersonalService[] toPull, String optionalAlternativeURL) {
		// first, check if we HAVE some channels to query
		if (toPull.length <= 0) {
			// With nothing to pull, completion is still reported, but it is posted to the
			// annotation thread so it runs on the same thread as the agents.
			annotationThread.execute(new Runnable() {
				public void run() {
					pushPluginController.lastAnnotationComplete();
				}
			});
		} else {
			int l = toPull.length;
			// Example: 60 channels with chunk size 25 give agents starting at 0, 25 and 50, and
			// waitingAgents rises by 3; the last agent requests indices 50 to 59. Every agent
			// shares the full array and differs only in its start index.
			for (int i = 0; i < l; i+=DefaultOptions.ANNOTATION_CHUNK_SIZE) {
				BulkAnnotationAgent nuAgent = new BulkAnnotationAgent(toPull, i, optionalAlternativeURL);
				waitingAgents++;
				annotationThread.execute(nuAgent);
			}
		}
	}
	
	/** convenience method to repull single channels. This can be necessary for example when their metaflag needs to be accounted quickly */
	public void forceRepull(CoreChannel prevChannel) {
		// The stored transaction ID is lowered by one while the request carries the original
		// value; a successful annotation then writes that original value back through
		// setLastTransactionID.
		int lastTransactionID = prevChannel.getLastTransactionID();
		prevChannel.setLastTransactionID(lastTransactionID - 1);
		PersonalService forcedUpdate = new PersonalService(prevChannel.getID(), lastTransactionID);
		addChannelsToAnnotate(new PersonalService[] {forcedUpdate}, null);
	}
	
	public void shutDown() {
		// Only sets the flag; execute does not read it before requesting, so a pending agent still
		// fetches, then skips the response loop and counts as done.
		killed = true;
	}

	/**
	 * interpret all given the strings from the server as JSONArray
	 * 
	 * @param response
	 * @return the created JSONArray, null if that was not possible
	 */
	public JSONArray interpretServerResponseJSON(String[] response) {
		// Lines are joined without separators before parsing, so a JSON array split across several
		// lines is put back together; response must hold at least one element, which execute makes
		// sure of.
		JSONArray returnMe = null;
		
		StringBuffer sb = new StringBuffer(response[0]);
		for (int i = 1; i < response.length; i++) {
			sb.append(response[i]);
		}
		
		// now we got a fully merged string containing the server response - parse it as JSON 
		try {
			returnMe = new JSONArray(sb.toString());
		} catch (JSONException e) {
			System.err.println("[ChannelAnnotator] response from server was no valid JSONArray! " + e.getMessage());
			e.printStackTrace();
			returnMe = null;
		}
		return returnMe;
	}
	
	
	/**
	 * call this after all annotations of a single channel to make sure the annotators know that they additionally can now process their work, like internally register the modules within the channel etc.
	 * 
	 * @param annotatedChannel
	 */
	public void postAnnotate(CoreChannel annotatedChannel) {
		IPostAnnotator nowAnnotator;
		// Runs from last to first, so the most recently added post-annotator is called first.
		for (int i = postAnnotators.size()-1; i >= 0; i--) {
			nowAnnotator = (IPostAnnotator)postAnnotators.elementAt(i);
			nowAnnotator.postAnnotateChannel(annotatedChannel);
		}
	}
	

	
	/**
	 * performs a single annotation new (BULK version).
	 * 
	 */
	private class BulkAnnotationAgent implements Runnable {
		/**
		 * Index in toAnnotate of this agent's first channel; the chunk runs up to startIndex +
		 * ANNOTATION_CHUNK_SIZE or to the end of the array, whichever comes first.
		 */
		private final int startIndex;
		
		private final PersonalService[] toAnnotate;
		
		private final String optionalAlternativeURL;
		
		/**
		 * Number of failed requests so far, compared with BULK_MAX_TRIALS on every run; the same
		 * agent object is rescheduled, so the count survives retries.
		 */
		private int trials = 0;
		
		/**
		 * construct an agent with the given ID to annotate.
		 * @param jobs
		 * @param startFromIndex
		 */
		public BulkAnnotationAgent(PersonalService[] jobs, int startFromIndex, String optionalAlternativeURL) {
			toAnnotate = jobs;
			startIndex = startFromIndex;
			this.optionalAlternativeURL = optionalAlternativeURL;
		}

		/**
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			// Only a finished job lowers waitingAgents, and the agent that brings it to zero or
			// below reports the end of the whole batch.
			if (execute()) {
				waitingAgents--;
				if (waitingAgents <= 0) {
					pushPluginController.lastAnnotationComplete();
				}
			}
		}
		
		/**
		 * request the server for the channel IDs given in toAnnotate and return its response.
		 * 
		 * @return null if no user name is available yet. has to be treated as negative response of the server.
		 */
		private String[] pullServerResponse() throws HttpResponseException, IOException {
				// in case the pull of meta data was initiated even before the HTTPConnection was initialized (in case of a very quick channel-loading e.g.) 
				while (httpRequestor == null) {
					// Blocks the annotation thread in one-second steps until init has set
					// httpRequestor; an interrupt is ignored and the wait goes on.
					try {
						Thread.sleep(INIT_SLEEP_DELAY_MS);
					} catch (InterruptedException e) {}
				}
				String url = StringProvider.instance().getURL((byte) 9);
				// Builds id= followed by the chunk's subscription IDs joined by |; for example IDs
				// 4, 7 and 9 become id=4|7|9, which is later escaped to id=4%7C7%7C9.
				StringBuffer postString = new StringBuffer("id=");
				postString.append(toAnnotate[startIndex].getSubscriptionId());
				int l = Math.min(startIndex+DefaultOptions.ANNOTATION_CHUNK_SIZE, toAnnotate.length);
				for (int i = startIndex+1; i < l; i++) {
					postString.append("|");
					postString.append(toAnnotate[i].getSubscriptionId());
				}
				if (CoreLog.canLogV()) CoreLog.v("[ChannelAnnotator] Pulling channels " + startIndex + " to " + l);
				
		
				url = url.concat("?");
				url = url.concat(Utilities.replaceAll(postString.toString(), "|", "%7C"));
				String deviceString = pushPluginController.getDeviceString();
				// The device parameter is added only when a device string exists; language and
				// country are always appended.
				if (deviceString != null) {
					url = url.concat("&").concat("device").concat("=").concat(deviceString); 
				}
				url = url.concat("&").concat("language").concat("=");
				url = url.concat(DefaultOptions.LANGUAGE_CODE);
				url = UrlUtils.appendCountryCode(url);
				String userName = pushPluginController.getUserName();
				// A user name missing at this point returns null, which execute treats like an
				// empty response and reschedules.
				if (userName == null || userName.length() < 1) {
					CoreLog.w("[ChannelAnnotator] Mising userName! Rescheduling...");
					return null;
				}
				url = url.concat("&").concat("traxUsername").concat("=").concat(userName);
				// The whole chunk is fetched with one GET, and the response lines are returned
				// unparsed.
				return httpRequestor.httpRequestGET(url);
		}
		
		/**
		 * perform the job described by this agent class.
		 * 
		 * @return true if this job is done, false if it was rescheduled. 
		 */
		private boolean execute() {

			// if the list is empty there is nothing to query - the job counts as done
			if (toAnnotate.length <= 0) return true;
		
			// This check comes before the retry limit, so waiting for a user name never uses up
			// trials.
			String userName = pushPluginController.getUserName();
			if (userName == null || userName.length() < 1) {
				annotationThread.executeLater(this, TIME_BEFORE_RETRIAL_MS);
				return false;
			}
				
			// Giving up returns true, so the agent still counts as finished and the batch can
			// complete.
			if (trials > BULK_MAX_TRIALS) {
				CoreLog.w("BULK-AnnotationAgent: Max amount of retrials reached. Aborting!");
				return true;
			}
			
			String[] response;
			try {
				response = pullServerResponse();
			} catch (IOException e) {
				if (CoreLog.canLogW()) CoreLog.w("IOException during loading of BULK meta-data " + e.getMessage() + "! Rescheduling ..." );
				// Only this path raises trials before rescheduling the same agent.
				trials++;
				annotationThread.executeLater(this, TIME_BEFORE_RETRIAL_MS);
				return false;
			}
			if (response != null && response.length >= 1) {
				
				if (CoreLog.canLogV()) logResponse(response);
			
				JSONArray jsonChannels = interpretServerResponseJSON(response);
				// A null parse result or an empty array ends the job as done, with no retry.
				if (jsonChannels != null && jsonChannels.length() > 0) {
					long currentSubscriptionID;
					JSONObject currentChannelJSON;
					PersonalService nowAnnotated;
					int jsonChannels_length = jsonChannels.length();
					boolean annotatorDeemedItself;
					boolean lastChannelOfBulk;
					
					CoreChannel annotatedChannel;
					// Each returned object is matched by its id against the whole toAnnotate
					// array, not just this agent's chunk, and the j passed to annotate is that
					// full-array index.
					for (int i = 0; i < jsonChannels_length && !killed; i++) {
						try {
							currentChannelJSON = jsonChannels.getJSONObject(i);
							if (!currentChannelJSON.has("id")) {
								if (CoreLog.canLogW()) {
									CoreLog.w("[ChannelAnnotator] Ignoring response because of missing ID: " + currentChannelJSON);
								}
							} else { // if an ID was found, check it once more to find out if its one of the actually pulled ones
								currentSubscriptionID = currentChannelJSON.getLong("id");
								// now find out if this was even pulled from the server!
								boolean found = false;
								annotatedChannel = null;
								// True for the last element of the JSON array, not of toAnnotate;
								// it is passed along in every controller call for this object.
								lastChannelOfBulk = i == jsonChannels_length -1;
								for (int j = 0, toAnnotate_length = toAnnotate.length; j < toAnnotate_length && !found && !killed; j++) {
									nowAnnotated = toAnnotate[j];
									if (nowAnnotated.getSubscriptionId() == currentSubscriptionID) {
										found = true;
										annotatorDeemedItself = false;
										// Controllers are tried in registration order; the first
										// to return a channel takes it, has the request's
										// transaction ID stored and triggers the post-annotators,
										// and the others are skipped.
										for (int k = 0; k < contentController.size(); k++) {
											annotatedChannel = ((IContentStackElement)contentController.elementAt(k)).annotate(nowAnnotated, currentChannelJSON, j, lastChannelOfBulk);
											if (annotatedChannel != null) {
												annotatedChannel.setLastTransactionID(nowAnnotated.getTransactionId());
												postAnnotate(annotatedChannel);
												annotatorDeemedItself = true;
												break;
											}
										}
										if (!annotatorDeemedItself && CoreLog.canLog((byte) 2)) {
											CoreLog.log((byte) 2, "[ChannelAnnotator] no annotator deemed itself responsible dor this channel: " + currentChannelJSON);
										}
									}
								}
								// IDs that the server returned but this agent did not request are
								// only logged.
								if (!found) {
									CoreLog.log((byte) 3, "[ChannelAnnotator] got a response for a not-requested id: " + currentSubscriptionID);
								}
							}
						} catch (JSONException je) {
							System.err.println("[ChannelAnnotator] JSONException when interpreting result: " + je.getMessage() + ". aborted.");
							je.printStackTrace();
							// A JSON error in one element drops the rest of the response but still
							// counts the job as done.
							return true;
						}
					}
					return true;
				} else {
					if (CoreLog.canLog((byte) 3)) CoreLog.log((byte) 3, "[ChannelAnnotator] The JSONchannels were parsed empty. aborted!");
					return true;
				}
			} else {
				// A null or empty response, including the missing user name case, reschedules
				// without counting a trial.
				if (CoreLog.canLogW()) CoreLog.w("[ChannelAnnotator] Server response was empty! Rescheduled.");
				annotationThread.executeLater(this, TIME_BEFORE_RETRIAL_MS);
				return false;
			}
		}
		
		private void logResponse(String[] response) {
			for (int i = 0; i < response.length; i++) {
				// Pads the line index to four digits built from its decimal places; for example 42
				// prints as 0042 and 1234 as 1234.
				CoreLog.log((byte) 0, "[ChannelAnnotator]<received line " + i/1000 + i%1000/100 + i%100/10 + i%10 + ">: " + response[i]);
			}
		}
	}
}
