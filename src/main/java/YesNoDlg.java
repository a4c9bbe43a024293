/*
 * Shows a modal AWT dialog warning that changes are unsaved and asking whether to quit. The YES or
 * NO button reports the choice to the owning CFGLister through quitOK, then closes the dialog.
 */
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;


class YesNoDlg extends Dialog implements ActionListener
{
  static final String INFO1 = "Changes have been made but not saved";
  static final String INFO3 = "Are you sure you want to quit?";
  static final String YES = "YES";
  static final String NO = "NO";
  static final String TITLE = "Confirm Quit";
  Button yb, nb;
  CFGLister par;
  Label ldi, ldi2, ldi3;
  public static final long serialVersionUID = 2L;

  public YesNoDlg(Frame frame, CFGLister ad)
  {
    // The true argument makes the dialog modal, so showing it blocks input to its owner frame
    // until dispose runs.
    super(frame, TITLE, true);
    par = ad;
    setFont(new Font("SansSerif", Font.BOLD, 12));
    setBackground(Color.lightGray);
    yb = new Button(YES);
    nb = new Button(NO);
    GridBagLayout gbl = new GridBagLayout();
    setLayout(gbl);
    GridBagConstraints c = new GridBagConstraints();
    c.insets = new Insets(10,2,10,2);
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridheight = 1;
    c.weighty=4;
    c.gridx=1;c.gridy=1;c.gridwidth=4;
    c.fill = GridBagConstraints.HORIZONTAL;
    ldi = new Label(INFO1);
    gbl.setConstraints(ldi, c);
    add(ldi);
    // One constraints object is reused for every component, because setConstraints stores a copy
    // of its current values.
    c.gridx=1;c.gridy=3;
    Label ldi2 = new Label(INFO3);
    gbl.setConstraints(ldi2, c);
    add(ldi2);
    c.gridx=1;c.gridy=4;
    c.fill = GridBagConstraints.NONE;
    // Each button is one cell wide, at columns 1 and 4, so they sit under the left and right ends
    // of the four-column labels.
    c.gridwidth = 1;
    c.weighty=1;
    gbl.setConstraints(yb, c);
    add(yb);
    yb.addActionListener(this);
    c.gridx=4;c.gridy=4;
    gbl.setConstraints(nb, c);
    add(nb);
    nb.addActionListener(this);
    setSize(300, 150);
    this.setLocation(150,150);
  }

  /**
   * Any event source other than the two buttons is ignored and leaves the dialog open.
   */
  public void actionPerformed(ActionEvent e)
  {
    Object src = e.getSource();
    if(src == yb)
    {
      par.quitOK(true);
      dispose();
      return;
    }
    if(src == nb)
    {
      par.quitOK(false);
      dispose();
      return;
    }
  }
}
