#!/usr/bin/env python3
"""Writes the map files src/main/resources/map/m<id>.o in the layout that MapData.readMap reads.

Run from the project folder: python3 tools/maps.py
Tiles: '#' wall (1), '~' water (2), '.' grass (17), '=' road (40), '+' temple floor (33).
"""
import os
import struct

TILES = {'#': 1, '~': 2, '.': 17, '=': 40, '+': 33}
STEP, SELECT = True, False
# portraits: 0 Shijie, 1 Liuyun, 2 Xiaozhuo, 3 Yan Chixia, 4 the merchant, 5 anyone else
SHIJIE, LIUYUN, XIAOZHUO, YAN, OTHER = 0, 1, 2, 3, 5


def box(cols, rows, inside='.'):
    """A walled rectangle: rows strings of cols tiles."""
    return ['#' * cols] + ['#' + inside * (cols - 2) + '#' for _ in range(rows - 2)] + ['#' * cols]


def put(grid, x, y, tile):
    grid[y] = grid[y][:x] + tile + grid[y][x + 1:]


def person(image, x, y, flag, *sets):
    """A group drawn at (x, y), triggered from the 3x3 tiles around it."""
    return (image, x, y, x - 1, y - 1, 3, 3, flag, sets)


def spot(image, x, y, flag, *sets):
    """A group drawn at (x, y), triggered on that tile alone."""
    return (image, x, y, x, y, 1, 1, flag, sets)


def say(fires, *lines):
    return (fires, lines)


def write(map_id, grid, chests, decorations, groups, links):
    out = bytearray()
    utf = lambda s: struct.pack('>H', len(s.encode())) + s.encode()
    ints = lambda *v: b''.join(struct.pack('>i', i) for i in v)
    out += utf('m%d' % map_id) + ints(len(grid), len(grid[0]))
    for row in grid:
        out += bytes(TILES[c] for c in row)
    out += ints(len(chests))
    for treasure, x, y in chests:
        out += ints(treasure, x, y, x - 1, y - 1, 1, 1)
    out += ints(len(decorations))
    for image, x, y in decorations:
        out += ints(image, x, y, 0, 0, 0, 0)
    out += ints(len(groups))
    for image, x, y, rx, ry, rw, rh, flag, sets in groups:
        out += ints(image, x, y, rx, ry, rw, rh, flag, len(sets))
        for fires, lines in sets:
            out += struct.pack('>?', fires) + ints(len(lines))
            for face, speaker, line in lines:
                out += ints(face) + utf(speaker) + utf(line)
    out += ints(len(links))
    for target, tx, ty, x, y, w, h in links:
        out += ints(target, tx, ty, x, y, w, h)
    with open('src/main/resources/map/m%d.o' % map_id, 'wb') as f:
        f.write(out)


os.makedirs('src/main/resources/map', exist_ok=True)
HOUSE, TREE, ROCK = 1, 2, 3
SIGN, VILLAGER, MERCHANT, MONK, GUARD, YAN_CHIXIA = 10, 11, 12, 13, 14, 15
SPIRIT, GRAVE, GATE, BARRIER, GHOST, GIRL, MASTER = 16, 17, 18, 19, 20, 21, 22
TREE_DEMON, TRUE_BODY, OLD_STONE, HEART, NOTHING = 23, 24, 25, 26, 27

# Map 0, the village: the new game starts at (2, 16); the east road leads to map 2, the north
# road to map 9, each held by a guard.
village = box(24, 20)
for y in range(0, 3):
    village[y] = '#' * 10 + '=' + '#' * 13
for y in range(3, 19):
    village[y] = village[y][:20] + ('====' if y == 15 else '####')
for x, y in [(16, 8), (17, 8), (16, 9), (17, 9), (3, 9)]:
    put(village, x, y, '#')
write(0, village, [(0, 17, 17), (1, 3, 5)], [(HOUSE, 17, 9), (TREE, 3, 9)], [
    person(SIGN, 4, 17, 50, say(SELECT, (OTHER, '\u6728\u724c', '\u6751\u4e1c\u6709\u8def\u901a\u5f80\u8352\u91ce,\u591c\u91cc\u4e0d\u8981\u51fa\u95e8.'))),
    person(VILLAGER, 6, 12, 2, say(SELECT, (OTHER, '\u6751\u6c11', '\u6700\u8fd1\u8352\u91ce\u91cc\u5e38\u6709\u5996\u602a\u51fa\u6ca1.'))),
    person(VILLAGER, 10, 12, 0, say(SELECT, (OTHER, '\u6751\u6c11', '\u6211\u8981\u53bb\u522b\u5904\u907f\u4e00\u907f\u4e86,\u544a\u8f9e.'))),
    person(MERCHANT, 14, 12, 27),
    person(MONK, 6, 6, 1, say(SELECT,
        (OTHER, '\u8001\u50e7', '\u8352\u91ce\u91cc\u6709\u56db\u5ea7\u5b64\u575f,\u575f\u8fb9\u6e38\u8361\u7740\u4e00\u4e2a\u5e7d\u7075,\u5bfa\u95e8\u4e5f\u88ab\u5996\u6c14\u5c01\u4f4f\u4e86,\u4f60\u4eec\u5e08\u5f92\u4e00\u8def\u591a\u52a0\u5c0f\u5fc3.'),
        (SHIJIE, '\u5341\u6212', '\u591a\u8c22\u5927\u5e08\u6307\u70b9.'),
        (OTHER, '\u8001\u50e7', '\u6211\u5df2\u544a\u8bc9\u5b88\u536b\u653e\u4f60\u4eec\u8fc7\u53bb.'))),
    person(YAN_CHIXIA, 14, 6, 3,
        say(SELECT, (YAN, '\u71d5\u8d64\u971e', '\u6211\u662f\u71d5\u8d64\u971e,\u4f60\u4eec\u8981\u53bb\u5170\u82e5\u5bfa?'),
            (SHIJIE, '\u5341\u6212', '\u662f\u7684,\u6211\u4eec\u62a4\u9001\u91d1\u4f5b\u8def\u8fc7.')),
        say(SELECT, (YAN, '\u71d5\u8d64\u971e', '\u5343\u5e74\u6811\u5996\u4e0d\u9664,\u6211\u4e0d\u4f1a\u79bb\u5f00\u8fd9\u91cc.')),
        say(SELECT, (YAN, '\u71d5\u8d64\u971e', '\u4f60\u4eec\u6253\u8d25\u4e86\u6811\u5996,\u6211\u548c\u4f60\u4eec\u4e00\u8d77\u53bb.'),
            (SHIJIE, '\u5341\u6212', '\u592a\u597d\u4e86!'))),
    spot(GUARD, 22, 15, 12,
        say(STEP, (OTHER, '\u5b88\u536b', '\u6ca1\u6709\u8001\u50e7\u7684\u8bdd,\u4e0d\u80fd\u51fa\u6751.')),
        say(STEP, (OTHER, '\u5b88\u536b', '\u6751\u5916\u5996\u6c14\u5f88\u91cd,\u5148\u53bb\u627e\u71d5\u8d64\u971e.'))),
    spot(GUARD, 10, 1, 11, say(STEP, (OTHER, '\u5b88\u536b', '\u5317\u8fb9\u662f\u6811\u5996\u8001\u5de2,\u4e0d\u80fd\u8fc7\u53bb.'))),
], [(2, 1, 12, 23, 15, 1, 1), (9, 10, 18, 10, 0, 1, 1)])

# Map 2, the wilds: event 15 spans the road from the village; four graves, the spirit and the
# temple gate lie beyond it; barrier 14 holds the road east to map 7. Past the open gate, (38, 2)
# leads back into the temple.
wilds = box(48, 26)
for x in range(0, 6):
    put(wilds, x, 12, '=')
for x in range(1, 5):
    put(wilds, x, 11, '#')
    put(wilds, x, 13, '#')
for y in range(1, 11):
    wilds[y] = '#' * 5 + wilds[y][5:]
for y in range(14, 25):
    wilds[y] = '#' * 5 + wilds[y][5:]
for x in range(43, 48):
    put(wilds, x, 22, '#')
    put(wilds, x, 24, '#')
    put(wilds, x, 23, '=')
for x, y in [(20, 10), (21, 10), (30, 18), (8, 20)]:
    put(wilds, x, y, '~')
grave = lambda x, y, flag: person(GRAVE, x, y, flag, say(SELECT, (OTHER, '\u5b64\u575f', '\u4f60\u5728\u575f\u524d\u62dc\u4e86\u4e00\u62dc.')))
write(2, wilds, [(4, 30, 15)], [(TREE, 20, 10), (TREE, 30, 18), (ROCK, 8, 20)], [
    spot(NOTHING, 3, 12, 15, say(STEP, (LIUYUN, '\u6d41\u4e91', '\u5341\u6212,\u6211\u53bb\u524d\u9762\u770b\u770b,\u4f60\u5728\u8fd9\u91cc\u7b49\u6211.'),
        (SHIJIE, '\u5341\u6212', '\u5e08\u5085!'))),
    person(SPIRIT, 10, 12, 16,
        say(SELECT, (OTHER, '\u5e7d\u7075', '\u8fd9\u91cc\u6709\u56db\u5ea7\u5b64\u575f,\u90fd\u62dc\u8fc7\u624d\u80fd\u8fdb\u5bfa.')),
        say(SELECT, (OTHER, '\u5e7d\u7075', '\u5bfa\u95e8\u5df2\u5f00,\u8fdb\u53bb\u5427.'))),
    grave(15, 5, 23), grave(25, 5, 24), grave(15, 19, 25), grave(25, 19, 26),
    spot(GATE, 38, 3, 28, say(STEP, (OTHER, '\u5bfa\u95e8', '\u5bfa\u95e8\u5f00\u4e86,\u4f60\u8d70\u4e86\u8fdb\u53bb.'))),
    spot(BARRIER, 46, 23, 14, say(STEP, (OTHER, '\u7ed3\u754c', '\u4e00\u9053\u7ed3\u754c\u6321\u4f4f\u4e86\u53bb\u8def.'))),
], [(0, 21, 15, 0, 12, 1, 1), (7, 1, 10, 47, 23, 1, 1), (3, 7, 11, 38, 2, 1, 1)])

# Map 3, the temple: the gate warps in at (7, 11); the door at the bottom leads out beside it.
temple = box(16, 16, '+')
put(temple, 7, 15, '+')
write(3, temple, [(2, 12, 12)], [], [
    person(GHOST, 7, 7, 17, say(SELECT, (OTHER, '\u9b3c\u9b42', '\u5c0f\u5353\u5c31\u5728\u8fd9\u5bfa\u91cc.'))),
    person(GIRL, 4, 4, 29,
        say(SELECT, (XIAOZHUO, '\u5c0f\u5353', '\u4f60\u662f\u8c01?\u4e3a\u4f55\u95ef\u8fdb\u6765!')),
        say(SELECT, (XIAOZHUO, '\u5c0f\u5353', '\u5bf9\u4e0d\u8d77,\u6211\u662f\u88ab\u6811\u5996\u903c\u7684.'),
            (SHIJIE, '\u5341\u6212', '\u6211\u5e08\u5085\u5c31\u5728\u5bfa\u91cc.'))),
    person(MASTER, 11, 4, 18, say(SELECT, (LIUYUN, '\u6d41\u4e91', '\u5341\u6212,\u4f60\u6ca1\u4e8b\u5c31\u597d.'))),
], [(2, 38, 5, 7, 14, 1, 2)])

# Maps 7, 8 and 9: the demon's forest, lair and heart.
forest = box(20, 20)
put(forest, 0, 10, '.')
put(forest, 19, 10, '.')
write(7, forest, [(3, 10, 15)], [(TREE, 5, 5), (TREE, 15, 16)], [
    person(TREE_DEMON, 10, 5, 19,
        say(SELECT, (OTHER, '\u5343\u5e74\u6811\u5996', '\u8c01\u6562\u95ef\u8fdb\u6211\u7684\u68ee\u6797!')),
        say(SELECT, (OTHER, '\u5343\u5e74\u6811\u5996', '\u6211\u8fd8\u4f1a\u56de\u6765\u7684...'),
            (LIUYUN, '\u6d41\u4e91', '\u6211\u53d7\u4e86\u4f24,\u5148\u56de\u6751\u91cc\u517b\u4f24.'))),
], [(2, 45, 23, 0, 10, 1, 1), (8, 1, 10, 19, 10, 1, 1)])

lair = box(20, 20)
put(lair, 0, 10, '.')
write(8, lair, [], [(ROCK, 16, 4)], [
    person(TRUE_BODY, 10, 5, 20,
        say(SELECT, (OTHER, '\u6811\u5996\u771f\u8eab', '\u4f60\u4eec\u6253\u4e0d\u8fc7\u6211\u7684!')),
        say(SELECT, (XIAOZHUO, '\u5c0f\u5353', '\u5341\u6212,\u6211\u6765\u5e2e\u4f60!'),
            (OTHER, '\u6811\u5996\u771f\u8eab', '\u54fc,\u6211\u56de\u8001\u5de2\u7b49\u4f60\u4eec.'))),
    person(GIRL, 5, 14, 21, say(SELECT, (XIAOZHUO, '\u5c0f\u5353', '\u6211\u548c\u4f60\u4e00\u8d77\u53bb\u6253\u8d25\u6811\u5996.'))),
    person(OLD_STONE, 15, 14, 13, say(SELECT, (OTHER, '\u53e4\u77f3', '\u77f3\u5934\u53d1\u51fa\u5149\u8292,\u6751\u5317\u7684\u8def\u6253\u5f00\u4e86.'))),
], [(7, 18, 10, 0, 10, 1, 1)])

heart = box(20, 20)
put(heart, 10, 19, '=')
write(9, heart, [], [(TREE, 4, 4), (TREE, 15, 4)], [
    person(HEART, 10, 8, 22,
        say(SELECT, (OTHER, '\u6811\u5996\u4e4b\u5fc3', '\u8fd9\u662f\u6211\u6700\u540e\u7684\u529b\u91cf!')),
        say(SELECT, (XIAOZHUO, '\u5c0f\u5353', '\u6811\u5996\u7ec8\u4e8e\u88ab\u6d88\u706d\u4e86.'),
            (SHIJIE, '\u5341\u6212', '\u6211\u4eec\u56de\u5bb6\u5427.'))),
], [(0, 10, 2, 10, 19, 1, 1)])
