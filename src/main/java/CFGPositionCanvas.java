/*
 * Draws an LCD outline and a red crosshair rectangle for the position editor. setLCDSize and
 * setPosition store sizes shifted for the 2-pixel double border and repaint. update skips the
 * background clear, so paint redraws the previous border and crosshair in white to erase them,
 * draws the new ones and remembers the crosshair it drew.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

//----------------------------------------------------------
// Canvas for crosshairs
//----------------------------------------------------------
public class CFGPositionCanvas extends Canvas {
  int x = 0;
  int y = 0;
  int w = 0;
  int h = 0;
  int oldx=-10;
  int oldy=-10;
  int oldh=-10;
  int oldw=-10;
  int oldlcdw = -1;
  int oldlcdh = -1;
  int lcdw=360+1+1; // sensible default
  int lcdh=240+1+1;

  @Override
  public Dimension getMinimumSize() { return new Dimension(lcdw+2,lcdh+2); }

  public void setLCDSize(int w,int h) { 
    oldlcdw = lcdw; oldlcdh=lcdh;
    lcdw=w+2; lcdh=h+2;
    this.repaint();
  }

  public void setPosition(int nx,int ny,int nw, int nh) {
    x=nx+2; y=ny+2;
    // drawRect covers width+1 pixels, so a 10-wide crosshair is drawn with width 9 and spans
    // exactly 10.
    w=nw-1; h=nh-1;
    this.repaint(); 
  }

  // prevents flashing due to default background erase
  @Override
  public void update (Graphics g) { paint(g); }

  @Override
  public void paint(Graphics g) {
    if (oldlcdw > 0) {
      g.setColor(Color.white);
      g.drawRect(0,0,oldlcdw,oldlcdh);   
      g.drawRect(1,1,oldlcdw-2,oldlcdh-2);
    }
    g.setColor(Color.black);
    g.drawRect(0,0,lcdw,lcdh);  
    g.drawRect(1,1,lcdw-2,lcdh-2);  
    g.setColor(Color.white);
    g.drawRect(oldx,oldy,oldw,oldh);
    g.setColor(Color.red);
    g.drawRect(x,y,w,h); 

    oldx=x; oldy=y; oldw=w; oldh=h;
  } 
}
