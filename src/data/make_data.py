#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources (standard library only).

Every id the game reads is resolved by GameScreen.openResource: an id with bit 29 is entry
(id & 0x7fff) of the page file "/<hex page>" (page (id >> 16) & 255; page 255 is the current
locale's page), any other id is the plain file "/<hex of id & 0x7fff>". All numbers are big-endian
as DataInputStream reads them. Images are plain one-colour PNGs.

Usage: python3 src/data/make_data.py [output dir]
"""
import itertools
import os
import struct
import sys
import zlib

OUT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(
    os.path.dirname(os.path.abspath(__file__)), '..', 'main', 'resources')


def s8(v): return struct.pack('>b', v)
def u8(v): return struct.pack('>B', v)
def s16(v): return struct.pack('>h', v)
def u16(v): return struct.pack('>H', v)
def s32(v): return struct.pack('>i', v)
def boolean(v): return b'\x01' if v else b'\x00'


def utf(text):
    data = text.encode('utf-8')  # plain text without NUL, so modified UTF-8 is the same
    return u16(len(data)) + data


def png(w, h, rgb):
    """A w x h truecolour PNG filled with one colour."""
    def chunk(kind, data):
        return (struct.pack('>I', len(data)) + kind + data
                + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff))
    row = b'\x00' + bytes(rgb) * w
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h, 9))
            + chunk(b'IEND', b''))


def page(entries, sequential=False):
    """Page file (loadPageTable): u16 flags, u16 count, [u16 first key], per entry [u16 key] and
    an offset (u16, or s32 with flag bit 14), s32 end; offsets are absolute file positions."""
    keys = sorted(entries)
    n = len(keys)
    if sequential:
        assert keys == list(range(keys[0], keys[0] + n))
    total = sum(len(entries[k]) for k in keys)
    header = 8 + 2 * n + (2 if sequential else 2 * n)
    wide = header + total > 0xffff
    if wide:
        header += 2 * n
    flags = (0x8000 if sequential else 0) | (0x4000 if wide else 0)
    out = [u16(flags), u16(n)]
    if sequential:
        out.append(u16(keys[0]))
    pos = header
    for k in keys:
        if not sequential:
            out.append(u16(k))
        out.append(s32(pos) if wide else u16(pos))
        pos += len(entries[k])
    out.append(s32(pos))
    out += [entries[k] for k in keys]
    data = b''.join(out)
    assert len(data) == pos
    return data


def key(res_id):
    return res_id & 0x7fff


# ---------------------------------------------------------------- strings (ids 570360105..204)

STRING_BASE = 570360105
LEVELS = 6

EN = {
    105: 'Yes', 106: 'No', 107: 'On', 108: 'Off', 109: 'Menu',
    110: 'Continue', 111: 'Score',
    112: 'Start',
    113: 'Made for this project.',
    114: 'All rights reserved.',
    115: 'Main Menu',
    116: 'Paused',
    117: 'Loading...',
    118: 'Field Unit Studio',
    119: 'Return to the main menu? Progress in this mission will be lost.',
    120: 'Quit the game?',
    121: 'Please wait',
    122: 'Restart this mission?',
    123: 'Move with the arrow keys or 2, 4, 6, 8. Fire with 5 or the centre key. '
         'Clear each area of hostile soldiers to complete the mission. '
         'The right soft key pauses the game.',
    124: 'Help', 125: 'About', 126: 'Quit', 127: 'Resume', 128: 'Restart Mission',
    129: 'Press any key',
    130: 'Mission failed. Try again?',   # 130..132: the menus at the end of a mission (12, 13, 15)
    131: 'Mission accomplished. Go on to the next mission?',
    132: 'Design, code and art by the Field Unit team. Thanks for playing!',
    133: 'OK', 134: 'No', 135: 'Back', 136: 'Exit', 137: 'Yes',
    138: 'Press 5 to begin',
    139: 'Mission',           # 139..141: header and the texts over the game at the end (108/109)
    140: 'Accomplished',
    141: 'Failed',
    142: 'Options',
    143: 'Settings',
    144: 'Music: On', 145: 'Music: Off',
    146: 'Erase Progress',
    147: 'Erase all saved progress?',
    148: 'Sound: On', 149: 'Sound: Off',
    150: 'Mission complete',
    151: 'Mission 1: Landing',
    152: 'Mission 2: The Village',
    153: 'Mission 3: River Crossing',
    154: 'Mission 4: The Forest',
    155: 'Mission 5: Hill Outpost',
    156: 'Mission 6: Final Push',
    157: 'Mission 1. Secure the landing zone and push inland.',
    158: 'Mission 2. Clear the village house by house.',
    159: 'Mission 3. Hold the bridge and cross the river.',
    160: 'Mission 4. Move through the forest and find the enemy camp.',
    161: 'Mission 5. Take the outpost on the hill.',
    162: 'Mission 6. Break the last line of defence.',
    204: '%0s\nVersion %1s\n%2s\n%3s\n%4s',
}
for n in range(163, 204):
    EN[n] = 'Hint %d: stay behind cover and watch your ammunition.' % (n - 162)

DE = {
    105: 'Ja', 106: 'Nein', 107: 'An', 108: 'Aus', 109: 'Menü',
    110: 'Weiter', 111: 'Punkte',
    112: 'Start',
    113: 'Für dieses Projekt gemacht.',
    114: 'Alle Rechte vorbehalten.',
    115: 'Hauptmenü',
    116: 'Pause',
    117: 'Lädt...',
    118: 'Field Unit Studio',
    119: 'Zurück zum Hauptmenü? Der Fortschritt dieser Mission geht verloren.',
    120: 'Spiel beenden?',
    121: 'Bitte warten',
    122: 'Mission neu starten?',
    123: 'Bewegen mit den Pfeiltasten oder 2, 4, 6, 8. Feuern mit 5 oder der Mitteltaste. '
         'Besiege alle feindlichen Soldaten, um die Mission zu beenden. '
         'Die rechte Softtaste pausiert das Spiel.',
    124: 'Hilfe', 125: 'Info', 126: 'Beenden', 127: 'Fortsetzen', 128: 'Mission neu starten',
    129: 'Taste drücken',
    130: 'Mission gescheitert. Noch einmal versuchen?',
    131: 'Mission erfüllt. Weiter zur nächsten Mission?',
    132: 'Design, Code und Grafik vom Field-Unit-Team. Danke fürs Spielen!',
    133: 'OK', 134: 'Nein', 135: 'Zurück', 136: 'Ende', 137: 'Ja',
    138: 'Zum Start 5 drücken',
    139: 'Mission',
    140: 'Erfüllt',
    141: 'Gescheitert',
    142: 'Optionen',
    143: 'Einstellungen',
    144: 'Musik: An', 145: 'Musik: Aus',
    146: 'Fortschritt löschen',
    147: 'Gesamten Fortschritt löschen?',
    148: 'Ton: An', 149: 'Ton: Aus',
    150: 'Mission erfüllt',
    151: 'Mission 1: Landung',
    152: 'Mission 2: Das Dorf',
    153: 'Mission 3: Flussübergang',
    154: 'Mission 4: Der Wald',
    155: 'Mission 5: Außenposten',
    156: 'Mission 6: Letzter Vorstoß',
    157: 'Mission 1. Sichere die Landezone und rücke ins Land vor.',
    158: 'Mission 2. Säubere das Dorf Haus für Haus.',
    159: 'Mission 3. Halte die Brücke und überquere den Fluss.',
    160: 'Mission 4. Durchquere den Wald und finde das feindliche Lager.',
    161: 'Mission 5. Nimm den Außenposten auf dem Hügel ein.',
    162: 'Mission 6. Durchbrich die letzte Verteidigungslinie.',
    204: '%0s\nVersion %1s\n%2s\n%3s\n%4s',
}
for n in range(163, 204):
    DE[n] = 'Tipp %d: Bleib in Deckung und spare Munition.' % (n - 162)

# locale code, display name, page number (not 0, 1, 2, 4-8 or 255: those are other pages)
LOCALES = [('en', 'English', 3, EN), ('de', 'Deutsch', 9, DE)]


def strings_page(table):
    """Page of raw UTF-8 strings (readString: new String(bytes, "UTF-8"), no length prefix)."""
    entries = {}
    for n in range(105, 205):
        entries[key(STRING_BASE + n - 105)] = table[n].encode('utf-8')
    return page(entries, sequential=True)


# ---------------------------------------------------------------- page 8: tables

def resource_table():
    """537395592 (state 2): s32 count + count x s32 indirect targets (none), u8 locale count,
    per locale UTF code, UTF name, s32 page."""
    out = [s32(0), u8(len(LOCALES))]
    for code, name, page_no, _ in LOCALES:
        out += [utf(code), utf(name), s32(page_no)]
    return b''.join(out)


def facts_table():
    """621281671 (readIntArray, loadFacts): u16 count, count x s32; facts[t] is the tick period
    of component type t, 0 = every frame (entries 1 and 12 are not read)."""
    facts = [0] * 17
    return u16(len(facts)) + b''.join(s32(v) for v in facts)


# ---------------------------------------------------------------- sprites (page 7, pages 4..6)

# Sprite image resources r (page 4, key 0x197 + r): colour and size of each placeholder.
SPRITE_IMAGES = [
    ((255, 255, 255), 8, 8),     # 0: trigger mark
    ((60, 160, 60), 12, 16),     # 1: player
    ((200, 40, 40), 12, 16),     # 2: enemy
    ((255, 220, 60), 4, 4),      # 3: shot / effect
    ((150, 150, 110), 16, 8),    # 4: HUD weapon
    ((230, 140, 40), 6, 8),      # 5: HUD marker count
    ((70, 70, 70), 8, 8),        # 6: HUD empty health slot
    ((220, 50, 50), 8, 8),       # 7: HUD full health slot
    ((200, 200, 200), 2, 8),     # 8: HUD health bar end
]
SPRITE_COUNT = 236   # sprite ids 0..235 (ids from 236 on are the 22 rectangle parts)
SLOT_COUNT = 165     # image slots
RECT_COUNT = 22
GROUPS = 7
SEQUENCES = 6        # runSetup plays HUD (group 5) sequences 0, 1, 3, 4, 5
LAYERS = 3           # group 0 needs 2 (enqueue(0, 1)); a HUD variant may be 1 or 2

PLAYER_GROUP = 1     # groups 0, 1, 3, 4, 5 are queued at the loader
ENEMY_GROUP = 3
SHOT_GROUP = 4
MARK_GROUP = 5       # the HUD group; its sequence 2, a white square, marks the triggers
# HUD group sequences -> frames: 0 marker count, 1 weapon, 2 trigger mark, 3 empty and 4 full
# health slot, 5 health bar end (drawOverlay)
HUD_SEQUENCES = [5, 4, 0, 6, 7, 8]


def sprite_header():
    """587661711 (loadHeader)."""
    out = [s16(0)] * 3                                          # 3 empty code tables
    out += [s16(len(SPRITE_IMAGES)), s16(0), s16(0)]            # resources on pages 4, 5, 6
    for slot in range(SLOT_COUNT):                              # slot -> resource, no code table
        out += [s16(slot if slot < len(SPRITE_IMAGES) else 0), s8(-1)]
    for sid in range(SPRITE_COUNT):                             # id -> slot, load flag, transform
        out += [s16(sid if sid < len(SPRITE_IMAGES) else 0), s8(0), s8(0)]
    for _ in range(RECT_COUNT):                                 # rectangles: colour -1 = empty
        out += [s32(-1), s16(0), s16(0), s8(0)]
    out.append(s16(0))                                          # variant map 0: empty
    data = b''.join(out)
    assert len(data) == 6 + 6 + 3 * SLOT_COUNT + 4 * SPRITE_COUNT + 9 * RECT_COUNT + 2
    return data


def anim_group(g):
    """587661712 + g (flushRequests): frames of parts, sequences of cells, layers of key bits."""
    # frame f shows sprite id f (0 HUD, 1 player, 2 enemy, 3 shot), centred on the actor
    frames = []
    for f, (_, w, h) in enumerate(SPRITE_IMAGES):
        frames.append((f, -(w // 2), -(h // 2)))
    main = {PLAYER_GROUP: 1, ENEMY_GROUP: 2, SHOT_GROUP: 3}.get(g, 0)
    out = [s16(len(frames))]
    for part, dx, dy in frames:
        out += [s8(1), s16(part), s16(dx), s16(dy)]
    out.append(s16(SEQUENCES))
    # each HUD sequence shows its own frame, every other group's sequence the group's sprite
    for frame in HUD_SEQUENCES if g == MARK_GROUP else [main] * SEQUENCES:
        out += [s8(1), s16(frame), s16(10)]
    out.append(s8(LAYERS))
    bits = bytearray((SPRITE_COUNT + 7) // 8)
    for sid in range(len(SPRITE_IMAGES)):
        bits[sid // 8] |= 1 << (sid % 8)
    for layer in range(LAYERS):
        out += [u16(SPRITE_COUNT), u16(len(SPRITE_IMAGES)), bytes(bits)]
        out.append(s8(-1 if layer == 0 else 0))
    return b''.join(out)


# ---------------------------------------------------------------- game tables ("/18e")

# Actor types; a type's parent chain (parentTypes) gives the groups it belongs to (isLinkedTo).
TYPE_COUNT = 40
CHARACTER = 4        # level load adds a node for every actor of this group
PLAYER = 14
ENEMY = 15
WIN = 16             # trigger: touched by the player, the mission is won (action 34)
FAIL = 17            # trigger: touched by the player, the mission is failed (action 33)
SHOT = 20            # tracer flown by a weapon (component 14 path)
GUN = 21             # the player's weapon, held (3) and attached (6)
SOLID = 36           # what a line of fire stops at (weapon blocker group)
BODY = 37            # what the player's collision (component 5) meets
PARENTS = {PLAYER: SOLID, ENEMY: SOLID, SOLID: CHARACTER, WIN: CHARACTER, FAIL: CHARACTER,
           CHARACTER: BODY}

# Script keys: command - 57 (applyEntry); keys come as events 76 + key (press), 97 + key (release).
SPAWN, KILLED, HIT_X, HIT_Y, LANDED = 0, 9, 5, 6, 116   # 57, 66, 62 / 63 (entered by a mover), 173
FIRE_KEY, RIGHT_KEY, LEFT_KEY, DOWN_KEY, UP_KEY = 0, 1, 2, 3, 4


def press(k): return 19 + k
def release(k): return 40 + k


SPEED = 8192         # walking speed: x tileSize world units (1/1024 px) per 1024 ticks, about 60 px/s

# commandParams: each command's arg is the offset of its values (components: sectionDims[type + 18] - 1
# values for cells +1..; actions read their own count from the offset).
PARAMS = []


def values(*v):
    PARAMS.extend(v)
    return len(PARAMS) - len(v)


def anim(group):                  # 17: group, variant, flip, own animation
    return (17, values(group, 0, 0, 0))


SPRITE = (7, values(0, 1, 0, 0))  # 7: sequence 0, looping, -, -
MARK = (7, values(2, 1, 0, 0))    # 7: sequence 2 (of the HUD group), looping
FACING = (9, values(0, 0, 0))     # 9: angle up, directional sequences from 0, four directions
STAY = (2, 0)                     # 2: kept alive off screen
CAMERA = (1, values(0, 0, 0, 0))  # 1: follow with no offset, no look-ahead
HUD = (16, 0)                     # 16: health and weapon HUD
STOP = (23, values(0, -1, 0))     # action 23: speed 0, keep heading


def walk(angle):                  # action 23: speed, heading, four directions
    return (23, values(SPEED, angle, 0))


# The player's walking states: one for each set of held direction keys and the held key it walks
# to. A state replaces itself (action 38) on top of the player's own script: a press adds the key
# and walks to it, a release drops the key and walks to another held one, or stops when none is
# left. Its spawn group (57, run when it is entered) sets the walk. Entries 1.. in this order.
HEADINGS = {RIGHT_KEY: 90, LEFT_KEY: 270, DOWN_KEY: 180, UP_KEY: 0}
WALK_STATES = [(frozenset(), None)] + [(frozenset(held), k) for n in range(1, len(HEADINGS) + 1)
                                       for held in itertools.combinations(sorted(HEADINGS), n) for k in held]


def walk_entry(held, heading):
    return 1 + WALK_STATES.index((held, heading))


def walk_state(held, heading):
    def to(state):
        return (38, values(walk_entry(*state)))
    script = [(SPAWN, [STOP if heading is None else walk(HEADINGS[heading])])]
    for k in sorted(HEADINGS):
        if k not in held:
            script.append((press(k), [to((held | {k}, k))]))
        else:
            rest = held - {k}
            script.append((release(k), [to((rest, heading if heading != k else min(rest, default=None)))]))
    return script


SCRIPTS = {
    PLAYER: [
        (SPAWN, [anim(PLAYER_GROUP), SPRITE, FACING, STAY, CAMERA,
                 (5, values(BODY, 0, 1)),                    # collide with bodies and walls
                 (8, values(0, 0, 0)),                       # move: still
                 (11, values(100, 100, 10, -1, 0)),          # health 100, 10 / 2 back every 512 ticks
                 HUD,
                 (49, values(GUN, 0, 0, 0, 1, 1, 1, 0)),     # spawn the gun: active, attached, held
                 (39, values(walk_entry(frozenset(), None), 0))]),  # push the state "no key held"
        (press(FIRE_KEY), [(44, values(press(FIRE_KEY), 1))]),      # pass fire on to the held gun
        (release(FIRE_KEY), [(44, values(release(FIRE_KEY), 1))]),
        (KILLED, [(33, 0)]),
    ],
    GUN: [
        (SPAWN, [(4, values(ENEMY, -1, 0, 20)),              # target the nearest enemy
                 (13, values(150, 1000, 6, 40, SHOT))]),     # every 150, clip 6, reload 1000, damage 40
        (press(FIRE_KEY), [(29, 0)]), (release(FIRE_KEY), [(30, 0)]),
    ],
    ENEMY: [
        (SPAWN, [anim(ENEMY_GROUP), SPRITE, FACING,
                 (5, values(BODY, 0, 1)),
                 (11, values(100, 100, 0, -1, 0)),
                 (4, values(PLAYER, -1, 0, 20)),             # target the player
                 (13, values(400, 1500, 3, 4, SHOT)),        # weapon: every 400, clip 3, damage 4
                 (29, 0)]),                                  # and fire at once
        (KILLED, [(31, 0)]),
    ],
    WIN: [
        (SPAWN, [anim(MARK_GROUP), MARK, (5, values(-1, 1, 0))]),
        (HIT_X, [(34, 0)]), (HIT_Y, [(34, 0)]),
    ],
    FAIL: [
        (SPAWN, [anim(MARK_GROUP), MARK, (5, values(-1, 1, 0))]),
        (HIT_X, [(33, 0)]), (HIT_Y, [(33, 0)]),
    ],
    SHOT: [
        (SPAWN, [anim(SHOT_GROUP), SPRITE, (14, values(0, 0, 0, 0, 16384, 0, 0))]),
        (LANDED, [(31, 0)]),
    ],
}

# The level actor (type level + 6, loadLevel) hears event 195 when the intro text is confirmed:
# a text box dialog (action 21) shows the level's hint string (570360163 + level).
INTRO_DONE = 195 - 57
for n in range(LEVELS):
    SCRIPTS[n + 6] = [(INTRO_DONE, [(21, values(0, n, -1, -1, 0, 0))])]


def game_tables():
    """50332046 (loadGameData): 5 x s16 counts; per type s16 parent, s16 first entry; per entry
    s16 first group; per group s16 event key, s16 first command; per command s16 op, s16 arg;
    s16 parameter values. Entry 0 is inert; the player's walking states follow, then the scripts of
    the scripted types."""
    entry_of = [0] * TYPE_COUNT
    entries = [0]
    groups = [(0, 0)]
    ops = []
    for t, script in [(None, walk_state(*w)) for w in WALK_STATES] + sorted(SCRIPTS.items()):
        if t is not None:
            entry_of[t] = len(entries)
        entries.append(len(groups))
        for k, cmds in script:
            groups.append((k, len(ops)))
            ops += cmds
    out = [s16(TYPE_COUNT), s16(len(entries)), s16(len(groups)), s16(len(ops)), s16(len(PARAMS))]
    for t in range(TYPE_COUNT):
        out += [s16(PARENTS.get(t, -1)), s16(entry_of[t])]
    out += [s16(e) for e in entries]
    for k, first in groups:
        out += [s16(k), s16(first)]
    for op, arg in ops:
        out += [s16(op), s16(arg)]
    out += [s16(v) for v in PARAMS]
    return b''.join(out)


# ---------------------------------------------------------------- levels (page 1)

TILE = 16
WORLD_TILES = (30, 40)           # 480 x 640 px
TILE_COLOURS = [(96, 110, 60), (120, 100, 70), (70, 100, 110),
                (50, 90, 50), (110, 110, 100), (90, 80, 80)]


def sheet_descriptor():
    """587268352 + i (SpriteSheet): s8 frameCount, s16 frameWidth, s16 frameHeight,
    frameCount x s8 transform."""
    return s8(1) + s16(TILE) + s16(TILE) + s8(0)


def level(n):
    """587268386 + n (loadSpriteSheets + loadStep + TileMap readers)."""
    tx, ty = WORLD_TILES
    w, h = tx * TILE, ty * TILE
    out = [s8(LEVELS), s8(1), s8(n)]             # sheet count, one required sheet: sheet n
    out += [s8(3), s16(w), s16(h)]               # 3 objects, world size (camera limits)
    # object 0: tile grid, raw cells (sheet, frame); the border is left empty (solid fill)
    out += [s8(1), s32(TILE), s32(TILE), s32(tx), s32(ty), s8(0)]
    for y in range(ty):
        for x in range(tx):
            border = x == 0 or y == 0 or x == tx - 1 or y == ty - 1
            out += [s8(-1), s8(-1)] if border else [s8(n), s8(0)]
    # object 1: actor group (x, y in px, type, flags): the player, an enemy in sight, a trigger
    # to the right that wins and one below that fails the mission, more enemies further on
    actors = [(3 * TILE, 3 * TILE, PLAYER), (10 * TILE, 10 * TILE, ENEMY),
              (5 * TILE, 3 * TILE, WIN), (3 * TILE, 5 * TILE, FAIL)]
    for k in range(n % 3):
        actors.append(((8 + 6 * k) * TILE, (25 + 5 * k) * TILE, ENEMY))
    out += [s8(2), s32(len(actors))]
    for x, y, t in actors:
        out += [s16(x), s16(y), s32(t), s8(0)]
    # object 2: collision, one closed polyline along the inner edge of the border
    pts = [(TILE, TILE), (w - TILE, TILE), (w - TILE, h - TILE), (TILE, h - TILE)]
    out += [s8(3), s8(1), s32(len(pts)), boolean(True)]
    for x, y in pts:
        out += [s16(x), s16(y)]
    return b''.join(out)


# ---------------------------------------------------------------- write

def main():
    os.makedirs(OUT, exist_ok=True)
    files = {}
    files['8'] = page({key(621281671): facts_table(), key(537395592): resource_table()})
    for _, _, page_no, table in LOCALES:
        files['%x' % page_no] = strings_page(table)
    files['2'] = page({
        key(570556712): png(200, 60, (70, 80, 50)),     # title / menu header
        key(570556809): png(120, 40, (40, 40, 40)),     # loader
        key(570556811): png(200, 120, (20, 30, 20)),    # splash
        key(570556813): png(12, 6, (230, 230, 230)),    # scroll arrow
    })
    sprite_page = {key(587661711): sprite_header()}
    for g in range(GROUPS):
        sprite_page[key(587661712 + g)] = anim_group(g)
    files['7'] = page(sprite_page)
    files['4'] = page({key(570687895 + r): png(w, h, c)
                       for r, (c, w, h) in enumerate(SPRITE_IMAGES)})
    level_page = {}
    for i in range(LEVELS):
        level_page[key(587268352 + i)] = sheet_descriptor()
        level_page[key(570491153 + i)] = png(TILE, TILE, TILE_COLOURS[i])
        level_page[key(587268386 + i)] = level(i)
    files['1'] = page(level_page)
    files['%x' % key(50332046)] = game_tables()
    files['dual.png'] = png(120, 120, (40, 60, 120))
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-9s %6d bytes' % ('/' + name, len(data)))


if __name__ == '__main__':
    main()
