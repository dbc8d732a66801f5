/*
 * Runs the trade5 bot end to end against a local GameServer, with players played through command()
 * and the bot's lines checked by await(), which removes each line it returns. start() rewrites
 * world lines by plain text replacement, writes the settings to a fresh temporary folder, and logs
 * in through GameApp.handleDisconnect(), asserting the LOGIN line. The update loop runs only after
 * run(), so introThenPriceList, orderReplies and publicCalls get their results with no loop at
 * all. stop() ends the loop if one was started, calls BotUtil.cleanup() and closes the server;
 * disconnect calls it midway and starts over.
 */
package trade5;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import server.GameServer;
import trade5.main.GameApp;

/** What the trade5 program does, each through its start against the stand-in server. */
public class ItemTraderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private GameServer server;
	private Thread loop;
	private volatile boolean running;

	/** Starts the stand-in on stubs/world.txt with from replaced by to, and logs the bot in. */
	private void start(String props, String from, String to) throws Exception {
		List<String> world = new ArrayList<>();
		for (String l : Files.readAllLines(Paths.get("stubs/world.txt"), StandardCharsets.UTF_8))
			world.add(l.replace(from, to));
		server = new GameServer(0, world);
		Path dir = tmp.newFolder().toPath();
		Files.copy(Paths.get("data/shop.txt"), dir.resolve("shop.txt"));
		Files.copy(Paths.get("data/vth.txt"), dir.resolve("vth.txt"));
		Files.write(dir.resolve("bot.properties"), ("host=127.0.0.1\nport=" + server.port()
				+ "\nuser=u\npassword=p\nautoLogin=true\ndspk=Chutiem\n" + props).getBytes(StandardCharsets.UTF_8));
		GameApp.dir = dir.toString();
		// Cleared before login so hasBoxTradeItem() starts false, as publicCalls expects.
		GameChar.getMyChar().boxItems = null;
		GameApp.handleDisconnect();
		assertNotNull(server.await("LOGIN u p", 2000));
	}

	/** In map 2 (no box to open), zone 3 at 120,200. */
	private void start(String props) throws Exception {
		start(props, "ME 1 Banhang 0", "ME 1 Banhang 2");
	}

	/** Loops update() as the start does. */
	private void run() {
		running = true;
		loop = new Thread(() -> {
			while (running) {
				// Each update() holds the GameApp class lock, so it never overlaps other code
				// synchronized on GameApp.class.
				synchronized (GameApp.class) {
					GameApp.task.update();
				}
				vth1.Sleep(100);
			}
		});
		loop.start();
	}

	@After
	public void stop() throws Exception {
		running = false;
		// loop stays null in tests that never call run(); join gives up after 25 s.
		if (loop != null)
			loop.join(25000);
		BotUtil.cleanup();
		server.close();
	}

	private void cmd(String... lines) throws Exception {
		for (String l : lines)
			server.command(l);
	}

	private void sent(String prefix, long ms) throws Exception {
		assertNotNull("no " + prefix, server.await(prefix, ms));
	}

	@Test
	public void startsStandsAndAdvertises() throws Exception {
		start("");
		assertEquals(120, BotUtil.xvt);
		run();
		String first = server.await("CHAT ", 2000);
		long t = System.currentTimeMillis();
		assertTrue(first, first.matches("CHAT \\d{1,2} Bán Da 5k/10, Kiem 20k/1, Ao 15k/1 \\d{1,2}"));
		sent("CHAT ", 6000);
		// The second advert must come at least 4.8 s after the first. Moving the character to x 5
		// then makes the bot walk back to 120,200.
		assertTrue(System.currentTimeMillis() - t >= 4800);
		GameChar.getMyChar().x = 5;
		sent("MOVE 120 200", 2000);
	}

	@Test
	public void introThenPriceList() throws Exception {
		start("");
		cmd("pm Khach xin chao");
		sent("PM Khach Chào bạn! Shop bán đồ giá rẻ.", 2000);
		sent("PM Khach Đổi xu: nhắn VTH", 2000);
		sent("PM Khach Da: bán 5k/10, mua 3k/10", 2000);
		sent("PM Khach Ngoc: bán không, mua 2k/1", 2000);
		assertNull(server.await("PM Khach 0 4", 300));
	}

	@Test
	public void orderReplies() throws Exception {
		StringBuilder kiem = new StringBuilder("BAG 30");
		for (int i = 10; i < 21; i++)
			kiem.append(" ").append(i).append(",11,1,0,0");
		// "BAG 30" becomes "BAG 30" followed by single units of template 11 in slots 10 to 20,
		// ahead of the line's own items. GameServer.items reads those later, so they win any
		// shared slot.
		start("", "BAG 30", kiem.toString());
		cmd("pm Khach Mv1vNgocvxvDav99vDav13vKiem");
		sent("PM Khach Mình không bán vật phẩn này ạ!!", 2000);
		sent("PM Khach Số lượng lỗi!!", 2000);
		sent("PM Khach Số lượng Item này hiện không đủ", 2000);
		sent("PM Khach Item này chỉ được giao dịch tối đa 12v", 2000);
		sent("PM Khach Không có giao dịch!", 2000);
		cmd("pm Chutiem Mv1vDa");
		sent("PM Chutiem NV trong danh sách", 2000);
		// The mixed-case Mv1vdA is taken as an order, since the hi that follows gets the busy
		// reply.
		cmd("pm Khach Mv1vdA", "pm Khach hi");
		sent("PM Khach Đang giao dịch!!", 2000);
	}

	@Test
	public void sellTrade() throws Exception {
		start("");
		run();
		cmd("join Khach 130 200", "pm Khach Mv1vDa");
		sent("MOVE 130 200", 3000);
		sent("INVITE 1000", 2000);
		cmd("accept");
		sent("OFFER 0 -", 2000);
		cmd("lock 0");
		assertNull(server.await("CONFIRM", 1500));
		cmd("confirm");
		sent("CONFIRM", 3000);
		sent("SORT", 3000);
		sent("BAG", 3000);
		sent("MOVE 120 200", 3000);
	}

	@Test
	public void sellErrors() throws Exception {
		start("");
		run();
		cmd("pm Vang Mv1vDa");
		sent("PM Vang Đến Rung Tre khu 3 để giao dịch", 3000);
		cmd("join Khach 130 200", "pm Khach Mv1vDa");
		sent("INVITE 1000", 3000);
		cmd("accept", "lock 0 99,1,0");
		sent("CANCEL", 3000);
		sent("PM Khach Chỉ GD xu", 3000);
		sent("BAG", 5000);
		cmd("pm Khach Mv1vDa");
		sent("INVITE 1000", 3000);
		// The unaccepted invite may run up to 23 s before the bot asks for acceptance.
		sent("PM Khach Hãy đồng ý giao dịch", 23000);
	}

	@Test
	public void vthTrade() throws Exception {
		start("");
		run();
		cmd("join Khach 130 200", "pm Khach VTH");
		sent("INVITE 1000", 3000);
		cmd("accept");
		sent("OFFER 0 -", 2000);
		cmd("cancel");
		sent("PM Khach Hãy giao dịch lại", 3000);
		assertTrue(ItemTrader.cancelled);
	}

	@Test
	public void buyMode() throws Exception {
		start("buyMode=true");
		run();
		assertTrue(server.await("CHAT ", 2000).contains(" Mua Da 3k/10, Kiem 10k/1, Ngoc 2k/1 "));
		cmd("join Khach 130 200", "invite Khach");
		sent("ACCEPT 1000", 2000);
		cmd("lock 0 12,1,0");
		sent("CANCEL", 3000);
		sent("PM Khach Item 0: bạn đã GD vp mk ko mua", 3000);
		Thread.sleep(1000);
		cmd("invite Khach");
		sent("ACCEPT 1000", 2000);
		cmd("lock 0 10,5,1");
		// 5 units at the 3k/10 buy price make the 1500 offered.
		sent("OFFER 1500 -", 3000);
		cmd("confirm");
		// The bot's CONFIRM must come between 3.5 and 6.5 s after the partner's confirm.
		assertNull(server.await("CONFIRM", 3500));
		sent("CONFIRM", 3000);
	}

	@Test
	public void ownerTrade() throws Exception {
		start("");
		run();
		cmd("join Khach 130 200", "join Chutiem 140 200", "invite Khach");
		sent("REJECT", 2000);
		cmd("invite Chutiem");
		// Khach joined first and got 1000, so Chutiem has 1001.
		sent("ACCEPT 1001", 2000);
		sent("OFFER 500000 -", 2000);
		cmd("lock 0");
		// The bot confirms 5 to 8 s after the lock.
		assertNull(server.await("CONFIRM", 5000));
		sent("CONFIRM", 3000);
		cmd("confirm");
		Thread.sleep(1000); // the bot polls the partner's state every 200 ms
		cmd("pm Khach xin chao");
		sent("PM Khach Chào bạn!", 2000);
	}

	@Test
	public void boxAndRestock() throws Exception {
		// The three-argument start keeps the character in map 0, where a box is opened. Slot 0's
		// stack of template 10 drops from 50 to 5.
		start("", "0,10,50,1,0", "0,10,5,1,0");
		run();
		sent("BOX", 2000);
		sent("TAKE 0", 5000);
		sent("TAKE 1", 2000);
		sent("TAKE 2", 2000);
		assertNull(server.await("TAKE", 1500));
	}

	@Test
	public void deathAndTravel() throws Exception {
		start("");
		run();
		cmd("hp 0");
		sent("REVIVE", 2000);
		cmd("goto 2 1");
		// Home here is map 2, zone 3, as set by start(props).
		sent("GOTO 2 3", 2000);
	}

	@Test
	public void disconnect() throws Exception {
		start("");
		ItemTrader task = GameApp.task;
		// Even with mapId set to 0, the same task object survives the drop and returns the bot to
		// map 2, zone 3.
		task.mapId = 0;
		cmd("goto 2 1", "drop");
		sent("LOGIN u p", 3000);
		Thread.sleep(500);
		assertSame(task, GameApp.task);
		run();
		sent("GOTO 2 3", 2000);
		// stop() closes this server. start() then builds a new one, on a new port and folder,
		// without auto login.
		stop();
		start("autoLogin=false");
		task = GameApp.task;
		run();
		// the window between the new task and its spot is short: drop at a new point of the 100 ms loop each time
		for (int i = 0; i < 5; i++) {
			cmd("drop");
			sent("LOGIN u p", 3000);
			Thread.sleep(320);
		}
		assertNull(server.await("GOTO", 1000));
		assertNotSame(task, GameApp.task);
		cmd("pm Khach xin chao");
		sent("PM Khach Chào bạn!", 2000);
	}

	@Test
	public void publicCalls() throws Exception {
		start("");
		ItemTrader task = GameApp.task;
		assertFalse(ItemTrader.isAvailable(GameChar.getMyChar().bagItems[5]));
		assertTrue(ItemTrader.isAvailable(GameChar.getMyChar().bagItems[0]));
		assertTrue(task.hasTradeItem());
		assertEquals(50, task.getTradeItemQuantity());
		assertFalse(task.hasBoxTradeItem());
		// One Item parsed from "0,12,1,0,0", in the bag line's slot format, makes
		// hasBoxTradeItem() true.
		GameChar.getMyChar().boxItems = new Item[] { new Item("0,12,1,0,0") };
		assertTrue(task.hasBoxTradeItem());
		int n = ItemTrader.dspam(99);
		assertTrue(n >= 0 && n < 99);
		ItemTrader.clears();
		try {
			ItemTrader.dspam(99);
			fail();
		} catch (NullPointerException e) {
			// statics wiped
		} finally {
			ItemTrader._cinitclone();
		}
		assertTrue(ItemTrader.dspam(1) == 0);
		assertEquals("Bán đồ", task.toString());
	}
}
