/*
 * Holds the state of one map object: a pixel position (tile units shifted left by 4, so 16 pixels
 * per tile), a type code 0 to 3, a variant 0 or 1, speed, range and links to its trigger, queue
 * and resource table. The key typeCode*100+variant has the same form as the keys in ResourceData.
 * setType and setVariant refresh that key and restart phase and stage only when the value really
 * changes. setMap stores the map and then lets the trigger place the actor on it.
 */
package unnamed;

public class Actor {

    public int id;
    public String name;
    public short tileX;
    public short tileY;
    public short row;
    public short col;
    public int mapHeight;
    public int mapWidth;
    public byte[] tiles;
    public Object[] data;
    public int pixelX;
    public int pixelY;
    public IntKey key;
    public ResourceData res;
    byte typeCode;
    public byte initialType;
    public byte speedIndex;
    public byte stepSize;
    public boolean active;
    public boolean blocked;
    public boolean hidden;
    public boolean drawn;
    public boolean startArea;
    public boolean endArea;
    public boolean moving;
    public boolean pending;
    public boolean inArea;
    public boolean enabled;
    public MapTrigger collide;
    public ObjectList relateExit;
    public byte range;
    public short width;
    public short height;
    public short startX;
    public short startY;
    public short endX;
    public short endY;
    public short underTile;
    public byte endEnter;
    public byte colliderId;
    public short mid;
    public byte leftSpeed;
    public byte inverse;
    private byte variant;
    public byte phase;
    public byte animTick;
    public byte stage;
    public boolean activated;
    public int imageId;
    public short waitTicks;
    public short velocityX;
    public short velocityY;
    public short offsetX;
    public short offsetY;
    public boolean isPlayer;
    public boolean keyMatched;
    public boolean overlay;
    public boolean turned;
    public boolean arrivalHandled;
    public boolean ignoreCollision;
    public boolean saved;
    public static int pauseCount;
  

    public final void setMap( int w, int h, byte[] map ) 
    {
        this.mapWidth  = w;
        this.mapHeight = h;
        this.tiles     = map;
        // Placement is handed to the trigger only after width, height and tiles are stored.
        collide.placeAt( this );
    }
    
    public final void setBehavior( MapTrigger behavior ) 
    {
        this.collide = behavior;
        leftSpeed = 0;
        // Tile coordinates are recomputed from pixels, so pixelX 80 gives tileX 5. leftSpeed is
        // cleared so that no remaining walk carries over to the new behaviour.
        tileX = (short) ( pixelX / 16 );
        tileY = (short) ( pixelY / 16 );
    }
    
    public final void setQueue( ObjectList list ) 
    {
        relateExit = list;
        activated = false;
    }
    
    public final void setResource( ResourceData data ) 
    {
        this.res = data;
        updateKey();
    }
    
    public final void setPendingState( int inverse )
    {
        pending  = true;
        this.inverse  = (byte) inverse;
        this.endEnter = initialType;
    }

    public final void writeTile()
    {
        // Writes underTile back into the shared map array, which is row-major with mapWidth
        // columns. For example, row 2, col 3 on a 10-wide map writes index 23.
        tiles[row * mapWidth + col] = (byte)underTile;
    }
    
    public final void moveTo( int newX, int newY, byte newInitial ) 
    {
        // The old cell is restored before the position changes. x and y are tile units turned into
        // pixels, so x 3 becomes 48.
        writeTile();
        pixelX = newX << 4;
        pixelY = newY << 4;
        collide.placeAt( this );
        initialType = (byte) newInitial;
        setType( newInitial );
    }
    
    public Actor( int id, String name, int x, int y, byte type, byte flag, byte speed, byte steplevel, 
                  ResourceData res, int imageId, MapTrigger act, ObjectList list, byte strength, Object[] data) 
    {
        active      = true;
        blocked     = false;
        drawn       = true;
        enabled     = true;
        stage       = 1;

        // key must exist before setType, setVariant and setResource run, because each of them can
        // call updateKey.
        key = new IntKey();
        this.id = id;
        this.name = name;
        pixelX = x << 4;
        pixelY = y << 4;
        this.initialType = (byte) type;
        setType( type );
        setVariant( flag );
        setResource( res );
        // The 1*1*1 layout takes speed and step as raw values. Every other layout treats them as
        // indexes into the SpeedTable arrays.
        if( res.layout.equals( "1*1*1" ) ) {
            this.speedIndex = (byte) speed;
            stepSize = (byte) steplevel;
        } else {
            this.speedIndex = SpeedTable.speedValues[ speed ];
            stepSize        = SpeedTable.speedSteps[ steplevel ];
        }
        
        this.imageId = imageId;
        setBehavior( act );
        setQueue( list );
        this.range = strength;
        this.data = data;
        collide = act;
    }
    
    private void updateKey() 
    {
        // For example, typeCode 2 and variant 1 give 201. Resetting phase and stage starts the
        // animation again.
        key.value =  typeCode * 100 + variant;
        phase = 0;
        stage = 1;
    }
    
    public final void setType( byte type ) 
    {
        // A value outside 0 to 3, or equal to the current one, changes nothing, so repeated calls
        // with the same type do not restart the animation.
        if( ( ( type != typeCode ) && ( type >= 0 ) ) && type < 4 ) {
            typeCode = type;
            updateKey();
        }
    }
    
    public final void setVariant( byte variant ) 
    {
        if( variant != this.variant && variant >= 0 && variant < 2 ) {
            this.variant = variant;
            updateKey();
        }
    }
    
    public Actor(){}
    
    /**
     * Tries the names in SpeedTable.classNames in order and skips those that cannot be found. It
     * returns true as soon as one loads, whether or not it can be instantiated, and false if none
     * load.
     */
    public static boolean probeClasses() {
        try {
            for( int i = 0 ; i < SpeedTable.classNames.length ; i++ ) {
                Class cls;
                try {
                    cls = Class.forName( SpeedTable.classNames[ i ] );
                } catch( ClassNotFoundException ignored ) {
                    continue;
                }
                cls.newInstance();
                return true;
            }
            return false;
        } catch( InstantiationException e ) {
            return true;
        } catch( IllegalAccessException e2 ) {
            return true;
        }
    }
    
}
