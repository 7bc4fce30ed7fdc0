/*
 * Keeps the contact state in memory: a recent list of up to 10 numbers stored as Long objects,
 * plus friends, strangers and blacklist vectors of QqNumber entries. Every loop is bounded by the
 * public count fields, not by Vector size. A (listId, index) pair addresses an entry, where listId
 * 0 means recent and is resolved through findPosition to its entry in the blacklist, friends or
 * strangers. syncFriends merges a server friend list, and while polling is enabled onTick sends a
 * GETINFO request for one level-0 friend every 40 ticks, which handleResponse writes back through
 * updateEntry and applyEntry. DataStoreUtil persists friends, blacklist and recent under record
 * ids 3, 4 and 6.
 */
import java.util.Vector;

// Manages all four QQ contact categories (recent, friends, strangers,
// blacklist), periodic nick/status refresh, and local persistence.
public final class FriendList implements ResponseListener
{
    /**
     * Each count must change together with its vector. The lookups and collectIndices loop up to
     * these counts, so an addElement or removeElementAt without the matching update hides entries
     * or reads past the end.
     */
    public int recentCount    = 0;
    public int friendCount    = 0;
    public int strangerCount  = 0;
    public int blacklistCount = 0;

    // same QqNumber objects live across multiple lists
    private Vector recentNumbers = new Vector(10);
    /**
     * Friends are capped at 500 by addEntry and insertEntry. The blacklist is capped at 10 by
     * addToBlacklist, and strangers have no cap.
     */
    private Vector friends       = new Vector();
    private Vector strangers     = new Vector();
    private Vector blacklist     = new Vector();

    /**
     * Set by onTick when a scan finds no level-0 friend, which stops further scans. addEntry for a
     * friend, handleResponse and onError clear it.
     */
    private boolean nothingToFetch = false;
    /**
     * Index just after the friend whose fetch was last dispatched. The next scan starts here and
     * then wraps to the front.
     */
    private int     scanCursor   = 0;
    private boolean pollEnabled  = false;
    /**
     * Advances only while polling is enabled.
     */
    private int     tickCount    = 0;

    // category: 1=friends, 2=strangers
    public final boolean addEntry(String uinText, int category)
    {
        QqNumber qq = null;
        switch(category)
        {
            case 1:
                // A full list rejects the number before it is parsed.
                if(friendCount >= 500) return false;
                long uin;
                try
                {
                    uin = Long.parseLong(uinText);
                    // Only the friend case checks the text. Non-numeric text and numbers in this
                    // range return false and add nothing.
                    if(uin >= 202000000L && uin <= 202999999L) return false;
                }
                catch(NumberFormatException nfe) { return false; }

                // The number is not looked up first, so repeating the call adds a second entry for
                // it.
                qq = new QqNumber(uinText);
                friends.addElement(qq);
                friendCount++;
                // Clearing the flag lets the next fetch tick scan again, so the new entry can be
                // picked up.
                nothingToFetch  = false;
            break;

            case 2:
                qq = new QqNumber(uinText);
                // New strangers start at level 10 and are also passed to userInfoForm.showInfo.
                qq.level = 10;
                strangers.addElement(qq);
                KQQMIDlet.userInfoForm.showInfo(uinText,null);
                strangerCount++;
            break;

            default: return false;
        }

        return true;
    }

    /**
     * Adds a caller-built entry as it is, with no parse or range check. Only friends are capped. A
     * blacklist insert here is not saved, unlike addToBlacklist, and the fetch flag is left alone.
     */
    public final boolean insertEntry(QqNumber qq, int listId)
    {
        switch(listId)
        {
            case 1:
                if(friendCount >= 500) return false;
                friends.addElement(qq);
                friendCount++;
            break;

            case 2:
                strangers.addElement(qq);
                strangerCount++;
            break;

            case 3:
                blacklist.addElement(qq);
                blacklistCount++;
            break;

            default: return false;
        }

        return true;
    }

    public final QqNumber removeEntry(String uinText)
    {
        // Non-numeric text leaves uin at 0, and 0 is then searched for like any other number.
        long uin = 0;
        try { uin = Long.parseLong(uinText); }
        catch(NumberFormatException nfe)    {}

        QqNumber removed = null;
        // Only friends and then strangers are searched, and only the first match is removed.
        // Blacklist and recent entries stay. The result is the removed entry, or null if none
        // matched.
        int idx = findIndex(1,uin);         // LIST_FRIENDS
        if(idx >= 0)
        {
            removed = (QqNumber)friends.elementAt(idx);
            friends.removeElementAt(idx);
            friendCount--;
        }
        else
        {
            idx = findIndex(2,uin);         // LIST_STRANGERS
            if(idx >= 0)
            {
                removed = (QqNumber)strangers.elementAt(idx);
                strangers.removeElementAt(idx);
                strangerCount--;
            }
        }

        return removed;
    }

    /**
     * Returns {listId, index} as given by findPosition, or null for non-numeric or unknown text.
     */
    public final int[] lookupPosition(String uinText)
    {
        long uin;
        try { uin = Long.parseLong(uinText); }
        catch(NumberFormatException nfe)    { return null; }

        return findPosition(uin);
    }

    public final int addFriends(String[] uins)
    {
        int uinCount = uins.length;
        // A batch over 500 is refused whole with -1, and nothing is added.
        if(uinCount > 500) return -1;

        int i;
        // The result is always uins.length, even when "0" entries are skipped or addEntry rejects
        // a number. Example: ["0", "12345"] returns 2 while adding at most one friend.
        for(i=0; i<uinCount; i++)
        {
            if(uins[i].equals("0")) continue;
            addEntry(uins[i], 1);
        }

        return i;
    }

    public final int syncFriends(String[] uins, String[] nicks, String[] faces, String[] statuses)
    {
        QqNumber qq = null;
        int count = uins.length;
        // All four arrays must be parallel and no longer than 500. Otherwise -1 is returned and
        // nothing changes.
        if(count > 500 || count != nicks.length || count != faces.length || count != statuses.length)
        {
            return -1;
        }

        // Friends and strangers not known to the message center drop from any positive level to 1.
        // Level 0 stays, so they remain queued for the background fetch.
        for(int i=0; i<friendCount; i++)
        {
            qq = (QqNumber)friends.elementAt(i);
            // Friends whose numbers are below serviceUinLimit also get an item-info request to the
            // ad handler.
            if(qq.uin < AdMsgHandler.serviceUinLimit)
            {
                KQQMIDlet.adMsgHandler.requestItemInfo(qq.uin);
            }

            if(KQQMIDlet.messageCenter.indexOfMessage(qq.uin) < 0 && qq.level > 0)
            {
                qq.level = 1;
            }
        }

        for(int i=0; i<strangerCount; i++)
        {
            qq = (QqNumber)strangers.elementAt(i);
            if(KQQMIDlet.messageCenter.indexOfMessage(qq.uin) < 0 && qq.level > 0)
            {
                qq.level = 1;
            }
        }

        // Friends missing from the server list are kept. The merge only moves numbers out of
        // strangers and adds or updates friends.
        for(int i=0; i<uins.length; i++)
        {
            try
            {
                // A non-numeric number throws here, and the catch below skips that entry.
                int idx = findIndex(2, Long.parseLong(uins[i]));    // LIST_STRANGERS
                if(idx >= 0)
                {
                    // contact moved to friends - drop from strangers
                    removeEntry(uins[i]);
                }

                idx = findIndex(1, Long.parseLong(uins[i]));        // LIST_FRIENDS
                if(idx < 0)
                {
                    // new friend not yet in cache - add from server data
                    qq          = new QqNumber(uins[i]);
                    qq.nick     = DataStoreUtil.urlDecode(nicks[i]);
                    // The level is read from statuses[i] and the face from faces[i], for new
                    // and existing friends alike.
                    qq.level    = Short.parseShort(statuses[i]);
                    qq.face     = Short.parseShort(faces[i]);
                    // insertEntry returns false without notice once the 500 cap is reached, so the
                    // entry is dropped.
                    insertEntry(qq,1);      // LIST_FRIENDS
                }
                else if(idx < friendCount)
                {
                    qq          = (QqNumber)friends.elementAt(idx);
                    qq.nick     = DataStoreUtil.urlDecode(nicks[i]);
                    // A bad number in statuses or faces skips the rest of this entry. An existing
                    // friend keeps the nick already set.
                    qq.level    = Short.parseShort(statuses[i]);
                    qq.face     = Short.parseShort(faces[i]);
                }
            }
            catch(NumberFormatException nfe) {}
        }

        // The list screen is reloaded once, after the whole merge.
        KQQMIDlet.listCanvas.reloadItems();

        // Returns the input length, not the number of friends added or updated.
        return count;
    }

    /**
     * Writes a numeric status into the level of the entry found in any list, with the blacklist
     * checked first. Unknown numbers and non-numeric status text are ignored. Example: "5" sets
     * level 5.
     */
    public final void setStatus(String uinText, String statusText)
    {
        int[] pos    = null;
        QqNumber qq  = null;

        try
        {
            if((pos = lookupPosition(uinText)) == null) return;

            if((qq = getEntry(pos[0],pos[1])) != null)
            {
                qq.level = Short.parseShort(statusText);
            }
        }
        catch(Exception e) {}
    }

    public final long getUin(int listId, int index)
    {
        // A recent slot returns its stored number directly, even when that number is in no other
        // list. An index past recentCount gives 0.
        if(listId == 0)
        {
            if(index < recentCount) return ((Long)recentNumbers.elementAt(index)).longValue();
            return 0;
        }

        QqNumber qq = null;
        if((qq = getEntry(listId,index)) == null) return 0;
        return qq.uin;
    }

    public final String getNick(int listId, int index)
    {
        // A recent index is turned into its real list and index, so the nick comes from the shared
        // entry. A recent number that is in no list gives "".
        if(listId == 0)
        {
            if(index >= recentCount) return "";
            int[] pos = null;
            if((pos = findPosition(((Long)recentNumbers.elementAt(index)).longValue())) == null)
            {
                return "";
            }
        
            listId  = pos[0];
            index   = pos[1];
        }
        
        QqNumber qq = null;
        if((qq = getEntry(listId,index)) != null) return qq.nick;
        return "";
    }

    public final short getLevel(int listId, int index)
    {
        // Resolved like getNick. A missing entry gives 0, which is the same value an unfetched
        // entry holds.
        if(listId == 0)
        {
            if(index >= recentCount) return 0;
            int[] pos = null;
            if((pos = findPosition(((Long)recentNumbers.elementAt(index)).longValue())) == null)
            {
                return 0;
            }

            listId  = pos[0];
            index   = pos[1];
        }

        QqNumber qq = null;
        if((qq = getEntry(listId,index)) != null) return qq.level;
        return 0;
    }

    /**
     * Returns the entry's face. Recent indexes resolve as in getNick.
     */
    public final short getFace(int listId, int index)
    {
        if(listId == 0)
        {
            if(index >= recentCount) return 0;

            int[] pos = null;
            if((pos = findPosition(((Long)recentNumbers.elementAt(index)).longValue())) == null)
            {
                return 0;
            }

            listId  = pos[0];
            index   = pos[1];
        }

        QqNumber qq = null;
        if((qq = getEntry(listId,index)) != null) return qq.face;
        return 0;
    }

    /**
     * Example: 12345 returns its nick when the number is in any list, otherwise "12345".
     */
    public final String getDisplayName(long uin)
    {
        int[] loc = null;
        if((loc = findPosition(uin)) != null)
        {
            return getNick(loc[0],loc[1]);
        }

        // fall back to bare number if contact not in cache
        return new StringBuffer().append("").append(uin).toString();
    }

    /**
     * A found entry returns its face. -1 marks a number in no list.
     */
    public final short getFaceByNumber(long uin)
    {
        int[] loc = null;
        if((loc = findPosition(uin)) != null)
        {
            return getFace(loc[0], loc[1]);
        }

        return -1;
    }

    /**
     * As with getFaceByNumber, -1 marks an unknown number.
     */
    public final short getLevelByNumber(long uin)
    {
        int[] pos = null;
        if((pos = findPosition(uin)) != null)
        {
            return getLevel(pos[0],pos[1]);
        }

        return -1;
    }

    /**
     * Returns the decimal text of the first level-0 friend at or after the cursor, wrapping to the
     * front, and moves the cursor past it so that successive calls rotate. Example: levels [0, 1,
     * 0] with cursor 0 give friend 0 (cursor 1), then friend 2 (cursor 3), then wrap to friend 0.
     */
    private String nextUnfetchedNumber()
    {
        QqNumber qq = null;
        int i       = scanCursor;
        for(; i<friendCount; i++)
        {
            qq = (QqNumber)friends.elementAt(i);
            if(qq.level == 0)   // unfetched contact
            {
                scanCursor = i+1;
                return new StringBuffer().append("").append(qq.uin).toString();
            }
        }

        // The cursor may lie past the end after a friend was removed.
        for(i=0; i<scanCursor && i<friendCount; i++)
        {
            // wrap to beginning of list
            qq = (QqNumber)friends.elementAt(i);
            if(qq.level == 0)   // unfetched contact
            {
                scanCursor = i+1;
                return new StringBuffer().append("").append(qq.uin).toString();
            }
        }

        return null;    // all contacts have been fetched
    }

    public final void enablePolling()
    {
        // tickCount is not reset, so after enabling, the first fetch comes at the next multiple of
        // 40 of the running count.
        pollEnabled = true;
    }

    public final void disablePolling()
    {
        pollEnabled = false;
    }

    public final void onTick()
    {
        if(!pollEnabled) return;
        // Counting only while enabled keeps the 40-tick spacing measured in enabled ticks.
        tickCount++;

        // one contact every 40 ticks
        if(tickCount % 40 != 0 || nothingToFetch) return;

        // A fetch fires on ticks 40, 80, 120 and so on. Dispatching leaves nothingToFetch clear;
        // only an empty scan sets it, which halts polling until something clears it.
        String uinText;
        if((uinText = nextUnfetchedNumber()) != null)
        {
            // dispatch fetch; result comes back to handleResponse
            KQQMIDlet.connectionManager.sendGetInfo(uinText, this);
        }
        else
        {
            nothingToFetch = true;
        }
    }

    /**
     * Non-numeric numbers or faces are dropped silently.
     */
    public final void updateEntry(String uinText, boolean fromFetch, String nick, String face)
    {
        int[] pos = null;
        if((pos = lookupPosition(uinText)) != null)
        {
            try
            {
                // A non-numeric face throws in parseShort and is caught, so nothing is written.
                applyEntry(pos[0],pos[1],fromFetch,nick,Short.parseShort(face));
            }
            catch(Exception e) {}
        }
    }

    /**
     * The face argument is stored in the face field. The level field only moves from 0 to 1
     * here.
     */
    public final void applyEntry(int listId, int index, boolean fromFetch, String nick, short face)
    {
        QqNumber qq = null;
        if((qq = getEntry(listId,index)) != null)
        {
            // A friend still at level 0 is lifted to 1 and always takes the new nick and face. An
            // already fetched friend is updated only when fromFetch is false. Example: a friend at
            // level 5 with fromFetch true stays unchanged, while with false it takes the nick and
            // face and keeps level 5.
            if(listId == 1)     // LIST_FRIENDS
            {
                if(qq.level == 0)
                {
                    qq.level = 1;   // first fetch - lift from unfetched state
                }
                else if(fromFetch)
                {
                    return;         // ignore background-poll result for known contact
                }
            }
            else if(qq.level == 0)
            {
                qq.level = 1;
            }

            qq.nick     = nick;
            qq.face     = face;
        }
    }

    public final void handleResponse(String request, String body)
    {
        String cmd = DataStoreUtil.getParamValue("CMD", body).toUpperCase();
        String res = DataStoreUtil.getParamValue("RES", body);

        // Only a successful GETINFO reply writes back. It passes fromFetch true, so friends that
        // are already fetched keep their data.
        if(cmd.equals("GETINFO") && res.equals("0"))
        {
            // background-poll result - nick and avatar update
            String uin    = DataStoreUtil.getParamValue("UN", body);
            String nick   = DataStoreUtil.getParamValue("NK", body);
            String face   = DataStoreUtil.getParamValue("FC", body); // avatar number
            nick = DataStoreUtil.urlDecode(nick);
            updateEntry(uin,true, nick,face);
        }
        else if(res.equals("20"))
        {
            // RES "20" shows the disconnected screen whatever the command.
            KQQMIDlet.instance.showDisconnected(true);
        }

        // Cleared after every response, whatever its command or result, so the next fetch tick
        // scans again.
        nothingToFetch = false;
    }

    public final void onError(String error)
    {
        nothingToFetch = false;   // release flag so poll can retry on next tick
    }

    // category: 0=recent, 1=friends, 2=strangers, 3=blacklist
    public final int collectIndices(int[] indices, int category, int listMode)
    {
        // The three scratch arrays are sized to friendCount even for other categories. The
        // caller's indices array must hold as many entries as the chosen list's count.
        int[] level10           = null; // level-10 entries
        int level10Count        = 0;
        int[] level30           = null; // level-30 entries
        int level30Count        = 0;
        int[] others            = null; // remaining entries
        int othersCount         = 0;
        int retCount            = 0;
        level10                 = new int[friendCount];
        level30                 = new int[friendCount];
        others                  = new int[friendCount];
        QqNumber qq             = null;
        switch(category)
        {
            case 0:
            {
                // most recent first
                for(int i=recentCount-1; i>=0; i--)
                {
                    indices[retCount++] = i;
                }
            }
            break;

            case 1:
            {
                // skip blacklisted
                for(int i=0; i<friendCount; i++)
                {
                    qq = (QqNumber)friends.elementAt(i);
                    // listMode only affects the friends case. Blacklisted friends are skipped in
                    // every mode.
                    if(isBlacklisted(qq.uin)) continue;
                    // Example: friend levels [30, 1, 10] with listMode 0 give [2, 0] and count 2.
                    // With listMode 1 they give [2, 0, 1].
                    if(qq.level == 10)
                    {
                        level10[level10Count++] = i;
                    }
                    else if(qq.level == 30)
                    {
                        level30[level30Count++] = i;
                    }
                    else if(listMode != 0)
                    {
                        // other entries only included when listMode is non-zero
                        others[othersCount++] = i;
                    }
                }

                // assemble merged list: level 10, then level 30, then remainder
                System.arraycopy(level10,0,indices,0,level10Count);
                retCount = level10Count;
                System.arraycopy(level30,0,indices,retCount,level30Count);
                retCount += level30Count;
                System.arraycopy(others,0,indices,retCount,othersCount);
                retCount += othersCount;
            }
            break;

            case 2:
            {
                // Strangers keep their stored order, and blacklisted ones are skipped.
                for(int i=0; i<strangerCount; i++)
                {
                    qq = (QqNumber)strangers.elementAt(i);
                    if(isBlacklisted(qq.uin)) continue;
                    indices[retCount++] = i;
                }
            }
            break;

            case 3:
            {
                // Every blacklist index is returned in stored order. An unknown category falls
                // through and returns 0.
                for(int i=0; i<blacklistCount; i++)
                {
                    indices[retCount++] = i;
                }
            }
            break;
        }

        return retCount;
    }

    public static void loadFriends()
    {
        // Reads record 3, the id saveFriends writes, then reloads the list screen.
        DataStoreUtil.loadListRecord(3);
        KQQMIDlet.listCanvas.reloadItems();
    }
    
    public final void saveFriends()
    {
        // An empty friend list writes nothing.
        if(friendCount > 0)
        {
            DataStoreUtil.saveListRecord(friends,3);
        }
    }
    
    /**
     * Linear search within the list's count. Returns the first matching index, or -1 when nothing
     * matches or listId is unknown. For recent, the index is into recentNumbers.
     */
    public final int findIndex(int listId, long uin)
    {
        QqNumber qq = null;
        switch(listId)
        {
            case 1:     // friends
            {
                for(int i=0; i<friendCount; i++)
                {
                    qq = (QqNumber)friends.elementAt(i);
                    if(qq.uin == uin) return i;
                }
            }
            break;

            case 2:     // strangers
            {
                for(int i=0; i<strangerCount; i++)
                {
                    qq = (QqNumber)strangers.elementAt(i);
                    if(qq.uin == uin) return i;
                }
            }
            break;

            case 3:     // blacklist
            {
                for(int i=0; i<blacklistCount; i++)
                {
                    qq = (QqNumber)blacklist.elementAt(i);
                    if(qq.uin == uin) return i;
                }
            }
            break;

            case 0:     // recent
            {
                long recentUin  = 0;
                for(int i=0; i<recentCount; i++)
                {
                    recentUin  = ((Long)recentNumbers.elementAt(i)).longValue();
                    if(recentUin == uin) return i;
                }
            }
            break;
        }

        return -1;
    }

    // searches in priority order: blacklist -> friends -> strangers
    public final int[] findPosition(long uin)
    {
        QqNumber qq   = null;
        int[] pos     = null;
        // Checking the blacklist first matters because addToBlacklist keeps the object in its
        // original list, so a blocked friend resolves to the blacklist, not to friends.
        for(int i=0; i<blacklistCount; i++)
        {
            qq = (QqNumber)blacklist.elementAt(i);
            if(qq.uin != uin) continue;
            pos = new int[2];
            pos[0] = 3;
            pos[1] = i;

            return pos;
        }

        for(int i=0; i<friendCount; i++)
        {
            qq = (QqNumber)friends.elementAt(i);
            if(qq.uin != uin) continue;
            pos = new int[2];
            pos[0] = 1;
            pos[1] = i;

            return pos;
        }

        for(int i=0; i<strangerCount; i++)
        {
            qq = (QqNumber)strangers.elementAt(i);
            if(qq.uin != uin) continue;
            pos = new int[2];
            pos[0] = 2;
            pos[1] = i;

            return pos;
        }

        return null;
    }

    /**
     * Recent indexes resolve to their real list first. A negative or out-of-range index and an
     * unknown listId all give null.
     */
    public final QqNumber getEntry(int listId, int index)
    {
        if(listId == 0)
        {
            if(index >= recentCount) return null;
            int[] pos = null;
            if((pos = findPosition(((Long)recentNumbers.elementAt(index)).longValue())) == null)
            {
                return null;
            }

            listId  = pos[0];
            index   = pos[1];
        }

        if(index < 0) return null;
        QqNumber qq = null;
        if((listId == 3) && (index < blacklistCount))
        {
            qq = (QqNumber)blacklist.elementAt(index);
        }
        else if((listId == 1) && (index < friendCount))
        {
            qq = (QqNumber)friends.elementAt(index);
        }
        else if((listId == 2) && (index < strangerCount))
        {
            qq = (QqNumber)strangers.elementAt(index);
        }

        return qq;
    }

    public final void loadBlacklist()
    {
        // Loading is skipped once the blacklist holds any entry.
        if(blacklistCount == 0)
        {
            DataStoreUtil.loadListRecord(4);
        }
    }

    private void saveBlacklist()
    {
        DataStoreUtil.saveListRecord(blacklist,4);
    }

    public final boolean isBlacklisted(long uin)
    {
        if(findIndex(3,uin) < 0) return false;
        return true;
    }

    // listId: 0=recent, 1=friends, 2=strangers, 3=blacklist
    public final int addToBlacklist(int listId, int index)
    {
        int result = 0;     // no such entry
        // The cap is checked before the lookup, so a full blacklist returns -1 even for a number
        // already blocked. Otherwise 0 means no entry at that position and 1 means the number is
        // blocked.
        if(blacklistCount >= 10) result = -1;   // limit reached
        else
        {
            QqNumber qq = null;
            if((qq = getEntry(listId, index)) != null)
            {
                if(isBlacklisted(qq.uin))
                {
                    result = 1;     // already blocked
                }
                else
                {
                    // The level is set on the shared object, so the entry also shows level 20
                    // through friends or strangers. It stays in that list as well.
                    qq.level = 20;
                    blacklist.addElement(qq);
                    blacklistCount++;
                    // Each change to the blacklist is saved at once, under record 4.
                    saveBlacklist();
                    result = 1;
                }
            }
        }

        return result;
    }

    /**
     * Removes the first match and saves. The returned object keeps level 20, also in any other
     * list that holds it.
     */
    public final QqNumber removeFromBlacklist(long uin)
    {
        QqNumber qq = null;
        for(int i=0; i<blacklistCount; i++)
        {
            qq = (QqNumber)blacklist.elementAt(i);
            if(qq.uin == uin)
            {
                blacklist.removeElementAt(i);
                blacklistCount--;
                saveBlacklist();
                return qq;
            }
        }

        return null;
    }
    
    public final synchronized void addRecent(long uin)
    {
        long recentUin                  = 0;
        for(int i=0; i<recentCount; i++)
        {
            recentUin = ((Long)recentNumbers.elementAt(i)).longValue();
            if(recentUin == uin)
            {
                // move to most-recent position at end
                recentNumbers.removeElementAt(i);
                recentCount--;
                break;
            }
        }

        // Removing an existing copy first means a re-added number never evicts. Example: a full
        // list holding n3 and receiving n3 drops to 9 entries, then appends n3. A new number n11
        // instead evicts the oldest entry.
        if(recentCount >= 10)
        {
            // evict oldest entry when at capacity
            recentNumbers.removeElementAt(0);
            recentCount--;
        }

        recentNumbers.addElement(new Long(uin));
        recentCount++;
    }

    /**
     * Removes only the first match, and an absent number changes nothing. addRecent never stores
     * duplicates.
     */
    public final synchronized void removeRecent(long uin)
    {
        long recentUin                  = 0;
        for(int i=0; i<recentCount; i++)
        {
            recentUin = ((Long)recentNumbers.elementAt(i)).longValue();
            if(recentUin == uin)
            {
                recentNumbers.removeElementAt(i);
                recentCount--;
                break;
            }
        }
    }
    
    public final void loadRecent()
    {
        // Loading is skipped once any recent number is held.
        if(recentCount == 0)
        {
            DataStoreUtil.loadListRecord(6);
        }
    }

    public final void saveRecent()
    {
        // An empty recent list writes nothing.
        if(recentCount > 0)
        {
            DataStoreUtil.saveListRecord(recentNumbers,6);
        }
    }

}
