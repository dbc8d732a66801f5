/*
 * Starts the bot from the data folder named by the first argument: showLogin turns bot.properties
 * into the shared statics, logs in and records the spot, then main calls the task's update every
 * 100 ms without end.
 */
package trade3.main;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

import trade3.BotUtil;
import trade3.DsPK;
import trade3.GameChar;
import trade3.LoginScreen;
import trade3.SaleList;
import trade3.TradeHandler;
import trade3.vth1;

/** The start: java -cp target/classes trade3.main.App [datadir]. */
public class App {

	/** The data folder. */
	public static String dir = "data";

	/** The running task. */
	public static TradeHandler task;

	/** Reads the settings, logs in, creates the task (once) and takes the current spot as its own. */
	public static void showLogin() {
		Properties p = new Properties();
		try {
			Reader r = new InputStreamReader(new FileInputStream(new File(dir, "bot.properties")), "UTF-8");
			p.load(r);
			r.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		GameChar.autoRelogin = Boolean.parseBoolean(p.getProperty("autoLogin"));
		SaleList.load(Boolean.parseBoolean(p.getProperty("buyMode")));
		// With no dspk key, splitting "" yields one empty name, and clearing first keeps a
		// repeated showLogin from piling up names.
		String[] owners = p.getProperty("dspk", "").split(",");
		DsPK.names.removeAllElements();
		for (int i = 0; i < owners.length; i++) {
			DsPK.names.addElement(owners[i].trim());
		}
		LoginScreen.host = p.getProperty("host");
		LoginScreen.port = Integer.parseInt(p.getProperty("port"));
		String account = new StringBuffer(p.getProperty("user")).append(' ').append(p.getProperty("password")).toString();
		if (task == null) {
			task = new TradeHandler();
		}
		LoginScreen.getInstance().login(account);
		// The account is kept only after login returns, so relogin reuses it.
		BotUtil.session = account;
		task.resetOnMap();
		// Read after login's wait for ME, so x and y are the position the server reported.
		BotUtil.xvt = GameChar.getMine().x;
		BotUtil.yvt = GameChar.getMine().y;
	}

	public static void main(String[] args) {
		if (args.length > 0) {
			dir = args[0];
		}
		showLogin();
		while (true) {
			task.update();
			vth1.Sleep(100L);
		}
	}
}
