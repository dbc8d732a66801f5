/*
 * Drives the trade3 bot end to end: each test builds a world for a local GameServer, writes a
 * settings folder, starts the bot, and then plays the other players through command() while
 * checking the bot's outgoing lines with await(). Because await() removes the line it returns, two
 * equal expected lines need two sends. The oldest matching line is always returned, so consecutive
 * checks also test the order. The bot runs on a background thread that calls App.task.update()
 * about every 100 ms until the volatile stop flag is set, and end() stops that thread before
 * resetting BotUtil and closing the server.
 */
package trade3;

import static org.junit.Assert.*;

import java.nio.file.*;
import java.util.*;
import org.junit.After;
import org.junit.Test;
import server.GameServer;
import trade3.main.App;

/** What the trade3 program does, each through its start against the stand-in server. */
public class TradeHandlerTest {
	GameServer s;
	Thread loop;
	/**
	 * volatile so the loop thread sees the test thread's stop = true and leaves its while loop.
	 */
	volatile boolean stop;

	/** Stand-in with world.txt (a given line replaces the one of its kind), data folder with the settings, then the start and its loop. */
	void start(String settings, String... lines) throws Exception {
		List<String> world = new ArrayList<>(Files.readAllLines(Paths.get("stubs/world.txt")));
		for (String l : lines) {
			// Each given line removes every world line with the same first three characters, then
			// is appended. So "BAG 30 ..." replaces the BAG line and "ME 1 ..." the ME line
			// (prefix "ME "). A given line shorter than three characters throws.
			world.removeIf(w -> w.startsWith(l.substring(0, 3)));
			world.add(l);
		}
		// Port 0 lets the system pick a free port, which port() then reports for the settings
		// file.
		s = new GameServer(0, world);
		Path d = Files.createTempDirectory("trade3");
		Files.copy(Paths.get("data/shop.txt"), d.resolve("shop.txt"));
		Files.copy(Paths.get("data/vth.txt"), d.resolve("vth.txt"));
		Files.writeString(d.resolve("bot.properties"), "host=127.0.0.1\nport=" + s.port()
				+ "\nuser=banhang\npassword=123456\nautoLogin=true\ndspk=Chutiem\n" + settings);
		App.dir = d.toString();
		App.showLogin();
		loop = new Thread(() -> {
			while (!stop) {
				App.task.update();
				vth1.Sleep(100);
			}
		});
		loop.start();
	}

	@After
	public void end() throws Exception {
		stop = true;
		// Joining first keeps update() from running while BotUtil is reset and the server closed;
		// join gives up after 30 s.
		loop.join(30000);
		BotUtil.resetOnDisconnect();
		s.close();
	}

	/** The bot sends a line starting with line within 10 s. */
	void sent(String line) throws Exception {
		assertNotNull(line, s.await(line, 10000));
	}

	void cmd(String... lines) throws Exception {
		for (String l : lines) s.command(l);
	}

	@Test
	public void startsStandsAndAdvertises() throws Exception {
		start("");
		sent("LOGIN banhang 123456");
		assertArrayEquals(new int[] {0, 3, 120, 200}, new int[] {BotUtil.map, BotUtil.khu, BotUtil.xvt, BotUtil.yvt});
		assertTrue(s.await("CHAT", 10000).matches("CHAT \\d\\d? Bán Da 5k/10, Kiem 20k/1, Ao 15k/1 \\d\\d?"));
		// The second advert must arrive within 8 s, yet more than 4.5 s after the first was taken.
		long t = System.currentTimeMillis();
		assertNotNull(s.await("CHAT", 8000));
		assertTrue(System.currentTimeMillis() - t > 4500);
	}

	@Test
	public void introThenPriceList() throws Exception {
		start("");
		cmd("join Khach 130 200", "pm Khach xin chao");
		List<String> intro = Files.readAllLines(Paths.get("data/vth.txt")).subList(1, 4);
		for (String l : intro) assertEquals("PM Khach " + l, s.await("PM", 5000));
		for (String l : new String[] {"Da: bán 5k/10 mua 3k/10", "Kiem: bán 20k/1 mua 10k/1", "Ao: bán 15k/1", "Ngoc: mua 2k/1"})
			assertEquals("PM Khach " + l, s.await("PM", 5000));
	}

	@Test
	public void ordersAreCheckedAndQueued() throws Exception {
		// BAG entries read slot,templateId,quantity,stackable,locked in a 30-slot bag. Slot 13
		// holds a stack of 50 of template 10, and slots 0 to 12 hold one unstackable unit each of
		// template 11, 13 in all.
		StringBuilder bag = new StringBuilder("BAG 30 13,10,50,1,0");
		for (int i = 0; i < 13; i++) bag.append(" " + i + ",11,1,0,0");
		start("", bag.toString());
		// One order line draws the five replies below, in this order, then the no-trade reply. The
		// repeated quantity error needs two sent() calls.
		cmd("join Khach 130 200", "join Chutiem 140 200", "pm Khach Mv1vNgocvxvDav-5vDav99vDav13vKiemv1vDa");
		sent("PM Khach Mình không bán vật phẩn này ạ!!");
		sent("PM Khach Số lượng lỗi!!");
		sent("PM Khach Số lượng lỗi!!");
		sent("PM Khach Số lượng Item này hiện không đủ đâu bạn!");
		sent("PM Khach Item này chỉ được giao dịch tối đa 12v 1 lần!!");
		sent("PM Khach Không có giao dịch!");
		cmd("pm Chutiem Mv1vDa");
		sent("PM Chutiem NV trong danh sách thêm đồ sao có thể mua đồ!");
		cmd("pm Khach Mv1vDa");
		// Khach joined first, so GameServer gave it id 1000.
		sent("INVITE 1000");
		cmd("pm Khach hi");
		sent("PM Khach Đang giao dịch!!");
		cmd("accept");
		sent("OFFER 0 -");
		cmd("pm Khach hi");
		assertNull(s.await("PM", 1000));
		cmd("cancel");
		sent("PM Khach Hãy giao dịch lại");
	}

	@Test
	public void sellTrade() throws Exception {
		start("");
		cmd("join Khach 130 200", "pm Khach Mv1vDa");
		sent("MOVE 130 200");
		sent("INVITE 1000");
		cmd("accept");
		sent("OFFER 0 -");
		cmd("lock 0");
		assertNull(s.await("CONFIRM", 1500));
		cmd("confirm");
		sent("CONFIRM");
		sent("SORT");
		sent("BAG");
		sent("MOVE 120 200");
		cmd("pm Khach Mv1vDa");
		sent("INVITE 1000");
		cmd("accept", "lock 0 99,1,0");
		sent("CANCEL");
		sent("PM Khach Chỉ GD xu");
		sent("BAG");
		cmd("pm Lan Mv1vDa");
		sent("PM Lan Đến Lang Ca khu 3 để giao dịch nào bạn ơi!!");
	}

	@Test
	public void vthCoinTrade() throws Exception {
		start("");
		cmd("join Khach 130 200", "pm Khach VTH");
		sent("INVITE 1000");
		cmd("accept");
		sent("OFFER 0 -");
		cmd("lock 1000", "confirm");
		sent("CONFIRM");
		sent("SORT");
		// GameServer.complete sets coins to old − 0 offered by the bot + 1000 locked by the
		// partner, so 501000 means the bot started with 500000.
		assertEquals(501000, GameChar.getMine().xu);
	}

	@Test
	public void buyMode() throws Exception {
		start("buyMode=true");
		assertTrue(s.await("CHAT", 10000).matches("CHAT \\d\\d? Mua Da 3k/10, Kiem 10k/1, Ngoc 2k/1 \\d\\d?"));
		cmd("join Khach 130 200", "invite Khach");
		sent("ACCEPT 1000");
		cmd("lock 0 13,5,1");
		// 5 units at the 2k/1 buy price give the 10000 offered.
		sent("OFFER 10000 -");
		long t = System.currentTimeMillis();
		cmd("confirm");
		sent("CONFIRM");
		// After the 10000 paid, the coins are 490000.
		assertTrue(System.currentTimeMillis() - t > 4500);
		sent("BAG");
		assertEquals(490000, GameChar.getMine().xu);
		cmd("invite Khach");
		sent("ACCEPT 1000");
		cmd("lock 0 12,1,0");
		sent("CANCEL");
		sent("PM Khach Item 0: bạn đã GD vp mk ko mua");
	}

	@Test
	public void ownerTrade() throws Exception {
		start("");
		// The invite from Khach is rejected. The one from Chutiem, the dspk name (id 1000, as it
		// joined first), is accepted.
		cmd("join Chutiem 130 200", "join Khach 140 200", "invite Khach");
		sent("REJECT");
		cmd("invite Chutiem");
		sent("ACCEPT 1000");
		sent("OFFER 500000 -");
		long t = System.currentTimeMillis();
		cmd("lock 0 10,5,1");
		sent("CONFIRM");
		assertTrue(System.currentTimeMillis() - t > 5500);
		cmd("confirm");
		vth1.Sleep(1000);
		assertEquals(0, GameChar.getMine().xu);
		// the trade is over: a whisper gets the intro, and the owner's next invite is a new round
		cmd("pm Khach xin chao");
		sent("PM Khach Chào bạn!");
		cmd("invite Chutiem");
		sent("ACCEPT 1000");
		sent("OFFER 0 -");
		cmd("cancel");
		sent("PM Chutiem Hãy giao dịch lại");
	}

	@Test
	public void opensBoxAndRestocks() throws Exception {
		// The bag becomes 10 of template 10 in slot 0 plus one unit of template 11. The bot asks
		// for the box three times and takes slots 0 to 2 once each, nothing more for 1.5 s, and
		// ends with 210 of template 10.
		start("", "BAG 30 0,10,10,1,0 1,11,1,0,0");
		for (int i = 0; i < 3; i++) sent("BOX");
		sent("TAKE 0");
		sent("TAKE 1");
		sent("TAKE 2");
		assertNull(s.await("TAKE", 1500));
		assertEquals(210, GameChar.getMine().countInBag(10));
	}

	@Test
	public void revivesAndGoesBack() throws Exception {
		start("");
		cmd("hp 0");
		sent("REVIVE");
		cmd("goto 2 1");
		sent("GOTO 0 3");
	}

	@Test
	public void reconnectsWhenDropped() throws Exception {
		start("");
		sent("LOGIN");
		cmd("goto 2 1", "drop");
		sent("LOGIN banhang 123456");
		sent("GOTO 0 3");
		// without autoLogin: a fresh start from the settings
		GameChar.autoRelogin = false;
		Path p = Paths.get(App.dir, "bot.properties");
		Files.writeString(p, Files.readString(p).replace("user=banhang", "user=khac"));
		cmd("drop");
		sent("LOGIN khac 123456");
	}

	@Test
	public void publicCalls() throws Exception {
		start("");
		// The first advert shows the bot running. The loop is then stopped and joined with no time
		// limit, so the calls below never overlap update().
		s.await("CHAT", 10000);
		stop = true;
		loop.join();
		TradeHandler t = App.task;
		Item locked = new Item();
		locked.locked = true;
		assertFalse(TradeHandler.isAvailable(locked));
		assertTrue(TradeHandler.isAvailable(new Item()));
		assertTrue(t.hasTradeItem() && t.hasBoxTradeItem());
		assertEquals(50, t.getTradeItemQuantity());
		for (int i = 0; i < 50; i++) assertTrue(TradeHandler.dspam(3) < 3);
		TradeHandler.clears();
		try {
			TradeHandler.dspam(3);
			fail();
		} catch (NullPointerException e) {
			TradeHandler._cinitclone();
		}
		assertTrue(TradeHandler.dspam(3) < 3);
		assertEquals("Bán đồ", t.toString());
	}

	@Test
	public void failedTrades() throws Exception {
		// The ME fields give map 0, zone 3, 120,200, hp 100 and only 15000 coins.
		start("buyMode=true", "ME 1 Banhang 0 3 120 200 100 15000");
		cmd("join Khach 130 200", "invite Khach");
		sent("ACCEPT");
		cmd("lock 0");
		sent("PM Khach Giao dịch trống");
		sent("BAG");
		cmd("invite Khach");
		sent("ACCEPT");
		cmd("lock 0 11,1,0 11,1,0 11,1,0 11,1,0");
		sent("PM Khach Kiem bạn đá bán quá số mk cần mua");
		sent("BAG");
		cmd("invite Khach");
		sent("ACCEPT");
		// Two units at the 10k/1 buy price cost 20000, more than the 15000 held.
		cmd("lock 0 11,1,0 11,1,0");
		sent("PM Khach Hiện mk ko đủ xu, xin bạn quay lại sau");
		sent("BAG");
		// a sell order whose buyer never opens the window
		SaleList.buyMode = false;
		cmd("pm Khach Mv1vDa");
		sent("INVITE 1000");
		assertEquals("PM Khach Hãy đồng ý giao dịch", s.await("PM", 25000));
	}
}
