/*
 * Keeps the intro text of vth.txt in one shared instance and offers static helpers used across the
 * package. load reads every line into data and puts the space-separated words of the first line
 * into index. read loads any file from Main.dir as UTF-8 lines, turning an I/O failure into an
 * unchecked exception, and Sleep pauses the calling thread.
 */
package trade;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/** The intro (vth.txt): index holds the first line's numbers, data every line. */
public final class vth1 {
   private static final vth1 instance = new vth1();
   public Vector index;
   public Vector data;

   public static vth1 vt() {
      return instance;
   }

   public void load() {
      this.data = read("vth.txt");
      this.index = new Vector();
      // An empty file makes elementAt(0) throw.
      String[] numbers = BotState.split(((String) this.data.elementAt(0)).trim(), " ");
      for (int i = 0; i < numbers.length; ++i) {
         this.index.addElement(numbers[i]);
      }
   }

   /** The lines of a file in the data folder, read as UTF-8. */
   public static Vector read(String name) {
      Vector lines = new Vector();
      try {
         BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(new File(trade.main.Main.dir, name)), "UTF-8"));
         String line;
         while ((line = in.readLine()) != null) {
            lines.addElement(line);
         }
         in.close();
      } catch (IOException e) {
         throw new RuntimeException(e);
      }
      return lines;
   }

   public static void Sleep(long ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
      }
   }
}
