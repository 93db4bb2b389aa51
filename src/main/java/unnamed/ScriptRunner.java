/*
 * Runs a movement script for an actor. Each onUpdate pops String[] commands from the actor's
 * relateExit queue and applies them at once, until a command that takes time (wait or a move)
 * returns, or until "over" marks the actor activated and ends the loop. The queue wraps, so a
 * script without "over" repeats.
 */
package unnamed;

public final class ScriptRunner extends MapTrigger {
   public ScriptRunner(GameMain screen) {
      super(screen);
   }

   public final boolean canEnter(Actor actor, int actorId) {
      return true;
   }

   public final void onUpdate(Actor actor) {
      while(actor.relateExit != null && !actor.activated) {
         ObjectList queue = actor.relateExit;
         // position is relative to start and wraps to 0 once it passes end - 1; with end 3 the
         // commands run 0, 1, 2, 0.
         Object entry = queue.entries[queue.start + queue.position];
         queue.position = (queue.position + 1) % queue.entries.length;
         if (queue.position > queue.end - 1) {
            queue.position = 0;
         }

         String[] command = (String[])entry;
         int value;
         // wait n sets the idle state, stores n in leftSpeed and yields until the next update.
         if (command[0].equals("wait")) {
            value = Integer.parseInt(command[1]);
            actor.initialType = 4;
            if (actor.enabled) {
               actor.setVariant((byte)0);
            }

            actor.leftSpeed = (byte)value;
            return;
         }

         if (!command[0].equals("xmove") && !command[0].equals("xmoveto")) {
            // ymove gives a relative distance and ymoveto an absolute tile that is converted into
            // one. For example, ymoveto 5 from tileY 8 gives -3, direction 0 and leftSpeed 3.
            if (command[0].equals("ymove") || command[0].equals("ymoveto")) {
               value = Integer.parseInt(command[1]);
               byte direction;
               if (command[0].equals("ymoveto")) {
                  value -= actor.tileY;
               }

               direction = value > 0 ? (byte)2 : (byte)0;
               actor.initialType = direction;
               actor.setVariant((byte)1);
               if (actor.enabled) {
                  actor.setType(actor.initialType);
               }

               actor.leftSpeed = (byte)Math.abs(value);
               return;
            }

            if (command[0].equals("setx") || command[0].equals("sety")) {
               value = Integer.parseInt(command[1]);
               if (command[0].equals("setx")) {
                  actor.moveTo(value, actor.tileY, actor.initialType);
               } else {
                  actor.moveTo(actor.tileX, value, actor.initialType);
               }

               return;
            }

            // The remaining commands take effect immediately, and the loop continues with the next
            // one.
            if (command[0].equals("trigger")) {
               this.owner.enqueue(ImageCache.flipToggle(Integer.parseInt(command[1])), false);
            } else if (command[0].equals("cspeed")) {
               value = Integer.parseInt(command[1]);
               actor.speedIndex = SpeedTable.speedValues[value];
            } else if (command[0].equals("aspeed")) {
               value = Integer.parseInt(command[1]);
               actor.stepSize = SpeedTable.speedSteps[value];
            } else if (command[0].equals("turn")) {
               value = Integer.parseInt(command[1]);
               actor.setType((byte)value);
            } else if (command[0].equals("state")) {
               value = Integer.parseInt(command[1]);
               actor.setVariant((byte)value);
            } else if (command[0].equals("auto")) {
               value = Integer.parseInt(command[1]);
               actor.enabled = (byte)value == 1;
            } else if (command[0].equals("free")) {
               // free 0 keeps collision; any other argument ignores it.
               actor.ignoreCollision = !command[1].equals("0");
            } else if (command[0].equals("pause")) {
               // pause and continue adjust a counter shared by every Actor, so each pause needs a
               // matching continue.
               ++Actor.pauseCount;
            } else if (command[0].equals("continue")) {
               --Actor.pauseCount;
            } else if (command[0].equals("action")) {
               actor.setPendingState(actor.initialType);
            } else if (command[0].equals("over")) {
               actor.initialType = actor.endEnter;
               if (actor.enabled) {
                  actor.setVariant((byte)0);
               }

               actor.activated = true;
            }
         } else {
            // For xmove and xmoveto, positive distances use direction 1 and all others direction
            // 3.
            value = Integer.parseInt(command[1]);
            if (command[0].equals("xmoveto")) {
               value -= actor.tileX;
            }

            actor.initialType = value > 0 ? (byte)1 : (byte)3;
            actor.setVariant((byte)1);
            if (actor.enabled) {
               actor.setType(actor.initialType);
            }

            actor.leftSpeed = (byte)Math.abs(value);
            return;
         }
      }

   }
}
