import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Scrollbar;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

//----------------------------------------------------------------
// Test helper: stands in for the person at the windows' dialogs
//----------------------------------------------------------------
class Gui {

  // A file dialog that "picks" the given file instead of showing itself
  static class Pick extends FileDialog {
    File pick;
    Pick(Frame owner, File pick) { super(owner); this.pick = pick; }
    @Override
    public void setVisible(boolean b) {
      setDirectory(pick.getParent() + File.separator);
      setFile(pick.getName());
    }
  }

  static File sample(File dir, String name) throws Exception {
    File f = new File(dir, name);
    Files.copy(new File("stubs/SAMPLE.CFG").toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    return f;
  }

  // A copy of the sample with one byte changed
  static File broken(File dir, String name, int at, int value) throws Exception {
    File f = sample(dir, name);
    byte[] b = bytes(f);
    b[at] = (byte)value;
    Files.write(f.toPath(), b);
    return f;
  }

  // A little-endian CFG buffer of the given size, the magic already in it
  static ByteBuffer cfg(int size) {
    return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).put(new byte[] {0x41, 0x47, 0x20, 0x33});
  }

  static byte[] bytes(File f) throws Exception { return Files.readAllBytes(f.toPath()); }

  static int intAt(byte[] b, int off) {
    return (b[off] & 255) + 256 * (b[off+1] & 255) + 65536 * (b[off+2] & 255) + 16777216 * (b[off+3] & 255);
  }

  // moves a scrollbar, as a person drags it
  static void move(AdjustmentListener listener, Scrollbar bar, int value) {
    bar.setValue(value);
    listener.adjustmentValueChanged(new AdjustmentEvent(bar, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED,
      AdjustmentEvent.TRACK, value));
  }

  // clicks an OSD row, as a person selects it
  static void select(OSDUI ui, int row) {
    ui.configitems.select(row);
    ui.itemStateChanged(new ItemEvent(ui.configitems, ItemEvent.ITEM_STATE_CHANGED, row, ItemEvent.SELECTED));
  }

  static ActionEvent press(Object source) {
    return new ActionEvent(source, ActionEvent.ACTION_PERFORMED, "");
  }

  // Runs an action that opens a modal dialog, and waits until the dialog shows and its modal loop
  // has begun (a dialog closed before that leaves the action's thread waiting for ever)
  static Thread open(Runnable action, Component dialog) throws Exception {
    Thread t = new Thread(action);
    t.start();
    for (int i = 0; i < 500 && !(dialog.isShowing() && inModalLoop(t)); i++) Thread.sleep(20);
    if (!dialog.isShowing()) throw new AssertionError("dialog did not open");
    return t;
  }

  static boolean inModalLoop(Thread t) {
    for (StackTraceElement e : t.getStackTrace())
      if (e.getClassName().equals("java.awt.WaitDispatchSupport") && e.getMethodName().equals("enter"))
        return true;
    return false;
  }

  static void close(Window w) { if (w != null) w.dispose(); }

  // Starts a window on the sample in a child JVM (its quit calls System.exit) and answers the quit
  // prompt NO, then YES; then starts it again with no argument. Returns what the children printed.
  static String quit(String window, File dir) throws Exception {
    for (String f : new String[] {"chdktable.properties", "english.lng"})
      Files.copy(new File(f).toPath(), new File(dir, f).toPath());
    sample(dir, "SAMPLE.CFG");
    return child(dir, window, "quit") + child(dir, window, "again");
  }

  static String child(File dir, String window, String what) throws Exception {
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "Gui", window,
      what).directory(dir).redirectErrorStream(true).start();
    if (!p.waitFor(60, TimeUnit.SECONDS)) { p.destroyForcibly(); throw new AssertionError(what); }
    return new String(p.getInputStream().readAllBytes()) + "exit " + p.exitValue() + "\n";
  }

  public static void main(String[] args) throws Exception {
    boolean osd = args[0].equals("OSDUI");
    if (args[1].equals("again")) { // the last file comes from the properties
      Frame ui = osd ? new OSDUI(null) : new CFGCHDKUI(null);
      System.out.println("rows " + (osd ? ((OSDUI)ui).configitems : ((CFGCHDKUI)ui).configitems).getItemCount());
      System.exit(0);
    }
    if (args[1].equals("last")) { // selects the last row of MANY.CFG, then prints the canvas
      OSDUI o = new OSDUI("MANY.CFG");
      int last = o.configitems.getItemCount() - 1;
      select(o, last);
      System.out.print("rows " + (last + 1) + " boxes " + o.canvas.nb + " red " + o.canvas.ibx);
      for (int r = 1; r <= last; r += 2) System.out.print(" " + o.canvas.boxes[r][0] + "," + o.canvas.boxes[r][1]);
      System.out.println();
      System.exit(0);
    }
    Frame ui = osd ? new OSDUI("SAMPLE.CFG") : new CFGCHDKUI("SAMPLE.CFG");
    YesNoDlg dlg = osd ? ((OSDUI)ui).yndlg : ((CFGCHDKUI)ui).yndlg;
    if (osd) ((OSDUI)ui).actionPerformed(press(((OSDUI)ui).update)); // an unsaved change
    else ((CFGCHDKUI)ui).filechanged = true;
    for (Object answer : new Object[] {dlg.nb, dlg.yb}) {
      Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
        new WindowEvent(ui, WindowEvent.WINDOW_CLOSING));
      while (!dlg.isShowing()) Thread.sleep(20);
      dlg.actionPerformed(press(answer));
      while (dlg.isShowing()) Thread.sleep(20);
      Thread.sleep(200);
      if (answer == dlg.nb) System.out.println("kept " + ui.isShowing());
    }
  }
}
