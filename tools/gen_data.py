#!/usr/bin/env python3
"""Writes the data files the game loads into src/main/resources (run from anywhere:
python3 tools/gen_data.py). Python 3 stdlib only. The font's glyph bitmaps are copied from the
12-pixel WenQuanYi bitmap font of the Debian package xfonts-wqy
(apt-get install xfonts-wqy; /usr/share/fonts/X11/misc/wenquanyi_9pt.pcf). The game never runs
this; the files it writes are kept in the repository.

Files (path under src/main/resources: what it holds, who reads it)
  font.kdmf              bitmap font: TextRenderer.getInstance().load("font").
                         Glyph index = position in the font's char list: 0-9 are '0'..'9',
                         10-35 'A'..'Z', 36-61 'a'..'z', 62-69 " +-*/:.#", 70 '%', 71-74 "\\!()"
                         (narrow, 6 px); 75 and up are the wide glyphs (12 px): '，' then every
                         other character the texts use. Cell 12 rows x 2 bytes.
  bin/text.bin           BaseScreen.textTable (UI words; loadMatrix("bin/text")), rows in UI below.
  bin/glyph.bin          BaseScreen.glyphTable (loadMatrix("bin/glyph")): the lines and names of
                         NPCs, signs and service NPCs, rows in NPCTEXT below.
  bin/itemname.bin       item names, row = item id (Effect.names / nameGlyphs, Item.itemNames /
                         Item.table): loadMatrix("bin/itemname"), rows in ITEMS below.
  bin/monstername.bin    monster names, row = type (Monster2.nameGlyphs), rows in MONSTERS below.
  bin/mission.bin        the main script: BaseScreen.script.loadScript("/bin/mission.bin").
                         Every record has prefix 1, so its texts are bin/dialo1.bin.
  bin/dialo1.bin         main-script text rows (BaseScreen.loadDialog with currentDialog 1).
  bin/dialo.bin          portal messages (portal.bin x) and lever lines (opcode 32 kind 2).
  bin/otherMission1.bin  side quest 1 (opcode 27 kind 1), texts bin/otherdialo1.bin.
  bin/marker2.bin        Marker2 types (the map's NPCs and levers), see MARKER2 below.
  bin/companion.bin      Companion types (service NPCs), see COMPANION below.
  bin/pickup.bin         chest looks and reward rows (read by Pickup), see PICKUP below.
  music/1.mid, music/2.mid   placeholder tracks (GameMain.playMusic: 1 menu, 2 map).
  bin/portal.bin         the doors and world-map portals (LoadingScreen tick 32).
  bin/skilllep.bin       turret/boss skill lists (LoadingScreen.loadSkillIds).
  map/0.map, map/1.map, map/99.map   the maps (MapManager.loadMap), see MAPS below.
  <dir>/<n>.png + <dir>/<n>.ani      animations (ResourceLoader format), see ANIMS below.
  menu/<n>.png, load/3.png, other/97/10.png, jianzhu/<n>.png   images.
Ids the data uses (the tables and entity classes need entries for them):
  hero: new MainHero(0) -> /role/0. New game: map 0, hero at x 48, feet y 271 (entryX,
    entryY).
  map 0: Marker2 0 (elder, starts the story, anim /role/1), Companion 0 (merchant with a shop,
    /role/2), Pickup 0 (chest, /other/20), Npc hazard id 600 (/other/6 action 0), Monster2 type 0
    (variant 0 melee, and variant 1 ranged with the shot /other/7 actions 0-2), Monster type 1
    (boss; skilllep.bin gives it skills 0 and 1), one-way platform, a slope hill, door (portal 0)
    to map 1.
  map 1: doors to map 0 (portal 2) and to the world map 99 (portal 1); Companions 1 (item
    shop) and 2 (equipment shop); Monster2 type 0; a shooting hazard (Npc id 800, /other/8).
  map 99: portals 3 (to map 0) and 4 (to map 1).
  Monster2.spriteIds: type 0 -> /npc/0, 1 -> /npc/1 (the boss). Doors /other/21, world-map
  portals /other/22 (spawn variant = Building anim), chest /other/20, loot bag /other/96,
  talk prompt /other/94, hit effect /other/1
  (actions 0-3), critical hit /other/2, level-up/overlay /other/3, portraits /head/0.
  Items (bin/itemname.bin rows, as Effect.typeTable): 0 HP potion, 1 MP potion, 2 life fruit
    (permanent stat), 3 return scroll (warp), 4 iron sword (weapon, the crafted product),
    5 cloth armour, 6 straw shoes, 7 amulet, 8 iron ore, 9 wood (materials). The main script
    gives 500 gold, item 5, 3 x item 0, 2 x item 1; the side quest 200 gold, item 9, 2 x item 8.
Text rows that are wrapped (tips 44-49, dialogue, NPC lines) end with the two glyphs '\\' 'n'
(TextRenderer.wrapLines drops text after the last one); rows drawn as they are have none.
"""
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
PCF = '/usr/share/fonts/X11/misc/wenquanyi_9pt.pcf'

# ---------------------------------------------------------------- texts
# bin/text.bin = BaseScreen.textTable. Row 0 holds the glyph ids of '0'..'9'. Rows not listed
# are empty. Rows 3-6 are the title menu entries (for the title screen).
UI = {
    1: '确定', 2: '返回',                                   # soft keys
    3: '新游戏', 4: '继续游戏', 5: '排行榜', 6: '退出游戏',   # title menu
    15: '购买成功', 16: '金钱不足', 17: '出售成功', 18: '没有可出售的物品',
    25: '衣服', 26: '鞋子', 27: '饰品', 57: '武器',          # equipment slots (57 = weapon)
    29: '现在不能存档', 30: '返回标题画面？', 31: '使用成功', 32: '能力提升了',
    35: '保存游戏？', 36: '读取存档？', 37: '数量', 38: '保存成功', 39: '没有存档',
    # 44-49: loading tips; 44 is also the help page (state 36)
    44: '操作说明\\n方向键或4、6：移动\\n2：跳跃，8：下蹲\\n8再按8：跳下平台\\n5：攻击、对话、开箱\\n'
        '7、9：技能\\n*、#：快速用药\\n0：小地图\\n左软键：系统菜单\\n右软键：状态菜单\\n'
        '2、8：上下翻看说明\\n5：向下翻看，到底回到开头\\n',
    45: '提示：按7或9使用技能，会消耗魔法。\\n',
    46: '提示：在商店可以买卖物品。\\n',
    47: '提示：打开宝箱可以得到奖励。\\n',
    48: '提示：按0可以打开小地图。\\n',
    49: '提示：左软键打开系统菜单，可以存档。\\n',
    51: '跳过', 52: '开', 53: '关', 54: '设置',
    58: '合成成功', 59: '材料不足', 60: '合成失败，材料损失',
    65: '威力', 66: '加', 67: '点',
    68: '攻击', 69: '防御', 73: '力量', 75: '敏捷', 76: '体力',
    90: '加速',
}
UI_ROWS = 91

# bin/glyph.bin = BaseScreen.glyphTable: NPC lines (wrapped, each ends with \n).
NPCTEXT = [
    '村长：最近村外的怪物越来越多了。\\n',          # 0  elder (Marker2 0), rows 0-1
    '村长：小心前方的陷阱。\\n',                    # 1
    '商人：欢迎光临，看看我的货物吧。\\n',          # 2  shop (Companion 0), rows 2-3
    '商人：谢谢惠顾，欢迎再来。\\n',                # 3
    '药师：药水和材料都在这里。\\n',              # 4  Companion 1 (item shop), rows 4-5
    '药师：路上小心。\\n',                        # 5
    '铁匠：来看看我的武器和防具。\\n',            # 6  Companion 2 (equipment shop), rows 6-7
    '铁匠：欢迎再来。\\n',                        # 7
]

# bin/itemname.bin: item names, row = item id (drawn as they are).
ITEMS = [
    '小红药', '小蓝药', '生命果', '回城卷', '铁剑', '布衣', '草鞋', '护身符', '铁矿', '木材',
]

# bin/monstername.bin: monster names, row = monster type (Monster2.nameGlyphs, speaker names).
MONSTERS = ['史莱姆\\n', '魔王\\n']


# bin/dialo1.bin: main-script rows; 3, 4 and 10-14 are drawn as they are.
DIALO1 = [
    '很久以前，魔王的军队占领了森林。\\n一位年轻的勇者踏上了旅途……\\n',   # 0 opening caption
    '勇者，村外的怪物越来越多了，\\n首领就在村子东边。\\n',               # 1 elder
    '我该怎么做？\\n',                                                     # 2 hero
    '我去打倒首领',                                                        # 3 choice
    '让我再想想',                                                          # 4 choice
    '好！这些东西你拿着。\\n',                                             # 5 elder
    '首领被打倒了！回去告诉村长吧。\\n',                                   # 6 hero
    '谢谢你，勇者！我送你去远方。\\n',                                     # 7 elder
    '森林恢复了和平。\\n勇者的故事结束了。\\n全剧终\\n',                   # 8 ending caption
    '想好了再来找我。\\n',                                                 # 9 elder
    '去找村长谈谈',                                                        # 10 quest log rows
    '打倒村子东边的首领',                                                  # 11
    '回去告诉村长',                                                        # 12
    '前往森林深处',                                                        # 13
    '你的决定？',                                                          # 14 choice title
]

# bin/otherdialo1.bin: side quest 1 rows.
OTHERDIALO1 = [
    '支线：消灭三只史莱姆',                # 0 quest text (quest log, drawn as it is)
    '史莱姆都消灭了！\\n',                 # 1 done
]

# bin/dialo.bin: the message of a shut door (row = portal.bin x; opcode 32 kind 2 reads it too).
DIALO = ['门被锁住了，先去找村长谈谈。\\n']

# ---------------------------------------------------------------- font
NARROW = ('0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz +-*/:.#'
          + '%' + '\\!()')          # 75 glyphs; '%' is glyph 70 (LoadingScreen draws glyph 70)
assert len(NARROW) == 75 and NARROW.index('%') == 70
ROWS, ROW_BYTES = 12, 2             # kdmf cell: 12 pixel rows of 2 bytes (16 px)


def all_texts():
    return (list(UI.values()) + NPCTEXT + ITEMS + MONSTERS + DIALO1 + OTHERDIALO1 + DIALO)


def font_chars():
    wide = set()
    for s in all_texts():
        for c in s:
            if ord(c) < 128:
                assert c in NARROW, 'no narrow glyph for %r in %r' % (c, s)
            else:
                wide.add(c)
    wide.discard('，')
    return NARROW + '，' + ''.join(sorted(wide))


def read_pcf(path):
    """A function code point -> (pixel rows as 16-bit ints, ascent) or None, reading the
    metrics, bitmaps and encodings tables of a PCF bitmap font."""
    data = open(path, 'rb').read()
    assert data[:4] == b'\x01fcp'
    ntab = struct.unpack('<i', data[4:8])[0]
    tables = {}
    for i in range(ntab):
        typ, _, _, off = struct.unpack('<iiii', data[8 + 16 * i:24 + 16 * i])
        tables[typ] = off

    def header(typ):
        off = tables[typ]
        fmt = struct.unpack('<i', data[off:off + 4])[0]
        return off + 4, fmt, '>' if fmt & 4 else '<'

    off, fmt, e = header(1 << 2)                     # metrics
    metrics = []
    if fmt & 0x100:
        n = struct.unpack(e + 'h', data[off:off + 2])[0]
        for i in range(n):
            metrics.append([b - 0x80 for b in data[off + 2 + 5 * i:off + 7 + 5 * i]])
    else:
        n = struct.unpack(e + 'i', data[off:off + 4])[0]
        for i in range(n):
            metrics.append(list(struct.unpack(e + 'hhhhh', data[off + 4 + 12 * i:off + 14 + 12 * i])))
    off, fmt, e = header(1 << 3)                     # bitmaps
    n = struct.unpack(e + 'i', data[off:off + 4])[0]
    offsets = struct.unpack(e + '%di' % n, data[off + 4:off + 4 + 4 * n])
    bits = off + 4 + 4 * n + 16
    pad = 1 << (fmt & 3)
    msb_bit = bool(fmt & 8)
    off, fmt, e = header(1 << 5)                     # encodings
    min2, max2, min1, max1 = struct.unpack(e + 'hhhh', data[off:off + 8])
    cols = max2 - min2 + 1

    def glyph(code):
        b1, b2 = code >> 8, code & 0xff
        if not (min1 <= b1 <= max1 and min2 <= b2 <= max2):
            return None
        k = (b1 - min1) * cols + (b2 - min2)
        gi = struct.unpack(e + 'H', data[off + 10 + 2 * k:off + 12 + 2 * k])[0]
        if gi == 0xffff:
            return None
        lsb, rsb, _, asc, desc = metrics[gi]
        w = rsb - lsb
        stride = (w + 8 * pad - 1) // (8 * pad) * pad
        p = bits + offsets[gi]
        rows = []
        for r in range(asc + desc):
            v = 0
            for x in range(w):
                byte = data[p + r * stride + x // 8]
                bit = (byte >> (7 - x % 8)) & 1 if msb_bit else (byte >> (x % 8)) & 1
                v |= bit << (15 - (lsb + x))
            rows.append(v)
        return rows, asc
    return glyph


def build_font():
    chars = font_chars()
    glyph = read_pcf(PCF)
    base = 10                                        # baseline row of the 12-row cell
    out = bytearray([ROWS, ROW_BYTES]) + struct.pack('>H', len(chars))
    for c in chars:
        out += struct.pack('>H', ord(c))
    out += bytes([6, 12, 12])                        # spacing (narrow), metrics0 (wide), height
    for c in chars:
        cell = [0] * ROWS
        g = glyph(ord(c)) if c != ' ' else None
        if g is None and c != ' ':
            raise SystemExit('font has no glyph for %r' % c)
        if g:
            rows, asc = g
            for r, v in enumerate(rows):
                y = base - asc + r
                if 0 <= y < ROWS:
                    cell[y] = v
        for v in cell:
            out += struct.pack('>H', v & 0xffff)
    return chars, bytes(out)


def encode(s, chars):
    """Glyph indices of s; '\\n' stays the two glyphs '\\' and 'n'."""
    return [chars.index(c) for c in s]


def matrix(rows):
    """loadMatrix layout: int count, then per row int length and that many ints."""
    out = struct.pack('>i', len(rows))
    for r in rows:
        out += struct.pack('>i', len(r)) + struct.pack('>%di' % len(r), *r)
    return out


# ---------------------------------------------------------------- images
def png(w, h, rgba=(0, 0, 0, 0), pixels=None):
    """An RGBA PNG of w x h in one flat colour, or from pixels(x, y) -> (r, g, b, a)."""
    raw = bytearray()
    for y in range(h):
        raw.append(0)
        for x in range(w):
            raw += bytes(pixels(x, y) if pixels else rgba)

    def chunk(tag, body):
        return struct.pack('>I', len(body)) + tag + body + struct.pack('>I', zlib.crc32(tag + body))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(bytes(raw), 9)) + chunk(b'IEND', b''))


# 3x5 digit shapes for the digit strips (10 cells of 7 x 9 px, each digit drawn at (2, 2))
DIGITS = ['111101101101111', '010110010010111', '111001111100111', '111001111001111',
          '101101111001001', '111100111001111', '111100111101111', '111001001001001',
          '111101111101111', '111101111001111']


def digit_strip(colour, cw=7, ch=9):
    def px(x, y):
        d, cx = divmod(x, cw)
        if 0 <= cx - 2 < 3 and 0 <= y - 2 < 5 and DIGITS[d][(y - 2) * 3 + (cx - 2)] == '1':
            return colour
        return (0, 0, 0, 0)
    return png(10 * cw, ch, pixels=px)


CLEAR = (0, 0, 0, 0)
DARK = (20, 30, 60, 200)
# menu/<n>.png: game.images slots (LoadingScreen tick 47 and BattleScene): size, colour
MENU_PNG = {
    0: 'digits', 1: 'digits', 2: 'digits', 7: 'digits', 13: 'digits', 20: 'digits', 22: 'digits',
    3: (20, 14, (60, 60, 120, 255)), 4: (20, 14, (200, 200, 60, 255)), 5: (20, 14, (230, 200, 40, 255)),
    12: (60, 14, (120, 40, 160, 255)),
    6: (100, 14 * 16, CLEAR),             # item-name strip, 14-px row per item id
    8: (240, 16, DARK),                   # bottom bar
    9: (120, 58, DARK),                   # HUD panel; the lives icon under it clears the gold
    10: (60, 6, (220, 40, 40, 255)),      # HP bar
    11: (60, 6, (40, 80, 230, 255)),      # MP bar
    14: (20 * 16, 20, CLEAR),             # item icons, 20x20 cell per icon index (also combo digits)
    15: (60, 20, DARK),                   # combo popup
    16: (90, 12, (200, 60, 60, 255)),     # three stacked 4-px bars
    17: (120, 8, (80, 200, 80, 255)),     # volume bar
    18: (20, 20, CLEAR),
    19: (8, 8, (250, 220, 40, 255)),      # cursor
    21: (14, 14, (220, 40, 40, 255)), 23: (14, 14, (40, 80, 230, 255)),   # recovery icons
    27: (220, 70, DARK),                  # message panel
    28: (200, 20, DARK),                  # list row / message strip
    29: (200, 20, (80, 90, 160, 230)),    # highlighted row
    33: (20, 20, CLEAR),
    34: (80, 18, (90, 40, 120, 230)),     # speaker-name box
    35: (240, 72, DARK),                  # dialogue box
    37: (10, 10, (220, 40, 40, 255)),     # lives icon
    38: (20, 20, (200, 200, 200, 255)),   # top-right icon
    39: (240, 320, (0, 0, 0, 120)),       # minimap overlay source
}
OTHER_PNG = {
    'load/3.png': (240, 320, (200, 210, 230, 255)),       # loading background, light under the black tip
    'other/97/10.png': (230, 130, (60, 40, 30, 255)),      # intro picture (opcode 1 kind 97)
    'jianzhu/0.png': (16, 48, (110, 80, 50, 255)),         # ground block
    'jianzhu/1.png': (16, 6, (150, 150, 150, 255)),        # pass-through platform
    'jianzhu/2.png': (240, 320, (40, 90, 50, 255)),        # world-map ground
    'jianzhu/3.png': (240, 320, (90, 140, 200, 255)),      # sky
}


def images():
    files = {}
    for n, spec in MENU_PNG.items():
        files['menu/%d.png' % n] = digit_strip((255, 255, 255, 255)) if spec == 'digits' else png(*spec)
    for path, spec in OTHER_PNG.items():
        files[path] = png(*spec)
    return files

# ---------------------------------------------------------------- scripts
# Operand stream order per opcode, as ScriptLoader.loadScript reads it. b1..b4 are the bytes
# (kind, sub, count, amount in BattleScene), i1..i4 the ints (p1..p4).
OPERANDS = {
    0: 'b1', 1: 'b1 b2 b3 i1 i2', 2: 'i1 b1 b2', 3: 'i1 i2 i3 b1 b2 b3 b4', 4: 'i1 b1',
    5: 'i1 b1 b2 b3', 6: '', 7: 'b1 b2 b3', 8: 'b1 b2 b3', 9: 'b1 b2 i1 i2', 10: 'b1 b2',
    11: 'b1 b2 i1 i2 i3 i4 b3 b4', 12: 'b1 b2 b3', 13: 'b1 b2 i1 i2', 14: 'b1 b2 b3 b4',
    15: 'b1 i1 i2', 16: 'b3 b1 b2', 17: 'b1 b2 b3', 18: 'i1 b1 i2 b2 i3 b3 i4 b4',
    19: 'b1 i1 i2 i3 i4', 20: 'b1 b2 b3', 21: 'i1 b1', 22: 'b1', 23: 'b1', 24: 'b1',
    25: 'b1 i1 b2 b3 b4 i2 i3', 26: 'b1 b2 i1', 27: 'b1', 28: 'b1 b2 b3 b4 i1', 29: '',
    30: 'b1 b2 b3', 31: 'b1 b2', 32: 'b1 b2 b3 b4 i1 i2 i3 i4', 33: 'b1 b2 b3',
    34: 'b1 b2 i1 i2 b3 b4', 35: 'b1', 36: 'b1 i1', 37: 'i1', 95: 'b1', 96: 'b1', 97: 'b1 b2 i1',
    98: 'i1', 99: '', 100: 'b1',
}


def op(code, **a):
    return (code, a)


def script(prefix, steps):
    out = struct.pack('>i', len(steps))
    for code, a in steps:
        out += struct.pack('>bB', prefix, code)
        for name in OPERANDS[code].split():
            v = a.get(name, -1)
            out += struct.pack('>b' if name[0] == 'b' else '>i', v)
    return out


def trigger(quest, kind, map_id=-1, i1=-1, i2=-1, i3=-1, i4=-1):
    """Opcode 11: wait in free roam until condition kind holds (BaseScreen.checkTrigger /
    checkCondition): 0 on map, 1 hero in rect i1..i4, 2 holds item i1 x i2, 3 gold >= i1,
    4 boss type i1 of map defeated, 5 talking to lever i1, 9 kill counter reaches i2 (kills of
    type i1). b3 and b4 = quest: the text row the quest log lists (b3) and shows (b4)
    meanwhile (drawn as it is)."""
    return op(11, b1=kind, b2=map_id, i1=i1, i2=i2, i3=i3, i4=i4, b3=quest, b4=quest)


SAY = 5   # opcode 5: text row i1, speaker table b1 (-1 none, 0 hero, 1 Marker2.entries,
          # 2 Companion.entries, 3 Monster2.nameGlyphs), index b2, portrait b3 (/head/<b3/10>,
          # action b3%10; shown only with a speaker)

# bin/mission.bin. RSK in the opening (phase <= 10) jumps to phase 16.
MISSION = [
    op(1, b1=97, b2=0, b3=1, i1=-1, i2=-1),    # 0 picture /other/97 (+ other/97/10.png), wait
    op(2, i1=0, b1=1, b2=2),                   # 1 caption row 0, revealed line by line (LSK fast)
    op(6),                                     # 2 drop the picture
    op(97, b1=0, b2=0, i1=35),                 # 3 jump to the opening's scripted scene (35)
] + [op(14, b1=0, b2=0, b3=0, b4=0)] * 12 + [  # 4-15 unused
    trigger(10, 5, 0, 0),                      # 16 talk to the elder (lever 0) on map 0
    op(SAY, i1=1, b1=1, b2=0, b3=0),           # 17 elder (Marker2 0's name), portrait /head/0
    op(SAY, i1=2, b1=-1, b2=0, b3=-1),         # 18 hero (no speaker box)
    op(36, b1=3, i1=22),                       # 19 choice row 3 -> 22
    op(36, b1=4, i1=33),                       # 20 choice row 4 -> 33
    op(37, i1=14),                             # 21 show the choices, title row 14
    op(SAY, i1=5, b1=1, b2=0, b3=0),           # 22 elder
    op(18, i1=9999, b1=5, i2=5, b2=1, i3=0, b3=3, i4=1, b4=2),   # 23 500 gold, armour, 3 HP and
                                                                 #    2 MP potions
    op(27, b1=1),                              # 24 side quest 1
    trigger(11, 4, 0, 1),                      # 25 boss type 1 of map 0 defeated
    op(SAY, i1=6, b1=-1, b2=0, b3=-1),         # 26 hero
    trigger(12, 5, 0, 0),                      # 27 talk to the elder
    op(SAY, i1=7, b1=1, b2=0, b3=0),           # 28 elder
    op(3, i1=1, i2=60, i3=271, b1=2, b2=-1, b3=-1, b4=2),   # 29 warp to map 1 (x 60, feet 271,
                                                            #    facing right, music 2)
    trigger(13, 1, 1, 400, 200, 60, 80),       # 30 hero reaches the east end of map 1
    op(97, b1=0, b2=0, i1=51),                 # 31 jump to the ending (51)
    op(99),                                    # 32 (not reached)
    op(SAY, i1=9, b1=1, b2=0, b3=0),           # 33 "think again" (choice 2)
    op(97, b1=0, b2=0, i1=16),                 # 34 back to waiting for the elder
    # the opening's scripted scene
    op(7, b1=0, b2=0, b3=0),                   # 35 lock the hero
    op(0, b1=0),                               # 36 take control (8 frames, state 13)
    op(15, b1=0, i1=200, i2=0),                # 37 camera to x 200
    op(16, b1=0, b2=0, b3=1),                  # 38 camera pans back to the hero
    op(9, b1=0, b2=0, i1=100),                 # 39 hero walks to x 100
    op(17, b1=1, b2=0, b3=1),                  # 40 the elder (Marker2 0) plays action 1 once
    op(10, b1=6, b2=0),                        # 41 faked key 6 (press and release)
    op(12, b1=0, b2=0, b3=1),                  # 42 prop 0 of map 0 gets animation 1 (kept)
    op(13, b1=0, b2=0, i1=132, i2=272),        # 43 the elder (lever 0 of map 0) placed at x 132
    op(22, b1=1),                              # 44 event flag 1
    op(23, b1=1),                              # 45 fade out
    op(24, b1=1),                              # 46 fade in
    op(32, b1=0, b2=1, b3=0, b4=0, i1=-1, i2=-1, i3=300, i4=272),   # 47 a monster type 0 at x 300
    op(35, b1=10),                             # 48 wait 10 frames
    op(8, b1=0, b2=0, b3=0),                   # 49 unlock the hero
    op(97, b1=0, b2=0, i1=16),                 # 50 back to 16
    # the ending
    trigger(13, 0, 1),                         # 51 on map 1
    trigger(13, 2, -1, 5, 1),                  # 52 holding item 5 (armour)
    trigger(13, 3, -1, 500),                   # 53 gold >= 500
    op(96, b1=1),                              # 54 side quest 1 cancelled if still running
    op(2, i1=8, b1=0, b2=1),                   # 55 ending caption
    op(99),                                    # 56 the end
]

# bin/otherMission1.bin: kill three monsters of type 0, then a reward.
OTHERMISSION1 = [
    op(29),                                    # 0 becomes active (quest log shows it)
    trigger(0, 9, 0, 0, 3),                    # 1 counter: 3 kills of type 0 on map 0
    op(SAY, i1=1, b1=-1, b2=0, b3=-1),         # 2 hero
    op(18, i1=9999, b1=2, i2=9, b2=1, i3=8, b3=2, i4=-1),   # 3 200 gold, wood, 2 iron ore
    op(99),                                    # 4 done
]

# Marker2 types (bin/marker2.bin, read by Marker2): defaultX, defaultY, groupIds (/role anim),
# rowMin, rowMax (glyphTable rows), then the speaker name as a short count and shorts (glyphs).
MARKER2 = [
    (132, 272, 1, 0, 1, '村长\\n'),           # 0 elder
]
# Companion types (bin/companion.bin): as Marker2 plus colMin, colMax after rowMax.
COMPANION = [
    (212, 272, 2, 2, 3, -1, -1, '商人\\n'),   # 0 merchant (ScriptRegistry 0: buy all / sell)
    (102, 272, 2, 4, 5, -1, -1, '药师\\n'),   # 1 item shop (ScriptRegistry 1, shop type 2)
    (152, 272, 2, 6, 7, -1, -1, '铁匠\\n'),   # 2 equipment shop (ScriptRegistry 2, type 3)
]


# bin/pickup.bin: per chest id (groups = /other anim, itemTypes), then per reward row (the chest
# spawn's variant) four (item id, count) slots; id 9999 is gold in 100s, -1 empty.
PICKUP_IDS = [(20, 0)]
PICKUP_REWARDS = [(9999, 1, 0, 2, 8, 1, -1, 0)]          # 100 gold, 2 HP potions, 1 iron ore


def pickup_bin():
    out = struct.pack('>i', len(PICKUP_IDS)) + b''.join(struct.pack('>ii', *p) for p in PICKUP_IDS)
    return out + struct.pack('>i', len(PICKUP_REWARDS)) + b''.join(
        struct.pack('>8i', *r) for r in PICKUP_REWARDS)


def entity_bin(rows, chars):
    out = struct.pack('>i', len(rows))
    for r in rows:
        name = encode(r[-1], chars)
        out += struct.pack('>%di' % (len(r) - 1), *r[:-1])
        out += struct.pack('>h', len(name)) + struct.pack('>%dh' % len(name), *name)
    return out


def midi(notes):
    """A format-0 MIDI file playing notes (key numbers), a quarter note each."""
    track = bytearray(b'\x00\xc0\x00')                  # piano
    for k in notes:
        track += bytes([0x00, 0x90, k, 0x50, 0x60, 0x80, k, 0x00])
    track += b'\x00\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + bytes(track))


# ---------------------------------------------------------------- maps
def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


TILESET = ['0.png', '1.png', '2.png', '3.png']   # layer frame ids 1-4 -> /jianzhu/0-3.png
T = 16                                   # tile size in pixels


def spawn(kind, x, y, w, h, id, variant=0, rotation=-1, flags=-1):
    """readSpawns record; x, y, w, h is the pixel box (actors stand at x + w/2, y + h)."""
    out = struct.pack('>hhhhhbi', 0, x, y, w, h, kind, 0)
    for key, v in (('id', id), ('variant', variant), ('rotation', rotation), ('flags', flags)):
        out += utf(key) + utf(str(v))
    return out


def map_file(cols, rows, ground_row, platforms, layers_a, spawns, slopes=(), pits=()):
    """collision: rows >= ground_row solid (1) but in the pit columns; platforms = (row, col0,
    col1) one-way (2); slopes = (row, col, 3 up / 4 down to the right)."""
    out = struct.pack('>i', 0) + utf('tileset') + b'\x00'
    out += utf('tiles') + struct.pack('>h', len(TILESET))
    for name in TILESET:
        out += struct.pack('>h', 0) + utf(name) + struct.pack('>i', 0)
    out += utf('more') + struct.pack('>h', 0)
    out += utf('map') + struct.pack('>iibbbbb', cols, rows, T, T, 1, 0, 0)
    grid = [[-1] * cols for _ in range(rows)]
    for r in range(ground_row, rows):
        grid[r] = [-1 if c in pits else 1 for c in range(cols)]
    for r, c0, c1 in platforms:
        for c in range(c0, c1 + 1):
            grid[r][c] = 2
    for r, c, v in slopes:
        grid[r][c] = v
    out += struct.pack('>b', -6) + b''.join(struct.pack('>h', v) for row in grid for v in row)
    # -5 layers in file order D, A, B, E, C; entries {x, bottom y, frame id}
    for layer in ([], layers_a, [], [], []):
        out += struct.pack('>bi', -5, len(layer)) + b''.join(struct.pack('>hhh', *e) for e in layer)
    out += struct.pack('>bbi', -4, 0, len(spawns)) + b''.join(spawns) + b'\x00'
    return out


def ground_tiles(cols, ground_row, platforms, pits=()):
    a = [(x, 20 * T, 4) for x in range(0, cols * T, 240)]   # sky, 240 x 320 pictures
    a += [(c * T, 20 * T, 1) for c in range(cols) if c not in pits]   # 16 x 48 ground blocks
    for r, c0, c1 in platforms:
        a += [(c * T, r * T + 6, 2) for c in range(c0, c1 + 1)]
    return a


FEET = 17 * T - 1     # 271: feet y of a hero standing on the ground of maps 0 and 1
# Map 0 (village, 64 x 20 tiles): hero starts at x 48, feet y 271; a pit in columns 0-1 at the
# west end (walking left from the start the hero falls off the map).
MAP0_PITS = (0, 1)
MAP0_PLATFORMS = [(14, 24, 29)]   # one-way, top y 224: a jump (feet up to y 219) lands on it
# A hill on row 16, x 304..367: up (3) on columns 19-20, down (4) on 21-22. Walking right the
# feet go 271 -> 254 at x 336 -> 271 (MapManager.checkGround/isBlocked: 4 px per 8 px step).
MAP0_SLOPES = [(16, 19, 3), (16, 20, 3), (16, 21, 4), (16, 22, 4)]
MAP0_HILL = [(c * T, 20 * T - h, 1) for c, h in ((19, 8), (20, 16), (21, 16), (22, 8))]
MAP0 = map_file(64, 20, 17, MAP0_PLATFORMS, ground_tiles(64, 17, MAP0_PLATFORMS, MAP0_PITS) + MAP0_HILL, [
    spawn(0, 120, 218, 24, 54, 0),                      # elder, Marker2 0 (starts the story)
    spawn(1, 200, 218, 24, 54, 0),                      # merchant, Companion 0 (shop)
    spawn(7, 280, 252, 20, 20, 0, 0),                   # chest, Pickup 0, rewards row 0
    spawn(4, 430, 256, 32, 16, 600, 0),                 # spikes: Npc, anim /other/6 action 0
    # (the ranged one first: a later monster of the same type copies the first one's sprites,
    # and a ranged copy of a melee first one would have no shot)
    spawn(2, 700, 218, 120, 54, 0, 1, 7, 0),            # monster type 0, ranged, shot /other/7
    spawn(2, 520, 218, 160, 54, 0, 0),                  # monster type 0, melee
    spawn(3, 860, 208, 64, 64, 1, 0),                   # boss type 1 (Monster)
    spawn(9, 980, 224, 32, 48, 0, 21),                  # door /other/21, portal.bin 0 -> map 1
], MAP0_SLOPES, MAP0_PITS)
# Map 1 (forest, 32 x 20 tiles): door back to map 0 at the west end, door to the world map east.
MAP1 = map_file(32, 20, 17, [], ground_tiles(32, 17, []), [
    spawn(9, 0, 224, 32, 48, 2, 21),                    # door, portal.bin 2 -> map 0
    spawn(1, 90, 218, 24, 54, 1),                       # Companion 1, item shop
    spawn(1, 140, 218, 24, 54, 2),                      # Companion 2, equipment shop
    spawn(2, 200, 218, 160, 54, 0, 0),                  # monster type 0
    spawn(10, 230, 228, 160, 8, 0, 24),                 # moving platform /other/24, 2 px a frame
                                                        #   along x 254..366, top y 228
    spawn(4, 420, 240, 16, 32, 800, 0, 7, 0),           # shooting hazard: Npc /other/8 action 0,
                                                        #   shot /other/7 action 0 on its frame 1
    spawn(9, 470, 224, 32, 48, 1, 21),                  # door, portal.bin 1 -> map 99
])
# Map 99 (world map, 15 x 20 tiles): kind-99 portals entered with 5.
MAP99 = map_file(15, 20, 20, [], [(0, 320, 3)], [
    spawn(99, 40, 120, 32, 32, 3, 22),                  # portal /other/22, portal.bin 3 -> map 0
    spawn(99, 160, 220, 32, 32, 4, 22),                 # portal.bin 4 -> map 1
])

# bin/portal.bin: kind (9 door, 99 world-map portal), then the ints id, x, y, w, h, extraA,
# extraB and the bytes flagA..D, read into Building (LoadingScreen tick 32). x is the row of
# bin/dialo.bin shown for the portal. The others are, as Building maps them: id targetMap,
# y entryX, w entryY (feet), h requiredProgress, extraA progressThreshold, extraB
# progressTargetMap, and the bytes entryFacing (BaseScreen.entryFacing: 1 left, 2 right),
# entryBackground (BaseScreen.entryBackground: parallax /other id, -1 none), entryForeground
# (BaseScreen.entryForeground: foreground, -1 none),
# entryMusic (BaseScreen.entryMusic: music track /music/<n>.mid, 0 keeps the track).
PORTALS = [
    (9, 1, 0, 60, FEET, 25, -1, -1, 2, -1, -1, 2),    # 0 map 0 -> map 1, shut until the main
                                                      #   script reaches phase 25 (quest taken)
    (9, 99, 0, 120, 160, -1, -1, -1, 2, -1, -1, 0),   # 1 map 1 -> world map
    (9, 0, 0, 940, FEET, -1, -1, -1, 1, -1, -1, 1),   # 2 map 1 -> map 0 (by its door)
    (99, 0, 0, 48, FEET, -1, -1, -1, 2, -1, -1, 1),   # 3 world map -> map 0
    (99, 1, 0, 60, FEET, -1, -1, -1, 2, -1, -1, 2),   # 4 world map -> map 1
]


def portal_bin():
    out = struct.pack('>i', len(PORTALS))
    for p in PORTALS:
        out += struct.pack('>biiiiiiibbbb', *p)
    return out


# bin/skilllep.bin: per record kind (1 = turret/boss), type id, skill ids (SkillTable).
SKILLLEP = [(1, 1, [0, 1])]


def skilllep_bin():
    out = struct.pack('>i', len(SKILLLEP))
    for kind, tid, skills in SKILLLEP:
        out += struct.pack('>bii', kind, tid, len(skills)) + struct.pack('>%di' % len(skills), *skills)
    return out

# ---------------------------------------------------------------- animations
# ResourceLoader format (<dir>/<n>.ani beside <dir>/<n>.png): u1 actions; per action u1 frames;
# per frame 14 x s2: region x, y, w, h; offset x, y; body box x, y, w, h; attack box x, y, w, h.
# Values face left; the anchor is the actor's bottom centre.
def ani(actions):
    out = bytearray([len(actions)])
    for frames in actions:
        out.append(len(frames))
        for f in frames:
            out += struct.pack('>14h', *f)
    return bytes(out)


def frame(w, h, attack=False, region=(0, 0), anchor='bottom', box=True):
    """One frame showing region (x, y) of size w x h; anchor 'bottom' (centre of the bottom
    edge) or 'centre'. The body box covers the picture; the attack box, if any, reaches w
    further to the left (the facing side)."""
    ox, oy = -(w // 2), (-h if anchor == 'bottom' else -(h // 2))
    body = (ox, oy, w, h) if box else (0, 0, 0, 0)
    hit = (ox - w, oy, 2 * w, h) if attack else (0, 0, 0, 0)
    return (region[0], region[1], w, h, ox, oy) + body + hit


def actor(w, h, nactions, nframes, attacks=(), long=None, hit_frame=None):
    """nactions actions of nframes frames (long: {action: frames}); attack actions hit, on
    every frame or only on frame hit_frame (a monster hurts the hero on each frame that hits)."""
    long = long or {}
    return ani([[frame(w, h, a in attacks and hit_frame in (None, i))
                 for i in range(long.get(a, nframes))] for a in range(nactions)])


def blank(n):
    """n actions of n frames, each an empty region: UI sprites whose frames or actions the
    code picks by number (setFrame is used both ways), all drawn by the text and images."""
    return ani([[(0,) * 14] * n] * n)


HERO_ATTACKS = (9, 10, 11, 12, 13, 16, 23, 30)
# path: (png, ani)
ANIMS = {
    # hero, new MainHero(0) -> /role/0: actions 0-30 (0 stand, 1/15 walk, 2 jump, 7 death,
    # 9-13 combo/skills, 24 crouch, 25-28 world map)
    'role/0': (png(20, 54, (40, 90, 220, 255)), actor(20, 54, 31, 6, HERO_ATTACKS, {12: 12, 0: 4})),
    # monsters /npc/<Monster2.spriteIds[type]>: 0 stand, 1 walk, 2 attack, 3/4 hurt, 5 frozen,
    # 6 death, 7 extra
    'npc/0': (png(24, 24, (60, 200, 60, 255)), actor(24, 24, 8, 4, (2,), hit_frame=2)),
    'npc/1': (png(48, 64, (150, 30, 30, 255)), actor(48, 64, 8, 4, (2,), hit_frame=2)),
    # NPCs (Marker2/Companion groupIds): /role/1 elder, /role/2 merchant; 4 actions of 4 frames
    'role/1': (png(22, 52, (160, 120, 80, 255)), actor(22, 52, 4, 4)),
    'role/2': (png(22, 52, (90, 160, 160, 255)), actor(22, 52, 4, 4)),
    # talk prompt over an NPC's head (Marker): /other/94
    'other/94': (png(10, 10, (255, 255, 255, 255)), actor(10, 10, 1, 4)),
    # effects: /other/1 hit (actions 0-3), /other/2 critical hit, /other/3 level-up/overlay
    'other/1': (png(24, 24, (255, 240, 120, 200)), ani([[frame(24, 24, anchor='centre')] * 4] * 4)),
    'other/2': (png(32, 32, (255, 120, 60, 200)), ani([[frame(32, 32, anchor='centre')] * 4] * 4)),
    'other/3': (png(32, 32, (120, 255, 120, 160)), ani([[frame(32, 32, anchor='centre')] * 6] * 4)),
    # hazard /other/6 (spikes, spawn id 600, action 0): body and attack box on every frame
    'other/6': (png(32, 16, (180, 180, 200, 255)),
                ani([[(0, 0, 32, 16, -16, -16, -16, -16, 32, 16, -16, -16, 32, 16)] * 2] * 4)),
    # shooting hazard /other/8 (spawn id 800): one action of 24 frames, it shoots on frame 1
    'other/8': (png(16, 32, (90, 90, 110, 255)), ani([[frame(16, 32, True)] * 24])),
    # projectile /other/7: actions 0-2 (straight, two diagonals), box 0 and 1 on the shot
    'other/7': (png(10, 6, (250, 250, 80, 255)),
                ani([[(0, 0, 10, 6, -5, -3, -5, -3, 10, 6, -5, -3, 10, 6)] * 2] * 3)),
    # props: /other/20 chest (0 shut, 1 open), /other/21 door, /other/22 world-map portal
    # (0 idle, 1 active), /other/96 loot bag; 4 actions of 4 frames
    'other/20': (png(20, 20, (180, 130, 40, 255)), actor(20, 20, 4, 4)),
    'other/21': (png(32, 48, (90, 60, 30, 255)), actor(32, 48, 4, 4)),
    'other/22': (png(32, 32, (200, 60, 200, 255)), actor(32, 32, 4, 4)),
    'other/96': (png(14, 14, (200, 160, 60, 255)), actor(14, 14, 4, 4)),
    # moving platform /other/24 (Beacon, spawn kinds 10-21): body box = its top 48 x 8
    'other/24': (png(48, 8, (120, 120, 120, 255)), actor(48, 8, 1, 4)),
    # opening picture /other/97 (and /other/99): one action that ends after 60 frames
    'other/97': (png(1, 1), ani([[frame(1, 1, anchor='centre', box=False)] * 60])),
    'other/99': (png(1, 1), ani([[frame(1, 1, anchor='centre', box=False)] * 60])),
    # screen effects loaded on entering the map screen (not drawn by the code)
    'other/95': (png(1, 1), blank(1)), 'other/98': (png(1, 1), blank(1)),
    'other/100': (png(1, 1), blank(1)),
    # portraits /head/0: actions 0-9 (0 elder, 1 hero, the rest alternate), body box = picture
    'head/0': (png(96, 48, pixels=lambda x, y: (160, 120, 80, 255) if x < 48 else (40, 90, 220, 255)),
               ani([[(48 * (a % 2), 0, 48, 48, -24, -48, -24, -48, 48, 48, 0, 0, 0, 0)]
                    for a in range(10)])),
    # loading spinner /load/1: frames 0-10
    'load/1': (png(16, 16, (255, 255, 255, 255)), ani([[frame(16, 16, anchor='centre', box=False)] * 11])),
    # UI sprites (blank): /menu/0 panels (0-12), /menu/1 sign panel, /menu/2 system menu (0-17),
    # /menu/4 in-game menu and lists (0-12), /menu/5 shop panel (0-6); they use the menu/<n>.png
    # written for game.images
    'menu/0': (None, blank(13)), 'menu/1': (None, blank(2)),
    'menu/2': (None, blank(18)), 'menu/4': (None, blank(13)),
    'menu/5': (None, blank(7)),
}


def main():
    chars, font = build_font()
    enc = lambda rows: matrix([encode(r, chars) for r in rows])
    ui = [[]] * UI_ROWS
    ui[0] = [chars.index(d) for d in '0123456789']
    for i, s in UI.items():
        ui[i] = encode(s, chars)
    files = {
        'font.kdmf': font,
        'bin/text.bin': matrix(ui),
        'bin/glyph.bin': enc(NPCTEXT),
        'bin/itemname.bin': enc(ITEMS),
        'bin/monstername.bin': enc(MONSTERS),
        'bin/dialo1.bin': enc(DIALO1),
        'bin/dialo.bin': enc(DIALO),
        'bin/otherdialo1.bin': enc(OTHERDIALO1),
        'bin/mission.bin': script(1, MISSION),
        'bin/otherMission1.bin': script(1, OTHERMISSION1),
        'bin/portal.bin': portal_bin(),
        'bin/marker2.bin': entity_bin(MARKER2, chars),
        'bin/companion.bin': entity_bin(COMPANION, chars),
        'bin/pickup.bin': pickup_bin(),
        'music/1.mid': midi([60, 64, 67, 72]),
        'music/2.mid': midi([57, 60, 64, 69]),
        'bin/skilllep.bin': skilllep_bin(),
        'map/0.map': MAP0, 'map/1.map': MAP1, 'map/99.map': MAP99,
    }
    files.update(images())
    for path, (image, data) in ANIMS.items():
        if image is not None:
            files[path + '.png'] = image
        files[path + '.ani'] = data
    total = 0
    for path, data in sorted(files.items()):
        full = os.path.join(ROOT, path)
        os.makedirs(os.path.dirname(full), exist_ok=True)
        with open(full, 'wb') as f:
            f.write(data)
        total += len(data)
    print('%d files, %d bytes' % (len(files), total))


if __name__ == '__main__':
    main()
