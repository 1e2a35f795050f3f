#!/usr/bin/env python3
# Makes every resource the game loads, in its plainest working form, into src/main/resources/:
#   8 root PNGs, 9 sounds NAME.b (format byte 0 + a 0.2 s silent WAV) and 16 archives NAME.bin.
# Archive NAME.bin (big-endian): u16 count; (count+1) x s32 offsets from the start of the entry
# area (offset[0] = 0, offset[count] = total); then the entries back to back. Image entries are
# blank one-colour PNGs; data entries use the readers' layouts (TextTable, loadTables, RoleFrame,
# MapData, TileLayer). Output is deterministic. Run from anywhere: python3 tools/make_resources.py
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def png(w, h, rgb):
    """A w x h opaque rectangle of one colour: 8-bit palette PNG with a one-entry palette."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    pixels = (b'\0' * (w + 1)) * h          # each row: filter byte 0, then w palette indices 0
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', rgb.to_bytes(3, 'big')) + chunk(b'IDAT', zlib.compress(pixels, 9))
            + chunk(b'IEND', b''))


def archive(entries):
    offsets = [0]
    for e in entries:
        offsets.append(offsets[-1] + len(e))
    return struct.pack('>H%di' % len(offsets), len(entries), *offsets) + b''.join(entries)


def sheet(count, default, special=None):
    """An image archive: entry i is png(*special[i]) or png(*default); each is (w, h, colour)."""
    special = special or {}
    return archive([png(*special.get(i, default)) for i in range(count)])


def text_table(lines):
    """TextTable: u16 lineCount; u8 length (chars) per line; s32 UTF-8 byte size; the text."""
    body = ''.join(lines).encode('utf-8')
    assert lines and all(len(s) < 256 for s in lines)
    return struct.pack('>H', len(lines)) + bytes(len(s) for s in lines) + struct.pack('>i', len(body)) + body


def wav_sound(n):
    """Format byte 0 (audio/x-wav), then n samples (about 0.2 s) of silence: 8000 Hz, 8-bit unsigned mono PCM.
    Each sound gets its own length, so that tests can tell them apart."""
    samples = b'\x80' * n
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    body = b'WAVE' + b'fmt ' + struct.pack('<I', len(fmt)) + fmt + b'data' + struct.pack('<I', len(samples)) + samples
    return b'\0' + b'RIFF' + struct.pack('<I', len(body)) + body


# ---- texts (raw 0 about, raw 1 help) and number tables (raw 2) ----
ABOUT = ['忍者动作游戏', '六关，一路斩敌', '击败首领闯关吧']   # lines of at most 7 characters fit 108 px
ITEMS = ['飞镖：忍术', '回力镖：忍术', '飞火轮：忍术', '缠火轮：火盾',
         '回旋斩：忍术', '蓝忍：忍力+10', '红忍：忍力+5', '钱袋：+500分',
         '大钱袋：+1000', '血壶：体力+3']
HELP = ['按4、6键行走', '按2键向上跳', '按1、3键左右跳', '按5键攻击', '按8键施放忍术',
        '忍术消耗忍力', '跳跃中发回旋斩', '梯上按2、8上下', '方向键浏览地图', '左软键打开菜单',
        '打破箱子得道具'] + [s for n, name in enumerate(ITEMS) for s in ('img:%d' % n, name)]
NUMBERS = (struct.pack('>91H', *[round(1024 * math.sin(math.radians(i))) for i in range(91)])
           + struct.pack('>90H', *[round(1024 * math.tan(math.radians(j))) for j in range(90)]))

# ---- role frames: rolepics image per group (w, h, colour); frame id -> image ----
PLAYER = 0x426DB0   # MainScreen.palettes 6..8 recolour this blue, so ninja enemies (kinds 6..8) differ
ROLE_IMAGES = {0: (24, 46, PLAYER), 1: (24, 46, 0xB02F2A),            # player; intro NPCs (palette 4)
               2: (30, 52, 0x7A4A3A), 3: (27, 50, 0x7A4A3A), 4: (25, 50, 0x7A4A3A), 5: (50, 50, 0x7A4A3A),
               9: (28, 44, 0x7A4A3A), 10: (40, 45, 0x7A4A3A), 11: (26, 42, 0x7A4A3A), 12: (45, 45, 0x7A4A3A),
               13: (40, 70, 0x6A3D7A), 14: (62, 46, 0x6A3D7A),          # enemies = kind; bosses
               15: (12, 12, 0xFFE040), 16: (16, 16, 0x808080)}          # effects; anything else
FRAME_GROUPS = [  # (first, last, image); later groups win where ids are shared
    (218, 230, 2), (77, 81, 3), (84, 91, 3), (197, 210, 4), (48, 52, 5), (141, 154, 9),
    (57, 72, 10), (8, 21, 11), (102, 105, 12), (159, 178, 13), (183, 188, 13), (24, 31, 13),
    (127, 140, 14), (106, 115, 1),
    (4, 7, 15), (34, 45, 15), (53, 56, 15), (73, 76, 15), (92, 92, 15), (179, 182, 15), (189, 192, 15),
    (0, 3, 0), (22, 23, 0), (32, 33, 0), (46, 47, 0), (93, 96, 0), (117, 126, 0), (155, 156, 0),
    (193, 196, 0), (211, 217, 0), (231, 248, 0)]


def role_frames():
    image = [16] * 249
    for first, last, img in FRAME_GROUPS:
        image[first:last + 1] = [img] * (last - first + 1)
    entries = []
    for img in image:   # one part: image img of rolepics (sheet 0) filling the box; pivot = bottom centre
        w, h, _ = ROLE_IMAGES[img]
        entries.append(struct.pack('>BhhhhhBhh', 1, w, h, w // 2, h, img, 0, 0, 0))
    return archive(entries)


# ---- maps: start from the stage's cursorTableW/cursorDelay/cursorStep (scaled by 16/24) ----
CURSOR_W = [67, 350, 60, 202, 2227, 376, 115, 376, 62, 350, 355, 40, 355, 40, 203, 250,
            58, 324, 58, 324, 3080, 351, 298, 351, 58, 324, 61, 276, 298, 351, 58, 324]
CURSOR_STEP = [0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0]   # facing: 0 right, 1 left
# m: (floor row F, width px, item type, enemy kind); height = max(160, 16 * (F + 1))
MAPS = [(14, 1040, 0, 2), (8, 528, 5, 3), (15, 1968, 1, 4), (15, 1712, 6, 9),
        (14, 2032, 2, 11), (4, 2864, 9, 10), (4, 720, 4, 5), (10, 624, 3, 2),
        (13, 8512, 7, 12), (13, 3280, 8, 6), (14, 3280, 5, 7), (14, 3184, 9, 8),
        (13, 1936, 6, 2), (11, 3440, 7, 3), (14, 2336, 8, 4), (13, 3200, 9, 9)]
SCRIPTED_END = (7, 11, 15)           # end by the boss / arena script, so no exit trigger
BG = [0x203040, 0x283828, 0x382828, 0x303030, 0x282838, 0x383020]   # background per level
LEVEL = [0, 1, 1, 1, 2, 2, 2, 2, 3, 4, 4, 4, 5, 5, 5, 5]
EXTRA_CELLS = {  # (row, first col, last col, value)
    5: [(1, 14, 14, 5), (2, 14, 14, 5), (3, 14, 14, 5)],   # ladder from the high start down to the floor
    6: [(1, 14, 14, 5), (2, 14, 14, 5), (3, 14, 14, 5)],
    11: [(13, 71, 81, 0), (6, 71, 75, 0), (5, 77, 81, 0)],  # arena lanes and the challenge start (1229,216)
}
PITS = {2: range(78, 84)}   # floor columns left out: a pit left of map 2's start, where the player can fall


def map_layout(m):
    """Everything about map m: sizes, start, floor, item box, spawn and exit cell."""
    floor, width, item, kind = MAPS[m]
    height = max(160, 16 * (floor + 1))
    x0, y0 = CURSOR_W[2 * m] * 16 // 24, CURSOR_W[2 * m + 1] * 16 // 24
    feet = floor * 16 + 12
    # item box 96 px ahead (map 7 faces left, towards its boss: the first swing from the start hits it);
    # on map 0 it is the street lamp that the tutorial circles at (938, 230)
    item_x = 928 if m == 0 else x0 - 60 if CURSOR_STEP[m] else x0 + 96
    return dict(w=width, h=height, cols=-(-width // 16), rows=-(-height // 16), floor=floor, start=(x0, y0),
                item=(item_x, feet - 36, item), spawn=(x0 + 288, feet, kind),
                exit=None if m in SCRIPTED_END else (-(-width // 16) - 3, floor, m + 2))


def map_entries(m):
    L = map_layout(m)
    cols, rows = L['cols'], L['rows']
    cells = {L['floor'] * cols + c: 0 for c in range(cols) if c not in PITS.get(m, ())}
    for row, c0, c1, value in EXTRA_CELLS.get(m, []):
        cells.update({row * cols + c: value for c in range(c0, c1 + 1)})
    grid = struct.pack('>bHHH', 1, cols, rows, len(cells)) + b''.join(
        struct.pack('>Hb', i, v) for i, v in sorted(cells.items()))
    (ix, iy, itype), (sx, sy, kind) = L['item'], L['spawn']
    objects = (struct.pack('>HHHi', 3, L['w'], L['h'], BG[LEVEL[m]])
               + struct.pack('>HBbhh', 0x8000 | m, 0, -1, 0, 0)                  # the map's tile layer m
               + struct.pack('>HBbbhh', 0, 0, 1, itype, ix, iy)                  # item box: mappics 0
               + struct.pack('>HBbbhh', 20 + kind, 3, 20 + kind, 3, sx, sy))     # spawn, both sides
    # tile layer: the solid cells drawn, ladders from mappicb, the rest from mappicm
    layer = (struct.pack('>HHHiHbBB', 0, L['w'], L['h'], 0, len(cells), 0, 16, 16) + b''.join(
        struct.pack('>HHB', i, 0, 2 if v == 5 else 1) for i, v in sorted(cells.items())))
    exits = [L['exit']] if L['exit'] else []
    triggers = struct.pack('>bHHH', 1, cols, rows, len(exits)) + b''.join(
        struct.pack('>HHB', r * cols + c, tid, 0) for c, r, tid in exits)
    return grid, layer, objects, triggers


def mapdata():
    grids, layers, objects, triggers = zip(*[map_entries(m) for m in range(16)])
    empty_layer = struct.pack('>HHHiH', 0, 0, 0, 0, 0)    # layer ids 16..34 are never referenced
    return archive(list(grids) + list(layers) + [empty_layer] * 19 + list(objects) + list(triggers))


# ---- image archives: default (w, h, colour) and the sizes the code needs ----
ITEM_COLOURS = [0xB0B0C0, 0x90A0B0, 0xD07030, 0xC04020, 0x60A0D0, 0x4060C0, 0xC04050, 0xB09040,
                0xD0B030, 0xC03030]
SMALL = {0: (20, 20, 0x506070), 1: (20, 20, 0x705060), 2: (82, 11, 0x606060), 5: (128, 12, 0x404858),
         17: (20, 20, 0x5A5040), 19: (99, 11, 0xC8C8C8), 22: (8, 8, 0xE0C060), 23: (42, 9, 0xC04040),
         24: (90, 10, 0xC8C8C8), 25: (12, 12, 0x4070B0), 26: (16, 9, 0x8A7A50), 27: (16, 16, 0x506070),
         28: (16, 16, 0x607080), 30: (8, 8, 0xE0C060), 31: (8, 8, 0xD0B050), 32: (87, 30, 0x707050),
         33: (128, 22, 0x303848), 34: (33, 9, 0x4080C0), 35: (64, 32, 0x506050), 36: (80, 11, 0xC8C8C8),
         37: (99, 13, 0xC8C8C8), 38: (92, 30, 0x707050)}
SMALL.update({7 + t: (16, 16, c) for t, c in enumerate(ITEM_COLOURS)})
JUQING = {0: (128, 59, 0x3A4A5A), 2: (128, 59, 0x4A3A5A), 10: (128, 59, 0x3A5A4A), 11: (128, 16, 0x2A3A2A),
          12: (128, 118, 0x5A4A3A), 9: (96, 40, 0x5A5A6A), 1: (48, 40, 0x6A5A4A)}
ROOT = {'cnmosun': 0x2A5A8A, 'monternet': 0x8A3A2A, 'hotG': 0x5A2A6A, 'levelstar': 0x8A7A2A,
        'XS': 0x2A6A5A, 'DC': 0x4A4A7A, 'soundAsk': 0x3A5A3A}
SOUNDS = ['confirm', 'move', 'cover', 'boss', 'bg_01', 'bg_02', 'letter', 'jq_2', 'end']

FILES = {
    'raw.bin': archive([text_table(ABOUT), text_table(HELP), NUMBERS]),
    'small.bin': sheet(39, (16, 16, 0x909090), SMALL),
    'cover.bin': sheet(4, (16, 16, 0x7A6A4A), {0: (96, 24, 0x5A6A7A), 2: (128, 120, 0x4A5A6A),
                                                3: (64, 208, 0x6A5A3A)}),
    'juqing.bin': sheet(18, (40, 40, 0x6A4A5A), JUQING),
    'load.bin': sheet(6, (64, 32, 0x404040)),
    'one.bin': archive([]),
    'onedata.bin': archive([]),
    'mapdata.bin': mapdata(),
    'mapdh.bin': archive([]),
    'mappics.bin': sheet(138, (16, 16, 0x5A6A5A), {0: (20, 29, 0xA07840)}),
    'mappicm.bin': sheet(23, (16, 16, 0x4A5A6A)),
    'mappicb.bin': sheet(8, (16, 16, 0x6A5A4A)),
    'rolepics.bin': sheet(173, (16, 16, 0x808080), ROLE_IMAGES),
    'rolepicm.bin': sheet(67, (16, 16, 0x707888)),
    'rolepicb.bin': sheet(1, (16, 16, 0x887870)),
    'roledata.bin': role_frames(),
    'exit.png': png(128, 160, 0x303030),
}
FILES.update({name + '.png': png(64, 32, rgb) for name, rgb in ROOT.items()})
FILES.update({name + '.b': wav_sound(1600 + 8 * i) for i, name in enumerate(SOUNDS)})

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    for name in sorted(FILES):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(FILES[name])
    print('wrote %d files to %s' % (len(FILES), os.path.normpath(OUT)))
