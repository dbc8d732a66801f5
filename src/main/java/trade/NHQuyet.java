package trade;

import java.util.Vector;

/** Keeps the ids registered with it. */
public final class NHQuyet {
   public static Vector ids = new Vector();

   public static void regClass(int id) {
      ids.addElement(Integer.valueOf(id));
   }
}
