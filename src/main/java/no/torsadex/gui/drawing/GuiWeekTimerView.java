/*
 * Draws a seven-day week timer as one horizontal time line per day and lets the user drag timer
 * knobs along those lines. The background view draws day labels, lines and hourly ticks. On each
 * draw it syncs a list of knob groups with the week timer's timer array, keeping one group per
 * enabled timer and one knob per selected day. Touch events on the background pick a knob and drag
 * its whole group horizontally; on release the new minute is sent to the week timer, while a tap
 * or long press opens the timer dialog instead. Group order in the shared list sets both draw
 * order and hit-test priority.
 */
package no.torsadex.gui.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.TextView;

import java.util.ArrayList;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.Utils;
import no.torsadex.gui.GuiState;
import no.torsadex.gui.WeekTimer;
import no.torsadex.smartly.R;
import no.torsadex.smartly.utils.ResourceCache;

public class GuiWeekTimerView extends GuiBaseView {

	/**
	 * Vertical spacing between day lines in pixels; the line for row r lies at timeLineHeight * r.
	 */
	public int timeLineHeight;
	public int timeLineWidth;
	/**
	 * Left margin that holds the day labels; the time line's x range starts here.
	 */
	public int timeLineStartOffset;
	private int touchSlop;
	private Point knobSize;
	/**
	 * Knob hit by this gesture's ACTION_DOWN; cleared when the gesture ends or the dialog opens,
	 * so one press opens the dialog at most once.
	 */
	private GuiWeekTimerKnobView pressedKnob;
	private int touchStartX;
	private boolean isDragging;
	/**
	 * Set only once a drag has actually moved a group; ACTION_UP uses it to tell a drag, which
	 * sends a command, from a tap, which opens the dialog.
	 */
	private KnobGroup draggedGroup;
	private WeekTimerBackground background;
	private GestureDetector gestureDetector;
	public float tickHeight;
	/**
	 * Groups in front-to-back order: index 0 is drawn last and hit-tested first.
	 */
	private final ArrayList<KnobGroup> knobGroups=new ArrayList<KnobGroup>();
	private WeekTimer weekTimer;


	// Creates a new GuiWeektimer
	public GuiWeekTimerView(WeekTimer theWeekTimer) {
		weekTimer=theWeekTimer;
		guiBase=theWeekTimer;
		knobSize=getKnobSize(theWeekTimer.h);
		// Tick marks reach 4 dp above and below each day line.
		tickHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, theWeekTimer.root.guiActivity.getDisplayMetrics());
		timeLineStartOffset = (int)(60 * weekTimer.ratioW);
		// Subtracting one tick height keeps the lower ticks of the bottom line, at 7 *
		// timeLineHeight, inside the view height.
		timeLineHeight = (int) ((theWeekTimer.h - tickHeight) / 7d); // 7 lines high

		// A scaled 40-unit right margin is left, so the time line runs from timeLineStartOffset to
		// timeLineStartOffset + timeLineWidth.
		timeLineWidth = theWeekTimer.w - timeLineStartOffset - (int)(40 * weekTimer.ratioW);
		// Created only after the sizes above are set, because the background's field initializers
		// and constructor read them.
		background = new WeekTimerBackground(Global.getContext());
		background.setOnTouchListener(this);
		contentView = background;

		if (Debugger.scopeEnabled("guiinfo")) {
			contentView.setBackgroundColor(0x55AA0000);
		}

		touchSlop= ViewConfiguration.get(Global.getContext()).getScaledTouchSlop();
		gestureDetector = new GestureDetector(Global.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public void onLongPress(MotionEvent e) {
				if (!isDragging) {
					background.post(longPressRunnable);
				}
			}
		});
	}

	/**
	 * The knob is 10 percent of the timer height tall and 1.54 times that wide; height 200 gives
	 * 30 by 20 pixels.
	 */
	public static Point getKnobSize(int height) {
		double normalHeight = height * 0.1;
		return new Point((int) (1.54 * normalHeight), (int) (normalHeight));
	}

	// Opens the timer dialog for the knob's group
	public void openDialogForKnob(GuiWeekTimerKnobView knobView) {
		KnobGroup group = knobView.getGroup();
		weekTimer.openDialog(group.getGroupIndex(), group.getScene(), group.getDaysBits(), group.getMinute());
	}

	@Override
	public void updateImages() {
		for (KnobGroup group : knobGroups) {
			if (group != null) {
				group.refreshKnobs();
			}
		}
		postInvalidate();
	}


	@Override
	public void freeImages() {
		for (KnobGroup group : knobGroups) {
			if (group != null) {
				group.freeImages();
			}
		}
	}


	/**
	 * Returns the i-th Scene state in stateList, counting from zero, or null if there are fewer; i
	 * is decremented only on Scene entries because && short-circuits.
	 */
	public GuiState getGuiStateScene(int i){
		for (GuiState g : weekTimer.stateList){
			if (g.stateType==GuiState.StateType.Scene &&i--==0){
				return g;
			}
		}
		return null;
	}

	class WeekTimerBackground extends View {
		private final String[] daySub = new String[]{
				Global.getContext().getString(R.string.mo), Global.getContext().getString(R.string.tu), Global.getContext().getString(R.string.we),
				Global.getContext().getString(R.string.th), Global.getContext().getString(R.string.fr), Global.getContext().getString(R.string.sa), Global.getContext().getString(R.string.su)
		};

		/**
		 * Day labels start at a third of a row height and shrink until they fit the label margin.
		 */
		private float textSize = fitTextSize(timeLineHeight / 3, timeLineStartOffset, daySub);
		private float pixPerXLine;
		private float strokeWidth = Math.max(1, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, weekTimer.root.guiActivity.getDisplayMetrics()));

		private Paint paint = new Paint();
		private int lineColor;
		private int textColor;

		WeekTimerBackground(Context context) {
			super(context);

			paint.setTypeface(ResourceCache.getInstance().getFont(ResourceCache.FontWeight.REGULAR));
			paint.setAntiAlias(true);
			paint.setTextSize(textSize);
			paint.setTextAlign(Paint.Align.CENTER);
			// One segment per hour: 24 segments, marked by 25 ticks.
			pixPerXLine = (timeLineWidth * 1f) / 24f;
			paint.setStrokeWidth(strokeWidth);

			lineColor = Color.WHITE;
			if (weekTimer.lineColors != null) {
				String[] colorValues = weekTimer.lineColors.split(" ");
				if (colorValues.length > 0) {
					// Only the first space-separated value is used; parsing as long and casting
					// keeps the low 32 bits, so decimal 4294967295 becomes 0xFFFFFFFF.
					lineColor = (int) Long.parseLong(colorValues[0]);
				}
			}

			textColor = weekTimer.textAttributes.textColor;
		}

		@Override
		public void onDraw(Canvas canvas) {
			for (int i = 0; i < daySub.length; i++) {
				paint.setColor(textColor);
				// With centre alignment the label sits in the middle of the left margin, with its
				// baseline on the day's line.
				canvas.drawText(daySub[i], (timeLineStartOffset / 2), (timeLineHeight) * (i + 1), paint);
				paint.setColor(lineColor);
				canvas.drawLine(timeLineStartOffset, (timeLineHeight) * (i + 1), timeLineStartOffset + timeLineWidth, (timeLineHeight) * (i + 1), paint);
				for (int j = 0; j <= 24; j++) {
					// draw tick marks
					canvas.drawLine(timeLineStartOffset + pixPerXLine * j, timeLineHeight * (i + 1) - tickHeight, timeLineStartOffset + pixPerXLine * j, timeLineHeight * (i + 1) + tickHeight, paint);
				}
			}

			// Syncs groups with timers on every draw: a disabled timer or one with no days loses
			// its group, and any other timer gets its group created or updated. Walking from the
			// last timer and inserting at 0 keeps new groups in ascending timer order at the
			// front.
			for (int i = weekTimer.timers.length - 1; i >= 0; i--) {
				WeekTimer.TimerInfo timerInfo = weekTimer.timers[i];
				KnobGroup knobGroup = getGroupWithIndex(i);
				if (!timerInfo.enabled || timerInfo.days == 0) {
					if (knobGroup != null) {
						knobGroups.remove(knobGroup);
					}
				} else {
					if (knobGroup == null) {
						knobGroup = new KnobGroup(i);
						knobGroups.add(0, knobGroup);
					}
					knobGroup.updateKnobGroup();
				}
			}

			//Draw backwards so that the front group (index 0) is drawn on top
			for (int i = knobGroups.size() - 1; i >= 0; i--) {
				KnobGroup knobGroup = knobGroups.get(i);
				if (knobGroup != null) {
					for (GuiWeekTimerKnobView knob : knobGroup.getKnobs()) {
						if (knob != null) {
							knob.draw(canvas);
						}
					}
				}
			}
		}


		/**
		 * Calculates the suitable text size to fit within maxWidth
		 *
		 * @param textSize      normal text size
		 * @param maxWidth      desired width maximum
		 * @param labels        array of labels to fit the width to
		 * @return the text size at which the widest label fits, but not below 10
		 */
		private int fitTextSize(int textSize, int maxWidth, String[] labels) {
			// Set requested textSize
			TextView textView = new TextView(guiBase.root.getGuiActivity());
			// Measuring uses this TextView's paint at the requested pixel size.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);


			Paint paint = textView.getPaint();
			int longestLabelIndex = 0; //Index of the widest label
			int width = 0;	//Width of widest label (in pixels)
			for (int i = 0; i < labels.length; i++) {
				if (paint.measureText(labels[i]) > width) {
					width = (int) paint.measureText(labels[i]);
					longestLabelIndex=i;
				}
			}
			// Shrinks one pixel at a time while the widest label is wider than maxWidth and stops
			// at 10; a start of 10 or less comes back unchanged.
			while (paint.measureText(labels[longestLabelIndex]) > maxWidth) {
				if (textSize > 10) {
					textSize--;
					paint.setTextSize(textSize);
				} else {
					break;
				}
			}

			return textSize;
		}

	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		int currentTouchX = (int)motionEvent.getX();
		int currentTouchY = (int)motionEvent.getY();
		// Every event goes to the gesture detector first so it can time the long press.
		gestureDetector.onTouchEvent(motionEvent);
		switch (motionEvent.getAction()) {

			case MotionEvent.ACTION_DOWN:
				touchStartX = currentTouchX;
				isDragging = false;
				pressedKnob = null;
				draggedGroup = null;
				// Hit-tests groups front to back, so the topmost of overlapping knobs wins.
				for (int i = 0; i < knobGroups.size(); i++) {
					KnobGroup knobGroup = knobGroups.get(i);
					for (GuiWeekTimerKnobView knobView : knobGroup.getKnobs()) {
						if (knobView != null && knobView.containsPoint(currentTouchX, currentTouchY)) {
							pressedKnob = knobView;
							knobGroups.remove(knobGroup);
							knobGroups.add(0, knobGroup); // Move knob to front in order to draw over
							ViewParent parent = view.getParent();
							if (parent != null) {
								// Keeps scrolling parents from taking over the gesture while a
								// knob is held.
								parent.requestDisallowInterceptTouchEvent(true);
							}
							return true;
						}
					}
				}
				// No knob was hit, so the event is left to other handlers.
				return false;
			case MotionEvent.ACTION_UP:
				// A drag commits the group's new minute; otherwise a tap opens the dialog. After a
				// long press pressedKnob is already null, so neither branch runs.
				if (draggedGroup != null) {
					weekTimer.sendSetMTimerCommand(draggedGroup.getGroupIndex(), draggedGroup.getScene(), draggedGroup.getDaysBits(), draggedGroup.getMinute());
					draggedGroup = null;
					pressedKnob = null;
				} else if (pressedKnob != null) {
					openDialogForKnob(pressedKnob);
					pressedKnob = null;
				}

				return true;
			case MotionEvent.ACTION_MOVE:
				if (!isDragging) {
					// Dragging starts only when horizontal movement exceeds the system touch slop,
					// and stays on until the next ACTION_DOWN.
					if (Math.abs(currentTouchX - touchStartX) > touchSlop) {
						isDragging = true;
					}
				}
				if (pressedKnob != null && isDragging) {
					draggedGroup = pressedKnob.getGroup();
					// The knob's x delta is added to the touch x before the group is positioned.
					draggedGroup.moveToPosition(currentTouchX + pressedKnob.getXDelta());
				}
				return true;
			// Cancel ends the gesture without sending a command, though moveToPosition has already
			// written the timer's minutes.
			case MotionEvent.ACTION_CANCEL:
				draggedGroup = null;
				pressedKnob = null;
				return true;
		}
		return false;
	}

	private KnobGroup getGroupWithIndex(int index) {
		for (KnobGroup knobGroup : knobGroups) {
			if (knobGroup.getGroupIndex()==index) {
				return knobGroup;
			}
		}
		return null;
	}

	private Runnable longPressRunnable = new Runnable() {
		@Override
		public void run() {
			if (pressedKnob != null) {
				openDialogForKnob(pressedKnob);
				pressedKnob = null;
			}
		}
	};

	/**
	 * One enabled timer shown as up to seven knobs indexed by day bit, all sharing one x position;
	 * scene and minute are read live from the timer.
	 */
	public class KnobGroup {
		private final GuiWeekTimerKnobView[] knobs=new GuiWeekTimerKnobView[7];
		private int groupIndex;

		KnobGroup(int groupIndex) {
			this.groupIndex=groupIndex;
		}

		public int getGroupIndex() {
			return groupIndex;
		}

		public int getMinute() {
			return weekTimer.timers[groupIndex].minutes;
		}

		public int getScene() {
			return weekTimer.timers[groupIndex].scene;
		}

		public GuiWeekTimerKnobView[] getKnobs() {
			return knobs;
		}

		/**
		 * Rebuilds the day mask from the filled knob slots, so knobs in slots 0 and 1 give 3.
		 */
		public int getDaysBits() {
			int d=0;
			for (int i=0; i<knobs.length; i++) {
				if (knobs[i]!=null) {
					d|=1<<i;
				}
			}
			return d;
		}

		public void moveToPosition(int x) {
			// Keeps the knobs on the drawn time line.
			x = Utils.clamp(x, timeLineStartOffset, timeLineStartOffset + timeLineWidth);

			// Minutes along the time line, rounded up to whole ten minutes
			int minutes = (int) (WeekTimer.MAX_MINUTE_VALUE / timeLineWidth * (x - timeLineStartOffset));
			// Rounding example: 431 becomes 440, and 430 stays 430.
			weekTimer.timers[groupIndex].minutes = (minutes + 9) / 10 * 10;


			// Set the x pos for all the knobs
			for (GuiWeekTimerKnobView knobView : knobs) {
				if (knobView != null) {
					knobView.setXPosition(x);
				}
			}

			background.postInvalidate(); // This view pos needs to be remade
		}

		//Syncs the knobs with the timer's days field
		public void updateKnobGroup() {
			int dayBits = weekTimer.timers[groupIndex].days;

			// Check all days to see which knobs needs update
			for (int i = 0; i < knobs.length; i++) {
				int day = 1 << i;
				if ((dayBits & day) != 0) {
					// Bit 0 goes on row 7, the bottom line with the last day label, and bit i goes
					// on row i; with timeLineHeight 40 and knob height 20, bit 0 sits at y 260 and
					// bit 1 at y 20.
					if (knobs[i] == null) {
						// Need to be allocated
						int yPos = timeLineHeight * ((day == 1) ? 7 : i) - knobSize.y; // y is shifted up by the knob height
						knobs[i]=new GuiWeekTimerKnobView(GuiWeekTimerView.this, this, yPos, knobSize);
					} else {
						// An existing knob keeps its object and is only refreshed.
						knobs[i].updateKnob();
					}
				} else {
					// Needs to be disposed
					knobs[i]=null;
				}
			}
		}

		/**
		 * Refreshes each present knob without changing which days have knobs, unlike
		 * updateKnobGroup.
		 */
		public void refreshKnobs() {
			for (GuiWeekTimerKnobView knobView : knobs) {
				if (knobView != null) {
					knobView.updateKnob();
				}
			}
		}

		public void freeImages() {
			for (GuiWeekTimerKnobView knobView : knobs) {
				if (knobView != null) {
					knobView.clearBackground();
				}
			}
		}
	}

	/**
	 * Redraws through the background view, whose onDraw also re-syncs the knob groups.
	 */
	protected void postInvalidate() {
		background.postInvalidate();
	}
}
