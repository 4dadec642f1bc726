/*
 * Shows a speech box that types out marked-up text one character at a time with talk sounds, wraps
 * it to a width, and can offer selectable options that fire ActionEvents to registered listeners.
 * TextState parses the markup and keeps the typing progress: step() reveals characters through
 * advanceText, render() draws the box, written segments and options, and handle() turns input
 * events into skipping, highlighting, pressing and releasing. The box size comes from brokenText,
 * the fully wrapped plain text, while drawing uses writtenText, the part revealed so far. Only one
 * Dialogue is current at a time: constructing one destroys the previous one through the shared
 * static currentDialogue, and destroy() clears it again.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import graphics.GFX;
import graphics.GLTextRenderer;
import graphics.Tex;

import io.IOH;
import io.IOHEvent;
import io.IOHListener;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;

import main.GameState;
import main.Scene;

import mechanics.GlobalKeys;
import mechanics.MouseFading;
import mechanics.localization.BiString;

import menu.MenuScreen;

import util.Calc;
import util.Compass;
import util.IntList;
import util.V3D;

public class Dialogue extends Entity implements IOHListener {
	
	/**
	 * Identity transform with antialiasing and fractional metrics both off, so segment widths are
	 * measured without needing any Graphics object.
	 */
	protected static final FontRenderContext NULL_FRC = new FontRenderContext(new AffineTransform(), false, false);
	/**
	 * Margin in FIXED_WIDTH units, added around option bounds for mouse hit tests and passed to
	 * GFX.drawBox as the box padding.
	 */
	public static final int pad = 10;
	public static final float[] SYSTEM_BGCOLOR = GFX.DKGRAY, SYSTEM_FONT_COLOR = GFX.LTGRAY;
	/**
	 * All drawing uses a virtual width of 1280 units; the virtual height comes from projHeight()
	 * and follows the screen's aspect ratio.
	 */
	public static final int FIXED_WIDTH = 1280;
	/**
	 * Set by the main constructor and cleared by destroy(); a newly built dialogue destroys
	 * whichever one is stored here.
	 */
	public static Dialogue currentDialogue = null;
	ArrayList<ActionListener> actionListeners;
	
	/**
	 * A run of characters on one line that share one color; startX is measured in FIXED_WIDTH
	 * units from the left edge of the text block.
	 */
	protected class Segment {
		final StringBuilder segText = new StringBuilder();
		final float[] segColor;
		final float startX;
		final int lineNo;
		Segment(int lineNo, float[] segColor, float startX) {
			this.lineNo = lineNo;
			this.segColor = segColor;
			this.startX = startX;
		}
		
		/**
		 * Measures with the AWT font behind the GL renderer, so the end equals startX plus the
		 * width of the characters appended so far.
		 */
		public float getEndX(GLTextRenderer font) {
			return (float) (startX + font.rasterizer.getFont().getStringBounds(segText.toString(), NULL_FRC).getWidth());
		}
	}
	
	/**
	 * Typing progress for one text: writtenText holds the revealed characters as lines of
	 * Segments, and brokenText holds the whole text wrapped and stripped of markup, which is used
	 * for box sizes.
	 */
	protected class TextState {
		//==============Persistent:
		GLTextRenderer font;
		CharSequence text;
		//===============Ephemeral:
		int textPosition;
		Segment currentSegment;
		ArrayList<ArrayList<Segment>> writtenText;
		/**
		 * Wrap width as a fraction of FIXED_WIDTH; zero or below turns wrapping off.
		 */
		protected float maxNormWidth;
		/**
		 * Sorted text positions; advanceText starts a new line when its position, after consuming
		 * a character, equals one of these values.
		 */
		int[] lineBreakPositions;
		String[] brokenText;
		
		TextState(GLTextRenderer font, CharSequence text, float maxNormWidth) {
			this.font = font;
			this.text = text;
			writtenText = new ArrayList<>();
			currentSegment = null;
			textPosition = 0;
			this.maxNormWidth = maxNormWidth;
			updateLineBreakPositions();
		}
		
		public void setMaxWidth(float normWidth) {
			maxNormWidth = normWidth;
			updateLineBreakPositions();
		}
		
		/**
		 * Computes breaks by typing a copy of the text with wrapping off and watching the end X of
		 * the current segment. If it reaches maxWidth, the break goes after the last whitespace
		 * seen, or else at the position before the advance that overflowed, and the copy restarts
		 * from there. Example: maxNormWidth 0.5 gives a limit of 640 units.
		 */
		void updateLineBreakPositions() {
			if(maxNormWidth <= 0)
				lineBreakPositions = null;
			else {
				final float maxWidth = maxNormWidth * FIXED_WIDTH;
				IntList lbp = new IntList(2);
				// The copy has width 0, so building it does not recurse into another wrap pass.
				TextState dummyText = new TextState(font, text, 0);
				int lastIdealLineBreak = -1, lastPosition = 0;
				while(dummyText.advanceText()) {
					Segment seg = dummyText.currentSegment;
					if(seg.getEndX(font) >= maxWidth) {
						if(lastIdealLineBreak >= 0) {
							lbp.add(lastIdealLineBreak);
							// Restarting from the break clears the copy's written lines, so the
							// next segment starts again at X 0 on a fresh line.
							dummyText.transplant(lastIdealLineBreak);
							lastIdealLineBreak = -1;
						} else {
							// If the last break was already placed at this same position, even a
							// fresh line cannot hold the next character, so the method returns.
							// lineBreakPositions and brokenText then keep their previous values.
							if(lbp.length > 0 && lastPosition == lbp.data[lbp.length - 1]) {//If this goes off
								//the margin before we find a linebreak, give up, because the
								//text is either too long, or too unicode for us to break up.
								System.err.println("Warning: Cannot compute line breaks with width " + maxWidth +
										"for string: \n" + text);
								return;
							}
							lbp.add(lastPosition);
							dummyText.transplant(lastPosition);//Retry after adding break.
						}
					} else
						if(Character.isWhitespace(seg.segText.charAt(seg.segText.length() - 1)))
							lastIdealLineBreak = dummyText.textPosition;
					lastPosition = dummyText.textPosition;
				}
				lineBreakPositions = lbp.toArray();
			}
			
			// Rebuilds the plain lines with the same markup rules: a newline ends a line, a
			// backslash makes the next character literal, and '#' hides the following six
			// characters as a color code, or only a second '#' right after it.
			ArrayList<String> brokenTextList = new ArrayList<>();
			StringBuilder currentLine = new StringBuilder();
			int flbn = 0;
			boolean escape = false;
			int colorCount = -1;
			for(int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				
				if(lineBreakPositions == null || flbn >= lineBreakPositions.length || lineBreakPositions[flbn] != i) {
					if(c == '\n') {
						brokenTextList.add(currentLine.toString());
						currentLine.setLength(0);
					} else if(escape) {
						currentLine.append(c);
						escape = false;
					} else if(colorCount >= 0) {
						if(colorCount == 0 && c == '#')
							colorCount = -1;
						else if(++colorCount >= 6)
							colorCount = -1;
					} else if(c == '\\')
						escape = true;
					else if(c == '#')
						colorCount = 0;
					else
						currentLine.append(c);
				} else {
					// At a stored break the current line is closed. A whitespace character sitting
					// exactly at the break is dropped; any other character is handled as in the
					// normal branch.
					brokenTextList.add(currentLine.toString());
					currentLine.setLength(0);
					flbn++;
					if(Character.isWhitespace(c))
						continue;
					if(c == '\n') {
						brokenTextList.add(currentLine.toString());
						currentLine.setLength(0);
					} else if(escape) {
						currentLine.append(c);
						escape = false;
					} else if(colorCount >= 0) {
						if(colorCount == 0 && c == '#')
							colorCount = -1;
						else if(++colorCount >= 6)
							colorCount = -1;
					} else if(c == '\\')
						escape = true;
					else if(c == '#')
						colorCount = 0;
					else
						currentLine.append(c);
				}
				
			}
			brokenTextList.add(currentLine.toString());
			
			brokenText = brokenTextList.toArray(new String[brokenTextList.size()]);
		}
		
		/**
		 * Restarts typing from a position with nothing written; used only by the wrap pass.
		 */
		void transplant(int toPosition) {
			writtenText.clear();
			currentSegment = null;
			textPosition = toPosition;
		}
		
		/**
		 * Consumes markup until one printable character is found, appends it to the right segment
		 * and returns true. It returns false once the end is reached, including when only markup
		 * is left.
		 */
		boolean advanceText() {
			if(textPosition < text.length()) {
				if(writtenText.isEmpty()) {
					writtenText.add(new ArrayList<>());
				}
				//======================================INIT SEGMENT
				char c = 0;
				float[] newColor = null;
				boolean escaped = false;
				int colorStart = -1, colorPos = 0, readColor = 0;
				for(;;) {
					if(textPosition >= text.length()) {
						c = 0;
						break;
					}
					c = text.charAt(textPosition);
					final int cPosition = textPosition;
					textPosition++;
					
					// textPosition is already past the character, so a break value p fires while
					// the character at p-1 is read; if that character is whitespace it is
					// swallowed by the new line.
					if(lineBreakPositions != null && Arrays.binarySearch(lineBreakPositions, textPosition) >= 0) {
						writtenText.add(new ArrayList<>());
						if(Character.isWhitespace(c))
							continue;
					}
					
					// Newlines are tested before the escape flag, so they always start a new line
					// and are never printed.
					if(c == '\n') {
						writtenText.add(new ArrayList<>());
					} else if(escaped) {
						escaped = false;
						break;
					} else if(colorStart != -1){
						// "##" (a '#' right after the opening '#') resets the color to the
						// dialogue's fontColor.
						if(cPosition == colorStart + 1 && c == '#') {
							newColor = fontColor;
							colorStart = -1;
							readColor = 0;
							colorPos = 0;
							continue;
						}
						final int digit;
						if(c >= '0' && c <= '9')
							digit = c - '0';
						else if(c >= 'A' && c <= 'F')
							digit = 10 + c - 'A';
						else if(c >= 'a' && c <= 'f')
							digit = 10 + c - 'a';
						else {
							// A non-hex character drops the partial color, and since the loop
							// exits holding that character, it is printed as normal text.
							System.err.println("Warning: In text " + text + ", at position: " + cPosition + 
									": Unexpected symbol '" + c + "', in hex color starting at position: " + colorStart + ". " + 
									"Use \\# to print the hash symbol, or ## to reset the color.");
							break;
						}
						// The first digit fills bits 20 to 23 and the sixth fills bits 0 to 3, so
						// "#FF8000" builds 0xFF8000 before Calc.toFloat converts it.
						final int shift = (5 - colorPos) * 4;
						readColor |= digit << shift;
						colorPos++;
						if(colorPos >= 6) {
							newColor = Calc.toFloat(readColor);
							colorStart = -1;
							readColor = 0;
							colorPos = 0;
						}
					} else if(c == '\\')
						escaped = true;
					else if(c == '#')
						colorStart = cPosition;
					else
						break;
				}
				if(c == 0)
					return false;
				//======================================PROCESS SEGMENT
				final int lineNo = writtenText.size() - 1;
				final ArrayList<Segment> line = writtenText.get(lineNo);
				if(newColor == null) {
					if(currentSegment == null)
						line.add(currentSegment = new Segment(lineNo, fontColor, 0));
					else if(currentSegment.lineNo != lineNo)
						line.add(currentSegment = new Segment(lineNo, currentSegment.segColor, 0));//continuation
				} else
					line.add(currentSegment = new Segment(lineNo, newColor, 
							(currentSegment != null && currentSegment.lineNo == lineNo ? 
									currentSegment.getEndX(font) : 0)));
				currentSegment.segText.append(c);
				return true;
			} else
				return false;
		}
		
		/**
		 * Reveals all remaining text in one call.
		 */
		public void skipTyping() {
			while(advanceText());
		}
	}
	
	GLTextRenderer optionFont = GFX.gfx.cute40;
	String[] options;
	/**
	 * Points are option centers as fractions of the virtual width and height; dims are fractions
	 * too when dimsNormalized is true, otherwise FIXED_WIDTH units.
	 */
	Point2D.Float[] optionPoints, optionDims;
	boolean dimsNormalized;
	public float[] fontColor;
	public boolean interpolatePosition = false;
	TextState ts, altTS;
	/**
	 * highlightedIndex -1 means options are hidden, and step(), render() and getShowOptions() test
	 * >= 0 for that. pressedIndex is the option held down and waiting for its release.
	 */
	int highlightedIndex = -1, pressedIndex = -1;
	/**
	 * The press event, compared with isInverse in handle() to recognise the matching release.
	 */
	IOHEvent lastPressedEvent = null;
	/**
	 * Number of steps the axis has been held past the threshold, positive or negative by
	 * direction, used for key-repeat style movement.
	 */
	protected int xAxisState = 0, yAxisState = 0;
	/**
	 * 0 draws the full-height box. Any other value sizes the box to the written lines: 1 keeps it
	 * aligned with the full box's top, -1 with its bottom, where drawText also keeps the newest
	 * line at the bottom.
	 */
	public byte vGrow = 0;
	public float pitch = 1f;
	/**
	 * Number of advanceText calls made per step.
	 */
	protected byte talkSpeed = 1;
	protected Pony talker = null;
	int talkCounter;
	boolean finishedTyping;
	protected boolean forceMouseUpdate = false, mouseHover = false;
	
	/**
	 * The main constructor builds the text with width 0 (no wrapping), so the requested width is
	 * applied afterwards. Colors come from the talker's outline, or the system colors when there
	 * is no talker.
	 */
	public Dialogue(V3D pos, Pony talker, CharSequence text, float maxWidth, 
			Point2D.Float[] optionPoints, Point2D.Float[] optionDims, String... options) {
		this(pos, (talker == null ? SYSTEM_BGCOLOR : bgFromOutline(talker.appearance.outline)),
				(talker == null ? SYSTEM_FONT_COLOR : fgFromOutline(talker.appearance.outline)), 
				text, optionPoints, optionDims, options);
		setMaxWidth(maxWidth);
		setTalker(talker);
	}
	public Dialogue(V3D pos, float[] outlineColor, CharSequence text, 
			Point2D.Float[] optionPoints, Point2D.Float[] optionDims,
			String[] options, boolean showOptions) {
		this(pos, bgFromOutline(outlineColor),
				fgFromOutline(outlineColor),
				text, optionPoints, optionDims, options, showOptions);
	}
	/**
	 * An outline whose RGB sum is above 1 yields a darkened opaque copy of it as the text color;
	 * darker outlines, e.g. (0.2, 0.3, 0.4) with sum 0.9, get white.
	 */
	public static float[] fgFromOutline(float[] outlineColor) {
		return (outlineColor[0] + outlineColor[1] + outlineColor[2] > 1f ? GFX.alpha(Calc.multiply(outlineColor, 0.5f), 1f) : GFX.WHITE);
	}
	public static float[] bgFromOutline(float[] outlineColor) {
		return GFX.alpha(Calc.multiply(outlineColor, 1.5f), 0.9f);
	}
	public Dialogue(V3D pos, float[] bgColor, float[] fontcolor,
			CharSequence text, Point2D.Float[] optionPoints, 
			Point2D.Float[] optionDims, String[] options, boolean showOptions) {
		this(pos, bgColor, fontcolor, text, optionPoints, optionDims, options);
		setShowOptions(showOptions);
	}
	/**
	 * Order matters: listen for input, set colors, destroy any previous dialogue, become current,
	 * build the text, then set options, which may warp the pointer through setHighlightedOption.
	 */
	public Dialogue(V3D pos, float[] bgColor, float[] fontColor,
			CharSequence text, Point2D.Float[] optionPoints, 
			Point2D.Float[] optionDims, String... options) {
		super(pos, -2147483643);
		IOH.addInputEventListener(this);
		this.fontColor = fontColor;
		this.color = bgColor;
		actionListeners = new ArrayList<>();
		if(currentDialogue != null) {
			System.out.println("Info: multiple dialogues created. Keeping only most recent.");
			currentDialogue.destroy();
		}
		currentDialogue = this;
		setTextInternal(text, 0);
		finishedTyping = false;
		talkCounter = 0;
		this.setOptions(optionPoints, optionDims, options);
	}
	/**
	 * Recomputes wrapping for both the primary and the translated text.
	 */
	public void setMaxWidth(float normWidth) {
		ts.setMaxWidth(normWidth);
		if(altTS != null)
			altTS.setMaxWidth(normWidth);
	}
	public void setTalkSpeed(byte spd) {
		talkSpeed = spd;
	}
	public void setOptions(Point2D.Float[] optionPoints, Point2D.Float[] optionDims, String[] options, boolean showOptions) {
		setOptions(optionPoints, optionDims, options);
		setHighlightedOption((showOptions ? options.length - 1 : -1));
	}
	/**
	 * Without points, options are laid out in a row at y 0.75 when the dialogue sits in the top
	 * half, or at 0.25 otherwise. They are spread evenly over a span centred on the dialogue's x
	 * that reaches the nearer screen edge. Example: x 0.3 and 3 options gives a span of 0.6 and
	 * points at 0.15, 0.3 and 0.45.
	 */
	public void setOptions(Point2D.Float[] optionPoints, Point2D.Float[] optionDims, String... options) {
		if(optionPoints != null)
			this.optionPoints = optionPoints;
		else {
			int len = optionDims != null ? optionDims.length : (options != null ? options.length : 0);
			if(len > 0) {
				this.optionPoints = new Point2D.Float[len];
				float x, y, minX, diaX;
				if(pos.y() > 0.5)//too close to the bottom
					y = 0.25f;
				else
					y = 0.75f;
				for(int i = 0; i < len; i++) {
					if(pos.x() <= 0.5) {//too close to the left
						minX = 0;
						diaX = (float) (2.0 * pos.x());
					} else {
						diaX = (float) ((1.0 - pos.x()) * 2.0);
						minX = (float) (pos.x() - diaX / 2);
					}
					x = minX + (diaX * (i + 1)) / (len + 1);
					this.optionPoints[i] = new Point2D.Float(x, y);
				}
			}
		}
		if(optionDims != null) {
			this.optionDims = optionDims;
			dimsNormalized = true;
		}
		else if(options != null) {
			// Without given dims, every option gets the largest width and height of all option
			// strings, in font units, so all boxes match.
			this.optionDims = new Point2D.Float[options.length];
			float w = 0, h = 0;
			for(int i = 0; i < options.length; i++) {
				w = Math.max(w, optionFont.getStringWidth(options[i]));
				h = Math.max(h, optionFont.getStringHeight(options[i]));
			}
			for(int i = 0; i < options.length; i++) {
				this.optionDims[i] = new Point2D.Float(w, h);
			}
			dimsNormalized = false;
		}
		this.options = options;
		// Setting options shows them with the last one highlighted; sanity() then reconciles the
		// array lengths.
		setHighlightedOption((options == null ? -1 : options.length - 1));
		pressedIndex = -1;
		sanity();
	}
	public int getNumOptions() {
		return options.length;
	}
	/**
	 * Only the two transitions act, and only while options are shown: hiding calls
	 * IOH.enableRelativeMouse, showing warps the pointer to the highlighted option.
	 */
	public void setVisible(boolean b) {
		if(visible && !b) {//we are going from visible to invisible
			if(highlightedIndex >= 0) {
				IOH.enableRelativeMouse();
			}
		} else 
			if(!visible && b) {//we are going from invisible to visible
				if(highlightedIndex >= 0) {
					Point pt = getWarpPointerLoc(highlightedIndex);
					IOH.disableRelativeMouse(pt);
				}
			}
		visible = b;
	}
	@Override
	public boolean isVisible() {
		return visible;
	}
	/**
	 * optionPoints is the reference length. Shorter dims are padded with the first dim, longer
	 * ones are truncated, and an options array of a different length is dropped with the highlight
	 * cleared.
	 */
	protected void sanity() {
		if(!canShowOptions()) {
			if(highlightedIndex >= 0 || pressedIndex >= 0) {
				System.err.println("Cannot show options, but highlightedIndex == " + highlightedIndex + 
						" and pressedIndex == " + pressedIndex + ", should be both -1");
				highlightedIndex = -1;
				pressedIndex = -1;
			}
			return;
		}
		if(highlightedIndex >= options.length) {
			System.err.println("Warning: highlightedIndex: " + highlightedIndex + " >= options.length: "
					+ options.length + ", using -1");
			highlightedIndex = -1;
		}
		if(pressedIndex >= options.length) {
			System.err.println("Warning: pressedIndex: " + pressedIndex + " >= options.length: "
					+ options.length + ", using -1");
			pressedIndex = -1;
		}
		if(optionDims.length < optionPoints.length) {
			System.err.println("Warning: optionDims.length: " + optionDims.length +
					" is less than optionPoints.length: " + optionPoints.length +
					", defaulting to first dimension for all options");
			Point2D.Float defaultDim = optionDims[0];
			optionDims = new Point2D.Float[optionPoints.length];
			Arrays.fill(optionDims, defaultDim);
		} else if(optionPoints.length < optionDims.length) {
			System.err.println("Warning: optionPoints.length: " + optionPoints.length +
					" is less than optionDims.length: " + optionDims.length + ", shrinking dims array");
			Point2D.Float[] oldDims = optionDims;
			optionDims = new Point2D.Float[optionPoints.length];
			System.arraycopy(oldDims, 0, optionDims, 0, optionDims.length);
		}
		if(options != null && options.length != optionPoints.length) {
			System.err.println("Warning: options.length: " + options.length +
					" does not match optionPoints.length: " +optionPoints.length+", setting to null");
			options = null;
			pressedIndex = -1;
			setHighlightedOption(-1);
		}
	}
	public boolean canShowOptions() {
		if(options == null || optionPoints == null || optionDims == null)
			return false;
		return true;
	}
	/**
	 * Keeps the current wrap width and restarts typing; forceMouseUpdate makes the next step
	 * recompute hover even without mouse movement.
	 */
	public void setText(CharSequence newText) {
		assert newText != null;
		final float maxNormWidth = ts.maxNormWidth;
		setTextInternal(newText, maxNormWidth);
		talkCounter = 0;
		finishedTyping = false;
		forceMouseUpdate = true;
	}
	/**
	 * A BiString gets two states: the primary text drawn with runes40 and its secondaryString
	 * drawn with cute40 for the translator overlay.
	 */
	protected void setTextInternal(CharSequence text, float maxNormWidth) {
		if(text instanceof BiString) {
			ts = new TextState(GFX.gfx.runes40, text, maxNormWidth);
			altTS = new TextState(GFX.gfx.cute40, ((BiString)text).secondaryString, maxNormWidth);
		} else {
			ts = new TextState(GFX.gfx.cute40, text, maxNormWidth);
			altTS = null;
		}
	}
	/**
	 * Resets the outgoing talker's blah to 0 so it is not left mid-animation.
	 */
	public void setTalker(Pony pon) {
		if(talker != null)
			talker.blah = 0;
		this.talker = pon;
	}
	public Pony getTalker() {
		return talker;
	}
	public boolean hasFinishedTyping() {
		return finishedTyping;
	}
	@Override
	public void step() {
		// Every revealed character counts; odd counts play a sound, so counts 1, 5, 9 play talk1
		// with blah 1 and counts 3, 7 play talk2 with blah 0. When nothing is revealed, including
		// while invisible, typing is marked finished.
		for(int i = 0; i < talkSpeed; i++) {
			if(visible && ts != null && ts.advanceText()) {
				talkCounter++;
				if(talkCounter % 2 == 1) {
					if(talkCounter % 4 == 1) {
						if(talker != null) talker.blah = 1;
						Audio.play("talk1", null, 0.5, null, pitch);
					}
					else {
						if(talker != null) talker.blah = 0;
						Audio.play("talk2", null, 0.5, null, pitch);
					}
				}
			} else {
				finishedTyping = true;
				if(talker != null) {
					talker.blah = 0;
				}
			}
		}
		if(highlightedIndex >= 0) {
			if(IOH.mouseMoved() || forceMouseUpdate)
				mouseHover = pickHighlight();
			byte dx = 0, dy = 0;
			float x = 0, y = 0;
			if(IOH.controls.axisMenuMovement.value) {
				x = IOH.getAxisValue(IOH.getXAxisIndex(), true);
				y = IOH.getAxisValue(IOH.getYAxisIndex(), true);
			} else {
				x = 0;
				y = 0;
			}
			// Beyond ±0.67 counts as pushed and below 0.33 as released; values between keep the
			// state. Holding right moves once on the first step, then again from the 17th step on,
			// once the count exceeds 15.
			if(x > 0.67f) {
				MouseFading.otherEvent();
				if(xAxisState < 1 || xAxisState > 15)
					dx++;
				xAxisState = Math.max(xAxisState, 0) + 1;
			} else if(x < -0.67f) {
				if(xAxisState > -1 || xAxisState < -15)
					dx--;
				xAxisState = Math.min(xAxisState, 0) - 1;
			} else 
				if(Math.abs(x) < 0.33f)
					xAxisState = 0;
			if(y > 0.67f) {
				if(yAxisState < 1 || yAxisState > 15)
					dy++;
				yAxisState = Math.max(yAxisState, 0) + 1;
			} else if(y < -0.67f) {
				if(yAxisState > -1 || yAxisState < -15)
					dy--;
				yAxisState = Math.min(yAxisState, 0) - 1;
			} else 
				if(Math.abs(y) < 0.33f)
					yAxisState = 0;
			if(dx != 0 || dy != 0) {
				traverse(dx, dy);
				MouseFading.otherEvent();
			}
			if(IOH.mouseMoved())
				MouseFading.mouseEvent();
			forceMouseUpdate = false;
		}
		super.step();
	}
	public void skipTyping() {
		if(visible && ts != null)
			ts.skipTyping();
		finishedTyping = true;
	}
	/**
	 * Mouse coordinates are scaled by 1280 over Scene.width on both axes, matching the virtual
	 * space. Options are tested from last to first, so a later option wins an overlap; the
	 * highlight is left unchanged when nothing is hit.
	 */
	protected boolean pickHighlight() {
		if(visible)
			for(int i = options.length - 1; i >= 0; i--) {
				int mx = (IOH.mouseX() * FIXED_WIDTH) / Scene.width,
						my = (IOH.mouseY() * FIXED_WIDTH) / Scene.width;
				float[] bounds = convertBounds(optionPoints[i].x, optionPoints[i].y, true, 
						optionDims[i].x, optionDims[i].y, dimsNormalized);
				if(mx > bounds[0] - pad && mx <= bounds[2] + pad &&
						my > bounds[1] - pad && my <= bounds[3] + pad) {
					highlightedIndex = i; 
					return true;
				}
			}
		return false;
	}
	/**
	 * Each listener gets the command "Option i: text", or "Option i" when there are no option
	 * strings.
	 */
	protected void fireEvents() {
		for(ActionListener l : actionListeners)
			l.actionPerformed(new ActionEvent(this,
					ActionEvent.ACTION_PERFORMED, "Option "+highlightedIndex+
					(options == null ? "" : ": "+options[highlightedIndex])));
	}
	@Override
	public void destroy() {
		this.setTalker(null);
		IOH.removeInputEventListener(this);
		IOH.enableRelativeMouse();
		currentDialogue = null;
		super.destroy();
	}
	@Override
	public void render() {
		// The virtual projection has y pointing down; the previous projection matrix is pushed
		// here and popped at the end.
		final V3D iPos = (interpolatePosition ? iPos() : pos);
		GL2 gl = GFX.gl;
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glOrthof(0, FIXED_WIDTH, projHeight(), 0, -1, 1);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glColor4fv(color, 0);
		if(ts != null)
			drawBox(iPos, ts);
		if(highlightedIndex >= 0) {
			for(int i = 0; i < optionDims.length; i++) {
				// Highlighted and pressed is light green; highlighted alone is green, brighter
				// while hovered; pressed alone tints the background color; others use the
				// background doubled.
				if(i == highlightedIndex)
					if(i == pressedIndex)
						gl.glColor3f(0.5f, 1f, 0.5f);
					else {
						float m = (mouseHover ? 1f : 0.75f);
						gl.glColor3f(0.25f * m, 0.75f * m, 0.25f * m);
					}
				else
					if(i == pressedIndex)
						gl.glColor3f(color[0] + 0.25f, color[1] + 0.5f, color[2] + 0.25f);
					else
						gl.glColor3f(color[0] * 2, color[1] * 2, color[2] * 2);
				drawBox(optionPoints[i].x, optionPoints[i].y, true,
						optionDims[i].x, optionDims[i].y, dimsNormalized);
			}
		}
		GLTextRenderer font = ts.font;
		font.begin();
		if(ts != null)
			drawText(iPos, ts);
		// Translator overlay: the secondary text is fully revealed and bobs by 0.01 of the height
		// over a 120-step period. Its opacity follows the primary typing progress, e.g. 30 of 60
		// characters gives a = 0.5 and a box alpha of 0.4375.
		if(altTS != null && GlobalKeys.getCounterValue("translatorState") == 1) {
			altTS.skipTyping();
			if(altTS.font != font) {
				font.end();
				font = altTS.font;
				font.begin();
			}
			final V3D altPos = iPos.clone();
			altPos.p[1] += 0.01 * Math.sin(((Scene.currentStep % 120) * Math.PI) / 60);
			final float a = (float)ts.textPosition / ts.text.length();
			// The box is drawn outside the font's begin/end pair, so text drawing is paused around
			// it.
			font.end();
			gl.glColor4f(0, 0, 0, 0.875f * a);
			drawBox(altPos, altTS);
			font.begin();
			// Segments using the default color hold this same array, so changing it in place turns
			// them green for this draw; the copy restores the original afterwards.
			final float[] tmp = fontColor.clone();
			fontColor[0] = 0;
			fontColor[1] = 1;
			fontColor[2] = 0;
			fontColor[3] = a;
			drawText(altPos, altTS);
			System.arraycopy(tmp, 0, fontColor, 0, 4);
		}
		if(optionFont != font) {
			font.end();
			font = optionFont;
			font.begin();
		}
		if(highlightedIndex >= 0) {
			for(int i = 0; i < optionDims.length; i++) {
				if(i == highlightedIndex) {
					float m = (mouseHover ? 1.75f : 1.25f);
					font.setColor(fontColor[0] * m, fontColor[1] * m, fontColor[2] * m, 1f);
				} else 
					font.setColor(fontColor);
				font.draw(options[i], optionPoints[i].x * FIXED_WIDTH, optionPoints[i].y * projHeight(),
						Compass.CENTER);
			}
		}
		font.end();
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glPopMatrix();
		gl.glMatrixMode(GL2.GL_MODELVIEW);
	}
	/**
	 * Lines are placed in line-height units around the center: normally from -brokenLines/2, and
	 * for vGrow -1 shifted down by the lines not yet written. Example: 4 lines with 2 written
	 * start at -2 normally, or at 0 for vGrow -1, so the newest line sits at the bottom.
	 */
	protected void drawText(V3D iPos, TextState ts) {
		final float lineHeight = ts.font.getLineHeight();
		int writtenLines = ts.writtenText.size();
		final int brokenLines = ts.brokenText.length;
		final float dy;
		if(vGrow == -1)
			dy = -brokenLines / 2f + brokenLines - writtenLines;
		else
			dy = -brokenLines / 2f;
		// The left edge is the center minus half the width reported for all wrapped lines, and
		// each segment is offset by its startX.
		final float totalWidth = ts.font.getStringWidth(ts.brokenText);
		for(int i = 0; i < writtenLines; i++) {
			ArrayList<Segment> line = ts.writtenText.get(i);
			if(line.isEmpty())
				continue;
			for(Segment seg : line) {
				ts.font.setColor(seg.segColor);
				ts.font.draw(seg.segText.toString(), (float)(FIXED_WIDTH * iPos.x() - totalWidth / 2f + seg.startX),
						(float) (projHeight() * iPos.y() + (lineHeight * (dy + i))),
						Compass.NORTHWEST);
			}
		}
	}
	protected void drawBox(V3D iPos, TextState ts) {
		final float tw = getWidthInternal(ts);
		final float wh = getWrittenHeightInternal(ts);
		final float bh = getBoxHeightInternal(ts);
		final float th;
		if(vGrow == 0)
			th = bh;
		else
			th = wh;
		// Example: full height 100 and written height 40 give an offset of -30 for vGrow 1, so the
		// box top stays at center-50, and +30 for vGrow -1.
		final float ty = (-vGrow * (bh - wh) / 2f);
		drawBox(FIXED_WIDTH * (float)iPos.x(), projHeight() * (float)iPos.y() + ty,
				false, tw, th, false);
	}

	/**
	 * Tries to estimate the internal font height, for drawing a box that 
	 * approximately contains a given number of lines of text
	 *
	 */
	public float getHeight(GLTextRenderer font, int lines) {
		return lines * font.getLineHeight() - 4;
	}
	/**
	 * The public size getters convert virtual units to screen pixels by multiplying by Scene.width
	 * over 1280.
	 */
	public float getWrittenHeight() {
		return getWrittenHeightInternal(ts) * Scene.width / FIXED_WIDTH;
	}
	protected float getWrittenHeightInternal(TextState textState) {
		return getHeight(textState.font, textState.writtenText.size());
	}
	public float getBoxHeight() {
		return getBoxHeightInternal(ts) * Scene.width / FIXED_WIDTH;
	}
	protected float getBoxHeightInternal(TextState textState) {
		return getHeight(textState.font, textState.brokenText.length);
	}
	public float getWidth() {
		return getWidthInternal(ts) * Scene.width / FIXED_WIDTH;
	}
	protected float getWidthInternal(TextState textState) {
		return textState.font.getStringWidth(textState.brokenText);
	}
	public void setShowOptions(boolean b) {
		setHighlightedOption((b ? options.length - 1 : -1));
	}
	public boolean getShowOptions() {
		if(highlightedIndex >= 0) return true;
		return false;
	}
	/**
	 * Places the pointer 40 percent of the option size right of the center, and below it, or above
	 * for options lower than 0.9 of the height. Example: point (0.5, 0.75), dims (0.2, 0.1) on
	 * 1920x1080 gives (1113, 853).
	 */
	public Point getWarpPointerLoc(int optionIndex) {
		final float ndimx, ndimy;
		if(dimsNormalized) {
			ndimx = optionDims[optionIndex].x;
			ndimy = optionDims[optionIndex].y;
		} else {
			ndimx = optionDims[optionIndex].x / FIXED_WIDTH;
			ndimy = optionDims[optionIndex].y / projHeight();
		}
		final float px = optionPoints[optionIndex].x + ndimx * 0.4f;
		final float py = optionPoints[optionIndex].y + ndimy * (optionPoints[optionIndex].y > 0.9 ? -0.4f : 0.4f);
		return new Point((int) (px * Scene.width), (int) (py * Scene.height));
	}
	/**
	 * A non-negative index without options becomes -1, and an index past the end becomes the last
	 * one, each with a stack trace. -1 calls enableRelativeMouse; any other value warps the
	 * pointer to that option.
	 */
	public void setHighlightedOption(int index) {
		if(index >= 0 && !canShowOptions()) {
			new Throwable("Warning: Attempting to highlight option " +
					index + " for Dialogue with no options assigned, using -1").printStackTrace();
			index = -1;
		} else if(options != null && index >= options.length) {
			index = options.length - 1;
			new Throwable("Warning: Attempting to highlight option " + index +
					" for Dialogue with only " + options.length + " options, using last index")
					.printStackTrace();
		}
		highlightedIndex = index;
		if(highlightedIndex == -1)
			IOH.enableRelativeMouse();
		else
			IOH.disableRelativeMouse(getWarpPointerLoc(highlightedIndex));
	}
	/**
	 * Adds program de-coupled way to handle option actions.
	 */
	public void addActionListener(ActionListener l) {
		// Duplicates are only rejected when assertions are enabled.
		assert !actionListeners.contains(l);
		actionListeners.add(l);
	}
	public int getHighlightedOption() {
		return highlightedIndex;
	}
	/**
	 * Returns minX, minY, maxX, maxY in virtual units. Example: center (0.5, 0.5) normalized, size
	 * 200 by 50 not normalized, height 720, gives 540, 335, 740, 385.
	 */
	public float[] convertBounds(float centerX, float centerY, boolean normalizedPosition,
			float totalWidth, float totalHeight, boolean normalizedSize) {
		float x, y, w, h;
		if(normalizedPosition) {
			x = FIXED_WIDTH * centerX;
			y = projHeight() * centerY;
		} else {
			x = centerX;
			y = centerY;
		}
		if(normalizedSize) {
			w = FIXED_WIDTH * totalWidth;
			h = projHeight() * totalHeight;
		} else {
			w = totalWidth;
			h = totalHeight;
		}
		return new float[] {
				x - w / 2,
				y - h / 2,
				x + w / 2,
				y + h / 2
		};
	}
	public int projHeight() {
		// Multiplying before dividing keeps integer precision: 1080 * 1280 / 1920 = 720, and 768 *
		// 1280 / 1366 truncates to 719.
		return Scene.height * FIXED_WIDTH / Scene.width;
	}
	protected void drawBox(float centerX, float centerY, boolean normalizedPosition,
			float totalWidth, float totalHeight, boolean normalizedSize) {
		float[] bounds = convertBounds(centerX, centerY, normalizedPosition,
				totalWidth, totalHeight, normalizedSize);
		// Bounds are rounded outward to whole units so the box covers the full area.
		int minX = (int) Math.floor(bounds[0]),
			maxX = (int) Math.ceil( bounds[2]),
			minY = (int) Math.floor(bounds[1]),
			maxY = (int) Math.ceil( bounds[3]);
		Tex t = GFX.tex("messageBox");
		GFX.drawBox(t, minX, minY, maxX - minX, maxY - minY, pad);
	}
	@Override
	public void handle(IOHEvent e) {
		if(!visible)
			return;
		// Escape events are left alone so they can reach other listeners.
		if(MenuScreen.isEscape(e, false)) {
			return;
		}
		if(e.isMouseEvent()) {
			MouseFading.mouseEvent();
		} else {
			MouseFading.otherEvent();
		}
		// Event type 2 with a code other than 1, or a type-4 event matching the secondary button,
		// only skips typing.
		if((e.eventType == 2 && e.code != 1) ||
				(e.eventType == 4 && MenuScreen.isSecondaryButton(e.code))) {
			if(e.eventType == 0 && !IOH.checkKeyPressedNoRepeat(e.code))
				return;
			skipTyping();
		} else if(e.eventType == 2 && e.code == 1) {
			if(mouseHover) {
				pressHighlight(e);
			} else {
				skipTyping();
			}
		} else if((e.eventType == 0 && e.code == 32) ||
				(e.eventType == 4 && MenuScreen.isPrimaryButton(e.code))) {
			if(e.eventType == 0 && !IOH.checkKeyPressedNoRepeat(e.code))
				return;
			if(finishedTyping) {
				pressHighlight(e);
			} else {
				skipTyping();
			}
		} else if(e.eventType == 0 && e.code == 10) {
			if(e.eventType == 0 && !IOH.checkKeyPressedNoRepeat(e.code))
				return;
			pressHighlight(e);
		} else if(pressedIndex >= 0 && e.isInverse(lastPressedEvent)) {
			if(e.eventType == 3 && !mouseHover || pressedIndex != highlightedIndex) {
				//cancel
				pressedIndex = -1;
				Audio.play("click0", null, 0.75, null, 1);
			} else {
				Audio.play("click0", null, 0.75, null, 1);
				pressedIndex = -1;
				fireEvents();
			}
		} else if((e.eventType == 0 && e.code == 37) ||
				e.eventType == 10 || 
				(e.eventType == 4 && IOH.controls.moveLeft.matches(e))) {
			traverse(-1, 0);
		} else if((e.eventType == 0 && e.code == 39) ||
				e.eventType == 8 ||
				(e.eventType == 4 && IOH.controls.moveRight.matches(e))) {
			traverse(1, 0);
		} else if((e.eventType == 0 && e.code == 38) ||
				e.eventType == 9 ||
				(e.eventType == 4 && IOH.controls.moveUp.matches(e))) {
			traverse(0, -1);
		} else if((e.eventType == 0 && e.code == 40) ||
				e.eventType == 11 ||
				(e.eventType == 4 && IOH.controls.moveDown.matches(e))) {
			traverse(0, 1);
		}
	}
	/**
	 * Only the first press counts until it is released or cancelled.
	 */
	protected void pressHighlight(IOHEvent e) {
		if(highlightedIndex >= 0) {
			if(pressedIndex < 0) {
				lastPressedEvent = e;
				pressedIndex = highlightedIndex;
				Audio.play("click2", null, 0.75, null, 1);
			}
		}
	}
	/**
	 * Picks the nearest other option whose direction from the current one has a dot product of at
	 * least 0.7 with the requested direction. Example: moving right, an offset of (0.3, 0.2) gives
	 * 0.83 and qualifies, while (0.1, 0.2) gives 0.45 and does not.
	 */
	protected void traverse(int xOffset, int yOffset) {
		if(highlightedIndex >= 0 && highlightedIndex < options.length) {
			V3D dir = (new V3D(xOffset, yOffset, 0)).normalize();
			Point2D.Float currentPt = optionPoints[highlightedIndex];
			int bestIndex = -1;
			double bestD = Double.MAX_VALUE;
			for(int i = 0; i < options.length; i++) {
				if(i == highlightedIndex) continue;
				Point2D.Float pt = optionPoints[i];
				V3D offset;
				double correspondence, distance;
				offset = new V3D(pt.x - currentPt.x, pt.y - currentPt.y, 0);
				correspondence = offset.clone().normalize().dot(dir);
				distance = offset.len();
				if(correspondence >= 0.7 && distance < bestD) {
					bestD = distance;
					bestIndex = i;
				}
			}
			if(bestIndex != -1) {
				highlightedIndex = bestIndex;
				Audio.play("m_mid", null, 0.125, null, 2);
			} else {
				Audio.play("m_no", null, 0.2, null, 1.5);
			}
		}
	}
	@Override
	public GameState getAffiliation() {
		return Scene.me;
	}
}
