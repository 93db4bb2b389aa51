/*
 * Holds the program's loaded resources in static fields and serves them through static getters.
 * Image sheets are read from packaged resource folders and cached by id, with a recency list that
 * decides which sheets are dropped when the cache grows or memory runs low. The class also holds
 * several tables read from caller-supplied streams: object records, toggles, item records with
 * owned counts, tile sets, code and name tables, flags and quests. It also holds a string table
 * and a map grid read from fixed resources. Each table must be loaded before its getters are used.
 * Several save and load pairs write and read matching byte layouts for persisted state.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ImageCache {
   /**
    * Folder chosen by the thousands part of an image id: a thousands part of 1 selects the first
    * entry, and 7 selects the last.
    */
   private static final String[] imageFolders = new String[]{"/sprite/", "/mappic/", "/face/", "/effect/", "/fighter/", "/other/", "/emotion/"};
   /**
    * Maps a CacheKey for an image id to its loaded FrameSheet.
    */
   private static Hashtable imageCache = new Hashtable();
   /**
    * Reusable probe key for the item-count table, so containsKey and remove calls need no
    * allocation; it is never stored as a key itself.
    */
   private static IntKey lookupKey = new IntKey();
   /**
    * Ids of cached sheets from least to most recently used; eviction takes entries from the front.
    */
   private static Vector lruOrder = new Vector();
   /**
    * Reusable probe key for imageCache and lruOrder; stored keys are always fresh CacheKey
    * objects, because this one is overwritten on every lookup.
    */
   private static CacheKey lookupCacheKey = new CacheKey();
   /**
    * Scratch buffer for the ids evicted in one low-memory pass, so at most Screen.depth sheets are
    * dropped per pass.
    */
   private static int[] batchIds = new int[Screen.depth];
   private static Hashtable namedData = new Hashtable();
   private static Hashtable namedInfos = new Hashtable();
   private static ObjectInfo[] objectInfos = null;
   private static KeyedValue[] toggles = null;
   /**
    * Size of itemInfos and of the offset table: the declared item count plus one, so ids up to
    * that count index directly.
    */
   private static int infoCount = 0;
   /**
    * Shared strings referenced by item records; it is needed only while loadItemInfos runs.
    */
   private static String[] stringPool = null;
   private static Item[] itemInfos;
   /**
    * Set of owned item ids: IntKey keys, with the STR_OWNED string as a placeholder value; the
    * counts themselves live on the Item objects.
    */
   private static Hashtable itemCounts = new Hashtable();
   /**
    * Tile sets indexed from 1. In each set, entry 0 is a header of width, height, then values, and
    * the later entries are byte runs.
    */
   public static byte[][][] tileData;
   private static String[] tekStrings;
   /**
    * Indices into the string table returned by getString; STR_OWNED is the one used directly in
    * this class.
    */
   public static int KIND_0 = 0;
   public static int KIND_1 = 1;
   public static int KIND_2 = 2;
   public static int KIND_3 = 3;
   public static int STR_DOUBLED = 4;
   public static int STR_GOT_MONEY = 5;
   public static int STR_GOT_EXP = 6;
   public static int KIND_7 = 7;
   public static int KIND_9 = 9;
   public static int KIND_10 = 10;
   public static int KIND_11 = 11;
   public static int KIND_12 = 12;
   public static int KIND_13 = 13;
   public static int STR_PAUSED = 14;
   public static int STR_PRESS_TO_RESUME = 15;
   public static int STR_AUTO_ATTACK = 16;
   public static int STR_AUTO_FLEE = 17;
   public static int STR_ATTACK = 18;
   public static int STR_MAGIC = 19;
   public static int STR_ITEMS = 20;
   public static int STR_FLEE = 21;
   public static int KIND_22 = 22;
   public static int KIND_23 = 23;
   public static int KIND_24 = 24;
   public static int KIND_25 = 25;
   public static int KIND_26 = 26;
   public static int KIND_27 = 27;
   public static int KIND_28 = 28;
   public static int KIND_29 = 29;
   public static int KIND_30 = 30;
   public static int KIND_31 = 31;
   public static int KIND_32 = 32;
   public static int KIND_33 = 33;
   public static int KIND_34 = 34;
   public static int KIND_35 = 35;
   public static int KIND_36 = 36;
   public static int KIND_37 = 37;
   public static int KIND_38 = 38;
   public static int KIND_39 = 39;
   public static int STR_OWNED = 40;
   public static int KIND_41 = 41;
   public static int KIND_42 = 42;
   public static int KIND_43 = 43;
   public static int KIND_44 = 44;
   public static int KIND_45 = 45;
   public static int KIND_48 = 48;
   public static int KIND_49 = 49;
   public static int MSG_ESCAPED = 50;
   public static int MSG_FLEE_FAILED = 51;
   public static int MSG_RAN_AWAY = 52;
   public static int MSG_VICTORY = 53;
   public static int MSG_DEFEAT = 54;
   public static int STR_LEVEL_UP = 55;
   public static int STR_LEARNED = 56;
   public static int STR_APPEARS = 57;
   public static int MSG_BATTLE_START = 58;
   public static int MSG_BAG_FULL = 59;
   public static int KIND_60 = 60;
   public static int KIND_61 = 61;
   public static int KIND_62 = 62;
   public static int MSG_NO_MP = 63;
   public static int MSG_CANNOT_USE_NOW = 64;
   public static int STR_UNKNOWN_QUEST = 65;
   public static int STR_CHOICE_PROMPT_LANDSCAPE = 66;
   public static int STR_CHOICE_PROMPT_PORTRAIT = 67;
   public static int KIND_68 = 68;
   public static int STR_EMPTY = 69;
   public static int STR_BLANK_SLOT = 70;
   public static int STR_SLOT_1 = 71;
   public static int STR_SLOT_2 = 72;
   public static int STR_SLOT_3 = 73;
   public static int STR_TAB_1 = 74;
   public static int STR_TAB_2 = 75;
   public static int STR_TAB_3 = 76;
   public static int STR_SIDE_1 = 77;
   public static int STR_SIDE_2 = 78;
   public static int STR_SIDE_3 = 79;
   public static int STR_SYSTEM_1 = 80;
   public static int STR_SYSTEM_2 = 81;
   public static int STR_SYSTEM_3 = 82;
   public static int STR_SYSTEM_4 = 83;
   public static int STR_SYSTEM_5 = 84;
   public static int STR_SYSTEM_6 = 85;
   public static int STR_CONFIRM_1 = 86;
   public static int STR_CONFIRM_2 = 87;
   public static int STR_SAVE_SLOT_1 = 88;
   public static int STR_SAVE_SLOT_2 = 89;
   public static int STR_SAVE_SLOT_3 = 90;
   public static int STR_VOLUME_1 = 91;
   public static int STR_VOLUME_2 = 92;
   public static int STR_VOLUME_3 = 93;
   public static int STR_BACK = 94;
   public static int STR_LOCKED = 95;
   public static int STR_PROMPT = 96;
   public static int buyTitleId = 97;
   public static int sellTitleId = 98;
   public static int buyPriceLabelId = 99;
   public static int sellPriceLabelId = 100;
   public static int moneyLabelId = 101;
   public static int MSG_PAY_OK = 102;
   public static int MSG_PAY_FAILED = 103;
   public static int offerSuffixId = 104;
   public static int paidPromptId = 105;
   public static int confirmLabelId = 106;
   public static int savePromptId = 107;
   public static int unlockPromptId = 108;
   public static int successPrefixId = 109;
   public static int successSuffixId = 110;
   public static int MSG_SAVE_DONE = 111;
   /**
    * Interleaved pairs: slot 2i holds the code of entry i and slot 2i+1 its value.
    */
   private static int[] tableCodes;
   private static String[] tableNames;
   /**
    * Interleaved pairs of unsigned bytes: the key at even slots, the mapped value at the following
    * odd slot.
    */
   private static int[] lookupTable;
   public static byte[] mapGrid = null;
   public static int mapWidth;
   public static int mapHeight;
   public static String[] flagNames;
   public static int[] flagLevels;
   public static boolean[] flagStates;
   public static int flagMode;
   public static String[] questNames;
   public static String[][] questData;
   public static boolean[] questStates;
   public static int questMode;

   /**
    * On a miss, the sheet is loaded and its id is appended to the end of lruOrder as the newest
    * entry. A failed load returns null and records nothing.
    */
   public static FrameSheet getImage(int id) {
      lookupCacheKey.id = id;
      if (!hasEntry(lookupCacheKey)) {
         FrameSheet loaded;
         if ((loaded = loadImage(id)) == null) {
            return null;
         } else {
            lruOrder.addElement(new CacheKey(id));
            return loaded;
         }
      } else {
         FrameSheet cached = (FrameSheet)imageCache.get(lookupCacheKey);
         CacheKey key = lookupCacheKey;
         int index;
         // move the entry towards the end of the LRU list
         if (lruOrder.size() > 1 && (index = lruOrder.indexOf(key)) < lruOrder.size() - 2 && index >= 0 && index < lruOrder.size()) {
            CacheKey entry = (CacheKey)lruOrder.elementAt(index);
            lruOrder.removeElementAt(index);
            lruOrder.addElement(entry);
         }

         return cached;
      }
   }

   /**
    * Runs only while more than 200 sheets are cached, and drops the oldest ones from the front of
    * lruOrder. For example, 205 cached sheets give an excess of 4, leaving 201.
    */
   public static void trimCache(boolean force) {
      if (imageCache.size() > 200 || force && imageCache.size() > 200) {
         int excess = imageCache.size() - 200 - 1;

         for(int i = 0; i < excess; ++i) {
            CacheKey oldest;
            // evictImage removes the matching key from lruOrder, so the next pass sees a new first
            // element.
            if ((oldest = (CacheKey)lruOrder.firstElement()) != null) {
               int oldestId = oldest.id;
               evictImage(oldestId);
            }
         }

         System.gc();
      }

   }

   public static boolean isCached(int id) {
      lookupCacheKey.id = id;
      return hasEntry(lookupCacheKey);
   }

   /**
    * The match depends on the id currently set in the probe key, not on the key object's identity.
    */
   private static boolean hasEntry(CacheKey key) {
      if (imageCache.containsKey(key)) {
         return true;
      }

      return false;
   }

   /**
    * Ids at or below zero never load. The loaded sheet is put in imageCache here, but its recency
    * entry is added by getImage.
    */
   private static FrameSheet loadImage(int id) {
      if (id <= 0) {
         return null;
      } else {
         // Trimming runs before the load, so the cache can reach 201 sheets, plus the new one,
         // before the next trim.
         trimCache(false);
         if (StoreUtil.isLowMemory()) {
            // Under memory pressure, evicts up to Screen.depth of the oldest sheets per pass,
            // always sparing the newest, then waits a second. It repeats while memory stays low
            // and more than one sheet remains.
            while (true) {
               int value;
               if ((value = lruOrder.size() - 1) > 0) {
                  int batchSize = value > Screen.depth ? Screen.depth : value;

                  int i;
                  // The ids are copied out first, because each eviction shifts lruOrder and would
                  // change which element sits at a given index.
                  for(i = 0; i < batchSize; ++i) {
                     batchIds[i] = ((CacheKey)lruOrder.elementAt(i)).id;
                  }

                  for(i = 0; i < batchSize; ++i) {
                     evictImage(batchIds[i]);
                  }

                  System.gc();

                  try {
                     Thread.sleep(1000L);
                  } catch (Exception ignored) {
                  }

                  if (StoreUtil.isLowMemory() && imageCache.size() > 1) {
                     continue;
                  }
               }

               // the thousands part of the id selects the folder
               if ((value = id / 1000) > 6000) {
                  throw new RuntimeException();
               }

               try {
                  // For example, id 3025 gives a thousands part of 3, so the sheet is read as
                  // "25.img" from the third folder.
                  String folder = imageFolders[value - 1];
                  StringBuffer fileName;
                  (fileName = new StringBuffer()).append(id - value * 1000).append(".img");
                  StoreUtil.openResource(folder, fileName.toString());
                  // A missing resource yields null and nothing is cached, so a later request tries
                  // the load again.
                  if (StoreUtil.input == null) {
                     return null;
                  }

                  // Each sheet resource starts with its width and height as ints; FrameSheet reads
                  // the rest of the stream.
                  int width = StoreUtil.input.readInt();
                  int height = StoreUtil.input.readInt();
                  FrameSheet image = new FrameSheet(StoreUtil.input, -1, width, height);
                  imageCache.put(new CacheKey(id), image);
                  StoreUtil.closeInput();
                  return image;
               } catch (IOException e) {
                  StoreUtil.closeInput();
                  throw new RuntimeException();
               }
            }
         } else {
            int value;
            if ((value = id / 1000) > 6000) {
               throw new RuntimeException();
            }

            try {
               String folder = imageFolders[value - 1];
               StringBuffer fileName;
               (fileName = new StringBuffer()).append(id - value * 1000).append(".img");
               StoreUtil.openResource(folder, fileName.toString());
               if (StoreUtil.input == null) {
                  return null;
               }

               int width = StoreUtil.input.readInt();
               int height = StoreUtil.input.readInt();
               FrameSheet image = new FrameSheet(StoreUtil.input, -1, width, height);
               imageCache.put(new CacheKey(id), image);
               StoreUtil.closeInput();
               return image;
            } catch (IOException e) {
               StoreUtil.closeInput();
               throw new RuntimeException();
            }
         }
      }
   }

   /**
    * Removes the id from both imageCache and lruOrder, keeping the two in step; an id that is not
    * cached is ignored.
    */
   public static void evictImage(int id) {
      lookupCacheKey.id = id;
      if (hasEntry(lookupCacheKey)) {
         imageCache.remove(lookupCacheKey);
         lruOrder.removeElement(lookupCacheKey);
      }

   }

   /**
    * Drops cached sheets, named entries and the per-level tables. The string table, code tables,
    * flags, quests and map grid are kept.
    */
   public static void clearAll() {
      imageCache.clear();
      lruOrder.removeAllElements();
      System.gc();
      namedData.clear();
      namedInfos.clear();
      stringPool = null;
      itemInfos = null;
      clearObjectInfos();
      clearToggles();
      itemCounts.clear();
      tileData = null;
      System.gc();
   }

   public static ResourceData getNamedData(String name) {
      return (ResourceData)namedData.get(name);
   }

   /**
    * The first value stored under a name wins; later puts with the same name are ignored.
    */
   public static void putNamedData(String name, ResourceData data) {
      if (!namedData.containsKey(name)) {
         namedData.put(name, data);
      }
   }

   public static MapTrigger getNamedInfo(String name) {
      return (MapTrigger)namedInfos.get(name);
   }

   public static void putNamedInfo(String name, MapTrigger info) {
      if (!namedInfos.containsKey(name)) {
         namedInfos.put(name, info);
      }
   }

   public static ObjectInfo getObjectInfo(int index) {
      return objectInfos[index];
   }

   /**
    * The array gets 10% headroom over the record count (50 records give 55 slots) because each
    * record carries its own slot index. Slots without a record stay null. The previous table is
    * cleared even if reading then fails.
    */
   public static void loadObjectInfos(DataInputStream stream) {
      clearObjectInfos();

      try {
         int count = stream.readInt();
         objectInfos = new ObjectInfo[count + count / 10];

         for(int i = 0; i < count; ++i) {
            int index = stream.readInt();
            String name = StoreUtil.readString(stream);
            int[] ints = StoreUtil.readIntArrayText(stream);
            short[] shortsA = StoreUtil.readShortArrayText(stream);
            short[] shortsB = StoreUtil.readShortArrayText(stream);
            short[] shortsC = StoreUtil.readShortArrayText(stream);
            objectInfos[index] = new ObjectInfo(name, ints, shortsA, shortsB, shortsC);
         }

      } catch (IOException e) {
         throw new RuntimeException();
      }
   }

   private static void clearObjectInfos() {
      if (objectInfos == null) {
         return;
      } else {
         for(int i = 0; i < objectInfos.length; ++i) {
            objectInfos[i] = null;
         }

         objectInfos = null;
         System.gc();
      }
   }

   /**
    * Same layout idea as loadObjectInfos. Each record holds a slot index, the current state
    * (flagA), a repeatable marker (flagB) and the data that flipToggle returns.
    */
   public static void loadToggles(DataInputStream stream) {
      clearToggles();

      try {
         int count = stream.readInt();
         toggles = new KeyedValue[count + count / 10];

         for(int i = 0; i < count; ++i) {
            int index = stream.readInt();
            boolean flagA = stream.readBoolean();
            boolean flagB = stream.readBoolean();
            Object[] fields = StoreUtil.readFields(stream);
            toggles[index] = new KeyedValue(index, flagA, flagB, fields);
         }

      } catch (IOException e) {
         throw new RuntimeException();
      }
   }

   private static void clearToggles() {
      if (toggles == null) {
         return;
      } else {
         for(int i = 0; i < toggles.length; ++i) {
            toggles[i] = null;
         }

         toggles = null;
         System.gc();
      }
   }

   /**
    * Writes the array length, then one boolean for each non-null slot. Passing empty writes only a
    * zero count.
    */
   public static void saveToggles(DataOutputStream stream, boolean empty) throws IOException {
      if (empty) {
         stream.writeInt(0);
      } else {
         stream.writeInt(toggles.length);

         for(int i = 0; i < toggles.length; ++i) {
            KeyedValue toggle;
            if ((toggle = toggles[i]) != null) {
               stream.writeBoolean(toggle.flagA);
            }
         }

      }
   }

   /**
    * Reads one boolean for each non-null slot below the saved count, mirroring saveToggles, so the
    * stream stays aligned only if the same slots are occupied. Unless lenient, the saved length
    * must equal the current one. A zero count reads nothing.
    */
   public static void restoreToggles(DataInputStream stream, boolean lenient) throws IOException {
      System.gc();
      int count = stream.readInt();
      if (!lenient && count != toggles.length) {
         throw new RuntimeException();
      } else {
         for(int i = 0; i < count; ++i) {
            if (toggles[i] != null) {
               toggles[i].flagA = stream.readBoolean();
            }
         }

         System.gc();
      }
   }

   /**
    * A toggle without flagB fires once: the first call sets it and returns its data, and later
    * calls return null. A toggle with flagB inverts on each call and always returns its data. An
    * empty slot throws.
    */
   public static Object[] flipToggle(int index) {
      KeyedValue toggle;
      if ((toggle = toggles[index]) != null) {
         if (!toggle.flagB && toggle.flagA) {
            return null;
         } else {
            KeyedValue target;
            boolean newState;
            if (!toggle.flagB) {
               target = toggle;
               newState = true;
            } else {
               target = toggle;
               newState = !toggle.flagA;
            }

            target.flagA = newState;
            return toggle.data;
         }
      } else {
         throw new RuntimeException();
      }
   }

   public static boolean isToggled(int index) {
      KeyedValue toggle;
      if ((toggle = toggles[index]) != null) {
         return toggle.flagA;
      } else {
         throw new RuntimeException();
      }
   }

   /**
    * Stream layout: the highest item id, a string pool, a table of (id, offset) pairs, then a blob
    * of item records. Each record is read by rewinding the blob and skipping to its offset. Ids
    * without an offset keep -1 and get no Item.
    */
   public static void loadItemInfos(DataInputStream stream) {
      try {
         int count = stream.readInt();
         int[] offsets = new int[infoCount = count + 1];
         itemInfos = new Item[infoCount];

         int i;
         for(i = 0; i < infoCount; ++i) {
            offsets[i] = -1;
         }

         count = stream.readInt();
         stringPool = new String[count];

         for(i = 0; i < count; ++i) {
            stringPool[i] = stream.readUTF();
         }

         count = stream.readInt();

         for(i = 0; i < count; ++i) {
            short index = stream.readShort();
            int offset = stream.readInt();
            offsets[index] = offset;
         }

         count = stream.readInt();
         byte[] data = new byte[count];
         stream.readFully(data);
         ResettableStream resettable = new ResettableStream(data);
         DataInputStream itemStream = new DataInputStream(resettable);
         // The source stream is closed once the blob is copied, because the records are parsed
         // from the in-memory copy.
         stream.close();
         System.gc();

         for(int j = 0; j < infoCount; ++j) {
            if ((i = offsets[j]) >= 0) {
               itemStream.reset();
               itemStream.skip(i);
               Item item;
               if ((item = readItemInfo(itemStream)) != null) {
                  // The slot comes from the id inside the record, not from the offset table's
                  // index.
                  itemInfos[item.id] = item;
               }
            }
         }

         // Items keep references to the strings they use, so the pool can be released after
         // parsing.
         stringPool = null;
         System.gc();
      } catch (Exception e) {
         throw new RuntimeException();
      }
   }

   /**
    * Record layout: id, type (stored as a short but kept as a byte), two string-pool indices where
    * -1 means none, one extra short, then two short lists each prefixed by its length. A
    * non-positive length leaves the list null.
    */
   private static Item readItemInfo(DataInputStream stream) throws IOException {
      short id = stream.readShort();
      byte type = (byte)stream.readShort();
      String first = null;
      String second = null;
      short value;
      if ((value = stream.readShort()) != -1) {
         first = stringPool[value];
      }

      if ((value = stream.readShort()) != -1) {
         second = stringPool[value];
      }

      int extra = stream.readShort();
      value = stream.readShort();
      short[] listA = null;
      if (value > 0) {
         listA = new short[value];

         for(int i = 0; i < value; ++i) {
            listA[i] = stream.readShort();
         }
      }

      value = stream.readShort();
      short[] listB = null;
      if (value > 0) {
         listB = new short[value];

         for(int i = 0; i < value; ++i) {
            listB[i] = stream.readShort();
         }
      }

      return new Item(id, type, first, second, (short)extra, listA, listB);
   }

   /**
    * Any failure, such as an out-of-range id or a table that has not been loaded, gives null
    * instead of an exception.
    */
   public static Item getItemInfo(int id) {
      try {
         return itemInfos[id];
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Ids of zero or below are skipped; the others are looked up and appended in order.
    */
   public static void addItemInfos(short[] ids, Vector target) {
      for(int i = 0; i < ids.length; ++i) {
         if (ids[i] > 0) {
            target.addElement(getItemInfo(ids[i]));
         }
      }

   }

   /**
    * The first positive add for an id that is not yet owned resets the item's count and level
    * before adding. If the count falls below 1 it is clamped to 0 and the id leaves the owned set.
    * For example, a count of 3 plus -5 gives -2, which becomes 0 and is removed.
    */
   public static void addItemCount(int id, int amount) {
      lookupKey.value = id;
      Item item = getItemInfo(id);
      if (!itemCounts.containsKey(lookupKey) && amount > 0) {
         item.count = 0;
         item.level = 0;
         Hashtable counts = itemCounts;
         // A new key is allocated for storage, because lookupKey is overwritten on every call.
         IntKey key = new IntKey(id);
         int stringIndex = STR_OWNED;
         String label = tekStrings[stringIndex];
         counts.put(key, label);
      }

      item.count += amount;
      if (item.count < 1) {
         item.count = 0;
         itemCounts.remove(lookupKey);
      }

   }

   /**
    * True only when the id is owned and its count is at least the amount.
    */
   public static boolean hasItemCount(int id, int amount) {
      lookupKey.value = id;
      Item item;
      if (itemCounts.containsKey(lookupKey) && (item = getItemInfo(id)).count >= amount) {
         return true;
      }

      return false;
   }

   /**
    * Replaces the target's contents with the owned items. A null types array keeps every owned
    * item; otherwise an item is kept when its type matches any listed type. The order follows
    * Hashtable enumeration.
    */
   public static void collectItems(short[] types, Vector target) {
      target.removeAllElements();
      Enumeration keys = itemCounts.keys();

      while(keys.hasMoreElements()) {
         IntKey key;
         Item item = getItemInfo((key = (IntKey)keys.nextElement()).value);
         if (types != null) {
            for(int i = 0; i < types.length; ++i) {
               if (item.type == types[i]) {
                  target.addElement(item);
                  break;
               }
            }
         } else {
            target.addElement(item);
         }
      }

   }

   /**
    * Layout: infoCount, then the number of owned items, then an int id and one byte each for count
    * and level. Only the low eight bits of count and level are written.
    */
   public static void saveItemCounts(DataOutputStream stream) throws IOException {
      stream.writeInt(infoCount);
      stream.writeInt(itemCounts.size());
      Enumeration keys = itemCounts.keys();

      while(keys.hasMoreElements()) {
         Item item = getItemInfo(((IntKey)keys.nextElement()).value);
         stream.writeInt(item.id);
         stream.writeByte(item.count);
         stream.writeByte(item.level);
      }

   }

   /**
    * Unless lenient, the saved infoCount must equal the current one. The owned set is rebuilt from
    * scratch, and any failure surfaces as a RuntimeException.
    */
   public static void loadItemCounts(DataInputStream stream, boolean lenient) {
      System.gc();

      try {
         int count = stream.readInt();
         if (!lenient && count != infoCount) {
            throw new RuntimeException();
         }

         count = stream.readInt();
         itemCounts.clear();

         for(int i = 0; i < count; ++i) {
            Item item;
            (item = getItemInfo(stream.readInt())).count = stream.readByte();
            item.level = stream.readByte();
            Hashtable counts = itemCounts;
            IntKey key = new IntKey(item.id);
            int stringIndex = STR_OWNED;
            String label = tekStrings[stringIndex];
            counts.put(key, label);
         }
      } catch (Exception e) {
         throw new RuntimeException();
      }

      System.gc();
   }

   /**
    * Skips a leading short and a list of byte pairs, then reads the tile sets into slots 1 to n,
    * leaving slot 0 empty. Each set is a count of entries, each prefixed by its length; a
    * non-positive length leaves the entry null.
    */
   public static void loadTileData(DataInputStream stream) {
      tileData = null;
      System.gc();

      try {
         stream.readShort();
         int count = stream.readShort();

         int i;
         for(i = 0; i < count; ++i) {
            stream.readByte();
            stream.readByte();
         }

         count = stream.readShort();
         tileData = new byte[count + 1][][];

         byte[][] entries;
         for(i = 1; i < tileData.length; ++i) {
            entries = new byte[stream.readShort()][];

            for(int j = 0; j < entries.length; ++j) {
               short length;
               if ((length = stream.readShort()) > 0) {
                  entries[j] = new byte[length];

                  for(int k = 0; k < entries[j].length; ++k) {
                     entries[j][k] = stream.readByte();
                  }
               }
            }

            tileData[i] = entries;
         }

      } catch (Exception e) {
         throw new RuntimeException();
      }
   }

   public static void releaseTileData() {
      tileData = null;
      System.gc();
   }

   public static int getTileWidth(int index) {
      return tileData[index][0][0];
   }

   public static int getTileHeight(int index) {
      return tileData[index][0][1];
   }

   /**
    * The header entry begins with width and height, so the number of values is its length minus 2.
    */
   public static int getTileCount(int index) {
      return tileData[index][0].length - 2;
   }

   public static int getTileValue(int index, int position) {
      return tileData[index][0][position + 2];
   }

   /**
    * Positions are zero-based over the entries after the header, hence the +1. A one-byte entry
    * names another position: for example, an entry {1} at slot 3 returns slot 2. Only one level of
    * such reference is followed.
    */
   public static byte[] getTileBytes(int index, int position) {
      byte[][] entries;
      byte[] entry;
      if ((entry = (entries = tileData[index])[position + 1]) == null) {
         return null;
      } else {
         // a single byte refers to another entry
         return entry.length == 1 ? entries[entry[0] + 1] : entry;
      }
   }

   public static FrameSheet getMapImage(int id) {
      return getImage(id + 4000);
   }

   /**
    * The resource holds a count followed by that many UTF strings.
    */
   public static void loadStrings() {
      try {
         StoreUtil.openResource("/", "tek.bin");
         int count = StoreUtil.input.readInt();
         tekStrings = new String[count];

         for(int i = 0; i < count; ++i) {
            tekStrings[i] = StoreUtil.input.readUTF();
         }

         StoreUtil.closeInput();
      } catch (Throwable t) {
         // The original Throwable is rethrown unchanged, without being wrapped.
         throw sneakyThrow(t);
      }
   }

   public static String getString(int index) {
      return tekStrings[index];
   }

   /**
    * Reads four sections in order: code pairs with names, byte lookup pairs, flags with levels,
    * and quests with three text fields each. Flag and quest states start false and their modes
    * start at 0. A failure is swallowed, leaving whatever was read so far.
    */
   public static void loadTables(DataInputStream stream) {
      try {
         DataInputStream input = stream;
         int count;
         tableCodes = new int[(count = stream.readUnsignedByte()) << 1];
         tableNames = new String[count];

         int i;
         for(i = 0; i < count; ++i) {
            tableCodes[i << 1] = input.readUnsignedShort();
            tableCodes[(i << 1) + 1] = input.readUnsignedShort();
            tableNames[i] = input.readUTF();
         }

         count = input.readUnsignedByte();
         lookupTable = new int[count << 1];

         for(i = 0; i < count; ++i) {
            lookupTable[i << 1] = input.readUnsignedByte();
            lookupTable[(i << 1) + 1] = input.readUnsignedByte();
         }

         input = stream;
         flagNames = new String[count = stream.readUnsignedByte()];
         flagStates = new boolean[count];
         flagLevels = new int[count];
         flagMode = 0;

         for(i = 0; i < count; ++i) {
            flagNames[i] = input.readUTF();
            flagLevels[i] = input.readUnsignedByte();
            flagStates[i] = false;
         }

         input = stream;
         // With no quests, the previous quest arrays are kept unchanged.
         if ((count = stream.readUnsignedByte()) > 0) {
            questNames = new String[count];
            // Each row has four slots, but only the first three are filled from the stream; the
            // last stays null.
            questData = new String[count][3 + 1];
            questStates = new boolean[count];
            questMode = 0;

            for(i = 0; i < count; ++i) {
               questNames[i] = input.readUTF();
               questStates[i] = false;

               for(int j = 0; j < 3; ++j) {
                  questData[i][j] = input.readUTF();
               }
            }
         }
      } catch (Exception e) {
      }
   }

   /**
    * The resource holds width and height as ints and one skipped byte, then width times height
    * bytes. Read errors are swallowed, but the input is still closed.
    */
   public static void loadMapGrid() {
      StoreUtil.openResource("/mapdata/", "97.map");

      try {
         mapWidth = StoreUtil.input.readInt();
         mapHeight = StoreUtil.input.readInt();
         StoreUtil.input.readByte();
         mapGrid = new byte[mapWidth * mapHeight];
         StoreUtil.input.readFully(mapGrid, 0, mapGrid.length);
      } catch (Exception e) {
      }

      StoreUtil.closeInput();
      System.gc();
   }

   /**
    * Linear scan in which the first matching key wins. Stored values are unsigned bytes from 0 to
    * 255, so -1 can only mean the key is absent.
    */
   public static int findMappedValue(int key) {
      int pairs = lookupTable.length / 2;

      for(int i = 0; i < pairs; ++i) {
         if (lookupTable[i << 1] == key) {
            return lookupTable[(i << 1) + 1];
         }
      }

      return -1;
   }

   /**
    * Entry i is stored at slots 2i and 2i+1, so index 2 reads slots 4 and 5.
    */
   public static int getTableCode(int index) {
      return tableCodes[index << 1];
   }

   public static int getTableValue(int index) {
      return tableCodes[(index << 1) + 1];
   }

   public static String getTableName(int index) {
      return tableNames[index];
   }

   /**
    * Reads the mode byte, then one boolean per flag. The flag count comes from loadTables, so that
    * must run first and match the saved layout.
    */
   public static void loadFlags(DataInputStream stream) throws IOException {
      flagMode = stream.readUnsignedByte();

      for(int i = 0; i < flagNames.length; ++i) {
         flagStates[i] = stream.readBoolean();
      }

   }

   public static void saveFlags(DataOutputStream stream) throws IOException {
      stream.writeByte(flagMode);

      for(int i = 0; i < flagNames.length; ++i) {
         stream.writeBoolean(flagStates[i]);
      }

   }

   /**
    * Same layout as loadFlags, and it needs questNames from loadTables.
    */
   public static void loadQuests(DataInputStream stream) throws IOException {
      questMode = stream.readUnsignedByte();

      for(int i = 0; i < questNames.length; ++i) {
         questStates[i] = stream.readBoolean();
      }

   }

   public static void saveQuests(DataOutputStream stream) throws IOException {
      stream.writeByte(questMode);

      for(int i = 0; i < questNames.length; ++i) {
         stream.writeBoolean(questStates[i]);
      }

   }

   /**
    * The generic cast is erased, so a checked exception escapes without being declared; the return
    * type lets callers write it after throw.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
