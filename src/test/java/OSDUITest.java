/*
 * Drives the OSD editor window through its listeners on the sample file. The window lists position
 * and colour rows, keeps one canvas box per row, and sizes the canvas to the LCD of the platform
 * id. Row clicks go through Gui.select so that the item listener runs, scrollbars go through
 * Gui.move, and Gui.Pick replaces the file dialogs. The tests check the boxes, the packed bytes at
 * each value offset and the text format that save and merge share; quitting and the many-rows case
 * run in child JVMs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Properties;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The OSD editor window, started as main starts it, on the table, language file and sample
public class OSDUITest {

  static final String[] SAMPLE_ROWS = {
    "   Battery Indicator Position =  10,200", "   Histogram Color = White:Blue",
    "   Clock Position =  300,10"
  };

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  OSDUI ui;

  @After
  public void close() { Gui.close(ui); }

  void select(int row) { Gui.select(ui, row); }

  @Test
  public void startShowsTheLcdOfThePlatformIdAndABoxForEveryPosition() {
    // Row 0 is selected at start, so its box is the highlighted one; every row has a box slot, the
    // colour row included.
    ui = new OSDUI("stubs/SAMPLE.CFG");
    assertEquals("CHDK OSD Editor - 1.0", ui.getTitle());
    assertEquals("480,270", ui.lcddims.getText());
    assertArrayEquals(SAMPLE_ROWS, ui.configitems.getItems());
    assertEquals(0, ui.configitems.getSelectedIndex());
    assertEquals(0, ui.canvas.ibx);
    assertEquals(3, ui.canvas.nb);
    // A box starts with the x and y of the stored position, here Battery's 10,200.
    assertArrayEquals(new int[] {10, 200, 45, 12}, ui.canvas.boxes[0]);
    assertArrayEquals(new int[] {300, 10, 40, 10}, ui.canvas.boxes[2]);
  }

  @Test
  public void badMagicAndUnknownIdGiveTheirMessages() throws Exception {
    ui = new OSDUI("stubs/SAMPLE.CFG");
    ui.loadFile(Gui.broken(tmp.getRoot(), "MAGIC.CFG", 3, 0x34).getPath());
    assertEquals(OSDUI.BADMAGIC, ui.message.getText());
    ui.loadFile(Gui.broken(tmp.getRoot(), "ID.CFG", 8, 50).getPath());
    assertEquals(OSDUI.OFFSETERR + "8 id=1050", ui.message.getText());
  }

  @Test
  public void movingAPositionWritesItAtItsValueOffset() throws Exception {
    ui = new OSDUI(Gui.sample(tmp.getRoot(), "SAMPLE.CFG").getPath());
    // Selecting a position row highlights its box and loads the scrollbars with its stored x and
    // y.
    select(2);
    assertEquals(2, ui.canvas.ibx);
    assertEquals(300, ui.hscroll.getValue());
    assertEquals(10, ui.vscroll.getValue());
    // Moves change only the preview in newval; the row and the box change on update.
    Gui.move(ui, ui.hscroll, 150);
    Gui.move(ui, ui.vscroll, 60);
    assertEquals("   Clock Position = 150,60", ui.newval.getText());
    ui.actionPerformed(Gui.press(ui.update));
    assertEquals("   Clock Position = 150,60", ui.configitems.getItem(2));
    assertArrayEquals(new int[] {150, 60, 40, 10}, ui.canvas.boxes[2]);
    assertArrayEquals(new int[] {10, 200, 45, 12}, ui.canvas.boxes[0]);
    File saved = new File(tmp.getRoot(), "MOVED.CFG");
    ui.saveDialog = new Gui.Pick(ui, saved);
    ui.actionPerformed(Gui.press(ui.save));
    byte[] b = Gui.bytes(saved);
    // Clock's size field is at 40 and its value at 42, packed as 150 + 65536 * 60.
    assertEquals(4, b[40]); // the size field of Clock stays
    assertEquals(150 + 65536 * 60, Gui.intAt(b, 42));
  }

  @Test
  public void updateOnANewlySelectedRowKeepsItsStoredPosition() throws Exception {
    ui = new OSDUI("stubs/SAMPLE.CFG");
    // The bars start at row 0's values, so moving only x gives Battery 30,200.
    Gui.move(ui, ui.hscroll, 30);
    ui.actionPerformed(Gui.press(ui.update));
    // Selecting row 2 reloads the bars from Clock's stored 300,10, so the earlier 30 does not
    // carry over.
    select(2);
    ui.actionPerformed(Gui.press(ui.update));
    assertEquals("   Clock Position = 300,10", ui.configitems.getItem(2));
    File saved = new File(tmp.getRoot(), "SAVED.CFG");
    ui.saveDialog = new Gui.Pick(ui, saved);
    ui.actionPerformed(Gui.press(ui.save));
    byte[] b = Gui.bytes(saved);
    assertEquals(30 + 65536 * 200, Gui.intAt(b, 28));
    assertEquals(300 + 65536 * 10, Gui.intAt(b, 42));
  }

  @Test
  public void moreThanThirtyRowsDrawABoxForEveryPosition() throws Exception {
    File dir = tmp.getRoot();
    // A table of 32 rows that alternate colour and position, position k holding x 10k and y 5k for
    // k from 1 to 16, on a 360 by 240 LCD.
    String table = "version=1.0\nn=40\nsw=360\nsh=240\n", boxes = "";
    // Magic, the 1000,0 pair, 16 pairs of a 6-byte colour entry and an 8-byte position entry, then
    // a zero short.
    ByteBuffer b = Gui.cfg(8 + 16 * 14 + 2);
    b.putShort((short)1000).putShort((short)0);
    // Stored ids 100+k and 200+k appear in the table as 1100+k and 1200+k.
    for (int k = 1; k <= 16; k++) { // a colour row, then a position row
      table += (1100 + k) + "=C,4,\"Colour\"\n" + (1200 + k) + "=P,3,\"Place\",20,10\n";
      b.putShort((short)(100 + k)).putShort((short)2).putShort((short)0x11);
      b.putShort((short)(200 + k)).putShort((short)4).putInt(10 * k + 65536 * 5 * k);
      boxes += " " + 10 * k + "," + 5 * k;
    }
    Files.write(new File(dir, "chdktable.properties").toPath(), table.getBytes());
    Files.write(new File(dir, "MANY.CFG").toPath(), b.putShort((short)0).array());
    // The child selects row 31 and prints the box count, the highlighted box and each odd row's
    // box, so every position past row thirty must still have its box.
    assertEquals("rows 32 boxes 32 red 31" + boxes + "\nexit 0\n", Gui.child(dir, "OSDUI", "last"));
  }

  @Test
  public void colourRowsLeaveTheSelectedPositionAsItWas() throws Exception {
    File f = new File(tmp.getRoot(), "COLOUR.CFG");
    ByteBuffer b = Gui.cfg(24);
    b.putShort((short)1000).putShort((short)0);
    // The colour entry comes first, so the row selected at start is not a position.
    b.putShort((short)4).putShort((short)2).put((byte)0x11).put((byte)0xdf); // Histogram colour
    b.putShort((short)3).putShort((short)4).putInt(10 + 65536 * 20).putShort((short)0); // Battery
    Files.write(f.toPath(), b.array());
    ui = new OSDUI(f.getPath());
    assertEquals("   Histogram Color = White:Blue", ui.configitems.getItem(0));
    assertEquals(-1, ui.posix);
    select(1);
    // Going back to a colour row leaves posix, the highlighted box and the preview on Battery.
    select(0);
    assertEquals(1, ui.posix);
    assertEquals(1, ui.canvas.ibx);
    assertEquals("   Battery Indicator Position = 10,20", ui.newval.getText());
  }

  @Test
  public void saveOsdValuesWritesIdAndRowLines() throws Exception {
    ui = new OSDUI("stubs/SAMPLE.CFG");
    File text = new File(tmp.getRoot(), "osd.txt");
    ui.saveDialog = new Gui.Pick(ui, text);
    ui.actionPerformed(Gui.press(ui.tsave));
    // A fixed comment line, then each row as its id, a colon and the row text without its leading
    // spaces, each ending in CRLF.
    assertEquals("* take great care editing this file!\r\n1003 : Battery Indicator Position =  10,200\r\n"
      + "1004 : Histogram Color = White:Blue\r\n1005 : Clock Position =  300,10\r\n",
      new String(Gui.bytes(text)));
  }

  @Test
  public void mergeReadsTheSavedTextBackAndMovesTheBoxes() throws Exception {
    ui = new OSDUI("stubs/SAMPLE.CFG");
    File text = new File(tmp.getRoot(), "osd.txt");
    ui.saveDialog = new Gui.Pick(ui, text);
    ui.actionPerformed(Gui.press(ui.tsave));
    // The colour line and the appended bad line count as errors; the Battery line with 20,30 and
    // the unchanged Clock line make the two updates.
    String saved = new String(Gui.bytes(text)).replace("10,200", "20,30") + "not a line\r\n";
    Files.write(text.toPath(), saved.getBytes());
    ui.openDialog = new Gui.Pick(ui, text);
    ui.actionPerformed(Gui.press(ui.merge));
    assertEquals("2 entries updated - 2 errors", ui.message.getText()); // the colour and the bad line
    assertEquals("   Battery Indicator Position = 20,30", ui.configitems.getItem(0));
    assertArrayEquals(new int[] {20, 30, 45, 12}, ui.canvas.boxes[0]);
    // The buffer, not just the row, holds the merged value at Battery's value offset 28.
    assertEquals(20 + 65536 * 30, Gui.intAt(ui.engine.filebuffer, 28));
  }

  @Test
  public void saveChangesInNewCfgWritesTheBytesOrReportsTheFailedWrite() throws Exception {
    ui = new OSDUI("stubs/SAMPLE.CFG");
    File saved = new File(tmp.getRoot(), "COPY.CFG");
    ui.saveDialog = new Gui.Pick(ui, saved);
    ui.actionPerformed(Gui.press(ui.save));
    assertArrayEquals(Gui.bytes(new File("stubs/SAMPLE.CFG")), Gui.bytes(saved));
    assertEquals(OSDUI.SAVED + saved.getPath(), ui.message.getText());
    // The write into a missing directory fails and is reported.
    ui.saveDialog = new Gui.Pick(ui, new File(tmp.getRoot(), "missing/COPY.CFG"));
    ui.actionPerformed(Gui.press(ui.save));
    assertEquals(OSDUI.SAVINGERR, ui.message.getText());
  }

  @Test
  public void quitAsksAboutUnsavedChangesThenStoresPropertiesAndLog() throws Exception {
    File dir = tmp.getRoot();
    // NO keeps the window showing; the second child reopens the stored file name and lists its 3
    // rows.
    assertEquals("kept true\nexit 0\nrows 3\nexit 0\n", Gui.quit("OSDUI", dir));
    Properties props = new Properties();
    props.load(new FileInputStream(new File(dir, "CHDKOSD.properties")));
    assertEquals("SAMPLE.CFG", props.getProperty("CFGFile"));
    // The log records the platform id read on load.
    assertTrue(new String(Gui.bytes(new File(dir, "chdkosdlog.txt"))).contains("Platform ID=100"));
  }
}
