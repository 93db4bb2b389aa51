package unnamed;

public final class ScriptRunner extends MapTrigger {
   public ScriptRunner(GameMain screen) {
      super(screen);
   }

   public final boolean canEnter(Actor actor, int direction) {
      return true;
   }

   public final void onUpdate(Actor actor) {
      while(actor.script != null && !actor.finished) {
         ObjectList queue = actor.script;
         Object entry = queue.entries[queue.start + queue.position];
         queue.position = (queue.position + 1) % queue.entries.length;
         if (queue.position > queue.end - 1) {
            queue.position = 0;
         }

         String[] command = (String[])entry;
         int value;
         if (command[0].equals("wait")) {
            value = Integer.parseInt(command[1]);
            actor.moveDir = 4;
            if (actor.autoMove) {
               actor.setState((byte)0);
            }

            actor.moveSteps = (byte)value;
            return;
         }

         if (!command[0].equals("xmove") && !command[0].equals("xmoveto")) {
            if (command[0].equals("ymove") || command[0].equals("ymoveto")) {
               value = Integer.parseInt(command[1]);
               byte direction;
               if (command[0].equals("ymoveto")) {
                  value -= actor.posY;
               }

               direction = value > 0 ? (byte)2 : (byte)0;
               actor.moveDir = direction;
               actor.setState((byte)1);
               if (actor.autoMove) {
                  actor.turn(actor.moveDir);
               }

               actor.moveSteps = (byte)Math.abs(value);
               return;
            }

            if (command[0].equals("setx") || command[0].equals("sety")) {
               value = Integer.parseInt(command[1]);
               if (command[0].equals("setx")) {
                  actor.slide(value, actor.posY, actor.moveDir);
               } else {
                  actor.slide(actor.posX, value, actor.moveDir);
               }

               return;
            }

            if (command[0].equals("trigger")) {
               value = ImageCache.flipToggle(Integer.parseInt(command[1]));
               Actor.setTriggered(value, false);
            } else if (command[0].equals("cspeed")) {
               value = Integer.parseInt(command[1]);
               actor.moveSpeed = SpeedTable.speedValues[value];
            } else if (command[0].equals("aspeed")) {
               value = Integer.parseInt(command[1]);
               actor.turnSpeed = SpeedTable.speedSteps[value];
            } else if (command[0].equals("turn")) {
               value = Integer.parseInt(command[1]);
               actor.turn((byte)value);
            } else if (command[0].equals("state")) {
               value = Integer.parseInt(command[1]);
               actor.setState((byte)value);
            } else if (command[0].equals("auto")) {
               value = Integer.parseInt(command[1]);
               actor.autoMove = (byte)value == 1;
            } else if (command[0].equals("free")) {
               actor.free = !command[1].equals("0");
            } else if (command[0].equals("pause")) {
               ++Actor.pauseCount;
            } else if (command[0].equals("continue")) {
               --Actor.pauseCount;
            } else if (command[0].equals("action")) {
               actor.act(actor.moveDir);
            } else if (command[0].equals("over")) {
               actor.moveDir = actor.overDir;
               if (actor.autoMove) {
                  actor.setState((byte)0);
               }

               actor.finished = true;
            }
         } else {
            value = Integer.parseInt(command[1]);
            if (command[0].equals("xmoveto")) {
               value -= actor.posX;
            }

            actor.moveDir = value > 0 ? (byte)1 : (byte)3;
            actor.setState((byte)1);
            if (actor.autoMove) {
               actor.turn(actor.moveDir);
            }

            actor.moveSteps = (byte)Math.abs(value);
            return;
         }
      }

   }
}
