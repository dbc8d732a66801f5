package trade3;

import java.io.IOException;

import trade3.main.App;

/** Logs in to the server from the settings. */
public class LoginScreen {

	static LoginScreen instance = new LoginScreen();

	public static String host;

	public static int port;

	public static LoginScreen getInstance() {
		return instance;
	}

	/** Connects, logs in with the account ("user password") and waits up to 10 s for ME. */
	public void login(String account) {
		try {
			GameService s = GameService.connect(host, port, account);
			for (int i = 0; i < 100 && !s.ready; i++) {
				vth1.Sleep(100L);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Logs in again with the kept account; the task goes back to its recorded spot. */
	public void relogin() {
		login(BotUtil.session);
		App.task.resetFromMap();
	}
}
