/*
 * Lays out a text into lines and draws them on an Android canvas, scrolling the text back and
 * forth sideways when its widest line is wider than the visible width. Any setter that changes the
 * text, paint, widths or line limit sets lines to null, and the next paint or query calls
 * recomputeLines to rebuild the lines array, measuredWidths and maxLineWidth. recomputeLines
 * splits the text into words at spaces, hyphens and newlines, cuts over-long words to maxWidth,
 * then tries up to three wrapping passes. paint then draws every entry of the lines array, shifted
 * by a cosine swing whose clock restartTime resets.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Rect;

import java.util.ArrayList;

/**
 * Can be used to draw text that does not fit the drawing area.
 */
public class TickerTextView {
	/**
	 * Length of one full back-and-forth swing, 3 s in nanoseconds.
	 */
	private static long DEFAULT_NANOS_PER_PERIOD = 3000000000l;
	/**
	 * Pause before the swing starts: restartTime is set this far into the future, and paint keeps
	 * the text at its start position while System.nanoTime() is still before it.
	 */
	private static long TICKING_DELAY = 1400000000l;

	/** The broken down text lines */
	private String[] lines = null;

	/** The width of the longest line */
	private float maxLineWidth = -1;

	/** The widths of the individual lines */
	private float[] measuredWidths = null;

	/** The visible text width */
	private float visibleWidth;

	/** The maximum width of a line when breaking the text */
	private float maxWidth;

	/** The nanos for one full swing period */
	private long nanosPerPeriod = DEFAULT_NANOS_PER_PERIOD;

	/** The search will break after accepting this many lines */
	private int maxLines = 500;

	/** The text to be drawn */
	private String originalText;

	/** Temp variable used for measurements */
	private FontMetrics tmpFontMetrics = new FontMetrics();

	/**
	 * Receives the canvas clip bounds in paint, so the new clip keeps the existing bottom edge.
	 */
	private Rect tmpClipRect = new Rect();

	/** The time the current unrolling process was started */
	private long restartTime;

	/** Wether to ticker or not */
	private boolean allowTicking = true;

	/** Wether the text currently ticks */
	private boolean tickers = true;

	/**
	 * Wether the last processed text wasn't short enough to fit into the max
	 * amount of lines
	 */
	private boolean textTruncated = false;

	/** The Paint object used in the last loop */
	private Paint lastPaint;

	public TickerTextView(String txt) {
		originalText = txt;
		// Ticking waits TICKING_DELAY from construction before moving.
		restartTime = System.nanoTime() + TICKING_DELAY;
	}

	/**
	 * Sets the new text and restarts drawing.
	 * 
	 * @param nuText
	 *            the new text to draw (may be <code>null</code>)
	 */
	public void setText(String nuText) {
		// A null text always counts as a change; an equal text keeps the cached lines and the
		// current swing position.
		if (nuText == null || !nuText.equals(originalText)) {
			originalText = nuText;
			lines = null;
			restartTime = System.nanoTime() + TICKING_DELAY;
		}
	}

	/**
	 * Restarts the ticking from the beginning.
	 */
	public void restartTicking() {
		restartTime = System.nanoTime() + TICKING_DELAY;
	}

	public void setPaint(Paint nuPaint) {
		// Comparison goes through Paint.equals, so an equal paint keeps the cached lines.
		if (!nuPaint.equals(lastPaint)) {
			lines = null;
		}
		lastPaint = nuPaint;
	}

	/**
	 * Paints the widget
	 * 
	 * @param c
	 *            the canvas to paint on
	 * @param p
	 *            the paint to use
	 * @param xPos
	 *            the top left x coordinate of the widget on screen
	 * @param yPos
	 *            the top left y coordinate of the widget on screen
	 * @param horizontallyCentered
	 *            wether to place the text horizontally centered
	 */
	public void paint(Canvas c, Paint p, float xPos, float yPos, boolean horizontallyCentered) {
		// Paint change drops both cached arrays; lastPaint then holds the caller's object.
		if (!p.equals(lastPaint)) {
			lines = null;
			measuredWidths = null;
			lastPaint = p;
		}
		// Text below size 20 is raised to 20 on the caller's paint itself, before any measuring,
		// and lines laid out at the smaller size are dropped, so the lines are laid out at the
		// size actually drawn.
		if (lastPaint.getTextSize() < 20) {
			lastPaint.setTextSize(20f);
			lines = null;
		}

		float fontSpacing = p.getFontSpacing();
		// Local snapshot, so drawing uses one consistent array even if another call sets lines to
		// null meanwhile.
		String[] linesCopy = lines;
		// prevent conflicts: retry
		int trials = 0;
		// At most four rebuilds; recomputeLines leaves lines null when text or paint is null, and
		// then nothing is drawn.
		while (lines == null && trials++ < 4) {
			recomputeLines();
			linesCopy = lines;
		}
		// paint the lines only on success
		if (lines != null) {
			c.getClipBounds(tmpClipRect);
			c.save();

			// If the clip from xPos to xPos + visibleWidth comes out empty, only the save is
			// undone.
			if (c.clipRect(xPos, yPos, xPos + visibleWidth, tmpClipRect.bottom)) {
				// Subtracting the negative ascent moves the first baseline below yPos, so yPos is
				// the top of the text.
				float textY = yPos - p.ascent();

				int lines_length = linesCopy.length;
				// plus some extra to avoid rest of text at side
				float overlap = (maxLineWidth - visibleWidth) * 1.02f;

				float textX = xPos;

				// Ticks only when allowed and the longest line is wider than visibleWidth; with
				// maxLineWidth 300 and visibleWidth 200, overlap is 102 and the text swings 102
				// px.
				tickers = allowTicking && overlap > 0;
				if (tickers) {
					long timeDelta = System.nanoTime() - restartTime;
					if (timeDelta < 0) {
						textX = xPos;
					} else {
						textX = computeTickerTextPos(timeDelta, xPos, overlap);
					}
				}

				// Every entry of the lines array is drawn, including empty padding lines up to
				// maxLines, each one fontSpacing lower.
				for (int i = 0; i < lines_length; i++) {
					// A longer text is centred within the longest line's width and moves with
					// textX; a text that fits is centred within visibleWidth.
					if (horizontallyCentered) {
						if (maxLineWidth > visibleWidth) {
							// multiple lines of text or ticking text
							c.drawText(linesCopy[i], ((maxLineWidth - measuredWidths[i]) / 2) + textX, textY, lastPaint);
						} else {
							// single lines of text
							c.drawText(linesCopy[i], ((visibleWidth - measuredWidths[i]) / 2) + textX, textY, lastPaint);
						}
					} else {
						c.drawText(linesCopy[i], textX, textY, lastPaint);
					}
					textY += fontSpacing;
				}
				c.restore();
			} else { // nothing to display
				c.restore();
			}
		}
	}

	private float computeTickerTextPos(long timeDelta, float xPos, float overlap) {
		// Phase runs 0 to 2π once per nanosPerPeriod; the cosine gives textX = xPos at phase 0 and
		// xPos - overlap at half period. With overlap 100 and a 3 s period, 0.75 s in gives cos 0
		// and textX = xPos - 50.
		double phase = (double) (timeDelta % nanosPerPeriod) / (double) nanosPerPeriod * Math.PI * 2d;
		return xPos - overlap + (float) (Math.cos(phase) + 1d) / 2f * overlap;
	}

	/**
	 * Paints the widget with vertical alignment center
	 * 
	 * @param c
	 *            the canvas to paint on
	 * @param p
	 *            the paint to use
	 * @param xPos
	 *            the top left x coordinate of the widget on screen
	 * @param yPos
	 *            the top left y coordinate of the widget on screen
	 * @param height
	 *            the height of the drawing area
	 * @param horizontallyCentered
	 *            wether to place the text horizontally centered
	 */
	public void paintVerticallyCentered(Canvas c, Paint p, float xPos, float yPos, float height, boolean horizontallyCentered) {
		// Only text size and typeface are compared here, not the whole paint; a null typeface on
		// the new paint never forces a relayout.
		if (lastPaint == null || p.getTextSize() != lastPaint.getTextSize() || p.getTypeface() != null && !p.getTypeface().equals(lastPaint.getTypeface())) {
			lines = null;
			lastPaint = p;
		}
		if (lines == null) {
			recomputeLines();
		}

		p.getFontMetrics(tmpFontMetrics);
		// Height of one line from font top to bottom plus leading.
		float lineHeight = -tmpFontMetrics.top + tmpFontMetrics.bottom + tmpFontMetrics.leading;

		// Top offset that centres the used lines in the area: height 100 with 2 lines of height 30
		// gives 20. A negative offset occurs when the text is taller than height.
		float nuYPos = (height - computeRealLineCount() * lineHeight) / 2;

		paint(c, p, xPos, yPos + nuYPos, horizontallyCentered);
	}

	/**
	 * Counts lines up to and including the last non-empty one, so empty lines between texts are
	 * counted; ["a", "", "b", "", …] gives 3, and all empty lines still give 1. A null text or
	 * paint, which leaves no lines, gives 0.
	 */
	public int computeRealLineCount() {
		if (lines == null) {
			recomputeLines();
		}
		if (lines == null) {
			return 0;
		}

		int ret = 0;
		int l = lines.length;
		for (int i = 0; i < l; i++) {
			if (!lines[i].equals("")) {
				ret = i;
			}
		}
		return ret + 1;
	}

	/**
	 * Splits into several pieces if it does not fit
	 * 
	 * @param toSplit
	 * @param toEnrich
	 */
	private void splitPart(String toSplit, ArrayList<String> toEnrich) {
		// breakText returns how many leading characters fit in maxWidth; the loop adds pieces of
		// that length and stops when the remainder fits whole or no character fits.
		if (lastPaint.measureText(toSplit) > maxWidth) {
			int partLength = lastPaint.breakText(toSplit, true, maxWidth, null);
			do {
				toEnrich.add(toSplit.substring(0, partLength));

				if (partLength == toSplit.length() || partLength == 0) {
					break;
				}
				toSplit = toSplit.substring(partLength);
				partLength = lastPaint.breakText(toSplit, true, maxWidth, null);
			} while (toSplit.length() > 0);
		} else {
			toEnrich.add(toSplit);
		}
	}

	/** Recomputes the lines of text */
	private synchronized void recomputeLines() {
		if (originalText == null || lastPaint == null) {
			return;
		}

		textTruncated = false;
		// Word preparation: "well-known" becomes "well-" and "known" so a line can break after a
		// hyphen, while a lone "-" stays one word.
		String[] words = originalText.split(" ");

		// substring newlines and rejoin them later
		ArrayList<String> wordsList = new ArrayList<String>();
		int i;
		for (i = 0; i < words.length; i++) {
			if (words[i] == null || words[i].length() < 1) {
				continue;
			}
			if (!words[i].equals("-")) {
				String[] currentSplit = words[i].split("-", -1);
				int l = currentSplit.length;
				for (int j = 0; j < l - 1; j++) {
					wordsList.add(currentSplit[j] + "-");
				}
				if (currentSplit[l - 1].length() > 0) {
					wordsList.add(currentSplit[currentSplit.length - 1]);
				}
			} else {
				wordsList.add("-");
			}
		}

		// Newline pass: a word containing line breaks is replaced in place by its pieces with "\n"
		// marker words between them, e.g. "a\nb" becomes "a", "\n", "b"; i is moved past the
		// inserted words.
		for (i = 0; i < wordsList.size(); i++) {
			String current = wordsList.get(i);
			if (!current.startsWith("\n")) {
				int breakIndex = current.indexOf('\n');
				int lastBreakIndex = 0;
				int insertIndex = i;
				while (breakIndex >= lastBreakIndex) {
					if (insertIndex == i) // the first element we set instead of inserting
					{
						wordsList.set(insertIndex, current.substring(lastBreakIndex, breakIndex));
					} else // and all other we insert
					{
						wordsList.add(insertIndex, current.substring(lastBreakIndex, breakIndex));
					}
					// insert the newline marker
					wordsList.add(insertIndex + 1, "\n");
					lastBreakIndex = breakIndex + 1;
					breakIndex = current.indexOf('\n', breakIndex + 1);
					insertIndex = insertIndex + 2;
					if (breakIndex < 0)// exit the while loop
					{
						i = insertIndex - 1;// reset i for next outer loop
					}
				}
				if (breakIndex < 0 && lastBreakIndex > 0) // there are no more new-lines
				{
					wordsList.add(insertIndex, current.substring(lastBreakIndex));
				}
			} else {
				// A word starting with a line break becomes a "\n" marker followed by the rest of
				// the word, which the next pass splits at its own line breaks.
				wordsList.set(i, "\n");
				wordsList.add(i + 1, current.substring(1));
			}
		}

		// Each word wider than maxWidth is cut into pieces that fit.
		ArrayList<String> tmp = new ArrayList<String>();
		for (i = 0; i < wordsList.size(); i++) {
			splitPart(wordsList.get(i), tmp);
		}
		wordsList = tmp;

		words = new String[wordsList.size()];

		for (i = 0; i < words.length; i++) {
			words[i] = wordsList.get(i);
		}

		float wordWidths[] = new float[words.length];

		float spaceWidth = lastPaint.measureText(" ");

		float xPos = 0;
		int line = 0;

		boolean fits = true;

		// test normal layout
		lines = new String[maxLines];
		for (i = 0; i < lines.length; i++) {
			lines[i] = "";
		}

		for (i = 0; i < words.length; i++) {
			wordWidths[i] = lastPaint.measureText(words[i]);
		}

		// First pass wraps greedily at visibleWidth; a word moves to a new line only when the line
		// already holds something, so one over-wide word still gets a line of its own. A word
		// after one ending in "-" is joined without a space.
		for (i = 0; i < words.length; i++) {
			if (words[i].equals("\n")) // if there is an explicit newline
			{
				xPos = 0;
				line++;

				if (line >= maxLines) {
					fits = false;
					break;
				}
			} else {
				if (xPos > 0f && xPos + spaceWidth + wordWidths[i] > visibleWidth) {
					xPos = 0;
					line++;
					if (line >= maxLines) {
						fits = false;
						break;
					}
				}

				if (xPos > 0) {
					if (i > 0 && words[i - 1].endsWith("-")) {
						lines[line] = lines[line].concat(words[i]);
						xPos += wordWidths[i];
					} else {
						lines[line] = lines[line].concat(" " + words[i]);
						xPos += spaceWidth + wordWidths[i];
					}
				} else {
					lines[line] = lines[line].concat(words[i]);
					xPos = wordWidths[i];
				}
			}
		}
		if (fits) {
			computeMaxUsedLinewidth();
			return;
		}

		// widthSum counts each word plus one space.
		float widthSum = 0;
		for (i = 0; i < wordWidths.length; i++) {
			widthSum += wordWidths[i] + spaceWidth;
		}
		float averageWidth = widthSum / maxLines;

		// test whether it could fit with an even layout
		if (widthSum < maxLines * maxWidth) {
			fits = true;
			for (i = 0; i < lines.length; i++) {
				lines[i] = "";
			}
			xPos = 0;
			line = 0;
			for (i = 0; i < words.length; i++) {
				if (words[i].equals("\n")) // if there is an explicit newline
				{
					xPos = 0;
					line++;
					if (line >= maxLines) {
						fits = false;
						break;
					}
				} else {
					if (xPos > 0f && xPos + spaceWidth + wordWidths[i] > maxWidth) {
						xPos = 0;
						line++;
						if (line >= maxLines) {
							fits = false;
							break;
						}
					}
					if (xPos > 0) {
						if (i > 0 && words[i - 1].endsWith("-")) {
							lines[line] = lines[line].concat(words[i]);
							xPos += wordWidths[i];
						} else {
							lines[line] = lines[line].concat(" " + words[i]);
							xPos += spaceWidth + wordWidths[i];
						}
					} else {
						lines[line] = lines[line].concat(words[i]);
						xPos = wordWidths[i];
					}

					if (xPos > averageWidth) {
						xPos = 0;
						line++;

						if (line >= maxLines) {
							fits = false;
							break;
						}
					}
				}
			}
		}
		if (fits) {
			computeMaxUsedLinewidth();
			return;
		}

		// Last pass wraps at maxWidth and, when the lines run out, appends ".." to the last line
		// and drops the remaining words.
		for (i = 0; i < lines.length; i++) {
			lines[i] = "";
		}
		xPos = 0;
		line = 0;
		for (i = 0; i < words.length; i++) {
			if (words[i].equals("\n")) // if there is an explicit newline
			{
				xPos = 0;
				line++;
				if (line >= maxLines) {
					lines[line - 1] = lines[line - 1].concat("..");
					break;
				}
			} else {
				if (xPos > 0f && xPos + spaceWidth + wordWidths[i] > maxWidth) {
					xPos = 0;
					line++;
					if (line >= maxLines) {
						lines[line - 1] = lines[line - 1].concat("..");
						break;
					}
				}

				if (xPos > 0) {
					if (i > 0 && words[i - 1].endsWith("-")) {
						lines[line] = lines[line].concat(words[i]);
						xPos += wordWidths[i];
					} else {
						lines[line] = lines[line].concat(" " + words[i]);
						xPos += spaceWidth + wordWidths[i];
					}
				} else {
					lines[line] = lines[line].concat(words[i]);
					xPos = wordWidths[i];
				}
			}
		}

		textTruncated = true;
		computeMaxUsedLinewidth();
	}

	/**
	 * Measures every line with lastPaint; maxLineWidth is the largest of them, used for the
	 * ticking overlap and for centring.
	 */
	private void computeMaxUsedLinewidth() {
		String[] linesCopy = lines;
		maxLineWidth = 0;
		int lines_length = linesCopy.length;
		measuredWidths = new float[lines_length];
		for (int i = 0; i < lines_length; i++) {
			measuredWidths[i] = lastPaint.measureText(linesCopy[i]);

			if (measuredWidths[i] > maxLineWidth) {
				maxLineWidth = measuredWidths[i];
			}
		}
	}

	public float getVisibleWidth() {
		return visibleWidth;
	}

	public void setVisibleWidth(float nuWidth) {
		if (nuWidth != visibleWidth) {
			lines = null;
		}
		visibleWidth = nuWidth;
	}

	public float getMaxWidth() {
		return maxWidth;
	}

	public void setMaxWidth(float nuWidth) {
		if (nuWidth != maxWidth) {
			lines = null;
		}
		maxWidth = nuWidth;
	}

	public int getMaxLines() {
		return maxLines;
	}

	public void setMaxLines(int nuMaxLines) {
		if (nuMaxLines != maxLines) {
			lines = null;
		}
		maxLines = nuMaxLines;
	}

	public void setMaxLines(Paint paint, int height) {
		FontMetrics fm = paint.getFontMetrics();
		float lineHeight = -fm.top + fm.bottom + fm.leading;
		int oldMaxLines = maxLines;
		// Integer division by the truncated line height, at least 1: line height 23.7 and height
		// 100 give 100 / 23 = 4 lines.
		maxLines = Math.max(1, height / (int) lineHeight);
		if (oldMaxLines != maxLines) {
			lines = null;
		}
	}

	public void allowTicking(boolean nowAllowed) {
		allowTicking = nowAllowed;
	}

	public boolean textWasTruncated() {
		if (lines == null) {
			recomputeLines();
		}
		return textTruncated;
	}

	/**
	 * Whether the latest paint ticked; updated only inside paint.
	 */
	public boolean tickers() {
		return tickers;
	}

	public String getText() {
		return originalText;
	}

	public double getUsedWidth() {
		if (lines == null) {
			recomputeLines();
		}
		// Width actually covered: the longest line, capped at visibleWidth.
		return Math.min(maxLineWidth, visibleWidth);
	}

	public Paint getPaint() {
		return lastPaint;
	}
}
