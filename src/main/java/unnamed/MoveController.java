/*
 * Drives a player-controlled actor on the map from key input. onUpdate turns the first pressed key
 * into a facing and a walk or stop, canEnter decides what happens when the next tile is blocked,
 * and onLeave runs once per finished step to fire a tile script or roll a random fight. The actor
 * fields turned, keyMatched, colliderId and arrivalHandled carry state between these calls.
 * facingLocked lets a blocking sprite be turned toward the actor only once, until no movement key
 * is matched or a step ends.
 */
package unnamed;

public final class MoveController extends MapTrigger
{
  private boolean facingLocked;

  public MoveController(GameMain engine)
  {
    super(engine);
  }

  /**
   * Clears the per-step flags before the base placement. The actor starts with no pending reversal
   * and no saved side-step (colliderId -1). arrivalHandled is true, so onLeave does nothing until
   * a real step, and the map's idle timer restarts.
   */
  public final boolean placeAt(Actor actor)
  {
    actor.turned = false;
    actor.arrivalHandled = true;
    this.owner.map.resetIdleTimer();
    actor.keyMatched = false;
    actor.colliderId = -1;
    return super.placeAt(actor);
  }

  public final void onUpdate(Actor actor)
  {
    // A pending turn reverses the facing instead of reading keys. Directions run 0 to 3, so facing
    // 1 becomes (1 + 2) % 4 = 3.
    if (actor.turned)
    {
      actor.leftSpeed = 1;
      actor.initialType = (byte)((actor.initialType + 2) % 4);
      actor.setType(actor.initialType);
      actor.setVariant((byte)1);
      actor.turned = false;
      return;
    }

    // i keeps the facing from before this update, so a direct reversal can be detected below.
    byte b = KeyInput.firstPressedKey();
    int i = actor.initialType;
    actor.leftSpeed = 1;
    // While Actor.pauseCount is 0, keys 7 and 1 switch to screen 1. Key 0 enqueues a trigger
    // command with 192, but only when sound is on. Both stop the actor and clear keys, so the
    // press is not handled again next update.
    if (((b == 7) || (b == 1)) && (Actor.pauseCount == 0))
    {
      this.owner.switchScreen(1, 0);
      actor.leftSpeed = 0;

      KeyInput.clearKeys();
    }
    else if ((Actor.pauseCount == 0) && (b == 0))
    {
      if (GameData.soundOn)
        this.owner.enqueue(new String[] { "trigger", String.valueOf(192) }, false);		
      actor.leftSpeed = 0;
      KeyInput.clearKeys();
    }
    else if (b == 2)
    {
      // Keys 2, 5, 3 and 4 set facing 0, 1, 2 and 3.
      actor.initialType = 0;
    }
    else if (b == 5)
    {
      actor.initialType = 1;
    }
    else if (b == 3)
    {
      actor.initialType = 2;
    }
    else if (b == 4)
    {
      actor.initialType = 3;
    }
    else if (!actor.keyMatched)
    {
      // With no movement key and no matched key the actor stands, and canEnter may turn a blocking
      // sprite again.
      actor.leftSpeed = 0;
      this.facingLocked = false;
    }
    // While keyMatched is set, a key that points straight back is cancelled: the old facing is
    // restored and the actor stops. For example, i = 2 and a new facing of 0 gives (2 + 2) % 4 =
    // 0.
    if ((actor.keyMatched) && (actor.initialType == (i + 2) % 4))
    {
      actor.keyMatched = false;
      actor.initialType = (byte)i;
      actor.leftSpeed = 0;
      KeyInput.clearKeys();
    }
    // A saved colliderId means canEnter side-stepped. The original facing comes back and the actor
    // keeps walking, so the detour lasts only until this onUpdate.
    if (actor.colliderId >= 0)
    {
      actor.initialType = (byte)actor.colliderId;
      actor.leftSpeed = 1;
      actor.colliderId = -1;
    }
    // leftSpeed 0 shows variant 0 and skips setType. Otherwise the walking variant and the facing
    // are applied, and arrivalHandled is cleared so the next onLeave runs.
    if (actor.leftSpeed == 0)
    {
      actor.setVariant((byte)0);
      return;
    }
    actor.setVariant((byte)1);
    actor.setType(actor.initialType);
    actor.arrivalHandled = false;
  }

  /**
   * actorId below 0 is handled as a blocked tile with no sprite. For the current facing, two tiles
   * on each side must both be free for that side to count. On success the old facing is saved in
   * colliderId for onUpdate to restore, the new facing is applied and true is returned.
   */
  public final boolean canEnter(Actor actor, int actorId)
  {
    int bestDir = -1;
    if (actorId < 0)
    {
      // Try to side-step around the obstacle
      int oppDir = -1;
      int altDir = -1;
      int x = actor.tileX;
      int y = actor.tileY;
      switch (actor.initialType)
      {
      case 0:
        if ((StoreUtil.isFree(actor, x - 1, y)) && (StoreUtil.isFree(actor, x - 1, y - 1)))
          oppDir = 3;
        if ((StoreUtil.isFree(actor, x + 1, y)) && (StoreUtil.isFree(actor, x + 1, y - 1)))
          altDir = 1;
        break;
      case 1:
        if ((StoreUtil.isFree(actor, x, y - 1)) && (StoreUtil.isFree(actor, x + 1, y - 1)))
          oppDir = 0;
        if ((StoreUtil.isFree(actor, x, y + 1)) && (StoreUtil.isFree(actor, x + 1, y + 1)))
          altDir = 2;
        break;
      case 2:
        if ((StoreUtil.isFree(actor, x + 1, y)) && (StoreUtil.isFree(actor, x + 1, y + 1)))
          oppDir = 1;
        if ((StoreUtil.isFree(actor, x - 1, y)) && (StoreUtil.isFree(actor, x - 1, y + 1)))
          altDir = 3;
        break;
      case 3:
        if ((StoreUtil.isFree(actor, x, y + 1)) && (StoreUtil.isFree(actor, x - 1, y + 1)))
          oppDir = 2;
        if ((StoreUtil.isFree(actor, x, y - 1)) && (StoreUtil.isFree(actor, x - 1, y - 1)))
          altDir = 0;
        break;
      default:
      }

      // When both sides are free, Math.max picks the higher direction. Facing 0 with both free
      // gives max(3, 1) = 3, and facing 1 gives max(0, 2) = 2.
      if ((oppDir >= 0) || (altDir >= 0))
        bestDir = (byte)Math.max(oppDir, altDir);
      if (bestDir >= 0)
      {
        actor.colliderId = actor.initialType;
        actor.initialType = (byte)bestDir;
        actor.blocked = false;
        actor.setType((byte)bestDir);
        return true;
      }

    }

    // When blocked by a sprite, or with no free side, the actor stops and keyMatched is cleared.
    // arrivalHandled is set so onLeave fires nothing for this failed step.
    if ((actorId >= 0) || (bestDir < 0))
    {
      actor.keyMatched = false;
      actor.arrivalHandled = true;
      actor.setVariant((byte)0);
    }

    Actor target;
    // A blocking sprite whose data is non-empty is set to face the actor, at (facing + 2) % 4.
    // This happens only while facingLocked is false, so repeated bumps do not set it again each
    // update.
    if ((actorId >= 0) && ((target = this.owner.map.findSprite(actorId)).data != null))
    {
      // Turn the blocking character to face the player
      GameMain engine = this.owner;
      int facing = (actor.initialType + 2) % 4;
      if (!this.facingLocked)
      {
        this.facingLocked = true;
        Actor npc;
        if (((npc = engine.map.findSprite(actorId)).data != null) && (npc.data.length > 0))
          npc.setPendingState(facing);
      }
    }

    // Every blocked case except a successful side-step returns false.
    return false;
  }

  public final void onLeave(Actor actor)
  {
    // arrivalHandled makes this handling run once per step; onUpdate clears it when the actor
    // starts walking.
    if (actor.arrivalHandled)
      return;
    actor.arrivalHandled = true;
    this.facingLocked = false;
    // Find the event script attached to the current tile
    MapView map = this.owner.map;
    // The first TileEvent in zoneData order whose tile pair equals the actor's tileX and tileY
    // supplies the script. If none matches, null is enqueued.
    Object[] script = null;
    if (map.zoneData != null)
    {
      search:
      for (int n = 0; n < map.zoneData.length; n++)
      {
        TileEvent event = (TileEvent)map.zoneData[n];
        for (int t = 0; t < event.tiles.length; t++)
        {
          short[] tile = (short[])event.tiles[t];
          if ((tile[0] == actor.tileX) && (tile[1] == actor.tileY))
          {
            script = event.script;
            break search;
          }
        }
      }
    }
    this.owner.enqueue(script, false);
    // scriptStarted is cleared before runScript, so afterwards it tells whether this step started
    // a script. If one started, pending input and the side-step are dropped and no encounter is
    // rolled.
    this.owner.scriptStarted = false;
    this.owner.runScript();
    if (this.owner.scriptStarted)
    {
      actor.keyMatched = false;
      actor.colliderId = -1;
      KeyInput.clearKeys();
      return;
    }
    // Random encounter check
    MapView mapView;
    // Needs noFight off and scriptData present. idleTimer-- compares the value before
    // decrementing, so a timer of 2 lets the steps at 2, 1 and 0 pass and rolls a fight on the
    // step that reads -1.
    if ((!this.owner.noFight) && ((mapView = this.owner.map).scriptData != null) && (mapView.idleTimer-- < 0))
    {
      mapView.resetIdleTimer();
      int groupCount = 1;
      // A roll below 29 gives one group, 29 to 68 gives two, and 69 or more gives three. That
      // count also picks the row of tileAttributes used as rates.
      int roll = StoreUtil.nextRandom(100);
      if (roll >= 29)
        groupCount = 2;
      if (roll >= 69)
        groupCount = 3;
      // The command holds fight, 1, 1, then an id taken from sprite 0's mid (or scriptData[0] when
      // mid is 0), then the group count, then one id per group.
      String[] region = new String[groupCount + 5];
      region[0] = "fight";
      region[1] = "1";
      region[2] = "1";
      short actorEntry = mapView.findSprite(0).mid;
      if (actorEntry == 0)
        region[3] = String.valueOf(mapView.scriptData[0]);
      else
        region[3] = String.valueOf(actorEntry);
      region[4] = String.valueOf(groupCount);
      byte[] rate = mapView.tileAttributes[(groupCount - 1)];
      for (int k = 0; k < groupCount; k++)
      {
        // Each group draws again and walks the cumulative rates. With rates {30, 70}, a draw of 45
        // passes 30, stops at 100 with m = 1 and takes scriptData[5], because entries sit four
        // apart starting at index 1.
        int i = StoreUtil.nextRandom(100);
        int j = 0;
        for (int m = 0; m < rate.length; m++)
        {
          j += rate[m];
          if (i <= j)
          {
            region[(k + 5)] = String.valueOf(mapView.scriptData[((m << 2) + 1)]);
            break;
          }
        }
      }
      // Keys are cleared so a held key does not act once the fight command is queued.
      KeyInput.clearKeys();
      mapView.screen.enqueue(region, false);
    }
  }
}
