/*
 * Keeps the current LayoutItem and the LayerTree held by Factory in step, and rebuilds that tree
 * from the rosters in GameEngine. syncToRawKeyset copies the tree's subtype and label into the
 * layout item, and most public methods call it before setting SlotStore's current value and
 * returning an int result code. resetPendingChanges and commitSync build a fresh tree with
 * collectChanges, swap it in through Factory.replaceTree, copy the layout item's subtype onto it
 * and build it. collectChanges reads SlotStore flags 98 to 101 and slot 242 to choose between a
 * merged, a per-roster and a flat layout.
 */
package unnamed;

import java.util.Vector;

// Synchronizes the state between the layout item and the layer tree.
public abstract class SyncUtil {
	/**
	 * Unlike commitSync, this does not first copy the old tree's state into the layout item. It
	 * sets slot 1641 to 4 and calls LayoutItem.find before reading the layout item whose label the
	 * new tree takes.
	 */
	public static final void resetPendingChanges() {
		SlotStore.clearSlot(1443);
		SlotStore.clearSlot(1528);
		SlotStore.putInt(1641, 4);
		LayoutItem.find(4, LayoutItem.current);
		LayoutItem currentKeys = LayoutItem.current();
		LayerTree upToDateLayers = collectChanges().withLabel(currentKeys.label);
		Factory.replaceTree(upToDateLayers);
		// The subtype is copied after replaceTree and before build, so build sees it.
		upToDateLayers.subtype = currentKeys.subtype;
		upToDateLayers.build();
	}

	/**
	 * The selected layer's payload, or null when nothing is selected, becomes SlotStore's current
	 * value; ContactRecord.buildEntry stores the record itself as that payload. The return value
	 * is whatever GameEngine.checkGameOver gives.
	 */
	public static final int getRecordCount() {
		syncToRawKeyset();
		Layer layer;
		SlotStore.setCurrent((layer = Factory.selectedLayer()) == null ? null : layer.payload);
		return GameEngine.checkGameOver();
	}

	/**
	 * Both LayoutItem.current() and Factory.currentTree() must be non-null, because their fields
	 * are read and written directly.
	 */
	private static final void syncToRawKeyset() {

		LayoutItem normalizedKeyset = LayoutItem.current();
		LayerTree newPlotTree = Factory.currentTree();
		normalizedKeyset.subtype = newPlotTree.subtype;
		normalizedKeyset.label = newPlotTree.getLabel();
	}

	public static final void prepareSync() {
		// Clears the same two slots as resetPendingChanges before syncing the tree state into the
		// layout item.
		SlotStore.clearSlot(1443);
		SlotStore.clearSlot(1528);
		syncToRawKeyset();
	}

	/**
	 * The order matters: prepareSync first moves the old tree's subtype and label into the layout
	 * item, so the rebuilt tree receives them back. find runs only after the rebuild, and the
	 * redraw flag is set last.
	 */
	public static final void commitSync() {
		prepareSync();
		LayoutItem currentKeys = LayoutItem.current();

		LayerTree upToDateLayers = collectChanges().withLabel(currentKeys.label);
		Factory.replaceTree(upToDateLayers);
		upToDateLayers.subtype = currentKeys.subtype;
		upToDateLayers.build();
		LayoutItem.find(4, LayoutItem.current);
		GameEngine.redrawNeeded = true;
	}

	public static final int clearSyncState() {
		// Always returns 0 after syncing.
		syncToRawKeyset();
		return 0;
	}

	public static final int applyNamedField(String fieldName, Object fieldValue) {
		// A null name returns -1 before any sync or state change.
		if(fieldName == null)
			return -1;
		syncToRawKeyset();
		SlotStore.setCurrent(fieldValue);
		// A BaseNode marks GameEngine dirty and returns its toggleCollapsed result, and a
		// SyncEntry clears slot 1441 and returns its access mode. Anything else, null included,
		// returns 0 after still becoming the current value.
		if(fieldValue != null) {
			if(fieldValue instanceof BaseNode) {
				GameEngine.dirty = true;
				return ((BaseNode)fieldValue).toggleCollapsed();
			}

			if(fieldValue instanceof SyncEntry) {
				SlotStore.clearSlot(1441);
				return ((SyncEntry)fieldValue).getAccessMode();
			}
		}

		return 0;
	}

	public static final int checkValueSet(Object fieldValue) {
		// Sets the current value in every case, then returns 30 for a non-null value and -1 for
		// null.
		syncToRawKeyset();
		SlotStore.setCurrent(fieldValue);
		if(fieldValue != null) {
			return 30;
		}

		return -1;
	}

	public static final int syncFieldValues(LayerTree navigatorState, Object selectedItem) {
		boolean isCrossedOut = false;
		// A value in slot 1452 makes the method return 122 before any sync takes place.
		if(SlotStore.slots[1452] != null) {
			return 122;
		}

		// Setting slot 1635 makes this check run once while the slot stays set. When slot 116 is
		// set and more than 604800000 ms, or seven days, have passed since the time in slot 219,
		// slot 1668 is zeroed and 57 is returned.
		if(!SlotStore.getBool(1635)) {
			SlotStore.putInt(1635, 1);
			if(SlotStore.getBool(116) && System.currentTimeMillis() - SlotStore.getLong(219) > 604800000L) {
				SlotStore.putInt(1668, 0);
				return 57;
			}
		}

		syncToRawKeyset();
		Vector treeNodeData = navigatorState.head;
		if(selectedItem != null) {
			int authState;
			String label;
			SyncEntry smsEntry = null;
			BaseNode virtualItem = null;
			ContactRoster sessionItem;
			// selectedItem must be a BaseNode or a SyncEntry; the roster then comes from the
			// node's owner or the entry's store.
			if(selectedItem instanceof BaseNode) {
				virtualItem = (BaseNode)selectedItem;
				sessionItem = virtualItem.owner;
			} else {
				smsEntry = (SyncEntry)selectedItem;
				sessionItem = smsEntry.store;
			}

			authState = sessionItem.getFlagsCode();
			label = sessionItem.searchKey;
			// replaceHead is skipped while slot 243 is set.
			if(!SlotStore.getBool(243))
				LayoutItem.replaceHead(authState, label);

			// The head vector keeps a signature of the last selection. For a SyncEntry it holds
			// the icon code when not negative, then the path; for a BaseNode it holds string 1201.
			// The roster rank follows in both cases when not negative. For example, a SyncEntry
			// with icon 3 and path P in a roster of rank -1 gives [3, P].
			if(treeNodeData != null) {
				isCrossedOut = false;
				String itemName = SlotStore.getStr(1201);

				// compares the stored item data with the current selection
				label0: {
					// Walks the same layout that the rebuild below writes. A differing element, a
					// leftover element, or any exception such as a failed cast marks the signature
					// stale. With head [3, P, 2] and the example selection, dataIndex ends at 2
					// while the size is 3, so the head is rebuilt.
					try {
						int dataIndex = 0;
						if(smsEntry != null) {
							int iconCode;
							if((iconCode = smsEntry.getIconType()) >= 0) {
								dataIndex++;
								if(((Integer)treeNodeData.elementAt(0)).intValue() != iconCode) {
									isCrossedOut = true;
									break label0;
								}
							}

							if(!treeNodeData.elementAt(dataIndex++).equals(smsEntry.path)) {
								isCrossedOut = true;
								break label0;
							}
						}

						// Only one of smsEntry and virtualItem is set, so for a BaseNode dataIndex
						// is still 0 and element 0 is the one to compare.
						if(virtualItem != null) {
							dataIndex++;
							if(!treeNodeData.elementAt(0).equals(itemName)) {
								isCrossedOut = true;
								break label0;
							}
						}

						int authLevel;
						if((authLevel = sessionItem.getRank()) >= 0 && ((Integer)treeNodeData.elementAt(dataIndex++)).intValue() != authLevel) {
							isCrossedOut = true;
						} else if(dataIndex != treeNodeData.size()) {
							isCrossedOut = true;
						}
					} catch(Throwable whateverFuck) {
						isCrossedOut = true;
					}
				}

				// Refills the head in the same order the check reads it, then asks for a redraw;
				// an unchanged signature causes no redraw.
				if(isCrossedOut) {
					treeNodeData.removeAllElements();
					if(smsEntry != null) {
						int iconCode;
						if((iconCode = smsEntry.getIconType()) >= 0) {
							treeNodeData.addElement(ResourceKey.boxSmallInt(iconCode));
						}

						treeNodeData.addElement(smsEntry.path);
					}

					if(virtualItem != null) {
						treeNodeData.addElement(itemName);
					}

					int authLevel;
					if((authLevel = sessionItem.getRank()) >= 0) {
						treeNodeData.addElement(ResourceKey.boxSmallInt(authLevel));
					}

					GameEngine.redrawNeeded = true;
				}
			}
		} else if(treeNodeData != null && treeNodeData.size() > 0) {
			// With no selection, a non-empty head is cleared and a redraw requested; a null head
			// is left alone.
			treeNodeData.removeAllElements();
			GameEngine.redrawNeeded = true;
		}

		return 0;
	}

	private static final LayerTree collectChanges() {
		int overrideSpanCount;
		// Slot 242 plus one gives the span, and slot 2716 becomes 1 when the span is 1 and 12
		// otherwise. For example, slot 242 holding 2 gives span 3 and sets slot 2716 to 12. With a
		// screen count of 7, maxIndex is 6 and the entry bound is 6 / 3 = 2. Headers get bounds
		// (span, maxIndex), and entry rows get (span, maxIndex / span).
		SlotStore.putInt(2716, (overrideSpanCount = 1 + SlotStore.getInt(242)) == 1 ? 1 : 12);
		LayerTree plotTree = Factory.createScreen(2714);
		int maxIndex = plotTree.count - 1;
		if(SlotStore.getBool(99)) {
			if(SlotStore.getBool(100)) {
				// nodes with equal labels are merged into shared proxies
				int leselvel = maxIndex / overrideSpanCount;
				boolean fullyExpanded = SlotStore.getBool(101);
				boolean onlyMatchingUnreadMessages = !SlotStore.getBool(98);
				Vector contactData = ResourceManager.obtainVector();
				Vector contactListVector;
				// Walks the contact nodes from last to first, so the proxy for a label is built
				// from the last node in the list that carries it; the children of every node with
				// that label go into that one proxy.
				for(int i = (contactListVector = GameEngine.collectForContact(LayoutItem.current)).size(); --i >= 0; ) {
					BaseNode contact = (BaseNode)contactListVector.elementAt(i);
					String proNodeName = contact.label;

					// linear search for a proxy with the same label
					BaseNode proxy = null;
					for(int k = contactData.size(); --k >= 0; ) {
						// The cast holds because only ProxyEntry objects are ever added to
						// contactData.
						BaseNode proNode = (ProxyEntry)contactData.elementAt(k);
						if(proNode.label.equals(proNodeName)) {
							proxy = proNode;
							break;
						}
					}

					if(proxy == null) {
						contactData.addElement(proxy = new ProxyEntry(contact, contactData.size()));
					}

					Vector proNodeData;
					for(int l = (proNodeData = contact.children).size(); --l >= 0; ) {
						proxy.addChild(proNodeData.elementAt(l));
					}
				}

				ResourceManager.recycleVector(contactListVector);
				int displayCount = GameEngine.sortVector(contactData);
				for(int i = 0; i < displayCount; i++) {
					BaseNode displayContact = (BaseNode)contactData.elementAt(i);
					boolean headerAdded = false;
					// A header row appears when slot 101 is set or the node is collapsed.
					// Otherwise an expanded node's header is added just before its first child
					// that passes shouldIncludeField, so an expanded node with no such child
					// yields no rows.
					if(fullyExpanded || !displayContact.isExpanded()) {
						plotTree.add(displayContact.createView(-1).setBounds(overrideSpanCount, maxIndex));
						headerAdded = true;
					}

					if(displayContact.isExpanded()) {
						Vector children;
						int childCount = GameEngine.sortVector(children = displayContact.children);
						for(int k = 0; k < childCount; k++) {
							SyncEntry entry;
							if(shouldIncludeField(onlyMatchingUnreadMessages, entry = (SyncEntry)children.elementAt(k))) {
								if(!headerAdded) {
									plotTree.add(displayContact.createView(-1).setBounds(overrideSpanCount, maxIndex));
									headerAdded = true;
								}

								plotTree.add(entry.createIterator().setBounds(overrideSpanCount, leselvel));
							}
						}
					}
				}

				ResourceManager.recycleVector(contactData);
				BaseNode unknownContact = null;
				BaseNode matchedContact = null;
				BaseNode specialContact = null;
				BaseNode lockedContact = null;
				// The four special groups are merged across rosters into one proxy each, with ids
				// -4, -1, -2 and -3. Each proxy is built from the group node of the first roster
				// visited, highest index first, that has entries; when LayoutItem.current is set,
				// only that roster counts.
				int numEntries = GameEngine.countEntries();
				while(--numEntries >= 0) {
					ContactRoster contactList = GameEngine.getEntry(numEntries);
					ContactRoster selected;
					if((selected = LayoutItem.current) != null && selected != contactList)
						continue;
					Vector lockedContactList;
					int l;
					if((l = (lockedContactList = contactList.listGroups()).size()) > 0) {
						if(lockedContact == null) {
							lockedContact = new ProxyEntry(contactList.blockedGroup, -4);
						}

						for(; --l >= 0;) {
							lockedContact.addChild(lockedContactList.elementAt(l));
						}
					}

					ResourceManager.recycleVector(lockedContactList);
					Vector unknownContactList;
					if((l = (unknownContactList = contactList.listTransientContacts()).size()) > 0) {
						if(unknownContact == null) {
							unknownContact = new ProxyEntry(contactList.transientGroup, -1);
						}

						for(; --l >= 0;) {
							unknownContact.addChild(unknownContactList.elementAt(l));
						}
					}

					ResourceManager.recycleVector(unknownContactList);
					Vector hiddenContacts;
					if((l = (hiddenContacts = contactList.listHiddenContacts()).size()) > 0) {
						if(matchedContact == null) {
							matchedContact = new ProxyEntry(contactList.miscGroup, -2);
						}

						for(; --l >= 0;) {
							matchedContact.addChild(hiddenContacts.elementAt(l));
						}
					}

					ResourceManager.recycleVector(hiddenContacts);
					Vector specialContactList;
					if((l = (specialContactList = contactList.listJoinedContacts()).size()) > 0) {
						if(specialContact == null) {
							specialContact = new ProxyEntry(contactList.pendingGroup, -3);
						}

						for(; --l >= 0;) {
							specialContact.addChild(specialContactList.elementAt(l));
						}
					}

					ResourceManager.recycleVector(specialContactList);
				}

				// Merged groups are added in the order groups, transient, joined, hidden. Each
				// header carries its child count, and children are listed only when the group is
				// expanded.
				if(lockedContact != null) {
					Vector lockedContactList;
					int len = GameEngine.sortVector(lockedContactList = lockedContact.children);
					plotTree.add(lockedContact.createView(len).setBounds(overrideSpanCount, maxIndex));
					if(lockedContact.isExpanded()) {
						for(int k = 0; k < len; k++) {
							plotTree.add(((SyncEntry)lockedContactList.elementAt(k)).createIterator().setBounds(overrideSpanCount, leselvel));
						}

						ResourceManager.recycleVector(lockedContactList);
					}
				}

				if(unknownContact != null) {
					Vector unknownContactList;
					int len = GameEngine.sortVector(unknownContactList = unknownContact.children);
					plotTree.add(unknownContact.createView(len).setBounds(overrideSpanCount, maxIndex));
					if(unknownContact.isExpanded()) {
						for(int k = 0; k < len; k++) {
							plotTree.add(((SyncEntry)unknownContactList.elementAt(k)).createIterator().setBounds(overrideSpanCount, leselvel));
						}

						ResourceManager.recycleVector(unknownContactList);
					}
				}

				if(specialContact != null) {
					Vector specialContactList;
					int len = GameEngine.sortVector(specialContactList = specialContact.children);
					plotTree.add(specialContact.createView(len).setBounds(overrideSpanCount, maxIndex));
					if(specialContact.isExpanded()) {
						for(int k = 0; k < len; k++) {
							plotTree.add(((SyncEntry)specialContactList.elementAt(k)).createIterator().setBounds(overrideSpanCount, leselvel));
						}

						ResourceManager.recycleVector(specialContactList);
					}
				}

				if(matchedContact != null) {
					Vector hiddenContacts;
					int len = GameEngine.sortVector(hiddenContacts = matchedContact.children);
					plotTree.add(matchedContact.createView(len).setBounds(overrideSpanCount, maxIndex));
					if(matchedContact.isExpanded()) {
						for(int k = 0; k < len; k++) {
							plotTree.add(((SyncEntry)hiddenContacts.elementAt(k)).createIterator().setBounds(overrideSpanCount, leselvel));
						}

						ResourceManager.recycleVector(hiddenContacts);
					}
				}
			} else {
				// the groups of each roster are listed separately
				int leselvel = maxIndex / overrideSpanCount;
				Vector filteredContact;
				// Lists contacts the same way as the merged layout, but with one node per contact
				// and no proxies.
				int displayCount = GameEngine.sortVector(filteredContact = GameEngine.collectForContact(LayoutItem.current));
				boolean fullyExpanded = SlotStore.getBool(101);
				boolean onlyMatchingUnreadMessages = !SlotStore.getBool(98);
				for(int i = 0; i < displayCount; i++) {
					BaseNode displayContact = (BaseNode)filteredContact.elementAt(i);
					boolean headerAdded = false;
					if(fullyExpanded || !displayContact.isExpanded()) {
						plotTree.add(displayContact.createView(-1).setBounds(overrideSpanCount, maxIndex));
						headerAdded = true;
					}

					if(displayContact.isExpanded()) {
						Vector children;
						int childCount = GameEngine.sortVector(children = displayContact.children);
						for(int k = 0; k < childCount; k++) {
							SyncEntry entry;
							if(shouldIncludeField(onlyMatchingUnreadMessages, entry = (SyncEntry)children.elementAt(k))) {
								if(!headerAdded) {
									plotTree.add(displayContact.createView(-1).setBounds(overrideSpanCount, maxIndex));
									headerAdded = true;
								}

								plotTree.add(entry.createIterator().setBounds(overrideSpanCount, leselvel));
							}
						}
					}
				}

				ResourceManager.recycleVector(filteredContact);
				// Four passes over the rosters, from the highest index down, emit group,
				// transient, hidden and joined contacts in that order. Each roster's own group
				// node heads its rows, and a list is sorted only when its rows are actually shown.
				int rosterCount = GameEngine.countEntries();
				int numEntries = rosterCount;
				while(--numEntries >= 0) {
					ContactRoster contactList = GameEngine.getEntry(numEntries);
					ContactRoster selected;
					if((selected = LayoutItem.current) != null && selected != contactList)
						continue;
					BaseNode lockedContact = contactList.blockedGroup;
					Vector lockedContactList;
					int l;
					if((l = (lockedContactList = contactList.listGroups()).size()) > 0) {
						plotTree.add(lockedContact.createView(l).setBounds(overrideSpanCount, maxIndex));
						if(lockedContact.isExpanded()) {
							GameEngine.sortVector(lockedContactList);
							for(int k = 0; k < l; k++) {
								plotTree.add(((SyncEntry)lockedContactList.elementAt(k)).createIterator().setBounds(overrideSpanCount, leselvel));
							}
						}
					}

					ResourceManager.recycleVector(lockedContactList);
				}

				numEntries = rosterCount;
				while(--numEntries >= 0) {
					ContactRoster contactList = GameEngine.getEntry(numEntries);
					ContactRoster selected;
					if((selected = LayoutItem.current) != null && selected != contactList)
						continue;
					BaseNode unknownContact = contactList.transientGroup;
					Vector contactListVector;
					int l;
					if((l = (contactListVector = contactList.listTransientContacts()).size()) > 0) {
						plotTree.add(unknownContact.createView(l).setBounds(overrideSpanCount, maxIndex));
						if(unknownContact.isExpanded()) {
							GameEngine.sortVector(contactListVector);
							for(int k = 0; k < l; k++) {
								plotTree.add(((SyncEntry)contactListVector.elementAt(k)).createIterator().setBounds(overrideSpanCount, leselvel));
							}
						}
					}

					ResourceManager.recycleVector(contactListVector);
				}

				numEntries = rosterCount;
				while(--numEntries >= 0) {
					ContactRoster contactList = GameEngine.getEntry(numEntries);
					ContactRoster selected;
					if((selected = LayoutItem.current) != null && selected != contactList)
						continue;
					BaseNode matchedContact = contactList.miscGroup;
					Vector hiddenContacts;
					int l;
					if((l = (hiddenContacts = contactList.listHiddenContacts()).size()) > 0) {
						plotTree.add(matchedContact.createView(l).setBounds(overrideSpanCount, maxIndex));
						if(matchedContact.isExpanded()) {
							GameEngine.sortVector(hiddenContacts);
							for(int k = 0; k < l; k++) {
								plotTree.add(((SyncEntry)hiddenContacts.elementAt(k)).createIterator().setBounds(overrideSpanCount, leselvel));
							}
						}
					}

					ResourceManager.recycleVector(hiddenContacts);
				}

				numEntries = rosterCount;
				while(--numEntries >= 0) {
					ContactRoster contactList = GameEngine.getEntry(numEntries);
					ContactRoster selected;
					if((selected = LayoutItem.current) != null && selected != contactList)
						continue;
					BaseNode specialContact = contactList.pendingGroup;
					Vector specialContactList;
					int l;
					if((l = (specialContactList = contactList.listJoinedContacts()).size()) > 0) {
						plotTree.add(specialContact.createView(l).setBounds(overrideSpanCount, maxIndex));
						if(specialContact.isExpanded()) {
							GameEngine.sortVector(specialContactList);
							for(int k = 0; k < l; k++) {
								plotTree.add(((SyncEntry)specialContactList.elementAt(k)).createIterator().setBounds(overrideSpanCount, leselvel));
							}
						}
					}

					ResourceManager.recycleVector(specialContactList);
				}
			}
		} else {
			// flat list without groups
			boolean visibleContactsOnly = !SlotStore.getBool(98);
			ContactRoster selected;
			Vector filteredContact;
			if((selected = LayoutItem.current) != null) {
				// listAllContacts is copied so that the later sort and recycleVector act on a new
				// vector instead of the one the roster returned.
				Vector contactList = ResourceManager.obtainVector();
				Vector iterator;
				for(int i = (iterator = selected.listAllContacts()).size(); --i >= 0;) {
					contactList.addElement(iterator.elementAt(i));
				}

				filteredContact = contactList;
			} else {
				filteredContact = GameEngine.collectChildren();
			}

			int displayCount = GameEngine.sortVector(filteredContact);
			for(int i = 0; i < displayCount; i++) {
				SyncEntry contact;
				boolean readChildren;
				// Ignored contacts never show. With slot 98 clear, every other contact shows. With
				// slot 98 set, a contact must also have a timestamp, be a folder, be changed when
				// its store reads children, or be a leaf when its store does not.
				if(!(contact = (SyncEntry)filteredContact.elementAt(i)).isIgnored()
						&& (contact.hasTimestamp() || contact.isFolder() || !contact.isIgnored() && (visibleContactsOnly || (readChildren = contact.store.readChildren()) && contact.changed || !readChildren && contact.isLeaf()))) {
					plotTree.add(contact.createIterator().setBounds(overrideSpanCount, maxIndex / overrideSpanCount));
				}
			}

			ResourceManager.recycleVector(filteredContact);
		}

		// ensureMain runs after all rows are added and before finish.
		LayoutItem.ensureMain();
		return plotTree.finish();
	}

	private static final boolean shouldIncludeField(boolean unreadMessagesOnly, SyncEntry record) {
		// Returns false for ignored, pending, folder, leaf or group records. It also returns false
		// for a record with no timestamp that is unchanged, but only when unreadMessagesOnly is
		// false. Callers pass the negation of slot 98, so an unchanged record without a timestamp
		// is dropped while slot 98 is set but kept while it is clear, unless one of the flags
		// excludes it.
		return (!record.hasTimestamp() && !unreadMessagesOnly && !record.changed) || record.isIgnored() || record.isPending() || record.isFolder() || record.isLeaf() || record.isGroup() ? false : true;
	}

	/** Start-up with accounts: the contact list (command 4) is the first screen. */
	public static final void start() {
		resetPendingChanges();
	}
}
