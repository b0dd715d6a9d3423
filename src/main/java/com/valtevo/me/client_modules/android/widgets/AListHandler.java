/*
 * Keeps a DynamicListView in step with a data list that a subclass supplies, and animates rows in
 * and out. repopulateView posts a RepopulationAgent to the UI thread, which compares the rows now
 * in the view with getCurrentData(). Rows whose data is still present are reused, rows for new
 * data come from the IRowFactory, and rows whose data is gone stay in place while they animate
 * their removal. Pre-rows lead and post-rows trail every rebuild, and a shared LoadingMoreRow is
 * added when canLoadMoreElements() holds; when it reports its first display, its tag goes to
 * loadMoreElements. After cleanUp the list view is gone and repopulation does nothing.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.content.Context;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.vlist_screen.IRowFactory;
import com.valtevo.me.client_modules.android.gui_client.vlist_screen.IRowFactory.IHandledRow;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;

import java.util.ArrayList;

/**
 * Abstract super class that offers cascading animations for adding and removing rows from a
 * ListView thanks to its dynamic rows.
 *
 */
public abstract class AListHandler implements ADynamicListRow.IRowClickListener, LoadingMoreRow.IFirstTimeShownHandler {

	/** Delay between cascading animations */
	public static final long CASCADING_DELAY = 10000000l;

  /** rows that are always leading the list */
  protected ArrayList<IDynamicListRow> preRows = new ArrayList<IDynamicListRow>();
  /** rows that are always at the end of the list */
  protected ArrayList<IDynamicListRow> postRows = new ArrayList<IDynamicListRow>();

  /** where to show the rows */
  protected DynamicListView listView;

  /** used for adding entries */
  protected final IRowFactory rowFactory;

  /**
   * Single loading row reused across rebuilds; the agent never cleans it up with other dropped
   * rows, so it lives until cleanUp.
   */
  private LoadingMoreRow loadMoreRow;

  /**
   * Constructor.
   * 
   * @param c
   *          context used for resources and the loading row
   * @param listView
   *          where to work on
   * @param rowFactory
   *          creates the rows for new data entries
   */
  public AListHandler(Context c, DynamicListView listView, IRowFactory rowFactory) {
    this.listView = listView;
    this.rowFactory = rowFactory;

    listView.setFadeColor(PluginColors.shadowColorDeep);

    // getEmptyMessage() runs here, before any subclass constructor body, so implementations must
    // not rely on subclass fields.
    listView.setEmptyMessage(getEmptyMessage());
    listView.getEmptyMessagePaint().setColor(PluginColors.listscreen_Headline);
    listView.getEmptyMessagePaint().setAntiAlias(true);
    listView.getEmptyMessagePaint().setTextSize(
        ResourceTranslator.getDimension(c, "result_list_headline_text_size"));

		loadMoreRow = new LoadingMoreRow(c, true);
		loadMoreRow.setFirstShownHandler(this);
		loadMoreRow.setBackground(new ColorDrawable(PluginColors.background));
	}

	/**
	 * Changes to the pre- and post-row lists do not touch the view; they show up at the next
	 * repopulateView.
	 */
	public void addPreRow(IDynamicListRow preRow) {
		preRows.add(preRow);
	}

  public void removePreRow(IDynamicListRow preRow) {
    preRows.remove(preRow);
  }

  public void addPostRow(IDynamicListRow postRow) {
    postRows.add(postRow);
  }

  public void removePostRow(IDynamicListRow postRow) {
    postRows.remove(postRow);
  }

	/**
	 * Repopulates the list and initiates animations to show changes.
	 * 
	 * @param animate
	 *          turns animations on/off
	 */
  protected void repopulateView(boolean animate) {
  	repopulateView(animate, false);
  }

  protected void repopulateView(boolean animate, boolean cascade) {

  	// Local copy, so a cleanUp on another thread that nulls listView between the check and the
  	// call cannot throw; the agent checks again when it runs.
  	DynamicListView listViewCopy = listView;
  	if(listViewCopy != null)
    	listViewCopy.runInUiThread(new RepopulationAgent(animate, cascade));
  }

  /**
   * With animate false, every row touched by the merge jumps to its end state; with cascade, newly
   * inserted rows start their animations one after another.
   */
  private class RepopulationAgent implements Runnable {

  	private final boolean animate;
  	private final boolean cascade;

  	public RepopulationAgent(boolean animate, boolean cascade) {
	    this.animate = animate;
    	this.cascade = cascade;
		}

		@Override
		public void run() {

			// cleanUp may have run between posting and running, so the view is checked again.
			if (listView != null) {

    	IDynamicListRow[] prevRowsArray = listView.getRows();
				ArrayList<IHandledRow> prevRows = new ArrayList<IHandledRow>();

				// Handled data rows that are neither pre- nor post-rows become candidates for
				// reuse; any other row that is not the loading row or a pre/post row is cleaned
				// up, since it will not be put back.
				for (int i = 0; i < prevRowsArray.length; i++) {

					IDynamicListRow currentRow = prevRowsArray[i];
					if (currentRow instanceof IHandledRow
							&& !preRows.contains(currentRow)
							&& !postRows.contains(currentRow)) {

						prevRows.add((IHandledRow) currentRow);
					}
					else {

						if (!(currentRow instanceof LoadingMoreRow)
								&& !preRows.contains(currentRow)
								&& !postRows.contains(currentRow)) {

							currentRow.cleanUp();
						}
					}
				}
				ArrayList<Object> newData = getCurrentData();
				ArrayList<IDynamicListRow> nuRows = new ArrayList<IDynamicListRow>();

				// When there is more data than reusable rows, the loading row gets a fresh trigger
				// tag, which handleFirstDisplay later passes to loadMoreElements.
				if (prevRows.size() < newData.size()) {

					loadMoreRow.resetWithNewTag(getMoreElementsTriggerTag());
				}

				for (int i = 0; i < preRows.size(); i++) nuRows.add(preRows.get(i));

				long cascadePostponing = 0;

				// Each pass uses up the first new datum, then looks at the first old row. Example:
				// old rows A, B, C and new data b, d, where B holds b. Pass one reuses B, then
				// finds A's data absent and appends A as removing. Pass two builds D and appends C
				// as removing, giving B, A, D, C. Removed rows keep a slot among the others so
				// their exit animates in place. The loop ends because each pass removes a datum
				// or, once the data runs out, an old row.
				while (prevRows.size() > 0 || newData.size() > 0) { // still rows to handle?
					// Deal with the next row from the new list.
					// Does it appear in the old list?
					if (newData.size() > 0) {

						Object firstEvent = newData.get(0);
						boolean found = false;
						int l = prevRows.size();

						for (int i = 0; i < l; i++) {

							IHandledRow currentPrevRow = prevRows.get(i);
							// Matching uses the row's contains(), while the removal check below
							// uses equals() against getData().
							if (currentPrevRow.contains(firstEvent)) { // Yes? Stays the same

								if (!animate) {
									currentPrevRow.shortcutAnimation();
								}
								// Rows that reach this list must be ADynamicListRow subclasses, or
								// the cast throws ClassCastException.
								nuRows.add((ADynamicListRow) currentPrevRow);
								// A reused row may still be animating out from an earlier pass;
								// abortRemoving brings it back.
								currentPrevRow.abortRemoving();
								prevRows.remove(i);
								found = true;
								break;
							}
						}
						if (!found) { // No? Has to be created

							IHandledRow nuRow = buildNewRow(firstEvent);
							if (!animate)
								nuRow.shortcutAnimation();
							else if (cascade) {
								// Each inserted row waits one CASCADING_DELAY longer than the one
								// before; reused rows do not advance the counter.
								nuRow.postponeAnimation(cascadePostponing);
								cascadePostponing += CASCADING_DELAY;
							}
							nuRows.add((ADynamicListRow) nuRow);
						}
						newData.remove(0);
					}
					if (prevRows.size() > 0) { // Does the first entry of the old list
																			// appear in the new one?
						IHandledRow firstRow = prevRows.get(0);
						boolean found = false;
						int l = newData.size();

						for (int i = 0; i < l; i++) {

							// If the first old row's data is still waiting further down, the row
							// stays queued until that datum is reached and reused.
							if (newData.get(i).equals(firstRow.getData())) {
								found = true;
								break;
							}
						}

						if (!found) {

							// Marked for removal but kept in the new list so its exit is shown.
							firstRow.removeYourself();
							if (!animate) firstRow.shortcutAnimation();
							nuRows.add((ADynamicListRow) firstRow);
							prevRows.remove(0);
						}
					}
				}

				// Add the loading more row
				if (canLoadMoreElements()) {

					nuRows.add(loadMoreRow);
				}

				for (int i = 0; i < postRows.size(); i++)
					nuRows.add(postRows.get(i));

				IDynamicListRow[] nuEventsArray = new IDynamicListRow[nuRows.size()];
				for (int i = 0; i < nuEventsArray.length; i++)
					nuEventsArray[i] = nuRows.get(i);

				// Pre-rows, merged rows, the loading row and post-rows, in that order, replace the
				// view's rows in one call.
				listView.replaceRows(nuEventsArray);
			}
		}
  }
  
  private IHandledRow buildNewRow(Object data) {

  	// The factory's row must also implement IDynamicListRow; each new row reports its clicks to
  	// this handler.
  	IHandledRow ret = rowFactory.createRow(listView.getHost().getContext(), listView, data);
  	((IDynamicListRow) ret).setRowClickListener(this);
  	return ret;
  }

  protected void postInvalidate() {
  	
  	if (listView != null) listView.postInvalidate();
  }

  /**
   * Clears and cleans up the list
   */
  public void cleanUp() {

  	if (listView != null) listView.cleanUp();
    // With listView null, later repopulateView and postInvalidate calls are ignored.
    listView = null;

    int l = preRows.size();
    for (int i = 0; i < l; i++)
    	preRows.get(i).cleanUp();
    preRows.clear();

    l = postRows.size();
    for (int i = 0; i < l; i++)
    	postRows.get(i).cleanUp();
    postRows.clear();

    if (loadMoreRow != null) loadMoreRow.cleanUp();
    loadMoreRow = null;
  }

  protected abstract ArrayList<Object> getCurrentData();

  protected abstract String getEmptyMessage();

  protected abstract boolean canLoadMoreElements();

  protected abstract Object getMoreElementsTriggerTag();

  protected abstract void loadMoreElements(Object triggerTag);

	@Override
	public void handleFirstDisplay(LoadingMoreRow shownRow) {
		// The trigger tag stored on the loading row is what loadMoreElements receives.
		loadMoreElements(shownRow.getTag());
	}
}
