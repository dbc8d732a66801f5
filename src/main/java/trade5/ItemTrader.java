/*
 * Runs a selling and buying loop for a game character that stands at a fixed map spot, advertises
 * in public chat and handles trade requests from players. Chat messages go to handleRequest and
 * trade invites go to startTrade; both only record a pending request, meaning the partner's name,
 * an optional item list and a coin-only flag. Each update call then finds that partner in the map
 * and runs one of three routines: runItemTrade offers bag items for xu, runCoinTrade pays xu for
 * offered items, and runXuTrade offers all of the character's xu. These routines poll shared
 * GameScreen fields and the static cancelled flag, sleeping between checks, and send the partner a
 * message when they give up. resetState or resetFromMap sets the map, zone and home spot that
 * update returns to.
 */
package trade5;

import java.util.Random;
import java.util.Vector;

public final class ItemTrader extends AutoTask {
	/**
	 * Home spot that update walks back to when idle; resetState takes it from the current
	 * position, resetFromMap from BotUtil.xvt and BotUtil.yvt.
	 */
	private int lastX;

	private int lastY;

	private int spawnX;

	private int spawnY;

	/**
	 * Compared with BotUtil.str in runItemTrade, which only gathers items to offer when the two
	 * are equal.
	 */
	public static String str;

	public static String vtha;

	/**
	 * Must be true for runItemTrade to gather items; _cinitclone sets it true and the clear
	 * methods set it false.
	 */
	public static boolean alo;

	/**
	 * True while a request waits to be run; handleRequest refuses new requests while it is set,
	 * and update clears it after handling the partner.
	 */
	private boolean hasRequest;

	public static int xucotrc;

	/**
	 * Set only by startTrade's buying branch; runCoinTrade then waits for a trade window instead
	 * of walking over and sending its own request.
	 */
	private boolean directTrade;

	public static int xuaa;

	/**
	 * Chooses runCoinTrade when true and runItemTrade when false, unless the partner passes
	 * DsPK.checkig.
	 */
	private boolean coinOnly;

	private String tradePartner;

	/**
	 * Parallel to countList: the ShopItem at index i is sold in the Integer quantity at the same
	 * index; null means there is nothing to offer.
	 */
	private Vector itemList;

	private Vector countList;

	/**
	 * Zero lets the first advert post on the first idle update.
	 */
	private long lastChatTime;

	/**
	 * Each trade routine clears it at its start, and every wait loop stops once it is true.
	 */
	public static boolean cancelled;

	public static boolean xxx;

	/**
	 * Decides an incoming invite. In buying mode every invite is accepted as a coin-only direct
	 * trade. Otherwise empty names and names failing DsPK.checkig are rejected, and the rest are
	 * accepted with no item list; since these names pass DsPK.checkig, update later sends them to
	 * runXuTrade.
	 */
	public final void startTrade(final String playerName, final int playerId) {
		if (ShopData.isBuying()) {

			GameService.getInstance().acceptTradeInvite(playerId);
			tradePartner = playerName;
			coinOnly = true;
			directTrade = true;
			itemList = null;
			countList = null;
			hasRequest = true;

		} else if (!DsPK.checkig(playerName) || playerName.equals("")) {

			GameService.getInstance().rejectTradeInvite();

		} else {
			GameService.getInstance().acceptTradeInvite(playerId);
			tradePartner = playerName;
			coinOnly = false;
			itemList = null;
			countList = null;
			hasRequest = true;

		}
	}

	/**
	 * Returns false only for a locked item.
	 */
	public static boolean isAvailable(final Item item) {
		if (item.isLocked) {
			return false;

		} else {

			return true;
		}
	}

	/**
	 * Clears bot state, then logs in again when auto-login is on and an account is stored;
	 * otherwise it leaves the disconnect to GameApp. runItemTrade calls it when an item it expects
	 * in the bag is missing.
	 */
	public final void diss() {
		System.out.println("Disconnected");
		BotUtil.cleanup();
		if (GameChar.autoLogin && BotUtil.loginAccount != null) {
			LoginService.getInstance().login();

		} else {
			trade5.main.GameApp.handleDisconnect();
		}
	}

	// Message parts are separated by "v": "m" asks to buy items, "vth" asks for a trade, anything else gets the intro text
	public final void handleRequest(final String nameUser, final String text) {
		// Example: "mv2vRingv1vHat" gives [m, 2, Ring, 1, Hat], which is read as 2 Ring and 1 Hat.
		final String[] parts = BotUtil.split(text, "v");
		// The busy reply is only sent when no trade window is open; either way the new request is
		// dropped.
		if (hasRequest) {
			if (!GameScreen.isTrading) {
				BotUtil.sendMessage(nameUser, "Đang giao dịch!!");
			}
		} else if (parts[0].toLowerCase().equals("m")) {
			if (!DsPK.checkig(nameUser)) {
				final Vector items = new Vector();
				final Vector counts = new Vector();
				int totalSlots = 0;
				// Reads count/name pairs from index 1; a trailing count with no name after it is
				// ignored.
				for (int i = 1; i + 1 < parts.length; i += 2) {
					final String itemName = parts[i + 1];
					final String countText = parts[i];
					final ShopItem shopItem = ShopData.findByName(itemName);
					if (shopItem == null || !shopItem.isForSale()) {

						BotUtil.sendMessage(nameUser, "Mình không bán vật phẩn này ạ!!");
					} else {
						int quantity = 0;
						try {
							quantity = Integer.parseInt(countText);
						} catch (final Exception e) {
							BotUtil.sendMessage(nameUser, "Số lượng lỗi!!");
							continue;
						}
						// Zero or negative counts are refused, and the loop moves on to the next
						// pair.
						if (quantity <= 0) {
							BotUtil.sendMessage(nameUser, "Số lượng lỗi!!");
							continue;
						}
						if (shopItem.getStock() < quantity) {
							BotUtil.sendMessage(nameUser, "Số lượng Item này hiện không đủ đâu bạn!");
						} else {
							// a stackable item takes a single trade slot
							final int slots = shopItem.template.isStackable ? 1 : quantity;

							// Twelve slots matches the 12-element trade arrays. For example, 50 of
							// a stackable item use 1 slot, but 13 non-stackable items exceed the
							// cap; the break drops this pair and all later ones, while earlier
							// accepted pairs are kept.
							if (totalSlots + slots > 12) {
								BotUtil.sendMessage(nameUser, "Item này chỉ được giao dịch tối đa 12v 1 lần!!");
								break;
							} else {
								totalSlots += slots;
								items.addElement(shopItem);
								counts.addElement(new Integer(quantity));
							}
						}
					}
				}

				// Nothing is queued when no pair passed the checks.
				if (items.size() == 0) {
					BotUtil.sendMessage(nameUser, "Không có giao dịch!");
				} else {
					tradePartner = nameUser;
					coinOnly = false;
					itemList = items;
					countList = counts;
					hasRequest = true;
				}
			} else {
				BotUtil.sendMessage(nameUser, "NV trong danh sách thêm đồ sao có thể mua đồ!");
			}
		} else if (parts[0].toLowerCase().equals("vth")) {

			// Queues an item trade with no items, so runItemTrade offers nothing and asks for 0
			// xu.
			tradePartner = nameUser;
			coinOnly = false;
			itemList = null;
			countList = null;
			hasRequest = true;
		} else {// gioi thieu
			vth1.vt().index = null;
			vth1.vt().data = null;
			vth1.vt().load();
			final int first = Integer.parseInt((String) vth1.vt().index.elementAt(0));
			final int last = Integer.parseInt((String) vth1.vt().index.elementAt(1));

			int line = first;
			while (line < last - 1) {
				GameService.getInstance().sendPrivateChat(nameUser, (String) vth1.vt().data.elementAt(line + 1));
				vth1.Sleep(105);
				line++;
			}
			ShopData.finishIntro(nameUser);

			vth1.Sleep(100);

		}
	}

	/**
	 * Makes the current map, zone and position the home values, saves map and zone in BotUtil for
	 * resetFromMap, and drops any pending request.
	 */
	public final void resetState() {
		super.resetState();

		this.mapId = MapInfo.mapId;
		BotUtil.map = MapInfo.mapId;
		BotUtil.khu = MapInfo.zoneId;
		zoneId = MapInfo.zoneId;
		startTime = System.currentTimeMillis();
		started = false;
		this.lastX = GameChar.getMyChar().x;
		this.lastY = GameChar.getMyChar().y;
		lastChatTime = 0;
		hasRequest = false;
		ShopData.selectedIndex = -1;

	}

	private long startTime = 0L;

	private boolean started = false;

	/**
	 * Returns a value in 0..a-1. random is null after clears or _clears until _cinitclone runs
	 * again, and a must be positive.
	 */
	public static int dspam(final int a) {
		return random.nextInt(a);
	}

	/**
	 * Restores the home map, zone and spot from the BotUtil values saved earlier instead of
	 * reading the current position.
	 */
	public final void resetFromMap() {
		super.resetState();

		mapId = BotUtil.map;
		zoneId = BotUtil.khu;
		this.lastX = BotUtil.xvt;
		this.lastY = BotUtil.yvt;
		lastChatTime = 0;
		hasRequest = false;
		ShopData.selectedIndex = -1;
	}

	/**
	 * Sells the queued items: it gathers them from the bag into up to 12 trade slots, prices them,
	 * asks the partner to trade, and confirms only once the partner's xu covers the price.
	 */
	private void runItemTrade(final GameChar player) {
		final Item[] tradeItems = new Item[12];
		int offeredCount = 0;
		int xuNeeded = 0;
		if (itemList != null) {
			// When any of these guards fails, nothing is gathered, so the offer is empty and
			// xuNeeded stays 0.
			if (alo) {
				if (!BotUtil.alovth && str.equals(BotUtil.str)) {
					vth1.Sleep(500);
					for (int i = 0; i < itemList.size(); i++) {

						final ShopItem shopItem = (ShopItem) itemList.elementAt(i);
						final int amount = ((Integer) countList.elementAt(i)).intValue();

						// A stackable item is split so that a stack with exactly the sold amount
						// exists. If that stack cannot be found after the server reply, the whole
						// trade is abandoned through diss.
						if (shopItem.template.isStackable) {
							final Item itemBag = GameChar.getMyChar().findBagItem(shopItem.template.id);
							if (itemBag == null) {
								diss();
								return;
							}
							GameService.getInstance().splitItem(itemBag.index, amount);
							BotUtil.waitForServer();
							// look for the stack split off with exactly the traded quantity
							final GameChar myChar = GameChar.getMyChar();
							Item splitStack = null;
							for (int k = 0; k < myChar.bagItems.length; k++) {
								final Item bagItem = myChar.bagItems[k];
								if (bagItem != null && bagItem.template.id == shopItem.template.id
										&& bagItem.quantity == amount) {
									splitStack = bagItem;
									break;
								}
							}
							if (splitStack == null) {
								diss();
								return;
							}
							tradeItems[offeredCount++] = splitStack;
						} else {
							// k is kept across units so that each unit takes a different bag slot.
							// For example, with 2 units in slots 3 and 7, the first pass stops at
							// 3 with k=4 and the second finds 7.
							int k = 0;
							for (int j = 0; j < amount; j++) {
								boolean found = false;

								for (; k < GameChar.getMyChar().bagItems.length; k++) {
									if (GameChar.getMyChar().bagItems[k] != null
											&& GameChar.getMyChar().bagItems[k].template.id == shopItem.template.id) {
										tradeItems[offeredCount++] = GameChar.getMyChar().bagItems[k];
										k++;
										found = true;
										break;
									}
								}
								if (!found) {

									diss();
									return;
								}
							}
						}
						// The shown "k xu" messages divide this by 1000, so sellPrice counts
						// thousands of xu per sellUnit items. For example, 3 items at sellPrice 5
						// and sellUnit 1 give 15000.
						xuNeeded += (amount * shopItem.sellPrice * 1000 / shopItem.sellUnit);
					}
					// A priced trade always asks for at least 1 xu, even when rounding gives 0.
					if (xuNeeded == 0) {
						xuNeeded = 1;
					}
				}
			}
		}
		cancelled = false;
		GameChar.getMyChar().moveTo(player.x, player.y);
		GameService.getInstance().requestTrade(player.charId);
		// If the partner does not accept within 20 s, any open window is closed and the partner is
		// asked to accept.
		if (!BotUtil.waitTradeAccept(20000)) {
			if (GameScreen.isTrading) {
				GameService.getInstance().cancelTrade();
				vth1.Sleep(1000);
			}
			vth1.Sleep(500);
			BotUtil.sendMessage(tradePartner, "Hãy đồng ý giao dịch");
		} else {
			// Copies the offer into GameScreen.myTradeItems and empties those bag slots locally;
			// the bounds check skips items whose index is outside the bag.
			GameScreen.getInstance().myTradeXu = 0;
			GameScreen.myTradeItems = new Item[12];
			for (int i = 0; i < 12; i++) {
				GameScreen.myTradeItems[i] = tradeItems[i];

				if (tradeItems[i] != null) {
					if (tradeItems[i].index >= 0 && tradeItems[i].index < GameChar.getMyChar().bagItems.length) {
						GameChar.getMyChar().bagItems[tradeItems[i].index] = null;
					}
				}
			}
			GameService.getInstance().offerTrade(0, tradeItems);
			GameScreen.getInstance().myTradeState = 1;
			long timeStart = System.currentTimeMillis();
			long lastCheckTime = System.currentTimeMillis();
			while (true) {
				// At partner state 0 the loop waits until cancelled or until 20 s have passed
				// since timeStart.
				if (GameScreen.getInstance().partnerTradeState == 0) {
					if (cancelled) {
						break;
					}
					if (System.currentTimeMillis() - timeStart >= 20000) {
						break;

					}

				} else if (GameScreen.getInstance().partnerTradeState == 1) {
					// Every pass at state 1 restarts the 20 s window.
					timeStart = System.currentTimeMillis();
					if (GameScreen.getInstance().partnerTradeXu >= xuNeeded) {
						// Any partner item not listed in ShopData cancels the trade; listed items
						// are let through.
						for (int i = 0; i < GameScreen.partnerTradeItems.length; i++) {
							if (GameScreen.partnerTradeItems[i] != null) {
								final ShopItem shopItem = ShopData.findById(GameScreen.partnerTradeItems[i].template.id);
								if (shopItem == null) {
									if (GameScreen.isTrading) {
										GameService.getInstance().cancelTrade();
										vth1.Sleep(1000);
									}
									vth1.Sleep(500);
									BotUtil.sendMessage(tradePartner, "Chỉ GD xu");
									return;
								}
							}
						}

						// Holds for up to 6 s while the partner stays at state 1; a cancel during
						// this time ends the trade.
						while (System.currentTimeMillis() - timeStart < 6000
								&& GameScreen.getInstance().partnerTradeState == 1) {
							if (cancelled) {
								vth1.Sleep(500);
								BotUtil.sendMessage(tradePartner, "Hãy giao dịch lại");
								return;
							}
							lastCheckTime = System.currentTimeMillis();
							vth1.Sleep(200);
						}
						// Waits for the partner to reach state 2 or higher. A cancel, the 20 s
						// limit, or partner xu falling below xuNeeded ends the wait without a
						// lock, and the trade is cancelled.
						boolean partnerLocked = false;
						while (true) {
							if (GameScreen.getInstance().partnerTradeState >= 2) {
								partnerLocked = true;
								break;
							}
							if (cancelled) {
								break;
							}
							if (System.currentTimeMillis() - timeStart >= 20000) {
								break;
							}
							if (GameScreen.getInstance().partnerTradeXu >= xuNeeded) {
								lastCheckTime = System.currentTimeMillis();
							} else {
								break;
							}
							vth1.Sleep(200);
						}
						if (!partnerLocked) {
							if (GameScreen.isTrading) {
								GameService.getInstance().cancelTrade();
								vth1.Sleep(1000);
							}
							vth1.Sleep(500);
							BotUtil.sendMessage(tradePartner, "Hãy giao dịch lại");
							return;
						}
					} else {
						if (GameScreen.isTrading) {
							GameService.getInstance().cancelTrade();
							vth1.Sleep(1000);
						}
						vth1.Sleep(500);
						BotUtil.sendMessage(tradePartner, "Không đủ xu. Bạn cần giao dịch " + xuNeeded / 1000 + "k xu nhé");
						return;
					}
				} else if (GameScreen.getInstance().partnerTradeState >= 2) {
					// Confirms at least 1 s after the last check, and only if the partner's xu
					// still covers the price; the method returns after this check whatever the
					// outcome.
					if (System.currentTimeMillis() - lastCheckTime >= 1000) {
						if (GameScreen.getInstance().partnerTradeXu >= xuNeeded) {
							GameService.getInstance().confirmTrade();
							GameScreen.getInstance().myTradeState = 2;
						} else {
							if (GameScreen.isTrading) {
								GameService.getInstance().cancelTrade();
								vth1.Sleep(1000);
							}
							vth1.Sleep(500);
							BotUtil.sendMessage(tradePartner, "Bạn cần giao dịch " + xuNeeded / 1000 + "k xu nhé");
						}
						return;
					}
				}
				vth1.Sleep(200);
			}
			// Reached when the state-0 wait ends by cancel or timeout.
			if (GameScreen.isTrading) {
				GameService.getInstance().cancelTrade();
				vth1.Sleep(1000);
			}
			vth1.Sleep(500);
			BotUtil.sendMessage(tradePartner, "Hãy giao dịch lại");
		}
	}

	/**
	 * Buys the items the partner offers. It tallies them per ShopItem, checks each against maxBuy,
	 * prices them with buyPrice and buyUnit, and offers that much xu with no items.
	 */
	private void runCoinTrade(final GameChar player) {
		final Item[] tradeItems = new Item[12];

		cancelled = false;

		// The window is expected to open from the partner's side. This waits up to about 10 s,
		// polling each second, and goes on even if no window opened; the 20 s loop below then ends
		// the trade.
		if (directTrade) {
			long timeStart = System.currentTimeMillis();
			while (!GameScreen.isTrading) {
				if (System.currentTimeMillis() - timeStart < 10000) {
					vth1.Sleep(1000);
				} else {
					break;
				}
			}
		} else {
			GameChar.getMyChar().moveTo(player.x, player.y);
			GameService.getInstance().requestTrade(player.charId);
			if (!BotUtil.waitTradeAccept(20000)) {
				if (GameScreen.isTrading) {
					GameService.getInstance().cancelTrade();
					vth1.Sleep(1000);
				}
				BotUtil.sendMessage(tradePartner, "Hãy đồng ý giao dịch");
				return;
			}
		}
		long timeStart = System.currentTimeMillis();
		while (true) {
			if (GameScreen.getInstance().partnerTradeState == 1) {
				final Vector items = new Vector();
				final Vector counts = new Vector();

				for (int i = 0; i < GameScreen.partnerTradeItems.length; i++) {
					if (GameScreen.partnerTradeItems[i] != null) {
						final ShopItem shopItem = ShopData.findById(GameScreen.partnerTradeItems[i].template.id);
						// The slot index i in the message shows which offered item was refused.
						if (shopItem == null || !shopItem.isWanted()) {
							if (GameScreen.isTrading) {
								GameService.getInstance().cancelTrade();
								vth1.Sleep(1000);
							}
							BotUtil.sendMessage(tradePartner, "Item " + i + ": bạn đã GD vp mk ko mua");
							return;
						}
						// Stackables count their quantity and other items count 1; repeats of one
						// ShopItem are merged. For example, stacks of 10 and 5 give 15.
						int amount = GameScreen.partnerTradeItems[i].template.isStackable
								? GameScreen.partnerTradeItems[i].quantity
								: 1;
						if (items.contains(shopItem)) {
							final int index = items.indexOf(shopItem);
							amount += ((Integer) counts.elementAt(index)).intValue();
							counts.setElementAt(new Integer(amount), index);
						} else {
							items.addElement(shopItem);
							counts.addElement(new Integer(amount));
						}
					}
				}

				if (items.size() == 0) {

					if (GameScreen.isTrading) {
						GameService.getInstance().cancelTrade();
						vth1.Sleep(1000);
					}
					BotUtil.sendMessage(tradePartner, "Giao dịch trống");
				} else {
					int xuCount = 0;

					for (int i = 0; i < items.size(); i++) {
						final ShopItem shopItem = (ShopItem) items.elementAt(i);
						final int count = ((Integer) counts.elementAt(i)).intValue();
						// The bag count plus the offered count may not exceed maxBuy. For example,
						// with maxBuy 100, 90 held and 15 offered, 105 is refused.
						if (GameChar.getMyChar().countBagItem(shopItem.template.id) + count > shopItem.maxBuy) {
							if (GameScreen.isTrading) {
								GameService.getInstance().cancelTrade();
								vth1.Sleep(1000);
							}
							BotUtil.sendMessage(tradePartner, shopItem.template.name + " bạn đá bán quá số mk cần mua");
							return;
						}
						xuCount += count * shopItem.buyPrice * 1000 / shopItem.buyUnit;
					}

					// Offers xu only when the character holds enough; the item array stays empty.
					if (xuCount <= GameChar.getMyChar().xu) {
						GameScreen.getInstance().myTradeXu = 0;
						GameScreen.myTradeItems = tradeItems;
						GameService.getInstance().offerTrade(xuCount, tradeItems);
						GameScreen.getInstance().myTradeState = 1;

						timeStart = System.currentTimeMillis();

						// A 5 s hold that a cancel can end. The 20 s limit below counts from the
						// start of this hold, so about 15 s remain after it.
						while (System.currentTimeMillis() - timeStart < 5000) {
							if (cancelled) {
								BotUtil.sendMessage(tradePartner, "Hãy giao dịch lại");
								return;
							}
							vth1.Sleep(200);
						}
						while (true) {
							// Returns on any state of 2 or higher, but confirms only at exactly 2.
							if (GameScreen.getInstance().partnerTradeState >= 2) {
								if (GameScreen.getInstance().partnerTradeState == 2) {
									GameService.getInstance().confirmTrade();
									GameScreen.getInstance().myTradeState = 2;
								}
								return;
							}
							if (cancelled) {
								break;
							}
							if (System.currentTimeMillis() - timeStart >= 20000) {
								break;
							}

							vth1.Sleep(200);
						}
						if (GameScreen.isTrading) {
							GameService.getInstance().cancelTrade();
							vth1.Sleep(1000);
						}
						vth1.Sleep(500);
						BotUtil.sendMessage(tradePartner, "Hãy giao dịch lại");
					} else {
						if (GameScreen.isTrading) {
							GameService.getInstance().cancelTrade();
						}
						BotUtil.sendMessage(tradePartner, "Hiện mk ko đủ xu, xin bạn quay lại sau");
					}
				}
				// Once partner state 1 has been handled, the method returns whatever the outcome.
				return;
			}
			if (cancelled) {
				break;
			}
			if (System.currentTimeMillis() - timeStart >= 20000) {
				break;
			}
			vth1.Sleep(200);
		}
		if (GameScreen.isTrading) {
			GameService.getInstance().cancelTrade();
			vth1.Sleep(1000);
		}
		BotUtil.sendMessage(tradePartner, "Hãy giao dịch lại");
	}

	/**
	 * Offers the character's whole xu with no items, without walking over or sending a request.
	 * requiredXu is 0, so the xu check passes, and only items missing from ShopData cancel the
	 * trade.
	 */
	private void runXuTrade(final GameChar player) {
		final Item[] tradeItems = new Item[12];
		final int requiredXu = 0;
		cancelled = false;

		if (!BotUtil.waitTradeAccept(20000)) {
			if (GameScreen.isTrading) {
				GameService.getInstance().cancelTrade();
				vth1.Sleep(1000);
			}
			vth1.Sleep(500);
			BotUtil.sendMessage(tradePartner, "Hãy đồng ý giao dịch");

		} else {
			GameScreen.getInstance().myTradeXu = GameChar.getMyChar().xu;
			GameScreen.myTradeItems = new Item[12];
			GameService.getInstance().offerTrade(GameChar.getMyChar().xu, tradeItems);
			GameScreen.getInstance().myTradeState = 1;
			long timeStart = System.currentTimeMillis();
			while (true) {
				if (GameScreen.getInstance().partnerTradeState == 1) {
					timeStart = System.currentTimeMillis();
					if (GameScreen.getInstance().partnerTradeXu >= requiredXu) {
						for (int i = 0; i < GameScreen.partnerTradeItems.length; i++) {
							if (GameScreen.partnerTradeItems[i] != null) {
								final ShopItem shopItem = ShopData.findById(GameScreen.partnerTradeItems[i].template.id);
								if (shopItem == null) {
									if (GameScreen.isTrading) {
										GameService.getInstance().cancelTrade();
										vth1.Sleep(1000);
									}
									vth1.Sleep(500);
									BotUtil.sendMessage(tradePartner, "Chỉ giao dịch xu");
									return;
								}
							}
						}
						// Waits a full 6 s from the state-1 pass, whatever the partner state,
						// before confirming.
						while (System.currentTimeMillis() - timeStart < 6000) {
							if (cancelled) {
								vth1.Sleep(500);
								BotUtil.sendMessage(tradePartner, "Hãy giao dịch lại");
								return;
							}
							vth1.Sleep(200);
						}
						GameService.getInstance().confirmTrade();
						GameScreen.getInstance().myTradeState = 2;
						while (true) {

							if (GameScreen.getInstance().partnerTradeState >= 2) {
								return;
							}
							if (cancelled) {
								break;
							}
							if (System.currentTimeMillis() - timeStart >= 20000) {
								break;
							}
							vth1.Sleep(200);
						}
						if (GameScreen.isTrading) {
							GameService.getInstance().cancelTrade();
							vth1.Sleep(1000);
						}
						vth1.Sleep(500);
						BotUtil.sendMessage(tradePartner, "Hãy giao dịch lại");
						return;
					}
					if (GameScreen.isTrading) {
						GameService.getInstance().cancelTrade();
						vth1.Sleep(1000);
					}
					vth1.Sleep(500);
					BotUtil.sendMessage(tradePartner, "Cần giao dịch " + requiredXu / 1000 + "k xu");
					return;

				}
				if (cancelled) {
					break;
				}
				if (System.currentTimeMillis() - timeStart >= 20000) {
					break;
				}
				vth1.Sleep(200);
			}
			if (GameScreen.isTrading) {
				GameService.getInstance().cancelTrade();
				vth1.Sleep(1000);
			}
			vth1.Sleep(500);
			BotUtil.sendMessage(tradePartner, "Hãy giao dịch lại");
		}
	}

	/**
	 * True when any ShopData entry has an item in the bag.
	 */
	public final boolean hasTradeItem() {
		for (int i = 0; i < ShopData.items.size(); i++) {
			final ShopItem shopItem = (ShopItem) ShopData.items.elementAt(i);
			if (GameChar.getMyChar().findBagItem(shopItem.template.id) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns getStock() of the first ShopData entry, in list order, that has an item in the bag,
	 * or 0 when none does.
	 */
	public final int getTradeItemQuantity() {
		for (int i = 0; i < ShopData.items.size(); i++) {
			final ShopItem shopItem = (ShopItem) ShopData.items.elementAt(i);
			if (GameChar.getMyChar().findBagItem(shopItem.template.id) != null) {
				return shopItem.getStock();
			}
		}
		return 0;
	}

	/**
	 * False when the box contents have not been loaded.
	 */
	public final boolean hasBoxTradeItem() {
		if (GameChar.getMyChar().boxItems == null) {
			return false;
		}
		for (int i = 0; i < ShopData.items.size(); i++) {
			final ShopItem shopItem = (ShopItem) ShopData.items.elementAt(i);
			if (GameChar.getMyChar().findBoxItem(shopItem.template.id) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * One tick, with checks in order: load the box in home or village maps, handle death, return
	 * to the home map and zone, refill the bag from the box, run a pending trade, or else stand at
	 * the home spot and advertise.
	 */
	public final void update() {

		if (GameChar.getMyChar().boxItems == null
				&& (MapInfo.isHomeMap(MapInfo.mapId) || MapInfo.isVillageMap(MapInfo.mapId))) {

			GameScreen.getInstance().doAction(5, 0, 0);
			vth1.Sleep(1000);
			GameScreen.getInstance().doAction(5, 0, 0);
			vth1.Sleep(2000);

		} else if (GameChar.getMyChar().hp <= 0) {
			handleDeath();
		} else if (mapId != MapInfo.mapId || zoneId != MapInfo.zoneId) {
			moveToMap(mapId, zoneId, -1, -1);
		} else {

			if (GameChar.getMyChar().boxItems != null) {
				if (MapInfo.isHomeMap(mapId) || MapInfo.isVillageMap(mapId)) {
					// Refills only when stock is 12 or less, the box holds sale items and no trade
					// window is open. Take requests for each item are limited by the free bag
					// slots read before that item, and the method returns so the trade waits for
					// the next tick.
					if (getTradeItemQuantity() <= 12) {
						if (hasBoxTradeItem()) {
							int boxSlot = 0;
							if (!GameScreen.isTrading) {
								// take the items for sale out of the box while the bag has free slots
								GameScreen.getInstance().doAction(5, 0, 0);
								for (int i = 0; i < ShopData.items.size(); i++) {

									final ShopItem shopItem = (ShopItem) ShopData.items.elementAt(i);
									int freeSlots = GameChar.getMyChar().getFreeBagSlots();
									boxSlot = 0;
									while (boxSlot < GameChar.getMyChar().boxItems.length) {
										if (GameChar.getMyChar().boxItems[boxSlot] != null) {
											if (GameChar.getMyChar().boxItems[boxSlot].template.id == shopItem.template.id) {
												if (freeSlots > 0) {
													GameService.getInstance().takeFromBox(GameChar.getMyChar().boxItems[boxSlot].index);
													freeSlots--;
												}
											}
										}
										boxSlot++;
									}
								}
								vth1.Sleep(250);
								return;
							}
						}
					}
				}
			}

			if (hasRequest) {

				GameChar partner = null;

				// The partner is matched by exact name among the characters in the map.
				for (int i = 0; i < GameScreen.charsInMap.size(); i++) {
					if (((GameChar) GameScreen.charsInMap.elementAt(i)).name.equals(tradePartner)) {
						partner = (GameChar) GameScreen.charsInMap.elementAt(i);
						break;
					}
				}

				if (partner != null) {
					// These names go to runXuTrade and return without the bag sort below.
					if (DsPK.checkig(tradePartner) && !tradePartner.equals("")) {
						runXuTrade(partner);
						hasRequest = false;
						return;
					} else {
						if (coinOnly) {
							runCoinTrade(partner);

						} else {
							runItemTrade(partner);

						}
					}
					vth1.Sleep(500);
					hasRequest = false;
					// Only the first ShopData entry is checked. When it is stackable, the bag is
					// sorted and reloaded after the trade, following the stack splits in
					// runItemTrade.
					if (((ShopItem) ShopData.items.elementAt(0)).template.isStackable) {
						GameService.getInstance().sortBag();
						BotUtil.waitForServer();
						BotUtil.reloadItems();
						vth1.Sleep(200);
					}

				} else {
					// If the partner is not in this map, they are told the home map and zone, and
					// the request is dropped.
					if (tradePartner != null) {
						BotUtil.sendMessage(tradePartner, "Đến " + MapInfo.mapNames[mapId] + " khu " + zoneId
								+ " để giao dịch nào bạn ơi!!");
					}
					hasRequest = false;

				}
			} else {

				// Walks back to the home spot whenever the character has moved off it.
				if (GameChar.getMyChar().x != this.lastX || GameChar.getMyChar().y != this.lastY) {
					GameChar.getMyChar().moveTo(this.lastX, this.lastY);
					vth1.Sleep(1000);
				}

				String s = "";
				// Posts the advert at most every 5 s, with a random 0–98 number on each side.
				// Empty advert text posts nothing and leaves the timer unchanged.
				if (System.currentTimeMillis() - this.lastChatTime >= 5000) {
					s = ShopData.getAdText();
					if (!s.equals("")) {
						s = dspam(99) + " " + s + " " + dspam(99);
						GameService.getInstance().sendPublicChat(s);
						this.lastChatTime = System.currentTimeMillis();
					}
				}

			}
		}

	}

	static {
		// Registers the class and sets the static fields when the class loads.
		Static.regClass(16);
		cinitclone();
	}

	/**
	 * Same resets as clears; after either, dspam needs _cinitclone before its next call.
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

	/**
	 * Fixed display label for this task.
	 */
	public final String toString() {
		return "Bán đồ";
	}

	private static Random random;

	/**
	 * Builds str and vtha from char arrays, turns on alo so item gathering can run, and creates
	 * the Random used by dspam.
	 */
	public static void _cinitclone() {
		str = new String(new char[] { 71, 65, 77, 69, 46, 69, 88, 65, 77, 80, 76, 69 });
		vtha = new String(new char[] { 118, 116, 104, 97, 116 });
		alo = true;
		xuaa = 0;
		xxx = false;
		random = new Random();
	}

	/**
	 * Registers the class with NHQuyet and then sets the static fields again.
	 */
	public static void cinitclone() {
		NHQuyet.regClass(16);
		_cinitclone();
	}

}
