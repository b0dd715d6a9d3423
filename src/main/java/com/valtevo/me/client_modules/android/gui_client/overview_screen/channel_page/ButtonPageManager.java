/*
 * Lays the channel buttons out in a grid on as many FlipView pages as they need, inserted from
 * firstPageIndex on; at root level an "add" button follows the last channel. Buttons skip services
 * that carry an ignored tag and come in the order they are given (the core keeps the stored
 * order). A tap reports the button to the listener; a long press lifts it, and the user drags it
 * to another cell, over a page's side edge to the neighbour page, or onto the strip at the
 * bottom, which removes the channel. The order shown is what getServicePositions reports. Changes
 * run on the UI thread; the ...Asynch and service callbacks post themselves there.
 */
package com.valtevo.me.client_modules.android.gui_client.overview_screen.channel_page;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.widgets.FlipHeader;
import com.valtevo.me.client_modules.android.widgets.FlipView;
import com.valtevo.me.client_modules.android.widgets.IDrawable;
import com.valtevo.me.client_modules.android.widgets.IFlipPageHost;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IService;

import java.util.ArrayList;

public class ButtonPageManager {

	/**
	 * One entry of getServicePositions: a channel's id and its index in the button order, counted
	 * from 0 across all pages.
	 */
	public static class ServicePosition {
		public long serviceID;
		public short position;
	}

	public interface IPageManagerListener {
		void handleAddButtonPressed(short targetPosition);

		void handleButtonPressed(ServiceButton b);

		void handleButtonRemoved(ServiceButton b);
	}

	/**
	 * How long a button must stay pressed without moving before it lifts for dragging.
	 */
	private static final long LONG_PRESS_MILLIS = 500;

	private final Activity owner;
	private final FlipView flipView;
	private final int firstPageIndex;
	/**
	 * Resolved to service ids anew at each repopulate and addButtonAsynch, so a service that gets
	 * an ignored tag later is skipped from then on.
	 */
	private final ArrayList<String> ignoreTags = new ArrayList<String>();
	/** service buttons in their order, then the add button at root level */
	private final ArrayList<MovableButton> buttons = new ArrayList<MovableButton>();
	/**
	 * In flip order; page i shows buttons i*perPage() up to i*perPage()+perPage()-1.
	 */
	private final ArrayList<ButtonPage> pages = new ArrayList<ButtonPage>();
	private final AddButton addButton = new AddButton();
	private IDrawable pageBackground;
	private IDrawable contentBackground;
	private IPageManagerListener listener;
	/**
	 * In bundle mode there is no add button, which changes movableCount and where addButtonAsynch
	 * inserts.
	 */
	private boolean bundleMode = false;
	private ServiceButton selectedButton;

	/** the grid, computed from the page size */
	private int pageWidth = -1;
	private int pageHeight = -1;
	private int columns = 1;
	private int rows = 1;
	private int gapX = 0;
	private int gapY = 0;
	/**
	 * Height of the removal strip, reserved at the bottom of every page and left out of the grid
	 * rows.
	 */
	private int trashHeight;

	/** the button being dragged, the page it is over and the finger there */
	private MovableButton dragged;
	private ButtonPage dragPage;
	private float dragX;
	private float dragY;
	/** false after a hand-over to a neighbour page until the finger has left the side edge */
	private boolean edgeArmed;

	private final Paint trashPaint = new Paint();
	private final Paint trashTextPaint = new Paint();

	public ButtonPageManager(Activity owner, FlipView flipView, int firstPageIndex) {
		this.owner = owner;
		this.flipView = flipView;
		this.firstPageIndex = firstPageIndex;
		trashHeight = PluginLayout.MAINDECK_BUTTON_HEIGHT / 2;
		trashPaint.setColor(Color.argb(160, 200, 40, 40));
		trashTextPaint.setAntiAlias(true);
		trashTextPaint.setColor(Color.WHITE);
		trashTextPaint.setTextSize(trashHeight / 3f);
		trashTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void addIgnoreTag(String tag) {
		ignoreTags.add(tag);
	}

	public void setPageBackground(IDrawable d) {
		pageBackground = d;
	}

	public void setContentBackground(IDrawable d) {
		contentBackground = d;
	}

	public void setListener(IPageManagerListener l) {
		listener = l;
	}

	public void setBundleMode(boolean b) {
		bundleMode = b;
	}

	public ServiceButton getSelectedButton() {
		return selectedButton;
	}

	/**
	 * Indexes count all buttons; the add button is always last, so it never shifts a channel's
	 * position. Buttons A, B, add give A at 0 and B at 1.
	 */
	public ArrayList<ServicePosition> getServicePositions() {
		ArrayList<ServicePosition> ret = new ArrayList<ServicePosition>();
		for (int i = 0; i < buttons.size(); i++) {
			if (buttons.get(i) instanceof ServiceButton) {
				ServicePosition p = new ServicePosition();
				p.serviceID = ((ServiceButton) buttons.get(i)).getService().getID();
				p.position = (short) i;
				ret.add(p);
			}
		}
		return ret;
	}

	/**
	 * Shows a button for each of the services that carries no ignored tag, in the given order.
	 */
	public void repopulate(IService[] services) {
		ArrayList<Long> ignored = ignoredIds();
		for (int i = 0; i < buttons.size(); i++) {
			buttons.get(i).cleanUp();
		}
		buttons.clear();
		dragged = null;
		// The selection is carried over by service id, so the service's new button is selected
		// again after the rebuild.
		long selectedId = selectedButton == null ? Long.MIN_VALUE : selectedButton.getService().getID();
		selectedButton = null;
		for (int i = 0; i < services.length; i++) {
			if (!ignored.contains(services[i].getID())) {
				ServiceButton b = new ServiceButton(services[i], flipView);
				if (services[i].getID() == selectedId) {
					select(b);
				}
				buttons.add(b);
			}
		}
		// The add button goes after the last channel so it takes the next free cell.
		if (!bundleMode) {
			buttons.add(addButton);
		}
		relayout();
	}

	private ArrayList<Long> ignoredIds() {
		ArrayList<Long> ret = new ArrayList<Long>();
		for (int t = 0; t < ignoreTags.size(); t++) {
			IService[] tagged = PushPluginController.instance().getServicesWithTag(ignoreTags.get(t));
			for (int i = 0; i < tagged.length; i++) {
				ret.add(tagged[i].getID());
			}
		}
		return ret;
	}

	/**
	 * Selects the button of that service and shows its page.
	 */
	public void focusOn(long serviceId) {
		int index = indexOf(serviceId);
		if (index >= 0) {
			select((ServiceButton) buttons.get(index));
			// The page holding the button is its index divided by the buttons per page: with 6 per
			// page, index 8 is on the second page.
			int pageIndex = flipView.getPageIndex(pages.get(index / perPage()));
			flipView.flipImmediatelyToPageIndex(pageIndex);
		}
	}

	public void addButtonAsynch(final IService s) {
		flipView.post(new Runnable() {
			public void run() {
				// Does nothing before the first layout or after cleanUp (no pages), for a service
				// already shown, or for one with an ignored tag.
				if (pages.isEmpty() || indexOf(s.getID()) >= 0 || ignoredIds().contains(s.getID())) {
					return;
				}
				// Inserted before the add button at root level, at the end in bundle mode.
				buttons.add(bundleMode ? buttons.size() : buttons.size() - 1, new ServiceButton(s, flipView));
				relayout();
			}
		});
	}

	public void invalidateServiceButton(IService s) {
		// Only repaints; the button list and layout stay as they are.
		flipView.postInvalidate();
	}

	public void removeButtonToService(final IService s) {
		flipView.post(new Runnable() {
			public void run() {
				int index = indexOf(s.getID());
				if (index >= 0) {
					// removeButton also clears the selection if it was this button; relayout may
					// then drop a page that became empty.
					removeButton(buttons.get(index));
					relayout();
				}
			}
		});
	}

	public void replaceButtonService(final IService old, final IService nu) {
		flipView.post(new Runnable() {
			public void run() {
				int index = indexOf(old.getID());
				if (index >= 0) {
					((ServiceButton) buttons.get(index)).setService(nu);
					flipView.postInvalidate();
				}
			}
		});
	}

	public void cleanUp() {
		for (int i = 0; i < buttons.size(); i++) {
			buttons.get(i).cleanUp();
		}
		buttons.clear();
		// With pages empty, later addButtonAsynch calls do nothing.
		pages.clear();
		listener = null;
		selectedButton = null;
		dragged = null;
	}

	/**
	 * Returns the first service button for that id, or -1; the add button never matches.
	 */
	private int indexOf(long serviceId) {
		for (int i = 0; i < buttons.size(); i++) {
			if (buttons.get(i) instanceof ServiceButton && ((ServiceButton) buttons.get(i)).getService().getID() == serviceId) {
				return i;
			}
		}
		return -1;
	}

	private void removeButton(MovableButton b) {
		buttons.remove(b);
		b.cleanUp();
		if (b == selectedButton) {
			selectedButton = null;
		}
	}

	/**
	 * Keeps at most one button flagged as selected; null clears the selection.
	 */
	private void select(ServiceButton b) {
		if (selectedButton != null) {
			selectedButton.selected = false;
		}
		selectedButton = b;
		if (b != null) {
			b.selected = true;
		}
	}

	private int perPage() {
		return columns * rows;
	}

	/** the number of buttons that may change place (all but the add button) */
	private int movableCount() {
		// The add button is last and excluded, so a drop can never land after it.
		return bundleMode ? buttons.size() : buttons.size() - 1;
	}

	/**
	 * Computes the grid from the page size (the display's until the flip view is laid out), makes
	 * the pages match the buttons and gives each button its cell.
	 */
	private void relayout() {
		int w = pageWidth;
		int h = pageHeight;
		if (w <= 0 || h <= 0) {
			DisplayMetrics dm = owner.getResources().getDisplayMetrics();
			w = dm.widthPixels;
			// Until a page has reported its size, the display width and half the display height
			// are used.
			h = dm.heightPixels / 2;
		}
		int cellW = PluginLayout.MAINDECK_BUTTON_WIDTH;
		int cellH = PluginLayout.MAINDECK_BUTTON_HEIGHT;
		columns = Math.max(1, w / cellW);
		rows = Math.max(1, (h - trashHeight) / cellH);
		gapX = (w - columns * cellW) / (columns + 1);
		// Worked example: w=480, h=400, cells 150x120, trash 60: columns 3, gapX (480-450)/4=7,
		// rows (340)/120=2, gapY min(100/3, 40)=33.
		gapY = Math.max(0, Math.min((h - trashHeight - rows * cellH) / (rows + 1), cellH / 3));
		// Pages needed, rounded up and at least one: 7 buttons at 6 per page give (7+5)/6=2 pages.
		int needed = Math.max(1, (buttons.size() + perPage() - 1) / perPage());
		while (pages.size() < needed) {
			ButtonPage p = new ButtonPage();
			// The first page goes to firstPageIndex and each further one right after the last
			// button page, so the button pages stay contiguous in the flip view.
			int at = pages.isEmpty() ? firstPageIndex : flipView.getPageIndex(pages.get(pages.size() - 1)) + 1;
			pages.add(p);
			flipView.addPage(p, at);
		}
		while (pages.size() > needed) {
			// Surplus pages are removed from the end, where the last buttons were.
			flipView.removePage(pages.remove(pages.size() - 1));
		}
		for (int i = 0; i < buttons.size(); i++) {
			// Cells are relative to their page: the slot restarts at 0 on every page, filling row
			// by row.
			int slot = i % perPage();
			int left = gapX + (slot % columns) * (cellW + gapX);
			int top = gapY + (slot / columns) * (cellH + gapY);
			buttons.get(i).cell.set(left, top, left + cellW, top + cellH);
		}
		flipView.postInvalidate();
	}

	/**
	 * Posted from paint when the page size changes, so the layout is redone outside the drawing
	 * pass.
	 */
	private final Runnable relayouter = new Runnable() {
		public void run() {
			relayout();
		}
	};

	private void click(MovableButton b) {
		if (listener == null) {
			return;
		}
		if (b == addButton) {
			// The add button's index equals the number of service buttons, which is the position a
			// new channel would take.
			listener.handleAddButtonPressed((short) buttons.indexOf(addButton));
		} else {
			select((ServiceButton) b);
			listener.handleButtonPressed((ServiceButton) b);
		}
	}

	/**
	 * Puts the dragged button where the finger lifts: into the cell under it (after the last
	 * channel at most), or off the deck when over the removal strip.
	 */
	private void drop(ButtonPage page, float x, float y) {
		MovableButton b = dragged;
		dragged = null;
		dragPage = null;
		// A finger lifted over the strip at the bottom of the page removes the button and tells
		// the listener.
		if (y > pageHeight - trashHeight) {
			removeButton(b);
			if (listener != null && b instanceof ServiceButton) {
				listener.handleButtonRemoved((ServiceButton) b);
			}
		} else {
			// Shifting by half a gap puts the boundary between cells in the middle of the gap:
			// with cells 150 wide and gapX 7, x=160 gives column 0 and x=170 column 1; the result
			// is clamped to the grid.
			int col = Math.max(0, Math.min(columns - 1, (int) ((x - gapX / 2) / (PluginLayout.MAINDECK_BUTTON_WIDTH + gapX))));
			int row = Math.max(0, Math.min(rows - 1, (int) ((y - gapY / 2) / (PluginLayout.MAINDECK_BUTTON_HEIGHT + gapY))));
			// The target index on the whole deck; clamping to movableCount keeps the add button
			// last.
			int target = pages.indexOf(page) * perPage() + row * columns + col;
			buttons.remove(b);
			buttons.add(Math.max(0, Math.min(movableCount(), target)), b);
			if (b instanceof ServiceButton) {
				select((ServiceButton) b);
			}
		}
		relayout();
	}

	/**
	 * One page of the button grid.
	 */
	private class ButtonPage implements FlipView.IFlipPage {

		private IFlipPageHost host;
		private FlipHeader.AHeaderDrawable header;
		private MovableButton touched;
		private float downX;
		private float downY;

		private final Runnable longPress = new Runnable() {
			public void run() {
				MovableButton b = touched;
				// Fires only if the button is still pressed (no release or move beyond tolerance
				// in between) and may be moved, so the add button never lifts.
				if (b != null && b.pressed && b.isMovable()) {
					b.pressed = false;
					touched = null;
					dragged = b;
					dragPage = ButtonPage.this;
					// The drag starts at the point of the original touch.
					dragX = downX;
					dragY = downY;
					edgeArmed = true;
					flipView.postInvalidate();
				}
			}
		};

		private int firstIndex() {
			return pages.indexOf(this) * perPage();
		}

		private int lastIndex() {
			// The last page may be partly filled; on a page past the end of the buttons this is
			// below firstIndex and the loops run zero times.
			return Math.min(buttons.size(), firstIndex() + perPage()) - 1;
		}

		@Override
		public void paint(Canvas c, int offsetX) {
			if (host == null) {
				return;
			}
			int w = host.getMyWidth(this);
			int h = host.getMyHeight(this);
			// All pages share one size; a change is stored and a relayout posted, as layout cannot
			// run during painting.
			if (w != pageWidth || h != pageHeight) {
				pageWidth = w;
				pageHeight = h;
				flipView.post(relayouter);
			}
			int top = host.getMyTop(this);
			if (pageBackground != null) {
				pageBackground.setBounds(0, 0, w, host.getMyBottom(this));
				pageBackground.paint(c, offsetX, 0, false);
			}
			if (contentBackground != null) {
				// The content background starts below the header's shadow.
				contentBackground.setBounds(0, top + PluginLayout.SHADOW_WIDTH_DEEP, w, top + h);
				contentBackground.paint(c, offsetX, 0, false);
			}
			for (int i = firstIndex(); i <= lastIndex(); i++) {
				MovableButton b = buttons.get(i);
				// The dragged button is left out of its cell and drawn last, centred on the
				// finger, above the other buttons and the strip.
				if (b != dragged) {
					b.paint(c, offsetX + b.cell.left, top + b.cell.top);
				}
			}
			if (dragged != null && dragPage == this) {
				c.drawRect(offsetX, top + h - trashHeight, offsetX + w, top + h, trashPaint);
				c.drawText(ResourceTranslator.getString(owner, "unsubscribe_now"), offsetX + w / 2f,
						top + h - trashHeight / 2f - (trashTextPaint.ascent() + trashTextPaint.descent()) / 2, trashTextPaint);
				dragged.paint(c, offsetX + (int) dragX - PluginLayout.MAINDECK_BUTTON_WIDTH / 2,
						top + (int) dragY - PluginLayout.MAINDECK_BUTTON_HEIGHT / 2);
			}
		}

		private MovableButton buttonAt(float x, float y) {
			for (int i = firstIndex(); i <= lastIndex(); i++) {
				if (buttons.get(i).contains(x, y)) {
					return buttons.get(i);
				}
			}
			return null;
		}

		@Override
		public boolean handleTouchEvent(MotionEvent me) {
			float x = me.getX();
			float y = me.getY();
			int action = me.getAction();
			// While a drag is on this page, every event feeds the drag and is consumed.
			if (dragged != null && dragPage == this) {
				dragX = x;
				dragY = y;
				if (action == MotionEvent.ACTION_MOVE) {
					// The side zones are an eighth of the page width each: 60 px on a 480 px page.
					// edgeArmed allows one hand-over per visit to a zone; leaving the zone re-arms
					// it.
					float edge = pageWidth / 8f;
					boolean atEdge = x < edge || x > pageWidth - edge;
					if (atEdge && edgeArmed) {
						edgeArmed = false;
						// The last argument is true for the right edge, since in a side zone x >
						// edge only holds on the right.
						flipView.dragToNeighbourPage(this, dragged, (int) x, (int) y, x > edge);
					} else if (!atEdge) {
						edgeArmed = true;
					}
				} else if (action == MotionEvent.ACTION_UP) {
					drop(this, x, y);
				} else if (action == MotionEvent.ACTION_CANCEL) {
					// A cancelled drag leaves the order untouched, so relayout puts the button
					// back in its old cell.
					dragged = null;
					dragPage = null;
					relayout();
				}
				flipView.postInvalidate();
				return true;
			}
			if (action == MotionEvent.ACTION_DOWN) {
				touched = buttonAt(x, y);
				if (touched != null) {
					touched.pressed = true;
					downX = x;
					downY = y;
					// The long press is scheduled on the flip view and cancelled by release or a
					// move beyond tolerance.
					flipView.postDelayed(longPress, LONG_PRESS_MILLIS);
					flipView.postInvalidate();
				}
			} else if (touched != null) {
				boolean moved = Math.abs(x - downX) > GuiSettings.CLICK_TOLERANCE || Math.abs(y - downY) > GuiSettings.CLICK_TOLERANCE;
				// A click needs a release within CLICK_TOLERANCE of the touch and a button still
				// pressed, which longPress clears when it lifts the button.
				if (action == MotionEvent.ACTION_UP && touched.pressed && !moved) {
					click(touched);
				}
				// A small move keeps the press alive; any other event or a move beyond tolerance
				// ends it and cancels the pending long press.
				if (action != MotionEvent.ACTION_MOVE || moved) {
					flipView.removeCallbacks(longPress);
					touched.pressed = false;
					touched = null;
					flipView.postInvalidate();
				}
			}
			return false;
		}

		@Override
		public int handleTrackBallInput(MotionEvent event) {
			// Trackball motion only flips: left gives -1, right 1.
			return event.getX() < 0 ? -1 : event.getX() > 0 ? 1 : 0;
		}

		/**
		 * Moves the selection through this page's grid; at the side edges it flips, and the
		 * centre key opens the selected button. Other keys are left to the screen.
		 */
		@Override
		public int handleKeyInput(int keyCode, KeyEvent event) {
			int first = firstIndex();
			int last = lastIndex();
			// Returns -1 or 1 to flip, 0 when the key was taken, 2 when it is left to the screen.
			int index = selectedButton == null ? -1 : buttons.indexOf(selectedButton);
			if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
				if (index >= first && index <= last) {
					click(selectedButton);
				}
				return 0;
			}
			int step;
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				step = -1;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				step = 1;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				step = -columns;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				step = columns;
			} else {
				return 2;
			}
			// With no selection on this page, the page's first button is selected.
			int target = first;
			if (index >= first && index <= last) {
				target = index + step;
				// Left/right may not wrap rows: with 3 columns and first 0, right from index 2
				// gives 3, which is on the next row, so the page flips right; up or down past the
				// page returns 0 and keeps the selection.
				if (target < first || target > last || (Math.abs(step) == 1 && (target - first) / columns != (index - first) / columns)) {
					return Math.abs(step) == 1 ? step : 0;
				}
			}
			// The add button cannot be selected, so moving onto it changes nothing.
			if (buttons.get(target) instanceof ServiceButton) {
				select((ServiceButton) buttons.get(target));
			}
			flipView.postInvalidate();
			return 0;
		}

		@Override
		public void handleDragableEntered(FlipView.IDragable toDrag, int touchedX, int touchedY) {
			// A drag handed over from a neighbour page continues here at the finger's position.
			dragPage = this;
			dragX = touchedX;
			dragY = touchedY;
		}

		@Override
		public boolean acceptsDragable(FlipView.IDragable toDrag) {
			// Only the button currently being dragged can enter this page.
			return toDrag == dragged;
		}

		@Override
		public void setParentingPageHost(IFlipPageHost host) {
			this.host = host;
		}

		@Override
		public FlipHeader.AHeaderDrawable getHeader() {
			if (header == null) {
				header = PluginLayout.pageHeaderFactory.createHeader(owner, ResourceTranslator.getString(owner, "channels"));
			}
			return header;
		}

		@Override
		public boolean isOpaque() {
			return true;
		}

		@Override
		public void sizeChanged(int oldw, int oldh, int w, int h) {
		}

		@Override
		public void cleanUp() {
			// Cancels a pending long press so it cannot lift a button after the page is gone.
			flipView.removeCallbacks(longPress);
			if (header != null) {
				header.cleanUp();
			}
			host = null;
		}
	}

	/**
	 * The button that opens the shop to add a channel at its place.
	 */
	private class AddButton extends MovableButton {

		private final Paint tilePaint = new Paint();
		private final Paint textPaint = new Paint();

		AddButton() {
			tilePaint.setAntiAlias(true);
			tilePaint.setStyle(Paint.Style.STROKE);
			tilePaint.setStrokeWidth(GuiSettings.getDDP(3));
			tilePaint.setColor(PluginColors.listscreen_Distance);
			textPaint.setAntiAlias(true);
			textPaint.setColor(PluginColors.maindeck_ChannelName);
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setTextSize(GuiSettings.getDDP(12));
		}

		@Override
		protected boolean isMovable() {
			// The add button cannot be lifted, which keeps it after the last channel.
			return false;
		}

		@Override
		protected void paint(Canvas c, int x, int y) {
			int logoW = PluginLayout.SERVICE_LOGO_WIDTH;
			int logoH = PluginLayout.SERVICE_LOGO_HEIGHT;
			// The outlined tile is centred in the cell, shifted down while pressed like the
			// channel buttons.
			float left = x + (PluginLayout.MAINDECK_BUTTON_WIDTH - logoW) / 2f;
			float top = y + GuiSettings.getDDP(6) + (pressed ? PluginLayout.MAINDECK_PRESSED_OFFSET_Y : 0);
			float cx = left + logoW / 2f;
			float cy = top + logoH / 2f;
			c.drawRect(left, top, left + logoW, top + logoH, tilePaint);
			// A plus sign half the tile's size, centred in it.
			c.drawLine(cx - logoW / 4f, cy, cx + logoW / 4f, cy, tilePaint);
			c.drawLine(cx, cy - logoH / 4f, cx, cy + logoH / 4f, tilePaint);
			c.drawText(ResourceTranslator.getString(owner, "add_channels"), x + PluginLayout.MAINDECK_BUTTON_WIDTH / 2f,
					top + logoH + GuiSettings.getDDP(4) - textPaint.ascent(), textPaint);
		}
	}
}
