#!/usr/bin/env python3
"""Builds the game's resource pack from the plain sources beside this file.

    python3 src/main/pack/gen.py        (from the repository root; any directory works)

Reads sheets.txt, media.txt and strings.txt and writes src/main/resources/0, the one pack file
that GameCanvas.loadResourceIndex and readResource read:

    int     header size H (the bytes after this int, up to the first entry's data)
    ushort  entry count N
    ubyte   string group count (8)
    N times: UTF name, ushort data size, byte file id (always 0 here)
    the entries' data, one after the other in entry order

Entry i is resource id i:
    0-14   sheets (TextRenderer.load format below)   15-33  MIDI songs
    34-67  PNG pictures                               68     glyph widths, one byte per glyph
    69-76  string groups: group g holds ids (g+1)*1000 + index; short count, then per string a
           short byte length and the ISO-8859-1 bytes

Sheet format (big-endian):
    byte version (1), byte font face, byte font style, byte font size (javax.microedition.lcdui.Font
    constants), byte line height, byte padding,
    byte colour count C, C x 3 bytes RGB (text colours),
    short module count, per module: byte kind, byte width, byte height, 3 bytes RGB,
    short frame count, short element total, per frame: short element count, per element: short
    module, short x, short y,
    short animation count, short step total, per animation: short step count, per step: short
    frame, short hold, short x, short y, byte flags.
Module kinds: 0 fill, 1 outline, 2 fill with a darker border, 3 stripes (2 px on, 1 off along the
longer side), 4-7 triangles pointing left, right, up, down.

Uses the Python 3 standard library only.
"""

import os
import struct
import sys
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'resources', '0')

GROUPS = 8
FIRST_GROUP_ID = 69
FACES = {'system': 0, 'monospace': 32, 'proportional': 64}
STYLES = {'plain': 0, 'bold': 1, 'italic': 2, 'bold+italic': 3}
SIZES = {'small': 8, 'medium': 0, 'large': 16}
KINDS = {'fill': 0, 'outline': 1, 'border': 2, 'stripes': 3,
         'left': 4, 'right': 5, 'up': 6, 'down': 7}

# Board pieces: a lying piece is 23x12, an upright one 12x23; the board is x 12..116.
LYING_W, LYING_H = 23, 12
BOARD_LEFT, BOARD_RIGHT = 12, 116


def fail(where, message):
    sys.exit('%s: %s' % (where, message))


def lines(name):
    """Yields (where, text) for each line with its comment and surrounding blanks removed."""
    path = os.path.join(HERE, name)
    with open(path, encoding='utf-8') as f:
        for number, line in enumerate(f, 1):
            if name != 'strings.txt':
                line = line.split('#', 1)[0]
            yield '%s:%d' % (name, number), line.rstrip('\n')


def colour(where, text):
    try:
        value = int(text, 16)
    except ValueError:
        value = -1
    if len(text) != 6 or value < 0:
        fail(where, 'bad colour %r' % text)
    return value


def numbers(where, text, count_min, count_max):
    parts = text.split(',')
    if not count_min <= len(parts) <= count_max:
        fail(where, 'bad item %r' % text)
    try:
        return [int(p) for p in parts]
    except ValueError:
        fail(where, 'bad item %r' % text)


# ------------------------------------------------------------------ sheets

class Sheet:
    def __init__(self):
        self.font = (0, 0, 8)
        self.line = (12, 0)
        self.colours = [0xFFFFFF]
        self.modules = {}
        self.frames = {}
        self.anims = {}

    def encode(self):
        out = bytearray()
        out += struct.pack('>BBBBBB', 1, self.font[0], self.font[1], self.font[2],
                           self.line[0], self.line[1])
        out += struct.pack('>B', len(self.colours))
        for c in self.colours:
            out += c.to_bytes(3, 'big')
        count = max(self.modules) + 1 if self.modules else 0
        out += struct.pack('>H', count)
        for m in range(count):
            kind, w, h, c = self.modules.get(m, (0, 0, 0, 0))
            out += struct.pack('>BBB', kind, w, h) + c.to_bytes(3, 'big')
        count = max(self.frames) + 1 if self.frames else 0
        out += struct.pack('>HH', count, sum(len(self.frames.get(f, [])) for f in range(count)))
        for f in range(count):
            elements = self.frames.get(f, [])
            out += struct.pack('>H', len(elements))
            for m, x, y in elements:
                out += struct.pack('>hhh', m, x, y)
        count = max(self.anims) + 1 if self.anims else 0
        out += struct.pack('>HH', count, sum(len(self.anims.get(a, [])) for a in range(count)))
        for a in range(count):
            steps = self.anims.get(a, [])
            out += struct.pack('>H', len(steps))
            for frame, hold, x, y, flags in steps:
                out += struct.pack('>hhhhB', frame, hold, x, y, flags)
        return bytes(out)


def board_path(where, x, y, dirs):
    """Steps of a board layout: the start piece, then one piece per direction.

    A piece going L or R lies, one going U or D stands. At a turn the new piece sits against the
    open half of the previous one; a piece leaving the lying start piece upwards or downwards is
    centred on it. Flag 1 marks a piece that joins on its right or bottom half (going L or U).
    """
    steps = [(0, 1, x, y, 0)]
    prev = None
    for d in dirs:
        if d not in 'LRUD':
            fail(where, 'bad direction %r' % d)
        horizontal = d in 'LR'
        if prev is None:
            dx = {'L': -LYING_W, 'R': LYING_W, 'U': 5, 'D': 5}[d]
            dy = {'L': 0, 'R': 0, 'U': -LYING_W, 'D': LYING_H}[d]
        elif prev == d:
            dx = {'L': -LYING_W, 'R': LYING_W, 'U': 0, 'D': 0}[d]
            dy = {'L': 0, 'R': 0, 'U': -LYING_W, 'D': LYING_W}[d]
        else:
            turns = {'RD': (23, 0), 'RU': (23, -11), 'LD': (-12, 0), 'LU': (-12, -11),
                     'DR': (12, 11), 'DL': (-23, 11), 'UR': (12, 0), 'UL': (-23, 0)}
            if prev + d not in turns:
                fail(where, 'a path cannot turn back (%s%s)' % (prev, d))
            dx, dy = turns[prev + d]
        x += dx
        y += dy
        w = LYING_W if horizontal else LYING_H
        if x < BOARD_LEFT or x + w > BOARD_RIGHT:
            fail(where, 'piece at x %d leaves the board' % x)
        steps.append((0, 1 if horizontal else 0, x, y, 1 if d in 'LU' else 0))
        prev = d
    # Pieces after the last step repeat steps 3.. (the step 2 -> 3 follows the last one), so
    # the last piece must go the way piece 2 goes, at the same x.
    if len(steps) < 4:
        fail(where, 'a path needs at least 3 directions')
    if dirs[-1] != dirs[1] or steps[-1][2] != steps[2][2]:
        fail(where, 'the last piece must repeat piece 2 (direction and x)')
    return steps


def read_sheets():
    sheets = {}
    sheet = None
    for where, line in lines('sheets.txt'):
        words = line.split()
        if not words:
            continue
        key, args = words[0], words[1:]
        if key == 'sheet':
            sheet = Sheet()
            sheets[int(args[0])] = sheet
            continue
        if sheet is None:
            fail(where, 'no sheet started')
        if key == 'font':
            if len(args) != 3 or args[0] not in FACES or args[1] not in STYLES or args[2] not in SIZES:
                fail(where, 'bad font')
            sheet.font = (FACES[args[0]], STYLES[args[1]], SIZES[args[2]])
        elif key == 'line':
            sheet.line = (int(args[0]), int(args[1]))
        elif key == 'colours':
            sheet.colours = [colour(where, a) for a in args]
        elif key == 'module':
            if len(args) != 5 or args[1] not in KINDS:
                fail(where, 'bad module')
            sheet.modules[int(args[0])] = (KINDS[args[1]], int(args[2]), int(args[3]),
                                           colour(where, args[4]))
        elif key == 'frame':
            sheet.frames[int(args[0])] = [tuple(numbers(where, a, 3, 3)) for a in args[1:]]
        elif key == 'anim':
            steps = []
            for a in args[1:]:
                n = numbers(where, a, 2, 5)
                steps.append(tuple(n + [0] * (5 - len(n))))
            sheet.anims[int(args[0])] = steps
        elif key == 'path':
            sheet.anims[int(args[0])] = board_path(where, int(args[1]), int(args[2]), args[3:])
        else:
            fail(where, 'unknown line %r' % key)
    for sid, s in sorted(sheets.items()):
        for f, elements in s.frames.items():
            for m, x, y in elements:
                if m not in s.modules:
                    fail('sheets.txt', 'sheet %d: frame %d uses missing module %d' % (sid, f, m))
        for a, steps in s.anims.items():
            for step in steps:
                if step[0] not in s.frames:
                    fail('sheets.txt', 'sheet %d: animation %d uses missing frame %d' % (sid, a, step[0]))
    if sorted(sheets) != list(range(15)):
        fail('sheets.txt', 'sheets 0-14 are needed')
    return sheets


# ------------------------------------------------------------------ media

def png(width, height, rgb):
    def chunk(kind, body):
        return (struct.pack('>I', len(body)) + kind + body
                + struct.pack('>I', zlib.crc32(kind + body) & 0xFFFFFFFF))
    row = b'\x00' + rgb.to_bytes(3, 'big') * width
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * height, 9))
            + chunk(b'IEND', b''))


def midi():
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00')


def widths(where, args):
    first, last, default = int(args[0]), int(args[1]), int(args[2])
    table = [default] * (last - first + 1)
    for a in args[3:]:
        w, chars = a.split(':', 1)
        for ch in chars:
            table[ord(ch) - first] = int(w)
    return bytes(table)


def read_media():
    media = {}
    for where, line in lines('media.txt'):
        words = line.split()
        if not words:
            continue
        ids = words[0].split('-')
        first = int(ids[0])
        last = int(ids[-1])
        kind, args = words[1], words[2:]
        for i in range(first, last + 1):
            if kind == 'midi':
                media[i] = ('song%d' % i, midi())
            elif kind == 'png':
                media[i] = ('pic%d' % i, png(int(args[0]), int(args[1]), colour(where, args[2])))
            elif kind == 'widths':
                media[i] = ('glyphs', widths(where, args))
            else:
                fail(where, 'unknown kind %r' % kind)
    return media


# ------------------------------------------------------------------ strings

def read_strings():
    groups = [dict() for _ in range(GROUPS)]
    for where, line in lines('strings.txt'):
        if not line.strip() or line.startswith('#'):
            continue
        if '\t' not in line:
            fail(where, 'expected id<TAB>text')
        key, text = line.split('\t', 1)
        sid = int(key)
        g = sid // 1000 - 1
        if not 0 <= g < GROUPS:
            fail(where, 'id %d is outside the %d groups' % (sid, GROUPS))
        if sid % 1000 in groups[g]:
            fail(where, 'id %d twice' % sid)
        groups[g][sid % 1000] = text.replace('\\n', '\n')
    out = []
    for g, strings in enumerate(groups):
        count = max(strings) + 1 if strings else 0
        body = bytearray(struct.pack('>h', count))
        for i in range(count):
            data = strings.get(i, '').encode('iso-8859-1')
            body += struct.pack('>h', len(data)) + data
        out.append(('text%d' % (g + 1), bytes(body)))
    return out


# ------------------------------------------------------------------ pack

def main():
    sheets = read_sheets()
    media = read_media()
    entries = [('sheet%d' % i, sheets[i].encode()) for i in range(15)]
    for i in range(15, FIRST_GROUP_ID):
        if i not in media:
            fail('media.txt', 'resource %d is missing' % i)
        entries.append(media[i])
    entries += read_strings()

    header = bytearray(struct.pack('>HB', len(entries), GROUPS))
    for name, data in entries:
        if len(data) > 0xFFFF:
            fail(name, 'more than 65535 bytes')
        encoded = name.encode('utf-8')
        header += struct.pack('>H', len(encoded)) + encoded + struct.pack('>Hb', len(data), 0)
    os.makedirs(os.path.dirname(OUT), exist_ok=True)
    with open(OUT, 'wb') as f:
        f.write(struct.pack('>i', len(header)))
        f.write(header)
        for name, data in entries:
            f.write(data)
    print('%s: %d entries, %d bytes' % (os.path.normpath(OUT), len(entries),
                                        os.path.getsize(OUT)))


if __name__ == '__main__':
    main()
