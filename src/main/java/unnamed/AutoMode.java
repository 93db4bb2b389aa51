/*
 * Random wandering for an actor: each update switches between a rest and a walk. A rest uses type
 * 4, variant 0 and a doubled random length. A walk takes a random type from nextRandom(4) and a
 * length one more than a random value, cut so the actor stays within range tiles of its start.
 */
package unnamed;

public final class AutoMode extends MapTrigger
{
    public AutoMode( final GameMain g ) {
        super( g );
    }
    
    public final void onUpdate( final Actor actor ) {
        // The mode toggles: after a rest (type 4) a random type follows, and after any walk the
        // next update rests.
        actor.initialType = (byte)((actor.initialType == 4) ? StoreUtil.nextRandom(4) : 4);
        actor.moving = true;
        actor.leftSpeed = (byte)(StoreUtil.nextRandom(4) + 1);
        if (actor.initialType == 4) {
            actor.leftSpeed <<= 1;
            actor.setVariant((byte)0);
            return;
        }
        actor.setType(actor.initialType);
        int sign;
        int remaining;
        // Types 1 and 3 move along columns (1 forward, 3 back), and types 0 and 2 along rows (0
        // back, 2 forward). For example, type 1 at col 8 with leftSpeed 3, startX 5 and range 4
        // gives remaining 4 - |8+3-5| = -2, which cuts leftSpeed to 1.
        if (actor.initialType == 1 || actor.initialType == 3) {
            sign = ((actor.initialType == 1) ? 1 : -1);
            remaining = actor.range - Math.abs(actor.col + sign * actor.leftSpeed - actor.startX);
        }
        else {
            sign = ((actor.initialType == 0) ? -1 : 1);
            remaining = actor.range - Math.abs(actor.row + sign * actor.leftSpeed - actor.startY);
        }
        // shorten the walk so it stays within range of the home tile
        if (remaining < 0) {
            actor.leftSpeed += remaining;
        }
        actor.setVariant((byte)1);
    }
}
