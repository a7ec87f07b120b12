/*
 * Routes numbered commands to screens and actions, and unwinds a stack of open frames kept as a
 * Vector in slot 1434 of SlotStore. executeCommand runs one command id. It first pops frames while
 * that command is still open or any frame on the stack has status 7 or 8; many ids then build a
 * LayerTree, fill SlotStore slots and pass it to Factory.showScreen, and others send requests or
 * call helpers. runPendingCommand and finishCommand handle the select and back actions of the
 * current screen, keyed by its id, and turn the handler's result into the next step: -1 does
 * nothing more, 12 pops the frame, any other non-zero value runs that command, and 0 falls back to
 * the frame's selectCommand or backCommand. popCommandFrame clears the slots and statics tied to
 * the top screen's id before it removes that frame, so many slots a command fills when it opens
 * are released there.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Has no fields. All four methods are static and work only through shared statics in SlotStore,
 * GameEngine, Factory and the other helpers. runPendingCommand and finishCommand call
 * executeCommand and popCommandFrame to carry out their results.
 */
public class CommandDispatcher {

	/**
	 * Runs command cmdId once. activeId never changes inside the loop, so each pass either
	 * dispatches and returns, or pops the top frame and checks again. Even ids whose case does
	 * nothing, such as 0 or 12, first close frames until Factory.isCommandOpen no longer reports
	 * the id. runPendingCommand and finishCommand call this with the non-zero results of their
	 * handlers.
	 */
	public static final void executeCommand(int cmdId) {

		int activeId = cmdId;

		// beginCommand and the redraw flag come before any frame is popped, so they take effect
		// even for ids that return at once.
		GameEngine.beginCommand();
		GameEngine.redrawNeeded = true;

		while (true) {
			if (!Factory.isCommandOpen(activeId)) {

				// a frame with status 7 or 8 on the stack has to be closed before a new command opens
				boolean blocked = false;
				// Slot 1434 is the frame stack with the top frame last, which is the end
				// popCommandFrame removes. The scan runs from the top down and stops at the first
				// frame with status 7 or 8.
				Vector modals = SlotStore.getVector(1434);
				int mi = modals.size();
				while (--mi >= 0) {
					int st = ((LayerTree) modals.elementAt(mi)).status;
					if (st == 8 || st == 7) {
						blocked = true;
						break;
					}
				}

				// When blocked, the switch is skipped and the pop at the bottom removes the top
				// frame. The next pass rescans, so frames are closed from the top until none with
				// status 7 or 8 is left, even when the blocking frame sits lower in the stack.
				if (!blocked) {

					switch (activeId) {
					case 0:
						return;

					// Derives four flags from the number of entries in slot 1402. With 2 entries
					// all four are true; with 1 entry only 1627 is false; with none all are false.
					// 1629 copies 1628 after 1628 has been written, so these puts must stay in
					// this order.
					case 1: {
						int screenCount = SlotStore.getVector(1402).size();
						SlotStore.putBoolean(1628, screenCount > 0);
						SlotStore.putBoolean(1627, screenCount > 1);
						SlotStore.putBoolean(1629, SlotStore.getBool(1628));
						SlotStore.putBoolean(1630, screenCount > 0);
						Factory.showScreen(Factory.createScreen(2527));
						return;
					}

					case 2:
						GameEngine.resetLoginState();
						return;

					// Fills the menu according to the current roster's flags: 0 adds six fixed
					// items and an action, 1 adds the Client items, and any other value shows the
					// screen with no items added.
					case 3: {
						LayerTree screen = Factory.createCommandScreen(3);
						ContactRoster roster = SlotStore.getCurrentRoster();

						switch (roster.flags) {

						case 0: {
							screen.addItem(156, 668, 0).addItem(159, 669, 1).addItem(157, 670, 2).addItem(160, 671, 3)
									.addItem(158, 672, 4).addItem(155, 673, 5).addAction(-1, 756, 6);
							break;
						}

						case 1: {
							// A flags value of 1 is taken to mean the roster is a Client; for any
							// other roster with that flag the cast throws ClassCastException. Each
							// item's first argument is getIconBase OR-ed with a different high
							// constant, so all of them share the base's low bits. Item 12 uses a
							// fixed 255 instead, and the status action uses getStatusIcon.
							Client client = (Client) roster;
							int iconBase;
							screen.addItem(iconBase = client.getIconBase(), 668, 0).addItem(iconBase | 0xfa0000, 669, 1)
									.addItem(iconBase | 0xfb0000, 671, 3).addItem(iconBase | 0xf90000, 670, 4)
									.addItem(iconBase | 0xfd0000, 674, 5).addItem(iconBase | 0xfe0000, 680, 6)
									.addItem(iconBase | 0x1040000, 675, 7).addItem(iconBase | 0x1030000, 676, 8)
									.addItem(iconBase | 0x1020000, 677, 9).addItem(iconBase | 0x1010000, 678, 10)
									.addItem(iconBase | 0x1050000, 679, 11).addItem(iconBase | 0xfc0000, 672, 2)
									.addItem(255, 673, 12).addAction(client.getStatusIcon(), 681, 14).addAction(-1, 756, 13);
							break;
						}

						default:
							break;
						}
						// The last three arguments line up with selectCommand, backCommand and
						// nextScreen, in the same order case 142 passes them. 199 makes
						// runPendingCommand run the selected value as a command when the handler
						// returns 0, and 12 makes finishCommand pop this frame.
						Factory.showScreen(screen.setButtons(SlotStore.getStr(1212), SlotStore.getStr(1214), 199, 12, 199));
						return;
					}

					case 4:
						SyncUtil.resetPendingChanges();
						return;

					// Each flag is true only when its collection holds more than one element, so
					// with a single session 1636 is false.
					case 5: {
						SlotStore.putBoolean(1636, GameEngine.getSessions().size() > 1);
						SlotStore.putBoolean(1637, GameEngine.collectAllVisible().size() > 1);
						SlotStore.putBoolean(1638, GameEngine.collectAll().size() > 1);
						Factory.showScreen(Factory.createScreen(2876));
						return;
					}

					case 6:
						GameMap.init();
						return;

					case 7:
						Factory.showScreen(Factory.createScreen(2784));
						return;

					case 8:
						Factory.showScreen(Factory.createScreen(4295));
						return;

					// Fills slots before screen 2614 is created. 1668 is set to 1, 1446 gets the
					// runtime's total memory as a decimal string, 1447 gets
					// GameEngine.getFreeMemory, and 1450 gets strings 1538 and 523 joined. 1449
					// gets a Buffer text whose packed prefix depends on XmlElement.allKeysPresent,
					// followed by char 44 (a comma) and string 534.
					case 9: {
						SlotStore.putInt(1668, 1);
						String totalMemory = Long.toString(Runtime.getRuntime().totalMemory());
						SlotStore.putObject(1446, (Object) totalMemory);
						SlotStore.putObject(1447, (Object) GameEngine.getFreeMemory());
						SlotStore.putStringBuffer(1450,
								ResourceManager.obtainBuffer().append(SlotStore.getStr(1538)).append(SlotStore.getStr(523)));
						SlotStore.putObject(1449, (Object) new Buffer()
								.appendPacked(XmlElement.allKeysPresent() ? 110386806745427L : 7234309766870429269L)
								.appendChar(44).appendText(SlotStore.getString(534)).build());
						Factory.showScreen(Factory.createScreen(2614));
						return;
					}

					case 10:
						RecordCache.submitValue(10, 747);
						return;

					case 11:
						RecordCache.submitText(11, ResourceManager.obtainBuffer().append(SlotStore.getStr(805))
								.append(SlotStore.getCurrentEntry().name).append(SlotStore.intToKey(16167)));
						return;

					case 12:
						return;

					case 13:
						RecordCache.sendPair(13, 826);
						return;

					// Splits the value at the hundreds: 305 gives 3, then '.', then
					// Utility.pad2(5). popCommandFrame case 14 clears 1448 when this screen
					// closes.
					case 14: {
						int version = SlotStore.getInt(113);
						SlotStore.putStringBuffer(1448, ResourceManager.obtainBuffer().append(version / 100).append('.')
								.append(Utility.pad2(version % 100)));
						Factory.showScreen(Factory.createScreen(3394));
						return;
					}

					// Lists the entries of slot 1402 labelled by fillLabels and preselects the key
					// of LayoutItem.current when there is one; with none, the screen keeps its
					// default selection.
					case 15: {
						LayerTree screen = RecordCache.fillLabels(Factory.createScreen(2862), SlotStore.getVector(1402));
						ContactRoster current;
						if ((current = LayoutItem.current) != null) {
							screen.select(current.buildKey());
						}
						Factory.showScreen(screen);
						return;
					}

					case 16:
						Factory.showScreen(Factory.createScreen(4835));
						return;

					// With flags 0, i runs 0 to 49 with 21 and 27 skipped, which makes 48 entries.
					// Entry i uses i+161, string i+155 and value i+4, so the values run 4 to 53
					// without 25 and 31. With flags 1 there are 37 entries with values 0 to 36;
					// any other flags value adds nothing.
					case 17: {
						LayerTree screen = Factory.createCommandScreen(17);
						ContactRoster roster = SlotStore.getCurrentRoster();

						switch (roster.flags) {

						case 0:
							for (int i = 0; i <= 49; i++) {
								if (i != 21 && i != 27) {
									screen.addItem(i + 161, i + 155, i + 4);
								}
							}
							break;

						case 1: {
							for (int i = 0; i <= 36; i++) {
								screen.addItem(i + 268, i + 118, i);
							}
							break;
						}

						default:
							break;
						}
						Factory.showScreen(screen.setButtons(SlotStore.getStr(1212), SlotStore.getStr(1214), 199, 12, 199));
						return;
					}

					case 18:
						return;

					// Copies the entry name into 1466 and up to three comma-separated descriptor
					// fields into slots 1467 to 1469. When the descriptor has fewer than three
					// fields, the later slots keep whatever they held before. Slot 3887 becomes 4
					// only for a Unit that is not pending, and 1 otherwise. runPendingCommand case
					// 19 reads 1466 and the fields from 1467 back.
					case 19: {
						GameEngine.restartBacklight();
						SyncEntry entry = SlotStore.getCurrentEntry();
						SlotStore.putObject(1466, (Object) entry.name);
						Vector fields = Utility.split(entry.getDescriptor(), ',');
						for (int i = 0; i < 3; i++) {
							if (i < fields.size()) {
								SlotStore.slots[i + 1467] = fields.elementAt(i);
							}
						}
						ResourceManager.recycleVector(fields);
						SlotStore.putInt(3887, entry instanceof Unit && !entry.isPending() ? 4 : 1);
						Factory.showScreen(Factory.createScreen(3878));
						return;
					}

					// 1588 is true only when the item is not a favourite and is editable, and 1589
					// only when it is both; with 277 false, both flags are false.
					case 20: {
						boolean favourite = SlotStore.getBool(41);
						boolean editable = SlotStore.getBool(277);
						SlotStore.putBoolean(1588, !favourite && editable);
						SlotStore.putBoolean(1589, favourite && editable);
						Factory.showScreen(Factory.createScreen(1797));
						return;
					}

					case 21:
						MapSync.resetSettings();
						Factory.showScreen(Factory.createScreen(3577));
						return;

					case 22:
						Factory.showScreen(Factory.createScreen(3822));
						return;

					case 23:
						return;

					case 24:
						return;

					// Adds one persistent action per entry of slot 1402, in vector order, then an
					// action with value 16 and an item with value 31 after them.
					case 25: {
						LayerTree screen = Factory.createScreen(2724);
						Vector screens = SlotStore.getVector(1402);
						int count = screens.size();
						for (int i = 0; i < count; i++) {
							screen.addChild(((ContactRoster) screens.elementAt(i)).newPersistentAction());
						}
						Factory.showScreen(screen.addAction(-1, 543, 16).addItem(-1, 544, 31));
						return;
					}

					// Copies slot 72 into 4667 for the screen to work on. popCommandFrame case 26
					// copies 4667 back into 72 when this frame closes.
					case 26:
						SlotStore.putInt(4667, SlotStore.getInt(72));
						Factory.showScreen(Factory.createScreen(3072));
						return;

					case 27:
						Factory.showScreen(Factory.createScreen(3435));
						return;

					case 28:
						Factory.showScreen(Factory.createScreen(3125));
						return;

					// Keeps a copy of slot 243 in 4667, so runPendingCommand case 29 can refresh
					// LayoutItem only when 243 no longer matches this copy.
					case 29:
						SlotStore.putInt(4667, SlotStore.getInt(243));
						Factory.showScreen(Factory.createScreen(3249));
						return;

					// Slot 1528 holds either a BaseNode or a SyncEntry. A BaseNode sets 1658 to 1
					// and shows 4045. A pending entry shows 4137, with 4138 set to this command id
					// and 4139 set to 4. Otherwise 1658 is 0, flags 1659 to 1665 (1664 is left
					// alone) describe the entry, and 4064 and 4065 record 30 and 4 before screen
					// 4063 is built. Case 92 fills the same slots with 92 and 3 and sets 4066 to 0
					// instead of 1.
					case 30: {
						SlotStore.putInt(4066, 1);
						Object selected;
						if ((selected = SlotStore.slots[1528]) instanceof BaseNode) {
							SlotStore.putInt(1658, 1);
							Factory.showScreen(Factory.createScreen(4045));
							return;
						}

						SyncEntry entry;
						// Anything in 1528 that is not a BaseNode is cast to SyncEntry here.
						if ((entry = (SyncEntry) selected).isPending()) {
							SlotStore.putInt(4138, 30);
							SlotStore.putInt(4139, 4);
							Factory.showScreen(Factory.createScreen(4137));
							return;
						}
						SlotStore.putInt(1658, 0);
						boolean isUnit;
						SlotStore.putBoolean(1659, isUnit = entry instanceof Unit);
						// 1660 and 1661 split Units by isLeaf, so at most one of them is true, and
						// both are false for a non-Unit. hasRequest is only reached for a non-leaf
						// Unit, because the && chain stops first otherwise.
						boolean isMember = isUnit && entry.isLeaf();
						SlotStore.putBoolean(1660, isMember);
						SlotStore.putBoolean(1661, isUnit && !isMember);
						SlotStore.putBoolean(1662, entry.isFolder());
						SlotStore.putBoolean(1663, entry.isGroup() && !entry.isFolder());
						SlotStore.putBoolean(1665, isUnit && !isMember && ((Unit) entry).hasRequest());
						SlotStore.putInt(4065, 4);
						SlotStore.putInt(4064, 30);
						Factory.showScreen(Factory.createScreen(4063));
						return;
					}

					// An active current roster stops the command with message 297. Otherwise 1640
					// starts at -1 and 1454 is cleared, and both are filled from the roster when
					// there is one; a non-null roster is cast to Client. A null roster leaves -1,
					// which runPendingCommand case 31 rejects with error 298 because it needs an
					// id above 0.
					case 31: {
						ContactRoster roster;
						if ((roster = SlotStore.getCurrentRoster()) != null && roster.isActive()) {
							GameEngine.showMessage(297);
							return;
						}
						SlotStore.putInt(1640, -1);
						SlotStore.clearSlot(1454);
						if (roster != null) {
							Client client = (Client) roster;
							SlotStore.putInt(1640, client.localId);
							SlotStore.putObject(1454, (Object) roster.label);
						}
						Factory.showScreen(Factory.createScreen(2951));
						return;
					}

					case 32:
						return;

					case 33:
						Factory.showScreen(Factory.createScreen(2972));
						return;

					case 34:
						ResourceKey.updateTotals();
						return;

					case 35:
						SlotStore.putInt(1655, -1);
						Factory.showScreen(Factory.createScreen(3928));
						return;

					case 36:
						ResourceKey.showList();
						return;

					// Skips the request and builds the layer menu straight away when the session
					// already has mail folders and is not marked modified. Otherwise sendPair runs
					// first. The request URL is then joined from strings 984, 980, 905, 1544 and
					// 1365 plus the percent-encoded Codec form of the parameters (0, string 1201,
					// 1).
					case 37: {
						SlotStore.clearSlot(1433);
						ProtocolSession session;
						if ((session = SlotStore.getCurrentSession()).mailFolderCount() != 0 && !session.modified) {
							GameEngine.buildLayerMenu();
							return;
						}
						RecordCache.sendPair(37, 904);
						Vector params;
						Codec.addInt(params = ResourceManager.obtainVector(), 0);
						params.addElement(SlotStore.getStr(1201));
						Codec.addInt(params, 1);
						MapSync.storeResponse(BackgroundTask.newRequest(
								ResourceManager.obtainBuffer().append(SlotStore.getStr(984)).append('?')
										.append(SlotStore.getStr(980)).append(SlotStore.getStr(905))
										.append(SlotStore.getStr(1544)).append(SlotStore.getStr(1365))
										.append(RecordCache.percentEncode((Object) Codec.encode(params)))));
						return;
					}

					case 38:
						GameEngine.buildLayerMenu();
						return;

					case 39: {
						Vector list = SlotStore.getVector(1445);
						LayerTree screen = Factory.createScreen(2724);
						screen.id = 39;
						screen.checkable = true;
						int count = list.size();
						boolean detailed = SlotStore.getBool(1632);
						for (int i = 0; i < count; i++) {
							Object item;
							if ((item = list.elementAt(i)) instanceof ContactRoster) {
								if (detailed) {
									screen.addChild(((ContactRoster) item).newPersistentAction());
								} else {
									screen.addChild(((ContactRoster) item).newAction());
								}
							} else {
								screen.addAction(11, 559, 0);
							}
						}
						ContactRoster current;
						if ((current = LayoutItem.current) != null) {
							screen.select(current.buildKey());
						}
						Factory.showScreen(screen);
						ResourceManager.recycleVector(list);
						return;
					}

					case 40:
						GameEngine.reloadScreen();
						return;

					// Looks up group 1676 in the current session; runPendingCommand case 38 stores
					// that id. A group that is not dirty goes to ResourceKey.queueRoster without
					// any request. A dirty group sends one of two requests, chosen by whether it
					// is the session's last group.
					case 41: {
						SlotStore.clearSlot(1433);
						int groupIndex = SlotStore.getInt(1676);
						ProtocolSession session = SlotStore.getCurrentSession();
						Roster group = session.findGroupById(groupIndex);

						if (group.dirty) {
							RecordCache.sendPair(41, 908);
							ProtocolSession current = SlotStore.getCurrentSession();
							Vector params = ResourceManager.obtainVector();
							Object[] request;
							if (group != current.lastGroup()) {
								params.addElement(Integer.toString(group.priority));
								int pageSize;
								// The limit is the larger of the page size and the number of
								// keys, plus one extra page when the group is enabled (more is
								// asked for): with page size 20 and 20 keys, 40 when enabled.
								int limit = Utility.max(pageSize = SlotStore.getInt(97),
										group.keys.size() + (group.enabled ? pageSize : 0));
								params.addElement(Integer.toString(limit));
								params.addElement(Integer.toString(1));
								params.addElement(SlotStore.getStr(1201));
								// Only keys that still have an entry in group.items are sent, in
								// the order of group.keys; a key with no item is left out.
								Vector keys = new Vector();
								Enumeration en = group.keys.elements();
								while (en.hasMoreElements()) {
									Object key;
									if (group.items.containsKey(key = en.nextElement())) {
										keys.addElement(key);
									}
								}
								params.addElement(keys);
								request = BackgroundTask.newRequest(
										ResourceManager.obtainBuffer().append(SlotStore.getStr(984)).append('?')
												.append(SlotStore.getStr(980)).append(SlotStore.getStr(976))
												.append(SlotStore.getStr(1544)).append(SlotStore.getStr(1365))
												.append(RecordCache.percentEncode((Object) Codec.encode(params))));
							} else {
								// For the session's last group, a POST to base string 984 carries
								// 0 and group.missing instead of the paging values.
								params.addElement(Integer.toString(0));
								params.addElement(group.missing);
								request = BackgroundTask.newPostRequest(SlotStore.getStr(984),
										ResourceManager.obtainBuffer().append(SlotStore.getStr(980))
												.append(SlotStore.getStr(974)).append(SlotStore.getStr(1544))
												.append(SlotStore.getStr(1365))
												.append(RecordCache.percentEncode((Object) Codec.encode(params))));
							}
							MapSync.storeResponse(request);
							return;
						}
						ResourceKey.queueRoster();
						return;
					}

					// POSTs the int from 1690 and the vector in 1520. popCommandFrame case 42
					// clears 1433 when this screen closes.
					case 42: {
						RecordCache.sendPair(42, 936);
						Vector params;
						Codec.addInt(params = ResourceManager.obtainVector(), SlotStore.getInt(1690));
						params.addElement(SlotStore.getVector(1520));
						MapSync.storeResponse(BackgroundTask.newPostRequest(SlotStore.getStr(984),
								ResourceManager.obtainBuffer().append(SlotStore.getStr(980)).append(SlotStore.getStr(975))
										.append(SlotStore.getStr(1544)).append(SlotStore.getStr(1365))
										.append(RecordCache.percentEncode((Object) Codec.encode(params)))));
						return;
					}

					case 43:
						ResourceKey.queueRoster();
						return;

					// A ProtocolSession gets its fields from MapSync.readServerConfig. Any other
					// roster gets eight fields: the count from 1655 as text when it is above 0,
					// else string 1201; then string 1358 or 1201 depending on flag 1656; then
					// texts 1471 to 1476. Case 35 sets 1655 to -1 before its screen opens, and
					// popCommandFrame case 35 clears 1471 to 1476 and 1656.
					case 44: {
						GameEngine.clearPendingList();
						ContactRoster roster = SlotStore.getCurrentRoster();
						String[] fields;
						if (roster instanceof ProtocolSession) {
							fields = MapSync.readServerConfig();
						} else {
							int count = SlotStore.getInt(1655);

							fields = new String[] {
									count > 0 ? Integer.toString(count) : SlotStore.getStr(1201),
									SlotStore.getStr(SlotStore.getBool(1656) ? 1358 : 1201), SlotStore.getText(1471),
									SlotStore.getText(1472), SlotStore.getText(1473), SlotStore.getText(1474),
									SlotStore.getText(1475), SlotStore.getText(1476) };
						}
						RecordCache.handleResult(44, 767, roster.sendPayload(fields));
						return;
					}

					case 45:
						return;

					case 46:
						return;

					// 2851 becomes 76 for a roster with flags 0 and 31 for any other.
					case 47: {
						ContactRoster roster = SlotStore.getCurrentRoster();
						SlotStore.putInt(2851, roster.flags == 0 ? 76 : 31);
						Factory.showScreen(Factory.createScreen(2840));
						return;
					}

					// Looks up item 1510 in group 1676. When the item's body is already loaded,
					// nothing more happens after sendPair. Otherwise a request for that key goes
					// to base string 981. A key with no entry in group.items leaves info null.
					case 48: {
						SlotStore.clearSlot(1433);
						String itemKey = SlotStore.getStr(1510);
						int groupIndex = SlotStore.getInt(1676);
						ProtocolSession session = SlotStore.getCurrentSession();
						Roster group = session.findGroupById(groupIndex);
						ItemInfo info = (ItemInfo) group.items.get(itemKey);
						ItemInfo loaded = info.body != null ? info : null;
						RecordCache.sendPair(48, 909);
						if (loaded == null) {
							Vector params = ResourceManager.obtainVector();
							params.addElement(itemKey);
							params.addElement(SlotStore.getStr(1201));
							params.addElement(SlotStore.intToKey(6775156));
							MapSync.storeResponse(BackgroundTask.newRequest(ResourceManager.obtainBuffer()
									.append(SlotStore.getStr(981)).append('?').append(SlotStore.getStr(980))
									.append(SlotStore.getStr(977)).append(SlotStore.getStr(1544))
									.append(SlotStore.getStr(1365))
									.append(RecordCache.percentEncode((Object) Codec.encode(params)))));
						}
						return;
					}

					case 49:
						Factory.showScreen(Factory.createScreen(4664));
						return;

					case 50:
						Factory.showScreen(Factory.createScreen(3317));
						return;

					// Derives menu flags for the item in 1510. The pairs 1681/1682 and 1685/1686
					// have at most one true member each, and both are false when 1510 holds no
					// key; isFlagged is only called for a non-null key because the && stops first.
					// 1680 is true unless the group is the session's last one.
					case 51: {
						String itemKey = SlotStore.getStr(1510);
						int groupIndex = SlotStore.getInt(1676);
						ProtocolSession session = SlotStore.getCurrentSession();
						SlotStore.putBoolean(1684, itemKey != null);
						Roster group = session.findGroupById(groupIndex);
						boolean queued = group.isQueued(itemKey);
						SlotStore.putBoolean(1681, itemKey != null && queued);
						SlotStore.putBoolean(1682, itemKey != null && !queued);
						ItemInfo info = group.getItem(itemKey);
						SlotStore.putBoolean(1685, itemKey != null && !info.isFlagged());
						SlotStore.putBoolean(1686, itemKey != null && info.isFlagged());
						int queuedCount = group.queued.size();
						SlotStore.putBoolean(1683, queuedCount != 0);
						SlotStore.putBoolean(1680, group != session.lastGroup());
						// 1511 is written before screen 4957 is created and cleared right after it
						// is shown, so only building that screen sees the text. With 3 queued
						// items it reads string 921, then 3, then ')'.
						SlotStore.putStringBuffer(1511,
								ResourceManager.obtainBuffer().append(SlotStore.getStr(921)).append(queuedCount).append(')'));
						Factory.showScreen(Factory.createScreen(4957));
						SlotStore.clearSlot(1511);
						return;
					}

					case 52:
						ResourceKey.fillServerDetails();
						return;

					case 53:
						Factory.showScreen(Factory.createScreen(4919));
						return;

					case 54:
						Factory.showScreen(Factory.createScreen(5174));
						return;

					case 55:
						RecordCache.sendPair(55, 798);
						return;

					case 56:
						Factory.showScreen(Factory.createScreen(3199));
						return;

					// Stores the send time in 219. The one-element response array is placed in
					// 1433 before BackgroundTask 2 receives it, so the slot and the task hold the
					// same array.
					case 57: {
						RecordCache.sendPair(57, 768);
						SlotStore.putLong(219, System.currentTimeMillis());
						Object[] response = new Object[1];
						SlotStore.slots[1433] = response;
						new BackgroundTask(2, response);
						GameMap.checkExpiry();
						return;
					}

					case 58:
						Factory.showScreen(Factory.createScreen(5097));
						return;

					case 59:
						ResourceKey.parseResponse();
						return;

					case 60:
						Factory.showScreen(Factory.createScreen(5079));
						return;

					case 61:
						RecordCache.submitValue(61, 929);
						return;

					case 62:
						Factory.showScreen(Factory.createScreen(5035));
						return;

					// Opens a text box seeded with the entry name and the draft in 1441, resets
					// 1623 to 1625, and pushes command screen 63. Its select action in
					// runPendingCommand returns 84, and its back action in finishCommand sends the
					// text.
					case 63:
						ResourceManager.showTextBox(SlotStore.getCurrentEntry().name, SlotStore.getStr(1441), 1000,
								2097152, SlotStore.getStr(429), 1224, 1220, new TextInputHandler());
						SlotStore.putInt(1623, 0);
						SlotStore.putInt(1624, 0);
						SlotStore.putInt(1625, 0);
						Factory.showScreen(Factory.createCommandScreen(63));
						return;

					// Each slot becomes 25 when the entry allows the action and 24 when it does
					// not. The same isInvitable and isBlockable tests filter the lists in cases
					// 125 and 126.
					case 64: {
						SyncEntry entry = SlotStore.getCurrentEntry();
						SlotStore.putInt(4449, entry.isInvitable() ? 25 : 24);
						SlotStore.putInt(4454, entry.isBlockable() ? 25 : 24);
						Factory.showScreen(Factory.createScreen(4436));
						return;
					}

					// Formats each comma-separated id and ends every one with '\0', so two ids
					// give two '\0'-terminated entries. 1657 is set to 0 to select the first.
					// runPendingCommand case 65 splits the same ids again and takes element 1657.
					// With no ids, message 751 is shown instead.
					case 65: {
						Vector ids = Utility.split(SlotStore.getCurrentContact().ids, ',');
						int count = ids.size();
						if (count > 0) {
							StringBuffer buffer = ResourceManager.obtainBuffer();
							for (int i = 0; i < count; i++) {
								buffer.append(Utility.formatPhone((String) ids.elementAt(i))).append('\0');
							}
							SlotStore.putStringBuffer(1477, buffer);
							SlotStore.putInt(1657, 0);
							Factory.showScreen(Factory.createScreen(3986));
							return;
						}
						GameEngine.showMessage(751);
						return;
					}

					case 66:
						ResourceKey.updateStatus();
						return;

					case 67:
						Factory.showScreen(Factory.createScreen(5001));
						return;

					case 68:
						GameEngine.clearBuffers();
						Factory.showScreen(Factory.createScreen(5137));
						return;

					case 69:
						Factory.showScreen(Factory.createScreen(3561));
						return;

					case 70: {
						SlotStore.putObject(1470, (Object) SlotStore.getCurrentRoster().nickname);
						Factory.showScreen(Factory.createScreen(3912));
						return;
					}

					// Uses the same rule for 1528 as case 30: a BaseNode gives its label, anything
					// else is cast to SyncEntry and gives its name.
					case 71: {
						Object selected;
						RecordCache.submitText(71, ResourceManager.obtainBuffer().append(SlotStore.getStr(703))
								.append((selected = SlotStore.slots[1528]) instanceof BaseNode
										? ((BaseNode) selected).label
										: ((SyncEntry) selected).name)
								.append(SlotStore.intToKey(16167)));
						return;
					}

					case 72:
						ResourceManager.exportEntries();
						return;

					// A non-zero error in 1669 takes precedence over the results. An empty result
					// list in 1482 shows 774. Both paths reset the titles, as popCommandFrame case
					// 73 does when the list closes.
					case 73: {
						int error = SlotStore.getInt(1669);
						if (0 != error) {
							GameEngine.resetTitles();
							GameEngine.showMessage(error);
							return;
						}
						Vector results = SlotStore.getVector(1482);
						if (0 == results.size()) {
							GameEngine.resetTitles();
							GameEngine.showMessage(774);
							return;
						}
						Factory.showScreen(RecordCache.fillLabels(Factory.createScreen(4227), results));
						return;
					}

					case 74:
						return;

					case 75:
						return;

					case 76:
						ResourceManager.extractPrefix();
						return;

					case 77:
						RecordCache.submitText(77, ResourceManager.obtainBuffer().append(SlotStore.getStr(703))
								.append(SlotStore.getCurrentRoster().name).append(SlotStore.intToKey(16167)));
						return;

					// POSTs the vector in 1520 and flag 1687 as 1 or 0, with the encoded
					// parameters added through MapSync.appendQueryParam to base string 983.
					case 78: {
						RecordCache.sendPair(78, 933);
						Vector params = ResourceManager.obtainVector();
						params.addElement(SlotStore.getVector(1520));
						Codec.addInt(params, SlotStore.getBool(1687) ? 1 : 0);
						MapSync.storeResponse(BackgroundTask.newPostRequest(SlotStore.getStr(983),
								MapSync.appendQueryParam(ResourceManager.obtainBuffer().append(SlotStore.getStr(980))
										.append(SlotStore.getStr(934)), RecordCache.percentEncode((Object) Codec.encode(params)))));
						return;
					}

					case 79:
						RecordCache.submitValue(79, 937);
						return;

					case 80:
						Factory.showScreen(Factory.createScreen(5115));
						return;

					// The parameter order is string 1368 or 1201 (by flag 1689), group id 1676,
					// then texts 1512 to 1515. This request uses encodeCyrillic, where the GET
					// requests above use percentEncode.
					case 81: {
						RecordCache.sendPair(81, 950);
						Vector params = ResourceManager.obtainVector();
						params.addElement(SlotStore.getStr(SlotStore.getBool(1689) ? 1368 : 1201));
						Codec.addInt(params, SlotStore.getInt(1676));
						params.addElement(SlotStore.getText(1512));
						params.addElement(SlotStore.getText(1513));
						params.addElement(SlotStore.getText(1514));
						params.addElement(SlotStore.getText(1515));
						MapSync.storeResponse(BackgroundTask.newPostRequest(SlotStore.getStr(984),
								ResourceManager.obtainBuffer().append(SlotStore.getStr(980)).append(SlotStore.getStr(979))
										.append(SlotStore.getStr(1544)).append(SlotStore.getStr(1365))
										.append(RecordCache.encodeCyrillic((Object) Codec.encode(params)))));
						return;
					}

					// Builds the item from texts 1516 to 1518, the same slots that
					// runPendingCommand case 54 validates and popCommandFrame case 54 clears.
					case 82: {
						RecordCache.sendPair(82, 957);
						ItemInfo info = new ItemInfo(XmlElement.splitTokens(SlotStore.getText(1516)),
								SlotStore.getText(1517), SlotStore.getText(1518));
						Vector params = ResourceManager.obtainVector();
						params.addElement(info.toHashtable());
						MapSync.storeResponse(BackgroundTask.newPostRequest(SlotStore.getStr(982),
								MapSync.appendQueryParam(ResourceManager.obtainBuffer().append(SlotStore.getStr(980))
										.append(SlotStore.getStr(978)), RecordCache.encodeCyrillic((Object) Codec.encode(params)))));
						return;
					}

					case 83: {
						// the sent folder holds one more: the folders are asked again (37) before they show
						SlotStore.getCurrentSession().modified = true;
						ResourceKey.setPage(4);
						SlotStore.putInt(3550, 83);
						SlotStore.putStringById(1455, 959);
						SlotStore.putStringById(1456, 700);
						GameEngine.finishScreen();
						return;
					}

					// Stores the normalized text input in 1441. 1622 is true only when that text
					// has content; case 87 recomputes the same flag from 1441.
					case 84: {
						String text = Utility.normalize(ResourceManager.getTextInput());
						SlotStore.putObject(1441, (Object) text);
						SlotStore.putBoolean(1622, Utility.hasText(SlotStore.getStr(1441)));
						Factory.showScreen(Factory.createScreen(2466));
						return;
					}

					// Clears 1479 first. With no current entry, the result is reported as 0 and
					// nothing is unsubscribed.
					case 85: {
						SlotStore.clearSlot(1479);
						if (SlotStore.getCurrentEntry() == null) {
							RecordCache.handleResult(85, 765, 0);
							return;
						}
						SyncEntry entry = SlotStore.getCurrentEntry();
						RecordCache.handleResult(85, 765, entry.store.unsubscribeContact(entry));
						return;
					}

					// screen.index ends at the last group that contains the entry. When no group
					// contains it, index keeps the value it got from createScreen.
					case 86: {
						LayerTree screen = Factory.createScreen(4579);
						SyncEntry entry = SlotStore.getCurrentEntry();
						Vector groups = entry.store.groups;
						int count = groups.size();
						for (int i = 0; i < count; i++) {
							BaseNode group = (BaseNode) groups.elementAt(i);
							screen.addChild(group.createView(-1));
							if (group.hasChild(entry)) {
								screen.index = i;
							}
						}
						Factory.showScreen(screen);
						return;
					}

					case 87: {
						SlotStore.putBoolean(1622, Utility.hasText(SlotStore.getStr(1441)));
						Factory.showScreen(Factory.createScreen(4006));
						return;
					}

					case 88:
						Factory.showScreen(Factory.createScreen(5204));
						return;

					case 89:
						return;

					case 90:
						GameEngine.buildGroupMenu();
						return;

					// Like case 20 but keyed on visibility: 1584 is set for editable and not
					// visible, 1585 for editable and visible.
					case 91: {
						boolean editable = SlotStore.getBool(277);
						boolean visible = SlotStore.getBool(230);
						SlotStore.putBoolean(1584, editable && !visible);
						SlotStore.putBoolean(1585, editable && visible);
						Factory.showScreen(Factory.createScreen(1761));
						return;
					}

					// Sets the same flags as case 30, but always from the current entry, with 4066
					// at 0 and the pair 92 and 3.
					case 92: {
						SlotStore.putInt(4066, 0);
						SyncEntry entry = SlotStore.getCurrentEntry();
						if (entry.isPending()) {
							SlotStore.putInt(4138, 92);
							SlotStore.putInt(4139, 3);
							Factory.showScreen(Factory.createScreen(4137));
							return;
						}
						boolean isUnit = entry instanceof Unit;
						SlotStore.putBoolean(1659, isUnit);
						boolean isMember = isUnit && entry.isLeaf();
						SlotStore.putBoolean(1660, isMember);
						SlotStore.putBoolean(1661, isUnit && !isMember);
						SlotStore.putBoolean(1662, entry.isFolder());
						SlotStore.putBoolean(1663, entry.isGroup() && !entry.isFolder());
						SlotStore.putBoolean(1665, isUnit && !isMember && ((Unit) entry).hasRequest());
						SlotStore.putInt(4065, 3);
						SlotStore.putInt(4064, 92);
						Factory.showScreen(Factory.createScreen(4063));
						return;
					}

					// For a Unit, values 10 to 73 are added before 0 to 9, each value i using
					// i+36, and then values 74 to 77 are added with their own first arguments.
					// Other entries get values 0 to 42 using i+110, skipping any whose string at
					// 1309+i starts with '~'. charAt(0) requires each of those strings to be
					// non-empty.
					case 93: {
						LayerTree screen = Factory.createScreen(2764);
						if (SlotStore.getCurrentEntry() instanceof Unit) {
							for (int i = 10; i < 74; i++) {
								screen.addIcon(i + 36, Integer.toString(i), i);
							}
							for (int i = 0; i < 10; i++) {
								screen.addIcon(i + 36, Integer.toString(i), i);
							}
							screen.addIcon(142, Integer.toString(74), 74);
							screen.addIcon(137, Integer.toString(75), 75);
							screen.addIcon(210, Integer.toString(76), 76);
							screen.addIcon(205, Integer.toString(77), 77);
						} else {
							for (int i = 0; i < 43; i++) {
								if (SlotStore.getStr(i + 1309).charAt(0) != '~') {
									screen.addIcon(i + 110, Integer.toString(i), i);
								}
							}
						}
						Factory.showScreen(screen);
						return;
					}

					// Adds the fifteen strings 48 to 62 as text rows. Cases 95, 98 and 99 build
					// the same rows on other screens.
					case 94: {
						LayerTree screen = Factory.createScreen(2754);
						for (int i = 0; i < 15; i++) {
							screen.addText(SlotStore.getStr(i + 48));
						}
						Factory.showScreen(screen);
						return;
					}

					case 95: {
						LayerTree screen = Factory.createScreen(2744);
						for (int i = 0; i < 15; i++) {
							screen.addText(SlotStore.getStr(i + 48));
						}
						Factory.showScreen(screen);
						return;
					}

					// The record in 1479 is looked up under the boxed key -1. A non-null value is
					// shown as a text error; otherwise the record is built into screen 4189. 4009
					// is set to 102 on both paths, while case 103 sets it to 107.
					case 96: {
						ContactRecord record = (ContactRecord) SlotStore.slots[1479];
						String link;
						if (null != (link = (String) record.get(ResourceKey.boxSmallInt(-1)))) {
							GameEngine.showTextError(link);
						} else {
							Factory.showScreen(record.buildRecord(4189));
						}
						SlotStore.putInt(4009, 102);
						return;
					}

					// An empty region list in 1555 shows message 399. Otherwise each region is
					// added, and the region from BaseNode.getSelected is appended as the last
					// entry.
					case 97: {
						Vector regions = SlotStore.getVector(1555);
						int count = regions.size();
						if (count == 0) {
							GameEngine.showMessage(399);
							return;
						}
						LayerTree screen = Factory.createScreen(1853);
						for (int i = 0; i < count; i++) {
							MapRegion region = (MapRegion) regions.elementAt(i);
							screen.addEntry(-1, region.name, 6, region);
						}
						MapRegion fallback = BaseNode.getSelected();
						screen.addEntry(-1, fallback.name, 6, fallback);
						Factory.showScreen(screen);
						return;
					}

					case 98: {
						LayerTree screen = Factory.createScreen(4416);
						for (int i = 0; i < 15; i++) {
							screen.addText(SlotStore.getStr(i + 48));
						}
						Factory.showScreen(screen);
						return;
					}

					case 99: {
						LayerTree screen = Factory.createScreen(4426);
						for (int i = 0; i < 15; i++) {
							screen.addText(SlotStore.getStr(i + 48));
						}
						Factory.showScreen(screen);
						return;
					}

					// An empty list in 1566 still shows the screen, with no entries; there is no
					// message as in case 97.
					case 100: {
						LayerTree screen = Factory.createScreen(1863);
						Vector places = SlotStore.getVector(1566);
						for (int i = 0; i < places.size(); i++) {
							Region place = (Region) places.elementAt(i);
							screen.addEntry(-1, place.name, 6, place);
						}
						Factory.showScreen(screen);
						return;
					}

					case 101:
						return;

					// When neither a previous state nor a pending name is set, the current name is
					// sent as raw text if there is one, else the entry itself. Otherwise the
					// result is reported as 0, the pending pair is restored, and both statics are
					// cleared so the next call sends.
					case 102:
						if (GameEngine.previousState == null && GameEngine.pendingName == null) {
							SyncEntry entry = SlotStore.getCurrentEntry();
							String name;
							RecordCache.handleResult(102, 766,
									(name = GameEngine.getCurrentName()) != null
											? entry.store.sendRaw(name)
											: entry.store.sendContact(entry));
							return;
						}
						RecordCache.handleResult(102, 766, 0);
						ResourceKey.restorePending(GameEngine.pendingName, GameEngine.previousState);
						GameEngine.pendingName = null;
						GameEngine.previousState = null;
						return;

					// Shows the record that runPendingCommand case 73 stored in 1483, then clears
					// 1479.
					case 103: {
						Factory.showScreen(((ContactRecord) SlotStore.slots[1483]).buildRecord(4237));
						SlotStore.clearSlot(1479);
						SlotStore.putInt(4009, 107);
						return;
					}

					case 104:
						Factory.showScreen(Factory.createScreen(4545));
						return;

					case 105:
						ResourceManager.extractPrefix();
						Factory.currentScreen().id = 105;
						return;

					// Element 2 of the array in 1433 is either an Image, shown through an
					// ImageCanvas, or an Integer resource id. 1433 is cleared after the screen is
					// shown.
					case 106: {
						LayerTree screen = Factory.createScreen(4199);
						Object picture;
						if ((picture = ((Object[]) SlotStore.slots[1433])[2]) instanceof Image) {
							screen.addChild(Layer.fromImage(new ImageCanvas((Image) picture)));
						} else {
							screen.addResource(((Integer) picture).intValue());
						}
						Factory.showScreen(screen);
						SlotStore.clearSlot(1433);
						return;
					}

					case 107: {
						ContactRecord record = (ContactRecord) SlotStore.slots[1483];
						RecordCache.handleResult(107, 766, record.getEntity().sendRaw(record.getDisplayName()));
						return;
					}

					case 108:
						return;

					// Preselects string 959 plus the client's level, so level 2 selects string
					// 961. The current roster is cast to Client.
					case 109:
						Factory.showScreen(Factory.createScreen(5232)
								.select(SlotStore.getStr(959 + ((Client) SlotStore.getCurrentRoster()).getLevel())));
						return;

					// 1411 starts as string 1201 and is replaced by Config.getLastEntry when that
					// is not null. runPendingCommand case 110 rejects an empty text with error
					// 348.
					case 110: {
						SlotStore.putObject(1411, (Object) SlotStore.getStr(1201));
						String lastEntry;
						if ((lastEntry = Config.getLastEntry()) != null) {
							SlotStore.putObject(1411, (Object) lastEntry);
						}
						Factory.showScreen(Factory.createScreen(1889));
						return;
					}

					// Removes leaf entries from the collected children. An empty remainder shows
					// message 799; otherwise the list is sorted and labelled. The vector is
					// recycled on both paths.
					case 111: {
						Vector entries = GameEngine.collectChildren();
						int index = entries.size();
						// Walks from the end, so removeElementAt never shifts an element that has
						// not been checked yet.
						while (--index >= 0) {
							if (((SyncEntry) entries.elementAt(index)).isLeaf()) {
								entries.removeElementAt(index);
							}
						}
						if (entries.size() == 0) {
							GameEngine.showMessage(799);
						} else {
							GameEngine.sortVector(entries);
							Factory.showScreen(RecordCache.fillLabels(Factory.createScreen(1905), entries));
						}
						ResourceManager.recycleVector(entries);
						return;
					}

					case 112:
						GameEngine.finishScreen();
						return;

					case 113:
						RecordCache.applyMenuFlags();
						return;

					case 114: {
						SlotStore.putObject(1412, (Object) SlotStore.getStr(1201));
						String lastEntry;
						if ((lastEntry = Config.getLastEntry()) != null) {
							SlotStore.putObject(1412, (Object) lastEntry);
						}
						Factory.showScreen(Factory.createScreen(2038));
						return;
					}

					case 115:
						Factory.showScreen(Factory.createScreen(2664));
						GameEngine.clearStatus();
						return;

					// Lists the pending places with value 118; case 120 lists the same places with
					// value 6.
					case 116: {
						LayerTree screen = Factory.createScreen(2054);
						Enumeration en = GameMap.pendingElements();
						while (en.hasMoreElements()) {
							Region place = (Region) en.nextElement();
							screen.addEntry(-1, place.name, 118, place);
						}
						Factory.showScreen(screen);
						return;
					}

					case 117:
						ImageCanvas.logEntry(376);
						Factory.showScreen(Factory.createScreen(2064));
						return;

					case 118: {
						Vector entries = GameEngine.collectChildren();
						int index = entries.size();
						while (--index >= 0) {
							if (((SyncEntry) entries.elementAt(index)).isLeaf()) {
								entries.removeElementAt(index);
							}
						}
						if (entries.size() == 0) {
							GameEngine.showMessage(799);
						} else {
							GameEngine.sortVector(entries);
							Factory.showScreen(RecordCache.fillLabels(Factory.createScreen(2092), entries));
						}
						ResourceManager.recycleVector(entries);
						return;
					}

					case 119:
						Factory.showScreen(Factory.createScreen(2102));
						return;

					case 120: {
						LayerTree screen = Factory.createScreen(2120);
						Enumeration en = GameMap.pendingElements();
						while (en.hasMoreElements()) {
							Region place = (Region) en.nextElement();
							screen.addEntry(-1, place.name, 6, place);
						}
						Factory.showScreen(screen);
						return;
					}

					case 121:
						Factory.showScreen(Factory.createScreen(2130));
						return;

					case 122:
						RecordCache.submitValue(122, 545);
						return;

					case 123:
						Factory.showScreen(SlotStore.getCurrentEntry().readSummary());
						return;

					case 124:
						Factory.showScreen(Factory.createScreen(3856));
						return;

					// Cases 125 to 127 filter the roster's contacts by isInvitable, isBlockable or
					// isIgnored, show message 799 when none match, and recycle the vector either
					// way. runPendingCommand then invites, blocks or removes the chosen entry.
					case 125: {
						ContactRoster roster = SlotStore.getCurrentRoster();
						Vector matches = ResourceManager.obtainVector();
						Enumeration en = roster.contacts.elements();
						while (en.hasMoreElements()) {
							SyncEntry entry = (SyncEntry) en.nextElement();
							if (entry.isInvitable()) {
								matches.addElement(entry);
							}
						}
						if (matches.size() > 0) {
							Factory.showScreen(RecordCache.fillLabels(Factory.createScreen(4406), matches));
						} else {
							GameEngine.showMessage(799);
						}
						ResourceManager.recycleVector(matches);
						return;
					}

					case 126: {
						ContactRoster roster = SlotStore.getCurrentRoster();
						Vector matches = ResourceManager.obtainVector();
						Enumeration en = roster.contacts.elements();
						while (en.hasMoreElements()) {
							SyncEntry entry = (SyncEntry) en.nextElement();
							if (entry.isBlockable()) {
								matches.addElement(entry);
							}
						}
						if (matches.size() > 0) {
							Factory.showScreen(RecordCache.fillLabels(Factory.createScreen(4396), matches));
						} else {
							GameEngine.showMessage(799);
						}
						ResourceManager.recycleVector(matches);
						return;
					}

					case 127: {
						ContactRoster roster = SlotStore.getCurrentRoster();
						Vector matches = ResourceManager.obtainVector();
						Enumeration en = roster.contacts.elements();
						while (en.hasMoreElements()) {
							SyncEntry entry = (SyncEntry) en.nextElement();
							if (entry.isIgnored()) {
								matches.addElement(entry);
							}
						}
						if (matches.size() > 0) {
							Factory.showScreen(RecordCache.fillLabels(Factory.createScreen(4386), matches));
						} else {
							GameEngine.showMessage(799);
						}
						ResourceManager.recycleVector(matches);
						return;
					}

					case 128:
						RecordCache.submitText(128, ResourceManager.obtainBuffer().append(SlotStore.getStr(797))
								.append(SlotStore.getCurrentEntry().name).append(SlotStore.intToKey(16167)));
						return;

					// Builds a '\0'-separated list of removable session names after string 398,
					// from the last session to the first, and stores in 1604 the position of the
					// name that matches string 267.
					case 129: {
						StringBuffer buffer = ResourceManager.obtainBuffer().append(SlotStore.getStr(398));
						Vector sessions = GameEngine.collectRemovable();
						int selected = 0;
						int count;
						int index = count = sessions.size();
						while (--index >= 0) {
							String name = ((ProtocolSession) sessions.elementAt(index)).name;
							buffer.append(name);
							if (index != 0) {
								buffer.append('\0');
							}
							// selected = count - index: with 3 sessions, index 2 is appended first
							// and gets 1, and index 0 comes last and gets 3. Position 0 is left
							// for what precedes the names, and runPendingCommand case 129 treats a
							// selection above 0 as a chosen name that splitZero reads back.
							if (name.equals(SlotStore.getStr(267))) {
								selected = count - index;
							}
						}
						SlotStore.putInt(1604, selected);
						SlotStore.putObject(1414, (Object) ResourceManager.releaseBuffer(buffer));
						Factory.showScreen(Factory.createScreen(2152));
						return;
					}

					case 130:
						Factory.showScreen(Factory.createScreen(5262));
						return;

					case 131:
						Factory.showScreen(Factory.createScreen(2205));
						return;

					case 132:
						Factory.showScreen(Factory.createScreen(2587));
						return;

					case 133:
						return;

					case 134:
						return;

					case 135:
						return;

					case 136:
						return;

					// Vibrates only when flag 269 is set.
					case 137:
						Factory.showScreen(Factory.createScreen(4737));
						if (SlotStore.getBool(269)) {
							GameEngine.vibrateShort();
						}
						return;

					case 138:
						return;

					case 139:
						SlotStore.putInt(1673, 0);
						return;

					case 140:
						Factory.showScreen(Factory.createScreen(5460));
						return;

					case 141:
						return;

					// Stores the members from 1482 as the unit's children, then lists them without
					// the owner's own name. A member known to the owner roster gets its iterator;
					// an unknown id gets a plain entry carrying the id. 1482 is cleared after the
					// screen is shown.
					case 142: {
						LayerTree screen = Factory.createScreen(4495);
						Unit unit = (Unit) SlotStore.getCurrentEntry();
						ContactRoster owner = (ProtocolSession) unit.store;
						Vector members = SlotStore.getVector(1482);
						int count = members.size();
						unit.setChildren(members);
						for (int i = 0; i < count; i++) {
							String memberId = (String) members.elementAt(i);
							if (!memberId.equals(owner.name)) {
								Unit member = (Unit) owner.getContact(memberId);
								if (member != null) {
									screen.addChild(member.createIterator());
								} else {
									screen.addEntry(154, memberId, 0, memberId);
								}
							}
						}

						// When no member is left, the list is disabled and resource 809 is shown,
						// keeping its own select, back and next values but taking string 1201 and
						// string 1214.
						if (screen.items.size() == 0) {
							screen.enabled = false;
							LayerTree empty = screen.addResource(809);
							empty.setButtons(SlotStore.getStr(1201), SlotStore.getStr(1214), empty.selectCommand,
									empty.backCommand, empty.nextScreen);
						}
						Factory.showScreen(screen);
						SlotStore.clearSlot(1482);
						return;
					}

					// Seeds 1453 with string 808 followed by 1 + counter 63 modulo 1000, so 41
					// gives 42 and 999 gives 1000. runPendingCommand case 143 raises 63 after each
					// successful send.
					case 143:
						SlotStore.putInt(2865, 0);
						SlotStore.putStringBuffer(1453, ResourceManager.obtainBuffer().append(SlotStore.getStr(808))
								.append(1 + SlotStore.getInt(63) % 1000));
						Factory.showScreen(
								MapSync.populateLayers(Factory.createScreen(4474), SlotStore.getCurrentSession(), null));
						return;

					case 144:
						Factory.showScreen(
								MapSync.populateLayers(Factory.createScreen(4505), null, SlotStore.getCurrentEntry()));
						return;

					case 145:
						SlotStore.clearSlot(1479);
						RecordCache.handleResult(145, 765,
								((ProtocolSession) SlotStore.getCurrentEntry().store).sendCode(GameEngine.getCurrentName()));
						return;

					case 146: {
						SlotStore.putBoolean(1627, GameEngine.getSessions().size() > 1);
						Factory.showScreen(Factory.createScreen(2686));
						return;
					}

					// Clears the status, then seeds 1448 with string 538 only while counter 282 is
					// 0. runPendingCommand case 147 raises 282 after each send, so once a message
					// has been sent the seed is no longer written.
					case 147:
						GameEngine.clearStatus();
						if (SlotStore.getInt(282) == 0) {
							SlotStore.putStringById(1448, 538);
						}
						Factory.showScreen(Factory.createScreen(2648));
						return;

					case 148:
						return;

					case 149:
						return;

					// The request array holds the packet, boxed 10, the unit and Long 1.
					// runPendingCommand case 144 builds the same layout with Long 2.
					// session.enqueue and then flush send it, and the flush code becomes the
					// result.
					case 150: {
						GameEngine.clearPendingList();
						Unit unit = (Unit) SlotStore.getCurrentEntry();
						ProtocolSession session = (ProtocolSession) unit.store;
						Object[] request = new Object[4];
						request[0] = GameEngine.buildPacket(session, 4104, new Buffer().writeInt(4194304)
								.writeString(unit.contactAddress).writeInt(0).writeInt(0).writeInt(4).writeInt(1));
						request[1] = ResourceKey.boxSmallInt(10);
						request[2] = unit;
						request[3] = new Long(1L);
						RecordCache.handleResult(150, 520, session.flush(session.enqueue(request)));
						return;
					}

					case 151:
						Factory.showScreen(Factory.createScreen(3493));
						return;

					case 152:
						GameMap.resetCache();
						Factory.showScreen(Factory.createScreen(3523));
						return;

					case 153:
						GameEngine.showRecords();
						return;

					case 154:
						Factory.showScreen(Factory.createScreen(2247));
						return;

					// A null or empty list of enabled ids shows message 406. Otherwise each id
					// gets a layer built from its link, whose second argument is true unless the
					// id is blocked. runPendingCommand case 155 reads those layers back by index.
					case 155: {
						Vector names = BackgroundTask.getEnabledIds();
						int count = names == null ? 0 : names.size();
						if (count == 0) {
							GameEngine.showMessage(406);
							return;
						}
						LayerTree screen = Factory.createScreen(2263);
						for (int i = 0; i < count; i++) {
							String name = (String) names.elementAt(i);
							screen.addChild(Layer.create(BackgroundTask.getLink(name), !BackgroundTask.isBlocked(name)));
						}
						Factory.showScreen(screen);
						return;
					}

					case 156:
						MapSync.refreshLayers();
						return;

					case 157:
						Factory.replaceTree(Factory.createScreen(4749));
						return;

					case 158:
						SlotStore.putInt(2284, SlotStore.getBool(1608) ? 409 : 410);
						ImageCanvas.logEntry(413);
						Factory.showScreen(Factory.createScreen(2273));
						return;

					// Lists the removable sessions from last to first only while flag 266 is false
					// and at least one session exists; otherwise the records are shown directly.
					case 159: {
						Vector sessions;
						int index;
						if (!SlotStore.getBool(266) && (index = (sessions = GameEngine.collectRemovable()).size()) > 0) {
							LayerTree screen = Factory.createScreen(2302);
							while (--index >= 0) {
								ProtocolSession session = (ProtocolSession) sessions.elementAt(index);
								String name = session.name;
								screen.addEntry(session.getFlagsCode(), name, 153, name);
							}
							Factory.showScreen(screen);
							return;
						}
						GameEngine.showRecords();
						return;
					}

					// Title is string 818 followed by string 818 plus the auth level, so level 2
					// appends string 820. The timestamp is recorded just before the screen opens.
					case 160: {
						StringBuffer title = new StringBuffer(SlotStore.getStr(818));
						title.append(SlotStore.getStr(SlotStore.getCurrentSession().authState.level + 818));
						SlotStore.putStringBuffer(1501, title);
						ResourceKey.timestamp = System.currentTimeMillis();
						Factory.showScreen(Factory.createScreen(4599));
						return;
					}

					case 161:
						RecordCache.sendPair(161, 1169);
						return;

					case 162:
						ImageCanvas.logEntry(413);
						Factory.showScreen(Factory.createScreen(4611));
						return;

					case 163:
						GameEngine.resetStartScreen();
						return;

					case 164:
						ImageCanvas.initFromArgs();
						return;

					// Stores the default params in 1433 after sendPair. runPendingCommand case 164
					// writes its own params into the same slot before it runs command 13.
					case 165: {
						RecordCache.sendPair(165, 826);
						Object[] params = XmlElement.buildDefaultParams();
						SlotStore.slots[1433] = params;
						return;
					}

					case 166:
						Factory.showScreen(Factory.createScreen(4515));
						return;

					case 167:
						Factory.showScreen(Factory.createScreen(2320));
						return;

					case 168:
						RecordCache.sendPair(168, 826);
						return;

					case 169:
						ResourceKey.flushQueuedItems();
						return;

					// Lists the children of the container in 1417 from last to first, then clears
					// 1417 once the screen is shown.
					case 170: {
						LayerTree screen = Factory.createScreen(2343);
						ComponentGroup container = (ComponentGroup) SlotStore.slots[1417];
						Vector children = container.children;
						int index = children.size();
						while (--index >= 0) {
							Scrollable child = (Scrollable) children.elementAt(index);
							screen.addEntry(-1, child.getName(), 0, child);
						}
						Factory.showScreen(screen);
						SlotStore.clearSlot(1417);
						return;
					}

					// Sets slot 286 to 1 after the value is submitted.
					case 171:
						RecordCache.submitValue(171, 827);
						SlotStore.putInt(286, 1);
						return;

					case 172: {
						LayerTree screen = Factory.createScreen(2353);
						Vector sessions = GameEngine.collectConnected();
						int index = sessions.size();
						while (--index >= 0) {
							ProtocolSession session = (ProtocolSession) sessions.elementAt(index);
							screen.addEntry(156, session.name, 0, session);
						}
						Factory.showScreen(screen);
						return;
					}

					case 173:
						RecordCache.submitValue(173, 419);
						return;

					case 174:
						Factory.showScreen(Factory.createScreen(2365));
						return;

					case 175:
						Factory.showScreen(Factory.createScreen(2385));
						return;

					case 176:
						return;

					// Clears the current selection before screen 2414 opens; finishCommand case
					// 173 clears it again and pops the frame.
					case 177:
						SlotStore.setCurrent(null);
						Factory.showScreen(Factory.createScreen(2414));
						return;

					case 178:
						Factory.showScreen(Factory.createScreen(2446));
						break;

					default:
						break;
					}
					// Reached from case 178 and from ids without a case; like every case, it ends
					// the call after a single dispatch.
					return;
				}
			}
			// Reached while the command is still open or a blocking frame is on the stack. The top
			// frame is popped with its cleanup, and the loop tests the same id again.
			CommandDispatcher.popCommandFrame();
		}
	}

	/**
	 * Handles the select action of the current screen. The screen, selected label, selected id and
	 * selected layer are read once before the handler for the screen's id runs. frame keeps the
	 * screen that was current on entry, so after handlers that pop frames themselves, as case 79
	 * does twice, the fallback still reads that screen's selectCommand.
	 */
	public static final void runPendingCommand() {
		GameEngine.redrawNeeded = true;
		GameEngine.dirty = true;
		LayerTree frame = Factory.currentScreen();
		String textInput = Factory.selectedLabel();
		int selection = Factory.selectedId();
		Layer query = Factory.selectedLayer();
		Object data;
		// data is null when no layer is selected, and handlers must accept that: cases 125 to 127
		// return 0 for it, and case 142 returns -1.
		if (query != null) {
			data = query.payload;
		} else {
			data = null;
		}

		// -1 keeps the frame, 12 closes it, any other non-zero value opens that command
		int result = 0;
		switch (Factory.currentScreen().id) {
		case 1:
			result = GameEngine.handleMainMenu(selection);
			break;
		case 2:
			result = 0;
			break;
		case 3:
			result = ResourceKey.handleKeyCode(selection);
			break;
		case 4:
			result = SyncUtil.clearSyncState();
			break;
		case 5:
			result = GameEngine.handleToolsMenu(selection);
			break;
		// Applies the screen to the map only while flag 1550 is false; the result is 0 either way.
		case 6: {
			LayerTree screen = frame;

			if (!SlotStore.getBool(1550)) {
				GameMap.applyScreen(screen);
			}

			result = 0;
			break;
		}
		case 7:
			result = 0;
			break;
		case 8:
			result = GameEngine.selectTrafficPeriod(selection);
			break;
		case 9:
			result = 0;
			break;
		case 10:
			result = 55;
			break;
		case 11:
			result = GameEngine.confirmAction();
			break;
		case 13:
			result = -1;
			break;
		case 14:
			result = GameEngine.parseStatusValue();
			break;
		case 15:
			result = GameEngine.handleNamedCommand(textInput, data);
			break;
		case 16:
			result = 0;
			break;
		case 17:
			result = ResourceKey.handleStateChange(selection);
			break;
		case 18:
			result = 0;
			break;
		// contactFields is text 1466 followed by the fields of 1467 onward. A folder is only
		// renamed locally and marks GameEngine.dirty. Any other entry goes through its store's
		// checkEditContact.
		case 19: {
			RecordCache.runLayerOps();
			String[] extraFields = Utility.getFields(1467);
			Object[] contactFields = new Object[extraFields.length + 1];
			contactFields[0] = SlotStore.getText(1466);
			for (int i = 0; i < extraFields.length; i++) {
				contactFields[i + 1] = extraFields[i];
			}
			SyncEntry entry = SlotStore.getCurrentEntry();
			int error;
			if (entry.isFolder()) {
				entry.setName((String) contactFields[0]);
				GameEngine.dirty = true;
				error = 0;
			} else {
				error = entry.store.checkEditContact(entry, contactFields);
			}

			// A non-zero error is handed to GameEngine.showError, and whatever it returns becomes
			// the result that decides the next step; later cases follow the same pattern.
			result = 0 != error ? GameEngine.showError(error) : 0;
			break;
		}
		case 20:
			result = GameEngine.handleOptionsMenu(selection);
			break;
		case 21:
			result = RecordCache.runLayerOps();
			break;
		// Checks in order: a disconnected session gives 296, an empty group name 738, no member
		// ids 739, and an id already held by any contact 490. Only when all checks pass is the
		// request enqueued.
		case 22: {
			RecordCache.runLayerOps();
			ProtocolSession session = (ProtocolSession) SlotStore.getCurrentRoster();
			String groupName = SlotStore.getText(1462);
			String[] memberIds = Utility.getFields(1463);
			int error = 0;
			if (!session.isConnected()) {
				error = 296;
			} else if (groupName != null && groupName.length() != 0) {
				int count = memberIds.length;
				if (count == 0) {
					error = 739;
				} else {
					Enumeration en = session.contacts.elements();
					while (en.hasMoreElements()) {
						Unit unit = (Unit) en.nextElement();
						// The inner break ends the id scan, and the check after it ends the
						// contact scan, so the first duplicate found stops both loops.
						for (int i = count; --i >= 0;) {
							if (unit.hasId(memberIds[i])) {
								error = 490;
								break;
							}
						}
						if (error != 0) {
							break;
						}
					}
					if (error == 0) {
						// Element 0 of the session's groups is cast to GameMap. The five-element
						// request carries the packet, boxed 5, the group name, the joined member
						// ids and that map.
						GameMap map = (GameMap) session.groups.elementAt(0);
						Object[] request = new Object[5];
						String members;
						request[0] = GameEngine.buildPacket(session, 4121,
								new Buffer().writeInt(1048576).writeInt(103).writeString(SlotStore.getStr(1396))
										.writeStringNull(groupName).writeString(members = Utility.join(memberIds)).mark(8));
						request[1] = ResourceKey.boxSmallInt(5);
						request[2] = groupName;
						request[3] = members;
						request[4] = map;
						error = session.flush(session.enqueue(request));
					}
				}
			} else {
				error = 738;
			}

			result = 0 != error ? GameEngine.showError(error) : 0;
			break;
		}
		case 23:
			result = 0;
			break;
		case 24:
			result = 0;
			break;
		case 25:
			result = GameEngine.handleItemChoice(selection, data);
			break;
		// After runLayerOps, copies 72 into 4667 again and resets the screens, the game screen,
		// LayoutItem and ResourceKey.
		case 26: {
			RecordCache.runLayerOps();
			SlotStore.putInt(4667, SlotStore.getInt(72));
			Factory.resetScreens();
			SlotStore.getGameScreen().reset();
			LayoutItem.refresh();
			ResourceKey.reset();
			result = 0;
			break;
		}
		case 27:
			result = RecordCache.runLayerOps();
			break;
		case 28:
			result = RecordCache.runLayerOps();
			break;
		// Refreshes LayoutItem only when 243 differs from the copy that command 29 stored in 4667.
		case 29: {
			RecordCache.runLayerOps();
			if (SlotStore.getInt(4667) != SlotStore.getInt(243)) {
				LayoutItem.refresh();
			}
			result = 0;
			break;
		}
		case 30:
			result = ResourceKey.handleLinkCommand(textInput, selection);
			break;
		// Rejects an account id of 0 or less with error 298, which is the case for the -1 left by
		// command 31 when there is no roster. On success, the new contact is found by the id text
		// and applied.
		case 31: {
			RecordCache.runLayerOps();
			String secondaryName = SlotStore.getText(1454);
			int accountId = SlotStore.getInt(1640);
			if (accountId <= 0) {
				result = GameEngine.showError(298);
			} else {
				ContactRoster targetContact = SlotStore.getCurrentRoster();
				String idText;
				int error;
				if (0 != (error = GameEngine.addContactEntry(1, targetContact, idText = Integer.toString(accountId),
						secondaryName))) {
					result = GameEngine.showError(error);
				} else {
					GameEngine.applyResult(GameEngine.findContactByName(idText));
					result = 0;
				}
			}
			break;
		}
		case 32:
			result = ResourceKey.handleMenuCommand(textInput, query);
			break;
		case 33:
			result = RecordCache.runLayerOps();
			break;
		// With no current roster, traffic is cleared for i 0 to 3 in both columns, which makes
		// eight calls. With a roster, slot 2 clears attributes 4 and 5, since each slot owns the
		// pair at 2×slot.
		case 34: {
			int slot = SlotStore.getInt(1671);
			ContactRoster roster = SlotStore.getCurrentRoster();
			if (roster == null) {
				for (int i = 0; i < 4; i++) {
					GameEngine.clearTraffic(i, slot, 0);
					GameEngine.clearTraffic(i, slot, 1);
				}
			} else {
				roster.attributes[slot + slot + 1] = 0;
				roster.attributes[slot + slot] = 0;
			}
			result = 0;
			break;
		}
		case 35:
			result = RecordCache.runLayerOps();
			break;
		case 36:
			result = ResourceKey.handleNullableItem(data);
			break;
		case 37:
			result = -1;
			break;
		case 38:
			// Stores the chosen group's priority in 1676, the id that commands 41, 48, 51 and 81
			// read.
			SlotStore.putInt(1676, ((Roster) data).priority);
			result = 0;
			break;
		case 39:
			result = GameEngine.applyResult(data);
			break;
		case 40: {
			Layer focused = frame.focused();
			result = GameEngine.openFocused(focused == null ? null : focused.payload);
			break;
		}
		case 41:
			result = -1;
			break;
		case 42:
			result = -1;
			break;
		// Saves the scroll position, the label and the item's subject (null when no item is
		// selected) in 1510; result 51 then opens the item menu that reads 1510.
		case 43: {
			SlotStore.putInt(1677, frame.scroll);
			SlotStore.putObject(1509, (Object) textInput);
			ItemInfo targetInfo = (ItemInfo) data;
			SlotStore.putObject(1510, (Object) (targetInfo != null ? targetInfo.subject : null));
			result = 51;
			break;
		}
		case 44:
			result = -1;
			break;
		case 45:
			result = -1;
			break;
		case 46:
			result = 0;
			break;
		case 47:
			result = 0;
			break;
		case 48:
			result = -1;
			break;
		// Sets the status only when 4670 is 4. The value is (4667 - 157) shifted left 8 plus 4,
		// because - binds tighter than <<, so 158 gives 260 and 160 gives 772.
		case 49: {
			RecordCache.runLayerOps();
			int error;
			result = SlotStore.getInt(4670) == 4
					&& 0 != (error = SlotStore.getCurrentSession().setOwnStatus((SlotStore.getInt(4667) - 157 << 8) + 4))
							? GameEngine.showError(error)
							: 0;
			break;
		}
		// Appends a space and tag 638 to the lowercased keywords only when the tag is not already
		// among them.
		case 50: {
			RecordCache.runLayerOps();
			String keywords = SlotStore.getText(248).toLowerCase();
			String tag = SlotStore.getStr(638);
			if (keywords.indexOf(tag) < 0) {
				SlotStore.putStringBuffer(248, ResourceManager.obtainBuffer().append(keywords).append(' ').append(tag));
			}
			result = 0;
			break;
		}
		case 51:
			result = ResourceKey.handleInputCommand(textInput);
			break;
		case 52:
			result = 0;
			break;
		case 53:
			result = MapSync.processCommand(textInput);
			break;
		case 54: {
			RecordCache.runLayerOps();
			String text = SlotStore.getText(1516);
			Vector addresses = ResourceManager.obtainVector();
			StringBuffer buffer = ResourceManager.obtainBuffer();
			int length = text.length();
			// split on ';', ',' and ' ', with a closing ';' after the last character
			for (int i = 0; i <= length; i++) {
				char ch = i == length ? ';' : text.charAt(i);
				if (ch != ';' && ch != ',' && ch != ' ') {
					buffer.append(ch);
				} else {
					if (buffer.length() > 0) {
						addresses.addElement(buffer.toString());
					}
					buffer.setLength(0);
				}
			}

			int error;
			if (addresses.size() != 0) {
				boolean invalidItem = false;
				int count = addresses.size();
				for (int i = 0; i < count; i++) {
					String address = (String) addresses.elementAt(i);
					if (address.indexOf('@') <= 0 || address.indexOf('.') <= 0 || address.indexOf(' ') >= 0
							|| address.indexOf('@') != address.lastIndexOf('@') || address.indexOf(',') >= 0) {
						invalidItem = true;
					}
				}
				error = invalidItem ? GameEngine.showError(956) : 0;
			} else {
				error = GameEngine.showError(951);
			}

			result = error;
			break;
		}
		case 55:
			result = -1;
			break;
		case 56: {
			RecordCache.runLayerOps();
			if (SlotStore.getBool(90)) {
				GameEngine.clearProfiles();
			}
			result = 0;
			break;
		}
		case 57:
			result = -1;
			break;
		case 58:
			result = GameEngine.setTextField(textInput);
			break;
		case 59:
			result = ResourceKey.redirectToPage();
			break;
		case 60:
			result = GameEngine.setFlagByName(textInput);
			break;
		case 61:
			result = 42;
			break;
		case 62:
			result = MapSync.dispatchCommand(textInput, selection);
			break;
		// Stores a snapshot of the game screen as the context and pops the text frame before
		// returning 84, which stores the typed text in 1441 and opens screen 2466.
		case 63:
			GameEngine.dirty = true;
			SlotStore.setContext(SlotStore.getGameScreen().snapshot());
			CommandDispatcher.popCommandFrame();
			result = 84;
			break;
		case 64:
			result = GameEngine.handlePrivacyMenu(selection);
			break;
		// Picks element 1657 of the ids split again from the current contact. Command 65 set 1657
		// to 0, so the index must stay below the number of ids.
		case 65: {
			RecordCache.runLayerOps();
			Object accountId = Utility.split(SlotStore.getCurrentContact().ids, ',').elementAt(SlotStore.getInt(1657));
			SlotStore.slots[1478] = accountId;
			result = 0;
			break;
		}
		case 66: {
			RecordCache.runLayerOps();
			int error;
			result = 0 != (error = ((ContactRecord) SlotStore.slots[1483]).getEntity().checkAddContact(
					SlotStore.getText(1484), SlotStore.getText(1485), SlotStore.getText(1486),
					(BaseNode) SlotStore.getVector(1488).elementAt(SlotStore.getInt(1670))))
							? GameEngine.showError(error)
							: 0;
			break;
		}
		case 67:
			result = GameEngine.handleMenuAction(textInput);
			break;
		case 68:
			result = GameEngine.refreshPage();
			break;
		case 69: {
			RecordCache.runLayerOps();
			int error;
			result = 0 != (error = SlotStore.getCurrentRoster().applyText(SlotStore.getText(1457)))
					? GameEngine.showError(error)
					: 0;
			break;
		}
		case 70: {
			RecordCache.runLayerOps();
			int error;
			result = 0 != (error = SlotStore.getCurrentRoster().updateNickname(SlotStore.getText(1470)))
					? GameEngine.showError(error)
					: 0;
			break;
		}
		case 71:
			result = ResourceKey.removeSelected();
			break;
		case 72:
			result = -1;
			break;
		case 73:
			// Keeps the selected record in 1483 for command 103 and the screens that follow it.
			SlotStore.slots[1483] = data;
			result = 0;
			break;
		case 74:
			result = -1;
			break;
		case 75:
			result = -1;
			break;
		case 76:
			result = ResourceManager.validateAndSubmit();
			break;
		case 77:
			result = GameEngine.confirmDelete();
			break;
		case 78:
			result = -1;
			break;
		// Pops two frames and returns 0, so the fallback uses frame, the screen that was current
		// before both pops.
		case 79:
			CommandDispatcher.popCommandFrame();
			CommandDispatcher.popCommandFrame();
			result = 0;
			break;
		case 80:
			result = GameEngine.handleMailListMenu(selection);
			break;
		case 81:
			result = -1;
			break;
		case 82:
			result = -1;
			break;
		case 83:
			result = GameEngine.returnToFolder();
			break;
		case 84:
			result = ResourceKey.handleTextAndCode(textInput, selection);
			break;
		case 85:
			result = -1;
			break;
		case 86:
			result = GameEngine.selectGroup(data);
			break;
		case 87:
			result = ResourceKey.handleTextCommand(textInput);
			break;
		case 88:
			result = GameEngine.handleHelpMenu(selection);
			break;
		case 89:
			result = 0;
			break;
		case 90:
			result = GameEngine.selectTargetFolder(data);
			break;
		case 91:
			result = GameEngine.handleZoomKey(selection);
			break;
		case 92:
			result = ResourceKey.handleFormCommand(textInput, selection);
			break;
		case 93:
			result = GameEngine.selectIcon(selection);
			break;
		case 94:
			result = GameEngine.replaceSavedEntry(textInput);
			break;
		case 95:
			result = GameEngine.appendPhrase(textInput);
			break;
		case 96:
			GameEngine.clearSessionData();
			result = 0;
			break;
		case 97:
			result = GameEngine.selectRegion(data);
			break;
		case 98:
			result = GameEngine.replaceSavedEntry(textInput);
			break;
		case 99:
			result = GameEngine.setPrefixedText(textInput);
			break;
		case 100:
			result = ResourceKey.handleSearch(selection, data);
			break;
		case 101:
			result = GameEngine.selectPlace(data);
			break;
		case 102:
			result = -1;
			break;
		case 103:
			result = 0;
			break;
		case 104:
			result = GameEngine.setAllVisibility(selection);
			break;
		// A validateAndSubmit code of 0 becomes 4, which runs command 4; any other code is passed
		// on unchanged.
		case 105: {
			int code = ResourceManager.validateAndSubmit();

			result = (0 == code) ? 4 : code;
			break;
		}
		case 106:
			result = 0;
			break;
		case 107:
			result = -1;
			break;
		case 108:
			result = GameEngine.openMailFolders();
			break;
		case 109:
			result = GameEngine.setSubMode(selection);
			break;
		case 110: {
			RecordCache.runLayerOps();
			result = SlotStore.getText(1411).length() == 0 ? GameEngine.showError(348) : 0;
			break;
		}
		case 111:
			result = GameEngine.selectContact(data);
			break;
		case 112:
			result = -1;
			break;
		case 113:
			result = RecordCache.handleCommand(selection);
			break;
		// An empty name gives error 373. Otherwise a Region is built at Config's centre, or at the
		// tracker's position when a tracker is enabled, with mode 4; it is added to the recents in
		// 1567 and saved before Config selects it.
		case 114: {
			RecordCache.runLayerOps();
			int error;

			String placeName = SlotStore.getText(1412);
			if (placeName.length() == 0) {
				error = GameEngine.showError(373);
			} else {
				long x = Config.centerX;
				long y = Config.centerY;
				Scrollable listener = Config.tracker;

				// An enabled tracker replaces both coordinates and has onStart called; case 154
				// uses the same rule.
				if (listener != null && listener.isEnabled()) {
					x = listener.getIndex();
					y = listener.getOffset();
					listener.onStart();
				}

				Region place = new Region(placeName, 0L, 0L, 0L, 0L, x, y, SlotStore.getInt(39));

				place.mode = 4;
				Vector recents = SlotStore.getVector(1567);
				ResourceManager.addRecent(recents, place, 0, 50);

				ResourceManager.saveEntries(recents, 226);

				Config.select(place);

				error = 0;
			}

			result = error;
			break;
		}
		// An empty text gives 537 and a disconnected session gives 296. Otherwise string 506 is
		// posted and the packet is flushed with 5 when flag 1670 is set, else 20, followed by the
		// text and the time from 1633.
		case 115: {
			RecordCache.runLayerOps();

			int error;

			String text = SlotStore.getText(1448);

			if (text.length() == 0) {
				error = GameEngine.showError(537);
			} else {
				ProtocolSession session = (ProtocolSession) SlotStore.getCurrentEntry().store;
				boolean urgent = SlotStore.getBool(1670);
				long since = SlotStore.getLong(1633);
				int code;
				if (!session.isConnected()) {
					code = 296;
				} else {
					MapSync.post((Object) SlotStore.getStr(506));
					code = session.flush(GameEngine.buildPacket(session, 4196,
							new Buffer().writeInt(urgent ? 5 : 20).writeStringNull(text).writeLong(since)));
				}
				error = 0 != code ? GameEngine.showError(code) : 0;
			}

			result = error;
			break;
		}
		case 116:
			result = GameEngine.handleRegionSave(data);
			break;
		case 117:
			result = GameEngine.handleExtraCommand(textInput);
			break;
		case 118:
			result = GameEngine.selectPendingTarget(data);
			break;
		case 119:
			result = GameEngine.handleRecordToggle(selection);
			break;
		case 120:
			result = GameEngine.handleRegionOpen(data);
			break;
		case 121:
			result = GameEngine.handleMapKey(selection);
			break;
		case 122:
			result = GameEngine.connectAllPending();
			break;
		case 123:
			result = GameEngine.appendQuote(data);
			break;
		case 124:
			result = 0;
			break;
		// Cases 125 to 127 return 0 for a null selection, and otherwise pass any non-zero code
		// from invite, block or remove to showError.
		case 125: {
			SyncEntry entry;
			int error;
			result = null != (entry = (SyncEntry) data) && 0 != (error = entry.invite()) ? GameEngine.showError(error) : 0;
			break;
		}
		case 126: {
			SyncEntry entry;
			int error;
			result = null != (entry = (SyncEntry) data) && 0 != (error = entry.block()) ? GameEngine.showError(error) : 0;
			break;
		}
		case 127: {
			SyncEntry entry;
			int error;
			result = null != (entry = (SyncEntry) data) && 0 != (error = entry.remove()) ? GameEngine.showError(error) : 0;
			break;
		}
		// Initialises the entry's data and returns 4, which runs command 4.
		case 128:
			SlotStore.getCurrentEntry().initData();
			result = 4;
			break;
		// Sets 44 to 1. A selection above 0 sets 266 to 1 and stores the name at that position of
		// the list in 1414. Selection 0 stores string 1201 in 267 and leaves 266 unchanged.
		case 129: {
			RecordCache.runLayerOps();
			SlotStore.putInt(44, 1);

			int selected = SlotStore.getInt(1604);

			if (selected > 0) {
				SlotStore.putInt(266, 1);
				Vector names = Utility.splitZero(SlotStore.getStr(1414));
				String name = (String) names.elementAt(selected);
				ResourceManager.recycleVector(names);
				SlotStore.putObject(267, (Object) name);
			} else {
				SlotStore.putObject(267, (Object) SlotStore.getStr(1201));
			}

			result = 0;
			break;
		}
		case 130:
			result = GameEngine.selectPictureSize(selection);
			break;
		case 131:
			result = GameEngine.clearMap(textInput);
			break;
		case 132:
			result = GameEngine.handleSpecialKey(selection);
			break;
		case 133:
			result = 0;
			break;
		case 134:
			result = 0;
			break;
		case 135:
			result = 0;
			break;
		case 136:
			result = 0;
			break;
		case 137:
			result = -1;
			break;
		case 138:
			result = 0;
			break;
		// Returns 129, which rebuilds the session choice of command 129.
		case 139:
			result = 129;
			break;
		case 140:
			result = RecordCache.runLayerOps();
			break;
		case 141:
			result = -1;
			break;
		// A String selection becomes a ContactRecord copy, prefixed and labelled with that string
		// and stored in 1483, and result 66 runs command 66. Any other payload shows error 810,
		// and no selection returns -1.
		case 142: {
			int next;
			if (data != null) {
				if (data instanceof String) {
					ContactRecord record = ContactRecord.forEntityCopy(SlotStore.getCurrentEntry().store)
							.setPrefix((String) data).setLabel((String) data);
					SlotStore.slots[1483] = record;
					next = 66;
				} else {
					next = GameEngine.showError(810);
				}
			} else {
				next = -1;
			}
			result = next;
			break;
		}
		// An empty subject gives 298 and an empty recipient list gives 812. Otherwise the count
		// and names are written into one block, the session's own name is appended to it when flag
		// 2865 is set, and the request is enqueued and flushed.
		case 143: {
			LayerTree topForm = frame;
			RecordCache.runLayerOps();
			int error;

			String subject = SlotStore.getText(1453);
			if (subject.length() == 0) {
				error = GameEngine.showError(298);
			} else {
				Vector recipients = MapSync.collectVisible(topForm, 3);
				if (recipients.size() != 0) {
					ProtocolSession session = SlotStore.getCurrentSession();
					boolean withOwner = SlotStore.getBool(2865);

					int index;
					// Writes the count first, then the names from the last recipient to the first.
					Buffer list = new Buffer().writeInt(index = recipients.size());
					while (--index >= 0) {
						list.writeString((String) recipients.elementAt(index));
					}
					Buffer block = new Buffer().writeBlock(list);
					int code;
					if (0 != (code = session.flush(session.enqueue(new Object[] {
							GameEngine.buildPacket(session, 4121,
									new Buffer().writeInt(128).mark(8).writeStringNull(subject).mark(12)
											.writeBlock(withOwner ? block.writeString(session.name) : block)),
							ResourceKey.boxSmallInt(15), subject })))) {
						error = GameEngine.showError(code);
					} else {
						// Raises counter 63 only after a successful flush, so command 143 suggests
						// the next number.
						SlotStore.addInt(63, 1);
						error = 0;
					}
				} else {
					error = GameEngine.showError(812);
				}
			}

			result = error;
			break;
		}
		// Sends the recipients picked on this screen for the current Unit in the same four-element
		// layout as command 150, with Long 2. An empty pick gives error 812.
		case 144: {
			int error;

			Vector recipients = MapSync.collectVisible(frame, 0);
			if (recipients.size() != 0) {
				Unit unit = (Unit) SlotStore.getCurrentEntry();
				ProtocolSession session = (ProtocolSession) unit.store;

				int index;
				Buffer list = new Buffer().writeInt(index = recipients.size());
				while (--index >= 0) {
					list.writeString((String) recipients.elementAt(index));
				}

				Object[] request = new Object[4];
				Buffer header = new Buffer().writeInt(4194304).writeString(unit.contactAddress);
				request[0] = GameEngine.buildPacket(session, 4104,
						header.writeInt(0).writeInt(0).writeBlock(new Buffer().writeInt(3).writeBlock(list)));
				request[1] = ResourceKey.boxSmallInt(10);
				request[2] = unit;
				request[3] = new Long(2L);

				int code;
				error = 0 != (code = session.flush(session.enqueue(request))) ? GameEngine.showError(code) : 0;
			} else {
				error = GameEngine.showError(812);
			}

			result = error;
			break;
		}
		case 145:
			result = -1;
			break;
		case 146:
			result = GameEngine.handleListKey(selection);
			break;
		// An empty text gives 537. Otherwise BackgroundTask 18 gets a message built from slots,
		// the session's name and label and the Cyrillic-encoded text, and counter 282 is raised,
		// which stops command 147 from seeding 1448.
		case 147: {
			RecordCache.runLayerOps();
			int error;
			String text = SlotStore.getText(1448);
			if (text.length() == 0) {
				error = GameEngine.showError(537);
			} else {
				ContactRoster session = SlotStore.getCurrentSession();
				new BackgroundTask(18,
						new Buffer().appendSlot(502).appendSlot(504).appendKey(4022591).appendText(session.name)
								.appendKey(4022822).appendText(session.label).appendPacked(27433233507252774L)
								.appendPacked(17281188305396518L).appendText(RecordCache.encodeCyrillic((Object) text))
								.build());
				SlotStore.addInt(282, 1);
				error = 0;
			}

			result = error;
			break;
		}
		case 148:
			result = 0;
			break;
		case 149:
			result = 0;
			break;
		case 150:
			result = -1;
			break;
		case 151:
			result = ResourceKey.handleMenuIndex(selection);
			break;
		case 152:
			result = GameEngine.handleConfirm(selection);
			break;
		case 153:
			result = GameEngine.setSelectedObject(data);
			break;
		// Takes the coordinates as in case 114. Only a non-null label in 1415 adds an entry to
		// placeEntries and sends BackgroundTask 17. The optional location text and the nickname
		// (while 266 is set and 267 has text) are appended last. Config.changed is set on every
		// path.
		case 154: {
			RecordCache.runLayerOps();

			String label = SlotStore.getStr(1415);
			long x = Config.centerX;
			long y = Config.centerY;

			Scrollable listener = Config.tracker;
			if (listener != null && listener.isEnabled()) {
				x = listener.getIndex();
				y = listener.getOffset();
				listener.onStart();
			}
			String locationText = SlotStore.getStr(1416);

			if (label != null) {
				MapSync.placeEntries.addElement(new Object[] { label, new long[] { x, y }, locationText });
			}

			if (label != null) {
				String sender = SlotStore.getText(223);

				Buffer message = new Buffer().appendSlot(1180).appendKey(15713).appendText(label)
						.appendKey(4022822).appendNumber(x).appendKey(4023078).appendNumber(y)
						.appendKey(4023334).appendText(sender).appendKey(4023590)
						.appendText(new Buffer().appendText(sender).appendPacked(127979059635571L).appendNumber(x)
								.hash().encode());
				if (locationText != null) {
					message.appendKey(4023846).appendRaw(locationText);
				}
				String nick;
				if (SlotStore.getBool(266) && Utility.hasText(nick = SlotStore.getStr(267))) {
					message.appendKey(4024102).appendRaw(nick);
				}
				String payload = message.build();
				new BackgroundTask(17, payload);
			}
			Config.changed = true;
			result = 0;
			break;
		}
		// An item whose payload is false adds the id at the same index of getEnabledIds, followed
		// by '\0'. This pairing needs the layers in the same order as command 155 added them. The
		// joined names are stored in 264 and tokenized into BackgroundTask.blockedNames.
		case 155: {
			LayerTree stateForm = frame;
			Vector names = BackgroundTask.getEnabledIds();
			StringBuffer buffer = ResourceManager.obtainBuffer();
			Vector items = stateForm.items;
			int count = items.size();
			for (int i = 0; i < count; i++) {
				if (!(Boolean) ((Layer) items.elementAt(i)).payload) {
					buffer.append(names.elementAt(i)).append('\0');
				}
			}

			String hidden = ResourceManager.releaseBuffer(buffer);
			BackgroundTask.blockedNames = Utility.tokenize(hidden, '\0');
			SlotStore.putObject(264, (Object) hidden);
			result = 0;
			break;
		}
		case 156:
			result = MapSync.applyVisibility();
			break;
		case 157:
			result = 0;
			break;
		case 158:
			result = GameEngine.handleNavKey(selection);
			break;
		case 159:
			result = GameEngine.selectRemovable(data);
			break;
		case 160:
			result = ResourceKey.checkPendingError();
			break;
		case 161:
			result = -1;
			break;
		case 162:
			result = GameEngine.handleSendPlaceMenu(selection);
			break;
		// Marks the current state's session as modified, attaches it to the map, sets 1673 and
		// 1674 to 1 and autoConnect, then returns 6, which runs GameMap.init.
		case 163: {
			GameEngine.setScreenModes(true, false, false);
			ProtocolSession session = GameEngine.currentState;
			session.modified = true;
			GameMap.attach(GameEngine.currentState);
			SlotStore.putInt(1673, 1);
			SlotStore.putInt(1674, 1);
			GameEngine.autoConnect = true;
			result = 6;
			break;
		}
		// When isSupported rejects the name, entry 1639 of the '\0'-separated string 731 is
		// appended before the validity check. Format 0 in 4667 uses text 1449, and any other value
		// picks that entry of string 860. The params go to 1433, and result 13 runs command 13.
		case 164: {
			RecordCache.runLayerOps();

			String fileName = ResourceManager.getCurrentName();

			if (!ResourceManager.isSupported(fileName)) {
				fileName = new StringBuffer().append(fileName)
						.append(Utility.split(SlotStore.getStr(731), '\0').elementAt(SlotStore.getInt(1639))).toString();
			}

			int next;
			if (!ResourceManager.isValidName(fileName)) {
				next = GameEngine.showError(571);
			} else {
				int format;

				Object[] params = XmlElement.buildRequestParams(fileName, 0, SlotStore.getText(1454),
						SlotStore.getText(1446),
						0 == (format = SlotStore.getInt(4667)) ? SlotStore.getText(1449)
								: (String) Utility.split(SlotStore.getStr(860), '\0').elementAt(format),
						SlotStore.getText(1450), SlotStore.getText(1460), SlotStore.getText(1461),
						SlotStore.getInt(1653), SlotStore.getInt(1652), SlotStore.getInt(1655),
						SlotStore.getInt(1646), SlotStore.getInt(1645), SlotStore.getStr(1506), SlotStore.getStr(1507));

				SlotStore.slots[1433] = params;

				next = 13;
			}

			result = next;
			break;
		}
		case 165:
			result = -1;
			break;
		case 166:
			result = GameEngine.handleOpenItem(selection);
			break;
		case 167:
			result = GameEngine.handleStep(selection);
			break;
		case 168:
			result = -1;
			break;
		case 169:
			result = ResourceKey.handleSelection(data);
			break;
		case 170:
			result = GameEngine.selectMapObject(data);
			break;
		case 171:
			result = GameEngine.enableSound();
			break;
		case 172:
			result = GameEngine.selectAccount(data);
			break;
		case 173:
			result = GameEngine.findObjectsHere();
			break;
		case 174:
			result = 0;
			break;
		case 175: {
			RecordCache.runLayerOps();
			if (SlotStore.getBool(280)) {
				MapSync.resetHistory();
			}

			result = 0;
			break;
		}
		// Selection 1 scrolls down, 2 scrolls up, and any other value makes the selected payload
		// current.
		case 176:
			result = selection == 1 ? GameEngine.scrollDown()
					: (selection == 2 ? GameEngine.scrollUp() : GameEngine.setCurrentItem(data));
			break;
		case 177:
			result = ResourceKey.handleListCommand(selection);
			break;
		case 178:
			result = GameEngine.applyScreenMode(selection);
			break;
		default:
			break;
		}

		if (result != -1) {
			if (result == 12) {
				CommandDispatcher.popCommandFrame();
				return;
			}
			if (result != 0) {
				CommandDispatcher.executeCommand(result);
				return;
			}
			// 200 means no follow-up command, 199 takes the selected entry
			int cmd_S = frame.selectCommand;
			if (cmd_S != 200) {
				// With setButtons(..., 199, 12, 199) as in case 3, a handler result of 0 and a
				// selected value of 17 runs command 17; a selected value of 12 pops the frame, and
				// 0 does nothing.
				int cmdOut = cmd_S == 199 ? selection : cmd_S;
				if (cmdOut == 12) {
					CommandDispatcher.popCommandFrame();
					return;
				}
				if (cmdOut != 0) {
					CommandDispatcher.executeCommand(cmdOut);
				}
			}
		}
	}

	/**
	 * Handles the back action the same way runPendingCommand handles select, but falls back to
	 * frame.backCommand, which is used as given, with no 199 mapping. Most ids return 0 here, so
	 * the frame's backCommand usually decides.
	 */
	public static final void finishCommand() {
		GameEngine.redrawNeeded = true;
		GameEngine.dirty = true;

		LayerTree frame = Factory.currentScreen();

		int state = Factory.currentScreen().id;
		Factory.selectedLabel();
		Layer query = Factory.selectedLayer();
		Object data = (null == query) ? null : query.payload;
		int result = 0;
		switch (state) {
		case 1:
			result = 0;
			break;
		case 2:
			result = 0;
			break;
		case 3:
			result = 0;
			break;
		case 4:
			result = SyncUtil.checkValueSet(data);
			break;
		case 5:
			result = 0;
			break;
		case 6:
			result = GameMap.toggleOptions(frame);
			break;
		case 7:
			result = 0;
			break;
		case 8:
			result = 0;
			break;
		case 9:
			result = 0;
			break;
		case 10:
			result = 0;
			break;
		case 11:
			result = 0;
			break;
		case 13:
			result = 0;
			break;
		case 14:
			result = 0;
			break;
		case 15:
			result = 0;
			break;
		case 16:
			result = 0;
			break;
		case 17:
			result = 0;
			break;
		case 18:
			result = 0;
			break;
		case 19:
			result = 0;
			break;
		case 20:
			result = 0;
			break;
		case 21:
			result = 0;
			break;
		case 22:
			result = 0;
			break;
		case 23:
			result = 0;
			break;
		case 24:
			result = 0;
			break;
		case 25:
			result = 0;
			break;
		case 26: {
			GameEngine.dirty = true;
			result = 0;
			break;
		}
		case 27:
			result = 0;
			break;
		case 28:
			result = 0;
			break;
		case 29:
			result = 0;
			break;
		case 30:
			result = 0;
			break;
		case 31:
			result = 0;
			break;
		case 32:
			result = 0;
			break;
		case 33:
			result = 0;
			break;
		case 34:
			result = 0;
			break;
		case 35:
			result = 0;
			break;
		case 36:
			result = ResourceKey.handleNullableItem(data);
			break;
		case 37:
			result = 0;
			break;
		case 38:
			result = 0;
			break;
		case 39:
			result = 0;
			break;
		case 40:
			result = 0;
			break;
		case 41:
			SlotStore.clearSlot(1433);
			result = 0;
			break;
		case 42:
			result = 0;
			break;
		case 43:
			result = 0;
			break;
		case 44:
			result = 0;
			break;
		case 45:
			result = 0;
			break;
		case 46:
			result = 0;
			break;
		case 47:
			result = 0;
			break;
		case 48:
			SlotStore.clearSlot(1433);
			result = 0;
			break;
		case 49:
			result = 0;
			break;
		case 50:
			result = 0;
			break;
		case 51:
			result = 0;
			break;
		case 52:
			result = 0;
			break;
		case 53:
			result = 0;
			break;
		case 54:
			result = 0;
			break;
		case 55:
			result = -1;
			break;
		case 56:
			result = 0;
			break;
		case 57:
			result = 0;
			break;
		case 58:
			result = 0;
			break;
		case 59:
			result = 0;
			break;
		case 60:
			result = 0;
			break;
		// 12 pops the frame directly; cases 105, 137, 150, 173 and 176 return it too.
		case 61:
			result = 12;
			break;
		case 62:
			result = 0;
			break;
		// Sends the typed text, then always clears 1622 and 1441, restores the game screen as
		// context, pops the text frame, and returns 40, which runs GameEngine.reloadScreen.
		case 63: {
			String text = Utility.normalize(ResourceManager.getTextInput());
			int error;
			// Empty text sends nothing. A send error pops one more frame first and posts the
			// error's string.
			if (text.length() != 0 && 0 != (error = SlotStore.getCurrentEntry().sendText(text))) {
				CommandDispatcher.popCommandFrame();
				MapSync.post((Object) SlotStore.getStr(error));
			}

			SlotStore.putInt(1622, 0);
			SlotStore.clearSlot(1441);
			GameEngine.dirty = true;
			SlotStore.setContext(SlotStore.getGameScreen());
			CommandDispatcher.popCommandFrame();
			result = 40;
			break;
		}
		case 64:
			result = 0;
			break;
		case 65:
			result = 0;
			break;
		case 66:
			result = 0;
			break;
		case 67:
			result = 0;
			break;
		case 68:
			result = GameEngine.resetPage();
			break;
		case 69:
			result = 0;
			break;
		case 70:
			result = 0;
			break;
		case 71:
			result = 0;
			break;
		case 72:
			result = 0;
			break;
		case 73:
			result = 0;
			break;
		case 74:
			result = 0;
			break;
		case 75:
			result = 0;
			break;
		case 76:
			result = 0;
			break;
		case 77:
			result = 0;
			break;
		case 78:
			result = 0;
			break;
		case 79:
			result = 0;
			break;
		case 80:
			result = 0;
			break;
		case 81:
			result = 0;
			break;
		case 82:
			result = 0;
			break;
		case 83:
			result = GameEngine.returnToFolder();
			break;
		case 84:
			// Pops its frame itself and returns 0, so the backCommand of that popped frame still
			// decides what follows.
			CommandDispatcher.popCommandFrame();
			result = 0;
			break;
		case 85: {
			GameEngine.clearSessionData();
			result = 0;
			break;
		}
		case 86:
			result = 0;
			break;
		case 87:
			result = 0;
			break;
		case 88:
			result = 0;
			break;
		case 89:
			result = 0;
			break;
		case 90:
			result = 0;
			break;
		case 91:
			result = 0;
			break;
		case 92:
			result = 0;
			break;
		case 93:
			result = 0;
			break;
		case 94:
			result = 0;
			break;
		case 95:
			result = 0;
			break;
		case 96: {
			GameEngine.clearSessionData();
			result = 0;
			break;
		}
		case 97:
			result = 0;
			break;
		case 98:
			result = 0;
			break;
		case 99:
			result = 0;
			break;
		case 100: {
			SlotStore.putInt(1609, 0);
			SlotStore.putInt(1642, 0);
			result = 0;
			break;
		}
		case 101: {
			SlotStore.putInt(1643, 0);
			SlotStore.putInt(1609, 0);
			result = 0;
			break;
		}
		case 102:
			SlotStore.clearSlot(1433);
			result = 0;
			break;
		case 103:
			result = 0;
			break;
		case 104:
			result = 0;
			break;
		case 105:
			result = 12;
			break;
		case 106:
			result = 0;
			break;
		case 107:
			SlotStore.clearSlot(1433);
			result = 0;
			break;
		case 108:
			result = 0;
			break;
		case 109:
			result = 0;
			break;
		case 110:
			result = 0;
			break;
		case 111:
			result = 0;
			break;
		case 112:
			result = 0;
			break;
		case 113:
			result = 0;
			break;
		case 114:
			result = 0;
			break;
		case 115:
			result = 0;
			break;
		case 116: {
			SlotStore.putInt(1609, 0);
			result = 0;
			break;
		}
		case 117:
			result = 0;
			break;
		case 118:
			result = 0;
			break;
		case 119:
			result = 0;
			break;
		case 120: {
			SlotStore.putInt(1643, 0);
			result = 0;
			break;
		}
		case 121:
			result = 0;
			break;
		case 122:
			result = 0;
			break;
		case 123:
			result = 0;
			break;
		case 124:
			result = 0;
			break;
		case 125:
			result = 0;
			break;
		case 126:
			result = 0;
			break;
		case 127:
			result = 0;
			break;
		case 128:
			result = 0;
			break;
		case 129:
			result = 0;
			break;
		case 130:
			result = 0;
			break;
		case 131:
			result = 0;
			break;
		case 132:
			result = 0;
			break;
		case 133:
			result = 0;
			break;
		case 134:
			result = 0;
			break;
		case 135:
			result = 0;
			break;
		case 136:
			result = 0;
			break;
		case 137:
			result = 12;
			break;
		case 138:
			result = 0;
			break;
		// 6 runs GameMap.init; case 168 returns it as well.
		case 139:
			result = 6;
			break;
		case 140:
			result = 0;
			break;
		case 141:
			result = 0;
			break;
		case 142:
			result = 0;
			break;
		case 143:
			result = 0;
			break;
		case 144:
			result = 0;
			break;
		case 145:
			result = 0;
			break;
		case 146:
			result = 0;
			break;
		case 147:
			result = 0;
			break;
		case 148:
			result = 0;
			break;
		case 149:
			result = 0;
			break;
		case 150:
			result = 12;
			break;
		case 151:
			result = 0;
			break;
		case 152:
			result = 0;
			break;
		case 153:
			result = 0;
			break;
		case 154:
			result = 0;
			break;
		case 155:
			result = 0;
			break;
		case 156:
			result = 0;
			break;
		case 157:
			result = 0;
			break;
		case 158:
			result = 0;
			break;
		case 159:
			result = 0;
			break;
		case 160:
			CommandDispatcher.popCommandFrame();
			result = 0;
			break;
		// 4 runs command 4; case 163 cancels the MapSync work first and then returns 4 too.
		case 161:
			result = 4;
			break;
		case 162:
			result = 0;
			break;
		case 163:
			MapSync.cancel();
			result = 4;
			break;
		case 164:
			result = 0;
			break;
		case 165:
			result = 0;
			break;
		case 166:
			result = 0;
			break;
		case 167:
			result = 0;
			break;
		case 168:
			result = 6;
			break;
		case 169: {
			SlotStore.getCurrentSession().modified = true;
			result = 0;
			break;
		}
		case 170:
			result = 0;
			break;
		case 171:
			result = GameEngine.disableSound();
			break;
		case 172:
			result = 0;
			break;
		case 173:
			SlotStore.setCurrent(null);
			result = 12;
			break;
		case 174:
			result = 0;
			break;
		case 175:
			result = 0;
			break;
		case 176:
			result = 12;
			break;
		case 177:
			result = 0;
			break;
		case 178:
			result = 0;
			break;
		default:
			break;
		}

		if (result != -1) {

			if (result == 12) {
				CommandDispatcher.popCommandFrame();
				return;
			}
			if (result != 0) {
				CommandDispatcher.executeCommand(result);
				return;
			}
			// 200 means no follow-up command
			int command = frame.backCommand;
			if (command != 200) {
				if (command == 12) {
					CommandDispatcher.popCommandFrame();
					return;
				}
				if (command != 0) {
					CommandDispatcher.executeCommand(command);
				}
			}
		}
	}

	/**
	 * Runs the cleanup chosen by Factory.currentScreen().id, read before the vector entry is
	 * removed, and then drops the top frame. Each call removes exactly one frame; executeCommand's
	 * loop and the double call in runPendingCommand case 79 rely on that.
	 */
	public static final void popCommandFrame() {
		GameEngine.redrawNeeded = true;

		switch (Factory.currentScreen().id) {

		// Copies flag 218 into 71, resets the game screen and sets 1672 to 0.
		case 2:
			SlotStore.putBoolean(71, SlotStore.getBool(218));
			SlotStore.getGameScreen().reset();
			SlotStore.putInt(1672, 0);
			break;

		// Clears LayoutItem.active before ensureSide runs.
		case 6:
			LayoutItem.active = false;
			LayoutItem.ensureSide();
			break;

		case 9:
			GameEngine.clearStatus();
			break;

		case 14:
			SlotStore.clearSlot(1448);
			break;

		case 19:
			GameEngine.restartBacklight();
			break;

		case 21:
			MapSync.resetSettings();
			break;

		case 22:
			SlotStore.clearRange(1462, 1465);
			break;

		case 25:
			SlotStore.clearSlot(1443);
			break;

		// Writes the value edited in 4667 back into 72; command 26 made that copy when the screen
		// opened.
		case 26:
			SlotStore.putInt(72, SlotStore.getInt(4667));
			break;

		case 31:
			SlotStore.clearSlot(1454);
			break;

		// Clears the six texts and the flag that command 44 reads for a non-session roster.
		case 35:
			SlotStore.clearSlot(1471);
			SlotStore.clearSlot(1472);
			SlotStore.clearSlot(1473);
			SlotStore.clearSlot(1474);
			SlotStore.clearSlot(1475);
			SlotStore.clearSlot(1476);
			SlotStore.putInt(1656, 0);
			break;

		case 36:
			LayoutItem.ensureTopBar();
			break;

		case 37:
			SlotStore.clearSlot(1433);
			break;

		case 39:
			SlotStore.clearSlot(1445);
			break;

		case 40:
			SlotStore.clearSlot(1451);
			SlotStore.clearSlot(1441);
			break;

		case 41:
			SlotStore.clearSlot(1433);
			break;

		case 42:
			SlotStore.clearSlot(1433);
			break;

		case 48:
			SlotStore.clearSlot(1433);
			break;

		case 54:
			SlotStore.clearSlot(1516);
			SlotStore.clearSlot(1517);
			SlotStore.clearSlot(1518);
			break;

		case 59:
			SlotStore.clearSlot(1446);
			SlotStore.clearSlot(1447);
			SlotStore.clearSlot(1433);
			break;

		// Releases the record from 1483 and the inputs in slots 1484 to 1488 that
		// runPendingCommand case 66 reads.
		case 66:
			SlotStore.clearSlot(1483);
			SlotStore.clearRange(1484, 1488);
			break;

		case 67:
			MapSync.untrackValue((Object) null);
			break;

		case 68:
			GameEngine.clearBuffers();
			break;

		case 69:
			SlotStore.clearSlot(1457);
			break;

		case 70:
			SlotStore.clearSlot(1470);
			break;

		case 72:
			SlotStore.clearSlot(1433);
			break;

		case 73:
			GameEngine.resetTitles();
			break;

		case 76:
			ResourceManager.resetState();
			break;

		case 78:
			SlotStore.clearSlot(1433);
			break;

		case 81:
			SlotStore.clearSlot(1433);
			break;

		case 82:
			SlotStore.clearSlot(1433);
			break;

		case 96:
			SlotStore.clearSlot(1479);
			break;

		case 100:
			SlotStore.clearSlot(1410);
			break;

		case 101:
			SlotStore.putInt(1609, 0);
			SlotStore.putInt(1642, 0);
			break;

		case 105:
			ResourceManager.resetState();
			break;

		case 108:
			GameEngine.clearProfiles();
			SlotStore.clearSlot(1444);
			break;

		case 113:
			RecordCache.activeScreen = null;
			break;

		case 120:
			SlotStore.putInt(1609, 0);
			break;

		case 122:
			SlotStore.clearSlot(1452);
			break;

		case 138:
			GameEngine.clearSelection();
			break;

		case 142:
			SlotStore.clearSlot(1500);
			break;

		case 143:
			SlotStore.clearSlot(1453);
			break;

		case 147:
			GameEngine.clearStatus();
			break;

		case 154:
			SlotStore.clearSlot(1415);
			SlotStore.clearSlot(1416);
			break;

		case 156:
			MapSync.layerIds = null;
			MapSync.layerNames = null;
			break;

		// Clears the slots that runPendingCommand case 164 reads, sets the extension index 1639
		// and format 4667 back to 0, and resets the status and MapSync settings.
		case 164:
			SlotStore.clearSlot(1453);
			SlotStore.clearSlot(1454);
			SlotStore.clearSlot(1446);
			SlotStore.putInt(1639, 0);
			SlotStore.putInt(4667, 0);
			SlotStore.clearRange(1505, 1507);
			GameEngine.clearStatus();
			MapSync.resetSettings();
			break;

		case 176:
			SlotStore.clearRange(1418, 1420);
			break;

		default:
			break;
		}

		// The stack must not be empty: with size 0 the index is -1 and Vector throws
		// ArrayIndexOutOfBoundsException. trimToSize then shrinks the vector's capacity to its
		// remaining frames.
		Vector modals = SlotStore.getVector(1434);
		modals.removeElementAt(modals.size() - 1);
		modals.trimToSize();
	}

}
