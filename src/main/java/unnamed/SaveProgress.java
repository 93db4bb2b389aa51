/*
 * Keeps purchase state in statics: twenty flags and a limit counter, each saved to a main record
 * plus numbered backups, a verify score and a last value read at startup, and a dialog-driven
 * purchase flow. start sets kind and state 1 and raises the game's blackCount and transitionCount.
 * update must then be called repeatedly and advances one state per finished dialog. It shows
 * offers and confirm prompts, calls startPayment and, when SmsPayment reports a purchase, sets the
 * flag for kind. The flow ends in state 9, which undoes the two counters and returns to idle.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SaveProgress
{
  /**
   * Number of backup copies, giving records kos0 and kos1 and limit0 and limit1.
   */
  private static int retryCount = 2;
  public static int verifyScore;
  public static int lastLimit;
  private static boolean[] flags = new boolean[20];
  private static int limitCounter = 0;

  public static GameMain game = null;
  private static int state = 0;
  private static int kind = -1;
  public static boolean paused = false;

  public static void loadSettings()
  {
    StoreUtil.readUtfRecord("member");
    int v = StoreUtil.readIntRecord("verify");
    // A read of 9999 is treated as no stored value and becomes 0.
    verifyScore = (v != 9999) ? v : 0;
    v = StoreUtil.readIntRecord("last");
    lastLimit = (v != 9999) ? v : 0;
  }

  public static void saveVerify()
  {
    StoreUtil.saveIntRecord(verifyScore, "verify", true);
  }

  // Writes the flags to the primary record and to the numbered backup records
  private static boolean saveFlags()
    throws IOException
  {
    // Each flag becomes one byte through writeBoolean, 20 bytes in all, written first to kos and
    // then to each backup.
    ByteArrayOutputStream bo = new ByteArrayOutputStream(20);
    DataOutputStream dataOut = new DataOutputStream(bo);
    for (int i = 0; i < 20; i++)
    {
      dataOut.writeBoolean(flags[i]);
    }
    byte[] data = bo.toByteArray();
    boolean ok = StoreUtil.saveRecord(data, "kos", true);
    boolean saved = false;
    // Every backup is tried. A first success sets saved and only a later success breaks, which
    // with two backups is the last one anyway. The value returned is the result of the last write
    // made, not of kos.
    for (int i = 0; i < retryCount; i++)
    {
      ok = StoreUtil.saveRecord(data, new StringBuffer().append("kos").append(i).toString(), true);
      if (!(ok & !saved)) {
        if (ok)
          break;
      }
      else {
        saved = true;
      }
    }
    return ok;
  }

  // Reads the flags, falling back to the backup records and restoring the primary one from them
  public static boolean loadFlags()
  {
    boolean ok = true;
    boolean all = false;
    byte[] data = StoreUtil.readRecord("kos");
    // When kos is missing, the first readable backup is used and all is set, so every record is
    // rewritten afterwards. With no copy at all the flags keep their current values and false is
    // returned.
    if (data == null)
    {
      all = true;
      for (int i = 0; i < retryCount; i++)
      {
        data = StoreUtil.readRecord(new StringBuffer().append("kos").append(i).toString());
        if (data != null)
          break;
      }
      if (data == null) {
        return false;
      }
    }
    try
    {
      ByteArrayInputStream bi = new ByteArrayInputStream(data);
      DataInputStream dataIn = new DataInputStream(bi);
      // Reads one flag per byte. A record longer than 20 bytes runs past flags, and the caught
      // exception makes the result false, with the earlier flags already set.
      for (int i = 0; i < data.length; i++)
      {
        flags[i] = dataIn.readBoolean();
      }
    }
    catch (Exception e)
    {
      ok = false;
    }
    // Data that came from a backup is written back to kos and every backup; write errors are
    // ignored.
    if ((data != null) && (all))
    {
      try
      {
        saveFlags();
      }
      catch (IOException e) {
      }
    }
    return ok;
  }

  /**
   * Marks flag idx and saves at once. Returns the saveFlags result, or false on IOException; idx
   * must be within 0 to 19.
   */
  public static boolean setFlag(int idx)
  {
    flags[idx] = true;
    boolean ret = false;
    try
    {
      ret = saveFlags();
    }
    catch (IOException e) {
    }
    return ret;
  }

  public static boolean getFlag(int idx)
  {
    return flags[idx];
  }

  /**
   * Each call saves the new total to limit and its backups straight away.
   */
  public static void addLimitCount(int a)
  {
    limitCounter += a;
    saveLimit();
  }

  /**
   * Uses the same fallback as loadFlags, with 9999 as the missing value: limit, then limit0 and
   * limit1. If nothing is found the counter is 0 and nothing is written. A value found only in a
   * backup is copied back to every record.
   */
  public static void loadLimit()
  {
    boolean all = false;
    int data = StoreUtil.readIntRecord("limit");
    if (data == 9999)
      all = true;
    if (all)
    {
      for (int i = 0; i < retryCount; i++)
      {
        data = StoreUtil.readIntRecord(new StringBuffer().append("limit").append(i).toString());
        if (data != 9999) 
          break;
      }
    }
    if (data == 9999)
    {
      limitCounter = 0;
      return;
    }
    limitCounter = data;
    if (all)
    {
      saveLimit();
    }
  }

  private static void saveLimit()
  {
    // Uses the same backup loop as saveFlags, but the outcome is not returned.
    boolean ok = StoreUtil.saveIntRecord(limitCounter, "limit", true);
    boolean saved = false;
    for (int i = 0; i < retryCount; i++)
    {
      ok = StoreUtil.saveIntRecord(limitCounter, new StringBuffer().append("limit").append(i).toString(), true);
      if (!(ok & !saved)) {
        if (ok)
          break;
      }
      else {
        saved = true;
      }
    }
  }

  /**
   * True only when debugEnabled is set and the counter has reached GameData.timeout, for example
   * timeout 5 and counter 5.
   */
  public static boolean isLimitReached()
  {
    if ((GameData.debugEnabled) && (limitCounter >= GameData.timeout))
      return true;
    return false;
  }

  /**
   * b is not read. Each start raises blackCount and transitionCount by one, and the default branch
   * of update lowers them again when the flow ends.
   */
  public static void start(int a, int b)
  {
    state = 1;
    kind = a;
    paused = false;
    game.blackCount += 1;
    game.transitionCount += 1;
  }

  public static void update()
  {
    if (state <= 0)
      return;
    GameMain game = SaveProgress.game;
    // Each step waits for the current dialog to finish, so one state advances per closed message.
    // In states 3 and 5, choice is read from the dialog that has just closed.
    if (!game.dialog.isDone())
      return;
    switch (state)
    {
    // Kinds 0, 1 and 7 show a label and go to the confirm in state 4. Kinds 2, 3 and 4 show an
    // offer built from string 0, intValues[kind - 2] and a suffix, then go to state 2. Any other
    // kind goes straight to 9.
    case 1:
      switch (kind)
      {
      case 0:
      case 1:
        game.showMessage(-1, 0, GameData.labels[2], null, false);
        state = 4;
        break;
      case 2:
        game.showMessage(-1, 0, new StringBuffer().append(ImageCache.getString(0)).append(GameData.intValues[0]).append(ImageCache.getString(ImageCache.offerSuffixId)).toString(), null, false);
        state = 2;
        break;
      case 3:
        game.showMessage(-1, 0, new StringBuffer().append(ImageCache.getString(0)).append(GameData.intValues[1]).append(ImageCache.getString(ImageCache.offerSuffixId)).toString(), null, false);
        state = 2;
        break;
      case 4:
        game.showMessage(-1, 0, new StringBuffer().append(ImageCache.getString(0)).append(GameData.intValues[2]).append(ImageCache.getString(ImageCache.offerSuffixId)).toString(), null, false);
        state = 2;
        break;
      case 7:
        game.showMessage(-1, 0, GameData.labels[0], null, false);
        state = 4;
        break;
      default:
        state = 9;
      }
      break;
    
    case 2:
      switch (kind)
      {
      case 2:
      case 3:
      case 4:
        game.showMessage(-1, 0, ImageCache.getString(ImageCache.paidPromptId), ImageCache.getString(ImageCache.confirmLabelId), false);
        state = 3;
        break;
      default:
        state = 9;
      }
      break;
    
    // choice 0 counts as accepting. Kinds 2 to 4 then show label 7, 8 or 9 when keyRepeat is set,
    // or label 1 otherwise, and go to state 4. Any other choice ends the flow.
    case 3:
      if (game.choice == 0)
      {
        switch (kind)
        {
        case 2:
          if (GameData.keyRepeat)
            game.showMessage(-1, 0, GameData.labels[7], null, false);
          else
            game.showMessage(-1, 0, GameData.labels[1], null, false);
          state = 4;
          break;
        case 3:
          if (GameData.keyRepeat)
            game.showMessage(-1, 0, GameData.labels[8], null, false);
          else
            game.showMessage(-1, 0, GameData.labels[1], null, false);
          state = 4;
          break;
        case 4:
          if (GameData.keyRepeat)
            game.showMessage(-1, 0, GameData.labels[9], null, false);
          else
            game.showMessage(-1, 0, GameData.labels[1], null, false);
          state = 4;
          break;
        default:
          state = 9;
          break;
        }
        break;
      }
      state = 9;
      break;
    
    // Kinds 0 and 1 ask with the save prompt, 2 to 4 with the paid prompt and 7 with the unlock
    // prompt. Each prompt has a confirm label and waits in state 5; kind 7 falls into the empty 5
    // and 6 cases.
    case 4:
      switch (kind)
      {
      case 0:
      case 1:
        game.showMessage(-1, 0, ImageCache.getString(ImageCache.savePromptId), ImageCache.getString(ImageCache.confirmLabelId), false);
        state = 5;
        break;
      case 2:
      case 3:
      case 4:
        game.showMessage(-1, 0, ImageCache.getString(ImageCache.paidPromptId), ImageCache.getString(ImageCache.confirmLabelId), false);
        state = 5;
        break;
      case 7:
        game.showMessage(-1, 0, ImageCache.getString(ImageCache.unlockPromptId), ImageCache.getString(ImageCache.confirmLabelId), false);
        state = 5;
      case 5:
      case 6:
      }break;
    
    // Accepting starts the payment with id 9 for kinds 0 and 1, 11 for kinds 2 to 4 and 2 for kind
    // 7. State 6 checks the outcome once the dialog is done.
    case 5:
      if (game.choice == 0)
      {
        int id = 0;
        switch (kind)
        {
        case 0:
        case 1:
          id = 9;
          break;
        case 2:
        case 3:
        case 4:
          id = 11;
          break;
        case 7:
          id = 2;
        case 5:
        case 6:
        }game.startPayment(false, 2, id);
        state = 6;
        break;
      }
      state = 9;
      break;
    
    // A purchase goes on to state 7; anything else ends the flow without setting a flag.
    case 6:
      if (SmsPayment.isPurchased())
        state = 7; else
        state = 9;
      break;
    // Kinds 0 to 4 show a success message and set the flag of the same number, which saves it at
    // once. Kind 7 sets paused instead of a flag.
    case 7:
      switch (kind)
      {
      case 0:
      case 1:
        game.showMessage(-1, 0, "\u5b58\u6863\u5f00\u542f", null, true);
        setFlag(kind);
        break;
      case 2:
        game.showMessage(-1, 0, new StringBuffer().append(ImageCache.getString(ImageCache.successPrefixId)).append(GameData.intValues[0]).append(ImageCache.getString(ImageCache.successSuffixId)).toString(), null, false);
        setFlag(kind);
        break;
      case 3:
        game.showMessage(-1, 0, new StringBuffer().append(ImageCache.getString(ImageCache.successPrefixId)).append(GameData.intValues[1]).append(ImageCache.getString(ImageCache.successSuffixId)).toString(), null, false);
        setFlag(kind);
        break;
      case 4:
        game.showMessage(-1, 0, new StringBuffer().append(ImageCache.getString(ImageCache.successPrefixId)).append(GameData.intValues[2]).append(ImageCache.getString(ImageCache.successSuffixId)).toString(), null, false);
        setFlag(kind);
        break;
      case 7:
        paused = true;
      case 5:
      case 6:
      }state = 9;
      break;
    
    // State 9, or any state not listed above, closes the flow. The counters raised in start are
    // lowered and state 0 makes isIdle true again. Kind 2 accepted at every prompt runs through
    // states 1, 2, 3, 4, 5, 6, 7 and 9, then 0.
    default:
      game.blackCount -= 1;
      game.transitionCount -= 1;
      state = 0;
      return;
    }
  }

  public static boolean isIdle()
  {
    if (state <= 0)
      return true;
    return false;
  }

  /**
   * Only changes the value in memory; saveVerify writes it.
   */
  public static void addScore(int s)
  {
    verifyScore += s;
  }
}
