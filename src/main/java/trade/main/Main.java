package trade.main;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;
import trade.BotState;
import trade.DsPK;
import trade.GameService;
import trade.Player;
import trade.Shop;
import trade.TradeHandler;
import trade.vth1;

/** The start: java -cp target/classes trade.main.Main [datadir]. */
public final class Main {
   public static String dir = "data";
   public static String host;
   public static int port;
   public static TradeHandler task;

   public static void main(String[] args) {
      if (args.length > 0) {
         dir = args[0];
      }
      restart();
      while (true) {
         // a fresh start from the reader thread waits for the step under way
         synchronized (Main.class) {
            task.update();
         }
         vth1.Sleep(100L);
      }
   }

   /** Reads the settings, logs in, creates the task and takes the current spot as its own. */
   public static synchronized void restart() {
      Properties settings = new Properties();
      try {
         Reader in = new InputStreamReader(new FileInputStream(new File(dir, "bot.properties")), "UTF-8");
         settings.load(in);
         in.close();
      } catch (IOException e) {
         throw new RuntimeException(e);
      }
      host = settings.getProperty("host");
      port = Integer.parseInt(settings.getProperty("port"));
      Player.autoLogin = Boolean.parseBoolean(settings.getProperty("autoLogin"));
      Shop.load(Boolean.parseBoolean(settings.getProperty("buyMode")));
      DsPK.load(settings.getProperty("dspk", ""));
      // a fresh start: the box is unknown until it is opened again
      Player.getMe().box = null;
      String account = settings.getProperty("user") + " " + settings.getProperty("password");
      GameService.login(host, port, account);
      BotState.session = account;
      task = new TradeHandler();
      task.resetState();
      BotState.xvt = Player.getMe().x;
      BotState.yvt = Player.getMe().y;
   }
}
