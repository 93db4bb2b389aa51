/*
 * Saves and loads game state and per-slot play time through StoreUtil records. A full save, slot
 * other than -1, stores the session's unit lists, inventory, flags, money, missions and the
 * player's map position under "record" plus the slot number; slot -1 keeps only the units, toggles
 * and money. The play-time clock started by startClock feeds savePlayTimes, whose four longs go
 * into the "time" record. setSession must be called before readRecord or writeRecord, since both
 * read and change the shared GameMain.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class ArchiveManager {
    private static GameMain session           = null;
    // index 0 holds the last used slot, the others the play time of each slot
    private static long[]       playTimes         = new long[4];
    private static int          lastSlot          = 1;
    /**
     * Wall-clock time when startClock ran; elapsed play since then is added to clockOffset when a
     * slot is saved.
     */
    private static long         clockStart;
    private static long         clockOffset;
    private static String[]     playTimeTexts     = new String[4];

    private ArchiveManager() {
    }

    public static void setSession(GameMain s) {
        session = s;
    }

    public static long getPlayTime(int slot) {
        return playTimes[slot];
    }

    public static String getPlayTimeText(int slot) {
        return playTimeTexts[slot];
    }

    public static int getLastSlot() {
        return lastSlot;
    }

    public static void startClock(long offset) {
        clockOffset = offset;
        clockStart = System.currentTimeMillis();
    }

    /**
     * Reads four longs from "time" into playTimes and their texts. If reading fails, the clock
     * restarts from zero; if slot is positive, the clock then resumes from that slot's stored
     * time. With no "time" record, nothing changes and the clock is not restarted.
     */
    public static void loadPlayTimes(int slot) {
        byte[] buf = StoreUtil.readRecord("time");
        if (buf != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(buf);
            DataInputStream dis = new DataInputStream(bais);
            try {
                for (int i = 0; i < playTimes.length; i++) {
                    playTimes[i] = dis.readLong();
                    playTimeTexts[i] = formatPlayTime(playTimes[i]);
                }
            } catch (Exception ex) {
                startClock(0L);
            }
            if (slot > 0) {
                startClock(playTimes[slot]);
            }
        }
    }

    private static void savePlayTimes(int slot) {
        // Stored time is the session time plus the offset the clock started from, e.g.
        // startClock(60000) then saving 30000 ms later stores 90000.
        playTimes[slot] = (System.currentTimeMillis() - clockStart) + clockOffset;
        playTimes[0] = slot;
        playTimeTexts[slot] = formatPlayTime(playTimes[slot]);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            for (int i = 0; i < playTimes.length; i++) {
                // Every entry is written as its absolute value, the slot marker at index 0
                // included.
                playTimes[i] = Math.abs(playTimes[i]);
                dos.writeLong(playTimes[i]);
            }
        } catch (Exception ex) {
        }
        byte[] buf = baos.toByteArray();
        StoreUtil.saveRecord(buf, "time", false);
    }

    /**
     * Returns null on success and a message string on failure; lastSlot changes only on success.
     * The read order must mirror writeRecord field for field.
     */
    public static String readRecord(int slot, DataInputStream dis) {
        try {
            byte[] buf = StoreUtil
                    .readRecord(new StringBuffer().append("record").append(slot).toString());
            if (buf == null || buf.length < 1) {
                return "无效存档";
            }
            dis = new DataInputStream(new ByteArrayInputStream(buf));
            Vector<Unit>[] lists = new Vector[] { session.activePlayers, session.reservePlayers };
            Unit actor;
            for (int i = 0; i < lists.length; i++) {
                int cnt = dis.readInt();
                // Each list is emptied before its units are read, so a failure partway leaves the
                // session holding whatever was read up to that point.
                lists[i].removeAllElements();
                for (int j = 0; j < cnt; j++) {
                    // Each unit is stored as its dataId followed by the unit's own saved fields.
                    actor = new Unit(dis.readInt(), false);
                    actor.load(dis);
                    lists[i].addElement(actor);
                }
            }
            if (slot != -1) {
                ImageCache.loadItemCounts(dis, false);
                ImageCache.restoreToggles(dis, false);
                SlotTable.restore(dis);
                session.money = dis.readInt();
                session.animationName = dis.readUTF();
                session.spriteImage = dis.readInt();
                session.defaultSpeed = dis.readByte();
                session.missions = new Vector<ItemRecord>();
                int cnt = dis.readInt();
                for (int i = 0; i < cnt; i++) {
                    ItemRecord e = new ItemRecord(0, null);
                    e.code = dis.readInt();
                    e.level = dis.readInt();
                    e.label = dis.readUTF();
                    session.missions.addElement(e);
                }
                // These five ints are the map id, tile x, tile y, type code and idle timer that
                // writeRecord stores, read back into the spare fields.
                session.spareCount = dis.readInt();
                session.spareValue = dis.readInt();
                session.spareTotal = dis.readInt();
                session.spareIndex = dis.readInt();
                session.spareLimit = dis.readInt();
                // The scene is rebuilt from the stored map and position before the idle timer is
                // restored on the new map.
                session.loadScene(session.spareCount, session.spareValue, session.spareTotal, session.spareIndex);
                session.switchScreen(4, 0);
                session.map.idleTimer = session.spareLimit;
                // Resumes the play clock from this slot's stored time.
                loadPlayTimes(slot);
            } else {
                // Slot -1 holds only the units, the toggles and the money.
                ImageCache.restoreToggles(dis, false);
                session.money = dis.readInt();
            }
        } catch (Exception e) {
            return "读档失败";
        }
        lastSlot = slot;
        return null;
    }

    /**
     * Refuses to save where the map forbids it or where the player sprite stands on a spawn point;
     * otherwise it builds the whole record in memory and stores it in one call.
     */
    public static String writeRecord(int slot, DataOutputStream dos) {
        Actor o = null;
        o = session.map.findSprite(0);
        if (!session.map.saveAllowed) {
            return "此场景不能";
        }
        // spawnPoints holds x,y pairs, so {3,4,7,8} means tiles (3,4) and (7,8).
        for (int i = 0; i < session.map.spawnPoints.length / 2; i++) {
            if (o.tileX == session.map.spawnPoints[i << 1] && o.tileY == session.map.spawnPoints[(i << 1) + 1]) {
                return "此位置不能";
            }
        }
        // The initial capacity of 10240 bytes is only a starting size; the stream grows as needed.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(10240);
        DataOutputStream dos2 = new DataOutputStream(baos);
        try {
            Vector<Unit>[] lists = new Vector[] { session.activePlayers, session.reservePlayers };
            for (int i = 0; i < lists.length; i++) {
                dos2.writeInt(lists[i].size());
                for (int j = 0; j < lists[i].size(); j++) {
                    Unit actor = (Unit) lists[i].elementAt(j);
                    dos2.writeInt(actor.dataId);
                    actor.save(dos2);
                }
            }
            if (slot != -1) {
                ImageCache.saveItemCounts(dos2);
                ImageCache.saveToggles(dos2, false);
                SlotTable.save(dos2);
                dos2.writeInt(session.money);
                dos2.writeUTF(session.animationName);
                dos2.writeInt(session.spriteImage);
                dos2.writeByte(session.defaultSpeed);
                dos2.writeInt(session.missions.size());
                for (int i = 0; i < session.missions.size(); i++) {
                    ItemRecord e = (ItemRecord) session.missions.elementAt(i);
                    dos2.writeInt(e.code);
                    dos2.writeInt(e.level);
                    dos2.writeUTF(e.label);
                }
                // The map id and sprite position let readRecord rebuild the scene through
                // loadScene.
                dos2.writeInt(session.map.mapId);
                dos2.writeInt(o.tileX);
                dos2.writeInt(o.tileY);
                dos2.writeInt(o.typeCode);
                dos2.writeInt(session.map.idleTimer);
            } else {
                ImageCache.saveToggles(dos2, false);
                dos2.writeInt(session.money);
            }
            byte[] buf = baos.toByteArray();
            // The record name is "record" plus the slot, e.g. "record2" or "record-1".
            boolean isOk = StoreUtil.saveRecord(buf, new StringBuffer().append("record")
                    .append(slot).toString(), false);
            if (!isOk) {
                return "文件错误";
            }
            // Play time and the saved mark are updated only after the record was stored.
            if (slot != -1) {
                savePlayTimes(slot);
                Actor actor = (Actor) null;
                actor = session.map.findSprite(0);
                if (actor != null) {
                    actor.saved = true;
                }
            }
        } catch (Exception e) {
            return "存档失败";
        }
        lastSlot = slot;
        return null;
    }

    /**
     * Writes flags then quests to "opend"; any error is ignored.
     */
    public static void saveSessionState() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(10240);
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            ImageCache.saveFlags(dos);
            ImageCache.saveQuests(dos);
            byte[] buf = baos.toByteArray();
            StoreUtil.saveRecord(buf, "opend", false);
        } catch (Exception e) {
        }
    }

    /**
     * Reads the "opend" record in the order saveSessionState wrote it, and returns quietly if the
     * record is absent or empty.
     */
    public static void loadSessionState() {
        try {
            byte[] buf = StoreUtil.readRecord("opend");
            if (buf == null || buf.length < 1) {
                return;
            }
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));
            ImageCache.loadFlags(dis);
            ImageCache.loadQuests(dis);
        } catch (Exception e) {
        }
    }

    /**
     * Gives hours and minutes without padding: 3723000 ms is 3723 seconds, 62 minutes mod 60 gives
     * 2, hours 1, so "1:2".
     */
    private static String formatPlayTime(long millis) {
        int totalSeconds = (int) (millis / 1000);
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        // Any time under one minute shows as "0:1" rather than "0:0".
        if (minutes == 0 && hours == 0) {
            minutes = 1;
        }
        // The hour count passes through StoreUtil.clamp with 99 before it is shown.
        hours = StoreUtil.clamp(hours, 99);
        return new StringBuffer().append(hours).append(":").append(minutes).toString();
    }
}
