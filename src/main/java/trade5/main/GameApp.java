package trade5.main;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;
import java.util.Vector;

import trade5.BotUtil;
import trade5.DsPK;
import trade5.GameChar;
import trade5.GameService;
import trade5.ItemTrader;
import trade5.ShopData;
import trade5.vth1;

/** The start: java -cp target/classes trade5.main.GameApp [datadir]. */
public final class GameApp {
	/** The data folder that bot.properties, shop.txt and vth.txt are read from. */
	public static String dir = "data";

	public static String host;

	public static int port;

	/** The running task. */
	public static volatile ItemTrader task;

	/** Starts afresh from the settings: logs in, creates the task and records its spot. */
	public static synchronized void handleDisconnect() {
		final Properties p = new Properties();
		try {
			final Reader r = new InputStreamReader(new FileInputStream(new File(dir, "bot.properties")), "UTF-8");
			p.load(r);
			r.close();
		} catch (final IOException e) {
			throw new RuntimeException(e);
		}
		host = p.getProperty("host", "127.0.0.1");
		port = Integer.parseInt(p.getProperty("port"));
		GameChar.autoLogin = Boolean.valueOf(p.getProperty("autoLogin")).booleanValue();
		ShopData.buying = Boolean.valueOf(p.getProperty("buyMode")).booleanValue();
		final String[] owners = p.getProperty("dspk", "").split(",");
		DsPK.names = new Vector();
		for (int i = 0; i < owners.length; i++) {
			DsPK.names.addElement(owners[i].trim());
		}
		ShopData.load();
		BotUtil.loginAccount = new String[] { p.getProperty("user"), p.getProperty("password") };
		task = new ItemTrader();
		GameService.getInstance().login(host, port, BotUtil.loginAccount);
		task.resetState();
		BotUtil.xvt = GameChar.getMyChar().x;
		BotUtil.yvt = GameChar.getMyChar().y;
	}

	public static void main(final String[] args) {
		if (args.length > 0) {
			dir = args[0];
		}
		handleDisconnect();
		while (true) {
			// a fresh start from the reader thread waits for the step under way
			synchronized (GameApp.class) {
				task.update();
			}
			vth1.Sleep(200);
		}
	}
}
