/*
 * Each test starts a GameServer on port 0 loaded with stubs/world.txt plus extra lines, builds a
 * data folder in a temporary directory, and runs the bot's update loop on a daemon thread. The
 * server is driven with commands such as join, pm, invite, accept, lock, confirm, cancel, drop, hp
 * and goto, and assertions wait on lines the bot sends, await giving the line or null after its
 * timeout. After each test the loop is stopped before the bot's connection and the server are
 * closed.
 */
package trade;

import static org.junit.Assert.*;

import java.nio.file.*;
import java.util.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import server.GameServer;
import trade.main.Main;

/** What the trade program does, each against the stand-in server in-process. */
public class TradeHandlerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private GameServer server;
    private Thread loop;
    private volatile boolean running;

    /** Stand-in with world.txt plus extra lines; bot from data/ plus extra settings, looping as Main does. */
    private void start(String settings, String... world) throws Exception {
        // Extra world lines go after the base file, in the order given.
        List<String> lines = new ArrayList<>(Files.readAllLines(Paths.get("stubs/world.txt")));
        lines.addAll(Arrays.asList(world));
        server = new GameServer(0, lines);
        Path dir = tmp.getRoot().toPath();
        Files.copy(Paths.get("data/shop.txt"), dir.resolve("shop.txt"));
        Files.copy(Paths.get("data/vth.txt"), dir.resolve("vth.txt"));
        // Properties keeps the last value of a repeated key, so the port and the test's settings,
        // written after the base file, take effect.
        Files.writeString(dir.resolve("bot.properties"),
                Files.readString(Paths.get("data/bot.properties")) + "\nport=" + server.port() + "\n" + settings);
        // Set before restart so that restart reads the files copied here.
        Main.dir = dir.toString();
        Main.restart();
        running = true;
        loop = new Thread(() -> {
            while (running) {
                // Each update runs while holding Main.class, so other code synchronizing on that
                // class waits for the step to end.
                synchronized (Main.class) { Main.task.update(); }
                vth1.Sleep(100);
            }
        });
        loop.setDaemon(true);
        loop.start();
    }

    private void stopLoop() throws Exception {
        running = false;
        // The bounded wait keeps a stuck update from hanging the test run.
        if (loop != null) loop.join(30000);
    }

    @After public void stop() throws Exception {
        stopLoop();
        if (server != null) { BotState.closeConnection(); server.close(); }
    }

    private void cmd(String... lines) throws Exception {
        for (String l : lines) server.command(l);
    }

    /** Each prefix is a line the bot sends within 10 s. */
    private void sent(String... prefixes) throws Exception {
        // The prefix is the assertion message, so a failure names the missing line.
        for (String p : prefixes) assertNotNull(p, server.await(p, 10000));
    }

    private void notSent(String prefix, long ms) throws Exception {
        assertNull(server.await(prefix, ms));
    }

    @Test public void startTakesSpotAndAdvertisesEvery5s() throws Exception {
        start("");
        sent("LOGIN banhang 123456");
        // The spot recorded at login: map 0, zone 3, at x 120, y 200.
        assertEquals("0 3 120 200", BotState.map + " " + BotState.khu + " " + BotState.xvt + " " + BotState.yvt);
        String advert = server.await("CHAT", 10000);
        long t = System.currentTimeMillis();
        assertTrue(advert, advert.matches("CHAT \\d\\d? Bán Da 5k/10, Kiem 20k/1, Ao 15k/1 \\d\\d?"));
        sent("CHAT");
        // The second advert comes more than 4.5 s after the first; once Shop.items is emptied the
        // advert is empty and no CHAT follows for 6 s.
        assertTrue(System.currentTimeMillis() - t > 4500);
        Shop.items.removeAllElements();
        notSent("CHAT", 6000);
    }

    @Test public void introSendsIndexedLinesAndPriceList() throws Exception {
        start("");
        cmd("join Khach 130 200", "pm Khach xin chao");
        sent("PM Khach Chào bạn!", "PM Khach Đặt hàng", "PM Khach Đổi xu: nhắn VTH",
                "PM Khach Da: bán 5k/10 mua 3k/10", "PM Khach Ao: bán 15k/1", "PM Khach Ngoc: mua 2k/1");
        notSent("PM Khach 0 4", 0);
    }

    @Test public void orderRepliesPerItemAndQueues() throws Exception {
        start("");
        cmd("join Khach 130 200", "pm Chutiem Mv1vDa", "pm Khach Mv0vDa", "pm Khach MvxvDa");
        // Chutiem's order is refused by name, the amounts 0 and x each get the quantity error, and
        // two "Không có giao dịch!" replies follow.
        sent("PM Chutiem NV trong danh sách", "PM Khach Số lượng lỗi!!", "PM Khach Số lượng lỗi!!",
                "PM Khach Không có giao dịch!", "PM Khach Không có giao dịch!");
        // pairs are amount, name; the 13th slot is refused; the trailing "5" is ignored
        cmd("pm Khach Mv1vNgocv9vKiem" + "v1vDa".repeat(13) + "v5");
        // The order brings one not-sold reply, one stock reply, the 12-item limit reply and then
        // the invite.
        sent("PM Khach Mình không bán", "PM Khach Số lượng Item này hiện không đủ",
                "PM Khach Item này chỉ được giao dịch tối đa 12v", "INVITE 1000");
        notSent("PM Khach Mình không bán", 300);
        cmd("pm Khach hi");
        // While the invite is pending, whispers get "Đang giao dịch!!"; after accept and OFFER
        // they no longer do.
        sent("PM Khach Đang giao dịch!!");
        cmd("accept", "pm Khach hi");
        sent("OFFER 0 -");
        notSent("PM Khach Đang", 500);
        cmd("cancel");
        sent("PM Khach Hãy giao dịch lại");
    }

    @Test public void sellTradeOffersEmptyAtPriceZeroAndWalksBack() throws Exception {
        start("");
        cmd("join Khach 130 200", "pm Khach Mv2vDa");
        sent("MOVE 130 200", "INVITE 1000");
        cmd("accept");
        sent("OFFER 0 -");
        cmd("lock 0", "confirm");
        // After the partner's lock and confirm, the bot confirms, sorts and reloads the bag, then
        // walks back to 120 200.
        sent("CONFIRM", "SORT", "BAG", "MOVE 120 200");
    }

    @Test public void vthQueuesCoinTrade() throws Exception {
        start("");
        cmd("join Khach 130 200", "pm Khach VTH");
        sent("INVITE 1000");
        cmd("accept");
        sent("OFFER 0 -");
        cmd("lock 0", "confirm");
        sent("CONFIRM");
    }

    private void buy(String lock, String... replies) throws Exception {
        cmd("invite Khach");
        sent("ACCEPT 1000");
        cmd(lock);
        sent(replies);
        sent("BAG");
    }

    @Test public void buyModePaysForLockedShopItems() throws Exception {
        start("buyMode=true\n", "ME 1 Banhang 0 3 120 200 100 5000");
        assertTrue(server.await("CHAT", 10000).contains(" Mua Da 3k/10, Kiem 10k/1, Ngoc 2k/1 "));
        cmd("join Khach 130 200", "invite Khach");
        sent("ACCEPT 1000");
        cmd("lock 0 10,10,1");
        sent("OFFER 3000 -");
        cmd("confirm");
        // The bot holds its own confirm for more than 4 s after the partner confirms.
        notSent("CONFIRM", 4000);
        sent("CONFIRM", "BAG");
        buy("lock 0 12,1,0", "PM Khach Item 0: bạn đã GD vp mk ko mua", "CANCEL");
        // Each buy case is cancelled with its reason: an item not bought, too many Kiem, too few
        // xu, an empty trade.
        buy("lock 0 11,1,0 11,1,0 11,1,0 11,1,0", "CANCEL", "PM Khach Kiem bạn đá bán quá số mk cần mua");
        buy("lock 0 13,5,1", "CANCEL", "PM Khach Hiện mk ko đủ xu");
        buy("lock 0", "CANCEL", "PM Khach Giao dịch trống");
    }

    @Test public void ownerGetsAllCoinsOthersRejected() throws Exception {
        start("");
        cmd("join Khach 130 200", "join Chutiem 140 200", "invite Khach");
        // Khach's invite is rejected while Chutiem's is accepted with 500000 xu offered, and the
        // bot confirms only after 5 s.
        sent("REJECT");
        cmd("invite Chutiem");
        sent("ACCEPT", "OFFER 500000 -");
        cmd("lock 0");
        notSent("CONFIRM", 5000);
        sent("CONFIRM");
        cmd("confirm");
        Thread.sleep(1000); // the bot polls the partner's state every 200 ms
        cmd("pm Khach hi");
        sent("PM Khach Chào bạn!"); // the owner trade is over
        cmd("invite Chutiem");
        sent("ACCEPT", "OFFER 0 -");
        cmd("lock 0 99,1,0");
        // When Chutiem locks an item the trade is cancelled with "Chỉ giao dịch xu".
        sent("CANCEL", "PM Chutiem Chỉ giao dịch xu");
        Thread.sleep(500); // pending is cleared just after the reply
        cmd("invite Chutiem");
        sent("ACCEPT", "OFFER 0 -");
        cmd("cancel");
        sent("PM Chutiem Hãy giao dịch lại");
    }

    @Test public void opensBoxAndRestocksOnce() throws Exception {
        start("", "BAG 30 3,12,1,0,0");
        sent("BOX", "TAKE 0", "TAKE 1", "TAKE 2");
        // The box is opened and three takes are sent, with no fourth within a second.
        notSent("TAKE", 1000);
    }

    @Test public void revivesAndGoesBackToZone() throws Exception {
        start("");
        cmd("hp 0");
        sent("REVIVE");
        cmd("goto 2 1");
        // After hp 0 the bot revives, and after being moved to map 2 zone 1 it goes back to 0 3.
        sent("GOTO 0 3");
    }

    @Test public void dropReconnectsToSpotOrStartsFresh() throws Exception {
        start("");
        TradeHandler first = Main.task;
        sent("LOGIN");
        cmd("drop", "goto 2 1");
        sent("LOGIN", "GOTO 0 3");
        // With autoLogin on, a drop logs in again with the same task and returns to the spot; with
        // it off, a new task starts from map 1 and no GOTO is sent.
        assertSame(first, Main.task);
        Player.autoLogin = false;
        cmd("drop", "goto 1 2");
        sent("LOGIN");
        for (int i = 0; i < 50 && Main.task == first; i++) Thread.sleep(100);
        assertNotSame(first, Main.task);
        assertEquals(1, BotState.map);
        notSent("GOTO", 1500);
        BotState.closeConnection(); // closed by the bot itself: no relogin
        notSent("LOGIN", 1500);
    }

    @Test public void publicCalls() throws Exception {
        start("");
        while (Player.getMe().box == null) Thread.sleep(50);
        stopLoop();
        TradeHandler task = Main.task;
        assertTrue(TradeHandler.isAvailable(Player.getMe().bag[0]));
        assertFalse(TradeHandler.isAvailable(Player.getMe().bag[5]));
        assertTrue(task.hasTradeItem());
        assertEquals(50, task.getTradeItemQuantity());
        assertTrue(task.hasBoxTradeItem());
        // After clears, dspam throws NullPointerException until _cinitclone runs, and then it
        // returns a non-negative value again.
        assertTrue(TradeHandler.dspam(3) < 3);
        TradeHandler.clears();
        try {
            TradeHandler.dspam(3);
            fail();
        } catch (NullPointerException e) {
            TradeHandler._cinitclone();
        }
        assertTrue(TradeHandler.dspam(3) >= 0);
        assertEquals("Bán đồ", task.toString());
    }

    @Test public void sellErrors() throws Exception {
        start("");
        cmd("pm Xa Mv1vDa");
        sent("PM Xa Đến Lang Ca khu 3 để giao dịch");
        cmd("join Khach 130 200", "pm Khach Mv1vDa");
        sent("INVITE");
        cmd("accept");
        sent("OFFER");
        cmd("lock 0 99,1,0");
        sent("CANCEL", "PM Khach Chỉ GD xu", "BAG");
        cmd("pm Khach VTH");
        sent("INVITE");
        // The VTH trade is left unaccepted, and the reminder has to come within 25 s.
        assertNotNull(server.await("PM Khach Hãy đồng ý giao dịch", 25000));
    }
}
