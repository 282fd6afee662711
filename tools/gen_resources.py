#!/usr/bin/env python3
"""Writes every resource file of the game to src/main/resources.

Placeholder art (flat colours, plain shapes, no text) and plain working data.
Formats: see the parsers in src/main/java. Standard library only. Run:
    python3 tools/gen_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


# ---------------------------------------------------------------- packing helpers
def u8(*v): return bytes(v)
def s8(*v): return struct.pack('>%db' % len(v), *v)
def s16(*v): return struct.pack('>%dh' % len(v), *v)
def be32(v): return struct.pack('>I', v & 0xFFFFFFFF)
def crc(b): return zlib.crc32(b) & 0xFFFFFFFF
def utf(s):  # DataInput.readUTF; equal to UTF-8 for BMP text without NUL
    b = s.encode('utf-8')
    return s16(len(b)) + b


def offset_table(entries, sized):
    """u8 count; count x s16 absolute offset of entry k; the entries (each s16-size prefixed if sized)."""
    body = [s16(len(e)) + e if sized else e for e in entries]
    pos, offs = 1 + 2 * len(body), []
    for b in body:
        offs.append(pos)
        pos += len(b)
    assert pos <= 32767, 'offsets are s16'
    return u8(len(body)) + s16(*offs) + b''.join(body)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- pictures (palette indices)
class Pic:
    def __init__(self, w, h, c=0):
        self.w, self.h, self.px = w, h, bytearray([c]) * (w * h)

    def rect(self, x, y, w, h, c):
        for j in range(max(y, 0), min(y + h, self.h)):
            for i in range(max(x, 0), min(x + w, self.w)):
                self.px[j * self.w + i] = c
        return self

    def box(self, x, y, w, h, c):  # 1 px frame
        return self.rect(x, y, w, 1, c).rect(x, y + h - 1, w, 1, c).rect(x, y, 1, h, c).rect(x + w - 1, y, 1, h, c)

    def disc(self, cx, cy, r, c):
        for j in range(self.h):
            for i in range(self.w):
                if (i + .5 - cx) ** 2 + (j + .5 - cy) ** 2 <= r * r:
                    self.px[j * self.w + i] = c
        return self

    def plane(self, c):  # top view, nose up: fuselage, wings, tail
        w, h, f = self.w, self.h, max(2, self.w // 16)
        self.rect(w // 2 - f, 1, 2 * f, h - 2, c).rect(1, h * 3 // 10, w - 2, h // 5, c)
        return self.rect(w // 4, h * 4 // 5 - 1, w // 2, max(h // 10, 2), c)

    def outline(self, c):  # colour the drawn pixels that touch transparency or the edge
        w, p = self.w, self.px
        edge = [k for k in range(len(p)) if p[k] and (
            k % w == 0 or k % w == w - 1 or k < w or k >= len(p) - w or
            not (p[k - 1] and p[k + 1] and p[k - w] and p[k + w]))]
        for k in edge:
            p[k] = c
        return self

    def rows(self):  # PNG scanlines, filter 0
        return b''.join(b'\0' + bytes(self.px[y * self.w:(y + 1) * self.w]) for y in range(self.h))


def rgb(colours): return b''.join(bytes(c) for c in colours)


def chunk(kind, data): return be32(len(data)) + kind + data + be32(crc(kind + data))


def png(pic, colours, transparent0=False):
    """Plain indexed PNG file (colour type 3)."""
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', pic.w, pic.h, 8, 3, 0, 0, 0)) +
            chunk(b'PLTE', rgb(colours)) + (chunk(b'tRNS', b'\0') if transparent0 else b'') +
            chunk(b'IDAT', zlib.compress(pic.rows(), 9)) + chunk(b'IEND', b''))


def packed_image(pic, palette_id):
    """Raw image of an image pack: W,H,palette,0, W*H indices, Adler-32, CRC-32 of the stored IDAT."""
    assert pic.w * pic.h <= 2088 and 0 < pic.w < 256 and 0 < pic.h < 256
    rows = pic.rows()
    adler = zlib.adler32(rows) & 0xFFFFFFFF
    idat = b'\x78\xda\x01' + struct.pack('<HH', len(rows), len(rows) ^ 0xFFFF) + rows + be32(adler)
    return u8(pic.w, pic.h, palette_id, 0) + bytes(pic.px) + be32(adler) + be32(crc(b'IDAT' + idat))


# ---------------------------------------------------------------- palettes "/e" and remaps "/f"
KEY = (255, 0, 255)  # index 0 everywhere; made transparent by the code's tRNS
# Sprite palette: 0 key, 1 black outline, 2 white, 3+t = flat colour of sprite type t.
TYPE_COLOURS = [
    (128, 128, 128), (40, 90, 220), (210, 40, 40), (255, 230, 60), (255, 140, 0),       # 0-4
    (120, 230, 230), (230, 230, 200), (240, 90, 20), (150, 150, 150), (255, 100, 40),   # 5-9
    (200, 60, 20), (140, 20, 30), (40, 160, 60), (130, 40, 170), (255, 200, 120),       # 10-14
    (0, 150, 150), (255, 160, 30), (180, 120, 60), (40, 40, 40), (52, 52, 52),          # 15-19
    (64, 64, 64), (110, 110, 40), (160, 140, 80), (120, 70, 30), (240, 120, 180),       # 20-24
    (160, 230, 60), (30, 40, 120), (200, 170, 40), (120, 180, 240)]                     # 25-28
SPRITES = [KEY, (0, 0, 0), (255, 255, 255)] + TYPE_COLOURS
# Terrain palette (day). Index names used by the tile art below.
G1, G2, F1, F2, W1, W2, RD, CO, WH, OL, OD, BR, CR, FI, BK = range(1, 16)
TERRAIN = [KEY, (70, 150, 60), (55, 125, 45), (25, 85, 30), (15, 60, 20), (40, 90, 200), (90, 140, 230),
           (120, 120, 110), (150, 150, 145), (235, 235, 235), (100, 100, 40), (60, 60, 25), (130, 80, 40),
           (50, 35, 25), (230, 110, 30), (0, 0, 0)]


def tint(colours, f, to):  # blend every colour but the key toward `to`
    return [colours[0]] + [tuple(int(a + (b - a) * f) for a, b in zip(c, to)) for c in colours[1:]]


PALETTES = [SPRITES, SPRITES,                  # 0 sprites, 1 spare copy
            tint(TERRAIN, .3, (255, 140, 60)),  # 2 tiles, variant 1 (dusk)
            TERRAIN,                            # 3 tiles, variant 0 (day)
            tint(TERRAIN, .55, (10, 20, 60))]   # 4 tiles, variant 2 (night)
# /f layer 0: table 0 = source colours (player blue), 1 = enemy red, 2 = allied green.
REMAP = [[[TYPE_COLOURS[1]], [TYPE_COLOURS[2]], [TYPE_COLOURS[12]]]]


def palettes():
    return u8(len(PALETTES)) + b''.join(s16(len(rgb(p)) + 4) + rgb(p) + be32(crc(b'PLTE' + rgb(p))) for p in PALETTES)


def remaps():
    out = u8(len(REMAP))
    for tables in REMAP:
        out += u8(len(tables), 3 * len(tables[0])) + b''.join(rgb(t) for t in tables)
    return out


# ---------------------------------------------------------------- tiles "/0", "/h", "/6X", "/69"
def tile(base):
    return Pic(32, 32, base)


TILE_ART = [  # /0 entry = /h image id
    tile(G1).rect(5, 7, 2, 2, G2).rect(21, 4, 2, 2, G2).rect(13, 19, 2, 2, G2).rect(26, 25, 2, 2, G2),  # 0 grass
    tile(W1).rect(4, 8, 10, 1, W2).rect(18, 20, 10, 1, W2).rect(8, 27, 8, 1, W2),                      # 1 water
    tile(G1).rect(8, 0, 16, 32, RD).rect(15, 4, 2, 8, WH).rect(15, 20, 2, 8, WH),                      # 2 road
    tile(CO).rect(15, 2, 2, 10, WH).rect(15, 18, 2, 10, WH),                                            # 3 runway
    tile(F1).disc(9, 9, 6, F2).disc(23, 14, 7, F2).disc(12, 24, 6, F2),                                 # 4 forest
    tile(G1).rect(6, 6, 20, 20, OL).box(6, 6, 20, 20, OD).rect(12, 12, 8, 8, OD),                       # 5 bunker
    tile(0).disc(16, 16, 13, CR).disc(12, 13, 3, FI).disc(20, 19, 2, FI),                               # 6 crater overlay
    tile(CO).rect(3, 6, 26, 20, BR).box(3, 6, 26, 20, BK).rect(10, 20, 12, 6, BK),                      # 7 hangar
]
# /6X records: (base image, overlays [(image, dx, dy)]). /69 follows, numbered after them.
GRASS, WATER, ROAD, RUNWAY, FOREST, BUNKER, HANGAR = range(7)
TILES = [(0, []), (1, []), (2, []), (3, []), (4, []), (5, []), (7, [])]
DESTROYED = [(5, [(6, 0, 0)]), (7, [(6, 0, 0)])]  # same base image as BUNKER / HANGAR: remapTile target


def tile_table():  # "/h": image entry, transform, 2 remap bytes (255,255 = none), 0 shorts
    return s8(0) + u8(len(TILE_ART)) + b''.join(u8(i, 0, 2, 255, 255) + s16(0) for i in range(len(TILE_ART)))


def tile_records(records):
    out = s8(0) + u8(len(records))
    for base, overlays in records:
        out += u8(base, 1, 1, len(overlays)) + b''.join(u8(*o) for o in overlays)
    return out


# ---------------------------------------------------------------- maps "/50".."/58"
MAP_W, MAP_H = 16, 40
OWN_BASE = (6, 32, 4, 6)  # col, row, cols, rows of the own airfield (runway tiles)


def terrain(stage):
    g = [[GRASS] * MAP_W for _ in range(MAP_H)]
    for r in range(MAP_H):
        for c in range(MAP_W):
            if (r * 7 + c * 11 + stage * 3) % 13 == 0:
                g[r][c] = FOREST
    river = 17 + stage % 3 * 3
    for c in range(MAP_W):
        r = river + (0, 0, 1, 1, 2, 2, 1, 1)[(c + stage) % 8]
        g[r][c] = g[r + 1][c] = WATER
    road = 2 + stage * 5 % 11
    for r in range(MAP_H):
        g[r][road] = ROAD
    c0, r0, w, h = OWN_BASE
    for r in range(r0, r0 + h):
        g[r][c0:c0 + w] = [RUNWAY] * w
    for r in range(2, 8):  # enemy airstrip with two hangars
        g[r][11] = g[r][12] = RUNWAY
    g[3][13] = g[6][13] = HANGAR
    for r, c in bunker_cells(stage):
        g[r][c] = BUNKER
    return g


def bunker_cells(stage):  # (row, col) of the eight bunker tiles of a map
    return [(r, (c + stage) % 10 + 1 if c < 11 else c)
            for r, c in [(2, 2), (5, 4), (8, 7), (10, 2), (12, 9), (4, 8), (10, 13), (14, 5)]]


# ---------------------------------------------------------------- map units and settings
# Unit record (GameCanvas.loadUnit): s16 page << 8 | entry of "/d", s8 col, s8 row, then
# u8 set (255 every mode, 0 campaign only, 5 free battle only), u8 side (0 the hero's, 1 enemy),
# s8 counter (-1 none), u8 duty (air: attack level 0..5; ground: 1 armed),
# u8 heading / 2 (air; 0 right, 90 up), u8 flags (air: bits 0-3 wave, 0x10 keeps flying off
# screen, 0x20 formation leader).
CAMPAIGN, FREE, ALL = 0, 5, 255
BOMBER, FIGHTER, ALLY, ACE, TRANSPORT = 0, 2, 3, 4, 5        # page 0 entries (1 is the player)
G_BUNKER, G_FLAK, G_HQ, G_DEPOT, G_RADAR, G_HANGAR, G_OWN = range(7)  # page 1 entries
KEEP_FLYING, LEADER = 0x10, 0x20


def air(entry, col, row, counter=-1, duty=3, side=1, heading=90, flags=0, use=CAMPAIGN):
    return s16(entry) + s8(col, row) + u8(use, side) + s8(counter) + u8(duty, heading // 2, flags)


def ground(entry, col, row, counter=-1, armed=0, side=1, use=CAMPAIGN):
    return s16(0x100 | entry) + s8(col, row) + u8(use, side) + s8(counter) + u8(armed, 0, 0)


def free_battle(stage):
    """What every map carries for free battle: ten fighters counted under 4 (mode 0 counts kills
    there; spawnRandomUnits scatters them) and two of each mode-2 target: HQ 1, depot 2, radar 3."""
    recs = [air(FIGHTER, 2 + i % 6 * 2, 3 + i // 6 * 4, 4, use=FREE) for i in range(10)]
    cells = [(r, c) for r, c in bunker_cells(stage)][:6]
    kinds = [(G_HQ, 1), (G_DEPOT, 2), (G_RADAR, 3)] * 2
    recs += [ground(e, c, r, n, use=FREE) for (r, c), (e, n) in zip(cells, kinds)]
    recs += [ground(G_FLAK, 14, 1, armed=1, use=FREE), ground(G_FLAK, 1, 16, armed=1, use=FREE)]
    return recs


def campaign(stage):
    """Each stage's own units, for the objectives of GameCanvas.isStageWon/isStageLost."""
    bunkers = bunker_cells(stage)
    if stage == 0:  # bomb six of the eight bunkers (counter 9); two fighters guard the north
        return ([ground(G_BUNKER, c, r, 9) for r, c in bunkers] +
                [ground(G_FLAK, 12, 9, armed=1), ground(G_FLAK, 6, 3, armed=1),
                 air(FIGHTER, 12, 4, duty=2), air(FIGHTER, 4, 7, duty=2)])
    if stage == 1:  # shoot down five of fighters (6) and bombers (11)
        return ([air(FIGHTER, c, r, 6, duty=d) for c, r, d in [(4, 20, 2), (11, 18, 2), (7, 12, 3), (3, 8, 3), (12, 6, 2)]] +
                [air(BOMBER, c, r, 11, duty=1, heading=0) for c, r in [(8, 14), (5, 5), (10, 3)]])
    if stage == 2:  # bomb the headquarters (3) behind flak and fighters
        return ([ground(G_HQ, 7, 4, 3)] + [ground(G_FLAK, c, r, armed=1) for c, r in [(5, 3), (9, 3), (7, 7)]] +
                [ground(G_BUNKER, c, r) for r, c in bunkers[:3]] +
                [air(FIGHTER, c, r, duty=3) for c, r in [(4, 6), (10, 6), (7, 10), (12, 14)]])
    if stage == 3:  # four bombers (7) fly north off the map; one out wins, four lost loses
        return ([air(ALLY, c, r, 7, duty=0, side=0, flags=KEEP_FLYING) for c, r in [(6, 30), (9, 30), (5, 32), (10, 32)]] +
                [air(FIGHTER, c, r, duty=2) for c, r in [(5, 22), (10, 18), (6, 12), (9, 7)]] +
                [air(FIGHTER, c, r, duty=3) for c, r in [(2, 15), (13, 10)]])
    if stage == 4:  # hold out; bombers in three waves go for the six facilities (10), four lost loses
        return ([ground(G_OWN, c, r, 10, side=0) for c, r in [(2, 27), (6, 25), (10, 26), (13, 28), (4, 30), (12, 31)]] +
                [air(BOMBER, c, r, duty=1, heading=270, flags=w) for c, r, w in
                 [(3, 2, 1), (8, 1, 1), (13, 3, 1), (10, 4, 1), (2, 4, 2), (8, 3, 2), (12, 2, 2), (5, 1, 3), (10, 2, 3)]] +
                # level 2, not 3-5: in game mode 2 a dying unit hands its leader to assignHelper,
                # which takes it for an Enemy, and levels 3-5 have the hero as leader
                [air(FIGHTER, c, r, duty=2) for c, r in [(4, 14), (11, 12)]])
    if stage == 5:  # bomb a hangar of the airfield (2) and shoot down 13 of 16 planes (6, 11) in three waves
        return ([ground(G_HANGAR, 13, 3, 2), ground(G_HANGAR, 13, 6, 2), ground(G_FLAK, 10, 4, armed=1), ground(G_FLAK, 14, 8, armed=1)] +
                [air(FIGHTER, c, r, 6, duty=d, flags=w) for c, r, d, w in
                 [(3, 18, 2, 1), (12, 16, 2, 1), (6, 10, 3, 1), (10, 8, 2, 1), (2, 12, 2, 2), (8, 14, 2, 2), (13, 10, 2, 2),
                  (4, 16, 2, 3), (11, 14, 3, 3)]] +
                [air(BOMBER, c, r, 11, duty=1, heading=0, flags=w) for c, r, w in
                 [(4, 4, 1), (9, 12, 1), (13, 20, 1), (6, 3, 2), (1, 22, 2), (3, 9, 3), (12, 24, 3)]])
    if stage == 6:  # the transport (8) flies north with three escorts in formation; it must not get off the map
        return ([air(TRANSPORT, 8, 26, 8, duty=0, flags=KEEP_FLYING | LEADER)] +
                [air(FIGHTER, c, r, duty=2) for c, r in [(6, 27), (10, 27), (8, 28)]] +
                [air(FIGHTER, c, r, duty=3) for c, r in [(3, 10), (12, 8)]])
    if stage == 7:  # hold out against three waves of fighters that all hunt the hero
        return [air(FIGHTER, c, r, duty=3, flags=w) for c, r, w in
                [(4, 22, 1), (8, 18, 1), (12, 20, 1), (3, 10, 2), (8, 8, 2), (13, 12, 2), (5, 4, 3), (11, 3, 3), (8, 14, 3)]]
    # stage 8: shoot down the ace (1) over his airfield
    return ([air(ACE, 11, 5, 1, duty=5), ground(G_FLAK, 10, 4, armed=1), ground(G_FLAK, 14, 8, armed=1)] +
            [air(FIGHTER, c, r, duty=3) for c, r in [(9, 8), (13, 9), (6, 14), (10, 18)]] +
            [air(FIGHTER, c, r, duty=3, flags=w) for c, r, w in [(4, 6, 1), (8, 3, 1)]] +
            [air(FIGHTER, c, r, duty=3, flags=2) for c, r in [(3, 8), (12, 12), (7, 16)]])


def units(stage):
    """Unit section of /5X: u8 U, then U records."""
    recs = campaign(stage) + free_battle(stage)
    assert len(recs) < 256
    for use in (CAMPAIGN, FREE):  # a bomb hits only one ground object per cell
        cells = [r[2:4] for r in recs if r[0] == 1 and r[4] in (use, ALL)]
        assert len(cells) == len(set(cells)), (stage, use)
    return u8(len(recs)) + b''.join(recs)


BASE_ZONE = (5 * 32, 33 * 32, 11 * 32, 38 * 32)  # minX, minY, maxX, maxY: the own airfield
TIME_LIMIT = {4: 100, 7: 120}                      # seconds: stages won by holding out
GAME_MODE = {4: (2, 10), 6: (1, -1)}               # AirUnit game mode and bombers' target counter


def settings(stage):
    """Settings section of /5X: u8 S, then S shorts for GameCanvas.applyLevelSettings: time limit,
    base zone, side the hero leaves and re-enters by (3 = bottom), game mode, target counter."""
    mode, target = GAME_MODE.get(stage, (0, -1))
    values = (TIME_LIMIT.get(stage, 0),) + BASE_ZONE + (3, mode, target)
    return u8(len(values)) + s16(*values)


def level_map(stage):
    g = terrain(stage)
    cells = b''.join(u8(g[r][c], 0) for c in range(MAP_W) for r in reversed(range(MAP_H)))  # columns, bottom row first
    return s8(0, MAP_W, MAP_H) + u8(40, 100, 40) + cells + units(stage) + settings(stage)


# ---------------------------------------------------------------- sprite types: packs "/01".."/28" and "/40"
def sprite(t):
    """Placeholder image of sprite type t (flat colour 3+t)."""
    c = 3 + t
    if t in (1, 2, 13):                                  # fighters: player, enemy, enemy ace
        return Pic(24, 24).plane(c).outline(1)
    if t in (11, 12, 17):                                # bombers: enemy, allied; transport
        return Pic(32, 32).plane(c).outline(1)
    if t in (18, 19, 20):                                # shadows of page-0 slots 0..2
        return Pic(24, 24).plane(c)
    if t == 21:                                          # bunker
        return Pic(24, 24, c).box(0, 0, 24, 24, 1).rect(8, 8, 8, 8, 1)
    if t == 22:                                          # flak gun
        return Pic(24, 24).disc(12, 12, 10, c).outline(1).rect(11, 1, 3, 11, 1)
    if t == 23:                                          # headquarters
        return Pic(24, 24, c).box(0, 0, 24, 24, 1).rect(4, 11, 16, 2, 2).rect(11, 4, 2, 16, 2)
    if t == 6:                                           # plane explosion (death), missile
        return Pic(28, 28).disc(14, 14, 13, 3 + 7).disc(14, 14, 8, c)
    if t in (3, 4, 14):                                  # sparks, hit flashes
        return Pic(8, 8).disc(4, 4, 4, c)
    if t == 25:                                          # fuel depot
        return Pic(24, 24).disc(8, 12, 7, c).disc(17, 12, 7, c).outline(1)
    if t == 26:                                          # radar station
        return Pic(24, 24, c).box(0, 0, 24, 24, 1).disc(12, 12, 8, 2).rect(11, 4, 2, 9, 1)
    if t in (27, 28):                                    # hangar, own facility
        return Pic(24, 24, c).box(0, 0, 24, 24, 1).rect(4, 14, 16, 6, 1)
    if t in (8, 9, 10):                                  # smoke / fire
        return Pic(12, 12).disc(6, 6, 6, c)
    if t in (7, 16):                                     # explosions
        return Pic(32, 32).disc(16, 16, 15, c).disc(16, 16, 7, 3 + 3)
    if t == 5:                                           # bomb aim marker (ring)
        return Pic(16, 16).disc(8, 8, 8, c).disc(8, 8, 5, 0)
    return Pic(16, 16, c).box(0, 0, 16, 16, 1)          # everything else


EFFECT_TYPES = (3, 4, 5, 6, 7, 8, 9, 10, 14, 16)  # group 0 only: 16 frames; every other type 96 (6 groups x 16)


PLANE_TYPES = (1, 2, 11, 12, 13, 17, 18, 19, 20)  # plane bodies and shadows, drawn nose up


def animation(t):
    """/40 entry: one group with one shared image (entry 0 of the type's pack), frames all showing it
    centred on the sprite position, one 500 ms sub-frame each. Frame index = 16 * group + frame.
    Planes list their image four times, turned to face right, up, left and down (transforms 4, 0,
    16, 3: 270, 0, 90, 180 degrees counter-clockwise), and frame k of every group shows the turn
    nearest to heading k * 22.5 (AirUnit.setFrameFromHeading: 0 right, 90 up)."""
    pic = sprite(t)
    w, h = pic.w, pic.h

    def frame(image):
        return s8(-w // 2, -h // 2) + u8(w, h) + u8(1, 0) + u8(1) + s16(500) + u8(image) + s8(-w // 2, -h // 2)
    count = 16 if t in EFFECT_TYPES else 96
    if t not in PLANE_TYPES:
        return u8(1) + u8(1, 1, 0, 0) + u8(count) + frame(0) * count
    turns = u8(4, 4, 0, 4, 0, 0, 0, 16, 0, 3)  # right, up, left, down
    return u8(1) + turns + u8(count) + b''.join(frame((k % 16 + 2) // 4 % 4) for k in range(count))


# ---------------------------------------------------------------- unit definitions "/d"
# (sprite type, stat shorts). Entry bytes: type, 1 block of 0 group ids, 0 palette-remap keys.
AIR_UNITS = [  # page 0, AirUnit.spawn(slot): entry = slot; slots 0..2 also get shadow type 18..20
    # stats (GameCanvas.createAirUnit): health, damage per gun hit, cruise speed, top speed,
    # turn rate (degrees/s), bombs, fuel (-1 none)
    (11, [100, 2, 40, 60, 90, 4, -1]),    # 0 enemy bomber
    (1, [150, 50, 70, 120, 110, 4, 300]),  # 1 player fighter (the hero: createAirUnit(1, ...))
    (2, [100, 1, 65, 110, 70, 1, -1]),    # 2 enemy fighter
    (12, [150, 0, 30, 40, 30, 0, -1]),    # 3 allied bomber
    (13, [300, 3, 75, 120, 90, 1, -1]),   # 4 enemy ace
    (17, [250, 0, 28, 40, 20, 0, -1]),    # 5 enemy transport
]
GROUND_UNITS = [  # page 1, Enemy.spawn(0x100 | entry)
    (21, []),  # 0 bunker
    (22, []),  # 1 flak gun
    (23, []),  # 2 headquarters
    (25, []),  # 3 fuel depot
    (26, []),  # 4 radar station
    (27, []),  # 5 hangar
    (28, []),  # 6 own facility
]


def unit_defs():
    out = u8(2)
    for page in (AIR_UNITS, GROUND_UNITS):
        out += u8(len(page))
        for t, stats in page:
            n = u8(t, 1, 0, 0)
            out += s16(len(n), len(stats)) + n + s16(*stats)
    return out


# ---------------------------------------------------------------- texts "/70"
STAGES = [  # (title = map label, briefing, objective)
    ('第1关 初次出击', '西线战场。你刚刚加入战斗机中队,今天的任务是熟悉飞机,并轰炸前线附近的敌军碉堡。',
     '炸毁6个敌军地面目标,然后返回基地。'),
    ('第2关 海峡空战', '敌军战斗机正飞越海峡。起飞拦截,不要让它们接近我方海岸。', '击落5架敌机,然后返回基地。'),
    ('第3关 奇袭总部', '侦察机发现了敌军的前线指挥部。飞越防空火力,用炸弹将它摧毁。', '炸毁敌军指挥部,然后返回基地。'),
    ('第4关 护航任务', '我方轰炸机编队将深入敌后。保护它们,直到它们飞出战区。', '护送己方轰炸机飞出战区,至少保住一架。'),
    ('第5关 坚守阵地', '敌军准备大举进攻我方阵地。坚持到援军赶到,保护好地面设施。', '坚守到时间结束,己方设施被毁不能超过3处。'),
    ('第6关 制空之战', '摧毁敌军的前线机场,并消灭起飞迎战的敌机。', '摧毁敌军机场,并击落13架敌机。'),
    ('第7关 拦截行动', '一架载有重要情报的敌军运输机正要逃离。追上并击落它!', '拦截敌军运输机,不能让它逃脱。'),
    ('第8关 最后防线', '敌军发动了最后的反扑。守住防线,坚持到时间结束。', '在敌军的猛攻下坚持到时间结束。'),
    ('第9关 王牌对决', '敌军的王牌飞行员出现在战场上。击落他,赢得最后的胜利!', '击落敌军王牌飞行员的座机。'),
]
TEXTS = {
    # menu titles and labels (see MENUS)
    0: '主菜单', 1: '开始战役', 2: '排行榜', 3: '帮助', 4: '关于', 5: '退出', 10: '新游戏', 11: '继续游戏',
    12: '覆盖原有进度?', 22: '任务目标', 23: '是', 24: '否', 25: '全部通关', 26: '新内容解锁', 27: '设置',
    28: '声音', 29: '暂停', 30: '继续', 31: '重新开始', 32: '选择模式', 63: '歼灭模式', 64: '生存模式',
    66: '目标模式', 67: '选择地图', 106: '选择天气', 108: '晴天', 109: '黄昏', 112: '自由战斗', 113: '夜晚',
    114: '选择目标', 115: '雷达站', 116: '油库', 117: '指挥部', 118: '开启声音?', 119: '开启', 120: '关闭',
    121: '重新开始本关?', 122: '新纪录!', 123: '退出游戏?', 124: '返回主菜单?', 125: '提示', 126: '任务简报',
    127: '本关得分', 128: '击落数量', 129: '游戏结束', 130: '再玩一次',
    # unlock notices (screen 5)
    6: '恭喜!自由战斗解锁了新地图。', 7: '新天气已解锁:黄昏。', 8: '新天气已解锁:夜晚。', 9: '新目标已解锁。',
    # help list (screen 7): headings and lines as paired in soundScript
    33: '【基地】', 34: '【提示】', 35: '数字键4/6:转弯', 36: '数字键2/8:加速/减速', 37: '数字键5:机枪',
    38: '*键/软键:暂停', 39: '【燃油】', 40: '数字键9:筋斗', 41: '数字键7:翻滚', 42: '数字键3:投弹',
    43: '【弹药与损伤】', 44: '己方机场位于地图下方。', 45: '返回基地可补充燃油。', 46: '连续射击会使枪管过热。',
    47: '可查看任务目标或调整设置。', 48: '按住4或6键向左或向右转弯。', 49: '加速可追击或逃离敌机。',
    50: '在基地可以进行补给。', 51: '向机头前方射击敌机。', 52: '炸毁地面目标可以得分。', 53: '急转弯可以甩开身后的敌机。',
    54: '返回基地可补充炸弹。', 55: '减速可以转出更小的弯。', 56: '快速翻滚躲避子弹,冷却2秒。',
    57: '随时暂停游戏,打开菜单。', 58: '急速掉头摆脱追击,冷却2秒。', 59: '祝你好运,飞行员!',
    60: '燃油随时间消耗,耗尽就会坠毁。', 61: '注意观察屏幕边缘的敌机。', 62: '返回基地可修复机体。',
    65: '无',
    # stage 0-2 tutorial (86 + step); 94-97 wait for turn right, turn left, boost, slow; 104 waits for the loop
    86: '欢迎来到飞行训练!', 87: '屏幕中央就是你的飞机。', 88: '飞机会一直向前飞行。', 89: '注意燃油,耗尽就会坠毁。',
    90: '炸弹用完后要返回基地补充。', 91: '己方机场位于地图下方。', 92: '先来练习基本操作。', 93: '准备好了吗?',
    94: '按数字键6或右键,向右转弯。', 95: '按数字键4或左键,向左转弯。', 96: '按数字键2或上键加速。',
    97: '按数字键8或下键减速。', 98: '很好!基本操作已经掌握。', 99: '按数字键3投弹,摧毁敌军地面目标!',
    100: '机体受损严重!小心驾驶。', 101: '返回基地可以修复机体。', 102: '敌机来袭!按数字键5用机枪射击。',
    103: '被敌机咬住时,按数字键7翻滚躲避。', 104: '被敌机追击时,按数字键9做筋斗。', 105: '干得好!筋斗可以迅速掉头。',
    # messages
    107: '任务目标已完成,请返回基地!', 110: '任务成功!', 111: '任务失败!',
    131: '恭喜你完成了全部九次任务!西线的天空重归和平,战友们会永远记住你的名字。',
    132: '关于', 133: '敬请期待',
}
for _c, (_title, _brief, _goal) in enumerate(STAGES):
    TEXTS.update({13 + _c: _goal, 68 + 2 * _c: _title, 69 + 2 * _c: _brief})


def texts():
    assert sorted(TEXTS) == list(range(134))
    block = s16(0, 134) + b''.join(utf(TEXTS[i]) for i in range(134))
    return s16(*[12 - 2 * p for p in range(7)]) + block  # 7 page entries, all pointing at byte 14


# ---------------------------------------------------------------- menus "/i"
def title(t): return (0, [t])
def page(t): return (2, [t])
def choose(*entries): return (1, [v for e in entries for v in e])  # (label, target menu, command)
def go(label, menu): return (label, menu, -1)
def do(label, cmd): return (label, -1, cmd)
YES, NO = 23, 24

MENUS = [  # id: (back target, items)
    (-1, [title(0), choose(go(1, 2), go(112, 11), go(2, 1), go(3, 7), go(4, 6), go(5, 18))]),  # 0 main
    (-1, [title(2), (4, [])]),                                       # 1 high scores
    (-1, [title(1), choose(do(10, 28), do(11, 1))]),                 # 2 campaign
    (-1, [title(12), choose(do(YES, 2), go(NO, -1))]),               # 3 overwrite progress?
    (-1, [title(25), page(131)]),                                    # 4 campaign ending
    (-1, [title(26), page(6)]),                                      # 5 unlock notice
    (-1, [title(4), page(132)]),                                     # 6 about
    (-1, [title(3), page(33)]),                                      # 7 help
    (-1, [title(27), choose(go(28, 15))]),                           # 8 options
    (-1, [title(29), choose(do(30, 27), go(22, 22), go(27, 8), go(3, 7), go(31, 16), go(5, 19))]),  # 9 pause
    (-1, [title(125)]),                                              # 10 not pushed
    (-1, [title(32), choose(do(63, 18), do(64, 19), do(66, 20))]),   # 11 free battle modes
    (-1, [title(67), choose(*[do(68 + 2 * c, 9 + c) for c in range(9)])]),  # 12 map
    (-1, [title(106), choose(do(108, 6), do(109, 7), do(113, 8))]),  # 13 variant
    (-1, [title(114), choose(do(115, 3), do(116, 4), do(117, 5))]),  # 14 target (mode 2)
    (-1, [title(118), choose(do(119, 29), do(120, 30))]),            # 15 sound prompt
    (-1, [title(121), choose(do(YES, 23), do(NO, 24))]),             # 16 restart?
    (-1, [title(122), (3, [])]),                                     # 17 new record
    (-1, [title(123), choose(do(YES, 21), do(NO, 22))]),             # 18 exit?
    (-1, [title(124), choose(do(YES, 25), do(NO, 26))]),             # 19 quit to main menu?
    (-1, [title(125)]),                                              # 20 not pushed
    (-1, [title(126), page(68)]),                                    # 21 briefing
    (-1, [title(22), page(13)]),                                     # 22 objective
    (-1, [title(127), page(127)]),                                   # 23 stage score
    (-1, [title(128), (5, [])]),                                     # 24 kills to win
    (-1, [title(129), choose(do(130, 0), go(2, 1), do(0, 25))]),     # 25 after a game
]


def menus():
    out = s16(len(MENUS))
    for back, items in MENUS:
        out += s16(back, len(items)) + b''.join(s16(kind, len(v), *v) for kind, v in items)
    return out


# ---------------------------------------------------------------- plain PNG files
UI = [KEY, (0, 0, 0), (255, 255, 255), (40, 60, 90), (70, 100, 140), (120, 170, 230), (190, 220, 250),
      (60, 130, 60), (230, 200, 60), (200, 60, 40), (150, 150, 150)]
BLACK, WHITE, SLATE, SLATE2, SKY, SKY2, GREEN, GOLD, RED, GREY = range(1, 11)


def plain_pngs():
    sky = Pic(240, 320, SKY).rect(0, 200, 240, 120, GREEN).rect(0, 196, 240, 4, SKY2)
    return {
        'logo.png': png(Pic(120, 60, SLATE).box(0, 0, 120, 60, BLACK).disc(60, 30, 20, GOLD), UI),
        'w.png': png(Pic(120, 60, RED).box(0, 0, 120, 60, BLACK).rect(20, 26, 80, 8, WHITE), UI),
        'u0.png': png(sky, UI),
        'u1.png': png(Pic(160, 80).plane(GREY).outline(BLACK), UI, True),
        'u2.png': png(Pic(120, 40, GOLD).box(0, 0, 120, 40, BLACK), UI, True),
        'u3.png': png(Pic(240, 60, SLATE).rect(0, 54, 240, 6, GOLD), UI, True),
        'u4.png': png(Pic(160, 16).disc(56, 8, 5, WHITE).disc(80, 8, 5, WHITE).disc(104, 8, 5, WHITE), UI, True),
        'music.png': png(Pic(48, 48, SLATE).box(0, 0, 48, 48, BLACK).rect(10, 18, 10, 12, WHITE).disc(30, 24, 10, WHITE), UI),
        'r.png': png(Pic(12, 8, GOLD).box(0, 0, 12, 8, SLATE), UI),
        'n.png': png(Pic(128, 144, SLATE).box(0, 0, 128, 144, SLATE2), UI),
        'o.png': png(Pic(144, 96, SKY).box(0, 0, 144, 96, SLATE).rect(24, 40, 96, 12, GREY).rect(66, 14, 12, 68, GREY), UI),
        'm.png': png(Pic(176, 204, SLATE).rect(128, 128, 24, 24, SLATE2).rect(134, 139, 12, 2, WHITE)
                     .rect(134, 136, 2, 8, WHITE), UI),  # (128,128) 24x24 = "back" icon
    }


# ---------------------------------------------------------------- MIDI (SMF format 0)
def midi(notes, program=0, tempo=500000):
    ev = b'\x00\xff\x51\x03' + tempo.to_bytes(3, 'big') + u8(0, 0xC0, program)
    for note, ticks in notes:
        ev += u8(0, 0x90, note, 96) + (u8(0x80 | ticks >> 7, ticks & 0x7F) if ticks > 127 else u8(ticks)) + u8(0x80, note, 0)
    ev += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + be32(len(ev)) + ev


# ---------------------------------------------------------------- main
def main():
    os.makedirs(OUT, exist_ok=True)
    write('a.txt', 'x|AirCombat|1.0.0|Example Games|http://localhost/'.encode())
    for name, data in plain_pngs().items():
        write(name, data)
    write('a.mid', midi([(60, 96), (64, 96), (67, 96), (72, 192), (67, 96), (64, 96), (60, 192)]))
    write('k.mid', midi([(67, 48), (72, 48), (76, 96)], program=56))
    write('j.mid', midi([(60, 96), (64, 96), (67, 96), (72, 288)], program=56))
    write('e', palettes())
    write('f', remaps())
    write('0', offset_table([packed_image(p, 3) for p in TILE_ART], sized=True))
    for t in range(1, 29):
        write('%02d' % t, offset_table([packed_image(sprite(t), 0)], sized=True))
    write('40', offset_table([animation(t) for t in range(29)], sized=False))
    write('d', unit_defs())
    write('h', tile_table())
    for stage in range(9):
        write('6%d' % stage, tile_records(TILES))
        write('5%d' % stage, level_map(stage))
    write('69', tile_records(DESTROYED))
    write('i', menus())
    write('70', texts())


if __name__ == '__main__':
    main()
