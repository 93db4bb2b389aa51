#!/usr/bin/env python3
"""Writes every game resource into src/main/resources/.

Run from anywhere: python3 data/make_data.py
"""
import os, shutil, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


# ---------------------------------------------------------------- binary helpers (big-endian, DataInputStream)

class Out:
    def __init__(self):
        self.b = bytearray()

    def s8(self, *v):
        for x in v: self.b += struct.pack('>b', x)
        return self

    def u8(self, *v):
        for x in v: self.b += struct.pack('>B', x)
        return self

    def s16(self, *v):
        for x in v: self.b += struct.pack('>h', x)
        return self

    def s32(self, *v):
        for x in v: self.b += struct.pack('>i', x)
        return self

    def bool(self, *v):
        return self.u8(*[1 if x else 0 for x in v])

    def utf(self, *v):                       # writeUTF: u16 length + UTF-8 (BMP text only)
        for s in v:
            d = s.encode('utf-8')
            self.s16(len(d)).b += d
        return self

    def str(self, s):                        # StoreUtil.readString: u8 len (255 -> u16 little-endian), 0 = null
        if s is None: return self.u8(0)
        d = s.encode('utf-8')
        if len(d) < 255: self.u8(len(d))
        else: self.u8(255).b += struct.pack('<H', len(d))
        self.b += d
        return self

    def raw(self, data):
        self.b += data
        return self


def write(path, data):
    full = os.path.join(ROOT, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(bytes(data))


def xor_wrap(payload):                       # cfg.bin / exdata.bin: s32 size + payload XOR "MyAngel"
    key = b'MyAngel'
    return Out().s32(len(payload)).raw(bytes(c ^ key[i % 7] for i, c in enumerate(payload))).b


# ---------------------------------------------------------------- flat images

def png(w, h, cw, ch, colours):
    """Palette PNG; cell k (row-major, cw x ch) is filled with colours[k]."""
    pal = sorted(set(colours))
    cols = w // cw
    raw = bytearray()
    for y in range(h):
        raw.append(0)
        for x in range(w):
            raw.append(pal.index(colours[(y // ch) * cols + x // cw]))

    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', b''.join(struct.pack('>I', c)[1:] for c in pal))
            + chunk(b'IDAT', zlib.compress(bytes(raw), 9)) + chunk(b'IEND', b''))


FOLDERS = {1: 'sprite', 2: 'mappic', 3: 'face', 4: 'effect', 5: 'fighter', 6: 'other', 7: 'emotion'}


def img(image_id, cols, rows, cw, ch, colour):
    """Image id (1000*folder + n) -> /folder/n.img: s32 columns, s32 rows, PNG. colour: one or one per cell."""
    n = cols * rows
    colours = colour if isinstance(colour, list) else [colour] * n
    assert len(colours) == n, image_id
    data = png(cols * cw, rows * ch, cw, ch, colours)
    assert len(data) <= 51200, image_id
    write('/%s/%d.img' % (FOLDERS[image_id // 1000], image_id % 1000), Out().s32(cols, rows).raw(data).b)


def shades(base, n):
    """n distinguishable flat colours around base (for frame sheets)."""
    r, g, b = base >> 16, (base >> 8) & 255, base & 255
    out = []
    for k in range(n):
        f = 0.55 + 0.45 * k / max(1, n - 1)
        out.append((int(r * f) << 16) | (int(g * f) << 8) | int(b * f))
    return out


# ---------------------------------------------------------------- music

MIDI = bytes.fromhex('4d546864 00000006 0000 0001 0060'     # one track, 96 ticks per beat
                     '4d54726b 0000000c 00903c40 60803c40 00ff2f00')  # note on, note off, end of track


# ================================================================ start path

def device_bin():
    o = Out().s32(0)
    o.s8(1, 0)                          # one code per digit, digits are '0'..'9' (48..57), no table
    o.s8(-1, -2, -3, -4, -5)            # UP DOWN LEFT RIGHT FIRE
    o.s8(-6, -7).bool(True)             # soft keys; swapped: left soft (-6) = OK, right (-7) = cancel
    o.bool(False, False).s16(0, 0).u8(0)  # no touch hotspots, no /touch.png, 0 hotspots
    o.bool(False, False)                # no 2x offscreen, no viewport
    o.s32(240, 320)                     # physical size
    o.s32(240, 320)                     # content size
    o.s32(0, 0, 240, 320)               # clip -> screen 240x320
    o.s8(2)                             # medium font
    o.s8(9, 12, 14, 0)                  # ASCII advance, CJK advance, text height, header-bar offset
    o.s8(0).bool(True, True)            # -, keep speed table, 10 rows per page
    o.bool(False, False)                # no touch, portrait
    o.u8(5).bool(False)                 # bannerId (unused), no content offset
    o.s32(15).s16(0, 0)                 # 15 frames per second
    write('device.bin', o.b)


LABELS = [  # cfg billing texts (labels[0..9]); 4-6 unused, 7-9 only in SMS mode A
    '全军覆没！|可以花2元让全体队员原地复活。',
    '开启后等级上限提高，队员可以继续成长。',
    '记录二和记录三需要开启后才能存档。',
    '消费已达上限，本次免费开启。',
    '', '', '',
    '开启第一级等级上限。', '开启第二级等级上限。', '开启第三级等级上限。',
]

TITLE = [  # label, submenu, action code (GameMenu.update)
    ('新游戏', -1, 1), ('继续游戏', 1, 2), ('音量设置', 3, 3), ('游戏帮助', 2, 9), ('关于', 5, 14),
    ('更多游戏', -1, 10), ('图片回想', 6, 12), ('小游戏', 7, 13), ('退出游戏', -1, 11),
]
TITLE_COLOURS = [0x3070d0, 0x30a050, 0xc09020, 0x8050c0, 0x40a0a0, 0xc05080, 0xd06030, 0x70a020, 0x808080]

HELP = ('方向键或2/4/6/8键移动，走向人物即可交谈。|左软键、5键或确定键确认，右软键返回。|'
        '在地图上按右软键打开菜单：人物、物品、系统。|在系统菜单中可以存档、读档和调节音量。')
ABOUT = '小小冒险|一个演示用的小型角色扮演游戏。|所有图片都是单色占位图。'

LEVEL_CAPS = [3, 6, 0]          # fullscreen on: levels past 3 and past 6 need a purchase each


def cfg_bin():
    o = Out().s8(0)                                     # no SMS groups (mode C parameters)
    o.bool(False).s32(0)                                # spending cap OFF: nothing is ever granted free
    o.utf('1', '小小冒险工作室', '1.0')                  # appTitle (int for operand `part`), vendor, version
    o.bool(True, True, True, False)                     # paid save slots 2/3 + double flag, paid revive, paid level caps, no mode A
    o.utf('')                                           # banner text (mode A)
    o.bool(False).s32(0, 0, 1)                          # no mode B
    o.s32(len(LABELS)).utf(*LABELS)
    o.s32(len(TITLE))
    for label, sub, code in TITLE:
        o.utf(label).s32(sub, code)
    o.utf(HELP, 'http://example.com/games')
    o.s32(len(SAY_TEXTS)).utf(*SAY_TEXTS)
    o.s32(len(PLAYERS))
    for d in sorted(PLAYERS):
        o.s32(len(PLAYERS[d][1])).s16(*PLAYERS[d][1])
    o.s32(0)                                            # extraNames
    o.s32(len(PLAYERS))
    for d in sorted(PLAYERS):
        o.s32(len(PLAYERS[d][0])).s32(*PLAYERS[d][0])
    o.s32(len(LEVEL_CAPS)).s32(*LEVEL_CAPS)
    write('cfg.bin', xor_wrap(o.b))
    write('exdata.bin', xor_wrap(Out().utf(ABOUT).s8(len(TITLE)).u8(*range(len(TITLE))).u8(1).b))


# tek.bin: index -> text (missing indices are written as ''; the string ids are ImageCache's STR_, MSG_ and KIND_n constants)
TEK = {
    0: '队员等级已到', 4: '(双倍)', 5: '获得金钱', 6: '获得经验',
    14: '游戏暂停', 15: '按确定键继续', 16: '自动攻击中', 17: '自动逃跑中',
    18: '攻击', 19: '法术', 20: '物品', 21: '逃跑',
    40: '有', 50: '成功逃脱', 51: '逃跑失败', 52: '逃走了', 53: '战斗胜利',
    54: '战斗失败',
    55: '升级(', 56: '领悟(', 57: '出现了！', 58: '战斗开始', 59: '物品已满',
    63: '法力不足', 64: '现在无法使用', 65: '未知任务', 66: '按左软键确认', 67: '按左软键确认',
    69: '无', 70: '卸下', 71: '武器', 72: '防具', 73: '饰品', 74: '人物', 75: '物品', 76: '系统',
    77: '装备', 78: '状态', 79: '法术', 80: '任务', 81: '地图', 82: '存档', 83: '读档', 84: '音量',
    85: '返回标题', 86: '确定', 87: '取消', 88: '记录一', 89: '记录二', 90: '记录三',
    91: '关', 92: '小', 93: '大', 94: '返回', 95: '未开启', 96: '请按确定键',
    97: '购买', 98: '卖出', 99: '价格', 100: '卖价', 101: '金钱', 102: '购买成功', 103: '购买失败',
    104: '级上限，无法再获得经验。', 105: '是否花2元提高等级上限？', 106: '是|否',
    107: '是否花2元开启记录二和记录三？', 108: '是否花2元复活全体队员？',
    109: '等级上限已解除：', 110: '级以后可以继续升级。', 111: '存档成功',
}


def tek_bin():
    n = max(TEK) + 1
    write('tek.bin', Out().s32(n).utf(*[TEK.get(i, '') for i in range(n)]).b)


def ui_images():
    img(6000, 1, 1, 160, 60, 0x2050a0)           # logo screens
    img(6001, 1, 1, 160, 60, 0x20a060)
    img(6002, 1, 1, 160, 60, 0xa04020)
    img(6061, 1, 1, 240, 320, 0x102040)          # title background
    # title wheel: row v -> frame 2v (selected, column 0) / 2v+1 (neighbour, column 1, darker)
    img(6062, 2, len(TITLE), 86, 20, [c for v in TITLE_COLOURS for c in (v, (v >> 1) & 0x7f7f7f)])
    for i, c in zip((6063, 6064, 6065, 6066), (0xffe080, 0x80e0ff, 0xff80c0, 0xc0ff80)):
        img(i, 1, 1, 12, 12, c)                   # twinkling title decorations
    img(6067, 2, 1, 14, 8, 0xffffff)             # wheel arrows up/down
    img(6026, 1, 1, 240, 16, 0xf0e0a0)           # highlight bar (text drawn over it)
    img(6027, 2, 1, 4, 16, 0xc0a040)             # its two ends
    img(6021, 4, 1, 4, 4, 0x604a31)              # panel corners
    img(6028, 4, 1, 4, 4, 0x604a31)
    img(6023, 1, 1, 6, 6, 0xc0a060)              # message-box corner ornaments
    img(6024, 1, 1, 6, 6, 0xc0a060)
    img(6025, 1, 1, 6, 6, 0xc0a060)
    img(6100, 2, 1, 20, 12, [0x40c040, 0xc04040])  # menu soft-key corners: OK / back
    img(6101, 2, 1, 20, 12, [0x40c040, 0xc04040])  # map soft-key icons
    img(6030, 1, 1, 10, 8, 0xe04040)             # "continue" arrow
    # item menu, shop, battle, mini-game HUD (cell sizes fit the drawing code; colours tell the pieces apart)
    img(6041, 2, 12, 36, 18, [c for k in range(12) for c in ((HUES[k] >> 1) & 0x7f7f7f, HUES[k])])  # menu icons
    img(6044, 3, 2, 28, 24, [HUES[0], HUES[1], HUES[2]] + [(h >> 1) & 0x7f7f7f for h in HUES[:3]])   # item groups
    img(6042, 1, 6, 30, 12, shades(0xe0c080, 6))         # stat names
    img(6043, 1, 6, 20, 16, shades(0x80c0e0, 6))         # stat icons
    img(6046, 8, 2, 12, 12, HUES[:16])                   # item / skill icons (listA[0])
    img(6031, 1, 1, 12, 12, 0x808080)                    # item menu: the unequip (卸下) entry's icon
    img(6051, 11, 1, 7, 9, 0x303030)                     # small digits 0-9 and '/'
    img(6053, 10, 1, 8, 10, 0x303030)                    # level digits
    img(6032, 1, 2, 52, 6, [0x602020, 0x202060])         # HP / MP bar frames
    img(6033, 1, 1, 22, 12, 0xa0a040)                    # level icon
    img(6034, 1, 1, 22, 12, 0xc04040)                    # HP icon
    img(6035, 1, 1, 20, 16, 0xe0c020)                    # money icon
    img(6036, 2, 1, 8, 12, 0xffffff)                     # left / right arrows
    img(6038, 2, 1, 10, 10, [0x40c040, 0xc04040])        # stat up / down
    img(6071, 1, 1, 8, 8, 0xff4040)                      # marker
    img(6075, 1, 1, 6, 6, 0xffff00)                      # selection dot (smaller than the icons it marks)
    img(6045, 2, 4, 40, 18, [c for h in (0xc03030, 0x3050c0, 0x30a040, 0x909090) for c in ((h >> 1) & 0x7f7f7f, h)])
    img(6039, 2, 1, 12, 12, 0xffff40)                    # target cursor
    img(6037, 1, 2, 10, 8, [0xc04040, 0x4040c0])         # HP / MP labels
    for i, c in zip((6054, 6055, 6056, 6057), (0xff3030, 0x30ff30, 0x8030ff, 0x30a0ff)):
        img(i, 10, 1, 7, 9, c)                           # damage / heal / MP digits
    img(6105, 1, 1, 20, 8, 0xc0c0c0)                     # "miss"
    img(6072, 1, 1, 28, 28, 0x503020)                    # whack-a-mole holes
    img(6073, 1, 1, 8, 8, 0x40ff40)                      # score up / down indicators
    img(6074, 1, 1, 8, 8, 0xff4040)
    img(6076, 1, 1, 12, 12, 0xff6060)                    # mini-game health icon


HUES = [0xe04040, 0xe08030, 0xe0d030, 0x80d030, 0x30c060, 0x30c0c0, 0x3090e0, 0x4050e0,
        0x9040e0, 0xe040c0, 0xa06040, 0x808080, 0xf0a0a0, 0xa0f0a0, 0xa0a0f0, 0xf0f0a0]


# ================================================================ the world

def width(text):                                          # DrawUtil.textWidth with device.bin spacing
    return sum(0 if c in '|()' else 12 if ord(c) > 255 else 9 for c in text)


def script(text):
    """One command per line -> 'cmd;cmd;' (every row ends with ';'); checks if/end pairs and message arguments."""
    rows = [r.strip() for r in text.strip().splitlines() if r.strip()]
    depth = 0
    for r in rows:
        w = r.split(' ')
        assert not set(';"$#') & set(r), r
        if w[0] == 'if':
            assert len(w) == 2, r
            depth += 1
        elif w[0] == 'end':
            depth -= 1
            assert depth >= 0, r
        elif w[0] == 'say':
            assert len(w) >= 4 and all(x.lstrip('-').isdigit() for x in w[1:3] + w[4:]), r
        elif w[0] == 'choose':                            # question on one line, options on the next
            assert len(w) == 5 and '|' in w[4] and width(w[3]) <= 150 and width(w[4]) < 200, r
        elif w[0] == 'info':
            assert len(w) == 2, r
    assert depth == 0, text
    return ''.join(r + ';' for r in rows)


# ---- units (property.bin). ints: fighter type, class tag, then stats 0..18:
# level, exp, maxHP, HP, maxMP, MP, attack, accuracy, defence, -, speed, crit%, evasion%, flee%, 4 element flags, gold
def stats(level, exp, hp, mp, atk, acc, dfn, spd, crit, eva, flee, gold):
    return [level, exp, hp, hp, mp, mp, atk, acc, dfn, 0, spd, crit, eva, flee, 0, 0, 0, 0, gold]

UNITS = {  # id: name, fighter type (5000+t / card 3020+t), skills (players) or AI list (enemies), drops (item, %)
    2: ('阿明', 1, stats(1, 0, 80, 20, 14, 95, 5, 10, 10, 5, 60, 0), [21], None),
    3: ('小玉', 2, stats(1, 0, 60, 40, 9, 95, 3, 11, 5, 8, 60, 0), [21, 22], None),
    4: ('野狼', 10, stats(1, 6, 30, 10, 10, 85, 2, 8, 5, 3, 3, 8), None, [1, 30]),
    5: ('山贼', 11, stats(2, 20, 70, 10, 13, 85, 3, 9, 5, 3, 0, 30), None, [1, 100]),
    6: ('妖王', 12, stats(5, 60, 240, 40, 24, 90, 6, 9, 5, 3, 0, 100), [0, 0, 22], None),
    7: ('毒蛇', 13, stats(1, 8, 24, 20, 11, 90, 1, 12, 5, 10, 3, 10), [0, 22], [2, 20]),
}


def level_table(hp, mp, atk, dfn):
    """cfg intLists row per level 1..10: exp to next level, then gains on reaching it (HP, MP, atk, acc, def, eva, speed)."""
    exp = [20, 40, 80, 150, 250, 400, 600, 900, 1300, 9999]
    return [1] + [v for e in exp for v in (e, hp, mp, atk, 1, dfn, 1, 1)]

PLAYERS = {  # player dataId -> (level table, skill-learn pairs); dataId 1 only backs the `al` operand
    1: (level_table(12, 4, 3, 2), []),
    2: (level_table(12, 4, 3, 2), [3, 22]),       # 阿明 learns 火球术 at level 3
    3: (level_table(8, 8, 2, 1), [2, 23]),        # 小玉 learns 群体治疗 at level 2
}


def property_bin():
    recs = sorted(UNITS.items())
    while len(recs) + len(recs) // 10 <= max(UNITS):    # table size is count + count/10: pad with repeats
        recs.append(recs[-1])
    o = Out().s32(len(recs))
    for uid, (name, ftype, st, skills, drops) in recs:
        nums = lambda v: None if v is None else ' '.join(map(str, v)) + ';'
        o.s32(uid).str(name).str(nums([ftype, 0] + st)).str(nums(skills)).str(nums(drops)).str(None)
    write('property.bin', o.b)


# ---- items (item.bin). type: 0-3 usable (0 one ally, 1 all, 2 one KO'd, 3 all KO'd), 10-12 equipment,
# 20-25 skills (20+target kind, 24 one enemy), 30 key item.  listA as ImageCache reads it.
ITEMS = {
    1: ('止血草', 0, 10, '恢复一名队员30点生命。', [0, 1, 1, 30, 1, 0]),
    2: ('回神露', 0, 20, '恢复一名队员15点法力。', [1, 1, 1, 0, 1, 15]),
    3: ('还魂丹', 2, 80, '让一名倒下的队员复活。', [2, 11, 0, 50, 1, 0]),
    4: ('大还丹', 1, 500, '全体队员完全恢复。', [3, 1, 0, 100, 0, 100]),
    10: ('铁剑', 10, 60, '普通的铁剑，攻击+5。', [4, 0, 0, 6, 0, 5]),
    11: ('布衣', 11, 50, '结实的布衣，防御+3。', [5, 0, 0, 8, 0, 3]),
    12: ('护身符', 12, 300, '闪避+5，生命上限+20。', [6, 0, 0, 12, 0, 5, 2, 0, 20]),
    20: ('旧钥匙', 30, 0, '村长给的城门钥匙。', [7]),
    21: ('治疗术', 20, 0, '恢复一名队员40点生命。', [8, 8, 5, 0, 1, 40, 1, 0]),
    22: ('火球术', 24, 0, '对一个敌人造成35点伤害。', [9, 9, 6, 0, 1, 35, 1, 0]),
    23: ('群体治疗', 21, 0, '全体队员恢复30点生命。', [10, 10, 10, 0, 1, 30, 1, 0]),
    92: ('复活药', 2, 0, '让一名倒下的队员完全复活。', [2, 11, 0, 100, 0, 100]),    # paid revive (BattleScene)
    100: ('天使之羽', 3, 0, '让全体倒下的队员复活。', [11, 11, 0, 100, 0, 100]),  # paid revive (BattleScene)
    101: ('驱魔香', 1, 30, '使用后本场景不再遇敌。', [12, 1, 1, 0, 1, 0]),          # ItemMenuScreen: no fights
}


def item_bin():
    pool = []
    def ref(s):
        if s not in pool: pool.append(s)
        return pool.index(s)
    blob, offsets = Out(), []
    for iid, (name, typ, price, desc, lista) in sorted(ITEMS.items()):
        offsets.append((iid, len(blob.b)))
        blob.s16(iid, typ, ref(name), ref(desc), price, len(lista), *lista).s16(0)
    o = Out().s32(max(ITEMS)).s32(len(pool)).utf(*pool).s32(len(offsets))
    for iid, off in offsets:
        o.s16(iid).s32(off)
    write('item.bin', o.s32(len(blob.b)).raw(blob.b).b)


# ---- battle animations (effect.bin): (mode, origin, [(control, [(effect image, frame, dx, dy, layer)...])...])
def hit(code, ctrl):                      # one sprite per frame, 3 frames, centred on the target
    return [(c, [(code, k % 3, -8, -8, 0)]) for k, c in enumerate(ctrl)]

ANIMS = {
    1: (0, 0, hit(2, [0, 0, 0, 0])),                       # item used
    2: (0, 0, hit(4, [0, -1, 0])),                         # enemy attack
    3: (0, 0, hit(4, [5, -1, 2, 0])),                      # enemy critical
    4: (0, 0, hit(1, [0, -1, 0])),                         # 阿明 attack / critical
    5: (0, 0, hit(1, [4, -1, 2, 0])),
    6: (0, 0, hit(1, [0, -1, 0])),                         # 小玉 attack / critical
    7: (0, 0, hit(1, [4, -1, 2, 0])),
    8: (0, 0, hit(2, [0, 0, 0, 0, 0, 0])),                 # 治疗术
    9: (0, 0, hit(3, [0, 5, -1, 0, 0, 0])),                # 火球术
    10: (1, 1, [(0, [(2, k % 3, -8, -8, 0)]) for k in range(6)]),  # 群体治疗, side centre
    11: (0, 0, hit(2, [4, 0, 0, 0, 0])),                   # revive
}


def effect_bin():
    o = Out().s16(0, 0, len(ANIMS))
    for n in sorted(ANIMS):
        mode, origin, frames = ANIMS[n]
        head = [mode, origin] + [c for c, _ in frames]
        o.s16(1 + len(frames)).s16(len(head)).s8(*head)
        for _, sprites in frames:
            flat = [v for sp in sprites for v in sp]
            o.s16(len(flat)).s8(*flat)
    write('effect.bin', o.b)


# ---- maps: one character per tile -> (tileset cell, attribute); attribute 7 = wall
TILES = {'.': (1, 0), ':': (2, 0), '#': (3, 7), '~': (4, 7), 'H': (5, 7), 'D': (6, 0), 'E': (7, 0),
         '>': (8, 0), 'T': (9, 7), 'f': (10, 0), 'c': (11, 7), 'g': (12, 0), 'd': (14, 0)}
TILESET = [0, 0x4caf50, 0xc8a165, 0x707070, 0x2f6fd0, 0x8d5a2b, 0xe0b030, 0x30c0c0,
           0xff8040, 0x1b5e20, 0xd7c49e, 0x6d4c41, 0x2e7d32, 0xffffff, 0x9e7b52, 0]


def map_file(n, rows, tiles=TILES):
    w, h = len(rows[0]), len(rows)
    assert all(len(r) == w for r in rows), n
    cells = [tiles[c] for r in rows for c in r]
    write('/mapdata/%d.map' % n, Out().s32(w, h).s8(2).u8(*[c[0] for c in cells]).u8(*[c[1] for c in cells]).s8(0).b)


TOWN = ['####################',
        '#TT....:::......TTT#',
        '#T.....:::.........#',
        '#...HHHHH:.........#',
        '#...HHHHH:....~~~..#',
        '#...HHDHH:....~~~..#',
        '#.......::....~~~..#',
        '#.......:..........#',
        '#..:::::::::::::...#',
        '#..:.....E.....:...#',
        '#..:...........:...#',
        '#..:...........:...#',
        '#..:...........:...#',
        '#..:::::::::::::...#',
        '#.......:..........#',
        '#.......:......TT..#',
        '#.......:......TT..#',
        '#.......:..........#',
        '#T......:.........T#',
        '#TT.....:........TT#',
        '########>###########']
HOUSE = ['##########',
         '#cccc....#',
         '#ffffffff#',
         '#ffffffff#',
         '#ffffffff#',
         '#ffffffff#',
         '#ffffffff#',
         '####D#####']
FIELD = ['###############',
         '#TTT.......TTT#',
         '#T...........T#',
         '#.............#',
         '#..~~~...~~~..#',
         '#..~~~...~~~..#',
         '#######d#######',
         '#.............#',
         '#.gggggggggg..#',
         '#.gggggggggg..#',
         '#.gg......gg..#',
         '#.gg......gg..#',
         '#.gg......gg..#',
         '#.gggggggggg..#',
         '#.gggggggggg..#',
         '#.............#',
         '#......:......#',
         '#......:......#',
         '#......:......#',
         '#######>#######']
BATTLE_MAP = 10                                     # 15x20 ground for every fight (cells of the scene tileset)
MINI_MAP = 11                                       # mini-game ground, 15x20, only the bottom row is shown (/mappic/12)
WORLD = ['~' * 20] * 3 + ['~~~' + '.' * 14 + '~~~'] * 20 + ['~' * 20] * 3   # world map 97 (20x26)
WORLD[6] = '~~~...^^^^.......~~~'
WORLD[7] = '~~~......F.......~~~'                  # area 1: 城外荒野 at tile (9,7)
WORLD[14] = '~~~...V..........~~~'                 # area 0: 青石镇 at tile (6,14)
AREAS = [('青石镇', 6, 14), ('城外荒野', 9, 7)]    # game.bin areas (marker in pixels = tile*16+8)
WORLD_TILES = {'~': (1, 0), '.': (2, 0), '^': (3, 0), 'V': (4, 0), 'F': (5, 0)}


# ---- scenes. sprite: (id, name, x, y, dir 0 up 1 right 2 down 3 left, image 1000+n, controller, serial, range, talk)
def sprite(sid, name, x, y, d, image, ctrl, talk, serial=None, rng=0):
    return (sid, name, x, y, d, image, ctrl, serial, rng, talk)


def scene_file(n, mapno, encounters, save_ok, zones, entry, sprites):
    o = Out().u8(1, mapno).str(encounters).bool(save_ok)
    o.str(''.join('%s#%s$' % (''.join('%d,%d/' % t for t in tiles), script(s)) for tiles, s in zones) or None)
    o.str(script(entry)).s32(len(sprites))
    for sid, name, x, y, d, image, ctrl, serial, rng, talk in sprites:
        o.s8(sid).str(name).s16(x, y).s8(d, 0, 1, 2).str('4*2*3').str(str(image)).str(ctrl)
        o.str(serial and script(serial)).s8(rng).str(script(talk))
    write('/scene/%d.sce' % n, o.b)


# ---- mini-games: (type, level, name, title) -> game.bin and `mini type level title`
MINIS = [(1, 1, '跳跃', '跳跃游戏：|按上键跳起，吃金币躲石头。|吃到8枚金币就赢。'),
         (2, 2, '接果', '接果子：|按左右键移动，接住果子躲开炸弹。|接到8个果子就赢。'),
         (3, 3, '接球', '接球：|按左右键移动，接住彩球躲开炸弹。|接到10个彩球就赢。'),
         (4, 4, '打鼠', '打地鼠：|确定键打中间，上下左右打四周。|打中10只地鼠就赢，别打炸弹。')]


def mini_level(kind, n):
    o = Out().s16(0, 40, 240, 264).bool(True).utf(str(MINI_MAP))    # floor y=304: on the ground strip
    if kind == 4:                                             # whack-a-mole: 5 holes (OK, LEFT, RIGHT, UP, DOWN)
        o.s16(10).bool(False).s8(3).s8(1, 24, 24)
        o.s8(5).s16(120, 160, 60, 160, 180, 160, 120, 100, 120, 220)
        o.s8(0, 0).utf('mini_23').s8(24, 24)
        entries = [(45, 0, 1, 0, 1, 1, 1), (45, 0, 1, 0, 1, 1, 1), (45, 0, 1, 0, 0, -1, 4)]  # mole, mole, bomb
        o.s16(len(entries))
        for e in entries: o.s32(*e)
        o.bool(False).bool(False).bool(True).s8(20, -1, 3, 8)   # no player; spawn every 20 frames, faster to 8
    elif kind == 1:                                           # jumper: objects run in from the right
        o.s16(8).bool(False).s8(3).s8(1, 16, 16).s8(2).s16(224, 296, 224, 250)
        o.s8(-1, 0).utf('mini_20').s8(16, 16)
        entries = sorted([(20 + 45 * k, 2, 1, 4, 1, 1, 1) for k in range(12)]
                         + [(30 + 45 * k, 1, 1, 4, 0, -1, 2) for k in range(11)])  # rock 10 frames behind its coin: one jump takes both
        o.s16(len(entries))
        for e in entries: o.s32(*e)
        o.bool(True).s16(40, 292).s8(0, -12).s8(0, 0, 16, 24).bool(True).s8(1).utf('mini_30').s8(16, 24, 0)
        o.bool(False).bool(False)
    else:                                                     # catchers: objects fall from 5 points at the top
        target, speed = (8, 3) if kind == 2 else (10, 4)
        o.s16(target).bool(False).s8(3).s8(1, 16, 16).s8(5).s16(30, 50, 75, 50, 120, 50, 165, 50, 210, 50)
        o.s8(0, 1).utf('mini_%d' % (19 + kind)).s8(16, 16)
        entries = [(15 + 25 * k, 1 + (k * 3) % 5, 1, speed, 0 if k % 4 == 3 else 1, -1 if k % 4 == 3 else 1,
                    2 if k % 4 == 3 else 1) for k in range(24)]
        o.s16(len(entries))
        for e in entries: o.s32(*e)
        o.bool(True).s16(120, 292).s8(4, 0).s8(0, 0, 16, 24).bool(False).utf('mini_30').s8(16, 24, 0)
        o.bool(False).bool(False)
    write('/mini/level_%d.bin' % n, o.b)


CHIEF = '''
if item[20,1]
say 1 11 城门在小镇南边。出城一路向北，就能找到妖王。
end
if !item[20,1]
say 1 11 年轻人，北方的妖王害得大家不得安宁。
choose 1 11 你愿意去讨伐妖王吗？ 愿意|不愿意
if choice=0
say 1 11 好孩子！这把城门钥匙交给你，路上小心。
item 20 1
info 得到旧钥匙。
end
if choice=1
say 1 11 唉，那你再考虑考虑吧。
end
end'''
SHOP = '''
choose 3 11 欢迎光临！要点什么？ 买东西|卖东西|离开
if choice=0
shop 0 1 1 2 3 4 101 10 11 12
end
if choice=1
shop 1
end'''
BANDIT = '''
say 5 11 此路是我开！留下买路钱！
choose 5 11 要和山贼动手吗？ 打|不打
if choice=0
fight 0 0 %d 1 5 山贼冲了上来！&
if result=1
trigger 40
end
if result=0
state -1 -1
say 5 11 哼，回去再练练吧！
end
end''' % BATTLE_MAP
BOSS = '''
say 6 12 哈哈哈，又来一个送死的！
choose 6 12 要和妖王决战吗？ 战斗|撤退
if choice=0
fight 0 1 %d 1 6 妖王现出了原形！@小心，它会喷火！&
if result=1
trigger 41
end
end''' % BATTLE_MAP
OLD_MAN = ('say 8 11 来玩小游戏吧！赢了以后，在标题画面的小游戏里也能玩。\nchoose 8 11 玩哪一个？ %s|不玩\n'
           % '|'.join(m[2] for m in MINIS)
           + ''.join('if choice=%d\nmini %d %d %s\nif result=1\ntrigger %d\nend\nif result=0\n'
                     'say 8 11 没关系，下次再来。\nend\nend\n' % (k, t, lv, title, 50 + k)
                     for k, (t, lv, _, title) in enumerate(MINIS)))

# Entry scripts start with `fadein` then `delay 1`: the frame without a modal lets GameView freeze the new
# scene's sprites when the next dialog opens (otherwise the hero keeps walking and eats the dialog keys).
SCENES = {  # n: (map, encounters 'battle-map (enemy w1 w2 w3)...;', save allowed, zones, entry script, sprites)
    1: (1, None, True,
        [([(6, 5)], 'fadeout\nscene 2 4 6 0'),                                # door -> house
         ([(9, 9)], 'if !event[20]\ntrigger 20\nend'),                        # the well: adds a mission once
         ([(8, 20)], 'if item[20,1]\nfadeout\nscene 3 7 18 0\nend\n'          # town gate -> field (needs the key)
                     'if !item[20,1]\nsay -1 2 城门锁着。去找村长要钥匙吧。\nbackward\nend')],
        'fadein\ndelay 1\npsound 4.mid -1\nif !event[1]\ntrigger 1\nend',
        [sprite(1, '村长', 12, 10, 2, 2, 'still', CHIEF),
         sprite(2, '小虎', 5, 11, 2, 3, 'auto', 'say 2 11 我在和小狗玩捉迷藏！', rng=2),
         sprite(3, '店主', 17, 11, 3, 4, 'still', SHOP),
         sprite(4, '画家', 11, 16, 2, 5, 'still', 'say 4 11 我画了一幅小镇全景，送给你做纪念吧！\ntrigger 21')]),
    2: (2, None, False,                                                       # house: saving refused
        [([(4, 7)], 'fadeout\nscene 1 6 6 2')],
        'fadein\ndelay 1',
        [sprite(8, '老人', 2, 2, 2, 9, 'still', OLD_MAN),
         sprite(9, '商人', 7, 2, 2, 10, 'still', 'trigger 30')]),
    3: (3, '%d 4 60 60 70 7 40 40 30;' % BATTLE_MAP, True,                 # field: random fights everywhere
        [([(7, 19)], 'fadeout\nscene 1 8 19 0')],
        'fadein\ndelay 1\npsound 5.mid -1\nif event[40]\ndsprite 5\nend\nif event[41]\ndsprite 6\nend',
        [sprite(5, '山贼', 4, 11, 2, 6, 'still', BANDIT),
         sprite(6, '妖王', 7, 6, 2, 7, 'still', BOSS),
         sprite(7, '仙女', 7, 2, 2, 8, 'still', 'say 7 11 谢谢你们打败了妖王！青石镇又恢复了平静。\nstage 0 2'),
         sprite(10, '巡逻兵', 3, 16, 1, 11, 'serial', 'say 10 11 北边就是妖王的巢穴，一定要小心！',
                serial='xmove 3\nwait 6\nxmove -3\nwait 6')]),
}

EVENTS = {  # n: (repeatable, script); every index 0..192 is written (192 must be < count + count/10)
    0: (False, '''
stage 4 0
black 45 很久以前，青石镇的北方来了一只妖王。 年轻的阿明和小玉决定去打败它。
aplayer 2
aplayer 3
splayer 1
money 100
item 1 3
item 2 1
item 10 1
item 11 1
item 12 1
addemotion 1 1 _ 50 0 2 0
say -1 2 我是阿明。这次一定要打败妖王！ 1
say -1 3 阿明哥，我也一起去！
scene 1 8 17 0'''),
    1: (False, 'say -2 0 0\ninfo 走向人物就能交谈，右软键打开菜单。'),
    20: (False, 'say -1 0 井边贴着告示：城外山贼作乱，北方的妖王更是凶恶。\namission 1 讨伐山贼\nsmission 1 1'),
    21: (False, 'opend 0 0\ninfo 图片回想已开启：小镇全景。'),
    30: (True, '''
choose -1 0 花4元买500金钱吗？ 购买|算了
if choice=0
payment 1 4 20
if pay
money 500
say -1 0 购买成功，得到500金钱！
end
if !pay
say -1 0 没有购买成功，什么也没有得到。
end
end'''),
    40: (False, 'dsprite 5\nsmission 1 2\namission 2 击败妖王\nsmission 2 1\nsay -1 0 山贼逃走了。北边的妖王还在作恶。'),
    41: (False, 'dsprite 6\nsmission 2 2\nsay -1 0 妖王被打败了！去见北边的仙女吧。'),
    192: (True, 'trigger 30'),                                               # map key 0 (billing on): the offer
}
EVENTS.update({50 + k: (False, 'opend 1 %d\ninfo 小游戏已开启：%s。' % (k, m[2])) for k, m in enumerate(MINIS)})
SAY_TEXTS = ['欢迎来到青石镇！先去找村长聊聊吧。']      # cfg stringValues, `say -2 0 0`
GALLERY = [('小镇全景', 50)]                              # image 1050
MUSIC = ['0.mid', '1.mid', '2.mid', '3.mid', '21.mid', '4.mid', '5.mid']


def event_bin():
    n = max(EVENTS) + 1
    o = Out().s32(n)
    for i in range(n):
        rep, text = EVENTS.get(i, (False, None))
        o.s32(i).bool(rep, False).str(text and script(text))
    write('event.bin', o.b)


def game_bin():
    o = Out().u8(len(AREAS))
    for name, x, y in AREAS:
        o.s16(x * 16 + 8, y * 16 + 8).utf(name)
    o.u8(3).u8(1, 0, 2, 0, 3, 1)                        # scene -> area
    o.u8(len(GALLERY))
    for name, n in GALLERY:
        o.utf(name).u8(n)
    o.u8(len(MINIS))
    for t, lv, name, title in MINIS:
        o.utf(name, str(t), str(lv), title)
    write('game.bin', o.b)


def world_images():
    img(2001, 8, 2, 16, 16, TILESET)                    # tiles of every scene (and the battle ground)
    img(2012, 2, 1, 16, 16, [0, 0x8d6e63])              # mini-game ground strip
    img(2013, 6, 1, 16, 16, [0, 0x1e50a0, 0x5a9e3c, 0x7a6a5a, 0xe0b030, 0xb03030])  # world map
    walkers = {1: 0x2060ff, 2: 0x9050a0, 3: 0xff9020, 4: 0x20a070, 5: 0xff60a0, 6: 0x802020, 7: 0x400060,
               8: 0xffc0e0, 9: 0xa0a0a0, 10: 0xd0a000, 11: 0x6080a0}
    for n, c in walkers.items():                        # 4*2*3 sheets: a row per facing (up, right, down, left)
        img(1000 + n, 3, 4, 16, 24, [s for s in shades(c, 4) for _ in range(3)])
    img(1020, 2, 1, 16, 16, [0xffd700, 0x808080])       # jumper: coin, rock
    img(1021, 2, 1, 16, 16, [0xff3030, 0x202020])       # catcher: fruit, bomb
    img(1022, 2, 1, 16, 16, [0x30e0e0, 0x202020])       # catcher: ball, bomb
    img(1023, 3, 2, 24, 24, shades(0xffa040, 3) + shades(0xa040ff, 3))  # moles / bombs, 3 frames each
    img(1030, 2, 4, 16, 24, 0x2060ff)                   # mini-game player
    img(1050, 1, 1, 160, 120, 0x70a0d0)                 # gallery picture
    for n, c, w, h in ((2, 0x2060ff, 72, 100), (3, 0xff80b0, 72, 100), (11, 0xc0a080, 64, 80), (12, 0x600080, 64, 80),
                       (21, 0x2060ff, 40, 40), (22, 0xff80b0, 40, 40)):
        img(3000 + n, 1, 1, w, h, c)                    # portraits (<=10 left, >=11 right), 3020+type battle cards
    for t, c, w, h in ((1, 0x2060ff, 32, 40), (2, 0xff80b0, 32, 40), (10, 0x8a8a8a, 32, 28), (11, 0x802020, 32, 40),
                       (12, 0x400060, 48, 56), (13, 0x40a040, 32, 20)):
        img(5000 + t, 3, 1, w, h, shades(c, 3)[::-1])   # fighters: idle, hurt/attack, knocked out
    for code, c in ((1, 0xffffff), (2, 0x60ff60), (3, 0xff8020), (4, 0xff2020)):
        img(4000 + code, 3, 1, 16, 16, shades(c, 3))    # battle effects: slash, sparkle, fire, claw
    img(7001, 2, 1, 12, 12, [0xffff00, 0xff8000])       # emotion "!"


def world():
    property_bin()
    item_bin()
    effect_bin()
    event_bin()
    game_bin()
    for n, rows in ((1, TOWN), (2, HOUSE), (3, FIELD), (BATTLE_MAP, ['d' * 15] * 8 + ['.' * 15] * 12)):
        map_file(n, rows)
    map_file(MINI_MAP, [' ' * 15] * 19 + ['.' * 15], {' ': (0, 0), '.': (1, 0)})  # drawn full-screen, shown: last row
    map_file(97, WORLD, WORLD_TILES)
    for n, scene in SCENES.items():
        scene_file(n, *scene)
    for t, lv, _, _ in MINIS:
        mini_level(t, lv)
    world_images()


def start_path():
    device_bin()
    cfg_bin()
    tek_bin()
    ui_images()
    for name in MUSIC:
        write('/audio/' + name, MIDI)


if __name__ == '__main__':
    shutil.rmtree(ROOT, ignore_errors=True)
    start_path()
    world()
    print('resources written to', os.path.normpath(ROOT))
