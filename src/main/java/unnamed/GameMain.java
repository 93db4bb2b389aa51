/*
 * GameMain holds the game's shared state and runs its event scripts. Each command is a String[]
 * whose first element names it. Commands wait in a FIFO queue, and runScript takes them off the
 * front one at a time. Commands that finish at once let the loop go on. Commands that need time
 * return from runScript: dialogs, fights, fades, delays and screen changes. Code elsewhere must
 * call runScript again to resume. The constructor queues a single "init" command, which registers
 * the named sprite data and behaviours that later csprite and control commands look up, and loads
 * the binary tables. Party vectors, money, missions, markers and the actionArgs slots are shared
 * by the command handlers and the helper methods below.
 */
package unnamed;

import java.io.DataOutputStream;
import java.util.Vector;

public final class GameMain {

    /**
     * Read from the "first" record while init is handled; a stored value of 9999 is replaced by 1.
     */
    private int firstValue = 1;

    /**
     * Owner view; setViewBusy puts it in state 1 or 0, and the "reset" command calls its unload.
     */
    public GameView view;

    /** 转换计数 */
    public int transitionCount;

    /** 延迟帧 */
    public int delayTicks;

    /**
     * Raised alongside transitionCount by the black, fadeout and fadein commands.
     */
    public int blackCount;

    /**
     * Cleared every time loadScene loads a scene.
     */
    public boolean fightActive;

    /** 是否在显示信息 */
    public boolean messageShown;

    /**
     * Party as a Vector of Unit; startFight, the ml, al and only conditions, equip, magic, state
     * and levelup all read this list in order.
     */
    public Vector activePlayers;

    /**
     * Units parked by fplayer and brought back by jplayer; aplayer checks both lists, so the same
     * unit id is not added twice.
     */
    public Vector reservePlayers;

    /** 行走图ID */
    public int spriteImage;

    /**
     * Name of the resource data last given to sprite 0 by sanimation; it starts as one of the
     * names that init registers.
     */
    public String animationName;

    /**
     * Speed index remembered when cspeed targets sprite id 0.
     */
    public byte defaultSpeed;

    /**
     * Changed only through addMoney in this class; the money command clamps it to zero or above
     * afterwards.
     */
    public int money;

    /**
     * ItemRecord list that addMission keeps sorted by code, from highest to lowest.
     */
    public Vector missions;

    /**
     * Flat list with four Integers per marker, in the order id, icon, x, y; handleMark and
     * loadScene step through it four at a time.
     */
    public Vector markers;

    /**
     * Set by the random command and read back by the "random" name in if conditions.
     */
    public int randomValue;

    /**
     * Set by the nofight command and cleared by loadScene, so it lasts until the next scene loads.
     */
    public boolean noFight;

    public int spareCount;

    public int spareValue;

    public int spareTotal;

    public int spareIndex;

    public int spareLimit;

    /**
     * Read by the "choice" name in if conditions.
     */
    public int choice;

    /**
     * Fight id from field 1 of a fight command.
     */
    public int fightId;

    /**
     * Read by the "result" name in if conditions.
     */
    public int result;

    /**
     * Fight area from field 2 of a fight command.
     */
    public int fightArea;

    public boolean spritesPaused;

    /**
     * Ten slots filled by script commands. caction stores an Object[] of rows and cserial stores
     * an ObjectList. saction, sserial and full csprite commands read them back by slot number.
     * dserial empties all ten slots, and loadScene and switchScreen clear slot 0.
     */
    private Object[] actionArgs;

    /**
     * FIFO of commands, each a String[]; enqueue casts existing entries back to String[] when it
     * prepends, so nothing else may be stored here.
     */
    public ObjectList queue;

    /**
     * Becomes true once runScript reaches any command other than if or end.
     */
    boolean scriptStarted;

    /**
     * One-element wrapper that enqueue reuses, so that a single String[] command can be handled as
     * a list of one command.
     */
    private Object[] singleArg;

    private ActionScene actionScene;

    private ItemMenuScreen itemMenu;

    private BattleScene fightScene;

    private ShopPanel shopPanel;

    public MapView map;

    private LevelScreen miniScene;

    /**
     * Screens indexed by switchScreen: 0 action, 1 item menu, 2 shop, 3 battle, 4 map, 5 level
     * screen.
     */
    public Component[] screens;

    /**
     * Index into screens of the current screen, or -1 before the first switchScreen call.
     */
    public int activeScreen;

    /**
     * Shared parser whose input, position and stacks are reset at the start of every if command.
     */
    private ExpressionParser conditionParser;

    /**
     * Whole text command array; element 0 is the command name, so the text lines start at index 1.
     */
    public String[] textLines;

    /**
     * Pixel width of the widest line in textLines, summed from DrawUtil.charWidth.
     */
    public int textWidth;

    /**
     * Cache id of the loaded image map, with the 2000 offset included; -1 until one is loaded.
     */
    private int imageMapId;

    public FrameSheet imageMap;

    /**
     * Name and volume of the last psound command, kept after playback starts.
     */
    public String soundName;

    public int soundVolume;

    private boolean spareLatch;

    public MessageBox dialog;

    /**
     * Value that ImageCache.findMappedValue gives for the scene last loaded; -1 before any scene.
     */
    public int mapIndex;

    /**
     * The order of work matters here. Static helpers and saved settings are set up first, then the
     * six screens are built. Last, the queue is reset so that it holds only an "init" command.
     * That command is not run here; the first runScript call runs it.
     */
    public GameMain(GameView gameView) {
        this.activePlayers = new Vector();
        this.reservePlayers = new Vector();
        this.animationName = "4*2*3";
        this.defaultSpeed = 2;
        this.missions = new Vector();
        this.markers = new Vector();
        this.actionArgs = new Object[10];
        this.queue = new ObjectList(300);
        this.singleArg = new Object[1];
        this.activeScreen=-1;
        this.conditionParser = new ExpressionParser(this);
        this.imageMapId=-1;
        this.imageMap = null;
        this.soundName = null;
        this.soundVolume=0;
        this.spareLatch = false;
        this.mapIndex=-1;
        this.view = gameView;
        // These static helpers receive this instance before any screen object is created.
        SmsPayment.setOwner(this);
        DrawUtil.createBuffer();
        SaveProgress.game = this;
        SaveProgress.loadSettings();
        SaveProgress.loadFlags();
        SaveProgress.loadLimit();
        // The view stays in busy state 1 until all construction work below is done.
        this.setViewBusy(true);
        ArchiveManager.setSession(this);
        ScreenEffects.setGame(this);
        this.dialog = new MessageBox(this);
        this.actionScene=new ActionScene(this);
        this.itemMenu=new ItemMenuScreen(this);
        this.shopPanel=new ShopPanel(this);
        this.fightScene=new BattleScene(this);
        this.map=new MapView(this);
        this.miniScene=new LevelScreen(this);
        // The order of the slots below fixes the screen ids used by switchScreen, such as 3 for
        // fights and 5 for the level screen.
        this.screens=new Component[6];
        this.screens[0]= this.actionScene;
        this.screens[1]= this.itemMenu;
        this.screens[2]= this.shopPanel;
        this.screens[3]= this.fightScene;
        this.screens[4]= this.map;
        this.screens[5]= this.miniScene;
        // Drops anything queued during construction, so init is the first command runScript sees.
        this.queue.clear();
        this.queue.add(new String[]{"init"});
        ArchiveManager.loadPlayTimes(0);
        this.setViewBusy(false);
    }

    /**
     * true puts the view in state 1 and false in state 0; callers wrap loading work between a true
     * call and a false call.
     */
    private void setViewBusy(boolean flag) {
        if(flag)
            this.view.setState((byte)1);
        else
            this.view.setState((byte)0);
    }

    /**
     * Adds commands to the queue and returns false only for a null or empty array. A String[]
     * counts as one command. Any other array is a list of commands. With prepend, the queue is
     * first drained into a snapshot, the new commands are added, and the snapshot is added back
     * after them. So queue [A,B] plus prepended [X] becomes [X,A,B]; without prepend it becomes
     * [A,B,X].
     */
    public final boolean enqueue(Object[] commands, boolean prepend) {
        if (commands == null || commands.length < 1) {
            return false;
        }
        // A String[] is itself one command, so it is wrapped in singleArg; otherwise its strings
        // would be queued as separate commands.
        if (commands instanceof String[]) {
            this.singleArg[0] = commands;
            commands = this.singleArg;
        }
        Object[] queueSnapshot = null;
        // A snapshot is needed only when prepending onto a non-empty queue; otherwise new commands
        // just go on the end.
        if ((prepend) && ((this.queue).size > 0)) {
            queueSnapshot = new Object[(this.queue).size];
            for (int i = 0; i < queueSnapshot.length; i++) {
                queueSnapshot[i] = (this.queue).removeFirst();
            }
        }
        for (int i = 0; i < commands.length; i++) {
            (this.queue).add(commands[i]);
        }
        if (queueSnapshot != null) {
            for (int i = 0; i < queueSnapshot.length; i++) {
                (this.queue).add((String[]) queueSnapshot[i]);
            }
        }
        return true;
    }

    /**
     * Linear search by Unit.dataId; returns the first matching index or -1. Every element must be
     * a Unit.
     */
    private static int findUnitIndex(Vector vec, int id) {
        for (int i = 0; i < vec.size(); i++) {
            if (((Unit) vec.elementAt(i)).dataId == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Runs queued commands until the queue is empty or a command must wait. Commands that end with
     * continue finish at once. Commands that end with return leave the rest of the queue for a
     * later call. The if command is evaluated in place. When its condition fails, everything up to
     * the matching end is removed unrun.
     */
    public final void runScript() {
        script:
        while (this.queue.size >= 1) {
            String[] command;
            // The if condition is parsed by operator precedence, using a value stack and an
            // operator stack.
            if ((command = (String[]) this.queue.removeFirst())[0].equals("if")) {
                int depth = 1;
                ExpressionParser cp = this.conditionParser;
                String condition = command[1];
                cp.input = condition;
                cp.position=0;
                // length is the index of the last character, not the character count.
                cp.length=condition.length() - 1;
                (cp.valueStack).size = 0;
                (cp.operatorStack).size = 0;
                // 35 is '#', the bottom sentinel. The end of the input is also read as '#', so
                // parsing stops once the input is used up and only the sentinel is left.
                cp.operatorStack.push(35);
                int passed;
                while (true) {
                    // Finished: any positive value left on the stack counts as true.
                    if ((cp.position > cp.length)&&(cp.operatorStack.peek() == 35)) {
                        passed = cp.valueStack.pop() > 0 ? 1 : 0;
                    } else {
                        char ch;

                        if (cp.position<=cp.length) {
                            ch=cp.input.charAt(cp.position);
                        }else{
                            // Past the end of the input, a '#' is supplied so the last pending
                            // operators get reduced.
                            ch='#';
                        }
                        int opIndex;
                        if ((opIndex=cp.operators.indexOf(ch))<0) {
                            // operand: a number or a named value, read up to the next operator
                            IntStack stack=cp.valueStack;

                            ExpressionParser expr=cp;

                            int start=cp.position;

                            char tokenChar = expr.input.charAt(expr.position);
                            // Advances over letters, digits, brackets and commas. It stops on the
                            // first other character, or one past the last index. For "money>50",
                            // the token "money" ends with the position on '>'.
                            while (expr.position <= expr.length
                                    && (tokenChar >= 'a' && tokenChar <= 'z'
                                    || tokenChar >= 'A' && tokenChar <= 'Z'
                                    || tokenChar >= '0' && tokenChar <= '9'
                                    || tokenChar == '[' || tokenChar == ']' || tokenChar == ',')
                                    && ++expr.position <= expr.length) {
                                tokenChar = expr.input.charAt(expr.position);
                            }
                            String text = expr.input;
                            int end = expr.position;
                            int value;
                            evaluate: {
                                // Named values are matched as prefixes of the token. The first
                                // branch in this chain that fits wins, and an unmatched name
                                // reaches the final "only" check.
                                if ((text.charAt(start)<='9')&&(text.charAt(start)>='0')) {
                                    value = StoreUtil.parseIntRange(text, start, end);
                                } else if (text.indexOf("event[", start) == start) {
                                    start += 6;
                                    value = ImageCache.isToggled(StoreUtil.parseIntRange(text, start, text.indexOf(']', start)))?1:0;
                                } else if (text.indexOf("item[", start) == start) {
                                    start += 5;
                                    int close = text.indexOf(']', start);
                                    int comma = text.indexOf(",", start);
                                    value = ImageCache.hasItemCount(StoreUtil.parseIntRange(text, start, comma), StoreUtil.parseIntRange(text, comma + 1, close)) ? 1 : 0;
                                } else if (text.indexOf("choice", start) == start) {
                                    value=expr.game.choice;
                                } else if (text.indexOf("result", start) == start) {
                                    value=expr.game.result;
                                } else if (text.indexOf("money", start) == start) {
                                    value=expr.game.money;
                                } else if (text.indexOf("random", start) == start) {
                                    value=expr.game.randomValue;
                                } else if (text.indexOf("x[", start) == start) {
                                    start += 2;
                                    value=expr.game.map.findSprite(StoreUtil.parseIntRange(text, start, text.indexOf(']', start))).tileX;
                                } else if (text.indexOf("y[", start) == start) {
                                    start += 2;
                                    value=expr.game.map.findSprite(StoreUtil.parseIntRange(text, start, text.indexOf(']', start))).tileY;
                                } else if (text.indexOf("verify", start) == start) {
                                    value=SaveProgress.verifyScore;
                                } else if (text.indexOf("last", start) == start) {
                                    value=SaveProgress.lastLimit;
                                } else if (text.indexOf("part", start) == start) {
                                    // "part" is the application title read as an integer.
                                    value=Integer.parseInt(GameData.appTitle);
                                } else if (text.indexOf("ml", start) == start) {
                                    value=0;
                                    for (int i=0;i<expr.game.activePlayers.size() ; i++) {
                                        Unit unit=((Unit)expr.game.activePlayers.elementAt(i));
                                        if(unit.getStat(0, 0)>value)
                                            value=unit.getStat(0, 0);
                                    }
                                } else if (text.indexOf("pay", start) == start) {
                                    value = SmsPayment.isPurchased()?1:0;
                                } else if (text.indexOf("al", start) == start) {
                                    // al is 1 when any party member has reached maxLevel, which
                                    // comes from table 0. For example, first entry 1 and length 81
                                    // give 1 + 81/8 - 2 = 1 + 10 - 2 = 9.
                                    int maxLevel = GameData.intLists[0][0] + GameData.intLists[0].length / 8 - 2;
                                    for (int i = 0; i<expr.game.activePlayers.size(); i++) {
                                        if(((Unit)expr.game.activePlayers.elementAt(i)).getStat(0, 0)>=maxLevel) {
                                            value = 1;
                                            // Leaving the labelled block skips the value = 0
                                            // below, so the 1 just set is kept.
                                            break evaluate;
                                        }
                                    }
                                    value = 0;
                                } else if (text.indexOf("cost[", start) == start) {
                                    start += 5;
                                    value = SaveProgress.getFlag(StoreUtil.parseIntRange(text, start, text.indexOf(']', start)))?1:0;
                                } else {
                                    // Any name not matched above must be "only", or evaluation
                                    // throws.
                                    if (text.indexOf("only", start) != start) {
                                        throw new RuntimeException();
                                    }
                                    Unit first;
                                    // only is 1 when the party has exactly one unit and its dataId
                                    // is 1 or 4.
                                    value = expr.game.activePlayers.size()==1&&((first=(Unit)expr.game.activePlayers.elementAt(0)).dataId==1||first.dataId==4)?1:0;
                                }
                            }
                            // The position already points past the operand, so the loop goes
                            // straight on to the next character.
                            stack.push(value);
                            continue;
                        }
                        // operator precedence: '<' shift, '=' drop parenthesis, '>' reduce, 'E' error
                        switch(cp.precedenceTable[cp.operators.indexOf(cp.operatorStack.peek())][opIndex]) {
                        // Shift: the incoming operator goes onto the stack and the input advances.
                        case 60:
                            cp.operatorStack.push(ch);
                            cp.position=cp.position+1;
                            continue;
                        // Matching pair: the stack top is discarded and the current character is
                        // skipped, and no value is produced.
                        case 61:
                            cp.operatorStack.pop();
                            cp.position++;
                            continue;
                        // Reduce: the top operator is applied to the top values and the result is
                        // pushed. With money at 80, "money>50" pushes 80 and 50, and the reduce
                        // triggered by the trailing '#' leaves 1.
                        case 62: {
                            int op=cp.operatorStack.pop();

                            int right=0;

                            // '!' (33) takes one operand; every other operator takes two, with the
                            // right one popped first.
                            if (op!=33)
                                right=cp.valueStack.pop();
                            int left=cp.valueStack.pop();

                            switch (op) {
                            // Truth is any positive value: '!' gives 1 for zero or below, '&'
                            // needs both positive, and '|' gives 0 only when both are zero or
                            // below.
                            case 33:
                                left = left > 0 ? 0 : 1;
                                break;
                            case 38:
                                left = left > 0 && right > 0 ? 1 : 0;
                                break;
                            case 60:
                                left = left < right ? 1 : 0;
                                break;
                            case 61:
                                left = left == right ? 1 : 0;
                                break;
                            case 62:
                                left = left > right ? 1 : 0;
                                break;
                            case 124:
                                left = left <= 0 && right <= 0 ? 0 : 1;
                                break;
                            default:
                                break;
                            }

                            cp.valueStack.push(left);
                            continue;
                        }
                        // An error entry in the table makes the condition false, so its block is
                        // skipped.
                        case 69:
                            passed = 0;
                            break;
                        default:
                            continue;
                        }
                    }
                    // Skips to the matching end by counting nesting from depth 1. For "if A, if B,
                    // X, end, Y, end" with A false, the inner if raises depth to 2 and each end
                    // lowers it, so both ends and everything between them are removed.
                    if (passed == 0) {
                        String[] skipped;
                        do {
                            if ((skipped = (String[]) this.queue.removeFirst())[0].equals("if")) {
                                depth = depth + 1;
                            }
                            if (skipped[0].equals("end")) {
                                depth = depth - 1;
                            }
                        } while (skipped != null && depth != 0);
                        // The removed block is never run, and the loop goes on with the next
                        // command after it.
                        continue script;
                    }
                    // A true condition leaves the loop. The if command then falls through the
                    // tests below, none of which match it, to the final continue, so its body runs
                    // next.
                    break;
                }
            }
            // end only marks where a block stops; here it is consumed after a true if.
            if (command[0].equals("end")) {
                continue;
            }
            this.scriptStarted = true;
            Actor actor;
            // Drops every remaining command and stops the run.
            if (command[0].equals("halt")) {
                this.queue.clear();
                return;
            }
            // Fields are speaker id, voice, text, and optional values from index 4 that go into
            // dialog slots 0 and up. A speaker id of -1 shows no name, and -2 makes the text an
            // index into GameData.stringValues.
            if (command[0].equals("say")) {
                if (command.length > 4) {
                    for (int i = 4; i < command.length; i++) {
                        this.dialog.setSlot(i - 4, Integer.parseInt(command[i]));
                    }
                }
                // Returns so that the dialog is shown before any later command runs.
                this.showMessage(Integer.parseInt(command[1]), Integer.parseInt(command[2]), command[3], null, false);
                return;
            }
            if (command[0].equals("choose")) {
                // Like say, but field 4 is passed as the alternative text.
                this.showMessage(Integer.parseInt(command[1]), Integer.parseInt(command[2]), command[3], command[4], false);
                return;
            }
            if (command[0].equals("info")) {
                // Nameless message with speaker -1 and the last showMessage argument set to true.
                this.showMessage(-1, 0, command[1], null, true);
                return;
            }
            if (command[0].equals("fight")) {
                this.startFight(command);
                return;
            }
            if (command[0].equals("trigger")) {
                // The commands returned by flipToggle are appended after everything already
                // queued.
                this.enqueue(ImageCache.flipToggle(Integer.parseInt(command[1])), false);
                continue;
            }
            if (command[0].equals("item")) {
                int itemId = Integer.parseInt(command[1]);
                int amount = Integer.parseInt(command[2]);
                Item info;
                // Item counts are capped at 99. With 95 held and 10 given, amount becomes 4 and
                // the bag-full message is shown, but the script goes on without waiting.
                if ((info = ImageCache.getItemInfo(itemId)).count + amount > 99) {
                    amount = 99 - info.count;
                    this.showMessage(-1, 0, ImageCache.getString(ImageCache.MSG_BAG_FULL), null, true);
                }
                ImageCache.addItemCount(itemId, amount);
                continue;
            }
            if (command[0].equals("money")) {
                // addMoney may double a positive gain; a negative result is clamped to 0.
                this.addMoney(Integer.parseInt(command[1]));
                if (this.money < 0) {
                    this.money = 0;
                }
                continue;
            }
            if (command[0].equals("backward")) {
                // Only sprite 0 is turned, and the script waits afterwards.
                actor = this.map.findSprite(0);
                actor.turned = true;
                return;
            }
            if (command[0].equals("map")) {
                MapView mv = this.map;
                int layerIndex = Integer.parseInt(command[1]);
                int tileX = Integer.parseInt(command[2]);
                int tileY = Integer.parseInt(command[3]);
                int tileValue = Integer.parseInt(command[4]);
                byte[] layer;
                // Layer 0 is the tile layer, 1 the overlay layer, and any other value the
                // attribute layer.
                switch (layerIndex) {
                case 0:
                    layer = mv.tileLayer;
                    if (tileValue>0) {
                        // Tile coordinates become pixels at 16 per tile, offset by one tile: tileX
                        // 2 gives cameraX + 48. The icon is drawn only for positive tile values on
                        // layer 0.
                        int px = mv.cameraX + ((tileX + 1) << 4);
                        int py = mv.cameraY + ((tileY + 1) << 4);
                        DrawUtil.drawIconById(mv.mapEffect, px, py, tileValue);
                    }
                    break;
                case 1:
                    layer = mv.overlayLayer;
                    break;
                default:
                    layer = mv.attributeLayer;
                    break;
                }
                // Layers are row-major with mv.width tiles per row; dirty marks the map to be
                // redrawn.
                layer[tileY * mv.width + tileX]=(byte)tileValue;
                mv.dirty = true;
                continue;
            }
            if (command[0].equals("random")) {
                this.randomValue = StoreUtil.nextRandom(Integer.parseInt(command[1]));
                continue;
            }
            if (command[0].equals("caction")) {
                // Rows are split on '/' and fields on ',', and the result is stored in the given
                // slot for later saction or csprite use.
                this.actionArgs[Integer.parseInt(command[1])] = StoreUtil.parseRows(command[2], '/', ',');
                continue;
            }
            if (command[0].equals("saction")) {
                // Gives the sprite the action rows from a slot filled by caction, then waits.
                this.map.findSprite(Integer.parseInt(command[1])).data = (Object[]) this.actionArgs[Integer.parseInt(command[2])];
                return;
            }
            if (command[0].equals("cserial")) {
                // Same row format as caction, but wrapped in an ObjectList for sserial or full
                // csprite use.
                this.actionArgs[Integer.parseInt(command[1])] = new ObjectList(StoreUtil.parseRows(command[2], '/', ','));
                continue;
            }
            if (command[0].equals("sserial")) {
                // Hands the sprite the ObjectList from a slot filled by cserial, then waits.
                this.map.findSprite(Integer.parseInt(command[1])).setQueue((ObjectList) this.actionArgs[Integer.parseInt(command[2])]);
                return;
            }
            if (command[0].equals("dserial")) {
                // Empties all ten slots so their row data can be garbage collected.
                for (int i = 0; i < this.actionArgs.length; i++) {
                    this.actionArgs[i] = null;
                }
                System.gc();
                continue;
            }
            if (command[0].equals("scenter")) {
                MapView mapView = this.map;
                // The camera's player reference switches to this sprite.
                actor = this.map.findSprite(Integer.parseInt(command[1]));
                mapView.player = actor;
                continue;
            }
            if (command[0].equals("pcenter")) {
                int tileX = Integer.parseInt(command[1]);
                int tileY = Integer.parseInt(command[2]);
                int speed = Integer.parseInt(command[3]);
                MapView mapView = this.map;
                // The focus point is tile * 16 plus a fixed offset: tile (3,5) gives focusX 57 and
                // focusY 96.
                int focusY = ((tileY << 4) + 16);
                int focusX = ((tileX << 4) + 9);
                // A new pan starts only if the camera is not already following; either way the
                // script waits.
                if (!mapView.cameraFollowing) {
                    mapView.focusX = focusX;
                    mapView.focusY = focusY;
                    mapView.cameraSpeed = speed;
                    mapView.player = null;
                    mapView.cameraFollowing = true;
                    mapView.screen.transitionCount++;
                }
                return;
            }
            if (command[0].equals("csprite")) {
                // Any length other than 17 is the short form: id, x, y, image number and the two
                // offsets. It uses the "1*1*1" data and the "still" behaviour that init registers,
                // with no serial or action sets.
                if (command.length != 17) {
                    int id = Integer.parseInt(command[1]);
                    int posX = Integer.parseInt(command[2]);
                    int posY = Integer.parseInt(command[3]);
                    int speedTable = Integer.parseInt(command[4]);
                    Actor ac = new Actor(id, "", posX, posY,
                            (byte) 0, (byte) 0, (byte) 0, (byte) 1,
                            ImageCache.getNamedData("1*1*1"),
                            1000 + speedTable,
                            ImageCache.getNamedInfo("still"),
                            null, (byte) 0, null);
                    ac.setMap(this.map.width, this.map.height, this.map.attributeLayer);
                    ac.offsetX = (short) Integer.parseInt(command[5]);
                    ac.offsetY = (short) Integer.parseInt(command[6]);
                    this.map.addSprite(ac);
                    continue;
                }
                int id = Integer.parseInt(command[1]);
                String name = command[2];
                int posX = Integer.parseInt(command[3]);
                int posY = Integer.parseInt(command[4]);
                byte stateA = (byte) Integer.parseInt(command[5]);
                byte stateB = (byte) Integer.parseInt(command[6]);
                byte stateC = (byte) Integer.parseInt(command[7]);
                byte stateD = (byte) Integer.parseInt(command[8]);
                ResourceData rd = ImageCache.getNamedData(command[9]);
                int imageSlot = 1000 + Integer.parseInt(command[10]);
                MapTrigger trig = ImageCache.getNamedInfo(command[11]);
                // Fields 12 and 14 are actionArgs slots, so the matching cserial and caction
                // commands must run before a full csprite.
                ObjectList serial = (ObjectList) this.actionArgs[Integer.parseInt(command[12])];
                byte speed = (byte) Integer.parseInt(command[13]);
                Object[] actionSets = (Object[]) this.actionArgs[Integer.parseInt(command[14])];
                Actor ac = new Actor(id, name, posX, posY,
                        stateA, stateB, stateC, stateD,
                        rd, imageSlot,
                        trig, serial, speed, actionSets);
                ac.setMap(this.map.width, this.map.height, this.map.attributeLayer);
                this.map.addSprite(ac);
                continue;
            }
            if (command[0].equals("dsprite")) {
                int id = Integer.parseInt(command[1]);
                MapView mapView = this.map;
                Actor ac = this.map.findSprite(id);
                if (ac != null) {
                    // writeTile runs before the sprite leaves the list; an id that is not found is
                    // ignored.
                    ac.writeTile();
                    mapView.sprites.removeElementAt(mapView.sprites.indexOf(ac));
                }
                continue;
            }
            if (command[0].equals("control")) {
                // The behaviour is looked up by name; only "manual" marks the sprite as
                // player-controlled.
                this.map.findSprite(Integer.parseInt(command[1])).setBehavior(ImageCache.getNamedInfo(command[2]));
                if (command[2].equals("manual")) {
                    this.map.findSprite(Integer.parseInt(command[1])).isPlayer = true;
                    continue;
                }
                this.map.findSprite(Integer.parseInt(command[1])).isPlayer = false;
                continue;
            }
            if (command[0].equals("msprite")) {
                int id = Integer.parseInt(command[1]);
                int targetX = Integer.parseInt(command[2]);
                int targetY = Integer.parseInt(command[3]);
                byte direction = (byte) Integer.parseInt(command[4]);
                this.map.findSprite(id).moveTo(targetX, targetY, direction);
                continue;
            }
            if (command[0].equals("aplayer")) {
                int unitId = Integer.parseInt(command[1]);
                // A unit is added only if its id is in neither the party nor the reserve.
                if ((findUnitIndex(this.activePlayers, unitId) < 0) && (findUnitIndex(this.reservePlayers, unitId) < 0)) {
                    this.activePlayers.addElement(new Unit(unitId, false));
                }
                continue;
            }
            if (command[0].equals("dplayer")) {
                int unitId = Integer.parseInt(command[1]);
                int index = findUnitIndex(this.activePlayers, unitId);
                if (index >= 0) {
                    this.activePlayers.removeElementAt(index);
                }
                continue;
            }
            if (command[0].equals("fplayer")) {
                int unitId = Integer.parseInt(command[1]);
                int index = findUnitIndex(this.activePlayers, unitId);
                if (index >= 0) {
                    // Moves the unit from the party to the reserve without creating a new Unit, so
                    // its state is kept.
                    this.reservePlayers.addElement((Unit) this.activePlayers.elementAt(index));
                    this.activePlayers.removeElementAt(index);
                }
                continue;
            }
            if (command[0].equals("jplayer")) {
                int unitId = Integer.parseInt(command[1]);
                int index = findUnitIndex(this.reservePlayers, unitId);
                if (index >= 0) {
                    // Moves the unit from the reserve back to the end of the party list.
                    this.activePlayers.addElement(this.reservePlayers.elementAt(index));
                    this.reservePlayers.removeElementAt(index);
                }
                continue;
            }
            ResourceData rd;
            if (command[0].equals("sanimation")) {
                rd = ImageCache.getNamedData(command[1]);
                // An unknown name leaves both the sprite and animationName unchanged.
                if (rd != null) {
                    this.map.findSprite(0).setResource(rd);
                    this.animationName = command[1];
                }
                continue;
            }
            if (command[0].equals("splayer")) {
                // Stored even when there is no sprite 0, so the value is kept for later use.
                this.spriteImage = 1000 + Integer.parseInt(command[1]);
                int imageId = this.spriteImage;
                actor = this.map.findSprite(0);
                if (actor != null) {
                    actor.imageId = imageId;
                }
                continue;
            }
            if (command[0].equals("aspeed")) {
                int id = Integer.parseInt(command[1]);
                byte speedIndex = (byte) Integer.parseInt(command[2]);
                actor = this.map.findSprite(id);
                // The speed index picks an entry in SpeedTable.speedSteps; aspeed sets stepSize,
                // while cspeed below sets speedIndex from speedValues.
                actor.stepSize = SpeedTable.speedSteps[speedIndex];
                continue;
            }
            if (command[0].equals("cspeed")) {
                int id = Integer.parseInt(command[1]);
                byte speedIndex = (byte) Integer.parseInt(command[2]);
                if (id == 0) {
                    this.defaultSpeed = speedIndex;
                }
                actor = this.map.findSprite(id);
                actor.speedIndex = SpeedTable.speedValues[speedIndex];
                continue;
            }
            if (command[0].equals("state")) {
                this.setUnitStates(Integer.parseInt(command[1]), Integer.parseInt(command[2]));
                continue;
            }
            if (command[0].equals("stage")) {
                this.switchScreen(Integer.parseInt(command[1]), Integer.parseInt(command[2]));
                continue;
            }
            // loadScene clears the queue and prepends the new scene's object commands, so the
            // continue runs those next.
            if (command[0].equals("scene")) {
                int sceneIndex = Integer.parseInt(command[1]);
                int mapX = Integer.parseInt(command[2]);
                int mapY = Integer.parseInt(command[3]);
                int facing = Integer.parseInt(command[4]);
                this.loadScene(sceneIndex, mapX, mapY, facing);
                continue;
            }
            if (command[0].equals("black")) {
                // The whole command array becomes the message lines; the script waits after the
                // transition counters are raised.
                ScreenEffects.messageTimer = Integer.parseInt(command[1]);
                ScreenEffects.messageLines = command;
                this.transitionCount++;
                this.blackCount++;
                return;
            }
            if (command[0].equals("shop")) {
                this.startShop(command);
                return;
            }
            if (command[0].equals("magic")) {
                // Field 1 set to "1" adds the skill, and any other value removes it; field 2 is
                // the unit id and field 3 the skill.
                this.setUnitSkill(Integer.parseInt(command[2]), command[1].equals("1"), Integer.parseInt(command[3]));
                continue;
            }
            if (command[0].equals("equip")) {
                int index = findUnitIndex(this.activePlayers, Integer.parseInt(command[1]));
                if (index != -1) {
                    Unit unit = (Unit) this.activePlayers.elementAt(index);
                    Item info = ImageCache.getItemInfo(Integer.parseInt(command[2]));
                    // Without field 3, or with "1", the item is equipped. Otherwise it is
                    // unequipped only when it sits in slot type - 10; an item of type 12 is
                    // checked against equippedIds[2].
                    if ((command.length < 4) || (command[3].equals("1"))) {
                        unit.setEquipped(info, true);
                    } else if (unit.equippedIds[info.type - 10] == info.id) {
                        unit.setEquipped(info, false);
                    }
                }
                continue;
            }
            if (command[0].equals("psound")) {
                this.soundName = command[1];
                this.soundVolume = Integer.parseInt(command[2]);
                MusicPlayer.play(this.soundName, this.soundVolume);
                continue;
            }
            if (command[0].equals("ssound")) {
                MusicPlayer.close();
                continue;
            }
            if (command[0].equals("csound")) {
                MusicPlayer.setVolume(Integer.parseInt(command[1]));
                continue;
            }
            // fadeout and fadein differ only in the sign of wipeOffset, and both wait; "in" below
            // resets it to 0 and does not wait.
            if (command[0].equals("fadeout")) {
                this.transitionCount++;
                this.blackCount++;
                ScreenEffects.wipeOffset = 1;
                return;
            }
            if (command[0].equals("fadein")) {
                this.transitionCount++;
                this.blackCount++;
                ScreenEffects.wipeOffset = -1;
                return;
            }
            if (command[0].equals("in")) {
                ScreenEffects.wipeOffset = 0;
                continue;
            }
            if (command[0].equals("mark")) {
                this.handleMark(command);
                continue;
            }
            if (command[0].equals("delay")) {
                this.delayTicks = Integer.parseInt(command[1]);
                return;
            }
            if (command[0].equals("show")) {
                int id = Integer.parseInt(command[1]);
                boolean flag = command[2].equals("1");
                this.map.findSprite(id).drawn = flag;
                continue;
            }
            if (command[0].equals("flash")) {
                ScreenEffects.flashTimer = Integer.parseInt(command[1]);
                ScreenEffects.flashRed = Integer.parseInt(command[2]);
                ScreenEffects.flashGreen = Integer.parseInt(command[3]);
                ScreenEffects.flashBlue = Integer.parseInt(command[4]);
                continue;
            }
            if (command[0].equals("film")) {
                boolean flag = command[1].equals("1");
                ScreenEffects.pulsing = flag;
                continue;
            }
            // endsWith matches any command name ending in "levelup"; the script waits because
            // applyLevelUp may prepend a say command.
            if (command[0].endsWith("levelup")) {
                int mode = Integer.parseInt(command[1]);
                int amount = Integer.parseInt(command[2]);
                int unitId = Integer.parseInt(command[3]);
                boolean flag = command[4].equals("1");
                this.applyLevelUp(mode, amount, unitId, flag);
                return;
            }
            if (command[0].endsWith("paycall")) {
                SaveProgress.start(Integer.parseInt(command[1]), Integer.parseInt(command[2]));
                return;
            }
            if (command[0].equals("image")) {
                // With no arguments, the current icon image is evicted and no new one is set.
                if (command.length == 1) {
                    if (ScreenEffects.iconId >= 0) {
                        ImageCache.evictImage(ScreenEffects.iconId);
                        ScreenEffects.iconId = -1;
                        System.gc();
                    }
                    continue;
                } else {
                    if (ScreenEffects.iconId >= 0) {
                        ImageCache.evictImage(ScreenEffects.iconId);
                    }
                    // Any previous icon is evicted first; the new one uses the 1000 slot offset.
                    int imageSlot = 1000 + Integer.parseInt(command[1]);
                    ScreenEffects.iconId = imageSlot;
                }
                ScreenEffects.iconX = Integer.parseInt(command[2]);
                ScreenEffects.iconY = Integer.parseInt(command[3]);
                // With target coordinates, each axis that differs from its target gets fadeStep
                // with the sign pointing toward the target. Without them, the icon stays where it
                // is.
                if (command.length == 6) {
                    ScreenEffects.iconTargetX = Integer.parseInt(command[4]);
                    ScreenEffects.iconTargetY = Integer.parseInt(command[5]);
                    if (ScreenEffects.iconTargetX != ScreenEffects.iconX) {
                        ScreenEffects.iconSpeedX = ScreenEffects.iconTargetX > ScreenEffects.iconX
                                ? ScreenEffects.fadeStep
                                : -ScreenEffects.fadeStep;
                    }
                    if (ScreenEffects.iconTargetY != ScreenEffects.iconY) {
                        ScreenEffects.iconSpeedY = ScreenEffects.iconTargetY > ScreenEffects.iconY
                                ? ScreenEffects.fadeStep
                                : -ScreenEffects.fadeStep;
                    }
                } else {
                    ScreenEffects.iconTargetX = ScreenEffects.iconX;
                    ScreenEffects.iconTargetY = ScreenEffects.iconY;
                    ScreenEffects.iconSpeedX = 0;
                    ScreenEffects.iconSpeedY = 0;
                }
                continue;
            }
            if (command[0].equals("imagemap")) {
                if (command.length > 1) {
                    // Image maps use the 2000 id offset; with no argument, a loaded map is
                    // evicted.
                    int imageId = 2000 + Integer.parseInt(command[1]);
                    this.imageMapId = imageId;
                    this.imageMap = ImageCache.getImage(imageId);
                } else if (this.imageMap != null) {
                    ImageCache.evictImage(this.imageMapId);
                    this.imageMap = null;
                    System.gc();
                }
                continue;
            }
            if (command[0].equals("payment")) {
                int flag = Integer.parseInt(command[1]);
                int tier = Integer.parseInt(command[2]);
                int index = Integer.parseInt(command[3]);
                this.startPayment(flag == 1, tier, index);
                return;
            }
            if (command[0].equals("amission")) {
                this.addMission(command);
                continue;
            }
            if (command[0].equals("smission")) {
                int code = Integer.parseInt(command[1]);
                int level = Integer.parseInt(command[2]);
                // Every mission record with this code gets the new level.
                for (int i = 0; i < this.missions.size(); i++) {
                    ItemRecord entry = (ItemRecord) this.missions.elementAt(i);
                    if (entry.code == code) {
                        entry.level = level;
                    }
                }
                continue;
            }
            if (command[0].equals("text")) {
                this.setText(command);
                continue;
            }
            if (command[0].equals("cost")) {
                // cost does not continue, but none of the later tests match it, so it reaches the
                // final continue.
                SaveProgress.setFlag(Integer.parseInt(command[1]));
            }
            String saveMessage;
            if (command[0].equals("asave")) {
                // A non-null result from writeRecord is shown as the message; null shows the
                // save-done text.
                if ((saveMessage = ArchiveManager.writeRecord(ArchiveManager.getLastSlot(), (DataOutputStream) null)) == null) {
                    saveMessage = ImageCache.getString(ImageCache.MSG_SAVE_DONE);
                }
                this.showMessage(-1, 0, saveMessage, null, true);
                return;
            }
            if (command[0].equals("nofight")) {
                this.noFight = true;
            }
            if (command[0].equals("reset")) {
                this.view.unload();
                return;
            }
            // Every command other than init is handled in this block. Names that nothing matches
            // reach the final continue and are skipped without effect.
            if (!command[0].equals("init")) {
                if (command[0].equals("mini")) {
                    this.miniScene.levelType = Integer.parseInt(command[1]);
                    this.miniScene.levelNumber = Integer.parseInt(command[2]);
                    this.miniScene.title = command[3];
                    // The level screen takes its type, number and title from fields 1 to 3 before
                    // it is switched in.
                    this.switchScreen(5, 0);
                    return;
                }
                if (command[0].equals("addemotion")) {
                    // Field 3 is not passed on; fields 1, 2 and 4 to 7 go to SlotTable.set.
                    SlotTable.set(Integer.parseInt(command[1]), Integer.parseInt(command[2]), Integer.parseInt(command[4]),
                            Integer.parseInt(command[5]), Integer.parseInt(command[6]), Integer.parseInt(command[7]));
                    continue;
                }
                if (command[0].equals("clearemotion")) {
                    SlotTable.unload(Integer.parseInt(command[1]));
                    continue;
                }
                if (command[0].equals("setname")) {
                    int id = Integer.parseInt(command[1]);
                    String name = command[2];
                    Actor named;
                    if ((named = this.map.findSprite(id)) != null) {
                        named.name = name;
                    }
                    continue;
                }
                if (command[0].equals("opend")) {
                    int kind = Integer.parseInt(command[1]);
                    int index = Integer.parseInt(command[2]);
                    // Kind 0 sets an entry in flagStates, and any other kind sets one in
                    // questStates; each raises its own counter, and then the session state is
                    // saved.
                    if (kind == 0) {
                        ImageCache.flagStates[index] = true;
                        ImageCache.flagMode++;
                    } else {
                        ImageCache.questStates[index] = true;
                        ImageCache.questMode++;
                    }
                    ArchiveManager.saveSessionState();
                }
                continue;
            }
            // init registers the named sprite data and behaviours, then loads the event, property,
            // item and game tables in that order, freeing memory after each. The first run
            // switches to screen 0 in mode 0 and sets fastMode. Later runs use mode 1. Either way,
            // the run ends here.
            this.setViewBusy(true);
            ImageCache.putNamedData("1*1*1", new ResourceData("1*1*1"));
            ImageCache.putNamedData("1*1*2", new ResourceData("1*1*2"));
            ImageCache.putNamedData("4*1*1", new ResourceData("4*1*1"));
            ImageCache.putNamedData("4*2*2", new ResourceData("4*2*2"));
            ImageCache.putNamedData("4*2*3", new ResourceData("4*2*3"));
            ImageCache.putNamedInfo("still", new MapTrigger(this));
            ImageCache.putNamedInfo("manual", new MoveController(this));
            ImageCache.putNamedInfo("auto", new AutoMode(this));
            ImageCache.putNamedInfo("serial", new ScriptRunner(this));
            StoreUtil.openResource("/", "event.bin");
            ImageCache.loadToggles(StoreUtil.input);
            StoreUtil.closeInput();
            System.gc();
            StoreUtil.openResource("/", "property.bin");
            ImageCache.loadObjectInfos(StoreUtil.input);
            StoreUtil.closeInput();
            System.gc();
            StoreUtil.openResource("/", "item.bin");
            ImageCache.loadItemInfos(StoreUtil.input);
            StoreUtil.closeInput();
            System.gc();
            StoreUtil.openResource("/", "game.bin");
            ImageCache.loadTables(StoreUtil.input);
            StoreUtil.closeInput();
            System.gc();
            this.firstValue = StoreUtil.readIntRecord("first");
            if(this.firstValue == 9999) {
                this.firstValue = 1;
            }
            ArchiveManager.loadSessionState();
            this.setViewBusy(false);
            if(!GameView.fastMode) {
                this.switchScreen(0,0);
                GameView.fastMode = true;
                return;
            }
            this.switchScreen(0,1);
            break;
        }
    }


    /**
     * With more than one element, the array is kept as is and textWidth becomes the largest sum of
     * DrawUtil.charWidth over the characters of each line after index 0. A command with only its
     * name clears both fields.
     */
    private void setText(String[] lines) {
        if(lines.length > 1) {
            this.textLines = lines;
            this.textWidth = 0;
            for (int i = 1;i<this.textLines.length;i++) {
                String line=this.textLines[i];
                int y=0;
                for(int ix=0;ix<line.length();ix++) {
                    int w = DrawUtil.charWidth(line.charAt(ix), false);
                    y+=w;
                }
                if(y>this.textWidth){
                    this.textWidth=y;
                }

            }
        }else{
            this.textLines=null;
            this.textWidth=0;
        }
    }



    /**
     * Keeps missions sorted by code, from high to low. A record whose code is already present
     * replaces that entry's level and label. Otherwise the new record goes before the first entry
     * with a lower code, or at the end. For codes [9,5,2], adding 6 gives [9,6,5,2].
     */
    private void addMission(String[] parts) {
        int level = Integer.parseInt(parts[1]);
        ItemRecord record = new ItemRecord(level, parts[2]);
        int i;
        for (i = 0; i < this.missions.size(); i++) {
            ItemRecord existing = (ItemRecord)this.missions.elementAt(i);
            if (record.code == existing.code) {
                existing.level = record.level;
                existing.label = record.label;
                return;
            }

            if (record.code > existing.code) {
                this.missions.insertElementAt(record, i);
                return;
            }
        }

        if (i == this.missions.size()) {
            this.missions.addElement(record);
            return;
        }
    }

    /**
     * Five fields add a marker with no check for duplicates. Any other length removes the first
     * marker with that id and evicts its image at 3000 + icon.
     */
    private void handleMark(String[] parts) {
        int id = Integer.parseInt(parts[1]);
        if (parts.length == 5) {
            int icon = Integer.parseInt(parts[2]);
            int x = Integer.parseInt(parts[3]);
            int y = Integer.parseInt(parts[4]);
            this.markers.addElement(new Integer(id));
            this.markers.addElement(new Integer(icon));
            this.markers.addElement(new Integer(x));
            this.markers.addElement(new Integer(y));
        } else {
            for (int i = 0; i < this.markers.size(); i += 4) {
                if (((Integer)this.markers.elementAt(i)).intValue() == id) {
                    ImageCache.evictImage(3000 + ((Integer)this.markers.elementAt(i + 1)).intValue());
                    // Each removal shifts the next element down to index i, so four removals at i
                    // delete the whole marker.
                    for (int j = 0; j < 4; j++) {
                        this.markers.removeElementAt(i);
                    }
                    return;
                }
            }
        }
    }

    /**
     * When the limit is reached, the purchase is marked paid and reported at once, with
     * handlePayment(false); otherwise the payment flow is started.
     */
    public final void startPayment(boolean flag, int tier, int index) {
        if (SaveProgress.isLimitReached()) {
            SmsPayment.markPaid(true);
            this.handlePayment(false);
        } else {
            SmsPayment.startPay(flag, tier, index, false);
        }
    }

    /**
     * A failed purchase shows the failure text. A purchase made during the payment flow adds
     * payAmount to the score and saves the verify value. With flag true, the success text is shown
     * and payAmount is added to the limit count; with flag false, GameData.labels[3] is shown
     * instead.
     */
    public final void handlePayment(boolean flag) {
        if (SmsPayment.isPurchased()) {
            if (SmsPayment.inPayment) {
                SaveProgress.addScore(SmsPayment.payAmount);
                SaveProgress.saveVerify();
            }
            if (flag) {
                this.showMessage(-1, 0, ImageCache.getString(ImageCache.MSG_PAY_OK), null, true);
                SaveProgress.addLimitCount(SmsPayment.payAmount);
            } else {
                this.showMessage(-1, 0, GameData.labels[3], null, true);
            }
        } else {
            this.showMessage(-1, 0, ImageCache.getString(ImageCache.MSG_PAY_FAILED), null, true);
        }
    }

    /**
     * skillIds is a fixed short array in which 0 marks a free slot. Units not in the party are
     * ignored. If no free slot is left, an added skill is silently dropped.
     */
    public void setUnitSkill(int unitId, boolean add, int skill) {
        int index = findUnitIndex(this.activePlayers, unitId);
        if (index == -1) {
            return;
        }
        Unit unit = (Unit)this.activePlayers.elementAt(index);
        if (add) {
            int slot = indexOfShort(unit.skillIds, skill);
            if (slot >= 0) {
                return;
            }
            // Skip appending duplicate rows for the same spell id.
            slot = indexOfShort(unit.skillIds, 0);
            if (slot >= 0) {
                unit.skillIds[slot] = (short)skill;
            }
            // Put the addition into the first free slot.
            return;
        }
        int slot = indexOfShort(unit.skillIds, skill);
        if (slot >= 0) {
            unit.skillIds[slot] = 0;
        }
        // Remove the matching spell entry from the unit's loadout.
    }

    /**
     * Returns the first index holding value, or -1; looking up 0 finds the first free skill slot.
     */
    private static int indexOfShort(short[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Party units are added to the fight first, then enemies. Field 4 is the enemy count n, and
     * fields 5 to 4+n are the enemy ids. An optional field 5+n is a command script split on '&'
     * and '@'; its first group goes to pendingCommands and its second to deferredCommands. With n
     * = 2, enemies are in fields 5 and 6 and the script is in field 7.
     */
    private void startFight(String[] parts) {
        this.fightId = Integer.parseInt(parts[1]);
        this.fightArea = Integer.parseInt(parts[2]);
        this.fightScene.mapId = parts[3];
        for (int i = 0; i < this.activePlayers.size(); i++) {
            this.fightScene.addUnit((Unit)this.activePlayers.elementAt(i));
        }
        int enemyCount = Integer.parseInt(parts[4]);
        for (int i = 0; i < enemyCount; i++) {
            this.fightScene.addUnit(new Unit(Integer.parseInt(parts[i + 5]), true));
        }
        if (parts.length > enemyCount + 5) {
            Object[] commands = StoreUtil.parseRows(parts[enemyCount + 5], '&', '@');
            String[] immediate = (String[])commands[0];
            for (int i = 0; i < immediate.length; i++) {
                this.fightScene.pendingCommands.add(immediate[i]);
            }
            if (commands.length > 1) {
                String[] deferred = (String[])commands[1];
                for (int i = 0; i < deferred.length; i++) {
                    this.fightScene.deferredCommands.add(deferred[i]);
                }
            }
        }
        // The intro delay is set before the battle screen (index 3) is switched in.
        this.delayTicks = BattleConst.introDelay;
        this.switchScreen(3, 0);
    }

    private void startShop(String[] parts) {
        // Field 1 equal to 0 gives buy mode, with the quantity from field 2 and item ids from
        // field 3 onward. Any other value clears buyMode, sets the quantity to 1 and leaves
        // itemIds as it was.
        if (Integer.parseInt(parts[1]) == 0) {
            this.shopPanel.buyMode = true;
            this.shopPanel.quantity = Integer.parseInt(parts[2]);
            int[] ids = new int[parts.length - 3];
            for (int i = 3; i < parts.length; i++) {
                ids[i - 3] = Integer.parseInt(parts[i]);
            }
            this.shopPanel.itemIds = ids;
        } else {
            this.shopPanel.buyMode = false;
            this.shopPanel.quantity = 1;
        }
        this.switchScreen(2, 0);
    }

    /**
     * For each party unit, a value of 0 or more is written directly into stat 3 (hp) or stat 5
     * (mp). A value of -1 copies stat (2,3) or (4,3) instead. Values below -1 change nothing. When
     * hp is set to 0 the unit is marked as acted; a positive hp or -1 clears that mark.
     */
    private void setUnitStates(int hp, int mp) {
        for (int i = 0; i < this.activePlayers.size(); i++) {
            Unit unit = (Unit)this.activePlayers.elementAt(i);
            if (hp >= 0) {
                unit.setStat(3, 0, hp, true);
                if (hp > 0) {
                    unit.acted = false;
                } else {
                    unit.acted = true;
                }
            }
            if (hp == -1) {
                unit.setStat(3, 0, unit.getStat(2, 3), true);
                unit.acted = false;
            }
            if (mp >= 0) {
                unit.setStat(5, 0, mp, true);
            }
            if (mp == -1) {
                unit.setStat(5, 0, unit.getStat(4, 3), true);
            }
        }
    }

    /**
     * Tears down the current scene and loads "/scene/<sceneIndex>.sce" into the map. Markers, the
     * queue, sprites and layers are all dropped first, so nothing from the old scene remains. The
     * scene's object commands are then prepended to the now empty queue. The busy state lasts
     * until mapIndex is updated at the end.
     */
    public final void loadScene(int sceneIndex, int mapX, int mapY, int facing) {
        this.setViewBusy(true);
        this.actionArgs[0] = null;
        for (int i = 0; i < this.markers.size(); i += 4) {
            ImageCache.evictImage(((Integer)this.markers.elementAt(i + 1)).intValue() + 3000);
        }
        this.markers.removeAllElements();
        this.queue.clear();
        this.map.sprites.removeAllElements();
        (this.map).animTiles.removeAllElements();
        (this.map).zoneData = null;
        (this.map).objectData = null;
        (this.map).tileLayer = null;
        (this.map).overlayLayer = null;
        (this.map).attributeLayer = null;
        System.gc();
        StoreUtil.openResource("/scene/", sceneIndex + ".sce");
        (this.map).load(StoreUtil.input, sceneIndex, mapX, mapY, facing);
        this.fightActive = false;
        if ((this.map).objectData != null) {
            // Prepending onto the cleared queue makes these the very next commands runScript
            // takes.
            this.enqueue((this.map).objectData, true);
        }
        StoreUtil.closeInput();
        System.gc();
        KeyInput.clearKeys();
        // Sets a wipe offset of 64 for the new scene, a larger value than the 1, -1 and 0 that the
        // fade commands use.
        ScreenEffects.wipeOffset = 64;
        this.noFight = false;
        this.mapIndex = ImageCache.findMappedValue(sceneIndex);
        this.setViewBusy(false);
    }

    /**
     * Deactivates the current screen, if any, then activates screenId, and both calls receive the
     * same mode. The view is busy during the switch only when the target screen's enabled flag is
     * true. screenId must be from 0 to 5.
     */
    public final void switchScreen(int screenId, int mode) {
        this.setViewBusy(this.screens[screenId].enabled);
        this.actionArgs[0] = null;
        if (this.activeScreen != -1) {
            this.screens[this.activeScreen].setActive(false, mode);
        }
        DrawUtil.clearBuffer();
        this.screens[screenId].param = mode;
        this.screens[screenId].setActive(true, mode);
        this.activeScreen = screenId;
        KeyInput.clearKeys();
        this.setViewBusy(false);
    }

    /**
     * A speaker id of 0 or more uses that map sprite's name, so the sprite must exist. With -2,
     * text is parsed as an index into GameData.stringValues. Any negative id shows no name.
     */
    public final void showMessage(int speakerId, int voice, String text, String alt, boolean flag) {
        String speaker = speakerId >= 0 ? this.map.findSprite(speakerId).name : null;
        if (speakerId == -2) {
            text = GameData.stringValues[Integer.parseInt(text)];
        }
        this.dialog.show(speaker, voice, text, alt, flag);
        this.messageShown = true;
    }

    /**
     * Mode 0 adds amount levels. Mode 1 raises the unit to level amount and does nothing if it is
     * already there or higher. Any other mode gives target 0 and 0 levels gained. Units not in the
     * party are ignored.
     */
    private void applyLevelUp(int mode, int amount, int unitId, boolean showMessage) {
        Unit unit = null;
        for (int i = 0; i < this.activePlayers.size(); i++) {
            Unit candidate = (Unit)this.activePlayers.elementAt(i);
            if (candidate.dataId == unitId) {
                unit = candidate;
                break;
            }
        }
        if (unit == null) {
            return;
        }
        int currentLevel = unit.getStat(0, 0);
        int targetLevel = 0;
        int gainedLevels = 0;
        switch (mode) {
            case 0:
                targetLevel = currentLevel + amount;
                gainedLevels = amount;
                break;
            case 1:
                gainedLevels = amount - currentLevel;
                if (gainedLevels <= 0) {
                    return;
                }
                targetLevel = amount;
                break;
        }
        // The cap comes from the unit's table. First entry 1 and length 81 give 1 + 80/8 - 1 = 10,
        // so any target of 10 or more becomes 9. From level 8, that leaves a gain of 1.
        int table = GameData.intLists[unit.dataId - 1][0];
        int cap = table + (GameData.intLists[unit.dataId - 1].length - 1) / 8 - 1;
        Vector gainedItems = new Vector();
        if (targetLevel < cap) {
            unit.levelUpTo(targetLevel, gainedItems);
        } else {
            targetLevel = cap - 1;
            gainedLevels = targetLevel - currentLevel > 0 ? targetLevel - currentLevel : 0;
            unit.levelUpTo(targetLevel, gainedItems);
        }
        // levelUpTo fills gainedItems with Integer ids, and each one is added as a skill through
        // setUnitSkill.
        for (int j = 0; j < gainedItems.size(); j++) {
            this.setUnitSkill(unit.dataId, true, ((Integer)gainedItems.elementAt(j)).intValue());
        }
        if (showMessage && gainedLevels > 0) {
            StringBuffer levelMsg = new StringBuffer();
            levelMsg.append(unit.name).append(ImageCache.getString(ImageCache.STR_LEVEL_UP)).append(gainedLevels).append("级)|");
            for (int j = 0; j < gainedItems.size(); j++) {
                Item item = ImageCache.getItemInfo(((Integer)gainedItems.elementAt(j)).intValue());
                levelMsg.append(ImageCache.getString(ImageCache.STR_LEARNED)).append(item.name).append(")|");
            }
            // Prepending makes the level-up message show before any remaining queued commands.
            this.enqueue(new String[] {"say", "-1", "0", levelMsg.toString()}, true);
        }
    }

    /**
     * A positive gain is doubled when GameData.soundOn and SaveProgress flag 6 are both set, so 50
     * becomes 100. Losses are never doubled, and the method returns true on every path.
     */
    public final boolean addMoney(int amount) {
        int before = this.money;
        if (GameData.soundOn && amount > 0 && SaveProgress.getFlag(6)) {
            amount <<= 1;
        }
        this.money = before + amount;
        return true;
    }

}
