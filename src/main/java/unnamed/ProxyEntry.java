/*
 * A node that stands in for another BaseNode, copying its label, sort key and collapsed flag and
 * passing owner index and name lookups through to it. The level given at construction decides
 * whether it counts as a container and shifts the kind code it reports. Toggling collapse pushes
 * the new state to same-labelled groups in every roster of a shared slot, then defers to the base
 * class.
 */
package unnamed;

import java.util.Vector;

public final class ProxyEntry
extends BaseNode
{

    /**
     * Offset added to the kind code; values -4 through -1 mark a non-container.
     */
    private int level;
    private BaseNode base;

    public ProxyEntry(BaseNode basenode, int i)
    {
        super(basenode.owner);
        level = i;
        base = basenode;
        // Label and collapsed state are read once here, so later reassignment on the wrapped node
        // does not show through; sortKey is derived from the copied label.
        String s = label = basenode.label;
        sortKey = Utility.toSortKey(s);
        collapsed = basenode.collapsed;
    }

    public ProxyEntry()
    {
        super(null);
        base = null;
    }

    /**
     * Delegates to the wrapped node, as lookupIndex does.
     */
    public final int getOwnerIndex()
    {
        return base.getOwnerIndex();
    }

    public final int lookupIndex(String s)
    {
        return base.lookupIndex(s);
    }

    // Applies the new state to every group with the same label in all rosters
    public final int toggleCollapsed()
    {
        if(collapsed)
        {
            // Each element is cast to ContactRoster; the loop walks rosters from last to first.
            java.util.Vector vector = SlotStore.getVector(1402);
            int k = vector.size();
            for(String s = label; --k >= 0;)
            {
                ContactRoster contactroster = (ContactRoster)vector.elementAt(k);
                for(int j = contactroster.groups.size(); --j >= 0;)
                {
                    BaseNode basenode = contactroster.getGroup(j);
                    if(s.equals(basenode.label))
                        basenode.collapsed = false;
                }

                // The four fixed groups sit outside the groups vector, so each is matched by label
                // separately.
                if(s.equals(contactroster.miscGroup.label))
                    contactroster.miscGroup.collapsed = false;
                if(s.equals(contactroster.pendingGroup.label))
                    contactroster.pendingGroup.collapsed = false;
                if(s.equals(contactroster.blockedGroup.label))
                    contactroster.blockedGroup.collapsed = false;
                if(s.equals(contactroster.transientGroup.label))
                    contactroster.transientGroup.collapsed = false;
            }

        } else
        {
            java.util.Vector vector1 = SlotStore.getVector(1402);
            int l = vector1.size();
            for(String s1 = label; --l >= 0;)
            {
                ContactRoster contactroster1 = (ContactRoster)vector1.elementAt(l);
                for(int i1 = contactroster1.groups.size(); --i1 >= 0;)
                {
                    BaseNode basenode1 = contactroster1.getGroup(i1);
                    if(s1.equals(basenode1.label))
                        basenode1.collapsed = true;
                }

                if(s1.equals(contactroster1.miscGroup.label))
                    contactroster1.miscGroup.collapsed = true;
                if(s1.equals(contactroster1.pendingGroup.label))
                    contactroster1.pendingGroup.collapsed = true;
                if(s1.equals(contactroster1.blockedGroup.label))
                    contactroster1.blockedGroup.collapsed = true;
                if(s1.equals(contactroster1.transientGroup.label))
                    contactroster1.transientGroup.collapsed = true;
            }

        }
        // Runs after the sweep, so the roster groups receive the opposite of this node's flag as
        // it stood on entry.
        return super.toggleCollapsed();
    }

    public final boolean isContainer()
    {
        // Level -2 gives false; level 0 or -5 gives true.
        return level < 0 && level >= -4 ? false : true;
    }

    public final int getKind()
    {
        // Level -1 yields 8323071.
        return level + 8323072;
    }
}
