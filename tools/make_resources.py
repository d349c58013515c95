#!/usr/bin/env python3
"""Writes the game's data files: placeholder art, a minimal MIDI tune and the labels.

src/main/resources: /res0.dat .. /res7.dat in the chunk format PngLoader.loadResource and
readNextChunk read, and the splash and notice images. src/test/resources: /res8.dat, the sprite
forms the shipped files don't use (palette + image data, mirrored copy, shared palette, a
multi-part sprite with shared alpha), for the loader's tests.
Art is a blank placeholder: one colour per sprite, cut into its frames.
Run from the project root: python3 tools/make_resources.py
"""
import os
import struct
import zlib

MAIN = 'src/main/resources'
TEST = 'src/test/resources'


def chunk(kind, data):
    body = kind + data
    return struct.pack('>I', len(data)) + body + struct.pack('>I', zlib.crc32(body) & 0xffffffff)


def palette_chunks(rgb, alpha=0x60):
    """PLTE and tRNS chunks: index 0 transparent, 1 the colour, 2 the colour with alpha."""
    plte = bytes([0, 0, 0]) + bytes(rgb) + bytes(rgb)
    return chunk(b'PLTE', plte), chunk(b'tRNS', bytes([0, 255, alpha]))


def rows_of(w, h, pixel):
    return b''.join(b'\0' + bytes(pixel(x, y) for x in range(w)) for y in range(h))


def stored_zlib(raw):
    """zlib data in one stored (uncompressed) block, the form PngLoader.reverseRows mirrors."""
    return (b'\x78\x01\x01' + struct.pack('<HH', len(raw), len(raw) ^ 0xffff) + raw
            + struct.pack('>I', zlib.adler32(raw) & 0xffffffff))


def png(w, h, rgb, pixel=lambda x, y: 1):
    ihdr = struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0)
    plte, trns = palette_chunks(rgb)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', ihdr) + plte + trns
            + chunk(b'IDAT', zlib.compress(rows_of(w, h, pixel))) + chunk(b'IEND', b''))


def sprite(slot, cw, ch, cols, rows, rgb, pixel=lambda x, y: 1):
    """Type 1, mode 0: a plain PNG (frameFlags 0x04) cut into cols x rows frames."""
    w, h = cw * cols, ch * rows
    head = struct.pack('>BBhhBBBBhB', 0, slot, w, h, cols, rows, 0x04, 8, 0, 0)
    return 1, struct.pack('>h', len(head)) + head + png(w, h, rgb, pixel)


def font(slot, cw, ch, rgb):
    """96 frames for chars 32-127: blocks with a 2-pixel gap, frame 0 (space) left empty."""
    def pixel(x, y):
        glyph = (y // ch) * 16 + x // cw
        return 1 if glyph and x % cw < cw - 2 and y % ch < ch - 2 else 0
    return sprite(slot, cw, ch, 16, 6, rgb, pixel)


def resource(chunks):
    table = struct.pack('>i', 5 * len(chunks))
    for kind, body in chunks:
        table += struct.pack('>bi', kind, len(body))
    return table + b''.join(body for kind, body in chunks)


def midi():
    """A minimal valid MIDI file: one track, one note."""
    track = bytes([0, 0x90, 60, 64, 0x60, 0x80, 60, 64, 0, 0xff, 0x2f, 0])
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


# '#' tags are 12 characters: kind, 3-digit object, 2-digit item, 2 digits, 'V' (shown), 2 digits.
LABELS = {
    1: 'Enable sound?',
    2: 'Options#A0010300V00\nAbout#A0010600V00',
    3: 'Sound #O0001000V00\nBack#A0010200V00',
    4: 'Exit the game?',
    6: 'This version has the menus, their options and the menu music; the game itself is not '
       'part of it. Its art is a placeholder: every box, edge, icon and letter is drawn as a '
       'plain block, and the music is a single note. Up and Down scroll this text; Fire or the '
       'right soft key goes back to the main menu. Options turns the menu music on or off, and the choice is '
       'kept for the next start. Exit, on the right soft key of the main menu, asks before it '
       'closes the game.\nVersion ',
    7: 'On',
    8: 'Off',
    20: '00', 21: '00', 22: '00',
    69: '0', 70: '00', 71: '000',
}


def labels():
    text = '\r'.join(LABELS.get(i, '') for i in range(72)).encode('ascii')
    return 4, struct.pack('>BH', 0, 71) + text


def shared_palette():
    plte, trns = palette_chunks((0x40, 0x80, 0x40))
    return [(2, b'\0' + plte), (2, b'\0' + trns)]


GREY = (0x80, 0x80, 0x80)
FRAME = (0x80, 0x60, 0x20)

FILES = [
    [sprite(62, 24, 24, 4, 1, (0xff, 0x80, 0x00))] + shared_palette(),
    [font(86, 10, 16, (0x20, 0x20, 0x20)), font(87, 8, 12, (0xff, 0xff, 0xff)),
     font(60, 8, 12, (0, 0, 0))],
    [sprite(80, 3, 3, 4, 1, FRAME), sprite(81, 80, 3, 6, 1, FRAME), sprite(82, 3, 100, 6, 1, FRAME),
     sprite(83, 24, 48, 3, 1, (0, 0, 0xff), lambda x, y: 2 if 16 <= y < 32 else 0), sprite(84, 24, 24, 5, 1, (0, 0xa0, 0))],
    [sprite(88, 32, 32, 1, 1, (0xe0, 0xe0, 0xc0)), sprite(89, 160, 40, 1, 1, (0xc0, 0xc0, 0)),
     sprite(90, 32, 32, 1, 1, (0x20, 0x30, 0x60))],
    [sprite(64, 80, 80, 4, 1, GREY), sprite(65, 80, 80, 1, 1, GREY), sprite(66, 80, 40, 1, 1, GREY),
     sprite(67, 32, 32, 1, 1, GREY), sprite(68, 32, 32, 1, 1, GREY), sprite(69, 32, 32, 1, 1, GREY)],
    [sprite(71, 3, 3, 4, 1, FRAME), sprite(72, 80, 3, 6, 1, FRAME), sprite(73, 3, 100, 6, 1, FRAME),
     sprite(74, 24, 36, 3, 1, (0, 0, 0xff), lambda x, y: 2 if 12 <= y < 24 else 0)],
    [labels()],
    [(3, midi())],
]

IMAGES = {'tsg.png': (160, 80, (0x40, 0x40, 0x40)), 'tgl.png': (160, 80, (0xc0, 0xc0, 0xc0)),
          't.png': (200, 100, (0x30, 0x60, 0x90)), 'wr.png': (150, 100, (0x90, 0x30, 0x30)),
          'wo.png': (150, 100, (0x90, 0x30, 0x30))}


def test_sprites():
    """res8.dat: two shared palette chunks, then
    slot 10: palette + image data (no 0x04), stored zlib, mirrored copy asked by 0x40;
    slot 11: shared palette (0x20), image data only;
    slots 12 and 13: one multi-part sprite (mode 1), both parts with alpha 0x80."""
    plte, trns = palette_chunks((0xff, 0, 0))
    raw = rows_of(8, 4, lambda x, y: 1 if x < 2 else 0)
    head = struct.pack('>BBhhBBBBhB', 0, 10, 8, 4, 2, 1, 0x40, 8, len(plte + trns), 0)
    mirrored = (1, struct.pack('>h', len(head)) + head + plte + trns + stored_zlib(raw))
    head = struct.pack('>BBhhBBBBhB', 0, 11, 8, 4, 1, 1, 0x20, 8, 0, 0)
    shared = (1, struct.pack('>h', len(head)) + head + zlib.compress(raw))
    head = struct.pack('>BBhhBBhB', 1, 12, 8, 4, 0x04, 8, 0, 2)
    for slot, x in ((12, 0), (13, 4)):
        head += struct.pack('>BhhB', slot, 4, 4, 1) + struct.pack('>hhBBBB', x, 0, 0, 0, 4, 4)
        head += struct.pack('>BB', 0x04, 0x80)
    parts = (1, struct.pack('>h', len(head)) + head + png(8, 4, (0, 0, 0xff)))
    return shared_palette() + [mirrored, shared, parts]


def main():
    os.makedirs(MAIN, exist_ok=True)
    os.makedirs(TEST, exist_ok=True)
    for i, chunks in enumerate(FILES):
        with open(os.path.join(MAIN, 'res%d.dat' % i), 'wb') as f:
            f.write(resource(chunks))
    for name, (w, h, rgb) in IMAGES.items():
        with open(os.path.join(MAIN, name), 'wb') as f:
            f.write(png(w, h, rgb))
    with open(os.path.join(TEST, 'res8.dat'), 'wb') as f:
        f.write(resource(test_sprites()))


if __name__ == '__main__':
    main()
