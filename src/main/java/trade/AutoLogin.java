package trade;

import trade.main.Main;

public final class AutoLogin {
   private static final AutoLogin instance = new AutoLogin();

   public static AutoLogin getInstance() {
      return instance;
   }

   /** Logs in again with the kept account and goes back to the recorded spot. */
   public void reconnect() {
      GameService.login(Main.host, Main.port, BotState.session);
      Main.task.resetFromMap();
   }
}
