#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources (run: python3 tools/make_data.py
src/main/resources): the plainest resource set the PuzzleCanvas code can run on,
i, p, g0, g1, g2, s, l, b0. Images are plain framed rectangles, sounds are silent MIDI files,
texts plain English.
"""
import os
import struct
import sys

out = sys.argv[1] if len(sys.argv) > 1 else "out"
os.makedirs(out, exist_ok=True)

def w(name, data):
    with open(os.path.join(out, name), "wb") as f:
        f.write(data)

def be_short(v): return struct.pack(">h", v)
def be_int(v): return struct.pack(">i", v)

def utf(s):                      # java.io.DataOutputStream.writeUTF (plain ASCII here)
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b

# ------------------------------------------------------------------ texts (resource "l")
T = [""] * 68
T[0] = "Continue"; T[1] = "New game"; T[2] = "High scores"
T[3] = "Yes"; T[4] = "No"; T[5] = "%1?"
T[6] = "Select"; T[7] = "Back"; T[8] = "Change"; T[9] = "Enable sound"
T[10] = "Resume"; T[11] = "On"; T[12] = "Off"
T[13] = "Options"; T[14] = "Help"; T[15] = "About"; T[16] = "Exit"
T[17] = "Sound"; T[18] = "Vibration"; T[19] = "Backlight"; T[20] = "Loading"
T[21] = "Resume game"; T[22] = "Main menu"; T[23] = "Paused"
T[24] = "How to play"; T[25] = "Controls"; T[26] = "Bonus gems"
T[27] = ("Every gem lies either across or upright. Move the cursor with the arrow keys or "
         "2, 4, 6 and 8, diagonally with 1, 3, 7 and 9, and press FIRE or 5 to turn the gem "
         "under it. Gems of one colour that lie the same way link up along that way; three or "
         "more linked in a line burst and score. The gems above fall into the gaps, and new "
         "links made by the fall score more for each step of the cascade. Every line that "
         "bursts fills the gauge beside the board: fill it to finish the level. A hint costs "
         "2500 points. When no line can be made any more, the game is over.")
T[28] = ("\u0014Move\u00152 4 6 8\n\u0014Diagonal\u00151 3 7 9\n\u0014Turn gem\u00155 / FIRE\n"
         "\u0014Hint (2500)\u0015Left soft\n\u0014Menu\u0015Right soft")
T[29] = ("Gems marked x2 and x5 multiply the score of their line. Some gems carry a treasure: "
         "burst them and the treasure flies to its place above the board; find all six for "
         "25000 points. Wild gems link with any colour. Grey stones cannot be turned.")
T[30] = "Enter your name"; T[31] = "New high score!"; T[32] = "Loading"
T[33] = "Gem puzzle."
T[34] = "Delete"; T[35] = "OK"; T[36] = "Select level"; T[37] = "Reset scores"
T[39] = "Skip"; T[42] = "Version 1.0"; T[43] = "Play"; T[48] = "OK"; T[49] = "Main menu"
T[52] = "Level complete!"; T[53] = "Game over"; T[54] = "Combo x%1"
T[55] = "All treasures found!"; T[56] = "+25000"; T[57] = "Best chain"
T[58] = "Best chain: %1"; T[59] = "Hints cost 2500 points"
T[60] = "Level %1"; T[61] = "Game over"; T[62] = "No more moves"; T[63] = "Level complete!"
w("l", b"".join(utf(s) for s in T))

# ------------------------------------------------------------------ sounds ("s")
NSOUND = 17
# every sound is the same silent MIDI file (type 1, "audio/midi"): header and one empty track
SILENT_MIDI = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\x00\xff\x2f\x00"
sound_types = [1] * NSOUND
sound_len = [len(SILENT_MIDI)] * NSOUND
sound_off = [i * len(SILENT_MIDI) for i in range(NSOUND)]
w("s", SILENT_MIDI * NSOUND)

# ------------------------------------------------------------------ shorts of "i"
K = lambda code: code + 50       # keys are compared as MIDP key code + 50
UP, DOWN, LEFT, RIGHT, FIRE, SOFT1, SOFT2, CLEAR = -1, -2, -3, -4, -5, -6, -7, -8
D = lambda d: 48 + d             # digit keys '0'..'9'
S = [0] * 199
keys = {
    0: [K(UP), K(D(2))],                       # menu / text / dialog up
    2: [K(DOWN), K(D(8))],                     # down
    4: [K(FIRE), K(D(5)), K(SOFT1)],           # select / yes / done; S[4] is the synthetic key
    7: [K(FIRE), K(D(5)), K(SOFT1), K(SOFT2)], # intro skip (must contain S[4])
    11: [K(RIGHT), K(D(6))],                   # slider +
    13: [K(LEFT), K(D(4))],                    # slider -
    15: [K(SOFT2), K(LEFT)],                   # name entry: delete (no CLEAR key on the emulator)
    17: [K(LEFT), K(D(4))],                    # game left / level -
    19: [K(RIGHT), K(D(6))],                   # game right / level +
    21: [K(UP), K(D(2))],                      # game up
    23: [K(DOWN), K(D(8))],                    # game down
    25: [K(FIRE), K(D(5))],                    # game: turn gem
}
for start, codes in keys.items():
    for i, c in enumerate(codes):
        S[start + i] = c
for g in range(5):
    S[27 + g] = 0                              # text probed by loadTexts(g): any index
S[32:36] = [0, 55, 58, 289]                    # image groups 0,1,2 = [0,55) [55,58) [58,289)
S[36], S[37] = 1, 16                           # sounds per group
S[38], S[39] = 0, 1                            # first sound of each group
for i in range(NSOUND):
    S[40 + i] = i                              # asset slot of sound i

# menus: record = mode, title, then (mode 0) count + item ids, (mode 1) command + text
menus = {
    0: [0, 49, 7, 0, 1, 2, 3, 4, 6, 5],        # main
    1: [0, 13, 4, 8, 10, 11, 7],               # options
    2: [0, 23, 5, 12, 3, 4, 13, 5],            # in-game (pause) menu
    3: [1, 15, 1, 33],                         # about text (+ "\n\n" + text 42)
    4: [0, 14, 3, 17, 18, 19],                 # help topics
    5: [2, 2],                                 # high score table (custom)
    6: [1, 24, 1, 27],
    7: [1, 25, 1, 28],
    8: [1, 26, 1, 29],
    9: [2, 36],                                # level select (custom)
}
pos = 0
for m in range(10):
    rec = menus[m]
    S[109 + m] = pos
    for j, v in enumerate(rec):
        S[57 + pos + j] = v
    pos += len(rec)
assert pos <= 52, pos
# items: type, value, flag, label
# type 1 submenu(value=menu) 2 command 3 game action 4 toggle(value=setting) 5 slider(value 0 = volume)
# value of types 2/3 = 1 -> confirmation dialog; flag 0 shown, 1 grey, 2 hidden
items = {
    0: (3, 0, 2, 0),    # Continue (flag rewritten from ropt[6])
    1: (3, 0, 0, 1),    # New game
    2: (1, 5, 0, 2),    # High scores
    3: (1, 1, 0, 13),   # Options
    4: (1, 4, 0, 14),   # Help
    5: (2, 1, 0, 16),   # Exit (confirm)
    6: (1, 3, 0, 15),   # About
    7: (2, 1, 0, 37),   # Reset scores (command 7, confirm)
    8: (5, 0, 0, 17),   # Sound volume
    9: (2, 1, 2, 9),    # Enable sound (intro question)
    10: (4, 1, 0, 18),  # Vibration
    11: (4, 2, 0, 19),  # Backlight
    12: (2, 0, 0, 21),  # Resume game
    13: (3, 1, 0, 22),  # Main menu (ends the game, confirm)
    14: (2, 0, 2, 7),   # Back
    15: (2, 0, 2, 3),   # Yes
    16: (2, 0, 2, 4),   # No
    17: (1, 6, 0, 24),  # How to play
    18: (1, 7, 0, 25),  # Controls
    19: (1, 8, 0, 26),  # Bonus gems
}
for it, (t, v, f, lab) in items.items():
    S[119 + it * 4: 119 + it * 4 + 4] = [t, v, f, lab]

ints = [0] * 38
ints[0] = 0                                     # byte offset of the 68 strings in "l"
for i in range(NSOUND):
    ints[4 + i] = sound_off[i]
    ints[21 + i] = sound_len[i]
w("i", bytes(sound_types) + b"".join(be_short(v) for v in S) + b"".join(be_int(v) for v in ints))

# ------------------------------------------------------------------ palettes ("p")
# one palette; entry 0 is implicit and transparent; entries are RGB565
def rgb565(rgb):
    r, g, b = (rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255
    v = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3)
    return v - 65536 if v >= 32768 else v
PAL = [None, 0x000000, 0xFFFFFF, 0xE02020, 0x20C020, 0x2040E0, 0xE0E020, 0xE020E0,
       0x20E0E0, 0x808080, 0xF5B83A, 0x603010]
w("p", bytes([1, len(PAL)]) + b"".join(be_short(rgb565(c)) for c in PAL[1:]))

# ------------------------------------------------------------------ images ("g0".."g2")
GEM = 19
SIZES = {}
def size(i, wh): SIZES[i] = wh
size(0, (56, 42)); size(1, (120, 16)); size(2, (120, 36))
for i in range(3, 31): size(i, (GEM, GEM))          # horizontal gems, 4 link states x 7 colours
for i in range(31, 55): size(i, (9, 9))             # burst / sparkle frames
size(55, (100, 40)); size(56, (100, 40)); size(57, (140, 80))
size(58, (GEM, GEM))                                # board cell
size(59, (4, 152)); size(60, (4, 152)); size(61, (152, 4)); size(62, (152, 4))
for i in range(63, 67): size(i, (4, 4))             # board corners
size(67, (21, 21))                                  # cursor
size(68, (16, 16))                                  # level icon
for i in range(69, 79): size(i, (7, 10))            # big digits 0..9
for i in range(79, 89): size(i, (5, 7))             # small digits 0..9
for i in range(89, 95): size(i, (21, 21))           # bonus overlays (kind 1, kind 2)
for i, wd in zip(range(95, 101), (12, 15, 13, 10, 14, 14)): size(i, (wd, 16))   # column markers lit
for i in range(101, 107): size(i, (15, 15))         # treasures carried by kind-3 gems
for i, wd in zip(range(107, 113), (12, 15, 13, 10, 14, 14)): size(i, (wd, 16))  # column slots
for i in range(113, 119): size(i, (GEM, GEM))       # 114,115,117,118 wild-gem turn frames
for i in range(119, 183): size(i, (GEM, GEM))       # wild gem, 8 states x 8 frames
for i in range(183, 225): size(i, (5, 5))           # coloured debris, 7 colours x 6 frames
for i in (225, 226, 227, 228, 229, 230): size(i, (16, 23))   # gauge frame / fill
size(231, (30, 14)); size(232, (30, 14))            # bottom corners
for i in range(233, 289): size(i, (GEM, GEM))       # vertical gems + turn frames

def colour_of(i):
    if 3 <= i <= 30: return 3 + (i - 3) % 7 % 8     # gem colours 0..6 -> palette 3..9
    if 233 <= i <= 288: return 3 + (i - 233) % 7 % 8
    if i in (0, 58): return 10
    return 2

def image(i):
    wd, ht = SIZES[i]
    c = colour_of(i)
    px = bytearray()
    for y in range(ht):
        for x in range(wd):
            edge = x == 0 or y == 0 or x == wd - 1 or y == ht - 1
            px.append(1 if edge else c)
    return struct.pack(">HHB", wd, ht, 0) + bytes(px) + b"\0"

bounds = S[32:36]
for g in range(3):
    w("g%d" % g, b"".join(image(i) for i in range(bounds[g], bounds[g + 1])))

# ------------------------------------------------------------------ b0
chars = [" 0", ".,1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"]
kc = "".join(chars).encode("ascii")
offs = [0]
for s in chars:
    offs.append(offs[-1] + len(s))
kc = kc + b" " * (51 - len(kc))
weights = []                                   # 6 kinds x 20 level columns, index kind*20 + level-1
for kind, wgt in enumerate([80, 4, 2, 3, 5, 3]):
    weights += [wgt] * 20
w("b0", kc + bytes(offs) + b"".join(be_int(v) for v in weights))
print("wrote", sorted(os.listdir(out)), "to", out)
