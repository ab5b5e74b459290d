/*
 * Shows one block of text, given as bytes (mode 0) or as a String (mode 1), inside a rectangle of
 * the canvas back buffer, and scrolls it by whole lines. Each constructor counts the wrapped
 * lines, sets the canvas scrollbar values and paints. adjust then moves scrollRow and repaints.
 */
package unnamed;

public final class TextBlock
{
	public TextBlock(byte[] str, GameCanvas parent, int left, int step, int top, int height, int maxSpan, int right)
	{
		this.left=left;
		this.top=top;
		this.height=height;
		this.maxSpan=maxSpan;
		this.right=right;
		this.mode=0;
		this.context=parent;
		this.data=str;
		this.rowCount=this.context.firstRenderer.countLines(this.data,right,left);
		this.context.contentHeight=this.rowCount*this.context.firstFont.lineHeight;
		// Thumb size is the visible share of the content scaled to height, so height 100 over 400
		// pixels of text gives 25. The text must wrap to at least one line because contentHeight
		// is the divisor.
		this.context.scrollOffset=this.scrollRow*this.context.firstFont.lineHeight*height/this.context.contentHeight;
		this.context.scrollExtent=height*height/this.context.contentHeight;
		this.render();
	}

	public TextBlock(String str, GameCanvas parent, int left, int top, int height, int maxSpan, int right)
	{
		this.left=left;
		this.top=top;
		this.height=height;
		this.maxSpan=maxSpan;
		this.right=right;
		this.mode=1;
		this.context=parent;
		this.text=str;
		this.rowCount=this.context.firstRenderer.countStringLines(this.text, right, left);
		this.context.contentHeight=this.rowCount*this.context.firstFont.lineHeight;
		this.context.scrollOffset=this.scrollRow*this.context.firstFont.lineHeight*height/this.context.contentHeight;
		this.context.scrollExtent=height*height/this.context.contentHeight;
		this.render();
	}

	public final void adjust(int directionKey)
	{
		this.context.contentHeight=this.rowCount*this.context.firstFont.lineHeight;
		this.context.scrollOffset=this.scrollRow*this.context.firstFont.lineHeight*this.maxSpan/this.context.contentHeight;
		this.context.scrollExtent=this.maxSpan*this.maxSpan/this.context.contentHeight;
		if(directionKey==2)
		{
			// Scrolling goes on until the last line passes the bottom by one row: 10 lines with 5
			// visible stop at scrollRow 6.
			if(this.scrollRow<this.rowCount-this.height/this.context.firstFont.lineHeight+1) this.scrollRow++;
			System.out.println(""+this.rowCount+" "+this.scrollRow);
		}
		if(directionKey==1&&this.scrollRow>0) this.scrollRow--;
		this.context.scrollOffset=this.scrollRow*this.context.firstFont.lineHeight*this.maxSpan/this.context.contentHeight;
		// Keeps the thumb inside maxSpan, the track length adjust uses in place of height.
		if(this.context.scrollExtent+this.context.scrollOffset>this.maxSpan) this.context.scrollOffset=this.maxSpan-this.context.scrollExtent;
		this.render();
	}

	private void render()
	{
		this.context.backGraphics.setColor(149, 144, 134);
		// Clears only the block's rectangle, then draws from scrollRow onward.
		this.context.backGraphics.fillRect(this.left, this.top, this.right-this.left, this.height);
		if(this.mode==0) this.context.firstRenderer.drawBytes(this.data, this.context.backBuffer, 0, this.top, this.scrollRow, this.left, this.right, this.top+this.height);
		if(this.mode==1) this.context.firstRenderer.drawText(this.text, this.context.backBuffer, 0, this.top, this.scrollRow, this.left, this.right, this.top+this.height);
		this.context.paintScrollbar();
	}

	public int mode;
	public GameCanvas context;
	public int left;
	public int right;
	public byte[] data;
	public int scrollRow;
	public int top;
	public int height;
	public String text;
	public int rowCount;
	public int maxSpan;
}
