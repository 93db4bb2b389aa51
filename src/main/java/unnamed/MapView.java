/*
 * Holds one loaded map and drives it frame by frame. load reads a layout stream and a numbered
 * .map resource into the tile, overlay and attribute layers, builds an Actor for each spawn record
 * plus one for the player, and swaps cached images to match the new map. update advances animated
 * tiles, moves the camera toward a focus point or the player, steps each active actor one tile at
 * a time through its MapTrigger, and advances sprite animation phases. paint draws the tile layers
 * through a scrolling buffer (or an image map), then markers and depth-sorted sprites, using the
 * camera values update left behind.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MapView extends Component {
	public int mapId;
	/**
	 * Image id of the tile sheet: 0 when the layout gives none, otherwise the stored byte plus
	 * 2000, so a stored 5 becomes 2005.
	 */
	public int mapEffect = 0;
	
	/**
	 * Map size in tiles; each layer below is row-major with width * height bytes, indexed y *
	 * width + x.
	 */
	public int width;
	public int height;
	/**
	 * An overlay layer is read only when this count is above 2.
	 */
	private int layerCount;
	public byte[] tileLayer;
	public byte[] overlayLayer;
	public byte[] attributeLayer;
	
	// animated tiles: each entry is {delay, frame...}
	public Vector animTiles = new Vector();
	/**
	 * Slot i + 1 holds the current frame of animTiles entry i and slot 0 is unused; null until a
	 * map with animated tiles is read.
	 */
	private byte[] animState;
	
	public Object[] zoneData;
	/**
	 * Raw values from the layout; after the first value, each group of four fills one column of
	 * tileAttributes from its last three values.
	 */
	public short[] scriptData;
	public byte[][] tileAttributes;
	public int idleTimer;
	public boolean saveAllowed;
	
	/**
	 * Spawn positions as pairs: x at index 2i, y at index 2i + 1.
	 */
	public short[] spawnPoints;
	public Object[] objectData;
	
	public Vector sprites = new Vector();
	/**
	 * Image ids kept cached across maps; load evicts any the new map does not list.
	 */
	private Vector loadedIds = new Vector();
	
	/**
	 * Pixel offset added to map coordinates when drawing; scrollCamera keeps it between screen
	 * size minus map size and 0 when the map is larger than the screen.
	 */
	public int cameraX;
	public int cameraY;
	public Actor player;
	/**
	 * While true, update pans toward focusX/focusY instead of following the player, and clears it
	 * again when the pan ends.
	 */
	public boolean cameraFollowing;
	/**
	 * Largest step in pixels per frame along the longer axis; 0 or less makes the pan jump in one
	 * call.
	 */
	public int cameraSpeed;
	
	private Vector drawOrder = new Vector();
	/**
	 * Drives tile animation and marker frames; reset on focus gain and after load.
	 */
	private int frameCounter;
	public int focusX;
	public int focusY;
	/**
	 * Remaining distance from the previous pan step; an unchanged distance ends the pan.
	 */
	private int lastTargetX;
	private int lastTargetY;
	/**
	 * Camera before its last move; paint subtracts it from the current camera to know how far to
	 * shift the buffer.
	 */
	private int lastCameraX;
	private int lastCameraY;
	/**
	 * Forces paint to rebuild the whole tile buffer instead of scrolling it.
	 */
	public boolean dirty = true;
	/**
	 * Alternates between 0 and 1 on each buffered paint.
	 */
	private int lastBuffer = 0;
	
	public MapView(GameMain game) {
		super(game);
	}
	
	/**
	 * Restarting the counter and setting dirty makes the next paint redraw every visible tile.
	 */
	public final void onFocusChanged(boolean on) {
		if (on) {
			frameCounter = 0;
			dirty = true;
		}
	}
	
	/**
	 * The layout must be read in this fixed order: effect byte, map number, script values, save
	 * flag, zone string, object fields, spawn records. An exception anywhere stops parsing
	 * silently, but closing the stream, the idle timer reset and the image swap below still run.
	 */
	public final void load(DataInputStream layoutIn, int newMapId, int startX, int startY, int startDir) {
		this.mapId = newMapId;
		
		Vector neededEffects = new Vector();
		try {
			int eff = layoutIn.readUnsignedByte();
			if (eff > 0) {
				mapEffect = eff + 2000;
				neededEffects.addElement(new Integer(mapEffect));
			} else {
				mapEffect = 0;
			}
			
			// The second byte names the map file, so 3 opens /mapdata/3.map; it must be read
			// before the spawns because each actor is given width, height and attributeLayer.
			StoreUtil.openResource("/mapdata/", layoutIn.readUnsignedByte() + ".map");
			readMapData(StoreUtil.input);
			StoreUtil.closeInput();
			System.gc();
			
			scriptData = StoreUtil.readShortArrayText(layoutIn);
			
			if (scriptData != null) {
				// With 9 values this makes 2 columns, filled from indices 2 to 4 and 6 to 8.
				tileAttributes = new byte[3][(scriptData.length - 1) / 4];
				for (int i = 0; i < tileAttributes[0].length; i++) {
					tileAttributes[0][i] = (byte) scriptData[(i << 2) + 2];
					tileAttributes[1][i] = (byte) scriptData[(i << 2) + 3];
					tileAttributes[2][i] = (byte) scriptData[(i << 2) + 4];
				}
			}
			
			saveAllowed = layoutIn.readBoolean();
			
			zoneData = readObjectData(layoutIn);
			
			objectData = StoreUtil.readFields(layoutIn);
			
			// Each spawn record is read field by field in the order the Actor constructor takes
			// them.
			int spawnCount = layoutIn.readInt();
			spawnPoints = new short[spawnCount << 1];
			for (int i = 0; i < spawnCount; i++) {
				byte spawnType = layoutIn.readByte();
				String spawnName = StoreUtil.readString(layoutIn);
				spawnPoints[i << 1] = layoutIn.readShort();
				spawnPoints[(i << 1) + 1] = layoutIn.readShort();
				byte direction = layoutIn.readByte();
				byte overlay = layoutIn.readByte();
				byte speed = layoutIn.readByte();
				byte frameDelay = layoutIn.readByte();
				ResourceData animData = ImageCache.getNamedData(StoreUtil.readString(layoutIn));
				// The stored number is offset by 1000 and the same id is queued for preloading, so
				// "7" becomes 1007.
				int spawnId = 1000 + Integer.parseInt(StoreUtil.readString(layoutIn));
				
				neededEffects.addElement(new Integer(spawnId));
				
				MapTrigger trigger = ImageCache.getNamedInfo(StoreUtil.readString(layoutIn));
				ObjectList triggerSettings = StoreUtil.readSettings(layoutIn);
				byte isSolid = layoutIn.readByte();
				Object[] extra = StoreUtil.readFields(layoutIn);
				
				Actor npc;
				npc = new Actor(spawnType, spawnName, spawnPoints[i << 1], spawnPoints[(i << 1) + 1], direction, overlay, speed, frameDelay, animData, spawnId, trigger, triggerSettings, isSolid, extra);
				// Gives the actor the map size and attribute layer it moves over.
				npc.setMap(width, height, attributeLayer);
				
				sprites.addElement(npc);
			}
			
			// the player's own sprite
			Actor heroSprite;
			// The player gets type 0, the first active player's name, the screen's default speed
			// and animation, and the "manual" trigger.
			heroSprite = new Actor(0, ((Unit) screen.activePlayers.elementAt(0)).name, startX, startY, (byte) startDir, (byte) 0, screen.defaultSpeed, (byte) 2, ImageCache.getNamedData(screen.animationName), screen.spriteImage, ImageCache.getNamedInfo("manual"), null, (byte) 0, null);
			heroSprite.setMap(width, height, attributeLayer);
			heroSprite.isPlayer = true;
			
			sprites.addElement(heroSprite);
			
			player = heroSprite;
			
			// Needs player set just above, so the camera starts on the new position.
			centerCamera();
		} catch (Exception ex) {
		}
		
		try {
			layoutIn.close();
		} catch (IOException ex1) {
		}
		System.gc();
		
		this.resetIdleTimer();
		
		frameCounter = 0;
		dirty = true;
		
		// release images that the new map does not use
		for (int i = 0; i < loadedIds.size(); i++) {
			if (neededEffects.indexOf(loadedIds.elementAt(i)) == -1) {
				ImageCache.evictImage(((Integer) loadedIds.elementAt(i)).intValue());
				loadedIds.removeElementAt(i--);
			}
		}
		System.gc();
		
		// getImage brings each needed id into the cache; recording it lets the next load decide
		// what to evict.
		for (int i = 0; i < neededEffects.size(); i++) {
			Integer effId = (Integer) neededEffects.elementAt(i);
			ImageCache.getImage(effId.intValue());
			if (loadedIds.indexOf(effId) == -1) {
				loadedIds.addElement(effId);
			}
		}
		
		// Tile data from effect.bin is loaded only when the layout carried script values, and
		// released otherwise.
		if (scriptData == null) {
			ImageCache.releaseTileData();
		} else {
			StoreUtil.openResource("/", "effect.bin");
			ImageCache.loadTileData(StoreUtil.input);
			StoreUtil.closeInput();
		}
		System.gc();
	}
	
	/**
	 * Format: int width, int height, byte layer count, the tile layer, an optional overlay layer,
	 * the attribute layer, then animated tiles. An animation stored as n is followed by n + 1
	 * bytes, a delay then n frames; n = 2 gives delay, f1, f2. Errors are swallowed, leaving
	 * whatever was read so far.
	 */
	private void readMapData(DataInputStream in) {
		try {
			width = in.readInt();
			height = in.readInt();
			layerCount = in.readByte();
			
			int size = width * height;
			tileLayer = new byte[size];
			in.readFully(tileLayer, 0, size);
			
			if (layerCount > 2) {
				overlayLayer = new byte[size];
				in.readFully(overlayLayer, 0, size);
			}
			
			attributeLayer = new byte[size];
			in.readFully(attributeLayer, 0, size);
			
			byte animCount = in.readByte();
			if (animCount > 0) {
				animTiles.removeAllElements();
				animState = new byte[animCount + 1];
				
				for (int i = 0; i < animCount; i++) {
					byte[] animData = new byte[in.readByte() + 1];
					
					for (int j = 0; j < animData.length; j++) {
						animData[j] = in.readByte();
					}
					animTiles.addElement(animData);
				}
			}
			
			in.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Zones are split by '$' and their fields by '#'; field 0 lists points split by '/' and ',',
	 * field 1 lists actions split by ';' and ' '. For "1,2/3,4#a b;c" the zone gets points (1,2)
	 * and (3,4) and action rows [a, b] and [c]. Returns null for a missing or empty string.
	 */
	private static Object[] readObjectData(DataInputStream in) {
		String rawZoneData = StoreUtil.readString(in);
		if (rawZoneData == null || rawZoneData.length() <= 0) {
			return null;
		}

		Object[] zones = StoreUtil.parseRows(rawZoneData, '$', '#');

		Object[] arr = new Object[zones.length];
		for (int i = 0; i < zones.length; i++) {
			String[] zoneInfo = (String[]) zones[i];

			// list of x,y points
			Object[] areas = StoreUtil.parseRows(zoneInfo[0], '/', ',');
			Object[] zoneAreas = new Object[areas.length];

			for (int j = 0; j < areas.length; j++) {
				String[] point = (String[]) areas[j];

				short[] area = new short[2];
				area[0] = (short) Integer.parseInt(point[0]);
				area[1] = (short) Integer.parseInt(point[1]);

				zoneAreas[j] = area;
			}

			Object[] actions = StoreUtil.parseRows(zoneInfo[1], ';', ' ');

			arr[i] = new TileEvent(zoneAreas, actions);
		}

		return arr;
	}
	
	public final void resetIdleTimer() {
		idleTimer = StoreUtil.nextRandom(6) + 16;
	}
	
	/**
	 * An actor already in the list is not added again.
	 */
	public final void addSprite(Actor npc) {
		if (sprites.indexOf(npc) < 0) {
			sprites.addElement(npc);
		}
	}
	
	/**
	 * Returns the first actor whose id matches, or null when none does.
	 */
	public final Actor findSprite(int tileCode) {
		for (int i = 0; i < sprites.size(); i++) {
			Actor npc = (Actor) sprites.elementAt(i);
			
			if (npc.id == tileCode) {
				return npc;
			}
		}
		
		return null;
	}
	
	public final void setAllSpritesActive(boolean active) {
		for (int i = 0; i < sprites.size(); i++) {
			((Actor) sprites.elementAt(i)).active = active;
		}
	}
	
	// moves the camera, centring maps smaller than the screen and clamping to the map edges
	private void scrollCamera(int dx, int dy) {
		int screenWidth = Screen.screenWidth;
		int screenHeight = Screen.screenHeight;
		
		lastCameraX = cameraX;
		lastCameraY = cameraY;
		
		// Tiles are 16 pixels, so a 10-tile map is 160 pixels; on a 176-pixel screen it is centred
		// with cameraX = 8, while a 320-pixel map keeps cameraX between -144 and 0.
		int mapWidth = width << 4;
		
		if (mapWidth <= screenWidth) {
			cameraX = (screenWidth - mapWidth) / 2;
		} else {
			cameraX += dx;
			
			if (cameraX > 0) {
				cameraX = 0;
			}
			
			if (cameraX + mapWidth < screenWidth) {
				cameraX = screenWidth - mapWidth;
			}
		}
		
		int mapHeight = height << 4;
		
		if (mapHeight <= screenHeight) {
			cameraY = (screenHeight - mapHeight) / 2;
			// A map no taller than the screen is centred vertically and dy is ignored.
			return;
		}
		
		cameraY += dy;
		
		if (cameraY > 0) {
			cameraY = 0;
		}
		
		if (cameraY + mapHeight < screenHeight) {
			cameraY = screenHeight - mapHeight;
		}
	}
	
	/**
	 * dx is how far the camera must move to put the point (pixelX + 9, pixelY + 16) at the screen
	 * centre; with a 176-pixel screen, cameraX 0 and pixelX 100 it is 88 - 100 - 9 = -21.
	 */
	private void centerCamera() {
		int dx = (Screen.screenWidth / 2 - cameraX) - player.pixelX - 9;
		int dy = (Screen.screenHeight / 2 - cameraY) - player.pixelY - 16;
		
		if (dx != 0 || dy != 0) {
			scrollCamera(dx, dy);
		}
	}
	
	/**
	 * Each frame: animated tiles, then camera, then per-actor movement and key checks, then
	 * per-actor animation phase.
	 */
	public final void update() {
		if (animState != null) {
			for (int i = 0; i < animTiles.size(); i++) {
				byte[] animData = (byte[]) animTiles.elementAt(i);
				
				// Frame = data[(frameCounter / delay) % frameCount + 1]; with delay 4, 3 frames
				// and frameCounter 10 that is 10 / 4 = 2, 2 % 3 = 2, index 3.
				animState[i + 1] = animData[((frameCounter / animData[0]) % (animData.length - 1)) + 1];
			}
		}
		
		frameCounter++;
		
		if (cameraFollowing) {
			boolean finish = true;
			int dx = (Screen.screenWidth / 2 - cameraX) - focusX;
			int dy = (Screen.screenHeight / 2 - cameraY) - focusY;
			
			if (cameraSpeed > 0) {
				// finished once the target is reached or stops moving closer
				if (lastTargetX != dx || lastTargetY != dy) {
					if (dx != 0 || dy != 0) {
						finish = false;
						
						int stepX;
						int stepY;
						// The longer axis moves at most cameraSpeed and the shorter one is scaled
						// to keep a straight path; dx = -40, dy = 10, speed 8 gives stepX = -8,
						// stepY = 2. The divisor cannot be 0 here because at least one of dx, dy
						// is non-zero and it is the larger one.
						if (Math.abs(dx) >= Math.abs(dy)) {
							stepX = Math.abs(dx) > cameraSpeed ? StoreUtil.signum(dx) * cameraSpeed : dx;
							
							stepY = (dy * stepX) / dx;
						} else {
							stepY = Math.abs(dy) > cameraSpeed ? StoreUtil.signum(dy) * cameraSpeed : dy;
							
							stepX = (dx * stepY) / dy;
						}
						
						scrollCamera(stepX, stepY);
						
						lastTargetX = dx;
						lastTargetY = dy;
					}
				}
			} else {
				// Without a speed the camera jumps at once and finish stays true.
				scrollCamera(dx, dy);
			}
			
			// transitionCount is decremented once per pan.
			if (finish) {
				cameraFollowing = false;
				
				this.screen.transitionCount--;
			}
		} else {
			if (player != null) {
				centerCamera();
			}
		}
		
		for (int i = 0; i < sprites.size(); i++) {
			Actor npc = (Actor) sprites.elementAt(i);
			
			// Breaking out of this block skips movement but still runs the animation code below.
			movement: {
				if (npc.active && npc.collide != null) {
					MapTrigger trigger = npc.collide;
					
					// wait between steps
					if (npc.moving && --npc.waitTicks < 0) {
						npc.moving = false;
						trigger.onLeave(npc);
					}
					
					if (!npc.moving) {
						// A pending actor turns to its inverse type, queues its data on the
						// trigger owner and does nothing else this tick; its previous type is
						// restored on the next idle tick.
						if (npc.pending) {
							npc.endEnter = npc.initialType;
							npc.setType(npc.inverse);
							trigger.owner.enqueue(npc.data, false);
							npc.pending = false;
							break movement;
						}
						
						if (npc.endEnter != -1) {
							npc.setType(npc.endEnter);
							npc.endEnter = -1;
						}
						
						npc.velocityX = npc.velocityY = 0;
						trigger.blockerId = -1;
						
						// leftSpeed counts steps still to take; when none are left the trigger's
						// onUpdate gets the chance to add more.
						if (npc.leftSpeed <= 0) {
							trigger.onUpdate(npc);
							trigger.triggered = false;
						}
						
						if (npc.leftSpeed > 0) {
							npc.moving = true;
							// With speedIndex 2 this is 7, so the actor moves 2 pixels on 8 ticks
							// (this one plus seven countdown ticks) and covers exactly one
							// 16-pixel tile before stopping.
							npc.waitTicks = (short) ((16 / npc.speedIndex) - 1);
							
							// 0 up, 1 right, 2 down, 3 left
							switch (npc.initialType) {
							case 0:
								if (trigger.canMoveTo(npc, npc.tileX, npc.tileY - 1)) {
									npc.tileY--;
									npc.velocityY = (short) -npc.speedIndex;
								}
								
								break;
							case 1:
								if (trigger.canMoveTo(npc, npc.tileX + 1, npc.tileY)) {
									npc.tileX++;
									npc.velocityX = (short) npc.speedIndex;
								}
								
								break;
							case 2:
								if (trigger.canMoveTo(npc, npc.tileX, npc.tileY + 1)) {
									npc.tileY++;
									npc.velocityY = (short) npc.speedIndex;
								}
								
								break;
							case 3:
								if (trigger.canMoveTo(npc, npc.tileX - 1, npc.tileY)) {
									npc.tileX--;
									npc.velocityX = (short) -npc.speedIndex;
								}
								
								break;
							default:
								break;
							}
							
							// No velocity means the step was blocked; it is counted as used only
							// for types 4 and above or when canEnter refuses, otherwise it is
							// retried next tick.
							if (npc.velocityX == 0 && npc.velocityY == 0) {
								if (npc.initialType >= 4 || !trigger.canEnter(npc, trigger.blockerId)) {
									npc.leftSpeed--;
								}
							} else {
								// restore the tile left behind and mark the new one as occupied
								npc.tiles[npc.row * npc.mapWidth + npc.col] = (byte) npc.underTile;
								npc.underTile = (short) npc.tiles[npc.tileY * npc.mapWidth + npc.tileX];
								// Occupied cells hold the actor id plus 10, so id 3 writes 13, and
								// underTile keeps the original byte to put back when the actor
								// leaves.
								npc.tiles[npc.tileY * npc.mapWidth + npc.tileX] = (byte) (npc.id + 10);
								npc.col = npc.tileX;
								npc.row = npc.tileY;
								npc.leftSpeed--;
							}
						}
					}
					
					// While triggered, the first pressed key must match the facing: type 0 needs
					// key 2, type 1 key 5, type 2 key 3, type 3 key 4.
					if (trigger.triggered) {
						if (!npc.keyMatched) {
							byte key = KeyInput.firstPressedKey();
							switch (npc.initialType) {
							case 0:
								if (key == 2) {
									npc.keyMatched = true;
								}
								break;
							case 1:
								if (key == 5) {
									npc.keyMatched = true;
								}
								break;
							case 2:
								if (key == 3) {
									npc.keyMatched = true;
								}
								break;
							case 3:
								if (key == 4) {
									npc.keyMatched = true;
								}
								break;
							default:
								break;
							}
						}
					} else {
						// The trigger re-arms only on a frame where no key is pressed.
						trigger.triggered = KeyInput.firstPressedKey() < 0;
					}
					
					if (npc.velocityX != 0 || npc.velocityY != 0) {
						npc.pixelX += npc.velocityX;
						npc.pixelY += npc.velocityY;
					}
				}
			}
			
			// In an animation entry, index 2 is the frame count, 3 the first frame and 4 the mode;
			// stepSize ticks pass between phase changes.
			if (npc.res != null) {
				ResourceData animData = npc.res;
				short[] animFrame = (short[]) animData.entries.get(npc.key);
				
				if (animFrame != null && animFrame[2] > 1) {
					if (++npc.animTick >= npc.stepSize) {
						npc.animTick = 0;
						
						// A back-and-forth animation with 3 frames runs phases 0, 1, 2, 1, 0, 1
						// and so on.
						npc.phase += npc.stage;
						
						if (animFrame[4] == 0) {
							// looping animation
							if (npc.phase >= animFrame[2]) {
								npc.phase = 0;
							}
							npc.stage = 1;
						} else {
							// back-and-forth animation
							if (npc.phase >= animFrame[2] - 1) {
								npc.phase = (byte) (animFrame[2] - 1);
								npc.stage = -1;
							}
							
							if (npc.phase <= 0) {
								npc.phase = 0;
								npc.stage = 1;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Draw order: tile layers, markers with codes up to 50, sorted sprites, markers above 50, then
	 * soft-key icons.
	 */
	public final void paint(Graphics g) {
		int scrWidth = Screen.screenWidth, scrHeight = Screen.screenHeight;
		int currentBuffer = 1 - lastBuffer;

		if (screen.imageMap == null) {
			FrameSheet bg;
			if (mapEffect != 0 && (bg = ImageCache.getImage(mapEffect)) != null) {
				int dx, dy;
				
				// visible tile range
				int startX = (0 - cameraX) / 16;
				if (startX < 0) {
					startX = 0;
				}
				
				// Shift binds looser than minus, so this is width - ((width - startX) * 16 -
				// scrWidth) / 16 + 1; width 20, startX 2 and a 176-pixel screen give 20 - 7 + 1 =
				// 14.
				int endX = width - ((width - startX << 4) - scrWidth) / 16 + 1;
				if (endX > width) {
					endX = width;
				}
				
				int startY = (0 - cameraY) / 16;
				if (startY < 0) {
					startY = 0;
				}
				
				int endY = height - ((height - startY << 4) - scrHeight) / 16 + 1;
				if (endY > height) {
					endY = height;
				}
				
				// a jump of more than one tile needs a full redraw
				if (Math.abs(lastCameraX - cameraX) > 16 || Math.abs(lastCameraY - cameraY) > 16) {
					dirty = true;
				}
				
				if (dirty) {
					DrawUtil.clearBuffer();
					DrawUtil.drawTileMap(bg, tileLayer, cameraX, cameraY, width, startX, startY, endX, endY);
					if (overlayLayer != null) {
						DrawUtil.drawTileMap(bg, overlayLayer, cameraX, cameraY, width, startX, startY, endX, endY);
					}
					
					dirty = false;
				} else {
					// A camera move of up to 16 pixels can expose parts of two tiles, so two
					// columns or rows are redrawn on the uncovered side: moving left (dx < 0)
					// exposes the right edge, moving right exposes the left.
					dx = cameraX - lastCameraX;
					dy = cameraY - lastCameraY;
					
					// shift the buffer and redraw only the uncovered edges
					DrawUtil.scroll(dx, dy);

					if (dx < 0) {
						DrawUtil.drawTileEdge(bg, false, tileLayer, cameraX, cameraY, width, startY, endY, endX - 1);
						DrawUtil.drawTileEdge(bg, false, tileLayer, cameraX, cameraY, width, startY, endY, endX - 2);
					}
					
					if (dx > 0) {
						DrawUtil.drawTileEdge(bg, false, tileLayer, cameraX, cameraY, width, startY, endY, startX);
						DrawUtil.drawTileEdge(bg, false, tileLayer, cameraX, cameraY, width, startY, endY, startX + 1);
					}
					
					if (dy < 0) {
						DrawUtil.drawTileEdge(bg, true, tileLayer, cameraX, cameraY, width, startX, endX, endY - 1);
						DrawUtil.drawTileEdge(bg, true, tileLayer, cameraX, cameraY, width, startX, endX, endY - 2);
					}
					
					if (dy > 0) {
						DrawUtil.drawTileEdge(bg, true, tileLayer, cameraX, cameraY, width, startX, endX, startY);
						DrawUtil.drawTileEdge(bg, true, tileLayer, cameraX, cameraY, width, startX, endX, startY + 1);
					}
				}
				
				// Recording the camera here makes the next scroll relative to what the buffer
				// actually holds.
				lastCameraX = cameraX;
				lastCameraY = cameraY;
			}
			
			DrawUtil.drawWrappedBuffer(g, 0, 0, Screen.screenWidth, Screen.screenHeight);
			
			lastBuffer = currentBuffer;
		} else {
			// With an image map the screen is cleared to black and the map image is drawn at the
			// camera offset.
			g.setClip(0, 0, scrWidth, scrHeight);
			g.setColor(0);
			g.fillRect(0, 0, scrWidth, scrHeight);
			
			screen.imageMap.draw(g, cameraX, cameraY);
		}
		
		// entries of four: code, image id, tile x, tile y
		Vector actors = screen.markers;
		// Cycles through frames 0, 1, 2, changing every 3 updates.
		int displayFrame = frameCounter / 3 % 3;
		
		for (int i = 0; i < actors.size(); i += 4) {
			int tileCode = ((Integer) actors.elementAt(i)).intValue();
			
			if (tileCode <= 50) {
				int imageId = ((Integer) actors.elementAt(i + 1)).intValue();
				int tileX = ((Integer) actors.elementAt(i + 2)).intValue();
				int tileY = ((Integer) actors.elementAt(i + 3)).intValue();
				
				FrameSheet image = ImageCache.getImage(3000 + imageId);
				
				// Marker images use ids offset by 3000 and are centred on the tile with their
				// bottom on the tile's bottom edge.
				image.drawGlyph(g, displayFrame, cameraX + (tileX << 4) - (image.getCellWidth() - 16) / 2, cameraY + (tileY << 4) + 16 - image.getCellHeight());
			}
		}
		
		int viewHeight = scrHeight;
		int viewWidth = scrWidth;
		
		drawOrder.removeAllElements();
		
		for (int i = 0; i < sprites.size(); i++) {
			Actor actor = (Actor) sprites.elementAt(i);
			FrameSheet spriteImage = ImageCache.getImage(actor.imageId);

			int spriteWidth = spriteImage.getCellWidth();
			int spriteHeight = spriteImage.getCellHeight();

			int x = cameraX + actor.pixelX + actor.offsetX - (spriteWidth - 16) / 2;
			int y = cameraY + actor.pixelY + actor.offsetY - spriteHeight + 16;

			// skip sprites outside the screen
			if (x <= -spriteWidth || x >= viewWidth || y <= -spriteHeight || y >= viewHeight) {
				continue;
			}

			// ground sprites sorted by y, overlay sprites by x and drawn after
			int index = 0;
			// Insertion sort: ground sprites come before overlay sprites, ground ascending by
			// pixelY and overlay ascending by pixelX, and an equal value goes after existing ones;
			// so a ground sprite at y 32 goes after one at y 16 and is drawn on top.
			while (index < drawOrder.size()) {
				Actor existing = (Actor) drawOrder.elementAt(index);

				if (!existing.overlay
						&& !actor.overlay
						&& existing.pixelY > actor.pixelY) {
					break;
				}

				if (existing.overlay
						&& actor.overlay
						&& existing.pixelX > actor.pixelX) {
					break;
				}

				if (existing.overlay && !actor.overlay) {
					break;
				}

				index++;
			}

			drawOrder.insertElementAt(actor, index);
		}

		for (int i = 0; i < drawOrder.size(); i++) {
			Actor sprite = (Actor) drawOrder.elementAt(i);
			
			if (sprite.drawn && sprite.res != null) {
				ResourceData animData = sprite.res;
				int x = cameraX + sprite.pixelX + sprite.offsetX;
				int y = cameraY + sprite.pixelY + sprite.offsetY;
				short[] frames = (short[]) animData.entries.get(sprite.key);
				FrameSheet image = ImageCache.getImage(sprite.imageId);
				
				if (frames != null && image != null) {
					// A "1*1*1" layout draws frame stepSize - 1; any other layout draws the first
					// frame plus the current phase.
					image.drawGlyph(g, animData.layout.equals("1*1*1") ? sprite.stepSize - 1 : frames[3] + sprite.phase, x - (image.getCellWidth() - 16) / 2, y - image.getCellHeight() + 16);
				}
			}
		}
		
		for (int i = 0; i < actors.size(); i += 4) {
			int tileCode = ((Integer) actors.elementAt(i)).intValue();
			
			if (tileCode > 50) {
				int imageId = ((Integer) actors.elementAt(i + 1)).intValue();
				int tileX = ((Integer) actors.elementAt(i + 2)).intValue();
				int tileY = ((Integer) actors.elementAt(i + 3)).intValue();
				
				FrameSheet image = ImageCache.getImage(3000 + imageId);
				
				image.drawGlyph(g, displayFrame, cameraX + (tileX << 4) - (image.getCellWidth() - 16) / 2, cameraY + (tileY << 4) + 16 - image.getCellHeight());
			}
		}
		
		Actor npc1;
		// Soft-key icons appear only when an actor with id 0 exists, is active and is the player.
		if ((npc1 = findSprite(0)) != null && npc1.active && npc1.isPlayer) {
			DrawUtil.drawSoftKeyIcons(g);
		}
	}
}
