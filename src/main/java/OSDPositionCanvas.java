import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * Draw the OSD area and the boxes of the OSD parameters.
 * Allows to graphically update position of OSD parameters.
 * <br>
 * 0,0 is top left, x goes right, y goes down.
 */
public class OSDPositionCanvas extends Canvas
{
  /**
   * x position of the OSD that moves (box in red)
   */
  int x=0;
  /**
   * y position of the OSD that moves (box in red)
   */
  int y=0;
  /**
   * width of the OSD that moves (box in red)
   */
  int w=0;
  /**
   * height of the OSD that moves (box in red)
   */
  int h=0;
  /**
   * interactive LCD width, including 2 borders
   */
  int lcdw=362;
  /**
   * interactive LCD height, including 2 borders
   */
  int lcdh=242;
  /**
   * width of the area cleared on each paint.
   */
  static final int MAXW=500;
  /**
   * idem width, for height.
   */
  static final int MAXH=400;
  /**
   * number of OSD parameters (boxes) to draw. Draw fixed and OSD moving.
   */
  int nb;
  /**
   * OSD parameters index of the OSD box that moves (always red coloured)
   */
  int ibx;
  /**
   * All the current OSD parameters. x,y,w,h for every box in this indexes: 0:x 1:y 2:w 3:h.
   */
  int boxes[][];

  public Dimension getMinimumSize() { return new Dimension (lcdw,lcdh); }

  /**
   * Define OSD parameters (boxes). Can be static or moving box.
   * @param nb number of OSD parameters to handle
   * @param boxes all the position values for the boxes. x,y,w,h of every box
   */
  public void setBoxes (int nb,int boxes[][])
  {
    this.nb=nb;
    this.boxes=boxes;
    // The array is kept by reference, so updatePosition and updateBox write into the caller's
    // array.
    repaint();
  }
  /**
   * Set the effective size of the interactive LCD
   * @param lcdw LCD full width
   * @param lcdh LCD full height
   */
  public void setLCDSize (int lcdw,int lcdh)
  {
    // Adds room for the two border lines, so a 360x240 LCD gives the default 362x242.
    this.lcdw=lcdw+2;
    this.lcdh=lcdh+2;
    repaint();
  }

  /**
   * Update he position of the OSD parameter that has moved. Ok to give old position even the same, doesn't care.
   * @param ibx OSD parameter index to move
   * @param x new x1
   * @param y new y1
   * @param w width w
   * @param h height h
   */
  public void updatePosition (int ibx,int x,int y,int w,int h)
  {
      boxes[ibx][0]=x;
      boxes[ibx][1]=y;
      boxes[ibx][2]=w;
      boxes[ibx][3]=h;
      this.ibx=ibx;
      setPosition (ibx);
  }

  /**
   * Set the position for the coloured moving OSD box and repaint.
   * @param ibx1 OSD parameter index to highlight
   */
  public void setPosition (int ibx1)
  {
      // The +2 moves the box past the double black border drawn in paint. The -1 is there because
      // drawRect covers w+1 pixels, so x=0,w=10 spans pixels 2 to 11.
      x=boxes[ibx1][0]+2;    // left offset for border white
      y=boxes[ibx1][1]+2;
      w=boxes[ibx1][2]-1;
      h=boxes[ibx1][3]-1;
      ibx=ibx1;
      repaint();
  }

  /**
   * Update he position of the fixed boxes.
   * @param ibx OSD parameter index
   * @param x new x1
   * @param y new y1
   */
  public void updateBox (int ibx,int x,int y)
  {
      boxes[ibx][0]=x;
      boxes[ibx][1]=y;
      repaint();
  }

  public void update (Graphics g)
  {
    // Painting directly skips the default background fill, because paint clears the area itself.
    paint (g);
  }

  public void paint (Graphics g)
  {
    g.setColor (Color.white);
    // Clears a fixed 500x400 area whatever the LCD size, wiping the boxes from the previous paint.
    g.clearRect (0,0,MAXW,MAXH);
    g.setColor (Color.black);
    g.drawRect (0,0,lcdw,lcdh);       // main LCD rectangle
    g.drawRect (1,1,lcdw-2,lcdh-2);
    g.setColor (Color.blue);
    // nb must not exceed boxes.length.
    for (int i=0;i<nb;i++)            // refreshes all boxes except the red one
    {
      // The moving box is skipped here and drawn last in red, so it stays on top.
      if (i!=ibx)
        g.drawRect (boxes[i][0]+2,boxes[i][1]+2,boxes[i][2]-1,boxes[i][3]-1);   // +2 to see the white border
    }
    g.setColor (Color.red);
    g.drawRect (x,y,w,h); 
  }
}
