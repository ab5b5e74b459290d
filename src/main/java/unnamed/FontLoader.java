/*
 * Reads numbered font descriptors from the resources "/fontinN.prop". The constructor probes N =
 * 0, 1, 2 and so on until a file is missing or unreadable, and collects each file's size byte into
 * fontSizes. loadFont then parses one chosen descriptor into lineHeight and charMetrics, and loads
 * its "/fontinN.png" sheet into image. The buffer and stream fields are scratch state shared by
 * both methods.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class FontLoader 
{
	
    public Image image;
	public int[] fontSizes;
    public int fontIndex;
    public int lineHeight;
	public int[][] charMetrics;
	
	private int dataLength;
	private int colCount;
	private byte[] buffer;
	private InputStream stream;
	private int rowCount;
	    	
    public FontLoader()
    {
    	
    	this.fontIndex=0;
    	boolean b=true;
    	//load font sizes
    	while(b)
    	{
    		// fontIndex ends at the first missing or unreadable index, which equals the number of
    		// sizes collected; with no files fontSizes stays null.
    		stream=getClass().getResourceAsStream("/fontin"+this.fontIndex+".prop");
    		this.buffer=new byte[3];
    		if(stream==null)
    		{
    			b=false;
    		}
    		else
    		{
    			try {
    				stream.read(this.buffer);
    			} catch (IOException ex) {
    				this.stream=null;
    				b=false;
    			}
    		}
    		
    		if(stream!=null)
    		{
    			this.fontSizes=append(FontLoader.decodeByte(this.buffer[2]),this.fontSizes);
    		}
    		if(b)
    		{
    			this.fontIndex++;
    		}
    	}
    }

    public final void loadFont(int fontIndex)
    {
    	this.stream=getClass().getResourceAsStream("/fontin"+fontIndex+".prop");
    	// Starts at -1 because the loop also counts the final read that returns -1, so an 8-byte
    	// file ends with dataLength 8.
    	this.dataLength=-1;
    	int n=0;
    	while(n>=0)
    	{
    		try {
    			n=this.stream.read();
    			this.dataLength++;
    		} catch (IOException ex) {
    		}
    	}
    	// The counting pass used up the first stream, so the resource is opened again to parse it
    	// from the start.
    	this.stream = getClass().getResourceAsStream("/fontin"+fontIndex+".prop");
    	this.buffer=new byte[5];
    	
    	if(this.stream==null)
    	{
    		System.out.println("Resource not found");
    	}
    	else
    	{
    		try {
				this.stream.read(this.buffer);
			} catch (IOException ex) {
				this.stream=null;
			}
    	}
    	
    	if(this.stream!=null) 
    	{
    		// Header bytes 2, 3 and 4 hold line height, metric rows and metric columns; every byte
    		// after the 5-byte header is glyph data.
    		this.lineHeight=FontLoader.decodeByte(this.buffer[2]);
    		this.rowCount=FontLoader.decodeByte(this.buffer[3]);
    		this.colCount=FontLoader.decodeByte(this.buffer[4]);
    		this.buffer=new byte[this.dataLength-5];
    		this.charMetrics=new int[this.rowCount][this.colCount];
    		try
    		{
    			this.stream.read(this.buffer);
    		}
    		catch (IOException ex)
    		{
    			this.stream=null;
    		}
    	}        
    	
    	if(this.stream!=null)	
    	{
    		int i=0;
    		// Each glyph takes three bytes, so 35 data bytes give 10 glyphs; charMetrics must have
    		// at least that many rows and 3 columns.
    		for (i=0;i<this.buffer.length/3;i++)
    		{
    			this.charMetrics[i][0]=FontLoader.decodeByte(this.buffer[i*3]);
    			this.charMetrics[i][1]=FontLoader.decodeByte(this.buffer[i*3+1]);
    			this.charMetrics[i][2]=FontLoader.decodeByte(this.buffer[i*3+2]);            	                	
    		}
    	}
    	try
    	{
    		this.image = Image.createImage("/fontin"+fontIndex+".png");
    	}
    	catch (IOException ex) {}
    	this.buffer=null;
    }
    
    /**
     * Masking the high and low nibbles of the sign-extended byte equals b & 0xFF, so -1 decodes to
     * 255.
     */
    private static int decodeByte(byte b)
    {    
    	return b&0xF0|b&0xF;
    }
    
    private static int[] append(int n, int[] a)
    {
    	int[] b=null;
    	if(a==null)
    	{
    		b=new int[1];
    		b[0]=n;
    	}
    	else
    	{
    		b=new int[a.length+1];
    		for(int i=0;i<a.length;i++)
    		{
    			b[i]=a[i];
    		}
    		b[a.length]=n;
    	}
    	return b;
    }
}
