// A plain stand-in for the game's server, not the real one: it keeps one bot's world (maps, character, bag,
// box), carries out the bot's lines on it and lets the other players be typed at its console.
// Run: java stubs/server/GameServer.java 7777 stubs/world.txt
// Tests use it in-process: new GameServer(port, worldLines), command(line), await(prefix, ms).
package server;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class GameServer {
    private final ServerSocket listener;
    private final List<String> maps = new ArrayList<>();
    private final Map<String, int[]> players = new LinkedHashMap<>(); // name -> id, x, y
    private final List<String> received = new ArrayList<>();
    private String[] me; // ME fields: charId name map zone x y hp coins
    private int[][] bag = new int[0][], box = new int[0][]; // slot -> templateId, quantity, stackable, locked
    private Socket client;
    private PrintWriter out;
    private String partner;
    private boolean trading, botConfirmed, partnerConfirmed;
    private int botCoins, partnerCoins, nextId = 1000;
    private int[] botSlots = new int[0];
    private List<int[]> partnerItems = new ArrayList<>();

    public GameServer(int port, List<String> world) throws IOException {
        for (String line : world) {
            String[] f = line.trim().split(" ");
            if (f[0].equals("MAP")) maps.add(line.trim());
            else if (f[0].equals("ME")) me = Arrays.copyOfRange(f, 1, 9);
            else if (f[0].equals("BAG")) bag = items(f);
            else if (f[0].equals("BOX")) box = items(f);
            else if (f[0].equals("CHAR")) players.put(f[2], new int[]{Integer.parseInt(f[1]), Integer.parseInt(f[3]), Integer.parseInt(f[4])});
        }
        listener = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "server");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return listener.getLocalPort();
    }

    public void close() throws IOException {
        listener.close();
        drop();
    }

    /** Waits up to ms for a line the bot sent that starts with prefix; returns and consumes it, or null. */
    public synchronized String await(String prefix, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            for (Iterator<String> it = received.iterator(); it.hasNext(); ) {
                String line = it.next();
                if (line.startsWith(prefix)) {
                    it.remove();
                    return line;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            wait(left);
        }
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket s = listener.accept();
                synchronized (this) {
                    client = s;
                    out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
                }
                Thread t = new Thread(() -> readLoop(s), "client");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // listener closed
        }
    }

    private void readLoop(Socket s) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                System.out.println("< " + line);
                synchronized (this) {
                    fromBot(line.split(" "), line);
                    received.add(line);
                    notifyAll();
                }
            }
        } catch (IOException e) {
            // connection gone
        }
    }

    private synchronized void send(String line) {
        System.out.println("> " + line);
        if (out != null) out.println(line);
    }

    private void fromBot(String[] f, String line) {
        switch (f[0]) {
            case "LOGIN":
                maps.forEach(this::send);
                sendMe();
                sendBag();
                players.forEach((n, p) -> send("CHAR " + p[0] + " " + n + " " + p[1] + " " + p[2]));
                break;
            case "MOVE": me[4] = f[1]; me[5] = f[2]; break;
            case "INVITE": partner = nameOf(Integer.parseInt(f[1])); break;
            case "ACCEPT": openTrade(); break;
            case "OFFER":
                botCoins = Integer.parseInt(f[1]);
                botSlots = f[2].equals("-") ? new int[0] : Arrays.stream(f[2].split(",")).mapToInt(Integer::parseInt).toArray();
                break;
            case "CONFIRM": botConfirmed = true; complete(); break;
            case "CANCEL": endTrade(); break;
            case "SPLIT": {
                int i = Integer.parseInt(f[1]), n = Integer.parseInt(f[2]), free = free(bag);
                if (bag[i] != null && n > 0 && n < bag[i][1] && free >= 0) {
                    bag[free] = bag[i].clone();
                    bag[free][1] = n;
                    bag[i][1] -= n;
                }
                sendBag();
                break;
            }
            case "TAKE": {
                int i = Integer.parseInt(f[1]), free = free(bag);
                if (box[i] != null && free >= 0) {
                    bag[free] = box[i];
                    box[i] = null;
                }
                sendBag();
                sendBox();
                break;
            }
            case "SORT": {
                List<int[]> sorted = new ArrayList<>();
                for (int[] it : bag) {
                    if (it == null) continue;
                    int[] same = it[2] == 1 ? sorted.stream().filter(o -> o[0] == it[0] && o[3] == it[3]).findFirst().orElse(null) : null;
                    if (same != null) same[1] += it[1];
                    else sorted.add(it);
                }
                sorted.sort(Comparator.comparingInt(o -> o[0]));
                bag = new int[bag.length][];
                for (int i = 0; i < sorted.size(); i++) bag[i] = sorted.get(i);
                sendBag();
                break;
            }
            case "BAG": sendBag(); break;
            case "BOX": sendBox(); break;
            case "GOTO": me[2] = f[1]; me[3] = f[2]; sendMe(); break;
            case "REVIVE": me[6] = "100"; sendMe(); break;
            default: break; // CHAT, PM and REJECT are only shown
        }
    }

    /** A console command: what one other player does. */
    public synchronized void command(String line) throws IOException {
        String[] f = line.trim().split(" ");
        switch (f[0]) {
            case "join": {
                int[] p = {nextId++, Integer.parseInt(f[2]), Integer.parseInt(f[3])};
                players.put(f[1], p);
                send("CHAR " + p[0] + " " + f[1] + " " + p[1] + " " + p[2]);
                break;
            }
            case "leave": send("GONE " + players.remove(f[1])[0]); break;
            case "pm": send("PM " + f[1] + " " + line.trim().split(" ", 3)[2]); break;
            case "invite": partner = f[1]; send("INVITE " + players.get(f[1])[0] + " " + f[1]); break;
            case "accept": openTrade(); break;
            case "lock": {
                partnerCoins = Integer.parseInt(f[1]);
                partnerItems = new ArrayList<>();
                StringBuilder sb = new StringBuilder("TRADE LOCK " + partnerCoins);
                for (int i = 2; i < f.length; i++) {
                    String[] v = f[i].split(",");
                    partnerItems.add(new int[]{Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2]), 0});
                    sb.append(" ").append(i - 2).append(",").append(f[i]).append(",0");
                }
                send(sb.toString());
                break;
            }
            case "confirm": partnerConfirmed = true; send("TRADE DONE"); complete(); break;
            case "cancel": endTrade(); break;
            case "hp": me[6] = f[1]; sendMe(); break;
            case "goto": me[2] = f[1]; me[3] = f[2]; sendMe(); break;
            case "drop": drop(); break;
            default: System.out.println("? join name x y | leave name | pm name text | invite name | accept"
                    + " | lock coins [templateId,quantity,stackable ...] | confirm | cancel | hp n | goto map zone | drop");
        }
    }

    private synchronized void drop() throws IOException {
        if (client != null) client.close();
        out = null;
    }

    private void openTrade() {
        trading = true;
        botConfirmed = partnerConfirmed = false;
        botCoins = partnerCoins = 0;
        botSlots = new int[0];
        partnerItems = new ArrayList<>();
        send("TRADE OPEN");
    }

    private void endTrade() {
        if (!trading) return;
        trading = false;
        send("TRADE CANCEL");
    }

    private void complete() {
        if (!trading || !botConfirmed || !partnerConfirmed) return;
        trading = false;
        for (int i : botSlots) bag[i] = null;
        for (int[] it : partnerItems) {
            int free = free(bag);
            if (free >= 0) bag[free] = it;
        }
        me[7] = String.valueOf(Long.parseLong(me[7]) - botCoins + partnerCoins);
        System.out.println("trade with " + partner + " done");
        send("TRADE END");
        sendMe();
        sendBag();
    }

    private String nameOf(int id) {
        for (Map.Entry<String, int[]> e : players.entrySet()) if (e.getValue()[0] == id) return e.getKey();
        return null;
    }

    private void sendMe() {
        send("ME " + String.join(" ", me));
    }

    private void sendBag() {
        send(wire("BAG", bag));
    }

    private void sendBox() {
        send(wire("BOX", box));
    }

    private static int free(int[][] slots) {
        for (int i = 0; i < slots.length; i++) if (slots[i] == null) return i;
        return -1;
    }

    private static int[][] items(String[] f) {
        int[][] slots = new int[Integer.parseInt(f[1])][];
        for (int i = 2; i < f.length; i++) {
            String[] v = f[i].split(",");
            slots[Integer.parseInt(v[0])] = new int[]{Integer.parseInt(v[1]), Integer.parseInt(v[2]), Integer.parseInt(v[3]), Integer.parseInt(v[4])};
        }
        return slots;
    }

    private static String wire(String head, int[][] slots) {
        StringBuilder sb = new StringBuilder(head + " " + slots.length);
        for (int i = 0; i < slots.length; i++) {
            int[] v = slots[i];
            if (v != null) sb.append(" ").append(i).append(",").append(v[0]).append(",").append(v[1]).append(",").append(v[2]).append(",").append(v[3]);
        }
        return sb.toString();
    }

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(Integer.parseInt(args[0]), Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8));
        System.out.println("stand-in game server on 127.0.0.1:" + server.port());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null) {
            try {
                if (!line.isBlank()) server.command(line);
            } catch (RuntimeException e) {
                System.out.println("? " + e);
            }
        }
    }
}
