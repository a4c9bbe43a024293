/*
 * Drives the CFG editor window through its own listeners on the sample file, checking list rows,
 * messages and the bytes written. Row edits go through edit and answer: edit runs the double-click
 * action on a second thread, because the modal edit dialog blocks its caller, and answer presses a
 * dialog button and waits for that thread to end, so each edit must be closed by an answer before
 * the next one. Gui.Pick replaces the file dialogs, so browse, save and merge use a chosen file.
 * Quitting is checked in child JVMs, since quit ends the process.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The CFG editor window, started as main starts it, on the table, language file and sample
public class CFGCHDKUITest {

  /**
   * Expected rows for stubs/SAMPLE.CFG under palette 0, as the loader formats them: two spaces
   * before a position's x value, a comma inside positions and quotes around strings.
   */
  static final String[] SAMPLE_ROWS = {
    "   Camera Platform ID = 100", "1002", "OSD Settings:---",
    "   Battery Indicator Position =  10,200", "   Histogram Color = White:Blue",
    "   Clock Position =  300,10", "   Script Title = 'Sample Script'", "   Show Grid = On",
    "   Focus Mode Setting = Macro", "   Curve Points a = 6", "   Curve Points b = 12",
    "   Curve Points c = 18", "   User Menu 0 script = 'A/SCRIPTS/TEST.BAS' 'Test Script'",
    "   User Menu 1 item = 'Show Histogram'", "   Histogram Scale  =  7,8"
  };

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  CFGCHDKUI ui;
  /**
   * Thread running the action that opened the current edit dialog; edit sets it and answer joins
   * it.
   */
  Thread editing;

  @After
  public void close() { Gui.close(ui); }

  // double-click a row, as a person opens its editor
  CFGEditDialog edit(int row) throws Exception {
    // The action edits the selected row, so the row is selected before the press.
    ui.configitems.select(row);
    // Runs on its own thread because the modal dialog blocks until a button closes it; Gui.open
    // returns only once the modal loop has begun, so a button pressed right after cannot leave the
    // thread waiting.
    editing = Gui.open(() -> ui.actionPerformed(Gui.press(ui.configitems)), ui.editdialog);
    return ui.editdialog;
  }

  /**
   * The action thread must end within 10 seconds, which shows the dialog closed; a button that
   * leaves the dialog open must be pressed directly instead.
   */
  void answer(Object button) throws Exception {
    ui.editdialog.actionPerformed(Gui.press(button));
    editing.join(10000);
    assertFalse(editing.isAlive());
  }

  @Test
  public void startListsEveryEntryWithTheLanguageFileTexts() {
    ui = new CFGCHDKUI("stubs/SAMPLE.CFG");
    assertEquals("New CHDK Config File Editor - 1.0", ui.getTitle());
    assertArrayEquals(SAMPLE_ROWS, ui.configitems.getItems());
    assertEquals(CFGCHDKUI.DBLCLICK, ui.message.getText());
    assertEquals(480, ui.editdialog.sw); // LCD of platform id 100
  }

  @Test
  public void badMagicUnknownIdAndUnreadableFileGiveTheirMessages() throws Exception {
    ui = new CFGCHDKUI("stubs/SAMPLE.CFG");
    // Byte 3 lies inside the four-byte magic, and a bad magic leaves saving disabled.
    ui.loadFile(Gui.broken(tmp.getRoot(), "MAGIC.CFG", 3, 0x34).getPath());
    assertEquals(CFGCHDKUI.BADMAGIC, ui.message.getText());
    assertFalse(ui.save.isEnabled());
    // Ids are shown as the stored id plus 1000, so writing 50 at offset 8 gives the unknown id
    // 1050, reported with its offset.
    ui.loadFile(Gui.broken(tmp.getRoot(), "ID.CFG", 8, 50).getPath());
    assertEquals(CFGCHDKUI.OFFSETERR + "8 id=1050", ui.message.getText());
    ui.loadFile(Gui.broken(tmp.getRoot(), "START.CFG", 0, 0x40).getPath());
    assertEquals(CFGCHDKUI.BADMAGIC, ui.message.getText());
    // A missing file reports the stream error and leaves the file name field empty.
    ui.loadFile(new File(tmp.getRoot(), "NONE.CFG").getPath());
    assertTrue(ui.message.getText().startsWith("File load error"));
    assertEquals("", ui.configfile.getText());
  }

  @Test
  public void browseAndDropLoadTheFileWithThePaletteOfItsLastCharacter() throws Exception {
    ui = new CFGCHDKUI("stubs/SAMPLE.CFG");
    // accept is the browse filter: a CFG name with a trailing character passes, and a text file
    // does not.
    assertTrue(ui.accept(null, "SAMPLE.CFG3"));
    assertFalse(ui.accept(null, "notes.txt"));
    ui.chooser = new Gui.Pick(ui, Gui.sample(tmp.getRoot(), "SAMPLE.CFG3"));
    ui.actionPerformed(Gui.press(ui.browse));
    assertEquals("SAMPLE.CFG3", ui.configfile.getText());
    // The trailing 3 selects palette 2, under which the sample's colour bytes read
    // Transparent:Transparent instead of White:Blue.
    assertEquals(2, ui.paletteid);
    assertEquals("   Histogram Color = Transparent:Transparent", ui.configitems.getItem(4));

    final File dropped = Gui.sample(tmp.getRoot(), "DROP.CFG");
    // A file-list transfer holding only the dropped copy.
    final Transferable files = new Transferable() {
      public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] {DataFlavor.javaFileListFlavor}; }
      public boolean isDataFlavorSupported(DataFlavor f) { return DataFlavor.javaFileListFlavor.equals(f); }
      public Object getTransferData(DataFlavor f) { return Collections.singletonList(dropped); }
    };
    // Subclassed so that acceptDrop does nothing and getTransferable returns the list above,
    // letting drop run without a real drag.
    ui.drop(new DropTargetDropEvent(ui.droptarget.getDropTargetContext(), new Point(),
        DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
      public void acceptDrop(int action) { }
      public Transferable getTransferable() { return files; }
    });
    assertEquals("DROP.CFG", ui.configfile.getText());
    // DROP.CFG has no trailing digit, so the palette is 0 again and the rows match the sample.
    assertEquals(0, ui.paletteid);
    assertArrayEquals(SAMPLE_ROWS, ui.configitems.getItems());
  }

  @Test
  public void editEveryTypeThenSaveAndLoadAgain() throws Exception {
    // A copy, because the test saves and reloads it.
    ui = new CFGCHDKUI(Gui.sample(tmp.getRoot(), "SAMPLE.CFG3").getPath()); // palette 2
    CFGEditDialog d = edit(0);
    // Surrounding spaces are trimmed, so 120 is stored.
    d.intentry.setText(" 120 ");
    answer(d.update);
    d = edit(3);
    // Gui.move sets each bar and calls the dialog's listener, as a drag would.
    Gui.move(d, d.hscroll, 150);
    Gui.move(d, d.vscroll, 60);
    answer(d.update);
    d = edit(4);
    d.fg.select("Blue");
    d.bg.select("Yellow");
    answer(d.update);
    d = edit(6);
    d.stringentry.setText("New Title");
    answer(d.update);
    d = edit(7);
    d.Off.setState(true);
    answer(d.update);
    d = edit(8);
    d.enumlist.select(2);
    answer(d.update);
    d = edit(10);
    d.intentry.setText("66");
    answer(d.update);
    d = edit(14);
    d.xval.setText("3");
    d.yval.setText("4");
    answer(d.update);
    // Right after editing, rows show the dialog's format: no padding before positions, a colon
    // between scale values and no quotes around the title.
    String[] rows = SAMPLE_ROWS.clone();
    rows[0] = "   Camera Platform ID = 120";
    rows[3] = "   Battery Indicator Position = 150,60";
    rows[4] = "   Histogram Color = Blue:Yellow";
    rows[6] = "   Script Title = New Title";
    rows[7] = "   Show Grid = Off";
    rows[8] = "   Focus Mode Setting = Infinity";
    rows[10] = "   Curve Points b = 66";
    rows[14] = "   Histogram Scale  = 3:4";
    assertArrayEquals(rows, ui.configitems.getItems());
    d = edit(10); // the element edits from its new value
    assertEquals("66", d.intentry.getText());
    answer(d.cancel);

    File saved = new File(tmp.getRoot(), "SAVED.CFG3");
    ui.saveDialog = new Gui.Pick(ui, saved);
    ui.actionPerformed(Gui.press(ui.save));
    byte[] b = Gui.bytes(saved);
    assertEquals(0x78, b[36] & 255); // Blue and Yellow of palette 2
    assertEquals(0x8f, b[37] & 255);
    // Reloading brings back the loader's format: padded positions, a comma between scale values
    // and a quoted title.
    ui.loadFile(saved.getPath());
    rows[3] = "   Battery Indicator Position =  150,60";
    rows[6] = "   Script Title = 'New Title'";
    rows[14] = "   Histogram Scale  =  3,4";
    assertArrayEquals(rows, ui.configitems.getItems());
  }

  @Test
  public void oldLayoutEditsLandAtTheValueOffsets() throws Exception {
    File old = new File(tmp.getRoot(), "OLD.CFG");
    // 22 bytes: magic, two entries of id, size and four-byte value, then a closing zero short, so
    // the values sit at offsets 8 and 16.
    ByteBuffer b = Gui.cfg(22);
    b.putShort((short)229).putShort((short)4).putInt(100);
    // A position packs x in the low 16 bits and y in the high 16 bits: 10 + 65536 * 20 is x 10, y
    // 20.
    b.putShort((short)5).putShort((short)4).putInt(10 + 65536 * 20).putShort((short)0);
    Files.write(old.toPath(), b.array());
    ui = new CFGCHDKUI(old.getPath());
    CFGEditDialog d = edit(0);
    d.intentry.setText("222");
    answer(d.update);
    d = edit(1);
    Gui.move(d, d.hscroll, 30);
    Gui.move(d, d.vscroll, 40);
    answer(d.update);
    File saved = new File(tmp.getRoot(), "SAVED.CFG");
    ui.saveDialog = new Gui.Pick(ui, saved);
    ui.actionPerformed(Gui.press(ui.save));
    byte[] s = Gui.bytes(saved);
    assertEquals(222, Gui.intAt(s, 8));
    assertEquals(30 + 65536 * 40, Gui.intAt(s, 16));
    ui.loadFile(saved.getPath());
    assertArrayEquals(new String[] {"   Camera Platform ID = 222", "   Battery Indicator Position =  30,40"},
      ui.configitems.getItems());
  }

  @Test
  public void fourByteColoursAndShortStringsStayInsideTheirEntries() throws Exception {
    File f = new File(tmp.getRoot(), "SIZES.CFG");
    // 38 bytes: magic, the pair 1000,0, a colour entry of two shorts, an 8-byte string entry and a
    // four-byte integer entry, then a zero short; the values start at 12, 20 and 32.
    ByteBuffer b = Gui.cfg(38);
    b.putShort((short)1000).putShort((short)0);
    b.putShort((short)4).putShort((short)4).putShort((short)0x11).putShort((short)0xdf); // two shorts
    b.putShort((short)6).putShort((short)8).put("Title".getBytes()).put(new byte[3]); // 8 bytes
    b.putShort((short)1).putShort((short)4).putInt(100).putShort((short)0);
    Files.write(f.toPath(), b.array());
    ui = new CFGCHDKUI(f.getPath());
    CFGEditDialog d = edit(0);
    d.fg.select("Blue");
    d.bg.select("Yellow");
    answer(d.update);
    d = edit(1);
    // The entry holds 8 bytes, so 7 characters fit with the terminating zero: A Longer Title
    // becomes A Longe.
    d.stringentry.setText("A Longer Title");
    answer(d.update);
    assertEquals("   Script Title = A Longe", ui.configitems.getItem(1));
    File saved = new File(tmp.getRoot(), "SAVED.CFG");
    ui.saveDialog = new Gui.Pick(ui, saved);
    ui.actionPerformed(Gui.press(ui.save));
    byte[] s = Gui.bytes(saved);
    // With an entry size of 4, each colour goes into the low byte of its own short and both high
    // bytes stay 0.
    assertArrayEquals(new byte[] {(byte)0xdf, 0, (byte)0xee, 0}, Arrays.copyOfRange(s, 12, 16));
    assertEquals("A Longe\0", new String(s, 20, 8));
    // The integer after the string is unchanged, so the string stayed inside its 8 bytes.
    assertEquals(100, Gui.intAt(s, 32));
    ui.loadFile(saved.getPath());
    assertArrayEquals(new String[] {"   Histogram Color = Blue:Yellow", "   Script Title = 'A Longe'",
      "   Camera Platform ID = 100"}, ui.configitems.getItems());
  }

  @Test
  public void menuRowsBadIntegersLongStringsAndCancelChangeNothing() throws Exception {
    ui = new CFGCHDKUI("stubs/SAMPLE.CFG");
    // Copy of the loaded bytes, compared at the end to show that no step wrote anything.
    byte[] bytes = ui.engine.filebuffer.clone();
    ui.configitems.select(12);
    // Row 12 is a user menu entry: no dialog opens, so the action is called directly and only a
    // message appears.
    ui.actionPerformed(Gui.press(ui.configitems));
    assertEquals("User Menu item editing not implemented", ui.message.getText());
    CFGEditDialog d = edit(0);
    // A non-integer is refused, yet the dialog still closes, as answer requires.
    d.intentry.setText("12x");
    answer(d.update);
    d = edit(9);
    d.intentry.setText("six");
    answer(d.update);
    d = edit(6);
    d.stringentry.setText(new String(new char[100]).replace('\0', 'x'));
    // Pressed directly, because the dialog stays open with its message and the action thread would
    // not end.
    d.actionPerformed(Gui.press(d.update));
    assertTrue(d.isShowing());
    assertEquals("Text exceeds maximum length (99 characters)", d.infoline.getText());
    answer(d.cancel);
    d = edit(7);
    d.Off.setState(true);
    answer(d.cancel);
    assertArrayEquals(bytes, ui.engine.filebuffer);
    assertArrayEquals(SAMPLE_ROWS, ui.configitems.getItems());
  }

  @Test
  public void saveAsCfgWritesTheBytesOrReportsTheFailedWrite() throws Exception {
    ui = new CFGCHDKUI("stubs/SAMPLE.CFG");
    File saved = new File(tmp.getRoot(), "COPY.CFG");
    ui.saveDialog = new Gui.Pick(ui, saved);
    // Marks unsaved changes so that a successful save can be seen clearing the flag.
    ui.filechanged = true;
    ui.actionPerformed(Gui.press(ui.save));
    // With no edits, the saved file equals the loaded bytes.
    assertArrayEquals(Gui.bytes(new File("stubs/SAMPLE.CFG")), Gui.bytes(saved));
    assertEquals("File saved as " + saved.getPath(), ui.message.getText());
    assertFalse(ui.filechanged);
    ui.saveDialog = new Gui.Pick(ui, new File(tmp.getRoot(), "missing/COPY.CFG"));
    ui.filechanged = true;
    ui.actionPerformed(Gui.press(ui.save));
    assertEquals(CFGCHDKUI.SAVINGERR, ui.message.getText());
    assertTrue(ui.filechanged); // the quit prompt still asks
  }

  @Test
  public void saveAsTxtWritesTheRows() throws Exception {
    ui = new CFGCHDKUI("stubs/SAMPLE.CFG");
    File text = new File(tmp.getRoot(), "rows.txt");
    ui.saveDialog = new Gui.Pick(ui, text);
    ui.actionPerformed(Gui.press(ui.savetxt));
    // Every row, the last one included, ends in CRLF.
    assertEquals(String.join("\r\n", SAMPLE_ROWS) + "\r\n", new String(Gui.bytes(text)));
  }

  @Test
  public void findSelectsTheNextMatchingRowOrSaysNotFound() {
    ui = new CFGCHDKUI("stubs/SAMPLE.CFG");
    // Lower-case text finds the Curve rows, so matching ignores case; the first match is row 9.
    ui.findtxt.setText("curve");
    ui.actionPerformed(Gui.press(ui.find));
    assertEquals(9, ui.configitems.getSelectedIndex());
    // Enter fires the same action, and the search starts after the selected row, giving 10.
    ui.actionPerformed(Gui.press(ui.findtxt)); // Enter goes on from the selection
    assertEquals(10, ui.configitems.getSelectedIndex());
    ui.findtxt.setText("battery");
    // Battery, at row 3, lies before the selection and is not found, so the search does not wrap.
    ui.actionPerformed(Gui.press(ui.find));
    assertEquals("Not found", ui.message.getText());
  }

  @Test
  public void mergeMovesPositionsAndCountsMalformedLines() throws Exception {
    ui = new CFGCHDKUI("stubs/SAMPLE.CFG");
    File osd = tmp.newFile("osd.txt");
    Files.write(osd.toPath(), ("* take great care editing this file!\r\n"
      + "1003 : Battery Indicator Position =  20,30\r\n1004 : Histogram Color = White:Blue\r\n\r\n"
      + "1005 : Clock Position =  100,50\r\nx5 : Clock Position = 1,2\r\n").getBytes());
    ui.openDialog = new Gui.Pick(ui, osd);
    ui.actionPerformed(Gui.press(ui.merge));
    // The comment line counts as neither; the colour line, the empty line and the x5 line are the
    // three errors, and the two position lines are applied.
    assertEquals("2 entries updated - 3 errors", ui.message.getText());
    assertEquals("   Battery Indicator Position = 20,30", ui.configitems.getItem(3));
    assertEquals("   Clock Position = 100,50", ui.configitems.getItem(5));
    // Merged positions are written into the buffer at the value offsets of Battery (28) and Clock
    // (42), packed as x + 65536 * y.
    assertEquals(20 + 65536 * 30, Gui.intAt(ui.engine.filebuffer, 28));
    assertEquals(100 + 65536 * 50, Gui.intAt(ui.engine.filebuffer, 42));
  }

  @Test
  public void quitAsksAboutUnsavedChangesThenStoresPropertiesAndLog() throws Exception {
    File dir = tmp.getRoot();
    // The first child answers NO and then YES: kept true shows the window stayed after NO. The
    // second child starts with no file and lists the 15 rows of the file named in the stored
    // properties.
    assertEquals("kept true\nexit 0\nrows 15\nexit 0\n", Gui.quit("CFGCHDKUI", dir));
    Properties props = new Properties();
    props.load(new FileInputStream(new File(dir, "CHDKCFGEditor.properties")));
    assertEquals("SAMPLE.CFG", props.getProperty("CFGFile"));
    assertTrue(new String(Gui.bytes(new File(dir, "chdkeditlog.txt"))).contains("Loading "));
  }
}
