package trade5;

import trade5.main.GameApp;

/** Logs in again with the kept account. */
public final class LoginService {
	private static final LoginService instance = new LoginService();

	public static LoginService getInstance() {
		return instance;
	}

	/** Logs in with BotUtil.loginAccount and sends the task back to its recorded spot. */
	public final void login() {
		GameService.getInstance().login(GameApp.host, GameApp.port, BotUtil.loginAccount);
		GameApp.task.resetFromMap();
	}
}
