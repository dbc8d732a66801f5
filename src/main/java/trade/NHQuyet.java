package trade;

/** Keeps the ids registered with it. */
public final class NHQuyet {
   public static ObjectVector ids = new ObjectVector();

   public static void regClass(int id) {
      ids.addElement(Integer.valueOf(id));
   }
}
