/*
 * Shows a scrollable list of byte-encoded text rows in the parent canvas's back buffer.
 * Construction measures each row's wrapped height, finds the rows that fit the view, paints them
 * and sets the canvas scrollbar values. Afterwards scroll moves the highlighted row by one and
 * slides the window when the selection leaves it, while step jumps a whole window. firstVisible,
 * lastVisible and selected are the window state that render reads, and each move ends with a
 * repaint and paintScrollbar.
 */
package unnamed;

public final class ListView
{
	public ListView(GameCanvas parent, byte[][] strs, int step, int listTop, int listBottom, int listRight)
	{
		this.context=parent;
		this.rows=strs;
		this.setBounds(this.context.leftMargin, step, listTop, listBottom, listRight);
		this.layout();
	}

	public ListView(GameCanvas parent, byte[][] strs, int step, int listTop, int listBottom, int listRight, byte[] labels, int maxLabels)
	{
		this.context=parent;
		this.rows=strs;
		this.hasLabels=1;
		this.labels=labels;
		this.labelX=this.context.leftMargin;
		// Moves the text column right by maxLabels line heights to leave room for each row's
		// number, which is drawn at labelX.
		this.setBounds(this.context.leftMargin+maxLabels*this.context.firstFont.lineHeight, step, listTop, listBottom, listRight);
		this.layout();
	}

	/**
	 * Only listLeft and listTop (through drawY) keep the caller's values; gap, startY, viewHeight
	 * and right end up taken from the canvas's cellSpacing, headerHeight, listBottom and
	 * listRight.
	 */
	private void setBounds(int listLeft, int step, int listTop, int listBottom, int listRight)
	{
		this.context.contentHeight=0;
		this.drawY=listTop;
		this.left=listLeft;
		this.gap=step;
		this.startY=listTop;
		this.viewHeight=listBottom;
		this.right=listRight;
		this.left=listLeft;
		this.gap=this.context.cellSpacing;
		this.startY=this.context.headerHeight+this.context.cellSpacing;
		this.viewHeight=this.context.listBottom-this.context.cellSpacing;
		this.right=this.context.listRight;
	}

	private void layout()
	{
		this.rowHeights=new int[this.rows.length];
		this.totalHeight=0;
		for(int r=0; r < this.rowHeights.length; r++)
		{
			// A row's height is its wrapped line count times the font line height, with
			// minRowHeight as the floor.
			this.rowHeights[r]=this.context.firstRenderer.wrapLineBytes(this.rows[r], this.right, this.marginLeft+this.left)*this.context.firstFont.lineHeight;
			if(this.rowHeights[r] < this.minRowHeight)
			{
				this.rowHeights[r]=this.minRowHeight;
			}
			this.totalHeight+=this.rowHeights[r];
		}
		// In loadMode 1 every row is forced to three lines; totalHeight still holds the measured
		// sum.
		if(this.context.loadMode==1)
		{
			this.context.contentHeight=0;
			for(int r=0; r < this.rowHeights.length; r++)
			{
				this.rowHeights[r]=3*this.context.firstFont.lineHeight;
			}
		}
		// Every row is sized by the first row's height, so the list needs at least one row; 5 rows
		// of 36 with left 10 give 230.
		this.context.contentHeight=this.rowHeights.length*(this.rowHeights[0]+this.left);
		this.firstVisible=0;
		this.computeVisible();
		this.context.scrollOffset=0;
		// This is the thumb step per row: listBottom 200 over 7 rows gives 28. It is at least 1.
		this.context.scrollExtent=this.context.listBottom/this.rowHeights.length;
		if(this.context.scrollExtent==0) this.context.scrollExtent=1;
		this.render();
		this.context.paintScrollbar();
	}

	private void render()
	{
		System.out.println("Список выведен.tp="+this.firstVisible+"t="+this.selected+" kp="+this.lastVisible+" h4="+this.scrollOffset);
		this.context.backGraphics.setColor(149, 144, 134);
		this.context.backGraphics.fillRect(0, this.context.headerHeight, this.context.width, this.context.listBottom);
		this.context.backGraphics.setColor(189, 189, 189);
		this.drawY=this.startY;
		for(int r=this.firstVisible; r < this.lastVisible+1; r++)
		{
			if(this.context.state>1)
			{
				if(r==this.selected)
				{
					this.context.backGraphics.setColor(196, 237, 143);
					// The selected row gets an outer band padded by gap/2 above and below, then an
					// inner band padded by gap/4, and its text is drawn with the second renderer.
					this.context.backGraphics.fillRect(0, this.drawY-this.gap/2, this.context.width, this.rowHeights[r]+this.gap/2*2);
					this.context.backGraphics.setColor(129, 216, 16);
					this.context.backGraphics.fillRect(0, this.drawY-this.gap/4, this.context.width, this.rowHeights[r]+this.gap/4*2);
					this.context.secondRenderer.drawBytes(this.rows[r], this.context.backBuffer, 0, this.drawY, 0, this.left+this.marginLeft, this.right, this.drawY+this.rowHeights[r]+this.gap);
				}
				else
				{
					this.context.firstRenderer.drawBytes(this.rows[r], this.context.backBuffer, 0, this.drawY, 0, this.left+this.marginLeft, this.right, this.drawY+this.rowHeights[r]+this.gap);
				}
			}
			else if(this.context.state==1)
			{
				// State 1 centres the block vertically: listBottom 200, contentHeight 120 and
				// startY 20 give an offset of 30; taller content is clamped to 0.
				int yOffset=(this.context.listBottom-this.context.contentHeight-this.startY)/2;
				if(yOffset<0) yOffset=0;
				if(r==this.selected)
				{
					this.context.backGraphics.setColor(196, 237, 143);
					this.context.backGraphics.fillRect(0, this.drawY-this.gap/2+yOffset, this.context.width, this.rowHeights[r]+this.gap/2*2);
					this.context.backGraphics.setColor(129, 216, 16);
					this.context.backGraphics.fillRect(0, this.drawY-this.gap/4+yOffset, this.context.width, this.rowHeights[r]+this.gap/4*2);
					this.context.secondRenderer.drawBytes(this.rows[r], this.context.backBuffer, 1, this.drawY+yOffset, 0, this.left+this.marginLeft, this.right, this.drawY+this.rowHeights[r]+this.gap+yOffset);
				}
				else
				{
					this.context.firstRenderer.drawBytes(this.rows[r], this.context.backBuffer, 1, this.drawY+yOffset, 0, this.left+this.marginLeft, this.right, this.drawY+this.rowHeights[r]+this.gap+yOffset);
				}
			}
			if(this.hasLabels==1)
			{
				// The label byte is shown as its unsigned number, with one box around the label
				// column and one around the text column.
				this.context.firstRenderer.drawText(""+TextRenderer.unsignedByte(this.labels[r]), this.context.backBuffer, 0, this.drawY, 0, this.labelX, this.right, this.drawY+this.rowHeights[r]+this.gap);
				this.context.backGraphics.setColor(204, 204, 204);
				this.context.backGraphics.drawRect(this.labelX-this.labelX/2, this.drawY-this.gap/2, this.left-this.labelX, this.rowHeights[r]+this.gap);
				this.context.backGraphics.drawRect(this.left-this.labelX/2, this.drawY-this.gap/2, this.right-this.left+this.labelX/2, this.rowHeights[r]+this.gap);
				this.context.backGraphics.setColor(255, 255, 255);
			}
			this.drawY=this.drawY+this.rowHeights[r]+this.gap;
		}
		this.context.backGraphics.setColor(255, 255, 255);
		this.context.paintScrollbar();
	}

	private void computeVisible()
	{
		// Resets the selection to the top, then counts rows from index 0 while their heights plus
		// gap fit in viewHeight. With viewHeight 100, rows of 30 and gap 5, the sums 35 and 70 fit
		// but 105 does not, so lastVisible becomes 1. firstVisible is only changed here for a
		// single-row list.
		this.selected=0;
		this.lastVisible=this.selected;
		int i=0;
		int h=0;
		while(h+this.rowHeights[i]+this.gap<=this.viewHeight)
		{
			h=h+this.rowHeights[i]+this.gap;
			if(i<this.rowHeights.length-1) i++;
			if(i==this.rowHeights.length-1) break;
		}
		this.lastVisible=i;
		if(h+this.rowHeights[i]+this.gap>this.viewHeight) this.lastVisible--;
		if(this.rowHeights.length==1)
		{
			this.firstVisible=0;
			this.lastVisible=0;
		}
	}

	public final void step(int direction)
	{
		// Direction 1 makes the row after the window first and selected before calling scroll(1).
		// Direction 2 makes the row before the window last and selected before calling scroll(2),
		// and once firstVisible is 0 the window is rebuilt from the top.
		if(direction==1)
		{
			if(this.lastVisible>=this.rowHeights.length-1) return;
			this.firstVisible=this.lastVisible+1;
			this.selected=this.lastVisible+1;
			this.scroll(direction);
		}
		else if(direction==2)
		{
			if(this.lastVisible>=this.rowHeights.length) return;
			this.lastVisible=this.firstVisible-1;
			this.selected=this.firstVisible-1;
			this.scroll(direction);
			if(this.firstVisible!=0) return;
			this.computeVisible();
			this.scroll(1);
		}
	}

	public final void scroll(int direction)
	{
		if(direction==2)
		{
			// Inside the window only the selection moves. Past its end the window grows by one
			// row, and its new start comes from summing heights backwards from the last row until
			// viewHeight is exceeded; scrollOffset keeps the height used.
			if(this.selected<this.lastVisible) this.selected++;
			else if(this.lastVisible<this.rowHeights.length-1)
			{
				this.lastVisible++;
				this.selected++;
				int m=this.lastVisible;
				this.scrollOffset=0;
				while(this.scrollOffset+this.rowHeights[m]+this.gap<=this.viewHeight)
				{
					this.scrollOffset=this.scrollOffset+this.rowHeights[m]+this.gap;
					if(--m==-1) break;
				}
				this.firstVisible=m+1;
				// Up to three following rows are then added while they still fit in the remaining
				// height.
				for(this.slotIndex=0; this.slotIndex < 3; this.slotIndex++)
				{
					if(this.lastVisible<this.rowHeights.length-1)
					{
						if(this.scrollOffset+this.rowHeights[this.lastVisible+1]+this.gap<=this.viewHeight)
						{
							this.lastVisible++;
							this.scrollOffset=this.scrollOffset+this.rowHeights[this.lastVisible]+this.gap;
						}
					}
				}
			}
		}
		if(direction==1)
		{
			// Moving up mirrors the downward case: heights are summed forward from the new first
			// row to set lastVisible, then up to three earlier rows are added if they fit.
			if(this.selected>this.firstVisible) this.selected--;
			else if(this.firstVisible>0)
			{
				this.firstVisible--;
				this.selected--;
				int m=this.firstVisible;
				int h=0;
				while(h+this.rowHeights[m]+this.gap<=this.viewHeight)
				{
					h=h+this.rowHeights[m]+this.gap;
					if(m<this.rowHeights.length-1) m++;
					if(m==this.rowHeights.length-1) break;
				}
				this.lastVisible=m-1;
				for(this.slotIndex=0; this.slotIndex < 3; this.slotIndex++)
				{
					if(this.firstVisible>0)
					{
						if(h+this.rowHeights[this.firstVisible-1]+this.gap<=this.viewHeight)
						{
							this.firstVisible--;
							h=h+this.rowHeights[this.firstVisible]+this.gap;
						}
					}
				}
			}
		}
		this.render();
		// Thumb position is the selected index times the per-row step, so row 3 with step 28 gives
		// 84.
		this.context.scrollOffset=this.selected*this.context.scrollExtent;
		System.out.println("s="+this.context.contentHeight+"s2="+this.context.scrollOffset+"s21+"+this.context.scrollExtent);
		this.context.paintScrollbar();
	}

	public int[] rowHeights;
	public int totalHeight;
	public int firstVisible;
	public int lastVisible;
	public int selected;
	/**
	 * Holds the height used by the window during a downward slide; this is separate from the
	 * canvas's scrollOffset.
	 */
	public int scrollOffset;
	public int drawY;
	public GameCanvas context;
	public int left;
	public int right;
	public int gap;
	public byte[][] rows;
	public int startY;
	public int viewHeight;
	public int slotIndex;
	public int marginLeft;
	public int minRowHeight;
	public byte[] labels;
	public int hasLabels;
	public int labelX;
}
