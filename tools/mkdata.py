#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources, in their plainest working form.

- Art: blank placeholder PNGs (one colour, or a few colour bands where the code cuts the
  image into cells or where a band marks the selected menu item) in the sizes the drawing
  code assumes: logos, title, /ui_0..15.png, ui/ui_9.png, battle background and strips,
  the image of every animation, the map tileset.
- Animations: /bimo.bin, /effect.bin, /zhandouui.bin, /fumianxiaoguo.bin, /bat_f_<id>.bin,
  /m<id>.bin (monsters), /zhaohuanshou<id>.bin, and /ain<i> for the field sprites.
- Tables: /dat0 fighters, /dat1 monsters, /dat2 items, /evt global script variables.
- Sound: /sound.bin, eight tiny silent MIDI files.
- Levels: /scn6 (a village, where a new game starts) and /scn7 (a hill), with /map6, /map7.
All files are big-endian, as java.io.DataInputStream reads them. Run: python3 tools/mkdata.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def b(*v): return struct.pack(">%db" % len(v), *v)
def h(*v): return struct.pack(">%dh" % len(v), *v)
def i32(*v): return struct.pack(">%di" % len(v), *v)
def utf(s): d = s.encode("utf-8"); return h(len(d)) + d


def write(name, data):
    path = os.path.join(OUT, name.lstrip("/"))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def png(name, w, hgt, *colours):
    """RGBA image split into equal vertical bands of the given 0xRRGGBBAA colours."""
    def chunk(t, d): return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    bw = w // len(colours)
    row = b"\0" + b"".join(struct.pack(">I", colours[min(x // bw, len(colours) - 1)]) for x in range(w))
    write(name, b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, hgt, 8, 6, 0, 0, 0))
          + chunk(b"IDAT", zlib.compress(row * hgt, 9)) + chunk(b"IEND", b""))


# ---------------------------------------------------------------- animations
BANDS = [0xE04040FF, 0x40C040FF, 0x4060E0FF, 0xE0C040FF, 0xC040C0FF,
         0x40C0C0FF, 0xE08040FF, 0x808080FF, 0xFFFFFFFF, 0x804020FF]


def anim_body(w, hgt, frames, seqs, spread=False, centre=False):
    """Rect k is band k of the image; frame k draws it (in slot k when spread). seqs: lists of
    frame indices, each shown for one tick."""
    out = b(frames) + b"".join(h(k * w, 0, w, hgt) for k in range(frames)) + h(frames)
    for k in range(frames):
        dx = -w // 2 + ((2 * k - frames + 1) * w // 2 if spread else 0)
        out += struct.pack(">BBB", 1, k, 0) + h(dx, -hgt // 2 if centre else -hgt)
    out += struct.pack(">B", len(seqs))
    for s in seqs:
        out += struct.pack(">B", len(s)) + b"".join(struct.pack("<H", f) for f in s)
    return out


def bin_anim(name, w, hgt, seqs, frames=1, colours=None, **kw):
    """'/<name>.bin': UTF image base (".png" is appended), two ignored booleans, body."""
    png("/%s.png" % name, w * frames, hgt, *(colours or BANDS[:frames]))
    write("/%s.bin" % name, utf("/" + name) + b(0, 0) + anim_body(w, hgt, frames, seqs, **kw))


def ain(i, image, w, hgt, count, frames=1, colours=None):
    """'/ain<i>': UTF image path, embedded=false, hasExtra=false, body; sequence k shows frame k
    when there is one per sequence, else frame 0."""
    png(image, w * frames, hgt, *(colours or BANDS[:frames]))
    seqs = [[k if frames > 1 else 0] for k in range(count)]
    write("/ain%d" % i, utf(image) + b(0, 0) + anim_body(w, hgt, frames, seqs))


def many(n, length=4): return [[0] * length for _ in range(n)]


# Title: action 0 is the intro (must end), 1 the menu loop, 2..15 the menu items in pairs;
# each item lights its own coloured square.
bin_anim("bimo", 24, 24, [[0] * 10] + [[max(1, a // 2)] for a in range(1, 16)], frames=8, spread=True)
bin_anim("effect", 48, 48, many(58), centre=True, colours=[0xFFFF8080])
bin_anim("zhandouui", 16, 16, [[k] for k in range(10)], frames=10, spread=True)
bin_anim("fumianxiaoguo", 24, 24, many(7), centre=True, colours=[0x8040C080])
for f in range(3):
    bin_anim("bat_f_%d" % f, 32, 48, many(10), colours=[BANDS[f + 2]])
for m in range(5):
    bin_anim("m%d" % m, 48, 48, many(6), colours=[BANDS[m]])
for s in range(9):
    bin_anim("zhaohuanshou%d" % s, 64, 64, many(1, 6), centre=True, colours=[BANDS[s] & 0xFFFFFF80])

# Field sprites, one /ain per kind; the player set needs 22 actions.
ain(0, "/hero.png", 16, 24, 22, colours=[0x2040E0FF])
ain(1, "/aqing.png", 16, 24, 22, colours=[0x20A040FF])
ain(2, "/npc.png", 16, 24, 4, colours=[0xA06020FF])
ain(3, "/chest.png", 16, 16, 2, frames=2, colours=[0x805020FF, 0xF0D040FF])  # closed, open
ain(4, "/save.png", 16, 16, 1, colours=[0x40E0E0FF])
ain(5, "/monster.png", 24, 24, 4, colours=[0xC02020FF])
ain(6, "/ice.png", 16, 24, 1, colours=[0xC0E8FFFF])

# ---------------------------------------------------------------- images
png("/logo1.png", 120, 40, 0xFFFFFFFF)
png("/logocp.png", 120, 40, 0x404040FF)
png("/22.png", 240, 320, 0x203050FF)
png("/diwen.png", 240, 40, 0x806040FF)
png("/ziti1.png", 160, 40, 0xF0D060FF, 0xF0C040FF, 0xF0D060FF, 0xF0C040FF)  # 4 columns
png("/ziti2.png", 80, 16, 0xC0C0C0FF)
# /ui_<k>.png as drawn; strips: ui_6 16 digits of 5x10 side by side, ui_8 11 labels of 29x17,
# ui_9 22 icons of 28x15, ui_13 8 icons of 16x16, ui_15 3 markers of 20x20 (stacked).
UI = [(8, 8), (8, 8), (4, 6), (58, 19), (58, 19), (58, 19), (80, 10), (8, 5),
      (29, 187), (28, 330), (176, 208), (20, 15), (10, 10), (16, 128), (58, 19), (20, 60)]
for k, (w, hgt) in enumerate(UI):
    png("/ui_%d.png" % k, w, hgt, 0x00000080 if k == 14 else 0x304070FF if k == 10 else 0xD0B070FF)
png("/ui/ui_9.png", 28, 330, 0xD0B070FF)
png("/com/ui/ui_9.png", 28, 330, 0xD0B070FF)  # "ui/ui_9.png" resolved against com.GameMIDlet
png("/bg_0.png", 240, 195, 0x305030FF)
png("/battle_1.png", 19, 117, 0x40A0E0FF)   # 9 buff icons of 19x13, stacked
png("/battle_2.png", 20, 140, 0xF0F040FF)   # 7 target markers of 20x20, stacked
png("/battle_4.png", 128, 11, 0xFFFFFFFF)   # 16 digits of 8x11
png("/battle_5.png", 176, 16, 0xFF4040FF)   # 16 digits of 11x16
png("/battle_6.png", 24, 12, 0xC0C0C0FF)
png("/battle_7.png", 128, 11, 0x40FF40FF)
png("/battle_8.png", 128, 11, 0x4080FFFF)
png("/tiles.png", 48, 16, 0x60A040FF, 0x707070FF, 0x905030FF)  # floor, wall, door

# ---------------------------------------------------------------- sound
MIDI = bytes.fromhex("4D546864000000060000000100604D54726B0000000400FF2F00")
write("/sound.bin", h(8) + b"".join(i32(len(MIDI)) + MIDI for _ in range(8)))

# ---------------------------------------------------------------- tables
# Fighter: skip, name, skip, race, level, exp, attack defense speed magic hit dodge hp mp,
# 4 ratings, 6 growths, hpBase mpBase, 4 rating offsets.
FIGHTERS = [("林风", (12, 8, 10, 6, 10, 5, 100, 30)), ("阿青", (9, 7, 12, 10, 10, 8, 90, 50)),
            ("苏瑶", (7, 6, 9, 14, 9, 6, 80, 70))]
write("/dat0", h(len(FIGHTERS)) + b"".join(
    b(0) + utf(n) + utf("") + b(r, 1) + i32(0) + h(*s) + h(10, 10, 10, 10) + h(3, 2, 2, 2, 1, 1)
    + h(80, 20) + h(0, 0, 0, 0) for r, (n, s) in enumerate(FIGHTERS)))

# Monster: skip, name, animation name, level, rank, hp atk def spd mag mp maxMp, the same 7
# as base values, expBase, expTotal, flags, typeOne, typeTwo, rarity, boss flag (Monster.isPlayer:
# no refining, no escape; 黑风妖王 is the boss), 3 skill ids (0 none; 12 a blow of magic, 7 one
# that may poison), gold drop.
MONSTERS = [("野狼", 1, (40, 8, 4, 8, 2, 0, 0), (0, 0, 0), 5), ("山贼", 2, (50, 10, 6, 6, 2, 0, 0), (0, 0, 0), 8),
            ("树妖", 3, (70, 9, 10, 4, 8, 20, 20), (12, 0, 0), 10), ("蛇妖", 4, (60, 12, 6, 12, 10, 20, 20), (7, 0, 0), 12),
            ("黑风妖王", 5, (150, 16, 12, 10, 12, 40, 40), (12, 7, 0), 50)]
write("/dat1", h(len(MONSTERS)) + b"".join(
    b(0) + utf(n) + utf("/m%d" % k) + b(lv, 0) + h(*s) + h(*s) + i32(10 * lv, 0) + h(0) + b(0, 0, 0, k == 4)
    + b(*sk) + i32(g) for k, (n, lv, s, sk, g) in enumerate(MONSTERS)))

# Item: skip, name, price, category (bag: 0 weapon 1 helmet 2 armour 3 shoes 4 accessory
# 5 consumable 6 soul), slot (fighter id, 3 = anyone), scope (0 one, 2 all), HP+, HP%, MP+, MP%,
# 8 cure flags (revive, poison, sleep, paralysis, 16, 32, 64, 128), rage+, targetType, 2 rating
# bonuses, 8 effects, attack defense speed magic hit dodge, buy price, description, 6 soul
# feeding values, special.
ITEMS = []


def item(name, price, cat, desc, scope=0, hp=0, hpp=0, mp=0, mpp=0, cure=0, rage=0, stats=(0,) * 6, feed=(0,) * 6):
    ITEMS.append(b(0) + utf(name) + h(price) + b(cat, 3, scope) + h(hp) + b(hpp) + h(mp) + b(mpp)
                 + b(*[(cure >> k) & 1 for k in range(8)]) + b(rage, 0) + h(0, 0) + b(*(0,) * 8)
                 + h(*stats) + h(price) + utf(desc) + b(*feed) + b(0))


for k, e in enumerate("金木土水火风雷"):                                         # 0..6
    item(e + "灵魂", 50, 6, "炼化%s属性妖怪所得，可喂养灵兽" % e, feed=(5, 5, 5, 5, 5, 10))
for n, p, kw, d in [                                                            # 7..24
        ("止血草", 20, dict(hp=50), "恢复50点生命"), ("金创药", 60, dict(hp=150), "恢复150点生命"),
        ("大还丹", 150, dict(hpp=50), "恢复一半生命"), ("清心丸", 40, dict(mp=30), "恢复30点法力"),
        ("回春丹", 50, dict(hp=100), "恢复100点生命"), ("凝神丹", 100, dict(mp=80), "恢复80点法力"),
        ("解毒草", 30, dict(cure=2), "解除中毒"), ("灵芝", 80, dict(hp=80, mp=20), "恢复80点生命和20点法力"),
        ("醒神香", 30, dict(cure=4), "解除昏睡"), ("活络丹", 30, dict(cure=8), "解除麻痹"),
        ("还魂丹", 300, dict(hpp=30, cure=1), "复活倒下的同伴"), ("万灵丹", 200, dict(hp=100, scope=2), "全体恢复100点生命"),
        ("怒气丹", 120, dict(rage=30), "增加30点怒气"), ("九转金丹", 500, dict(hpp=100, mpp=100), "生命法力全满"),
        ("仙人果", 150, dict(mpp=50), "恢复一半法力"), ("九花玉露", 400, dict(hp=300, scope=2), "全体恢复300点生命"),
        ("百草丹", 150, dict(cure=254), "解除所有异常状态"), ("天山雪莲", 300, dict(hp=500), "恢复500点生命")]:
    item(n, p, 5, d, **kw)
EQUIP = [  # (category, stat it raises, names from plainest up; armour best first, so that
    # 104 is the 布衣 the hero starts in, as 28 is his 铁剑)
    (0, 0, "木剑 竹剑 铜剑 铁剑 柳叶刀 钢剑 钢刀 铁棍 大砍刀 青锋剑 七星剑 玄铁刀 龙泉剑 赤炎刀 紫电剑 青龙刀"),
    (1, 1, "布帽 皮帽 头巾 发带 铜盔 铁盔 道冠 钢盔 束发冠 银盔 金盔 紫金冠 玄铁盔 凤翅盔 狮头盔 龙鳞盔"),
    (3, 2, "草鞋 布鞋 皮靴 快靴 铜靴 铁靴 钢靴 踏云靴 银靴 追风靴 金靴 飞燕靴 玄铁靴 神行靴 凤羽靴 龙鳞靴"),
    (4, 3, "护身符 平安符 铜戒 玉佩 银戒 银镯 琥珀坠 金戒 金镯 灵石坠 辟邪铃 珍珠项链 翡翠项链 避水珠 定风珠 夜明珠"),
    (2, 1, "龙鳞甲 玄铁甲 金甲 鱼鳞甲 银甲 道袍 锁子甲 钢甲 铁甲 绸衫 铜甲 长袍 皮甲 棉袍 麻衣 布衣")]
for cat, stat, names in EQUIP:                                                  # 25..104
    for k, n in enumerate(names.split()):
        grade = 1 + (15 - k if cat == 2 else k) // 2
        item(n, 40 * grade, cat, "%s，%s+%d" % (n, "攻击 防御 速度 法术".split()[stat], 3 * grade),
             stats=tuple(3 * grade if s == stat else 0 for s in range(6)))
assert len(ITEMS) == 105
write("/dat2", h(len(ITEMS)) + b"".join(ITEMS))

# Global script variables (eventTable); the scripts use 1..8.
write("/evt", h(32) + h(*[0] * 32))

# ---------------------------------------------------------------- maps
COLS, ROWS = 15, 20


def map_file(door):
    """Tile layer (0 floor, 1 wall, 2 door at column 7 of row `door`) and terrain layer (0 wall,
    1 floor) with walls around the edge."""
    edge = lambda x, y: x in (0, COLS - 1) or y in (0, ROWS - 1)
    cells = [(x, y) for y in range(ROWS) for x in range(COLS)]
    tiles = [2 if (x, y) == (7, door) else 1 if edge(x, y) else 0 for x, y in cells]
    terrain = [0 if edge(x, y) else 1 for x, y in cells]
    return (h(16, 16, COLS, ROWS) + i32(0x000000) + b(2)
            + b(1) + utf("/tiles.png") + b(0) + h(*tiles)
            + b(2) + utf("/tiles.png") + b(0) + b(*terrain))


write("/map6", map_file(0))
write("/map7", map_file(ROWS - 1))

# ---------------------------------------------------------------- levels
# Actor: stateId (= /ain), action, side, flags, x, y, bounds l t w h, box l t w h, attributes.
# Flags: 0x4 alive, 0x8 shown, 0x40 NPC, 0x80 party member, 0x200 wandering monster,
# 0x400 chest, 0x800 save point, 0x4000 scene settings (music, overlay, battle background).
def actor(state, action, flags, x, y, *attrs):
    return (b(state, action, 1) + i32(flags) + h(x, y) + h(-8, -24, 16, 24) * 2
            + b(len(attrs)) + h(*attrs))


# Script bytecode. An operand is (source, value): 0 literal, 1 key/scene value, 2 eventTable.
def lit(v): return [0, v]
def var(v): return [2, v]
FIRE = [1, 18]                                     # FIRE/5 just pressed
def cmp(a, op, c): return [0] + a + [op] + c    # op: 0 == 1 != 2 < 3 > 4 <= 5 >=
def AND(*cs): return [1, len(cs)] + sum(cs, [])
def cmd(cid, *params): return [2 * (1 + len(sum(params, [])))] + [cid] + sum(params, [])
def block(*cmds): return [0, len(cmds)] + sum(cmds, [])
def IF(cond, then, other=()): return cmd(4, [0], cond, block(*then), block(*other))
def near(x0, x1, y0, y1, *more):
    return AND(cmp(var(1), 5, lit(x0)), cmp(var(1), 4, lit(x1)),
               cmp(var(2), 5, lit(y0)), cmp(var(2), 4, lit(y1)), *more)


def SET(v, x): return cmd(1, [2, v], lit(x))
PLAYER_POS = cmd(11, [2, 1, 2, 2], lit(0))         # eventTable[1], [2] = actor 0's x, y
def TALK(name, text): return cmd(26, lit(name), lit(-1), lit(0), lit(text))
def GOTO(level, x, y, action): return cmd(25, lit(level), lit(x), lit(y), lit(action))


def scene(name, map_id, anims, strings, actors, triggers, scripts=()):
    """scripts: (rows, commands) per cut-scene; triggers: (event ids, condition, commands)."""
    out = utf(name) + h(map_id) + b(2) + struct.pack(">qq", sum(1 << a for a in anims), 0)
    out += b(2, 1, 1) + h(len(strings)) + b"".join(utf(s) for s in strings)
    out += h(len(actors)) + b"".join(actors) + b(len(scripts))
    for rows, _ in scripts:
        out += b(len(rows)) + b"".join(h(2 * (len(r) + 1), 0, *r) for r in rows)
    for _, cmds in scripts:
        code = [0] + sum(cmds, [])
        out += h(2 * len(code), *code)
    out += h(len(triggers))
    for ids, cond, cmds in triggers:
        code = cond + [len(cmds)] + sum(cmds, [])
        out += b(len(ids), *ids) + h(2 * len(code), *code)
    return out


# Variables: 1, 2 player x, y; 3 choice; 4 yes/no; 5 companion joined; 6 cut-scene seen;
# 7 paid unlock answer; 8 boss beaten.
write("/scn6", scene("青石村", 6, [0, 1, 2, 3, 4], [
    "村长", "年轻人，近来后山妖气冲天，村里人心惶惶。", "你想做什么？", "买些东西|打听消息|告辞",
    "后山的黑风妖王作乱已久，北边的门通往后山。", "让阿青与你同行吗？", "阿青", "好，我跟你一起去后山！"], [
    actor(0, 1, 0x8C, 119, 199, 0),                # 0 player (fighter 0)
    actor(1, 1, 0x88, 87, 103, 1),                 # 1 follower slot (fighter 1), shown once joined
    actor(0, 0, 0x4000, 0, 0, 0, 0, 0),            # 2 music 0, no overlay, /bg_0.png
    actor(2, 1, 0x4C, 72, 104, 0),                 # 3 NPC 村长 (name = string 0)
    actor(3, 0, 0x40C, 168, 96, 11, 2, 0),         # 4 chest: 2 x 回春丹
    actor(3, 0, 0x40C, 200, 96, 30, 1, 1),         # 5 locked chest: 钢剑
    actor(4, 0, 0x80C, 40, 240)],                  # 6 save point
    [([3], AND(), [PLAYER_POS,
        IF(near(48, 100, 80, 136, cmp(FIRE, 0, lit(1))), [
            TALK(0, 1),
            cmd(37, [2, 3], [0, 0], lit(0), lit(2), lit(3)),
            IF(cmp(var(3), 0, lit(0)), [cmd(65, lit(0))]),
            IF(cmp(var(3), 0, lit(1)), [TALK(0, 4)]),
            IF(cmp(var(5), 0, lit(0)), [
                cmd(38, [2, 4], lit(5)),
                IF(cmp(var(4), 0, lit(1)), [cmd(68, lit(1)), SET(5, 1), TALK(6, 7)])])]),
        IF(near(104, 135, 0, 40), [GOTO(7, 119, 263, 0)])])]))

write("/scn7", scene("后山", 7, [0, 1, 5, 6], [
    "黑风妖王", "哪来的小子，敢闯我黑风山！", "纳命来！", "冰封石碑", "石碑上的寒冰化开了。", "石碑被寒冰封住，纹丝不动。"], [
    actor(0, 0, 0x8C, 119, 263, 0),                # 0 player (fighter 0)
    actor(1, 0, 0x88, 119, 279, 1),                # 1 follower slot (fighter 1)
    actor(0, 0, 0x4000, 0, 0, 1, 0, 0),            # 2 music 1, no overlay, /bg_0.png
    actor(5, 0, 0x0, 119, 199),                    # 3 cut-scene camera (never shown)
    actor(5, 1, 0xC, 120, 104),                    # 4 boss 黑风妖王
    actor(5, 0, 0x20C, 56, 200, 1, 0, 1, 2),       # 5 wandering monster: 1 of monsters 0..1, level 2
    actor(6, 0, 0xC, 184, 152)],                   # 6 ice-sealed stone
    [([0], cmp(var(8), 0, lit(1)), [cmd(21, lit(4))]),
     ([1], cmp(var(6), 0, lit(0)), [SET(6, 1), cmd(24, lit(1), lit(0))]),
     ([3], AND(), [PLAYER_POS,
        IF(near(96, 143, 100, 140, cmp(FIRE, 0, lit(1)), cmp(var(8), 0, lit(0))), [
            TALK(0, 2), cmd(63, lit(4), lit(3), lit(-1), lit(0), lit(-1), lit(0), lit(0), lit(0)),
            SET(8, 1), cmd(21, lit(4))]),
        IF(near(160, 207, 136, 180, cmp(FIRE, 0, lit(1))), [
            cmd(42, [2, 7], lit(1)), IF(cmp(var(7), 0, lit(0)), [TALK(3, 4)], [TALK(3, 5)])]),
        IF(near(104, 135, 290, 320), [GOTO(6, 119, 55, 1)])])],
    # Cut-scene 0: the boss walks down for 2 s (row 1); row 0, the camera actor, ends the script
    # and its marker runs the boss's line.
    [([[3, 0, 119, 199, 0, -1, 20, 119, 199, 0, 0], [4, 0, 120, 40, 1, -1, 20, 120, 104, 1, -1]],
      [TALK(0, 1)])]))
