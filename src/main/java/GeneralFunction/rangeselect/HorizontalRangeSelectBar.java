/*
 * Draws a two-pointer horizontal range selector inside a given container and turns drags on a
 * touch-area Button into snapped selections. The constructor inflates the layout, sizes the
 * pointers, labels and bars from the container's current size, and places both pointers from
 * 0-based initial values. Positions are kept as pixel left edges snapped to a grid of stepWidth,
 * and the helper methods convert between finger x, these pixel positions and 1-based values.
 * During a gesture, ACTION_DOWN picks the active pointer, ACTION_MOVE moves it and the highlighted
 * bar, and ACTION_UP reports a 0-based value to the listener and clears the active pointer.
 */
package GeneralFunction.rangeselect;

import GeneralFunction.DisplayUtil;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.abilitycorp.Pocket360.R;

public class HorizontalRangeSelectBar {
	private LinearLayout startPointer = null;
	private LinearLayout endPointer = null;
	private TextView startLabel = null;
	private TextView endLabel = null;
	private LinearLayout selectRangeBg = null;
	private LinearLayout selectRangeBar = null;
	/**
	 * Despite the names, startIndex and endIndex hold pixel left margins of the pointers, snapped
	 * to multiples of stepWidth, not value indices.
	 */
	private int startIndex = 0;
	private int endIndex = 0;
	private Button touchArea = null;
	private ViewGroup container = null;
	private int positionCount = 2;
	private int selectedSpan = 1;
	
	/**
	 * Pixels a pointer's left edge can travel, which is the container width minus one label width.
	 */
	private int travelLength = 0;
	private float stepWidth = 0;  //pixel
	
	private int containerWidth = 0;
	private int containerHeight = 0;
	
	/**
	 * Vertical bands, as fractions of container height: start label 0 to 0.3, pointers 0.3 to 0.7,
	 * end label 0.7 to 1.0, and a 0.1-high bar centred in the pointer band.
	 */
	private float pointerRatio = (float)0.4;  	//ratio to container 
	private float labelHeightRatio = (1 - pointerRatio) / 2;
	private float barHeightRatio = pointerRatio * (float)0.25;
	
	private int pointerWidth = 0;
	private int labelWidth = 0;
	
	/**
	 * Never changed in the shown code, so labels stay invisible, labelWidth equals pointerWidth,
	 * and every offset computed below is zero.
	 */
	private boolean labelsHidden = true;

	private int activePointer = 0;	//0:none 1:start 2:end	
	
	// Callback: value is 0-based
	private RangeSelectListener selectionListener;
	
	// Callback for intercepting touch events in the actual Button view
	private RangeTouchInterceptor touchInterceptor;  
	
	public interface RangeSelectListener {
		/**
		 * 
		 * @param pointerIndex 1=start, 2=end, 0=none
		 * @param value 0-based value of that pointer
		 */
		public void onRangeChanged(int pointerIndex, int value);
	}
	
	public interface RangeTouchInterceptor {
		/**
		 *
		 * @param activePointer Internal code, 1=start, 2=end, 0=none
		 * @param activeValue 0-based value  corresponding to the active pointer
		 * @param event Touch event
		 * @return true=Event is intercepted, no further handling. false=no intercept 
		 */
		public boolean onTouchIntercept(int activePointer, int activeValue, MotionEvent event);
	}
	
	public void setSelectionListener(RangeSelectListener listener) {
		this.selectionListener = listener;
	}
	
	public void setTouchInterceptor(RangeTouchInterceptor interceptor) {
		this.touchInterceptor = interceptor;
	}
	
	/**
	 * 
	 * @param append container the bar is added to
	 * @param initialStartValue start preselected value
	 * @param initialEndValue end preselected value
	 */
	public HorizontalRangeSelectBar(Context activityContext, ViewGroup append, boolean touchEnabled, int positionCount, int selectedSpan, int initialStartValue, int initialEndValue, boolean startPointerActive) {				
		this.container = append;
		this.positionCount = positionCount;
		this.selectedSpan = selectedSpan;
		
		// getWidth and getHeight return 0 before the container has been laid out, so construct the
		// bar only after layout, or every size below collapses to zero.
		containerWidth = this.container.getWidth();
		containerHeight = this.container.getHeight();
		
		LayoutInflater inflater = LayoutInflater.from(activityContext);
		View barView = inflater.inflate(R.layout.style_horizontal_scroll_range_select_bar, null);
		container.addView(barView);
		
		BitmapFactory.Options option = new BitmapFactory.Options();
		// Only reads the drawable's pixel size without allocating a bitmap, so the pointer keeps
		// the image's aspect ratio.
		option.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(activityContext.getResources(), R.drawable.setting_submenu_select, option);
		int h = option.outHeight;
		int w = option.outWidth;
		
		startPointer = (LinearLayout)barView.findViewById(R.id.horizontal_scroll_style_start_pointer);
		ViewGroup.LayoutParams pointerLy  = startPointer.getLayoutParams();
		// Pointer height is 0.4 of the container height and width scales with it; for example
		// height 100 and a 40x60 image give 40 high by 26 wide.
		pointerLy.width = (int) ((pointerRatio * containerHeight / h) * w);
		pointerLy.height = (int) (pointerRatio * containerHeight);
		startPointer.setLayoutParams(pointerLy);
		endPointer = (LinearLayout)barView.findViewById(R.id.horizontal_scroll_style_end_pointer);
		pointerLy  = endPointer.getLayoutParams();
		pointerLy.width = (int) ((pointerRatio * containerHeight / h) * w);
		pointerLy.height = (int) (pointerRatio * containerHeight);
		endPointer.setLayoutParams(pointerLy);
		if (startPointerActive) {
			startPointer.setBackgroundResource(R.drawable.setting_submenu_select);
			endPointer.setBackgroundResource(R.drawable.setting_submenu_unselect);
		} else if (!startPointerActive) {
			startPointer.setBackgroundResource(R.drawable.setting_submenu_unselect);
			endPointer.setBackgroundResource(R.drawable.setting_submenu_select);
		}
		pointerWidth = pointerLy.width;
		
		startLabel = (TextView)barView.findViewById(R.id.horizontal_scroll_style_start_label);
		ViewGroup.LayoutParams labelLy = startLabel.getLayoutParams();
		labelLy.height = (int) (labelHeightRatio * containerHeight);
		labelLy.width = 4 * pointerWidth;			
		// Text size comes from one fifth of the container height in pixels, converted by
		// DisplayUtil.
		startLabel.setTextSize(DisplayUtil.pxToSp(activityContext, (int)(containerHeight / 5)));
		endLabel = (TextView)barView.findViewById(R.id.horizontal_scroll_style_end_label);
		labelLy = endLabel.getLayoutParams();
		labelLy.height = (int) (labelHeightRatio * containerHeight);				
		labelLy.width = 4 * pointerWidth;	
		endLabel.setTextSize(DisplayUtil.pxToSp(activityContext, (int)(containerHeight / 5)));
		if (labelsHidden) {
			startLabel.setVisibility(View.INVISIBLE);
			endLabel.setVisibility(View.INVISIBLE);		
			labelWidth = pointerWidth;
		} else {
			labelWidth = labelLy.width; 
		}
					
		travelLength = containerWidth - labelWidth;
		// With width 500, pointer 20, 5 positions and span 1, travelLength is 480 and stepWidth
		// 120; span 2 gives 240, so pointers snap only to values 1, 3 and 5.
		stepWidth = (int)(((float)selectedSpan * travelLength / (positionCount - 1)));
		// The initial values are 0-based, so 1 is added before the 1-based conversion; with the
		// numbers above, 0-based value 2 gives x 250, which snaps to left edge 240.
		float xs = valueToX(initialStartValue + 1);
		float xe = valueToX(initialEndValue + 1);		
		startIndex = xToIndex(xs);
		setPointerLeft(startPointer, startIndex); 
		endIndex = xToIndex(xe);
		setPointerLeft(endPointer, endIndex);
		
		setLabelLeft(startLabel, clampX(xs));		
		startLabel.setText(xToValue(xs) + "");
		setLabelLeft(endLabel, clampX(xe));				
		endLabel.setText(xToValue(xe) + "");
		
		selectRangeBar = (LinearLayout)barView.findViewById(R.id.horizontal_scroll_style_select_range_bar);
		ViewGroup.LayoutParams barLayoutParams = selectRangeBar.getLayoutParams();
		// The height is set on the live params object before setBarSpan copies those params, so
		// the new height survives the rebuild.
		barLayoutParams.height = (int) (barHeightRatio * containerHeight);
		setBarSpan(selectRangeBar, startIndex, endIndex);
		
		selectRangeBg = (LinearLayout)barView.findViewById(R.id.horizontal_scroll_style_select_range_bg);
		barLayoutParams = selectRangeBg.getLayoutParams();
		barLayoutParams.height = (int) (barHeightRatio * containerHeight);
		int bgStartX = 0;
		int bgEndX = containerWidth;
		// xToIndex clamps to the end positions, giving 0 and travelLength, so the background runs
		// from the leftmost to the rightmost pointer centre.
		int leftToX = xToIndex(bgStartX);
		int rightToX = xToIndex(bgEndX);
		setBarSpan(selectRangeBg, leftToX, rightToX);
		
		touchArea = (Button)barView.findViewById(R.id.horizontal_scroll_style_touch_area);	
		if (touchEnabled)	{	
			touchArea.setOnTouchListener(new View.OnTouchListener() {							
				@Override
				public boolean onTouch(View v, MotionEvent event) {	
												
					float x = event.getX();
					float y = event.getY();
					float minSpan = stepWidth;
					if (activePointer == 1) {
						// Keeps the dragged pointer at least one step from the other; with end at
						// 240, x 250, and a finger at 200, x becomes 130 and snaps to 120.
						if (indexToX(endIndex) - x < minSpan) {
							x = indexToX(endIndex) - minSpan;
						}
					} else if (activePointer == 2) {
						if (x - indexToX(startIndex) < minSpan) {
							x = indexToX(startIndex) + minSpan;
						}
					}
					
					// The interceptor gets the 0-based value under the clamped x; returning false
					// leaves the event to the Button's own handling as well.
					if (touchInterceptor != null && touchInterceptor.onTouchIntercept(activePointer, xToValue(x) - 1, event)) {
						
						return false;
					}
										
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// activePointer is 0 after the previous ACTION_UP, so the clamp above does
						// not apply to this down event.
						activePointer = hitPointer(x, y);
											
						if (activePointer == 1) {
							startPointer.setBackgroundResource(R.drawable.setting_submenu_select);
							endPointer.setBackgroundResource(R.drawable.setting_submenu_unselect);
						} else if (activePointer == 2) {
							startPointer.setBackgroundResource(R.drawable.setting_submenu_unselect);
							endPointer.setBackgroundResource(R.drawable.setting_submenu_select);
						}
											
					} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
															
						if (activePointer == 1) {
							
							startIndex = xToIndex(x);
							setPointerLeft(startPointer, startIndex);
							setBarSpan(selectRangeBar, startIndex, endIndex);
							
							setLabelLeft(startLabel, clampX(x));
							startLabel.setText(xToValue(x) + "");
							
						} else if (activePointer == 2) {
							
							endIndex = xToIndex(x);
							setPointerLeft(endPointer, endIndex);
							setBarSpan(selectRangeBar, startIndex, endIndex);					
							
							setLabelLeft(endLabel, clampX(x));
							endLabel.setText(xToValue(x) + "");
													
						}
						
					} else if (event.getAction() == MotionEvent.ACTION_UP) {						
						
						if (activePointer == 1) {	
							// indexToValue gives a 1-based value, so 1 is subtracted to report it
							// 0-based.
							if (selectionListener != null) selectionListener.onRangeChanged(1, indexToValue(startIndex) - 1);
						} else if (activePointer == 2) {
							if (selectionListener != null) selectionListener.onRangeChanged(2, indexToValue(endIndex) - 1);
						} else {
							if (selectionListener != null) selectionListener.onRangeChanged(0, 0);
						}
						
						activePointer = 0;
					}					
				
					return false;
				}			
			});	
		}
	}
	
	
	private int hitPointer(float x, float y) {
		int pointer = 2;
		
		// Integer division makes the range even, e.g. pointerWidth 25 gives 24; distances are
		// compared in pixels between snapped positions.
		int hitRange = (int)(pointerWidth / 2) * 2;
		int upHalfRange = containerHeight / 2;
		
		int hitIndex = xToIndex(x);
		
		if (Math.abs(hitIndex - startIndex) < hitRange) {		
			
			if (Math.abs(hitIndex - endIndex) < hitRange) {					
				
				// different handling by y	
				
				if (y > upHalfRange) {
					pointer = 2;
				} else {
					pointer = 1;
				}
				
			} else {
				pointer = 1;
			}											
		} else if (Math.abs(hitIndex - endIndex) < hitRange) {
			pointer = 2;
		} else {
			// 0 means no pointer, so later move events change nothing and ACTION_UP reports (0,
			// 0).
			pointer = 0;
		}
		
		return pointer;
	}
	
	private float indexToX(int index) {
		int offset = (labelWidth - pointerWidth) / 2;
		
		// Returns the pointer's centre x, since the left edge is shifted by half a label width.
		return index - offset + labelWidth / 2;
	}
	
	private int xToIndex(float x) {
		
		int offset = (labelWidth - pointerWidth) / 2;
		
		int index;
		if (x < labelWidth / 2) {
			index = offset;
		} else if (x > (containerWidth - labelWidth / 2)) {
			index = containerWidth - labelWidth + offset;
		} else {
			// Truncating and multiplying back snaps x down to the grid; x 250 with half width 10
			// and step 120 gives 2, then 240.
			index = (int) ((x - labelWidth / 2) / (stepWidth));
			index *= (stepWidth);
			index += offset;    		
		}
	
		return index;
	}
	
	private void setPointerLeft(LinearLayout pointer, int left) {
		ViewGroup.MarginLayoutParams pointerp = new ViewGroup.MarginLayoutParams(pointer.getLayoutParams());
		
		// The top margin places the pointer just below the start label band; params are rebuilt as
		// RelativeLayout params that keep the copied size.
		pointerp.setMargins(left, 
				(int)(labelHeightRatio * containerHeight),
				0, 
				0);
		
		RelativeLayout.LayoutParams newPointerl = new RelativeLayout.LayoutParams(pointerp);
		pointer.setLayoutParams(newPointerl);			
	}
	
	private int xToValue(float x) {  //return 1-base display value
		return indexToValue((int) (float)xToIndex(x));
	}
	
	private int indexToValue(int index) {		
		int offset = (labelWidth - pointerWidth) / 2;
		
		// Maps a pixel edge back to a 1-based value by scaling over travelLength; edge 240 with 5
		// positions and travel 480 gives 3.49, which truncates to 3.
		return (int)(((float)index - offset) * positionCount / (travelLength + 1) + 1.0F);
	}
	
	private float valueToX(int value) {  //input: 1-based
		int offset = (labelWidth - pointerWidth) / 2;
		
		// Integer arithmetic, so positionCount must exceed 1 or this divides by zero.
		return indexToX(offset + travelLength * (value - 1) / (positionCount - 1));
	}
	
	//return left x for label  
	private int clampX(float x) {
				
		int lx;
		
		// Centres the label on x but keeps it inside the container at both ends.
		if (x < labelWidth / 2) {
			lx = 0;
		} else if (x > (containerWidth - labelWidth / 2)) {
			lx = containerWidth - labelWidth;
		} else {
			lx = (int)(x - labelWidth / 2);    		
		}	
		
		return lx;
	}
	
	private void setLabelLeft(TextView label, int left) {
		ViewGroup.MarginLayoutParams labelp = new ViewGroup.MarginLayoutParams(label.getLayoutParams());
		
		// The end label sits below the pointer band at 0.7 of the height, and the start label sits
		// at the top.
		if (label.equals(endLabel)) {
			labelp.setMargins(left, 
					(int)(containerHeight * (pointerRatio + labelHeightRatio)),
					0, 
					0);
		} else {
			labelp.setMargins(left, 0, 0, 0);
		}
		
		RelativeLayout.LayoutParams newLabell = new RelativeLayout.LayoutParams(labelp);
		label.setLayoutParams(newLabell);			
	}
	
	private void setBarSpan(LinearLayout bar, int left, int rightPx) {
		ViewGroup.MarginLayoutParams barp = new ViewGroup.MarginLayoutParams(bar.getLayoutParams());
		
		// Starting at half a pointer width puts the bar's ends at pointer centres; the top works
		// out to 0.45 of the height, centring the bar in the pointer band.
		barp.setMargins(pointerWidth / 2 + left, 
				(int)(containerHeight * (1 - pointerRatio - labelHeightRatio + (pointerRatio - barHeightRatio) / 2)),
				0, 
				0);
		
		RelativeLayout.LayoutParams newBarl = new RelativeLayout.LayoutParams(barp);
		newBarl.width = rightPx - left;
		bar.setLayoutParams(newBarl);			
	}
}
