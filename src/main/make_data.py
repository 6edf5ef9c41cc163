#!/usr/bin/env python3
"""Writes the game's data files (/0../21 and /EN) into src/main/resources.

Plain placeholder data: art is flat boxes (layout at the top of FrameSource.java),
sounds are short MIDI tunes, the levels are walled rooms. Pack layout: GameController.loadArchive.
"""
import math, os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'resources')


def u8(*v): return bytes(x & 255 for x in v)
def u16(*v): return struct.pack('<%dH' % len(v), *[x & 0xFFFF for x in v])
def u32(*v): return struct.pack('<%dI' % len(v), *[x & 0xFFFFFFFF for x in v])


def pack(entries, kind=0):
    """u16 count, u16 chunks (1), u16 first entry (0), u32 absolute offsets, then entries.
    Each entry starts with a type byte; None makes an empty entry."""
    data = [b'' if e is None else u8(kind) + e for e in entries]
    offs, off = [], 6 + 4 * (len(data) + 1)
    for d in data:
        offs.append(off)
        off += len(d)
    return u16(len(data), 1, 0) + u32(*offs, off) + b''.join(data)


def sprite(kind, pals, frames, seqs=(), font=None):
    """frames: (w, h, ox, oy, colour, [points]); seqs: [(frame, delay), ...]."""
    b = u8(kind, len(pals), len(pals[0])) + b''.join(u32(*p) for p in pals)
    b += (u8(font) if kind == 2 else b'') + u16(len(frames))
    for w, h, ox, oy, c, pts in frames:
        b += struct.pack('<4hBB', w, h, ox, oy, c, len(pts))
        b += b''.join(struct.pack('<2h', x, y) for x, y in pts)
    b += u16(len(seqs))
    for s in seqs:
        b += u8(len(s)) + b''.join(struct.pack('<HB', f, d) for f, d in s)
    return b


def light(c):
    return sum((ch + (255 - ch) // 3) << s for ch, s in ((c >> 16 & 255, 16), (c >> 8 & 255, 8), (c & 255, 0)))


def blob(w, h, pals, oy=None, blood=None):
    """An object or character: 16 frames of one centred box (colours 0 and 1 alternate) and
    sequences 0..199, each four frames long."""
    pals = [[c, light(c)] + ([blood] if blood else []) for c in pals]
    oy = -h // 2 if oy is None else oy
    frames = [(w, h, -w // 2, oy, i % 2, []) for i in range(16)]
    return sprite(1, pals, frames, [[(0, 1), (1, 1), (2, 1), (3, 1)]] * 200)


# sprites[9], the interface sprite: frame id -> (w, h, ox, oy, colour, anchor points)
UI_COLOURS = [0x1A2A3C, 0x2E4A66, 0x3A6EB4, 0x0C141E, 0x4A7AB8, 0xE8E8E8, 0xFFD040, 0x80C8FF, 0x24384E, 0xC83A3A]
LIST3 = (140, 128, -70, -64, 0, [(0, -40), (0, 0), (0, 40)])
GRID = [(-42, -35), (42, -35), (-42, 5), (42, 5), (-42, 45), (42, 45)]
UI = {d: (6, d + 1, 0, 8 - d, 5, []) for d in range(10)}   # digits: bars d+1 px tall
UI.update({i + 80: (80, 34, x - 40, y - 17, 2, []) for i, (x, y) in enumerate(GRID)})
UI.update({
    15: (24, 12, -26, -14, 4, []), 16: (24, 12, 2, -14, 4, []), 17: (24, 12, -86, 90, 4, []),
    18: (24, 12, 62, 90, 7, []), 19: (24, 12, 62, 90, 9, []), 52: (4, 4, -2, -2, 6, []),
    63: (8, 8, -4, -4, 7, []), 65: (8, 8, -4, -4, 7, []),
    75: (176, 36, -88, -36, 3, [(-80, -30), (60, -30)]),
    76: (168, 150, -84, -60, 0, GRID),
    # link boxes: 77 alone (centre), 78 + 79 with both links (left, right); points are the text
    # centre and the corners of the marquee window; 84/85/86 highlight them
    77: (80, 16, -40, 62, 1, [(0, 70), (-37, 64), (37, 76)]),
    78: (80, 16, -80, 62, 1, [(-40, 70), (-77, 64), (-3, 76)]),
    79: (80, 16, 0, 62, 1, [(40, 70)]), 84: (80, 16, -40, 62, 2, []), 85: (80, 16, -80, 62, 2, []),
    86: (80, 16, 0, 62, 2, []),
    87: (168, 188, -84, -100, 0, [(0, -88), (0, -68), (0, 10)]),
    88: (168, 184, -84, -100, 0, [(0, -88), (0, -62), (0, 10), (0, 72)]),
    89: (168, 176, -84, -90, 0, [(0, -70), (0, -40), (0, 6), (0, 50)]),
    90: (160, 120, -80, -64, 0, [(0, -48), (0, -20), (0, 12), (0, -20), (0, 0), (0, 0), (0, -20)]),
    # results: title, labels, ratings' right edge, lines, counts' right edge (clear of 'Excellent')
    91: (176, 208, -88, -104, 0, [(0, -90), (0, 0), (-84, -78), (0, 0), (84, -68), (-80, -60), (24, -68)]),
    97: LIST3, 101: LIST3, 102: LIST3, 98: (8, 6, -4, -62, 7, []), 99: (8, 6, -4, 56, 7, []),
    100: (152, 140, -76, -70, 0, [(0, -30), (0, 30)]),
    129: (6, 6, -3, -3, 6, []), 146: (5, 6, -82, -3, 6, []), 147: (140, 18, -70, -9, 2, []),
    148: (68, 18, -34, -9, 2, []), 149: (132, 44, -66, -22, 2, []), 150: (160, 20, -80, -10, 2, []),
    151: (160, 20, -80, -10, 2, []),
    163: (176, 36, -88, -36, 3, [(-84, -30), (-84, -20), (30, -30), (76, -30)]),
    164: (12, 12, -30, -31, 9, []), 165: (62, 16, 22, -34, 8, []), 171: (12, 12, 0, 0, 6, []),
})
UI_SPRITE = sprite(1, [UI_COLOURS], [UI.get(i, (0, 0, 0, 0, 255, [])) for i in range(172)], [[(52, 1)]] * 31)


def font(size):
    # palette 0 normal/selected, 2 links and level names, 3 in-game messages, 4 unselected, 5 disabled
    return sprite(2, [[c] for c in (0xFFFFFF, 0xFFFFFF, 0x80E0FF, 0xFFFF80, 0xB0B0B0, 0x606060)], [], font=size)


def png(bands):
    rows = b''.join(b'\0' + bytes(next(c for y0, y1, c in bands if y0 <= y < y1)) * 176 for y in range(208))
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 176, 208, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def midi(prog, notes, step=48):
    ev = u8(0, 0xC0, prog)
    for n in notes:
        ev += u8(0, 0x90, n, 100, step, 0x80, n, 0)
    ev += u8(0, 0xFF, 0x2F, 0)
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


def rec(kind, uid, x, y, *v):
    return u16(kind, uid, x, y, len(v), *v)


def zone(uid, x, y, kind, cmd, a=0, b=0, w=24, h=24):
    # params: type (1 walk in, 2 fire), w, h, active, tracked id, script, command, slot, value, extra, ..., list
    return rec(4, uid, x, y, kind, w, h, 1, 0, 0, cmd, a, b, 0, 0, 0, 0, 0, 0, 0)


def enemy(kind, uid, x, y, health, route=0):
    # v5 weapon code, anchor, visible, priority, active, health, weapon, traits, home, route,
    # down message (a text id, shown when the last kind 6/11 unit holding it goes down),
    # linked (a unit id; 65535 is none, as 0 would tie it to spawned effects, which have id 0),
    # direction, speed (tenths), params13, view range (12-px cells), list
    return rec(kind, uid, x, y, 0, 0, 1, 0, 1, health, 1, 0, 0, route, 277, 65535, 2, 10, 0, 10, 0)


def level(n, w, h, wall, pads, units, cine=u8(0)):
    """Tiles: 0 floor, 1 wall, 2 exit pad, 3 fire zone pad, 4 walk-in zone pad (2x2 each).
    Walls are cell value 14: 8 stops walking, 4 stops sight and shots, 2 traces.
    Holds the config unit, the player at (42,42), a walk-in exit zone on the first pad and, on the
    start, a walk-in zone whose command 117 plays the level's track (levelTracks; /3 entries 0-3)."""
    t = bytearray(w * h)
    for y in range(h):
        for x in range(w):
            t[y * w + x] = 1 if x in (0, w - 1) or y in (0, h - 1) or (x, y) in wall else 0
    for tile, (x0, y0) in pads:
        for dx, dy in ((0, 0), (1, 0), (0, 1), (1, 1)):
            t[(y0 + dy) * w + x0 + dx] = tile
    head = rec(18, 1, 0, 0, *[0] * 26) + rec(5, 2, 42, 42, 0, 0, 1, 0, 1, 100, 0, 0)
    exit_zone = zone(99, pads[0][1][0] * 12, pads[0][1][1] * 12, 1, 114, 50 if n == 6 else n + 1)
    music = zone(98, 30, 30, 1, 117, (1, 2, 0, 2, 3, 0, 3)[n])
    return pack([u16(w, h), bytes(t), bytes(w * h), u8(0x0E, 0, 0), head + units + exit_zone + music,
                 cine, u16(w, h), bytes(t)])


def level0():
    wall = {(22, y) for y in range(1, 20)}
    pads = [(2, (36, 25)), (3, (3, 16)), (4, (8, 16)), (4, (13, 16)), (4, (18, 16)), (4, (3, 22)),
            (3, (8, 22))]
    # props (1, 2, 16, 7), barrier 8, mine 13, waypoints 9 + route 10 for the guard 6, turret 11,
    # a pickup 12 (25 points, command 133 when the player walks into it), then zones: fire-press
    # message, walk-in checkpoint (136), walk-in cinematic starts (102, tracks 1 and 2), walk-in
    # trap (144: health 0), fire-press 3 grenades (133). Kinds 0 and 3 come from the code (the
    # player's marker and landing marker, the camera); kind 17 has no createUnit case.
    units = (rec(1, 25, 66, 150, 1, 0, 1, 0, 65535, 0, 0, 0, 0)
             + rec(2, 26, 120, 150, 5, 0, 1, 0, 0, 65535, 0, 0, 0, 0, 0)
             + rec(16, 27, 150, 150, 0, 1, 0, 0, 0) + rec(7, 28, 180, 150, 0, 0, 0, 0, 0, 1, 0, 0, 0)
             + rec(8, 29, 204, 276, 0, 40, 0, 0, 1, 0, 0, 1, 0, 0, 0) + rec(13, 33, 456, 120, 0, 0, 0, 1, 1, 0, 0)
             + rec(9, 31, 324, 60, 0, 0, 0) + rec(9, 32, 444, 60, 0, 0, 0)
             + rec(10, 30, 0, 0, 31, 32, 0, 0, 10, 20, 0, 0, 0, 0, 0, 0, 0)
             + enemy(6, 10, 360, 60, 60, 30) + enemy(11, 11, 444, 180, 80)
             + rec(12, 34, 60, 96, 0, 1, 1, 25, 100, 0, 0)
             + zone(40, 36, 192, 2, 100, 0, 270) + zone(41, 96, 192, 1, 136, 41)
             + zone(42, 156, 192, 1, 102, 1) + zone(43, 216, 192, 1, 102, 2)
             + zone(44, 36, 264, 1, 144) + zone(45, 96, 264, 2, 133, 3, 2))
    # track 1: a camera thread (interpolated): zone, exit, zone again, then message 271; a thread
    # binding the prop 26 (interpolated), which it moves from (120,150) to (200,170); and a thread
    # spawning an actor of sprite 21 (interpolated), which it moves from (100,250) to (240,250)
    keys = [(0, [u8(12) + u16(168, 204)]), (15, [u8(12) + u16(444, 312)]),
            (30, [u8(12) + u16(168, 204), u8(50) + u16(0, 271)])]
    prop = [(0, [u8(21) + u16(120, 150)]), (30, [u8(21) + u16(200, 170)])]
    actor = [(0, [u8(41) + u16(100, 250)]), (30, [u8(41) + u16(240, 250)])]
    # track 2: fill the bar (111, text 240), then a choice list (119 title 272 spoken by the player,
    # 120 entries 273/274 answered by messages 275/276, 121)
    keys2 = [(0, [u8(60) + u16(-101, 0, 0)]),
             (1, [u8(66) + u16(4, 2, 2), u8(67) + u16(5, 275), u8(67) + u16(6, 276), u8(37) + u16(121)])]
    cine = u8(2) + u16(1) + u8(3) + u16(2) + u8(1)
    for head, ks in ((u8(1, 1), keys), (u8(2, 1) + u16(26), prop), (u8(3, 1) + u16(21), actor),
                     (u8(1, 0), keys2)):
        cine += head + u16(len(ks)) + b''.join(u16(f) + u8(len(ops)) + b''.join(ops) for f, ops in ks)
    return level(0, 40, 30, wall, pads, units, cine)


def small_level(n):
    units = enemy(6, 10, 216, 60, 40 + 10 * n)
    if n % 2 == 0:
        units += enemy(11, 11, 240, 150, 60)
    return level(n, 24, 18, {(12, y) for y in range(1, 12)}, [(2, (21, 14))], units)


TEXT = {
    6: 'Yes', 7: 'No', 24: 'Enable sound?', 25: 'Sound', 26: 'Music', 30: 'On', 31: 'Off',
    32: 'Effects', 33: 'Loading', 35: 'Press fire to start', 36: 'Quit the game?',
    39: 'Start a new game? Saved progress will be lost.', 41: 'Main menu', 42: 'Play',
    44: 'New game', 46: 'Web link', 50: 'Settings', 51: 'Help', 53: 'About', 54: 'Extra', 56: 'Exit',
    57: 'Level', 58: 'Difficulty', 59: 'Easy', 60: 'Normal', 61: 'Hard',
    64: 'Difficulty set to %s0', 65: 'Reset progress', 68: 'Erase all saved progress?',
    69: 'Progress erased', 70: 'Paused', 72: 'Select level', 73: 'Resume', 74: 'Restart level',
    75: 'Restart this level?', 76: 'Last checkpoint', 77: 'Go back to the last checkpoint?',
    78: 'Quit to the main menu?', 79: 'You were defeated. Try again?', 80: 'Open the extra option?',
    82: 'Goal', 83: 'Reach the exit pad of each level. It is the light square.',
    84: 'Moving', 85: 'Arrows or 2, 4, 6, 8 walk. 1, 3, 7, 9 walk diagonally.',
    86: 'Attack', 87: 'Hold fire or 5 to shoot the nearest enemy in view.',
    88: 'Targets', 89: 'Press * to switch to the next target.',
    90: 'Special', 91: 'Press # to throw a grenade.',
    92: 'Power', 93: 'Press 0 to switch power mode on or off.',
    94: 'Pickups', 95: 'Walk over items to take health, ammo and grenades.',
    96: 'Zones', 97: 'Stand on a marked pad and press fire to use it.',
    98: 'Bars', 99: 'The red bar is your health, the white bar your power.',
    100: 'Counters', 101: 'The two numbers at the top count ammo and grenades.',
    102: 'Enemies', 103: 'Guards shoot when they see you. Turrets shoot but never move.',
    104: 'Pause', 105: 'The right soft key pauses the game.',
    106: 'Secrets', 107: 'Each level hides 4 secrets. Find them for a better rating.',
    108: 'Level', 111: 'Enemies defeated', 112: 'Special takedowns', 113: 'Hits avoided',
    114: 'Alarms', 115: 'Secrets', 116: 'Overall', 117: 'Excellent', 118: 'Good', 119: 'Fair',
    120: 'Poor', 164: 'Test build\nVersion %s0\n\n%s1\n\nLead\n%s2\n\nTeam\n%s3\n\nThanks for playing',
    165: 'Plain data for testing', 166: 'A top-down action game', 167: 'Main menu',
    201: 'Level complete', 230: 'Checkpoint', 232: 'Health refilled', 233: 'Grenades',
    234: 'Item type 8', 235: 'Item type 9', 236: 'Item type 10', 237: 'Ammo', 238: 'Item type 11',
    239: 'Tap fire quickly to break free', 240: 'Tap fire quickly to fill the bar',
    257: 'Bonus unlocked', 258: 'You cannot carry more', 259: 'Tap fire quickly to push',
    264: 'Get ready', 265: 'Web link 2', 266: 'Notice', 268: 'Script text 0',
    270: 'This is a message zone. You pressed fire here.', 271: 'The camera track has ended.',
    272: 'Two doors. Which one?', 273: 'Left door', 274: 'Right door', 275: 'You chose the left door.',
    276: 'You chose the right door.', 277: 'The enemies here are down.',
}
NAMES = ['Training Yard', 'Docks', 'Warehouse', 'Rooftops', 'Tunnels', 'Control Room', 'Final Gate']
for i, name in enumerate(NAMES):
    TEXT[221 + i] = name
    TEXT[212 + i] = name + ' cleared'
    TEXT[203 + i] = 'Tip: find the exit pad in the %s.' % name.lower() if i else \
        'Tip: try every pad and item in the yard, then take the exit pad.'


def table(strings):
    data = [s.encode('utf-8') for s in strings]
    ends, n = [], 0
    for d in data:
        n += len(d)
        ends.append(n)
    return u32(len(data), *ends) + b''.join(data)


def main():
    os.makedirs(OUT, exist_ok=True)
    sine = [round(256 * math.sin(k * math.pi / 128)) for k in range(65)]
    fmap = u8(0x19) + u16(256, *range(256))
    files = {
        '0': u8(0),
        '1': pack([u8(0x12, 65) + u16(*sine), u8(0, 0)]),
        '2': pack([fmap, fmap, font(0), font(8)]),
        '3': pack([midi(p, [n + s for s in (0, 4, 7, 12, 7, 4, 0, -5)]) for p, n in
                   ((0, 60), (24, 62), (48, 57), (80, 64), (0, 67), (33, 55), (73, 72))]
                  + [midi(p, ns, 24) for p, ns in ((115, [84]), (115, [72, 79]), (118, [48]), (112, [88, 91]),
                      (80, [76]), (80, [70, 64]), (118, [40, 36]), (9, [79, 84, 91]), (80, [67]), (80, [60]),
                      (80, [72]), (80, [76, 83]))]),
        '4': pack([sprite(1, [[0x203C64, 0x2E5A96, 0x4A7ED0, 0xA0C8FF]],
                          [(s, s, -s // 2, -s // 2, i, []) for i, s in enumerate((40, 60, 80, 100))],
                          [[(0, 4), (1, 4), (2, 4), (3, 8)]]),
                   sprite(1, [[0x2E5A96]], [(120, 80, -60, -40, 0, [])])]),
        '5': pack([blob(6, 6, [0x3C6E3C]), None, blob(6, 6, [0xA0A0FF]), blob(8, 8, [0x808080]),
                   blob(36, 36, [0xFF8020]), UI_SPRITE, None, None, blob(6, 6, [0xFFB040]),
                   blob(8, 8, [0x909090]), blob(12, 2, [0x60FF60], -10), blob(8, 8, [0x707070])]),
        '6': pack([png([(0, 40, (16, 24, 48)), (40, 80, (40, 72, 120)), (80, 108, (16, 24, 48)),
                        (108, 128, (28, 44, 80)), (128, 208, (16, 24, 48))]),
                   png([(0, 20, (40, 56, 76)), (20, 208, (20, 28, 40))])]),
        '9': pack([sprite(0, [[0x5A5A50, 0x2A2A34, 0xD0D070, 0x4080C0, 0x40A060]],
                          [(12, 12, 0, 0, i, []) for i in range(5)])]),
        '10': pack([blob(*{0: (24, 24, [0x6E6E78]), 2: (8, 8, [0xFFE040]), 5: (12, 12, [0x3C8C50]),
                           9: (8, 8, [0xB0B0B0]), 16: (10, 10, [0x40D0D0]), 21: (12, 12, [0xA050C0]),
                           30: (14, 14, [0x902828])}.get(i, (12, 12, [0x8C6A3C]))) for i in range(31)]),
        '11': pack([blob(10, 10, [0x3C8CFF], blood=0xB00000),
                    blob(10, 10, [0xE04040, 0xE08040, 0xB040E0, 0x8C6A3C], blood=0xB00000),
                    blob(10, 10, [0x40C060], blood=0xB00000)]),
        '12': pack([u32(0x3C8CFF, light(0x3C8CFF), 0x606060)] * 3),
        '13': pack([u32(0xE04040, light(0xE04040), 0x606060)] * 3),
        'EN': pack([table([])] + [table([TEXT.get(i, '') for i in range(max(TEXT) + 1)])] + [table([])] * 7),
    }
    files.update({str(15 + n): level0() if n == 0 else small_level(n) for n in range(7)})
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
