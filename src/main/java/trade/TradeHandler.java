/*
 * Runs a shop bot that sells and buys catalogue items through the game's trade window. startTrade
 * and processTradeCommand only record a partner, a mode and an optional item/count list, then set
 * pending. On a later tick, update() finds that partner in the zone and runs one of three trade
 * routines. Each routine polls GameScreen's trade states and the shared static cancelled flag, and
 * cancels with a reply to the partner on a timeout or a rejected offer. When no trade is pending,
 * update() keeps the bot at its saved spot, refills the bag from the box and posts the shop advert
 * every five seconds.
 */
package trade;

import java.util.Random;
import java.util.Vector;

public final class TradeHandler extends BotTask {
   /**
    * Spot the bot walks back to while idle. It comes from the player's position in resetState, or
    * from BotState.xvt/yvt in resetFromMap.
    */
   private int posX;
   private int posY;
   private int homeX;
   private int homeY;
   public static String str;
   public static String vtha;
   public static boolean alo;
   /**
    * Set when a trade request is accepted. update() acts on it only inside the target map and zone
    * and clears it after one attempt. While it is set, processTradeCommand takes no new command.
    */
   private boolean pending;
   public static int xucotrc;
   /**
    * Set only on the buy-mode path of startTrade, where the invite was already accepted, so
    * executeTradeWithCoins waits for the window instead of sending its own invite.
    */
   private boolean instantTrade;
   public static int xuaa;
   /**
    * Chooses executeTradeWithCoins (the bot pays coins for the partner's items) over
    * executeTradeWithItems (the bot hands over items for coins).
    */
   private boolean buyTrade;
   private String partnerName;
   /**
    * Parallel to offerCounts: element i of offerCounts is the Integer amount wanted of the
    * ShopItem at index i. Both are null when no item list was requested.
    */
   private Vector offerItems;
   private Vector offerCounts;
   /**
    * Time of the last advert. A value of 0 after a reset makes the first idle tick post at once.
    */
   private long lastChatTime;
   /**
    * Shared abort flag. Each trade routine sets it to false on entry, and their wait loops give up
    * as soon as it reads true.
    */
   public static boolean cancelled;
   public static boolean xxx;

   /**
    * Sets the statics to their start values and creates the Random that dspam draws from. clears()
    * nulls them again, so dspam needs this to run after any clears().
    */
   public static void _cinitclone() {
      str = new String(new char[]{'T', 'R', 'A', 'D', 'E', 'R', '.', 'E', 'X', 'A', 'M', 'P', 'L', 'E'});
      vtha = new String(new char[]{'v', 't', 'h', 'a', 't'});
      alo = true;
      xuaa = 0;
      xxx = false;
      random = new Random();
   }

   public static void cinitclone() {
      NHQuyet.regClass(16);
      _cinitclone();
   }

   private long startTime = 0L;
   private boolean started = false;
   private static Random random;

   static {
      Static.regClass(16);
      cinitclone();
   }

   /**
    * In shop buy mode every invite is accepted and marked instant. Otherwise the invite is
    * accepted only for a non-empty name that DsPK.checkig approves, and any other invite is
    * rejected.
    */
   public final void startTrade(String playerName, int playerId) {
      if (Shop.isBuyMode()) {
         GameService.getInstance().acceptTradeInvite(playerId);
         this.partnerName = playerName;
         this.buyTrade = true;
         this.instantTrade = true;
         // No item list is kept on either path. The buy path builds its list from the partner's
         // offer, and a checkig partner is routed to executeCoinTrade by update().
         this.offerItems = null;
         this.offerCounts = null;
         this.pending = true;
      } else {
         if(DsPK.checkig(playerName) && !playerName.equals(""))
         {
            GameService.getInstance().acceptTradeInvite(playerId);
            this.partnerName = playerName;
            this.buyTrade = false;
            this.offerItems = null;
            this.offerCounts = null;
            this.pending = true;
            return;
         }
         else
         GameService.getInstance().rejectTradeInvite();
      }

   }

   /**
    * Returns true exactly when the item's isLocked flag is false.
    */
   public static boolean isAvailable(Item item) {
      if (!item.isLocked) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Closes the connection, then reconnects through AutoLogin when autoLogin is on and a session
    * still exists, and restarts the program otherwise. executeTradeWithItems calls it when the bag
    * does not hold the items it promised.
    */
   public final void diss() {
      System.out.println("Disconnected");
      BotState.closeConnection();
      if (Player.autoLogin && BotState.session != null) {
         AutoLogin.getInstance().reconnect();
      } else {
         trade.main.Main.restart();
      }
   }

   /**
    * Splits the command on "v" and branches on the first token. "m" asks to buy items, "vth" just
    * queues a trade, and anything else gets the info text and price list. For a buy, the tokens
    * after "m" come in amount/name pairs, so tokens ["m","3","X"] request 3 of the item named X.
    */
   public final void processTradeCommand(String playerName, String command) {
      String[] parts = BotState.split(command, "v");
      // While a trade is queued, the command is dropped. The busy reply is sent only when no trade
      // window is open yet.
      if (this.pending) {
         if (!GameScreen.isTrading) {
            BotState.reply(playerName, "\u0110ang giao d\u1ecbch!!");
         }

      } else if (!parts[0].toLowerCase().equals("m")) {
         if (!parts[0].toLowerCase().equals("vth")) {
            vth1.vt().index = null;
            vth1.vt().data = null;
            vth1.vt().load();
            int first = Integer.parseInt((String)vth1.vt().index.elementAt(0));
            int last = Integer.parseInt((String)vth1.vt().index.elementAt(1));

            for (int line = first; line < last - 1; ++line) {
               GameService.getInstance().sendPrivateMessage(playerName, (String) vth1.vt().data.elementAt(line + 1));
               // The pause between private messages keeps them sent one after another rather than
               // in a burst.
               vth1.Sleep(105L);
            }

            Shop.sendPriceList(playerName);
            vth1.Sleep(100L);
         } else {
            this.partnerName = playerName;
            this.buyTrade = false;
            this.offerItems = null;
            this.offerCounts = null;
            this.pending = true;
         }
      } else {
         // A name that DsPK.checkig approves is refused as a buyer before any item is parsed.
         if(DsPK.checkig(playerName)) {
            BotState.reply(playerName,
                    "NV trong danh s\u00e1ch th\u00eam \u0111\u1ed3 sao c\u00f3 th\u1ec3 mua \u0111\u1ed3!");

            return;
         }
         Vector items = new Vector();
         Vector counts = new Vector();
         int totalSlots = 0;
         int lastIndex = parts.length - 1;

         // Steps two tokens at a time. Because i must stay below lastIndex, a trailing amount with
         // no name after it is ignored.
         for (int i = 1; i < lastIndex; i += 2) {
            String itemName = parts[i + 1];
            String amountText = parts[i];
            ShopItem shopItem;
            if ((shopItem = Shop.findByName(itemName)) != null && shopItem.canSell()) {
               int amount;
               try {
                  amount = Integer.parseInt(amountText);
               } catch (Exception e) {
                  BotState.reply(playerName, "S\u1ed1 l\u01b0\u1ee3ng l\u1ed7i!!");
                  continue;
               }

               if (amount <= 0) {
                  BotState.reply(playerName, "S\u1ed1 l\u01b0\u1ee3ng l\u1ed7i!!");
                  continue;
               }

               // When stock is short, the pair is skipped with a reply while the loop goes on.
               if (shopItem.getStock() < amount) {
                  BotState.reply(playerName, "S\u1ed1 l\u01b0\u1ee3ng Item n\u00e0y hi\u1ec7n kh\u00f4ng \u0111\u1ee7 \u0111\u00e2u b\u1ea1n!");
               } else {
                  // A stackable item fills one trade slot whatever the amount, and a non-stackable
                  // one fills one slot per unit. The 12-slot cap matches the 12-entry trade
                  // arrays. For example, 5 non-stackable units followed by 8 more gives 13 > 12.
                  int slots = shopItem.template.isStackable ? 1 : amount;
                  if (totalSlots + slots > 12) {
                     BotState.reply(playerName, "Item n\u00e0y ch\u1ec9 \u0111\u01b0\u1ee3c giao d\u1ecbch t\u1ed1i \u0111a 12v 1 l\u1ea7n!!");
                     // break drops this pair and every later one, while pairs already accepted
                     // stay in the list.
                     break;
                  }

                  totalSlots += slots;
                  items.addElement(shopItem);
                  counts.addElement(new Integer(amount));
               }
            } else {
               BotState.reply(playerName, "M\u00ecnh kh\u00f4ng b\u00e1n v\u1eadt ph\u1ea9n n\u00e0y \u1ea1!!");
            }
         }

         // A trade is queued only if at least one pair passed every check.
         if (items.size() == 0) {
            BotState.reply(playerName, "Kh\u00f4ng c\u00f3 giao d\u1ecbch!");
         } else {
            this.partnerName = playerName;
            this.buyTrade = false;
            this.offerItems = items;
            this.offerCounts = counts;
            this.pending = true;
         }

      }
   }

   @Override
   public final void resetState() {
      super.resetState();
      super.targetMap = GameData.mapId;
      BotState.map = GameData.mapId;
      BotState.khu = GameData.zoneId;
      super.targetZone = GameData.zoneId;
      this.startTime = System.currentTimeMillis();
      this.started = false;
      this.posX = Player.getMe().x;
      this.posY = Player.getMe().y;
      this.lastChatTime = 0L;
      this.pending = false;
      Shop.selectedIndex = -1;
   }

   /**
    * Returns a value from 0 to ds-1, so ds must be positive. It needs random, which clears() sets
    * to null.
    */
   public static int dspam(int ds){
      return random.nextInt(ds);
   }

   /**
    * Same reset as resetState, but the target map, zone and standing spot come from the values
    * saved in BotState instead of the current ones.
    */
   public final void resetFromMap() {
      super.resetState();
      super.targetMap = BotState.map;
      super.targetZone = BotState.khu;
      this.posX = BotState.xvt;
      this.posY = BotState.yvt;
      this.lastChatTime = 0L;
      this.pending = false;
      Shop.selectedIndex = -1;
   }

   /**
    * Sells the requested items. It collects them from the bag, prices them and invites the
    * partner. It then places the items and confirms only after the partner has locked an offer of
    * at least the price that holds catalogue items alone.
    */
   private void executeTradeWithItems(Player partner) {
      Item[] offered = new Item[12];
      int offeredCount = 0;
      int price = 0;
      // Items are gathered only when a list exists and the static gates pass. Otherwise nothing is
      // placed and price stays 0.
      if (this.offerItems != null && alo && !BotState.alovth && str.equals(BotState.str)) {
         vth1.Sleep(500L);

         for (int i = 0; i < this.offerItems.size(); ++i) {
            ShopItem shopItem = (ShopItem)this.offerItems.elementAt(i);
            int amount = (Integer)this.offerCounts.elementAt(i);
            Item item;
            if (shopItem.template.isStackable) {
               if ((item = Player.getMe().findItem(shopItem.template.id)) == null) {
                  this.diss();
                  return;
               }

               // Splits the wanted amount off the stack and waits for the bag update. It then
               // looks for a stack of this item holding exactly that amount, and disconnects if
               // none is found.
               GameService.getInstance().splitItem(item.index, amount);
               BotState.waitForUpdate();
               // find the stack that now holds exactly the requested amount
               Player me = Player.getMe();
               item = null;
               for (int slot = 0; slot < me.bag.length; ++slot) {
                  Item candidate = me.bag[slot];
                  if (candidate != null && candidate.template.id == shopItem.template.id && candidate.quantity == amount) {
                     item = candidate;
                     break;
                  }
               }

               if (item == null) {
                  this.diss();
                  return;
               }

               offered[offeredCount++] = item;
            } else {
               Player me = Player.getMe();
               int found = 0;

               // The outer for advances slot past each match, so the next search starts after it.
               // The inner while skips slots that do not match. Reaching the end of the bag before
               // finding amount copies disconnects.
               for (int slot = 0; found < amount; ++slot) {
                  while (slot < me.bag.length) {
                     if ((item = me.bag[slot]) != null && item.template.id == shopItem.template.id) {
                        offered[offeredCount++] = item;
                        ++found;
                        break;
                     }

                     ++slot;
                  }

                  if (slot >= me.bag.length) {
                     this.diss();
                     return;
                  }
               }
            }

            // Price in coins. It multiplies before the integer division, so amount 3, sellPrice 5
            // and sellUnit 1 give 3*5*1000/1 = 15000, which the replies show as 15k.
            price += amount * shopItem.sellPrice * 1000 / shopItem.sellUnit;
         }

         // Keeps a computed price at no less than 1 coin.
         if (price == 0) {
            price = 1;
         }
      }

      cancelled = false;
      Player.getMe().moveTo(partner.x, partner.y);
      GameService.getInstance().inviteTrade(partner.id);
      if (BotState.waitForTrade(20000L)) {
         GameScreen.getInstance().myTradeCoins = 0;
         GameScreen.myTradeItems = new Item[12];

         // Each offered item is mirrored into myTradeItems, and its bag slot is cleared locally so
         // the bag no longer lists it while it sits in the trade.
         for (int i = 0; i < 12; ++i) {
            GameScreen.myTradeItems[i] = offered[i];
            if (offered[i] != null && offered[i].index >= 0 && offered[i].index < Player.getMe().bag.length) {
               Player.getMe().bag[offered[i].index] = null;
            }
         }

         GameService.getInstance().offerTrade(0, offered);
         GameScreen.getInstance().myTradeState = 1;
         long waitStart = System.currentTimeMillis();
         long lastWait = System.currentTimeMillis();

         // Polls every 200 ms on the partner's state. At 0 it waits up to 20 s. At 1 it checks the
         // offer, then waits. At 2 or more, once 1 s has passed since the last inner poll, it
         // makes a final coin check and confirms.
         while (true) {
            if (GameScreen.getInstance().partnerTradeState == 0) {
               if (cancelled || System.currentTimeMillis() - waitStart >= 20000L) {
                  if (GameScreen.isTrading) {
                     GameService.getInstance().cancelTrade();
                     vth1.Sleep(1000L);
                  }

                  vth1.Sleep(500L);
                  BotState.reply(this.partnerName, "H\u00e3y giao d\u1ecbch l\u1ea1i");
                  return;
               }
            } else if (GameScreen.getInstance().partnerTradeState == 1) {
               // Restarts the clock so that the 20 s limit in the loop below counts from the
               // moment the partner locked.
               waitStart = System.currentTimeMillis();
               if (GameScreen.getInstance().partnerTradeCoins < price) {
                  if (GameScreen.isTrading) {
                     GameService.getInstance().cancelTrade();
                     vth1.Sleep(1000L);
                  }

                  vth1.Sleep(500L);
                  BotState.reply(this.partnerName, "Kh\u00f4ng \u0111\u1ee7 xu. B\u1ea1n c\u1ea7n giao d\u1ecbch " + price / 1000 + "k xu nh\u00e9");
                  return;
               }

               for (int i = 0; i < GameScreen.partnerTradeItems.length; ++i) {
                  // The partner may add only items the shop catalogue knows. Any other item
                  // cancels the trade.
                  if (GameScreen.partnerTradeItems[i] != null && Shop.findById(GameScreen.partnerTradeItems[i].template.id) == null) {
                     if (GameScreen.isTrading) {
                        GameService.getInstance().cancelTrade();
                        vth1.Sleep(1000L);
                     }

                     vth1.Sleep(500L);
                     BotState.reply(this.partnerName, "Ch\u1ec9 GD xu");
                     return;
                  }
               }

               // Gives the partner up to 6 s in state 1 before the wait for state 2 begins.
               while (System.currentTimeMillis() - waitStart < 6000L) {
                  if (GameScreen.getInstance().partnerTradeState != 1) {
                     break;
                  }

                  if (cancelled) {
                     vth1.Sleep(500L);
                     BotState.reply(this.partnerName, "H\u00e3y giao d\u1ecbch l\u1ea1i");
                     return;
                  }

                  lastWait = System.currentTimeMillis();
                  vth1.Sleep(200L);
               }

               while (GameScreen.getInstance().partnerTradeState < 2) {
                  // Re-checks the coins on every poll, so lowering the offer before accepting
                  // cancels the trade.
                  if (cancelled || System.currentTimeMillis() - waitStart >= 20000L || GameScreen.getInstance().partnerTradeCoins < price) {
                     if (GameScreen.isTrading) {
                        GameService.getInstance().cancelTrade();
                        vth1.Sleep(1000L);
                     }

                     vth1.Sleep(500L);
                     BotState.reply(this.partnerName, "H\u00e3y giao d\u1ecbch l\u1ea1i");
                     return;
                  }

                  lastWait = System.currentTimeMillis();
                  vth1.Sleep(200L);
               }
            } else if (GameScreen.getInstance().partnerTradeState >= 2 && System.currentTimeMillis() - lastWait >= 1000L) {
               if (GameScreen.getInstance().partnerTradeCoins < price) {
                  if (GameScreen.isTrading) {
                     GameService.getInstance().cancelTrade();
                     vth1.Sleep(1000L);
                  }

                  vth1.Sleep(500L);
                  BotState.reply(this.partnerName, "B\u1ea1n c\u1ea7n giao d\u1ecbch " + price / 1000 + "k xu nh\u00e9");
                  return;
               }

               GameService.getInstance().confirmTrade();
               GameScreen.getInstance().myTradeState = 2;
               return;
            }

            vth1.Sleep(200L);
         }
      } else {
         if (GameScreen.isTrading) {
            GameService.getInstance().cancelTrade();
            vth1.Sleep(1000L);
         }

         vth1.Sleep(500L);
         BotState.reply(this.partnerName, "H\u00e3y \u0111\u1ed3ng \u00fd giao d\u1ecbch");
      }
   }

   /**
    * Buys the partner's items. It reads what they placed, checks each item against the catalogue
    * and the holding cap, prices the lot, offers that many coins with no items and confirms once
    * the partner reaches state 2.
    */
   private void executeTradeWithCoins(Player partner) {
      Item[] received = new Item[12];
      cancelled = false;
      // The invite was accepted in startTrade, so this only waits up to 10 s, in 1 s steps, for
      // the window. If it never opens, the loop below times out after 20 s.
      if (this.instantTrade) {
         // wait up to 10 seconds for the partner to open the trade
         for (long waitStart = System.currentTimeMillis(); !GameScreen.isTrading && System.currentTimeMillis() - waitStart < 10000L; vth1.Sleep(1000L)) {
         }
      } else {
         Player.getMe().moveTo(partner.x, partner.y);
         GameService.getInstance().inviteTrade(partner.id);
         if (!BotState.waitForTrade(20000L)) {
            if (GameScreen.isTrading) {
               GameService.getInstance().cancelTrade();
               vth1.Sleep(1000L);
            }

            BotState.reply(this.partnerName, "H\u00e3y \u0111\u1ed3ng \u00fd giao d\u1ecbch");
            return;
         }
      }

      long waitStart = System.currentTimeMillis();
      while (true) {
         if (GameScreen.getInstance().partnerTradeState == 1) {
            Vector items = new Vector();
            Vector counts = new Vector();

            ShopItem shopItem;
            for (int slot = 0; slot < GameScreen.partnerTradeItems.length; ++slot) {
               if (GameScreen.partnerTradeItems[slot] != null) {
                  if ((shopItem = Shop.findById(GameScreen.partnerTradeItems[slot].template.id)) == null || !shopItem.canBuy()) {
                     if (GameScreen.isTrading) {
                        GameService.getInstance().cancelTrade();
                        vth1.Sleep(1000L);
                     }

                     BotState.reply(this.partnerName, "Item " + slot + ": b\u1ea1n \u0111\u00e3 GD vp mk ko mua");
                     return;
                  }

                  // A stackable slot counts its quantity and any other slot counts 1. Several
                  // slots of the same ShopItem are summed into one entry.
                  int amount = GameScreen.partnerTradeItems[slot].template.isStackable ? GameScreen.partnerTradeItems[slot].quantity : 1;
                  if (items.contains(shopItem)) {
                     int position = items.indexOf(shopItem);
                     int total = (Integer)counts.elementAt(position) + amount;
                     counts.setElementAt(new Integer(total), position);
                  } else {
                     items.addElement(shopItem);
                     counts.addElement(new Integer(amount));
                  }
               }
            }

            if (items.size() == 0) {
               if (GameScreen.isTrading) {
                  GameService.getInstance().cancelTrade();
                  vth1.Sleep(1000L);
               }

               BotState.reply(this.partnerName, "Giao d\u1ecbch tr\u1ed1ng");
               return;
            }

            int price = 0;

            for (int i = 0; i < items.size(); ++i) {
               shopItem = (ShopItem)items.elementAt(i);
               int amount = (Integer)counts.elementAt(i);
               // Caps what the bot will hold after the trade. For example, owning 8 with 5 offered
               // and maxBuy 10 gives 13 > 10, so the trade is cancelled.
               if (Player.getMe().countItem(shopItem.template.id) + amount > shopItem.maxBuy) {
                  if (GameScreen.isTrading) {
                     GameService.getInstance().cancelTrade();
                     vth1.Sleep(1000L);
                  }

                  BotState.reply(this.partnerName, shopItem.template.name + " b\u1ea1n \u0111\u00e1 b\u00e1n qu\u00e1 s\u1ed1 mk c\u1ea7n mua");
                  return;
               }

               // Uses the same formula as the sale price, but with buyPrice and buyUnit.
               price += amount * shopItem.buyPrice * 1000 / shopItem.buyUnit;
            }

            if (price > Player.getMe().coins) {
               if (GameScreen.isTrading) {
                  GameService.getInstance().cancelTrade();
               }

               BotState.reply(this.partnerName, "Hi\u1ec7n mk ko \u0111\u1ee7 xu, xin b\u1ea1n quay l\u1ea1i sau");
               return;
            }

            GameScreen.getInstance().myTradeCoins = 0;
            // received stays empty, so the bot offers coins only.
            GameScreen.myTradeItems = received;
            GameService.getInstance().offerTrade(price, received);
            GameScreen.getInstance().myTradeState = 1;
            waitStart = System.currentTimeMillis();

            // A fixed 5 s pause lets the partner react before acceptance is checked. Only
            // cancellation ends it early.
            while (System.currentTimeMillis() - waitStart < 5000L) {
               if (cancelled) {
                  BotState.reply(this.partnerName, "H\u00e3y giao d\u1ecbch l\u1ea1i");
                  return;
               }

               vth1.Sleep(200L);
            }

            // waitStart is not reset after the pause, so the 20 s limit includes those 5 s.
            while (GameScreen.getInstance().partnerTradeState < 2) {
               if (cancelled || System.currentTimeMillis() - waitStart >= 20000L) {
                  if (GameScreen.isTrading) {
                     GameService.getInstance().cancelTrade();
                     vth1.Sleep(1000L);
                  }

                  vth1.Sleep(500L);
                  BotState.reply(this.partnerName, "H\u00e3y giao d\u1ecbch l\u1ea1i");
                  return;
               }

               vth1.Sleep(200L);
            }

            // Confirms only when the state is exactly 2. A higher state returns without
            // confirming.
            if (GameScreen.getInstance().partnerTradeState == 2) {
               GameService.getInstance().confirmTrade();
               GameScreen.getInstance().myTradeState = 2;
            }

            return;
         }

         if (cancelled || System.currentTimeMillis() - waitStart >= 20000L) {
            break;
         }

         vth1.Sleep(200L);
      }

      if (GameScreen.isTrading) {
         GameService.getInstance().cancelTrade();
         vth1.Sleep(1000L);
      }

      BotState.reply(this.partnerName, "H\u00e3y giao d\u1ecbch l\u1ea1i");
   }

   /**
    * Used for partners that DsPK.checkig approves. It sends no invite and waits for a window to
    * open. It then offers all the bot's coins with no items and confirms after the partner locks
    * an offer of catalogue items only.
    */
   private void executeCoinTrade(Player partner) {
      Item[] offered = new Item[12];
      int required = 0;
      cancelled = false;
      if (!BotState.waitForTrade(20000L)) {
         if (GameScreen.isTrading) {
            GameService.getInstance().cancelTrade();
            vth1.Sleep(1000L);
         }

         vth1.Sleep(500L);
         BotState.reply(this.partnerName, "H\u00e3y \u0111\u1ed3ng \u00fd giao d\u1ecbch");
      } else {
         GameScreen.getInstance().myTradeCoins = Player.getMe().coins;
         GameScreen.myTradeItems = new Item[12];
         GameService.getInstance().offerTrade(Player.getMe().coins, offered);
         GameScreen.getInstance().myTradeState = 1;

         long waitStart = System.currentTimeMillis();
         while (true) {
            if (GameScreen.getInstance().partnerTradeState == 1) {
               waitStart = System.currentTimeMillis();
               // required stays 0 in this method, so this check passes for any non-negative
               // partner coin amount.
               if (GameScreen.getInstance().partnerTradeCoins < required) {
                  if (GameScreen.isTrading) {
                     GameService.getInstance().cancelTrade();
                     vth1.Sleep(1000L);
                  }

                  vth1.Sleep(500L);
                  BotState.reply(this.partnerName, "C\u1ea7n giao d\u1ecbch " + required / 1000 + "k xu");
                  return;
               }

               for (int i = 0; i < GameScreen.partnerTradeItems.length; ++i) {
                  if (GameScreen.partnerTradeItems[i] != null && Shop.findById(GameScreen.partnerTradeItems[i].template.id) == null) {
                     if (GameScreen.isTrading) {
                        GameService.getInstance().cancelTrade();
                        vth1.Sleep(1000L);
                     }

                     vth1.Sleep(500L);
                     BotState.reply(this.partnerName, "Ch\u1ec9 giao d\u1ecbch xu");
                     return;
                  }
               }

               // A fixed 6 s wait after the partner locks, which only cancellation cuts short.
               while (System.currentTimeMillis() - waitStart < 6000L) {
                  if (cancelled) {
                     vth1.Sleep(500L);
                     BotState.reply(this.partnerName, "H\u00e3y giao d\u1ecbch l\u1ea1i");
                     return;
                  }

                  vth1.Sleep(200L);
               }

               // Unlike the other two routines, this confirms before the partner reaches state 2,
               // then waits up to 20 s from the lock for them to do so.
               GameService.getInstance().confirmTrade();
               GameScreen.getInstance().myTradeState = 2;

               while (GameScreen.getInstance().partnerTradeState < 2) {
                  if (cancelled || System.currentTimeMillis() - waitStart >= 20000L) {
                     if (GameScreen.isTrading) {
                        GameService.getInstance().cancelTrade();
                        vth1.Sleep(1000L);
                     }

                     vth1.Sleep(500L);
                     BotState.reply(this.partnerName, "H\u00e3y giao d\u1ecbch l\u1ea1i");
                     return;
                  }

                  vth1.Sleep(200L);
               }

               return;
            }

            if (cancelled || System.currentTimeMillis() - waitStart >= 20000L) {
               break;
            }

            vth1.Sleep(200L);
         }

         if (GameScreen.isTrading) {
            GameService.getInstance().cancelTrade();
            vth1.Sleep(1000L);
         }

         vth1.Sleep(500L);
         BotState.reply(this.partnerName, "H\u00e3y giao d\u1ecbch l\u1ea1i");
      }
   }

   /**
    * Returns true as soon as any catalogue item is found in the bag.
    */
   public final boolean hasTradeItem() {
      for (int i = 0; i < Shop.items.size(); ++i) {
         ShopItem shopItem = (ShopItem)Shop.items.elementAt(i);
         if (Player.getMe().findItem(shopItem.template.id) != null) {
            return true;
         }
      }

      return false;
   }

   /**
    * Returns the stock that the shop reports for the first catalogue item found in the bag, or 0
    * when none is found.
    */
   public final int getTradeItemQuantity() {
      for (int i = 0; i < Shop.items.size(); ++i) {
         ShopItem shopItem = (ShopItem)Shop.items.elementAt(i);
         if (Player.getMe().findItem(shopItem.template.id) != null) {
            return shopItem.getStock();
         }
      }

      return 0;
   }

   public final boolean hasBoxTradeItem() {
      // With no box loaded there is nothing to search.
      if (Player.getMe().box == null) {
         return false;
      } else {
         for (int i = 0; i < Shop.items.size(); ++i) {
            ShopItem shopItem = (ShopItem)Shop.items.elementAt(i);
            if (Player.getMe().findBoxItem(shopItem.template.id) != null) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Runs one tick. The checks go in this order: load the box in a village or school, handle
    * death, travel to the target zone, refill the bag from the box, run a pending trade, then
    * idle. Only the first match runs.
    */
   public final void update() {
      String text;
      // This branch repeats on each tick for as long as the box stays null in a village or school.
      if (Player.getMe().box == null && (GameData.isVillage(GameData.mapId) || GameData.isSchool(GameData.mapId))) {
         GameScreen.getInstance().doAction(5, 0, 0);
         vth1.Sleep(1000L);
         GameScreen.getInstance().doAction(5, 0, 0);
         vth1.Sleep(2000L);
      } else if (Player.getMe().hp <= 0) {
         this.handleDeath();
      } else if (super.targetMap == GameData.mapId && super.targetZone == GameData.zoneId) {
         // getTradeItemQuantity() returns the stock of the first shop item found in the bag. The bag is refilled
         // from the box when that is 12 or less, the box holds a sale item and no trade window is
         // open.
         if (Player.getMe().box != null && (GameData.isVillage(GameData.mapId) || GameData.isSchool(GameData.mapId)) && this.getTradeItemQuantity() <= 12 && this.hasBoxTradeItem() && !GameScreen.isTrading) {
            // move sale items from the box into free bag slots
            GameScreen.getInstance().doAction(5, 0, 0);
            ShopItem shopItem = null;
            int boxSlot = 0;

            int i;
            for (i = 0; i < Shop.items.size(); ++i) {
               shopItem = (ShopItem)Shop.items.elementAt(i);
               // Free slots are counted afresh for each catalogue item. takeFromBox calls for that
               // item stop once the count reaches zero.
               int freeSlots = Player.getMe().getFreeSlotCount();

               for (boxSlot = 0; boxSlot < Player.getMe().box.length; ++boxSlot) {
                  Item item;
                  if ((item = Player.getMe().box[boxSlot]) != null && item.template.id == shopItem.template.id && freeSlots > 0) {
                     GameService.getInstance().takeFromBox(item.index);
                     --freeSlots;
                  }
               }
            }

            vth1.Sleep(250L);
         } else if (this.pending) {
            Player partner = null;

            int i;
            // The partner is matched by exact name among the players the screen lists.
            for (i = 0; i < GameScreen.players.size(); ++i) {
               Player candidate;
               if ((candidate = (Player)GameScreen.players.elementAt(i)).name.equals(this.partnerName)) {
                  partner = candidate;
                  break;
               }
            }

            // An absent partner gets a message naming this map and zone, and the request is
            // dropped rather than retried.
            if (partner == null) {
               if (this.partnerName != null) {
                  BotState.reply(this.partnerName, "\u0110\u1ebfn " + GameData.mapNames[GameData.mapId] + " khu " + GameData.zoneId + " \u0111\u1ec3 giao d\u1ecbch n\u00e0o b\u1ea1n \u01a1i!!");
               }

               this.pending = false;
            } else {
               // A checkig-approved partner always takes the coin-offer path, whatever buyTrade
               // says.
               if(DsPK.checkig(this.partnerName) && !this.partnerName.equals(""))
               {
                  this.executeCoinTrade(partner);
                  this.pending = false;
                  return;
               }
               if (this.buyTrade) {
                  this.executeTradeWithCoins(partner);
               } else {
                  this.executeTradeWithItems(partner);
               }

               vth1.Sleep(500L);
               this.pending = false;
               // Sorts the bag and refreshes it only when the first catalogue item is stackable,
               // which needs Shop.items to be non-empty.
               if (((ShopItem)Shop.items.elementAt(0)).template.isStackable) {
                  GameService.getInstance().sortBag();
                  BotState.waitForUpdate();
                  BotState.refreshBag();
                  vth1.Sleep(200L);
               }
            }
         } else {
            // Walks back to the saved spot when the bot has moved off it.
            if (Player.getMe().x != this.posX || Player.getMe().y != this.posY) {
               Player.getMe().moveTo(this.posX, this.posY);
               vth1.Sleep(1000L);
            }

            // Posts at most every 5 s and skips an empty advert. dspam(99) puts a random number
            // from 0 to 98 on each side of the text.
            if (System.currentTimeMillis() - this.lastChatTime >= 5000L && !(text = Shop.getAdvert()).equals("")) {
               GameService.getInstance().chat(dspam(99) + " " + text + " " + dspam(99));
               this.lastChatTime = System.currentTimeMillis();
            }
         }
      } else {
         // Outside the target map or zone, the tick only moves the bot toward it.
         this.goToZone(super.targetMap, super.targetZone, -1, -1);
      }
   }

   public final String toString() {
      return "B\u00e1n \u0111\u1ed3";
   }

   /**
    * Resets every static to its empty value. random becomes null, so dspam fails until _cinitclone
    * runs again.
    */
   public static void _clears() {
      str = null;
      vtha = null;
      alo = false;
      xucotrc = 0;
      xuaa = 0;
      cancelled = false;
      xxx = false;
      random = null;
   }

   /**
    * Makes the same assignments as _clears.
    */
   public static void clears() {
      str = null;
      vtha = null;
      alo = false;
      xucotrc = 0;
      xuaa = 0;
      cancelled = false;
      xxx = false;
      random = null;
   }

}
