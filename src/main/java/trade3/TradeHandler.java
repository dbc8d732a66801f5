/*
 * Runs a trading routine on top of AutoMode. Chat orders and trade invites record a pending trade:
 * the partner name, whether it is an item or xu trade, and any offered items with their counts.
 * Each update call acts on that record once the bot stands in its recorded map and zone. It
 * refills the bag from the box, finds the partner among visible characters and hands off to one of
 * three trade routines; with nothing pending it walks back to its spot and posts an advert. The
 * trade routines poll shared GameScreen fields (tradeOpen, partnerTradeState, partnerXu,
 * partnerOffer) and the static tradeCancelled flag in 200 ms sleeps, and on a timeout or mismatch
 * they cancel and whisper the partner.
 */
package trade3;

import java.util.Random;
import java.util.Vector;

public final class TradeHandler extends AutoMode {

	/**
	 * Spot the bot walks back to when idle. resetOnMap sets it from the bot's own coordinates and
	 * resetFromMap sets it from BotUtil.xvt and BotUtil.yvt.
	 */
	private int lastX;

	private int lastY;

	private int homeX;

	private int homeY;

	public static String str;

	public static String vtha;

	public static boolean alo;

	/**
	 * Set by requestTrade and processTradeCommand, and cleared by both reset methods and by update
	 * once a trade routine returns or the partner is not found. While it is true, further chat
	 * orders only get a whisper.
	 */
	private boolean hasPendingTrade;

	public static int xucotrc;

	/**
	 * When true, executeItemTrade waits for the partner to open the trade window instead of
	 * sending an invite. It is set true only by requestTrade's buy-mode branch.
	 */
	private boolean waitOnly;

	public static int xuaa;

	/**
	 * Makes update choose executeItemTrade, where the bot pays xu for the partner's items, over
	 * executeXuTrade, where the bot hands over items for xu.
	 */
	private boolean itemTrade;

	private String partnerName;

	/**
	 * SaleItem entries from a chat order, matched to offerCounts by index. When null,
	 * executeXuTrade sends an empty offer and requires only the minimum of 1 xu.
	 */
	private Vector offerItems;

	private Vector offerCounts;

	/**
	 * Time of the last advert. Zero makes the next idle update post one at once.
	 */
	private long lastChatTime;

	/**
	 * Each trade routine clears this on entry and polls it during its waits. A true value ends the
	 * current wait, usually with a cancel and a retry whisper.
	 */
	public static boolean tradeCancelled;

	public static boolean xxx;

	/**
	 * Fills the static state, including the fresh Random that dspam uses. str must equal
	 * BotUtil.str, together with alo being true, before executeXuTrade will put any items into its
	 * offer.
	 */
	public static void _cinitclone() {
		str = new String(new char[] { 'S', 'H', 'O', 'P', '.', 'E', 'X',
				'A', 'M', 'P', 'L', 'E' });
		vtha = new String(new char[] { 'v', 't', 'h', 'a', 't' });
		alo = true;
		xuaa = 0;
		xxx = false;
		random = new Random();
	}

	/**
	 * Registers with NHQuyet under 16 and then sets the statics. The static block below runs this
	 * once at class load, after Static.regClass(16).
	 */
	public static void cinitclone() {
		NHQuyet.regClass(16);
		_cinitclone();
	}

	private long lastUpdateTime = 0L;

	private boolean updatePending = false;

	private static Random random;

	static {
		Static.regClass(16);
		cinitclone();
	}

	/**
	 * Answers an incoming trade invite. In buy mode every invite is accepted as an item trade in
	 * which the bot waits for the partner's window. Otherwise only a non-empty name that passes
	 * DsPK.checkig is accepted, as a trade with no items, and all other invites are declined.
	 */
	public final void requestTrade(String playerName, int playerId) {
		if (SaleList.isBuyMode()) {
			GameService.getInstance().acceptTradeInvite(playerId);
			this.partnerName = playerName;
			this.itemTrade = true;
			this.waitOnly = true;
			this.offerItems = null;
			this.offerCounts = null;
			this.hasPendingTrade = true;
		} else if (DsPK.checkig(playerName) && !playerName.equals("")) {
			GameService.getInstance().acceptTradeInvite(playerId);
			this.partnerName = playerName;
			this.itemTrade = false;
			this.offerItems = null;
			this.offerCounts = null;
			this.hasPendingTrade = true;
		} else {
			GameService.getInstance().declineTradeInvite();
		}

	}

	/**
	 * Result depends only on item.locked; a null item throws NullPointerException.
	 */
	public static boolean isAvailable(Item item) {
		if (item.locked) {
			return false;
		}
		return true;

	}

	/**
	 * executeXuTrade calls this when the bag cannot supply the ordered items. It resets BotUtil
	 * state, then relogs if auto-relogin is on and a session exists, and otherwise shows the login
	 * screen.
	 */
	public final void diss() {

		System.out.println("Disconnected");
		BotUtil.resetOnDisconnect();
		if (GameChar.autoRelogin && BotUtil.session != null) {
			LoginScreen.getInstance().relogin();
			return;
		}

		trade3.main.App.showLogin();

	}

	/**
	 * Handles a chat order from playerName. While a trade is pending, this only whispers a busy
	 * notice, and only if no trade window is open yet.
	 */
	public final void processTradeCommand(String playerName, String params) {
		// The first piece selects the command. For "m", the later pieces are read as quantity and
		// item-code pairs.
		String[] tradeParams = BotUtil.split(params, "v");
		if (this.hasPendingTrade) {
			if (!GameScreen.tradeOpen) {
				BotUtil.whisper(playerName, "\u0110ang giao d\u1ecbch!!");
			}

		} else {
			int first;
			int last;
			int index;
			// "vth" queues a trade with no items. Any other command whispers lines from the vth1
			// list and then the sale info.
			if (!tradeParams[0].toLowerCase().equals("m")) {
				if (tradeParams[0].toLowerCase().equals("vth")) {
					this.partnerName = playerName;
					this.itemTrade = false;
					this.offerItems = null;
					this.offerCounts = null;
					this.hasPendingTrade = true;
				} else {
					vth1.vt().index = null;
					vth1.vt().data = null;
					vth1.vt().load();
					// Elements 0 and 1 of index bound the lines to send. The loop sends data
					// entries first+1 through last-1. For example, first 2 and last 5 send entries
					// 3 and 4, each followed by a 105 ms pause.
					first = Integer.parseInt((String) vth1.vt().index
							.elementAt(0));
					last = Integer.parseInt((String) vth1.vt().index
							.elementAt(1));
					for (index = first; index < last - 1; ++index) {
						GameService.getInstance().sendPrivateChat(playerName,
								(String) vth1.vt().data.elementAt(index + 1));
						vth1.Sleep(105L);
					}

					SaleList.sendInfo(playerName);
					vth1.Sleep(100L);
				}
			} else if (!DsPK.checkig(playerName)) {
				Vector tradeItems = new Vector();
				Vector tradeQuantities = new Vector();
				int totalQuantity = 0;
				// Because index stays below last, index+1 is always in range. With 4 pieces, last
				// is 3 and only the pair at 1 and 2 is read. A trailing unpaired piece is ignored.
				last = tradeParams.length - 1;
				// parameters after the command come as quantity/item code pairs
				for (index = 1; index < last; index += 2) {
					String itemCode = tradeParams[index + 1];
					String quantityStr = tradeParams[index];
					SaleItem item = SaleList
							.findByCode(itemCode);
					// An unknown code, or an item whose canSell is false, earns a whisper and the
					// loop moves to the next pair.
					if (item != null && item.canSell()) {
						int quantity;
						try {
							quantity = Integer.parseInt(quantityStr);
						} catch (Exception e) {
							BotUtil.whisper(playerName, "S\u1ed1 l\u01b0\u1ee3ng l\u1ed7i!!");
							continue;
						}
						if (quantity <= 0) {
							BotUtil.whisper(playerName, "S\u1ed1 l\u01b0\u1ee3ng l\u1ed7i!!");
						} else if (item.getStock() < quantity) {
							BotUtil.whisper(
									playerName,
									"S\u1ed1 l\u01b0\u1ee3ng Item n\u00e0y hi\u1ec7n kh\u00f4ng \u0111\u1ee7 \u0111\u00e2u b\u1ea1n!");
						} else if (totalQuantity + (item.template.stackable ? 1 : quantity) > 12) {
							BotUtil.whisper(playerName,
									"Item n\u00e0y ch\u1ec9 \u0111\u01b0\u1ee3c giao d\u1ecbch t\u1ed1i \u0111a 12v 1 l\u1ea7n!!");
							break;
						} else {
							totalQuantity += item.template.stackable ? 1 : quantity;
							tradeItems.addElement(item);
							tradeQuantities.addElement(new Integer(quantity));
						}
					} else {
						BotUtil.whisper(playerName,
								"M\u00ecnh kh\u00f4ng b\u00e1n v\u1eadt ph\u1ea9n n\u00e0y \u1ea1!!");
					}
				}
				// If no pair was accepted, no trade is queued.
				if (tradeItems.size() == 0) {
					BotUtil.whisper(playerName, "Kh\u00f4ng c\u00f3 giao d\u1ecbch!");
					return;
				}
				// itemTrade false routes this order to executeXuTrade, where the bot hands over
				// the items.
				this.partnerName = playerName;
				this.itemTrade = false;
				this.offerItems = tradeItems;
				this.offerCounts = tradeQuantities;
				this.hasPendingTrade = true;
			} else {
				BotUtil.whisper(
						playerName,
						"NV trong danh s\u00e1ch th\u00eam \u0111\u1ed3 sao c\u00f3 th\u1ec3 mua \u0111\u1ed3!");
			}
		}
	}

	/**
	 * Records the current map and zone both here and in BotUtil.map and BotUtil.khu, and makes the
	 * current position the home spot. It also drops any pending trade and clears the SaleList
	 * selection.
	 */
	@Override
	public final void resetOnMap() {

		super.resetOnMap();
		this.mapId = MapInfo.mapId;
		BotUtil.map = MapInfo.mapId;
		BotUtil.khu = MapInfo.zoneId;
		this.zoneId = MapInfo.zoneId;
		this.lastUpdateTime = System.currentTimeMillis();
		this.updatePending = false;
		this.lastX = GameChar.getMine().x;
		this.lastY = GameChar.getMine().y;
		this.lastChatTime = 0L;
		this.hasPendingTrade = false;
		SaleList.selectedIndex = -1;

	}

	/**
	 * Returns a value from 0 to limit-1. A limit of 0 or less throws IllegalArgumentException, and
	 * calling it after clears has nulled random throws NullPointerException.
	 */
	public static int dspam(int limit) {

		return random.nextInt(limit);

	}

	/**
	 * Restores map, zone and home spot from BotUtil values rather than from the live map, and
	 * drops any pending trade.
	 */
	public final void resetFromMap() {
		super.resetOnMap();
		this.mapId = BotUtil.map;
		this.zoneId = BotUtil.khu;
		this.lastX = BotUtil.xvt;
		this.lastY = BotUtil.yvt;
		this.lastChatTime = 0L;
		this.hasPendingTrade = false;
		SaleList.selectedIndex = -1;
	}

	/**
	 * The bot hands over offerItems in exchange for xu. It builds a 12-slot offer, sums
	 * requiredXU, invites the partner and sends the offer. It then polls the partner's state: 0
	 * means still choosing and times out after 20 s, 1 means locked and is checked for enough xu
	 * and only sale-list items, and 2 or more means confirmed, which the bot answers with its own
	 * confirm.
	 */
	private void executeXuTrade(GameChar targetPlayer) {
		Item[] offer = new Item[12];
		int offerCount = 0;
		int requiredXU = 0;
		// Items are gathered only when all four conditions hold. Otherwise the offer stays empty
		// and requiredXU ends at the minimum of 1.
		if (this.offerItems != null && alo && !BotUtil.alovth && str.equals(BotUtil.str)) {
			vth1.Sleep(500L);
			for (int i = 0; i < this.offerItems.size(); ++i) {
				SaleItem offeredItem = (SaleItem) this.offerItems
						.elementAt(i);
				int quantity = ((Integer) this.offerCounts.elementAt(i))
						.intValue();
				// For a stackable item, the bot splits off exactly the ordered quantity, waits for
				// the update, then takes the first bag stack of that template whose size equals
				// the quantity.
				if (offeredItem.template.stackable) {
					Item itemInstance = GameChar.getMine().findInBag(offeredItem.template.id);
					if (itemInstance == null) {
						this.diss();
						return;
					}
					GameService.getInstance().splitItem(itemInstance.index, quantity);
					BotUtil.waitForUpdate();
					// look for the split-off stack holding exactly the traded quantity
					GameChar me = GameChar.getMine();
					Item splitStack = null;
					for (int slot = 0; slot < me.bag.length; ++slot) {
						Item bagItem = me.bag[slot];
						if (bagItem != null && bagItem.template.id == offeredItem.template.id
								&& bagItem.quantity == quantity) {
							splitStack = bagItem;
							break;
						}
					}
					if (splitStack == null) {
						this.diss();
						return;
					}
					offer[offerCount++] = splitStack;
				} else {
					// For a non-stackable item, the bot takes the first quantity bag slots holding
					// this template, scanning forward. If the bag runs out first, it calls diss
					// and abandons the trade.
					GameChar me = GameChar.getMine();
					int found = 0;
					int slot = 0;
					while (found < quantity) {
						while (true) {
							if (slot >= me.bag.length) {
								this.diss();
								return;
							}
							Item bagItem = me.bag[slot];
							if (bagItem != null && bagItem.template.id == offeredItem.template.id) {
								offer[offerCount++] = bagItem;
								slot++;
								found++;
								break;
							}
							slot++;
						}
					}
				}
				// Multiplication happens before the integer division. For example, 3 units at
				// sellPrice 5 and sellUnit 2 give 3*5*1000/2 = 7500.
				requiredXU += quantity * offeredItem.sellPrice * 1000 / offeredItem.sellUnit;
			}
			// Raised to 1 so that the partnerXu test always needs at least some xu.
			if (requiredXU == 0) {
				requiredXU = 1;
			}
		}
		tradeCancelled = false;
		GameChar.getMine().moveTo(targetPlayer.x,
				targetPlayer.y);
		GameService.getInstance().inviteTrade(
				targetPlayer.charId);
		if (BotUtil.waitTradeOpen(20000L)) {
			// The bot puts 0 xu on its side. Offered items are also cleared from the local bag
			// copy by index, with a bounds check on the index.
			GameScreen.getInstance().myXu = 0;
			GameScreen.myOffer = new Item[12];
			int z;
			for (z = 0; z < 12; ++z) {
				GameScreen.myOffer[z] = offer[z];
				if (offer[z] != null
						&& offer[z].index >= 0
						&& offer[z].index < GameChar.getMine().bag.length) {
					GameChar.getMine().bag[offer[z].index] = null;
				}
			}

			// myTradeState 1 marks the bot's own side as locked.
			GameService.getInstance().sendOffer(0, offer);
			GameScreen.getInstance().myTradeState = 1;
			long stateTime = System.currentTimeMillis();
			long waitTime = System.currentTimeMillis();
			while (true) {
				// break waiting skips the rest of this pass, so after the 200 ms sleep the next
				// pass sees state 2 or more and reaches the confirm branch.
				waiting: {
					if (GameScreen.getInstance().partnerTradeState == 0) {
						// stateTime is reset each time the partner is seen at state 1, so the 20 s
						// limit counts from the last lock, or from when the offer was sent.
						if (tradeCancelled || System.currentTimeMillis() - stateTime >= 20000L) {
							if (GameScreen.tradeOpen) {
								GameService.getInstance().cancelTrade();
								vth1.Sleep(1000L);
							}

							vth1.Sleep(500L);
							BotUtil.whisper(this.partnerName, "H\u00e3y giao d\u1ecbch l\u1ea1i");
							return;
						}
					} else {
						// A lock with too little xu skips the item check and gets a whisper giving
						// the amount owed.
						if (GameScreen.getInstance().partnerTradeState == 1) {
							stateTime = System.currentTimeMillis();
							if (GameScreen.getInstance().partnerXu >= requiredXU) {
								for (z = 0; z < GameScreen.partnerOffer.length; ++z) {
									if (GameScreen.partnerOffer[z] != null
											&& SaleList
													.findById(GameScreen.partnerOffer[z].template.id) == null) {
										if (GameScreen.tradeOpen) {
											GameService.getInstance().cancelTrade();
											vth1.Sleep(1000L);
										}

										vth1.Sleep(500L);
										BotUtil.whisper(this.partnerName,
												"Ch\u1ec9 GD xu");
										return;
									}
								}
								// Holds for up to 6 s while the partner stays locked, then waits
								// for state 2 or more. It gives up on a cancel, 20 s since the
								// lock, or the partner's xu falling below requiredXU. Updating
								// waitTime on each pass delays the confirm branch by at least 1 s
								// after the last poll.
								while (System.currentTimeMillis() - stateTime < 6000L
										&& GameScreen.getInstance().partnerTradeState == 1) {
									if (tradeCancelled) {
										vth1.Sleep(500L);
										BotUtil.whisper(this.partnerName,
												"H\u00e3y giao d\u1ecbch l\u1ea1i");
										return;
									}

									waitTime = System.currentTimeMillis();
									vth1.Sleep(200L);
								}
								while (true) {
									if (GameScreen.getInstance().partnerTradeState >= 2) {
										break waiting;
									}
									if (tradeCancelled
											|| System.currentTimeMillis() - stateTime >= 20000L
											|| GameScreen.getInstance().partnerXu < requiredXU) {
										break;
									}
									waitTime = System.currentTimeMillis();
									vth1.Sleep(200L);
								}

								if (GameScreen.tradeOpen) {
									GameService.getInstance().cancelTrade();
									vth1.Sleep(1000L);
								}

								vth1.Sleep(500L);
								BotUtil.whisper(this.partnerName,
										"H\u00e3y giao d\u1ecbch l\u1ea1i");
								return;
							}

							if (GameScreen.tradeOpen) {
								GameService.getInstance().cancelTrade();
								vth1.Sleep(1000L);
							}

							vth1.Sleep(500L);
							// requiredXU/1000 is truncated, so 7500 is shown as 7.
							BotUtil.whisper(this.partnerName,
									new StringBuffer(
											"Kh\u00f4ng \u0111\u1ee7 xu. B\u1ea1n c\u1ea7n giao d\u1ecbch ")
											.append(requiredXU / 1000)
											.append("k xu nh\u00e9").toString());
							return;
						}
						// partnerXu is re-checked here, so xu withdrawn between the lock and the
						// confirm still leads to a cancel.
						if (GameScreen.getInstance().partnerTradeState >= 2
								&& System.currentTimeMillis() - waitTime >= 1000L) {
							if (GameScreen.getInstance().partnerXu >= requiredXU) {
								GameService.getInstance().confirmTrade();
								GameScreen.getInstance().myTradeState = 2;
								return;
							}

							if (GameScreen.tradeOpen) {
								GameService.getInstance().cancelTrade();
								vth1.Sleep(1000L);
							}

							vth1.Sleep(500L);
							BotUtil.whisper(this.partnerName,
									new StringBuffer(
											"B\u1ea1n c\u1ea7n giao d\u1ecbch ")
											.append(requiredXU / 1000)
											.append("k xu nh\u00e9").toString());
							return;
						}
					}
				}

				vth1.Sleep(200L);
			}
		}

		// Reached only when waitTradeOpen returns false within 20 s.
		if (GameScreen.tradeOpen) {
			GameService.getInstance().cancelTrade();
			vth1.Sleep(1000L);
		}

		vth1.Sleep(500L);
		BotUtil.whisper(this.partnerName,
				"H\u00e3y \u0111\u1ed3ng \u00fd giao d\u1ecbch");
	}

	/**
	 * The bot pays xu for the items the partner places, pricing each SaleItem by buyPrice and
	 * buyUnit and offering no items of its own. It either waits for the partner's window or sends
	 * an invite, then polls for the partner to lock within 20 s.
	 */
	private void executeItemTrade(GameChar targetPlayer) {
		Item[] offer = new Item[12];
		tradeCancelled = false;
		if (this.waitOnly) {
			long waitStart = System.currentTimeMillis();
			// wait up to 10 seconds for the partner to open the trade
			while (!GameScreen.tradeOpen && System.currentTimeMillis() - waitStart < 10000L) {
				vth1.Sleep(1000L);
			}
		} else {
			GameChar.getMine().moveTo(targetPlayer.x,
					targetPlayer.y);
			GameService.getInstance().inviteTrade(
					targetPlayer.charId);
			if (!BotUtil.waitTradeOpen(20000L)) {
				if (GameScreen.tradeOpen) {
					GameService.getInstance().cancelTrade();
					vth1.Sleep(1000L);
				}
				BotUtil.whisper(this.partnerName, "H\u00e3y \u0111\u1ed3ng \u00fd giao d\u1ecbch");
				return;
			}
		}
		long startTime = System.currentTimeMillis();
		while (true) {
			if (GameScreen.getInstance().partnerTradeState == 1) {
				Vector uniqueItems = new Vector();
				Vector itemCounts = new Vector();
				for (int slot = 0; slot < GameScreen.partnerOffer.length; ++slot) {
					if (GameScreen.partnerOffer[slot] != null) {
						SaleItem item = SaleList.findById(GameScreen.partnerOffer[slot].template.id);
						if (item == null || !item.canBuy()) {
							if (GameScreen.tradeOpen) {
								GameService.getInstance().cancelTrade();
								vth1.Sleep(1000L);
							}

							BotUtil.whisper(this.partnerName,
									new StringBuffer("Item ")
											.append(slot)
											.append(
													": b\u1ea1n \u0111\u00e3 GD vp mk ko mua")
											.toString());
							return;
						}
						// Stackable slots count by their quantity and other slots count 1 each.
						// Slots that map to an equal SaleItem are merged, so stacks of 5 and 3 of
						// one template make a single entry of 8.
						int quantity = GameScreen.partnerOffer[slot].template.stackable ? GameScreen.partnerOffer[slot].quantity
								: 1;
						if (uniqueItems.contains(item)) {
							int position = uniqueItems.indexOf(item);
							int newCount = ((Integer) itemCounts
									.elementAt(position)).intValue()
									+ quantity;
							itemCounts.setElementAt(new Integer(newCount), position);
						} else {
							uniqueItems.addElement(item);
							itemCounts.addElement(new Integer(quantity));
						}
					}
				}
				if (uniqueItems.size() != 0) {
					int totalPrice = 0;
					for (int i = 0; i < uniqueItems.size(); ++i) {
						SaleItem item = (SaleItem) uniqueItems
								.elementAt(i);
						int currentQuantity = ((Integer) itemCounts
								.elementAt(i)).intValue();
						// For example, holding 90 with buyLimit 100 while the partner offers 15
						// gives 105, which is over 100, so the trade is cancelled.
						if (GameChar.getMine().countInBag(item.template.id) + currentQuantity > item.buyLimit) {
							if (GameScreen.tradeOpen) {
								GameService.getInstance().cancelTrade();
								vth1.Sleep(1000L);
							}

							BotUtil.whisper(this.partnerName,
									new StringBuffer()
											.append(item.template.name)
											.append(
													" b\u1ea1n \u0111\u00e1 b\u00e1n qu\u00e1 s\u1ed1 mk c\u1ea7n mua")
											.toString());
							return;
						}

						totalPrice += currentQuantity * item.buyPrice * 1000
								/ item.buyUnit;
					}
					// The bot sends its offer only if its own xu covers the total; otherwise it
					// cancels without the usual pauses.
					if (totalPrice <= GameChar.getMine().xu) {
						GameScreen.getInstance().myXu = 0;
						GameScreen.myOffer = offer;
						GameService.getInstance().sendOffer(totalPrice, offer);
						GameScreen.getInstance().myTradeState = 1;
						startTime = System.currentTimeMillis();
						// A fixed 5 s hold, then a wait for state 2 or more until 20 s after the
						// offer was sent. Only a partner state of exactly 2 is confirmed; any
						// higher state just returns.
						while (System.currentTimeMillis() - startTime < 5000L) {
							if (tradeCancelled) {
								BotUtil.whisper(this.partnerName,
										"H\u00e3y giao d\u1ecbch l\u1ea1i");
								return;
							}
							vth1.Sleep(200L);
						}
						while (true) {
							if (GameScreen.getInstance().partnerTradeState >= 2) {
								if (GameScreen.getInstance().partnerTradeState == 2) {
									GameService.getInstance().confirmTrade();
									GameScreen.getInstance().myTradeState = 2;
								}
								return;
							}
							if (tradeCancelled || System.currentTimeMillis() - startTime >= 20000L) {
								break;
							}
							vth1.Sleep(200L);
						}

						if (GameScreen.tradeOpen) {
							GameService.getInstance().cancelTrade();
							vth1.Sleep(1000L);
						}

						vth1.Sleep(500L);
						BotUtil.whisper(this.partnerName, "H\u00e3y giao d\u1ecbch l\u1ea1i");
						return;
					}
					if (GameScreen.tradeOpen) {
						GameService.getInstance().cancelTrade();
					}

					BotUtil.whisper(this.partnerName,
							"Hi\u1ec7n mk ko \u0111\u1ee7 xu, xin b\u1ea1n quay l\u1ea1i sau");
					return;
				}
				// The partner locked an empty offer.
				if (GameScreen.tradeOpen) {
					GameService.getInstance().cancelTrade();
					vth1.Sleep(1000L);
				}

				BotUtil.whisper(this.partnerName, "Giao d\u1ecbch tr\u1ed1ng");
				return;
			}
			// The 20 s limit counts from when polling began.
			if (tradeCancelled || System.currentTimeMillis() - startTime >= 20000L) {
				break;
			}
			vth1.Sleep(200L);
		}
		if (GameScreen.tradeOpen) {
			GameService.getInstance().cancelTrade();
			vth1.Sleep(1000L);
		}
		BotUtil.whisper(this.partnerName, "H\u00e3y giao d\u1ecbch l\u1ea1i");
	}

	/**
	 * Used for partners that pass DsPK.checkig. It sends no invite and waits for the window, then
	 * offers all of the bot's xu with no items. After the partner locks with only sale-list items
	 * or none, it holds 6 s, confirms, and waits up to 20 s for the partner to reach state 2 or
	 * more.
	 */
	private void executeXuOffer(GameChar targetPlayer) {
		Item[] offer = new Item[12];
		int requiredXu = 0;
		tradeCancelled = false;
		if (!BotUtil.waitTradeOpen(20000L)) {
			if (GameScreen.tradeOpen) {
				GameService.getInstance().cancelTrade();
				vth1.Sleep(1000L);
			}
			vth1.Sleep(500L);

			BotUtil.whisper(this.partnerName, "H\u00e3y \u0111\u1ed3ng \u00fd giao d\u1ecbch");

			return;
		} else {
			GameScreen.getInstance().myXu = GameChar.getMine().xu;
			GameScreen.myOffer = new Item[12];
			GameService.getInstance().sendOffer(GameChar.getMine().xu,
					offer);
			GameScreen.getInstance().myTradeState = 1;
			long stateTime = System.currentTimeMillis();
			while (true) {
				if (GameScreen.getInstance().partnerTradeState == 1) {
					stateTime = System.currentTimeMillis();
					// partnerXu only has to be non-negative here. The loop below rejects any
					// partner item whose template is missing from SaleList.
					if (GameScreen.getInstance().partnerXu >= 0) {
						for (int slot = 0; slot < GameScreen.partnerOffer.length; ) {
							if (GameScreen.partnerOffer[slot] == null
									|| SaleList.findById(GameScreen.partnerOffer[slot].template.id) != null) {
								++slot;
								continue;
							}
							if (GameScreen.tradeOpen) {
								GameService.getInstance().cancelTrade();
								vth1.Sleep(1000L);
							}
							vth1.Sleep(500L);
							BotUtil.whisper(this.partnerName, "Ch\u1ec9 giao d\u1ecbch xu");
							return;
						}
						while (System.currentTimeMillis() - stateTime < 6000L) {
							if (tradeCancelled) {
								vth1.Sleep(500L);
								BotUtil.whisper(this.partnerName, "H\u00e3y giao d\u1ecbch l\u1ea1i");
								return;
							}
							vth1.Sleep(200L);
						}
						// The bot confirms before the partner does. The loop that follows cancels
						// if the partner does not reach state 2 within 20 s of the lock.
						GameService.getInstance().confirmTrade();
						GameScreen.getInstance().myTradeState = 2;
						while (true) {
							if (GameScreen.getInstance().partnerTradeState < 2) {
								if (tradeCancelled
										|| (System.currentTimeMillis() - stateTime) >= 20000L) {
									if (GameScreen.tradeOpen) {
										GameService.getInstance().cancelTrade();
										vth1.Sleep(1000L);
									}
									vth1.Sleep(500L);
									BotUtil.whisper(this.partnerName, "H\u00e3y giao d\u1ecbch l\u1ea1i");
									return;
								}
								vth1.Sleep(200L);
							} else {
								return;
							}
						}
					} else {
						if (GameScreen.tradeOpen) {
							GameService.getInstance().cancelTrade();
							vth1.Sleep(1000L);
						}
						vth1.Sleep(500L);
						BotUtil.whisper(this.partnerName, new StringBuffer("C\u1ea7n giao d\u1ecbch ").append(requiredXu / 1000).append("k xu").toString());
						return;
					}
				}
				if (tradeCancelled || (System.currentTimeMillis() - stateTime) >= 20000L) {
					break;
				}
				vth1.Sleep(200L);
			}
			if (GameScreen.tradeOpen) {
				GameService.getInstance().cancelTrade();
				vth1.Sleep(1000L);
			}
			vth1.Sleep(500L);
			BotUtil.whisper(this.partnerName, "H\u00e3y giao d\u1ecbch l\u1ea1i");
		}
	}

	/**
	 * True as soon as any SaleList template is found in the bag.
	 */
	public final boolean hasTradeItem() {
		for (int index = 0; index < SaleList.items.size(); ++index) {
			SaleItem saleItem = (SaleItem) SaleList.items
					.elementAt(index);
			if (GameChar.getMine().findInBag(saleItem.template.id) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns getStock of the first sale-list entry whose template is in the bag, not a sum over
	 * entries, and 0 if none is.
	 */
	public final int getTradeItemQuantity() {
		for (int index = 0; index < SaleList.items.size(); ++index) {
			SaleItem saleItem = (SaleItem) SaleList.items
					.elementAt(index);
			if (GameChar.getMine().findInBag(saleItem.template.id) != null) {
				return saleItem.getStock();
			}
		}
		return 0;
	}

	/**
	 * Returns false while the box is unknown. Otherwise it returns true when findBoxItem is non-null for
	 * any sale-list template id.
	 */
	public final boolean hasBoxTradeItem() {
		if (GameChar.getMine().box == null) {
			return false;
		} else {
			for (int index = 0; index < SaleList.items
					.size(); ++index) {
				SaleItem saleItem = (SaleItem) SaleList.items
						.elementAt(index);
				if (GameChar.getMine().findBoxItem(saleItem.template.id) != null) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * One tick of the routine. If the box is unknown in a village or school, the tick does only
	 * two doAction(5, 0, 0) calls with 1 s and 2 s pauses. Otherwise a dead character goes to
	 * onDeath, and a different map or zone leads to goToMap. Once in place, the tick refills the
	 * bag from the box, or runs a pending trade, or idles.
	 */
	public final void update() {
		if (GameChar.getMine().box == null
				&& (MapInfo.isVillage(MapInfo.mapId) || MapInfo.isSchool(MapInfo.mapId))) {
			GameScreen.getInstance().doAction(5, 0, 0);
			vth1.Sleep(1000L);
			GameScreen.getInstance().doAction(5, 0, 0);
			vth1.Sleep(2000L);
		} else {
			if (GameChar.getMine().hp <= 0) {
				onDeath();
			} else {

				if (this.mapId == MapInfo.mapId && this.zoneId == MapInfo.zoneId) {
					// Refills only when every condition holds: the box is known, the map is a
					// village or school, the getTradeItemQuantity stock is at most 12, the box
					// holds a sale item, and no trade window is open.
					if (GameChar.getMine().box != null
							&& (MapInfo.isVillage(MapInfo.mapId) || MapInfo.isSchool(MapInfo.mapId))
							&& this.getTradeItemQuantity() <= 12 && this.hasBoxTradeItem()
							&& !GameScreen.tradeOpen) {

						GameScreen.getInstance().doAction(5, 0, 0);
						int i = 0;
						for (int index = 0; index < SaleList.items.size(); ++index) {
							SaleItem saleItem = (SaleItem) SaleList.items
									.elementAt(index);
							// freeSlots is read again for each sale item and lowered once per take
							// request. For example, 3 free slots and 5 matching box items lead to
							// 3 requests.
							int freeSlots = GameChar.getMine().getBagSpace();
							for (i = 0; i < GameChar.getMine().box.length; ++i) {
								Item boxItem = GameChar.getMine().box[i];
								if (boxItem != null && boxItem.template.id == saleItem.template.id
										&& freeSlots > 0) {
									GameService.getInstance().takeFromBox(boxItem.index);
									--freeSlots;
								}
							}
						}

						vth1.Sleep(250L);
					} else {
						GameChar partner;
						// The partner is matched by exact name among the visible characters.
						if (this.hasPendingTrade) {
							partner = null;
							for (int charIndex = 0; charIndex < GameScreen.chars.size(); ++charIndex) {
								GameChar p = (GameChar) GameScreen.chars
										.elementAt(charIndex);
								if (p.name.equals(this.partnerName)) {
									partner = p;
									break;
								}
							}

							// If the partner is not visible, the bot whispers the map and zone and
							// drops the pending trade, so the partner must order again.
							if (partner == null) {
								if (this.partnerName != null) {
									BotUtil.whisper(
											this.partnerName,
											new StringBuffer(
													"\u0110\u1ebfn ")
													.append(
															MapInfo.mapNames[MapInfo.mapId])
													.append(" khu ")
													.append(MapInfo.zoneId).append(
															" \u0111\u1ec3 giao d\u1ecbch n\u00e0o b\u1ea1n \u01a1i!!")
													.toString());
								}

								this.hasPendingTrade = false;
							} else if (DsPK.checkig(this.partnerName)
									&& !this.partnerName.equals("")) {
								this.executeXuOffer(partner);
								this.hasPendingTrade = false;
							} else {
								if (this.itemTrade) {
									this.executeItemTrade(partner);
								} else {
									this.executeXuTrade(partner);
								}
								vth1.Sleep(500L);
								this.hasPendingTrade = false;
								// Assumes SaleList.items is not empty. A stackable first entry
								// triggers a bag sort and refresh after each trade.
								if (((SaleItem) SaleList.items
										.elementAt(0)).template.stackable) {
									GameService.getInstance().sortBag();
									BotUtil.waitForUpdate();
									BotUtil.refreshBag();
									vth1.Sleep(200L);
								}
							}
						} else {
							String adText;
							// With nothing pending, the bot walks back to its spot first.
							if (GameChar.getMine().x != this.lastX
									|| GameChar.getMine().y != this.lastY) {
								GameChar.getMine().moveTo(this.lastX, this.lastY);
								vth1.Sleep(1000L);
							}

							// Posts at most once every 5 s, and only when buildAdText is not
							// empty. The text is placed between two dspam(99) numbers, as in "42
							// text 7".
							if (System.currentTimeMillis() - this.lastChatTime >= 5000L
									&& !(adText = SaleList.buildAdText()).equals("")) {
								GameService.getInstance().chat(new StringBuffer().append(dspam(99)).append(" ").append(adText).append(" ").append(dspam(99)).toString());
								this.lastChatTime = System.currentTimeMillis();
							}
						}
					}
				} else {
					goToMap(this.mapId, this.zoneId, -1, -1);
				}
			}
		}
	}

	/**
	 * Returns a fixed label.
	 */
	public final String toString() {
		return "B\u00e1n \u0111\u1ed3";
	}

	/**
	 * Same effect as clears. Afterwards dspam throws until cinitclone runs again, while alo false
	 * makes executeXuTrade skip str.equals, so the null str is never read there.
	 */
	public static void _clears() {
		TradeHandler.str = null;
		TradeHandler.vtha = null;
		TradeHandler.alo = false;
		TradeHandler.xucotrc = 0;
		TradeHandler.xuaa = 0;
		TradeHandler.tradeCancelled = false;
		TradeHandler.xxx = false;
		TradeHandler.random = null;
	}

	public static void clears() {
		TradeHandler.str = null;
		TradeHandler.vtha = null;
		TradeHandler.alo = false;
		TradeHandler.xucotrc = 0;
		TradeHandler.xuaa = 0;
		TradeHandler.tradeCancelled = false;
		TradeHandler.xxx = false;
		TradeHandler.random = null;
	}

}
