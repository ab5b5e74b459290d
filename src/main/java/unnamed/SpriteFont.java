/*
 * Draws single frames cut from one sprite sheet. Loading reads "/name.png" as the sheet and
 * "/name.img" as a frame table: one count byte, then four bytes per frame. The first two bytes are
 * the frame's x and y offset inside the sheet, and the last two are its width and height. Drawing
 * sets the clip to the frame's rectangle at the target position and draws the whole sheet shifted
 * by the frame offset, so only that frame shows; the caller's clip is restored afterwards. Nothing
 * is drawn unless ready is set.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFont
{
    public boolean ready;
	
    public SpriteFont(String resource)
    {
    	this.ready=false;
    	this.load(resource);
    }
    
    /**
     * Width is byte 2 of the frame's record, read as unsigned; an index past the table returns -1.
     */
    public final int widthOf(int frameIndex)
    {
    	if(frameIndex<this.entries.length)
    	{
    		return SpriteFont.decodeByte(this.entries[frameIndex][2]);
    	}
    	return -1;
    }
    
    public final int heightOf(int frameIndex)
    {
    	if(frameIndex<this.entries.length)
    	{
    		return SpriteFont.decodeByte(this.entries[frameIndex][3]);
    	}
    	return -1;
    }
        
    public final void draw(Graphics g, int frameIndex, int x, int y)
    {
    	this.drawClipped(g, frameIndex, x, y, Graphics.LEFT|Graphics.TOP, -1, -1);
    }
    
    /**
     * clx2 and cly2 are optional right and bottom limits in the same coordinates as x and y. With
     * -1 there is no limit; otherwise the clip is shortened to end there. An anchor outside the
     * five cases draws nothing.
     */
    private void drawClipped(Graphics g, int frameIndex, int x, int y, int anchor, int clx2, int cly2)
    {
		if(!this.ready)
		{
			return;
		}
    	if(frameIndex>=this.entries.length)
		{
			return;
		}    	            	
    	
    	// The caller's clip is saved so it can be put back after the frame is drawn.
    	int px=g.getClipX();
    	int py=g.getClipY();
    	int pw=g.getClipWidth();
    	int ph=g.getClipHeight();
    	    
    	switch(anchor)
    	{
    		case Graphics.LEFT|Graphics.TOP:
    		{
    			g.setClip(x, y, clx2==-1||x+this.widthOf(frameIndex)<=clx2?this.widthOf(frameIndex):clx2-x, cly2==-1||y+this.heightOf(frameIndex)<=cly2?this.heightOf(frameIndex):cly2-y);
    		    g.drawImage(this.sheet, x-SpriteFont.decodeByte(this.entries[frameIndex][0]), y-SpriteFont.decodeByte(this.entries[frameIndex][1]), Graphics.LEFT|Graphics.TOP);    			
    			break;
    		}
    		case Graphics.HCENTER|Graphics.TOP:
    		{
    			// (2x - w) >> 1 is the left edge of a frame centred on x, so x 50 with width 11
    			// gives 44.
    			g.setClip(((2*x)-this.widthOf(frameIndex))>>1, y, clx2==-1||x<=clx2?this.widthOf(frameIndex):clx2-(((2*x)-this.widthOf(frameIndex))>>1), (cly2==-1||y+this.heightOf(frameIndex)<=cly2?this.heightOf(frameIndex):cly2-y));
    		    g.drawImage(this.sheet, (((2*x)-this.widthOf(frameIndex))>>1)-SpriteFont.decodeByte(this.entries[frameIndex][0]), y-SpriteFont.decodeByte(this.entries[frameIndex][1]), Graphics.LEFT|Graphics.TOP);    			
    			break;
    		}
    		case Graphics.VCENTER|Graphics.LEFT:
    		{
    			g.setClip(x, y-(this.heightOf(frameIndex)>>1), clx2==-1||x+this.widthOf(frameIndex)<=clx2?this.widthOf(frameIndex):clx2-x, cly2==-1||y<=cly2?this.heightOf(frameIndex):cly2-(y-(this.heightOf(frameIndex)>>1)));
    		    g.drawImage(this.sheet, x-SpriteFont.decodeByte(this.entries[frameIndex][0]), y-(this.heightOf(frameIndex)>>1)-SpriteFont.decodeByte(this.entries[frameIndex][1]), Graphics.LEFT|Graphics.TOP);    			
    			break;
    		}    		
    		case Graphics.BOTTOM|Graphics.HCENTER:	
    		{
    			// With the bottom anchor the frame's top is y minus its height, so the frame ends
    			// at y.
    			g.setClip(((2*x)-this.widthOf(frameIndex))>>1, y-this.heightOf(frameIndex), clx2==-1||x<=clx2?this.widthOf(frameIndex):clx2-(((2*x)-this.widthOf(frameIndex))>>1), (cly2==-1||y<=cly2?this.heightOf(frameIndex):cly2-y-this.heightOf(frameIndex)));
    		    g.drawImage(this.sheet, (((2*x)-this.widthOf(frameIndex))>>1)-SpriteFont.decodeByte(this.entries[frameIndex][0]), y-this.heightOf(frameIndex)-SpriteFont.decodeByte(this.entries[frameIndex][1]), Graphics.LEFT|Graphics.TOP);    			
    			break;
    		}
    		case Graphics.HCENTER|Graphics.VCENTER:
    		{
    			g.setClip(((2*x)-this.widthOf(frameIndex))>>1, ((2*y)-this.heightOf(frameIndex))>>1, clx2==-1||x<=clx2?this.widthOf(frameIndex):clx2-(((2*x)-this.widthOf(frameIndex))>>1), (cly2==-1||y<=cly2?this.heightOf(frameIndex):cly2-(((2*y)-this.heightOf(frameIndex))>>1)));
    		    g.drawImage(this.sheet, (((2*x)-this.widthOf(frameIndex))>>1)-SpriteFont.decodeByte(this.entries[frameIndex][0]), (((2*y)-this.heightOf(frameIndex))>>1)-SpriteFont.decodeByte(this.entries[frameIndex][1]), Graphics.LEFT|Graphics.TOP);    			
    			break;
    		}    		
    	}    	  
    	g.setClip(px, py, pw, ph);
    }
        
    private int frameCount()
    {
    	if(this.entries==null)
    	{
    		return 0;
    	}
    	return this.entries.length;
    }
    
    private void load(String resource)
    {
    	// A second load of the resource that is already loaded does nothing.
    	if(this.ready&&resource.equals(this.name))
    	{
    		return;
    	}
    	this.sheet = null;
    	try {
    		this.sheet = Image.createImage("/"+resource+".png");
    	} catch (IOException ex) {
    		this.sheet = null;
    	}
    	this.readEntries(resource);
    	// ready needs both the sheet image and at least one frame record.
    	this.ready=this.sheet!=null&&this.frameCount()>0;
    }
    
    private void readEntries(String resource)
    {
    	this.name=resource;
		this.entries=null;
		InputStream stream;
		try
		{
			stream=this.getClass().getResourceAsStream("/"+resource+".img");
			if(stream==null)
			{
				return;
			}
		}
		catch(NullPointerException ex)
		{
			return;
		}
		DataInputStream mds=new DataInputStream(stream);
        try
        {
        	// The unsigned count allows up to 255 frames. If the stream ends early the remaining
        	// records stay zero; if even the count byte is missing, entries stays null and ready
        	// stays false.
        	int records=SpriteFont.decodeByte(mds.readByte());
            this.entries = new byte[records][4];
            for(int id=0; id < records; id++)
            {
                for(int field=0; field < 4; field++)
                {
                    this.entries[id][field] = mds.readByte();
                }                
            }
        }
        catch(IOException ex)
        {
        	ex.printStackTrace();        	
        }
        finally
        {
        	try
        	{
        		mds.close();
        	}
        	catch(IOException ex)
            {
        		ex.printStackTrace();        	
            }
        }
    }

    private static int decodeByte(byte b)
    {    
    	// Equal to b & 0xFF, the byte's unsigned value.
    	return b&0xF0|b&0xF;
    }
       
    private byte[][] entries;
    private String name;
    private Image sheet;
}
