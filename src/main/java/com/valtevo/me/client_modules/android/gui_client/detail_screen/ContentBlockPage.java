/*
 * Shows one push event's content blocks as rows of a DynamicListView inside a flip page, and
 * passes the host's drawing, key, trackball, touch and lifecycle calls on to that list. The caller
 * sets the event and service, then calls onPrepare, which runs repopulate; repopulate maps each
 * block type to a renderer through createContentBlockRow. The details, comments, address,
 * check-in, attendance and title renderers are cached in fields and reused, so handleEventChanged
 * can rebind a single block on the UI thread instead of rebuilding the page. onNeglect clears the
 * list and drops those caches. A share block found during repopulate enables the title's share
 * button, which opens a send chooser.
 */
package com.valtevo.me.client_modules.android.gui_client.detail_screen;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.hardware.SensorEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.valtevo.me.client_modules.android.ValtevoApplication;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks.ABaseBlockRenderer;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks.ActionBlockRenderer;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks.ActionRenderingHelperFactory;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks.AddressBlockRenderer;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks.CommentsBlockRenderer;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks.DetailsBlockRenderer;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks.EventTitleRenderer;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks.IExpandingBlock;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks.InPlaceCheckinBlockRenderer;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks.InPlaceEventBlockRenderer;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks.ReviewBlockRenderer;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.tools.AqLog;
import com.valtevo.me.client_modules.android.widgets.ADynamicListRow;
import com.valtevo.me.client_modules.android.widgets.AExpandingListRow;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.android.widgets.FlipHeader;
import com.valtevo.me.client_modules.android.widgets.FlipView;
import com.valtevo.me.client_modules.android.widgets.IDrawable;
import com.valtevo.me.client_modules.android.widgets.IDynamicListHost;
import com.valtevo.me.client_modules.android.widgets.IDynamicListRow;
import com.valtevo.me.client_modules.android.widgets.IFlipPageHost;
import com.valtevo.me.client_modules.android.widgets.IOverscrollListener;
import com.valtevo.me.client_modules.android.widgets.IOverscrollable;
import com.valtevo.me.client_modules.android.widgets.IReadableFlipPage;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.content_aloqame.GuiTitleContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IAction;
import com.valtevo.me.client_modules.shared.gui.content.IAddressContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.ICallContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.ICheckinContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.ICommentContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IEventContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IReviewContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.client_modules.shared.gui.content.IShareAction;
import com.valtevo.me.client_modules.shared.gui.content.ITextContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.ITitleContentBlock;

/**
 * Acts as flip page, list host, push event listener and expanding listener at once, so the list,
 * the controller and the attendance row all call back into the same instance.
 */
public class ContentBlockPage implements IReadableFlipPage,
		IDynamicListHost, IEventListener, IOverscrollable,
		IExpandingListener {

	/**
	 * These three strings are static and filled lazily by the first constructor call, so every
	 * later page reuses the same translated text.
	 */
	private static String SHARE_SUBJECT_POSTFIX = null;
	private static String SHARE_CHOOSER_TITLE = null;
	private static String SHARE_ERROR = null;



	/**
	 * our slider to display scrollable content
	 */
	protected DynamicListView list;

	/**
	 * our current header
	 */
	protected FlipHeader.AHeaderDrawable header;

	/**
	 * we need to keep track of trackball movement
	 */
	private PointF trackBallMovementCollector = new PointF();

	/**
	 * Share Action - read till the top
	 */
	private IShareAction tmpShareAction = null;

	/**
	 * the parent flip page displaying us
	 */
	protected IFlipPageHost parent;

	/**
	 * flag saying if we are currently in prepared state
	 */
	protected boolean isPrepared = false;

	/**
	 * the detail screen we are since we need to store some additional data this
	 * page has to remember a reference
	 */
	private DetailScreen activity;

	/**
	 * One listener instance is handed to the title renderer, and only once a share action is
	 * known.
	 */
	private View.OnClickListener shareButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			shareButtonPressed();
		}
	};

	/**
	 * construct a new ContentBlockPage rendering an IPushEvent on top of a given
	 * DetailScreen and flip page host which is to display our stuff.
	 * @param owner
	 *            screen which is using us
	 * @param root
	 *            the root view this block is to be inserted into
	 */
	public ContentBlockPage(final DetailScreen owner, final String pageName, final ViewGroup root) {
		// The constructor leaves event and service unset, so setEvent and setService must be
		// called before onPrepare, or repopulate does nothing.
		this.root = root;
		activity = owner;
		list = new DynamicListView(this);
		list.setFadeColor(PluginColors.shadowColorLight);

		header = PluginLayout.pageHeaderFactory.createHeader(owner, pageName);

		if (SHARE_SUBJECT_POSTFIX == null) {
			final Context c = owner.getApplicationContext();
			String a = ResourceTranslator.getString(c, "share_subject_postfix");
			// A leading space is added so the postfix can be appended straight after the headline
			// when the share subject is built.
			SHARE_SUBJECT_POSTFIX = " " + String.format(a, ValtevoApplication.getAppName());
		}

		if (SHARE_CHOOSER_TITLE == null) {
			final Context c = owner.getApplicationContext();
			SHARE_CHOOSER_TITLE = ResourceTranslator.getString(c, "share_chooser_title");
		}

		if (SHARE_ERROR == null) {
			final Context c = owner.getApplicationContext();
			SHARE_ERROR = ResourceTranslator.getString(c, "share_error");
		}
	}

	@Override
	public int handleTrackBallInput(final MotionEvent event) {
		// Movement is summed across calls and only x is tested; e.g. three events of x 0.2 give
		// 0.4 (not past the threshold) and then 0.6, which returns 1 and resets the sum.
		int result = 0;

		// add to the collector and pass trackball event to list view regardless
		// of it outcome
		trackBallMovementCollector.x += event.getX();
		trackBallMovementCollector.y += event.getY();

		if (list.onTrackballEvent(event)) {
			// if list absorbed event reset our collector
			trackBallMovementCollector.set(0, 0);
		} else {
			// else check collective movement...
			final float xMovement = trackBallMovementCollector.x;

			if (xMovement > 0.4f) {
				trackBallMovementCollector.set(0, 0);
				result = 1; // next page
			} else if (xMovement < -0.4f) {
				trackBallMovementCollector.set(0, 0);
				result = -1; // previous page
			}
		}

		return result;
	}

	@Override
	public void paint(final Canvas toPaintOn, final int top) {
		// pass to dynamic list
		if (null != list) {
			// parent is dereferenced here without a check, so setParentingPageHost must have run
			// before painting.
			list.onDraw(toPaintOn, top, parent.getMyTop(this));
		}
	}

	@Override
	public boolean handleTouchEvent(final MotionEvent toHandle) {
		// The list's own result is not used, so this always returns false.
		boolean result = false;

		if (null != list) {
			list.onTouchEvent(toHandle);
		}

		return result;
	}

	@Override
	public int handleKeyInput(final int keyCode, final KeyEvent toHandle) {
		// Returns 0 when there is no list; otherwise the codes below are returned to the flip
		// host.
		int result = 0;

		if (null != list) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// in case back is pressed we first
				// compact all rows.. even if those are
				// connected with input methods
				final boolean didCompact = compactAllRows();
				// Back returns 2 when at least one expanded row was compacted and -3 when nothing
				// was open.
				result = didCompact ? 2 : -3;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				result = 1;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				result = -1;
			} else {

				// else pass down to list view..
				boolean byListViewHandled = list.onKeyDown(keyCode, toHandle);

				if (!byListViewHandled) {
					// Up and down that the list could not use return -4 and -5; any other
					// unhandled key returns -9, and a handled key returns 0.
					if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
						return -4;
					} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
						return -5;
					}
				}

				result = byListViewHandled ? 0 : -9;
			}

		}

		return result;

	}

	private boolean compactAllRows() {
		boolean wasAnyRowCompacted = false;
		final IDynamicListRow[] rows = list.getRows();

		for (int i = 0; i < rows.length; ++i) {
			if (rows[i] instanceof IExpandingBlock) {
				// Uses |= rather than || so every expanding row is compacted even after an earlier
				// one has already reported true.
				wasAnyRowCompacted |= ((IExpandingBlock) rows[i]).compact();
			}
		}

		return wasAnyRowCompacted;
	}

	/**
	 * remove all and add all the shared rows of our active IPushEvent
	 * 
	 * @param animate
	 *            should we use animations when inserting rows or should we
	 *            actively shortcut them?
	 */
	private void repopulate(final boolean animate) {
		// Returns without doing anything unless list, service and event are all set.
		if (null != list && null != service && null != event) {
			list.clearSynched(false);

			// Cleared so that only a share block in the current content can enable sharing again.
			tmpShareAction = null;

			// facebook state 2 means the user is logged in
			final boolean loggedIn = PushPluginController.instance()
					.getSocialController().getStatus().getFacebookState() == 2;

			IContentBlock[] blocks = event.getContent();
			
			// For any branding other than sol2, a title block built from the event headline is put
			// at index 0; e.g. 3 blocks become 4, with the originals at 1 to 3.
			if (!"sol2".equals(DefaultOptions.BRANDING)) {
				final IContentBlock[] blocksWithTitle = new IContentBlock[blocks.length + 1];
				System.arraycopy(blocks, 0, blocksWithTitle, 1, blocks.length);
				blocksWithTitle[0] = new GuiTitleContentBlock(event.getHeadline());
				blocks = blocksWithTitle;
			}
			for (int i = 0, l = blocks.length; i < l; ++i) {
				// The returned row may be a cached renderer, which is why comparing it by identity
				// with attendBlock works.
				final IDynamicListRow blockRow = createContentBlockRow(blocks[i]);

				if (null != attendBlock && blockRow == attendBlock) {
					// Because attendBlock survives between repopulates, a row hidden earlier has
					// to be made to appear again once the condition no longer holds.
					if (!loggedIn && !attendBlock.getBlock().hasTimingInfo()) {
						// if user is not logged in and there are no timing
						// constraints
						attendBlock.hideImmediately();
					} else if (attendBlock.isHidden()) {
						attendBlock.appear();
					}
				}

				// Blocks without a visible row come back null, e.g. share links, unknown
				// types and unlabeled actions folded into the details row.
				if (null != blockRow) {
					// it is possible that the new row
					// is null.. see createContentBlock
					list.addRowSynch(blockRow);
				}

				// With animate false, expanding rows jump straight to their final state instead of
				// animating in.
				if (!animate && blockRow instanceof AExpandingListRow) {
					((AExpandingListRow) blockRow).shortcutAnimation();
				}
			}

			list.postInvalidate();
		}
	}

	/**
	 * clean up content of list view
	 */
	private void unPopulate() {
		// Nulling the cached renderers makes the next repopulate build fresh ones rather than
		// rebinding old ones.
		list.clearSynched(true);

		addressBlock = null;
		checkinBlock = null;
		attendBlock = null;
		commentsBlock = null;
		detailsBlock = null;
		titleBlock = null;
	}

	/**
	 * set the new IService 'pointer'.
	 * 
	 * @param service
	 *            the new 'pointer'
	 */
	void setService(final IService service) {
		this.service = service;
	}

	/**
	 * handle a change of event data.
	 * 
	 * @param newState
	 *            the kind of change; comments, attendees and location changes
	 *            update only their block, other unknown changes cause a full
	 *            repopulate
	 */
	private void updateEventDetails(final IService newService,
			final byte newState) {
		// Changes are ignored when no event is set.
		if (null != this.event) {
			setService(newService);

			switch (newState) {
			case 3:
				if (null != commentsBlock) {
					// this is pairs roughly with repopulate but only for
					// Comments block
					final IContentBlock[] blocks = event.getContent();

					// The loop does not break, so when several comment blocks exist the last one
					// is the one bound.
					for (int i = 0; i < blocks.length; ++i) {
						if (blocks[i] instanceof ICommentContentBlock) {
							final ICommentContentBlock curr = (ICommentContentBlock) blocks[i];
							commentsBlock.setBlock(curr);
						}
					}
				}
				break;
			case 2:
				if (null != attendBlock) {
					// this is pairs roughly with repopulate but only for
					// attends
					final IContentBlock[] blocks = event.getContent();

					for (int i = 0; i < blocks.length; ++i) {
						if (blocks[i] instanceof IEventContentBlock) {
							final IEventContentBlock curr = (IEventContentBlock) blocks[i];
							attendBlock.setBlock(curr);
						}
					}
				}
				break;
			case 1:
			// Codes 1, 4 and 6 leave the display unchanged.
			case 4:
			case 6:
				// those changes do not effect our display currently
				break;
			case 7:
				// make our address display location changed
				if (null != addressBlock) {
					// this is pairs roughly with repopulate but only for
					// addresses
					final IContentBlock[] blocks = event.getContent();

					for (int i = 0; i < blocks.length; ++i) {
						if (blocks[i] instanceof IAddressContentBlock) {
							final IAddressContentBlock curr = (IAddressContentBlock) blocks[i];
							addressBlock.setBlock(curr);
						}
					}
				}
				break;
			// Any other code, such as 0 or 5, rebuilds the whole list with animation.
			default:
				repopulate(true);
				break;
			}
		}
	}

	/**
	 * construct a new IContentBlockRow based on a given IContentBlock
	 * 
	 * @param block
	 *            the block to construct the row for
	 * @return the constructed row ( example: as ATextContentBlock maps to
	 *         ActionBlockRenderer)
	 */
	private ABaseBlockRenderer createContentBlockRow(final IContentBlock block) {
		// Returns null for a null block, for type 7, for unknown types, for a call without
		// an action, for an address type whose class does not match, and for an action folded into
		// the details row. Review, action and call renderers are created anew each time; the other
		// types reuse a cached renderer.
		ABaseBlockRenderer result = null;

		if (null == block) {
			AqLog.i(this,
					"createContentBlock() called but IContentBlock is null");
		} else {

			byte blockType = block.getType();

			switch (blockType) {
			case 1:
				// review
				result = new ReviewBlockRenderer(getContext(), list, root, (IReviewContentBlock) block);
				break;
			case 2:
				// action
				final IAction action = block.getAction();

				if (null != action) {
					final String label = ActionRenderingHelperFactory
							.getLabel(action);

					// The first type 0 action with an empty label is attached to the details row
					// while that row has none yet; e.g. a second such action then gets its own
					// ActionBlockRenderer. result stays null here, so the details row is only
					// added through its own block.
					if (getDetailsBlock().getAction() == null && action.getType() == 0 && (null == label || label.length() < 1)) {
						// this might be the details block
						DetailsBlockRenderer blockRendererToUse = getDetailsBlock();
						blockRendererToUse.setAction(action);
					} else {
						// here we got a delta create new action block
						// row...
						// i hope this wont get out of hand in terms of
						// size
						result = new ActionBlockRenderer(activity, root, (ITextContentBlock) block, event);
					}

				} else {
					// An action block that has no action is shown as text in the details row.
					getDetailsBlock().setBlock(block);
					result = getDetailsBlock();
				}
				break;
			case 3:
				// text: use this knowledge to make details block
				// change to reflect new ABlockState
				final DetailsBlockRenderer blockRendererToUse = getDetailsBlock();
				blockRendererToUse.setBlock(block);

				result = blockRendererToUse;
				break;
			case 4:
				// comments
				if (null == commentsBlock) {
					// The first comments block creates the renderer; later ones rebind it, so the
					// list shows a single comments row.
					commentsBlock = new CommentsBlockRenderer(getContext(),
							root, (ICommentContentBlock) block, event);
				} else {
					commentsBlock
							.setBlock((ICommentContentBlock) block);
				}

				result = commentsBlock;

				if (activity instanceof ADynamicListRow.IRowClickListener) {
					result.setRowClickListener(activity);
				}

				break;
			case 5: {
				// call
				final IAction callInfo = block.getAction();

				if (null != callInfo) {
					result = new ActionBlockRenderer(activity, root,
							(ICallContentBlock) block, event);
				}
			}
				break;
			case 6:
				// address
				if (block instanceof IAddressContentBlock) {
					// An existing address renderer is returned unchanged; new address data reaches
					// it through updateEventDetails with change 7.
					if (null == addressBlock) {
						addressBlock = new AddressBlockRenderer(getContext(), root,
								(IAddressContentBlock) block, event);
					}

					result = addressBlock;

					if (activity instanceof ADynamicListRow.IRowClickListener) {
						result.setRowClickListener(activity);
					}
				} else {
					AqLog.w(this, "ContentBlock Type is "
							+ block.getType() + ", but class is: "
							+ block.getClass().getSimpleName());
				}
				break;
			case 7:
				// sharing link: we do not render this block in any way
				tmpShareAction = (IShareAction) block.getAction();

				if (null != titleBlock) {
					titleBlock
							.setShareClickListener(shareButtonListener);
				}
				break;
			case 8:
				// check-in
				if (null == checkinBlock) {
					checkinBlock = new InPlaceCheckinBlockRenderer(getContext(), root,
							(ICheckinContentBlock) block, event);
					checkinBlock.setExpandingListener(this);
				}
				result = checkinBlock;
				if (activity instanceof ADynamicListRow.IRowClickListener) {
					result.setRowClickListener(activity);
				}
				break;
			case 9:
				// event attendance
				if (null == attendBlock) {
					attendBlock = new InPlaceEventBlockRenderer(getContext(), root,
							(IEventContentBlock) block, event);
					// Registers this page so that beforeExpanding can compact the other rows
					// before this one opens.
					attendBlock.setExpandingListener(this);
				}
				result = attendBlock;
				if (activity instanceof ADynamicListRow.IRowClickListener) {
					result.setRowClickListener(activity);
				}
				break;
			case 10:
				// title
				if (null == titleBlock) {
					titleBlock = new EventTitleRenderer(activity,
							root, (ITitleContentBlock) block, event);

					if (null != tmpShareAction) {
						titleBlock
								.setShareClickListener(shareButtonListener);
					}
				}

				result = titleBlock;
				break;
			default:
				AqLog.e(this, "Unknown content block type: "
						+ blockType);
				break;
			}

		}

		return result;
	}

	/**
	 * Created lazily and shared by text blocks and unlabeled actions, so both end up in one
	 * details row.
	 */
	private DetailsBlockRenderer getDetailsBlock() {
		if (null == detailsBlock) {
			detailsBlock = new DetailsBlockRenderer(activity, root, event);
		}
		return detailsBlock;
	}

	private DetailsBlockRenderer detailsBlock;
	private CommentsBlockRenderer commentsBlock;
	private AddressBlockRenderer addressBlock;
	private InPlaceEventBlockRenderer attendBlock;
	private InPlaceCheckinBlockRenderer checkinBlock;

	private EventTitleRenderer titleBlock;
	private IService service;
	private IPushEvent event;
	private ViewGroup root;

	@Override
	public void cleanUp() {
		// After cleanUp, list and parent are null, so methods that use them without a check must
		// no longer be called.
		PushPluginController.instance().removeEventListener(this);

		service = null;

		if (null != list) {
			list.cleanUp();
			list = null;
		}

		if (null != header) {
			header.cleanUp();
		}

		header = null;
		parent = null;
		event = null;
		root = null;
		activity = null;
	}

	@Override
	public FlipHeader.AHeaderDrawable getHeader() {
		return header;
	}

	@Override
	public void postInvalidate() {
		if (null != parent) {
			parent.postInvalidate();
		}
	}

	@Override
	public void runInUiThread(final Runnable toRun) {
		if (null != parent) {
			parent.runInUiThread(toRun);
		}
	}

	@Override
	public int getHeight() {
		// Height comes from the parent's top and bottom for this page, so a parent must be
		// attached.
		return parent.getMyBottom(this) - parent.getMyTop(this);
	}

	@Override
	public int getWidth() {
		// Falls back to 1 when no parent is attached.
		return parent == null ? 1 : parent.getMyWidth(this);
	}

	@Override
	public void reclaimFocus() {
		System.out.println("[ContentBlockPage] reclaimFocus not implemented yet!");
	}

	@Override
	public void bringToFront() {
		System.out.println("[ContentBlockPage] bringToFront not implemented yet!");
	}

	@Override
	public void setList(final DynamicListView dynamicListView) {
		list = dynamicListView;
	}

	@Override
	public Context getContext() {
		// Renderers receive this context during repopulate, so the parent must be attached before
		// onPrepare.
		return parent.getContext();
	}

	public void setPageBackground(final IDrawable pageBackground) {
		list.setBackground(pageBackground);
	}

	@Override
	public void handleEventChanged(final IPushEvent event, final IService service, final byte changes) {
		// Compared by identity; changes to any other event are ignored.
		if (event == this.event) {
			// we change the state of our list
			// therefore we need to execute this on the ui thread
			list.runInUiThread(new Runnable() {
				@Override
				public void run() {
					updateEventDetails(service, changes);
				}
			});
		}
	}

	@Override
	public void handleNewEvent(final IPushEvent theEvent, final IService service) {
	}

	@Override
	public void handleEventRemoved(final IPushEvent toRemove, final IService service) {
	}

	@Override
	public void handleBulkEventChange(final IService service, final IPushEvent[] toRemove, final IPushEvent[] toAdd) {
	}

	public void onResume() {
		// Registers with the current service, so setService must come before onResume.
		PushPluginController.instance().addEventListener(this, service);

		final IDynamicListRow[] rowsCopy = list.getRows();

		if (null != rowsCopy) {
			for (int i = 0; i < rowsCopy.length; ++i) {
				// Only ABaseBlockRenderer rows receive the lifecycle call; other row types are
				// skipped.
				if (null != rowsCopy[i]
						&& rowsCopy[i] instanceof ABaseBlockRenderer) {
					((ABaseBlockRenderer) rowsCopy[i]).onResume();
				}
			}
		}
	}

	public void onPause() {
		// Unregistering first stops event changes from reaching rows that are about to pause.
		PushPluginController.instance().removeEventListener(this);

		final IDynamicListRow[] rowsCopy = list.getRows();

		if (null != rowsCopy) {
			// this should be not needed since compacting is done if screen is
			// hidden but otherwise we have weird rendering..
			// when rotating with slider open
			compactAllRows();

			for (int i = 0; i < rowsCopy.length; ++i) {
				if (null != rowsCopy[i]
						&& rowsCopy[i] instanceof ABaseBlockRenderer) {
					((ABaseBlockRenderer) rowsCopy[i]).onPause();
				}
			}
		}
	}

	public void onPrepare() {
		// isPrepared makes repeated onPrepare calls harmless; only onNeglect resets it and empties
		// the list.
		if (!isPrepared) {
			repopulate(true);
			isPrepared = true;
		}
	}

	public void onNeglect() {
		if (isPrepared) {
			unPopulate();
			isPrepared = false;
		}
	}

	@Override
	public void setParentingPageHost(final IFlipPageHost container) {
		this.parent = container;
	}

	@Override
	public void sizeChanged(final int oldPageWidth, final int oldPageHeight,
			final int nuPageWidth, final int nuPageHeight) {
		// Only a change of width is passed on, and the list receives the new size before the old.
		if (nuPageWidth != oldPageWidth) {
			list.onSizeChanged(nuPageWidth, nuPageHeight, oldPageWidth,
					oldPageHeight);
		}
	}

	@Override
	public boolean isOpaque() {
		return true;
	}

	@Override
	public boolean acceptsDragable(final FlipView.IDragable inQuestion) {
		// we don't support this
		return false;
	}

	@Override
	public void handleDragableEntered(final FlipView.IDragable entered,
			final int pixelX, final int pixelY) {
		// cannot do anything
	}

	@Override
	public void setOverscrollListener(final IOverscrollListener listener) {
		if (null != list) {
			list.setOverscrollListener(listener);
		}
	}

	public void bearingChanged(final SensorEvent event) {
		// Copied into a local so the null check and the call use the same reference even if
		// unPopulate clears the field in between.
		final AddressBlockRenderer addressBlock = this.addressBlock;

		if (null != addressBlock) {
			addressBlock.bearingChanged(event);
		}
	}

	// IExpandingListener

	@Override
	public boolean beforeExpanding(final IExpandingBlock toExpand) {
		// we want to compact all children on expansion
		compactAllRows();

		// Always allows the expansion to go ahead once the other rows are compacted.
		return true;
	}

	public void shareButtonPressed() {
		if (null != tmpShareAction) {
			// we need to get the url
			final String url = tmpShareAction.getReferencedAction().getUrl();

			// we need to start the share intent

			// SHARING

			final Intent sendIntent = new Intent(
					android.content.Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(
					android.content.Intent.EXTRA_SUBJECT,
					event.getHeadline() + SHARE_SUBJECT_POSTFIX);
			sendIntent
					.putExtra(android.content.Intent.EXTRA_TEXT, url);
			try {
				// After cleanUp activity is null, and then no chooser is started.
				if (null != activity) {
					activity.startActivity(Intent.createChooser(sendIntent,
							SHARE_CHOOSER_TITLE));
				}
			} catch (final ActivityNotFoundException ex) {
				// Shown when no installed app can handle the chooser.
				Toast.makeText(activity.getApplicationContext(), SHARE_ERROR, Toast.LENGTH_SHORT).show();
			}
		}
	}

	public boolean canShareEvent() {
		// True only after a repopulate has met a share block.
		return null != tmpShareAction;
	}

	@Override
	public boolean isRead() {
		// With no event set, the page counts as read.
		return (event != null) ? event.getRead() : true;
	}

	void setEvent(IPushEvent event) {
		// Only stores the reference; the list is rebuilt by the next onPrepare or by a full update
		// from updateEventDetails.
		this.event = event;
	}
}
