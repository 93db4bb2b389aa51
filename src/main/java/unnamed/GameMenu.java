/*
 * Drives the title screen in three stages, each blocking the next: a two-step touch tutorial, a
 * sound on/off prompt, and then a multi-level menu built from eight Vectors of Record items handed
 * to one Menu object. update reads the Menu's input result together with the action type and item
 * index stored at the current depth. It applies the choice by changing GameView settings,
 * refilling the gallery lists from ImageCache unlock flags, or queueing script commands on the
 * screen. paint and paintItem draw the same state, and paintItem also moves the scroll offsets
 * that update only gives a speed for. onFocusChanged(true) draws the background into DrawUtil's
 * buffer, which paint copies once the menu has started, and onFocusChanged(false) releases music,
 * images and the gallery lists.
 */
package unnamed;

import engine.GameMIDlet;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Static flags make the tutorial and the sound prompt appear once per class load, while the menu
 * lists, scroll state and frame counter belong to each instance.
 */
public final class GameMenu extends Component {

    /**
     * Each list's position in the array given to Menu is the action type that update switches on:
     * settingItems 0, recordSlots 1, backItems 2, volumeItems 3, proxyItems 4, navItems 5,
     * previewItems 6, iconItems 7.
     */
    private Vector settingItems;   // 顶级菜单项列表
    private Vector recordSlots;   // 存档槽位列表
    private Vector backItems;   // 返回列表
    private Vector volumeItems;
    private Vector proxyItems;
    private Vector previewItems;   // CG回想列表
    private Vector iconItems;   // 迷你游戏列表
    private Vector navItems;
    /**
     * One shared instance is placed in both backItems and navItems, so any change to it shows in
     * both lists.
     */
    private final Record backItem;
    /**
     * One shared instance is added for every locked gallery entry, so a gallery list can hold it
     * many times.
     */
    private final Record emptyItem;
    private int columns;
    private int rows;
    private Menu menu;
    private String infoText;   // 说明文字
    /**
     * update sets holdFrames and scrollSpeed from keys, and paintItem applies the speed to scrollY
     * once holdFrames exceeds 3, keeping scrollY between visible rows minus text height and 0.
     */
    private int holdFrames;
    private int scrollY;   // 滚动偏移
    private int scrollSpeed;   // 滚动速度
    /**
     * Set to 1 or 2 by update and by each paint of the text levels, and counted down in paintItem.
     */
    private int repaintFrames;
    private Vector soundItems;
    private Menu soundMenu;
    /**
     * Reset on focus gain and incremented once per update; it drives the blinking text, the
     * flickering overlay images and the arrow bob.
     */
    private int frameCount;
    /**
     * Stays false until the sound prompt is answered; because it is static, later instances skip
     * the prompt and onFocusChanged restarts music itself.
     */
    private static boolean started;
    /**
     * True from queueing a gallery image until a later confirm finds the message timer finished or
     * cuts it short.
     */
    private boolean previewing;

    /**
     * The tutorial advances from step 0 to 1 to 2, and tutorialDone is set on the second key
     * press.
     */
    private static boolean tutorialDone = false;
    private static int tutorialStep = 0;

    /**
     * These mirror scrollY, scrollSpeed, holdFrames and repaintFrames for the navItems level,
     * which scrolls GameData.exText.
     */
    private int listScrollY;   // 列表滚动Y
    private int listScrollDelta;   // 列表滚动速度
    private int listHoldFrames;   // 列表按住计数
    private int listRepaintFrames;   // 列表重绘帧数

    /**
     * Builds every list once and fixes each Menu level's layout; the two gallery lists stay empty
     * until their top-level entries are selected in update.
     */
    public GameMenu(GameMain engine) {
        super(engine);
        this.settingItems = new Vector();
        this.recordSlots = new Vector();
        this.backItems = new Vector();
        this.volumeItems = new Vector();
        this.proxyItems = new Vector();   // 代理设置
        this.previewItems = new Vector();   // CG回想
        this.iconItems = new Vector();   // 迷你游戏
        this.navItems = new Vector();   // 导航列表
        this.backItem = new Record(ImageCache.getString(ImageCache.STR_BACK), ImageCache.getString(ImageCache.STR_BACK), -1);
        this.emptyItem = new Record(ImageCache.getString(ImageCache.STR_LOCKED), ImageCache.getString(ImageCache.STR_BACK), -1);   // 未解锁项
        // Example: a 320 pixel screen with 20 pixel lines gives n = 15, so columns = 10 and rows =
        // 9; a 100 pixel screen gives 4 for both.
        int n = (Screen.screenHeight - 20) / Screen.lineHeight;   // 计算可见行数上限
        this.columns = n > 10 ? 10 : n;
        n = (Screen.screenHeight - 20) / Screen.lineHeight;   // 计算可见行数上限
        // rows goes into the previewItems layout and columns into the iconItems layout, the last
        // two rows of the table below, whose row order follows the list array.
        this.rows = n > 9 ? 9 : n;

        // 定义各层菜单及其布局参数
        this.menu = new Menu(new Vector[] {
            this.settingItems, this.recordSlots, this.backItems, this.volumeItems,
            this.proxyItems, this.navItems, this.previewItems, this.iconItems
        }, new int[][] {
            {104, 1, 0, 1, 0, -1, -1, 0},
            {104, 3, 0, 1, 0, -1, -1, 53},
            {120, 1, 0, 1, 1, -1, -1, 0},
            {48, 3, 0, 1, 1, -1, -1, 21},
            {48, 2, 0, 1, 1, -1, -1, 21},
            {120, 1, 0, 1, 1, -1, -1, 0},
            {140, this.rows, 0, 1, 0, -1, -1, 21},
            {140, this.columns, 0, 1, 0, -1, -1, 21}
        });
        // This is the text that the level with action type 2 draws and scrolls in paintItem.
        this.infoText = GameData.mainName;   // 初始说明文字
        this.holdFrames = 0;
        this.scrollY = 0;
        this.scrollSpeed = 0;
        this.repaintFrames = 0;
        this.soundItems = new Vector();
        // A separate one-level Menu is used only while started is false; its stack value 1 at
        // level 0 is the option chosen.
        this.soundMenu = new Menu(new Vector[] { this.soundItems }, new int[][] {
            { 80, 2, 0, 1, 1, -1, -1, 21 }
        });
        this.frameCount = 0;
        this.previewing = false;
        // 填充菜单数据
        StoreUtil.fillMenuItems(this.settingItems, GameData.tableNames, (String[])null, GameData.tableFirst);   // 填充主菜单
        // settingItems must hold at least tableSecond.length items, or elementAt throws.
        for (int i = 0; i < GameData.tableSecond.length; ++i) {   // 设置子菜单层
            Record item = (Record)this.settingItems.elementAt(i);
            // Entries whose action code is 12 or 13 get level 6 or 7, the array positions of
            // previewItems and iconItems, which update refills for those same codes.
            if (GameData.tableSecond[i] == 12) {
                item.level = 6;
            }
            else if (GameData.tableSecond[i] == 13) {
                item.level = 7;
            }
        }
        final String[] slotLabels = {
            ImageCache.getString(ImageCache.STR_SAVE_SLOT_1),
            ImageCache.getString(ImageCache.STR_SAVE_SLOT_2),
            ImageCache.getString(ImageCache.STR_SAVE_SLOT_3)
        };
        StoreUtil.fillMenuItems(this.recordSlots, slotLabels, (String[])null, (int[])null);   // 填充存档槽位
        // Slot i in the list is archive number i + 1; only slots with a positive play time get the
        // play time text as their label and values[3] set to 10.
        for (int i = 0; i < 3; ++i) {
            final Record slot = (Record)this.recordSlots.elementAt(i);   // 若有存档,显示游玩时间
            if (ArchiveManager.getPlayTime(i + 1) > 0L) {
                slot.label = ArchiveManager.getPlayTimeText(i + 1);
                slot.values[3] = 10;
            }
        }
        // Level -1 is given before the item is shared by the two lists below.
        this.backItem.level = -1;   // 添加返回项
        this.backItems.addElement(this.backItem);
        this.navItems.addElement(this.backItem);
        String[] volumeLabels = {
            ImageCache.getString(ImageCache.STR_VOLUME_1),
            ImageCache.getString(ImageCache.STR_VOLUME_2),
            ImageCache.getString(ImageCache.STR_VOLUME_3)
        };
        StoreUtil.fillMenuItems(this.volumeItems, volumeLabels, (String[])null, (int[])null);   // 填充音量选项
        String[] proxyOptions = {
            "\u76f4\u8fde",
            "\u4ee3\u7406"
        };
        // The index chosen from this list becomes GameView.musicOn in update: index 0 gives false
        // and index 1 gives true.
        StoreUtil.fillMenuItems(this.proxyItems, proxyOptions, (String[])null, (int[])null);   // 填充代理选项
        String[] soundOptions = {
            "\u5f00\u542f\u58f0\u97f3",
            "\u5173\u95ed\u58f0\u97f3"
        };
        StoreUtil.fillMenuItems(this.soundItems, soundOptions, (String[])null, (int[])null);   // 填充声音选项
        // Cursor 1 preselects the second sound option when volume is 0, which matches update,
        // where cursor 0 turns sound on.
        int cursorIdx = (GameView.volume == 0) ? 1 : 0;
        this.soundMenu.setSavedCursor(0, cursorIdx);   // 设置保存的光标位置
    }

    /**
     * On focus gain it resets per-visit state and draws the background once into DrawUtil's shared
     * buffer, then evicts that image because paint copies the buffer instead. On focus loss it
     * stops the music, empties the gallery lists and evicts the menu images.
     */
    public final void onFocusChanged(final boolean focused) {
        if (focused) {
            // If any of the three save records exists, the top level's saved cursor is moved to
            // its second item.
            if (StoreUtil.readRecord("record1") != null || StoreUtil.readRecord("record2") != null || StoreUtil.readRecord("record3") != null) {
                this.menu.setSavedCursor(0, 1);
            }
            KeyInput.clearKeys();   // 清除按键
            this.frameCount = 0;   // 帧计数归零
            this.previewing = false;
            // No music starts here before the sound prompt is answered, because update starts it
            // at the moment started is set.
            if (GameMenu.started) {
                MusicPlayer.play("0.mid", -1);
            }
            DrawUtil.clearBuffer();   // 绘制背景到缓冲区
            final Graphics g = DrawUtil.bufferGraphics;
            FrameSheet bgImg = ImageCache.getImage(6061);   // 主背景
            bgImg.drawGlyph(g, 0, 0, 0);
            ImageCache.evictImage(6061);   // 淘汰
            System.gc();   // 垃圾回收
        }
        else {
            MusicPlayer.close();   // 停止音乐
            // Clearing these lists is harmless because update rebuilds them from the current
            // unlock flags each time their entry is selected.
            this.iconItems.removeAllElements();   // 清除回想列表
            this.previewItems.removeAllElements();
            // These are the IDs that paint and paintItem fetch through getImage, plus the
            // background that has already been copied into the buffer.
            ImageCache.evictImage(6061);   // 批量淘汰图片缓存
            ImageCache.evictImage(6067);
            ImageCache.evictImage(6063);
            ImageCache.evictImage(6064);
            ImageCache.evictImage(6065);
            ImageCache.evictImage(6066);
            ImageCache.evictImage(6062);
            System.gc();
        }
    }

    /**
     * Each stage returns early until it is finished, so while the tutorial or the sound prompt is
     * showing, no menu input is read. In every main menu branch, a handleInput result of 2 is
     * treated as confirm.
     */
    public final void update() {
        ++this.frameCount;   // 帧计数递增
        // This is the same condition that paint tests, so input and drawing always stay on the
        // same tutorial step.
        if (!GameMenu.tutorialDone && Screen.touchEnabled && !Screen.showTouchImage) {   // 未完成教程且未暂停
            switch (GameMenu.tutorialStep) {
                case 0:
                    // Step 0 waits for key 0 and step 1 for key 1; clearing keys stops the same
                    // press from also reaching the next step.
                    if (KeyInput.isKeyDown(0)) {
                        KeyInput.clearKeys();   // 清除按键
                        int n = GameMenu.tutorialStep + 1;   // 教程步骤递增
                        GameMenu.tutorialStep = n;
                        return;
                    }
                    break;
                case 1:
                    if (KeyInput.isKeyDown(1)) {
                        KeyInput.clearKeys();   // 清除按键
                        int n = GameMenu.tutorialStep + 1;   // 教程完成
                        GameMenu.tutorialStep = n;
                        GameMenu.tutorialDone = true;
                        return;
                    }
                    break;
            }
            return;   // 教程中,阻塞其他更新
        }
        if (!GameMenu.started) {
            if ((this.screen.dialog).isDone()) {   // 等待输入就绪
                int result = this.soundMenu.handleInput();
                int soundCursor = ((Menu)this.soundMenu).getStackValue(0, (byte)1);   // 获取声音光标
                // A result below 2 leaves the prompt open for another frame.
                if (result < 2) {
                    return;   // 未确认
                }
                // Only result 2 with cursor 0 turns sound on; every other result of 2 or more,
                // including 2 with cursor 1, mutes.
                if (result == 2 && soundCursor == 0) {   // 选择"开启声音"
                    if (GameView.volume == 0) {
                        GameView.volume = 1;   // 默认音量1
                    }
                    // Volume levels scale by 33: level 1 gives 33 and level 2 gives 66.
                    MusicPlayer.setVolume(GameView.volume * 33);   // 设置音量
                }
                else {   // 选择"关闭声音"
                    MusicPlayer.setVolume(0);   // 静音
                    GameView.volume = 0;
                }
                GameMenu.started = true;   // 标记开始
                MusicPlayer.play("0.mid", -1);   // 播放音乐
                KeyInput.clearKeys();   // 清除按键
            }
            return;   // 声音菜单中
        }
        final GameMenu menu = this;
        if (!(menu.screen.dialog).isDone()) {   // 等待菜单就绪
            return;
        }
        final int menuResult = menu.menu.handleInput();   // 获取菜单选择
        final Menu menuObj = menu.menu;   // 获取当前栈结果
        // The action type and item index are read from the stack at the current depth, so the
        // switch follows the level now shown rather than the top level.
        int depth = ((Menu)menuObj).depth;
        final int actionType = menu.menu.getStackValue(depth, (byte)0);   // 动作类型
        final int itemIdx = menu.menu.getStackValue(depth, (byte)1);   // 项索引
        switch (actionType) {
            case 0: {
                if (menuResult == 2) {
                    // The item's action code from GameData.tableSecond picks the action; every
                    // confirmed top-level item returns after its case, and codes without a case do
                    // nothing.
                    int tableId = GameData.tableSecond[itemIdx];   // 查值表获取动作
                    switch (tableId) {
                        case 1:
                            ArchiveManager.startClock(0L);   // 重置时钟
                            menu.screen.enqueue(new String[] { "trigger", "0" }, false);
                            break;
                        case 2:
                            // Sets the slot level's saved cursor to the value of getPlayTime(0),
                            // cast to int, minus one.
                            menu.menu.setSavedCursor(1, (int)ArchiveManager.getPlayTime(0) - 1);   // 保存存档光标
                            break;
                        case 3:   // 音量设置
                            // GameView.volume only takes 0 to 2 from this class's code, so it
                            // lines up with the three volume items.
                            menu.menu.setSavedCursor(3, GameView.volume);   // 保存音量光标
                            break;
                        case 9:
                            menu.repaintFrames = 1;   // 触发重绘
                            break;
                        case 10:
                            // When openUrl returns true, the config is saved after a one second
                            // pause whose exceptions are swallowed; when it returns false, nothing
                            // else happens.
                            if (GameMIDlet.openUrl(GameData.subName)) {
                                try {
                                    Thread.sleep(1000L);   // 等待1秒
                                }
                                catch (Exception ex) {}
                                (menu.screen.view).saveConfig();
                                break;
                            }
                            break;
                        case 11:
                            (menu.screen.view).saveConfig();
                            break;
                        case 12:
                            menu.previewItems.removeAllElements();
                            // One entry is added per flag name, so the item index equals the flag
                            // index, which action type 6 relies on when it reads flagStates and
                            // flagLevels.
                            for (int flagCount = ImageCache.flagNames.length, j = 0; j < flagCount; ++j) {   // 循环所有标志
                                if (ImageCache.flagStates[j]) {   // 已解锁
                                    final Record unlocked = new Record(ImageCache.flagNames[j], ImageCache.getString(ImageCache.STR_BACK), -1);   // 正常显示
                                    menu.previewItems.addElement(unlocked);
                                }
                                else {   // 未解锁
                                    menu.previewItems.addElement(menu.emptyItem);   // 显示空项
                                }
                            }
                            break;
                        case 13:   // 解锁状态判断
                            menu.iconItems.removeAllElements();   // 清除迷你游戏列表
                            // One entry is added per quest name, so action type 7 can index
                            // questStates and questData with the item index.
                            for (int questCount = ImageCache.questNames.length, k = 0; k < questCount; ++k) {   // 循环所有任务
                                if (ImageCache.questStates[k]) {   // 已解锁
                                    final Record questUnlocked = new Record(ImageCache.questNames[k], ImageCache.getString(ImageCache.STR_BACK), -1);   // 正常显示
                                    menu.iconItems.addElement(questUnlocked);
                                }
                                else {   // 未解锁
                                    menu.iconItems.addElement(menu.emptyItem);   // 显示空项
                                }
                            }
                            break;
                        case 14:
                            menu.listRepaintFrames = 1;
                            break;
                    }
                    return;
                }
                break;
            }
            case 1:   // 存档槽位: 读取并显示
                if (menuResult == 2) {
                    // Item index i maps to archive number i + 1, as in the constructor; a null
                    // result shows nothing.
                    final String recordText = ArchiveManager.readRecord(itemIdx + 1, (DataInputStream) null);   // 读取记录
                    if (recordText != null) {
                        menu.screen.showMessage(-1, 0, recordText, null, true);   // 显示对话框
                    }
                    return;
                }
                break;
            case 2:   // 关于文本: 处理滚动
                // A key only starts a step when holdFrames is 0: it sets holdFrames to 3, and the
                // increment below makes it 4, so the next paintItem moves scrollY by one and sets
                // holdFrames to 1. On the next update holdFrames is 1, so the speed drops to 0 and
                // holdFrames to 0; a held key then scrolls once every second frame.
                if (KeyInput.isKeyDown(2) && menu.holdFrames == 0) {   // 按键2
                    menu.scrollSpeed = 1;
                    menu.holdFrames = 3;
                }
                else if (KeyInput.isKeyDown(3) && menu.holdFrames == 0) {   // 按键3
                    menu.scrollSpeed = -1;
                    menu.holdFrames = 3;
                }
                else {
                    menu.scrollSpeed = 0;   // 停止
                }
                if (menu.scrollSpeed != 0) {   // 持续滚动
                    ++menu.holdFrames;
                    menu.repaintFrames = 2;   // 触发重绘
                }
                else {
                    menu.holdFrames = 0;   // 重置按住帧
                }
                // A confirm sets pendingMove to 1 and returns, as action types 3, 4 and 5 also do.
                if (menuResult == 2) {   // 确认返回
                    menu.menu.pendingMove = 1;
                    return;
                }
                break;
            case 3:   // 音量设置: 应用并返回
                if (menuResult == 2) {
                    // Item index 0, 1 or 2 sets volume 0, 33 or 66 and is stored as
                    // GameView.volume, which action code 3 on the top level reads back as the
                    // cursor.
                    MusicPlayer.setVolume(itemIdx * 33);
                    MusicPlayer.play("0.mid", -1);   // 确保音乐播放
                    GameView.volume = itemIdx;   // 音量设置
                    menu.menu.pendingMove = 1;
                    return;
                }
                break;
            case 4:   // 代理设置: 应用并返回
                if (menuResult == 2) {
                    // Index 0 sets musicOn to false and any other index sets it to true.
                    GameView.musicOn = (itemIdx != 0);   // 是否选择代理
                    menu.menu.pendingMove = 1;
                    return;
                }
                break;
            case 5:   // 导航列表: 处理滚动
                // Same timing as action type 2, but on the list fields, which paintItem's type 5
                // applies to GameData.exText.
                if (KeyInput.isKeyDown(2) && menu.listHoldFrames == 0) {   // 按键2
                    menu.listScrollDelta = 1;
                    menu.listHoldFrames = 3;
                }
                else if (KeyInput.isKeyDown(3) && menu.listHoldFrames == 0) {   // 按键3
                    menu.listScrollDelta = -1;
                    menu.listHoldFrames = 3;
                }
                else {
                    menu.listScrollDelta = 0;   // 停止滚动
                }
                if (menu.listScrollDelta != 0) {   // 持续滚动
                    ++menu.listHoldFrames;
                    menu.listRepaintFrames = 2;   // 触发重绘
                }
                else {
                    menu.listHoldFrames = 0;   // 重置按住帧
                }
                if (menuResult == 2) {   // 确认返回
                    menu.menu.pendingMove = 1;
                    return;
                }
                break;
            case 6: {   // 回想: 检查解锁并显示图片
                if (menuResult == 2) {
                    // The first confirm on an unlocked entry while nothing is previewing queues
                    // three script commands in this order.
                    if (ImageCache.flagStates[itemIdx] && !menu.previewing) {   // 已解锁且当前未预览
                        final String[] showCmd = {
                            "image",
                            String.valueOf(ImageCache.flagLevels[itemIdx]),
                            "200",
                            "0",
                            "0",
                            "0"
                        };   // 显示图片
                        menu.screen.enqueue(showCmd, false);
                        final String[] blackCmd = {
                            "black",
                            "200"
                        };   // 黑屏
                        menu.screen.enqueue(blackCmd, false);
                        final String[] hideCmd = {
                            "image"
                        };   // 隐藏图片
                        menu.screen.enqueue(hideCmd, false);
                        menu.previewing = true;   // 标记预览中
                        return;
                    }
                    // A second confirm while messageTimer is still positive sets it to 1 and
                    // clears previewing.
                    if (menu.previewing && ScreenEffects.messageTimer > 0) {   // 预览中
                        ScreenEffects.messageTimer = 1;   // 取消图片显示
                        menu.previewing = false;
                        return;
                    }
                    // When the timer has already reached 0, only the flag is cleared; a confirm on
                    // a locked entry while the timer is running does nothing.
                    if (ScreenEffects.messageTimer == 0) {   // 消息计时器已归零
                        menu.previewing = false;   // 标记结束
                        return;
                    }
                    break;
                }
                break;
            }
            case 7: {   // 迷你游戏: 启动迷你游戏
                // Locked quests ignore confirm; an unlocked one turns off LevelScreen.introEnabled
                // before the mini command with the quest's three data strings is queued.
                if (menuResult == 2 && ImageCache.questStates[itemIdx]) {   // 已解锁
                    LevelScreen.introEnabled = false;
                    final String[] miniCmd = {
                        "mini",
                        ImageCache.questData[itemIdx][0],
                        ImageCache.questData[itemIdx][1],
                        ImageCache.questData[itemIdx][2]
                    };   // 执行迷你游戏脚本
                    menu.screen.enqueue(miniCmd, false);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Always begins with a black full-screen fill, then draws exactly one stage: a tutorial step,
     * the sound prompt, or the started menu.
     */
    public final void paint(final Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        if (!GameMenu.tutorialDone && Screen.touchEnabled && !Screen.showTouchImage) {   // 教程模式
            final String tutText = "\u6e38\u620f\u4e2d\u64cd\u4f5c\u7edf\u4e00\u5982\u4e0b";   // 游戏中操作统一如下
            switch (GameMenu.tutorialStep) {
                case 0: {   // 显示左侧区域并提示点(确定)
                    g.setColor(0);
                    g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
                    // Text is centred by halving the screen width minus its width; for example, a
                    // 240 pixel screen and 100 pixel text give x = 70.
                    DrawUtil.drawWrappedText(tutText, 240, 0, 99, g, (Screen.screenWidth - DrawUtil.textWidth(tutText)) / 2, 10, Screen.textShadow);
                    // The text is hidden on frames where frameCount is a multiple of 5, which is
                    // one frame in five.
                    if (this.frameCount % 5 != 0) {   // 闪烁
                        final String confirmText = "\u8bf7\u70b9\u51fb(\u786e\u5b9a)\u7ee7\u7eed";   // 请点击(确定)继续
                        DrawUtil.drawWrappedText(confirmText, 240, 0, 0, g, (Screen.screenWidth - DrawUtil.textWidth(confirmText)) / 2, 80, Screen.textShadow);
                    }
                    g.setColor(13421772);   // 左侧区域(确定)
                    // For a 240 pixel wide screen, this bar covers x 1 to 110; step 1's bar starts
                    // at 130 with width 109, covering 130 to 238 and leaving a gap in the middle.
                    g.fillRect(1, Screen.screenHeight - 61, Screen.screenWidth / 2 - 10, 60);
                    g.setColor(0);
                    final String pointText = "(\u5de6\u4e0b)\u533a\u57df\u4e3a(\u786e\u5b9a)";   // (左下)区域为(确定)
                    DrawUtil.drawWrappedText(pointText, 96, 0, 99, g, 10, 270, Screen.textShadow);
                    return;
                }
                case 1: {   // 显示右侧区域并提示点(取消)
                    g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
                    DrawUtil.drawWrappedText(tutText, 240, 0, 99, g, (Screen.screenWidth - DrawUtil.textWidth(tutText)) / 2, 10, Screen.textShadow);
                    if (this.frameCount % 5 != 0) {   // 闪烁
                        final String cancelConfirm = "\u8bf7\u70b9\u51fb(\u53d6\u6d88)\u7ee7\u7eed";   // 请点击(取消)继续
                        DrawUtil.drawWrappedText(cancelConfirm, 240, 0, 99, g, (Screen.screenWidth - DrawUtil.textWidth(cancelConfirm)) / 2, 80, Screen.textShadow);
                    }
                    g.setColor(13421772);   // 右侧区域(取消)
                    g.fillRect(Screen.screenWidth / 2 + 10, Screen.screenHeight - 61, Screen.screenWidth / 2 - 11, 60);
                    g.setColor(0);
                    final String pointText2 = "(\u53f3\u4e0b)\u533a\u57df\u4e3a(\u53d6\u6d88)";   // (右下)区域为(取消)
                    DrawUtil.drawWrappedText(pointText2, 96, 0, 99, g, Screen.screenWidth / 2 + 12, 270, Screen.textShadow);
                    break;
                }
            }
            return;   // 教程模式阻塞其他绘制
        }
        if (!GameMenu.started) {
            DrawUtil.applyOffset(g, 0, false);
            this.soundMenu.paint(this, g);   // 绘制声音菜单
            DrawUtil.resetOffset(g);
            // Without touch, or with showTouchImage set, only the blinking prompt is drawn;
            // otherwise the left confirm bar from tutorial step 0 is added.
            if (!Screen.touchEnabled || Screen.showTouchImage) {   // 无需触屏提示
                g.setColor(16777215);
                final String pressText = ImageCache.getString(ImageCache.STR_PROMPT);
                if (this.frameCount % 10 != 0) {   // 闪烁
                    // The prompt sits 60 pixels below the bottom of the sound menu box and is
                    // hidden one frame in ten.
                    DrawUtil.drawWrappedText(pressText, 0, 0, 0, g, (Screen.screenWidth - DrawUtil.textWidth(pressText)) / 2, this.soundMenu.boxY + this.soundMenu.boxHeight + 60, Screen.textShadow);
                }
                return;
            }
            g.setColor(16777215);
            final String pressText = ImageCache.getString(ImageCache.STR_PROMPT);
            if (this.frameCount % 10 != 0) {   // 闪烁
                DrawUtil.drawWrappedText(pressText, 0, 0, 0, g, (Screen.screenWidth - DrawUtil.textWidth(pressText)) / 2, this.soundMenu.boxY + this.soundMenu.boxHeight + 60, Screen.textShadow);
            }
            g.setColor(13421772);   // 左下角(确定)区域
            g.fillRect(1, Screen.screenHeight - 61, Screen.screenWidth / 2 - 10, 60);
            g.setColor(0);
            DrawUtil.drawWrappedText("(\u786e\u5b9a)", 96, 0, 99, g, 10, 270, Screen.textShadow);
        }
        else {
            // The buffer holds the background drawn in onFocusChanged.
            DrawUtil.drawBufferClipped(g, 0, 0, 0, 0, Screen.screenWidth, Screen.screenHeight);   // 绘制背景缓冲区并重置裁剪
            final FrameSheet menuBg = ImageCache.getImage(6063);
            // Each of the four overlay images is skipped on frames where frameCount plus a random
            // offset from nextRandom(10) is divisible by its own modulus (48, 42, 35 or 31), so
            // each vanishes at a different, irregular moment.
            if ((this.frameCount + StoreUtil.nextRandom(10)) % 48 != 0) {
                menuBg.drawGlyph(g, 0, 219, 6);
            }
            final FrameSheet menuPanel = ImageCache.getImage(6064);
            if ((this.frameCount + StoreUtil.nextRandom(10)) % 42 != 0) {
                menuPanel.drawGlyph(g, 0, 21, 142);
            }
            final FrameSheet menuPanel2 = ImageCache.getImage(6065);
            if ((this.frameCount + StoreUtil.nextRandom(10)) % 35 != 0) {
                menuPanel2.drawGlyph(g, 0, 153, 163);
            }
            final FrameSheet menuPanel3 = ImageCache.getImage(6066);
            if ((this.frameCount + StoreUtil.nextRandom(10)) % 31 != 0) {
                menuPanel3.drawGlyph(g, 0, 213, 130);
            }
            DrawUtil.applyOffset(g, 0, false);
            this.menu.paint(this, g);
            DrawUtil.resetOffset(g);
            // The corners are drawn on every level except the top one.
            if (this.menu.depth != 0) {   // 绘制顶部角框
                DrawUtil.drawSoftKeyCorners(g, Screen.screenHeight);
            }
        }
    }

    /**
     * Returns true when it has drawn the level given by index itself, and false otherwise; the
     * level type is stack value 0 at that index. Before the sound prompt is answered, it returns
     * false for every index.
     */
    public final boolean paintItem(final Graphics g, final int index) {
        if (!GameMenu.started) {
            return false;   // 声音菜单中
        }
        final int renderType = this.menu.getStackValue(index, (byte)0);   // 获取渲染类型
        switch (renderType) {
            case 0: {   // 滚轮: 渲染滚轮项
                final GameMenu menu = this;
                final int cursor = this.menu.getStackValue(0, (byte)1);   // 获取光标位置
                final int itemCount = this.menu.getItems(0).size();
                // The neighbours wrap around: with 5 items, cursor 0 gives prev 4 and next 1, and
                // cursor 4 gives next 0.
                final int prev = (cursor - 1 >= 0) ? (cursor - 1) : (itemCount - 1);   // 计算前后索引
                final int next = (cursor + 1 < itemCount) ? (cursor + 1) : 0;
                FrameSheet wheelImg = ImageCache.getImage(6062);   // 中间项
                // Glyph frames come in pairs per exValues entry: the even frame 2v draws the
                // selected item, and the odd frame 2v + 1 draws the neighbours above and below.
                wheelImg.drawGlyph(g, GameData.exValues[cursor] << 1, 77 - Screen.contentX, 249 - Screen.contentY);
                wheelImg.drawGlyph(g, (GameData.exValues[prev] << 1) + 1, 77 - Screen.contentX, 227 - Screen.contentY);   // 上方项
                wheelImg.drawGlyph(g, (GameData.exValues[next] << 1) + 1, 77 - Screen.contentX, 271 - Screen.contentY);   // 下方项
                FrameSheet arrowImg = ImageCache.getImage(6067);   // 箭头图片
                // frameCount / 4 % 4 steps through 0 to 3, changing every four frames, and moves
                // the up arrow upward and the down arrow downward by the same amount.
                arrowImg.drawGlyph(g, 0, 113 - Screen.contentX, 223 - Screen.contentY - menu.frameCount / 4 % 4);   // 向上箭头
                arrowImg.drawGlyph(g, 1, 113 - Screen.contentX, 292 - Screen.contentY + menu.frameCount / 4 % 4);
                return true;
            }
            case 5: {   // 导航列表: 显示附加文本
                final GameMenu menu = this;
                // With largeItems set, the content offset is undone for this full-screen window
                // and restored before returning, so the two translate calls must stay paired.
                if (Screen.largeItems) {
                    g.translate(-Screen.contentX, -Screen.contentY);
                }
                final int cw = Screen.screenWidth;   // 绘制窗口内容
                final int ch = Screen.screenHeight;
                // Visible rows: for example, a 320 pixel screen with 20 pixel lines gives 15.
                final int rows = (ch - 10) / Screen.lineHeight;
                // This writes repaintFrames, not listRepaintFrames, on every paint of this level.
                menu.repaintFrames = 1;
                g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);   // 绘制背景和边框
                g.setColor(0);
                g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
                DrawUtil.drawButtonFrame(g, 0, 0, Screen.screenWidth, Screen.screenHeight, 1);
                DrawUtil.drawTabFrame(g, 0, 0, Screen.screenWidth, Screen.screenHeight, 0);   // 计算文本高度并滚动
                // Drawing starts at -listScrollY, and the returned text height is compared against
                // rows below, so both use the same units.
                final int totalHeight = DrawUtil.drawWrappedText(GameData.exText, cw - 20, -menu.listScrollY, rows, g, 5, 5, Screen.textShadow);
                // The scroll is applied only after update has set listHoldFrames above 3. The
                // bottom is clamped before the top, so with 15 rows a height of 40 allows -25 to
                // 0, while a height of 10 gives a lower bound of 5 that the top clamp then forces
                // to 0.
                if (menu.listHoldFrames > 3) {   // 限制滚动范围
                    menu.listScrollY += menu.listScrollDelta;
                    if (menu.listScrollY < rows - totalHeight) {   // 限制底部
                        menu.listScrollY = rows - totalHeight;
                    }
                    if (menu.listScrollY > 0) {   // 限制顶部
                        menu.listScrollY = 0;
                    }
                    menu.listHoldFrames = 1;
                }
                // The scroll bar is given the first shown line, the visible rows and the total
                // height, at 5 pixels from the right edge.
                DrawUtil.drawScrollBar(g, 0 + cw - 5, 3, ch - 6, -menu.listScrollY, rows, totalHeight);   // 绘制滚动条
                if (menu.listRepaintFrames > 0) {   // 重绘帧递减
                    --menu.listRepaintFrames;
                }
                if (Screen.largeItems) {   // 重置偏移
                    g.translate(Screen.contentX, Screen.contentY);
                }
                return true;
            }
            case 2: {   // 说明文本: 显示说明
                final GameMenu menu = this;
                if (Screen.largeItems) {
                    g.translate(-Screen.contentX, -Screen.contentY);
                }
                final int contentWidth = Screen.screenWidth;   // 绘制窗口内容
                final int visibleHeight = Screen.screenHeight;
                final int visibleRows = (visibleHeight - 10) / Screen.lineHeight;
                menu.repaintFrames = 1;
                g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);   // 绘制背景和边框
                g.setColor(0);
                g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
                DrawUtil.drawButtonFrame(g, 0, 0, Screen.screenWidth, Screen.screenHeight, 1);
                DrawUtil.drawTabFrame(g, 0, 0, Screen.screenWidth, Screen.screenHeight, 0);   // 计算文本高度并滚动
                final int textHeight = DrawUtil.drawWrappedText(menu.infoText, contentWidth - 20, -menu.scrollY, visibleRows, g, 5, 5, Screen.textShadow);
                // Same step and clamp as the list level: a scroll happens only when update has
                // pushed holdFrames to 4, and holdFrames is then reset to 1.
                if (menu.holdFrames > 3) {   // 限制滚动范围
                    menu.scrollY += menu.scrollSpeed;
                    if (menu.scrollY < visibleRows - textHeight) {   // 限制底部
                        menu.scrollY = visibleRows - textHeight;
                    }
                    if (menu.scrollY > 0) {   // 限制顶部
                        menu.scrollY = 0;
                    }
                    menu.holdFrames = 1;
                }
                DrawUtil.drawScrollBar(g, 0 + contentWidth - 5, 3, visibleHeight - 6, -menu.scrollY, visibleRows, textHeight);   // 绘制滚动条
                if (menu.repaintFrames > 0) {   // 重绘帧递减
                    --menu.repaintFrames;
                }
                if (Screen.largeItems) {   // 重置偏移
                    g.translate(Screen.contentX, Screen.contentY);
                }
                return true;
            }
            default: {
                return false;   // 其他栈: 默认处理
            }
        }
    }

    /**
     * Accepts key 0 and the key whose code equals the current depth; for example, at depth 3 only
     * keys 0 and 3 pass.
     */
    public final boolean allowsKey(final int keyCode) {
        return keyCode == 0 || keyCode == this.menu.depth;   // 仅第0层与当前层
    }

    static {
        // Runs once per class load, so the sound prompt appears only for the first instance that
        // updates before an answer.
        GameMenu.started = false;
    }
}
