#!/usr/bin/env python3
"""Packages src/main/res with Debian's aapt into OUT/andrbroken.apk, at the ids of the committed R.java.

Debian's aapt always makes an empty attr type first, so each other type id is one higher than in
R.java. This moves attr to the last type id and each other type one down in the packaged
resources.arsc (type chunks, type-string order, references) and in the binary manifest's
references, and fails when aapt's own R, so renumbered, differs from the committed R.java.
Usage: tools/resids.py OUT (from the project's root)
"""
import os, re, struct, subprocess, sys, zipfile

R_JAVA = 'src/main/java/com/peltevik/andrbroken/R.java'


def move(ident, n):
    """The id that ident gets with n types: type 1 (attr) goes to n, the others one down."""
    t = ident >> 16 & 0xff
    if ident >> 24 != 0x7f:
        return ident
    return ident & 0xff00ffff | (n if t == 1 else t - 1) << 16


def move_at(b, at, n):
    struct.pack_into('<I', b, at, move(struct.unpack_from('<I', b, at)[0], n))


def move_value(b, at, n):
    # Res_value: size, res0, dataType, data; references and attributes hold ids
    if b[at + 3] in (1, 2, 7, 8):
        move_at(b, at + 4, n)


def move_entries(b, q, hs, n):
    count, start = struct.unpack_from('<II', b, q + 12)
    for i in range(count):
        off = struct.unpack_from('<I', b, q + hs + 4 * i)[0]
        if off == 0xffffffff:
            continue
        e = q + start + off
        size, flags = struct.unpack_from('<HH', b, e)
        if flags & 1:  # a bag: parent, count, then (name, value) pairs
            move_at(b, e + 8, n)
            for k in range(struct.unpack_from('<I', b, e + 12)[0]):
                move_at(b, e + size + 12 * k, n)
                move_value(b, e + size + 12 * k + 4, n)
        else:
            move_value(b, e + size, n)


def move_arsc(data):
    b = bytearray(data)
    pos, end = struct.unpack_from('<HHI', b, 0)[1:]
    while pos < end:
        ctype, hs, size = struct.unpack_from('<HHI', b, pos)
        if ctype == 0x0200:  # package: the type-string pool first, then its type chunks
            pool = pos + struct.unpack_from('<I', b, pos + 268)[0]
            n = struct.unpack_from('<I', b, pool + 8)[0]
            offsets = pool + struct.unpack_from('<H', b, pool + 2)[0]
            b[offsets:offsets + 4 * n] = b[offsets + 4:offsets + 4 * n] + b[offsets:offsets + 4]
            q = pos + hs
            while q < pos + size:
                qtype, qhs, qsize = struct.unpack_from('<HHI', b, q)
                if qtype in (0x0201, 0x0202):  # type, type spec
                    b[q + 8] = n if b[q + 8] == 1 else b[q + 8] - 1
                if qtype == 0x0201:
                    move_entries(b, q, qhs, n)
                q += qsize
        pos += size
    return bytes(b), n


def move_xml(data, n):
    b = bytearray(data)
    pos = struct.unpack_from('<H', b, 2)[0]
    while pos < len(b):
        ctype, hs, size = struct.unpack_from('<HHI', b, pos)
        if ctype == 0x0102:  # start element: attributes of (ns, name, raw, typed value)
            start, asize, count = struct.unpack_from('<HHH', b, pos + hs + 8)
            for k in range(count):
                move_value(b, pos + hs + start + asize * k + 12, n)
        pos += size
    return bytes(b)


def ids(path, n=None):
    found, kind = {}, None
    with open(path) as f:
        for line in f:
            m = re.search(r'class (\w+)', line)
            kind = m.group(1) if m else kind
            m = re.search(r'int (\w+)\s*=\s*(\w+);', line)
            if m:
                value = int(m.group(2), 0)
                found[kind + '.' + m.group(1)] = value if n is None else move(value, n)
    return found


def main(out):
    os.makedirs(out + '/aapt-r', exist_ok=True)
    subprocess.run(['aapt', 'package', '-f', '-M', 'src/main/AndroidManifest.xml', '-S', 'src/main/res',
                    '-I', '/usr/share/android-framework-res/framework-res.apk',
                    '-F', out + '/aapt.ap_', '-J', out + '/aapt-r'], check=True)
    with zipfile.ZipFile(out + '/aapt.ap_') as zin, zipfile.ZipFile(out + '/andrbroken.apk', 'w') as zout:
        arsc, n = move_arsc(zin.read('resources.arsc'))
        for info in zin.infolist():
            data = zin.read(info)
            if info.filename == 'resources.arsc':
                data = arsc
            if info.filename == 'AndroidManifest.xml':
                data = move_xml(data, n)
            zout.writestr(info, data)
    made, committed = ids(out + '/aapt-r/R.java', n), ids(R_JAVA)
    if made != committed:
        sys.exit('resource ids differ from %s:\n aapt: %s\n R.java: %s' % (R_JAVA, made, committed))


if __name__ == '__main__':
    main(sys.argv[1])
