/*
 * Scrolls the owner's scroll view the least amount that brings a target into view: mode 0 targets
 * the text cursor, and modes 1 and 2 the left and right popup anchors stored by showPopup.
 */
package com.talvovia.calculator;

class ScrollToCursorRunnable implements Runnable {
	final BaseCalculatorActivity owner;
	private int mode;
	public ScrollToCursorRunnable(BaseCalculatorActivity owner, int mode) {
		this.owner = owner;
		this.mode = mode;
	}
	@Override
	public void run() {
	   // Only cursor mode waits for a dirty expression layout; popup modes use the stored
	   // coordinates at once.
	   if (mode == 0 && owner.currentExpression != null && owner.currentExpression.isLayoutDirty()) {
		   // try again later
		   owner.scrollView.post(this);
	   }
	   else {
		   int borders[] = new int[2];
		   owner.scrollView.getLocationInWindow(borders);
   
		   int minX = borders[0];
		   int maxX = minX + owner.scrollView.getMeasuredWidth();
		   int minY = borders[1];
		   int maxY = minY + owner.scrollView.getMeasuredHeight();
		   
		   int scrolledX = owner.scrollView.getScrollX();
		   int scrolledY = owner.scrollView.getScrollY();
		   
		   int x1, x2, y1, y2;
		   if (mode == 0) {
			   if (owner.cursorImage == null) // cursor image is released in onDestroy
				   return;
			   int pos[] = new int[2];
			   owner.cursorImage.getLocationInWindow(pos);
			   x1 = pos[0];
			   x2 = x1 + owner.cursorImage.getMeasuredWidth();
			   y1 = pos[1];
			   y2 = y1 + owner.cursorImage.getMeasuredHeight();
		   } else {
			   // Popup modes do nothing without a selection.
			   if (owner.selectedLayout == null)
				   return;
			   if (mode == 1) {
				   x1 = (int) owner.leftPopupX;
				   y1 = (int) owner.leftPopupY;
			   } else {
				   x1 = (int) owner.rightPopupX;
				   y1 = (int) owner.rightPopupY;
			   }
			   x2 = x1 + owner.popupWidth;
			   // The popup target is one pixel tall, so only its top edge has to be visible.
			   y2 = y1 + 1;
		   }
   
		   // scroll as necessary, but don't center -
		   // just scroll minimum necessary to fully see selected element
		   int scrollToX = scrolledX;
		   // Example: the view spans x 0 to 480 and the target ends at 520, so scrollX grows by
		   // 40; a target starting at -30 would shrink it by 30.
		   if (x2 > maxX)
			   scrollToX += x2 - maxX;
		   if (x1 < minX)
			   scrollToX -= minX - x1;
		   int scrollToY = scrolledY;
		   if (y2 > maxY)
			   scrollToY += y2 - maxY;
		   if (y1 < minY)
			   scrollToY -= minY - y1;
		   // No scroll call is made when the target already fits.
		   if (scrollToX != scrolledX || scrollToY != scrolledY) {
			   owner.scrollView.scrollToPosition(scrollToX,
					   scrollToY);
		   }
	   }
	}
}
